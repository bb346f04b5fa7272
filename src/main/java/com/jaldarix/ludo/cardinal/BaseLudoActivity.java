/*
 * Abstract host activity for a Ludo game. It owns the fragment back stack and connects the screens
 * to Firebase Auth, two Realtime Database instances, Cloud Functions, Remote Config, Dynamic Links
 * and a push-message API. onCreate picks the first screen and onPostCreate loads analytics and
 * remote config. The first onResume runs initializeApp once, while onStart and onStop attach and
 * detach the per-user database listeners and the online status. Server values are mirrored into
 * the AppPreferences singleton (Account stats, profile, config) and then pushed to whichever
 * fragment is on top, found by using the top back stack entry name as a fragment tag. Invites from
 * intents, deep links and push events wait in dailyBonusParams or pendingArgs until a screen can
 * take them, and every Cloud Function answer goes through handleFunctionResult, where an integer
 * request code chooses the handling.
 */
package com.jaldarix.ludo.cardinal;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.InviteAdapter;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.MatchStats;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.FacebookReferralDialog;
import com.jaldarix.ludo.dialog.GameDialog;
import com.jaldarix.ludo.dialog.PlayerCountSelector;
import com.jaldarix.ludo.dialog.PlayerStatsDialog;
import com.jaldarix.ludo.dialog.ReferralDialog;
import com.jaldarix.ludo.dialog.WhatsNewDialog;
import com.jaldarix.ludo.network.ApiClient;
import com.jaldarix.ludo.receiver.NetworkStateReceiver;
import com.jaldarix.ludo.receiver.RewardVideoDailyNotification;
import com.jaldarix.ludo.screen.FragmentNavigator;
import com.jaldarix.ludo.screen.SplashFragment;
import com.jaldarix.ludo.ads.AdManager;
import com.jaldarix.ludo.util.Tracker2;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.AnalyticsTracker;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.GoldCountdown;
import com.jaldarix.ludo.util.Session;
import com.jaldarix.ludo.util.ItemSelectedListener;
import com.jaldarix.ludo.util.LifecycleCallback;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.MarkerInterface;
import com.jaldarix.ludo.util.MessageListener;
import com.jaldarix.ludo.util.ProfileCallback;
import com.jaldarix.ludo.util.RefreshHandler;
import com.jaldarix.ludo.util.ToastManager;
import com.facebook.CallbackManager;
import com.google.ads.consent.ConsentForm;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.Intent;
import com.jaldarix.ludo.data.GameConfig;
import com.jaldarix.ludo.dialog.ProgressDialog;
import com.jaldarix.ludo.listener.GameEventListener;
import com.jaldarix.ludo.game.ServerTimeSync;
import com.jaldarix.ludo.signalling.VoiceChatPrefs;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AssetDataLoader;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.util.HashMap;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Html;
import com.jaldarix.ludo.screen.ChallengeFragment;
import com.jaldarix.ludo.screen.ColorSelectorFragment;
import com.jaldarix.ludo.screen.ExitScreenFragment;
import com.jaldarix.ludo.screen.GameFragment;
import com.jaldarix.ludo.screen.GameOverFragment;
import com.jaldarix.ludo.screen.GameOverFragment2;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.screen.MultiPlayerFragment;
import com.jaldarix.ludo.screen.RewardedAdFragment;
import com.jaldarix.ludo.screen.TeamUpRoomFragment;
import com.jaldarix.ludo.util.FriendsCallback;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.TypefaceCache;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.iid.FirebaseInstanceId;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import com.jaldarix.ludo.data.MatchStats;
import com.jaldarix.ludo.util.ShortLinkCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.Query;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.TimeZone;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.gamescreen.BetRoomFragment;
import com.jaldarix.ludo.util.AnalyticsLogger;
import com.jaldarix.ludo.util.ResponsePayload;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import android.app.AlertDialog;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Spanned;
import android.view.animation.AnimationUtils;
import com.jaldarix.ludo.game.Details;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Set;
import com.jaldarix.ludo.game.SavedGame;
import com.jaldarix.ludo.util.BollyDialog;
import com.jaldarix.ludo.util.CostItem;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.RewardItem2;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.tasks.Continuation;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import java.net.MalformedURLException;
import android.os.Message;
import com.jaldarix.ludo.data.PlayerStats;
import com.jaldarix.ludo.league.LeagueService;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.Context;
import android.graphics.drawable.Drawable;
import com.jaldarix.ludo.dialog.WhatsNewWebDialog;
import com.jaldarix.ludo.league.LeaderboardResponse;
import com.jaldarix.ludo.screen.RewardedVideoTimeLine;
import com.jaldarix.ludo.util.Callback;
import com.jaldarix.ludo.util.LocaleHelper;
import com.jaldarix.ludo.util.StateListener;
import com.jaldarix.ludo.util.TagsCallback;

/**
 * Subclasses must supply initScreen, which runs during onPostCreate, and onScreenReady, which runs
 * 2500 ms later if the activity is still alive. The hooks near the end have empty bodies here and
 * exist for subclasses to override.
 */
public abstract class BaseLudoActivity extends AppCompatActivity {

    /**
     * Callback that hands back a single string value.
     */
    public interface TextResultListener {
        void onResult(String value);
    }

    public static long sLastTickMillis;
    private ExitDialog loadingDialog;
    private ExitDialog freeCoinsDialog;
    private String pendingRoomCode;
    private String pendingFriendId;
    private ExitDialog freeCoinsDialog2;
    /**
     * Splash screen callback registered through setSplashCallback; fetchRemoteConfig completes it
     * once the config shows that no forced update is required.
     */
    private SplashFragment.SplashCallback pendingCallback;
    /**
     * Set when remote config finished without a forced update before any splash callback was
     * registered, so setSplashCallback completes a later callback immediately.
     */
    private boolean deferredUpdate;
    private ExitDialog exitDialog;
    private ValueEventListener analyticsRef;
    private ValueEventListener configRef;
    private ValueEventListener matchmakingRef;
    private ValueEventListener premiumSessionRef;
    private WhatsNewDialog dialogManager;
    /**
     * Backing value for getPendingRequestCode and setPendingRequestCode; this class only stores
     * it.
     */
    private int attemptCount;
    private NetworkStateReceiver networkStateReceiver;
    private DatabaseReference databaseReference;
    private ConsentForm consentForm;
    private ValueEventListener presenceRef;
    private FirebaseFunctions cloudFunctions;
    private int networkCheckCount;
    private ItemSelectedListener permissionHelper;
    /**
     * ButterKnife binding created in onCreate and released in onDestroy.
     */
    private Unbinder unbinder;
    private MessageListener locationCallback;
    /**
     * Callback waiting on the RECORD_AUDIO result; onRequestPermissionsResult reports to it, and
     * so does onStart after the user comes back from the app settings screen.
     */
    private LifecycleCallback micPermissionCallback;
    /**
     * True after the denied-permission dialog sent the user to the system app settings; onStart
     * reads and clears it, then reports the current microphone state to micPermissionCallback.
     */
    private boolean openedSettings;
    private long roomTimestamp;
    private ExitDialog roomDialogAlt;
    private String pendingType;
    /**
     * Set to true when checkDailyBonus starts its database read of the last bonus time.
     */
    private boolean dataLoaded;
    private MarkerInterface appStateListener;
    /**
     * Holds a single stored game invite under the keys sName, sAvatar, entryFee, roomId and
     * first_open, written by storePendingInvite; null or empty means no invite is waiting.
     */
    private Map<String, Object> dailyBonusParams;
    /**
     * Friend banner views inflated from challenge_stub in setupChallengeList; they stay null if
     * the stub is not found.
     */
    private View contentView;
    private ImageView avatarView;
    private TextView coinsLabel;
    private Button actionButton;
    /**
     * Player count chooser opened by startMatchmaking, kept so that dismissMatchmaking and
     * dismissAllDialogs can close it.
     */
    private PlayerCountSelector adController;
    /**
     * Adapter of the challenge list: processPendingInvite adds invites to it, swipes remove them
     * and showAd clears them all.
     */
    private InviteAdapter adManager;
    /**
     * RefreshHandler that holds the delayed league message scheduled by scheduleLeagueTimer;
     * cancelLeagueTimer removes the message and drops the handler.
     */
    private RefreshHandler configHelper;
    /**
     * Optional or forced update dialog built by showUpdateDialog(int); dismissUpdateDialog closes
     * it.
     */
    private ExitDialog leaveDialog;
    /**
     * Guards initializeApp so that its body runs once per activity instance even though onResume
     * calls it every time.
     */
    private boolean initialized;
    /**
     * Restored from the saved state in onCreate and saved again in onSaveInstanceState; read and
     * written through isRewardPending and setRewardPending.
     */
    private boolean rewardedAdShown;
    /**
     * Starts true on a fresh launch or when not saved, and is cleared once the what's-new dialog
     * has been shown.
     */
    private boolean showWhatsNew;
    private ValueEventListener xpListener;
    /**
     * Referral DialogFragment opened by showReferralDialog.
     */
    private ReferralDialog gameFlag;
    /**
     * Facebook welcome dialog opened by showWelcomeDialog.
     */
    private FacebookReferralDialog gameSession;
    /**
     * Set by launchGame. onPostCreate passes its negation as shouldWelcome, so during the tutorial
     * game the welcome dialog is postponed.
     */
    private boolean isTutorial;
    /**
     * Decides the mode in the payload that navigateToRoom sends: true opens the room in
     * teamup_mode and false in challenge_mode. Each invite path sets the flag just before acting
     * on an invite.
     */
    private boolean inviteFromFriend;
    private View homeBackground;
    private FirebaseAnalytics analytics;
    /**
     * Created in onCreate and handed this activity again in onStart; it owns the daily bonus wait
     * dialog and is released in onStop. getSoundController returns it.
     */
    private PlayerStatsDialog bonusManager;
    /**
     * Last user id passed to onUserIdChanged; removeAllListeners does nothing while this is null
     * or empty.
     */
    private String cachedUserId;
    private String cachedRoomId;
    private FrameLayout frameLayout;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * The Bundle received in onCreate, kept because initializeApp runs later from onResume and
     * needs to know whether this is a fresh start.
     */
    Bundle savedInstanceState;
    GameDialog gameDialog;
    /**
     * Kept current by the back stack listener registered in onCreate, saved in onSaveInstanceState
     * and restored when the activity is recreated.
     */
    private int backStackCount;
    /**
     * Callback a screen registers for sign-in results; loginListener forwards to it, and
     * clearListeners drops it.
     */
    private ProfileCallback loginCallback;
    /**
     * Root of the default Realtime Database, which holds the S (stats), U (profile), Mapping, BL,
     * Cnf, Rm and Ai nodes used below.
     */
    private DatabaseReference database;
    private FirebaseAuth auth;
    /**
     * Facebook CallbackManager; onActivityResult feeds it so the login callbacks can complete.
     */
    private CallbackManager callbackManager;
    private boolean tutorialRequested;
    private int gameMode = 0;
    private int retryCount = 0;
    public int roomStatus = 0;
    private long lastSyncTime = 0L;
    /**
     * Receives the result of every sign-in path: anonymous sign-in, Facebook credential and
     * profile creation. When a profile arrives it resets everything tied to the previous user and
     * rebuilds it for the new uid.
     */
    private ProfileCallback loginListener = new ProfileCallback() {
        @Override
        public void onProfileLoaded(PlayerProfile profile) {
            dismissProgressDialog();
            // The progress dialog is closed in every case, but no other work is done if the
            // activity is already finishing.
            if (!isFinishing()) {
                syncUserIdentifier();
                // Detaches the previous user's database listeners before onUserIdChanged attaches
                // new ones. removeAllListeners keys off cachedUserId, which still holds the old id
                // at this point.
                removeAllListeners();
                // Clears the previous session and friend caches and flags the Facebook mapping and
                // the mute list to be fetched again for this account.
                LudoUtils.clearUserSession();
                FriendManager.getInstance().clearAll();
                AppPreferences.getInstance().setMapUser(true);
                AppPreferences.getInstance().setFetchMuteList(true);
                AuthManager.getInstance().clearFriendIds();

                // Removes per-code saved entries that belonged to the previous session.
                clearStoredRooms();
                setAnalyticsUserId();
                ensureUserLoaded();
                loadBlockedList();
                // Attaches the coins, match, chat block, u and crown listeners for the new uid.
                onUserIdChanged(getUid());
                syncAppVersion();
                syncFacebookId();
                // Passes true so that a Facebook user sees the welcome dialog right away.
                handleFacebookMapping(profile, true);
                // Registers the stored push token again, this time under the new uid.
                registerFcmToken(AppPreferences.getInstance().getFcmId());
                goBackFromGame();
                ApiClient.cancelRequests("custom_tkn");
                // Runs the subclass hook with the screen callback before any parked invite or the
                // callback itself is handled.
                BaseLudoActivity.this.onProfileLoaded(loginCallback);
                resumePendingGame();
                checkAppStatus();
                // An invite that arrived while the splash screen was on top was parked in
                // pendingArgs as room id, entry fee string and friend flag; it is replayed now
                // that a user is signed in.
                if (pendingArgs != null && pendingArgs.length > 1) {
                    String roomId = (String) pendingArgs[0];
                    String senderId = (String) pendingArgs[1];
                    boolean fromFriend = ((Boolean) pendingArgs[2]).booleanValue();

                    deferInvite(roomId, senderId, fromFriend);
                }
                // Hands the cached profile to the screen that asked for sign-in.
                if (loginCallback != null) {
                    loginCallback.onProfileLoaded(AppPreferences.getInstance().getUserData());
                }
                // Refreshes the daily bonus, first gems and home gems, then tries a league join
                // (manualJoin false) and the friend list upload.
                refreshHomeDailyBonus();
                requestFirstGems();
                refreshHomeScreen();
                joinLeague(false, null);
                uploadLeagueData();
            }
        }

        // Sign-in ended without a profile: the dialog is closed and the screen callback is told,
        // unless the activity is finishing.
        @Override
        public void onNoProfile() {
            dismissProgressDialog();
            if (!isFinishing() && loginCallback != null) {
                loginCallback.onNoProfile();
            }
        }
    };

    /**
     * Listens on S/<uid>/u, copies the value into Account.u and refreshes the top screen.
     * requestFirstGems treats a cached u of -1 as the trigger for its cloud call.
     */
    private ValueEventListener userListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A missing or non-numeric node reads as null and is ignored, so the cached value
            // stays as it was.
            Long updateMillis = dataSnapshot.getValue(Long.class);
            if (updateMillis != null) {
                Account acc = AppPreferences.getInstance().getUserStats();
                if (acc != null) {
                    acc.setU(updateMillis);
                    AppPreferences.getInstance().setUserStats(acc);
                    refreshCurrentFragment2();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Listens on S/<uid>/cr (attached by listenCreations) and copies the value into Account.cr; no
     * screen is refreshed.
     */
    private ValueEventListener crownsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Long crowns = dataSnapshot.getValue(Long.class);
            if (crowns != null) {
                Log.d("###", "updated crowns: " + crowns);
                Account acc = AppPreferences.getInstance().getUserStats();
                if (acc != null) {
                    acc.setCr(crowns);
                    AppPreferences.getInstance().setUserStats(acc);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Listens on S/<uid>/c. The difference from the cached balance decides whether a
     * coins-received toast is shown before the new balance is stored.
     */
    private ValueEventListener coinsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                Long coins = dataSnapshot.getValue(Long.class);
                if (coins != null) {
                    Account acc = AppPreferences.getInstance().getUserStats();
                    if (acc != null) {
                        // Worked example: a cached balance of 500 and a new value of 800 give diff
                        // 300 and a toast for 300 coins; a drop to 200 gives -300 and no toast,
                        // but the new balance is still stored.
                        long diff = coins - acc.getC();
                        // The toast is held back while the rewarded video timeline is the top
                        // screen or the bonus wait dialog is open.
                        if (diff > 0 && !isRewardTimelineShown() &&
                                (bonusManager == null || (!bonusManager.isWaitDialogShowing()))) {
                            ToastManager.getInstance().showMessage(getString(R.string.coinsReceieved, String.valueOf(diff)), false);
                        }
                        acc.setCoins(coins);
                        AppPreferences.getInstance().setUserStats(acc);
                    }
                    // The top screen is refreshed whenever a value arrives, even if no Account was
                    // cached to update.
                    notifyTopFragment();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Listens on S/<uid>/M. Unlike the other listeners, it creates a fresh Account when none is
     * cached, so match stats are stored even before the full stats have loaded.
     */
    private ValueEventListener matchListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                MatchStats match = dataSnapshot.getValue(MatchStats.class);
                if (match != null) {
                    Account acc = AppPreferences.getInstance().getUserStats();
                    if (acc != null) {
                        acc.setM(match);
                    } else {
                        acc = new Account();
                        acc.setM(match);
                    }
                    AppPreferences.getInstance().setUserStats(acc);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    private ValueEventListener emptyListener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError databaseError) {

        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

        }
    };
    /**
     * Attached to S/<uid>/f by listenFriends. The value is stored in Account.f, which
     * checkChatBlock reads as the server time until which chat is blocked; a missing value counts
     * as 0.
     */
    private ValueEventListener firstGemsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                Long firstGems = dataSnapshot.getValue(Long.class);
                if (firstGems == null)
                    firstGems = 0L;
                long prevGems = 0L;
                Account acc = AppPreferences.getInstance().getUserStats();
                if (acc != null) {
                    prevGems = acc.getF();
                    acc.setF(firstGems);
                    AppPreferences.getInstance().setUserStats(acc);
                }
                // checkChatBlock runs only when the cached value before this update was 0 or less,
                // and never while the splash screen is on top.
                if (getBaseContext() != null && prevGems < 1) {
                    FragmentManager fm = getSupportFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                        if (!entry.getName().equals("splashScreen")) {
                            checkChatBlock();
                        }
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Push event sink that initializeApp registers with AuthManager. The overloads carry invites,
     * friend online status, the user's own block and win updates, friend requests and friend
     * removals; most of them move to the UI thread and check that the activity is still attached.
     */
    private AnalyticsTracker inviteEventListener = new AnalyticsTracker() {

        @Override
        public void logEvent(final String senderPhoto, final String friendId, final String friendName,
                                 final String stamp) {
            Log.d("###", "invite received inside activity");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Arguments are passed positionally: friendId becomes the sender name,
                    // friendName the avatar, stamp (which must parse as a long) the entry fee, and
                    // senderPhoto the room id. Empty stamp or photo values drop the event.
                    if (getBaseContext() != null && stamp != null && !stamp.isEmpty()
                            && senderPhoto != null && !senderPhoto.isEmpty()) {
                        inviteFromFriend = false;
                        // firstOpen is false, so an affordable invite goes into the challenge list
                        // instead of being accepted at once.
                        handleInvite(friendId, friendName, Long.parseLong(stamp), senderPhoto, false);
                    }
                }
            });
        }

        @Override
        public void logEvent(final String name, final String startTime, final String onlineId) {
            Log.d("###", "friend's status received inside activity");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shown only when the user has friend status alerts turned on. Arguments are
                    // passed on positionally: startTime as the sender name, onlineId as the avatar
                    // and name as the room id.
                    if (getBaseContext() != null && AppPreferences.getInstance().isFriendStatus()) {
                        showFriendOnlineIfAllowed(startTime, onlineId, name);
                    }
                }
            });
        }

