package com.jaldarix.ludo.cardinal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.GameConfig;
import com.jaldarix.ludo.data.MatchStats;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.FacebookReferralDialog;
import com.jaldarix.ludo.dialog.PlayerStatsDialog;
import com.jaldarix.ludo.dialog.ProgressDialog;
import com.jaldarix.ludo.dialog.ReferralDialog;
import com.jaldarix.ludo.screen.ExitScreenFragment;
import com.jaldarix.ludo.screen.GameFragment;
import com.jaldarix.ludo.screen.GameOverFragment;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.screen.MultiPlayerFragment;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ShortLinkCallback;
import com.jaldarix.ludo.util.ToastManager;
import com.facebook.AccessToken;
import com.google.ads.consent.ConsentForm;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Base activity that holds the per-user database listeners, the daily bonus and reward requests,
 * local match stats, profile and mapping writes, share links and invite deep links.
 */
public abstract class BaseLudoActivity extends AppCompatActivity {

    private static final String TAG = "###";

    /* dialogs */
    private ExitDialog infoDialog;
    private ExitDialog roomDialogAlt;
    private ExitDialog exitDialog;
    private String blockTitle, blockMessage;
    private ReferralDialog gameFlag;
    private FacebookReferralDialog gameSession;
    private PlayerStatsDialog bonusManager;
    ProgressDialog gameHelper;

    /* app state */
    private boolean appBlocked;
    private boolean inviteFromFriend;
    private boolean ready;
    private FrameLayout bannerContainer;
    private int       retryCount  = 0;
    private int roomStatus=0;
    private long datelnUnMillSync=0L;

    /* daily bonus state */
    private String lastBonusClaimKey;
    private Map<String, Object> dailyBonusParams;
    private boolean dataLoaded=false;

    /* database listeners */
    private DatabaseReference rootRef;
    private Query dbListenerRef;
    private Query coinsRef;
    private Query userRef;
    private Query friendsRef;
    private Query matchRef;
    private Query creationRef;
    private String         cachedUserId;
    private FirebaseAnalytics   analytics;

    private ValueEventListener dbListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private ConsentForm consentForm;

    public interface ResultCallback {
        void onResult(String result);
    }


