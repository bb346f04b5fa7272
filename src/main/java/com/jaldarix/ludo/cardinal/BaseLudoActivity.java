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
import com.jaldarix.ludo.data.Match;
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
import com.jaldarix.ludo.util.AdManager;
import com.jaldarix.ludo.util.AnalyticsLogger2;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.EventLogger;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.GameSettings;
import com.jaldarix.ludo.util.GoldCountdown;
import com.jaldarix.ludo.util.InviteRequest;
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
import com.google.firebase.database.l;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the game's single activity. It hosts the fragment screens and keeps Firebase
 * value listeners that copy the player's account fields into GameSettings. It also turns incoming
 * invite and friend events into UI actions.
 */
public abstract class BaseLudoActivity extends AppCompatActivity {

    public interface TextResultListener {
        void onResult(String value);
    }

    public static long sLastTickMillis;
    private ExitDialog loadingDialog;
    private ExitDialog freeCoinsDialog;
    private String pendingRoomCode;
    private String pendingFriendId;
    private ExitDialog freeCoinsDialog2;
    private SplashFragment.SplashCallback pendingCallback;
    private boolean deferredUpdate;
    private ExitDialog exitDialog;
    private l analyticsRef;
    private l configRef;
    private l matchmakingRef;
    private l premiumSessionRef;
    private WhatsNewDialog dialogManager;
    private int attemptCount;
    private NetworkStateReceiver networkStateReceiver;
    private DatabaseReference databaseReference;
    private ConsentForm consentForm;
    private l presenceRef;
    private FirebaseFunctions cloudFunctions;
    private int networkCheckCount;
    private ItemSelectedListener permissionHelper;
    private Unbinder unbinder;
    private MessageListener locationCallback;
    private LifecycleCallback micPermissionCallback;
    private boolean openedSettings;
    private long roomTimestamp;
    private Object[] pendingArgs;
    private ExitDialog roomDialogAlt;
    private String pendingType;
    private boolean dataLoaded;
    private MarkerInterface appStateListener;
    private Map<String, Object> dailyBonusParams;
    private View contentView;
    private ImageView avatarView;
    private TextView coinsLabel;
    private Button actionButton;
    private PlayerCountSelector adController;
    private InviteAdapter adManager;
    private RefreshHandler configHelper;
    private ExitDialog leaveDialog;
    private boolean initialized;
    private boolean rewardedAdShown;
    private boolean showWhatsNew;
    private TextResultListener pendingCallback2;
    private l xpListener;
    private ReferralDialog gameFlag;
    private FacebookReferralDialog gameSession;
    private boolean isTutorial;
    private boolean inviteFromFriend;
    private View homeBackground;
    private Dialog gameHelper;
    private FirebaseAnalytics analytics;
    private boolean networkState;
    private PlayerStatsDialog bonusManager;
    private String cachedUserId;
    private String cachedRoomId;
    private FrameLayout frameLayout;
    private FirebaseRemoteConfig remoteConfig;
    Bundle savedInstanceState;
    GameDialog gameDialog;
    private int backStackCount;
    private ProfileCallback loginCallback;
    private DatabaseReference database;
    private FirebaseAuth auth;
    private CallbackManager callbackManager;
    private boolean tutorialRequested;
    private int gameMode = 0;
    private int retryCount = 0;
    private int roomStatus = 0;
    private long lastSyncTime = 0L;
    /**
     * Runs after a login lookup. The progress dialog is dismissed first so it closes on both
     * paths. Nothing else runs once the activity is finishing.
     */
    private ProfileCallback loginListener = new ProfileCallback() {
        @Override
        public void onProfileLoaded(PlayerProfile profile) {
            dismissProgressDialog();
            if (!isFinishing()) {
                syncUserIdentifier();
                // The previous session's listeners, caches and friend data are cleared before the
                // new user's data is loaded. If this ran later, the old user's state would mix
                // with the new one.
                removeAllListeners();
                LudoUtils.clearUserSession();
                FriendManager.getInstance().clearAll();
                GameSettings.getInstance().setMapUser(true);
                GameSettings.getInstance().setFetchMuteList(true);
                AuthManager.getInstance().clearFriendIds();

                clearStoredRooms();
                setAnalyticsUserId();
                ensureUserLoaded();
                loadBlockedList();
                onUserIdChanged(getUserId());
                syncAppVersion();
                syncFacebookId();
                handleFacebookMapping(profile, true);
                registerFcmToken(GameSettings.getInstance().getFcmId());
                goBackFromGame();
                ApiClient.requestWrapped("custom_tkn");
                onRoomUpdated(loginCallback);
                resumePendingGame();
                checkAppStatus();
                // An invite that arrived before a user was known is replayed here. The array holds
                // room id, sender id and a from-friend flag, in that order.
                if (pendingArgs != null && pendingArgs.length > 1) {
                    String roomId = (String) pendingArgs[0];
                    String senderId = (String) pendingArgs[1];
                    boolean fromFriend = ((Boolean) pendingArgs[2]).booleanValue();

                    deferInvite(roomId, senderId, fromFriend);
                }
                // The callback receives the profile stored in GameSettings, not the profile passed
                // into this method.
                if (loginCallback != null) {
                    loginCallback.onProfileLoaded(GameSettings.getInstance().getUserData());
                }
                refreshHomeFragment2();
                requestFirstGems();
                refreshHomeScreen();
                joinLeague(false, null);
                uploadLeagueData();
            }
        }

        @Override
        public void onNoProfile() {
            dismissProgressDialog();
            if (!isFinishing() && loginCallback != null) {
                loginCallback.onNoProfile();
            }
        }
    };

