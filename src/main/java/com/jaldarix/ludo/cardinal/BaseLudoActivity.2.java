package com.jaldarix.ludo.cardinal;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import butterknife.Unbinder;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.InviteAdapter;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.GameConfig;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.PlayerCountSelector;
import com.jaldarix.ludo.dialog.ProgressDialog;
import com.jaldarix.ludo.dialog.WhatsNewDialog;
import com.jaldarix.ludo.listener.GameEventListener;
import com.jaldarix.ludo.game.ServerTimeSync;
import com.jaldarix.ludo.model.Player;
import com.jaldarix.ludo.screen.FragmentNavigator;
import com.jaldarix.ludo.screen.SplashFragment;
import com.jaldarix.ludo.signalling.VoiceChatPrefs;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.CountryNames;
import com.jaldarix.ludo.util.ItemSelectedListener;
import com.jaldarix.ludo.util.LifecycleCallback;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.MarkerInterface;
import com.jaldarix.ludo.util.RefreshHandler;
import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentForm;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.d_2;
import com.google.firebase.database.l;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity that runs the one-time startup in initializeApp and applies remote config values
 * to AppPreferences. It also shows the update dialog when the stored minimum version requires it.
 */
public abstract class BaseLudoActivity extends android.support.v7.app.b_2 {
    private ExitDialog exitDialog;
    private String cachedUserId;
    private String cachedFirebaseUid;
    private ExitDialog blockDialog;
    private SplashFragment.SplashCallback pendingCallback;
    private boolean deferredUpdate;
    private ExitDialog leaveDialog;
    private l friendsRef;
    private l analyticsRef;
    private PlayerCountSelector playerCountSelector;
    private int networkState;
    private d_2 databaseReference;
    private ConsentForm consentForm;
    private l configRef;
    private com.google.firebase.functions.a_2 cloudFunctions;
    private int attemptCount;
    private LifecycleCallback lifecycleCallback;
    private Unbinder unbinder;
    private RefreshHandler refreshHandler;
    private MarkerInterface markerInterface;
    private long configVersion;
    private ItemSelectedListener itemSelectedListener;
    private WhatsNewDialog whatsNewDialog;
    private InviteAdapter inviteAdapter;
    private ExitDialog loadingDialog;
    private boolean rewardedAdShown;
    private boolean showWhatsNew;
    private ResultCallback resultCallback;
    private boolean isTutorial;
    private boolean appBlocked;
    private String blockTitle;
    private String blockMessage;
    private FrameLayout bannerContainer;
    Bundle savedInstanceState;
    ProgressDialog progressDialog;
    private int backStackCount;
    private d_2 database;
    private boolean connected;
    private int retryCount = 0;
    private int roomStatus = 0;
    private long lastSyncTime = 0L;
    private boolean dataLoaded = false;
    private boolean initialized = false;
    /**
     * Clears dailyBonusParams, then hides contentView only while both the view and the base
     * context are still present.
     */
    private Runnable hideBannerTask = new Runnable() { @Override public void run() { dailyBonusParams = null; if (contentView != null && getBaseContext() != null) { contentView.setVisibility(View.GONE); } } };

    public interface ResultCallback { void onResult(String result); }