    /**
     * Sets lastBonusClaimKey when today's bonus looks unclaimed. A locally stored claim date
     * decides at once. Without one, the last claim time is read once from the economy database, so
     * the key is set only after this method has returned.
     */
    private void checkDailyBonus() {
        long timeMills = Calendar.getInstance().getTimeInMillis();
        ToastManager.getInstance().showMessage("now checking for dailyBonus");
        if (timeMills != 0) {
            final String dateStr = LudoUtils.formatDate(timeMills);
            String lastDateStr = AppPreferences.getInstance().getDailyCoins();
            if (lastDateStr == null || lastDateStr.isEmpty()) {
                DatabaseReference         realTimeDb = FirebaseDatabase.getInstance(getString(R.string.realTimeDbEconomyInstance)).getReference();
                String id = getUserId();
                if (id!=null && !TextUtils.isEmpty(id )) {
                    // dataLoaded is set when the read is issued, not when its result arrives.
                    dataLoaded=true;
                    realTimeDb.child("B").child(id).child("d").child("t").b(new ValueEventListener() {

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.b() != null) {
                                Object value = dataSnapshot.getValue(Object.class);
                                if (value != null && !value.equals("")) {
                                    // The stored value is read as epoch milliseconds and reduced
                                    // to a date string, so claims are compared by calendar date,
                                    // not by a 24-hour interval.
                                    String lastBonusDate = LudoUtils.formatDate((long) value);
                                    AppPreferences.getInstance().setLastBonusDate(lastBonusDate);
                                    if (!lastBonusDate.equals(dateStr)) {
                                        // The key has the form "<userId>###<date>"; for user "u1"
                                        // it is "u1###" followed by today's formatted date. It
                                        // stays unchanged when the stored claim date is today.
                                        lastBonusClaimKey = getUserId() + "###" + dateStr;
                                    }
                                } else {
                                    if (value == null || value.equals("")) {
                                        lastBonusClaimKey = getUserId() + "###" + dateStr;
                                    }
                                }
                            } else {
                                // No stored claim time counts as a first claim, which is always
                                // offered.
                                lastBonusClaimKey = getUserId() + "###" + dateStr;
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            ToastManager.getInstance().showMessage("fetching last bonus date with error: " + databaseError.b());
                        }
                    });
                }
            } else {
                // The dates are compared as formatted strings, so any difference, earlier or
                // later, counts as claimable.
                if (!lastDateStr.equals(dateStr)) {

                    ToastManager.getInstance().showMessage("claim available.");
                    lastBonusClaimKey = getUserId() + "###" + dateStr;
                } else {
                    ToastManager.getInstance().showMessage("claimed");
                }
            }
        } else {
            if (AppPreferences.getInstance().isDebugMode()) {
                ToastManager.getInstance().showMessage("app time not initialized");

            }
        }
    }

    public void showRoomAd(String gameId) {
        int totalSeconds = 10;
        // Without config the wait is 10 seconds. A config value replaces it as is, zero included.
        if (AppPreferences.getInstance().getConfigData() != null) {
            totalSeconds = AppPreferences.getInstance().getConfigData().getDb();
        }
        bonusManager.showWaitDialog(totalSeconds, gameId);
    }

    public void claimDailyBonus(String bonusDateStr, final boolean shouldReward) {
        DatabaseReference         database = getDatabase();
        if(TextUtils.isEmpty(getUserId()))
            return;
        if (database != null) {
            if (AppPreferences.getInstance().isDebugMode()) {
                Log.d(TAG, "claimDailyBonus called");
            }
            Map<String, Object> data=new HashMap<>();
            data.put("x",1);
            data.put("premium",false);
            data.put("v","920");
            data.put("z", TimeZone.getDefault()!=null?TimeZone.getDefault().getID():null);
            // "d" is sent only when shouldReward is true; otherwise the key is absent rather than
            // false.
            if(shouldReward)
            data.put("d",1);
            callCloudFunction("onDailyBonusFunc",data).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                @Override
                public void onComplete(Task<Map<String, Object>> task) {
                    // Result code 1 marks the daily bonus; onRewardAdSeen passes 2 to the same
                    // handler.
                    handleCloudFunctionResult(task, 1);
                }
            });
        }
    }


    public void updateUserProfile(Account profile) {
        if (TextUtils.isEmpty(getUserId()) )
            return;
        GameConfig gameConfig = AppPreferences.getInstance().getConfigData();
        if (gameConfig != null) {
            // The level is recomputed from XP with the config's level table. Without config, the
            // level is stored exactly as received.
            int newLevel = LudoUtils.getLevelForXp(profile.getXp(), gameConfig.getlM());
            if (newLevel != profile.getL()) {
                profile.setL(newLevel);
                // This fires on any change of level, a drop included.
                notifyLevelUp(newLevel);
            }
        }
        // The stats are stored locally and flagged with statsUpdateAvailable before the home
        // screen is refreshed.
        AppPreferences.getInstance().setUserStats(profile);
        AppPreferences.getInstance().setStatsUpdateAvailable(true);
        refreshHomeFragment2();
    }

    private void notifyLevelUp(int gotLevel) {
        Bundle bundle = new Bundle();
        // The level is stored in the event bundle as a long.
        bundle.putLong("level", gotLevel);
        logEvent("level_up", bundle);
        analytics.setUserProperty("user_level", String.valueOf(gotLevel));
    }

    public void listenCoins(String userId) {
        if (userId == null || userId.isEmpty()) return;
        DatabaseReference         database = getDatabase();
        if (database == null) return;
        // The previous reference is detached before it is replaced, so switching users leaves a
        // single coins listener. The field is nulled on removal, so a second remove does nothing.
        removeCoinsListener();
        coinsRef = database.child("S").child(userId).child("c");
        coinsRef.a(coinsListener2);
    }

    public void removeCoinsListener() {
        if (coinsRef != null) {
            coinsRef.c(coinsListener2);
            coinsRef = null;
        }
    }

    public void listenMatches(String userId) {
        DatabaseReference         database = getDatabase();
        if (userId != null && !userId.isEmpty() && database != null) {
            removeMatchesListener();
            matchRef = database.child("S").child(userId).child("M");
            matchRef.a(medalsListener);
        }
    }


    public void removeMatchesListener() {
        if (matchRef != null) {
            matchRef.c(medalsListener);
            matchRef = null;
        }
    }

    public void listenUser(String userId) {
        DatabaseReference         database = getDatabase();
        if (userId != null && !userId.isEmpty() && database != null) {
            removeUserListener();
            userRef = database.child("S").child(userId).child("u");
            userRef.a(userListener);
        }
    }

    public void removeUserListener() {
        if (userRef != null) {
            userRef.c(userListener);
            userRef = null;
        }
    }

    public void onUserIdChanged(String userId) {
        if (userId == null || userId.isEmpty()) return;
        // The id is cached before removeAllListeners can run, so that method's empty-id guard
        // passes and the listeners really are detached.
        cachedUserId =  userId;
        // Only login state 5 clears every listener first. Each listen method below still removes
        // its own previous registration, so repeated calls never stack listeners.
        if (AuthManager.getInstance().getLoginState(getCurrentUser()) == 5)
            removeAllListeners();
        listenCoins(userId);
        listenMatches(userId);
        listenFriends(userId);
        listenUser(userId);
        listenCreations(userId);

    }

    private void listenCreations(String userId) {
        DatabaseReference         database = getDatabase();
        if (userId != null && !userId.isEmpty() && database != null) {
            removeCreationsListener();
            creationRef = database.child("S").child(userId).child("cr");
            creationRef.a(crownsListener);
        }
    }

    private void removeCreationsListener() {
        if (creationRef != null) {
            creationRef.c(crownsListener);
            creationRef = null;
        }
    }

    public void removeAllListeners() {
        // Nothing is detached until onUserIdChanged has cached an id, even if a listen method was
        // called directly.
        if (cachedUserId == null || cachedUserId.isEmpty()) return;
        if (dbListenerRef != null) {
            dbListenerRef.c(dbListener);
            dbListenerRef = null;
        }
        removeCoinsListener();
        removeMatchesListener();
        removeFriendsListener();
        removeUserListener();
        removeCreationsListener();
    }

    private void listenFriends(String userId) {
        DatabaseReference         database = getDatabase();
        if (userId != null && !userId.isEmpty() && database != null) {
            removeFriendsListener();
            friendsRef = database.child("S").child(userId).child("f");
            friendsRef.a(xpListener);
        }
    }

    private void removeFriendsListener() {
        if (friendsRef != null) {
            friendsRef.c(xpListener);
            friendsRef = null;
        }
    }

    private void notifyTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only the top back stack entry is notified. Its name must equal the fragment's tag, and
        // unknown names are ignored.
        if (fragmentManager.getBackStackEntryCount() <= 0) { //no fragment on the back stack
            return;
        }
        int index = fragmentManager.getBackStackEntryCount();
        String tag = fragmentManager.getBackStackEntryAt(index - 1).getName();
        switch (tag) {
            case "home": {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).refreshCoinsAfterReward();
                }
                break;
            }
            case "multiPlayerScreen": {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment instanceof MultiPlayerFragment) {
                    ((MultiPlayerFragment) fragment).onHidden();
                }
                break;
            }
            case "gameOverScreen": {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment instanceof GameOverFragment) {
                    ((GameOverFragment) fragment).onCoinsChanged();
                }
                break;
            }
            case "game": {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment instanceof GameFragment) {
                    ((GameFragment) fragment).noopDestroy();
                }
                break;
            }
            case "exitScreen": {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment instanceof ExitScreenFragment) {
                    ((ExitScreenFragment) fragment).noOp();
                }
                break;
            }
            default:
                break;
        }

    }

    private void showUpdateDialog() {
        try {
            // appBlocked is set first and never cleared here. The dialog has no close, no No
            // button and cannot be cancelled, so the store link is the only way out.
            appBlocked = true;
            blockMessage = "New update of the app available.\nPlease update to continue";
            blockTitle = "Update Needed";
            exitDialog = new ExitDialog(this,-1);
            exitDialog.setTitleText(blockTitle);
            exitDialog.setYesBackground(ContextCompat.getDrawable(this,R.drawable.green_button_bg));
            exitDialog.setYesText(getString(R.string.update));
            exitDialog.setHideNo(true);

            exitDialog.setMessageText(blockMessage);
            exitDialog.setShowClose(false);
            exitDialog.setCancelable(false);
            exitDialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    // Skipped when the activity is already finishing.
                    if (!isFinishing()) {
                        LudoUtils.openPlayStore(BaseLudoActivity.this);
                    }

                }

                @Override
                public void onNo() {

                }

                @Override
                public void onCancel() {

                }
            });
            exitDialog.show();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public void uploadUserInfo(final PlayerProfile data) {
        String uid = getUserId();
        if (uid == null || uid.isEmpty()) return;
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("a", data.getA());
        profile.put("n", data.getN());
        profile.put("c", data.getC());
        DatabaseReference         database = getDatabase();
        if (database != null) {
            database.child("U").child(uid).a(profile, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // Preferences are updated only after the write succeeds, and the home UI only
                    // when home is on top of the back stack.
                    if (databaseError == null) {
                        AppPreferences.getInstance().setUserData(data);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            int index = fragmentManager.getBackStackEntryCount();
                            String tag = fragmentManager.getBackStackEntryAt(index - 1).getName();
                            if (tag.equals("home")) { //home screen
                                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                                if (fragment != null && fragment instanceof HomeFragment) {
                                    ((HomeFragment) fragment).updateProfileUi(data);
                                }
                            }
                        }

                    }
                }
            });
        }
    }



    public void handleFacebookMapping(PlayerProfile profile, boolean shouldWelcome) {
        String uid = getUserId();
        // Needs login state 5 and a non-null id; an empty id is not rejected here.
        if (AuthManager.getInstance().getLoginState(getCurrentUser()) != 5 || uid == null) {
            return;
        }
        String fToken = AccessToken.getCurrentAccessToken().l();
        HashMap<String, Object> data = new HashMap<>();
        // The key is fToken and the value is the user id.
        data.put(fToken, uid);
        DatabaseReference         database = getDatabase();
        if (database == null) return;
        database.child("Mapping").a(data, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    // The mapping flag is cleared only after a successful write; on error it stays
                    // set.
                    AppPreferences.getInstance().setMapUser(false);
                }
            }
        });
        // When the welcome is not shown now, the pending flag is set so it can be shown later.
        if (shouldWelcome) {
            showFacebookWelcome(profile);
        } else {
            AppPreferences.getInstance().setWelcomePending(true);
        }
    }

    public void showFacebookWelcome(PlayerProfile profile) {
        try {
            String uid = getUserId();
            if (AuthManager.getInstance().getLoginState(getCurrentUser()) != 5 || uid == null) {
                return;
            }
            if (getBaseContext() != null && !isFinishing()) {
                String title = getString(R.string.welcome);
                // Only the first space-separated word of the name is used; an empty name yields
                // "".
                String message = getString(R.string.fbWelcomeMsg, profile.getN().split(" ")[0]);
                dismissLoadingDialog();
                AppPreferences.getInstance().isReferralAvailable();
                showWelcomeDialog(profile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showWelcomeDialog(PlayerProfile profile) {
        try {
            // Any earlier welcome dialog is closed first, so only one is ever shown.
            dismissWelcomeDialog();
            this.gameSession = new FacebookReferralDialog(this,-1);
            gameSession.setName(profile.getN().split(" ")[0]);
            gameSession.setCancelable(false);
            gameSession.setListener(new FacebookReferralDialog.FacebookReferralListener() {
                @Override
                public void onConfirm() {
                    dismissWelcomeDialog();
                    // Confirming opens the referral dialog with source 0.
                    showReferralDialog(0);

                }

                @Override
                public void onDismiss() {
                    dismissWelcomeDialog();
                }
            });
            // The welcome-pending flag is cleared right after showing, whether or not the user
            // confirms.
            gameSession.show();
            //indicating welcome is over;
            AppPreferences.getInstance().setWelcomePending(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showReferralDialog(int source) {
        try {
            dismissReferralDialog();
            this.gameFlag = new ReferralDialog();
            gameFlag.setSource(source);
            gameFlag.setCallback(new ReferralDialog.ReferralListener() {
                @Override
                public void onCancelled() {
                    dismissReferralDialog();

                }
            });
            gameFlag.show(getSupportFragmentManager(), "referralDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void dismissReferralDialog() {
        try {
            if (gameFlag != null) {
                if (gameFlag.isVisible())
                    this.gameFlag.dismiss();
                // The reference is dropped even when the dialog is not visible, so the next show
                // starts fresh.
                this.gameFlag = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void dismissWelcomeDialog() {
        if (gameSession != null) {
            if (gameSession.isShowing())
                this.gameSession.dismiss();
            this.gameSession = null;
        }
    }

    private void loadUserFromDb() {
        String uid = getUserId();
        DatabaseReference database = getDatabase();
        if (uid == null || uid.isEmpty()) return;

        database.child("S").child(uid).b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Nothing happens when the user has no stats record; every follow-up step requires
                // an existing record.
                if (dataSnapshot != null && dataSnapshot.b() != null) {
                    Account stats = dataSnapshot.getValue(Account.class);
                    if (stats != null) { //he has record
                        // Stats are stored before the refreshes, gem request and league join that
                        // follow.
                        AppPreferences.getInstance().setUserStats(stats);
                        refreshHomeFragment2();
                        requestFirstGems();
                        refreshHomeScreen();
                        joinLeague(false, null);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }


    public void clearAnimations() {
        if (bannerContainer != null)
            bannerContainer.removeAllViews();
    }

    public FrameLayout getAnimationParent() {
        // The view is looked up on first use and then cached. clearAnimations does nothing before
        // that lookup.
        if (bannerContainer == null) {
            bannerContainer = findViewById(R.id.animationParent);
        }
        return bannerContainer;
    }


    public void onRewardAdSeen(int amountEarned) {
        if (AppPreferences.getInstance().isDebugMode()) {
            Log.d(TAG, "onRewardedAdSeen called");
        }
        String uid = getUserId();
        DatabaseReference         database = getDatabase();
        if(TextUtils.isEmpty(uid))
            return;
        if (database != null) {
            if (AppPreferences.getInstance().isDebugMode()) {
                Log.d(TAG, "onRewardedAdSeen called in");
            }
            Map<String, Object> data=new HashMap<>();
            data.put("x",1);
            data.put("premium",false);
            data.put("v","920");
            data.put("z", TimeZone.getDefault()!=null?TimeZone.getDefault().getID():null);
            callCloudFunction("onRewardFunc",data).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                @Override
                public void onComplete(Task<Map<String, Object>> rewardTask) {
                    // Result code 2 marks the rewarded ad.
                    handleCloudFunctionResult(rewardTask, 2);
                }
            });
        }
    }


    public void incrementPlays() {

        if(TextUtils.isEmpty(getUserId()))
            return;

        Account data=AppPreferences.getInstance().getUserStats();
        if (data != null) {
            if (data.getCM() == null) {
                // A missing match record is created before counting.
                data.setCM(new MatchStats());
            }
            data.getCM().setP(data.getCM().getP() + 1);
            AppPreferences.getInstance().setUserStats(data);
            AppPreferences.getInstance().setStatsUpdateAvailable(true);
        }
    }


    public void incrementWins() {

        if(TextUtils.isEmpty(getUserId()))
            return;


        Account data =AppPreferences.getInstance().getUserStats();
        if (data != null) {
            if (data.getCM() == null) {
                data.setCM(new MatchStats());
            }
            // A win raises both total wins and the current streak, and lifts the best streak once
            // it is passed: w=4, s=2, bs=2 becomes w=5, s=3, bs=3.
            data.getCM().setW(data.getCM().getW() + 1);
            data.getCM().setS(data.getCM().getS() + 1);
            if (data.getCM().getBs() < data.getCM().getS()) {

                data.getCM().setBs(data.getCM().getS());


            }
            AppPreferences.getInstance().setUserStats(data);
            AppPreferences.getInstance().setStatsUpdateAvailable(true);
            // Recording a win also clears the force-save flag.
            AppPreferences.getInstance().setDoForceSave(false);
        }
    }

    private void saveMatchStats(Account matchStats) {
        String uid = getUserId();
        DatabaseReference         database = getDatabase();
        if (uid == null || uid.isEmpty() || database == null || matchStats == null) return;
        HashMap<String, Object> profile = new HashMap<>();
        // Only wins, streak and best streak are written; the play count stays local.
        profile.put("w", matchStats.getCM().getW());
        profile.put("s", matchStats.getCM().getS());
        profile.put("bs", matchStats.getCM().getBs());

        database.child("S").child(uid).child("CM").a(profile);
        AppPreferences.getInstance().setDoForceSave(false);
    }


    public void resetStreak() {

        if(TextUtils.isEmpty(getUserId()))
            return;

        Account data=AppPreferences.getInstance().getUserStats();
        if (data != null) {
            if (data.getCM() == null) {
                data.setCM(new MatchStats());
            }
            // Only the current streak is reset; the best streak is kept.
            data.getCM().setS(0);
            AppPreferences.getInstance().setUserStats(data);
            AppPreferences.getInstance().setStatsUpdateAvailable(true);
        }

    }



    public void createShareLink(String shareDescription, String shareTitle, String shareSource, HashMap<String, Object> extras, String campaign, final ShortLinkCallback callback) {

        String pathPrefix = "http://share.example?";

        String packageName = getPackageName();
        String minVersion = "151";

        String urlSource = "ludo";
        String bidVal = "com.example.app";

        String queryString = "";
        try {
            // If encoding fails, the query stays empty and the link carries only the prefix.
            queryString = buildQueryString(extras);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // An empty extras map adds nothing after "?".
        if (!TextUtils.isEmpty(queryString)) {
            pathPrefix = pathPrefix + queryString;
        }

        // Prepare Dynamic Link creation URI
        Uri dynamicLink = new Uri.Builder()
                .scheme("https")
                .authority(getString(R.string.appAuthority))
                .path("/")
                .appendQueryParameter("link", pathPrefix)
                .appendQueryParameter("si", shareSource)
                .appendQueryParameter("sd", shareDescription)
                .appendQueryParameter("st", shareTitle)
                .appendQueryParameter("apn", packageName)
                .appendQueryParameter("amv", minVersion)
                .appendQueryParameter("utm_source", urlSource)
                .appendQueryParameter("ibi", bidVal)
                .appendQueryParameter("ipbi", "com.example.app")
                .appendQueryParameter("isi", "YOUR_APP_STORE_ID")
                .appendQueryParameter("utm_medium", campaign)
                .appendQueryParameter("utm_campaign", "ingameshare")
                .build();
        // The long link is shortened asynchronously, and the callback receives the result or the
        // error.
        String longLink = dynamicLink.toString();
        resolveShortLink(longLink, callback);
    }

    private void resolveShortLink(String longLink, final ShortLinkCallback callback) {
        // The listener is bound to this activity, so it is dropped when the activity stops.
        FirebaseDynamicLinks.getInstance().createDynamicLink().a(Uri.parse(longLink))
                .a().addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(Task<ShortDynamicLink> task) {
                if (task.b()) {
                    // Short link created
                    Uri shortLink = task.d().a();
                    // A null callback is allowed and silently drops the result.
                    if (callback != null) {
                        callback.onSuccess(shortLink.toString());
                    }
                } else {
                    if (callback != null) {
                        callback.onError(task.e());
                    }
                }
            }
        });
    }

    // Joins the entries as "key=value&..." and URL-encodes the whole string.
    private String buildQueryString(HashMap<String, Object> params) throws UnsupportedEncodingException {

        StringBuilder builder = new StringBuilder();
        // An empty map yields an empty string.
        if (!params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append("&");
                }
                // "%1s" sets a minimum width of 1, not an argument index, so an empty key or value
                // is written as a single space. A null value throws NullPointerException here.
                builder.append(String.format("%1s=%2s", entry.getKey(), (entry.getValue().toString())));
            }
        }
        // The joined string is encoded as a whole, so "&" and "=" are escaped too; {roomFee=50}
        // becomes "roomFee%3D50". handleDeepLink decodes the full URL before parsing, so these two
        // steps have to stay paired.
        return URLEncoder.encode(builder.toString(), "UTF-8");

    }

    private void handleDeepLink(Intent intent) {
        // Any failure or unparseable link is ignored, so a broken invite simply does nothing.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.a();
                        }
                        if (AppPreferences.getInstance().isDebugMode()) {
                            Log.d(TAG, "getInvitation: deep link found." + deepLink);
                        }
                        if (deepLink != null) {
                            try {
                                // Extract invite
                                String url = deepLink.toString();
                                // The whole link is decoded first because buildQueryString encoded
                                // the joined "key=value&..." string. Without this step the
                                // embedded parameters would stay inside one escaped value.
                                url = URLDecoder.decode(url, "UTF-8");
                                URL urlObj = new URL(url);
                                Map<String, List<String>> params = BaseLudoActivity.parseQueryParams(urlObj);
                                if (AppPreferences.getInstance().isDebugMode()) {
                                    Log.d(TAG, "received params : " + new Gson().toJson(params));
                                }
                                // roomId_n wins over teamId_n when both are present. Only the
                                // first value of each parameter is used.
                                if (params.containsKey("roomFee") && params.containsKey("roomId_n")) {
                                    String teamId = params.get("roomId_n").get(0);
                                    String stakeAmount = params.get("roomFee").get(0);
                                    // This path passes inviteFromFriend unchanged, while the
                                    // teamId_n path sets it to true first. The flag is never reset
                                    // here, so an earlier team invite carries over to later room
                                    // invites.
                                    deferInvite(teamId, stakeAmount, inviteFromFriend);
                                } else if (params.containsKey("roomFee") && params.containsKey("teamId_n")) {
                                    String teamId = params.get("teamId_n").get(0);
                                    String stakeAmount = params.get("roomFee").get(0);
                                    inviteFromFriend = true;
                                    deferInvite(teamId, stakeAmount, inviteFromFriend);
                                }

                            } catch (Exception ignored) {

                            }


                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });


    }

}