    private ValueEventListener userListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Long updateMillis = dataSnapshot.getValue(Long.class);
            if (updateMillis != null) {
                Account acc = GameSettings.getInstance().getUserStats();
                if (acc != null) {
                    acc.setU(updateMillis);
                    GameSettings.getInstance().setUserStats(acc);
                    refreshCurrentFragment2();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    private ValueEventListener crownsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Long crowns = dataSnapshot.getValue(Long.class);
            if (crowns != null) {
                Log.d("###", "updated crowns: " + crowns);
                Account acc = GameSettings.getInstance().getUserStats();
                if (acc != null) {
                    acc.setCr(crowns);
                    GameSettings.getInstance().setUserStats(acc);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * The difference must be taken before setCoins overwrites the old balance. Example: stored
     * 100, new 150 shows a toast for 50. New 80 gives -20, so no toast, but the balance is still
     * updated to 80.
     */
    private ValueEventListener coinsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                Long coins = dataSnapshot.getValue(Long.class);
                if (coins != null) {
                    Account acc = GameSettings.getInstance().getUserStats();
                    if (acc != null) {
                        long diff = coins - acc.getC();
                        // The toast is suppressed while the reward timeline or the bonus wait
                        // dialog is showing, because those screens present the gain themselves.
                        if (diff > 0 && !isRewardTimelineShown() &&
                                (bonusManager == null || (!bonusManager.isWaitDialogShowing()))) {
                            ToastManager.getInstance().showToast(getString(R.string.coinsReceieved, String.valueOf(diff)),
                                    false);
                        }
                        acc.setCoins(coins);
                        GameSettings.getInstance().setUserStats(acc);
                    }
                    // The top fragment is notified even when no Account is stored yet.
                    notifyTopFragment();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Unlike the other listeners, this one creates an Account when none is stored, so match data
     * is kept even if it arrives before the stats.
     */
    private ValueEventListener matchListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                Match match = dataSnapshot.getValue(Match.class);
                if (match != null) {
                    Account acc = GameSettings.getInstance().getUserStats();
                    if (acc != null) {
                        acc.setM(match);
                    } else {
                        acc = new Account();
                        acc.setM(match);
                    }
                    GameSettings.getInstance().setUserStats(acc);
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
     * A missing value counts as 0. When no Account is stored, prevGems stays 0 and the check below
     * still runs.
     */
    private ValueEventListener firstGemsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                Long firstGems = dataSnapshot.getValue(Long.class);
                if (firstGems == null)
                    firstGems = 0L;
                long prevGems = 0L;
                Account acc = GameSettings.getInstance().getUserStats();
                if (acc != null) {
                    prevGems = acc.getF();
                    acc.setF(firstGems);
                    GameSettings.getInstance().setUserStats(acc);
                }
                // The chat block check runs only while the previous value was below 1. It is
                // skipped when the back stack is empty or the top entry is the splash screen.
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
     * These callbacks may arrive off the UI thread, so most work is posted with runOnUiThread.
     * Each posted block re-checks the context because the activity may have gone by then.
     */
    private EventLogger inviteEventListener = new EventLogger() {

        @Override
        public void logEventFull(final String senderPhoto, final String friendId, final String friendName,
                                 final String stamp, final boolean isFriend) {
            Log.d("###", "invite received inside activity");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An invite is shown only when both the stamp and the sender photo are
                    // non-empty. The stamp must hold a decimal long because it is parsed with
                    // Long.parseLong.
                    if (getBaseContext() != null && stamp != null && !stamp.isEmpty()
                            && senderPhoto != null && !senderPhoto.isEmpty()) {
                        // Stored before handleInvite so that the handling code can read whether
                        // the sender is a friend.
                        inviteFromFriend = isFriend;
                        handleInvite(friendId, friendName, Long.parseLong(stamp), senderPhoto, false);
                    }
                }
            });
        }

        @Override
        public void logEventWithParams(final String name, final String startTime, final String onlineId) {
            Log.d("###", "friend's status received inside activity");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getBaseContext() != null && GameSettings.getInstance().isFriendStatus()) {
                        showFriendOnlineIfAllowed(startTime, onlineId, name);
                    }
                }
            });
        }

