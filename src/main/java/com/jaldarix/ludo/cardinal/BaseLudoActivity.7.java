package com.jaldarix.ludo.cardinal;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import butterknife.Unbinder;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.dialog.PlayerStatsDialog;
import com.jaldarix.ludo.dialog.ProgressDialog;
import com.jaldarix.ludo.dialog.WhatsNewDialog;
import com.jaldarix.ludo.game.SavedGame;
import com.jaldarix.ludo.game.ServerTimeSync;
import com.jaldarix.ludo.receiver.NetworkStateReceiver;
import com.jaldarix.ludo.screen.GameFragment;
import com.jaldarix.ludo.screen.GameOverFragment;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.screen.MultiPlayerFragment;
import com.jaldarix.ludo.util.AnalyticsLogger2;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.BollyDialog;
import com.jaldarix.ludo.util.CostItem;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.ItemSelectedListener;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.RefreshHandler;
import com.jaldarix.ludo.util.RewardItem2;
import com.jaldarix.ludo.util.ToastManager;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.l;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared base for the app's screens: it holds the blocked and muted lists, chat blocking, consent,
 * back navigation and the handling of every cloud function reply.
 */
public abstract class BaseLudoActivity extends android.support.v7.app.b_2 {

    private static final String LOG_TAG = "###";
    private static final String FRAG_HOME = "home";
    private static final String FRAG_GAME = "game";
    private static final String FRAG_MP = "multiPlayerScreen";
    private static final String FRAG_GAME_OVER = "gameOverScreen";
    private static final String FRAG_SPLASH = "splashScreen";

    private WhatsNewDialog dialogManager;
    private int networkState;
    private NetworkStateReceiver networkStateReceiver;
    private DatabaseReference databaseReference;
    private ConsentForm consentForm;
    private l analyticsRef;
    private FirebaseFunctions cloudFunctions;
    private int requestState;
    private ItemSelectedListener permissionHelper;
    private Unbinder unbinder; // butter knife unbinder
    private RefreshHandler configHelper;
    private boolean stateFlag;
    private boolean showWhatsNew;
    private FirebaseAnalytics analytics;
    private PlayerStatsDialog bonusManager;
    ProgressDialog gameHelper;
    private boolean appBlocked;
    private int retryCount = 0;
    private int attemptCount = 0;

    public interface ResultCallback {
        void onResult(String result);
    }