    /**
     * This runs once per instance, because the initialized flag turns later calls into no-ops. A
     * null savedInstanceState means a fresh start, which handles the launch intent and counts a
     * session. A restored instance only re-shows the block dialog if it was showing when state was
     * saved.
     */
    private void initializeApp() {
        if (!this.initialized) {
            this.initialized = true;
            AuthManager.getInstance().setListener(this.inviteEventListener);
            this.clearPendingState();
            d_2 dbSession = this.getDatabase();
            // Server time sync starts only when a database instance is available.
            if (dbSession != null) ServerTimeSync.getInstance().startServerTimeSync(dbSession.c());
            CountryNames.getInstance().attach(this);
            if (this.savedInstanceState == null) {
                Intent launchIntent = this.getIntent();
                if (launchIntent != null) this.handleNewIntent(launchIntent, true);
                if (!AppPreferences.getInstance().isFirstTimeUser(this.getBaseContext())) {
                    Account userStats = AppPreferences.getInstance().getUserStats();
                    // Stats are force-saved only when the flag is set and the user id, the stats
                    // and getCM() are all present.
                    if (AppPreferences.getInstance().isDoForceSave() && this.getUserId() != null && userStats != null && userStats.getCM() != null)
                        this.saveMatchStats(userStats);
                } else this.ensureUserLoaded();
                // The session count is read here before the increment on the next line. So the
                // first-time flag survives the very first launch (count 0) and is cleared on the
                // second (count 1). Swapping the two lines would clear it on the first launch.
                if (AppPreferences.getInstance().getAppSessions(this.getBaseContext()) > 0) AppPreferences.getInstance().setFirstTimeUser(this.getBaseContext(), false);
                AppPreferences.getInstance().setAppSessions(this.getBaseContext(), AppPreferences.getInstance().getAppSessions(this.getBaseContext()) + 1);
                if (AppPreferences.getInstance().isDisableApp()) this.showUpdateDialog();
                this.syncUserStats();
            } else {
                // This key matches the one written in onSaveInstanceState.
                this.appBlocked = this.savedInstanceState.getBoolean("isShowingAppBlockDialog", false);
                if (this.appBlocked) this.showUpdateDialog();
            }
            // Clearing the registered flag first makes the check below send the stored FCM token
            // again. A null or empty token is never sent.
            if (AppPreferences.getInstance().isUpdateFcmServer()) { AppPreferences.getInstance().setGcmIdRegistered(false); AppPreferences.getInstance().setUpdateFcmServer(false); }
            if (!AppPreferences.getInstance().isGcmIdRegistered()) {
                String fcmToken = AppPreferences.getInstance().getFcmId();
                if (fcmToken != null && !fcmToken.isEmpty()) this.registerFcmToken(fcmToken);
            }
            this.resumePendingGame();
            this.checkAppStatus();
            this.syncAppVersion();
            this.syncFacebookId();
            this.releaseResources();
            this.syncUserIdentifier();
            this.joinLeague(true, null);
            this.syncTierId();
            this.uploadLeagueData();
            this.loadLeagueBoard();
        }
    }

    /**
     * Starts a local two-player game: a human in green against one AI in blue, both with the same
     * token count. It does nothing while the activity is finishing or when the navigator cannot
     * commit.
     */
    private void launchGame(boolean isTutorial) {
        if (!this.isFinishing() && FragmentNavigator.getInstance().getCanCommit()) {
            this.isTutorial = isTutorial;
            PlayerProfile profile = AppPreferences.getInstance().getUserData();
            String displayName = null;
            String avatarId = null;
            if (profile != null) { displayName = profile.getN(); avatarId = profile.getA(); }
            // A null name and an empty name both end up as the default player name. The avatar id
            // follows the same rule below.
            if (displayName == null || displayName.isEmpty()) displayName = "";
            if (displayName.isEmpty()) displayName = this.getString(R.string.defaultName_P1);
            String roboName = this.getString(R.string.robo_1);
            if (avatarId == null || avatarId.isEmpty()) avatarId = "";
            if (avatarId.isEmpty()) avatarId = "default_avatar";
            Player human = Player.create(AppPreferences.getInstance().getTokenCount(this), Player.PlayerType.NORMAL, Player.Color.GREEN, displayName, avatarId);
            Player bot = Player.create(AppPreferences.getInstance().getTokenCount(this), Player.PlayerType.AI, Player.Color.BLUE, roboName, "robo_avtar1");
            JSONObject data = new JSONObject();
            try {
                // "players" is stored as a JSON string produced by Gson, not a nested JSONArray,
                // so the reader must parse it a second time.
                data.put("players", new Gson().toJson(new Player[]{human, bot}));
                data.put("isTutorial", isTutorial);
                FragmentNavigator.getInstance().showScreen(this, 3, true, "game", data.toString());
            } catch (Exception e) { com.google.b.a.a.a.a.a_2.a(e); }
        }
    }

    private void syncUserIdentifier() {
        // The Crashlytics identifier is updated only when the uid differs from the last one
        // recorded. Repeated launches with the same user therefore skip the call.
        String currentUserId = this.getUserId(); if (currentUserId != null && !currentUserId.equals(AppPreferences.getInstance().getLastLoggedUid())) { Crashlytics.setUserIdentifier(currentUserId); AppPreferences.getInstance().setLastLoggedUid(currentUserId); }
    }

