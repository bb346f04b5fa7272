package com.jaldarix.ludo.cardinal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.PlayerCountSelector;
import com.jaldarix.ludo.dialog.ReferralDialog;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.FacebookReferralDialog;
import com.jaldarix.ludo.dialog.WhatsNewWebDialog;
import com.jaldarix.ludo.dialog.ProgressDialog;
import com.jaldarix.ludo.network.ApiCallback;
import com.jaldarix.ludo.network.ApiClient;
import com.jaldarix.ludo.league.LeaderboardResponse;
import com.jaldarix.ludo.league.LeagueService;
import com.jaldarix.ludo.receiver.NetworkStateReceiver;
import com.jaldarix.ludo.screen.GameFragment;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.screen.MultiPlayerFragment;
import com.jaldarix.ludo.screen.RewardedVideoTimeLine;
import com.jaldarix.ludo.screen.RewardedAdFragment;
import com.jaldarix.ludo.util.Callback;
import com.jaldarix.ludo.util.LocaleHelper;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.FriendsCallback;
import com.jaldarix.ludo.util.ResponsePayload;
import com.jaldarix.ludo.util.MarkerInterface;
import com.jaldarix.ludo.util.StateListener;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LifecycleCallback;
import com.jaldarix.ludo.util.ProfileCallback;
import com.jaldarix.ludo.util.RefreshHandler;
import com.jaldarix.ludo.util.TagsCallback;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.FriendManager;
import com.google.ads.consent.ConsentForm;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.d_2;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

// Base activity of the game screens: cloud-function calls for rewards and referrals,
// the league and free-coin dialogs, and empty hooks that subclasses can override.
public abstract class BaseLudoActivity extends android.support.v7.app.b_2 {