    /**
     * Reads BL/<userId> and keeps only the ids mapped to true, joined by commas. For example
     * {a:true, b:false, c:true} gives "a,c" or "c,a", since HashMap order is not fixed.
     */
    private void loadBlockedList() {
        String userId = getUserId();
        DatabaseReference databaseReference = getDatabase();
        if (userId != null && !userId.isEmpty() && databaseReference != null) {
            databaseReference.child("BL").child(userId).b(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.b() != null) {
                        HashMap<String, Boolean> users = (HashMap) dataSnapshot.b();
                        if (users != null && !users.isEmpty()) {
                            Set<String> otherList = users.keySet();
                            StringBuilder idList = new StringBuilder();
                            // The loop variable hides the outer userId, so from here on the name
                            // means each listed id.
                            for (String userId : otherList) {
                                if (users.get(userId)) {
                                    if (idList.length() == 0) {
                                        idList.append(userId);
                                    } else {
                                        idList.append(",");
                                        idList.append(userId);
                                    }
                                }
                            }

                            if (LudoApp.getAppContext() != null) {
                                // If no id is true, null is stored rather than an empty string.
                                // The fetch flag is cleared only when the snapshot held a
                                // non-empty map, so an empty or missing node leaves it set.
                                AppPreferences.getInstance().setBlackListed(idList.length() > 0 ? idList.toString() : null);
                                AppPreferences.getInstance().setFetchMuteList(false);
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Time is taken through ServerTimeSync rather than the raw device clock, so the countdown and
     * the expiry check use the same base as the stored value.
     */
    public void checkChatBlock() {
        long currentTime = ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
        Account account = AppPreferences.getInstance().getUserStats();

        if (account != null) {

            // While the current time is before account.getF(), only a countdown toast is shown.
            if (currentTime < account.getF()) {
                ToastManager.getInstance().showToast(getString(R.string.chatBlockedMessage, LudoUtils.formatCountdown(currentTime, account.getF())),false);
            } else if (account.getF() > 0) {
                unblockChat();
            }
        }
    }

    /**
     * Writes null for "f" and "g" under S/<userId>. It returns quietly when there is no database
     * or user id.
     */
    public void unblockChat() {
        String currentUserId = getUserId();
        DatabaseReference databaseReference = getDatabase();

        if (databaseReference != null && currentUserId != null && !currentUserId.isEmpty()) {

            Map<String, Object> unblockData = new HashMap<>();
            unblockData.put("f", null);
            unblockData.put("g", null);
            databaseReference.child("S").child(currentUserId).a(unblockData, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    Log.d(LOG_TAG, "now unblocking to chat: " + databaseError);
                    // The local copy is reset to 0 only after the server write reports no error. A
                    // failed write leaves it set, so the next checkChatBlock tries again.
                    if (databaseError == null) {
                        if (getApplicationContext() != null) {
                            Account account = AppPreferences.getInstance().getUserStats();
                            if (account != null) {
                                account.setF(0);
                                AppPreferences.getInstance().setUserStats(account);
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Pushes l, xp and CM from the cached account to S/<userId>, but only while the pending-update
     * flag is set.
     */
    private void syncUserStats() {
        if (AppPreferences.getInstance().isStatsUpdateAvailable()) {
            Account account = AppPreferences.getInstance().getUserStats();
            String currentUserId = getUserId();
            if (account != null && !TextUtils.isEmpty(currentUserId)) {
                DatabaseReference databaseReference = getDatabase();
                if (databaseReference == null) {
                    return;
                }
                // The map sent here carries stats, not unblock fields.
                Map<String, Object> unblockData = new HashMap<>();
                unblockData.put("l", account.getL());
                unblockData.put("xp", account.getXp());
                unblockData.put("CM", account.getCM());
                databaseReference.child("S").child(currentUserId).a(unblockData, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // The pending flag is cleared only on success, so a failed write is
                        // retried on the next call.
                        if (databaseError == null) {
                            if (LudoApp.getAppContext() != null) {
                                AppPreferences.getInstance().setStatsUpdateAvailable(false);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The stored value is a JSON map from another user's id to a Boolean, and each entry is
     * applied through setBlacklisted. A null string applies nothing.
     */
    public void restoreSettings() {
        // Malformed JSON is caught as a whole, so no entry is applied in that case.
        try {
            String muteListTobeChanged = AppPreferences.getInstance().getMuteToBeChanged();
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Boolean>>() {
            }.getType();
            HashMap<String, Boolean> muteList = new HashMap<>();
            if (muteListTobeChanged != null) {
                muteList.putAll(gson.fromJson(muteListTobeChanged, type));
            }

            for (String otherId : muteList.keySet()) {
                setBlacklisted(otherId, muteList.get(otherId));
            }

        } catch (JsonSyntaxException e) {
            ThrowableExtension.a(e);
        }
    }

    /**
     * Shown only until the user has seen it once. Confirm and cancel both mark the features as
     * learned, so either choice stops it from coming back.
     */
    public void showWhatsNewDialog() {
        try {
            AppPreferences.getInstance().loadNewFeatureState();
            if (!AppPreferences.getInstance().isUserLearnedNewFeatures() && getBaseContext() != null) {
                try {
                    // Closes any earlier instance first, so two dialogs are never stacked.
                    dismissLoadingDialog3();
                    dialogManager = new WhatsNewDialog(this, 1);
                    dialogManager.setListener(new WhatsNewDialog.WhatsNewListener() {
                        @Override
                        public void onConfirm() {
                            if (getBaseContext() != null) {
                                AppPreferences.getInstance().setUserLearnedNewFeatures(true);
                                dismissLoadingDialog3();
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (getBaseContext() != null) {
                                AppPreferences.getInstance().setUserLearnedNewFeatures(true);
                                dismissLoadingDialog3();
                            }
                        }
                    });
                    dialogManager.show();
                    // This is reached only after show() returns without throwing.
                    showWhatsNew = false;
                } catch (Exception e) {
                    ThrowableExtension.a(e);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.a(e);
        }
    }

    /**
     * The reference is always dropped, even when the dialog was not showing, so the next call
     * builds a fresh one.
     */
    private void dismissLoadingDialog3() {
        if (dialogManager != null) {
            if (dialogManager.isShowing()) {
                dialogManager.dismiss();
            }
            dialogManager = null;
        }
    }

    public void showTerms() {
        LudoUtils.openUrl(this, getString(R.string.ludoTerms));
    }

    public int getPendingCount() {
        return networkState;
    }

    public boolean isReady() {
        return appBlocked;
    }

    public void setReady(boolean b) {
        this.appBlocked = b;
    }

    public DatabaseReference getDatabaseReference() {
        return databaseReference;
    }

    /**
     * A personalized or non-personalized status is stored by its enum ordinal. Reordering
     * ConsentStatus would change the stored numbers.
     */
    private void requestConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        String[] publisherIds = {getString(R.string.adMobPubId)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                switch (consentStatus) {
                    case PERSONALIZED:
                        AppPreferences.getInstance().setNpaActive(consentStatus.ordinal());
                        break;
                    case NON_PERSONALIZED:
                        AppPreferences.getInstance().setNpaActive(consentStatus.ordinal());
                        break;
                    case UNKNOWN:
                    // An unknown status, or any new one, asks the user through the form instead of
                    // storing a value.
                    default:
                        showConsentForm();
                }
            }

            // A failure is only logged. The stored consent value stays as it was, and the form is
            // not shown.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.d(LOG_TAG, "ads consent Error: " + errorDescription);
            }
        });
    }

    /**
     * Does nothing outside the EEA or unknown-location case. It also does nothing when the privacy
     * policy string is not a valid URL.
     */
    public void showConsentForm() {
        // Checks if a user is in the European Economic Area (EEA)
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
            URL privacyUrl = null;
            try {
                privacyUrl = new URL(getString(R.string.ludoPrivacyPolicy));
            } catch (MalformedURLException e) {
                ThrowableExtension.a(e);
            }
            if (privacyUrl != null) {

                consentForm = new ConsentForm.Builder(this, privacyUrl)
                        .withListener(new ConsentFormListener() {
                            @Override
                            public void onConsentFormLoaded() {
                                // Consent form loaded successfully.
                                try {
                                    // The form can only be shown after it has loaded, which is why
                                    // show() sits in the load callback. An exception here is
                                    // caught so a late load cannot crash the screen.
                                    consentForm.show();
                                } catch (Exception e) {
                                    ThrowableExtension.a(e);
                                }
                            }

                            @Override
                            public void onConsentFormOpened() {
                                // Consent form was displayed.
                            }

                            @Override
                            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                // onConsentFinished runs for every closing status. An unknown
                                // status leaves the stored value untouched.
                                switch (consentStatus) {
                                    case PERSONALIZED:
                                        AppPreferences.getInstance().setNpaActive(consentStatus.ordinal());
                                        onConsentFinished();
                                        break;
                                    case NON_PERSONALIZED:
                                        AppPreferences.getInstance().setNpaActive(consentStatus.ordinal());
                                        onConsentFinished();
                                        break;
                                    case UNKNOWN:
                                    default:
                                        onConsentFinished();
                                }

                            }

                            // A load or display error does not call onConsentFinished.
                            @Override
                            public void onConsentFormError(String errorDescription) {
                            }
                        })
                        .withPersonalizedAdsOption()
                        .withNonPersonalizedAdsOption()
                        .build();

                consentForm.load();
            }
        }
    }

    /**
     * Back is refused while the splash screen is on top. It is also refused on home unless banner
     * ads everywhere is switched on.
     */
    public boolean isBackAllowed() {
        FragmentManager fMan = e();
        boolean isBackAllowed = true;
        // With no back-stack entries, back is allowed.
        if (fMan != null && fMan.e() > 0) {
            String tag = fMan.getBackStackEntryAt(fMan.e() - 1).i();
            // A back-stack entry without a tag would throw here, so every entry is expected to
            // carry one.
            if (tag.equals(FRAG_SPLASH) || (tag.equals(FRAG_HOME) && !AppPreferences.getInstance().isShowBannerAdsEverywhere())) {
                isBackAllowed = false;
            }
        }
        return isBackAllowed;
    }

    /**
     * Acts only when the home screen is the top entry. Any other screen is left alone.
     */
    private void refreshHomeFragment() {
        FragmentManager fMan = e();
        if (fMan.e() > 0) {
            String tag = fMan.getBackStackEntryAt(fMan.e() - 1).i();
            switch (tag) {
                case FRAG_HOME:
                    Fragment f = e().findFragmentByTag(tag);
                    if (f != null && f instanceof HomeFragment) {
                        HomeFragment home = (HomeFragment) f;
                        home.refreshBonusState();
                    }
                    break;
            }
        }
    }

    /**
     * Asked only for login states 5 or 4, and only while account.getU() is -1. Any other value
     * means there is nothing to request.
     */
    private void requestFirstGems() {
        int loginState = AuthManager.getInstance().getLoginState(getCurrentUser());
        if (getDatabase() != null && (loginState == 5 || loginState == 4)) {
            Account account = AppPreferences.getInstance().getUserStats();
            if (account != null && account.getU() == -1) {
                Map<String, Object> data = new HashMap<>();
                // The version goes as the string "920", not as a number, in this and the undo
                // call.
                data.put("v", String.valueOf(920));
                callCloudFunction("requestFirstGems", data)
                        .addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                            @Override
                            public void onComplete(Task<Map<String, Object>> task) {
                                handleFunctionResult(task, 3);
                            }
                        });
            }
        }
    }

    private Task<Map<String, Object>> callCloudFunction(String functionName, Map<String, Object> data) {
        // Call the function and return result
        return cloudFunctions.a(functionName)
                .a(data)
                .a(new Continuation<HttpsCallableResult, Map<String, Object>>() {
                    @Override
                    public Map<String, Object> then(Task<HttpsCallableResult> task) {
                        // This continuation runs on either success or failure; if the task
                        // has failed, reading its result throws and the failure is
                        // reported in handleFunctionResult.
                        Map<String, Object> result = (Map<String, Object>) task.d().a();
                        return result;
                    }
                });
    }

    /**
     * The reply is handled under request code 4.
     */
    public void notifyUndoPerformed(int gifts) {
        Map<String, Object> data = new HashMap<>();
        data.put("attempt", gifts);
        data.put("v", String.valueOf(920));
        callCloudFunction("onUndoPerformed", data)
                .addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                    @Override
                    public void onComplete(Task<Map<String, Object>> task) {
                        handleFunctionResult(task, 4);
                    }
                });

    }

    /**
     * Each screen gets its own refresh call. A tag with no case here, such as the splash screen,
     * is ignored.
     */
    private void refreshCurrentFragment() {
        FragmentManager fMan = e();
        if (fMan.e() > 0) {
            String tag = fMan.getBackStackEntryAt(fMan.e() - 1).i();
            switch (tag) {
                case FRAG_HOME:
                    Fragment f2 = e().findFragmentByTag(tag);
                    if (f2 != null && f2 instanceof HomeFragment) {
                        HomeFragment home = (HomeFragment) f2;
                        home.refreshCoinsDisplay();
                    }
                    break;
                case FRAG_MP:
                    Fragment f3 = e().findFragmentByTag(tag);
                    if (f3 != null && f3 instanceof MultiPlayerFragment) {
                        MultiPlayerFragment mp = (MultiPlayerFragment) f3;
                        mp.resumeGameView();
                    }
                    break;

                case FRAG_GAME:
                    Fragment f4 = e().findFragmentByTag(tag);
                    if (f4 != null && f4 instanceof GameFragment) {
                        GameFragment game = (GameFragment) f4;
                        game.refreshLayout();
                    }
                    break;
                case FRAG_GAME_OVER:
                    Fragment f5 = e().findFragmentByTag(tag);
                    if (f5 != null && f5 instanceof GameOverFragment) {
                        GameOverFragment go = (GameOverFragment) f5;
                        go.onDialogDismissed();
                    }
                    break;
            }
        }
    }

    /**
     * requestCode tells which call this answers: 1 daily bonus, 3 first gems, 4 undo, 5 game
     * constants, 7 saved game, 8 league reward, and so on, as handled in handleResponseCode.
     */
    private void handleFunctionResult(Task<Map<String, Object>> task, int requestCode) {
        // Failures split three ways. Function errors go to handleFunctionsError, network errors go
        // to handleNetworkError with the exception, and anything else goes there with null.
        if (!task.b()) {
            Exception e = task.e();

            Log.d(LOG_TAG, "addMessage:onFailure :" + e);
            DebugLog.log(LOG_TAG, "addMessage:onFailure :" + e);
            if (e instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                FirebaseFunctionsException.Code code = ffe.a();
                Object details = ffe.b();
                DebugLog.log(LOG_TAG, "addMessage:onFailure code " + code);
                DebugLog.log(LOG_TAG, "addMessage:onFailure details " + details);

                handleFunctionsError(ffe, code, requestCode);
            } else if (e instanceof FirebaseNetworkException) {
                handleNetworkError((FirebaseNetworkException) e, requestCode);
            } else {
                handleNetworkError(null, requestCode);
            }

            // Only the game-constants fetch has its own failure event.
            if (requestCode == 5) {
                AnalyticsLogger2.logFetchGcFailure();
            }


        } else {
            // Result of the Cloud Function call

            Map<String, Object> result = task.d();
            Log.d(LOG_TAG, "addMessage result " + result);
            DebugLog.log(LOG_TAG, "addMessage result " + result);
            // A reply whose "s" is not true is treated like a network error.
            if (result != null && (boolean) result.get("s")) {
                handleResponseCode((Integer) result.get("m"), requestCode, result);
            } else {
                handleNetworkError(null, requestCode);
            }
        }
    }

    // status is the server's response code, requestCode tells which call it answers
    private void handleResponseCode(Integer status, int requestCode, Map<String, Object> additionalData) {
        // The effect of each status depends on the request code. A pair with no matching branch
        // does nothing.
        if (status == 201) {
            if (requestCode == 1) {
                AppPreferences.getInstance().setLastBonusClaimDate(LudoUtils.formatDate(Calendar.getInstance().getTimeInMillis()));
                ToastManager.getInstance().showToast(getString(R.string.dailyBonusClaimedMsg), false);
                FragmentManager fMan = e();
                if (fMan.e() > 0) {
                    String tag = fMan.getBackStackEntryAt(fMan.e() - 1).i();
                    switch (tag) {
                        case FRAG_HOME:
                            Fragment f = e().findFragmentByTag(tag);
                            if (f != null && f instanceof HomeFragment) {
                                HomeFragment home = (HomeFragment) f;
                                home.refreshDailyBonus();
                            }
                            break;
                    }
                }
            } else if (requestCode == 2) {
                // Stores the current date followed by "#10".
                AppPreferences.getInstance().setRawString("ad_seen_count", LudoUtils.getCurrentDate() + "#10");
                ToastManager.getInstance().showToast(getString(R.string.adSeenLimitMsg), false);
            } else if (requestCode == 7) {

                // For the saved-game request, 201 and any status other than 200 and 202 both
                // report 0 with no game.
                if (permissionHelper != null) {
                    permissionHelper.onItemSelected(0, null);
                }

            } else if (requestCode == 8) {
                AppPreferences.getInstance().setCanClaimLeagueData(false);
                // The week being claimed is recorded as claimed under both 201 and 200, so it is
                // not offered again.
                AppPreferences.getInstance().setClaimedRewardLeague(AppPreferences.getInstance().getClaimingWeekId());
                ToastManager.getInstance().showToast(getString(R.string.alreadyClaimed), false);
            } else if (requestCode == 9) {
                AppPreferences.getInstance().setGemAdSeenCount(LudoUtils.getCurrentDate() + "#10");
                ToastManager.getInstance().showToast(getString(R.string.adSeenLimitMsg), false);
            } else if (requestCode == 10) {
                showClaimResult(201);
            }

        } else if (status == 200) {
            // A successful bonus claim updates the date and the home screen, then resets any open
            // wait dialog.
            if (requestCode == 1) {
                AppPreferences.getInstance().setLastBonusClaimDate(LudoUtils.formatDate(Calendar.getInstance().getTimeInMillis()));
                FragmentManager fMan = e();
                if (fMan.e() > 0) {
                    String tag = fMan.getBackStackEntryAt(fMan.e() - 1).i();
                    switch (tag) {
                        case FRAG_HOME:
                            Fragment f = e().findFragmentByTag(tag);
                            if (f != null && f instanceof HomeFragment) {
                                HomeFragment home = (HomeFragment) f;
                                home.refreshDailyBonus();
                            }
                            break;
                    }
                }

                // Under status 202 the same dialog gets progress from "c" instead.
                if (bonusManager != null) {
                    bonusManager.resetWaitDialog();
                }

            } else if (requestCode == 5) {
                Gson gson = new Gson();
                String content = gson.toJson(additionalData);

                // "mA" and "uC" are read outside any try, so a missing value here ends the whole
                // game-constants update.
                AppPreferences.getInstance().setMaxUndo(((Integer) additionalData.get("mA")).intValue());

                List<Integer> costList = (List<Integer>) additionalData.get("uC");

                // The undo costs are joined by commas, for example [10, 20, 40] gives "10,20,40".
                StringBuilder result = new StringBuilder();
                for (Integer value : costList) {
                    int cost = value;
                    if (result.length() == 0) {
                        result.append(cost);
                    } else {
                        result.append(",");
                        result.append(cost);
                    }
                }

                AppPreferences.getInstance().setUndoCost(result.toString());

                // This is marked before the optional sections below, so it stays set even if they
                // fail.
                AppPreferences.getInstance().setGameConstFetched(true);

                List<CostItem> costing = new ArrayList<>();
                // A bad entry stops this loop, but the items already added are still stored below.
                // Only keys that pass the colour id check are kept.
                try {
                    Map<String, Object> g = (Map) additionalData.get("g");
                    if (g != null) {
                        Set<String> giftKeys = g.keySet();
                        for (String key : giftKeys) {
                            if (LudoUtils.isValidColorId(key)) {
                                CostItem item = new CostItem();
                                item.setId(key);
                                item.setCost(((Integer) g.get(key)).intValue());
                                costing.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.a(e);
                }


                // An empty result leaves the previously stored gift data in place. The same holds
                // for the sections below.
                if (costing.size() > 0) {
                    AppPreferences.getInstance().setGiftData(new Gson().toJson(costing));
                }


                List<BollyDialog> dialogs = new ArrayList<>();

                try {
                    Map<String, Object> bd = (Map) additionalData.get("bd");
                    if (bd != null) {
                        Set<String> keys = bd.keySet();
                        for (String key : keys) {
                            if (LudoUtils.isBackdropId(key)) {
                                BollyDialog item = new BollyDialog();
                                item.setId(key);
                                item.setCost(((Integer) bd.get(key)).intValue());
                                dialogs.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.a(e);
                }
                if (dialogs.size() > 0) {
                    AppPreferences.getInstance().setBollywoodDialogsData(new Gson().toJson(dialogs));
                }


                // Each of the following sections has its own try, so a failure in one does not
                // block the others.
                List<Integer> gifts = (List<Integer>) additionalData.get("l");
                if (gifts != null && gifts.size() > 0) {
                    AppPreferences.getInstance().setLeagueRewardData(new Gson().toJson(gifts));
                }

                // One try covers all five values, so a failure on any of them skips the ones after
                // it.
                try {
                    AppPreferences.getInstance().setMaxLeagueRewardRank((Integer) additionalData.get("lc"));
                    AppPreferences.getInstance().setLeagueStatus((Integer) additionalData.get("lS"));
                    AppPreferences.getInstance().setRequiredLeagueLevel((Integer) additionalData.get("rLl"));
                    onLeagueValueChanged((Integer) additionalData.get("li"));
                    AppPreferences.getInstance().setLeagueBadgeRank((Integer) additionalData.get("lb"));
                } catch (Exception e) {
                    ThrowableExtension.a(e);
                }

                // Each entry has the form "r<id>" -> "amount~type~image". For example "r3" ->
                // "500~c~2" gives id 3, reward 500, COIN and image 2.
                List<RewardItem2> rewards = new ArrayList<>();
                try {
                    Map<String, Object> rew = (Map) additionalData.get("r");
                    if (rew != null) {
                        Set<String> keys = rew.keySet();
                        for (String key : keys) {
                            String data = (String) rew.get(key);
                            if (data != null) {
                                // Values with fewer than three parts are skipped. Extra parts are
                                // ignored.
                                String[] rawData = data.split("~");
                                if (rawData != null && rawData.length > 2) {
                                    RewardItem2 item = new RewardItem2();
                                    // Every "r" is removed, not only the prefix, before the id is
                                    // parsed.
                                    item.setId(Integer.parseInt(key.replace("r", "").trim()));
                                    item.setReward(Long.parseLong(rawData[0].trim()));
                                    // Any type other than "c" (in any case) becomes GEM.
                                    item.setType("c".equalsIgnoreCase(rawData[1].trim()) ? RewardItem2.RewardType.COIN : RewardItem2.RewardType.GEM);
                                    item.setImageId(Integer.parseInt(rawData[2].trim()));
                                    rewards.add(item);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.a(e);
                }

                if (rewards.size() > 0) {
                    AppPreferences.getInstance().setVideoRewards(new Gson().toJson(rewards));
                }

                // This is reached only if "mA" and "uC" parsed, so a failure there leaves the
                // fetch pending.
                AppPreferences.getInstance().setFetchGameConsts(false);

            } else if (requestCode == 7) {
                if (permissionHelper != null) {

                    // The "ps" value is a JSON-encoded SavedGame.
                    String url = (String) additionalData.get("ps");
                    SavedGame game = (new Gson()).fromJson(url, SavedGame.class);
                    permissionHelper.onItemSelected(1, game);
                }
            } else if (requestCode == 8) {
                AppPreferences.getInstance().setCanClaimLeagueData(false);
                AppPreferences.getInstance().setClaimedRewardLeague(AppPreferences.getInstance().getClaimingWeekId());


                ToastManager.getInstance().showToast(getString(R.string.claimSuccess), false);

            } else if (requestCode == 10) {
                showClaimResult(200);
            } else if (requestCode == 12) {
                ToastManager.getInstance().showToast(getString(R.string.claimSuccess), false);
            } else if (requestCode == 13) {
                Integer gift = (Integer) additionalData.get("ic");
                Integer id = (Integer) additionalData.get("c");
                updateItemCount((long) gift.intValue());
            }

        } else if (status == 202) {
            // Status 202 is used only for the bonus request, and only while the bonus dialog
            // exists.
            if (requestCode == 1 && bonusManager != null) {
                int resumeCount = ((Integer) additionalData.get("c")).intValue();
                bonusManager.setWaitDialogProgress(resumeCount);
            }
        } else if (requestCode == 7 && permissionHelper != null) {
            permissionHelper.onItemSelected(0, null);
        }

    }

}