    /**
     * This runs only when no game config is cached.
     */
    private void ensureUserLoaded() { if (AppPreferences.getInstance().getConfigData() == null) this.attachGameListener((GameEventListener) null); }
    /**
     * The daily bonus is checked only for login states 4 and 5.
     */
    private void checkAppStatus() { int loginState = AuthManager.getInstance().getLoginState(this.getCurrentUser()); if (loginState == 5 || loginState == 4) this.checkDailyBonus(); }

    /**
     * These are the defaults for keys read in fetchRemoteConfig. Keys with no entry here, such as
     * "ref_rwd", "crosspromo" or "limitedSalesPopup_7" to "_30", resolve to the library's static
     * default of 0 or an empty string. Where the code below checks for positive or non-empty
     * values, those defaults are skipped.
     */
    private void buildDefaultRemoteConfig() {
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("confVersion", 1L); cfg.put("bamp", 90L); cfg.put("kst", 5L); cfg.put("spkstf", 3L); cfg.put("spkstd", 3L); cfg.put("hif", 2L); cfg.put("eif", 2L); cfg.put("gsif", 1L); cfg.put("goif", 2L); cfg.put("dsi", ""); cfg.put("e4P", 0L); cfg.put("gmo_n", ""); cfg.put("abri", "1,2,3,4,5,6,7,8,9");
        cfg.put(AppPreferences.getInstance().getBannerAdKey(), "ca-app-pub-0000000000000000/0000000001"); cfg.put(AppPreferences.getInstance().getHomeLeftAdKey(), "ca-app-pub-0000000000000000/0000000002"); cfg.put(AppPreferences.getInstance().getHomeRightAdKey(), "ca-app-pub-0000000000000000/0000000003");
        cfg.put(AppPreferences.getInstance().getRewardedAdKey(), "ca-app-pub-0000000000000000/0000000004"); cfg.put(AppPreferences.getInstance().getHomeInterstitialAdKey(), "ca-app-pub-0000000000000000/0000000005"); cfg.put(AppPreferences.getInstance().getExitInterstitialAdKey(), "ca-app-pub-0000000000000000/0000000006");
        cfg.put(AppPreferences.getInstance().getExitRectangularAdKey(), "ca-app-pub-0000000000000000/0000000007"); cfg.put("advgrw", "ca-app-pub-0000000000000000/0000000008"); cfg.put("abrifp", "1,2,3,4,5,6,7,8,9"); cfg.put("abrif", "1,2,3,4,5,6,7,8,9");
        cfg.put("abrit", "1,2,3,4,5,6,7,8,9"); cfg.put("vldb", 1); cfg.put("nbd", 0); cfg.put("nbdc", 0); cfg.put("sl", 0); cfg.put("min_supported_version", ""); cfg.put("UnoSe", 0); cfg.put("enable_undo", 1); cfg.put("undo_time", 1500L); cfg.put("greedyAd", 0); cfg.put("aiMatchCountState", ""); cfg.put("grCount", 5); cfg.put("rewardedGems", 2); cfg.put("turn", ""); cfg.put("voice_chat", "1"); cfg.put("fbGems", 20);
        cfg.put("goldCnf", ""); cfg.put("limitedSalesPopup_1", ""); cfg.put("limitedSalesPopup_2", ""); cfg.put("limitedSalesPopup_3", ""); cfg.put("limitedSalesPopup_4", ""); cfg.put("limitedSalesPopup_5", ""); cfg.put("limitedSalesPopup_6", "");
        cfg.put(AppPreferences.getInstance().getGameInterstitialAdKey(), "ca-app-pub-0000000000000000/0000000009"); cfg.put("maxBuddy", 25); cfg.put("refreshStatsMins", 1); cfg.put("favDiceProb", 30); cfg.put("s_ea", -1); cfg.put("nc", 5);
        // Defaults are applied only when both the application context and the remote config
        // instance exist.
        if (this.getApplicationContext() != null) { FirebaseRemoteConfig rc = this.getRemoteConfig(); if (rc != null) rc.setDefaults(cfg); }
    }