    private NetworkStateReceiver networkStateReceiver;
    private ConsentForm consentForm;
    private RefreshHandler configHelper;
    private LifecycleCallback micPermissionCallback;
    private long savedTime;
    private Object[] pendingArgs;
    private ExitDialog freeCoinsDialog;
    private String pendingRoomCode;
    private boolean showWhatsNew;
    private MarkerInterface marker;
    private Map<String, Object> dailyBonusParams;
    private View contentView;
    private ImageView avatarView;
    private TextView coinsLabel;
    private Button actionButton;
    private PlayerCountSelector adController;
    private ExitDialog freeCoinsDialog2;
    private boolean rewardedAdShown;
    private boolean adShown;
    private ResultCallback pendingCallback2;
    private com.google.firebase.database.l creationsListener;
    private FacebookReferralDialog gameSession;
    private ReferralDialog gameFlag;
    private View homeBackground;
    private Dialog loadingDialog2;
    private String blockTitle;
    private String blockMessage;
    private FrameLayout bannerContainer;
    ProgressDialog progressDialog;
    private com.facebook.e callbackManager;
    private boolean appBlocked;
    private int primaryCount = 0;
    private int secondaryCount = 0;
    private long lastSyncTime = 0L;
    /**
     * A listener that ignores both data changes and cancellation.
     */
    private ValueEventListener emptyValueListener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError databaseError) {}

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {}
    };
    private boolean dataLoaded = false;


    /**
     * Only the name "home" does anything. Any other name, or a lookup that is null or not a
     * HomeFragment, leaves this a no-op.
     */
    private void refreshHomeFragment() {
        android.support.v4.app.m fm = e();
        if (fm.e() > 0) {
            String backStackFrag = fm.a(fm.e() - 1).i();
            switch (backStackFrag) {
                case "home":
                    Fragment fragment = e().a(backStackFrag);
                    if (fragment != null && fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).showNoCoinsMessage();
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
     * Returns without calling the function when there is no user id or database. The result is
     * passed to handleFunctionResult with code 10; the other calls use 11, 12 and 13, so each code
     * marks which request a result belongs to.
     */
    public void reportRewardedAdSeen(int result, int player) {
        if (AppPreferences.getInstance().isDebugMode()) {
            Log.d("###", "onNewRewardedAdSeen called");
        }
        String userId = getUserId();
        d_2 dR = getDatabase();
        if (TextUtils.isEmpty(userId) || dR == null) {
            return;
        }
        if (AppPreferences.getInstance().isDebugMode()) {
            Log.d("###", "onNewRewardedAdSeen called in");
        }
        Map<String, Object> data = new HashMap<>();
        // "v" carries the version as the string "920", the same value the other calls send and
        // that sendFriendInvite sends as "9.20".
        data.put("x", 1);
        data.put("premium", false);
        data.put("v", "920");
        // "z" is the device time zone ID, such as "Europe/London", or null when no default zone is
        // returned.
        data.put("z", TimeZone.getDefault() != null ? TimeZone.getDefault().getID() : null);
        data.put("count", player);


        callCloudFunction("onRewardFunc2", data)
                .a(new com.google.android.gms.tasks.c<Map<String, Object>>() {
                    @Override
                    public void a(com.google.android.gms.tasks.f<Map<String, Object>> task) {
                        handleFunctionResult(task, 10);
                    }
                });

    }


    /**
     * Only code 201 raises a toast, and it does so whether or not a RewardedAdFragment is found.
     * The fragment gets every code, but only when the entry named by index fm.e() - 1 resolves to
     * a RewardedAdFragment.
     */
    private void showClaimResult(int isClaimable) {
        android.support.v4.app.m fm = e();
        Fragment claimFragment = null;

        if (fm.e() > 0) {
            String backStackFrag = fm.a(fm.e() - 1).i();
            claimFragment = e().a(backStackFrag);
            // Any other fragment type is dropped here, so the cast below cannot fail.
            if (claimFragment == null || !(claimFragment instanceof RewardedAdFragment))
                claimFragment = null;
        }


        switch (isClaimable) {
            case 201:
                ToastManager.getInstance().showToast(getString(R.string.alreadyClaimed), false);
                break;

        }
        if (claimFragment != null) {
            ((RewardedAdFragment) claimFragment).handleAdResult(isClaimable);
        }
    }


    /**
     * Returns false when fm.e() is 0 or the named fragment is not a RewardedVideoTimeLine.
     */
    private boolean isRewardTimelineShown() {
        android.support.v4.app.m fm = e();
        if (fm.e() > 0) {
            String backStackFrag = fm.a(fm.e() - 1).i();
            Fragment fragment = e().a(backStackFrag);
            return (fragment != null && fragment instanceof RewardedVideoTimeLine);
        }
        return false;
    }


    /**
     * Runs only for login state 5. The three steps are chained so that friend ids load first, then
     * Facebook friends, and statuses are refreshed only after both have returned.
     */
    private void uploadLeagueData() {
        if (AuthManager.getInstance().getLoginState(getCurrentUser()) == 5) {
            FriendManager.getInstance().loadFriendIds(getApplicationContext(), AuthManager.getInstance().getLoginState(getCurrentUser()), getUserId(), new TagsCallback() {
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

    /**
     * Holds one listener at a time. A second call replaces the first.
     */
    public void attachHomeListener(ResultCallback listener) {
        this.pendingCallback2 = listener;
    }

    public ResultCallback getResultListener() {
        return pendingCallback2;
    }


    /**
     * Unlike the reward and referral calls, this one is sent without the user id and database
     * check.
     */
    public void deductDialogCoins(String type) {
        Map<String, Object> data = new HashMap<>();
        data.put("dialogId", type);
        callCloudFunction("dialogCoinDeduction", data).a(new com.google.android.gms.tasks.c<Map<String, Object>>() {
            @Override
            public void a(com.google.android.gms.tasks.f<Map<String, Object>> task) {
                handleFunctionResult(task, 11);
            }
        });

    }


    /**
     * "r" is the seconds value and "t" the type, both passed through unchanged. The result is
     * handled with code 12.
     */
    public void requestDoubleReward(long seconds, int type) {
        String userId = getUserId();
        d_2 dR = getDatabase();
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
                .a(new com.google.android.gms.tasks.c<Map<String, Object>>() {
                    @Override
                    public void a(com.google.android.gms.tasks.f<Map<String, Object>> task) {
                        handleFunctionResult(task, 12);
                    }
                });
    }


    /**
     * The inviter id is saved before the function is called, so it stays stored even if the call
     * fails. sendFriendInvite reads it back later.
     */
    public void claimReferral(String refUid) {
        String userId = getUserId();
        d_2 dR = getDatabase();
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
                .a(new com.google.android.gms.tasks.c<Map<String, Object>>() {
                    @Override
                    public void a(com.google.android.gms.tasks.f<Map<String, Object>> task) {
                        handleFunctionResult(task, 13);
                    }
                });
    }

    /**
     * Sends nothing unless a referer id is stored, a profile exists and the user id is non-empty.
     * The referer is the only entry in "fbFriends".
     */
    private void sendFriendInvite(long received) {

        String refererId = AppPreferences.getInstance().getRefererId();
        if (refererId != null) {
            PlayerProfile profile = AppPreferences.getInstance().getUserData();
            String userId = getUserId();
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
                // "msd" is the SHA-1 hex of this exact JSON string. Any change to jJson after
                // hashing would make the two disagree.
                String jJson = new Gson().toJson(jRoot);
                String jMsd = LudoUtils.sha1Hex(jJson);
                ResponsePayload payload = new ResponsePayload();
                payload.setJson(jJson);
                payload.setMsd(jMsd);
                ApiClient mGenericApiCaller = new ApiClient();
                mGenericApiCaller.setResultCallback(new ApiCallback() {
                    @Override
                    public void onResult(Object value) {
                        if (value != null) {
                            JSONObject res = (JSONObject) value;
                            try {
                                res.getBoolean("status");
                            } catch (JSONException e) {
                                com.google.b.a.a.a.a.a_2.a(e);
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                });

                // The payload, holding both the JSON string and its hash, is serialized again as
                // the request body.
                String encrypted = new Gson().toJson(payload);
                if (AppPreferences.getInstance().isDebugMode()) {
                    Log.d("###", "sending room invite: " + encrypted);
                }
                mGenericApiCaller.requestWrapped("fcm_refer", getString(R.string.fcmReferService), encrypted);
            }

        }


    }


    /**
     * The locale wrapper is applied before super, so resources load in the chosen language from
     * the start.
     */
    @Override
    protected void attachBaseContext(Context c) {
        super.attachBaseContext(LocaleHelper.wrapContext(c));
    }

    /**
     * The autofill flag exists only from API 26 (O), so older devices skip it.
     */
    private void disableAutofill() {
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
        if (this.homeBackground != null) {
            this.homeBackground.setBackgroundResource(R.drawable.home_bg);
        }
    }

    /**
     * Any previous loading dialog is closed first, so at most one is open. A failure to show is
     * logged and swallowed.
     */
    private void showLoadingDialog() {
        try {
            dismissLoadingDialog2();
            loadingDialog2 = new WhatsNewWebDialog(BaseLudoActivity.this, 6);
            loadingDialog2.show();
        } catch (Exception e) {
            com.google.b.a.a.a.a.a_2.a(e);
        }
    }


    /**
     * The reference is cleared even when the dialog was already hidden, so the next show always
     * builds a new one.
     */
    private void dismissLoadingDialog2() {
        if (loadingDialog2 != null) {
            if (loadingDialog2.isShowing())
                loadingDialog2.dismiss();
            loadingDialog2 = null;
        }
    }

    /**
     * No loading dialog is shown while the multiplayer screen is visible.
     */
    private void showLoadingDialogIfHidden() {

        Fragment multiPlayer = e().a("multiPlayerScreen");
        if (multiPlayer != null && multiPlayer.isVisible()) {
            return;
        }
        showLoadingDialog();
    }

    /**
     * "lastWeek" must hold three integers joined by "_". For example, "12_3_7" gives 12, 3 and 7.
     * Fewer parts or non-numeric text throws, and the empty catch drops the request.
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
                            // The cache is overwritten only by a non-empty list, so an empty or
                            // unparsable reply keeps the previous board.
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


    /**
     * Capped per day. When the stored date differs from today the counter resets to 0. With a cap
     * of 3, the fourth call on the same day returns early.
     */
    public void showFreeCoinsDialog() {
        try {
            if (!LudoUtils.getCurrentDate().equalsIgnoreCase(AppPreferences.getInstance().getNonBuyerDialogTodayDate())) {
                AppPreferences.getInstance().setNonBuyerDialogTodayDate(LudoUtils.getCurrentDate());
                AppPreferences.getInstance().setNonBuyerDialogShowToday(0);
            }
            if (AppPreferences.getInstance().getNonBuyerDialogShowToday() >= AppPreferences.getInstance().getNonBuyerDialogInADay()) {
                return;
            }
            // The counter is raised before the dialog is built, so a show that throws still uses
            // up one of the day's slots.
            AppPreferences.getInstance().setNonBuyerDialogShowToday(AppPreferences.getInstance().getNonBuyerDialogShowToday() + 1);
            // Closes any earlier free-coins dialog so only one is tracked.
            dismissFreeCoinsDialog();
            freeCoinsDialog2 = new ExitDialog(BaseLudoActivity.this, 1);
            freeCoinsDialog2.setTitleText(getString(R.string.free_coins));
            freeCoinsDialog2.setMessageText(getString(R.string.free_coins_after_shop_dialog_msg, AppPreferences.getInstance().getNonBuyerDialogCoins()));
            freeCoinsDialog2.setYesText(getString(R.string.watch_video_text));
            freeCoinsDialog2.setYesBackground(android.support.v4.content.a_2.a(BaseLudoActivity.this, R.drawable.green_button_bg));
            freeCoinsDialog2.setHideNo(true);
            freeCoinsDialog2.setYesAnimation(AnimationUtils.loadAnimation(BaseLudoActivity.this, R.anim.button_emphasis));
            freeCoinsDialog2.setShowClose(true);
            freeCoinsDialog2.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYesClicked() {
                    // Clicks are ignored once the base context is gone.
                    if (getBaseContext() == null)
                        return;
                    // The dialog stays open here. Only close, no or cancel dismisses it.
                    onRewardVideoStart();
                }

                @Override
                public void onNoClicked() {
                    if (getBaseContext() == null)
                        return;
                    dismissFreeCoinsDialog();
                }

                @Override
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
                        com.google.b.a.a.a.a.a_2.a(e);
                    }
                }
            });
            freeCoinsDialog2.show();
        } catch (Exception e) {
            com.google.b.a.a.a.a.a_2.a(e);
        }

    }

    /**
     * Clearing the field after dismissing lets showFreeCoinsDialog always create a fresh dialog.
     */
    protected void dismissFreeCoinsDialog() {
        if (freeCoinsDialog2 != null) {
            if (freeCoinsDialog2.isShowing()) {
                freeCoinsDialog2.dismiss();
            }
            freeCoinsDialog2 = null;
        }
    }

    /**
     * Each call builds an untracked dialog, so repeated calls can stack several. The listener runs
     * before the dialog closes, and only on claim.
     */
    public void showCoinsReceivedDialog(int coins, ClaimListener listener) {
        try {
            ExitDialog dialog = new ExitDialog(BaseLudoActivity.this, 1);
            dialog.setTitleText(getString(R.string.free_coins));
            // The count is turned into a string before formatting. For example, 50 shows as "50".
            dialog.setMessageText(getString(R.string.coinsReceieved, "" + coins));
            dialog.setYesText(getString(R.string.claim));
            dialog.setYesBackground(android.support.v4.content.a_2.a(BaseLudoActivity.this, R.drawable.green_button_bg));
            dialog.setHideNo(true);
            dialog.setYesAnimation(AnimationUtils.loadAnimation(BaseLudoActivity.this, R.anim.button_emphasis));
            dialog.setShowClose(true);
            dialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYesClicked() {
                    if (getBaseContext() == null)
                        return;
                    if (listener != null) {
                        listener.onClaim();
                    }
                    if (dialog != null)
                        dialog.dismiss();
                }

                @Override
                public void onNoClicked() {
                    if (getBaseContext() == null)
                        return;
                    if (dialog != null)
                        dialog.dismiss();
                }

                @Override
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
                        com.google.b.a.a.a.a.a_2.a(e);
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            com.google.b.a.a.a.a.a_2.a(e);
        }
    }

    /**
     * Runs only with a database, login state 4 or 5, and stored user stats. Otherwise nothing is
     * sent and nothing is shown.
     */
    protected void claimNonBuyerReward() {
        int loginState = AuthManager.getInstance().getLoginState(getCurrentUser());
        d_2 database = getDatabase();
        if (database != null &&
                (loginState == 5 || loginState == 4) &&
                AppPreferences.getInstance().getUserStats() != null) {
            Map<String, Object> param = new HashMap<>();
            param.put("v", String.valueOf(920));
            callCloudFunction("nonBuyerRewardVideo", param)
                    .a(new com.google.android.gms.tasks.c<Map<String, Object>>() {
                        @Override
                        public void a(com.google.android.gms.tasks.f<Map<String, Object>> task) {
                            if (task.b()) {
                                Map<String, Object> resultMap = task.d();
                                // "m" must be an Integer. Only 200 raises a toast, using the
                                // Integer in "c". Other codes are silent.
                                switch ((Integer) resultMap.get("m")) {
                                    case 200:
                                        int coins = (Integer) resultMap.get("c");
                                        ToastManager.getInstance().showToast(getString(R.string.coinsReceieved, "" + coins), false);
                                        break;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * "game" reloads the board and "multiPlayerScreen" pauses its game fragment. Other names, or
     * fragments of the wrong type, are ignored.
     */
    private void refreshCurrentFragment() {
        android.support.v4.app.m fm = e();
        if (fm.e() > 0) {
            String backStackFrag = fm.a(fm.e() - 1).i();
            switch (backStackFrag) {
                case "game":
                    Fragment fragment = e().a(backStackFrag);
                    if (fragment instanceof GameFragment) {
                        ((GameFragment) fragment).reloadBoard();
                    }
                    break;
                case "multiPlayerScreen":
                    fragment = e().a(backStackFrag);
                    if (fragment instanceof MultiPlayerFragment) {
                        ((MultiPlayerFragment) fragment).pauseGameFragment();
                    }
                    break;
            }
        }
    }

    /**
     * Empty private hooks that run nothing here.
     */
    private void onScreenSetup() {}

    private void onScreenTeardown() {}

    private void onEventReceived(String value) {}

    public abstract void initScreen();

    protected abstract void onScreenReady();

    /**
     * Hooks for subclasses. By default they do nothing, the boolean queries return false and the
     * drawable getters return null.
     */
    public void onDialogShown(Dialog dialog) {}

    public void onBannerContainerReady(FrameLayout layout) {}

    public void onStateChanged(StateListener from, Callback callback, StateListener to) {}

    public boolean isGameRunning() {
        return false;
    }

    public void onGameStarted() {}

    public void onGameFinished() {}

    public void onCoinsUpdated() {}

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

    public void onSettingsChanged() {}

    public void onSignedIn() {}

    public void onSignedOut() {}

    public void onProfileLoaded(ProfileCallback callback) {}

    public boolean isFullScreen() {
        return false;
    }

    /**
     * Called by showCoinsReceivedDialog when the claim button is pressed, before the dialog
     * closes.
     */
    public interface ClaimListener {
        void onClaim();
    }

    /**
     * Stored by attachHomeListener and read back through getResultListener.
     */
    public interface ResultCallback {
        void onResult(String data);
    }

}
