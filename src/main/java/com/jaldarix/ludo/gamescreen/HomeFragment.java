/*
 * Runs the home screen. It shows the player's avatar, flag, level and coin balance from
 * AppPreferences, lists game modes in a horizontal RecyclerView, and sends mode taps to local,
 * computer, multiplayer or challenge screens through FragmentNavigator. Online modes and rewarded
 * ads first check the auth state from MainActivity. When sign-in is needed, a pending flag records
 * what to open once signInCallback reports back. Rewarded ads are capped per day by a "date#count"
 * string stored under "ad_seen_count". onViewCreated wires the views and ad listeners, then either
 * resumes a stored online game, opens a deep-link room, starts the tutorial, or shows the main
 * menu.
 */
package com.jaldarix.ludo.gamescreen;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.GameModeAdapter;
import com.jaldarix.ludo.ads.AdManager2;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.core.GameConfig;
import com.jaldarix.ludo.core.PlayerProfile;
import com.jaldarix.ludo.core.UserProfile;
import com.jaldarix.ludo.dialog.AvatarSelectorDialog;
import com.jaldarix.ludo.dialog.ComingSoonDialog;
import com.jaldarix.ludo.dialog.CountryListDialog;
import com.jaldarix.ludo.dialog.DialogManager;
import com.jaldarix.ludo.dialog.ExitDialog2;
import com.jaldarix.ludo.dialog.FriendListDialog;
import com.jaldarix.ludo.dialog.NameSelectorDialog;
import com.jaldarix.ludo.dialog.PlayerCountDialog;
import com.jaldarix.ludo.dialog.RewardedAdDialog;
import com.jaldarix.ludo.dialog.SettingsDialog;
import com.jaldarix.ludo.game.Player;
import com.jaldarix.ludo.onlinegame.model.PendingGameState;
import com.jaldarix.ludo.game_2.model.ServerTimeSync;
import com.jaldarix.ludo.shop.ShopDialog;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.AssetDataLoader;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.CompletionCallback;
import com.jaldarix.ludo.util.GameCallback;
import com.jaldarix.ludo.util.LinearSpacingDecoration;
import com.jaldarix.ludo.util.MediaUtils;
import com.jaldarix.ludo.util.ScrollSpeedLinearLayoutManager;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.Slot;
import com.jaldarix.ludo.util.ToastManager;
import com.facebook.AccessToken;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import me.everything.a.a.a.a_2;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Lottie view placed over the rewarded-ad button. updateAdCounter shows and plays it only when
     * the remaining quota is exactly 10 and the last recorded ad-button click was on another day.
     * Every path that hides the ad button hides and stops it too.
     */
    private LottieAnimationView extraCoinsAnimation;
    private RecyclerView menuRecycler;
    private Button emphasisButton;
    private ImageView rewardedAdsParent;
    private ImageView avatarView;
    private ImageView flagView;
    private ImageView coinIcon;
    private TextView nameText;
    private TextView levelText;
    private TextView coinsText;
    private TextView adCountText;
    /**
     * Glow behind the rewarded-ad button. Each branch that hides the button also sets this to
     * GONE, so the two stay in step.
     */
    private View rewardGlow;
    private ProgressBar levelProgress;
    private TextView expText;
    private View friendListToggle;

    private SettingsDialog settingsDialog;
    /**
     * True from onViewCreated or onResume until onSaveInstanceState. Navigation, dialog and lobby
     * methods return early while it is false, so no screen or dialog is opened after the
     * fragment's state has been saved.
     */
    private boolean resumed;
    /**
     * Set while checkIncompleteGame looks up a stored game. clickListener drops every tap while it
     * is true, so the player cannot start another mode mid-sync. Each exit path of the lookup
     * clears it, and so does openMultiplayerScreen.
     */
    private boolean syncing;

    /**
     * adRewardPending, signInPending and multiplayerPending name the action that signInCallback
     * resumes after sign-in. Every place that sets one calls clearPendingFlags first, so at most
     * one is true at a time.
     */
    private boolean adRewardPending;
    /**
     * Set in onViewCreated so that the first "reward unavailable" report after the view is built
     * stays silent. onRewardUnavailable clears it on that first report, and later reports show the
     * toast.
     */
    private boolean adRequested;

    private RewardedAdDialog adDialog;
    private PlayerCountDialog roomDialog;
    private ComingSoonDialog alertDialog;
    private ExitDialog2 messageDialog;
    private FriendListDialog inviteDialog;

    private NameSelectorDialog playerSelectDialog;
    private AvatarSelectorDialog friendRequestDialog;
    private CountryListDialog playerDialog;
    private ShopDialog shopDialog;
    /**
     * False until the first onViewCreated finishes. The fragment instance can outlive its view, so
     * this separates the first build from later rebuilds. It gates onFreshHomeStart, the
     * pending-game resume, the instant menu scroll and onHomeShown.
     */
    private boolean initialized;
    /**
     * When true, refreshCoins animates the balance from the value held in coinsText's tag to the
     * stored balance, then clears the flag. Otherwise refreshCoins only redraws the stats.
     */
    private boolean refreshPending;
    private boolean signInPending;

    /**
     * Shared by the home buttons. It ignores taps that arrive while the fragment is detached,
     * while the tapped view is not VISIBLE, or while a pending-game sync is running.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getContext() != null && v.getVisibility() == View.VISIBLE && !syncing) {
                onMenuClick(v);
            }
        }
    };
    /**
     * Set by startMultiplayer(true). signInCallback then opens the challenge lobby after a
     * successful sign-in.
     */
    private boolean multiplayerPending;

    /**
     * callback received when sign in/account link process completes.
     */
    private GameCallback signInCallback = new GameCallback() {
        // The activity's progress spinner is hidden before the detached check, because it belongs
        // to the activity and must close even if this fragment is gone. The header is then redrawn
        // from the stored profile, and the pending flags are tested in order: lobby picker, then
        // ad quota, then challenge lobby. Clearing the flags afterwards stops a later unrelated
        // sign-in from replaying the action.
        @Override
        public void onResult(UserProfile result) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgress();
            }
            if (getContext() == null || !isAdded()) {
                return;
            }
            updateUserInfo(AppPreferences.getInstance().getUserProfile());
            refreshPlayerState();
            if (signInPending) {
                // open lobby selection window
                showLobbyDialog(false);
                clearPendingFlags();
            } else if (adRewardPending) {
                checkAdQuota();
                clearPendingFlags();
            } else if (multiplayerPending) {
                showLobbyDialog(true);
                clearPendingFlags();
            }
        }

        @Override
        public void onFinished() {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgress();
            }
            if (getContext() == null) {
                return;
            }
            if (signInPending) {
                // show error message, failed to authenticate the user
                showMessageDialog(R.string.mustSignInMessage, R.string.oops);
            }
            clearPendingFlags();
        }
    };

    /**
     * Called before any pending flag is set and after signInCallback handles one, so a stale flag
     * cannot trigger a second action.
     */
    private void clearPendingFlags() {
        signInPending = false;
        adRewardPending = false;
        multiplayerPending = false;
    }

    /**
     * listener for rewarded ad.
     */
    private AdManager2.RewardedAdListener rewardedAdListener = new AdManager2.RewardedAdListener() {
        @Override
        public void onRewarded2(RewardItem result) {
            if (getContext() == null || !isAdded()) {
                AppPreferences.getInstance().setRewardPending(true);
            } else {
                onAdShowRequested();
            }
        }

        @Override
        public void onRewardUnavailable() {
            if (getContext() == null || !isAdded()) {
                return;
            }
            updateAdCounter(false);
            if (!adRequested) {
                ToastManager.getInstance().showMessage("Ad not available, please try after some time.", false);
            } else {
                adRequested = false;
            }
        }

        @Override
        public void onRewardLoaded() {
            if (getContext() == null || !isAdded()) {
                return;
            }
            updateAdCounter(true);
        }

        @Override
        public void onRewardStarted() {
            if (getContext() == null || !isAdded()) {
                return;
            }
            logRewardedAdOpen();
        }
    };

    /**
     * called when interstitial ad is closed
     */
    private AdManager2.AdCloseListener interstitialListener = new AdManager2.AdCloseListener() {
        @Override
        public void onInterstitialClosed() {
            if (getContext() == null) {
                return;
            }
            scrollMenu(false);
            onAdUnavailable();
        }
    };

    /**
     * login completion callback; shows the interstitial either way.
     */
    private CompletionCallback loginListener = new CompletionCallback() {
        // Both outcomes of the login end in onAdRewardGranted, which shows the interstitial and
        // hides the ad button.
        @Override
        public void onError(String message) {
            if (getContext() == null) {
                return;
            }
            onAdRewardGranted();
        }
        @Override
        public void onComplete() {
            if (getContext() == null) {
                return;
            }
            // Only a successful login marks silent login as done. The error path leaves that
            // preference unchanged.
            AppPreferences.getInstance().setSilentLoginDone(true);
            onAdRewardGranted();
        }
    };

    private void onInterstitialRequested(boolean shown) {

    }

    private void onAdUnavailable() {

    }

    /**
     * Public entry that forwards a mode index to the menu adapter. It does nothing before the view
     * or its adapter exists.
     */
    public void updateAdapterItem(int position) {
        if (menuRecycler != null) {
            GameModeAdapter adapter = (GameModeAdapter) menuRecycler.getAdapter();
            if (adapter != null) {
                adapter.applyModeSelection(position);
            }
        }
    }

    /**
     * Maps a mode id to its label. Ids 1, 2 and 3 get local, multiplayer and private room. Every
     * other id, 0 included, falls to the computer label. getModeIcon uses the same mapping, so
     * labels and icons stay paired in populateMenu.
     */
    private String getModeLabel(int position) {
        String label;
        switch (position) {
            case 1:
                label = getString(R.string.local);
                break;
            case 2:
                label = getString(R.string.multiplayer);
                break;
            case 3:
                label = getString(R.string.privateRoom);
                break;
            default:
                label = getString(R.string.computer);
                break;
        }
        return label;
    }

    /**
     * Gives the background drawable for a mode id, with the same default as getModeLabel. For
     * example, id 3 gives challenge_bg and id 7 gives computer_bg.
     */
    private int getModeIcon(int position) {
        int drawableId;
        switch (position) {
            case 1:
                drawableId = R.drawable.local_mode_bg;
                break;
            case 2:
                drawableId = R.drawable.multiplayer_bg;
                break;
            case 3:
                drawableId = R.drawable.challenge_bg;
                break;
            default:
                drawableId = R.drawable.computer_bg;
                break;
        }
        return drawableId;
    }

    /**
     * Picks a prompt type from the current auth state and stores it in the button's tag, which
     * onMenuClick reads to choose the action. onViewCreated and onStart both call this, so the tag
     * matches the auth state each time the screen is built or shown.
     */
    private void updateEmphasisButton() {
        int state = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getFirebaseUser());
        int type = AppUtils.pickRandomPlayerIndex(state);
        emphasisButton.setTag(type);
        emphasisButton.setText(AppUtils.getPromptText(type));
    }

    private void onMenuClick(View view) {
        switch (view.getId()) {
            case R.id.userDp_home:
                openProfile();
                break;
            case R.id.emphasisButton_home:
                if (getContext() == null) {
                    break;
                }
                // The tag holds the type chosen in updateEmphasisButton. For example, tag 2 starts
                // sign-in, tag 3 opens the invite dialog on tab 1, and any type other than 1, 2 or
                // 3 shares the app.
                int state = (int) emphasisButton.getTag();
                switch (state) {
                    case 1:
                        openMarketPage();
                        break;
                    case 2:
                        startSignInFlow();
                        break;
                    case 3:
                        showInviteDialog(1);
                        break;
                    default:
                        shareApp();
                        break;
                }
                break;
            case R.id.friendListToggle_home:
                if (getContext() == null) {
                    break;
                }
                showInviteDialog(0);
                break;
            case R.id.coinsParent_home:
                if (getContext() == null || !isAdded()) {
                    break;
                }
                // open shop
                openShop();
                break;
            case R.id.outerRewardedAdsParent:
                onRewardedAdClicked();
                break;
            case R.id.settings_home:
                if (getContext() == null) {
                    break;
                }
                // show settings dialog
                showSettingsDialog();
                break;
            case R.id.htp_row:
                // open how-to-play
                openHowToPlay(view);
                break;
            case R.id.share_game_row:
                // share game
                shareApp();
                break;
            case R.id.local_rule:
                openLocalRules();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the stats dialog for the stored user with the stored PlayerProfile. When it is
     * dismissed, the stats view is closed through the DialogManager and the name selector opens,
     * so the player can edit their profile next. Nothing opens if no UserProfile is stored.
     */
    private void openProfile() {
        if (getActivity() == null || ((MainActivity) getActivity()).getDialogManager() == null) {
            return;
        }
        UserProfile user = AppPreferences.getInstance().getUserProfile();
        PlayerProfile profile = AppPreferences.getInstance().getPlayerProfile();
        if (user != null) {
            ((MainActivity) getActivity()).getDialogManager()
                    .showPlayerStats(user.getA(), user.getN(),
                            user.getC(), profile, true, 0, false, new DialogManager.StatsActionListener() {
                                @Override
                                public void onStatsTabSelected(int position) {
                                }

                                @Override
                                public void onStatsDismissed() {
                                    if (getActivity() == null || getContext() == null) {
                                        return;
                                    }
                                    ((MainActivity) getActivity()).getDialogManager().dismissStats();
                                    UserProfile user = AppPreferences.getInstance().getUserProfile();
                                    if (user != null) {
                                        // show the player dialog
                                        showPlayerDialog();
                                    }
                                }
                            });
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent with a subject and a message followed by the store
     * link, and offers it through the system chooser. Only a missing string resource is caught.
     */
    private void shareApp() {
        try {
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.genric_share_subject));
            i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.genric_share_message) + " https://play.google.com/store/apps/details?id=com.jaldarix.ludo" + "\n\n");
            i.setType("text/plain");
            startActivity(Intent.createChooser(i, getResources().getText(R.string.share)));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the how-to-play screen only while resumed. The view argument plays no part, which lets
     * the settings dialog pass null.
     */
    private void openHowToPlay(View view) {
        if (getContext() == null || !isAdded() || !resumed) {
            return;
        }
        FragmentNavigator.getInstance().showScreen(getActivity(), 14, true, "howToPlayScreen", null);
    }

    private void openLocalRules() {
        if (getContext() == null || !isAdded() || !resumed) {
            return;
        }
        // The rules are marked as seen before navigating, so the flag is stored even if the screen
        // then fails to open.
        AppPreferences.getInstance().setLocalRulesSeen(getContext(), true);
        FragmentNavigator.getInstance().showScreen(getActivity(), 10, true, "localRuleScreen", null);
    }

    /**
     * Dispatches a mode id from the menu. Ids 1, 2 and 3 are local, multiplayer and challenge, and
     * any other id is computer play. The two online ids need AppUtils.hasSpecialMode and
     * connection type 1. For example, id 3 with another connection type shows the no-internet
     * dialog instead of connecting.
     */
    private void onModeSelected(int position) {
        switch (position) {
            case 1:
                // open local pass and play
                openLocalMode();
                break;
            case 2:
                if (!AppUtils.hasSpecialMode()) {
                    ToastManager.getInstance().showMessage(getString(R.string.disabledMultiplayerModeMsg), false);
                    return;
                }
                // open online multiplayer screen
                if (getActivity() == null || ((MainActivity) getActivity()).getConnectionType() != 1) {
                    // no internet
                    showMessageDialog(R.string.noInternetMultiplayerMessage_new, R.string.noInternetTitle);
                } else {
                    startMultiplayer(false);
                }
                break;
            case 3:
                if (!AppUtils.hasSpecialMode()) {
                    ToastManager.getInstance().showMessage(getString(R.string.disabledMultiplayerModeMsg), false);
                    return;
                }
                // open challenge
                if (getActivity() == null || ((MainActivity) getActivity()).getConnectionType() != 1) {
                    // no internet
                    showMessageDialog(R.string.noInternetMultiplayerMessage_new, R.string.noInternetTitle);
                } else {
                    startMultiplayer(true);
                }
                break;
            default:
                // open pass and play with AI
                openComputerMode();
                break;

        }
    }

    /**
     * Any earlier invite dialog is closed first, so only one instance exists. The tab argument
     * picks the starting tab: the friend toggle passes 0 and the emphasis button passes 1. Closing
     * the dialog redraws the header from the stored profile.
     */
    private void showInviteDialog(int tab) {
        if (getContext() == null || !resumed) {
            return;
        }
        dismissInviteDialog();
        inviteDialog = new FriendListDialog();
        inviteDialog.setInitialTab(tab);
        inviteDialog.setListener(new FriendListDialog.FriendListListener() {
            @Override
            public void onClose() {
                // refresh user info
                if (getContext() == null) {
                    return;
                }
                updateUserInfo(AppPreferences.getInstance().getUserProfile());
                refreshPlayerState();
            }
        });
        inviteDialog.show(getChildFragmentManager(), "homeInviteDialog");
    }

    /**
     * The reference is cleared even when the dialog is not showing, so the next showInviteDialog
     * builds a fresh one.
     */
    private void dismissInviteDialog() {
        if (inviteDialog != null) {
            if (inviteDialog.getDialog() != null && inviteDialog.getDialog().isShowing()) {
                inviteDialog.dismiss();
            }
            inviteDialog = null;
        }
    }


    /**
     * Auth states 4 and 5 go straight to the quota check. They first record the click time, which
     * updateAdCounter compares with today to keep the coin animation off for the rest of the day.
     * Any other state marks adRewardPending and connects, and signInCallback then runs
     * checkAdQuota after sign-in.
     */
    private void onRewardedAdClicked() {
        // show rewarded ad
        if (getActivity() == null) {
            return;
        }
        int state = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getFirebaseUser());
        if (state == 4 || state == 5) {
            AppPreferences.getInstance().setLastRewardedAdClick(Calendar.getInstance().getTimeInMillis());
            extraCoinsAnimation.setVisibility(View.GONE);
            extraCoinsAnimation.e();
            // logged in, show ads dialog
            checkAdQuota();
        } else {
            //connect using multiplayer login flow
            clearPendingFlags();
            adRewardPending = true;
            connectGame(state);
        }
    }

    /**
     * Type 0 is the offer shown by checkAdQuota. Type 1 is the post-reward dialog from
     * onAdShowRequested and cannot be cancelled. Watch id 0 leads to onAdRewardGranted. Any other
     * id returns the activity to page 0 and animates the balance up from 100 below the stored
     * coins, so 1,500 stored counts from 1,400 to 1,500.
     */
    private void showAdDialog(int type, boolean doubleRewards) {
        if (getContext() == null) {
            return;
        }
        dismissAdDialog();
        adDialog = new RewardedAdDialog(getContext(), type);
        adDialog.setDoubleRewardEnabled(doubleRewards);
        adDialog.setListener(new RewardedAdDialog.RewardedAdListener() {
            @Override
            public void onWatchClicked(int id) {
                if (getContext() == null || getActivity() == null) {
                    return;
                }
                dismissAdDialog();
                if (id == 0) {
                    onAdRewardGranted();
                } else {
                    ((MainActivity) getActivity()).setActivePage(0);
                    PlayerProfile profile = AppPreferences.getInstance().getPlayerProfile();
                    if (profile != null) {
                        flyCoinsToBalance(profile.getCoins() - 100, profile.getCoins());
                    }
                }
            }

            @Override
            public void onDoubleClicked() {
                if (getActivity() == null) {
                    return;
                }
            }
        });
        if (type == 1) {
            adDialog.setCancelable(false);
        }
        adDialog.show();
    }

    /**
     * The daily count is raised before the event is logged and the dialog shown, so any quota
     * check made from the dialog already includes this view.
     */
    private void onAdShowRequested() {
        incrementAdCount();
        logRewardedAdCompleted();
        showAdDialog(1, false);
    }

    /**
     * Asks MainActivity to show the interstitial, then hides the rewarded-ad button until the next
     * load callback redraws it.
     */
    private void onAdRewardGranted() {
        if (getActivity() == null) {
            return;
        }
        AppPreferences.getInstance().getString("ad_seen_count", AppUtils.getTodayDate() + "#0");
        // show ad
        ((MainActivity) getActivity()).showInterstitialAd();
        updateAdCounter(false);
    }

    /**
     * Returns without touching the dialog when the fragment is not resumed, so the reference is
     * kept in that case. Otherwise the dialog is dismissed if showing and the reference cleared.
     */
    private void dismissAdDialog() {
        if (getContext() == null || !isAdded() || !resumed) {
            return;
        }
        if (adDialog != null) {
            if (adDialog.isShowing()) {
                adDialog.dismiss();
            }
            adDialog = null;
        }
    }

    /**
     * The quota comes from GameConfig.getAdc, or 10 without a config. The stored string is split
     * on "#" and its count part subtracted. For example, a quota of 5 and a stored count of 3
     * leave 2, which opens the offer dialog, while a stored count of 5 shows the quota toast. The
     * date part is not compared here; updateAdCounter(true) and incrementAdCount handle a day
     * change.
     */
    private void checkAdQuota() {
        int count = 10;
        GameConfig config = AppPreferences.getInstance().getGameConfig();
        if (config != null) {
            count = config.getAdc();
        }
        String infoData = AppPreferences.getInstance().getString("ad_seen_count", AppUtils.getTodayDate() + "#0");
        if (infoData != null) {
            String[] parts = infoData.split("#");
            int seenCount = Integer.parseInt(parts[1]);
            int remaining = count - seenCount;
            if (remaining > 0) {
                showAdDialog(0, false);
            } else {
                ToastManager.getInstance().showMessage("You've used up today's quota, please come back tomorrow.", false);
            }
        }
    }


    /**
     * Auth states 4, 7, 6 and 1 register signInCallback and request the public_profile and
     * user_friends Facebook permissions. Any other state registers the callback and, only for
     * state 3, starts an account link.
     */
    private void startSignInFlow() {
        int state = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getFirebaseUser());
        // show Facebook login alert and sign-in user
        if (state != 4 && state != 7 && state != 6 && state != 1) {
            ((MainActivity) getActivity()).setLoginCallback(signInCallback);
            if (state == 3) {
                ((MainActivity) getActivity()).startAccountLink();
            }
        } else {
            ((MainActivity) getActivity()).setLoginCallback(signInCallback);
            ((MainActivity) getActivity()).requestFacebookPermissions(Arrays.asList("public_profile", "user_friends"));
        }
    }

    /**
     * Auth states 4 and 5 open the lobby at once. Any other state records one pending flag,
     * signInPending for plain multiplayer or multiplayerPending for challenge, and connects.
     * signInCallback then opens the matching lobby.
     */
    private void startMultiplayer(boolean challenge) {
        int state = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getFirebaseUser());
        if (state != 5 && state != 4) {
            // resolve connection auth before connecting to rooms
            clearPendingFlags();
            if (!challenge) {
                signInPending = true;
            } else {
                multiplayerPending = true;
            }
            connectGame(state);
        } else {
            showLobbyDialog(challenge);
        }
    }

    /**
     * The callback is registered and a non-cancellable "Connecting" progress shown before the
     * sign-in starts; signInCallback hides it in both of its methods. States 3 and 6 link
     * accounts, state 7 signs in with the current Facebook token, and every other state uses
     * startLogin.
     */
    private void connectGame(int state) {
        if (getActivity() == null) {
            return;
        }
        ((MainActivity) getActivity()).setLoginCallback(signInCallback);
        ((MainActivity) getActivity()).showProgress("Connecting", false);
        if (state == 3 || state == 6) {
            ((MainActivity) getActivity()).startAccountLink();
        } else if (state == 7) {
            ((MainActivity) getActivity()).signInWithFacebook(AccessToken.getCurrentAccessToken());
        } else {
            ((MainActivity) getActivity()).startLogin();
        }
    }

    /**
     * Takes the message resource first and the title second. It shows a single green OK button
     * with the second button hidden and the close icon visible. Both OK and close dismiss it, and
     * any earlier message dialog is closed first.
     */
    private void showMessageDialog(int message, int title) {
        if (getContext() == null) {
            return;
        }
        dismissMessageDialog();
        messageDialog = new ExitDialog2(getContext(), 1);
        messageDialog.setTitle(getString(title));
        messageDialog.setMessage(getString(message));
        messageDialog.setYesText(getString(R.string.ok));
        messageDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
        messageDialog.setNoHidden(true);
        messageDialog.setCloseVisible(true);
        messageDialog.setListener(new ExitDialog2.ExitListener() {
            @Override
            public void onYesClicked() {
                if (getContext() == null) {
                    return;
                }
                dismissMessageDialog();
            }

            @Override
            public void onNoClicked() {
            }

            @Override
            public void onCloseClicked() {
                if (getContext() == null) {
                    return;
                }
                dismissMessageDialog();
            }
        });
        messageDialog.show();
    }

    private void dismissMessageDialog() {
        if (messageDialog != null) {
            if (messageDialog.isShowing()) {
                messageDialog.dismiss();
            }
            messageDialog = null;
        }
    }

    /**
     * The displayed name is the text from getN cut at its first space, so "Sam Lee" shows as
     * "Sam". The flag drawable is looked up by the getC string. A resource id of 0 means no match,
     * so the flag is hidden. A null profile shows the placeholder name, default_avatar and no
     * flag. Both branches end by redrawing level and coins.
     */
    public void updateUserInfo(UserProfile profile) {
        if (profile != null) {
            String name = profile.getN();
            nameText.setText(name.split(" ")[0]);
            String avatar = profile.getA();
            MediaUtils.loadProfileImage(getContext(), avatarView, avatar);
            if (profile.getC() != null) {
                // look up the country name for the flag code
                String countryName = AssetDataLoader.getInstance().getData().get(profile.getC());
                int resourceId = MediaUtils.getDrawableIdByName(getContext(), profile.getC());
                if (resourceId > 0) {
                    flagView.setVisibility(View.VISIBLE);
                    flagView.setImageResource(resourceId);
                } else {
                    flagView.setVisibility(View.GONE);
                }
            } else {
                flagView.setVisibility(View.GONE);
            }
            updateStats();
        } else {
            nameText.setText(getString(R.string.player));
            MediaUtils.loadProfileImage(getContext(), avatarView, "default_avatar");
            flagView.setVisibility(View.GONE);
            updateStats();
        }
    }

    /**
     * Computes the level from XP and the config, then saves it only when higher than the stored
     * level, so the stored level can rise but is not lowered here. The raw balance goes into
     * coinsText's tag. The text is compact-formatted with 10000 as the second argument and its
     * spaces removed.
     */
    private void updateStats() {
        // update level and coins
        if (levelText == null || coinsText == null) {
            return;
        }
        PlayerProfile profile = AppPreferences.getInstance().getPlayerProfile();
        if (profile != null) {
            // Without a GameConfig the computed level stays 0, which is never above a stored
            // level, so the stored value is shown unchanged.
            int level = 0;
            GameConfig config = AppPreferences.getInstance().getGameConfig();
            if (config != null) {
                // calculate level for given xp data
                level = AppUtils.getLevelForXp(profile.getXp(), config.getlM());
            }
            if (level > profile.getL()) {
                profile.setL(level);
                // save new value to prefs
                AppPreferences.getInstance().savePlayerProfile(profile);
            }
            levelText.setText(String.valueOf(profile.getL()));
            // refreshCoins and similar callers read this tag as the balance currently on screen
            // when animating toward a new one.
            coinsText.setTag(profile.getCoins());
            String amount = AppUtils.formatCompactNumber(profile.getCoins(), 10000L);
            coinsText.setText(amount.replace(" ", ""));
        } else {
            coinsText.setTag(0);
            coinsText.setText(String.valueOf(0));
            levelText.setText(String.valueOf(0));
        }
    }

    /**
     * With fetching true, it reads today's seen count and stores a reset value if the date has
     * changed. It shows the remaining quota, and plays the coin animation only at exactly 10
     * remaining when the last click was on another day. No quota left, or fetching false, hides
     * the counter, animation, button and glow.
     */
    private void updateAdCounter(boolean fetching) {
        if (adCountText == null) {
            return;
        }
        int count = 10;
        GameConfig config = AppPreferences.getInstance().getGameConfig();
        if (config != null) {
            count = config.getAdc();
        }
        // if loaded. show orange glow, ad count
        if (fetching) {
            String todayIs = AppUtils.getTodayDate();
            String oldIs = AppPreferences.getInstance().getString("ad_seen_count", todayIs + "#0");
            if (oldIs != null) {
                String[] parts = oldIs.split("#");
                int lastSeen = 0;
                // The stored date is compared with today. An entry from an earlier day counts as 0
                // seen and is overwritten with "today#0", so quota resets at the first load of a
                // new day.
                if (parts[0].equals(todayIs)) {
                    lastSeen = Integer.parseInt(parts[1]);
                } else {
                    // new day, reset old counter
                    String newIs = todayIs + "#" + 0;
                    AppPreferences.getInstance().putString("ad_seen_count", newIs);
                }
                int remaining = count - lastSeen;
                String remainingText = "0";
                if (remaining > 0) {
                    remainingText = String.valueOf(remaining);
                }
                if (remaining > 0) {
                    adCountText.setText(remainingText);
                    adCountText.setVisibility(View.VISIBLE);
                    rewardedAdsParent.setVisibility(View.VISIBLE);
                    // With the default quota of 10, this is true only when no ad has been seen
                    // today. The last-click check then keeps the animation off once the player has
                    // tapped the button today.
                    if (remaining == 10) {
                        long millis = AppPreferences.getInstance().getLastRewardedAdClick();
                        String prevSeen = AppUtils.formatDate(millis);
                        if (!AppUtils.getTodayDate().equals(prevSeen))
                        {
                            extraCoinsAnimation.setVisibility(View.VISIBLE);
                            extraCoinsAnimation.setSpeed(0.4f);
                            extraCoinsAnimation.b();
                        }
                    }
                } else {
                    adCountText.setVisibility(View.GONE);
                    extraCoinsAnimation.setVisibility(View.GONE);
                    extraCoinsAnimation.e();
                    rewardedAdsParent.setVisibility(View.GONE);
                    rewardGlow.setVisibility(View.GONE);
                }
            }
        } else {
            extraCoinsAnimation.setVisibility(View.GONE);
            extraCoinsAnimation.e();
            rewardedAdsParent.setVisibility(View.GONE);
            adCountText.setVisibility(View.GONE);
            rewardGlow.setVisibility(View.GONE);
            adCountText.setText(String.valueOf(0));
        }
    }

    /**
     * Increments today's seen count. A stored date other than today starts from 0. For example,
     * "today#2" becomes "today#3", and a stale entry becomes "today#1".
     */
    private void incrementAdCount() {
        String todayIs = AppUtils.getTodayDate();
        String oldIs = AppPreferences.getInstance().getString("ad_seen_count", todayIs + "#0");
        if (oldIs != null) {
            String[] parts = oldIs.split("#");
            int lastSeen = 0;
            if (todayIs.equals(parts[0])) {
                lastSeen = Integer.parseInt(parts[1]);
            }
            lastSeen++;
            String newIs = todayIs + "#" + lastSeen;
            AppPreferences.getInstance().putString("ad_seen_count", newIs);
        }
    }

    /**
     * Position 4 picks lobby4. Any other position picks lobby2, unless challenge is set, which
     * also picks lobby4. Challenge opens the challenge screen with the lobby and mode flag.
     * Otherwise the multiplayer screen gets the bet amount as betRoomId. org.json's put with a
     * null value stores no key, so betRoom does not appear in the string.
     */
    private void openLobby(int position, boolean challenge, int betAmount) {
        if (getContext() == null || !isAdded() || !resumed) {
            return;
        }
        String lobbyName = "lobby2";
        switch (position) {
            case 4:
                lobbyName = "lobby4";
                break;
            default:
                lobbyName = "lobby2";
                if (challenge) {
                    lobbyName = "lobby4";
                }
                break;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("lobbyName", lobbyName);
            data.put("challenge_mode", challenge);
            if (challenge) {
                FragmentNavigator.getInstance().showScreen(getActivity(), 13, true, "challengeModeScreen", data.toString());
            } else {
                data.put("betRoom", null);
                data.put("betRoomId", betAmount);
                FragmentNavigator.getInstance().showScreen(getActivity(), 4, true, "multiPlayerScreen", data.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }


    /**
     * Sends the NORMAL opponent type's ordinal to the colour selector screen, and sets the
     * activity's screen name before navigating.
     */
    private void openLocalMode() {
        if (getContext() == null || !isAdded() || !resumed) {
            return;
        }
        ((MainActivity) getActivity()).setScreenName("LocalMP");
        JSONObject data = new JSONObject();
        try {
            data.put("opponentType", Player.PlayerType.NORMAL.ordinal());
            FragmentNavigator.getInstance().showScreen(getActivity(), 5, true, "colorSelectorScreen", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as openLocalMode with the AI opponent type. Navigation sits outside the try, so
     * the colour selector still opens if the put throws, with whatever data the object then holds.
     */
    private void openComputerMode() {
        if (getContext() == null || !isAdded() || !resumed) {
            return;
        }
        ((MainActivity) getActivity()).setScreenName("Comp");
        JSONObject data = new JSONObject();
        try {
            data.put("opponentType", Player.PlayerType.AI.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FragmentNavigator.getInstance().showScreen(getActivity(), 5, true, "colorSelectorScreen", data.toString());
    }

    /**
     * Receives the player count and bet room from the count dialog, closes it, and opens the plain
     * lobby. A count of 4 maps to lobby4 and any other count to lobby2.
     */
    private PlayerCountDialog.PlayerCountListener modeSelectListener = new PlayerCountDialog.PlayerCountListener() {
        @Override
        public void onPlay(int players, int betRoom) {
            if (getContext() == null) {
                return;
            }
            dismissLobbyDialog();
            openLobby(players, false, betRoom);
        }
    };

    /**
     * Plain multiplayer asks for the player count first. Challenge skips the dialog and calls
     * openLobby(2, true, 0), which picks lobby4 because challenge is set.
     */
    private void showLobbyDialog(boolean challenge) {
        if (!challenge) {
            dismissLobbyDialog();
            roomDialog = new PlayerCountDialog(getActivity(), 1);
            roomDialog.setListener(modeSelectListener);
            roomDialog.show();
        } else {
            openLobby(2, challenge, 0);
        }
    }

    /**
     * The reference is cleared even when the dialog was already closed, so showLobbyDialog always
     * builds a new one.
     */
    private void dismissLobbyDialog() {
        if (roomDialog != null) {
            if (roomDialog.isShowing()) {
                roomDialog.dismiss();
            }
            roomDialog = null;
        }
    }

    /**
     * Returns true whenever the activity reports the shop as ready, even when the dialog is not
     * shown because the fragment is not resumed. Returns false, after a log line, when the shop is
     * not ready.
     */
    private boolean openShop() {
        boolean requested = false;
        if (getActivity() != null && ((MainActivity) getActivity()).isShopReady()) {
            // show shop
            if (getContext() != null && isAdded() && resumed) {
                dismissShopDialog();
                shopDialog = new ShopDialog();
                shopDialog.show(getChildFragmentManager(), "shopDialog");
            }
            requested = true;
        } else {
            Log.d("###", "failed to init shop data.");
        }
        return requested;
    }

    private void dismissShopDialog() {
        if (shopDialog != null) {
            if (shopDialog.isVisible()) {
                shopDialog.dismiss();
            }
            shopDialog = null;
        }
    }

    private void refreshPlayerState() {
        if (AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getFirebaseUser()) != 5) {
        }
    }

    /**
     * Public entry for redrawing the balance. With a refresh pending and a stored profile, coins
     * fly from the screen centre and the number counts from the tag value to the stored balance.
     * The flag is then cleared. Otherwise the stats are simply redrawn.
     */
    public void refreshCoins() {
        if (getContext() == null) {
            return;
        }

        if (isRefreshPending()) {
            PlayerProfile profile = AppPreferences.getInstance().getPlayerProfile();
            if (profile != null) {
                flyCoinsToBalance((Integer) coinsText.getTag(), profile.getCoins());
            } else {
                updateStats();
            }
            clearRefreshFlag();
        } else {
            updateStats();
        }
    }

    private void clearRefreshFlag() {
        refreshPending = false;
    }

    private boolean isRefreshPending() {
        return refreshPending;
    }

    /**
     * Opens the name selector for the stored user, closing any earlier instance. The avatar and
     * country pickers launched from it push their choice back through showPlayer while it is open.
     */
    public void showPlayerDialog() {
        dismissPlayerDialog();
        playerSelectDialog = new NameSelectorDialog(getContext(), 1);
        playerSelectDialog.setPlayer(AppPreferences.getInstance().getUserProfile());
        playerSelectDialog.setListener(nameSelectListener);
        playerSelectDialog.show();
    }


    public void dismissPlayerDialog() {
        if (playerSelectDialog != null) {
            if (playerSelectDialog.isShowing()) {
                playerSelectDialog.dismiss();
            }
            playerSelectDialog = null;
        }
    }

    /**
     * callback for name select dialog
     */
    private NameSelectorDialog.NameSelectorListener nameSelectListener =
            new NameSelectorDialog.NameSelectorListener() {
                @Override
                public void onContinue(UserProfile player) {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    ((MainActivity) getActivity()).saveProfile(player);
                    dismissPlayerDialog();
                }

                @Override
                public void onSkip() {
                    dismissPlayerDialog();
                }

                @Override
                public void onProfileClick(UserProfile player) {
                    if (getContext() == null || !isAdded()) {
                        return;
                    }
                    showFriendDialog(player);
                }

                @Override
                public void onCountryClick(UserProfile player) {
                    if (getContext() == null || !isAdded()) {
                        return;
                    }
                    showProfileDialog(player);
                }
            };

    /**
     * Opens the avatar picker for the given profile. In auth state 5 it adds one more avatar
     * choice, built from "fb_" and a value read from the current Facebook AccessToken. A pick is
     * shown in the open name selector before the picker closes.
     */
    public void showFriendDialog(UserProfile user) {
        dismissFriendDialog();
        friendRequestDialog = new AvatarSelectorDialog(getContext(), 1);
        friendRequestDialog.setProfile(user);
        com.google.firebase.auth.c firebaseUser = ((MainActivity) getActivity()).getFirebaseUser();
        if (AuthManager.getInstance().getAuthState(firebaseUser) == 5) {
            String fbAvatar = "fb_" + AccessToken.getCurrentAccessToken().i();
            friendRequestDialog.setExtraAvatar(fbAvatar);
        }
        friendRequestDialog.setListener(new AvatarSelectorDialog.Callback() {
            @Override
            public void onSelect(UserProfile user) {
                if (getContext() == null || !isAdded()) {
                    return;
                }
                // set selected pic for current user and refresh data
                if (playerSelectDialog != null && playerSelectDialog.isShowing()) {
                    playerSelectDialog.showPlayer(user);
                }
                dismissFriendDialog();
            }

            @Override
            public void onCancel() {
                if (getContext() == null || !isAdded()) {
                    return;
                }
                // dismiss dialog
                dismissFriendDialog();
            }
        });
        friendRequestDialog.show();
    }

    public void dismissFriendDialog() {
        if (friendRequestDialog != null) {
            if (friendRequestDialog.isShowing()) {
                friendRequestDialog.dismiss();
            }
            friendRequestDialog = null;
        }
    }

    /**
     * Opens the country list for the given profile. The chosen country is shown in the name
     * selector if that dialog is still open, then the list closes.
     */
    public void showProfileDialog(UserProfile player) {
        dismissProfileDialog();
        playerDialog = new CountryListDialog(getContext(), -1);
        playerDialog.setProfile(player);
        playerDialog.setListener(new CountryListDialog.Listener() {
            @Override
            public void onCountrySelected(UserProfile user) {
                if (getContext() == null || !isAdded()) {
                    return;
                }
                // set selected flag for current user and refresh data
                if (playerSelectDialog != null && playerSelectDialog.isShowing()) {
                    playerSelectDialog.showPlayer(user);
                }
                dismissProfileDialog();
            }
        });
        playerDialog.show();
    }

    private void dismissProfileDialog() {
        if (playerDialog != null) {
            if (playerDialog.isShowing()) {
                playerDialog.dismiss();
            }
            playerDialog = null;
        }
    }

    /**
     * Posted to coinsText so the calculation runs after layout, when getLocationInWindow and the
     * icon's size are valid. Coins start at the screen centre. The end point offsets the icon's
     * window position so a coin of ad_bubble_dimen size lands centred on it. For example, an icon
     * at x 600 and 80 px wide with 40 px coins gives an end x of 600 + 40 - 20 = 620.
     */
    public void flyCoinsToBalance(final int fromCoins, final int toCoins) {
        coinsText.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null || !isAdded()) {
                    return;
                }
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int screenHeight = metrics.heightPixels;
                // coins start from the screen centre
                int[] start = {metrics.widthPixels / 2, screenHeight / 2};
                int[] end = new int[2];
                coinIcon.getLocationInWindow(end);
                int coinSize = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
                end[0] += coinIcon.getWidth() / 2 - coinSize / 2;
                int top = end[1];
                end[1] = coinIcon.getHeight() / 2 - coinSize / 2 + top;
                animateCoins(start, end, fromCoins, toCoins);
            }
        });
    }

    /**
     * Clears the activity's animation layer and adds five hidden coin views, then waits for a
     * layout pass before animating. Each coin is first placed around the start point by a 1 ms
     * translation kept with fillAfter. The coins then fly to the target one after another. The
     * coin sound and balance count start with the last coin, and the layer is cleared about a
     * second later.
     */
    public void animateCoins(final int[] from, final int[] to, final int fromCoins, final int toCoins) {
        final int coinSize = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(coinSize, coinSize);
        if (getActivity() == null) {
            return;
        }
        final ImageView coin1 = new ImageView(getContext());
        coin1.setLayoutParams(params);
        coin1.setImageResource(R.drawable.coin);
        coin1.setVisibility(View.INVISIBLE);
        final ImageView coin2 = new ImageView(getContext());
        coin2.setLayoutParams(params);
        coin2.setImageResource(R.drawable.coin);
        coin2.setVisibility(View.INVISIBLE);
        final ImageView coin3 = new ImageView(getContext());
        coin3.setLayoutParams(params);
        coin3.setImageResource(R.drawable.coin);
        coin3.setVisibility(View.INVISIBLE);
        final ImageView coin4 = new ImageView(getContext());
        coin4.setLayoutParams(params);
        coin4.setImageResource(R.drawable.coin);
        coin4.setVisibility(View.INVISIBLE);
        final ImageView coin5 = new ImageView(getContext());
        coin5.setLayoutParams(params);
        coin5.setImageResource(R.drawable.coin);
        coin5.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).clearAnimationLayer();
        ((MainActivity) getActivity()).getAnimationLayer().addView(coin1);
        ((MainActivity) getActivity()).getAnimationLayer().addView(coin2);
        ((MainActivity) getActivity()).getAnimationLayer().addView(coin3);
        ((MainActivity) getActivity()).getAnimationLayer().addView(coin4);
        ((MainActivity) getActivity()).getAnimationLayer().addView(coin5);
        ((MainActivity) getActivity()).getAnimationLayer().post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || getContext() == null) {
                    return;
                }
                // spread the coins around the start point
                TranslateAnimation spread1 = new TranslateAnimation(from[0], from[0], from[1], from[1]);
                spread1.setDuration(1);
                spread1.setFillAfter(true);
                TranslateAnimation spread2 = new TranslateAnimation(from[0], from[0] - coinSize, from[1], from[1]);
                spread2.setDuration(1);
                spread2.setFillAfter(true);
                TranslateAnimation spread3 = new TranslateAnimation(from[0], from[0] + coinSize, from[1], from[1]);
                spread3.setDuration(1);
                spread3.setFillAfter(true);
                TranslateAnimation spread4 = new TranslateAnimation(from[0], from[0] - coinSize / 2, from[1], from[1] + coinSize);
                spread4.setDuration(1);
                spread4.setFillAfter(true);
                TranslateAnimation spread5 = new TranslateAnimation(from[0], from[0] + coinSize / 2, from[1], from[1] + coinSize);
                spread5.setDuration(1);
                spread5.setFillAfter(true);
                // Only the fifth spread carries the listener. All five spreads start together with
                // a 1 ms duration, so its end means every coin is in place.
                spread5.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (getContext() == null || !isAdded()) {
                            return;
                        }
                        // fly each coin to the balance icon
                        final TranslateAnimation fly1 = new TranslateAnimation(from[0], to[0], from[1], to[1]);
                        fly1.setDuration(400);
                        fly1.setFillAfter(true);
                        final TranslateAnimation fly2 = new TranslateAnimation(from[0] - coinSize, to[0], from[1], to[1]);
                        fly2.setDuration(400);
                        fly2.setFillAfter(true);
                        final TranslateAnimation fly3 = new TranslateAnimation(from[0] + coinSize, to[0], from[1], to[1]);
                        fly3.setDuration(400);
                        fly3.setFillAfter(true);
                        final TranslateAnimation fly4 = new TranslateAnimation(from[0] - coinSize / 2, to[0], from[1] + coinSize, to[1]);
                        fly4.setDuration(400);
                        fly4.setFillAfter(true);
                        final TranslateAnimation fly5 = new TranslateAnimation(from[0] + coinSize / 2, to[0], from[1] + coinSize, to[1]);
                        fly5.setDuration(400);
                        fly5.setFillAfter(true);
                        // The fly starts are staggered at 10, 100, 200, 300 and 400 ms, and each
                        // lasts 400 ms. The last coin therefore lands about 800 ms after the
                        // spread ends. Each start re-checks attachment, because the delay may
                        // outlast the fragment.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && isAdded()) {
                                    coin1.startAnimation(fly1);
                                }
                            }
                        }, 10);
                        // At 400 ms, as the fifth coin leaves, the coin sound plays and the
                        // balance starts counting, so the number changes while the coins arrive.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && isAdded()) {
                                    SoundManager.getInstance().playCoinSound(getContext());
                                    animateCoinCount(fromCoins, toCoins);
                                }
                            }
                        }, 400);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && isAdded()) {
                                    coin2.startAnimation(fly2);
                                }
                            }
                        }, 100);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && isAdded()) {
                                    coin3.startAnimation(fly3);
                                }
                            }
                        }, 200);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && isAdded()) {
                                    coin4.startAnimation(fly4);
                                }
                            }
                        }, 300);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && isAdded()) {
                                    coin5.startAnimation(fly5);
                                }
                            }
                        }, 400);
                        // Clears the layer at 1000 ms, after the last flight ends at about 800 ms,
                        // which removes all five coin views.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && getActivity() != null && isAdded()) {
                                    ((MainActivity) getActivity()).clearAnimationLayer();
                                }
                            }
                        }, 1000);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                coin1.startAnimation(spread1);
                coin2.startAnimation(spread2);
                coin3.startAnimation(spread3);
                coin4.startAnimation(spread4);
                coin5.startAnimation(spread5);
            }
        });
    }

    /**
     * Counts the balance text from one value to another over 800 ms, formatting each frame like
     * updateStats. At 850 ms, just after the count ends, updateStats redraws from stored data, so
     * the final text and tag match the saved profile.
     */
    private void animateCoinCount(int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (getActivity() == null) {
                    return;
                }
                int value = (Integer) animation.getAnimatedValue();
                coinsText.setText(AppUtils.formatCompactNumber(value, 10000L).replace(" ", ""));
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && isAdded()) {
                    updateStats();
                }
            }
        }, 850);
        animator.start();
    }

    // the event is built but not sent
    private void logRewardedAdOpen() {
        String country = AppUtils.getCountryCode(getContext());
        JsonObject header = new JsonObject();
        header.addProperty("versionName", "3.44");
        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", 1);
        String userId = ((MainActivity) getActivity()).getUserId();
        user.addProperty("type", userId == null ? "" : userId);
        header.addProperty("callType", 0);
        header.addProperty("callName", "event");
        JsonObject data = new JsonObject();
        data.addProperty("eId", "Rewarded ad open");
        data.addProperty("appNm", "ludo");
        PlayerProfile profile = AppPreferences.getInstance().getPlayerProfile();
        data.addProperty("property1", profile != null ? String.valueOf(profile.getCoins()) : "");
        if (country == null) {
            data.addProperty("country", "");
        } else {
            data.addProperty("country", country);
        }
        JsonObject event = new JsonObject();
        event.add("header", header);
        event.add("user", user);
        event.add("data", data);
    }

    // the event is built but not sent
    private void logRewardedAdCompleted() {
        String country = AppUtils.getCountryCode(getContext());
        JsonObject header = new JsonObject();
        header.addProperty("versionName", "3.44");
        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", 1);
        String userId = ((MainActivity) getActivity()).getUserId();
        user.addProperty("type", userId == null ? "" : userId);
        header.addProperty("callType", 0);
        header.addProperty("callName", "event");
        JsonObject data = new JsonObject();
        data.addProperty("eId", "Rewarded ad completed");
        data.addProperty("appNm", "ludo");
        PlayerProfile profile = AppPreferences.getInstance().getPlayerProfile();
        data.addProperty("property1", profile != null ? String.valueOf(profile.getCoins()) : "");
        if (country == null) {
            data.addProperty("country", "");
        } else {
            data.addProperty("country", country);
        }
        JsonObject event = new JsonObject();
        event.add("header", header);
        event.add("user", user);
        event.add("data", data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the home layout without attaching it; the fragment manager attaches the
        // returned view.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null saved state means the view is not being restored. Only then is the screen name
        // set and pending launch data handled.
        boolean freshStart = savedInstanceState == null;
        if (freshStart) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setScreenName("Home");
            }
            String[] data = ((MainActivity) getActivity()).getDeepLinkParts();
            // check payload data
            if (data == null || data.length < 2) {
                // handle from pending parts
                Map<String, Object> pendingData = ((MainActivity) getActivity()).getPendingParams();
                if (pendingData != null && !pendingData.isEmpty()) {
                    ((MainActivity) getActivity()).processPendingData();
                }
            }
        }
        resumed = true;
        avatarView = view.findViewById(R.id.userDp_home);
        nameText = view.findViewById(R.id.userName_home);
        flagView = view.findViewById(R.id.flag_home);
        levelText = view.findViewById(R.id.userLevel_home);
        coinsText = view.findViewById(R.id.coinsHome);
        coinIcon = view.findViewById(R.id.coin_home);
        rewardedAdsParent = view.findViewById(R.id.outerRewardedAdsParent);
        extraCoinsAnimation = view.findViewById(R.id.animation_view);

        // A failure while loading or starting the coin animation is caught and printed, so view
        // setup carries on.
        try
        {
            extraCoinsAnimation.setAnimation("extra_coins_animation.json");
            extraCoinsAnimation.setRepeatCount(ValueAnimator.INFINITE);
            extraCoinsAnimation.b();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        adCountText = view.findViewById(R.id.outerAdCount_home);
        rewardGlow = view.findViewById(R.id.rewardedAdGlow_home);
        friendListToggle = view.findViewById(R.id.friendListToggle_home);
        emphasisButton = view.findViewById(R.id.emphasisButton_home);
        emphasisButton.setOnClickListener(clickListener);
        menuRecycler = view.findViewById(R.id.homeMenuList);

        // The menu scrolls horizontally. Spacing between cards uses the homeLevelStarSize
        // dimension.
        menuRecycler.setLayoutManager(new ScrollSpeedLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        menuRecycler.addItemDecoration(new LinearSpacingDecoration(getContext().getResources().getDimensionPixelSize(R.dimen.homeLevelStarSize), true, true));
        new a_2(new me.everything.a.a.a.a.b(menuRecycler));

        levelProgress = view.findViewById(R.id.levelProgress_home);
        expText = view.findViewById(R.id.userExp_home);
        rewardedAdsParent.setOnClickListener(clickListener);
        view.findViewById(R.id.settings_home).setOnClickListener(clickListener);
        view.findViewById(R.id.share_game_row).setOnClickListener(clickListener);
        friendListToggle.setOnClickListener(clickListener);
        friendListToggle.setVisibility(View.VISIBLE);
        avatarView.setOnClickListener(clickListener);
        view.findViewById(R.id.coinsParent_home).setOnClickListener(clickListener);
        // Sets the emphasis prompt and its tag before the activity is told the home view exists,
        // so the button is ready for taps.
        updateEmphasisButton();
        ((MainActivity) getActivity()).onHomeViewCreated();

        RelativeLayout mAdOuterContainer = (RelativeLayout) view.findViewById(R.id.ad_outer);
        mAdOuterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the left house ad only when its container is visible and AdManager2 still
                // reports the ad available at tap time.
                if (v.getVisibility() == View.VISIBLE && AdManager2.getInstance(getActivity()).isLeftAdAvailable()) {
                    showLeftAd();
                }
            }
        });

        // The left ad container is made visible only when an ad is available. The AdManager2
        // drawable is shown as a bitmap, with ad_normal used when that drawable is null.
        if (AdManager2.getInstance(getActivity()).isLeftAdAvailable()) {
            mAdOuterContainer.setVisibility(View.VISIBLE);
            ImageView mAdView = (ImageView) view.findViewById(R.id.home_ads);
            Drawable drawable = AdManager2.getInstance(getActivity()).getLeftAdDrawable();
            if (drawable != null) {
                mAdView.setImageBitmap(AppUtils.drawableToBitmap(drawable));
            }else{
                mAdView.setImageResource(R.drawable.ad_normal);
            }
        }

        RelativeLayout mAdOuterContainerRight = (RelativeLayout) view.findViewById(R.id.ad_outer_right);
        mAdOuterContainerRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getVisibility() == View.VISIBLE && AdManager2.getInstance(getActivity()).isRightAdAvailable()) {
                    showRightAd();
                }
            }
        });
        // Same handling for the right ad slot, using AdManager2's right-side methods.
        if (AdManager2.getInstance(getActivity()).isRightAdAvailable()) {
            mAdOuterContainerRight.setVisibility(View.VISIBLE);
            ImageView mAdView = (ImageView) view.findViewById(R.id.home_ads_right);
            Drawable drawable = AdManager2.getInstance(getActivity()).getRightAdDrawable();
            if (drawable != null) {
                mAdView.setImageBitmap(AppUtils.drawableToBitmap(drawable));
            }else{
                mAdView.setImageResource(R.drawable.ad_normal);
            }
        }

        updateUserInfo(AppPreferences.getInstance().getUserProfile());
        // The first unavailable report stays silent, and all rewarded-ad parts start hidden until
        // onRewardLoaded shows them.
        adRequested = true;
        extraCoinsAnimation.setVisibility(View.GONE);
        extraCoinsAnimation.e();
        rewardedAdsParent.setVisibility(View.GONE);
        adCountText.setVisibility(View.GONE);
        rewardGlow.setVisibility(View.GONE);
        // The listeners are set on the AdManager2 singleton each time the view is built, so ad
        // callbacks reach this fragment's current views.
        AdManager2.getInstance(getActivity()).setRewardedAdListener(rewardedAdListener);
        AdManager2.getInstance(getActivity()).setInterstitialListener(interstitialListener);
        refreshPlayerState();
        String gameId = AppPreferences.getInstance().getPendingGameId();
        String[] deepLinkData = ((MainActivity) getActivity()).getDeepLinkParts();
        // The activity's fresh-start hook runs once per fragment instance, on the first build that
        // is not a state restore.
        if (freshStart && !initialized) {
            ((MainActivity) getActivity()).onFreshHomeStart();
        }
        boolean showAd = false;
        boolean showRules = false;
        // Priority order: a stored game owned by this user (first fresh build only), then a
        // deep-link room, then the one-time tutorial, then the main menu. Only the main-menu
        // branch can request an interstitial, so showAd stays false in the other three.
        if (freshStart && !initialized && gameId != null && isOwnGameId(gameId)) {
            // verify if the room exists
            resumeGame(gameId);
        } else if (deepLinkData != null && deepLinkData.length > 1) {
            ((MainActivity) getActivity()).openDeepLinkRoom();
        } else if (!AppPreferences.getInstance().isTutorialDone(getContext())) {
            // open the tutorial game now
            AppPreferences.getInstance().setTutorialDone(getContext(), true);
            startTutorialGame();
            showRules = true;
        } else {
            ((MainActivity) getActivity()).showMainMenu();
            showAd = shouldShowAd();
        }
        // On the first build the menu jumps to its last item at once rather than after a delay. If
        // an interstitial was requested, the scroll is left to onInterstitialClosed.
        populateMenu(!initialized, showAd);
        onInterstitialRequested(showAd);
        // onHomeShown is skipped on the build that launches the tutorial, and on every later
        // rebuild.
        if (!initialized && !showRules) {
            ((MainActivity) getActivity()).onHomeShown();
        }
        ((MainActivity) getActivity()).setHomeVisitCount(((MainActivity) getActivity()).getHomeVisitCount() + 1);
        initialized = true;
    }

    /**
     * Sets syncing before the lookup starts, so menu taps are ignored until the lookup decides
     * whether to resume.
     */
    private void resumeGame(String gameId) {
        syncing = true;
        checkIncompleteGame();
    }

    /**
     * Shows a sync progress dialog and queries the database with "ps" and the user id, handling
     * the result in a ValueEventListener. Every path that does not resume a game clears syncing
     * and hides the progress. A missing user id ends the sync at once.
     */
    private void checkIncompleteGame() {
        if (getContext() == null || getActivity() == null) {
            syncing = false;
            return;
        }
        ((MainActivity) getActivity()).showProgress("Syncing Your Game.", false);
        String myId = ((MainActivity) getActivity()).getUserId();
        if (myId != null) {
            Log.d("###", "now checking incomplete Game data");
            ((MainActivity) getActivity()).getDatabase().a("ps").a(myId).b(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (getContext() == null) {
                        syncing = false;
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).hideProgress();
                        }
                        return;
                    }
                    ToastManager.getInstance().showToast("PS NODE, RECEIVED DATA :\n" + dataSnapshot);
                    Log.d("###", "incomplete Game data received: " + dataSnapshot);
                    if (dataSnapshot != null) {
                        // A null value clears the stored game id. When isM is true, getL and getT
                        // must both be present. The converted timestamp must then be less than
                        // 45,000 ms old: 30 seconds old resumes, while 50 seconds old clears the
                        // id. When isM is false, a non-empty getId is enough to resume.
                        PendingGameState gd = dataSnapshot.getValue(PendingGameState.class);
                        if (gd == null) {
                            syncing = false;
                            AppPreferences.getInstance().setPendingGameId((String) null);
                            ((MainActivity) getActivity()).hideProgress();
                        } else {
                            if (gd.isM()) {
                                if (gd.getL() == null || gd.getL().isEmpty() || gd.getT() == null) {
                                    syncing = false;
                                    AppPreferences.getInstance().setPendingGameId((String) null);
                                    ((MainActivity) getActivity()).hideProgress();
                                    return;
                                }
                                Object timestamp = gd.getT();
                                long time = ServerTimeSync.getInstance().convertServerTimestampToLocal((Long) timestamp);
                                if (ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis()) - time < 45000) {
                                    // now open your room
                                    resumeMultiplayerRoom(gd.getL(), gd.getId());
                                } else {
                                    syncing = false;
                                    AppPreferences.getInstance().setPendingGameId((String) null);
                                    ((MainActivity) getActivity()).hideProgress();
                                }
                            } else {
                                if (gd.getId() == null || gd.getId().isEmpty()) {
                                    syncing = false;
                                    AppPreferences.getInstance().setPendingGameId((String) null);
                                    ((MainActivity) getActivity()).hideProgress();
                                    return;
                                }
                                resumeMultiplayerRoom(gd.getL(), gd.getId());
                            }
                        }
                    } else {
                        syncing = false;
                        ((MainActivity) getActivity()).hideProgress();
                    }
                }

                // On a cancelled read, only syncing and the progress are reset. The stored game id
                // is kept, so a later fresh start can try again.
                @Override
                public void onCancelled(DatabaseError error) {
                    if (getContext() == null || getActivity() == null) {
                        return;
                    }
                    syncing = false;
                    ((MainActivity) getActivity()).hideProgress();
                }
            });
        } else {
            syncing = false;
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgress();
            }
        }
    }

    /**
     * Closes every home dialog and the progress before navigating, so nothing is left over the
     * game screen. If the fragment is not resumed, the sync ends without opening the room.
     */
    private void resumeMultiplayerRoom(String l, String id) {
        if (getContext() == null || !isAdded() || !resumed) {
            syncing = false;
            ((MainActivity) getActivity()).hideProgress();
            return;
        }
        dismissAllDialogs();
        ((MainActivity) getActivity()).hideProgress();
        openMultiplayerScreen(l, id);
    }

    /**
     * Public so the resume path and others can open a specific game. It clears syncing and passes
     * the lobby and game id as lobbyName and mathId. betRoom is set to null, which leaves no such
     * key.
     */
    public void openMultiplayerScreen(String lobbyName, String gameId) {
        syncing = false;
        JSONObject data = new JSONObject();
        try {
            data.put("lobbyName", lobbyName);
            data.put("betRoom", null);
            data.put("mathId", gameId);
            FragmentNavigator.getInstance().showScreen(getActivity(), 4, true, "multiPlayerScreen", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored game id is split on "~~", and its first part, trimmed, must equal the current
     * user id ignoring case. For example, "abc~~xyz" matches a user id of "ABC". It returns false
     * when hasSpecialMode is off or when getUserId returns null.
     */
    private boolean isOwnGameId(String gameData) {
        boolean isOwn = false;
        if (AppUtils.hasSpecialMode() && gameData != null) {
            String[] parts = gameData.split("~~");
            if (parts.length > 0 && parts[0].trim().equalsIgnoreCase(((MainActivity) getActivity()).getUserId())) {
                isOwn = true;
            }
        }
        return isOwn;
    }

    /**
     * Mode order comes from preferences, "0,1,2,3" when empty. Any list with fewer than four
     * entries is replaced by that default, and a non-numeric entry makes Integer.parseInt throw. A
     * header slot with position -1 comes first, and the listener ignores -1. Each mode slot stores
     * its list index as level, its id as position, and its icon and label. Ids 2 and 3 are active
     * only when online and hasSpecialMode are both true.
     */
    private void populateMenu(boolean skipAnimation, boolean adVisible) {
        // get list of enabled modes for this app.
        String modeString = AppPreferences.getInstance().getModeOrder();
        if (modeString == null || modeString.isEmpty()) {
            modeString = "0,1,2,3";
        }
        String[] modesArray = modeString.trim().split(",");
        // list should have 4 modes
        if (modesArray.length < 4) {
            modesArray = new String[]{"0", "1", "2", "3"};
        }

        boolean multiplayerEnabled = AppUtils.hasSpecialMode();
        List<Slot> slots = new ArrayList<>();
        Slot headerSlot = new Slot();
        headerSlot.setPosition(-1);
        headerSlot.setLevel(-1);
        headerSlot.setActive(true);
        slots.add(headerSlot);
        boolean online = false;
        if (getActivity() != null) {
            online = ((MainActivity) getActivity()).getConnectionType() == 1;
        }
        for (int i = 0; i < modesArray.length; i++) {
            int mode = Integer.parseInt(modesArray[i].trim());
            Slot slot = new Slot();
            slot.setLevel(i);
            slot.setPosition(mode);
            slot.setCount(getModeIcon(mode));
            slot.setLabel(getModeLabel(mode));
            if (slot.getPosition() == 2 || slot.getPosition() == 3) {
                // online modes need connectivity and the mode enabled
                slot.setActive(online && multiplayerEnabled);
            } else {
                slot.setActive(true);
            }
            slots.add(slot);
        }
        GameModeAdapter adapter;
        // An existing adapter is kept and only re-sorted, so the slots built above reach the menu
        // only on the first build, when the adapter is created.
        if (menuRecycler.getAdapter() == null) {
            // create new adapter, as its the first launch
            adapter = new GameModeAdapter(getContext(), slots);
            menuRecycler.setAdapter(adapter);
            if (getActivity() != null) {
                adapter.sortModes();
            }
        } else {
            adapter = (GameModeAdapter) menuRecycler.getAdapter();
            if (getActivity() != null) {
                adapter.sortModes();
            }
        }

        // set listener to detect mode selected
        adapter.setListener(new GameModeAdapter.ModeSelectListener() {
            @Override
            public void onModeSelected(int mode) {
                if (getContext() == null) {
                    return;
                }
                if (mode > -1) {
                    HomeFragment.this.onModeSelected(mode);
                }
            }
        });

        if (!adVisible) {
            // scroll menu to last item
            scrollMenu(skipAnimation);
        }
    }

    /**
     * Moves to the last card, at once when skip is set or after 20 ms otherwise. At 100 ms it then
     * smooth-scrolls back to the first, so the player sees the menu sweep across every mode. Each
     * delayed step re-checks the context and RecyclerView.
     */
    private void scrollMenu(boolean skip) {
        if (getContext() == null || menuRecycler == null) {
            return;
        }
        final GameModeAdapter adapter = (GameModeAdapter) menuRecycler.getAdapter();
        if (adapter == null || adapter.getItemCount() <= 0) {
            return;
        }
        if (skip) {
            // go to last item
            menuRecycler.scrollToPosition(adapter.getItemCount() - 1);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getContext() == null || menuRecycler == null) {
                        return;
                    }
                    menuRecycler.scrollToPosition(adapter.getItemCount() - 1);
                }
            }, 20);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null || menuRecycler == null) {
                    return;
                }
                menuRecycler.smoothScrollToPosition(0);
            }
        }, 100);
    }

    /**
     * With a positive interval and a visit count above 0 that is a multiple of it, an interstitial
     * is requested, and the result AdManager2 reports is returned. For example, interval 4 with 8
     * visits tries. A zero or negative interval turns the check off.
     */
    private boolean shouldShowAd() {
        boolean should = false;
        int limit = AppPreferences.getInstance().getInterstitialInterval();
        if (limit > 0 && ((MainActivity) getActivity()).getHomeVisitCount() > 0) {
            if (((MainActivity) getActivity()).getHomeVisitCount() % limit == 0) {
                should = AdManager2.getInstance(getActivity()).showInterstitial();
            }
        }
        return should;
    }

    /**
     * Builds a two-player tutorial game: the user as a NORMAL green player and a blue AI robot,
     * each given the stored coin count. Missing names or avatars fall back to the default player
     * name and default_avatar. The players are serialised with Gson into the "players" field,
     * isTutorial is set, and the game screen is opened.
     */
    private void startTutorialGame() {
        String userName = "";
        String userAvatar = "";
        String robotAvatar = "robo_avtar1";
        String robotName = getString(R.string.robo_1);
        UserProfile profile = AppPreferences.getInstance().getUserProfile();
        if (profile != null) {
            userName = profile.getN();
            userAvatar = profile.getA();
        }
        if (userName == null || userName.isEmpty()) {
            userName = "";
        }
        if (userName.isEmpty()) {
            userName = getString(R.string.defaultName_P1);
        }
        if (userAvatar == null || userAvatar.isEmpty()) {
            userAvatar = "";
        }
        if (userAvatar.isEmpty()) {
            // load default local avatar
            userAvatar = "default_avatar";
        }
        Player.PlayerType playerType = Player.PlayerType.NORMAL;
        // create user player
        Player player1 = Player.createPlayer(AppPreferences.getInstance().getUserCoins(getContext()), playerType, Player.PlayerColor.GREEN, userName, userAvatar);
        // create robot player
        Player player2 = Player.createPlayer(AppPreferences.getInstance().getUserCoins(getContext()), Player.PlayerType.AI, Player.PlayerColor.BLUE, robotName, robotAvatar);
        AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getFirebaseUser());
        if (getContext() == null || !isAdded() || !resumed) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            String playerString = new Gson().toJson(new Player[]{player1, player2});
            data.put("players", playerString);
            data.put("isTutorial", true);
            FragmentNavigator.getInstance().showScreen(getActivity(), 3, true, "game", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the resumed gate that onSaveInstanceState closed, so navigation and dialogs work
        // again once the screen is back in front.
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Closes the gate after state is saved. Callbacks that arrive afterwards then skip
        // navigation instead of opening screens the system cannot restore.
        resumed = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Consumes a reward that arrived while detached, exactly once: the flag is cleared before
        // the dialog flow runs.
        if (AppPreferences.getInstance().isRewardPending()) {
            AppPreferences.getInstance().setRewardPending(false);
            onAdShowRequested();
        }
        // Refreshes the prompt in case the auth state changed while the screen was hidden, then
        // asks AdManager2 to refresh its ads.
        updateEmphasisButton();
        AdManager2.getInstance(getActivity()).refreshAds();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void showLeftAd() {
        AdManager2.getInstance(getActivity()).openLeftAd();
    }

    public void showRightAd() {
        AdManager2.getInstance(getActivity()).openRightAd();
    }

    /**
     * Public entry that opens the exit screen, only while attached and resumed.
     */
    public void openExitScreen() {
        if (getContext() == null || !isAdded() || !resumed) {
            return;
        }
        FragmentNavigator.getInstance().showScreen(getActivity(), 7, true, "exitScreen", null);
    }

    /**
     * Forwards an invite status change to the invite dialog while one is held, so its list can
     * refresh. Otherwise it does nothing.
     */
    public void setInviteStatus(String fromId) {
        if (getContext() == null) {
            return;
        }
        if (inviteDialog != null) {
            inviteDialog.refreshFragment(fromId);
        }
    }

    /**
     * open setting window
     */
    private void showSettingsDialog() {
        if (getContext() == null || !isAdded() || !resumed) {
            return;
        }
        dismissSettingsDialog();
        settingsDialog = new SettingsDialog(getContext(), AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getFirebaseUser()));
        settingsDialog.setListener(new SettingsDialog.SettingsListener() {
            @Override
            public void onSoundClicked() {
                if (getContext() == null) {
                    return;
                }
                AppPreferences.getInstance().setSoundEnabled(getContext(), !AppPreferences.getInstance().isSoundEnabled(getContext()));
                // refresh ui
                if (settingsDialog != null) {
                    settingsDialog.refreshSoundToggle();
                }
            }

            @Override
            public void onNotificationClicked() {
                if (getContext() == null) {
                    return;
                }
                AppPreferences.getInstance().setNotificationEnabled(getContext(), !AppPreferences.getInstance().isNotificationEnabled(getContext()));
                // refresh ui
                if (settingsDialog != null) {
                    settingsDialog.refreshNotificationToggle();
                }
            }

            @Override
            public void onVisibilityClicked() {
                if (getContext() == null) {
                    return;
                }
                toggleAudio();
            }

            @Override
            public void onFriendStatusClicked() {
                if (getContext() == null) {
                    return;
                }
                AppPreferences.getInstance().setFriendStatusEnabled(!AppPreferences.getInstance().isFriendStatusEnabled());
                // refresh ui
                if (settingsDialog != null) {
                    settingsDialog.refreshFriendStatusToggle();
                }
            }

            @Override
            public void onFeedbackClicked() {
                if (getContext() != null) {
                    dismissSettingsDialog();
                    openSupport();
                }
            }

            @Override
            public void onAboutUsClicked() {
                if (getContext() != null) {
                    dismissSettingsDialog();
                    openAboutUs();
                }
            }

            @Override
            public void onLocalRuleClicked() {
                if (getContext() != null) {
                    dismissSettingsDialog();
                    openLocalRules();
                }
            }

            @Override
            public void onHowToPlayClicked() {
                if (getContext() != null) {
                    dismissSettingsDialog();
                    openHowToPlay(null);
                }
            }

            @Override
            public void onChatClicked() {
                if (getContext() == null) {
                    return;
                }
                PlayerProfile profile = AppPreferences.getInstance().getPlayerProfile();
                if (profile != null) {
                    ((MainActivity) getActivity()).setChatMode(profile.getE() == 0 ? 1 : 0);
                    if (settingsDialog != null) {
                        settingsDialog.refreshChatToggle();
                    }
                }
            }

            @Override
            public void onHapticClicked() {
                AppPreferences.getInstance().setHapticEnabled(!AppPreferences.getInstance().isHapticEnabled());
                // refresh ui
                if (settingsDialog != null) {
                    settingsDialog.refreshHapticToggle();
                }
            }
        });
        settingsDialog.show();
    }

    private void openSupport() {
        AppUtils.sendFeedbackEmail(getContext(), ((MainActivity) getActivity()).getUserId(), 0);
    }

    private void openAboutUs() {
        if (getContext() == null || !isAdded() || !resumed) {
            return;
        }
        FragmentNavigator.getInstance().showScreen(getActivity(), 9, true, "aboutUsScreen", null);
    }

    /**
     * Sets the activity's friend status to 1 when the profile's getO value is 0, and to 0
     * otherwise, then redraws the visibility toggle. Nothing happens without a stored
     * PlayerProfile.
     */
    private void toggleAudio() {
        if (getActivity() == null) {
            return;
        }
        PlayerProfile profile = AppPreferences.getInstance().getPlayerProfile();
        if (profile != null) {
            ((MainActivity) getActivity()).setFriendStatus(profile.getO() == 0 ? 1 : 0);
            if (settingsDialog != null) {
                settingsDialog.refreshVisibilityToggle();
            }
        }
    }

    private void dismissSettingsDialog() {
        if (settingsDialog != null) {
            if (settingsDialog.isShowing()) {
                settingsDialog.dismiss();
            }
            settingsDialog = null;
        }
    }

    /**
     * Marks the app as rated before opening the store page through a market URI. When no app
     * handles that URI, the ActivityNotFoundException is caught and nothing else happens.
     */
    private void openMarketPage() {
        final String appPackageName = AppUtils.getPackageName(getContext());
        try {
            AppPreferences.getInstance().setRated(getContext(), true);
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException anfe) {
        }
    }

    /**
     * Closes every dialog this fragment tracks and clears its reference. dismissAdDialog keeps its
     * own resumed check, so the ad dialog stays open if this runs while the fragment is paused.
     */
    public void dismissAllDialogs() {
        if (getContext() == null) {
            return;
        }
        dismissFriendDialog();
        dismissProfileDialog();
        dismissAlertDialog();
        dismissMessageDialog();
        dismissPlayerDialog();
        dismissLobbyDialog();
        dismissSettingsDialog();
        dismissAdDialog();
    }
}