    private void fetchRemoteConfig() {
        try {
            FirebaseRemoteConfig rc = this.getRemoteConfig(); if (rc != null) {
                // The argument is the cache expiration in seconds. 1800 s is 30 minutes, and
                // within that window a cached result is returned instead of contacting the server.
                rc.fetch(1800L).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override public void onComplete(Task<Void> task) {
                        try {
                            Log.d("###", "config.fetch: done"); Log.d("###", "config.fetch: success: " + task.isSuccessful());
                            // forceRefresh is cleared only on a successful fetch, but the values
                            // below are applied either way.
                            if (task.isSuccessful()) AppPreferences.getInstance().setForceRefresh(false);
                            FirebaseRemoteConfig config = BaseLudoActivity.this.getRemoteConfig(); if (config != null) {
                                // activateFetched must run before the getters below so they read
                                // the newly fetched values. It also runs after a failed fetch, in
                                // which case the getters return the previously active values or
                                // the defaults.
                                config.activateFetched(); BaseLudoActivity.this.configVersion = config.getLong("confVersion");
                                long currentVersion = AppPreferences.getInstance().getCurrentConfigVersion();
                                // A newer config version drops the cached game config.
                                if (BaseLudoActivity.this.configVersion > currentVersion) { AppPreferences.getInstance().setConfigData((GameConfig) null); BaseLudoActivity.this.attachGameListener((GameEventListener) null); }
                                // Values are narrowed from long to int by a cast, so anything
                                // outside the int range wraps around.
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
                                // Only exactly 1 enables the four-player option; any other value
                                // disables it.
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
                                long isUnomerOn = config.getLong("UnoSe"); AppPreferences.getInstance().setUnomerEnabled(isUnomerOn == 1L);
                                long isSendLog = config.getLong("sl"); AppPreferences.getInstance().setSendLogs(isSendLog == 1L);
                                // A value of 0 or less leaves the stored undo setting untouched. A
                                // value of 1 turns undo off and 2 turns it on.
                                int canEnableUndo = (int) config.getLong("enable_undo"); if (canEnableUndo > 0) AppPreferences.getInstance().setUndoEnabledForApp(canEnableUndo == 2);
                                long undoTime = config.getLong("undo_time"); if (undoTime > 0L) AppPreferences.getInstance().setUndoTime(undoTime);
                                // The value has the form "version[,hardStop]". "930,1" stores 930
                                // and turns hard stop on, while "930" stores 930 and turns it off.
                                // A non-integer second part throws from Integer.parseInt, and the
                                // outer catch then skips every setting below this point.
                                String minVersion = config.getString("min_supported_version"); if (minVersion != null && !minVersion.isEmpty()) {
                                    String[] versions = minVersion.split(",");
                                    // This check is needed because "," split on "," yields an
                                    // empty array even though the string is not empty.
                                    if (versions.length > 0) {
                                        AppPreferences.getInstance().setMinSupportedAppVersion(versions[0].trim());
                                        if (versions.length > 1) AppPreferences.getInstance().setHardAppStop(Integer.parseInt(versions[1].trim()) == 1);
                                        else AppPreferences.getInstance().setHardAppStop(false);
                                    }
                                }
                                long greedyAd = config.getLong("greedyAd"); AppPreferences.getInstance().setGreedyAds(String.valueOf(greedyAd));
                                // Below 2, startup continues: the pending splash callback runs
                                // now, or deferredUpdate records that it is still owed. A value of
                                // 2 shows only the forced dialog and never releases the callback
                                // here.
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
                                // Malformed turn data is caught here so it does not abort the
                                // remaining settings. An empty string leaves the stored data
                                // unchanged.
                                if (turn != null) try { if (turn.length() > 0) VoiceChatPrefs.setTurnData(turn); } catch (JsonSyntaxException e) { com.google.b.a.a.a.a.a_2.a(e); }
                                String voiceChatTurn = BaseLudoActivity.this.getRemoteConfig().getString("voice_chat"); Log.d("onApiResponse", "voice\n" + voiceChatTurn);
                                if (voiceChatTurn != null) try { if (voiceChatTurn.length() > 0) VoiceChatPrefs.setVoiceChatServer(voiceChatTurn); } catch (JsonSyntaxException e) { com.google.b.a.a.a.a.a_2.a(e); }
                                String goldConf = config.getString("goldCnf"); Log.d("###", "goldConf: " + goldConf);
                                // On a parse failure gold mode is switched off. Missing fields
                                // fall back to unlock level 10, bet id 4, two players and
                                // inactive.
                                if (goldConf != null && !goldConf.isEmpty()) try {
                                    JSONObject jsonGoldConf = new JSONObject(goldConf);
                                    AppPreferences.getInstance().setGoldModeLimitedStartTime(jsonGoldConf.optString("goldStart", null));
                                    AppPreferences.getInstance().setGoldModeLimitedEndTime(jsonGoldConf.optString("goldEnd", null));
                                    AppPreferences.getInstance().setGoldUnlockLevel(jsonGoldConf.optInt("goldUnlockLevel", 10));
                                    AppPreferences.getInstance().setGoldModeBetId(jsonGoldConf.optInt("goldBetId", 4));
                                    AppPreferences.getInstance().setGoldModePlayerCount(jsonGoldConf.optInt("goldPlayerCount", 2));
                                    AppPreferences.getInstance().setGoldActive(jsonGoldConf.optBoolean("goldModeActive", false));
                                } catch (JSONException e) { com.google.b.a.a.a.a.a_2.a(e); AppPreferences.getInstance().setGoldActive(false); }
                                // Keys 1 to 16 use dedicated setters and keys 17 to 30 use the
                                // indexed one. Keys 7 to 30 have no default, so they pass through
                                // as empty strings when unset.
                                AppPreferences.getInstance().setLimitedSale1Key(config.getString("limitedSalesPopup_1")); AppPreferences.getInstance().setLimitedSale2Key(config.getString("limitedSalesPopup_2"));
                                AppPreferences.getInstance().setLimitedSale3Key(config.getString("limitedSalesPopup_3")); AppPreferences.getInstance().setLimitedSale4Key(config.getString("limitedSalesPopup_4"));
                                AppPreferences.getInstance().setLimitedSale5Key(config.getString("limitedSalesPopup_5")); AppPreferences.getInstance().setLimitedSale6Key(config.getString("limitedSalesPopup_6"));
                                AppPreferences.getInstance().setLimitedSale7Key(config.getString("limitedSalesPopup_7")); AppPreferences.getInstance().setLimitedSale8Key(config.getString("limitedSalesPopup_8"));
                                AppPreferences.getInstance().setLimitedSale9Key(config.getString("limitedSalesPopup_9")); AppPreferences.getInstance().setLimitedSale10Key(config.getString("limitedSalesPopup_10"));
                                AppPreferences.getInstance().setLimitedSale11Key(config.getString("limitedSalesPopup_11")); AppPreferences.getInstance().setLimitedSale12Key(config.getString("limitedSalesPopup_12"));
                                AppPreferences.getInstance().setLimitedSale13Key(config.getString("limitedSalesPopup_13")); AppPreferences.getInstance().setLimitedSale14Key(config.getString("limitedSalesPopup_14"));
                                AppPreferences.getInstance().setLimitedSale15Key(config.getString("limitedSalesPopup_15")); AppPreferences.getInstance().setLimitedSale16Key(config.getString("limitedSalesPopup_16"));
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
                                // The default of -1, and also 0, leave the stored flag alone. A
                                // value of 1 shows earnings, and any other positive value hides
                                // them.
                                long showEarnings = config.getLong("s_ea"); if (showEarnings > 0L) AppPreferences.getInstance().setShowEarnings(showEarnings == 1L);
                                long referralReward = config.getLong("ref_rwd"); if (referralReward > 0L) AppPreferences.getInstance().setReferralReward(referralReward);
                                String promotionData = config.getString("crosspromo"); if (promotionData != null && !promotionData.isEmpty()) AppPreferences.getInstance().setPromotionalQueue(promotionData);
                                String floatData = config.getString("floatingButton_new"); if (floatData != null && !floatData.isEmpty()) AppPreferences.getInstance().setFloatingButtonData(floatData);
                                long interstitialCount = config.getLong("interstitialInterval"); if (interstitialCount > 0L) AppPreferences.getInstance().setInterstitialInterval(interstitialCount);
                                // Any nonzero value is stored, negatives included, after narrowing
                                // to int. The default is 5.
                                long notificationCount = config.getLong("nc"); if (notificationCount != 0L) AppPreferences.getInstance().setNotificationCount((int) notificationCount);
                                Log.d("###", "config.fetch: update complete");
                            }
                        } catch (Exception e) { com.google.b.a.a.a.a.a_2.a(e); Log.e("###", String.valueOf(e.getMessage())); }
                    }
                });
            }
        } catch (Exception e) { com.google.b.a.a.a.a.a_2.a(e); }
    }

    /**
     * Mode 1 shows Update and Later plus a close button. Mode 2 hides Later and the close button,
     * and with cancel disabled the dialog can only be left through Update. Any earlier dialog is
     * dismissed first, so only one instance is shown at a time.
     */
    private void showUpdateDialog(int updateMode) {
        try {
            if (this.getBaseContext() != null && FragmentNavigator.getInstance().getCanCommit()) {
                this.dismissUpdateDialog();
                this.leaveDialog = new ExitDialog(this, 1); this.leaveDialog.setTitleText(this.getString(R.string.upDateAvailable)); this.leaveDialog.setMessageText(this.getString(R.string.upDateAvailableMessage));
                this.leaveDialog.setYesText(this.getString(R.string.update)); this.leaveDialog.setNoText(this.getString(R.string.later)); this.leaveDialog.setNoBackground(android.support.v4.content.a_2.a(this, R.drawable.red_button_bg));
                this.leaveDialog.setYesBackground(android.support.v4.content.a_2.a(this, R.drawable.green_button_bg)); this.leaveDialog.setCancelable(false); this.leaveDialog.setShowClose(updateMode == 1);
                if (updateMode == 2) this.leaveDialog.setHideNo(true);
                this.leaveDialog.setListener(new ExitDialog.ExitDialogListener() {
                    // Update does not dismiss the dialog, so the prompt is still there on return
                    // from the store.
                    @Override public void onYes() { if (BaseLudoActivity.this.getBaseContext() != null) LudoUtils.openPlayStore(BaseLudoActivity.this.getBaseContext()); }
                    @Override public void onNo() { if (BaseLudoActivity.this.getBaseContext() != null) BaseLudoActivity.this.dismissUpdateDialog(); }
                    @Override public void onClose() { if (BaseLudoActivity.this.getBaseContext() != null) BaseLudoActivity.this.dismissUpdateDialog(); }
                });
                try { this.leaveDialog.show(); } catch (Exception e) { com.google.b.a.a.a.a.a_2.a(e); }
            }
        } catch (Exception e) { com.google.b.a.a.a.a.a_2.a(e); }
    }

    /**
     * The reference is dropped after dismissing, so later calls do nothing until a new dialog is
     * built.
     */
    private void dismissUpdateDialog() {
        if (this.leaveDialog != null) {
            if (this.leaveDialog.isShowing()) this.leaveDialog.dismiss();
            this.leaveDialog = null;
        }
    }

    // 0: no update needed, 1: optional update, 2: forced update.
    private int getUpdateRequirement() {
        // Returns 0 when the stored minimum version is null, empty or not above 920. It returns 1
        // when the version is above 920, and 2 when it is above 920 and the hard-stop flag is set.
        // For example, "930" gives 1, "930" with hard stop gives 2, and "920" gives 0. A
        // non-numeric value makes Long.parseLong throw NumberFormatException.
        String minVersionStr = AppPreferences.getInstance().getMinSupportedAppVersion(); int updateMode; if (minVersionStr != null && !minVersionStr.isEmpty() && 920L < Long.parseLong(minVersionStr)) { updateMode = 1; if (AppPreferences.getInstance().isHardAppStop()) updateMode = 2; } else { updateMode = 0; }
        return updateMode;
    }

    /**
     * "isShowingAppBlockDialog" is the key initializeApp reads back to decide whether to restore
     * the block dialog.
     */
    @Override public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); outState.putInt("backStackCount", this.backStackCount); outState.putBoolean("isShowingAppBlockDialog", this.appBlocked); outState.putString("blockMessage", this.blockMessage); outState.putLong("configVersion", this.configVersion); outState.putBoolean("rewardedAdShown", this.rewardedAdShown); outState.putBoolean("showWhatsNew", this.showWhatsNew); }
    @Override protected void onPause() { super.onPause(); }
}
