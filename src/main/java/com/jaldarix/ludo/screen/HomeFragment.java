/*
 * Runs the home screen: it fills the header (name, avatar, flag, coins, gems, level and XP bar),
 * drives the daily bonus, rewarded-ad counter, sale banner and draggable promo button, inflates a
 * stub holding the league button and house-ad slots, and hosts a child menu whose mode choices
 * flow through startGameMode to lobbies or local games. Actions that need an account set a pending
 * flag and start a login with gameStateListener as callback, which replays one flagged action and
 * then clears them all. Leaving for another screen unregisters the ad listeners, and the resumed
 * flag, cleared in onSaveInstanceState, gates navigation and dialogs.
 */
package com.jaldarix.ludo.screen;

import android.animation.AnimatorInflater;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;
import butterknife.Optional;
import butterknife.Unbinder;

import cn.bralaro.aar.ShareActivityContent;
import cn.bralaro.core.server.utils.NeedSharedFiles;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.Purchase;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.AdManager;
import com.jaldarix.ludo.cardinal.BaseLudoActivity;
import com.jaldarix.ludo.cardinal.LanguageActivity;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.cardinal.ShareActivity;
import com.jaldarix.ludo.dialog.AvatarDialog;
import com.jaldarix.ludo.dialog.ComingSoonDialog;
import com.jaldarix.ludo.dialog.CountrySelectorDialog;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.FriendListDialog;
import com.jaldarix.ludo.dialog.LeagueDialog;
import com.jaldarix.ludo.dialog.LeagueInfoDialog;
import com.jaldarix.ludo.dialog.LeagueIntroDialog;
import com.jaldarix.ludo.dialog.LeagueLevelDownDialog;
import com.jaldarix.ludo.dialog.LeagueLevelUpDialog;
import com.jaldarix.ludo.dialog.LevelUpDialog;
import com.jaldarix.ludo.dialog.NameDialog;
import com.jaldarix.ludo.dialog.OptionDialog;
import com.jaldarix.ludo.dialog.PlayerCountSelector;
import com.jaldarix.ludo.dialog.PlayerStatsDialog;
import com.jaldarix.ludo.dialog.ReferralLoginDialog;
import com.jaldarix.ludo.dialog.RemoveAdsDialog;
import com.jaldarix.ludo.dialog.RewardedAdsDialog;
import com.jaldarix.ludo.dialog.SettingsDialog;
import com.jaldarix.ludo.dialog.WhatsNewWebDialog;
import com.jaldarix.ludo.model.Player;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.GameConfig;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.league.LeagueService;
import com.jaldarix.ludo.game.SavedGame;
import com.jaldarix.ludo.receiver.DailyBonusReminderNotification;
import com.jaldarix.ludo.util.AnalyticsLogger;
import com.jaldarix.ludo.util.Tracker2;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.Callback;
import com.jaldarix.ludo.util.AssetDataLoader;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.GameConstants;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.GoldCountdown;
import com.jaldarix.ludo.util.LifecycleCallback;
import com.jaldarix.ludo.util.LudoUtils;
import com.plattysoft.leonids.ParticleSystem;
import com.jaldarix.ludo.util.ProfileCallback;
import com.jaldarix.ludo.util.PromoConfig;
import com.jaldarix.ludo.util.RewardItem2;
import com.jaldarix.ludo.util.ScreenshotShareTask;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.StateListener;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.signalling.VoiceChatPrefs;
import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Static, so every instance shares it: set when the remove-ads button is hidden or through
     * setAdsRemoved, and read in onViewCreated so a rebuilt view starts with the button hidden.
     */
    private static boolean adsRemoved;
    /**
     * Restore request set by setPendingRestore; while true, initHomeScreen skips the popups, the
     * visit count and the sale check, then clears it and opens the lobby described by the next
     * three fields.
     */
    private boolean pendingRestore;
    private int pendingLobbyType;
    private int pendingBetRoomId;
    /**
     * Also suppresses the in-app product refresh and sale check in initHomeScreen, even when no
     * restore is pending.
     */
    private boolean pendingGoldRoom;
    /**
     * Handler for the one-second gold countdown tick; cancelGoldTick nulls it, so scheduleGoldTick
     * creates a fresh one each time.
     */
    private Handler delayHandler;
    private ExitDialog goldRoomDialog;
    /**
     * Set only by startGoldRoom before it starts a login; gameStateListener then calls
     * startGoldRoom again once a profile loads.
     */
    private boolean startingMultiplayer;
    private WhatsNewWebDialog whatsNewDialog;
    private boolean startingOnline;
    private ReferralLoginDialog loginPromptDialog;
    private ExitDialog matchmakingTutorialDialog;
    private WhatsNewWebDialog promoWebDialog;
    /**
     * Set by startMultiplayer in team mode when a login is needed; replayed as
     * showPlayerCountSelector(false, true).
     */
    private boolean pendingTeamUp;
    private ParticleSystem celebrationEffect;
    private boolean coinAnimationPending;
    /**
     * Set by showRewardedAds when a login is needed; replayed as requestRewardTimeline.
     */
    private boolean pendingRewardedAd;
    /**
     * Set in initHomeScreen so the first failure reported by rewardedAdListener.onStop shows no
     * toast; that onStop consumes the flag, and later failures toast normally.
     */
    private boolean suppressAdError;
    /**
     * True after initHomeScreen or onResume and false after onSaveInstanceState; navigation, the
     * lobby openers and several dialogs do nothing while it is false, so no fragment transaction
     * is committed after state has been saved.
     */
    private boolean resumed;
    /**
     * Set by startMultiplayer in challenge mode when a login is needed; replayed as
     * showPlayerCountSelector(true, false).
     */
    private boolean pendingChallenge;
    /**
     * Set by detectLowRamDevice; only used to pick the default menu style in loadMenuFragment.
     */
    private boolean lowRamDevice;
    /**
     * The query currently holding dailyBonusListener, kept so removeDailyBonusListener can detach
     * it before a new read starts.
     */
    private Query dailyBonusRef;
    private NameDialog nameDialog;
    private AvatarDialog avatarDialog;
    private SettingsDialog settingsDialog;
    /**
     * Holder for the views inside the inflated ViewStub; null until inflateStub runs, and callers
     * check for that before touching it.
     */
    MyStubView stubView;
    private RewardedAdsDialog coinRewardDialog;
    private CountrySelectorDialog countrySelectorDialog;
    private FriendListDialog friendListDialog;
    /**
     * Set after the first non-restore initHomeScreen, so the saved-game sync, promo popup,
     * what's-new dialog and onHomeOpened happen once per fragment instance even if its view is
     * rebuilt.
     */
    private boolean welcomeShown;
    private LevelUpDialog levelUpDialog;
    /**
     * Child menu created by loadMenuFragment; when it is already set, initHomeScreen re-wires it
     * with setupMenuFragment instead of creating another.
     */
    private BaseMenuFragment menuFragment;
    private ExitDialog promoDialog;
    private Unbinder unbinder;
    /**
     * Assigned by the MyStubView constructor and unbound in onDestroyView, separately from
     * unbinder.
     */
    private Unbinder stubUnbinder;
    private boolean rewardedAdShowing;
    /**
     * Cleared on each ACTION_DOWN and set by onFloatingButtonClicked; the drag branch of onTouch
     * only moves the button while it is false.
     */
    boolean touchMoved;
    private PlayerCountSelector playerCountSelector;
    private ComingSoonDialog comingSoonDialog;
    /**
     * Marks a saved-game sync in progress; set by syncSavedGame and cleared on the exits of
     * checkIncompleteGame, resumeSavedGame and resumeMatch.
     */
    private boolean syncingGame;
    private ExitDialog errorDialog;
    /**
     * Set by startMultiplayer for a plain match when a login is needed; it is replayed first in
     * gameStateListener and is the only flag that produces an error dialog when the login yields
     * no profile.
     */
    private boolean pendingMatchStart;
    private RemoveAdsDialog removeAdsDialog;
    /**
     * True from a daily-bonus claim tap until resumeDailyBonusAnimation or a bonus refresh
     * re-enables the button; while it is true the jump animation is neither started nor looped.
     */
    private boolean bonusClaiming;
    private LeagueLevelUpDialog leagueLevelUpDialog;
    private LeagueLevelDownDialog leagueLevelDownDialog;
    private LeagueDialog leagueDialog;
    private LeagueIntroDialog leagueIntroDialog;
    private LeagueInfoDialog leagueInfoDialog;
    private boolean pendingLoginRetry;
    /**
     * Time of the last ACTION_DOWN on the floating button, used for the 300 ms tap and drag
     * thresholds in onTouch.
     */
    private long touchDownTime;
    private boolean pendingLoginResume;
    private ExitDialog loginRequiredDialog;
    private LeagueDialog leaderboardDialog;
    /**
     * Last adReady value passed to updateAdCount; suggestCoinSource only offers rewarded ads when
     * it is true.
     */
    private boolean rewardedAdReady;

    /**
     * Header views bound by ButterKnife in onCreateView and released by unbinder in onDestroyView.
     */
    @BindView(R.id.activeAds_ae)
    View activeAdsAnimView;
    @BindView(R.id.coinAdd_home)
    ImageView coinAdd;
    @BindView(R.id.coin_image)
    ImageView coinImage;
    @BindView(R.id.coins_home)
    TextView coins;
    @BindView(R.id.coinsParent_home)
    View coinsParent_home;
    @BindView(R.id.dailyBonusAnimationView)
    LottieAnimationView dailyBonusAnimationView;
    @BindView(R.id.dailyBonusView)
    View dailyBonusView;
    @BindView(R.id.diamondAdd_home)
    ImageView diamondAdd;
    @BindView(R.id.diamondParent_home)
    View diamondParent_home;
    @BindView(R.id.userDp_home)
    ImageView fbProfileImageView;
    @BindView(R.id.floatingButton)
    ImageView floatingButton;
    @BindView(R.id.friendListToggle_home)
    View friendListToggle;
    @BindView(R.id.gems_image)
    ImageView gemsImage;
    @BindView(R.id.gems_text)
    TextView gemsText;
    @BindView(R.id.levelProgress)
    ProgressBar levelProgress;
    @BindView(R.id.notificationBubble)
    View notificationBubble;
    @BindView(R.id.onLineCount)
    TextView onLineCountView;
    @BindView(R.id.outerAdsCount)
    TextView outerAdCount;
    @BindView(R.id.outerRewardedAdsParent)
    ImageView outerAdsParent;
    @BindView(R.id.removeAdsButton)
    ImageView removeAdsButton;
    @BindView(R.id.rewardedAdActiveGlow)
    View rewardedAdGlow;
    @BindView(R.id.rewarded_ads_ae)
    LottieAnimationView rewardedAdsAnimationView;
    @BindView(R.id.saleBanner)
    ImageView saleBanner;
    @BindView(R.id.saleTimer)
    TextView saleTimer;
    @BindView(R.id.stub)
    ViewStub stub;
    @BindView(R.id.totalGameBalloons_home)
    TextView totalGameBalloons;
    @BindView(R.id.totalGameBalloonsParent_home)
    View totalGameBalloonsParent;
    @BindView(R.id.userCountryFlag_home)
    ImageView userCountryFlag;
    @BindView(R.id.user_level_home)
    TextView userLevel;
    @BindView(R.id.userProfileName)
    TextView userProfileName;
    @BindView(R.id.xpView_home)
    TextView xpView;

    /**
     * Login result callback handed to MainActivity by the login paths. With a profile it dismisses
     * the progress dialog, repaints the header, bonus, floating button and gold countdown,
     * rebuilds an existing menu, then replays at most one pending action in the fixed order plain
     * match, rewarded ad, challenge, gold room, online, team-up.
     */
    private ProfileCallback gameStateListener = new ProfileCallback() {
        @Override
        public void onProfileLoaded(PlayerProfile profile) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).dismissProgressDialog();
            // isAdded is required as well because the replayed actions open dialogs and screens.
            if (getContext() != null && isAdded()) {
                updateProfile(AppPreferences.getInstance().getUserData());
                refreshLoginState();
                refreshDailyBonus();
                updateFloatingButton();
                refreshGoldCountdown();
                // A menu that already exists is rebuilt so it reflects the new account, for
                // example the multiplayer tutorial state that setupMenuFragment re-reads.
                if (menuFragment != null) {
                    AppPreferences.getInstance().getUserStats();
                    loadMenuFragment();
                }
                // The chain is else-if, so if several flags were set only the first one in this
                // order runs; resetPendingActions then drops the others.
                if (pendingMatchStart) {
                    // A plain match shows the matchmaking tutorial while it is still pending,
                    // otherwise the player-count selector.
                    if (!AppPreferences.getInstance().isMultiplayerTutorialPending()) {
                        showPlayerCountSelector(false, false);
                    } else {
                        showMatchmakingTutorial();
                    }
                } else if (pendingRewardedAd) {
                    requestRewardTimeline();
                } else if (pendingChallenge) {
                    showPlayerCountSelector(true, false);
                } else if (startingMultiplayer) {
                    startGoldRoom();
                } else if (startingOnline) {
                    handleLoginClick();
                } else if (pendingTeamUp) {
                    showPlayerCountSelector(false, true);
                }
                resetPendingActions();
            }
        }

        // The login gave no profile: only a pending plain match gets an error dialog, and every
        // other pending action is dropped silently by resetPendingActions.
        @Override
        public void onNoProfile() {
            if (getActivity() != null)
                ((MainActivity) getActivity()).dismissProgressDialog();
            if (getContext() != null) {
                if (pendingMatchStart) {
                    showErrorDialog(R.string.mustSignInMessage, R.string.oops);
                }
                resetPendingActions();
            }
        }
    };

    /**
     * Rewarded-ad callbacks registered with MainActivity. onStart grants the reward, coins when
     * the stored rewarded-ad type is 0 and gems for any other type; if the fragment is detached
     * the grant is saved as a pending preference flag that this fragment's onStart consumes later.
     */
    private StateListener rewardedAdListener = new StateListener() {
        @Override
        public void onStart() {
            Log.d("###", "on Rewarded");
            if (getContext() != null && isAdded()) {
                if (AppPreferences.getInstance().getRewardedAdType() == 0) {
                    rewardCoins();
                } else {
                    rewardGems();
                }
            } else if (AppPreferences.getInstance().getRewardedAdType() == 0) {
                AppPreferences.getInstance().setCoinRewardPending(true);
            } else {
                AppPreferences.getInstance().setGemRewardPending(true);
            }
        }

        @Override
        public void onStop() {
            // onStop here refreshes the counter with adReady false and toasts that ads are
            // unavailable, except for the one report muted by suppressAdError.
            if (getContext() != null && isAdded()) {
                updateAdCount(false);
                rewardedAdShowing = false;
                if (!suppressAdError)
                    ToastManager.getInstance().showMessage(getString(R.string.adsNotAvailable), false);
                else
                    suppressAdError = false;
            }
        }

        @Override
        public void onPause() {
            // onPause marks an ad as ready, which later lets suggestCoinSource point the player to
            // rewarded ads.
            if (getContext() != null && isAdded()) {
                updateAdCount(true);
                rewardedAdShowing = true;
            }
        }

        @Override
        public void onResume() {
            if (getContext() != null && isAdded())
                buildRewardedAdOpenEvent();
        }
    };

    /**
     * Called by the activity when an ad is dismissed; repaints the menu item visibility.
     */
    private Callback adDismissListener = new Callback() {
        @Override
        public void onComplete() {
            if (getContext() != null) {
                refreshMenu(false);
                onAdDismissed();
            }
        }
    };

    /**
     * Receives sale countdown text from the activity once onViewCreated attaches it; ignored after
     * the fragment loses its context.
     */
    private BaseLudoActivity.ResultCallback saleTimerListener = new BaseLudoActivity.ResultCallback() {
        @Override
        public void onResult(String text) {
            if (getContext() != null) {
                updateSaleTimer(text);
            }
        }
    };

    /**
     * Body of the gold countdown loop; tickGoldCountdown requeues it every second until
     * cancelGoldTick removes it.
     */
    private Runnable bonusTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (getContext() != null)
                tickGoldCountdown();
        }
    };

    /**
     * Raw screen coordinates of the last ACTION_DOWN on the floating button, compared on ACTION_UP
     * to tell a tap from a drag.
     */
    float touchDownX = 0, touchDownY = 0;

    /**
     * One-shot answer to the server read started by refreshDailyBonus when no local bonus date
     * exists. A timestamp from another day enables the bonus, one from today disables it, and a
     * missing or empty value stores a past date so later local checks see an unclaimed day without
     * reading again.
     */
    private ValueEventListener dailyBonusListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                Object timestamp = dataSnapshot.getValue(Object.class);
                if (timestamp != null && !timestamp.equals("")) {
                    // The value is cast to Long and formatted with LudoUtils.formatDate, the same
                    // formatter used for today below and in refreshDailyBonus, so equal strings
                    // mean the same day.
                    String textTime = LudoUtils.formatDate(((Long) timestamp).longValue());
                    AppPreferences.getInstance().setLastBonusDate(textTime);
                    // Different day: the bonus is claimable, so the button is enabled,
                    // bonusClaiming cleared, the reminder notification scheduled and the jump loop
                    // started.
                    if (!textTime.equals(LudoUtils.formatDate(Calendar.getInstance().getTimeInMillis()))) {
                        if (dailyBonusView != null && getContext() != null) {
                            dailyBonusView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dailybonus_active));
                            dailyBonusView.setEnabled(true);
                        }
                        bonusClaiming = false;
                        DailyBonusReminderNotification.scheduleNotification(getContext());
                        animateDailyBonus();
                    } else {
                        if (dailyBonusView != null) {
                            if (getContext() != null)
                                dailyBonusView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dailybonus_deactive));
                            dailyBonusView.setEnabled(false);
                        }
                        stopDailyBonusAnimation();
                    }
                } else if (timestamp == null || timestamp.equals("")) {
                    // Any stored date that is not today makes refreshDailyBonus treat the bonus as
                    // claimable; the date two days before now is stored for that purpose.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_YEAR, -2);
                    AppPreferences.getInstance().setLastBonusDate(LudoUtils.formatDate(calendar.getTimeInMillis()));
                    if (dailyBonusView != null && getContext() != null) {
                        dailyBonusView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dailybonus_active));
                        dailyBonusView.setEnabled(true);
                    }
                    bonusClaiming = false;
                    DailyBonusReminderNotification.scheduleNotification(getContext());
                    animateDailyBonus();
                }
            } else {
                // No snapshot or a null value takes the same path as an empty timestamp: store a
                // past date and enable the bonus.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, -2);
                AppPreferences.getInstance().setLastBonusDate(LudoUtils.formatDate(calendar.getTimeInMillis()));
                if (dailyBonusView != null && getContext() != null) {
                    dailyBonusView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dailybonus_active));
                    dailyBonusView.setEnabled(true);
                }
                bonusClaiming = false;
                DailyBonusReminderNotification.scheduleNotification(getContext());
                animateDailyBonus();
            }
        }

        // The read failed: a toast shows the database error text and the bonus stays disabled with
        // its animation stopped; no retry is made here.
        @Override
        public void onCancelled(DatabaseError error) {
            ToastManager.getInstance().showToast("fetching last bonus date with error: " + error.getMessage());
            if (getContext() != null) {
                if (dailyBonusView != null) {
                    dailyBonusView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dailybonus_deactive));
                    dailyBonusView.setEnabled(false);
                }
                stopDailyBonusAnimation();
            }
        }
    };

    /**
     * Third listener given to setAdListeners next to the rewarded and dismiss listeners; all four
     * of its callbacks do nothing.
     */
    private StateListener noopStateListener = new StateListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }
    };

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep a destroyed
     * fragment alive; see WeakHandler for what it dispatches.
     */
    private final HomeFragment.WeakHandler messageHandler = new HomeFragment.WeakHandler(this);

    /**
     * Clears every login-replay flag; called after each login result so a later, unrelated login
     * cannot replay an old action.
     */
    private void resetPendingActions() {
        pendingMatchStart = false;
        pendingRewardedAd = false;
        pendingChallenge = false;
        pendingLoginRetry = false;
        pendingLoginResume = false;
        startingMultiplayer = false;
        startingOnline = false;
        pendingTeamUp = false;
    }

    /**
     * Inflates and binds the home layout, then asks the activity to clear its listeners before
     * initHomeScreen registers this screen's own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("HomeFrag", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        unbinder = ButterKnife.bind(this, view);
        if (getActivity() != null)
            ((BaseLudoActivity) getActivity()).clearListeners();
        return view;
    }

    /**
     * Fetches game constants when preferences say reward-ad data should be fetched, hooks up the
     * sale countdown, and hides the remove-ads button when the purchase is recorded or the static
     * flag is set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("HomeFrag", "onViewCreated");
        if (getActivity() != null && AppPreferences.getInstance().shouldFetchRewardAds()) {
            ((MainActivity) getActivity()).fetchGameConst();
        }
        if (getActivity() != null) {
            ((MainActivity) getActivity()).attachHomeListener(saleTimerListener);
        }
        if (AppPreferences.getInstance().isAdsPurchased(getActivity()) || isAdsRemoved()) {
            hideRemoveAdsButton();
        }
    }

    /**
     * initHomeScreen reads and calls MainActivity state throughout, so it runs here once the
     * activity has been created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("HomeFrag", "onActivityCreated");
        initHomeScreen(savedInstanceState);
    }

    /**
     * Builds the screen in a fixed order: first-launch checks, ad listeners, the choice between
     * saved-game sync, deep link and periodic-popup test, the delayed menu load, header values,
     * one-time dialogs, stub inflation, sale check and a pending lobby restore.
     * savedInstanceState, welcomeShown and pendingRestore decide which one-time steps run.
     */
    private void initHomeScreen(Bundle savedInstanceState) {
        // Fresh creation only: record the screen name and, unless pending args carry at least two
        // entries, process a pending invite when the activity holds a non-empty user data map.
        if (savedInstanceState == null && getActivity() != null) {
            ((MainActivity) getActivity()).setCurrentScreen("Home");
            Object[] args = ((MainActivity) getActivity()).getPendingArgs();
            if (args == null || args.length < 2) {
                Map<String, Object> deferredMap = ((MainActivity) getActivity()).getUserDataMap();
                if (deferredMap != null && !deferredMap.isEmpty()) {
                    ((MainActivity) getActivity()).processPendingInvite();
                }
            }
        }
        resumed = true;
        updateProfile(AppPreferences.getInstance().getUserData());
        // Mutes the next failure toast from rewardedAdListener; the ad counter views hidden below
        // stay hidden until a listener callback calls updateAdCount.
        suppressAdError = true;
        activeAdsAnimView.clearAnimation();
        activeAdsAnimView.setVisibility(View.GONE);
        outerAdsParent.setVisibility(View.GONE);
        outerAdCount.setVisibility(View.GONE);
        rewardedAdGlow.setVisibility(View.GONE);
        // Registers this screen's rewarded, dismiss and no-op ad listeners; the navigation methods
        // clear them again and registerAdListeners restores them.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setAdListeners(rewardedAdListener, adDismissListener, noopStateListener);
        }
        String savedGame = AppPreferences.getInstance().getSavedGameJson();
        // Pending args are read again here; more than one entry means a deep link is waiting.
        Object[] args2 = ((MainActivity) getActivity()).getPendingArgs();
        if (savedInstanceState == null && !welcomeShown && !pendingRestore) {
            ((MainActivity) getActivity()).onHomeOpened();
        }
        boolean popupDisplayed;
        boolean savedGameFound;
        // Exactly one of three paths runs: a parsable saved game with an id starts a sync;
        // otherwise waiting args hand the launch intent to handleDeepLink; otherwise, when
        // periodic popups are enabled, shouldShowPeriodicPopup is evaluated. savedGameFound later
        // suppresses the level-up, what's-new and league-result dialogs so they do not cover the
        // sync.
        if (savedInstanceState == null && !welcomeShown && savedGame != null && hasSavedGame(savedGame) && !pendingRestore) {
            syncSavedGame(savedGame);
            popupDisplayed = false;
            savedGameFound = true;
        } else {
            if (args2 != null && args2.length > 1 && !pendingRestore) {
                ((MainActivity) getActivity()).handleDeepLink(getActivity().getIntent());
                popupDisplayed = false;
            } else if (AppPreferences.getInstance().isPeriodicPopupEnabled(getContext()) && !pendingRestore) {
                popupDisplayed = shouldShowPeriodicPopup();
            } else {
                popupDisplayed = false;
            }
            savedGameFound = false;
        }
        // The promo popup is checked only on the first fresh build of this instance and never
        // during a restore.
        if (savedInstanceState == null && !welcomeShown && !pendingRestore)
            checkPromoPopup();
        // Must run before the delayed menu load because loadMenuFragment picks the default menu
        // style from lowRamDevice.
        detectLowRamDevice();
        // The menu is created 200 ms later on the main looper, or only re-wired when the field
        // already holds one; loadMenuFragment itself refuses to run unless the fragment is
        // attached and resumed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (menuFragment == null)
                    loadMenuFragment();
                else
                    setupMenuFragment();
            }
        }, 200);
        refreshDailyBonus();
        updateXpProgress(popupDisplayed);
        if (!savedGameFound && !pendingRestore)
            checkLevelUp();
        // The what's-new dialog appears only until the first-launch prompt is marked done, and
        // never during a sync or restore.
        if (!AppPreferences.getInstance().isFirstLaunchPromptDone() && !welcomeShown && !savedGameFound && !pendingRestore)
            ((MainActivity) getActivity()).showWhatsNewDialog();
        // The visit count grows once per non-restore build; shouldShowPeriodicPopup, evaluated
        // earlier in this method, therefore sees the count from previous visits.
        if (!pendingRestore) {
            ((MainActivity) getActivity()).setHomeVisitCount(((MainActivity) getActivity()).getHomeVisitCount() + 1);
            welcomeShown = true;
        }
        // Inflates the stub and binds stubView, which also sets up the emphasis button and the
        // house-ad slots and asks for the banner ad.
        inflateStub();
        if (!pendingRestore && !savedGameFound)
            checkWeeklyLeagueResult();
        updateFloatingButton();
        // Product refresh and sale check are skipped while restoring or while a gold-room restore
        // value is set; onInAppInitComplete repeats them when billing is ready.
        if (!pendingGoldRoom && !pendingRestore) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).refreshInAppProducts();
            checkSale();
        }
        updateNotificationBubble();
        updateOnlineCount();
        // The flag is cleared before openLobby so a later rebuild does not reopen the lobby. Voice
        // (audio state 1) is requested only when both the app preference and VoiceChatPrefs allow
        // it.
        if (pendingRestore) {
            pendingRestore = false;
            openLobby(pendingLobbyType, false, false, pendingBetRoomId,
                    AppPreferences.getInstance().isVoiceChatEnabled() && VoiceChatPrefs.isVoiceChatEnabled() ? 1 : 0, pendingGoldRoom);
        }
        // State-list press animators are attached only on API 23 and above here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            friendListToggle.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.league_button_animator));
            outerAdsParent.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.league_button_animator));
        }
    }

    /**
     * Marks the device as low-RAM through ActivityManager on API 19 and above; any failure, such
     * as a missing activity, leaves the flag false and is only logged.
     */
    private void detectLowRamDevice() {
        try {
            ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && am != null && am.isLowRamDevice()) {
                lowRamDevice = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the ViewStub, binds MyStubView and configures the emphasis button. Each house-ad
     * slot is shown only when the activity reports that side available; the image comes from the
     * activity's URI or a fallback drawable. The banner ad request runs even without a stub, and
     * its errors are ignored.
     */
    private void inflateStub() {
        if (stub != null) {
            View v = stub.inflate();
            stubView = new MyStubView(v);
            setupEmphasisButton();
            // Each slot needs the activity, stubView, availability and a bound view; onAdLoaded is
            // reported once for every slot that is shown.
            if (getActivity() != null && stubView != null && ((MainActivity) getActivity()).isLeftHomeAdAvailable() && stubView.home_ads != null) {
                stubView.home_ads.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).onAdLoaded();
                Uri adImgUri = ((MainActivity) getActivity()).getLeftHomeAdImage();
                if (adImgUri != null)
                    GameImageUtils.loadRoundedUri(getActivity(), adImgUri, stubView.home_ads, R.drawable.ad_normal);
                else
                    stubView.home_ads.setImageResource(R.drawable.ad_normal);
            }
            if (getActivity() != null && stubView != null && ((MainActivity) getActivity()).isRightHomeAdAvailable() && stubView.home_ads_right != null) {
                stubView.home_ads_right.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).onAdLoaded();
                Uri adImgUri = ((MainActivity) getActivity()).getRightHomeAdImage();
                if (adImgUri != null)
                    GameImageUtils.loadRoundedUri(getActivity(), adImgUri, stubView.home_ads_right, R.drawable.ad_normal);
                else
                    stubView.home_ads_right.setImageResource(R.drawable.ad_normal);
            }
        }
        try {
            if (getActivity() != null)
                ((MainActivity) getActivity()).showBannerAd();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the daily bonus button from the locally stored claim date. Today's date disables it;
     * any other non-empty date enables it, schedules the reminder and starts the jump loop. With
     * no stored date the button is disabled first and, when the activity and a uid exist, a
     * one-shot read of the user's bonus timestamp decides through dailyBonusListener.
     */
    public void refreshDailyBonus() {
        if (getContext() == null)
            return;
        String lastBonusDate = AppPreferences.getInstance().getLastBonusDate();
        String currentDate = LudoUtils.formatDate(Calendar.getInstance().getTimeInMillis());
        if (lastBonusDate != null && !lastBonusDate.isEmpty()) {
            if (lastBonusDate.equals(currentDate)) {
                if (dailyBonusView != null) {
                    dailyBonusView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dailybonus_deactive));
                    dailyBonusView.setEnabled(false);
                }
                stopDailyBonusAnimation();
            } else if (dailyBonusView != null) {
                dailyBonusView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dailybonus_active));
                bonusClaiming = false;
                DailyBonusReminderNotification.scheduleNotification(getContext());
                animateDailyBonus();
                dailyBonusView.setEnabled(true);
            }
        } else {
            if (dailyBonusView != null) {
                dailyBonusView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dailybonus_deactive));
                dailyBonusView.setEnabled(false);
            }
            stopDailyBonusAnimation();
            FragmentActivity activity = getActivity();
            String uid = null;
            DatabaseReference database;
            if (activity != null) {
                uid = ((MainActivity) getActivity()).getUid();
                // The economy database instance is selected by a string resource, not the default
                // Firebase instance.
                database = FirebaseDatabase.getInstance(getContext().getString(R.string.realTimeDbEconomyInstance)).getReference();
            } else {
                database = null;
            }
            if (database != null && uid != null) {
                // Any earlier query is detached first, so at most one read delivers to
                // dailyBonusListener.
                removeDailyBonusListener();
                dailyBonusRef = database.child("B").child(uid).child("d").child("t");
                dailyBonusRef.addListenerForSingleValueEvent(dailyBonusListener);
            } else {
                if (dailyBonusView != null) {
                    dailyBonusView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dailybonus_deactive));
                    dailyBonusView.setEnabled(false);
                }
                stopDailyBonusAnimation();
            }
        }
    }

    /**
     * Plays the jump animation and loops it: when one run ends and the multiplayer tutorial is not
     * pending, it waits one second and plays again if the button is still enabled and no claim is
     * running; otherwise the animation is cleared. Nothing starts while bonusClaiming is true.
     */
    private void animateDailyBonus() {
        if (getContext() != null && dailyBonusView != null) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.jump);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (getContext() != null && dailyBonusView != null && !AppPreferences.getInstance().isMultiplayerTutorialPending()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && dailyBonusView != null) {
                                    if (dailyBonusView.isEnabled() && !bonusClaiming) {
                                        animateDailyBonus();
                                    } else {
                                        dailyBonusView.clearAnimation();
                                    }
                                }
                            }
                        }, 1000);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if (!bonusClaiming) {
                dailyBonusView.startAnimation(animation);
                getActivity();
            }
        }
    }

    /**
     * Stops every daily-bonus effect: hides the Lottie view, clears the jump animation and cancels
     * the particle effect if one exists.
     */
    private void stopDailyBonusAnimation() {
        if (dailyBonusAnimationView != null) {
            dailyBonusAnimationView.setVisibility(View.GONE);
        }
        if (dailyBonusView != null) {
            dailyBonusView.clearAnimation();
        }
        if (celebrationEffect != null) {
            celebrationEffect.cancel();
        }
    }

    private void removeDailyBonusListener() {
        if (dailyBonusRef != null) {
            dailyBonusRef.removeEventListener(dailyBonusListener);
            dailyBonusRef = null;
        }
    }

    /**
     * Fills the XP bar and label for the current level. The level comes from total XP and the
     * config's level table, and progress is (xp - levelMin) * 100 / (levelMax - levelMin); for
     * example xp 1500 in a level spanning 1000 to 2000 gives 50% and the label 500/1000 XP.
     */
    private void updateXpProgress(boolean popupDisplayed) {
        if (getContext() == null)
            return;
        Account account = AppPreferences.getInstance().getUserStats();
        if (this.levelProgress != null) {
            xpView.setText("");
            ProgressBar levelProgress = this.levelProgress;
            int percent = 0;
            levelProgress.setProgress(0);
            if (account != null) {
                GameConfig config = AppPreferences.getInstance().getConfigData();
                long accumulatedXP = account.getXp();
                if (config != null) {
                    int safeLevel = LudoUtils.getLevelForXp(account.getXp(), config.getlM());
                    long xpMax = LudoUtils.getLevelMaxXp(config, safeLevel);
                    long xpMin = LudoUtils.getLevelMinXp(config, safeLevel);
                    // A negative maximum leaves the label empty and the bar at 0; a maximum of
                    // exactly 0 keeps percent at 0 but still writes the label.
                    if (xpMax >= 0) {
                        if (xpMax != 0) {
                            percent = (int) ((accumulatedXP - xpMin) * 100 / (xpMax - xpMin));
                        }
                        xpView.setText(Html.fromHtml(accumulatedXP - xpMin + "/<font color='#f9c61d'>" + (xpMax - xpMin) + " XP</font>"));
                        // Animated progress is only available from API 24.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            this.levelProgress.setProgress(percent, true);
                        else
                            this.levelProgress.setProgress(percent);
                    }
                } else {
                    xpView.setText("");
                    this.levelProgress.setProgress(0);
                }
            } else {
                xpView.setText("");
                this.levelProgress.setProgress(0);
            }
        }
    }

    /**
     * Flags a sync and hands off to checkIncompleteGame, which reads the saved game again from
     * preferences.
     */
    private void syncSavedGame(String savedGame) {
        syncingGame = true;
        checkIncompleteGame();
    }

    /**
     * A saved game counts only when multiplayer is enabled and the JSON parses to a SavedGame with
     * a non-null id.
     */
    private boolean hasSavedGame(String savedGame) {
        if (LudoUtils.isMultiplayerEnabled() && savedGame != null && savedGame != null) {
            SavedGame matchDetails = new Gson().fromJson(savedGame, SavedGame.class);
            if (matchDetails != null && matchDetails.getId() != null)
                return true;
        }
        return false;
    }

    /**
     * Creates a new HomeMenuFragment and replaces the menu container, only while attached and
     * resumed so the commit never follows onSaveInstanceState. A stored style of -1 means unset
     * and becomes 1 on low-RAM devices and 0 otherwise, and is saved; any other style is kept.
     * Errors are logged, and the gold countdown is refreshed either way.
     */
    private void loadMenuFragment() {
        try {
            if (getActivity() != null && getContext() != null && isAdded() && resumed) {
                int menuStyle = AppPreferences.getInstance().getMenuStyle();
                if (lowRamDevice && menuStyle == -1)
                    menuStyle = 1;
                else if (!lowRamDevice && menuStyle == -1)
                    menuStyle = 0;
                AppPreferences.getInstance().setMenuStyle(menuStyle);
                menuFragment = new HomeMenuFragment();
                setupMenuFragment();
                getChildFragmentManager().beginTransaction().replace(R.id.homeMenuParent, menuFragment).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshGoldCountdown();
    }

    /**
     * Re-checks the multiplayer tutorial only while it is still pending: it stays pending only
     * when the stats have a non-null getM() whose getP() is below 1, and once false it is never
     * turned back on here. The menu's team mode mirrors that flag.
     */
    private void setupMenuFragment() {
        if (AppPreferences.getInstance().isMultiplayerTutorialPending()) {
            Account account = AppPreferences.getInstance().getUserStats();
            AppPreferences.getInstance().setMultiplayerTutorialPending(account != null && account.getM() != null && account.getM().getP() < 1);
        }
        menuFragment.setTeamMode(AppPreferences.getInstance().isMultiplayerTutorialPending());
        // Menu events: a mode choice goes to startGameMode, and scrolling to the bottom runs
        // handleLoginClick when the network state is 1, otherwise a no-internet toast.
        menuFragment.setListener(new BaseMenuFragment.MenuListener() {
            @Override
            public void onItemChanged(int mode) {
                onGameModeSelected(mode);
            }

            @Override
            public void scrollToBottom() {
                if (getContext() != null) {
                    if (((MainActivity) getActivity()).getNetworkState() == 1)
                        handleLoginClick();
                    else
                        ToastManager.getInstance().showMessage(getString(R.string.noInternetTitle), false);
                }
            }
        });
    }

    /**
     * Opens the friend list on tab 1 when the auth state is 5; any other state gets the login
     * prompt, which passes that state on to startLogin.
     */
    private void handleLoginClick() {
        if (getActivity() != null) {
            int loginType = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());
            if (loginType == 5) {
                showFriendList(1);
            } else {
                showLoginPrompt(loginType);
            }
        }
    }

    /**
     * Builds an HTML message from string resources: each '*' in the login message becomes a break
     * tag and a bullet, so "A*B" turns into "A<br>&#8226;B", and the perk text is filled with the
     * stored login bonus. Any earlier prompt is closed first; the main button runs startLogin with
     * the state captured at call time.
     */
    public void showLoginPrompt(final int loginType) {
        try {
            String msg = getString(R.string.logInMsg).replace("*", "<br>&#8226;");
            String text = getString(R.string.fbLogInPerk, String.valueOf(AppPreferences.getInstance().getFacebookLoginBonus())) + "<br>"
                    + getString(R.string.youAlsoEnjoy) + "<br>" + msg;
            dismissLoginPrompt();
            loginPromptDialog = new ReferralLoginDialog(getContext(), 1);
            loginPromptDialog.setTitleText(getString(R.string.logInWithFacebook));
            loginPromptDialog.setMessage(Html.fromHtml(text + "<br>&#8226; " + getString(R.string.enjoyVoiceChat)));
            loginPromptDialog.setButtonBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
            loginPromptDialog.setButtonText(getString(R.string.logInWithFacebook));
            loginPromptDialog.setSecondaryBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
            loginPromptDialog.setSecondaryText(getString(R.string.logInAasGuest));
            loginPromptDialog.setCloseVisible(true);
            loginPromptDialog.setListener(new OptionDialog.ReferralOptionListener() {
                @Override
                public void onYesClicked() {
                    dismissLoginPrompt();
                    startLogin(loginType);
                }

                @Override
                public void onNoClicked() {
                    dismissLoginPrompt();
                }

                @Override
                public void onCloseClicked() {
                    dismissLoginPrompt();
                }
            });
            loginPromptDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissLoginPrompt();
                }
            });
            loginPromptDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the prompt if it is showing and drops the reference, so the next show builds a fresh
     * dialog; the other dismiss helpers follow the same pattern.
     */
    private void dismissLoginPrompt() {
        try {
            if (loginPromptDialog != null) {
                if (loginPromptDialog.isShowing())
                    loginPromptDialog.dismiss();
                loginPromptDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers gameStateListener in every case. States 1, 4, 6 and 7 call loginWithFacebook
     * asking for public_profile and user_friends; state 3 calls requestSignIn; any other state
     * only registers the callback without starting a sign-in.
     */
    private void startLogin(int loginType) {
        if (getActivity() == null)
            return;
        if (loginType != 4 && loginType != 7 && loginType != 6 && loginType != 1) {
            ((MainActivity) getActivity()).setLoginCallback(gameStateListener);
            if (loginType == 3)
                ((MainActivity) getActivity()).requestSignIn();
        } else {
            ((MainActivity) getActivity()).setLoginCallback(gameStateListener);
            ((MainActivity) getActivity()).loginWithFacebook(Arrays.asList("public_profile", "user_friends"));
        }
    }

    /**
     * Recomputes the gold countdown text and tells the menu to update item 1; the one-second loop
     * starts only when text exists and the gold room is active.
     */
    public void refreshGoldCountdown() {
        if (getContext() == null)
            return;
        GoldCountdown.getInstance().computeCountdownText(getContext());
        if (menuFragment != null)
            menuFragment.onItemUpdated(1);
        if (GoldCountdown.getInstance().getText() != null && AppPreferences.getInstance().isGoldActive()) {
            scheduleGoldTick();
        }
    }

    /**
     * Cancelling first keeps at most one tick queued at any time.
     */
    private void scheduleGoldTick() {
        cancelGoldTick();
        if (delayHandler == null)
            delayHandler = new Handler();
        delayHandler.postDelayed(bonusTickRunnable, 1000);
    }

    /**
     * One loop step: advances the countdown, updates menu item 0 and queues the next tick. The
     * loop ends when the fragment loses its context or onStop calls cancelGoldTick.
     */
    private void tickGoldCountdown() {
        if (getContext() != null) {
            GoldCountdown.getInstance().tick(getContext());
            if (menuFragment != null)
                menuFragment.onItemUpdated(0);
            scheduleGoldTick();
        }
    }

    private void cancelGoldTick() {
        if (delayHandler != null)
            delayHandler.removeCallbacks(bonusTickRunnable);
        delayHandler = null;
    }

    private void refreshMenu(boolean specificCheckAds) {
        if (menuFragment != null)
            menuFragment.updateVisibility();
    }

    public void updateMenuBadge(int value) {
        if (menuFragment != null)
            menuFragment.onItemUpdated(value);
    }

    /**
     * Configures the stub's main button. League status 1 tags it 100 and shows the league badge;
     * otherwise the tag is the emphasis type LudoUtils derives from the auth state, with matching
     * text. MyStubView.handleClick switches on this tag, so it must be set before the button is
     * tapped.
     */
    private void setupEmphasisButton() {
        if (getActivity() == null || stubView == null || stubView.emphasisButton == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && stubView.rateUsParent != null) {
            stubView.rateUsParent.setStateListAnimator(AnimatorInflater.loadStateListAnimator(getContext(), R.animator.league_button_animator));
        }
        stubView.emphasisButton.setVisibility(View.VISIBLE);
        if (AppPreferences.getInstance().getLeagueStatus() == 1) {
            stubView.emphasisButton.setTag(Integer.valueOf(100));
            stubView.emphasisButton.setText(R.string.league);
            updateLeagueBadge(1);
        } else {
            int emphasisType = LudoUtils.getEmphasisType(AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser()));
            stubView.emphasisButton.setTag(Integer.valueOf(emphasisType));
            stubView.emphasisButton.setText(LudoUtils.getEmphasisText(emphasisType));
            updateLeagueBadge(0);
        }
    }

    /**
     * Assumes stubView is non-null; its only caller, updateLeagueBadge, checks that first.
     */
    private void hideLeagueViews() {
        stubView.leagueTimeLeft.setVisibility(View.GONE);
        stubView.leagueBadge.setVisibility(View.GONE);
        stubView.currentLeague.setVisibility(View.GONE);
        stubView.currentLeagueName.setVisibility(View.GONE);
    }

    /**
     * Shows league details only for argument 1, stored league status 1 and league JSON whose code
     * is 200; every other case, including JSON without a code, hides them. The badge and tier name
     * use tierId (0 when absent), and the button text is cleared so the badge takes its place.
     */
    private void updateLeagueBadge(int leagueStatus) {
        if (stubView == null || stubView.leagueBadge == null || getContext() == null)
            return;
        if (leagueStatus == 1) {
            if (AppPreferences.getInstance().getLeagueStatus() == 1) {
                String leagueData = AppPreferences.getInstance().getLeagueData();
                if (leagueData != null) {
                    try {
                        JSONObject object = new JSONObject(leagueData);
                        if (object.getInt("code") == 200) {
                            int tierId = object.optInt("tierId", 0);
                            stubView.leagueBadge.setVisibility(View.VISIBLE);
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(tierId), stubView.leagueBadge);
                            stubView.currentLeague.setVisibility(View.VISIBLE);
                            stubView.currentLeagueName.setText(LudoUtils.getTierNameRes(tierId));
                            stubView.currentLeagueName.setVisibility(View.VISIBLE);
                            stubView.emphasisButton.setText("");
                            // Remaining time shows only when endAt is positive and LudoUtils
                            // returns non-empty text; otherwise the label turns INVISIBLE and
                            // keeps its space, unlike the GONE used by hideLeagueViews.
                            long endAtUtcMillis = object.optLong("endAt", 0);
                            String timeZone = object.optString("timeZone", "UTC");
                            if (endAtUtcMillis > 0) {
                                String leftTime = LudoUtils.getTimeLeft(getTimeInZone(timeZone, System.currentTimeMillis()), endAtUtcMillis);
                                if (leftTime != null && !leftTime.isEmpty()) {
                                    stubView.leagueTimeLeft.setVisibility(View.VISIBLE);
                                    stubView.leagueTimeLeft.setText(leftTime);
                                } else {
                                    stubView.leagueTimeLeft.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                stubView.leagueTimeLeft.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            hideLeagueViews();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideLeagueViews();
                    }
                } else {
                    hideLeagueViews();
                }
            } else {
                hideLeagueViews();
            }
        } else {
            hideLeagueViews();
        }
    }

    /**
     * Repaints the badge from the tag set by setupEmphasisButton: tag 100 shows the league
     * details, anything else hides them.
     */
    public void refreshLeagueBadge() {
        if (getContext() == null || stubView == null || stubView.emphasisButton == null)
            return;
        if (stubView.emphasisButton.getTag() != null && ((Integer) stubView.emphasisButton.getTag()).intValue() == 100) {
            updateLeagueBadge(1);
        } else {
            updateLeagueBadge(0);
        }
    }

    // Returns the formatter calendar's time after formatting the given moment in the given time zone.
    private long getTimeInZone(String timeZone, long utcTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        Date date = new Date();
        date.setTime(utcTime);
        formatter.format(date);
        return formatter.getCalendar().getTimeInMillis();
    }

    /**
     * True only when the popup interval is positive, the visit count is a positive multiple of it,
     * the cooldown has passed since the last popup or none was recorded (stored as 0), and the
     * activity allows a popup. For example interval 3 and visit count 6 pass, count 7 fails; the
     * positive-interval test comes first, so the modulo never divides by zero.
     */
    private boolean shouldShowPeriodicPopup() {
        long lastPopUpDate;
        if (getActivity() != null) {
            lastPopUpDate = ((MainActivity) getActivity()).getLastPopupTime();
        } else {
            lastPopUpDate = 0;
        }
        return getActivity() != null && AppPreferences.getInstance().getPopupInterval() > 0 && ((MainActivity) getActivity()).getHomeVisitCount() > 0
                && ((MainActivity) getActivity()).getHomeVisitCount() % AppPreferences.getInstance().getPopupInterval() == 0
                && (lastPopUpDate == 0 || Calendar.getInstance().getTimeInMillis() - lastPopUpDate >= AppPreferences.getInstance().getPopupCooldown())
                && ((MainActivity) getActivity()).canShowPopup();
    }

    /**
     * Navigation pattern shared by the screen openers: require attached and resumed, unregister
     * this screen's ad listeners, refresh the menu list, then ask FragmentNavigator for the target
     * screen by id and tag. This one also records that the rule screen was seen.
     */
    private void openLocalRules() {
        if (getContext() != null && isAdded() && resumed) {
            AppPreferences.getInstance().setUserLearnedRuleScreen(getContext(), true);
            if (getActivity() != null)
                ((MainActivity) getActivity()).setAdListeners(null, null, null);
            if (menuFragment != null)
                menuFragment.refreshList();
            FragmentNavigator.getInstance().showScreen(getActivity(), 10, true, "localRuleScreen", null);
        }
    }

    private void openHowToPlay(View v) {
        if (getContext() != null && isAdded() && resumed) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).setAdListeners(null, null, null);
            if (menuFragment != null)
                menuFragment.refreshList();
            FragmentNavigator.getInstance().showScreen(getActivity(), 14, true, "howToPlayScreen", null);
        }
    }

    /**
     * Sends a feedback email that carries the player's uid.
     */
    private void openFeedback() {
        LudoUtils.sendFeedbackEmail(getContext(), ((MainActivity) getActivity()).getUid(), 0, null);
    }

    /**
     * Opens a chooser with a plain-text share of the subject and message string resources followed
     * by the store listing link; failures are only logged.
     */
    private void shareGame() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.genric_share_subject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.genric_share_message) + " https://play.google.com/store/apps/details?id=com.jaldarix.ludo\n\n");
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reviewed flag is stored before the store intent starts, so it stays set even when no app
     * can open the market link and the exception is ignored.
     */
    private void openStoreRating() {
        try {
            AppPreferences.getInstance().setReviewed(getContext(), true);
            Uri uri = Uri.parse("market://details?id=" + LudoUtils.getPackageName(getContext()));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {
        }
    }

    private void openAboutUs() {
        if (getContext() != null && isAdded() && resumed) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).setAdListeners(null, null, null);
            if (menuFragment != null)
                menuFragment.refreshList();
            FragmentNavigator.getInstance().showScreen(getActivity(), 9, true, "aboutUsScreen", null);
        }
    }

    /**
     * Resuming re-enables navigation and refreshes the online friend count, the notification
     * bubble and the game-balloon counter.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        Log.d("###", "home resumed");
        updateOnlineCount();
        updateNotificationBubble();
        hideGameBalloons();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("###", "home paused");
    }

    /**
     * After state is saved, resumed turns false so navigation and dialog helpers do nothing until
     * onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        resumed = false;
    }

    /**
     * Runs on every start: reconnects the stats dialog to the activity, grants rewards earned
     * while detached, sets up the emphasis button, starts or stops home music by preference, posts
     * a gold countdown refresh to the next loop and resets the audio mode.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e("HomeFrag", "onstart");
        Log.d("###", "home started");
        if (getActivity() != null) {
            PlayerStatsDialog statsDialog = ((MainActivity) getActivity()).getSoundController();
            if (statsDialog != null)
                statsDialog.setActivity(getActivity());
        }
        // Each pending flag is cleared before its reward is granted, so one stored reward leads to
        // one grant; while a restore is pending the flags stay for a later start.
        if (!pendingRestore) {
            if (AppPreferences.getInstance().isCoinRewardPending()) {
                AppPreferences.getInstance().setCoinRewardPending(false);
                rewardCoins();
            }
            if (AppPreferences.getInstance().isGemRewardPending()) {
                AppPreferences.getInstance().setGemRewardPending(false);
                rewardGems();
            }
        }
        setupEmphasisButton();
        if (!AppPreferences.getInstance().isHomeMusicDisabled())
            ((MainActivity) getActivity()).playHomeMusic();
        else
            ((MainActivity) getActivity()).stopHomeMusic();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null)
                    refreshGoldCountdown();
            }
        });
        // The audio mode is forced to normal through the application context; a failure is only
        // logged.
        try {
            AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the countdown loop and the particles and releases the stats dialog; onStart attaches
     * it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelGoldTick();
        if (getActivity() != null) {
            PlayerStatsDialog statsDialog = ((MainActivity) getActivity()).getSoundController();
            if (statsDialog != null)
                statsDialog.release();
        }
        if (celebrationEffect != null) {
            celebrationEffect.cancel();
        }
    }

    /**
     * Stops the Lottie animations and their listeners, marks home as not visible, then unbinds the
     * stub and the main views in separate try blocks so a failure in one, such as a stub that was
     * never inflated, does not skip the other.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (dailyBonusAnimationView != null) {
                dailyBonusAnimationView.cancelAnimation();
                dailyBonusAnimationView.removeAllAnimatorListeners();
            }
            if (rewardedAdsAnimationView != null) {
                rewardedAdsAnimationView.cancelAnimation();
                rewardedAdsAnimationView.removeAllAnimatorListeners();
            }
            if (activeAdsAnimView != null) {
                activeAdsAnimView.clearAnimation();
                activeAdsAnimView.setVisibility(View.GONE);
            }
            AppPreferences.getInstance().setHomeVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            stubUnbinder.unbind();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unbinder.unbind();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openLeftHomeAd() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).openLeftHomeAd();
    }

    public void openRightHomeAd() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).openRightHomeAd();
    }

    public void openExitScreen() {
        if (getContext() != null && isAdded() && resumed) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).setAdListeners(null, null, null);
            if (menuFragment != null)
                menuFragment.refreshList();
            FragmentNavigator.getInstance().showScreen(getActivity(), 7, true, "exitScreen", null);
        }
    }

    /**
     * Click router for the bound header views; clicks from views that are not VISIBLE are ignored.
     * Coin views open shop tab 0 and diamond views tab 1, and most cases re-check the context
     * because the click can arrive after detachment.
     */
    @OnClick
    @Optional
    public void handleClick(View v) {
        if (v != null && v.getVisibility() == View.VISIBLE) {
            switch (v.getId()) {
                case R.id.coinAdd_home:
                    if (getContext() != null && isAdded())
                        openShop(0);
                    break;
                case R.id.coinsParent_home:
                    if (getContext() != null && isAdded())
                        openShop(0);
                    break;
                case R.id.dailyBonusView:
                    if (getContext() != null && getActivity() != null && resumed)
                        claimDailyBonus();
                    break;
                case R.id.diamondAdd_home:
                    if (getContext() != null && isAdded())
                        openShop(1);
                    break;
                case R.id.diamondParent_home:
                    if (getContext() != null && isAdded())
                        openShop(1);
                    break;
                case R.id.friendListToggle_home:
                    if (getContext() != null)
                        showFriendList(0);
                    break;
                case R.id.htp_row:
                    openHowToPlay(v);
                    break;
                case R.id.local_rule:
                    openLocalRules();
                    break;
                case R.id.outerRewardedAdsParent:
                    showRewardedAds(0);
                    break;
                case R.id.removeAdsButton:
                    if (getContext() != null)
                        showRemoveAdsDialog();
                    break;
                case R.id.saleBanner:
                    openSale();
                    break;
                case R.id.userDp_home:
                    LudoUtils.animateClick(v);
                    openPlayerStats();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles touches on the floating button and always consumes them. A release within 300 ms of
     * the press and less than 10 px from it on both axes counts as a tap, for example press at
     * (100, 200) and release at (105, 206) after 200 ms. Holding longer than 300 ms turns moves
     * into a drag.
     */
    @OnTouch
    @Optional
    boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_MASK strips the pointer index, so multi-touch variants of down and up fall into
        // the same cases.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = motionEvent.getRawX();
                touchDownY = motionEvent.getRawY();
                touchDownTime = System.currentTimeMillis();
                touchMoved = false;
                break;
            case MotionEvent.ACTION_UP: {
                float newX = motionEvent.getRawX();
                float newY = motionEvent.getRawY();
                float distanceX = Math.abs(touchDownX - newX);
                float distanceY = Math.abs(touchDownY - newY);
                if (System.currentTimeMillis() - touchDownTime <= 300) {
                    float tapSlop = 10;
                    if (distanceX < tapSlop && distanceY < tapSlop) {
                        onFloatingButtonClicked(view);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                long currentTime = System.currentTimeMillis();
                // A drag starts only after the press lasts over 300 ms, so quick taps never move
                // the button; the view is centred on the finger by subtracting half its size.
                if (!touchMoved && currentTime - touchDownTime > 300) {
                    float newX = motionEvent.getRawX();
                    float newY = motionEvent.getRawY();
                    view.setX(newX - view.getWidth() / 2);
                    view.setY(newY - view.getHeight() / 2);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Needs the activity's stats controller; shows the player's own avatar, name, country and
     * stats, and its profile action closes the stats dialog and opens the name dialog when profile
     * data exists.
     */
    private void openPlayerStats() {
        if (getActivity() != null && ((MainActivity) getActivity()).getSoundController() != null) {
            PlayerProfile playerProfile = AppPreferences.getInstance().getUserData();
            Account account = AppPreferences.getInstance().getUserStats();
            if (playerProfile != null) {
                ((MainActivity) getActivity()).getSoundController().showPlayerStats(playerProfile.getA(), playerProfile.getN(), playerProfile.getC(), account, true, 0, false, false, false, false, new PlayerStatsDialog.StatsActionListener() {
                    @Override
                    public void onProfileClick() {
                        if (getActivity() != null && getContext() != null) {
                            ((MainActivity) getActivity()).getSoundController().dismissStatsDialog();
                            if (AppPreferences.getInstance().getUserData() != null)
                                showProfileDialog();
                        }
                    }

                    @Override
                    public void onChatClick(int position) {
                    }

                    @Override
                    public void onBuddyClick(int position) {
                    }
                });
            }
        }
    }

    /**
     * Dispatches a menu mode: 1 starts a local game, 2, 3 and 5 start multiplayer as plain,
     * challenge and team-up, 4 the gold room, and any other value a computer game. The online
     * modes need multiplayer (or gold) enabled and network state 1; without network they show the
     * no-internet dialog, and when disabled a toast.
     */
    private void startGameMode(int mode) {
        switch (mode) {
            case 1:
                startLocalGame();
                break;
            case 2:
                if (LudoUtils.isMultiplayerEnabled()) {
                    if (getActivity() != null && ((MainActivity) getActivity()).getNetworkState() == 1) {
                        startMultiplayer(false, false);
                        break;
                    }
                    showErrorDialog(R.string.noInternetMultiplayerMessage_new, R.string.noInternetTitle);
                    break;
                }
                ToastManager.getInstance().showMessage(getString(R.string.disabledMultiplayerModeMsg), false);
                break;
            case 3:
                if (LudoUtils.isMultiplayerEnabled()) {
                    if (getActivity() != null && ((MainActivity) getActivity()).getNetworkState() == 1) {
                        startMultiplayer(true, false);
                        break;
                    }
                    showErrorDialog(R.string.noInternetMultiplayerMessage_new, R.string.noInternetTitle);
                    break;
                }
                ToastManager.getInstance().showMessage(getString(R.string.disabledMultiplayerModeMsg), false);
                break;
            case 4:
                if (AppPreferences.getInstance().isGoldActive()) {
                    if (getActivity() != null && ((MainActivity) getActivity()).getNetworkState() == 1) {
                        startGoldRoom();
                        break;
                    }
                    showErrorDialog(R.string.noInternetMultiplayerMessage_new, R.string.noInternetTitle);
                    break;
                }
                ToastManager.getInstance().showMessage(getString(R.string.prepGoldRoom), false);
                break;
            case 5:
                if (LudoUtils.isMultiplayerEnabled()) {
                    if (getActivity() != null && ((MainActivity) getActivity()).getNetworkState() == 1) {
                        startMultiplayer(false, true);
                        break;
                    }
                    showErrorDialog(R.string.noInternetMultiplayerMessage_new, R.string.noInternetTitle);
                    break;
                }
                ToastManager.getInstance().showMessage(getString(R.string.disabledMultiplayerModeMsg), false);
                break;
            default:
                startComputerGame();
                break;
        }
    }

    /**
     * Gold room entry, in order: the gold room must be active and the network state 1; an auth
     * state other than 4 or 5 first logs in and is replayed; then the level must reach the unlock
     * level, countdown text must exist (else it is fetched and this retried), the countdown must
     * be ending, a bet room id must be set and the entry fee must fit the coins. Failing steps
     * show dialog reason 4, 3 or 2, or a coin suggestion.
     */
    private void startGoldRoom() {
        if (getActivity() != null) {
            if (AppPreferences.getInstance().isGoldActive()) {
                if (getActivity() != null && ((MainActivity) getActivity()).getNetworkState() == 1) {
                    int loginType = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());
                    if (loginType != 5 && loginType != 4) {
                        startingMultiplayer = true;
                        loginWithType(loginType);
                    } else {
                        Account account = AppPreferences.getInstance().getUserStats();
                        if (account != null && account.getL() >= AppPreferences.getInstance().getGoldUnlockLevel()) {
                            if (GoldCountdown.getInstance().getText() != null) {
                                if (GoldCountdown.getInstance().isEnding()) {
                                    if (AppPreferences.getInstance().getGoldRoomBetId() > 0) {
                                        // Example: an entry fee of 500 with 450 coins fails, so
                                        // the player is sent to rewarded ads or the shop, and the
                                        // no-coins toast shows only if neither was offered.
                                        if (LudoUtils.getGoldRoomEntryFee() <= account.getC()) {
                                            openLobby(AppPreferences.getInstance().getGoldRoomLobbyType(), false, false, AppPreferences.getInstance().getGoldRoomBetId(), AppPreferences.getInstance().isVoiceChatEnabled() ? 1 : 0, true);
                                        } else if (!suggestCoinSource()) {
                                            ToastManager.getInstance().showMessage(getString(R.string.noCoins), false);
                                        }
                                    } else {
                                        showGoldRoomDialog(2);
                                    }
                                } else {
                                    showGoldRoomDialog(3);
                                }
                            } else {
                                fetchGoldCountdown();
                            }
                        } else {
                            showGoldRoomDialog(4);
                        }
                    }
                } else {
                    showErrorDialog(R.string.noInternetMultiplayerMessage_new, R.string.noInternetTitle);
                }
            } else {
                ToastManager.getInstance().showMessage(getString(R.string.disabledMultiplayerModeMsg), false);
            }
        }
    }

    /**
     * Shows a progress dialog and syncs the countdown with the server. On success it refreshes the
     * countdown and retries startGoldRoom; on either outcome it dismisses the dialog and removes
     * its listener so a later sync does not call back here.
     */
    private void fetchGoldCountdown() {
        if (getActivity() != null) {
            if (getContext() != null)
                ((MainActivity) getActivity()).showProgressDialog("Please Wait", false);
            GoldCountdown.getInstance().setListener(new GoldCountdown.CountdownListener() {
                @Override
                public void onSynced() {
                    if (getActivity() != null && getContext() != null)
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    refreshGoldCountdown();
                    startGoldRoom();
                    GoldCountdown.getInstance().clearListener();
                }

                @Override
                public void onFailed() {
                    if (getActivity() != null && getContext() != null)
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    GoldCountdown.getInstance().clearListener();
                }
            });
            GoldCountdown.getInstance().syncWithServer(getContext());
        }
    }

    /**
     * Gold room dialog whose message and button text come from LudoUtils for the given reason.
     * Only reason 1 enters the lobby from the yes button; other reasons just close.
     */
    private void showGoldRoomDialog(final int reason) {
        try {
            dismissGoldRoomDialog();
            goldRoomDialog = new ExitDialog(getContext(), 1);
            goldRoomDialog.setTitle(getString(R.string.goldRoom));
            goldRoomDialog.setMessage(LudoUtils.getGoldRoomMessage(getContext(), reason));
            goldRoomDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
            goldRoomDialog.setYesText(LudoUtils.getGoldRoomButtonText(getContext(), reason));
            goldRoomDialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    try {
                        dismissGoldRoomDialog();
                        if (reason == 1) {
                            Account account = AppPreferences.getInstance().getUserStats();
                            // Coins are read when the button is pressed, not when the dialog
                            // opened.
                            if (account != null && LudoUtils.getGoldRoomEntryFee() <= account.getC()) {
                                openLobby(AppPreferences.getInstance().getGoldRoomLobbyType(), false, false, AppPreferences.getInstance().getGoldRoomBetId(), AppPreferences.getInstance().isVoiceChatEnabled() ? 1 : 0, true);
                            } else if (!suggestCoinSource()) {
                                ToastManager.getInstance().showMessage(getString(R.string.noCoins), false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNo() {
                    dismissGoldRoomDialog();
                }

                public void onClose() {
                    dismissGoldRoomDialog();
                }
            });
            goldRoomDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        dismissGoldRoomDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            goldRoomDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissGoldRoomDialog() {
        try {
            if (goldRoomDialog != null) {
                if (goldRoomDialog.isShowing())
                    goldRoomDialog.dismiss();
                goldRoomDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the friend list as a child DialogFragment only while resumed, replacing any open one.
     * A profile change inside repaints the header, login state, bonus and XP; closing refreshes
     * the online count and bubble.
     */
    private void showFriendList(int selectedTab) {
        try {
            if (getContext() != null && resumed) {
                dismissFriendList();
                friendListDialog = new FriendListDialog();
                friendListDialog.setInitialTab(selectedTab);
                friendListDialog.setListener(new FriendListDialog.FriendListListener() {

                    public void onProfileChanged() {
                        if (getContext() != null) {
                            updateProfile(AppPreferences.getInstance().getUserData());
                            refreshLoginState();
                            refreshDailyBonus();
                            updateXpProgress(false);
                        }
                    }

                    @Override
                    public void onClose() {
                        if (getContext() != null) {
                            updateOnlineCount();
                            updateNotificationBubble();
                            dismissFriendList();
                        }
                    }


                    public void onRequestSent(String senderId) {
                    }


                    public void onRefresh() {
                    }
                });
                friendListDialog.show(getChildFragmentManager(), "homeInviteDialog");
                // Opening the list counts as reading notifications, so the flag and bubble clear
                // immediately.
                AppPreferences.getInstance().setNotificationReceived(false);
                updateNotificationBubble();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissFriendList() {
        if (friendListDialog != null) {
            if (friendListDialog.getDialog() != null && friendListDialog.getDialog().isShowing())
                friendListDialog.dismiss();
            friendListDialog = null;
        }
    }

    /**
     * States other than 4 and 5 first log in and replay this through pendingRewardedAd. Otherwise
     * the request time is stored, which updateAdCount compares with the current date before
     * playing its sweep, and with a connection the ad animations are hidden and the reward
     * timeline requested.
     */
    private void showRewardedAds(int source) {
        if (getActivity() != null) {
            int loginType = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());
            if (loginType != 4 && loginType != 5) {
                pendingRewardedAd = true;
                loginWithType(loginType);
            } else {
                AppPreferences.getInstance().setLastRewardedAdTime(Calendar.getInstance().getTimeInMillis());
                if (getContext() != null) {
                    if (LudoUtils.isNetworkConnected(getContext())) {
                        if (rewardedAdsAnimationView != null) {
                            rewardedAdsAnimationView.setVisibility(View.GONE);
                            rewardedAdsAnimationView.pauseAnimation();
                        }
                        if (activeAdsAnimView != null) {
                            activeAdsAnimView.clearAnimation();
                            activeAdsAnimView.setVisibility(View.GONE);
                        }
                        requestRewardTimeline();
                    } else {
                        ToastManager.getInstance().showMessage(getString(R.string.noInternetTitle), false);
                    }
                }
            }
        }
    }

    /**
     * Shows the reward popup; type 1 cannot be cancelled. Action 0 stores the chosen reward type
     * and refreshes the counter. Any other action claims the reward through the activity, then
     * animates the header from the stored balance minus the reward up to the stored balance; gems
     * subtract the configured gem reward.
     */
    private void showRewardDialog(int rewardedAdType, boolean externalAds, int rewardType) {
        try {
            if (getContext() != null) {
                Log.d("###", "now showing coin reward pop up");
                dismissRewardDialog();
                coinRewardDialog = new RewardedAdsDialog(getContext(), rewardedAdType);
                coinRewardDialog.setCanDouble(externalAds);
                coinRewardDialog.setRewardType(rewardType);
                coinRewardDialog.setListener(new RewardedAdsDialog.RewardedAdsListener() {
                    @Override
                    public void onWatchRequested(int action, int chosenType) {
                        if (getContext() != null && getActivity() != null) {
                            dismissRewardDialog();
                            if (action == 0) {
                                AppPreferences.getInstance().setRewardAdState(chosenType);
                                resetAdSeenCount();
                            } else {
                                if (chosenType == 0)
                                    ((MainActivity) getActivity()).onRewardAdSeen(0);
                                else
                                    ((MainActivity) getActivity()).claimGemsReward(0);
                                Account account = AppPreferences.getInstance().getUserStats();
                                if (account != null) {
                                    long targetAmount;
                                    long startAmount;
                                    if (chosenType == 0) {
                                        targetAmount = account.getCoins();
                                        // The coin animation starts 100 below the stored balance,
                                        // for example 1250 coins animate from 1150.
                                        startAmount = account.getCoins() - 100;
                                    } else {
                                        targetAmount = (int) account.getU();
                                        startAmount = (int) (account.getU() - AppPreferences.getInstance().getGemAdReward());
                                    }
                                    playRewardAnimation(startAmount, targetAmount, chosenType);
                                }
                            }
                        }
                    }

                    @Override
                    public void onDoubleClicked() {
                        getActivity();
                    }
                });
                if (rewardedAdType == 1)
                    coinRewardDialog.setCancelable(false);
                coinRewardDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetAdSeenCount() {
        if (getActivity() != null) {
            AppPreferences.getInstance().getString("ad_seen_count", LudoUtils.getCurrentDate() + "#0");
            ((MainActivity) getActivity()).isRewardedAdLoaded();
            updateAdCount(false);
        }
    }

    /**
     * Only dismisses while attached and resumed; otherwise the reference is kept and the dialog
     * stays up.
     */
    private void dismissRewardDialog() {
        if (getContext() != null && isAdded() && resumed && coinRewardDialog != null) {
            if (coinRewardDialog.isShowing())
                coinRewardDialog.dismiss();
            coinRewardDialog = null;
        }
    }

    /**
     * Opens the reward timeline when the cached video rewards list is non-empty; otherwise it
     * toasts and asks the activity to fetch game constants, and does not open the timeline itself.
     */
    private void requestRewardTimeline() {
        List<RewardItem2> items = AppPreferences.getInstance().getVideoRewards();
        if (items != null && items.size() > 0) {
            openRewardTimeline();
        } else {
            ToastManager.getInstance().showMessage(getString(R.string.fetchingRewardAdData), false);
            if (getActivity() != null)
                ((MainActivity) getActivity()).fetchGameConst();
        }
    }

    /**
     * Same as startLogin, except state 2 also goes to loginWithFacebook.
     */
    private void connectSocialAccount() {
        int loginType = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());
        if (loginType != 4 && loginType != 7 && loginType != 6 && loginType != 1 && loginType != 2) {
            ((MainActivity) getActivity()).setLoginCallback(gameStateListener);
            if (loginType == 3)
                ((MainActivity) getActivity()).requestSignIn();
        } else {
            ((MainActivity) getActivity()).setLoginCallback(gameStateListener);
            ((MainActivity) getActivity()).loginWithFacebook(Arrays.asList("public_profile", "user_friends"));
        }
    }

    /**
     * Online entry for plain, challenge and team-up modes. States other than 4 and 5 set the
     * matching pending flag and log in. Otherwise a pending multiplayer tutorial intercepts only a
     * plain match; challenge and team-up go straight to the selector.
     */
    private void startMultiplayer(boolean challengeMode, boolean teamMode) {
        if (getActivity() != null) {
            int loginType = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());
            if (loginType != 5 && loginType != 4) {
                if (challengeMode)
                    pendingChallenge = true;
                else if (teamMode)
                    pendingTeamUp = true;
                else
                    pendingMatchStart = true;
                loginWithType(loginType);
            } else if (!AppPreferences.getInstance().isMultiplayerTutorialPending()) {
                showPlayerCountSelector(challengeMode, teamMode);
            } else if (!challengeMode && !teamMode) {
                showMatchmakingTutorial();
            } else {
                showPlayerCountSelector(challengeMode, teamMode);
            }
        }
    }

    private void loginWithType(int loginType) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setLoginCallback(gameStateListener);
            ((MainActivity) getActivity()).showProgressDialog("Connecting", false);
            // Pending flags stay set until the login result arrives. Login type 3 or 6 uses Google, 7
            // uses the stored Facebook token, and 2 clears the session and then signs in
            // anonymously, as does any other type.
            if (loginType != 3 && loginType != 6) {
                if (loginType == 7) {
                    ((MainActivity) getActivity()).signInWithFacebookToken(AccessToken.getCurrentAccessToken());
                } else {
                    if (loginType == 2) {
                        LudoUtils.clearUserSession();
                    }
                    ((MainActivity) getActivity()).requestSignIn();
                }
            } else {
                ((MainActivity) getActivity()).requestSignIn();
            }
        }
    }

    /**
     * One-button error dialog; the argument order is message then title, both string resource ids.
     */
    private void showErrorDialog(int message, int title) {
        try {
            if (getContext() != null) {
                dismissErrorDialog();
                errorDialog = new ExitDialog(getContext(), 1);
                errorDialog.setTitle(getString(title));
                errorDialog.setMessage(getString(message));
                errorDialog.setYesText(getString(R.string.ok));
                errorDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                errorDialog.setCloseVisible(true);
                errorDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        if (getContext() != null)
                            dismissErrorDialog();
                    }

                    public void onClose() {
                        if (getContext() != null)
                            dismissErrorDialog();
                    }

                    @Override
                    public void onNo() {
                    }
                });
                errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissErrorDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                errorDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            if (errorDialog.isShowing())
                errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Repaints name, avatar, flag, coins, level and gems. Only the first space-separated word of
     * the name is shown, so "Ana Maria" shows as "Ana". The flag is the drawable named after the
     * country code and is hidden when none exists; a null profile shows the default name and
     * avatar.
     */
    public void updateProfile(PlayerProfile playerProfile) {
        if (getContext() == null || userProfileName == null)
            return;
        if (playerProfile != null) {
            String name = playerProfile.getN();
            userProfileName.setText(name.split(" ")[0]);
            String avatar = playerProfile.getA();
            GameImageUtils.loadAvatar(getContext(), fbProfileImageView, avatar);
            if (playerProfile.getC() != null) {
                String countryName = (String) AssetDataLoader.getInstance().getData().get(playerProfile.getC());
                int resId = GameImageUtils.getDrawableIdByName(getContext(), playerProfile.getC());
                if (resId > 0) {
                    userCountryFlag.setVisibility(View.VISIBLE);
                    userCountryFlag.setImageResource(resId);
                } else {
                    userCountryFlag.setVisibility(View.GONE);
                }
            } else {
                userCountryFlag.setVisibility(View.GONE);
            }
            updateCoinsAndLevel();
            updateGems();
        } else {
            userProfileName.setText(getString(R.string.player));
            GameImageUtils.loadAvatar(getContext(), fbProfileImageView, "default_avatar");
            userCountryFlag.setVisibility(View.GONE);
            updateCoinsAndLevel();
            updateGems();
        }
    }

    /**
     * Recomputes the level from XP with the config's level table and writes it back to stored
     * stats when it differs, so the shown level follows XP. Coins are shown in compact form with
     * spaces removed, and the raw amount is kept in the view's tag.
     */
    private void updateCoinsAndLevel() {
        if (userLevel == null || coins == null)
            return;
        Account account = AppPreferences.getInstance().getUserStats();
        int safeLevel = 0;
        if (account != null) {
            GameConfig config = AppPreferences.getInstance().getConfigData();
            if (config != null) {
                safeLevel = LudoUtils.getLevelForXp(account.getXp(), config.getlM());
            }
            if (safeLevel != account.getL()) {
                account.setL(safeLevel);
                AppPreferences.getInstance().setUserStats(account);
            }
            userLevel.setText(String.valueOf(account.getL()));
            coins.setTag(Long.valueOf(account.getCoins()));
            coins.setText(LudoUtils.formatCompactNumber(account.getCoins(), 10000).replace(" ", ""));
        } else {
            coins.setTag(Integer.valueOf(0));
            coins.setText(String.valueOf(0));
            userLevel.setText(String.valueOf(0));
        }
    }

    /**
     * Refreshes the rewarded-ad counter. Views are counted in a preference string date#count, and
     * a stored day other than today resets it to today#0. Remaining views are the config limit (10
     * without config) minus the count, shown as 0 when negative; for example limit 10 and
     * "today#3" shows 7.
     */
    private void updateAdCount(boolean adReady) {
        if (outerAdCount == null)
            return;
        rewardedAdReady = adReady;
        GameConfig config = AppPreferences.getInstance().getConfigData();
        int maximumCount = config != null ? config.getAdc() : 10;
        String currentDate = LudoUtils.getCurrentDate();
        String localCounts = AppPreferences.getInstance().getString("ad_seen_count", currentDate + "#0");
        if (localCounts != null) {
            String[] tokens = localCounts.split("#");
            int count;
            if (tokens[0].equals(currentDate)) {
                count = Integer.parseInt(tokens[1]);
            } else {
                AppPreferences.getInstance().putString("ad_seen_count", currentDate + "#0");
                count = 0;
            }
            int remainingViews = maximumCount - count;
            String value = remainingViews > 0 ? String.valueOf(remainingViews) : "0";
            if (outerAdCount != null) {
                outerAdCount.setText(value);
                outerAdsParent.setVisibility(View.VISIBLE);
            }
            // The sweep needs exactly 10 remaining views, no request today and no pending
            // tutorial; with a limit of 15 it plays after 5 views.
            if (remainingViews == 10 && !LudoUtils.getCurrentDate().equals(LudoUtils.formatDate(AppPreferences.getInstance().getLastRewardedAdTime()))
                    && activeAdsAnimView != null && !AppPreferences.getInstance().isMultiplayerTutorialPending()) {
                activeAdsAnimView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.light_sweep));
                activeAdsAnimView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds one view to today's count, restarting from 1 when the stored day is older:
     * "<yesterday>#5" becomes "<today>#1" and "<today>#2" becomes "<today>#3".
     */
    private void incrementAdSeenCount() {
        String currentDate = LudoUtils.getCurrentDate();
        String localCounts = AppPreferences.getInstance().getString("ad_seen_count", currentDate + "#0");
        if (localCounts != null) {
            String[] tokens = localCounts.split("#");
            int count = (currentDate.equals(tokens[0]) ? Integer.parseInt(tokens[1]) : 0) + 1;
            AppPreferences.getInstance().putString("ad_seen_count", currentDate + "#" + count);
        }
    }

    /**
     * Opens a multiplayer screen with a JSON argument; it requires attached and resumed. Challenge
     * takes precedence over team, and with neither the plain lobby also receives betRoomId.
     * Putting a null betRoom into an org.json object removes that key instead of storing null.
     */
    private void openLobby(int gameConfigId, boolean challengeRoom, boolean team, int betRoom, int audioState, boolean goldRoom) {
        if (getContext() == null || !isAdded() || !resumed)
            return;
        // Config id 4 gives lobby4; every other id, such as 2 or 3, gives lobby2.
        String lobbyKey = gameConfigId != 4 ? "lobby2" : "lobby4";
        JSONObject object = new JSONObject();
        try {
            object.put("lobbyName", lobbyKey);
            object.put("challenge_mode", challengeRoom);
            object.put("audio_state", audioState);
            object.put("gold_Room", goldRoom);
            if (!challengeRoom && !team) {
                object.put("betRoom", null);
                object.put("betRoomId", betRoom);
                if (getActivity() != null)
                    ((MainActivity) getActivity()).setAdListeners(null, null, null);
                if (menuFragment != null)
                    menuFragment.refreshList();
                FragmentNavigator.getInstance().showScreen(getActivity(), 4, true, "multiPlayerScreen", object.toString());
            } else if (challengeRoom) {
                if (getActivity() != null)
                    ((MainActivity) getActivity()).setAdListeners(null, null, null);
                if (menuFragment != null)
                    menuFragment.refreshList();
                FragmentNavigator.getInstance().showScreen(getActivity(), 13, true, "challengeModeScreen", object.toString());
            } else if (team) {
                if (getActivity() != null)
                    ((MainActivity) getActivity()).setAdListeners(null, null, null);
                if (menuFragment != null)
                    menuFragment.refreshList();
                FragmentNavigator.getInstance().showScreen(getActivity(), 17, true, "teamupModeScreen", object.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dismissComingSoonDialog() {
        if (comingSoonDialog != null && comingSoonDialog.isShowing())
            comingSoonDialog.dismiss();
        comingSoonDialog = null;
    }

    /**
     * Opens colour selection for a local game with a NORMAL opponent type, after recording the
     * screen name with the activity.
     */
    private void startLocalGame() {
        if (getContext() == null || !isAdded() || !resumed)
            return;
        ((MainActivity) getActivity()).setCurrentScreen("LocalMP");
        JSONObject object = new JSONObject();
        try {
            object.put("opponentType", Player.PlayerType.NORMAL.ordinal());
            if (getActivity() != null)
                ((MainActivity) getActivity()).setAdListeners(null, null, null);
            if (menuFragment != null)
                menuFragment.refreshList();
            FragmentNavigator.getInstance().showScreen(getActivity(), 5, true, "colorSelectorScreen", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as startLocalGame with an AI opponent; navigation happens even if building the JSON
     * failed.
     */
    private void startComputerGame() {
        if (getContext() == null || !isAdded() || !resumed)
            return;
        ((MainActivity) getActivity()).setCurrentScreen("Comp");
        JSONObject object = new JSONObject();
        try {
            object.put("opponentType", Player.PlayerType.AI.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (getActivity() != null)
            ((MainActivity) getActivity()).setAdListeners(null, null, null);
        if (menuFragment != null)
            menuFragment.refreshList();
        FragmentNavigator.getInstance().showScreen(getActivity(), 5, true, "colorSelectorScreen", object.toString());
    }

    /**
     * Challenge and team-up skip the selector and go straight to openLobby with config 4, bet 0
     * and no audio. A plain match shows the player-count selector: audio state 1 takes the voice
     * path with its login check, other states open the lobby directly, and the selector's
     * onDismissed callback routes to a coin suggestion with an insufficient-coins toast as
     * fallback.
     */
    private void showPlayerCountSelector(boolean challengeRoom, boolean team) {
        try {
            if (getActivity() != null) {
                if (!challengeRoom && !team) {
                    dismissPlayerCountSelector();
                    playerCountSelector = new PlayerCountSelector(getActivity(), 1, ((MainActivity) getActivity()).isFeatureEnabled());
                    playerCountSelector.setListener(new PlayerCountSelector.PlayerCountListener() {
                        @Override
                        public void onPlay(int lobbyType, int betRoomId, boolean goldRoom, int audioState, long totalBet) {
                            if (getContext() != null) {
                                dismissPlayerCountSelector();
                                if (audioState == 1) {
                                    openLobbyWithVoice(lobbyType, false, false, betRoomId, audioState, totalBet, false);
                                } else {
                                    openLobby(lobbyType, false, false, betRoomId, audioState, false);
                                }
                            }
                        }

                        @Override
                        public void onDismissed() {
                            if (getContext() != null) {
                                dismissPlayerCountSelector();
                                if (!suggestCoinSource())
                                    ToastManager.getInstance().showMessage("Insufficient coins", false);
                            }
                        }
                    });
                    // Cancelling releases the selector's activity reference before dismissing it.
                    playerCountSelector.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (playerCountSelector != null) {
                                playerCountSelector.clearActivity();
                            }
                            dismissPlayerCountSelector();
                        }
                    });
                    playerCountSelector.show();
                } else {
                    openLobby(4, challengeRoom, team, 0, 0, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking tutorial dialog with no close button. Start with a connection opens lobby2 in bet
     * room 3 without audio, clears the pending tutorial, turns off the menu's team mode and
     * refreshes the floating button; without a connection it shows an error and the tutorial stays
     * pending.
     */
    private void showMatchmakingTutorial() {
        try {
            dismissMatchmakingTutorial();
            matchmakingTutorialDialog = new ExitDialog(getContext(), 1);
            matchmakingTutorialDialog.setTitle(getString(R.string.multiplayerMatch));
            matchmakingTutorialDialog.setMessage(getString(R.string.multiPlayerTutorialDesc));
            matchmakingTutorialDialog.setYesText(getString(R.string.start));
            matchmakingTutorialDialog.setCloseVisible(false);
            matchmakingTutorialDialog.setCancelable(false);
            matchmakingTutorialDialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    try {
                        dismissMatchmakingTutorial();
                        if (LudoUtils.isNetworkConnected(getContext())) {
                            openLobby(2, false, false, 3, 0, false);
                            AppPreferences.getInstance().setMultiplayerTutorialPending(false);
                            if (menuFragment != null)
                                menuFragment.setTeamMode(false);
                            updateFloatingButton();
                        } else {
                            showErrorDialog(R.string.not_able_to_conn_game_server, R.string.uh_oh);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNo() {
                }

                public void onClose() {
                }
            });
            matchmakingTutorialDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissMatchmakingTutorial() {
        try {
            if (matchmakingTutorialDialog != null) {
                if (matchmakingTutorialDialog.isShowing())
                    matchmakingTutorialDialog.dismiss();
                matchmakingTutorialDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissPlayerCountSelector() {
        if (playerCountSelector != null) {
            if (playerCountSelector.isShowing())
                playerCountSelector.dismiss();
            playerCountSelector = null;
        }
    }

    /**
     * Opens the activity's shop on the tab used by coin views (0) or gem views (1), only when the
     * activity reports the shop available.
     */
    private void openShop(int type) {
        try {
            if (getActivity() != null && ((MainActivity) getActivity()).isShopAvailable()) {
                ((MainActivity) getActivity()).openShop(type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshLoginState() {
        AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());
        hideGameBalloons();
    }

    /**
     * Repaints the coin total, or animates from the tag value to the stored balance when a coin
     * animation is pending and then clears that flag.
     */
    public void refreshCoins() {
        if (getContext() == null)
            return;
        if (isCoinAnimationPending()) {
            Account account = AppPreferences.getInstance().getUserStats();
            if (account != null) {
                playRewardAnimation(((Integer) coins.getTag()).intValue(), account.getCoins(), 0);
            } else {
                updateCoinsAndLevel();
            }
            clearCoinAnimationPending();
        } else {
            updateCoinsAndLevel();
        }
    }

    private void clearCoinAnimationPending() {
        coinAnimationPending = false;
    }

    private boolean isCoinAnimationPending() {
        return coinAnimationPending;
    }

    /**
     * Name and profile editor; confirming uploads the edited profile through the activity and
     * closes the dialog, and tapping the avatar opens the avatar picker on top.
     */
    public void showProfileDialog() {
        try {
            if (getContext() != null) {
                dismissProfileDialog();
                nameDialog = new NameDialog(getContext(), 1);
                nameDialog.setProfile(AppPreferences.getInstance().getUserData());
                nameDialog.setListener(new NameDialog.InviteDialogListener() {
                    @Override
                    public void onConfirmed(PlayerProfile profile) {
                        if (getActivity() != null && isAdded()) {
                            ((MainActivity) getActivity()).uploadUserInfo(profile);
                            dismissProfileDialog();
                        }
                    }

                    @Override
                    public void onCancelled() {
                        dismissProfileDialog();
                    }

                    @Override
                    public void onAvatarTapped(PlayerProfile profile) {
                        if (getContext() != null && isAdded())
                            showAvatarDialog(profile);
                    }

                    @Override
                    public void onCountryTapped(PlayerProfile profile) {
                        if (getContext() != null)
                            isAdded();
                    }
                });
                nameDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissProfileDialog() {
        if (nameDialog != null) {
            if (nameDialog.isShowing())
                nameDialog.dismiss();
            nameDialog = null;
        }
    }

    /**
     * Avatar picker shown over the name dialog. With auth state 5 it receives a name built from
     * the current access token's user id. A confirmed pick is pushed into the name dialog only
     * while that dialog is still showing.
     */
    public void showAvatarDialog(PlayerProfile profile) {
        try {
            dismissAvatarDialog();
            avatarDialog = new AvatarDialog(getContext(), 1);
            avatarDialog.setProfile(profile);
            FirebaseUser user = ((MainActivity) getActivity()).getCurrentUser();
            if (AuthManager.getInstance().getAuthState(user) == 5)
                avatarDialog.setName("fb_" + AccessToken.getCurrentAccessToken().getUserId());
            avatarDialog.setListener(new AvatarDialog.AvatarDialogListener() {
                @Override
                public void onConfirmed(PlayerProfile selected) {
                    if (getContext() != null && isAdded()) {
                        if (nameDialog != null && nameDialog.isShowing()) {
                            nameDialog.showProfile(selected);
                        }
                        dismissAvatarDialog();
                    }
                }

                @Override
                public void onCancelled() {
                    if (getContext() != null && isAdded())
                        dismissAvatarDialog();
                }
            });
            avatarDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        avatarDialog.release();
                        avatarDialog = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            avatarDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissAvatarDialog() {
        if (avatarDialog != null) {
            if (avatarDialog.isShowing())
                avatarDialog.dismiss();
            avatarDialog = null;
        }
    }

    private void dismissCountrySelector() {
        if (countrySelectorDialog != null) {
            if (countrySelectorDialog.isShowing())
                countrySelectorDialog.dismiss();
            countrySelectorDialog = null;
        }
    }

    /**
     * Runs on the coin view's message queue, then flies bubbles from the screen centre to the coin
     * or gem icon. The target is the icon's window position shifted so a bubble is centred on it;
     * for example an icon at x 40 and 60 px wide with 30 px bubbles gives 40 + 30 - 15 = 55.
     */
    public void playRewardAnimation(final long startAmount, final long targetAmount, final int rewardType) {
        if (coins != null) {
            coins.post(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null && isAdded() && coinImage != null) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int screenHeight = dm.heightPixels;
                        int[] screenCenter = {dm.widthPixels / 2, screenHeight / 2};
                        int[] targetCoord = new int[2];
                        if (rewardType == 0)
                            coinImage.getLocationInWindow(targetCoord);
                        else
                            gemsImage.getLocationInWindow(targetCoord);
                        int adBubbleDim = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
                        if (rewardType == 0) {
                            targetCoord[0] = targetCoord[0] + (coinImage.getWidth() / 2 - adBubbleDim / 2);
                            targetCoord[1] += coinImage.getHeight() / 2 - adBubbleDim / 2;
                        } else {
                            targetCoord[0] = targetCoord[0] + (gemsImage.getWidth() / 2 - adBubbleDim / 2);
                            targetCoord[1] += gemsImage.getHeight() / 2 - adBubbleDim / 2;
                        }
                        spawnRewardCoins(screenCenter, targetCoord, startAmount, targetAmount, rewardType);
                    }
                }
            });
        }
    }

    /**
     * Clears earlier bubbles, adds five to the activity's reward layer and places them with 1 ms
     * fill-after translations: centre, one bubble left, one right, and two half a bubble to each
     * side one bubble lower. Each then flies to the target over 400 ms, started 10, 100, 200, 300
     * and 400 ms later; at 400 ms the coin sound plays and the balance counts up, and at 1000 ms
     * the layer is cleared.
     */
    public void spawnRewardCoins(final int[] center, final int[] target, final long startAmount, final long targetAmount, final int rewardType) {
        final int bubbleSize = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bubbleSize, bubbleSize);
        if (getActivity() != null) {
            final ImageView coinImg1 = new ImageView(getContext());
            coinImg1.setLayoutParams(lp);
            int gemsDrawable = R.drawable.vault_gems;
            coinImg1.setImageResource(rewardType == 0 ? R.drawable.coin : R.drawable.vault_gems);
            coinImg1.setVisibility(View.INVISIBLE);
            final ImageView coinImg2 = new ImageView(getContext());
            coinImg2.setLayoutParams(lp);
            coinImg2.setImageResource(rewardType == 0 ? R.drawable.coin : R.drawable.vault_gems);
            coinImg2.setVisibility(View.INVISIBLE);
            final ImageView coinImg3 = new ImageView(getContext());
            coinImg3.setLayoutParams(lp);
            coinImg3.setImageResource(rewardType == 0 ? R.drawable.coin : R.drawable.vault_gems);
            coinImg3.setVisibility(View.INVISIBLE);
            final ImageView coinImg4 = new ImageView(getContext());
            coinImg4.setLayoutParams(lp);
            coinImg4.setImageResource(rewardType == 0 ? R.drawable.coin : R.drawable.vault_gems);
            coinImg4.setVisibility(View.INVISIBLE);
            final ImageView coinImg5 = new ImageView(getContext());
            coinImg5.setLayoutParams(lp);
            coinImg5.setImageResource(rewardType == 0 ? R.drawable.coin : gemsDrawable);
            coinImg5.setVisibility(View.INVISIBLE);
            ((MainActivity) getActivity()).clearRewardBubbles();
            FrameLayout adBubbleParent = ((MainActivity) getActivity()).getRewardBubbleLayer();
            if (adBubbleParent != null) {
                adBubbleParent.addView(coinImg1);
                adBubbleParent.addView(coinImg2);
                adBubbleParent.addView(coinImg3);
                adBubbleParent.addView(coinImg4);
                adBubbleParent.addView(coinImg5);
                adBubbleParent.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded() && getContext() != null) {
                            TranslateAnimation anim1 = new TranslateAnimation(center[0], center[0], center[1], center[1]);
                            anim1.setDuration(1);
                            anim1.setFillAfter(true);
                            TranslateAnimation anim2 = new TranslateAnimation(center[0], center[0] - bubbleSize, center[1], center[1]);
                            anim2.setDuration(1);
                            anim2.setFillAfter(true);
                            TranslateAnimation anim3 = new TranslateAnimation(center[0], center[0] + bubbleSize, center[1], center[1]);
                            anim3.setDuration(1);
                            anim3.setFillAfter(true);
                            TranslateAnimation anim4 = new TranslateAnimation(center[0], center[0] - bubbleSize / 2, center[1], center[1] + bubbleSize);
                            anim4.setDuration(1);
                            anim4.setFillAfter(true);
                            TranslateAnimation anim5 = new TranslateAnimation(center[0], center[0] + bubbleSize / 2, center[1], center[1] + bubbleSize);
                            anim5.setDuration(1);
                            anim5.setFillAfter(true);
                            // The fly phase starts when the last placement animation ends; all
                            // five were started together with the same 1 ms duration.
                            anim5.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if (getContext() != null && isAdded()) {
                                        final TranslateAnimation flyAnim1 = new TranslateAnimation(center[0], target[0], center[1], target[1]);
                                        flyAnim1.setDuration(400);
                                        flyAnim1.setFillAfter(true);
                                        final TranslateAnimation flyAnim2 = new TranslateAnimation(center[0] - bubbleSize, target[0], center[1], target[1]);
                                        flyAnim2.setDuration(400);
                                        flyAnim2.setFillAfter(true);
                                        final TranslateAnimation flyAnim3 = new TranslateAnimation(center[0] + bubbleSize, target[0], center[1], target[1]);
                                        flyAnim3.setDuration(400);
                                        flyAnim3.setFillAfter(true);
                                        final TranslateAnimation flyAnim4 = new TranslateAnimation(center[0] - bubbleSize / 2, target[0], center[1] + bubbleSize, target[1]);
                                        flyAnim4.setDuration(400);
                                        flyAnim4.setFillAfter(true);
                                        final TranslateAnimation flyAnim5 = new TranslateAnimation(center[0] + bubbleSize / 2, target[0], center[1] + bubbleSize, target[1]);
                                        flyAnim5.setDuration(400);
                                        flyAnim5.setFillAfter(true);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getContext() != null && isAdded()) {
                                                    coinImg1.startAnimation(flyAnim1);
                                                }
                                            }
                                        }, 10);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getContext() != null && isAdded()) {
                                                    SoundManager.getInstance().playCoin(getContext());
                                                    animateBalanceChange(startAmount, targetAmount, rewardType);
                                                }
                                            }
                                        }, 400);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getContext() != null && isAdded()) {
                                                    coinImg2.startAnimation(flyAnim2);
                                                }
                                            }
                                        }, 100);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getContext() != null && isAdded()) {
                                                    coinImg3.startAnimation(flyAnim3);
                                                }
                                            }
                                        }, 200);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getContext() != null && isAdded()) {
                                                    coinImg4.startAnimation(flyAnim4);
                                                }
                                            }
                                        }, 300);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getContext() != null && isAdded()) {
                                                    coinImg5.startAnimation(flyAnim5);
                                                }
                                            }
                                        }, 400);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getContext() != null && getActivity() != null && isAdded()) {
                                                    ((MainActivity) getActivity()).clearRewardBubbles();
                                                }
                                            }
                                        }, 1000);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                            });
                            coinImg1.startAnimation(anim1);
                            coinImg2.startAnimation(anim2);
                            coinImg3.startAnimation(anim3);
                            coinImg4.startAnimation(anim4);
                            coinImg5.startAnimation(anim5);
                        }
                    }
                });
            }
        }
    }

    /**
     * Counts the header value from start to target over 800 ms, for example 1150 to 1250 shows
     * 1200 at fraction 0.5. At 850 ms, just after the animator ends, both totals are repainted
     * from stored stats so the final text matches the account.
     */
    private void animateBalanceChange(final long startAmount, long targetAmount, final int rewardType) {
        final long diff = targetAmount - startAmount;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(800);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (getActivity() != null) {
                    // The animated fraction runs from 0 to 1 with the animator's default easing,
                    // and the product is truncated to whole units.
                    long value = startAmount + (long) (diff * (Float) animation.getAnimatedValue());
                    if (rewardType == 0) {
                        if (coins != null)
                            coins.setText(LudoUtils.formatCompactNumber(value, 10000).replace(" ", ""));
                    } else if (gemsText != null) {
                        gemsText.setText(LudoUtils.formatCompactNumber(value, 10000).replace(" ", ""));
                    }
                }
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && isAdded()) {
                    updateCoinsAndLevel();
                    updateGems();
                }
            }
        }, 850);
        valueAnimator.start();
    }

    private void buildRewardedAdOpenEvent() {
        String countryCode = LudoUtils.getCountryCode(getContext());
        JsonObject rootObject = new JsonObject();
        rootObject.addProperty("versionName", "9.20");
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("uniqueId", 1);
        String uid = ((MainActivity) getActivity()).getUid();
        userInfo.addProperty("type", uid == null ? "" : uid);
        rootObject.addProperty("callType", 0);
        rootObject.addProperty("callName", "event");
        JsonObject data = new JsonObject();
        data.addProperty("eId", "Rewarded ad open");
        data.addProperty("appNm", "ludo");
        Account account = AppPreferences.getInstance().getUserStats();
        data.addProperty("property1", account != null ? String.valueOf(account.getCoins()) : "");
        if (countryCode == null) {
            data.addProperty("country", "");
        } else {
            data.addProperty("country", countryCode);
        }
        JsonObject requestData = new JsonObject();
        requestData.add("header", rootObject);
        requestData.add("user", userInfo);
        requestData.add("data", data);
    }

    private void buildRewardedAdCompletedEvent() {
        String countryCode = LudoUtils.getCountryCode(getContext());
        JsonObject rootObject = new JsonObject();
        rootObject.addProperty("versionName", "9.20");
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("uniqueId", 1);
        String uid = ((MainActivity) getActivity()).getUid();
        userInfo.addProperty("type", uid == null ? "" : uid);
        rootObject.addProperty("callType", 0);
        rootObject.addProperty("callName", "event");
        JsonObject data = new JsonObject();
        data.addProperty("eId", "Rewarded ad completed");
        data.addProperty("appNm", "ludo");
        Account account = AppPreferences.getInstance().getUserStats();
        data.addProperty("property1", account != null ? String.valueOf(account.getCoins()) : "");
        if (countryCode == null) {
            data.addProperty("country", "");
        } else {
            data.addProperty("country", countryCode);
        }
        JsonObject requestData = new JsonObject();
        requestData.add("header", rootObject);
        requestData.add("user", userInfo);
        requestData.add("data", data);
    }

    /**
     * Settings dialog built for the current auth state. Toggles flip their preference and repaint
     * their own switch; items that leave the screen close the dialog first. The menu-style toggle
     * stores the other style and reloads the menu fragment.
     */
    private void showSettings() {
        try {
            if (getContext() != null && isAdded() && resumed) {
                dismissSettings();
                settingsDialog = new SettingsDialog(getContext(), AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser()));
                settingsDialog.setListener(new SettingsDialog.SettingsListener() {

                    public void onRefreshRequested() {
                        if (getActivity() != null) {
                            hideGameBalloons();
                            ((BaseLudoActivity) getActivity()).restoreSettings();
                        }
                    }

                    @Override
                    public void onSoundClicked() {
                        if (getContext() != null) {
                            AppPreferences.getInstance().setSoundState(getContext(), !AppPreferences.getInstance().isSoundState(getContext()));
                            if (settingsDialog != null)
                                settingsDialog.refreshSoundToggle();
                        }
                    }

                    @Override
                    public void onNotificationClicked() {
                        if (getContext() != null) {
                            AppPreferences.getInstance().setNotificationState(getContext(), !AppPreferences.getInstance().isNotificationState(getContext()));
                            if (settingsDialog != null)
                                settingsDialog.refreshNotificationToggle();
                        }
                    }

                    @Override
                    public void onVisibilityClicked() {
                        if (getContext() != null)
                            toggleOnlineStatus();
                    }

                    @Override
                    public void onHapticClicked() {
                        if (getContext() != null) {
                            AppPreferences.getInstance().setEnableHapticFeedback(!AppPreferences.getInstance().isEnableHapticFeedback());
                            if (settingsDialog != null)
                                settingsDialog.refreshHapticToggle();
                        }
                    }

                    @Override
                    public void onFeedbackClicked() {
                        if (getContext() != null) {
                            dismissSettings();
                            openFeedback();
                        }
                    }

                    @Override
                    public void onAboutUsClicked() {
                        if (getContext() != null) {
                            dismissSettings();
                            openAboutUs();
                        }
                    }

                    @Override
                    public void onLocalRuleClicked() {
                        if (getContext() != null) {
                            dismissSettings();
                            openLocalRules();
                        }
                    }

                    // Closes settings, then navigates to the how-to-play screen with the same
                    // steps as openHowToPlay.
                    @Override
                    public void onHowToPlayClicked() {
                        if (getContext() != null) {
                            dismissSettings();
                            if (getContext() != null && isAdded() && resumed) {
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).setAdListeners(null, null, null);
                                if (menuFragment != null)
                                    menuFragment.refreshList();
                                FragmentNavigator.getInstance().showScreen(getActivity(), 14, true, "howToPlayScreen", null);
                            }
                        }
                    }

                    @Override
                    public void onChatClicked() {
                        if (getContext() != null && getActivity() != null) {
                            Account account = AppPreferences.getInstance().getUserStats();
                            // The chat value 0 becomes 1 and any other value 0; nothing happens
                            // without stored stats.
                            if (account != null) {
                                ((MainActivity) getActivity()).updateRoomEnabled(account.getE() == 0 ? 1 : 0);
                                if (settingsDialog != null)
                                    settingsDialog.refreshChatToggle();
                            }
                        }
                    }

                    @Override
                    public void onAutoMoveToggled() {
                        AppPreferences.getInstance().setAutoOpt(!AppPreferences.getInstance().isAutoOpt());
                    }

                    @Override
                    public void onHelpClicked() {
                        if (getContext() != null && getActivity() != null) {
                            ((MainActivity) getActivity()).openHelp();
                        }
                    }

                    @Override
                    public void onMenuStyleToggled() {
                        AppPreferences.getInstance().setMenuStyle(getToggledMenuStyle());
                        loadMenuFragment();
                    }

                    @Override
                    public void onFriendStatusClicked() {
                        AppPreferences.getInstance().setFriendStatus(!AppPreferences.getInstance().isFriendStatus());
                        if (settingsDialog != null)
                            settingsDialog.refreshFriendStatusToggle();
                    }

                    @Override
                    public void onWhatsNewClicked() {
                        if (getContext() != null)
                            showWhatsNew();
                    }

                    @Override
                    public void onLanguageClicked(Locale locale) {
                        if (getActivity() != null) {
                            dismissSettings();
                            getActivity().startActivity(new Intent(getActivity(), LanguageActivity.class));
                        }
                    }
                });
                settingsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissSettings();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                settingsDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showWhatsNew() {
        try {
            if (getActivity() != null && getContext() != null) {
                dismissWhatsNew();
                whatsNewDialog = new WhatsNewWebDialog(getContext(), 2);
                whatsNewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissWhatsNew();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                whatsNewDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissWhatsNew() {
        try {
            if (whatsNewDialog != null) {
                if (whatsNewDialog.isShowing())
                    whatsNewDialog.dismiss();
                whatsNewDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Style 0 becomes 1 and every other value, including an unset -1, becomes 0.
     */
    private int getToggledMenuStyle() {
        return AppPreferences.getInstance().getMenuStyle() == 0 ? 1 : 0;
    }

    /**
     * Sends the flipped online-visibility value (0 becomes 1, anything else 0) to the activity and
     * repaints the switch; nothing happens without stored stats.
     */
    private void toggleOnlineStatus() {
        if (getActivity() != null) {
            Account account = AppPreferences.getInstance().getUserStats();
            if (account != null) {
                ((MainActivity) getActivity()).updateOnlineStatus(account.getO() == 0 ? 1 : 0);
                if (settingsDialog != null)
                    settingsDialog.refreshVisibilityToggle();
            }
        }
    }

    private void dismissSettings() {
        if (settingsDialog != null) {
            if (settingsDialog.isShowing())
                settingsDialog.dismiss();
            settingsDialog = null;
        }
    }

    /**
     * Marks the friend from a notification as online, refreshes the online count and lets an open
     * friend list refresh that entry.
     */
    public void handleFriendNotification(String notificationId) {
        if (getContext() != null) {
            FriendManager.getInstance().addOnline(notificationId);
            updateOnlineCount();
            if (friendListDialog != null)
                friendListDialog.refreshFragment(notificationId);
        }
    }

    /**
     * Resumes an unfinished online game saved as JSON. A uid and a parsed game whose id is not "1"
     * (ignoring case) lead to resumeSavedGame; a parsed game without a usable id is deleted from
     * preferences. Every other exit clears syncingGame and the progress dialog.
     */
    private void checkIncompleteGame() {
        if (getContext() != null && getActivity() != null) {
            ((MainActivity) getActivity()).showProgressDialog("Syncing Your Game.", false);
            if (((MainActivity) getActivity()).getUid() != null) {
                Log.d("###", "now checking incomplete Game data");
                String savedGame = AppPreferences.getInstance().getSavedGameJson();
                SavedGame matchDetails = new Gson().fromJson(savedGame, SavedGame.class);
                if (matchDetails != null) {
                    if (matchDetails.getId() != null && !matchDetails.getId().equalsIgnoreCase("1")) {
                        resumeSavedGame(matchDetails.getL(), matchDetails.getId());
                    } else {
                        AppPreferences.getInstance().setSavedGameJson(null);
                        syncingGame = false;
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).dismissProgressDialog();
                    }
                } else {
                    syncingGame = false;
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).dismissProgressDialog();
                }
            } else {
                syncingGame = false;
                if (getActivity() != null)
                    ((MainActivity) getActivity()).dismissProgressDialog();
            }
        } else {
            syncingGame = false;
        }
    }

    /**
     * Resumes only while attached and resumed, closing the home dialogs first; otherwise the sync
     * is abandoned and the progress dialog closed.
     */
    private void resumeSavedGame(String lobbyId, String matchId) {
        if (getContext() != null && isAdded() && resumed) {
            dismissAllDialogs();
            if (getActivity() != null)
                ((MainActivity) getActivity()).dismissProgressDialog();
            resumeMatch(lobbyId, matchId);
        } else {
            syncingGame = false;
            if (getActivity() != null)
                ((MainActivity) getActivity()).dismissProgressDialog();
        }
    }

    /**
     * Opens the multiplayer screen for an existing match; the match id goes under the key mathId
     * as spelled, and the null betRoom key is dropped by org.json.
     */
    public void resumeMatch(String lobbyId, String matchId) {
        syncingGame = false;
        JSONObject object = new JSONObject();
        try {
            object.put("lobbyName", lobbyId);
            object.put("betRoom", null);
            object.put("mathId", matchId);
            if (getActivity() != null)
                ((MainActivity) getActivity()).setAdListeners(null, null, null);
            if (menuFragment != null)
                menuFragment.refreshList();
            FragmentNavigator.getInstance().showScreen(getActivity(), 4, true, "multiPlayerScreen", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts today's ad view, then shows the non-cancellable coin reward popup.
     */
    private void rewardCoins() {
        Log.d("###", "now rewarding coins");
        incrementAdSeenCount();
        buildRewardedAdCompletedEvent();
        showRewardDialog(1, false, 0);
    }

    /**
     * Closes the home dialogs tracked in fields and refreshes the menu list; resumeSavedGame calls
     * it before jumping into a match.
     */
    public void dismissAllDialogs() {
        if (getContext() != null) {
            dismissAvatarDialog();
            dismissCountrySelector();
            dismissComingSoonDialog();
            dismissErrorDialog();
            dismissProfileDialog();
            dismissPlayerCountSelector();
            dismissSettings();
            dismissPromoWebDialog();
            dismissWhatsNew();
            dismissRewardDialog();
            if (menuFragment != null)
                menuFragment.refreshList();
        }
    }

    /**
     * Claims the bonus through the activity when the stored date is a different day and the
     * network is up; a claim already made today only toasts, and an empty stored date does
     * nothing. bonusClaiming stops the jump loop until resumeDailyBonusAnimation.
     */
    private void claimDailyBonus() {
        if (getContext() == null)
            return;
        String lastBonusDate = AppPreferences.getInstance().getLastBonusDate();
        String currentDate = LudoUtils.formatDate(Calendar.getInstance().getTimeInMillis());
        if (lastBonusDate != null && !lastBonusDate.isEmpty()) {
            if (lastBonusDate.equals(currentDate)) {
                ToastManager.getInstance().showMessage(getString(R.string.dailyBonusClaimed), false);
            } else if (getActivity() != null) {
                if (LudoUtils.isNetworkConnected(getContext())) {
                    bonusClaiming = true;
                    stopDailyBonusAnimation();
                    ((MainActivity) getActivity()).claimDailyBonus(LudoUtils.getCurrentDate(), false);
                } else {
                    ToastManager.getInstance().showMessage(getString(R.string.noInternetTitle), false);
                }
            }
        }
    }

    /**
     * A stored level of -1 means none recorded yet: the current level is saved without a dialog.
     * Otherwise a dialog shows when the current level is above 1 and differs from the stored one,
     * for example stored 4 and current 5; showLevelUpDialog then stores 5.
     */
    public void checkLevelUp() {
        updateXpProgress(false);
        int lastShownLevel = AppPreferences.getInstance().getLastShownLevel();
        Account account = AppPreferences.getInstance().getUserStats();
        if (account != null) {
            int currentLevel = account.getL();
            if (currentLevel > 1 && lastShownLevel > -1 && currentLevel != lastShownLevel) {
                showLevelUpDialog(String.valueOf(currentLevel));
            } else if (lastShownLevel == -1) {
                AppPreferences.getInstance().setLastShownLevel(currentLevel);
            }
        }
    }

    /**
     * Reports the level to the activity (skipped for 0), shows the dialog, records the level as
     * shown and asks the activity to join the league. Sharing or cancelling the dialog continues
     * to the league intro check.
     */
    private void showLevelUpDialog(String currentLevel) {
        try {
            if (getActivity() != null && getContext() != null && isAdded() && resumed) {
                int level = Integer.parseInt(currentLevel.trim());
                if (level != 0)
                    ((MainActivity) getActivity()).reportLevel(true, level);
                levelUpDialog = new LevelUpDialog(getContext(), 1);
                levelUpDialog.setLevel(currentLevel);
                levelUpDialog.setListener(new LevelUpDialog.ShareListener() {
                    @Override
                    public void onShare() {
                        if (getContext() != null) {
                            dismissLevelUpDialog();
                            showLeagueIntro();
                        }
                    }
                });
                levelUpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (levelUpDialog != null)
                            levelUpDialog.clearContext();
                        levelUpDialog = null;
                        try {
                            showLeagueIntro();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                levelUpDialog.show();
                AppPreferences.getInstance().setLastShownLevel(Integer.parseInt(currentLevel));
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).joinLeague(false, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLevelUpDialog() {
        if (levelUpDialog != null) {
            if (levelUpDialog.isShowing())
                levelUpDialog.dismiss();
            levelUpDialog = null;
        }
    }

    public void refreshGems() {
        if (getContext() != null) {
            if (isCoinAnimationPending()) {
                updateGems();
            } else {
                updateGems();
            }
        }
    }

    /**
     * A negative gem total shows as 0; the raw amount goes in the tag.
     */
    private void updateGems() {
        if (gemsText != null) {
            Account account = AppPreferences.getInstance().getUserStats();
            if (account != null) {
                if (account.getU() > -1) {
                    gemsText.setTag(Long.valueOf(account.getU()));
                    gemsText.setText(LudoUtils.formatCompactNumber(account.getU(), 10000).replace(" ", ""));
                } else {
                    gemsText.setTag(Integer.valueOf(0));
                    gemsText.setText(String.valueOf(0));
                }
            } else {
                gemsText.setTag(Integer.valueOf(0));
                gemsText.setText(String.valueOf(0));
            }
        }
    }

    /**
     * Ends the claim state and restarts the jump loop, which only keeps going while the button is
     * enabled.
     */
    public void resumeDailyBonusAnimation() {
        bonusClaiming = false;
        animateDailyBonus();
    }

    /**
     * Repaints XP progress, level and coins from stored stats.
     */
    public void refreshXpAndCoins() {
        if (getContext() != null) {
            updateXpProgress(false);
            updateCoinsAndLevel();
        }
    }

    /**
     * Promo popup rules: tts is the total number of showings and must be positive. With no
     * lastShownDate it shows; otherwise it shows on a different day while ts is below tts.
     * Example: tts 3, ts 2 and last shown yesterday shows and raises ts to 3, after which it never
     * shows again.
     */
    private void checkPromoPopup() {
        String promoStr = AppPreferences.getInstance().getPromoData();
        if (promoStr != null) {
            try {
                JSONObject object = new JSONObject(promoStr);
                if (object != null) {
                    String lastShownDate = object.optString("lastShownDate", null);
                    int totalShowSize = object.optInt("tts", 0);
                    if (totalShowSize > 0) {
                        String currentDate = LudoUtils.getCurrentDate();
                        if (lastShownDate != null && !lastShownDate.isEmpty()) {
                            if (!currentDate.equals(lastShownDate) && object.optInt("ts", 0) < totalShowSize) {
                                showPromoDialog(object);
                            }
                        } else {
                            showPromoDialog(object);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The button url open_shop_coins or open_shop_gems opens that shop tab; any other url is
     * opened as a link.
     */
    private void showPromoDialog(final JSONObject promo) {
        try {
            if (getContext() != null && resumed) {
                dismissPromoDialog();
                promoDialog = new ExitDialog(getContext(), 1);
                promoDialog.setTitle(promo.optString("title", ""));
                promoDialog.setMessage(promo.optString("msg", ""));
                promoDialog.setYesText(promo.optString("bText", getString(R.string.ok)));
                promoDialog.setCloseVisible(true);
                promoDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                promoDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        try {
                            if (getActivity() != null) {
                                dismissPromoDialog();
                                String buttonUrl = promo.optString("url", "");
                                if (buttonUrl != null && buttonUrl.equalsIgnoreCase("open_shop_coins"))
                                    openShop(0);
                                else if (buttonUrl != null && buttonUrl.equalsIgnoreCase("open_shop_gems"))
                                    openShop(1);
                                else
                                    LudoUtils.openUrl(getActivity(), buttonUrl);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            dismissPromoDialog();
                        }
                    }

                    public void onClose() {
                        dismissPromoDialog();
                    }

                    @Override
                    public void onNo() {
                    }
                });
                promoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissPromoDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                promoDialog.show();
                // After showing, today's date and ts plus one are saved back into the same JSON,
                // so every show counts even if the player only dismisses it.
                promo.put("lastShownDate", LudoUtils.getCurrentDate());
                promo.put("ts", promo.optInt("ts", 0) + 1);
                AppPreferences.getInstance().setPromoData(promo.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissPromoDialog() {
        if (promoDialog != null) {
            if (promoDialog.isShowing())
                promoDialog.dismiss();
            promoDialog = null;
        }
    }

    /**
     * Restores this screen's ad listeners after a navigation method cleared them.
     */
    public void registerAdListeners() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setAdListeners(rewardedAdListener, adDismissListener, noopStateListener);
        }
    }

    /**
     * League dialog on the given tab; share captures a screenshot, join goes through the activity,
     * and last week opens a second LeagueDialog on tab 2. The tracker logs 1 for tab 1 and 2 for
     * any other tab.
     */
    private void showLeagueDialog(int selectedTab) {
        try {
            if (getActivity() != null && getContext() != null) {
                dismissLeagueDialog();
                leagueDialog = new LeagueDialog(getContext(), selectedTab, ((MainActivity) getActivity()).getUid());
                leagueDialog.setListener(new LeagueDialog.LeagueListener() {
                    @Override
                    public void onLeagueTapped() {
                        if (getContext() != null) {
                            showLeagueInfo();
                        }
                    }

                    @Override
                    public void onShareRequested(View v, int clickState) {
                        try {
                            if (getContext() != null)
                                new ScreenshotShareTask(getContext(), v, clickState).execute(new Void[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onJoinRequested(LeagueService.LeagueCallback callback) {
                        if (getContext() != null)
                            ((MainActivity) getActivity()).joinLeague(false, callback);
                    }

                    @Override
                    public void onLastWeekRequested() {
                        if (getContext() != null) {
                            showLeaderboardDialog(2);
                        }
                    }
                });
                leagueDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            if (leagueDialog != null)
                                leagueDialog.clearContext();
                            dismissLeagueDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                leagueDialog.show();
                if (selectedTab == 1)
                    Tracker2.logLevelState(1);
                else
                    Tracker2.logLevelState(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second LeagueDialog kept in its own field so it can sit over the league dialog; its
     * last-week action does nothing.
     */
    private void showLeaderboardDialog(int selectedTab) {
        try {
            if (getActivity() != null && getContext() != null) {
                dismissLeaderboardDialog();
                leaderboardDialog = new LeagueDialog(getContext(), selectedTab, ((MainActivity) getActivity()).getUid());
                leaderboardDialog.setListener(new LeagueDialog.LeagueListener() {
                    @Override
                    public void onLeagueTapped() {
                        if (getContext() != null) {
                            showLeagueInfo();
                        }
                    }

                    @Override
                    public void onShareRequested(View v, int clickState) {
                        try {
                            if (getContext() != null)
                                new ScreenshotShareTask(getContext(), v, clickState).execute(new Void[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onJoinRequested(LeagueService.LeagueCallback callback) {
                        if (getContext() != null)
                            ((MainActivity) getActivity()).joinLeague(false, callback);
                    }

                    @Override
                    public void onLastWeekRequested() {
                    }
                });
                leaderboardDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            if (leaderboardDialog != null)
                                leaderboardDialog.clearContext();
                            dismissLeaderboardDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                leaderboardDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLeagueDialog() {
        try {
            if (leagueDialog != null) {
                if (leagueDialog.isShowing())
                    leagueDialog.dismiss();
                leagueDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLeaderboardDialog() {
        try {
            if (leaderboardDialog != null) {
                if (leaderboardDialog.isShowing())
                    leaderboardDialog.dismiss();
                leaderboardDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any shown league info DialogFragment with a new one on the child fragment manager.
     */
    private void showLeagueInfo() {
        if (getContext() != null) {
            try {
                if (leagueInfoDialog != null) {
                    leagueInfoDialog.dismiss();
                }
                leagueInfoDialog = new LeagueInfoDialog();
                leagueInfoDialog.setListener(new LeagueInfoDialog.OnCloseListener() {
                    @Override
                    public void onClose() {
                        try {
                            if (leagueInfoDialog != null) {
                                leagueInfoDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                leagueInfoDialog.show(getChildFragmentManager(), "leagueInfoDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the texts of the share library's four confirmation dialogs, enables sharing this app's
     * own APK, then starts ShareActivity.
     */
    private void shareViaBralaro() {
        try {
            if (getActivity() != null) {
                NeedSharedFiles.confirmStart();
                NeedSharedFiles.setForceShareApk(true);
                NeedSharedFiles.setShareMyApk(true);
                ShareActivityContent instance = ShareActivityContent.getInstance();
                instance.setDlg_1_msg(getString(R.string.bralaroShareInfo));
                instance.setDlg_1_positive(getString(R.string.allow));
                instance.setDlg_1_negative(getString(R.string.no));
                instance.setDlg_2_msg(getString(R.string.confirmExit));
                instance.setDlg_2_positive(getString(R.string.exit));
                instance.setDlg_2_negative(getString(R.string.no));
                instance.setDlg_3_msg(getString(R.string.nogutHotSpotWarning));
                instance.setDlg_3_positive(getString(R.string.settings));
                instance.setDlg_3_negative(getString(R.string.no));
                instance.setDlg_4_msg(getString(R.string.manualPermissionChange));
                instance.setDlg_4_positive(getString(R.string.settings));
                instance.setDlg_4_negative(getString(R.string.no));
                startActivity(new Intent(getActivity(), ShareActivity.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows last week's league result while the pending flag is set and league status is 1. The
     * stored lastWeek text is split on underscores; it needs at least three parts and a positive
     * tierId. Part 0 is last week's tier and part 1 the previous tier, so "5_4_9" with tierId 6
     * compares 6 against 4.
     */
    public void checkWeeklyLeagueResult() {
        int status = AppPreferences.getInstance().getLeagueStatus();
        if (AppPreferences.getInstance().isLeagueResultPending() && status == 1) {
            String leagueData = AppPreferences.getInstance().getLeagueData();
            if (leagueData != null) {
                try {
                    JSONObject object = new JSONObject(leagueData);
                    if (object.getInt("code") == 200) {
                        String lastWeek = object.optString("lastWeek", null);
                        if (lastWeek != null && !lastWeek.isEmpty()) {
                            String[] tokens = lastWeek.split("_");
                            int tierId = object.optInt("tierId", 0);
                            if (tierId > 0 && tokens.length > 2) {
                                int lastWeekTier = Integer.parseInt(tokens[0].trim());
                                routeWeeklyResult(tierId, Integer.parseInt(tokens[1].trim()), lastWeekTier, object.optInt("lastWeekRank", 0));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A current tier equal to or above the previous one takes the level-up path; only a lower tier
     * shows the level-down dialog.
     */
    private void routeWeeklyResult(int currentTier, int previousTier, int lastWeekTier, int lastWeekRank) {
        if (currentTier >= previousTier) {
            showLeagueLevelUp(currentTier, previousTier, lastWeekRank, lastWeekTier);
        } else {
            showLeagueLevelDown(currentTier, lastWeekTier, previousTier);
        }
    }

    /**
     * Clears the pending result flag and stores last week's tier before showing, so the level-down
     * dialog appears once.
     */
    private void showLeagueLevelDown(int currentTier, int lastWeekTier, int previousTier) {
        try {
            if (getContext() != null) {
                AppPreferences.getInstance().setLeagueResultPending(false);
                AppPreferences.getInstance().setLastLeagueTier(String.valueOf(lastWeekTier));
                leagueLevelDownDialog = new LeagueLevelDownDialog(getContext());
                leagueLevelDownDialog.setLeague(currentTier);
                leagueLevelDownDialog.setPreviousLeague(previousTier);
                leagueLevelDownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (leagueLevelDownDialog != null)
                            leagueLevelDownDialog.clearContext();
                        leagueLevelDownDialog = null;
                    }
                });
                leagueLevelDownDialog.show();
                Tracker2.logLevelState(4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Level-up or same-tier dialog. Collect hands rank and tiers to the activity's
     * claimLeagueReward, share captures a screenshot, and the tracker logs 3 for a real rise and 5
     * for the same tier. The pending result flag is not cleared in this method.
     */
    private void showLeagueLevelUp(final int currentTier, final int previousTier, final int lastWeekRank, final int lastWeekTier) {
        try {
            if (getContext() != null) {
                dismissLeagueLevelUp();
                leagueLevelUpDialog = new LeagueLevelUpDialog(getContext());
                leagueLevelUpDialog.setLeague(previousTier);
                leagueLevelUpDialog.setNewLeague(currentTier);
                leagueLevelUpDialog.setRank(lastWeekRank);
                leagueLevelUpDialog.setGems(lastWeekTier);
                leagueLevelUpDialog.setListener(new LeagueLevelUpDialog.LevelUpListener() {
                    @Override
                    public void onCollect() {
                        if (getContext() != null && getActivity() != null) {
                            dismissLeagueLevelUp();
                            ((MainActivity) getActivity()).claimLeagueReward(lastWeekRank, previousTier, lastWeekTier, currentTier);
                        }
                    }

                    @Override
                    public void onShare(View v, int clickState) {
                        try {
                            if (getContext() != null) {
                                dismissLeagueLevelUp();
                                new ScreenshotShareTask(getContext(), v, clickState).execute(new Void[0]);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                leagueLevelUpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (leagueLevelUpDialog != null)
                            leagueLevelUpDialog.clearContext();
                        leagueLevelUpDialog = null;
                    }
                });
                leagueLevelUpDialog.show();
                if (currentTier > previousTier)
                    Tracker2.logLevelState(3);
                else
                    Tracker2.logLevelState(5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLeagueLevelUp() {
        try {
            if (leagueLevelUpDialog != null) {
                if (leagueLevelUpDialog.isShowing())
                    leagueLevelUpDialog.dismiss();
                leagueLevelUpDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same date#count scheme as incrementAdSeenCount, kept in its own preference for gem ads.
     */
    private void incrementGemAdCount() {
        String currentDate = LudoUtils.getCurrentDate();
        String localCounts = AppPreferences.getInstance().getGemAdCount();
        if (localCounts != null) {
            String[] tokens = localCounts.split("#");
            int count = (currentDate.equals(tokens[0]) ? Integer.parseInt(tokens[1]) : 0) + 1;
            AppPreferences.getInstance().setGemAdCount(currentDate + "#" + count);
        }
    }

    /**
     * Counts the gem ad, then shows the non-cancellable gem reward popup.
     */
    private void rewardGems() {
        Log.d("###", "now rewarding gems");
        incrementGemAdCount();
        showRewardDialog(1, false, 1);
    }

    /**
     * Shows the league intro when league status is 1 and the level equals the intro level, or
     * exceeds it while the intro was never shown. With intro level 10, level 10 shows it every
     * time this runs and level 12 only once.
     */
    private void showLeagueIntro() {
        try {
            Account account = AppPreferences.getInstance().getUserStats();
            if (account != null) {
                int currentLevel = account.getL();
                int introLevel = AppPreferences.getInstance().getLeagueIntroLevel();
                if ((currentLevel == introLevel || currentLevel > introLevel && !AppPreferences.getInstance().isLeagueIntroShown())
                        && AppPreferences.getInstance().getLeagueStatus() == 1 && getContext() != null) {
                    if (leagueIntroDialog != null) {
                        leagueIntroDialog.dismiss();
                    }
                    leagueIntroDialog = new LeagueIntroDialog(getContext());
                    leagueIntroDialog.setKnowMoreListener(new LeagueIntroDialog.KnowMoreListener() {
                        @Override
                        public void onKnowMore() {
                            showLeagueInfo();
                        }
                    });
                    leagueIntroDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            try {
                                if (leagueIntroDialog != null) {
                                    leagueIntroDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    leagueIntroDialog.show();
                    AppPreferences.getInstance().setLeagueIntroShown(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts on the stored floating-button config when its T is above -1: O 0 opens L as a URL, O 2
     * treats L as an action name, and any other O shows L in the web dialog.
     */
    private void onFloatingButtonClicked(View v) {
        touchMoved = true;
        Log.d("###", "clicked");
        if (getActivity() != null && v != null) {
            String promoStr = AppPreferences.getInstance().getFloatingButtonData();
            if (promoStr != null) {
                PromoConfig config = new Gson().fromJson(promoStr, PromoConfig.class);
                if (config != null && config.getT() > -1) {
                    if (config.getO() == 0) {
                        LudoUtils.openUrl(getActivity(), config.getL());
                    } else if (config.getO() == 2) {
                        handleFloatingAction(config.getL());
                    } else {
                        showPromoWebDialog(config.getL());
                    }
                }
            }
        }
    }

    /**
     * Named floating-button actions. InviteFriends tries a WhatsApp share first and logs the share
     * only when that succeeds; otherwise it falls back to a system share of the same text. Unknown
     * names do nothing.
     */
    private void handleFloatingAction(String action) {
        switch (action) {
            case "FBLogin":
                if (getActivity() != null)
                    startLogin(AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser()));
                break;
            case "OpenShop":
                openShop(0);
                break;
            case "InviteFriends":
                if (getActivity() != null) {
                    if (!LudoUtils.shareToWhatsApp(getActivity(), getString(R.string.inviteUrlMsg, "https://links.example/invite"))) {
                        LudoUtils.shareText(getActivity(), getString(R.string.inviteUrlMsg, "https://links.example/invite"), "InviteFriends");
                        break;
                    }
                    AnalyticsLogger.logShare2("InviteFriends");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Web dialog that loads the given URL as its fallback page, replacing any open one.
     */
    private void showPromoWebDialog(String url) {
        try {
            if (getContext() != null) {
                dismissPromoWebDialog();
                promoWebDialog = new WhatsNewWebDialog(getContext(), 4);
                promoWebDialog.setFallbackUrl(url);
                promoWebDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissPromoWebDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                promoWebDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissPromoWebDialog() {
        try {
            if (promoWebDialog != null) {
                if (promoWebDialog.isShowing())
                    promoWebDialog.dismiss();
                promoWebDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateFloatingButton() {
        if (getActivity() != null && getContext() != null && floatingButton != null) {
            try {
                String promoStr = AppPreferences.getInstance().getFloatingButtonData();
                if (promoStr != null) {
                    PromoConfig promoConfig = new Gson().fromJson(promoStr, PromoConfig.class);
                    if (promoConfig != null) {
                        if (promoConfig.getT() > -1) {
                            if (getActivity() != null) {
                                int loginType = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());
                                if (promoConfig.getT() == 2) {
                                    if (loginType != 5 && loginType != 4) {
                                        floatingButton.setVisibility(View.VISIBLE);
                                        GameImageUtils.loadUrlInto(getContext(), promoConfig.getI(), floatingButton);
                                    } else {
                                        floatingButton.setVisibility(View.GONE);
                                    }
                                } else if (promoConfig.getT() == 3) {
                                    if (loginType == 4) {
                                        floatingButton.setVisibility(View.VISIBLE);
                                        GameImageUtils.loadUrlInto(getContext(), promoConfig.getI(), floatingButton);
                                    } else {
                                        floatingButton.setVisibility(View.GONE);
                                    }
                                } else if (promoConfig.getT() == 4) {
                                    if (loginType == 5) {
                                        floatingButton.setVisibility(View.VISIBLE);
                                        GameImageUtils.loadUrlInto(getContext(), promoConfig.getI(), floatingButton);
                                    } else {
                                        floatingButton.setVisibility(View.GONE);
                                    }
                                } else {
                                    floatingButton.setVisibility(View.VISIBLE);
                                    GameImageUtils.loadUrlInto(getContext(), promoConfig.getI(), floatingButton);
                                }
                            } else {
                                floatingButton.setVisibility(View.GONE);
                            }
                        } else {
                            floatingButton.setVisibility(View.GONE);
                        }
                    } else {
                        floatingButton.setVisibility(View.GONE);
                    }
                } else {
                    floatingButton.setVisibility(View.GONE);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                floatingButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks for a login before voice chat. Login runs loginForAudio; play as guest and close call
     * onSkipped. Cancelling with back only closes the dialog and calls neither callback.
     */
    public void showAudioLoginDialog(final AuthCallback callback) {
        try {
            if (getContext() != null) {
                loginRequiredDialog = new ExitDialog(getContext(), 1);
                loginRequiredDialog.setTitle("Login to Facebook");
                loginRequiredDialog.setMessage("For audio chat, Facebook login is required.");
                loginRequiredDialog.setYesText("LOGIN");
                loginRequiredDialog.setNoText("PLAY AS GUEST");
                loginRequiredDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                loginRequiredDialog.setNoBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
                loginRequiredDialog.setCloseVisible(true);
                loginRequiredDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        dismissAudioLoginDialog();
                        loginForAudio(callback);
                    }

                    @Override
                    public void onNo() {
                        dismissAudioLoginDialog();
                        if (callback != null) {
                            callback.onSkipped();
                        }
                    }

                    public void onClose() {
                        dismissAudioLoginDialog();
                        if (callback != null) {
                            callback.onSkipped();
                        }
                    }
                });
                loginRequiredDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissAudioLoginDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                loginRequiredDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissAudioLoginDialog() {
        if (loginRequiredDialog != null) {
            if (loginRequiredDialog.isShowing())
                loginRequiredDialog.dismiss();
            loginRequiredDialog = null;
        }
    }

    /**
     * Registers a one-off login callback that first forwards to gameStateListener, so any pending
     * action is replayed, then reports success or skip to the caller.
     */
    private void loginForAudio(final AuthCallback callback) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setLoginCallback(new ProfileCallback() {
                @Override
                public void onProfileLoaded(PlayerProfile profile) {
                    if (gameStateListener != null) {
                        gameStateListener.onProfileLoaded(profile);
                    }
                    if (callback != null)
                        callback.onLoggedIn();
                }

                @Override
                public void onNoProfile() {
                    if (gameStateListener != null) {
                        gameStateListener.onNoProfile();
                    }
                    if (callback != null)
                        callback.onSkipped();
                }
            });
            ((MainActivity) getActivity()).loginWithFacebook(Arrays.asList("public_profile", "user_friends"));
        }
    }

    /**
     * Voice lobby entry. Without auth state 5 the login dialog is shown; after a login the account
     * is refreshed and the lobby opens only if the total bet still fits the coins, while a failed
     * refresh or a skipped login opens it anyway. With state 5 the account is refreshed and the
     * lobby opens on either outcome.
     */
    private void openLobbyWithVoice(final int lobbyType, final boolean challengeRoom, final boolean team, final int betRoomId, final int audioState, final long totalBet, final boolean goldRoom) {
        if (getActivity() != null) {
            if (AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser()) != 5) {
                showAudioLoginDialog(new AuthCallback() {
                    @Override
                    public void onLoggedIn() {
                        if (getContext() != null && getActivity() != null) {
                            ((MainActivity) getActivity()).refreshAccount(new LifecycleCallback() {
                                @Override
                                public void onReady() {
                                    if (getContext() != null) {
                                        Account account = AppPreferences.getInstance().getUserStats();
                                        // totalBet is the selector's total; if the refreshed coins
                                        // do not cover it, nothing opens and no message is shown.
                                        if (account != null && totalBet <= account.getC()) {
                                            openLobby(lobbyType, challengeRoom, team, betRoomId, audioState, goldRoom);
                                            updateFloatingButton();
                                        }
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    if (getContext() != null) {
                                        // A failed refresh still opens the lobby with the values
                                        // chosen before the login.
                                        openLobby(lobbyType, challengeRoom, team, betRoomId, audioState, goldRoom);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onSkipped() {
                        if (getContext() != null) {
                            openLobby(lobbyType, challengeRoom, team, betRoomId, audioState, goldRoom);
                        }
                    }
                });
            } else if (getActivity() != null) {
                ((MainActivity) getActivity()).refreshAccount(new LifecycleCallback() {
                    @Override
                    public void onReady() {
                        if (getContext() != null) {
                            openLobby(lobbyType, challengeRoom, team, betRoomId, audioState, goldRoom);
                            updateFloatingButton();
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (getContext() != null) {
                            openLobby(lobbyType, challengeRoom, team, betRoomId, audioState, goldRoom);
                        }
                    }
                });
            }
        }
    }

    /**
     * Must be called before initHomeScreen runs for the restore to apply; initHomeScreen consumes
     * the values once.
     */
    public void setPendingRestore(boolean pendingRestore, int pendingLobbyType, int pendingBetRoomId, boolean pendingGoldRoom) {
        this.pendingRestore = pendingRestore;
        this.pendingLobbyType = pendingLobbyType;
        this.pendingBetRoomId = pendingBetRoomId;
        this.pendingGoldRoom = pendingGoldRoom;
    }

    public void showSaleBanner() {
        if (saleBanner != null) {
            saleTimer.setVisibility(View.VISIBLE);
            saleBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * View.post runs the update on the UI thread, and the check inside skips it once the fragment
     * or view is gone.
     */
    private void updateSaleTimer(final String text) {
        if (saleTimer != null) {
            saleTimer.post(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null && saleTimer != null) {
                        saleTimer.setText(text);
                    }
                }
            });
        }
    }

    public void hideSaleBanner() {
        if (saleBanner != null) {
            saleBanner.setVisibility(View.GONE);
            saleTimer.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the activity to show its sale when it reports one available.
     */
    private void checkSale() {
        if (getActivity() != null && ((MainActivity) getActivity()).isSaleAvailable()) {
            Log.d("###", "Home sale available");
            ((MainActivity) getActivity()).showSale();
        }
    }

    private void openSale() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).openSale();
            AnalyticsLogger.logStartCheckout2();
        }
    }

    // Points the player to rewarded ads when available, otherwise to the shop.
    private boolean suggestCoinSource() {
        boolean adReady = rewardedAdReady;
        boolean handled = true;
        // Rewarded ads are offered only when the last counter update saw an ad ready and LudoUtils
        // reports views left; otherwise the shop opens. Both paths toast and return true, except
        // that with no activity the rewarded case falls into default and returns false, so the
        // caller shows its own message.
        switch (adReady && LudoUtils.getAvailableRewardAds() > 0 ? 1 : 0) {
            case 0:
                openShop(0);
                ToastManager.getInstance().showMessage(getString(R.string.coinSourceMsg), false);
                break;
            case 1:
                if (getActivity() != null) {
                    openRewardTimeline();
                    ToastManager.getInstance().showMessage(getString(R.string.coinSourceMsg), false);
                    break;
                }
            default:
                handled = false;
                break;
        }
        return handled;
    }

    public void showNoCoins() {
        if (!suggestCoinSource())
            ToastManager.getInstance().showMessage(getString(R.string.noCoins), false);
    }

    /**
     * Called when billing is ready; repeats the product refresh and sale check that initHomeScreen
     * may have skipped.
     */
    public void onInAppInitComplete() {
        Log.d("###", "Home onInAppInitComplete called");
        if (getContext() != null) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).refreshInAppProducts();
            checkSale();
        }
    }

    /**
     * Opens the reward timeline through the usual navigation steps, but only when
     * FragmentNavigator allows a commit; errors are ignored.
     */
    private void openRewardTimeline() {
        try {
            if (getContext() != null && isAdded() && resumed && FragmentNavigator.getInstance().getCanCommit()) {
                if (getActivity() != null)
                    ((MainActivity) getActivity()).setAdListeners(null, null, null);
                if (menuFragment != null)
                    menuFragment.refreshList();
                FragmentNavigator.getInstance().showScreen(getActivity(), 16, true, "rTimeline", null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the online friend count label only when at least one friend is online.
     */
    private void updateOnlineCount() {
        if (getContext() != null && onLineCountView != null) {
            int onlineFriendsCount = FriendManager.getInstance().getOnlineCount();
            if (onlineFriendsCount > 0) {
                onLineCountView.setText(getString(R.string.onlineCount, String.valueOf(onlineFriendsCount)));
                onLineCountView.setVisibility(View.VISIBLE);
            } else {
                onLineCountView.setVisibility(View.GONE);
            }
        }
    }

    private void updateNotificationBubble() {
        if (getContext() != null && notificationBubble != null) {
            if (AppPreferences.getInstance().isNotificationReceived()) {
                notificationBubble.setVisibility(View.VISIBLE);
            } else {
                notificationBubble.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the game-balloon counter; called on resume, after a login and from settings.
     */
    private void hideGameBalloons() {
        try {
            if (getActivity() == null)
                return;
            if (totalGameBalloonsParent != null)
                totalGameBalloonsParent.setVisibility(View.GONE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void onGameModeSelected(int mode) {
        startGameMode(mode);
    }

    /**
     * Remove-ads offer: purchase starts billing and watching a video goes to showRemoveAdsVideo,
     * both closing the dialog; cancelling releases its activity reference first.
     */
    private void showRemoveAdsDialog() {
        try {
            dismissRemoveAdsDialog();
            removeAdsDialog = new RemoveAdsDialog(getContext(), getActivity(), 1);
            removeAdsDialog.setListener(new RemoveAdsDialog.RemoveAdsListener() {
                @Override
                public void onPurchaseClicked() {
                    purchaseRemoveAds();
                    dismissRemoveAdsDialog();
                }

                @Override
                public void onWatchVideoClicked() {
                    showRemoveAdsVideo();
                    dismissRemoveAdsDialog();
                }
            });
            removeAdsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        if (removeAdsDialog != null) {
                            removeAdsDialog.releaseActivity();
                        }
                        if (getActivity() != null)
                            dismissRemoveAdsDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            removeAdsDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissRemoveAdsDialog() {
        if (removeAdsDialog != null) {
            if (removeAdsDialog.isShowing())
                removeAdsDialog.dismiss();
            removeAdsDialog = null;
        }
    }

    /**
     * Needs a loaded rewarded ad. A one-shot reward listener, removed on its first reward,
     * requests the next video and hides the remove-ads button, which also sets the static
     * adsRemoved flag.
     */
    private void showRemoveAdsVideo() {
        if (getActivity() != null && ((MainActivity) getActivity()).isRewardedAdLoaded()) {
            AdManager.getInstance(getActivity()).setHomeRewardListener(new StateListener() {
                @Override
                public void onStart() {
                    if (getActivity() != null) {
                        AdManager.getInstance(getActivity()).setHomeRewardListener((StateListener) null);
                        AdManager.getInstance(getActivity()).requestRewardedVideo();
                        hideRemoveAdsButton();
                    }
                }

                @Override
                public void onStop() {
                }

                @Override
                public void onPause() {
                }

                @Override
                public void onResume() {
                }
            });
            ((MainActivity) getActivity()).showRewardedAd();
        } else {
            ToastManager.getInstance().showMessage(getString(R.string.loadingAds), false);
        }
    }

    /**
     * The static flag is set only when the button view exists.
     */
    public void hideRemoveAdsButton() {
        if (removeAdsButton != null) {
            adsRemoved = true;
            removeAdsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts billing for the removeads product; success hands the purchase and uid to the
     * activity, failure toasts the message GameConstants maps from the error code.
     */
    public void purchaseRemoveAds() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).launchPurchase("removeads", new MainActivity.PurchaseCallback() {
                @Override
                public void onPurchaseSuccess(Purchase purchase) {
                    if (getContext() != null) {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            activity.processPurchase(purchase, false, 0, activity.getUid());
                        }
                    }
                }

                @Override
                public void onPurchaseFailure(int error) {
                    if (getContext() != null) {
                        String message = GameConstants.getBillingErrorMessage(error);
                        ToastManager.getInstance().showMessage(message, false);
                    }
                }
            });
        }
    }

    public static boolean isAdsRemoved() {
        return adsRemoved;
    }

    public static void setAdsRemoved(boolean removeAds) {
        adsRemoved = removeAds;
    }

    private void onAdDismissed() {
    }

    /**
     * Handler holding the fragment weakly; a message whose data has t equal to 2 starts game mode
     * m on the fragment if it still exists, and other messages are ignored.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<HomeFragment> fragmentRef;

        WeakHandler(HomeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int requestCode = data.getInt("t");
            HomeFragment fragment = fragmentRef.get();
            if (fragment != null && requestCode == 2) {
                fragment.startGameMode(data.getInt("m"));
            }
        }
    }

    /**
     * Result of the audio login prompt: onLoggedIn after a login with a profile, onSkipped for
     * guest play, close or a login without a profile.
     */
    public interface AuthCallback {
        void onLoggedIn();

        void onSkipped();
    }

    /**
     * Binds the views inside the inflated stub; the constructor stores its unbinder in the outer
     * stubUnbinder for onDestroyView.
     */
    public class MyStubView {
        @BindView(R.id.currentLeague)
        TextView currentLeague;
        @BindView(R.id.currentLeagueName)
        TextView currentLeagueName;
        @BindView(R.id.rateUs)
        Button emphasisButton;
        @BindView(R.id.home_ads)
        ImageView home_ads;
        @BindView(R.id.home_ads_right)
        ImageView home_ads_right;
        @BindView(R.id.leagueBadge)
        ImageView leagueBadge;
        @BindView(R.id.growthStatus)
        TextView leagueTimeLeft;
        @BindView(R.id.rateUsParent)
        View rateUsParent;

        MyStubView(View v) {
            stubUnbinder = ButterKnife.bind(this, v);
        }

        /**
         * Clicks inside the stub. House-ad taps act only while the slot is visible and the
         * activity still reports that ad. The main button switches on the tag set by
         * setupEmphasisButton: 100 opens the league dialog on tab 1, 1 store rating, 2 account
         * linking, 3 the friend list and any other value sharing.
         */
        @OnClick
        @Optional
        public void handleClick(View v) {
            switch (v.getId()) {
                case R.id.home_ads:
                    if (v.getVisibility() == View.VISIBLE && getActivity() != null && ((MainActivity) getActivity()).isLeftHomeAdAvailable()) {
                        openLeftHomeAd();
                    }
                    break;
                case R.id.home_ads_right:
                    if (v.getVisibility() == View.VISIBLE && getActivity() != null && ((MainActivity) getActivity()).isRightHomeAdAvailable()) {
                        openRightHomeAd();
                    }
                    break;
                case R.id.rateUsParent:
                    if (getContext() != null && emphasisButton != null) {
                        // The tag must already be set by setupEmphasisButton; a null tag would
                        // fail this unboxing.
                        int emphasisType = (Integer) emphasisButton.getTag();
                        if (emphasisType != 100) {
                            switch (emphasisType) {
                                case 1:
                                    openStoreRating();
                                    return;
                                case 2:
                                    connectSocialAccount();
                                    return;
                                case 3:
                                    showFriendList(0);
                                    return;
                                default:
                                    shareGame();
                                    return;
                            }
                        }
                        showLeagueDialog(1);
                    }
                    break;
                case R.id.settings_home:
                    if (getContext() != null)
                        showSettings();
                    break;
                case R.id.share_game_row:
                    shareViaBralaro();
                    break;
                default:
                    break;
            }
        }
    }
}
