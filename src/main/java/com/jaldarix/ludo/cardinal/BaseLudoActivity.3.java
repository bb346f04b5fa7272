package com.jaldarix.ludo.cardinal;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import butterknife.Unbinder;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.InviteAdapter;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.GameConfig;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.PlayerStatsDialog;
import com.jaldarix.ludo.dialog.ProgressDialog;
import com.jaldarix.ludo.listener.GameEventListener;
import com.jaldarix.ludo.game.session.SessionManager;
import com.jaldarix.ludo.game.ServerTimeSync;
import com.jaldarix.ludo.receiver.NetworkStateReceiver;
import com.jaldarix.ludo.screen.ChallengeFragment;
import com.jaldarix.ludo.screen.ColorSelectorFragment;
import com.jaldarix.ludo.screen.ExitScreenFragment;
import com.jaldarix.ludo.screen.FragmentNavigator;
import com.jaldarix.ludo.screen.GameFragment;
import com.jaldarix.ludo.screen.GameOverFragment;
import com.jaldarix.ludo.screen.GameOverFragment2;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.screen.MultiPlayerFragment;
import com.jaldarix.ludo.screen.RewardedAdFragment;
import com.jaldarix.ludo.screen.SplashFragment;
import com.jaldarix.ludo.screen.TeamUpRoomFragment;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.CountryNames;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.FriendsCallback;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.GoldCountdown;
import com.jaldarix.ludo.util.InviteRequest;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ProfileCallback;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.TypefaceCache;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.google.ads.consent.ConsentForm;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.c_2;
import com.google.firebase.database.d_2;
import com.google.firebase.database.p;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseLudoActivity extends android.support.v7.app.b_2 {

    ProgressDialog gameHelper;
    private FirebaseAnalytics analytics;
    private com.facebook.e callbackManager;
    private FirebaseAuth auth;
    private boolean adShown;

    private ProfileCallback loginCallback;
    private Object[] pendingArgs;
    private Map<String, Object> dailyBonusParams;
    private ExitDialog freeCoinsDialog2;
    private PlayerStatsDialog bonusManager;
    private d_2 database;
    private InviteAdapter adManager;
    private ConsentForm consentForm;
    private Unbinder unbinder;
    private boolean inviteFromFriend;
    private Button actionButton;
    private ImageView avatarView;
    private TextView coinsLabel;
    private View contentView;
    private long configVersion;
    private boolean pendingFlag;
    private NetworkStateReceiver networkReceiver;
    private int networkState;
    private int retryCount = 0, roomStatus = 0;
    private long lastSyncTime = 0;
    private boolean appBlocked;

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

    /**
     * Stop work runs after super.onStop(), but the receiver is unregistered first. It must have
     * been registered before this point, or unregisterReceiver throws.
     */
    @Override
    protected void onStop() {
        unregisterReceiver(networkReceiver);
        com.google.firebase.appindexing.b_2.a().b(getAppIndexAction());
        super.onStop();

        // The teardown order is timers, fragment commits, listeners, room, session, then a final
        // stats sync.
        cancelLeagueTimer();
        FragmentNavigator.getInstance().setCanCommit(false);
        removeAllListeners();
        leaveGameRoom();
        SessionManager.getInstance().stop();
        syncUserStats();

        // bonusManager may never have been created, so it is released only when present.
        if (bonusManager != null) {
            bonusManager.release();
        }

        GoldCountdown.getInstance().reset();
    }

    /**
     * A new receiver is created on each call. The one registered here is the one onStop
     * unregisters, so calls must pair with onStop.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new NetworkStateReceiver();
        networkReceiver.addListener(new NetworkStateReceiver.NetworkStateListener() {
            @Override
            public void onConnected() {
                if (getBaseContext() != null) {
                    // A state of 1 means connected and 0 means disconnected. It is kept in
                    // networkState and passed on as the home badge value.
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
        // Only the top back-stack entry is checked. If another screen is on top, the change is not
        // delivered to the home fragment, though networkState still holds it.
        android.support.v4.app.m manager = e();
        if (manager.e() > 0) {
            String name = manager.a(manager.e() - 1).i();
            switch (name) {

                case "home":
                    // The fragment is found by the back-stack entry name, so the tag it was added
                    // with must equal that name.
                    Fragment f = e().a(name);
                    if (f != null && f instanceof HomeFragment) {
                        ((HomeFragment) f).setHomeMenuBadge(state);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        initializeApp();

        Account account = AppPreferences.getInstance().getUserStats();
        // A signed-in user with no cached stats is reloaded from the database.
        if (getCurrentUser() != null && account == null) {
            loadUserFromDb();
        }

        // Login state 2 triggers auth.f() and an instance-id refresh. Other states skip both.
        if (AuthManager.getInstance().getLoginState(getCurrentUser()) == 2) {
            FirebaseAuth auth = getFirebaseAuth();
            if (auth != null) {
                auth.f();
            }

            refreshInstanceId();
        }
    }

    /**
     * The call runs on its own thread to keep it off the main thread. IOException and
     * IllegalStateException are reported and the thread then ends.
     */
    private void refreshInstanceId() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseInstanceId.a().d();

                    } catch (IOException e) {
                        com.google.b.a.a.a.a.a_2.a(e);

                    } catch (IllegalStateException e) {
                        com.google.b.a.a.a.a.a_2.a(e);
                    }
                }
            }).start();

        } catch (NullPointerException be) {
            com.google.b.a.a.a.a.a_2.a(be);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive sticky mode needs API 19. The flags are set again on every focus gain, because
        // the system can reset them while the window is out of focus.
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
            refreshCurrentFragment();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to callbackManager, which completes the Facebook login started in
        // loginWithFacebook.
        callbackManager.a(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed() {
        // Back handling depends on the name of the top back-stack entry. Each named screen gets
        // its own back action in place of the default.
        android.support.v4.app.m manager = e();
        clearAnimations();
        if (manager.e() > 0) {
            String name = manager.a(manager.e() - 1).i();
            switch (name) {

                case "splashScreen":
                    // If the tagged fragment is missing or of another type, the press is consumed
                    // and nothing happens.
                    Fragment splash = e().a(name);
                    if (splash != null && splash instanceof SplashFragment) {
                        ((SplashFragment) splash).onSplashDismissed();
                    }
                    break;

                case "multiPlayerScreen":
                    Fragment dashboard = e().a(name);
                    if (dashboard != null && dashboard instanceof MultiPlayerFragment) {
                        ((MultiPlayerFragment) dashboard).handleExitRequest();
                    }
                    break;

                case "game":
                    Fragment game = e().a(name);
                    if (game != null && game instanceof GameFragment) {
                        ((GameFragment) game).onBackPressedAction();
                    }
                    break;

                case "gameOverScreen":
                    Fragment gameOver = e().a(name);
                    if (gameOver != null && gameOver instanceof GameOverFragment) {
                        ((GameOverFragment) gameOver).navigateHome();
                    }
                    break;

                case "home":
                    Fragment home = e().a(name);
                    if (home != null && home instanceof HomeFragment) {
                        ((HomeFragment) home).openExitScreen();
                    }
                    break;

                case "exitScreen":
                    Fragment exitMode = e().a(name);
                    if (exitMode != null && exitMode instanceof ExitScreenFragment) {
                        ((ExitScreenFragment) exitMode).exit();
                    }
                    break;

                case "challengeModeScreen":
                    Fragment challenge = e().a(name);
                    if (challenge != null && challenge instanceof ChallengeFragment) {
                        ((ChallengeFragment) challenge).handleBack();
                    }
                    break;

                case "teamupModeScreen":
                    Fragment teamMode = e().a(name);
                    if (teamMode != null && teamMode instanceof TeamUpRoomFragment) {
                        ((TeamUpRoomFragment) teamMode).resetMode();
                    }
                    break;

                case "teamup_gameOverScreen":
                    Fragment gameOverTeam = e().a(name);
                    if (gameOverTeam != null && gameOverTeam instanceof GameOverFragment2) {
                        ((GameOverFragment2) gameOverTeam).goHome();
                    }
                    break;

                case "rTimeline":
                    Fragment rewardedAd = e().a(name);
                    if (rewardedAd != null && rewardedAd instanceof RewardedAdFragment) {
                        ((RewardedAdFragment)rewardedAd).showInterstitialIfReady();
                    }
                    break;

                case "colorSelectorScreen":
                    Fragment color = e().a(name);
                    if (color != null && color instanceof ColorSelectorFragment) {
                        ((ColorSelectorFragment)color).onBackPressed();
                    }
                    break;

                // Unknown screen names fall back to the default back behaviour, as does an empty
                // back stack.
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

        // Static singletons are reset here so the next activity instance starts without state from
        // this one.
        AppPreferences.getInstance().setFtuStatus(false);
        removeAllListeners();
        ServerTimeSync.getInstance().stopServerTimeSync();
        SoundManager.getInstance().release();

        // release static utils
        AuthManager.getInstance().reset();
        TypefaceCache.getInstance().resetInstance();
        CountryNames.getInstance().clear();
        FriendManager.getInstance().clearInstance();
        HomeFragment.setAdsRemoved(false);

        try {
            // Unbinding failures are reported and swallowed so the rest of destruction is
            // unaffected.
            if (unbinder != null) {
                unbinder.a();
            }

        } catch (Exception e) {
            com.google.b.a.a.a.a.a_2.a(e);
        }
    }

    /**
     * remove listeners and close this activity
     */
    public void closeActivity() {
        // Listeners are removed before finish() so callbacks do not reach a finishing activity.
        removeAllListeners();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent, false);
    }

    private void handleNewIntent(Intent intent, boolean firstOpen) {
        if (intent != null) {
            if (intent.hasExtra("type")) {
                // The default type 2 matches no case. A missing or unknown type only reaches the
                // deep-link handling below.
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
                        handleInvite(senderName, senderAvatar, entryFee, roomId, firstOpen);
                        break;

                    case 11:
                        // Type 11 is handled like type 1, but inviteFromFriend is set first and
                        // stays set.
                        inviteFromFriend = true;
                        handleInvite(senderName, senderAvatar, entryFee, roomId, firstOpen);
                        break;

                    case 13:
                        showLoadingDialogIfHidden();
                        break;
                }

            }

            // Deep links are checked on every intent, whether or not it carried an invite type.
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
        android.support.v4.app.m manager = e();
        // Nothing is shown when the back stack is empty, when the activity is finishing, or when
        // the multiplayer or splash screen is on top.
        if (manager.e() > 0) {
            String name = manager.a(manager.e() - 1).i();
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
        // The pending hide is cancelled first, so a new banner always gets the full 5000 ms.
        contentView.removeCallbacks(hideBannerTask);
        contentView.setVisibility(View.GONE);

        GameImageUtils.loadAvatar(getBaseContext(), avatarView, senderAvatar);
        // The name is escaped because the text goes through Html.fromHtml. Without this, tags in a
        // name would be rendered.
        String safeName = senderName != null ? TextUtils.htmlEncode(senderName) : null;
        String text = "<font color='#f9c61d'>" + safeName + "</font> is now online.";
        coinsLabel.setText(Html.fromHtml(text));

        actionButton.setText(R.string.challenge);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getBaseContext() != null) {
                    startMatchmaking(roomId);
                }
            }
        });
        contentView.setVisibility(View.VISIBLE);
        // After 5000 ms, hideBannerTask hides the banner and also drops any stored invite.
        contentView.postDelayed(hideBannerTask, 5000);

        notifyHomeFragment(roomId);
    }

    /**
     * notify online event to home fragment
     *
     * @param roomId challenge room
     */
    private void notifyHomeFragment(String roomId) {
        android.support.v4.app.m e = e();
        if (e.e() > 0) {
            String tname = e.a(e.e() - 1).i();
            Fragment frag = e.a(tname);
            // instanceof is false for null, so a missing tagged fragment is skipped.
            if (frag instanceof HomeFragment) {
                ((HomeFragment) frag).onStatusChanged(roomId);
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
        // Invites the user cannot afford are dropped. They are also dropped when stats are not
        // cached yet.
        android.support.v4.app.m manager = e();
        Account account = AppPreferences.getInstance().getUserStats();
        if (account == null || account.getC()
                < entryFee) {
            return;
        }

        // On the splash screen, or with an empty back stack, the invite is only stored for later.
        // On the multiplayer screen it is neither stored nor processed.
        if (manager.e() > 0) {
            String name = manager.a(manager.e() - 1).i();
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
            storePendingInvite(senderName, avatarUrl, entryFee, roomId, firstOpen);
        }
    }

    /**
     * Reads the map written by storePendingInvite, so the key names and boxed types must match.
     * entryFee is a Long and first_open a Boolean, or the casts fail. An empty or null map does
     * nothing.
     */
    public void processPendingInvite() {
        if (dailyBonusParams != null && !dailyBonusParams.isEmpty()) {
            String avatar = (String) dailyBonusParams.get("sAvatar");
            String name = (String) dailyBonusParams.get("sName");
            long entry = (Long) dailyBonusParams.get("entryFee");
            boolean firstOpen = (boolean) dailyBonusParams.get("first_open");

            // An invite stored outside a first open is queued in adManager with the current time.
            // One stored on first open is accepted at once.
            if (!firstOpen) {
                InviteRequest invite = new InviteRequest();
                invite.setEntryFee(entry);
                invite.setTimeStamp(Calendar.getInstance().getTimeInMillis());
                invite.setRoomId((String) dailyBonusParams.get("roomId"));
                invite.setSenderAvatar(avatar);
                invite.setSenderName(name);
                adManager.addInvite(invite);

            } else {
                acceptPendingInvite(((Long) dailyBonusParams.get("entryFee")),
                        (String) dailyBonusParams.get("roomId"));
            }

            // The map is cleared but kept, unless acceptPendingInvite has already set it to null.
            if (dailyBonusParams != null) {
                dailyBonusParams.clear();
            }
        }
    }

    /**
     * Navigation happens only when entry is at most account.getC() and roomId is non-empty. The
     * stored invite is discarded either way.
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
        // Each call replaces the map, so only the latest invite is kept.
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
                } catch (ParseException e) {
                    return null;
                }
            }

            return null;
        }
    }

    public com.google.firebase.appindexing.a_2 getAppIndexAction() {
        // app indexing action
        return com.google.firebase.appindexing.a.a_2.a("LUDO.oo: classic ludo", "http://game.example");
    }

    /**
     * send event and values
     *
     * @param eventName name
     * @param bundle    data
     */
    public void logEvent(String eventName, Bundle bundle) {
        if (analytics != null) {
            analytics.a(eventName, bundle);
        }
    }


    /**
     * set current screen name for firebase analytics
     *
     * @param name screen name
     */
    public void setCurrentScreen(String name) {

        if (analytics != null) {
            analytics.setCurrentScreen(this, name, null);
        }
    }

    /**
     * sign-in anonymously to enter the game
     */
    public void requestSignIn() {
        // When LudoUtils.getAppVersion returns false, no sign-in is attempted and loginListener is
        // told there is no profile.
        boolean available = LudoUtils.getAppVersion(this);
        if (available) {
            AuthManager.getInstance().signInAnonymously(getBaseContext(), getFirebaseAuth(), getDatabase(), loginListener);

        } else if (loginListener != null) {
            loginListener.onNoProfile();
        }
    }

    public void loginWithFacebook(List<String> permission) {
        // Success continues through signInWithFacebookToken. Cancel and error both report to
        // loginCallback, which is a different listener from loginListener.
        AuthManager.getInstance().loginWithFacebook(this, callbackManager, permission, new com.facebook.g<com.facebook.login.h>() {
            @Override
            public void a(com.facebook.login.h loginResult) {
                if (getBaseContext() != null) {
                    signInWithFacebookToken(loginResult.a());
                }
            }

            @Override
            public void a() {
                if (loginCallback != null) {
                    loginCallback.onNoProfile();
                }
            }

            @Override
            public void a(FacebookException exception) {
                if (AppPreferences.getInstance().isDebugMode()) {
                    Log.d("###", "facebook login failed: " + exception.getMessage());
                }

                if (getBaseContext() != null) {
                    ToastManager.getInstance().showToast(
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
    public void loginWithFacebookCallback(List<String> permission, com.facebook.g facebookCallback) {
        AuthManager.getInstance().loginWithFacebook(this, callbackManager, permission, facebookCallback);
    }

    /**
     * set user to sign in and link with current anonymous account
     *
     * @param token facebook access token
     */
    public void signInWithFacebookToken(AccessToken token) {
        boolean available = LudoUtils.getAppVersion(this);
        // A null token or a false getAppVersion skips linking and reports no profile to
        // loginListener.
        if (token != null && available) {
            // The dialog is not cancelable while the Facebook credential is linked to the current
            // account.
            showProgressDialog("Please Wait...", false);
            AuthCredential credential = com.google.firebase.auth.a_2.a(token.d());
            AuthManager.getInstance().linkCredential(getBaseContext(), getFirebaseAuth(), getDatabase(), credential, loginListener);

        } else if (loginListener != null) {
            loginListener.onNoProfile();
        }
    }

    /**
     * load data of the signed-in user
     */
    public void linkCurrentUser() {
        if (getCurrentUser() != null) {
            AuthManager.getInstance().loadUserData(this, getDatabase(), getCurrentUser(), loginListener);
        }
    }

    /**
     * get firebase database reference
     */
    public d_2 getDatabase() {
        return database;
    }

    /**
     * get firebase auth instance
     */
    public FirebaseAuth getFirebaseAuth() {
        return auth;
    }

    public String getUserId() {
        FirebaseAuth auth = getFirebaseAuth();
        // Returns null when auth is missing or no user is signed in.
        if (auth != null && auth.a() != null) {
            return auth.a().a();
        }

        return null;
    }

    public FirebaseUser getCurrentUser() {
        FirebaseAuth auth = getFirebaseAuth();
        return auth != null
                ? auth.a() : null;
    }

    /**
     * show progress on top to indicate loading
     *
     * @param message    text to show
     * @param cancelable can use cancel
     */
    public void showProgressDialog(String message, boolean cancelable) {
        try {
            // Any open dialog is closed first, so at most one progress dialog is held in
            // gameHelper.
            dismissProgressDialog();
            gameHelper = new ProgressDialog(this);
            gameHelper.setCancelable(cancelable);
            gameHelper.setMessage(message);
            gameHelper.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog clears adShown. A later config fetch without a
                    // listener then does not join a room.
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
        final d_2 mDatabase = getDatabase();
        // Runs only with a signed-in user and a database. Each call also refreshes the bet rooms.
        if (getCurrentUser() != null && mDatabase != null) {
            fetchRoom(null) ;
            mDatabase.a("Cnf").b(new p() {
                @Override
                public void onDataChange(com.google.firebase.database.b_2 dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.b() != null) {
                        if (AppPreferences.getInstance().isDebugMode()) {
                            Log.d("###", dataSnapshot.b().toString());
                        }

                        GameConfig config = dataSnapshot.a(GameConfig.class);
                        if (config != null) {
                            // configVersion is stored with each successfully parsed config.
                            AppPreferences.getInstance().setCurrentConfigVersion(configVersion);
                            AppPreferences.getInstance().setConfigData(config);
                            handleAdEvent(config.getHF());
                        }

                        if (listener != null) {
                            // The listener receives the parsed config, which is null if parsing
                            // fails.
                            listener.onEvent(config);

                        } else {
                            // With no listener, a pending join runs only if adShown is set.
                            // pendingArgs must then hold two Strings, bets at index 0 and settings
                            // at index 1.
                            if (config != null && adShown) {
                                adShown = false;
                                String bets = (String) pendingArgs[0];
                                String settings = (String) pendingArgs[1];
                                joinRoomIfAffordable(bets, settings);
                            }
                        }


                    } else {
                        // A missing snapshot and a cancelled read both give the listener null.
                        if (listener != null) {
                            listener.onEvent(null);
                        }
                    }
                }

                @Override
                public void onCancelled(c_2 databaseError) {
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
        d_2 mDatabase = getDatabase();
        if (mDatabase != null) {
            mDatabase.a("Rm").b(new p() {
                @Override
                public void onDataChange(com.google.firebase.database.b_2 dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.b() != null) {
                        // The room map is stored as JSON in preferences. On success the callback
                        // gets an empty map, not the rooms, so readers take them from preferences.
                        HashMap<String, Long> rooms = (HashMap<String, Long>) dataSnapshot.b();
                        if(rooms != null && !rooms.isEmpty()){
                            AppPreferences.getInstance().setBetRooms(new Gson().toJson(rooms));
                            if(callback != null){
                                callback.onLoaded(new HashMap<String, Long>());
                            }

                        } else if(callback != null) {
                            callback.onLoaded(null);
                        }
                    }
                }

                @Override
                public void onCancelled(c_2 databaseError) {
                    if(callback != null){
                        callback.onLoaded(null);
                    }
                }
            });
        }
    }

    public interface ResultCallback {
        void onResult(String status);
    }
}