        @Override
        public void logEvent(final String friendId, final int wins, final long firstGems) {

            // The account update runs on the calling thread: when the event concerns the signed-in
            // user, firstGems goes into Account.f and wins into Account.b. checkChatBlock then
            // runs on the UI thread for every event, whichever user it was about.
            if (getBaseContext() != null) {
                String userId = getUid();
                if (!TextUtils.isEmpty(userId)) {
                    if (userId.equals(friendId)) {
                        Account account = AppPreferences.getInstance().getUserStats();
                        if (account != null) {
                            account.setF(firstGems);
                            account.setB(wins);
                            AppPreferences.getInstance().setUserStats(account);
                        }
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getBaseContext() != null)
                            checkChatBlock();
                    }
                });
            }
        }

        public void logWarning(final String friendId, final String friendName, final String photoUrl) {

            // Marks the friend request from friendId as seen and adds friendId to FriendManager;
            // the name and photo are not needed here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (getBaseContext() != null) {
                        FriendManager.getInstance().markFriendRequestSeen(friendId);
                        FriendManager.getInstance().addFriend(friendId);
                    }
                }
            });
        }

        public void logFailure(final String friendId, final String friendName, final String photoUrl) {

            // Logs friend state 2 and opens the friend request dialog with the sender's name and
            // photo, provided both the user and the sender id are known.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getBaseContext() != null) {
                        String userId = getUid();
                        if (userId != null && friendId != null && !friendId.isEmpty()) {
                            Tracker2.logFriendState(2);
                            FriendManager.getInstance().showFriendRequestDialog(BaseLudoActivity.this,
                                    getSupportFragmentManager(), friendId, friendName, photoUrl, false, userId);
                        }
                    }
                }
            });
        }

        public void logEvent(final String friendId) {
            // Removes friendId from FriendManager when a user is signed in and the id is not
            // empty.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getBaseContext() != null) {
                        String userId = getUid();
                        if (userId != null && friendId != null && !friendId.isEmpty()) {
                            FriendManager.getInstance().removeFriend(friendId);
                        }
                    }
                }
            });

        }
    };
    /**
     * Set right after a direct RECORD_AUDIO request. onRequestPermissionsResult offers the
     * settings shortcut only while it is true, then clears it.
     */
    private boolean hasResumed = false;
    /**
     * When true, a fetchConfig call without a listener finishes a join by reading the room id and
     * fee from pendingArgs; cancelling the progress dialog resets it.
     */
    private boolean adShown = false;
    /**
     * Clears the stored invite and hides the banner; its body is the same as hideBannerTask.
     */
    private Runnable hideChallengeRunnable = new Runnable() {
        @Override
        public void run() {
            dailyBonusParams = null;
            if (contentView != null && getBaseContext() != null) {
                contentView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Uses the auto-opt flag once: when it is set and a user is signed in, the flag is cleared and
     * updateOnlineStatus(1) sets o to 1 and s to 1.
     */
    private void resumePendingGame() {
        boolean isAutoOpt = AppPreferences.getInstance().isAutoOpt();
        if (isAutoOpt && getUid() != null) {
            AppPreferences.getInstance().setAutoOpt(false);
            updateOnlineStatus(1);
        }
    }

    /**
     * Returns the PlayerStatsDialog created in onCreate; navigateToRoom and openMultiPlayerRoom
     * use it to close its stats dialog.
     */
    public PlayerStatsDialog getSoundController() {
        return bonusManager;
    }

    public void setLoginCallback(ProfileCallback cb) {
        loginCallback = cb;
    }

    /**
     * Drops the callbacks a screen registered, before the next screen registers its own.
     */
    public void clearListeners() {
        // pendingCallback2 is the listener set by attachHomeListener.
        loginCallback = null;
        pendingCallback2 = null;
    }

    public void setInviteListener(MarkerInterface listener) {
        appStateListener = listener;
    }

    /**
     * If remote config already finished before the splash registered (deferredUpdate), the
     * callback completes at once. deferredUpdate is never reset, so any later callback also
     * completes immediately.
     */
    public void setSplashCallback(SplashFragment.SplashCallback cb) {
        pendingCallback = cb;

        if (deferredUpdate)
            cb.onComplete();
    }

    /**
     * Rebuilds what onStop tore down: the network receiver, fragment commits, per-user listeners,
     * online status, the league timer and the gold countdown sync.
     */
    @Override
    protected void onStart() {
        Log.e("onStart", System.currentTimeMillis() + "  start");
        // Registered before super.onStart and unregistered first in onStop, so each start and stop
        // pair registers and removes one receiver.
        registerNetworkReceiver();
        super.onStart();

        // Re-enables the commits that onStop disabled; launchGame and showUpdateDialog check
        // getCanCommit before acting.
        FragmentNavigator.getInstance().setCanCommit(true);

        // The listeners are attached again only when a user is signed in; onStop removed them.
        String userId = getUid();
        if (userId != null && !TextUtils.isEmpty(userId)) {
            onUserIdChanged(userId);
        }
        // Either tells a multiplayer screen on top that it is back in the game, or writes s = 1
        // with a friend broadcast through syncStatus.
        goBackFromGame();

        FirebaseUserActions.getInstance().start(getAppIndexAction());

        requestFirstGems();
        // The dialog helper created in onCreate is pointed at this activity again after a stop.
        if (bonusManager != null)
            bonusManager.setActivity(this);

        Log.e("onStart", System.currentTimeMillis() + "  end");

        scheduleLeagueTimer();
        // The user is coming back from the settings screen opened by the permission dialog; the
        // current RECORD_AUDIO state decides which callback method runs.
        if (openedSettings) {
            openedSettings = false;
            if (ContextCompat.checkSelfPermission(BaseLudoActivity.this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) {
                if (micPermissionCallback != null)
                    micPermissionCallback.onReady();
            } else {
                if (micPermissionCallback != null)
                    micPermissionCallback.onFailed();
            }
        }
        // The listener removes itself after one result. On success the gold countdown text is
        // recomputed and the home screen refreshed through detachHomeListener.
        GoldCountdown.getInstance().setListener(new GoldCountdown.CountdownListener() {
            @Override
            public void onSynced() {
                GoldCountdown.getInstance().clearListener();
                detachHomeListener();
            }

            @Override
            public void onFailed() {
                GoldCountdown.getInstance().clearListener();
            }
        });
        GoldCountdown.getInstance().syncWithServer(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation, title and fullscreen flags are set before super.onCreate and
        // setContentView, because requestWindowFeature must run before any content is added to the
        // window.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        disableAutofill();

        setContentView(R.layout.activity_main);

        // Binds the annotated views of this activity; onDestroy calls unbind on the returned
        // Unbinder.
        unbinder = ButterKnife.bind(this);

        this.savedInstanceState = savedInstanceState;
        FragmentNavigator.getInstance().setCanCommit(true);

        try {
            // Two database instances are used: the default one here, and a matching instance named
            // by a string resource that getDatabaseReference returns. goOnline resumes each
            // connection in case it was taken offline earlier.
            database = FirebaseDatabase.getInstance().getReference();
            database.getDatabase().goOnline();

            databaseReference = FirebaseDatabase.getInstance(getString(R.string.realTimeDbMatchingInstance)).getReference();
            databaseReference.getDatabase().goOnline();

            auth = FirebaseAuth.getInstance();

            cloudFunctions = FirebaseFunctions.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // showWhatsNew defaults to true on a fresh start, while rewardedAdShown is only ever
        // restored from saved state.
        if (savedInstanceState != null) {
            showWhatsNew = savedInstanceState.getBoolean("showWhatsNew", true);
            rewardedAdShown = savedInstanceState.getBoolean("rewardedAdShown", false);
        } else {
            showWhatsNew = true;
        }

        // create the Facebook callback manager
        callbackManager = CallbackManager.Factory.create();

        bonusManager = new PlayerStatsDialog(this);

        // keep track of the back stack size
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            }
        });

        // offLineAction counts from 1: 0 means none, 1 starts a computer game and 2 a local
        // multiplayer game, because startOfflineGame receives the value minus one; any larger
        // value also maps to local multiplayer.
        int offLineAction = getIntent().getIntExtra("offLineAction", 0);
        // pick the first screen
        if (savedInstanceState == null) {
            // The very first launch goes straight into the tutorial game against a single bot.
            if (!AppPreferences.getInstance().hasLaunchedBefore(BaseLudoActivity.this)) {
                AppPreferences.getInstance().setLaunchedBefore(BaseLudoActivity.this, true);
                launchGame(true);
            } else {
                if (offLineAction > 0) {
                    startOfflineGame(offLineAction - 1);
                } else {
                    // With AuthManager enabled, login states other than 4 and 5 get the
                    // non-tutorial bot game, while states 4 and 5 go to the home screen with the
                    // multiplayer tutorial flagged as pending.
                    if (AuthManager.getInstance().isEnabled()) {
                        int loginState = AuthManager.getInstance().getAuthState(getCurrentUser());
                        if (loginState != 5 && loginState != 4) {
                            launchGame(false);
                        } else {
                            AppPreferences.getInstance().setMultiplayerTutorialPending(true);
                            FragmentNavigator.getInstance().showScreen(BaseLudoActivity.this,
                                    1, true, "home", null);
                        }
                    } else {
                        FragmentNavigator.getInstance().showScreen(BaseLudoActivity.this,
                                1, true, "home", null);
                    }
                }
            }
            // Game constants are requested only on a fresh start; the answer arrives as request
            // code 5.
            fetchGameConst();
        } else {
            // After recreation the fragment manager restores the screens itself, so only the
            // counter is read back.
            backStackCount = savedInstanceState.getInt("backStackCount");
        }

        // Must run after setContentView so the challenge stub can be found.
        setupChallengeList();

        homeBackground = findViewById(R.id.home_bg);
        applyHomeBackground();

        Log.e("onCreate", System.currentTimeMillis() + "  end");

        // The daily reward alarm is scheduled again on every creation.
        RewardVideoDailyNotification.scheduleDailyAlarm(this);
    }

    /**
     * Records the analytics screen name (Comp for 0, LocalMP otherwise) and opens the colour
     * selector (screen id 5) with opponentType in its JSON arguments.
     */
    private void startOfflineGame(int gameType) {
        try {
            String name = gameType == 0 ? "Comp" : "LocalMP";
            setCurrentScreen(name);
            JSONObject obj = new JSONObject();
            try {
                obj.put("opponentType", gameType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FragmentNavigator.getInstance().showScreen(BaseLudoActivity.this,
                    5, true, "colorSelectorScreen", obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The volume keys adjust the voice call stream while the audio mode is MODE_IN_COMMUNICATION
     * and the music stream otherwise; the key is consumed in both cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (mgr != null) {
                    if (mgr.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                        mgr.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    } else {
                        mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    }
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (mgr != null) {
                    if (mgr.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                        mgr.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    } else {
                        mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    }
                }
                return true;
        }

        // Every other key keeps the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Order matters here: analytics must exist before setAnalyticsUserId and logReturningUser
        // run, and the remote config defaults are set before the fetch.
        super.onPostCreate(savedInstanceState);

        Log.e("onPostCreate", System.currentTimeMillis() + "  start");
        try {
            analytics = FirebaseAnalytics.getInstance(getBaseContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A Facebook mapping still flagged for upload is retried. During the tutorial the welcome
        // dialog is postponed by passing false.
        if (AppPreferences.getInstance().isMapUser()) {
            PlayerProfile profile = AppPreferences.getInstance().getUserData();
            if (profile != null) {
                handleFacebookMapping(profile, !isTutorial);
            }
        }

        initLateServices(); // perform other initial services on post create
        syncRemoteData();
        // User properties and day-count events are only logged on a fresh start, not after
        // recreation.
        if (savedInstanceState == null) {
            setAnalyticsUserId();
            trackDaysSinceInstall();
            logReturningUser();
        }
        buildDefaultRemoteConfig();
        fetchRemoteConfig();

        getUid();

        // Login state 2 signs the user out and wipes the cached stats and profile; onResume
        // repeats the sign-out and also resets the instance id.
        if (AuthManager.getInstance().getAuthState(getCurrentUser()) == 2) {
            FirebaseAuth firebaseAuth = getFirebaseAuth();
            if (firebaseAuth != null)
                firebaseAuth.signOut();
            AppPreferences.getInstance().setUserStats(null);
            AppPreferences.getInstance().setUserData(null);
        }

        // Asks AdManager to load ads again.
        AdManager.getInstance(this).reloadAds();
        Log.e("onPostCreate", System.currentTimeMillis() + "  end");
    }

    /**
     * Replays pending mute and block changes on a background thread when the mute list is flagged
     * for fetching. restoreSettings only starts database writes, whose results arrive later
     * through callbacks.
     */
    private void syncRemoteData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppPreferences.getInstance().isFetchMuteList()) {
                        restoreSettings();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Inflates the challenge stub only once: after inflation the stub is removed from the view
     * tree, so later calls find nothing and keep the earlier views.
     */
    private void setupChallengeList() {

        ViewStub stub = (ViewStub) findViewById(R.id.challenge_stub);
        if (stub != null) {
            View inflated = stub.inflate();
            RecyclerView list = (RecyclerView) inflated.findViewById(R.id.challengeList);
            // A vertical list with reverseLayout set, so items are laid out from the bottom end of
            // the list.
            list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));
            adManager = new InviteAdapter(this);
            // The Session fields are reused: createdAt holds the entry fee and email the room id,
            // matching what processPendingInvite writes into them.
            adManager.setListener(new InviteAdapter.InviteListener() {
                @Override
                public void onInviteAccepted(Session invite) {
                    acceptPendingInvite(invite.getCreatedAt(), invite.getEmail());
                }
            });
            list.setAdapter(adManager);

            // swipe left to dismiss an invite
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,
                    ItemTouchHelper.LEFT) {
                // Dragging to reorder is disabled; only the left swipe set up above is acted on.
                @Override
                public boolean onMove(RecyclerView recyclerView,
                                      RecyclerView.ViewHolder viewHolder,
                                      RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    if (ItemTouchHelper.LEFT == direction) {
                        // Removes the swiped invite at its current adapter position.
                        adManager.removeInvite(viewHolder.getAdapterPosition());
                    }
                }
            }).attachToRecyclerView(list);

            contentView = inflated.findViewById(R.id.friendChallengeParent);
            // The banner starts hidden; showOnlineBanner makes it visible for five seconds at a
            // time.
            contentView.setVisibility(View.GONE);
            avatarView = (ImageView) inflated.findViewById(R.id.hostDp_friendChallenge);
            coinsLabel = (TextView) inflated.findViewById(R.id.message_friendChallenge);
            actionButton = (Button) inflated.findViewById(R.id.accept_friendChallenge);
        }
    }

    /**
     * Gets the singleton lazily. An IllegalStateException is logged and null is returned, so every
     * caller has to check the result for null.
     */
    public FirebaseRemoteConfig getRemoteConfig() {

        if (getApplicationContext() != null) {
            try {
                if (remoteConfig == null)
                    remoteConfig = FirebaseRemoteConfig.getInstance();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        return remoteConfig;
    }

    /**
     * Consent is requested only when the build type is google. initScreen runs now, and
     * onScreenReady runs 2500 ms later unless the activity is finishing or destroyed by then.
     */
    private void initLateServices() {
        if ("google".equalsIgnoreCase(AppPreferences.getInstance().getBuildType())) {
            requestConsentInfo(); // ask privacy consent
        }

        initScreen();

        Runnable init = new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed())
                    onScreenReady();
            }
        };
        // new Handler() binds to the looper of the current thread, here the main thread that runs
        // onPostCreate.
        new Handler().postDelayed(init, 2500L);
    }
    private String cachedFirebaseUid;
    private ExitDialog blockDialog;
    private PlayerCountSelector playerCountSelector;
    private LifecycleCallback lifecycleCallback;
    private RefreshHandler refreshHandler;
    private MarkerInterface markerInterface;
    /**
     * Remote config version read by fetchRemoteConfig. fetchConfig records it as the current
     * version once Cnf has loaded, and onSaveInstanceState saves it.
     */
    private long configVersion;
    private ItemSelectedListener itemSelectedListener;
    private WhatsNewDialog whatsNewDialog;
    private InviteAdapter inviteAdapter;
    private ResultCallback resultCallback;
    /**
     * True while the forced block dialog from showUpdateDialog() is up. It is saved so that a
     * recreated activity shows the dialog again, and isAppBlocked and setReady read and write it.
     */
    private boolean appBlocked;
    private String blockTitle;
    private String blockMessage;
    /**
     * Lazily found overlay container for animations; clearAnimations empties it on every back
     * press.
     */
    private FrameLayout bannerContainer;
    ProgressDialog progressDialog;
    /**
     * Written nowhere in this class.
     */
    private boolean connected;

    /**
     * Callback type that attachHomeListener stores and getResultListener returns.
     */
    public interface ResultCallback { void onResult(String result); }

    /**
     * One-time startup after the first onResume: binds the push listener, starts server time sync,
     * loads asset data, handles the launch intent and first-run counters, then sends user metadata
     * and league state to the server.
     */
    public void initializeApp() {
        if (!this.initialized) {
            this.initialized = true;
            AuthManager.getInstance().setListener(this.inviteEventListener);
            // Starts with no parked deep-link invite; handling the launch intent below may park a
            // new one.
            this.clearPendingArgs();
            DatabaseReference dbSession = this.getDatabase();
            // Time sync runs against the default database; onStop and onDestroy stop it.
            if (dbSession != null) ServerTimeSync.getInstance().startServerTimeSync(dbSession.getDatabase());
            AssetDataLoader.getInstance().loadData(this);
            // The launch intent and session counters are handled only on a fresh start; after
            // recreation only the block dialog state is restored.
            if (this.savedInstanceState == null) {
                Intent launchIntent = this.getIntent();
                if (launchIntent != null) this.handleNewIntent(launchIntent, true);
                // Returning users with the force-save flag and a cached CM push their win and
                // streak stats; first-time users load the game config instead.
                if (!AppPreferences.getInstance().isFirstTimeUser(this.getBaseContext())) {
                    Account userStats = AppPreferences.getInstance().getUserStats();
                    if (AppPreferences.getInstance().isDoForceSave() && this.getUid() != null && userStats != null && userStats.getCM() != null)
                        this.saveMatchStats(userStats);
                } else this.ensureUserLoaded();
                // Worked example: in the first session the count is 0, so the first-time flag
                // stays and the count becomes 1; on the second launch the check above still sees
                // the flag, then it is cleared here and the count becomes 2.
                if (AppPreferences.getInstance().getAppSessions(this.getBaseContext()) > 0) AppPreferences.getInstance().setFirstTimeUser(this.getBaseContext(), false);
                AppPreferences.getInstance().setAppSessions(this.getBaseContext(), AppPreferences.getInstance().getAppSessions(this.getBaseContext()) + 1);
                // A remotely disabled app shows the forced update dialog, which cannot be
                // dismissed.
                if (AppPreferences.getInstance().isDisableApp()) this.showUpdateDialog();
                // Uploads level, xp and CM if they were changed locally while offline.
                this.syncUserStats();
            } else {
                this.appBlocked = this.savedInstanceState.getBoolean("isShowingAppBlockDialog", false);
                if (this.appBlocked) this.showUpdateDialog();
            }
            // When the server asked for a token refresh, the registered flag is reset so that the
            // block below sends the stored token again.
            if (AppPreferences.getInstance().isUpdateFcmServer()) { AppPreferences.getInstance().setGcmIdRegistered(false); AppPreferences.getInstance().setUpdateFcmServer(false); }
            if (!AppPreferences.getInstance().isGcmIdRegistered()) {
                String fcmToken = AppPreferences.getInstance().getFcmId();
                if (fcmToken != null && !fcmToken.isEmpty()) this.registerFcmToken(fcmToken);
            }
            // Each of these calls checks its own sign-in and cache conditions, so without a
            // signed-in user most of them do nothing.
            this.resumePendingGame();
            this.checkAppStatus();
            this.syncAppVersion();
            this.syncFacebookId();
            this.clearStoredRooms();
            this.syncUserIdentifier();
            this.joinLeague(true, null);
            this.syncTierId();
            this.uploadLeagueData();
            this.loadLeagueBoard();
        }
    }

    /**
     * Builds a human (green) against AI (blue) game with the configured token count and opens the
     * game screen (id 3) with the players as Gson JSON. Nothing happens while the activity is
     * finishing or commits are disabled.
     */
    private void launchGame(boolean isTutorial) {
        if (!this.isFinishing() && FragmentNavigator.getInstance().getCanCommit()) {
            this.isTutorial = isTutorial;
            PlayerProfile profile = AppPreferences.getInstance().getUserData();
            String displayName = null;
            String avatarId = null;
            if (profile != null) { displayName = profile.getN(); avatarId = profile.getA(); }
            // A missing or empty name falls back to the default player name resource, and a
            // missing or empty avatar to default_avatar.
            if (displayName == null || displayName.isEmpty()) displayName = "";
            if (displayName.isEmpty()) displayName = this.getString(R.string.defaultName_P1);
            String roboName = this.getString(R.string.robo_1);
            if (avatarId == null || avatarId.isEmpty()) avatarId = "";
            if (avatarId.isEmpty()) avatarId = "default_avatar";
            com.jaldarix.ludo.model.Player human = com.jaldarix.ludo.model.Player.create(AppPreferences.getInstance().getTokenCount(this), com.jaldarix.ludo.model.Player.PlayerType.NORMAL, com.jaldarix.ludo.model.Player.Color.GREEN, displayName, avatarId);
            com.jaldarix.ludo.model.Player bot = com.jaldarix.ludo.model.Player.create(AppPreferences.getInstance().getTokenCount(this), com.jaldarix.ludo.model.Player.PlayerType.AI, com.jaldarix.ludo.model.Player.Color.BLUE, roboName, "robo_avtar1");
            JSONObject data = new JSONObject();
            try {
                data.put("players", new Gson().toJson(new com.jaldarix.ludo.model.Player[]{human, bot}));
                data.put("isTutorial", isTutorial);
                FragmentNavigator.getInstance().showScreen(this, 3, true, "game", data.toString());
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Sets the Crashlytics user id only when the uid differs from the last one logged, so repeated
     * calls for the same user do nothing.
     */
    public void syncUserIdentifier() {
        String currentUserId = this.getUid(); if (currentUserId != null && !currentUserId.equals(AppPreferences.getInstance().getLastLoggedUid())) { Crashlytics.setUserIdentifier(currentUserId); AppPreferences.getInstance().setLastLoggedUid(currentUserId); }
    }

    /**
     * Loads the Cnf game config when none is cached; fetchConfig itself does nothing until a user
     * is signed in.
     */
    private void ensureUserLoaded() { if (AppPreferences.getInstance().getConfigData() == null) this.fetchConfig((GameEventListener) null); }
    /**
     * Only login states 4 and 5 run the daily bonus check.
     */
    private void checkAppStatus() { int loginState = AuthManager.getInstance().getAuthState(this.getCurrentUser()); if (loginState == 5 || loginState == 4) this.checkDailyBonus(); }

    /**
     * Defaults used until a fetch is activated. Every key that fetchRemoteConfig reads falls back
     * to these values, and a key missing here reads as 0 from getLong or as an empty string from
     * getString.
     */
    private void buildDefaultRemoteConfig() {
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("confVersion", 1L); cfg.put("bamp", 90L); cfg.put("kst", 5L); cfg.put("spkstf", 3L); cfg.put("spkstd", 3L); cfg.put("hif", 2L); cfg.put("eif", 2L); cfg.put("gsif", 1L); cfg.put("goif", 2L); cfg.put("dsi", ""); cfg.put("e4P", 0L); cfg.put("gmo_n", ""); cfg.put("abri", "1,2,3,4,5,6,7,8,9");
        // The ad unit key names come from AppPreferences, so the defaults cover whichever key
        // names it reports.
        cfg.put(AppPreferences.getInstance().getBannerAdKey(), "ca-app-pub-0000000000000000/0000000001"); cfg.put(AppPreferences.getInstance().getHomeLeftAdKey(), "ca-app-pub-0000000000000000/0000000002"); cfg.put(AppPreferences.getInstance().getHomeRightAdKey(), "ca-app-pub-0000000000000000/0000000003");
        cfg.put(AppPreferences.getInstance().getRewardedAdKey(), "ca-app-pub-0000000000000000/0000000004"); cfg.put(AppPreferences.getInstance().getHomeInterstitialAdKey(), "ca-app-pub-0000000000000000/0000000005"); cfg.put(AppPreferences.getInstance().getExitInterstitialAdKey(), "ca-app-pub-0000000000000000/0000000006");
        cfg.put(AppPreferences.getInstance().getExitRectangularAdKey(), "ca-app-pub-0000000000000000/0000000007"); cfg.put("advgrw", "ca-app-pub-0000000000000000/0000000008"); cfg.put("abrifp", "1,2,3,4,5,6,7,8,9"); cfg.put("abrif", "1,2,3,4,5,6,7,8,9");
        cfg.put("abrit", "1,2,3,4,5,6,7,8,9"); cfg.put("vldb", 1); cfg.put("nbd", 0); cfg.put("nbdc", 0); cfg.put("sl", 0); cfg.put("min_supported_version", ""); cfg.put("UnoSe", 0); cfg.put("enable_undo", 1); cfg.put("undo_time", 1500L); cfg.put("greedyAd", 0); cfg.put("aiMatchCountState", ""); cfg.put("grCount", 5); cfg.put("rewardedGems", 2); cfg.put("turn", ""); cfg.put("voice_chat", "1"); cfg.put("fbGems", 20);
        cfg.put("goldCnf", ""); cfg.put("limitedSalesPopup_1", ""); cfg.put("limitedSalesPopup_2", ""); cfg.put("limitedSalesPopup_3", ""); cfg.put("limitedSalesPopup_4", ""); cfg.put("limitedSalesPopup_5", ""); cfg.put("limitedSalesPopup_6", "");
        cfg.put(AppPreferences.getInstance().getGameInterstitialAdKey(), "ca-app-pub-0000000000000000/0000000009"); cfg.put("maxBuddy", 25); cfg.put("refreshStatsMins", 1); cfg.put("favDiceProb", 30); cfg.put("s_ea", -1); cfg.put("nc", 5);
        // setDefaults is only reached when an application context and a config instance exist.
        if (this.getApplicationContext() != null) { FirebaseRemoteConfig rc = this.getRemoteConfig(); if (rc != null) rc.setDefaults(cfg); }
    }

    /**
     * fetch(1800) reuses cached values younger than 1800 seconds. The completion handler activates
     * whatever was fetched and copies every key into AppPreferences, whether or not this
     * particular fetch succeeded.
     */
    private void fetchRemoteConfig() {
        try {
            FirebaseRemoteConfig rc = this.getRemoteConfig(); if (rc != null) {
                rc.fetch(1800L).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override public void onComplete(Task<Void> task) {
                        try {
                            Log.d("###", "config.fetch: done"); Log.d("###", "config.fetch: success: " + task.isSuccessful());
                            // forceRefresh is cleared only by a successful fetch.
                            if (task.isSuccessful()) AppPreferences.getInstance().setForceRefresh(false);
                            FirebaseRemoteConfig config = BaseLudoActivity.this.getRemoteConfig(); if (config != null) {
                                config.activateFetched(); BaseLudoActivity.this.configVersion = config.getLong("confVersion");
                                long currentVersion = AppPreferences.getInstance().getCurrentConfigVersion();
                                // A newer config version drops the cached game config.
                                if (BaseLudoActivity.this.configVersion > currentVersion) { AppPreferences.getInstance().setConfigData((GameConfig) null); BaseLudoActivity.this.fetchConfig((GameEventListener) null); }
                                AppPreferences.getInstance().setBestAiMoveProbability((int) config.getLong("bamp"));
                                AppPreferences.getInstance().setInitialKickStartTurnCount((int) config.getLong("kst"));
                                AppPreferences.getInstance().setTurnsToStuckPlayerKickStarter((int) config.getLong("spkstf"));
                                AppPreferences.getInstance().setStuckPlayerKickStarterDuration((int) config.getLong("spkstd"));
                                AppPreferences.getInstance().setHomeScreenAdsFrequency((int) config.getLong("hif"));
                                AppPreferences.getInstance().setExitScreenAdsFrequency((int) config.getLong("eif"));
                                AppPreferences.getInstance().setGameOverScreenAdsFrequency((int) config.getLong("goif"));
                                AppPreferences.getInstance().setGameStartAdsFrequency((int) config.getLong("gsif"));
                                AppPreferences.getInstance().setAvailableServerIds(config.getString("dsi"));
                                AppPreferences.getInstance().setGameModeOrder(config.getString("gmo_n"));
                                AppPreferences.getInstance().setActiveBetRoomsId(config.getString("abri"));
                                // e4P works as a switch: only the value 1 enables the four-player
                                // option.
                                long show4pOption = config.getLong("e4P"); AppPreferences.getInstance().setShow4POption(show4pOption == 1L);
                                AppPreferences.getInstance().setBannerAdId(config.getString(AppPreferences.getInstance().getBannerAdKey()));
                                AppPreferences.getInstance().setHomeLeftAdId(config.getString(AppPreferences.getInstance().getHomeLeftAdKey()));
                                AppPreferences.getInstance().setHomeRightAdId(config.getString(AppPreferences.getInstance().getHomeRightAdKey()));
                                AppPreferences.getInstance().setGameScreenNativeAdId(config.getString(AppPreferences.getInstance().getGameScreenNativeAdKey()));
                                AppPreferences.getInstance().setExitPopupNativeAdId(config.getString(AppPreferences.getInstance().getExitPopupNativeAdKey()));
                                AppPreferences.getInstance().setRewardedAdId(config.getString(AppPreferences.getInstance().getRewardedAdKey()));
                                AppPreferences.getInstance().setHomeInterstitialAdId(config.getString(AppPreferences.getInstance().getHomeInterstitialAdKey()));
                                AppPreferences.getInstance().setExitInterstitialAdId(config.getString(AppPreferences.getInstance().getExitInterstitialAdKey()));
                                AppPreferences.getInstance().setExitRectangularAdId(config.getString(AppPreferences.getInstance().getExitRectangularAdKey()));
                                AppPreferences.getInstance().setGameOverInterstitialAdId(config.getString(AppPreferences.getInstance().getGameOverInterstitialAdKey()));
                                AppPreferences.getInstance().setGameInterstitialAdId(config.getString(AppPreferences.getInstance().getGameInterstitialAdKey()));
                                AppPreferences.getInstance().setGemRewardedAdId(config.getString("advgrw"));
                                AppPreferences.getInstance().setFourPlayerActiveBetRoomsId(config.getString("abrifp"));
                                AppPreferences.getInstance().setFriendsActiveBetRoomsId(config.getString("abrif"));
                                AppPreferences.getInstance().setTeamupActiveBetRoomsId(config.getString("abrit"));
                                AppPreferences.getInstance().setLeaderBoardActive((int) config.getLong("vldb"));
                                AppPreferences.getInstance().setNonBuyerDialogInADay((int) config.getLong("nbd"));
                                AppPreferences.getInstance().setNonBuyerDialogCoins((int) config.getLong("nbdc"));
                                // UnoSe and sl are switches in the same way: only 1 turns them on.
                                long isUnomerOn = config.getLong("UnoSe"); AppPreferences.getInstance().setUnomerEnabled(isUnomerOn == 1L);
                                long isSendLog = config.getLong("sl"); AppPreferences.getInstance().setSendLogs(isSendLog == 1L);
                                // An enable_undo of 0 or less keeps the stored setting, 1 turns
                                // undo off and 2 turns it on.
                                int canEnableUndo = (int) config.getLong("enable_undo"); if (canEnableUndo > 0) AppPreferences.getInstance().setUndoEnabledForApp(canEnableUndo == 2);
                                // An undo_time of 0 or less keeps the stored duration; the default
                                // is 1500.
                                long undoTime = config.getLong("undo_time"); if (undoTime > 0L) AppPreferences.getInstance().setUndoTime(undoTime);
                                // min_supported_version has the form "version[,hardStop]": "930,1"
                                // stores 930 with a hard stop and "930" stores 930 without one. An
                                // empty value keeps the previous setting, and a non-numeric second
                                // part throws into the outer catch, which skips every key after
                                // it.
                                String minVersion = config.getString("min_supported_version"); if (minVersion != null && !minVersion.isEmpty()) {
                                    String[] versions = minVersion.split(",");
                                    if (versions.length > 0) {
                                        AppPreferences.getInstance().setMinSupportedAppVersion(versions[0].trim());
                                        if (versions.length > 1) AppPreferences.getInstance().setHardAppStop(Integer.parseInt(versions[1].trim()) == 1);
                                        else AppPreferences.getInstance().setHardAppStop(false);
                                    }
                                }
                                long greedyAd = config.getLong("greedyAd"); AppPreferences.getInstance().setGreedyAds(String.valueOf(greedyAd));
                                // Worked example with a stored minimum of 930: since 920 is below
                                // 930 the result is 1, so the splash continues and a closable
                                // dialog is shown; with the hard stop set the result is 2, the
                                // splash callback never completes and the dialog has no Later
                                // button.
                                int updateReq = BaseLudoActivity.this.getUpdateRequirement();
                                if (updateReq < 2) {
                                    if (BaseLudoActivity.this.pendingCallback != null) { BaseLudoActivity.this.pendingCallback.onComplete(); }
                                    else BaseLudoActivity.this.deferredUpdate = true;
                                    if (updateReq == 1) BaseLudoActivity.this.showUpdateDialog(1);
                                } else BaseLudoActivity.this.showUpdateDialog(2);
                                AppPreferences.getInstance().setAiMatchState(config.getString("aiMatchCountState"));
                                int rewardedGemsThreshold = (int) config.getLong("grCount"); AppPreferences.getInstance().setRewardedGemsAdsCount(rewardedGemsThreshold);
                                int rewardedGems = (int) config.getLong("rewardedGems"); AppPreferences.getInstance().setRewardedGemsCount(rewardedGems);
                                long fbGemsCount = config.getLong("fbGems"); AppPreferences.getInstance().setFbGems(fbGemsCount);
                                String turn = BaseLudoActivity.this.getRemoteConfig().getString("turn"); Log.d("onApiResponse", "turnlist\n" + turn);
                                // The turn and voice server strings are stored only when they are
                                // not empty; a malformed JSON value is logged and skipped.
                                if (turn != null) try { if (turn.length() > 0) VoiceChatPrefs.setTurnData(turn); } catch (JsonSyntaxException e) { e.printStackTrace(); }
                                String voiceChatTurn = BaseLudoActivity.this.getRemoteConfig().getString("voice_chat"); Log.d("onApiResponse", "voice\n" + voiceChatTurn);
                                if (voiceChatTurn != null) try { if (voiceChatTurn.length() > 0) VoiceChatPrefs.setVoiceChatServer(voiceChatTurn); } catch (JsonSyntaxException e) { e.printStackTrace(); }
                                String goldConf = config.getString("goldCnf"); Log.d("###", "goldConf: " + goldConf);
                                // goldCnf is a JSON object. Missing fields fall back to no start
                                // or end time, unlock level 10, bet id 4, player count 2 and gold
                                // mode off.
                                if (goldConf != null && !goldConf.isEmpty()) try {
                                    JSONObject jsonGoldConf = new JSONObject(goldConf);
                                    AppPreferences.getInstance().setGoldModeLimitedStartTime(jsonGoldConf.optString("goldStart", null));
                                    AppPreferences.getInstance().setGoldModeLimitedEndTime(jsonGoldConf.optString("goldEnd", null));
                                    AppPreferences.getInstance().setGoldUnlockLevel(jsonGoldConf.optInt("goldUnlockLevel", 10));
                                    AppPreferences.getInstance().setGoldRoomBetId(jsonGoldConf.optInt("goldBetId", 4));
                                    AppPreferences.getInstance().setGoldRoomLobbyType(jsonGoldConf.optInt("goldPlayerCount", 2));
                                    AppPreferences.getInstance().setGoldActive(jsonGoldConf.optBoolean("goldModeActive", false));
                                } catch (JSONException e) { e.printStackTrace(); AppPreferences.getInstance().setGoldActive(false); }
                                // Thirty sale slots are copied. Slots 7 to 30 have no defaults, so
                                // they read as empty strings until they are set remotely.
                                AppPreferences.getInstance().setLimitedSaleKey(1, config.getString("limitedSalesPopup_1")); AppPreferences.getInstance().setLimitedSaleKey(2, config.getString("limitedSalesPopup_2"));
                                AppPreferences.getInstance().setLimitedSaleKey(3, config.getString("limitedSalesPopup_3")); AppPreferences.getInstance().setLimitedSaleKey(4, config.getString("limitedSalesPopup_4"));
                                AppPreferences.getInstance().setLimitedSaleKey(5, config.getString("limitedSalesPopup_5")); AppPreferences.getInstance().setLimitedSaleKey(6, config.getString("limitedSalesPopup_6"));
                                AppPreferences.getInstance().setLimitedSaleKey(7, config.getString("limitedSalesPopup_7")); AppPreferences.getInstance().setLimitedSaleKey(8, config.getString("limitedSalesPopup_8"));
                                AppPreferences.getInstance().setLimitedSaleKey(9, config.getString("limitedSalesPopup_9")); AppPreferences.getInstance().setLimitedSaleKey(10, config.getString("limitedSalesPopup_10"));
                                AppPreferences.getInstance().setLimitedSaleKey(11, config.getString("limitedSalesPopup_11")); AppPreferences.getInstance().setLimitedSaleKey(12, config.getString("limitedSalesPopup_12"));
                                AppPreferences.getInstance().setLimitedSaleKey(13, config.getString("limitedSalesPopup_13")); AppPreferences.getInstance().setLimitedSaleKey(14, config.getString("limitedSalesPopup_14"));
                                AppPreferences.getInstance().setLimitedSaleKey(15, config.getString("limitedSalesPopup_15")); AppPreferences.getInstance().setLimitedSaleKey(16, config.getString("limitedSalesPopup_16"));
                                AppPreferences.getInstance().setLimitedSaleKey(17, config.getString("limitedSalesPopup_17")); AppPreferences.getInstance().setLimitedSaleKey(18, config.getString("limitedSalesPopup_18"));
                                AppPreferences.getInstance().setLimitedSaleKey(19, config.getString("limitedSalesPopup_19")); AppPreferences.getInstance().setLimitedSaleKey(20, config.getString("limitedSalesPopup_20"));
                                AppPreferences.getInstance().setLimitedSaleKey(21, config.getString("limitedSalesPopup_21")); AppPreferences.getInstance().setLimitedSaleKey(22, config.getString("limitedSalesPopup_22"));
                                AppPreferences.getInstance().setLimitedSaleKey(23, config.getString("limitedSalesPopup_23")); AppPreferences.getInstance().setLimitedSaleKey(24, config.getString("limitedSalesPopup_24"));
                                AppPreferences.getInstance().setLimitedSaleKey(25, config.getString("limitedSalesPopup_25")); AppPreferences.getInstance().setLimitedSaleKey(26, config.getString("limitedSalesPopup_26"));
                                AppPreferences.getInstance().setLimitedSaleKey(27, config.getString("limitedSalesPopup_27")); AppPreferences.getInstance().setLimitedSaleKey(28, config.getString("limitedSalesPopup_28"));
                                AppPreferences.getInstance().setLimitedSaleKey(29, config.getString("limitedSalesPopup_29")); AppPreferences.getInstance().setLimitedSaleKey(30, config.getString("limitedSalesPopup_30"));
                                int maxBuddy = (int) config.getLong("maxBuddy"); AppPreferences.getInstance().setBuddyLimit(maxBuddy);
                                int statsMinutes = (int) config.getLong("refreshStatsMins"); AppPreferences.getInstance().setStatsRefreshMinutes(statsMinutes);
                                int diceProb = (int) config.getLong("favDiceProb"); AppPreferences.getInstance().setFavouredDiceProb(diceProb);
                                // An s_ea of 0 or less keeps the stored flag; 1 turns the earnings
                                // display on and any other positive value turns it off.
                                long showEarnings = config.getLong("s_ea"); if (showEarnings > 0L) AppPreferences.getInstance().setShowEarnings(showEarnings == 1L);
                                // The keys ref_rwd, crosspromo, floatingButton_new and
                                // interstitialInterval have no defaults, so they read as 0 or
                                // empty and are skipped, leaving the stored values as they were.
                                long referralReward = config.getLong("ref_rwd"); if (referralReward > 0L) AppPreferences.getInstance().setReferralReward(referralReward);
                                String promotionData = config.getString("crosspromo"); if (promotionData != null && !promotionData.isEmpty()) AppPreferences.getInstance().setPromotionalQueue(promotionData);
                                String floatData = config.getString("floatingButton_new"); if (floatData != null && !floatData.isEmpty()) AppPreferences.getInstance().setFloatingButtonData(floatData);
                                long interstitialCount = config.getLong("interstitialInterval"); if (interstitialCount > 0L) AppPreferences.getInstance().setInterstitialInterval(interstitialCount);
                                // Any non-zero nc, negative values included, replaces the
                                // notification cap.
                                long notificationCount = config.getLong("nc"); if (notificationCount != 0L) AppPreferences.getInstance().setNotificationCap((int) notificationCount);
                                Log.d("###", "config.fetch: update complete");
                            }
                        } catch (Exception e) { e.printStackTrace(); Log.e("###", String.valueOf(e.getMessage())); }
                    }
                });
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * updateMode 1 shows Update and Later plus a close button. Mode 2 hides both Later and the
     * close button, so Update is the only way out. The dialog cannot be cancelled in either mode.
     */
    public void showUpdateDialog(int updateMode) {
        try {
            // Skipped while commits are disabled, that is between onStop and the next onStart.
            if (this.getBaseContext() != null && FragmentNavigator.getInstance().getCanCommit()) {
                // Only one update dialog is kept at a time.
                this.dismissUpdateDialog();
                this.leaveDialog = new ExitDialog(this, 1); this.leaveDialog.setTitle(this.getString(R.string.upDateAvailable)); this.leaveDialog.setMessage(this.getString(R.string.upDateAvailableMessage));
                this.leaveDialog.setYesText(this.getString(R.string.update)); this.leaveDialog.setNoText(this.getString(R.string.later)); this.leaveDialog.setNoBackground(ContextCompat.getDrawable(this, R.drawable.red_button_bg));
                this.leaveDialog.setYesBackground(ContextCompat.getDrawable(this, R.drawable.green_button_bg)); this.leaveDialog.setCancelable(false); this.leaveDialog.setCloseVisible(updateMode == 1);
                if (updateMode == 2) this.leaveDialog.setNoHidden(true);
                this.leaveDialog.setListener(new ExitDialog.ExitDialogListener() {
                    // Update opens the store page through LudoUtils.openPlayStore and leaves the
                    // dialog open.
                    @Override public void onYes() { if (BaseLudoActivity.this.getBaseContext() != null) LudoUtils.openPlayStore(BaseLudoActivity.this.getBaseContext()); }
                    @Override public void onNo() { if (BaseLudoActivity.this.getBaseContext() != null) BaseLudoActivity.this.dismissUpdateDialog(); }
                    public void onClose() { if (BaseLudoActivity.this.getBaseContext() != null) BaseLudoActivity.this.dismissUpdateDialog(); }
                });
                try { this.leaveDialog.show(); } catch (Exception e) { e.printStackTrace(); }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void dismissUpdateDialog() {
        if (this.leaveDialog != null) {
            if (this.leaveDialog.isShowing()) this.leaveDialog.dismiss();
            this.leaveDialog = null;
        }
    }

    // 0: no update needed, 1: optional update, 2: forced update.
    private int getUpdateRequirement() {
        // With no stored minimum, or a minimum of 920 or lower, the result is 0; a non-numeric
        // stored value throws NumberFormatException from here.
        String minVersionStr = AppPreferences.getInstance().getMinSupportedAppVersion(); int updateMode; if (minVersionStr != null && !minVersionStr.isEmpty() && 920L < Long.parseLong(minVersionStr)) { updateMode = 1; if (AppPreferences.getInstance().isHardAppStop()) updateMode = 2; } else { updateMode = 0; }
        return updateMode;
    }

    /**
     * Saves the values that onCreate and initializeApp read back (backStackCount,
     * isShowingAppBlockDialog, rewardedAdShown, showWhatsNew), together with blockMessage and
     * configVersion.
     */
    @Override public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); outState.putInt("backStackCount", this.backStackCount); outState.putBoolean("isShowingAppBlockDialog", this.appBlocked); outState.putString("blockMessage", this.blockMessage); outState.putLong("configVersion", this.configVersion); outState.putBoolean("rewardedAdShown", this.rewardedAdShown); outState.putBoolean("showWhatsNew", this.showWhatsNew); }
    @Override protected void onPause() { super.onPause(); }

    /**
     * The progress dialog managed by showProgressDialog and dismissProgressDialog.
     */
    ProgressDialog gameHelper;
    private boolean pendingFlag;
    private NetworkStateReceiver networkReceiver;
    /**
     * 1 after the receiver reports a connection and 0 after a disconnect; it stays 0 until the
     * first broadcast arrives.
     */
    private int networkState;

    /**
     * hides the online banner and drops the stored invite
     */
    private Runnable hideBannerTask = new Runnable() {
        @Override
        public void run() {
            dailyBonusParams = null;
            if (contentView != null && getBaseContext() != null) {
                contentView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onStop() {
        // The receiver registered in onStart is removed first; a new one is created on the next
        // start.
        unregisterReceiver(networkReceiver);
        FirebaseUserActions.getInstance().end(getAppIndexAction());
        super.onStop();

        cancelLeagueTimer();
        // Screens must not be committed after the state has been saved, so commits stay off until
        // onStart.
        FragmentNavigator.getInstance().setCanCommit(false);
        // Detaches the per-user listeners; onStart attaches them again for the signed-in uid.
        removeAllListeners();
        // Writes s = 3 and notifies friends, unless a multiplayer screen is on top, in which case
        // it is told to show its menu overlay instead.
        leaveGameRoom();
        ServerTimeSync.getInstance().stopServerTimeSync();
        // Uploads level, xp and CM if local changes are flagged.
        syncUserStats();

        if (bonusManager != null) {
            bonusManager.release();
        }

        // The gold countdown is reset; onStart syncs it again.
        GoldCountdown.getInstance().reset();
    }

    /**
     * CONNECTIVITY_ACTION broadcasts drive networkState and the badge on a home screen that is on
     * top.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new NetworkStateReceiver();
        networkReceiver.addListener(new NetworkStateReceiver.NetworkListener() {
            @Override
            public void onConnected() {
                if (getBaseContext() != null) {
                    networkState = 1;
                    notifyHomeNetworkState(networkState);
                }
            }

            @Override
            public void onDisconnected() {
                if (getBaseContext() != null) {
                    networkState = 0;
                    notifyHomeNetworkState(networkState);
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * only pass network state to home fragment
     *
     * @param state network status
     */
    private void notifyHomeNetworkState(int state) {
        // Only a home screen on top receives the state; on every other screen the value is only
        // stored in networkState.
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            String name = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
            switch (name) {

                case "home":
                    Fragment f = getSupportFragmentManager().findFragmentByTag(name);
                    if (f != null && f instanceof HomeFragment) {
                        ((HomeFragment) f).updateMenuBadge(state);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        // initializeApp is guarded by the initialized flag, so only the first resume does its
        // work; the stats reload and the state 2 sign-out run on every resume.
        super.onResume();

        initializeApp();

        Account account = AppPreferences.getInstance().getUserStats();
        // A signed-in user with no cached Account gets S/<uid> loaded once.
        if (getCurrentUser() != null && account == null) {
            loadUserFromDb();
        }

        // Login state 2 triggers auth.signOut() and an instance-id refresh. Other states skip both.
        if (AuthManager.getInstance().getAuthState(getCurrentUser()) == 2) {
            FirebaseAuth auth = getFirebaseAuth();
            if (auth != null) {
                auth.signOut();
            }

            refreshInstanceId();
        }
    }

    /**
     * deleteInstanceId blocks while it talks to the server, so it runs on its own thread; IO and
     * state failures are only logged.
     */
    private void refreshInstanceId() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();

                    } catch (IOException e) {
                        e.printStackTrace();

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (NullPointerException be) {
            be.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive sticky fullscreen is applied again every time the window regains focus, on API
        // 19 and higher.
        if (Build.VERSION.SDK_INT >= 19 && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        if (hasFocus) {
            // Regaining focus also tells a game screen on top to reload its board and a
            // multiplayer screen on top to run pauseGame.
            refreshCurrentFragment();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to the Facebook CallbackManager, which completes loginWithFacebook and
        // loginWithFacebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed() {
        // Back is routed by the name of the top back stack entry to that screen's own exit
        // handler. Names without a case, and an empty stack, get the default activity behaviour.
        FragmentManager manager = getSupportFragmentManager();
        // Overlay animations are removed before any screen reacts to the back press.
        clearAnimations();
        if (manager.getBackStackEntryCount() > 0) {
            String name = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
            switch (name) {

                case "splashScreen":
                    Fragment splash = getSupportFragmentManager().findFragmentByTag(name);
                    if (splash != null && splash instanceof SplashFragment) {
                        ((SplashFragment) splash).onSplashDismissed();
                    }
                    break;

                case "multiPlayerScreen":
                    Fragment dashboard = getSupportFragmentManager().findFragmentByTag(name);
                    if (dashboard != null && dashboard instanceof MultiPlayerFragment) {
                        ((MultiPlayerFragment) dashboard).handleExitRequest();
                    }
                    break;

                case "game":
                    Fragment game = getSupportFragmentManager().findFragmentByTag(name);
                    if (game != null && game instanceof GameFragment) {
                        ((GameFragment) game).onExitRequested();
                    }
                    break;

                case "gameOverScreen":
                    Fragment gameOver = getSupportFragmentManager().findFragmentByTag(name);
                    if (gameOver != null && gameOver instanceof GameOverFragment) {
                        ((GameOverFragment) gameOver).navigateHome();
                    }
                    break;

                case "home":
                    Fragment home = getSupportFragmentManager().findFragmentByTag(name);
                    if (home != null && home instanceof HomeFragment) {
                        ((HomeFragment) home).openExitScreen();
                    }
                    break;

                case "exitScreen":
                    Fragment exitMode = getSupportFragmentManager().findFragmentByTag(name);
                    if (exitMode != null && exitMode instanceof ExitScreenFragment) {
                        ((ExitScreenFragment) exitMode).exit();
                    }
                    break;

                case "challengeModeScreen":
                    Fragment challenge = getSupportFragmentManager().findFragmentByTag(name);
                    if (challenge != null && challenge instanceof ChallengeFragment) {
                        ((ChallengeFragment) challenge).handleBack();
                    }
                    break;

                case "teamupModeScreen":
                    Fragment teamMode = getSupportFragmentManager().findFragmentByTag(name);
                    if (teamMode != null && teamMode instanceof TeamUpRoomFragment) {
                        ((TeamUpRoomFragment) teamMode).handleBackPress();
                    }
                    break;

                case "teamup_gameOverScreen":
                    Fragment gameOverTeam = getSupportFragmentManager().findFragmentByTag(name);
                    if (gameOverTeam != null && gameOverTeam instanceof GameOverFragment2) {
                        ((GameOverFragment2) gameOverTeam).goHome();
                    }
                    break;

                case "rTimeline":
                    Fragment rewardedAd = getSupportFragmentManager().findFragmentByTag(name);
                    if (rewardedAd != null && rewardedAd instanceof RewardedAdFragment) {
                        ((RewardedAdFragment)rewardedAd).showInterstitialIfReady();
                    }
                    break;

                case "colorSelectorScreen":
                    Fragment color = getSupportFragmentManager().findFragmentByTag(name);
                    if (color != null && color instanceof ColorSelectorFragment) {
                        ((ColorSelectorFragment)color).onBackPressed();
                    }
                    break;

                default:
                    super.onBackPressed();
                    break;
            }
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the FTU status when the activity goes away.
        AppPreferences.getInstance().setFtuStatus(false);
        removeAllListeners();
        ServerTimeSync.getInstance().stopServerTimeSync();
        SoundManager.getInstance().destroy();

        // release static utils
        AuthManager.getInstance().resetInstance();
        TypefaceCache.getInstance().resetInstance();
        AssetDataLoader.getInstance().reset();
        FriendManager.getInstance().clearInstance();
        HomeFragment.setAdsRemoved(false);

        try {
            if (unbinder != null) {
                // Releases the views bound in onCreate.
                unbinder.unbind();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * remove listeners and close this activity
     */
    public void closeActivity() {
        // Listeners are detached before finish because onStop runs later and the next activity may
        // attach its own.
        removeAllListeners();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification or link opened while the activity exists is handled with firstOpen false,
        // so invites go into the challenge list instead of being accepted at once.
        handleNewIntent(intent, false);
    }

    /**
     * Type 1 and 11 intents carry an invite (sName, sAvatar, entryFee, roomId), and type 13 shows
     * the loading dialog unless a multiplayer screen is visible. Every intent, with or without a
     * type, is also checked for a Dynamic Link.
     */
    private void handleNewIntent(Intent intent, boolean firstOpen) {
        if (intent != null) {
            if (intent.hasExtra("type")) {
                // Without a type extra the intent skips this block; the default 2 matches no case.
                int type = intent.getIntExtra("type", 2);
                String senderName = intent.getStringExtra("sName");
                String senderAvatar = intent.getStringExtra("sAvatar");
                long entryFee = intent.getLongExtra("entryFee", 0);
                String roomId = intent.getStringExtra("roomId");

                Log.d("###", "on new intent \n" +
                        "received name: " + senderName +
                        ", avatar: " + senderAvatar);

                switch (type) {

                    case 1:
                        // Type 1 clears the flag so that the room later opens in challenge mode.
                        inviteFromFriend = false;
                        handleInvite(senderName, senderAvatar, entryFee, roomId, firstOpen);
                        break;

                    case 11:
                        // Type 11 is handled like type 1, but inviteFromFriend is set first;
                        // type 1 clears it.
                        inviteFromFriend = true;
                        handleInvite(senderName, senderAvatar, entryFee, roomId, firstOpen);
                        break;

                    case 13:
                        showLoadingDialogIfHidden();
                        break;
                }

            }

            handleDeepLink(intent);
        }
    }

    /**
     * display friend online banner unless the multiplayer or splash screen is on top
     *
     * @param senderName   sender name
     * @param senderAvatar sender avatar
     * @param roomId       room to challenge
     */
    private void showFriendOnlineIfAllowed(String senderName, String senderAvatar, String roomId) {
        FragmentManager manager = getSupportFragmentManager();
        // Nothing is shown while the back stack is empty.
        if (manager.getBackStackEntryCount() > 0) {
            String name = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
            if (getApplication() != null && getBaseContext() != null &&
                    !isFinishing() &&
                    !name.equals("multiPlayerScreen") &&
                    !name.equals("splashScreen")) {
                showOnlineBanner(senderName, senderAvatar, roomId);
            }
        }
    }

    /**
     * display a banner that a friend is online, with a button to challenge
     *
     * @param senderName   sender name
     * @param senderAvatar sender avatar
     * @param roomId       room to challenge
     */
    private void showOnlineBanner(String senderName, String senderAvatar, final String roomId) {
        // A hide pending from an earlier banner is cancelled so that this banner gets its full
        // five seconds.
        contentView.removeCallbacks(hideBannerTask);
        contentView.setVisibility(View.GONE);

        GameImageUtils.loadAvatar(getBaseContext(), avatarView, senderAvatar);
        // htmlEncode escapes HTML special characters in the name so that it shows as text inside
        // the font tag.
        String safeName = senderName != null ? TextUtils.htmlEncode(senderName) : null;
        String text = "<font color='#f9c61d'>" + safeName + "</font> is now online.";
        coinsLabel.setText(Html.fromHtml(text));

        actionButton.setText(R.string.challenge);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getBaseContext() != null) {
                    // Challenge opens the player count chooser for roomId.
                    startMatchmaking(roomId);
                }
            }
        });
        contentView.setVisibility(View.VISIBLE);
        // After 5000 ms hideBannerTask hides the banner and also sets dailyBonusParams to null,
        // dropping any invite stored in it.
        contentView.postDelayed(hideBannerTask, 5000);

        // A home screen on top is also told about the event, whether or not the banner was seen.
        notifyHomeFragment(roomId);
    }

    /**
     * notify online event to home fragment
     *
     * @param roomId challenge room
     */
    private void notifyHomeFragment(String roomId) {
        FragmentManager e = getSupportFragmentManager();
        if (e.getBackStackEntryCount() > 0) {
            String tname = e.getBackStackEntryAt(e.getBackStackEntryCount() - 1).getName();
            Fragment frag = e.findFragmentByTag(tname);
            if (frag instanceof HomeFragment) {
                ((HomeFragment) frag).handleFriendNotification(roomId);
            }
        }
    }

    /**
     * handle a game invitation the user can afford: store it and,
     * unless the splash or multiplayer screen is on top, process it
     *
     * @param senderName name of the sender of invite
     */
    private void handleInvite(String senderName, String avatarUrl, long entryFee, String roomId, boolean firstOpen) {
        FragmentManager manager = getSupportFragmentManager();
        Account account = AppPreferences.getInstance().getUserStats();
        // An invite whose entry fee is above the cached coin balance is dropped, as is any invite
        // that arrives with no cached Account. Example: a balance of 400 and a fee of 500 return
        // here.
        if (account == null || account.getC()
                < entryFee) {
            return;
        }

        if (manager.getBackStackEntryCount() > 0) {
            String name = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
            // With splash on top the invite is only stored and processed later. On other screens
            // it is stored and processed at once, except that a multiplayer screen on top drops it
            // completely.
            switch (name) {
                case "splashScreen":
                    storePendingInvite(senderName, avatarUrl, entryFee, roomId, firstOpen);
                    break;

                default:
                    if (getApplication() != null && getBaseContext() != null && !name.equals("multiPlayerScreen")) {
                        storePendingInvite(senderName, avatarUrl, entryFee, roomId, firstOpen);
                        processPendingInvite();
                    }
                    break;
            }
        } else {
            // With an empty back stack the invite waits until someone calls processPendingInvite.
            storePendingInvite(senderName, avatarUrl, entryFee, roomId, firstOpen);
        }
    }

    /**
     * Uses up the stored invite. One from a notification tapped while the app was running
     * (first_open false) is added to the challenge list; one from the launch intent is accepted at
     * once. The list path leaves an empty map behind, while the accept path sets the map to null.
     */
    public void processPendingInvite() {
        if (dailyBonusParams != null && !dailyBonusParams.isEmpty()) {
            String avatar = (String) dailyBonusParams.get("sAvatar");
            String name = (String) dailyBonusParams.get("sName");
            // entryFee was stored as a boxed Long by storePendingInvite, so this cast and unboxing
            // matches how it was written.
            long entry = (Long) dailyBonusParams.get("entryFee");
            boolean firstOpen = (boolean) dailyBonusParams.get("first_open");

            if (!firstOpen) {
                Session invite = new Session();
                invite.setCreatedAt(entry);
                // expiresAt is set to the current time.
                invite.setExpiresAt(Calendar.getInstance().getTimeInMillis());
                invite.setEmail((String) dailyBonusParams.get("roomId"));
                invite.setUserName(avatar);
                invite.setToken(name);
                adManager.addInvite(invite);

            } else {
                acceptPendingInvite(((Long) dailyBonusParams.get("entryFee")),
                        (String) dailyBonusParams.get("roomId"));
            }

            if (dailyBonusParams != null) {
                dailyBonusParams.clear();
            }
        }
    }

    /**
     * Checks the fee again against the current balance before opening the room. Example: a fee of
     * 100 with 80 coins opens nothing. The stored invite is cleared in every case.
     */
    private void acceptPendingInvite(long entry, String roomId) {
        Account account = AppPreferences.getInstance().getUserStats();
        if (account != null) {
            if (entry <= account.getC()) {
                if (roomId != null && !roomId.isEmpty()) {
                    navigateToRoom(roomId);
                }
            }
        }

        if (dailyBonusParams != null) {
            dailyBonusParams.clear();
            dailyBonusParams = null;
        }
    }

    /**
     * store the invite to handle it later
     *
     * @param senderName name of the sender of invite
     */
    private void storePendingInvite(String senderName, String senderAvatar, long entryFee, String roomId, boolean firstOpen) {
        // Replaces any earlier stored invite, so only the latest one is kept.
        dailyBonusParams = new HashMap<>();
        dailyBonusParams.put("sName", senderName);
        dailyBonusParams.put("sAvatar", senderAvatar);
        dailyBonusParams.put("entryFee", entryFee);
        dailyBonusParams.put("roomId", roomId);
        dailyBonusParams.put("first_open", firstOpen);
    }

    @Override
    public Uri getReferrer() {
        //receives the referrer url of intent if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return super.getReferrer();

        } else {
            // Below API 22 the referrer is rebuilt from the intent: first the EXTRA_REFERRER Uri,
            // then the EXTRA_REFERRER_NAME string parsed as a Uri.
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            Uri referrer = extras != null ? (Uri) extras.get("android.intent.extra.REFERRER") : null;
            if (referrer != null) {
                return referrer;
            }

            String referrerName = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
            if (referrerName != null) {
                try {
                    return Uri.parse(referrerName);
                } catch (android.net.ParseException e) {
                    return null;
                }
            }

            return null;
        }
    }

    public Action getAppIndexAction() {
        // app indexing action
        return Actions.newView("LUDO.oo: classic ludo", "http://game.example");
    }

    /**
     * send event and values
     *
     * @param eventName name
     * @param bundle    data
     */
    public void logEvent(String eventName, Bundle bundle) {
        // Events logged before onPostCreate has created analytics are dropped.
        if (analytics != null) {
            analytics.logEvent(eventName, bundle);
        }
    }


    /**
     * set current screen name for firebase analytics
     *
     * @param name screen name
     */
    public void setCurrentScreen(String name) {

        // Skipped when analytics is not yet created.
        if (analytics != null) {
            analytics.setCurrentScreen(this, name, null);
        }
    }

    /**
     * sign-in anonymously to enter the game
     */
    public void requestSignIn() {
        // When LudoUtils.checkPlayServices returns false, no sign-in is attempted and loginListener is
        // told there is no profile.
        boolean available = LudoUtils.checkPlayServices(this);
        if (available) {
            AuthManager.getInstance().signInAnonymously(getBaseContext(), getFirebaseAuth(), getDatabase(), loginListener);

        } else if (loginListener != null) {
            loginListener.onNoProfile();
        }
    }

    public void loginWithFacebook(List<String> permission) {
        // Success exchanges the Facebook token for a Firebase credential through
        // signInWithFacebookToken. Cancel and error both report no profile to the screen callback,
        // and an error also shows a toast.
        AuthManager.getInstance().signInWithFacebook(this, callbackManager, permission, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (getBaseContext() != null) {
                    signInWithFacebookToken(loginResult.getAccessToken());
                }
            }

            @Override
            public void onCancel() {
                if (loginCallback != null) {
                    loginCallback.onNoProfile();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (AppPreferences.getInstance().isDebugMode()) {
                    Log.d("###", "facebook login failed: " + exception.getMessage());
                }

                if (getBaseContext() != null) {
                    ToastManager.getInstance().showMessage(
                            getString(R.string.fbLogInFail), false);
                }

                if (loginCallback != null) {
                    loginCallback.onNoProfile();
                }
            }
        });
    }

    /**
     * show signin dialog to user and get result in callback
     *
     * @param permission       permission to login with
     * @param facebookCallback listens for fb callback
     */
    public void loginWithFacebookCallback(List<String> permission, FacebookCallback facebookCallback) {
        AuthManager.getInstance().signInWithFacebook(this, callbackManager, permission, facebookCallback);
    }

    /**
     * set user to sign in and link with current anonymous account
     *
     * @param token facebook access token
     */
    public void signInWithFacebookToken(AccessToken token) {
        boolean available = LudoUtils.checkPlayServices(this);
        // A null token or a false checkPlayServices skips linking and reports no profile to
        // loginListener.
        if (token != null && available) {
            // The progress dialog stays up until loginListener closes it, whatever the outcome.
            showProgressDialog("Please Wait...", false);
            AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
            AuthManager.getInstance().signInWithCredentialOrLink(getBaseContext(), getFirebaseAuth(), getDatabase(), credential, loginListener);

        } else if (loginListener != null) {
            loginListener.onNoProfile();
        }
    }

    /**
     * load data of the signed-in user
     */
    public void linkCurrentUser() {
        // Does nothing when no user is signed in; otherwise the result goes through loginListener,
        // like the other sign-in paths.
        if (getCurrentUser() != null) {
            AuthManager.getInstance().createProfile(this, getDatabase(), getCurrentUser(), loginListener);
        }
    }

    /**
     * get firebase database reference
     */
    public DatabaseReference getDatabase() {
        return database;
    }

    /**
     * get firebase auth instance
     */
    public FirebaseAuth getFirebaseAuth() {
        return auth;
    }

    /**
     * Returns null when auth failed to initialise or no user is signed in; callers treat null and
     * an empty string the same way.
     */
    public String getUid() {
        FirebaseAuth auth = getFirebaseAuth();
        if (auth != null && auth.getCurrentUser() != null) {
            return auth.getCurrentUser().getUid();
        }

        return null;
    }

    /**
     * Null under the same conditions as getUid; AuthManager.getAuthState is given this value to
     * compute the login state.
     */
    public FirebaseUser getCurrentUser() {
        FirebaseAuth auth = getFirebaseAuth();
        return auth != null
                ? auth.getCurrentUser() : null;
    }

    /**
     * show progress on top to indicate loading
     *
     * @param message    text to show
     * @param cancelable can use cancel
     */
    public void showProgressDialog(String message, boolean cancelable) {
        try {
            // Only one progress dialog exists at a time, so the previous one is closed first.
            // Exceptions while showing it are swallowed.
            dismissProgressDialog();
            gameHelper = new ProgressDialog(this);
            gameHelper.setCancelable(cancelable);
            gameHelper.setMessage(message);
            gameHelper.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling clears adShown, which stops fetchConfig from finishing a pending
                    // join later.
                    if (adShown) {
                        adShown = false;
                    }
                }
            });
            gameHelper.show();

        } catch (Exception e) {
        }
    }

    /**
     * dismiss progress dialog and cleanup
     */
    public void dismissProgressDialog() {
        try {
            // Dismissing is skipped when no dialog exists; errors are swallowed and the reference
            // is kept only if dismiss threw.
            if (gameHelper != null) {
                gameHelper.dismiss();
                gameHelper = null;
            }

        } catch (Exception e) {
        }
    }

    /**
     * sync app configuration from cloud to device
     */
    public void fetchConfig(final GameEventListener listener) {
        // Loads the bet rooms (Rm) and the game config (Cnf) once each. With a listener, the
        // config goes to it, or null when data is missing or the read is cancelled; without a
        // listener, a loaded config finishes a pending join when adShown is set.
        final DatabaseReference mDatabase = getDatabase();
        // A signed-in user is required; otherwise nothing is fetched and the listener is never
        // called.
        if (getCurrentUser() != null && mDatabase != null) {
            fetchRoom(null) ;
            mDatabase.child("Cnf").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (AppPreferences.getInstance().isDebugMode()) {
                            Log.d("###", dataSnapshot.getValue().toString());
                        }

                        GameConfig config = dataSnapshot.getValue(GameConfig.class);
                        if (config != null) {
                            // The version read earlier from remote config is stored along with the
                            // config, so fetchRemoteConfig only drops this cache when a newer
                            // version appears.
                            AppPreferences.getInstance().setCurrentConfigVersion(configVersion);
                            AppPreferences.getInstance().setConfigData(config);
                            onEventReceived(config.getHF());
                        }

                        if (listener != null) {
                            listener.onEvent(config);

                        } else {
                            if (config != null && adShown) {
                                adShown = false;
                                // pendingArgs is expected to hold the room id and fee strings
                                // here, as written by deferInvite.
                                String bets = (String) pendingArgs[0];
                                String settings = (String) pendingArgs[1];
                                joinRoomIfAffordable(bets, settings);
                            }
                        }


                    } else {
                        if (listener != null) {
                            listener.onEvent(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (listener != null) {
                        listener.onEvent(null);
                    }
                }
            });
        }
    }

    /**
     * fetch bet rooms and store them in preferences
     */
    public void fetchRoom(final FriendsCallback callback) {
        // Stores the Rm map as JSON in preferences. The callback gets an empty map on success and
        // null when the map is empty or the read is cancelled; a missing node does not call it at
        // all.
        DatabaseReference mDatabase = getDatabase();
        if (mDatabase != null) {
            mDatabase.child("Rm").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        HashMap<String, Long> rooms = (HashMap<String, Long>) dataSnapshot.getValue();
                        if(rooms != null && !rooms.isEmpty()){
                            AppPreferences.getInstance().setBetRooms(new Gson().toJson(rooms));
                            if(callback != null){
                                callback.onLoaded(new HashMap<String, Object>());
                            }

                        } else if(callback != null) {
                            callback.onLoaded(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if(callback != null){
                        callback.onLoaded(null);
                    }
                }
            });
        }
    }

    private static final String TAG = "###";

    /* dialogs */
    private ExitDialog infoDialog;
    private boolean ready;
    private long datelnUnMillSync=0L;

    /* daily bonus state */
    private String lastBonusClaimKey;

    /* database listeners */
    private DatabaseReference rootRef;
    /**
     * Query handles for the per-user listeners, each paired with the listener attached to it so
     * that the matching remove method can detach it; null means detached.
     */
    private Query dbListenerRef;
    private Query coinsRef;
    private Query userRef;
    private Query friendsRef;
    private Query matchRef;
    private Query creationRef;

    private ValueEventListener dbListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };


    /**
     * Decides whether today's bonus can be claimed by comparing today's formatted date with the
     * last claim date. The last date comes from preferences, or from B/<uid>/d/t in the economy
     * database when nothing is cached. A claimable day sets lastBonusClaimKey, and toasts report
     * the progress.
     */
    private void checkDailyBonus() {
        long timeMills = Calendar.getInstance().getTimeInMillis();
        ToastManager.getInstance().showToast("now checking for dailyBonus");
        if (timeMills != 0) {
            final String dateStr = LudoUtils.formatDate(timeMills);
            String lastDateStr = AppPreferences.getInstance().getLastBonusDate();
            // Only when no date is cached is the economy database read; the result is cached so
            // later checks stay local.
            if (lastDateStr == null || lastDateStr.isEmpty()) {
                DatabaseReference         realTimeDb = FirebaseDatabase.getInstance(getString(R.string.realTimeDbEconomyInstance)).getReference();
                String id = getUid();
                if (id!=null && !TextUtils.isEmpty(id )) {
                    dataLoaded=true;
                    realTimeDb.child("B").child(id).child("d").child("t").addListenerForSingleValueEvent(new ValueEventListener() {

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                Object value = dataSnapshot.getValue(Object.class);
                                if (value != null && !value.equals("")) {
                                    // The stored value is treated as milliseconds. Example: if it
                                    // formats to the same date as today the key is not set; if it
                                    // formats to an earlier date, the key becomes uid###today.
                                    String lastBonusDate = LudoUtils.formatDate((long) value);
                                    AppPreferences.getInstance().setLastBonusDate(lastBonusDate);
                                    if (!lastBonusDate.equals(dateStr)) {
                                        lastBonusClaimKey = getUid() + "###" + dateStr;
                                    }
                                } else {
                                    if (value == null || value.equals("")) {
                                        lastBonusClaimKey = getUid() + "###" + dateStr;
                                    }
                                }
                            } else {
                                // A user with no bonus record can claim today.
                                lastBonusClaimKey = getUid() + "###" + dateStr;
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            ToastManager.getInstance().showToast("fetching last bonus date with error: " + databaseError.getMessage());
                        }
                    });
                }
            } else {
                // With a cached date the answer is immediate: any date different from today means
                // the bonus can be claimed.
                if (!lastDateStr.equals(dateStr)) {

                    ToastManager.getInstance().showToast("claim available.");
                    lastBonusClaimKey = getUid() + "###" + dateStr;
                } else {
                    ToastManager.getInstance().showToast("claimed");
                }
            }
        } else {
            if (AppPreferences.getInstance().isDebugMode()) {
                ToastManager.getInstance().showToast("app time not initialized");

            }
        }
    }

    /**
     * Shows the bonus wait dialog for the configured getDb seconds, or 10 seconds when no config
     * is cached.
     */
    public void showRoomAd(String gameId) {
        int totalSeconds = 10;
        if (AppPreferences.getInstance().getConfigData() != null) {
            totalSeconds = AppPreferences.getInstance().getConfigData().getDb();
        }
        bonusManager.showWaitDialog(totalSeconds, gameId);
    }

    /**
     * Calls onDailyBonusFunc with the time zone id, and adds d = 1 only when shouldReward is true.
     * The answer is handled as request code 1: 201 leads to the already-claimed message, 200 to a
     * success refresh, and 202 to a progress update of the wait dialog.
     */
    public void claimDailyBonus(String bonusDateStr, final boolean shouldReward) {
        DatabaseReference         database = getDatabase();
        if(TextUtils.isEmpty(getUid()))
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
            if(shouldReward)
            data.put("d",1);
            callCloudFunction("onDailyBonusFunc",data).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                @Override
                public void onComplete(Task<Map<String, Object>> task) {
                    handleFunctionResult(task, 1);
                }
            });
        }
    }


    public void updateUserProfile(Account profile) {
        if (TextUtils.isEmpty(getUid()) )
            return;
        GameConfig gameConfig = AppPreferences.getInstance().getConfigData();
        if (gameConfig != null) {
            // Computes the level from xp using the config's level table; when it changes, a
            // level_up event is logged and the user_level property is set. Without a cached config
            // the level is left as it is.
            int newLevel = LudoUtils.getLevelForXp(profile.getXp(), gameConfig.getlM());
            if (newLevel != profile.getL()) {
                profile.setL(newLevel);
                notifyLevelUp(newLevel);
            }
        }
        // The profile is cached and flagged for upload by syncUserStats, then a home screen on top
        // refreshes its daily bonus.
        AppPreferences.getInstance().setUserStats(profile);
        AppPreferences.getInstance().setStatsUpdateAvailable(true);
        refreshHomeDailyBonus();
    }

    private void notifyLevelUp(int gotLevel) {
        Bundle bundle = new Bundle();
        bundle.putLong("level", gotLevel);
        logEvent("level_up", bundle);
        // Relies on analytics having been created in onPostCreate.
        analytics.setUserProperty("user_level", String.valueOf(gotLevel));
    }

    /**
     * Each listen method removes its previous attachment first, so calling it again, for the same
     * uid or another one, never attaches the listener twice.
     */
    public void listenCoins(String userId) {
        if (userId == null || userId.isEmpty()) return;
        DatabaseReference         database = getDatabase();
        if (database == null) return;
        removeCoinsListener();
        // The node S/<uid>/c holds the coin balance that coinsListener compares with the cache.
        coinsRef = database.child("S").child(userId).child("c");
        coinsRef.addValueEventListener(coinsListener);
    }

    public void removeCoinsListener() {
        if (coinsRef != null) {
            coinsRef.removeEventListener(coinsListener);
            coinsRef = null;
        }
    }

    public void listenMatches(String userId) {
        DatabaseReference         database = getDatabase();
        if (userId != null && !userId.isEmpty() && database != null) {
            removeMatchesListener();
            // The node S/<uid>/M is read as MatchStats by matchListener.
            matchRef = database.child("S").child(userId).child("M");
            matchRef.addValueEventListener(matchListener);
        }
    }


    public void removeMatchesListener() {
        if (matchRef != null) {
            matchRef.removeEventListener(matchListener);
            matchRef = null;
        }
    }

    public void listenUser(String userId) {
        DatabaseReference         database = getDatabase();
        if (userId != null && !userId.isEmpty() && database != null) {
            removeUserListener();
            // The node S/<uid>/u feeds userListener, which stores it in Account.u.
            userRef = database.child("S").child(userId).child("u");
            userRef.addValueEventListener(userListener);
        }
    }

    public void removeUserListener() {
        if (userRef != null) {
            userRef.removeEventListener(userListener);
            userRef = null;
        }
    }

    /**
     * Attaches the five per-user listeners under S/<uid>. In login state 5 everything is detached
     * first; in other states each listen call still detaches its own previous attachment.
     */
    public void onUserIdChanged(String userId) {
        if (userId == null || userId.isEmpty()) return;
        // The id is cached before anything else so that removeAllListeners will act from now on.
        cachedUserId =  userId;
        if (AuthManager.getInstance().getAuthState(getCurrentUser()) == 5)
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
            creationRef.addValueEventListener(crownsListener);
        }
    }

    private void removeCreationsListener() {
        if (creationRef != null) {
            creationRef.removeEventListener(crownsListener);
            creationRef = null;
        }
    }

    /**
     * Returns early while no user id has been cached, so before the first onUserIdChanged nothing
     * is detached.
     */
    public void removeAllListeners() {
        if (cachedUserId == null || cachedUserId.isEmpty()) return;
        if (dbListenerRef != null) {
            dbListenerRef.removeEventListener(dbListener);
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
            // The f node drives firstGemsListener, which stores the chat block time.
            friendsRef.addValueEventListener(firstGemsListener);
        }
    }

    private void removeFriendsListener() {
        if (friendsRef != null) {
            friendsRef.removeEventListener(firstGemsListener);
            friendsRef = null;
        }
    }

    /**
     * Tells the top screen that the coin balance changed. Each screen type has its own refresh
     * method, and other names are ignored.
     */
    private void notifyTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() <= 0) { //no fragment on the back stack
            return;
        }
        int index = fragmentManager.getBackStackEntryCount();
        String tag = fragmentManager.getBackStackEntryAt(index - 1).getName();
        switch (tag) {
            case "home": {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).refreshCoins();
                }
                break;
            }
            case "multiPlayerScreen": {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment instanceof MultiPlayerFragment) {
                    ((MultiPlayerFragment) fragment).update();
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
                    ((ExitScreenFragment) fragment).refreshScreen();
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Forced block dialog: it has only an Update button, no close button, and cannot be cancelled.
     * appBlocked is set before the dialog is built, so the state is saved even if showing it
     * fails.
     */
    public void showUpdateDialog() {
        try {
            appBlocked = true;
            blockMessage = "New update of the app available.\nPlease update to continue";
            blockTitle = "Update Needed";
            blockDialog = new ExitDialog(this,-1);
            blockDialog.setTitle(blockTitle);
            blockDialog.setYesBackground(ContextCompat.getDrawable(this,R.drawable.green_button_bg));
            blockDialog.setYesText(getString(R.string.update));
            blockDialog.setNoHidden(true);

            blockDialog.setMessage(blockMessage);
            blockDialog.setCloseVisible(false);
            blockDialog.setCancelable(false);
            blockDialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    if (!isFinishing()) {
                        // Update opens the store page and leaves the block dialog in place.
                        LudoUtils.openPlayStore(BaseLudoActivity.this);
                    }

                }

                @Override
                public void onNo() {

                }

                public void onCancel() {

                }
            });
            blockDialog.show();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Writes the avatar, name and c fields to U/<uid>. Only after the server accepts the write is
     * the profile cached and pushed to a home screen on top.
     */
    public void uploadUserInfo(final PlayerProfile data) {
        String uid = getUid();
        if (uid == null || uid.isEmpty()) return;
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("a", data.getA());
        profile.put("n", data.getN());
        profile.put("c", data.getC());
        DatabaseReference         database = getDatabase();
        if (database != null) {
            database.child("U").child(uid).updateChildren(profile, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        AppPreferences.getInstance().setUserData(data);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            int index = fragmentManager.getBackStackEntryCount();
                            String tag = fragmentManager.getBackStackEntryAt(index - 1).getName();
                            if (tag.equals("home")) { //home screen
                                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                                if (fragment != null && fragment instanceof HomeFragment) {
                                    ((HomeFragment) fragment).updateProfile(data);
                                }
                            }
                        }

                    }
                }
            });
        }
    }



    /**
     * Runs only in login state 5: it writes Mapping/<Facebook user id> = uid, the mapping that
     * resolveUid reads to turn friends' Facebook ids into uids. mapUser is cleared on success, so
     * onPostCreate retries until the write succeeds.
     */
    public void handleFacebookMapping(PlayerProfile profile, boolean shouldWelcome) {
        String uid = getUid();
        if (AuthManager.getInstance().getAuthState(getCurrentUser()) != 5 || uid == null) {
            return;
        }
        // In state 5 a current Facebook access token is required here.
        String fToken = AccessToken.getCurrentAccessToken().getUserId();
        HashMap<String, Object> data = new HashMap<>();
        data.put(fToken, uid);
        DatabaseReference         database = getDatabase();
        if (database == null) return;
        database.child("Mapping").updateChildren(data, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    AppPreferences.getInstance().setMapUser(false);
                }
            }
        });
        // The welcome dialog is shown now, or welcomePending is flagged so it can be shown later.
        if (shouldWelcome) {
            showFacebookWelcome(profile);
        } else {
            AppPreferences.getInstance().setWelcomePending(true);
        }
    }

    /**
     * Closes the loading dialog and shows the welcome dialog with the first word of the profile
     * name; outside state 5 nothing happens.
     */
    public void showFacebookWelcome(PlayerProfile profile) {
        try {
            String uid = getUid();
            if (AuthManager.getInstance().getAuthState(getCurrentUser()) != 5 || uid == null) {
                return;
            }
            if (getBaseContext() != null && !isFinishing()) {
                String title = getString(R.string.welcome);
                String message = getString(R.string.fbWelcomeMsg, profile.getN().split(" ")[0]);
                dismissLoadingDialog();
                AppPreferences.getInstance().isReferralAvailable();
                showWelcomeDialog(profile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accept opens the referral dialog with source 0. welcomePending is cleared as soon as the
     * dialog is shown, not when it is closed.
     */
    private void showWelcomeDialog(PlayerProfile profile) {
        try {
            dismissWelcomeDialog();
            this.gameSession = new FacebookReferralDialog(this,-1);
            gameSession.setName(profile.getN().split(" ")[0]);
            gameSession.setCancelable(false);
            gameSession.setListener(new FacebookReferralDialog.FacebookReferralListener() {
                @Override
                public void onAccept() {
                    dismissWelcomeDialog();
                    showReferralDialog(0);

                }

                @Override
                public void onClose() {
                    dismissWelcomeDialog();
                }
            });
            gameSession.show();
            //indicating welcome is over;
            AppPreferences.getInstance().setWelcomePending(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces any referral dialog already shown; the fragment is shown under the tag
     * referralDialog.
     */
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

    /**
     * Dismisses only when the dialog is visible, but forgets the reference in either case.
     */
    private void dismissReferralDialog() {
        try {
            if (gameFlag != null) {
                if (gameFlag.isVisible())
                    this.gameFlag.dismiss();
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

    /**
     * One-time read of S/<uid>. When data exists it caches the Account and refreshes the daily
     * bonus, first gems and home gems, then tries a league join.
     */
    private void loadUserFromDb() {
        String uid = getUid();
        DatabaseReference database = getDatabase();
        if (uid == null || uid.isEmpty()) return;

        database.child("S").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Account stats = dataSnapshot.getValue(Account.class);
                    if (stats != null) { //he has record
                        AppPreferences.getInstance().setUserStats(stats);
                        refreshHomeDailyBonus();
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
        // Removes every overlay view from the animation container, if the container has been
        // looked up.
        if (bannerContainer != null)
            bannerContainer.removeAllViews();
    }

    /**
     * Looks up the container once and keeps it in bannerContainer.
     */
    public FrameLayout getAnimationParent() {
        if (bannerContainer == null) {
            bannerContainer = findViewById(R.id.animationParent);
        }
        return bannerContainer;
    }


    /**
     * Reports a watched rewarded ad to onRewardFunc, with the answer handled as request code 2.
     * Code 201 stores "<date>#10" under ad_seen_count and shows the ad limit message.
     */
    public void onRewardAdSeen(int amountEarned) {
        if (AppPreferences.getInstance().isDebugMode()) {
            Log.d(TAG, "onRewardedAdSeen called");
        }
        String uid = getUid();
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
                    handleFunctionResult(rewardTask, 2);
                }
            });
        }
    }


    /**
     * Changes local data only: it increments CM.p and flags the stats for upload, and
     * syncUserStats sends CM later.
     */
    public void incrementPlays() {

        if(TextUtils.isEmpty(getUid()))
            return;

        Account data=AppPreferences.getInstance().getUserStats();
        if (data != null) {
            if (data.getCM() == null) {
                data.setCM(new MatchStats());
            }
            data.getCM().setP(data.getCM().getP() + 1);
            AppPreferences.getInstance().setUserStats(data);
            AppPreferences.getInstance().setStatsUpdateAvailable(true);
        }
    }


    /**
     * Adds a win, extends the current streak s and raises the best streak bs when it is passed.
     * Example: w 4, s 2, bs 3 becomes w 5, s 3, bs 3, and one more win gives s 4 and bs 4.
     * doForceSave is also cleared.
     */
    public void incrementWins() {

        if(TextUtils.isEmpty(getUid()))
            return;


        Account data =AppPreferences.getInstance().getUserStats();
        if (data != null) {
            if (data.getCM() == null) {
                data.setCM(new MatchStats());
            }
            data.getCM().setW(data.getCM().getW() + 1);
            data.getCM().setS(data.getCM().getS() + 1);
            if (data.getCM().getBs() < data.getCM().getS()) {

                data.getCM().setBs(data.getCM().getS());


            }
            AppPreferences.getInstance().setUserStats(data);
            AppPreferences.getInstance().setStatsUpdateAvailable(true);
            AppPreferences.getInstance().setDoForceSave(false);
        }
    }

    /**
     * Replaces S/<uid>/CM with only w, s and bs, so any other CM fields on the server are removed
     * by this write. The caller makes sure CM is not null.
     */
    private void saveMatchStats(Account matchStats) {
        String uid = getUid();
        DatabaseReference         database = getDatabase();
        if (uid == null || uid.isEmpty() || database == null || matchStats == null) return;
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("w", matchStats.getCM().getW());
        profile.put("s", matchStats.getCM().getS());
        profile.put("bs", matchStats.getCM().getBs());

        database.child("S").child(uid).child("CM").setValue(profile);
        AppPreferences.getInstance().setDoForceSave(false);
    }


    /**
     * Sets the current streak to 0 locally and flags the stats for upload; the best streak is
     * kept.
     */
    public void resetStreak() {

        if(TextUtils.isEmpty(getUid()))
            return;

        Account data=AppPreferences.getInstance().getUserStats();
        if (data != null) {
            if (data.getCM() == null) {
                data.setCM(new MatchStats());
            }
            data.getCM().setS(0);
            AppPreferences.getInstance().setUserStats(data);
            AppPreferences.getInstance().setStatsUpdateAvailable(true);
        }

    }



    /**
     * Builds a long Dynamic Link URL by hand. link carries the share URL with the extras as an
     * encoded query, followed by the social tags st, sd and si, the package and minimum version,
     * the store ids and the utm values; Firebase then shortens the URL.
     */
    public void createShareLink(String shareDescription, String shareTitle, String shareSource, HashMap<String, Object> extras, String campaign, final ShortLinkCallback callback) {

        String pathPrefix = "http://share.example?";

        String packageName = getPackageName();
        String minVersion = "151";

        String urlSource = "ludo";
        String bidVal = "com.example.app";

        String queryString = "";
        try {
            queryString = buildQueryString(extras);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Without extras the link is the bare prefix ending in "?".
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
        String longLink = dynamicLink.toString();
        resolveShortLink(longLink, callback);
    }

    /**
     * The callback gets the short link string or the task's exception. The listener is tied to
     * this activity and is dropped if the activity stops before the task completes.
     */
    private void resolveShortLink(String longLink, final ShortLinkCallback callback) {
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(Uri.parse(longLink))
                .buildShortDynamicLink().addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(Task<ShortDynamicLink> task) {
                if (task.isSuccessful()) {
                    // Short link created
                    Uri shortLink = task.getResult().getShortLink();
                    if (callback != null) {
                        callback.onSuccess(shortLink.toString());
                    }
                } else {
                    if (callback != null) {
                        callback.onError(task.getException());
                    }
                }
            }
        });
    }

    // Joins the entries as "key=value&..." and URL-encodes the whole string.
    private String buildQueryString(HashMap<String, Object> params) throws UnsupportedEncodingException {

        StringBuilder builder = new StringBuilder();
        if (!params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append("&");
                }
                // "%1s=%2s" formats both parts as plain strings, and a null value throws on
                // toString. Example: {room: 12} gives room=12, which is then encoded as room%3D12.
                builder.append(String.format("%1s=%2s", entry.getKey(), (entry.getValue().toString())));
            }
        }
        return URLEncoder.encode(builder.toString(), "UTF-8");

    }

    /**
     * Reads a pending Dynamic Link. A link whose decoded query has roomFee together with roomId_n
     * or teamId_n is parked through deferInvite; failures and malformed links are ignored.
     */
    public void handleDeepLink(Intent intent) {
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        if (AppPreferences.getInstance().isDebugMode()) {
                            Log.d(TAG, "getInvitation: deep link found." + deepLink);
                        }
                        if (deepLink != null) {
                            try {
                                // Extract invite
                                String url = deepLink.toString();
                                // Decoding the whole URL first undoes the encoding from
                                // buildQueryString, so the nested parameters become ordinary query
                                // keys that parseQueryParams can split.
                                url = URLDecoder.decode(url, "UTF-8");
                                URL urlObj = new URL(url);
                                Map<String, List<String>> params = BaseLudoActivity.parseQueryParams(urlObj);
                                if (AppPreferences.getInstance().isDebugMode()) {
                                    Log.d(TAG, "received params : " + new Gson().toJson(params));
                                }
                                if (params.containsKey("roomFee") && params.containsKey("roomId_n")) {
                                    String teamId = params.get("roomId_n").get(0);
                                    String stakeAmount = params.get("roomFee").get(0);
                                    // This path clears inviteFromFriend, while the teamId_n path
                                    // sets it to true first, so an earlier team invite does not
                                    // carry over to later room invites.
                                    inviteFromFriend = false;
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

    /**
     * Parked invite as {roomId, entry fee string, isFriendInvite}. deferInvite writes it,
     * loginListener and resumePendingAction read it, and fetchConfig reads the first two entries
     * when adShown is set.
     */
    private Object[] pendingArgs;

    public Object[] getPendingArgs() {
        return pendingArgs;
    }

    public void clearPendingArgs() {
        pendingArgs = null;
    }
    private ValueEventListener creationsListener;

    /**
     * With splash on top or an empty stack the invite is only parked, for loginListener to replay
     * after sign-in. Elsewhere it is parked and handled at once, except that an invite for the
     * room already open in the multiplayer screen is ignored.
     */
    private void deferInvite(final String roomId, final String entryFee, final boolean isFriendInvite) {
        if (roomId != null && entryFee != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                final String currentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                switch (currentTag) {
                    case "splashScreen":
                        pendingArgs = new Object[]{roomId, entryFee, isFriendInvite};
                        break;
                    default:
                        if (getApplication() != null && getBaseContext() != null) {
                            if (currentTag.equals("multiPlayerScreen")) {

                                Fragment currentFragment = fragmentManager.findFragmentByTag("multiPlayerScreen");
                                if (currentFragment instanceof MultiPlayerFragment) {
                                    String roomID = ((MultiPlayerFragment) currentFragment).getRoomKey();
                                    if (!roomId.equals(roomID)) {
                                        pendingArgs = new Object[]{roomId, entryFee, isFriendInvite};
                                        resumePendingAction();
                                    }
                                }

                            } else {
                                pendingArgs = new Object[]{roomId, entryFee, isFriendInvite};
                                resumePendingAction();
                            }
                        }
                        break;
                }
            } else {
                pendingArgs = new Object[]{roomId, entryFee, isFriendInvite};
            }
        }
    }

    public void resumePendingAction() {

        // In states 4 and 5 the parked args are used up before the dialog opens; the other states
        // keep them so that loginListener can replay the invite after sign-in. pendingArgs must be
        // set before this is called.
        int state = AuthManager.getInstance().getAuthState(getCurrentUser());

        // login states 4 and 5 may accept the invite right away; the others sign in first
        switch (state) {
            case 4:
            case 5:
                final String id = (String) pendingArgs[0];
                final String entryFee = (String) pendingArgs[1];
                boolean isFriendInvite = (boolean) pendingArgs[2];

                clearPendingArgs();

                showInviteDialog(id, entryFee);
                break;

            case 6:
            case 3:
                ToastManager.getInstance().showMessage(getString(R.string.logInMultiPlayerRule), false);
                linkCurrentUser();
                break;

            case 7:
                ToastManager.getInstance().showMessage(getString(R.string.logInMultiPlayerRule), false);
                signInWithFacebookToken(AccessToken.getCurrentAccessToken());
                break;

            default:
                ToastManager.getInstance().showMessage(getString(R.string.logInMultiPlayerRule), false);
                requestSignIn();
                break;
        }
    }

    /**
     * The title shows the room id and the message shows the fee. Only Accept and the close button
     * are offered, and Accept runs joinRoomIfAffordable.
     */
    private void showInviteDialog(final String id, final String entryFee) {
        try {
            if (getApplication() != null && !isFinishing()) {
                dismissInviteDialog();

                exitDialog = new ExitDialog(this, 1);

                // %1s formats the fee string as it is; Html.fromHtml renders the yellow font tag.
                exitDialog.setMessage(Html.fromHtml(String.format(Locale.ENGLISH, "Your friend has invited you to a play a match. Entry fee is <font color='#f9c61d'>%1s</font> coins.", entryFee)));
                exitDialog.setTitle(id);
                exitDialog.setCloseVisible(true);
                exitDialog.setNoHidden(true);
                exitDialog.setYesBackground(ContextCompat.getDrawable(this, R.drawable.green_button_bg));
                exitDialog.setYesText(getString(R.string.accept));

                exitDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        dismissInviteDialog();
                        joinRoomIfAffordable(id, entryFee);
                    }

                    @Override
                    public void onNo() {
                        dismissInviteDialog();
                    }


                    public void onDismiss() {
                    }
                });

                exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissInviteDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                exitDialog.show();

            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Parses the fee string, and a non-numeric fee aborts without any message. Example: with 250
     * coins a fee of "200" opens the room, while "300" shows the need-more-coins toast.
     */
    private void joinRoomIfAffordable(final String id, final String entryFee) {
        // Any progress dialog left over from a config load is closed first.
        dismissProgressDialog();

        final Account account = AppPreferences.getInstance().getUserStats();

        if (account != null) {
            long coins = account.getCoins();
            long amount;
            try {
                amount = Long.parseLong(entryFee);
            } catch (NumberFormatException e) {
                return;
            }

            if (coins >= amount) {
                navigateToRoom(id);
            } else {
                ToastManager.getInstance().showMessage(getString(R.string.needMoreCoins), false);
            }
        }
    }

    private void dismissInviteDialog() {
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }
    }

    /**
     * Pops every screen above home or splash after closing the dialogs of the lowest one, then
     * opens the multiplayer screen (id 4) with challenge_action 1 and the room id, in teamup or
     * challenge mode.
     */
    private void navigateToRoom(final String id) {
        if (!isFinishing()) {
            JSONObject object = new JSONObject();

            try {

                FragmentManager fragmentManager = getSupportFragmentManager();

                // the lowest screen above home or splash, popped with everything above it
                String currentTag = null;
                // Example: for the stack splash, home, game, gameOverScreen the loop ends with
                // currentTag game, so popping removes both game and gameOverScreen.
                for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
                    String name = fragmentManager.getBackStackEntryAt(i).getName();
                    if (name.equals("home") || name.equals("splashScreen")) {
                        break;
                    } else {
                        currentTag = name;
                    }
                }

                if (currentTag != null) {

                    Fragment currentFragment = fragmentManager.findFragmentByTag(currentTag);

                    switch (currentTag) {
                        case "home":
                            if (currentFragment != null && currentFragment instanceof HomeFragment) {
                                ((HomeFragment) currentFragment).dismissAllDialogs();
                            }
                            break;
                        case "gameOverScreen":
                            if (currentFragment != null && currentFragment instanceof GameOverFragment) {
                                ((GameOverFragment) currentFragment).clearAllDialogs();
                            }
                            break;
                        case "game":
                            if (currentFragment != null && currentFragment instanceof GameFragment) {
                                ((GameFragment) currentFragment).dismissDialogs();
                            }
                            break;
                        case "multiPlayerScreen":
                            if (currentFragment != null && currentFragment instanceof MultiPlayerFragment) {
                                ((MultiPlayerFragment) currentFragment).dismissAll();
                            }
                            break;
                        case "challengeModeScreen":
                            if (currentFragment != null && currentFragment instanceof ChallengeFragment) {
                                ((ChallengeFragment) currentFragment).dismissDialogs();
                            }
                            break;
                        case "teamupModeScreen":
                            if (currentFragment != null && currentFragment instanceof TeamUpRoomFragment) {
                                ((TeamUpRoomFragment) currentFragment).dismissDialogs();
                            }
                            break;
                        case "betRoomScreen":
                            if (currentFragment != null && currentFragment instanceof BetRoomFragment) {
                                ((BetRoomFragment) currentFragment).dismissDialogs();
                            }
                            break;
                        default:
                            break;
                    }

                    // The stats dialog owned by the bonus helper is closed as well.
                    if (getSoundController() != null) {
                        getSoundController().dismissStatsDialog();
                    }

                    onScreenTeardown();
                    // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the named entry is removed along with
                    // everything above it.
                    getSupportFragmentManager().popBackStack(currentTag, 1);
                }

                object.put("roomId", id);

                // The mode is chosen by whichever invite path ran last.
                if (inviteFromFriend) {
                    object.put("teamup_mode", true);
                } else {
                    object.put("challenge_mode", true);
                }

                object.put("challenge_action", 1);

                FragmentNavigator.getInstance().showScreen(this, 4, true, "multiPlayerScreen", object.toString());
                return;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Splits the query on & and keeps every value for each key in order, so repeated keys
     * accumulate. A pair without = gets a null value and its key is not URL-decoded. Example:
     * a=1&b&a=2 gives {a: [1, 2], b: [null]}.
     */
    public static Map<String, List<String>> parseQueryParams(URL url) throws UnsupportedEncodingException {
        final Map<String, List<String>> params = new LinkedHashMap<>();
        // A URL with no query makes getQuery return null, and the split then throws;
        // handleDeepLink catches that.
        final String[] pairs = url.getQuery().split("&");

        for (String pair : pairs) {
            String key;
            String value = null;

            final int idx = pair.indexOf("=");

            if (idx > 0) {
                key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
            } else {
                key = pair;
            }

            if (!params.containsKey(key)) {
                params.put(key, new LinkedList<String>());
            }

            if (idx > 0 && pair.length() > idx + 1) {
                value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
            }
            params.get(key).add(value);
        }

        return params;
    }

    /**
     * Clears every per-code entry listed in the comma-separated saved list, then the list itself;
     * blank codes are skipped.
     */
    private void clearStoredRooms() {
        String savedApps = AppPreferences.getInstance().getSavedApps();
        if (savedApps != null && !savedApps.isEmpty()) {
            String[] appRoomArray = savedApps.split(",");

            if (appRoomArray.length > 0) {
                for (final String code : appRoomArray) {
                    if (!code.trim().isEmpty() && AppPreferences.getInstance().getAppInfo(code.trim()) != null) {
                        AppPreferences.getInstance().setAppInfo(code.trim(), null);
                    }
                }

                AppPreferences.getInstance().setSavedApps(null);
            }
        }
    }

    public int getGameMode() {
        return gameMode;
    }

    public int getRoomStatus() {
        return roomStatus;
    }

    public void setGameMode(int mode) {
        this.gameMode = mode;
    }

    public void setRoomStatus(int status) {
        this.roomStatus = status;
    }

    public void setRoomId(String id) {
        this.pendingRoomCode = id;
    }


    /**
     * Maps a Facebook user id to a uid. A value cached by AuthManager answers at once; otherwise
     * Mapping/<fUid> is read. The callback gets {uId: value}, or null when the value is missing,
     * empty or the read is cancelled; without a database it is never called.
     */
    public void resolveUid(final String fUid, final FriendsCallback callback) {
        final String octoId = AuthManager.getInstance().getPref(fUid);

        if (octoId == null || octoId.isEmpty()) {
            DatabaseReference session = getDatabase();
            if (session == null) {
                return;
            }
            session.child("Mapping").child(fUid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                        if(callback!=null){
                            callback.onLoaded(null);
                        }
                        return;
                    }

                    String  value= dataSnapshot.getValue(String.class);
                    if(value==null || value.isEmpty()){
                        if(callback!=null){
                            callback.onLoaded(null);
                        }
                    }else {
                        if(callback!=null){
                            Map<String,Object> map=new HashMap<>();
                            map.put("uId",value);
                            callback.onLoaded(map);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if(callback!=null){
                        callback.onLoaded(null);
                    }
                }
            });
        } else {
            if (callback != null) {
                final Map<String, Object> data = new HashMap<>();
                data.put("uId", octoId);
                callback.onLoaded(data);
            }
        }
    }

    /**
     * Answers from AuthManager's cached triple of name, avatar and time when it exists. Otherwise
     * it reads U/<uid>, caches the triple with the current time, and returns n and a.
     */
    public void fetchUserInfo(final String uid, final FriendsCallback callback) {
        final String[] userInfo = AuthManager.getInstance().getFriendIds(uid);
        DatabaseReference session = getDatabase();
        // A cached array shorter than three entries counts as missing.
        if (session != null && (userInfo == null || userInfo.length < 3)) {

            session.child("U").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                        if(callback!=null){
                            callback.onLoaded(null);
                        }
                        return;
                    }

                    PlayerProfile profile = dataSnapshot.getValue(PlayerProfile.class);
                    if (profile != null) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("n", profile.getN());
                        data.put("a", profile.getA());

                        AuthManager.getInstance().putFriendIds(uid, new String[]{profile.getN(), profile.getA(), String.valueOf(Calendar.getInstance().getTimeInMillis())});
                        if(callback!=null){
                            callback.onLoaded(data);
                        }

                    } else {
                        if(callback!=null){
                            callback.onLoaded(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if(callback!=null){
                        callback.onLoaded(null);
                    }
                }
            });

        } else {
            Map<String, Object> data = new HashMap<>();
            data.put("n", userInfo[0]);
            data.put("a", userInfo[1]);
            if(callback!=null){
                callback.onLoaded(data);
            }
        }
    }

    /**
     * Answers from the Account cached in AuthManager; otherwise it reads S/<uid>, caches the
     * result and returns it under the key S. Missing data or a cancelled read returns null.
     */
    public void fetchUserStats(final String uid, final FriendsCallback callback) {
        final Account account = AuthManager.getInstance().getModel(uid);


        if (account == null) {
            DatabaseReference session = getDatabase();
            if (session == null) {
                return;
            }

            session.child("S").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                        if(callback!=null){
                            callback.onLoaded(null);
                        }
                        return;
                    }
                    if (AppPreferences.getInstance().isDebugMode()) {
                        Log.d("###", "user stats : " + dataSnapshot.toString());
                    }
                    Account account = dataSnapshot.getValue(Account.class);

                    if (account != null) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("S", account);

                        AuthManager.getInstance().putModel(uid, account);
                        if(callback!=null){
                            callback.onLoaded(data);
                        }

                    } else {
                        if(callback!=null){
                            callback.onLoaded(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if(callback!=null){
                        callback.onLoaded(null);
                    }
                }
            });
        } else {
            Map<String, Object> data = new HashMap<>();
            data.put("S", account);
            if(callback!=null){
                callback.onLoaded(data);
            }
        }
    }

    /**
     * Stores the token and marks it unregistered, then posts it to the register service wrapped as
     * ResponsePayload (json plus its SHA-1). gcmIdRegistered becomes true only when the response
     * has status true, otherwise initializeApp retries on the next start. Without a uid the token
     * is stored but not sent.
     */
    private void registerFcmToken(final String token) {
        if (token != null && !token.isEmpty()) {

            AppPreferences.getInstance().setGcmIdRegistered(false);
            AppPreferences.getInstance().setFcmId(token);

            final String payload;
            final String uid = getUid();

            if (!TextUtils.isEmpty(uid)) {

                final JsonObject tokenObject = new JsonObject();

                // add header info
                final JsonObject headerObject = new JsonObject();
                headerObject.addProperty("call", "1");
                headerObject.addProperty("versionName", "9.20");
                tokenObject.add("header", headerObject);

                // token info

                final JsonObject tokenInfo = new JsonObject();
                tokenInfo.addProperty("token", token);
                tokenObject.add("data", tokenInfo);

                final JsonObject userInfo = new JsonObject();
                userInfo.addProperty("uid", uid);

                tokenObject.add("user", userInfo);

                final String json = new Gson().toJson(tokenObject);

                // msd is the SHA-1 hex of this exact json string, so the json must not change
                // after it is hashed.
                final String msd = LudoUtils.sha1Hex(json);

                final ResponsePayload requestPayload = new ResponsePayload();
                requestPayload.setJson(json);
                requestPayload.setMsd(msd);

                ApiClient client = new ApiClient();
                client.setResultCallback(new com.jaldarix.ludo.network.ResultCallback() {
                    @Override
                    public void onResult(final Object object) {
                        if (object != null) {
                            final JSONObject response = (JSONObject) object;
                            try {
                                boolean status = response.getBoolean("status");
                                if (status) {
                                    AppPreferences.getInstance().setGcmIdRegistered(true);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (AppPreferences.getInstance().isDebugMode()) {
                            Log.d("###", "failed to update fc token: " + message);
                        }
                    }
                });

                // The outer payload, containing the inner json string and its hash, is what gets
                // sent.
                payload = new Gson().toJson(requestPayload);
                client.requestWrapped("registerFcm", getString(R.string.fcmRegisterService), payload);
            }

        }
    }

    /**
     * Uses the same envelope as registerFcmToken with call 2: it tells the listed ids that this
     * user is online, with name and avatar. The response status is not acted on.
     */
    private void sendPresence(final String[] friends) {
        final PlayerProfile profile = AppPreferences.getInstance().getUserData();

        final String uid = getUid();
        if (profile != null && !TextUtils.isEmpty(uid)) {
            final JsonObject presenceObject = new JsonObject();

            // add header info
            final JsonObject headerObject = new JsonObject();
            headerObject.addProperty("call", "2");
            headerObject.addProperty("versionName", "9.20");
            presenceObject.add("header", headerObject);

            final JsonObject presence = new JsonObject();

            // add friend ids

            JsonArray array = new JsonArray();
            for (String friend : friends) {
                array.add(friend);
            }

            presence.add("fbFriends", array);
            presence.addProperty("userName", profile.getN());
            presence.addProperty("avtar", profile.getA());

            presenceObject.add("data", presence);

            final JsonObject userInfo = new JsonObject();
            userInfo.addProperty("uid", uid);

            presenceObject.add("user", userInfo);

            final String json = new Gson().toJson(presenceObject);

            final String msd = LudoUtils.sha1Hex(json);

            final ResponsePayload payload = new ResponsePayload();
            payload.setJson(json);
            payload.setMsd(msd);

            ApiClient client = new ApiClient();
            client.setResultCallback(new com.jaldarix.ludo.network.ResultCallback() {
                @Override
                public void onResult(final Object object) {
                    if (object != null) {
                        final JSONObject response = (JSONObject) object;
                        try {
                            boolean status = response.getBoolean("status");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(String message) {
                }
            });
            final String data = new Gson().toJson(payload);

            if (AppPreferences.getInstance().isDebugMode()) {
                Log.d("###", "sending presence: " + data);
            }

            client.requestWrapped("presenceFcm", getString(R.string.fcmPresenceService), data);
        }
    }

    /**
     * Sends call 6 when showQuickJoin is set and call 1 otherwise, with the room id, the fee as a
     * string and this user's name and avatar, to the listed friend ids.
     */
    public void sendRoomInvite(final String[] friends, final String roomId, final long fees, final boolean showQuickJoin) {
        final PlayerProfile profile = AppPreferences.getInstance().getUserData();

        final String uid = getUid();
        if (profile != null && !TextUtils.isEmpty(uid)) {
            final JsonObject invite = new JsonObject();

            // add header info
            final JsonObject headerObject = new JsonObject();

            if (showQuickJoin) {
                headerObject.addProperty("call", "6");
            } else {
                headerObject.addProperty("call", "1");
            }

            headerObject.addProperty("versionName", "9.20");
            invite.add("header", headerObject);

            final JsonObject inviteData = new JsonObject();

            // add friend ids

            JsonArray array = new JsonArray();
            for (String friend : friends) {
                array.add(friend);
            }

            inviteData.add("fbFriends", array);


            inviteData.addProperty("matchFee", String.valueOf(fees));
            inviteData.addProperty("userName", profile.getN());
            inviteData.addProperty("avtar", profile.getA());
            inviteData.addProperty("roomId", roomId);
            inviteData.addProperty("app_version", Integer.valueOf(920));

            invite.add("data", inviteData);

            final JsonObject userInfo = new JsonObject();
            userInfo.addProperty("uid", uid);

            invite.add("user", userInfo);

            final String json = new Gson().toJson(invite);

            final String msd = LudoUtils.sha1Hex(json);

            final ResponsePayload payload = new ResponsePayload();
            payload.setJson(json);
            payload.setMsd(msd);

            AnalyticsLogger.logInvite2();

            ApiClient client = new ApiClient();
            client.setResultCallback(new com.jaldarix.ludo.network.ResultCallback() {
                @Override
                public void onResult(final Object object) {
                    if (object != null) {
                        final JSONObject response = (JSONObject) object;
                        try {
                            boolean status = response.getBoolean("status");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(String message) {
                }
            });

            final String data = new Gson().toJson(payload);

            if (AppPreferences.getInstance().isDebugMode()) {
                Log.d("###", "sending room invite: " + data);
            }

            client.requestWrapped("inviteFcm", getString(R.string.fcmInviteService), data);
        }
    }

    /**
     * Returns the stored invite map itself, not a copy; it may be null.
     */
    public Map<String, Object> getUserDataMap() {
        return dailyBonusParams;
    }

    /**
     * Opens the player count chooser for roomId. Mode 1 first asks for login (outside state 5) and
     * for microphone permission; other modes go straight to resumeRoom. A fresh Player is passed
     * as the bet room.
     */
    public void startMatchmaking(final String roomId) {
        try {
            dismissMatchmaking();

            adController = new PlayerCountSelector(this, 3, isFeatureEnabled());

            adController.setListener(new PlayerCountSelector.PlayerCountListener() {
                @Override
                public void onPlay(int type, int players, boolean isBot, int mode, long fee) {
                    dismissMatchmaking();

                    if (mode == 1) {
                        Player player = new Player();
                        showAdBeforeJoin(roomId, player, players, mode, fee);
                    } else {
                        Player player = new Player();
                        resumeRoom(roomId, player, players, mode);
                    }
                }

                @Override
                public void onDismissed() {
                    dismissMatchmaking();
                    // Closing without playing calls showNoCoins on a home screen that is on top.
                    refreshHomeFragment();
                }
            });

            adController.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The chooser's activity reference is released before the chooser is dropped.
                    if (adController != null) {
                        adController.clearActivity();
                    }
                    dismissMatchmaking();
                }
            });
            adController.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Outside login state 5 the home screen's audio login dialog runs first, and nothing happens
     * if home is not on top. After login, a granted permission opens the room only if the balance
     * still covers the fee; a refusal, a skipped login and state 5 all open it without checking
     * the fee here.
     */
    private void showAdBeforeJoin(final String roomId, final Player player, final int numOfPlayers, final int mode, final long fee) {
        if (AuthManager.getInstance().getAuthState(getCurrentUser()) != 5) {

            notifyLoginRequired(new HomeFragment.AuthCallback() {
                @Override
                public void onLoggedIn() {
                    if (getBaseContext() != null) {
                        requestAudioPermission(new LifecycleCallback() {
                            @Override
                            public void onReady() {
                                if (getBaseContext() != null) {
                                    Account account = AppPreferences.getInstance().getUserStats();
                                    if (account != null && fee <= account.getC()) {
                                        resumeRoom(roomId, player, numOfPlayers, mode);
                                    }
                                }
                            }

                            @Override
                            public void onFailed() {
                                if (getBaseContext() != null) {
                                    resumeRoom(roomId, player, numOfPlayers, mode);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onSkipped() {
                    if (getBaseContext() != null) {
                        resumeRoom(roomId, player, numOfPlayers, mode);
                    }
                }
            });
        } else {
            requestAudioPermission(new LifecycleCallback() {
                @Override
                public void onReady() {
                    if (getBaseContext() != null) {
                        resumeRoom(roomId, player, numOfPlayers, mode);
                    }
                }

                @Override
                public void onFailed() {
                    if (getBaseContext() != null) {
                        resumeRoom(roomId, player, numOfPlayers, mode);
                    }
                }
            });
        }
    }

    private void dismissMatchmaking() {
        if (adController != null) {
            if (adController.isShowing()) {
                adController.dismiss();
            }
            adController = null;
        }
    }

    /**
     * Single-string callback type.
     */
    public interface StringResultCallback {
        void onResult(String value);
    }

    /**
     * Node names: S holds per-user stats, read as Account, and U per-user profiles, read as
     * PlayerProfile.
     */
    private static final String LOOKUP = "S";
    private static final String LOOKUP_USER = "U";

    /**
     * Clears the screens the same way as navigateToRoom, then opens the multiplayer screen in
     * challenge mode on lobby4 with the bet room as JSON. When join is true and a saved room id
     * exists, that room id is sent with challenge_action 1; otherwise challenge_action is 0 and no
     * roomId is sent.
     */
    private void openMultiPlayerRoom(String cPId, Player betRoom, int betRoomId, String lastRoomId, boolean join, int audioState) {
        if (getBaseContext() == null || isFinishing()) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        String tag = null;
        // Example: for the stack home, betRoomScreen, game the loop ends with tag betRoomScreen,
        // and popping it inclusively also removes game.
        for (int i = count - 1; i >= 0; i--) {
            String temp = fm.getBackStackEntryAt(i).getName();
            if (temp.equals("home") || temp.equals("splashScreen")) {
                //do not clean beyond the home or splash screen
                break;
            }
            tag = temp;
        }

        // Screen id passed to FragmentNavigator for the multiplayer screen.
        int source = 4;

        if (tag != null) {
            switch (tag) {
                case "game": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof GameFragment) {
                        GameFragment gameFragment = (GameFragment) fragment;
                        gameFragment.dismissDialogs();
                    }
                }
                break;
                case "home": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof HomeFragment) {
                        HomeFragment homeFragment = (HomeFragment) fragment;
                        homeFragment.dismissAllDialogs();
                    }
                }
                break;
                case "multiPlayerScreen": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof MultiPlayerFragment) {
                        MultiPlayerFragment multiPlayerFragment = (MultiPlayerFragment) fragment;
                        multiPlayerFragment.dismissAll();
                    }
                }
                break;
                case "challengeModeScreen": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof ChallengeFragment) {
                        ChallengeFragment challengeFragment = (ChallengeFragment) fragment;
                        challengeFragment.dismissDialogs();
                    }
                }
                break;
                case "teamupModeScreen": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof TeamUpRoomFragment) {
                        TeamUpRoomFragment teamUpRoomFragment = (TeamUpRoomFragment) fragment;
                        teamUpRoomFragment.dismissDialogs();
                    }
                }
                break;
                case "betRoomScreen": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof BetRoomFragment) {
                        BetRoomFragment betRoomFragment = (BetRoomFragment) fragment;
                        betRoomFragment.dismissDialogs();
                    }
                }
                break;
                case "gameOverScreen": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof GameOverFragment) {
                        GameOverFragment gameOverFragment = (GameOverFragment) fragment;
                        gameOverFragment.clearAllDialogs();
                    }
                }
                break;
            }
            if (getSoundController() != null) {
                getSoundController().dismissStatsDialog();
            }
            // The activity-level dialogs are closed too before the screens are popped.
            dismissAllDialogs();
            getSupportFragmentManager().popBackStack(tag, 1);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lobbyName", "lobby4");
            jsonObject.put("betRoom", new Gson().toJson(betRoom));
            jsonObject.put("betRoomId", betRoomId);
            jsonObject.put("challenge_mode", true);
            jsonObject.put("audio_state", audioState);
            if (join && lastRoomId != null && !lastRoomId.isEmpty()) {
                jsonObject.put("roomId", lastRoomId);
            }
            jsonObject.put("challenge_action", join ? 1 : 0);
            jsonObject.put("cPId", cPId);
            FragmentNavigator.getInstance().showScreen(this, source, true, "multiPlayerScreen", jsonObject.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Closes the invite, player count, saved room and optional update dialogs; the forced block
     * dialog is left open.
     */
    public void dismissAllDialogs() {
        dismissInviteDialog();
        dismissMatchmaking();
        dismissSavedRoomDialog();
        dismissUpdateDialog();
    }

    /**
     * Writes s only when the cached Account has o == 1 (set by updateOnlineStatus). On success,
     * when notification is set, the status is 1 and the broadcast cooldown has passed, friends are
     * told; the cached Account then takes the new s.
     */
    public void syncStatus(final int status, final boolean notification) {
        Account stats = AppPreferences.getInstance().getUserStats();
        String uid = getUid();
        DatabaseReference database = getDatabase();
        if (!TextUtils.isEmpty(uid) && database != null && stats != null && stats.getO() == 1) {
            final Map<String, Object> values = new HashMap<>();
            values.put("s", status);

            database.child(LOOKUP).
                    child(uid).
                    updateChildren(values, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete
                                (DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null &&
                                    getBaseContext() != null && !isFinishing()) {
                                if (notification && status == 1 && isCooldownOver()) {
                                    AppPreferences.getInstance().setLastOnlineBroadCast(Calendar.getInstance().getTimeInMillis());
                                    //fetch list of friends to notify them about I am online now
                                    loadFriendProfiles(status);
                                    // FriendManager's friend ids get a presence message directly,
                                    // while loadFriendProfiles resolves Facebook ids first.
                                    notifyFriends(status);
                                }
                                Account stats = AppPreferences.getInstance().getUserStats();
                                if (stats != null) {
                                    stats.setS(status);
                                    AppPreferences.getInstance().setUserStats(stats);
                                }
                            }
                        }
                    });
        }
    }


    /**
     * Sends one presence message to every friend id held by FriendManager.
     */
    private void notifyFriends(int status) {
        Set<String> ids = FriendManager.getInstance().getFriendIds();
        if (ids != null) {
            sendPresence(ids.toArray(new String[ids.size()]));
        }
    }

    /**
     * The cooldown is 36000 ms. Example: a broadcast 20 seconds after the last one is skipped, one
     * after 40 seconds goes out, and a stored time of 0 always allows it.
     */
    private boolean isCooldownOver() {
        long last = AppPreferences.getInstance().getLastOnlineBroadCast();
        return last <= 0L || Calendar.getInstance().getTimeInMillis() - last > 36000L;
    }

    /**
     * Resolves each Facebook friend id (fbf) to a uid and sends one presence message to the uids
     * found, once every lookup has answered. Answers are counted whether found or not. Example: 3
     * ids with 2 mappings send to 2 uids after the third answer.
     */
    private void loadFriendProfiles(int status) {
        AuthManager.getInstance().fetchFriends(new com.jaldarix.ludo.util.ResultCallback() {
            @Override
            public void onResult(Map<String, Object> data) {
                if (getBaseContext() != null && !isFinishing() && data != null) {
                    String[] ids = (String[]) data.get("fbf");
                    final int[] count = new int[]{0};
                    final List<String> uids = new ArrayList<>();
                    for (String id : ids) {
                        resolveUid(id, new FriendsCallback() {
                            @Override
                            public void onLoaded(Map<String, Object> data) {
                                if (data != null) {
                                    count[0] = count[0] + 1;
                                    String uid = (String) data.get("uId");
                                    if (uid != null && !uid.isEmpty()) {
                                        uids.add(uid);
                                    }
                                    if (count[0] == ids.length && getBaseContext() != null && !isFinishing() && !uids.isEmpty()) {
                                        sendPresence(uids.toArray(new String[uids.size()]));
                                    }
                                } else {
                                    count[0] = count[0] + 1;
                                    if (count[0] == ids.length && getBaseContext() != null && !isFinishing() && !uids.isEmpty()) {
                                        sendPresence(uids.toArray(new String[uids.size()]));
                                    }
                                }

                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * Sets the online flag o. Status 0 also sets s to 3 and status 1 sets s to 1; other values
     * leave s alone. The cache is updated before the write is confirmed, and syncStatus depends on
     * the cached o.
     */
    public void updateOnlineStatus(int status) {
        Account stats = AppPreferences.getInstance().getUserStats();
        String uid = getUid();
        DatabaseReference database = getDatabase();
        if (!TextUtils.isEmpty(uid) && database != null && stats != null) {
            Map<String, Object> values = new HashMap<>();
            values.put("o", status);
            if (status == 0) {
                values.put("s", 3);
            } else if (status == 1) {
                values.put("s", 1);
            }
            stats.setO(status);

            AppPreferences.getInstance().setUserStats(stats);

            database.child(LOOKUP).child(uid).updateChildren(values);
        }
    }

    /**
     * When a multiplayer screen is on top it is told it is back in the game instead of the status
     * being written, since that screen handles its own state.
     */
    private void goBackFromGame() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            String temp = fm.getBackStackEntryAt(count - 1).getName();
            if (temp.equals("multiPlayerScreen")) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(temp);
                if (fragment != null && fragment instanceof MultiPlayerFragment) {
                    MultiPlayerFragment multiPlayerFragment = (MultiPlayerFragment) fragment;
                    multiPlayerFragment.enterGameScreen();
                }
            } else {
                syncStatus(1, true);
            }

        } else {
            syncStatus(1, true);
        }
    }

    /**
     * The counterpart used from onStop: it writes away (s = 3) with a friend broadcast unless a
     * multiplayer screen is on top, which shows its menu overlay instead.
     */
    private void leaveGameRoom() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            String temp = fm.getBackStackEntryAt(count - 1).getName();
            if (temp.equals("multiPlayerScreen")) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(temp);
                if (fragment != null && fragment instanceof MultiPlayerFragment) {
                    MultiPlayerFragment multiPlayerFragment = (MultiPlayerFragment) fragment;
                    multiPlayerFragment.enterMenuOverlay();
                }
            } else {
                syncStatus(3, true);
            }

        } else {
            syncStatus(3, true);
        }
    }

    public void showAd() {
        // Clears every invite from the challenge list.
        if (adManager != null) {
            adManager.clearInvites();
        }
    }

    /**
     * Closes the loading dialog if one is held and forgets it.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * Runs a transaction on R/<savedRoom> in the matching database. A room with status below 2,
     * created by this user, with all four player seats empty is deleted; any other room with
     * status below 2 is written back unchanged. When the node ends up empty and the saved room has
     * not changed meanwhile, the saved room and fee are cleared, including when the room was
     * already gone.
     */
    public void clearSavedRoom() {
        DatabaseReference databaseReference = getDatabaseReference();
        if (databaseReference != null) {
            String roomId = AppPreferences.getInstance().getSavedRoom();
            if (roomId != null && !roomId.isEmpty()) {
                final String finalRoomId = roomId;
                databaseReference.child("R").
                        child(roomId).
                        runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData p1) {
                                Details room = p1.getValue(Details.class);
                                // The handler may first see null from the local cache before the
                                // server value arrives; Firebase then runs it again with the real
                                // data.
                                if (room != null && room.getS() < 2) {
                                    // Example: creator equals this uid, s = 1 and no seats taken,
                                    // so the room is set to null and deleted.
                                    if (isSameUser(room) && room.getP1() == null && room.getP2() == null && room.getP3() == null && room.getP4() == null) {
                                        room = null;
                                    }
                                    p1.setValue(room);
                                }
                                return Transaction.success(p1);
                            }

                            @Override
                            public void onComplete(DatabaseError p1, boolean p2, DataSnapshot p3) {
                                if (getBaseContext() != null
                                        && p1 == null && p3 != null) {
                                    if (p3.getValue() == null && finalRoomId.equals(AppPreferences.getInstance().getSavedRoom())) {
                                        AppPreferences.getInstance().setSavedRoom(null);
                                        AppPreferences.getInstance().setSavedRoomFee(-1L);
                                    }
                                }
                            }
                        });
            }
        }

    }

    private boolean isSameUser(Details room) {
        // Compares the room's creator field c with the current uid.
        return room != null && room.getC().equals(getUid());
    }

    /**
     * Arguments arrive positionally from startMatchmaking: the room id as cPId, the player count
     * as betRoomId and the mode as audioState. A saved room takes priority and is offered for
     * reuse; without one, a betRoomId of -1 or lower opens nothing.
     */
    private void resumeRoom(String cPId, Player betRoom, int betRoomId, int audioState) {
        String savedRoom = AppPreferences.getInstance().getSavedRoom();
        long fee = AppPreferences.getInstance().getSavedRoomFee();
        if (savedRoom != null && !savedRoom.isEmpty()) {
            showSavedRoomDialog(cPId, savedRoom, fee, betRoomId, betRoom, audioState);
        } else if (betRoomId > -1) {
            openMultiPlayerRoom(cPId, betRoom, betRoomId, null, false, audioState);
        }

    }

    /**
     * Reuse rejoins savedRoomId, Create New opens a fresh room with the same settings, and close
     * only dismisses. The fee line uses compact number formatting with the spaces removed, or N/A
     * when the fee is 0 or less; a cleared fee is stored as -1.
     */
    private void showSavedRoomDialog(String cPId, String savedRoomId, long fee, int betRoomId, Player betRoom, int audioState) {
        try {
            dismissSavedRoomDialog();

            roomDialogAlt = new ExitDialog(this, 1);
            roomDialogAlt.setTitle(getString(R.string.savedRoomTitle));
            String entryBoot = fee > 0L ? String.format(Locale.ENGLISH, "Entry fee : %1s coins", LudoUtils.formatCompactNumber(fee, 10000L).replace(" ", "")) : "Entry fee N/A";
            Spanned spanned = Html.fromHtml(getString(R.string.savedRoomMsg1) + "<br><font color='#f9c61d'>" + String.format("Room id : %1s", savedRoomId) +
                    "<br>" +
                    entryBoot + "</font><br><br>" +
                    getString(R.string.savedRoomMsg2)
            );
            roomDialogAlt.setMessage(spanned);
            roomDialogAlt.setYesText(getString(R.string.reuse));
            roomDialogAlt.setYesBackground(ContextCompat.getDrawable(this, R.drawable.green_button_bg));
            roomDialogAlt.setNoText(getString(R.string.createNew));
            roomDialogAlt.setYesAnimation(AnimationUtils.loadAnimation(this, R.anim.button_emphasis));
            roomDialogAlt.setNoBackground(ContextCompat.getDrawable(this, R.drawable.red_button_bg));
            roomDialogAlt.setCloseVisible(true);
            roomDialogAlt.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    if (getBaseContext() != null) {
                        dismissSavedRoomDialog();
                        openMultiPlayerRoom(cPId, betRoom, betRoomId, savedRoomId, true, audioState);
                    }
                }

                @Override
                public void onNo() {
                    if (getBaseContext() != null) {
                        dismissSavedRoomDialog();
                        openMultiPlayerRoom(cPId, betRoom, betRoomId, null, false, audioState);
                    }
                }

                public void onClose() {
                    if (getBaseContext() != null) {
                        dismissSavedRoomDialog();
                    }
                }
            });
            roomDialogAlt.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface p1) {
                    try {
                        dismissSavedRoomDialog();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            roomDialogAlt.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void dismissSavedRoomDialog() {
        if (roomDialogAlt != null) {
            if (roomDialogAlt.isShowing()) {
                roomDialogAlt.dismiss();
            }
            roomDialogAlt = null;
        }
    }


    /**
     * Writes v only when it differs from the cached Account's version, and updates the cache after
     * the server confirms; without a cached Account nothing happens.
     */
    private void syncAppVersion() {
        String uid = getUid();
        if (!TextUtils.isEmpty(uid)) {
            final String appVersion = LudoUtils.getAppVersion(this);
            DatabaseReference database = getDatabase();
            if (appVersion != null && !appVersion.isEmpty() && database != null) {
                Map<String, Object> values = new HashMap<>();
                values.put("v", appVersion);
                Account stats = AppPreferences.getInstance().getUserStats();
                if (stats != null) {
                    if (!appVersion.equals(stats.getV())) {
                        database.child(LOOKUP).child(uid).updateChildren(values, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete
                                    (DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    //successfully set
                                    Account stats = AppPreferences.getInstance().getUserStats();
                                    stats.setV(appVersion);
                                    AppPreferences.getInstance().setUserStats(stats);

                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * In login state 5 with no stored Facebook id, writes U/<uid>/fbId and stores the id after
     * success, so later calls skip the write.
     */
    private void syncFacebookId() {
        String uid = getUid();
        if (!TextUtils.isEmpty(uid)) {
            if (AuthManager.getInstance().getAuthState(getCurrentUser()) == 5
                    && AppPreferences.getInstance().getStoredFbId() == null) {
                final String fbId = AccessToken.getCurrentAccessToken().getUserId();
                if (fbId != null && !fbId.isEmpty()) {
                    Map<String, Object> values = new HashMap<>();
                    values.put("fbId", fbId);
                    DatabaseReference database = getDatabase();
                    if (database != null) {
                        database.child(LOOKUP_USER).child(uid).updateChildren(values, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete
                                    (DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    //successfully set
                                    AppPreferences.getInstance().setStoredFbId(fbId);

                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * 8888 is the request code requestAudioPermission uses for RECORD_AUDIO; a 3456 result is
     * reported to locationCallback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3456: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (locationCallback != null) {
                        locationCallback.onMessage(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                } else {
                    if (locationCallback != null) {
                        locationCallback.onDone();
                    }
                }

            }
            // the location result also falls through to the microphone handling
            case 8888: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (micPermissionCallback != null) {
                        micPermissionCallback.onReady();
                    }
                } else {
                    // From API 23, a refusal right after a direct request, with no rationale
                    // offered any more, shows a shortcut to the app settings; onStart reports the
                    // outcome later through openedSettings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) && hasResumed) {

                            new AlertDialog.Builder(this).
                                    setCancelable(false).
                                    setMessage("For audio chat we need Record Audio Permission. Please enable from settings").
                                    setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface p1, int p2) {
                                            try {
                                                p1.dismiss();
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                intent.setData(uri);
                                                startActivity(intent);
                                                // Set after startActivity, so onStart, which runs on
                                                // return, checks the permission again.
                                                openedSettings = true;
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface p1, int p2) {
                                    try {
                                        p1.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    if (micPermissionCallback != null) {
                                        micPermissionCallback.onFailed();
                                    }
                                }
                            }).
                                    show();

                            // The shortcut is offered once per direct request.
                            hasResumed = false;
                        } else {
                            if (micPermissionCallback != null) {
                                micPermissionCallback.onFailed();
                            }
                        }
                    } else if (micPermissionCallback != null) {
                        micPermissionCallback.onFailed();
                    }
                }
            }
        }
    }

    /**
     * Acts only when the voice_chat server value is "1". Already granted calls onReady; if a
     * rationale is needed, the Allow/No dialog comes first; otherwise the system prompt appears
     * directly. With voice chat off the callback gets onFailed.
     */
    public void requestAudioPermission(LifecycleCallback callback) {
        try {
            String chatServer = VoiceChatPrefs.getVoiceChatServer();
            if (chatServer != null && chatServer.equals("1")) {
                if (ContextCompat.checkSelfPermission
                        (this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Stored so that onRequestPermissionsResult and onStart can report to the same
                    // callback.
                    micPermissionCallback = callback;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.RECORD_AUDIO)
                    ) {
                        showPermissionDialog
                                (getString(R.string.recordAudioPermissionMsg),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface p1, int p2) {
                                                ActivityCompat.requestPermissions(BaseLudoActivity.this,
                                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                                        8888);
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface p1, int p2) {
                                                if (callback != null) {
                                                    callback.onFailed();
                                                }
                                            }
                                        });

                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                8888);
                        // Marks that a direct request was made, which lets the result handler
                        // offer the settings shortcut.
                        hasResumed = true;

                    }
                } else {
                    if (callback != null) {
                        callback.onReady();
                    }
                }
            } else {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener yesClickListener,
                                      DialogInterface.OnClickListener noClickListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(getString(R.string.allow), yesClickListener).
                setNegativeButton(getString(R.string.no), noClickListener).create().show();
    }

    /**
     * Writes e under S/<uid>. The server write happens even when no Account is cached; the cache
     * is updated only when one exists.
     */
    public void updateRoomEnabled(final int status) {
        String uid = getUid();
        DatabaseReference database = getDatabase();
        if (!TextUtils.isEmpty(uid) && database != null) {
            Account account = AppPreferences.getInstance().getUserStats();
            if (account != null) {
                account.setE(status);
                AppPreferences.getInstance().setUserStats(account);
            }
            database.child(LOOKUP).child(uid).child("e").setValue(Integer.valueOf(status));
        }
    }

    /**
     * Writes BL/<uid>/<id> only when the requested state differs from the local list: adding an id
     * not listed yet, or removing one that is listed. On success the comma list is updated and the
     * id is removed from the pending mute changes; when nothing needs writing, the pending entry
     * is removed at once.
     */
    public void setBlacklisted(final String id, final boolean state) {
        try {
            boolean canStore = !LudoUtils.isInSavedList(id);
            if (state == canStore) {
                DatabaseReference database = getDatabase();
                final String uId = getUid();
                if (database != null && !TextUtils.isEmpty(uId)) {
                    database.child("BL").child(uId).child(id).setValue(Boolean.valueOf(state)).
                            addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        if (LudoApp.getAppContext() != null) {
                                            StringBuilder builder = new StringBuilder();
                                            String saved = AppPreferences.getInstance().getBlackListed();
                                            if (saved != null) {
                                                builder.append(saved);
                                            }
                                            if (state) {
                                                if (builder.length() == 0) {
                                                    builder.append(id);
                                                } else {
                                                    builder.append(",");
                                                    builder.append(id);
                                                }
                                            } else {
                                                // Example: with "a,b,c" saved, removing b rebuilds
                                                // "a,c"; removing the only id leaves the builder
                                                // null, so null is stored.
                                                String[] temp = builder.toString().split(",");
                                                builder = null;
                                                for (String t : temp) {
                                                    if (!t.equals(id)) {
                                                        if (builder == null) {
                                                            builder = new StringBuilder(t);
                                                        } else {
                                                            builder.append(",");
                                                            builder.append(t);
                                                        }
                                                    }
                                                }
                                            }
                                            if (LudoApp.getAppContext() != null) {
                                                AppPreferences.getInstance().setBlackListed
                                                        (builder != null && builder.length() > 0 ?
                                                                builder.toString() : null);
                                                String saved_temp = AppPreferences.getInstance().getMuteTobeChanged();
                                                Type ref = new TypeToken<Map<String, Boolean>>() {
                                                }.getType();
                                                Map<String, Boolean> list = new HashMap<>();
                                                if (saved_temp != null) {
                                                    list.putAll(new Gson().fromJson(saved_temp, ref));
                                                }
                                                list.remove(id);
                                                AppPreferences.getInstance().setMuteTobeChanged(new Gson().toJson(list));
                                            }
                                        }
                                    }
                                }
                            });

                }
            } else {

                String saved_temp = AppPreferences.getInstance().getMuteTobeChanged();
                Type ref = new TypeToken<Map<String, Boolean>>() {
                }.getType();
                Map<String, Boolean> list = new HashMap<>();
                if (saved_temp != null) {
                    list.putAll(new Gson().fromJson(saved_temp, ref));
                }
                list.remove(id);
                AppPreferences.getInstance().setMuteTobeChanged(new Gson().toJson(list));
            }

        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        }
    }

    private static final String LOG_TAG = "###";
    private static final String FRAG_HOME = "home";
    private static final String FRAG_GAME = "game";
    private static final String FRAG_MP = "multiPlayerScreen";
    private static final String FRAG_GAME_OVER = "gameOverScreen";
    private static final String FRAG_SPLASH = "splashScreen";
    private int requestState;
    private boolean stateFlag;

    /**
     * Rebuilds the local blocked list from BL/<uid>, keeping only ids whose value is true, and
     * clears the fetch flag. A missing or empty node leaves both the list and the flag unchanged.
     */
    private void loadBlockedList() {
        String userId = getUid();
        DatabaseReference databaseReference = getDatabase();
        if (userId != null && !userId.isEmpty() && databaseReference != null) {
            databaseReference.child("BL").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        HashMap<String, Boolean> users = (HashMap) dataSnapshot.getValue();
                        if (users != null && !users.isEmpty()) {
                            Set<String> otherList = users.keySet();
                            StringBuilder idList = new StringBuilder();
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
     * Account.f holds a server-time instant until which chat is blocked. If it is still in the
     * future a toast shows the time left; if it has passed but is set, unblockChat clears it.
     * Example: f five minutes ahead shows about five minutes left, while an f in the past above 0
     * triggers the unblock.
     */
    public void checkChatBlock() {
        // The local clock is corrected by ServerTimeSync so that it can be compared with the
        // server-set time.
        long currentTime = ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
        Account account = AppPreferences.getInstance().getUserStats();

        if (account != null) {

            if (currentTime < account.getF()) {
                ToastManager.getInstance().showMessage(getString(R.string.chatBlockedMessage, LudoUtils.getTimeLeft(currentTime, account.getF())),false);
            } else if (account.getF() > 0) {
                unblockChat();
            }
        }
    }

    /**
     * Null values in updateChildren delete f and g on the server. On success the cache gets f = 0,
     * so checkChatBlock stops calling this method.
     */
    public void unblockChat() {
        String currentUserId = getUid();
        DatabaseReference databaseReference = getDatabase();

        if (databaseReference != null && currentUserId != null && !currentUserId.isEmpty()) {

            Map<String, Object> unblockData = new HashMap<>();
            unblockData.put("f", null);
            unblockData.put("g", null);
            databaseReference.child("S").child(currentUserId).updateChildren(unblockData, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    Log.d(LOG_TAG, "now unblocking to chat: " + databaseError);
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
     * Uploads l, xp and CM when local changes are flagged, and clears the flag only after the
     * server confirms, so a failed write is retried on the next call.
     */
    private void syncUserStats() {
        if (AppPreferences.getInstance().isStatsUpdateAvailable()) {
            Account account = AppPreferences.getInstance().getUserStats();
            String currentUserId = getUid();
            if (account != null && !TextUtils.isEmpty(currentUserId)) {
                DatabaseReference databaseReference = getDatabase();
                if (databaseReference == null) {
                    return;
                }
                Map<String, Object> unblockData = new HashMap<>();
                unblockData.put("l", account.getL());
                unblockData.put("xp", account.getXp());
                unblockData.put("CM", account.getCM());
                databaseReference.child("S").child(currentUserId).updateChildren(unblockData, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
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
     * Replays each pending mute change, stored as a JSON map from id to desired state. It loops
     * over a copy, so setBlacklisted can rewrite the stored map without disturbing the loop.
     */
    public void restoreSettings() {
        try {
            String muteListTobeChanged = AppPreferences.getInstance().getMuteTobeChanged();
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
            e.printStackTrace();
        }
    }

    /**
     * Shown until the user confirms or opens the terms, and both mark the new features as learned.
     * showWhatsNew is cleared once the dialog is shown.
     */
    public void showWhatsNewDialog() {
        try {
            AppPreferences.getInstance().isUserLearnedNewFeatures();
            if (!AppPreferences.getInstance().isUserLearnedNewFeatures() && getBaseContext() != null) {
                try {
                    dismissWhatsNewDialog();
                    whatsNewDialog = new WhatsNewDialog(this, 1);
                    whatsNewDialog.setListener(new WhatsNewDialog.WhatsNewListener() {
                        @Override
                        public void onConfirmClicked() {
                            if (getBaseContext() != null) {
                                AppPreferences.getInstance().setUserLearnedNewFeatures(true);
                                dismissWhatsNewDialog();
                            }
                        }

                        @Override
                        public void onTermsClicked() {
                            if (getBaseContext() != null) {
                                AppPreferences.getInstance().setUserLearnedNewFeatures(true);
                                dismissWhatsNewDialog();
                            }
                        }
                    });
                    whatsNewDialog.show();
                    showWhatsNew = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissWhatsNewDialog() {
        if (whatsNewDialog != null) {
            if (whatsNewDialog.isShowing()) {
                whatsNewDialog.dismiss();
            }
            whatsNewDialog = null;
        }
    }

    public void showTerms() {
        // Opens the terms URL from resources.
        LudoUtils.openUrl(this, getString(R.string.ludoTerms));
    }

    public int getNetworkState() {
        return networkState;
    }

    public boolean isAppBlocked() {
        return appBlocked;
    }

    public void setReady(boolean b) {
        // Sets the same flag that isAppBlocked returns.
        this.appBlocked = b;
    }

    /**
     * Returns the matching database instance opened in onCreate; clearSavedRoom uses it.
     */
    public DatabaseReference getDatabaseReference() {
        return databaseReference;
    }

    /**
     * Personalized and non-personalized statuses are stored by their ordinal, an unknown status
     * shows the consent form, and a failure is only logged.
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
                    default:
                        showConsentForm();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.d(LOG_TAG, "ads consent Error: " + errorDescription);
            }
        });
    }

    public void showConsentForm() {
        // Checks if a user is in the European Economic Area (EEA)
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
            // The form loads asynchronously and is shown from onConsentFormLoaded; a malformed
            // privacy URL skips the form.
            URL privacyUrl = null;
            try {
                privacyUrl = new URL(getString(R.string.ludoPrivacyPolicy));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (privacyUrl != null) {

                consentForm = new ConsentForm.Builder(this, privacyUrl)
                        .withListener(new ConsentFormListener() {
                            @Override
                            public void onConsentFormLoaded() {
                                // Consent form loaded successfully.
                                try {
                                    consentForm.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onConsentFormOpened() {
                                // Consent form was displayed.
                            }

                            @Override
                            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                // onSettingsChanged runs for every closing status. An unknown
                                // status leaves the stored value untouched.
                                switch (consentStatus) {
                                    case PERSONALIZED:
                                        AppPreferences.getInstance().setNpaActive(consentStatus.ordinal());
                                        onSettingsChanged();
                                        break;
                                    case NON_PERSONALIZED:
                                        AppPreferences.getInstance().setNpaActive(consentStatus.ordinal());
                                        onSettingsChanged();
                                        break;
                                    case UNKNOWN:
                                    default:
                                        onSettingsChanged();
                                }

                            }

                            // A load or display error does not call onSettingsChanged.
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
     * Returns false on splash, and on home unless banner ads are set to show everywhere; true
     * otherwise, including for an empty stack.
     */
    public boolean isBackAllowed() {
        FragmentManager fMan = getSupportFragmentManager();
        boolean isBackAllowed = true;
        if (fMan != null && fMan.getBackStackEntryCount() > 0) {
            String tag = fMan.getBackStackEntryAt(fMan.getBackStackEntryCount() - 1).getName();
            if (tag.equals(FRAG_SPLASH) || (tag.equals(FRAG_HOME) && !AppPreferences.getInstance().isShowBannerAdsEverywhere())) {
                isBackAllowed = false;
            }
        }
        return isBackAllowed;
    }

    /**
     * Refreshes the daily bonus only on a home screen that is on top.
     */
    private void refreshHomeDailyBonus() {
        FragmentManager fMan = getSupportFragmentManager();
        if (fMan.getBackStackEntryCount() > 0) {
            String tag = fMan.getBackStackEntryAt(fMan.getBackStackEntryCount() - 1).getName();
            switch (tag) {
                case FRAG_HOME:
                    Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
                    if (f != null && f instanceof HomeFragment) {
                        HomeFragment home = (HomeFragment) f;
                        home.refreshDailyBonus();
                    }
                    break;
            }
        }
    }

    /**
     * Runs only in login states 4 and 5 with a cached Account whose u is -1. The answer uses
     * request code 3, which handleResponseCode has no case for, so only a failure causes a toast.
     */
    private void requestFirstGems() {
        int loginState = AuthManager.getInstance().getAuthState(getCurrentUser());
        if (getDatabase() != null && (loginState == 5 || loginState == 4)) {
            Account account = AppPreferences.getInstance().getUserStats();
            if (account != null && account.getU() == -1) {
                Map<String, Object> data = new HashMap<>();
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

    /**
     * Calls the named HTTPS callable with data and maps the result to its data map. Requires
     * cloudFunctions from onCreate.
     */
    private Task<Map<String, Object>> callCloudFunction(String functionName, Map<String, Object> data) {
        // Call the function and return result
        return cloudFunctions.getHttpsCallable(functionName)
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Map<String, Object>>() {
                    @Override
                    public Map<String, Object> then(Task<HttpsCallableResult> task) {
                        // This continuation runs on either success or failure; if the task
                        // has failed, reading its result throws and the failure is
                        // reported in handleFunctionResult.
                        Map<String, Object> result = (Map<String, Object>) task.getResult().getData();
                        return result;
                    }
                });
    }

    /**
     * Reports an undo with its attempt count; the answer uses request code 4.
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
     * After the u value changes: home refreshes xp and coins, multiplayer runs resumeGame, game
     * refreshes its top bar and game over refreshes its views.
     */
    private void refreshCurrentFragment2() {
        FragmentManager fMan = getSupportFragmentManager();
        if (fMan.getBackStackEntryCount() > 0) {
            String tag = fMan.getBackStackEntryAt(fMan.getBackStackEntryCount() - 1).getName();
            switch (tag) {
                case FRAG_HOME:
                    Fragment f2 = getSupportFragmentManager().findFragmentByTag(tag);
                    if (f2 != null && f2 instanceof HomeFragment) {
                        HomeFragment home = (HomeFragment) f2;
                        home.refreshXpAndCoins();
                    }
                    break;
                case FRAG_MP:
                    Fragment f3 = getSupportFragmentManager().findFragmentByTag(tag);
                    if (f3 != null && f3 instanceof MultiPlayerFragment) {
                        MultiPlayerFragment mp = (MultiPlayerFragment) f3;
                        mp.resumeGame();
                    }
                    break;

                case FRAG_GAME:
                    Fragment f4 = getSupportFragmentManager().findFragmentByTag(tag);
                    if (f4 != null && f4 instanceof GameFragment) {
                        GameFragment game = (GameFragment) f4;
                        game.refreshTopBar();
                    }
                    break;
                case FRAG_GAME_OVER:
                    Fragment f5 = getSupportFragmentManager().findFragmentByTag(tag);
                    if (f5 != null && f5 instanceof GameOverFragment) {
                        GameOverFragment go = (GameOverFragment) f5;
                        go.refreshViews();
                    }
                    break;
            }
        }
    }

    /**
     * Failures are split into Functions errors, network errors and other errors. Successes need s
     * == true and then pass m, the response code, on. Request codes used here: 1 daily bonus, 2
     * rewarded ad, 3 first gems, 4 undo, 5 game constants, 6 gift, 8 league claim, 9 gem ad, 10
     * reward video, 11 dialog, 12 double reward, 13 referral.
     */
    private void handleFunctionResult(Task<Map<String, Object>> task, int requestCode) {
        if (!task.isSuccessful()) {
            Exception e = task.getException();

            Log.d(LOG_TAG, "addMessage:onFailure :" + e);
            DebugLog.log(LOG_TAG, "addMessage:onFailure :" + e);
            if (e instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                FirebaseFunctionsException.Code code = ffe.getCode();
                Object details = ffe.getDetails();
                DebugLog.log(LOG_TAG, "addMessage:onFailure code " + code);
                DebugLog.log(LOG_TAG, "addMessage:onFailure details " + details);

                handleFunctionsError(ffe, code, requestCode);
            } else if (e instanceof FirebaseNetworkException) {
                handleNetworkError((FirebaseNetworkException) e, requestCode);
            } else {
                handleNetworkError(null, requestCode);
            }

            // A failed game constants fetch is also tracked.
            if (requestCode == 5) {
                Tracker2.logFetchGcFailure();
            }


        } else {
            // Result of the Cloud Function call

            Map<String, Object> result = task.getResult();
            Log.d(LOG_TAG, "addMessage result " + result);
            DebugLog.log(LOG_TAG, "addMessage result " + result);
            // A result without the s key throws on the cast; s false is handled like a network
            // error with no exception.
            if (result != null && (boolean) result.get("s")) {
                handleResponseCode((Integer) result.get("m"), requestCode, result);
            } else {
                handleNetworkError(null, requestCode);
            }
        }
    }

    // status is the server's response code, requestCode tells which call it answers
    private void handleResponseCode(Integer status, int requestCode, Map<String, Object> additionalData) {
        // 201 leads to the claimed or limit messages, 200 is handled per request, and 202 updates
        // the bonus wait dialog; for request 7 any other code counts as a failure.
        if (status == 201) {
            if (requestCode == 1) {
                AppPreferences.getInstance().setLastBonusDate(LudoUtils.formatDate(Calendar.getInstance().getTimeInMillis()));
                ToastManager.getInstance().showMessage(getString(R.string.dailyBonusClaimedMsg), false);
                FragmentManager fMan = getSupportFragmentManager();
                if (fMan.getBackStackEntryCount() > 0) {
                    String tag = fMan.getBackStackEntryAt(fMan.getBackStackEntryCount() - 1).getName();
                    switch (tag) {
                        case FRAG_HOME:
                            Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
                            if (f != null && f instanceof HomeFragment) {
                                HomeFragment home = (HomeFragment) f;
                                home.refreshDailyBonus();
                            }
                            break;
                    }
                }
            } else if (requestCode == 2) {
                // Stores today's date with the suffix #10 under ad_seen_count.
                AppPreferences.getInstance().putString("ad_seen_count", LudoUtils.getCurrentDate() + "#10");
                ToastManager.getInstance().showMessage(getString(R.string.adSeenLimitMsg), false);
            } else if (requestCode == 7) {

                if (permissionHelper != null) {
                    permissionHelper.onItemSelected(0, null);
                }

            } else if (requestCode == 8) {
                // Code 201 for a league claim also marks the week being claimed as claimed.
                AppPreferences.getInstance().setCanClaimLeagueData(false);
                AppPreferences.getInstance().setClaimedRewardLeague(AppPreferences.getInstance().getClaimingWeekId());
                ToastManager.getInstance().showMessage(getString(R.string.alreadyClaimed), false);
            } else if (requestCode == 9) {
                AppPreferences.getInstance().setGemAdCount(LudoUtils.getCurrentDate() + "#10");
                ToastManager.getInstance().showMessage(getString(R.string.adSeenLimitMsg), false);
            } else if (requestCode == 10) {
                showClaimResult(201);
            }

        } else if (status == 200) {
            if (requestCode == 1) {
                AppPreferences.getInstance().setLastBonusDate(LudoUtils.formatDate(Calendar.getInstance().getTimeInMillis()));
                FragmentManager fMan = getSupportFragmentManager();
                if (fMan.getBackStackEntryCount() > 0) {
                    String tag = fMan.getBackStackEntryAt(fMan.getBackStackEntryCount() - 1).getName();
                    switch (tag) {
                        case FRAG_HOME:
                            Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
                            if (f != null && f instanceof HomeFragment) {
                                HomeFragment home = (HomeFragment) f;
                                home.refreshDailyBonus();
                            }
                            break;
                    }
                }

                if (bonusManager != null) {
                    bonusManager.resetWaitDialog();
                }

            } else if (requestCode == 5) {
                Gson gson = new Gson();
                String content = gson.toJson(additionalData);

                // Game constants: mA is the maximum number of undos and uC the undo costs, stored
                // as a comma list. Example: [10, 20, 40] becomes "10,20,40".
                AppPreferences.getInstance().setMaxUndo(((Integer) additionalData.get("mA")).intValue());

                List<Integer> costList = (List<Integer>) additionalData.get("uC");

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

                AppPreferences.getInstance().setGameConstFetched(true);

                List<CostItem> costing = new ArrayList<>();
                try {
                    Map<String, Object> g = (Map) additionalData.get("g");
                    if (g != null) {
                        Set<String> giftKeys = g.keySet();
                        for (String key : giftKeys) {
                            // Only keys that LudoUtils accepts as colour ids become gift items; a
                            // bad cost stops the loop, but the items already built are kept.
                            if (LudoUtils.isValidColorId(key)) {
                                CostItem item = new CostItem();
                                item.setId(key);
                                item.setCost(((Integer) g.get(key)).intValue());
                                costing.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (costing.size() > 0) {
                    AppPreferences.getInstance().setGiftData(new Gson().toJson(costing));
                }


                List<BollyDialog> dialogs = new ArrayList<>();

                try {
                    Map<String, Object> bd = (Map) additionalData.get("bd");
                    if (bd != null) {
                        Set<String> keys = bd.keySet();
                        for (String key : keys) {
                            // Backdrop costs follow the same pattern, filtered with isBackdropId.
                            if (LudoUtils.isBackdropId(key)) {
                                BollyDialog item = new BollyDialog();
                                item.setId(key);
                                item.setCost(((Integer) bd.get(key)).intValue());
                                dialogs.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (dialogs.size() > 0) {
                    AppPreferences.getInstance().setBollywoodDialogsData(new Gson().toJson(dialogs));
                }


                List<Integer> gifts = (List<Integer>) additionalData.get("l");
                if (gifts != null && gifts.size() > 0) {
                    AppPreferences.getInstance().setLeagueRewardData(new Gson().toJson(gifts));
                }

                try {
                    // League settings are read in order; a missing value stops the remaining ones
                    // through the catch.
                    AppPreferences.getInstance().setMaxLeagueRewardRank((Integer) additionalData.get("lc"));
                    AppPreferences.getInstance().setLeagueStatus((Integer) additionalData.get("lS"));
                    AppPreferences.getInstance().setRequiredLeagueLevel((Integer) additionalData.get("rLl"));
                    onLeagueValueChanged((Integer) additionalData.get("li"));
                    AppPreferences.getInstance().setLeagueBadgeRank((Integer) additionalData.get("lb"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                List<RewardItem2> rewards = new ArrayList<>();
                try {
                    Map<String, Object> rew = (Map) additionalData.get("r");
                    if (rew != null) {
                        Set<String> keys = rew.keySet();
                        for (String key : keys) {
                            String data = (String) rew.get(key);
                            if (data != null) {
                                // Each r entry is "amount~type~imageId" under a key rN. Example:
                                // r3 = "500~c~2" gives id 3, reward 500, COIN and image 2, and any
                                // type other than c is GEM. Entries with fewer than three parts
                                // are skipped, and one bad number stops the rest through the
                                // catch.
                                String[] rawData = data.split("~");
                                if (rawData != null && rawData.length > 2) {
                                    RewardItem2 item = new RewardItem2();
                                    item.setId(Integer.parseInt(key.replace("r", "").trim()));
                                    item.setReward(Long.parseLong(rawData[0].trim()));
                                    item.setType("c".equalsIgnoreCase(rawData[1].trim()) ? RewardItem2.RewardType.COIN : RewardItem2.RewardType.GEM);
                                    item.setImageId(Integer.parseInt(rawData[2].trim()));
                                    rewards.add(item);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (rewards.size() > 0) {
                    AppPreferences.getInstance().setVideoRewards(new Gson().toJson(rewards));
                }

                // The constants are marked as fetched so they are not requested again.
                AppPreferences.getInstance().setFetchGameConsts(false);

            } else if (requestCode == 7) {
                if (permissionHelper != null) {

                    String url = (String) additionalData.get("ps");
                    // The ps field is a JSON string parsed into a SavedGame and handed to the
                    // listener with 1.
                    SavedGame game = (new Gson()).fromJson(url, SavedGame.class);
                    permissionHelper.onItemSelected(1, game);
                }
            } else if (requestCode == 8) {
                AppPreferences.getInstance().setCanClaimLeagueData(false);
                AppPreferences.getInstance().setClaimedRewardLeague(AppPreferences.getInstance().getClaimingWeekId());


                ToastManager.getInstance().showMessage(getString(R.string.claimSuccess), false);

            } else if (requestCode == 10) {
                showClaimResult(200);
            } else if (requestCode == 12) {
                ToastManager.getInstance().showMessage(getString(R.string.claimSuccess), false);
            } else if (requestCode == 13) {
                Integer gift = (Integer) additionalData.get("ic");
                Integer id = (Integer) additionalData.get("c");
                // The referral answer shows the ic coin count in the coins received dialog.
                showCoinsReceivedDialog(gift.intValue(), null);
            }

        } else if (status == 202) {
            if (requestCode == 1 && bonusManager != null) {
                // c is the progress value for the daily bonus wait dialog.
                int resumeCount = ((Integer) additionalData.get("c")).intValue();
                bonusManager.setWaitDialogProgress(resumeCount);
            }
        } else if (requestCode == 7 && permissionHelper != null) {
            // For request 7, any other response code is reported as failure with 0.
            permissionHelper.onItemSelected(0, null);
        }

    }

    /**
     * Request 7 reports failure to its listener without a toast. Every other request shows the
     * exception message or the try-again text, and request 10 also tells the reward screen with
     * -1.
     */
    private void handleNetworkError(FirebaseNetworkException exception, int splashStatus) {
        switch (splashStatus) {
            case 7:
                if (permissionHelper != null) permissionHelper.onItemSelected(0, null);
                break;
            default:
                if (exception != null && exception.getMessage() != null)
                    ToastManager.getInstance().showMessage(exception.getMessage(), false);
                else
                    ToastManager.getInstance().showMessage(getString(R.string.tryAgainLater), false);
                switch (splashStatus) {
                    case 10:
                        showClaimResult(-1);
                        break;
                }
                break;
        }
    }

    /**
     * Request 7 reports failure to its listener. For the rest, FAILED_PRECONDITION shows the
     * not-authenticated message and any other code the try-again text.
     */
    private void handleFunctionsError(FirebaseFunctionsException exception,
                                      FirebaseFunctionsException.Code code, int splashStatus) {
        switch (splashStatus) {
            case 7:
                if (permissionHelper != null) permissionHelper.onItemSelected(0, null);
                break;
            default:
                if (code == FirebaseFunctionsException.Code.FAILED_PRECONDITION)
                    ToastManager.getInstance()
                            .showMessage(getString(R.string.notAuthenticated), false);
                else
                    ToastManager.getInstance().showMessage(getString(R.string.tryAgainLater), false);
                break;
        }
    }

    /**
     * Needs a signed-in user; the answer is handled as request code 5.
     */
    public void fetchGameConst() {
        String uId = getUid();
        if (uId != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("v", String.valueOf(920));
            callCloudFunction("fetchGameConst", data).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                @Override
                public void onComplete(Task<Map<String, Object>> task) {
                    handleFunctionResult(task, 5);
                }
            });
        }
    }

    public int getPendingRequestCode() {
        return attemptCount;
    }

    public void setPendingRequestCode(int requestCode) {
        attemptCount = requestCode;
    }

    /**
     * Only a top entry named exactly home reaches refreshGems; any other name maps to "-1", which
     * matches no case.
     */
    private void refreshHomeScreen() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            String screen = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            String tag = screen;
            // only act when the home screen is on top of the back stack
            switch (screen.hashCode()) {
                case 3208415:
                    if (tag.equals("home")) {
                        tag = "0";
                    }
                    break;
                default:
                    tag = "-1";
            }
            switch (tag) {
                case "0":
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(screen);
                    if (fragment != null &&
                            fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).refreshGems();
                    }
                    break;
            }
        }
    }

    /**
     * Requires a uid, an Account at or above the required league level, league status 1 or 3, a
     * passing date check against the stored league data, and login state 4 or 5. The cached league
     * data is cleared just before the request is sent.
     */
    public void joinLeague(boolean manualJoin, final LeagueService.LeagueCallback callback) {
        final String uId = getUid();
        Account stats = AppPreferences.getInstance().getUserStats();
        // A pending reset clears the stored league data before the checks, which makes the date
        // check pass.
        if (AppPreferences.getInstance().isResetLeague()) {
            AppPreferences.getInstance().setLeagueData(null);
            AppPreferences.getInstance().clearResetLeague();
        }
        final int status = AppPreferences.getInstance().getLeagueStatus();
        if (uId != null && stats != null &&
                stats.getL() >= AppPreferences.getInstance().getRequiredLeagueLevel() &&
                (status == 1 || status == 3)) {
            int loginStatus = AuthManager.getInstance().getAuthState(getCurrentUser());
            // date check
            boolean dateValid = true;
            String jsonData = AppPreferences.getInstance().getLeagueData();
            if (jsonData != null && !jsonData.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone(jsonObject.optString("timeZone",
                            "UTC")));
                    // With a joined league (code 200) a new join is allowed only after endAt,
                    // otherwise only after startAt. Example: an endAt of tomorrow keeps dateValid
                    // false. No stored data counts as valid and data that cannot be parsed as
                    // invalid.
                    if (jsonObject.optInt("code") == 200) {
                        long endAt = jsonObject.optLong("endAt", 0);
                        Calendar serverDate = Calendar.getInstance();
                        serverDate.setTimeZone(TimeZone.getTimeZone(jsonObject.optString("timeZone",
                                "UTC")));
                        serverDate.setTimeInMillis(endAt);
                        if (!calendar.after(serverDate)) {
                            dateValid = false;
                        }
                    } else {
                        long startAt = jsonObject.optLong("startAt", 0);
                        Calendar serverDate = Calendar.getInstance();
                        serverDate.setTimeZone(TimeZone.getTimeZone(jsonObject.optString("timeZone",
                                "UTC")));
                        serverDate.setTimeInMillis(startAt);
                        if (!calendar.after(serverDate)) {
                            dateValid = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dateValid = false;
                }
            }
            if (dateValid &&
                    (loginStatus == 4 || loginStatus == 5)) {
                DebugLog.log("###", "League: join, now sending request.");
                final LeagueService service = new LeagueService();
                AppPreferences.getInstance().setLeagueData(null);
                final PlayerProfile profile = AppPreferences.getInstance().getUserData();
                service.joinLeague(this, uId, profile.getC(), profile.getA(),
                        profile.getN(), new LeagueService.LeagueCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                if (response != null) {
                                    try {
                                        if (response.getBoolean("status")) {
                                            // A 200 answer for this uid stores the data, syncs the
                                            // tier, checks last week's result and refreshes the
                                            // badge, and status 1 also schedules notifications.
                                            // Any other code stores the data for the next period
                                            // and arms the timer.
                                            if (response.getInt("code") == 200) {
                                                if (response.getString("uid").equals(uId)) {
                                                    DebugLog.log("###", "League: join, response-> "
                                                            + response.toString());
                                                    cancelLeagueTimer();
                                                    AppPreferences.getInstance()
                                                            .setLeagueData(response.toString());
                                                    AppPreferences.getInstance()
                                                            .setSavedLeagueState(false);
                                                    syncTierId();
                                                    checkLastWeekResult();
                                                    refreshHomeState();
                                                    if (status == 1) {
                                                        service.scheduleLeagueNotifications(
                                                                getUid());
                                                    }
                                                    if (callback != null) callback.onSuccess(null);
                                                } else if (callback != null) callback.onFailure();
                                            } else {
                                                DebugLog.log("###", "League: join, response-> " +
                                                        response.toString());
                                                // update next period
                                                AppPreferences.getInstance()
                                                        .setLeagueData(response.toString());
                                                // set timer for next period
                                                scheduleLeagueTimer();
                                                if (callback != null) callback.onFailure();
                                            }
                                        } else {
                                            if (callback != null) callback.onFailure();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (callback != null) callback.onFailure();
                                    }
                                }
                            }

                            @Override
                            public void onFailure() {
                                if (callback != null) callback.onFailure();
                            }
                        });
            } else {
                DebugLog.log("###", "League: join, user conditions not met. date & login");
                if (callback != null) callback.onFailure();
            }
        } else {
            DebugLog.log("###", "League: join, user conditions not met.");
            if (callback != null) callback.onFailure();
        }
    }

    /**
     * Once per league period (while savedLeagueState is false) writes the current tier as cl and
     * raises tl when it is higher. Example: tier 3 with tl 2 writes cl 3 and tl 3; tier 2 with tl
     * 3 writes only cl 2.
     */
    private void syncTierId() {
        if (!AppPreferences.getInstance().isSavedLeagueState()) {
            int status = AppPreferences.getInstance().getLeagueStatus();
            if (status == 1) {
                String leagueData = AppPreferences.getInstance().getLeagueData();
                if (leagueData != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(leagueData);
                        int severCode = jsonObject.getInt("code");
                        if (severCode == 200) {
                            final int tierId = jsonObject.optInt("tierId", 0);
                            final String userId = getUid();
                            final Account stats = AppPreferences.getInstance().getUserStats();
                            final DatabaseReference db = getDatabase();
                            if (tierId > 0 && userId != null && db != null) {
                                final Map<String, Object> map = new HashMap<>();
                                map.put("cl", tierId);
                                final boolean canUpdateTl = stats != null &&
                                        tierId > stats.getTl();
                                if (canUpdateTl) map.put("tl", tierId);
                                db.child("S").child(userId).
                                        updateChildren(map, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError dbError,
                                                                   DatabaseReference reference) {
                                                if (dbError == null) {
                                                    Account myData =
                                                            AppPreferences.getInstance().
                                                            getUserStats();
                                                    if (myData != null) {
                                                        myData.setCl(tierId);
                                                        if (canUpdateTl) myData.setTl(tierId);
                                                        AppPreferences.getInstance().
                                                                setUserStats(myData);
                                                        // Marks this period as synced so later calls skip
                                                        // the write.
                                                        AppPreferences.getInstance().
                                                                setSavedLeagueState(true);
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Adds any unsent score from the same league period before sending, and a failure keeps the
     * total for the next attempt. Example: 40 unsent plus 25 sends 65, and if that fails 65 is
     * kept.
     */
    public void sendLeagueScore(long value) {
        final String userId = getUid();
        final int status = AuthManager.getInstance().getAuthState(getCurrentUser());
        final int leagueStatus = AppPreferences.getInstance().getLeagueStatus();
        if (userId != null && (status == 4 || status == 5) &&
                (leagueStatus == 1 || leagueStatus == 3)) {
            PlayerProfile profile = AppPreferences.getInstance().getUserData();
            final long leagueScore = getStoredLeagueScore() + value;
            DebugLog.log("###", "League: now sending score- " + leagueScore);
            new LeagueService().submitScore(this, userId, profile.getC(), profile.getA(),
                    profile.getN(), leagueScore, new LeagueService.LeagueCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (getApplicationContext() != null) {
                                AppPreferences.getInstance().setLeagueScoreToBeSent(0);
                                DebugLog.log("###", "League: now sent score- " + leagueScore);
                                ToastManager.getInstance().showToast("League: now sent score- " +
                                        leagueScore);
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (getApplicationContext() != null) {
                                storeLeagueScore(leagueScore);
                                DebugLog.log("###", "League: failed to send score- " + leagueScore);
                            }
                        }
                    });
        }
    }

    /**
     * The key "weekId###tierId###cohortId" ties the unsent score to one league period; a different
     * period resets it to 0.
     */
    private long getStoredLeagueScore() {
        String jsonData = AppPreferences.getInstance().getLeagueData();
        long score = 0;
        if (jsonData != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    String myLeagueId = jsonObject.getString("weekId") + "###" +
                            jsonObject.getInt("tierId") + "###" + jsonObject.getInt("cohortId");
                    if (myLeagueId.equals(AppPreferences.getInstance().getPreviousScoreData())) {
                        score = AppPreferences.getInstance().getLeagueScoreToBeSent();
                    } else {
                        AppPreferences.getInstance().setLeagueScoreToBeSent(0);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return score;
    }

    /**
     * Stores the score together with the key of the current period, so getStoredLeagueScore only
     * returns it within the same period.
     */
    private void storeLeagueScore(long value) {
        String jsonData = AppPreferences.getInstance().getLeagueData();
        if (jsonData != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    String myLeagueId = jsonObject.getString("weekId") + "###" +
                            jsonObject.getInt("tierId") + "###" + jsonObject.getInt("cohortId");
                    AppPreferences.getInstance().setPreviousScoreData(myLeagueId);
                    AppPreferences.getInstance().setLeagueScoreToBeSent(value);
                }
            } catch (Exception ignored) {
            }
        }
    }


    private void setAnalyticsUserId() {
        String userId = getUid();
        // Relies on analytics having been created in onPostCreate.
        if (userId != null) analytics.setUserProperty("user_Id", userId);
    }

    /**
     * Logs D1, D7, D15 or D30 once each when the day count since the first saved date reaches
     * those values; the first run only stores today's date.
     */
    private void trackDaysSinceInstall() {
        String savedDate = AppPreferences.getInstance().getSavedDateForLogs();
        if (savedDate != null) {
            long daysSince = daysSince(savedDate);
            if ((daysSince == 1 || daysSince == 7 || daysSince == 15 || daysSince == 30)
                    && AppPreferences.getInstance().getSavedDayForLogs() != daysSince) {
                AppPreferences.getInstance().setSavedDayForLogs(daysSince);
                logAnalyticsEvent("D"+daysSince);
            }
            Log.d("Day", "" + daysSince);
        } else {
            String currentDate = LudoUtils.formatDateWithPattern(System.currentTimeMillis(),
                    "yyyy/MM/dd");
            AppPreferences.getInstance().setSavedDateForLogs(currentDate);
            Log.d("Day", "" + 0);
        }
    }

    public void logAnalyticsEvent(String type) {
        Bundle params = new Bundle();
        logEvent(type, params);
    }

    /**
     * Whole days between midnight of the saved date and now, rounded down. Example: 2 days and 5
     * hours gives 2. A date that cannot be parsed leaves d1 null, and setTime then throws.
     */
    private long daysSince(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        Date d1 = null;
        try {
            d1 = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        long diff = c2.getTimeInMillis() - c1.getTimeInMillis();
        return (diff / (1000 * 60 * 60 * 24));
    }

    /**
     * Returning is "0" on the day of first install and "1" on any later day; Purchased carries the
     * stored purchase state.
     */
    private void logReturningUser() {
        String savedDate = AppPreferences.getInstance().getFirstInstallDate();
        String currentDate = LudoUtils.getCurrentDate();
        if (savedDate == null) {
            AppPreferences.getInstance().setFirstInstallDate(currentDate);
            savedDate = currentDate;
        }
        int purchaseSate = AppPreferences.getInstance().getPurchaseState();
        if (analytics != null) {
            analytics.setUserProperty("Returning",
                    savedDate.equalsIgnoreCase(currentDate) ? "0" : "1");
            analytics.setUserProperty("Purchased", String.valueOf(purchaseSate));
        }
    }

    public FirebaseFunctions getFunctions() {
        return cloudFunctions;
    }

    /**
     * Deducts coins for a gift; the answer uses request code 6.
     */
    public void deductGiftCoins(String giftId, int amount) {
        Map<String, Object> data = new HashMap<>();
        data.put("giftId", giftId);
        data.put("no", amount);
        callCloudFunction("giftCoinsDeduction", data).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
            @Override
            public void onComplete(Task<Map<String, Object>> task) {
                handleFunctionResult(task, 6);
            }
        });
    }

    /**
     * Transaction on the shared Ai node: a win increments w and a loss increments l. A null value
     * may be the local cache before the server value arrives, and Firebase runs the handler again
     * with the real data. The committed value is cached as JSON.
     */
    public void updateWinLossRecord(final boolean success) {
        final DatabaseReference db = getDatabase();
        if (db != null) {
            db.child("Ai").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    PlayerStats aiData = mutableData.getValue(PlayerStats.class);
                    if (aiData == null) {
                        return Transaction.success(mutableData);
                    }
                    if (success) aiData.setW(aiData.getW() + 1);
                    else aiData.setL(aiData.getL() + 1);
                    mutableData.setValue(aiData);
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError dbError, boolean committed,
                                       DataSnapshot currentData) {
                    if (dbError == null && currentData != null) {
                        PlayerStats post = currentData.getValue(PlayerStats.class);
                        if (post != null) {
                            AppPreferences.getInstance()
                                    .setAiMatchData(new Gson().toJson(post));
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks a home screen on top to register its ad listeners.
     */
    public void refreshHomeView() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            String screen = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            String tag = screen;
            switch (screen.hashCode()) {
                case 3208415:
                    if (tag.equals("home")) {
                        tag = "0";
                    }
                    break;
                default:
                    tag = "-1";
            }
            switch (tag) {
                case "0":
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(screen);
                    if (fragment != null &&
                            fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).registerAdListeners();
                    }
                    break;
            }
        }
    }

    /**
     * lastWeek has the form "weekId_..."; its first part is compared with the claimed week. An
     * unknown claimed week is read from L/<uid> in the economy database; a different week enables
     * claiming and refreshes the home result.
     */
    private void checkLastWeekResult() {
        String jsonData = AppPreferences.getInstance().getLeagueData();
        if (jsonData != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                String weekInfo = jsonObject.optString("lastWeek", null);
                if (weekInfo == null || weekInfo.isEmpty()) return;
                String[] weekData = weekInfo.split("_");
                String weekId = AppPreferences.getInstance().getClaimedRewardLeague();
                if (weekId == null) fetchLastWeekFromDb();
                else if (!weekId.equalsIgnoreCase(weekData[0])) {
                    AppPreferences.getInstance().setCanClaimLeagueData(true);
                    refreshHomeData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A stored value is cached and the check runs again; no value at all means nothing has been
     * claimed, so claiming is enabled.
     */
    private void fetchLastWeekFromDb() {
        try {
            DatabaseReference firebaseDatabase = FirebaseDatabase.getInstance(getString(
                    R.string.realTimeDbEconomyInstance)).getReference();
            String userID = (getUid());
            if (userID != null && !TextUtils.isEmpty(userID)) {
                firebaseDatabase.child("L")
                        .child((userID))
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    String value = dataSnapshot.getValue(String.class);
                                    if (value != null && !TextUtils.isEmpty(value)) {
                                        AppPreferences.getInstance()
                                                .setClaimedRewardLeague(value);
                                        checkLastWeekResult();
                                    }
                                } else {
                                    AppPreferences.getInstance().setCanClaimLeagueData(true);
                                    refreshHomeData();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the week being claimed before the call, so the 200 and 201 handlers for request code
     * 8 can mark it claimed.
     */
    public void claimLeagueReward(int rank, int league, int weekId, int currentLeagueId) {
        String uId = getUid();
        if (uId != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("rank", String.valueOf(rank));
            data.put("league", String.valueOf(league));
            data.put("week", String.valueOf(weekId));
            data.put("currentLeague", String.valueOf(currentLeagueId));
            data.put("v", String.valueOf(920));
            AppPreferences.getInstance().setClaimingWeekId(String.valueOf(weekId));
            callCloudFunction("leagueRewardClaim", data).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                @Override
                public void onComplete(Task<Map<String, Object>> task) {
                    handleFunctionResult(task, 8);
                }
            });
        }
    }

    /**
     * Claims the gem reward; the answer uses request code 9.
     */
    public void claimGemsReward(int level) {
        Map<String, Object> data = new HashMap<>();
        data.put("x", 1);
        data.put("premium", false);
        data.put("v", "920");
        data.put("z", TimeZone.getDefault() != null ? TimeZone.getDefault().getID() : null);
        callCloudFunction("onGemsRewardFunc", data).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
            @Override
            public void onComplete(Task<Map<String, Object>> task) {
                handleFunctionResult(task, 9);
            }
        });
    }

    /**
     * When the stored data has code -1, a message (what 15) carrying the uid is posted to a
     * RefreshHandler for the moment startAt arrives. Example: a startAt 90 seconds ahead delays
     * 90000 ms, while a start in the past schedules nothing.
     */
    private void scheduleLeagueTimer() {
        final String uId = getUid();
        final int status = AppPreferences.getInstance().getLeagueStatus();
        if ((status == 3 || status == 1) && uId != null) {
            String jsonData = AppPreferences.getInstance().getLeagueData();
            if (jsonData != null && !jsonData.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    int code = jsonObject.optInt("code");
                    if (code == -1) {
                        long startAt = jsonObject.optLong("startAt", 0);
                        long timeSince = startAt - System.currentTimeMillis();
                        if (timeSince > -1) {
                            cancelLeagueTimer();
                            configHelper = new RefreshHandler(this);
                            // obtainMessage(10) is relabelled as what 15, the id that
                            // cancelLeagueTimer removes.
                            Message message = configHelper.obtainMessage(10);
                            message.what = 15;
                            Bundle args = new Bundle();
                            args.putString("uid", uId);
                            message.setData(args);
                            configHelper.sendMessageDelayed(message, timeSince);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void cancelLeagueTimer() {
        if (configHelper != null) {
            configHelper.removeMessages(15);
            configHelper = null;
        }
    }

    /**
     * True only when the voice_chat server value is exactly "1".
     */
    public boolean isFeatureEnabled() {
        String vcFeature = VoiceChatPrefs.getVoiceChatServer();
        return vcFeature != null && vcFeature.equals("1");
    }

    /**
     * li works as a reset counter: a value above the last one applied clears the league data and
     * the claimed week, records the new value and joins again. Example: stored 2 and new 3 reset;
     * new 2, or null treated as 0, does nothing.
     */
    private void onLeagueValueChanged(Integer newValue) {
        if (newValue == null) newValue = 0;
        int lastSavedValue = AppPreferences.getInstance().getLastRemovedLeagueAt();
        if (newValue > lastSavedValue) {
            // perform reset and join operation
            AppPreferences.getInstance().setLeagueData(null);
            AppPreferences.getInstance().setLastRemovedLeagueAt(newValue);
            AppPreferences.getInstance().setClaimedRewardLeague(null);
            joinLeague(false, null);
        }
    }

    /**
     * Lets a home screen on top check the weekly league result.
     */
    private void refreshHomeData() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            String screen = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            String tag = screen;
            switch (screen.hashCode()) {
                case 3208415:
                    if (tag.equals("home")) {
                        tag = "0";
                    }
                    break;
                default:
                    tag = "-1";
            }
            switch (tag) {
                case "0":
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(screen);
                    if (fragment != null &&
                            fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).checkWeeklyLeagueResult();
                    }
                    break;
            }
        }
    }

    /**
     * Lets a home screen on top refresh its league badge.
     */
    private void refreshHomeState() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            String screen = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            String tag = screen;
            switch (screen.hashCode()) {
                case 3208415:
                    if (tag.equals("home")) {
                        tag = "0";
                    }
                    break;
                default:
                    tag = "-1";
            }
            switch (tag) {
                case "0":
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(screen);
                    if (fragment != null &&
                            fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).refreshLeagueBadge();
                    }
                    break;
            }
        }
    }

    /**
     * If home is not on top the callback never runs, so the join started by showAdBeforeJoin stops
     * there.
     */
    private void notifyLoginRequired(final HomeFragment.AuthCallback callback) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            String screen = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            String tag = screen;
            switch (screen.hashCode()) {
                case 3208415:
                    if (tag.equals("home")) {
                        tag = "0";
                    }
                    break;
                default:
                    tag = "-1";
            }
            switch (tag) {
                case "0":
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(screen);
                    if (fragment != null &&
                            fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).showAudioLoginDialog(callback);
                    }
                    break;
            }
        }
    }

    /**
     * Signs out and wipes the cached stats and profile; listeners and other caches are left as
     * they are.
     */
    public void signOut() {
        try {
            FirebaseAuth auth = getFirebaseAuth();
            if (auth != null) {
                auth.signOut();
                AppPreferences.getInstance().setUserStats((Account) null);
                AppPreferences.getInstance().setUserData((PlayerProfile) null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the gold countdown text and refreshes the countdown on a home screen that is on
     * top; onStart calls it after a successful sync.
     */
    private void detachHomeListener() {
        GoldCountdown.getInstance().computeCountdownText(this);
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            String screen = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            String tag = screen;
            switch (screen.hashCode()) {
                case 3208415:
                    if (tag.equals("home")) {
                        tag = "0";
                    }
                    break;
                default:
                    tag = "-1";
            }
            switch (tag) {
                case "0":
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(screen);
                    if (fragment != null &&
                            fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).refreshGoldCountdown();
                    }
                    break;
            }
        }
    }
    private long savedTime;
    private MarkerInterface marker;
    /**
     * Listener set by attachHomeListener, read by getResultListener and cleared by clearListeners.
     */
    private ResultCallback pendingCallback2;
    private Dialog loadingDialog2;
    private int primaryCount = 0;
    private int secondaryCount = 0;
    private ValueEventListener emptyValueListener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError databaseError) {}

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {}
    };


    /**
     * Calls showNoCoins on a home screen that is on top.
     */
    private void refreshHomeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            String backStackFrag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            switch (backStackFrag) {
                case "home":
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(backStackFrag);
                    if (fragment != null && fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).showNoCoins();
                    }
                    break;
            }
        }

    }

    public void setRewardPending(boolean adShown) {
        this.rewardedAdShown = adShown;
    }

    public boolean isRewardPending() {
        return this.rewardedAdShown;
    }


    /**
     * Calls onRewardFunc2 with count set to player; the answers use request code 10 and reach the
     * reward screen through showClaimResult.
     */
    public void reportRewardedAdSeen(int result, int player) {
        if (AppPreferences.getInstance().isDebugMode()) {
            Log.d("###", "onNewRewardedAdSeen called");
        }
        String userId = getUid();
        DatabaseReference dR = getDatabase();
        if (TextUtils.isEmpty(userId) || dR == null) {
            return;
        }
        if (AppPreferences.getInstance().isDebugMode()) {
            Log.d("###", "onNewRewardedAdSeen called in");
        }
        Map<String, Object> data = new HashMap<>();
        data.put("x", 1);
        data.put("premium", false);
        data.put("v", "920");
        data.put("z", TimeZone.getDefault() != null ? TimeZone.getDefault().getID() : null);
        data.put("count", player);


        callCloudFunction("onRewardFunc2", data)
                .addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                    @Override
                    public void onComplete(Task<Map<String, Object>> task) {
                        handleFunctionResult(task, 10);
                    }
                });

    }


    /**
     * Only code 201 raises a toast, and it does so whether or not a RewardedAdFragment is found.
     * The fragment gets every code, but only when the entry named by index fm.getBackStackEntryCount() - 1 resolves to
     * a RewardedAdFragment.
     */
    private void showClaimResult(int isClaimable) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment claimFragment = null;

        if (fm.getBackStackEntryCount() > 0) {
            String backStackFrag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            claimFragment = getSupportFragmentManager().findFragmentByTag(backStackFrag);
            if (claimFragment == null || !(claimFragment instanceof RewardedAdFragment))
                claimFragment = null;
        }


        switch (isClaimable) {
            case 201:
                ToastManager.getInstance().showMessage(getString(R.string.alreadyClaimed), false);
                break;

        }
        if (claimFragment != null) {
            ((RewardedAdFragment) claimFragment).handleAdResult(isClaimable);
        }
    }


    /**
     * Returns false when fm.getBackStackEntryCount() is 0 or the named fragment is not a RewardedVideoTimeLine.
     */
    private boolean isRewardTimelineShown() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            String backStackFrag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(backStackFrag);
            return (fragment != null && fragment instanceof RewardedVideoTimeLine);
        }
        return false;
    }


    /**
     * In login state 5, loads the friend ids, then the Facebook friend list, then refreshes the
     * friend statuses, each step started from the previous step's callback.
     */
    private void uploadLeagueData() {
        if (AuthManager.getInstance().getAuthState(getCurrentUser()) == 5) {
            FriendManager.getInstance().loadFriendIds(getApplicationContext(), AuthManager.getInstance().getAuthState(getCurrentUser()), getUid(), new TagsCallback() {
                @Override
                public void onKeysReceived(Set<String> keys) {
                    FriendManager.getInstance().fetchFacebookFriends(BaseLudoActivity.this, new FriendsCallback() {
                        @Override
                        public void onLoaded(Map<String, Object> list) {
                            FriendManager.getInstance().refreshFriendStatuses(BaseLudoActivity.this);
                        }
                    });
                }
            }, true);
        }
    }

    public void attachHomeListener(ResultCallback listener) {
        this.pendingCallback2 = listener;
    }

    public ResultCallback getResultListener() {
        return pendingCallback2;
    }


    /**
     * Deducts coins for a dialog; the answer uses request code 11.
     */
    public void deductDialogCoins(String type) {
        Map<String, Object> data = new HashMap<>();
        data.put("dialogId", type);
        callCloudFunction("dialogCoinDeduction", data).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
            @Override
            public void onComplete(Task<Map<String, Object>> task) {
                handleFunctionResult(task, 11);
            }
        });

    }


    /**
     * Sends r (seconds) and t (type); the answer uses request code 12, and 200 shows the claim
     * success toast.
     */
    public void requestDoubleReward(long seconds, int type) {
        String userId = getUid();
        DatabaseReference dR = getDatabase();
        if (TextUtils.isEmpty(userId) || dR == null) {
            return;
        }
        if (AppPreferences.getInstance().isDebugMode()) {
            Log.d("###", "onDoubleRewardFunc called in");
        }
        Map<String, Object> data = new HashMap<>();
        data.put("r", seconds);
        data.put("t", type);
        data.put("v", "920");
        data.put("z", TimeZone.getDefault() != null ? TimeZone.getDefault().getID() : null);
        callCloudFunction("onDoubleRewardFunc", data)
                .addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                    @Override
                    public void onComplete(Task<Map<String, Object>> task) {
                        handleFunctionResult(task, 12);
                    }
                });
    }


    /**
     * Stores the inviter id before the call so that sendFriendInvite can address the inviter
     * later. A 200 answer on request code 13 shows the coins received dialog with ic.
     */
    public void claimReferral(String refUid) {
        String userId = getUid();
        DatabaseReference dR = getDatabase();
        if (TextUtils.isEmpty(userId) || dR == null) {
            return;
        }
        if (AppPreferences.getInstance().isDebugMode()) {
            Log.d("###", "onDoubleRewardFunc called in");
        }
        Map<String, Object> data = new HashMap<>();
        data.put("inviter", refUid);
        data.put("v", "920");
        AppPreferences.getInstance().setRefererId(refUid);
        callCloudFunction("onRefrerClaimFunc", data)
                .addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                    @Override
                    public void onComplete(Task<Map<String, Object>> task) {
                        handleFunctionResult(task, 13);
                    }
                });
    }

    /**
     * Sends a call 10 message to the stored referrer with this user's name, avatar and the coins
     * received; nothing is sent without a referrer, a profile or a uid.
     */
    private void sendFriendInvite(long received) {

        String refererId = AppPreferences.getInstance().getRefererId();
        if (refererId != null) {
            PlayerProfile profile = AppPreferences.getInstance().getUserData();
            String userId = getUid();
            if (profile != null && !TextUtils.isEmpty(userId)) {
                JsonObject jRoot = new JsonObject();
                JsonObject jHeader = new JsonObject();
                jHeader.addProperty("call", "10");
                jHeader.addProperty("versionName", "9.20");
                jRoot.add("header", jHeader);
                JsonObject jData = new JsonObject();
                JsonArray fbFriendsArray = new JsonArray();
                fbFriendsArray.add(refererId);
                jData.add("fbFriends", fbFriendsArray);
                jData.addProperty("userName", profile.getN());
                jData.addProperty("avtar", profile.getA());
                jData.addProperty("coins", received);
                jRoot.add("data", jData);
                JsonObject jUser = new JsonObject();
                jUser.addProperty("uid", userId);
                jRoot.add("user", jUser);
                String jJson = new Gson().toJson(jRoot);
                String jMsd = LudoUtils.sha1Hex(jJson);
                ResponsePayload payload = new ResponsePayload();
                payload.setJson(jJson);
                payload.setMsd(jMsd);
                ApiClient mGenericApiCaller = new ApiClient();
                mGenericApiCaller.setResultCallback(new com.jaldarix.ludo.network.ResultCallback() {
                    @Override
                    public void onResult(Object value) {
                        if (value != null) {
                            JSONObject res = (JSONObject) value;
                            try {
                                res.getBoolean("status");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                });

                String encrypted = new Gson().toJson(payload);
                if (AppPreferences.getInstance().isDebugMode()) {
                    Log.d("###", "sending room invite: " + encrypted);
                }
                mGenericApiCaller.requestWrapped("fcm_refer", getString(R.string.fcmReferService), encrypted);
            }

        }


    }


    @Override
    protected void attachBaseContext(Context c) {
        // Wraps the context with LocaleHelper so resources resolve in the chosen language from the
        // first lookup.
        super.attachBaseContext(LocaleHelper.wrapContext(c));
    }

    private void disableAutofill() {
        // On API 26 and higher, excludes the whole view tree from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    public long getLastShownTime() {
        return lastSyncTime;
    }

    public void setLastShownTime(long lastShownTime) {
        this.lastSyncTime = lastShownTime;
    }

    public void applyHomeBackground() {
        // Sets the home background drawable when the view exists.
        if (this.homeBackground != null) {
            this.homeBackground.setBackgroundResource(R.drawable.home_bg);
        }
    }

    /**
     * Replaces any open WhatsNewWebDialog, created with mode 6.
     */
    public void showLoadingDialog() {
        try {
            dismissLoadingDialog2();
            loadingDialog2 = new WhatsNewWebDialog(BaseLudoActivity.this, 6);
            loadingDialog2.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void dismissLoadingDialog2() {
        if (loadingDialog2 != null) {
            if (loadingDialog2.isShowing())
                loadingDialog2.dismiss();
            loadingDialog2 = null;
        }
    }

    private void showLoadingDialogIfHidden() {

        // Not shown while a multiplayer screen is visible.
        Fragment multiPlayer = getSupportFragmentManager().findFragmentByTag("multiPlayerScreen");
        if (multiPlayer != null && multiPlayer.isVisible()) {
            return;
        }
        showLoadingDialog();
    }

    /**
     * The three parts of lastWeek, split on "_", are the integers that getLeaderboard takes; a
     * non-empty list is cached. Any parse error is ignored.
     */
    private void loadLeagueBoard() {
        String leagueData = AppPreferences.getInstance().getLeagueData();
        if (!isFinishing() && leagueData != null) {
            try {
                JSONObject leagueObj = new JSONObject(leagueData);
                String lastWeek = leagueObj.optString("lastWeek", null);
                if (lastWeek != null && !lastWeek.isEmpty()) {
                    String[] split = lastWeek.split("_");
                    new LeagueService().getLeaderboard(BaseLudoActivity.this, Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()), Integer.parseInt(split[2].trim()), new LeagueService.LeagueCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Gson gson = new Gson();
                            LeaderboardResponse res = gson.fromJson(response.toString(), LeaderboardResponse.class);
                            if (res != null && res.getList() != null && !res.getList().isEmpty()) {
                                AppPreferences.getInstance().setCLeagueData(response.toString());
                            }
                        }

                        @Override
                        public void onFailure() {
                            DebugLog.log("###", "League: leader board load failed");
                        }
                    });
                }
            } catch (Exception e) {

            }
        }
    }


    public void showFreeCoinsDialog() {
        try {
            // Daily cap: the counter resets when the stored date is not today, and the dialog is
            // skipped once the counter reaches nbd from remote config. Example: a cap of 2 shows
            // the dialog twice a day, and a cap of 0 never shows it.
            if (!LudoUtils.getCurrentDate().equalsIgnoreCase(AppPreferences.getInstance().getNonBuyerDialogTodayDate())) {
                AppPreferences.getInstance().setNonBuyerDialogTodayDate(LudoUtils.getCurrentDate());
                AppPreferences.getInstance().setNonBuyerDialogShowToday(0);
            }
            if (AppPreferences.getInstance().getNonBuyerDialogShowToday() >= AppPreferences.getInstance().getNonBuyerDialogInADay()) {
                return;
            }
            AppPreferences.getInstance().setNonBuyerDialogShowToday(AppPreferences.getInstance().getNonBuyerDialogShowToday() + 1);
            dismissFreeCoinsDialog();
            freeCoinsDialog2 = new ExitDialog(BaseLudoActivity.this, 1);
            freeCoinsDialog2.setTitle(getString(R.string.free_coins));
            freeCoinsDialog2.setMessage(getString(R.string.free_coins_after_shop_dialog_msg, AppPreferences.getInstance().getNonBuyerDialogCoins()));
            freeCoinsDialog2.setYesText(getString(R.string.watch_video_text));
            freeCoinsDialog2.setYesBackground(ContextCompat.getDrawable(BaseLudoActivity.this, R.drawable.green_button_bg));
            freeCoinsDialog2.setNoHidden(true);
            freeCoinsDialog2.setYesAnimation(AnimationUtils.loadAnimation(BaseLudoActivity.this, R.anim.button_emphasis));
            freeCoinsDialog2.setCloseVisible(true);
            freeCoinsDialog2.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    if (getBaseContext() == null)
                        return;
                    // Watch video starts the subclass's reward video hook and leaves the dialog
                    // open.
                    onRewardVideoStart();
                }

                @Override
                public void onNo() {
                    if (getBaseContext() == null)
                        return;
                    dismissFreeCoinsDialog();
                }


                public void onCloseClicked() {
                    if (getBaseContext() == null)
                        return;
                    dismissFreeCoinsDialog();
                }
            });
            freeCoinsDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        dismissFreeCoinsDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            freeCoinsDialog2.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the free coins dialog if it is showing and forgets it.
     */
    protected void dismissFreeCoinsDialog() {
        if (freeCoinsDialog2 != null) {
            if (freeCoinsDialog2.isShowing()) {
                freeCoinsDialog2.dismiss();
            }
            freeCoinsDialog2 = null;
        }
    }

    public void showCoinsReceivedDialog(int coins, ClaimListener listener) {
        try {
            // A local dialog that is not kept in a field, so only its own buttons or a cancel can
            // close it; Claim calls the listener before dismissing.
            ExitDialog dialog = new ExitDialog(BaseLudoActivity.this, 1);
            dialog.setTitle(getString(R.string.free_coins));
            dialog.setMessage(getString(R.string.coinsReceieved, "" + coins));
            dialog.setYesText(getString(R.string.claim));
            dialog.setYesBackground(ContextCompat.getDrawable(BaseLudoActivity.this, R.drawable.green_button_bg));
            dialog.setNoHidden(true);
            dialog.setYesAnimation(AnimationUtils.loadAnimation(BaseLudoActivity.this, R.anim.button_emphasis));
            dialog.setCloseVisible(true);
            dialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    if (getBaseContext() == null)
                        return;
                    if (listener != null) {
                        listener.onClaim();
                    }
                    if (dialog != null)
                        dialog.dismiss();
                }

                @Override
                public void onNo() {
                    if (getBaseContext() == null)
                        return;
                    if (dialog != null)
                        dialog.dismiss();
                }


                public void onCloseClicked() {
                    if (getBaseContext() == null)
                        return;
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles its own result: only a successful call with m 200 shows a toast with the coins c,
     * and failures stay silent.
     */
    protected void claimNonBuyerReward() {
        int loginState = AuthManager.getInstance().getAuthState(getCurrentUser());
        DatabaseReference database = getDatabase();
        if (database != null &&
                (loginState == 5 || loginState == 4) &&
                AppPreferences.getInstance().getUserStats() != null) {
            Map<String, Object> param = new HashMap<>();
            param.put("v", String.valueOf(920));
            callCloudFunction("nonBuyerRewardVideo", param)
                    .addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                        @Override
                        public void onComplete(Task<Map<String, Object>> task) {
                            if (task.isSuccessful()) {
                                Map<String, Object> resultMap = task.getResult();
                                switch ((Integer) resultMap.get("m")) {
                                    case 200:
                                        int coins = (Integer) resultMap.get("c");
                                        ToastManager.getInstance().showMessage(getString(R.string.coinsReceieved, "" + coins), false);
                                        break;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Called when focus returns: a game screen on top reloads its board and a multiplayer screen
     * on top runs pauseGame.
     */
    private void refreshCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            String backStackFrag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            switch (backStackFrag) {
                case "game":
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(backStackFrag);
                    if (fragment instanceof GameFragment) {
                        ((GameFragment) fragment).reloadBoard();
                    }
                    break;
                case "multiPlayerScreen":
                    fragment = getSupportFragmentManager().findFragmentByTag(backStackFrag);
                    if (fragment instanceof MultiPlayerFragment) {
                        ((MultiPlayerFragment) fragment).pauseGame();
                    }
                    break;
            }
        }
    }

    private void onScreenSetup() {}

    /**
     * Called by navigateToRoom just before it pops screens; empty here.
     */
    private void onScreenTeardown() {}

    /**
     * Receives the config's HF value every time fetchConfig loads Cnf; empty here.
     */
    private void onEventReceived(String value) {}

    /**
     * Called from initLateServices during onPostCreate.
     */
    public abstract void initScreen();

    /**
     * Called 2500 ms after initScreen unless the activity is finishing or destroyed.
     */
    protected abstract void onScreenReady();

    public void onDialogShown(Dialog dialog) {}

    public void onBannerContainerReady(FrameLayout layout) {}

    public void onStateChanged(StateListener from, Callback callback, StateListener to) {}

    public boolean isGameRunning() {
        return false;
    }

    public void onGameStarted() {}

    public void onGameFinished() {}

    public void onCoinsUpdated() {}

    /**
     * Called when the free coins dialog's watch video button is pressed; empty here.
     */
    protected void onRewardVideoStart() {}

    public void onNetworkConnected() {}

    public void onNetworkDisconnected() {}

    public void onProfileUpdated() {}

    public void onFriendsUpdated() {}

    public boolean isInGame() {
        return false;
    }

    public void onAdLoaded() {}

    public void onAdFailed() {}

    public void onAdClosed() {}

    public void onPurchaseCompleted() {}

    public void onPurchaseFailed() {}

    public void onLeagueUpdated() {}

    public boolean hasPendingInvite() {
        return false;
    }

    public Drawable getHeaderDrawable() {
        return null;
    }

    public boolean isSoundEnabled() {
        return false;
    }

    public Drawable getFooterDrawable() {
        return null;
    }

    public boolean isTutorialShown() {
        return false;
    }

    /**
     * Called every time the consent form closes, whatever the status.
     */
    public void onSettingsChanged() {}

    public void onSignedIn() {}

    public void onSignedOut() {}

    /**
     * Called by loginListener with the screen callback after a new profile has been set up.
     */
    public void onProfileLoaded(ProfileCallback callback) {}

    public boolean isFullScreen() {
        return false;
    }

    /**
     * Used by showCoinsReceivedDialog; onClaim runs before the dialog closes.
     */
    public interface ClaimListener {
        void onClaim();
    }
}