        @Override
        public void logEventWithValue(final String friendId, final int wins, final long firstGems) {

            // The account update below runs on the calling thread. Only the chat block check is
            // posted to the UI thread.
            if (getBaseContext() != null) {
                String userId = getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    // Stats are applied only when the event concerns the signed-in user. Events
                    // for other ids just trigger the chat block check.
                    if (userId.equals(friendId)) {
                        Account account = GameSettings.getInstance().getUserStats();
                        if (account != null) {
                            account.setF(firstGems);
                            account.setB(wins);
                            GameSettings.getInstance().setUserStats(account);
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

        @Override
        public void logWarning(final String friendId, final String friendName, final String photoUrl) {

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

        @Override
        public void logFailure(final String friendId, final String friendName, final String photoUrl) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getBaseContext() != null) {
                        String userId = getUserId();
                        if (userId != null && friendId != null && !friendId.isEmpty()) {
                            AnalyticsLogger2.logFriendState(2);
                            FriendManager.getInstance().showFriendRequestDialog(BaseLudoActivity.this,
                                    getSupportFragmentManager(), friendId, friendName, photoUrl, false, userId);
                        }
                    }
                }
            });
        }

        @Override
        public void logEvent(final String friendId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getBaseContext() != null) {
                        String userId = getUserId();
                        if (userId != null && friendId != null && !friendId.isEmpty()) {
                            FriendManager.getInstance().removeFriend(friendId);
                        }
                    }
                }
            });

        }
    };
    private boolean hasResumed = false;
    private boolean adShown = false;
    /**
     * Clears the pending challenge data and hides the banner. The view is null when the challenge
     * stub was never inflated, so it is checked first.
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
     * The auto flag is one-shot and is cleared before updateOnlineStatus(1). Without a user id it
     * stays set and is retried on a later login.
     */
    private void resumePendingGame() {
        boolean isAutoOpt = GameSettings.getInstance().isAutoOpt();
        if (isAutoOpt && getUserId() != null) {
            GameSettings.getInstance().setAutoOpt(false);
            updateOnlineStatus(1);
        }
    }

    public PlayerStatsDialog getSoundController() {
        return bonusManager;
    }

    public void setLoginCallback(ProfileCallback cb) {
        loginCallback = cb;
    }

    public void setInviteListener(MarkerInterface listener) {
        appStateListener = listener;
    }

    /**
     * If the deferred update already happened, the callback fires at once, so a callback
     * registered late is not missed. cb must be non-null in that case.
     */
    public void setSplashCallback(SplashFragment.SplashCallback cb) {
        pendingCallback = cb;

        if (deferredUpdate)
            cb.onComplete();
    }

    @Override
    protected void onStart() {
        Log.e("onStart", System.currentTimeMillis() + "  start");
        // The network receiver is registered before super.onStart, so state changes are caught
        // while fragments start.
        registerNetworkReceiver();
        super.onStart();

        FragmentNavigator.getInstance().setCanCommit(true);

        String userId = getUserId();
        if (userId != null && !TextUtils.isEmpty(userId)) {
            onUserIdChanged(userId);
        }
        goBackFromGame();

        com.google.firebase.appindexing.b_2.a().a(getAppIndexAction());

        requestFirstGems();
        if (bonusManager != null)
            bonusManager.setActivity(this);

        Log.e("onStart", System.currentTimeMillis() + "  end");

        scheduleLeagueTimer();
        // Set when the user was sent to system settings. On return, the microphone permission is
        // checked again and the result goes to the stored callback.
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
        GoldCountdown.getInstance().setListener(this);
    }

    /**
     * Portrait orientation and window features are set before super.onCreate. requestWindowFeature
     * must run before any content is added, or Android throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        disableAutofill();

        setContentView(R.layout.activity_main);

        unbinder = ButterKnife.bind(this);

        this.savedInstanceState = savedInstanceState;
        FragmentNavigator.getInstance().setCanCommit(true);

        // If any getInstance call throws, the error is only logged and the remaining fields stay
        // null.
        try {
            database = FirebaseDatabase.getInstance().getReference();
            database.c().c();

            // A second database instance, named by a string resource, is used alongside the
            // default one.
            databaseReference = FirebaseDatabase.getInstance(getString(R.string.realTimeDbMatchingInstance)).getReference();
            databaseReference.c().c();

            auth = FirebaseAuth.getInstance();

            cloudFunctions = FirebaseFunctions.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // showWhatsNew defaults to true on a fresh start and also when restored state lacks the
        // key.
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

        // 0 means no offline action. Any other value is the game type plus one. Example: 1 starts
        // type 0 ("Comp") and 2 starts type 1 ("LocalMP").
        int offLineAction = getIntent().getIntExtra("offLineAction", 0);
        // pick the first screen
        if (savedInstanceState == null) {
            // The first launch is marked before launchGame(true), so this path runs only once per
            // install.
            if (!GameSettings.getInstance().hasLaunchedBefore(BaseLudoActivity.this)) {
                GameSettings.getInstance().setLaunchedBefore(BaseLudoActivity.this, true);
                launchGame(true);
            } else {
                if (offLineAction > 0) {
                    startOfflineGame(offLineAction - 1);
                } else {
                    if (AuthManager.getInstance().isEnabled()) {
                        int loginState = AuthManager.getInstance().getLoginState(getCurrentUser());
                        // Login states 4 and 5 go straight to the home screen with the multiplayer
                        // tutorial flag set. Every other state goes through launchGame(false).
                        if (loginState != 5 && loginState != 4) {
                            launchGame(false);
                        } else {
                            GameSettings.getInstance().setShowMultiPlayerModeTutorial(true);
                            FragmentNavigator.getInstance().showScreen(BaseLudoActivity.this,
                                    1, true, "home", null);
                        }
                    } else {
                        FragmentNavigator.getInstance().showScreen(BaseLudoActivity.this,
                                1, true, "home", null);
                    }
                }
            }
            fetchGameConst();
        } else {
            // On recreation the fragment manager restores the screens itself, so only the saved
            // count is read and no screen is chosen.
            backStackCount = savedInstanceState.getInt("backStackCount");
        }

        setupChallengeList();

        homeBackground = findViewById(R.id.home_bg);
        applyHomeBackground();

        Log.e("onCreate", System.currentTimeMillis() + "  end");

        RewardVideoDailyNotification.scheduleDailyAlarm(this);
    }

    /**
     * gameType 0 selects "Comp" and any other value selects "LocalMP". The type reaches the color
     * selector (screen 5) as the JSON field opponentType. Any exception is logged and no screen
     * opens.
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
     * Volume keys change the voice call stream while audio is in communication mode and the music
     * stream otherwise. Returning true consumes the key so the system does not adjust a second
     * time. Other keys fall through to super.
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

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Log.e("onPostCreate", System.currentTimeMillis() + "  start");
        try {
            analytics = FirebaseAnalytics.getInstance(getBaseContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Facebook mapping is skipped on this path while a tutorial runs.
        if (GameSettings.getInstance().isMapUser()) {
            PlayerProfile profile = GameSettings.getInstance().getUserData();
            if (profile != null) {
                handleFacebookMapping(profile, !isTutorial);
            }
        }

        initLateServices(); // perform other initial services on post create
        syncRemoteData();
        // User id, install age and returning-user analytics are sent only on a fresh create, so
        // they are not repeated on rotation or restore.
        if (savedInstanceState == null) {
            setAnalyticsUserId();
            trackDaysSinceInstall();
            logReturningUser();
        }
        buildDefaultRemoteConfig();
        fetchRemoteConfig();

        getUserId();

        // Login state 2 signs out and clears the cached stats and profile, so no stale account
        // data is shown.
        if (AuthManager.getInstance().getLoginState(getCurrentUser()) == 2) {
            FirebaseAuth firebaseAuth = getFirebaseAuth();
            if (firebaseAuth != null)
                firebaseAuth.signOut();
            GameSettings.getInstance().setUserStats(null);
            GameSettings.getInstance().setUserData(null);
        }

        // The ad manager is initialized at most once across activity recreations.
        if (!AdManager.getInstance().isInitialized()) {
            AdManager.getInstance().initialize();
        }
        Log.e("onPostCreate", System.currentTimeMillis() + "  end");
    }

    /**
     * Runs on a plain background thread, and only when the fetch flag is set. Exceptions are
     * caught so the thread ends quietly.
     */
    private void syncRemoteData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GameSettings.getInstance().isFetchMuteList()) {
                        restoreSettings();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A ViewStub can be inflated only once. After inflation it leaves the hierarchy, so a later
     * call finds no stub and does nothing.
     */
    private void setupChallengeList() {

        ViewStub stub = (ViewStub) findViewById(R.id.challenge_stub);
        if (stub != null) {
            View inflated = stub.inflate();
            RecyclerView list = (RecyclerView) inflated.findViewById(R.id.challengeList);
            // reverseLayout is true, so items are laid out from the bottom of the list upward.
            list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));
            adManager = new InviteAdapter(this);
            adManager.setOnInviteActionListener(new InviteAdapter.OnInviteAcceptedListener() {
                @Override
                public void onInviteAccepted(InviteRequest invite) {
                    acceptPendingInvite(invite.getEntryFee(), invite.getRoomId());
                }
            });
            list.setAdapter(adManager);

            // swipe left to dismiss an invite
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,
                    ItemTouchHelper.LEFT) {
                // Returning false disables drag reordering. Only the left swipe set in the
                // constructor is handled.
                @Override
                public boolean onMove(RecyclerView recyclerView,
                                      RecyclerView.ViewHolder viewHolder,
                                      RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    if (ItemTouchHelper.LEFT == direction) {
                        adManager.removeInvite(viewHolder.getAdapterPosition());
                    }
                }
            }).attachToRecyclerView(list);

            contentView = inflated.findViewById(R.id.friendChallengeParent);
            // The challenge banner starts hidden and is shown only when a challenge arrives.
            contentView.setVisibility(View.GONE);
            avatarView = (ImageView) inflated.findViewById(R.id.hostDp_friendChallenge);
            coinsLabel = (TextView) inflated.findViewById(R.id.message_friendChallenge);
            actionButton = (Button) inflated.findViewById(R.id.accept_friendChallenge);
        }
    }

    /**
     * Created lazily. The result is null when the application context is missing or getInstance
     * throws IllegalStateException, so callers must handle null.
     */
    private FirebaseRemoteConfig getRemoteConfig() {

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
     * The consent request runs only for the "google" build type. The remaining setup waits 2.5 s
     * and is skipped if the activity is finishing or destroyed by then.
     */
    private void initLateServices() {
        if ("google".equalsIgnoreCase(GameSettings.getInstance().getBuildType())) {
            requestConsentInfo(); // ask privacy consent
        }

        initChildScreen();

        Runnable init = new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed())
                    runDelayedInit();
            }
        };
        new Handler().postDelayed(init, 2500L);
    }
}
