/*
 * Shows the end-of-match results screen for a board game. It reads the match from a JSON "data"
 * argument and then takes one of two paths. Local modes use the passed player list. Other modes
 * load a coin split from a Firebase Realtime Database instance. Either way it lays out the winner
 * and runner-up slots by player count and reveals them on staggered Handler delays. After the
 * podium it updates stored win and game counters, sends analytics and xp once per match id,
 * updates the league score and animates the rank change in a slot-style RecyclerView. For server
 * matches it listens on the match's "PA" and "GOC" nodes so each player's emoji message pops up
 * over their avatar, and it lets the local player send one, request a rematch or open a player's
 * stats. Because most work runs in delayed runnables and async callbacks, each step rechecks
 * getContext(), isAdded() or isResumed, and onStop and onDestroy cancel timers, particles and
 * listeners.
 */
package com.jaldarix.ludo.screen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.OnTouch;
import butterknife.Optional;

import android.support.v7.widget.LinearSnapHelper;
import com.airbnb.lottie.LottieAnimationView;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.RankListAdapter;
import com.jaldarix.ludo.cardinal.BaseLudoActivity;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.MatchData;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.ChatCalloutDialog;
import com.jaldarix.ludo.dialog.ChatMenuDialog;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.LeagueInfoDialog;
import com.jaldarix.ludo.dialog.LeagueIntroDialog;
import com.jaldarix.ludo.dialog.LevelUpDialog;
import com.jaldarix.ludo.dialog.PlayerStatsDialog;
import com.jaldarix.ludo.dialog.WhatsNewWebDialog;
import com.jaldarix.ludo.model.Player;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.game.MatchSnapshot;
import com.jaldarix.ludo.game.PlayerSet;
import com.jaldarix.ludo.game.SavedGame;
import com.jaldarix.ludo.league.LeaderboardResponse;
import com.jaldarix.ludo.league.UserProfile;
import com.jaldarix.ludo.util.ActionCallback;
import com.jaldarix.ludo.util.AnalyticsLogger;
import com.jaldarix.ludo.util.Tracker2;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.GoldCountdown;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.PromoConfig;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.StateCallbacks;
import com.jaldarix.ludo.util.ToastManager;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.plattysoft.leonids.ParticleSystem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a MainActivity, since many calls cast getActivity() to it without a
 * type check. The fragment arguments must carry a "data" JSON string, read in onViewCreated.
 * Delayed runnables and database callbacks recheck the context or attachment before touching
 * views, because they can fire after the fragment has been detached or its state saved.
 */
public class GameOverFragment extends Fragment {
    private Handler mainHandler;
    private ExitDialog reviewDialog;
    private boolean isTutorial;
    private boolean isCurrentPlayerWinner;
    /**
     * Coin split for the match. The ids from getW1() to getW3() fill the winner, first runner-up
     * and second runner-up slots in that order, and getC1() to getC3() are the amounts shown
     * beside them. It is parsed from the "players" argument in server modes and replaced by the
     * snapshot's getW() once the match node loads.
     */
    private CoinDistribution gameResult;
    private View p4GameOverView;
    private TextView winnerNameText;
    private TextView firstRunnerUpNameText;
    private TextView secondRunnerUpNameText;
    private ImageView firstRunnerUpDp;
    private ImageView secondRunnerUpDp;
    private View raysView;
    private TextView winTextView;
    private View loadingBlockView;
    /**
     * Count of non-null getW1() to getW4() ids, set by countWinners. It must be set before
     * pickLastPlayer runs, because pickLastPlayer reads this field instead of taking it as a
     * parameter.
     */
    private int finishedPlayerCount;
    /**
     * Player keys "p1" to "p4" whose snapshot entry has getSTATUS() equal to 3, in key order.
     * Slots filled from this list are labelled with the "left" strings instead of a coin amount.
     */
    private List<String> rankedPlayers;
    /**
     * Key of the local player from the "playerId" argument, empty when absent. Every slot compares
     * its id with it to choose between the "you" label and the other player's name.
     */
    private String localPlayerId;
    private View coinGameOverView;
    private TextView coinsText;
    private View winnerCoinView;
    private TextView winnerCoinsText;
    private TextView secondRunnerUpCoinsText;
    private View secondRunnerUpCoinView;
    private TextView firstRunnerUpCoinsText;
    private View firstRunnerUpCoinView;
    private MatchData matchInfo;
    View totalBalloonsParent;
    /**
     * The "gameMode" argument. Only value 0 lets a local game award xp and update the win/loss
     * record, and value 1 selects the "pr_gameOver" analytics event name.
     */
    private int gameMode;
    /**
     * Coins the local player gains in this match, taken from the amount of the slot that player
     * occupies. When it stays 0 but averageCoins is positive it becomes the negative average. This
     * signed value feeds analytics, the league score, the share text and the new league rank.
     */
    private int earnedCoins;
    private Button replayButton;
    /**
     * Stake from the snapshot's getU().getB(). startRematch and joinGoldRoom look up the room
     * whose id equals this value, and the replay handler does nothing while it is 0.
     */
    private int betAmount;
    /**
     * Reference to the match's "PA" node. Besides carrying the child listener, it is the path
     * markPlayerReady writes to, so listenToMatchState must have set it before a rematch can
     * signal readiness.
     */
    private DatabaseReference playersRef;
    /**
     * Emoji target for player key "p1". A bind method sets it to the play-again text of whichever
     * slot that player holds, and it stays null when the player holds no slot. The p2 to p4 view
     * fields below work the same way.
     */
    private View p1EmojiView;
    /**
     * Handler that hides p1's emoji view after 3000 ms. A new one is created for each incoming
     * "PA" child, and the p2 to p4 handlers follow the same pattern.
     */
    private Handler p1Handler;
    private View p2EmojiView;
    private Handler p2Handler;
    private View p3EmojiView;
    private Handler p3Handler;
    private View p4EmojiView;
    private Handler p4Handler;
    private TextView winnerPlayAgainText;
    private TextView firstRunnerUpPlayAgainText;
    private TextView secondRunnerUpPlayAgainText;
    private TextView rightRunnerUpPlayAgainText;
    private ImageView saleBannerView;
    private TextView saleTimerView;
    private ExitDialog goldRoomDialog;
    private View confettiView1;
    private View confettiView2;
    private View confettiView3;
    private View confettiView4;
    private View confettiView5;
    private TextView earnedCoinsText;
    private String matchId;
    /**
     * Parsed from "player_key_map" and left null when the key is absent. The server path in
     * onViewCreated dereferences it, so modes other than 0 and 2 need it. Its getW() is treated
     * throughout as the local player's key, its getS() picks the database instance, and getG() and
     * getGo() steer rematch handling.
     */
    private SavedGame playerKeyMap;
    /**
     * True from onResume until onSaveInstanceState. Dialogs, navigation and rematch are skipped
     * while it is false, because fragment transactions committed after the state is saved throw
     * IllegalStateException.
     */
    private boolean isResumed;
    /**
     * True only when the view is created without saved state. The server path clears it the first
     * time it counts a win, so a recreated fragment or a repeated snapshot callback cannot add the
     * win twice.
     */
    private boolean isNewGame;
    private ExitDialog ratingDialog;
    private TextView rightRunnerUpNameText;
    private ImageView rightRunnerUpDp;
    private View rightRunnerUpCoinView;
    private TextView rightRunnerUpCoinsText;
    private View leftRunnerUpParent;
    private View centerRunnerUpParent;
    private View rightRunnerUpParent;
    private View rightRunnerUpTrophy;
    private View firstRunnerUpTrophy;
    private View secondRunnerUpTrophy;
    /**
     * Player key chosen by pickLastPlayer for the rightmost slot, which is the only runner-up slot
     * in two-player results. Null leaves that slot empty.
     */
    private String secondPlace;
    private View p2RunnerUpParent;
    private TextView p2RunnerUpNameText;
    private ImageView p2RunnerUpDp;
    private TextView p2RunnerUpCoinsText;
    /**
     * Integer mean of getC1() to getC4() over playerCount; for example 300, 100, 0 and 0 over four
     * players give 100. Its only use is as the local loss amount.
     */
    private int averageCoins;
    private ExitDialog tutorialDialog;
    private ExitDialog joinUsDialog;
    private boolean isMatchFromServer;
    private TextView xpText;
    TextView totalBalloonsText;
    private Handler p1CalloutHandler;
    private Handler p2CalloutHandler;
    private Handler p3CalloutHandler;
    private Handler p4CalloutHandler;
    private View backgroundImageView;
    private View winnerNameParent;
    private View winner3Parent;
    /**
     * The "gameOverMode" argument. Values 0 and 2 use the local "players" list and skip the
     * database, and any other value reads the result from the database. Value 2 also turns the
     * replay button into a share button.
     */
    private int gameOverMode;
    private View homeButton;
    private View rays2View;
    /**
     * Last emoji message seen on slot m1, including any "~" mark. onPlayerEmojiChanged ignores a
     * value equal to it, and markRepeatedEmoji compares against it. p2Message to p4Message do the
     * same for m2 to m4.
     */
    private String p1Message;
    private String p2Message;
    private String p3Message;
    private String p4Message;
    /**
     * Copied from playerKeyMap.getA(). With 0, names and avatars come from playerKeyMap and the
     * local profile; with any other value they come from the match's getU() data.
     */
    private int matchType;
    private LinearSmoothScroller slotScroller;
    /**
     * Player key shown in the winner slot, set by bindWinnerEmoji. Avatar taps and callout
     * placement both find a slot through these four keys.
     */
    private String winnerKey;
    private String firstRunnerUpKey;
    private String secondRunnerUpKey;
    private String rightRunnerUpKey;
    /**
     * References to "GOC/m1" to "GOC/m4" under the match node, one per player slot, all sharing
     * emojiDataListener. They are kept so removeListeners can detach them.
     */
    private DatabaseReference m1Ref;
    private DatabaseReference m2Ref;
    private DatabaseReference m3Ref;
    private DatabaseReference m4Ref;
    /**
     * Same getU() object as matchInfo. Its per-slot getters fill the Account objects and the
     * fourth entry of getPlayerProfileInfo.
     */
    private MatchData matchResult;
    private String p1Key;
    private String p2Key;
    private String p3Key;
    private String p4Key;
    /**
     * Mute changes not yet applied, keyed by player uid. It is seeded from stored JSON in
     * onViewCreated, overrides the stored blacklist in isPlayerMuted, and is written back as JSON
     * on every change.
     */
    private Map<String, Boolean> reportedUsers;
    private ExitDialog reportDialog;
    private LottieAnimationView lottieView;
    private View sendEmojiBgView;
    private View sendEmojiTextView;
    private ChatMenuDialog chatMenuDialog;
    private Handler checkHandler;
    private LevelUpDialog levelUpDialog;
    private LeagueInfoDialog leagueInfoDialog;
    private LeagueIntroDialog leagueIntroDialog;
    private ChatCalloutDialog p1CalloutDialog;
    private ChatCalloutDialog p2CalloutDialog;
    private ChatCalloutDialog p3CalloutDialog;
    private ChatCalloutDialog p4CalloutDialog;
    ImageView floatingButton;
    /**
     * Time of the last ACTION_DOWN on the floating button. onTouch uses it to tell a tap within
     * 300 ms from a drag.
     */
    private long touchDownTime;
    View leagueChangesParent;
    TextView leagueRankLabelText;
    TextView leagueRankValueText;
    TextView leagueRankChangeText;
    RecyclerView rankList;
    /**
     * Rank labels for the slot-style list in animateRankChange, one per rank step plus padding.
     * Negative ranks become empty strings.
     */
    List<String> rankItems;
    /**
     * Set by onFloatingButtonClick and reset on each ACTION_DOWN. While it is set, move events do
     * not drag the button.
     */
    boolean floatingClicked;
    private int playerCount;
    /**
     * Local result list from the "players" argument, in finishing order. Index 0 is the winner,
     * and later indexes fill the runner-up slots from left to right.
     */
    private List<Player> players;
    private WhatsNewWebDialog promoDialog;
    private ImageView winnerDp;
    private ParticleSystem yellowStarEmitter;
    private ParticleSystem greenStarEmitter;
    private ParticleSystem glowEmitterA;
    private ParticleSystem glowEmitterB;
    /**
     * Every clickable view on the screen shares this listener. A tap that arrives after detachment
     * is dropped before onButtonClick can touch views.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getContext() != null) {
                onButtonClick(v);
            }
        }
    };
    /**
     * Dense league ranks computed by updateLeagueRank; 0 means no rank was found for the user.
     */
    private int newRank = 0;
    private int oldRank = 0;
    /**
     * Direction of the rank animation. It is 0 when the rank number stayed or dropped, and the
     * list scrolls from its end to position 0. It is 1 when the rank number rose, and the list
     * scrolls from 0 to its end.
     */
    private int rankDirection = 0;
    /**
     * Registered with the activity in onViewCreated. Each string it receives is written into the
     * sale timer text while the fragment has a context.
     */
    private BaseLudoActivity.ResultCallback gameTimerListener = new BaseLudoActivity.ResultCallback() {
        @Override
        public void onResult(String result) {
            if (getContext() != null) {
                setSaleTimerText(result);
            }
        }
    };
    /**
     * Step in milliseconds between successive reveals. The n-th revealed item waits slideDelay *
     * n, plus a further 500 ms inside animateRevealViews.
     */
    private int slideDelay = 100;
    /**
     * Posted 1500 ms after the results are ready to burst particles around the winner avatar.
     * onStop removes it so it cannot fire on a stopped screen.
     */
    private Runnable showStarsRunnable = new Runnable() {
        @Override
        public void run() {
            if (getContext() != null && isAdded()) {
                showWinnerParticles();
            }
        }
    };
    /**
     * Posted 6100 ms after the results are ready, when most reveals are done. It is skipped while
     * the emoji picker is open, so a review or tutorial dialog does not appear over it.
     */
    private Runnable showPromptRunnable = new Runnable() {
        @Override
        public void run() {
            if (getContext() != null && chatMenuDialog == null) {
                showPostGamePrompts();
            }
        }
    };
    private StateCallbacks rewardListener = new StateCallbacks() {
        @Override
        public void onReset() {
            if (getContext() != null && !getActivity().isFinishing()) {
                isVisible();
            }
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onStart() {
        }
    };
    /**
     * Listens on the match's "PA" node. The key of each added child is taken as a player key, and
     * that player's emoji view is flashed. The other callbacks only log.
     */
    ChildEventListener playersChildListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Log.d("###", "PlayAgain onChildAdded dataSnapshot " + dataSnapshot + " s " + s);
            showIncomingEmoji(dataSnapshot.getKey());
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            Log.d("###", "PlayAgain onChildChanged dataSnapshot " + dataSnapshot + " s " + s);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Log.d("###", "PlayAgain onChildRemoved dataSnapshot " + dataSnapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            Log.d("###", "PlayAgain onChildMoved dataSnapshot " + dataSnapshot + " s " + s);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.d("###", "PlayAgain onCancelled databaseError " + databaseError);
        }
    };
    /**
     * The emoji view is null when the player holds no slot, so the hide step checks it first. The
     * p2 to p4 runnables do the same.
     */
    Runnable hideP1EmojiRunnable = new Runnable() {
        @Override
        public void run() {
            if (p1EmojiView != null) {
                p1EmojiView.setVisibility(View.GONE);
            }
        }
    };
    Runnable hideP2EmojiRunnable = new Runnable() {
        @Override
        public void run() {
            if (p2EmojiView != null) {
                p2EmojiView.setVisibility(View.GONE);
            }
        }
    };
    Runnable hideP3EmojiRunnable = new Runnable() {
        @Override
        public void run() {
            if (p3EmojiView != null) {
                p3EmojiView.setVisibility(View.GONE);
            }
        }
    };
    Runnable hideP4EmojiRunnable = new Runnable() {
        @Override
        public void run() {
            if (p4EmojiView != null) {
                p4EmojiView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Shared by the four "GOC/m" references. The snapshot key ("m1" to "m4") tells which slot
     * changed, and the string value is the message; null values are ignored.
     */
    private ValueEventListener emojiDataListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null) {
                String emoji = dataSnapshot.getValue(String.class);
                if (emoji != null) {
                    onPlayerEmojiChanged(emoji, dataSnapshot.getKey());
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };
    /**
     * Hide steps posted 3000 ms after each callout is shown. Dismissing a callout early also
     * removes its pending step.
     */
    private Runnable hideP1CalloutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissP1Callout();
        }
    };
    private Runnable hideP2CalloutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissP2Callout();
        }
    };
    private Runnable hideP3CalloutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissP3Callout();
        }
    };
    private Runnable hideP4CalloutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissP4Callout();
        }
    };
    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared on ACTION_UP against a 10 pixel
     * slop.
     */
    float touchDownX = 0;
    float touchDownY = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.dialog_game_over, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A preference flag asks for game constants to be fetched again, and the activity does the
        // fetching.
        if (getActivity() != null && AppPreferences.getInstance().isFetchGameConsts()) {
            ((MainActivity) getActivity()).fetchGameConst();
        }
        if (getActivity() != null) {
            ((MainActivity) getActivity()).attachHomeListener(gameTimerListener);
        }
        // All setup comes from this one argument. A JSONException stops parsing at that point and
        // is only logged, so fields not yet set keep their Java defaults and the code after the
        // try still runs.
        String dataString = getArguments().getString("data");
        matchId = null;
        if (getActivity() != null) {
            ((MainActivity) getActivity()).restoreSettings();
        }
        try {
            // The parsed object is read with opt* methods, so missing keys fall back to the
            // defaults given instead of throwing.
            JSONObject dataJson = new JSONObject(dataString);
            isTutorial = dataJson.optBoolean("isTutorial", false);
            gameOverMode = dataJson.optInt("gameOverMode", 0);
            playerCount = dataJson.optInt("playerCount", 2);
            // The argument key is "mathId" as written. Its value becomes the child under "G" that
            // loadMatchResult reads.
            matchId = dataJson.optString("mathId", null);
            gameMode = dataJson.optInt("gameMode", 0);
            // Modes 0 and 2 carry a player list, and other modes carry a coin split. The player
            // list stays null in the server modes, which is how showPlayerResults later tells the
            // two paths apart.
            if (gameOverMode != 0 && gameOverMode != 2) {
                gameResult = new Gson().fromJson(dataJson.optString("players", ""), CoinDistribution.class);
            } else {
                players = new ArrayList<>(Arrays.asList(new Gson().fromJson(dataJson.optString("players", ""), Player[].class)));
            }
            isCurrentPlayerWinner = dataJson.optBoolean("isCurrentPlayerWinner", false);
            localPlayerId = dataJson.optString("playerId", "");
            // The map is optional here; local games may omit it, which disables analytics, emoji
            // sending and rematch for them.
            String mapJson = dataJson.optString("player_key_map", null);
            if (mapJson != null) {
                playerKeyMap = new Gson().fromJson(mapJson, SavedGame.class);
            }
            String muteJson = AppPreferences.getInstance().getMuteTobeChanged();
            // The anonymous TypeToken subclass keeps the generic Map<String, Boolean> type, which
            // erasure would otherwise lose, so Gson builds Boolean values.
            Type type = new TypeToken<Map<String, Boolean>>() {
            }.getType();
            reportedUsers = new HashMap<>();
            if (muteJson != null) {
                // Mute changes saved by an earlier screen are loaded, so toggles made here add to
                // them instead of replacing them.
                reportedUsers.putAll(new Gson().fromJson(muteJson, type));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saved state is null only on first creation, so the counters below grow once per finished
        // match and not again after a configuration change.
        if (savedInstanceState == null) {
            isNewGame = true;
            if (!isTutorial) {
                AppPreferences.getInstance().setCompletedGames(getContext(), AppPreferences.getInstance().getCompletedGames(getContext()) + 1);
            }
            // This runs after the increment, so a count of 1 here means exactly one finished
            // non-tutorial game has been recorded.
            if (AppPreferences.getInstance().getCompletedGames(getContext()) == 1) {
                AppPreferences.getInstance().setFirstTimeUser(getContext(), false);
            }
            // Only the local modes count a win here. Server modes count it in loadMatchResult once
            // the snapshot names the winner.
            if ((gameOverMode == 0 || gameOverMode == 2) && isCurrentPlayerWinner) {
                AppPreferences.getInstance().setWinCount(getContext(), AppPreferences.getInstance().getWinCount(getContext()) + 1);
            }
            // Local results are ready now, so the star burst and post-game prompts are scheduled
            // at once. Server modes schedule the same timers after the snapshot arrives.
            if (gameOverMode == 0 || gameOverMode == 2) {
                mainHandler = new Handler();
                mainHandler.postDelayed(showStarsRunnable, 1500);
                checkHandler = new Handler();
                checkHandler.postDelayed(showPromptRunnable, 6100);
            }
        } else {
            isNewGame = false;
        }
        p4GameOverView = view.findViewById(R.id.p4_gameOver);
        winnerDp = (ImageView) view.findViewById(R.id.winnerDp_4p);
        winnerNameText = (TextView) view.findViewById(R.id.winnerName_4pGameOver);
        xpText = (TextView) view.findViewById(R.id.xpView_gameOver);
        // Stays hidden until showXpGain has a positive amount to show.
        xpText.setVisibility(View.GONE);
        lottieView = (LottieAnimationView) view.findViewById(R.id.gameOverAnimationView);
        firstRunnerUpNameText = (TextView) view.findViewById(R.id.name_firstRunnerUp_4pGameOver);
        secondRunnerUpNameText = (TextView) view.findViewById(R.id.name_secondRunnerUp_4pGameOver);
        rightRunnerUpNameText = (TextView) view.findViewById(R.id.name_rightRunnerUp_4pGameOver);
        p2RunnerUpNameText = (TextView) view.findViewById(R.id.name_p2RunnerUp_4pGameOver);
        firstRunnerUpDp = (ImageView) view.findViewById(R.id.dp_firstRunnerUp_4p);
        secondRunnerUpDp = (ImageView) view.findViewById(R.id.dp_secondRunnerUp_4p);
        rightRunnerUpDp = (ImageView) view.findViewById(R.id.dp_rightRunnerUp_4p);
        p2RunnerUpDp = (ImageView) view.findViewById(R.id.dp_p2RunnerUp_4p);
        winnerPlayAgainText = (TextView) view.findViewById(R.id.winnerPlayAgain);
        firstRunnerUpPlayAgainText = (TextView) view.findViewById(R.id.winner1PlayAgain);
        secondRunnerUpPlayAgainText = (TextView) view.findViewById(R.id.winner2PlayAgain);
        rightRunnerUpPlayAgainText = (TextView) view.findViewById(R.id.winner3PlayAgain);
        leftRunnerUpParent = view.findViewById(R.id.leftRunnerUpParent);
        centerRunnerUpParent = view.findViewById(R.id.centerRunnerUpParent);
        rightRunnerUpParent = view.findViewById(R.id.rightRunnerUpParent);
        p2RunnerUpParent = view.findViewById(R.id.p2RunnerUpParent);
        coinGameOverView = view.findViewById(R.id.coin_gameOver);
        coinsText = (TextView) view.findViewById(R.id.coinsGameOver);
        earnedCoinsText = (TextView) view.findViewById(R.id.earnedCoins_gameOver);
        earnedCoinsText.setVisibility(View.GONE);
        floatingButton = (ImageView) view.findViewById(R.id.floatingButton);
        // onTouch drives the floating button: a short tap runs its action and a longer press drags
        // it.
        floatingButton.setOnTouchListener(this::onTouch);
        saleBannerView = (ImageView) view.findViewById(R.id.saleBanner);
        saleTimerView = (TextView) view.findViewById(R.id.saleTimer);
        saleBannerView.setOnClickListener(clickListener);
        ImageView coinAdd = (ImageView) view.findViewById(R.id.coinAdd_gameOver);
        p2RunnerUpCoinsText = (TextView) view.findViewById(R.id.coins_p2RunnerUp_4pGameOver);
        winnerCoinView = view.findViewById(R.id.coin_winner_4pGameOver);
        winnerCoinsText = (TextView) view.findViewById(R.id.coins_winner_4pGameOver);
        firstRunnerUpCoinView = view.findViewById(R.id.coin_firstRunnerUp_4pGameOver);
        firstRunnerUpCoinsText = (TextView) view.findViewById(R.id.coins_firstRunnerUp_4pGameOver);
        secondRunnerUpCoinView = view.findViewById(R.id.coin_secondRunnerUp_4pGameOver);
        secondRunnerUpCoinsText = (TextView) view.findViewById(R.id.coins_secondRunnerUp_4pGameOver);
        rightRunnerUpCoinView = view.findViewById(R.id.coin_rightRunnerUp_4pGameOver);
        rightRunnerUpCoinsText = (TextView) view.findViewById(R.id.coins_rightRunnerUp_4pGameOver);
        rightRunnerUpTrophy = view.findViewById(R.id.trophy_rightRunnerUp_4p);
        firstRunnerUpTrophy = view.findViewById(R.id.trophy_firstRunnerUp_4p);
        secondRunnerUpTrophy = view.findViewById(R.id.trophy_secondRunnerUp_4p);
        totalBalloonsParent = view.findViewById(R.id.totalGameBalloonsParent);
        totalBalloonsText = (TextView) view.findViewById(R.id.totalGameBalloons);
        confettiView1 = view.findViewById(R.id.d1);
        confettiView2 = view.findViewById(R.id.d2);
        confettiView3 = view.findViewById(R.id.d3);
        confettiView4 = view.findViewById(R.id.d4);
        confettiView5 = view.findViewById(R.id.d5);
        leagueChangesParent = view.findViewById(R.id.leagueChangesParent);
        leagueRankLabelText = (TextView) view.findViewById(R.id.leagueRankChangestxt);
        leagueRankValueText = (TextView) view.findViewById(R.id.leagueRankChanges);
        leagueRankChangeText = (TextView) view.findViewById(R.id.leagueRankChangesIncDec);
        rankList = (RecyclerView) view.findViewById(R.id.listUpDown);
        // All coin badges start hidden. showPlayerResults makes visible only those of slots that
        // received coins.
        winnerCoinView.setVisibility(View.GONE);
        winnerCoinsText.setVisibility(View.GONE);
        firstRunnerUpCoinView.setVisibility(View.GONE);
        firstRunnerUpCoinsText.setVisibility(View.GONE);
        secondRunnerUpCoinView.setVisibility(View.GONE);
        secondRunnerUpCoinsText.setVisibility(View.GONE);
        rightRunnerUpCoinView.setVisibility(View.GONE);
        rightRunnerUpCoinsText.setVisibility(View.GONE);
        loadingBlockView = view.findViewById(R.id.loadingBlock_gameOver);
        raysView = view.findViewById(R.id.rays_p4);
        rays2View = view.findViewById(R.id.rays2_p4);
        backgroundImageView = view.findViewById(R.id.bgImage);
        winnerNameParent = view.findViewById(R.id.winnerNameParent);
        winner3Parent = view.findViewById(R.id.winner3Parent);
        winTextView = (TextView) view.findViewById(R.id.winTextP4);
        homeButton = view.findViewById(R.id.home_gameOver);
        homeButton.setOnClickListener(clickListener);
        replayButton = (Button) view.findViewById(R.id.replay_gameOver);
        replayButton.setOnClickListener(clickListener);
        view.findViewById(R.id.coinsParent_gameOver).setOnClickListener(clickListener);
        sendEmojiBgView = view.findViewById(R.id.sendEmojiBg);
        sendEmojiTextView = view.findViewById(R.id.sendEmojiText);
        firstRunnerUpDp.setOnClickListener(clickListener);
        secondRunnerUpDp.setOnClickListener(clickListener);
        rightRunnerUpDp.setOnClickListener(clickListener);
        p2RunnerUpDp.setOnClickListener(clickListener);
        winnerDp.setOnClickListener(clickListener);
        sendEmojiBgView.setOnClickListener(clickListener);
        // The tag carries gameOverMode to onButtonClick, which uses it to choose between local
        // replay, rematch and share.
        replayButton.setTag(gameOverMode);
        // Both buttons are INVISIBLE, keeping their layout space, until animateRevealViews brings
        // them in after the player slots.
        homeButton.setVisibility(View.INVISIBLE);
        replayButton.setVisibility(View.INVISIBLE);
        if (gameOverMode != 0 && gameOverMode != 2) {
            isMatchFromServer = true;
            // matchType must be known before any slot is filled, because getPlayerAvatarInfo
            // branches on it.
            matchType = playerKeyMap.getA();
            // For example, getS() returning 3 selects instance "3", while 0 or a negative value
            // falls back to "1", the activity's own database.
            connectGameDatabase(playerKeyMap.getS() > 0L ? String.valueOf(playerKeyMap.getS()) : "1");
        } else {
            showPlayerResults();
        }
        // These three calls run on both paths, independent of the match result.
        refreshCoinsDisplay();
        checkSaleBanner();
        updateFloatingButton();
    }

    /**
     * Animates the local league rank from oldRank to newRank like a slot machine. A list of rank
     * labels scrolls past the old value to the new one, then the list shrinks and the final number
     * grows back in its place. It returns at once while the panel is GONE; updateLeagueRank
     * switches the panel to INVISIBLE when league data exists. It is started when the home button
     * is revealed.
     */
    private void animateRankChange() {
        if (leagueChangesParent.getVisibility() == View.GONE) {
            return;
        }
        leagueRankValueText.setText(String.valueOf(oldRank));
        rankList.setVisibility(View.INVISIBLE);
        leagueRankChangeText.setVisibility(View.INVISIBLE);
        // Posted so the panel has been laid out and getHeight() returns its real height for the
        // slide up from below.
        leagueChangesParent.postDelayed(new Runnable() {
            @Override
            public void run() {
                leagueChangesParent.setVisibility(View.VISIBLE);
                int height = leagueChangesParent.getHeight();
                AnimationSet animSet = new AnimationSet(false);
                animSet.setDuration(500);
                animSet.setInterpolator(new OvershootInterpolator());
                animSet.addAnimation(new TranslateAnimation(0, 0, height, 0));
                animSet.addAnimation(new AlphaAnimation(0f, 1f));
                leagueChangesParent.startAnimation(animSet);
            }
        }, 100);
        rankItems = new ArrayList<>();
        // The list always holds at least ten ranks so the slot-style scroll has room to run.
        if (oldRank >= newRank) {
            rankDirection = 0;
            // The rank improved or stayed. For example, oldRank 5 and newRank 3 differ by 2, so x
            // is 8 and the labels run from 2 to 14, thirteen items. With a difference of 12 no
            // padding is added, and the labels run from newRank - 1 to oldRank + 1.
            if (oldRank - newRank >= 10) {
                for (int i = newRank - 1; i <= oldRank + 1; i++) {
                    // A newRank of 0 gives i = -1, which is shown as a blank row rather than a
                    // negative number.
                    if (i < 0) {
                        rankItems.add("");
                    } else {
                        rankItems.add(String.valueOf(i));
                    }
                }
            } else {
                int x = 10 - (oldRank - newRank);
                for (int i = newRank - 1; i <= oldRank + 1 + x; i++) {
                    if (i < 0) {
                        rankItems.add("");
                    } else {
                        rankItems.add(String.valueOf(i));
                    }
                }
            }
        } else {
            // The rank got worse. With oldRank 20 and newRank 22, x is 8; 20 - 8 - 1 is not
            // negative, so start is 8 and the labels run from 11 to 23. With oldRank 3 and newRank
            // 5 the same test is negative, start is 0, and the labels run from 2 to 6.
            rankDirection = 1;
            if (newRank - oldRank >= 10) {
                for (int i = oldRank - 1; i <= newRank + 1; i++) {
                    if (i < 0) {
                        rankItems.add("");
                    } else {
                        rankItems.add(String.valueOf(i));
                    }
                }
            } else {
                int x = 10 - (newRank - oldRank);
                int start = oldRank - x - 1 < 0 ? 0 : x;
                for (int i = oldRank - start - 1; i <= newRank + 1; i++) {
                    if (i < 0) {
                        rankItems.add("");
                    } else {
                        rankItems.add(String.valueOf(i));
                    }
                }
            }
        }
        // A fresh adapter and layout manager are set on each run, so the list always reflects the
        // latest rankItems.
        rankList.setAdapter(new RankListAdapter(rankItems));
        rankList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // LinearSnapHelper.attachToRecyclerView throws IllegalStateException when the list already
        // has an OnFlingListener, so any earlier one is cleared first.
        rankList.setOnFlingListener(null);
        new LinearSnapHelper().attachToRecyclerView(rankList);
        // Created before the first scroll and reused by the delayed step below, which sets its
        // target position before starting it.
        slotScroller = new LinearSmoothScroller(getActivity()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // This is milliseconds per pixel. Using 1000 per inch instead of the class default
                // of 25 makes the scroll forty times slower, about 2.27 ms per pixel at 440 dpi.
                return 1000f / displayMetrics.densityDpi;
            }

            @Override
            protected void onStop() {
                super.onStop();
                if (getActivity() != null && rankList != null) {
                    rankList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rankList.animate().scaleY(0).scaleX(0).setDuration(300).start();
                            leagueRankValueText.setText(String.valueOf(newRank));
                            leagueRankValueText.animate().scaleY(1).scaleX(1).setDuration(300).start();
                            leagueRankChangeText.setVisibility(View.INVISIBLE);
                            leagueRankChangeText.animate().scaleY(0).scaleX(0).start();
                            leagueRankChangeText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    leagueRankChangeText.setVisibility(View.VISIBLE);
                                    leagueRankChangeText.animate().scaleY(1).scaleX(1).setDuration(300).start();
                                }
                            }, 300);
                        }
                    }, 800);
                }
            }
        };
        // When the rank improved, the list starts at its end, on the old rank, and scrolls towards
        // position 0. Otherwise it starts at 0 and scrolls towards the end.
        if (rankDirection == 0) {
            rankList.scrollToPosition(rankItems.size() - 1);
        } else {
            rankList.scrollToPosition(0);
        }
        // After 1000 ms the list replaces the number, and 400 ms later the smooth scroll starts.
        // 2500 ms after that, a jump to the same target leaves the list there however far the
        // smooth scroll got.
        rankList.postDelayed(new Runnable() {
            @Override
            public void run() {
                rankList.setVisibility(View.VISIBLE);
                rankList.animate().scaleY(1).scaleX(1).setDuration(300).start();
                leagueRankValueText.animate().scaleY(0).scaleX(0).setDuration(300).start();
                rankList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (rankDirection == 0) {
                            slotScroller.setTargetPosition(0);
                            rankList.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rankList.scrollToPosition(0);
                                }
                            }, 2500);
                        } else {
                            slotScroller.setTargetPosition(rankItems.size() - 1);
                            rankList.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rankList.scrollToPosition(rankItems.size() - 1);
                                }
                            }, 2500);
                        }
                        // The scroller carries the target set just above; the layout manager runs
                        // it and calls onStop when it finishes.
                        rankList.getLayoutManager().startSmoothScroll(slotScroller);
                    }
                }, 400);
            }
        }, 1000);
    }

    /**
     * The preference marking the tutorial video as learned is set right after show(), and
     * showPostGamePrompts calls this only while that preference is unset. Failures anywhere are
     * only logged.
     */
    private void showTutorialPrompt() {
        try {
            if (getContext() != null && isResumed) {
                // Any previous instance is dismissed first, so only one tutorial dialog exists and
                // the field points at the visible one.
                dismissTutorialPrompt();
                tutorialDialog = new ExitDialog(getContext(), 1);
                tutorialDialog.setTitle(getString(R.string.playWithFriends));
                tutorialDialog.setMessage(getString(R.string.watchTutorialMsg));
                tutorialDialog.setYesText(getString(R.string.watchTutorial_1));
                tutorialDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                tutorialDialog.setNoHidden(true);
                tutorialDialog.setCloseVisible(true);
                tutorialDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        if (getContext() != null && isResumed) {
                            dismissTutorialPrompt();
                            LudoUtils.openUrl(getActivity(), getString(R.string.youtubeTutorialLink));
                        }
                    }

                    public void onCloseClicked() {
                        if (getContext() != null && isResumed) {
                            dismissTutorialPrompt();
                        }
                    }

                    @Override
                    public void onNo() {
                    }
                });
                tutorialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        try {
                            dismissTutorialPrompt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                tutorialDialog.show();
                AppPreferences.getInstance().setUserLearnedTutorialVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the field lets the next show create a fresh dialog and keeps an already dismissed
     * dialog from being dismissed again.
     */
    private void dismissTutorialPrompt() {
        if (tutorialDialog != null) {
            if (tutorialDialog.isShowing()) {
                tutorialDialog.dismiss();
            }
            tutorialDialog = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onGameStarted();
        }
        try {
            // getSystemService can return null, hence the check before setMode.
            AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the instance id to a database. Null, empty or "1" use the activity's database and pass
     * registered as false, so a cancelled read never takes it offline. "3", "4" and "7" use named
     * instances, and any other id fills the game_db_instance pattern. goOnline is called on
     * secondary instances because onDestroy takes them offline.
     */
    private void connectGameDatabase(String instanceId) {
        if (instanceId == null || instanceId.isEmpty() || instanceId.equals("1")) {
            if (getActivity() != null) {
                loadMatchResult(matchId, ((MainActivity) getActivity()).getDatabase(), false);
            }
        } else {
            if (instanceId.equals("3")) {
                DatabaseReference realtimeSession = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_1)).getReference();
                realtimeSession.getDatabase().goOnline();
                loadMatchResult(matchId, realtimeSession, true);
            } else if (instanceId.equals("4")) {
                DatabaseReference realtimeSession = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_2)).getReference();
                realtimeSession.getDatabase().goOnline();
                loadMatchResult(matchId, realtimeSession, true);
            } else if (instanceId.equals("7")) {
                DatabaseReference realtimeSession = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_7)).getReference();
                realtimeSession.getDatabase().goOnline();
                loadMatchResult(matchId, realtimeSession, true);
            } else {
                DatabaseReference devDb = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.game_db_instance, instanceId)).getReference();
                devDb.getDatabase().goOnline();
                loadMatchResult(matchId, devDb, true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        hideBalloonsParent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isResumed = false;
    }

    /**
     * The balance is shortened by LudoUtils.formatCompactNumber with a 10000 threshold and its
     * spaces removed. Without stored stats the counter shows 0.
     */
    private void refreshCoinsDisplay() {
        Account account = AppPreferences.getInstance().getUserStats();
        if (account != null) {
            coinsText.setText(LudoUtils.formatCompactNumber(account.getC(), 10000L).replace(" ", ""));
        } else {
            coinsText.setText(String.valueOf(0));
        }
    }

    /**
     * Hides the results, shows the loading block and reads "G/<matchId>/O" once. With a null or
     * empty match id, or no database, the loading block simply stays. The registered flag marks a
     * secondary instance that goes offline when the read is cancelled.
     */
    private void loadMatchResult(String matchId, DatabaseReference db, boolean registered) {
        p4GameOverView.setVisibility(View.GONE);
        loadingBlockView.setVisibility(View.VISIBLE);
        Log.d("###", "game over for matchId : " + matchId);
        if (matchId != null && !matchId.isEmpty() && db != null) {
            db.child("G").child(matchId).child("O").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The read is asynchronous, so the fragment may already be detached when it
                    // returns. In that case nothing is drawn and no listeners are attached.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null && getContext() != null && isAdded()) {
                        Log.d("###", "game over matchData : " + dataSnapshot.toString());
                        MatchSnapshot matchSnapshot = dataSnapshot.getValue(MatchSnapshot.class);
                        if (matchSnapshot != null) {
                            Log.e("match moves", "" + matchSnapshot);
                            // The snapshot's coin split replaces whatever the argument provided,
                            // so later slot filling uses the server's result.
                            gameResult = matchSnapshot.getW();
                            playerCount = matchSnapshot.getU().getC();
                            betAmount = matchSnapshot.getU().getB();
                            matchResult = matchSnapshot.getU();
                            // finishedPlayerCount must be set before pickLastPlayer below, which
                            // reads the field.
                            finishedPlayerCount = countWinners(gameResult);
                            p1Key = matchSnapshot.getU1();
                            p2Key = matchSnapshot.getU2();
                            p3Key = matchSnapshot.getU3();
                            p4Key = matchSnapshot.getU4();
                            if (playerCount > 0 && gameResult != null) {
                                // Integer division: 250, 150, 0 and 0 over four players give 100,
                                // which later becomes -100 for a local player who received
                                // nothing.
                                averageCoins = (gameResult.getC1() + gameResult.getC2() + gameResult.getC3() + gameResult.getC4()) / playerCount;
                            }
                            matchInfo = matchSnapshot.getU();
                            // Both lists depend on the same player set, and secondPlace needs
                            // rankedPlayers and finishedPlayerCount already computed.
                            rankedPlayers = collectRankedPlayers(matchSnapshot.getP());
                            secondPlace = pickLastPlayer(matchSnapshot.getP(), gameResult, rankedPlayers, playerCount);
                            // The win counter and the two logging calls run only on the first
                            // snapshot of a newly created screen, guarded by isNewGame.
                            if (gameResult != null && gameResult.getW1() != null && gameResult.getW1().equals(localPlayerId)) {
                                isCurrentPlayerWinner = true;
                                if (isNewGame) {
                                    isNewGame = false;
                                    AppPreferences.getInstance().setWinCount(getContext(), AppPreferences.getInstance().getWinCount(getContext()) + 1);
                                    // Logging happens only when getW() of the stored map is "p1".
                                    // logAdState fires when any player entry has getS() equal to
                                    // 2, and logGoldState when getGo() is 1.
                                    if (playerKeyMap != null && playerKeyMap.getW() != null && playerKeyMap.getW().equals("p1")) {
                                        PlayerSet playerSet = matchSnapshot.getP();
                                        if (matchSnapshot.getP() != null && ((playerSet.getP1() != null && playerSet.getP1().getS() == 2)
                                                || (playerSet.getP2() != null && playerSet.getP2().getS() == 2)
                                                || (playerSet.getP3() != null && playerSet.getP3().getS() == 2)
                                                || (playerSet.getP4() != null && playerSet.getP4().getS() == 2))) {
                                            Tracker2.logAdState(matchId, 1);
                                        }
                                        if (playerKeyMap.getGo() == 1) {
                                            Tracker2.logGoldState(matchId, betAmount, 2);
                                        }
                                    }
                                }
                            }
                            // The result screen and its timers start here only for a parsed
                            // snapshot. The emoji listeners below are attached even when parsing
                            // returned null.
                            showPlayerResults();
                            mainHandler = new Handler();
                            mainHandler.postDelayed(showStarsRunnable, 1500);
                            checkHandler = new Handler();
                            checkHandler.postDelayed(showPromptRunnable, 6100);
                        }
                        listenToMatchState();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Only secondary instances go offline on failure; the activity's default
                    // database stays connected.
                    if (registered) {
                        db.getDatabase().goOffline();
                    }
                }
            });
        }
    }

    /**
     * Builds the podium for 2, 3 or 4 players, from either the local players list or the server
     * coin split, and staggers each slot's reveal by slideDelay. It then works out the local gain,
     * sends analytics and xp once per match, sets up the replay button, and reveals the emoji,
     * home and replay buttons in that order. Any other player count shows only the buttons.
     */
    private void showPlayerResults() {
        loadingBlockView.setVisibility(View.GONE);
        // Set only on the branches that record this match, so the fireworks play once per new
        // result.
        boolean showFireworks = false;
        earnedCoins = 0;
        // The rays and winner name zoom in after 300 ms, and the runner-up group fades in after
        // 600 ms, ahead of the per-slot reveals.
        raysView.setVisibility(View.INVISIBLE);
        rays2View.setVisibility(View.INVISIBLE);
        winnerNameParent.setVisibility(View.INVISIBLE);
        winner3Parent.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    raysView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anticipate_zoom_in));
                    raysView.setVisibility(View.VISIBLE);
                    rays2View.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anticipate_zoom_in));
                    rays2View.setVisibility(View.VISIBLE);
                    winnerNameParent.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anticipate_zoom_in));
                    winnerNameParent.setVisibility(View.VISIBLE);
                }
            }
        }, 300);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    winner3Parent.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                    winner3Parent.setVisibility(View.VISIBLE);
                }
            }
        }, 600);
        // coinDelay counts the slots revealed so far and doubles as the multiplier for slideDelay.
        // In a full four-player result the slots appear at 100, 200 and 300 ms (each plus 500),
        // followed by the emoji button, home and replay.
        boolean wonGame;
        int coinDelay;
        // Two players use only the p2RunnerUp slot; the three four-player slots are removed from
        // the layout.
        if (playerCount == 2) {
            p4GameOverView.setVisibility(View.VISIBLE);
            leftRunnerUpParent.setVisibility(View.GONE);
            centerRunnerUpParent.setVisibility(View.GONE);
            rightRunnerUpParent.setVisibility(View.GONE);
            p2RunnerUpParent.setVisibility(View.VISIBLE);
            backgroundImageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anticipate_zoom_in));
            winnerDp.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anticipate_zoom_in));
            // Local path: players index 0 is the winner, and isCurrentPlayerWinner alone decides
            // between "you" and that player's name.
            if (players != null && !players.isEmpty()) {
                GameImageUtils.loadAvatar(getContext(), winnerDp, players.get(0).getAvatar());
                winnerNameText.setText(isCurrentPlayerWinner ? getString(R.string.you) : players.get(0).getName());
                winTextView.setText(isCurrentPlayerWinner ? getString(R.string.jeete) : getString(R.string.jeeta));
                wonGame = isCurrentPlayerWinner;
                if (players.size() > 1) {
                    p2RunnerUpNameText.setText(players.get(1).getName());
                    GameImageUtils.loadAvatar(getContext(), p2RunnerUpDp, players.get(1).getAvatar());
                    // Local results carry no coin amounts, so the runner-up status text stays
                    // hidden.
                    p2RunnerUpCoinsText.setVisibility(View.GONE);
                    animateRevealViews(p2RunnerUpNameText, p2RunnerUpDp, null, null, null, slideDelay * 1);
                    coinDelay = 1;
                } else {
                    coinDelay = 0;
                }
            } else if (gameResult != null) {
                if (gameResult.getW1() != null) {
                    String[] info = getPlayerAvatarInfo(gameResult.getW1());
                    // The local player won. No name is passed to setPlayerSlot, which makes it
                    // schedule the coin flight from the winner's coin badge. The badge itself
                    // stays invisible while animateCoinCount counts up to getC1().
                    if (localPlayerId != null && gameResult.getW1().equals(localPlayerId)) {
                        setPlayerSlot(info != null ? info[0] : null, winnerDp, null, null, winnerCoinView, gameResult.getC1());
                        winnerNameText.setText(R.string.you);
                        winTextView.setText(getString(R.string.jeete));
                        earnedCoins = gameResult.getC1();
                        winnerCoinsText.setText("+" + gameResult.getC1());
                        winnerCoinView.setVisibility(View.INVISIBLE);
                        winnerCoinsText.setVisibility(View.INVISIBLE);
                        animateCoinCount((long) gameResult.getC1());
                        wonGame = true;
                    } else {
                        setPlayerSlot(info != null ? info[0] : null, winnerDp, info != null ? info[1] : null, winnerNameText, null, gameResult.getC1());
                        winTextView.setText(getString(R.string.jeeta));
                        winnerCoinView.setVisibility(View.VISIBLE);
                        winnerCoinsText.setVisibility(View.VISIBLE);
                        winnerCoinsText.setText("+" + gameResult.getC1());
                        wonGame = false;
                    }
                    // Binding the winner key lets avatar taps, "PA" children and callouts find
                    // this slot.
                    bindWinnerEmoji(gameResult.getW1());
                } else {
                    wonGame = false;
                }
                // In two-player results the other slot shows "left" when that player is in
                // rankedPlayers and "lost" otherwise, using the _new string variants.
                if (secondPlace != null) {
                    String[] info = getPlayerAvatarInfo(secondPlace);
                    if (localPlayerId != null && secondPlace.equals(localPlayerId)) {
                        // For the local player an amount of 0 and no coin view are passed, so the
                        // scheduled flight finds no view and nothing flies.
                        setPlayerSlot(info != null ? info[0] : null, p2RunnerUpDp, null, null, null, 0);
                        p2RunnerUpNameText.setText(R.string.you);
                    } else {
                        setPlayerSlot(info != null ? info[0] : null, p2RunnerUpDp, info != null ? info[1] : null, p2RunnerUpNameText, null, gameResult.getC2());
                    }
                    p2RunnerUpCoinsText.setVisibility(View.GONE);
                    if (rankedPlayers.contains(secondPlace)) {
                        p2RunnerUpCoinsText.setVisibility(View.VISIBLE);
                        p2RunnerUpCoinsText.setText(R.string.left_new);
                    } else {
                        p2RunnerUpCoinsText.setVisibility(View.VISIBLE);
                        p2RunnerUpCoinsText.setText(R.string.lost_new);
                    }
                    animateRevealViews(p2RunnerUpNameText, p2RunnerUpDp, p2RunnerUpCoinsText, null, null, slideDelay * 1);
                    bindFirstRunnerUpEmoji(secondPlace);
                    coinDelay = 1;
                } else {
                    coinDelay = 0;
                }
            } else {
                wonGame = false;
                coinDelay = 0;
            }
        } else if (playerCount == 3) {
            p4GameOverView.setVisibility(View.VISIBLE);
            p2RunnerUpParent.setVisibility(View.GONE);
            leftRunnerUpParent.setVisibility(View.VISIBLE);
            centerRunnerUpParent.setVisibility(View.INVISIBLE);
            rightRunnerUpParent.setVisibility(View.VISIBLE);
            backgroundImageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anticipate_zoom_in));
            winnerDp.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anticipate_zoom_in));
            if (players != null) {
                if (!players.isEmpty()) {
                    GameImageUtils.loadAvatar(getContext(), winnerDp, players.get(0).getAvatar());
                    winnerNameText.setText(isCurrentPlayerWinner ? getString(R.string.you) : players.get(0).getName());
                    winTextView.setText(isCurrentPlayerWinner ? getString(R.string.jeete) : getString(R.string.jeeta));
                    wonGame = isCurrentPlayerWinner;
                } else {
                    wonGame = false;
                }
                if (players.size() > 1) {
                    firstRunnerUpNameText.setText(players.get(1).getName());
                    GameImageUtils.loadAvatar(getContext(), firstRunnerUpDp, players.get(1).getAvatar());
                    animateRevealViews(firstRunnerUpNameText, firstRunnerUpDp, null, null, firstRunnerUpTrophy, slideDelay * 1);
                    coinDelay = 1;
                } else {
                    coinDelay = 0;
                }
                if (players.size() > 2) {
                    // The third local player goes to the right slot without a trophy, revealed one
                    // step after the first runner-up.
                    GameImageUtils.loadAvatar(getContext(), rightRunnerUpDp, players.get(2).getAvatar());
                    rightRunnerUpNameText.setText(players.get(2).getName());
                    rightRunnerUpTrophy.setVisibility(View.GONE);
                    coinDelay++;
                    animateRevealViews(rightRunnerUpNameText, rightRunnerUpDp, null, null, rightRunnerUpTrophy, slideDelay * coinDelay);
                }
            } else if (gameResult != null) {
                if (gameResult.getW1() != null) {
                    String[] info = getPlayerAvatarInfo(gameResult.getW1());
                    if (localPlayerId != null && gameResult.getW1().equals(localPlayerId)) {
                        setPlayerSlot(info != null ? info[0] : null, winnerDp, null, null, winnerCoinView, gameResult.getC1());
                        winnerNameText.setText(R.string.you);
                        winTextView.setText(getString(R.string.jeete));
                        earnedCoins = gameResult.getC1();
                        winnerCoinsText.setText("+" + gameResult.getC1());
                        winnerCoinView.setVisibility(View.INVISIBLE);
                        winnerCoinsText.setVisibility(View.INVISIBLE);
                        animateCoinCount((long) gameResult.getC1());
                        wonGame = true;
                    } else {
                        setPlayerSlot(info != null ? info[0] : null, winnerDp, info != null ? info[1] : null, winnerNameText, null, gameResult.getC1());
                        winTextView.setText(getString(R.string.jeeta));
                        winnerCoinView.setVisibility(View.VISIBLE);
                        winnerCoinsText.setVisibility(View.VISIBLE);
                        winnerCoinsText.setText("+" + gameResult.getC1());
                        wonGame = false;
                    }
                    bindWinnerEmoji(gameResult.getW1());
                } else {
                    wonGame = false;
                }
                // Server path: a second finisher gets the first runner-up slot with its coin
                // badge, and its id is bound for taps and callouts.
                if (gameResult.getW2() != null) {
                    String[] info = getPlayerAvatarInfo(gameResult.getW2());
                    if (localPlayerId != null && gameResult.getW2().equals(localPlayerId)) {
                        setPlayerSlot(info != null ? info[0] : null, firstRunnerUpDp, null, null, firstRunnerUpCoinView, gameResult.getC2());
                        firstRunnerUpNameText.setText(R.string.you);
                        earnedCoins = gameResult.getC2();
                    } else {
                        setPlayerSlot(info != null ? info[0] : null, firstRunnerUpDp, info != null ? info[1] : null, firstRunnerUpNameText, null, gameResult.getC2());
                    }
                    firstRunnerUpCoinView.setVisibility(View.VISIBLE);
                    firstRunnerUpCoinsText.setVisibility(View.VISIBLE);
                    firstRunnerUpCoinsText.setText("+" + gameResult.getC2());
                    animateRevealViews(firstRunnerUpNameText, firstRunnerUpDp, firstRunnerUpCoinsText, firstRunnerUpCoinView, null, slideDelay * 1);
                    bindFirstRunnerUpEmoji(gameResult.getW2());
                    coinDelay = 1;
                } else if (finishedPlayerCount + 1 >= playerCount || rankedPlayers == null || rankedPlayers.isEmpty()) {
                    coinDelay = 0;
                } else {
                    String[] info = getPlayerAvatarInfo(rankedPlayers.get(0));
                    if (localPlayerId != null && rankedPlayers.get(0).equals(localPlayerId)) {
                        setPlayerSlot(info != null ? info[0] : null, firstRunnerUpDp, null, null, null, gameResult.getC2());
                        firstRunnerUpNameText.setText(R.string.you);
                    } else {
                        setPlayerSlot(info != null ? info[0] : null, firstRunnerUpDp, info != null ? info[1] : null, firstRunnerUpNameText, null, gameResult.getC2());
                    }
                    firstRunnerUpCoinView.setVisibility(View.GONE);
                    firstRunnerUpCoinsText.setVisibility(View.VISIBLE);
                    firstRunnerUpCoinsText.setText(R.string.left);
                    animateRevealViews(firstRunnerUpNameText, firstRunnerUpDp, firstRunnerUpCoinsText, null, firstRunnerUpTrophy, slideDelay * 1);
                    bindFirstRunnerUpEmoji(rankedPlayers.get(0));
                    coinDelay = 1;
                }
                // secondPlace fills the right slot with "left" or "lost" and no coins. coinDelay
                // grows so it appears after the first runner-up.
                if (secondPlace != null) {
                    String[] info = getPlayerAvatarInfo(secondPlace);
                    if (localPlayerId != null && secondPlace.equals(localPlayerId)) {
                        setPlayerSlot(info != null ? info[0] : null, rightRunnerUpDp, null, null, null, 0);
                        rightRunnerUpNameText.setText(R.string.you);
                    } else {
                        setPlayerSlot(info != null ? info[0] : null, rightRunnerUpDp, info != null ? info[1] : null, rightRunnerUpNameText, null, 0);
                    }
                    rightRunnerUpTrophy.setVisibility(View.GONE);
                    rightRunnerUpCoinView.setVisibility(View.GONE);
                    if (rankedPlayers.contains(secondPlace)) {
                        rightRunnerUpCoinsText.setVisibility(View.VISIBLE);
                        rightRunnerUpCoinsText.setText(R.string.left);
                    } else {
                        rightRunnerUpCoinsText.setVisibility(View.VISIBLE);
                        rightRunnerUpCoinsText.setText(R.string.lost);
                    }
                    coinDelay++;
                    animateRevealViews(rightRunnerUpNameText, rightRunnerUpDp, rightRunnerUpCoinsText, null, rightRunnerUpTrophy, slideDelay * coinDelay);
                    bindRightRunnerUpEmoji(secondPlace);
                }
            } else {
                wonGame = false;
                coinDelay = 0;
            }
        } else if (playerCount == 4) {
            p4GameOverView.setVisibility(View.VISIBLE);
            p2RunnerUpParent.setVisibility(View.GONE);
            leftRunnerUpParent.setVisibility(View.VISIBLE);
            centerRunnerUpParent.setVisibility(View.VISIBLE);
            rightRunnerUpParent.setVisibility(View.VISIBLE);
            backgroundImageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anticipate_zoom_in));
            winnerDp.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anticipate_zoom_in));
            if (players != null) {
                if (!players.isEmpty()) {
                    GameImageUtils.loadAvatar(getContext(), winnerDp, players.get(0).getAvatar());
                    winnerNameText.setText(isCurrentPlayerWinner ? getString(R.string.you) : players.get(0).getName());
                    winTextView.setText(isCurrentPlayerWinner ? getString(R.string.jeete) : getString(R.string.jeeta));
                    wonGame = isCurrentPlayerWinner;
                } else {
                    wonGame = false;
                }
                if (players.size() > 1) {
                    firstRunnerUpNameText.setText(players.get(1).getName());
                    GameImageUtils.loadAvatar(getContext(), firstRunnerUpDp, players.get(1).getAvatar());
                    animateRevealViews(firstRunnerUpNameText, firstRunnerUpDp, null, null, firstRunnerUpTrophy, slideDelay * 1);
                    coinDelay = 1;
                } else {
                    coinDelay = 0;
                }
                if (players.size() > 2) {
                    GameImageUtils.loadAvatar(getContext(), secondRunnerUpDp, players.get(2).getAvatar());
                    secondRunnerUpNameText.setText(players.get(2).getName());
                    coinDelay++;
                    animateRevealViews(secondRunnerUpNameText, secondRunnerUpDp, null, null, secondRunnerUpTrophy, slideDelay * coinDelay);
                }
                if (players.size() > 3) {
                    GameImageUtils.loadAvatar(getContext(), rightRunnerUpDp, players.get(3).getAvatar());
                    rightRunnerUpNameText.setText(players.get(3).getName());
                    rightRunnerUpTrophy.setVisibility(View.GONE);
                    coinDelay++;
                    animateRevealViews(rightRunnerUpNameText, rightRunnerUpDp, null, null, rightRunnerUpTrophy, slideDelay * coinDelay);
                }
            } else if (gameResult != null) {
                if (gameResult.getW1() != null) {
                    String[] info = getPlayerAvatarInfo(gameResult.getW1());
                    if (localPlayerId != null && gameResult.getW1().equals(localPlayerId)) {
                        setPlayerSlot(info != null ? info[0] : null, winnerDp, null, null, winnerCoinView, gameResult.getC1());
                        winnerNameText.setText(R.string.you);
                        winTextView.setText(getString(R.string.jeete));
                        earnedCoins = gameResult.getC1();
                        winnerCoinsText.setText("+" + gameResult.getC1());
                        winnerCoinView.setVisibility(View.INVISIBLE);
                        winnerCoinsText.setVisibility(View.INVISIBLE);
                        animateCoinCount((long) gameResult.getC1());
                        wonGame = true;
                    } else {
                        setPlayerSlot(info != null ? info[0] : null, winnerDp, info != null ? info[1] : null, winnerNameText, null, gameResult.getC1());
                        winTextView.setText(getString(R.string.jeeta));
                        winnerCoinView.setVisibility(View.VISIBLE);
                        winnerCoinsText.setVisibility(View.VISIBLE);
                        winnerCoinsText.setText("+" + gameResult.getC1());
                        wonGame = false;
                    }
                    bindWinnerEmoji(gameResult.getW1());
                } else {
                    wonGame = false;
                }
                // Index into rankedPlayers for the second runner-up slot: 1 when the first
                // runner-up slot already used rankedPlayers[0], else 0. For example, rankedPlayers
                // [p2, p4] with no second or third finisher puts p2 in the left slot and p4 in the
                // centre.
                int extraCoinCount;
                if (gameResult.getW2() != null) {
                    String[] info = getPlayerAvatarInfo(gameResult.getW2());
                    if (localPlayerId != null && gameResult.getW2().equals(localPlayerId)) {
                        setPlayerSlot(info != null ? info[0] : null, firstRunnerUpDp, null, null, firstRunnerUpCoinView, gameResult.getC2());
                        firstRunnerUpNameText.setText(R.string.you);
                        earnedCoins = gameResult.getC2();
                    } else {
                        setPlayerSlot(info != null ? info[0] : null, firstRunnerUpDp, info != null ? info[1] : null, firstRunnerUpNameText, null, gameResult.getC2());
                    }
                    firstRunnerUpCoinView.setVisibility(View.VISIBLE);
                    firstRunnerUpCoinsText.setVisibility(View.VISIBLE);
                    firstRunnerUpCoinsText.setText("+" + gameResult.getC2());
                    animateRevealViews(firstRunnerUpNameText, firstRunnerUpDp, firstRunnerUpCoinsText, firstRunnerUpCoinView, firstRunnerUpTrophy, slideDelay * 1);
                    bindFirstRunnerUpEmoji(gameResult.getW2());
                    extraCoinCount = 0;
                    coinDelay = 1;
                } else if (finishedPlayerCount + 1 >= playerCount || rankedPlayers == null || rankedPlayers.isEmpty()) {
                    extraCoinCount = 0;
                    coinDelay = 0;
                } else {
                    String[] info = getPlayerAvatarInfo(rankedPlayers.get(0));
                    if (localPlayerId != null && rankedPlayers.get(0).equals(localPlayerId)) {
                        setPlayerSlot(info != null ? info[0] : null, firstRunnerUpDp, null, null, null, gameResult.getC2());
                        firstRunnerUpNameText.setText(R.string.you);
                    } else {
                        setPlayerSlot(info != null ? info[0] : null, firstRunnerUpDp, info != null ? info[1] : null, firstRunnerUpNameText, null, gameResult.getC2());
                    }
                    firstRunnerUpCoinView.setVisibility(View.GONE);
                    firstRunnerUpCoinsText.setVisibility(View.VISIBLE);
                    firstRunnerUpCoinsText.setText(R.string.left);
                    animateRevealViews(firstRunnerUpNameText, firstRunnerUpDp, firstRunnerUpCoinsText, null, firstRunnerUpTrophy, slideDelay * 1);
                    bindFirstRunnerUpEmoji(rankedPlayers.get(0));
                    extraCoinCount = 1;
                    coinDelay = 1;
                }
                // A third finisher fills the centre slot with its coin amount and is revealed
                // after whatever the left slot showed.
                if (gameResult.getW3() != null) {
                    String[] info = getPlayerAvatarInfo(gameResult.getW3());
                    if (localPlayerId != null && gameResult.getW3().equals(localPlayerId)) {
                        setPlayerSlot(info != null ? info[0] : null, secondRunnerUpDp, null, null, secondRunnerUpCoinView, gameResult.getC3());
                        secondRunnerUpNameText.setText(R.string.you);
                        earnedCoins = gameResult.getC3();
                    } else {
                        setPlayerSlot(info != null ? info[0] : null, secondRunnerUpDp, info != null ? info[1] : null, secondRunnerUpNameText, null, gameResult.getC3());
                    }
                    secondRunnerUpCoinView.setVisibility(View.VISIBLE);
                    secondRunnerUpCoinsText.setVisibility(View.VISIBLE);
                    secondRunnerUpCoinsText.setText("+" + gameResult.getC3());
                    coinDelay++;
                    animateRevealViews(secondRunnerUpNameText, secondRunnerUpDp, secondRunnerUpCoinView, secondRunnerUpCoinsText, secondRunnerUpTrophy, slideDelay * coinDelay);
                    bindSecondRunnerUpEmoji(gameResult.getW3());
                } else if (finishedPlayerCount + 1 < playerCount && rankedPlayers != null && rankedPlayers.size() > extraCoinCount) {
                    String[] info = getPlayerAvatarInfo(rankedPlayers.get(extraCoinCount));
                    if (localPlayerId != null && rankedPlayers.get(extraCoinCount).equals(localPlayerId)) {
                        setPlayerSlot(info != null ? info[0] : null, secondRunnerUpDp, null, null, null, gameResult.getC3());
                        secondRunnerUpNameText.setText(R.string.you);
                    } else {
                        setPlayerSlot(info != null ? info[0] : null, secondRunnerUpDp, info != null ? info[1] : null, secondRunnerUpNameText, null, gameResult.getC3());
                    }
                    secondRunnerUpCoinView.setVisibility(View.GONE);
                    secondRunnerUpCoinsText.setVisibility(View.VISIBLE);
                    secondRunnerUpCoinsText.setText(R.string.left);
                    coinDelay++;
                    animateRevealViews(secondRunnerUpNameText, secondRunnerUpDp, secondRunnerUpCoinsText, null, secondRunnerUpTrophy, slideDelay * coinDelay);
                    bindSecondRunnerUpEmoji(rankedPlayers.get(extraCoinCount));
                }
                if (secondPlace != null) {
                    String[] info = getPlayerAvatarInfo(secondPlace);
                    if (localPlayerId != null && secondPlace.equals(localPlayerId)) {
                        setPlayerSlot(info != null ? info[0] : null, rightRunnerUpDp, null, null, null, 0);
                        rightRunnerUpNameText.setText(R.string.you);
                    } else {
                        setPlayerSlot(info != null ? info[0] : null, rightRunnerUpDp, info != null ? info[1] : null, rightRunnerUpNameText, null, 0);
                    }
                    rightRunnerUpTrophy.setVisibility(View.GONE);
                    rightRunnerUpCoinView.setVisibility(View.GONE);
                    if (rankedPlayers.contains(secondPlace)) {
                        rightRunnerUpCoinsText.setVisibility(View.VISIBLE);
                        rightRunnerUpCoinsText.setText(R.string.left);
                    } else {
                        rightRunnerUpCoinsText.setVisibility(View.VISIBLE);
                        rightRunnerUpCoinsText.setText(R.string.lost);
                    }
                    coinDelay++;
                    animateRevealViews(rightRunnerUpNameText, rightRunnerUpDp, rightRunnerUpCoinsText, null, rightRunnerUpTrophy, slideDelay * coinDelay);
                    bindRightRunnerUpEmoji(secondPlace);
                }
            } else {
                wonGame = false;
                coinDelay = 0;
            }
        } else {
            wonGame = false;
            coinDelay = 0;
        }
        // The two ray layers start spinning in opposite directions once the last slot has been
        // revealed.
        if (getContext() != null) {
            spinViewClockwise(raysView, (long) (slideDelay * coinDelay));
            spinViewCounterClockwise(rays2View, slideDelay * coinDelay);
        }
        // A local player who received no coins is charged the average; for example, averageCoins
        // 100 gives earnedCoins -100.
        if (earnedCoins == 0 && averageCoins > 0) {
            earnedCoins = averageCoins * -1;
        }
        // Analytics, league score and xp run once per match id. sendGameOverAnalytics stores the
        // id, so a screen rebuilt for the same match skips this block.
        String lastId = AppPreferences.getInstance().getLastGameOverAnalyticsForGameId();
        Account account = AppPreferences.getInstance().getUserStats();
        if (playerKeyMap != null && matchId != null && (lastId == null || lastId.isEmpty() || !lastId.equals(matchId)) && account != null) {
            sendGameOverAnalytics(playerKeyMap.getG(), account.getC(), matchId, earnedCoins, playerCount);
            // The league score and rank change only for a positive gain, and only in games where
            // getG() is not 1.
            if (getActivity() != null && earnedCoins > 0 && playerKeyMap.getG() != 1) {
                ((MainActivity) getActivity()).sendLeagueScore((long) earnedCoins);
                updateLeagueRank();
            }
            if (wonGame) {
                FragmentActivity activity = getActivity();
                // LudoUtils.awardXp receives 3 and whether the match is outside getG() == 1.
                // showXpGain ignores a result that is not positive.
                showXpGain(LudoUtils.awardXp(activity, 3, playerKeyMap.getG() != 1));
            }
            showFireworks = true;
        } else if (!isMatchFromServer && isNewGame) {
            if (!isTutorial && wonGame && gameMode == 0) {
                showXpGain(LudoUtils.awardXp(getActivity(), 3, false));
            }
            if (gameMode == 0 && getActivity() != null) {
                ((MainActivity) getActivity()).updateWinLossRecord(wonGame);
            }
            showFireworks = true;
        }
        if (isTutorial) {
            replayButton.setVisibility(View.GONE);
        }
        // Mode 2, and server modes with getG() == 1, turn the replay button into share. Other
        // server modes keep the replay text and stay INVISIBLE until revealed with the others
        // below.
        if (gameOverMode > 0) {
            if (gameOverMode == 2) {
                replayButton.setText(R.string.shareEmphasis);
            } else if (playerKeyMap != null && playerKeyMap.getG() != 1) {
                replayButton.setText(R.string.replay);
                replayButton.setVisibility(View.INVISIBLE);
            } else {
                replayButton.setText(R.string.shareEmphasis);
            }
        }
        // Server games (those with a player map) get the emoji button, revealed one step after the
        // last slot.
        if (playerKeyMap != null && sendEmojiBgView != null && getContext() != null) {
            sendEmojiBgView.setVisibility(View.INVISIBLE);
            sendEmojiTextView.setVisibility(View.INVISIBLE);
            coinDelay++;
            animateRevealViews(null, null, null, sendEmojiBgView, sendEmojiTextView, slideDelay * coinDelay);
        }
        // Home comes one step after the last item, and replay one step after home. The emphasis
        // animation starts 2800 ms after replay's step, and a GONE replay button (tutorial) is
        // skipped entirely.
        int homeDelay = coinDelay + 1;
        animateRevealViews(null, null, null, homeButton, null, slideDelay * homeDelay);
        if (replayButton.getVisibility() != View.GONE) {
            int replayDelay = homeDelay + 1;
            animateRevealViews(null, null, null, replayButton, null, (long) (slideDelay * replayDelay));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null && replayButton != null) {
                        replayButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis));
                    }
                }
            }, slideDelay * replayDelay + 2800);
        }
        if (showFireworks) {
            playFireworks();
        }
    }

    /**
     * Hides each non-GONE view at once. After delay + 500 ms it reveals the avatar and, 100 ms
     * later, the rest; GONE views are never shown. Revealing the home button also starts the
     * league rank animation, so that animation waits for the whole podium.
     */
    private void animateRevealViews(TextView txtView, ImageView dpView, View coinView, View btnView, View trophyView, long delay) {
        if (txtView != null && txtView.getVisibility() != View.GONE) {
            txtView.setVisibility(View.INVISIBLE);
        }
        if (dpView != null && dpView.getVisibility() != View.GONE) {
            dpView.setVisibility(View.INVISIBLE);
        }
        if (coinView != null && coinView.getVisibility() != View.GONE) {
            coinView.setVisibility(View.INVISIBLE);
        }
        if (btnView != null && btnView.getVisibility() != View.GONE) {
            btnView.setVisibility(View.INVISIBLE);
        }
        if (trophyView != null && trophyView.getVisibility() != View.GONE) {
            trophyView.setVisibility(View.INVISIBLE);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    revealView(dpView);
                    hideRowViews(txtView, coinView, btnView, trophyView);
                    // The home button is always the last reveal before replay, which makes it the
                    // trigger for animateRankChange.
                    if (btnView != null && btnView.getId() == R.id.home_gameOver) {
                        animateRankChange();
                    }
                }
            }
        }, delay + 500);
    }

    /**
     * Reveals the text, coin, button and trophy views 100 ms after the avatar, so each row enters
     * in two beats.
     */
    private void hideRowViews(TextView txtView, View coinView, View btnView, View trophyView) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    revealView(txtView);
                    revealView(coinView);
                    revealView(btnView);
                    revealView(trophyView);
                }
            }
        }, 100);
    }

    /**
     * GONE views are left alone, so slots removed from the layout stay removed.
     */
    private void revealView(View view) {
        if (getContext() != null && view != null && view.getVisibility() != View.GONE) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_go_views));
        }
    }

    /**
     * Zero or negative xp shows nothing and plays no sound.
     */
    private void showXpGain(int xp) {
        if (getContext() != null && xpText != null && xp > 0) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.xp_animation_gameover);
            xpText.setText("+" + xp + "xp");
            xpText.startAnimation(animation);
            xpText.setVisibility(View.VISIBLE);
            SoundManager.getInstance().playLevelUp(getContext());
        }
    }

    /**
     * The event name depends on gameMode 1, and the coin delta is stored under a lost or gained
     * key by its sign; for example, -100 is logged as no_of_coins_lost. Storing the match id
     * afterwards keeps showPlayerResults from sending twice.
     */
    private void sendGameOverAnalytics(int gameMode, long coins, String matchId, long earnedCoins, int playerCount) {
        if (getActivity() != null) {
            Bundle event = new Bundle();
            event.putString("UserId", ((MainActivity) getActivity()).getUid());
            event.putLong("coins", coins);
            event.putString("matchId", matchId);
            event.putLong(earnedCoins < 0L ? "no_of_coins_lost" : "no_of_coins_gained", earnedCoins);
            event.putInt("no_of_players", playerCount);
            ((MainActivity) getActivity()).logEvent(gameMode == 1 ? "pr_gameOver" : "mul_gameOver", event);
            AppPreferences.getInstance().setLastGameOverAnalyticsForGameId(matchId);
        }
    }

    /**
     * Returns {avatar, name} for a player key. With matchType 0, the local player's own profile is
     * used as a three-element array and other players come from playerKeyMap; otherwise both come
     * from matchInfo. Keys other than "p2" to "p4" are treated as "p1". playerId must not be null,
     * since a switch on a null String throws NullPointerException. Null is returned when the
     * source object is missing.
     */
    private String[] getPlayerAvatarInfo(String playerId) {
        switch (playerId) {
            case "p2":
                if (matchType == 0) {
                    if (localPlayerId.equals("p2")) {
                        return getLocalPlayerInfo();
                    }
                    return playerKeyMap != null ? new String[]{playerKeyMap.getAv2(), playerKeyMap.getN2()} : null;
                }
                return matchInfo != null ? new String[]{matchInfo.getAv2(), matchInfo.getN2()} : null;
            case "p3":
                if (matchType == 0) {
                    if (localPlayerId.equals("p3")) {
                        return getLocalPlayerInfo();
                    }
                    return playerKeyMap != null ? new String[]{playerKeyMap.getAv3(), playerKeyMap.getN3()} : null;
                }
                return matchInfo != null ? new String[]{matchInfo.getAv3(), matchInfo.getN3()} : null;
            case "p4":
                if (matchType == 0) {
                    if (localPlayerId.equals("p4")) {
                        return getLocalPlayerInfo();
                    }
                    return playerKeyMap != null ? new String[]{playerKeyMap.getAv4(), playerKeyMap.getN4()} : null;
                }
                return matchInfo != null ? new String[]{matchInfo.getAv4(), matchInfo.getN4()} : null;
            default:
                if (matchType == 0) {
                    if (localPlayerId.equals("p1")) {
                        return getLocalPlayerInfo();
                    }
                    return playerKeyMap != null ? new String[]{playerKeyMap.getAv1(), playerKeyMap.getN1()} : null;
                }
                return matchInfo != null ? new String[]{matchInfo.getAv1(), matchInfo.getN1()} : null;
        }
    }

    /**
     * Loads the avatar when one is given. A missing name or text view marks the local player's
     * slot; for that slot a coin flight from coinView is scheduled after 1200 ms, and it is
     * skipped when coinView is null.
     */
    private void setPlayerSlot(String imageUrl, ImageView dp, String name, TextView textView, View coinView, int amount) {
        if (imageUrl != null && dp != null) {
            GameImageUtils.loadAvatar(getContext(), dp, imageUrl);
        }
        if (name != null && textView != null) {
            textView.setText(name);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null && coinView != null) {
                        positionCoinFlight(coinView, amount);
                    }
                }
            }, 1200);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mainHandler != null) {
            mainHandler.removeCallbacks(showStarsRunnable);
        }
        if (checkHandler != null) {
            checkHandler.removeCallbacks(showPromptRunnable);
        }
        stopParticles();
    }

    private void showWinnerParticles() {
        startParticleEffects(winnerDp);
    }

    private void playFireworks() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    // The fireworks start 1000 ms after the podium begins, together with their
                    // sound.
                    lottieView.setAnimation("fireworks_ludo.json");
                    lottieView.playAnimation();
                    SoundManager.getInstance().playFireworks(getContext());
                }
            }
        }, 1000);
    }

    private void spinViewClockwise(View view, long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && view != null) {
                    view.setVisibility(View.VISIBLE);
                    // A 20000 ms rotation about the view centre; -1 is passed as the last argument
                    // to GameImageUtils.rotateView. The counter-clockwise variant below differs
                    // only in the sign of the end angle.
                    GameImageUtils.rotateView(view, 0f, 360f, 0.5f, 0.5f, 20000, -1);
                }
            }
        }, delay + 500);
    }

    private void spinViewCounterClockwise(View view, long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && view != null) {
                    view.setVisibility(View.VISIBLE);
                    GameImageUtils.rotateView(view, 0f, -360f, 0.5f, 0.5f, 20000, -1);
                }
            }
        }, delay + 500);
    }

    /**
     * Four emitters (yellow stars, green stars and two glow layers) each hold up to 70 particles
     * that live 2000 ms, and each fires 25 at once from the view. They are kept in fields so
     * stopParticles can cancel them.
     */
    private void startParticleEffects(View view) {
        yellowStarEmitter = new ParticleSystem(getActivity(), 70, R.drawable.yellow_star, 2000L);
        yellowStarEmitter.setScaleRange(0.1f, 0.8f);
        yellowStarEmitter.setSpeedRange(0.1f, 0.55f);
        yellowStarEmitter.setRotationSpeedRange(90f, 180f);
        yellowStarEmitter.setFadeOut(100L, new AccelerateInterpolator());
        yellowStarEmitter.oneShot(view, 25);
        greenStarEmitter = new ParticleSystem(getActivity(), 70, R.drawable.green_star, 2000L);
        greenStarEmitter.setScaleRange(0.1f, 0.8f);
        greenStarEmitter.setSpeedRange(0.1f, 0.55f);
        greenStarEmitter.setRotationSpeedRange(90f, 180f);
        greenStarEmitter.setFadeOut(100L, new AccelerateInterpolator());
        greenStarEmitter.oneShot(view, 25);
        glowEmitterA = new ParticleSystem(getActivity(), 70, R.drawable.glow_particle, 2000L);
        glowEmitterA.setScaleRange(0.1f, 0.8f);
        glowEmitterA.setSpeedRange(0.1f, 0.55f);
        glowEmitterA.setRotationSpeedRange(90f, 180f);
        glowEmitterA.setFadeOut(100L, new AccelerateInterpolator());
        glowEmitterA.oneShot(view, 25);
        glowEmitterB = new ParticleSystem(getActivity(), 70, R.drawable.glow_particle, 2000L);
        glowEmitterB.setScaleRange(0.1f, 0.8f);
        glowEmitterB.setSpeedRange(0.1f, 0.55f);
        glowEmitterB.setRotationSpeedRange(90f, 180f);
        glowEmitterB.setFadeOut(100L, new AccelerateInterpolator());
        glowEmitterB.oneShot(view, 25);
    }

    private void stopParticles() {
        if (yellowStarEmitter != null) {
            yellowStarEmitter.cancel();
        }
        if (greenStarEmitter != null) {
            greenStarEmitter.cancel();
        }
        if (glowEmitterA != null) {
            glowEmitterA.cancel();
        }
        if (glowEmitterB != null) {
            glowEmitterB.cancel();
        }
    }

    /**
     * Routes taps by view id. The p2RunnerUp avatar uses firstRunnerUpKey because two-player
     * results bind that slot through bindFirstRunnerUpEmoji. For replay, a tag of 0 replays
     * locally. Otherwise, a match where getG() is not 1 starts a rematch when the player count and
     * stake are known, and a getG() == 1 match shares the win.
     */
    private void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.coinsParent_gameOver:
                openShop();
                break;
            case R.id.dp_firstRunnerUp_4p:
                showPlayerMenu(firstRunnerUpKey);
                break;
            case R.id.dp_p2RunnerUp_4p:
                showPlayerMenu(firstRunnerUpKey);
                break;
            case R.id.dp_rightRunnerUp_4p:
                if (playerKeyMap != null) {
                    if (playerKeyMap.getP() == 4) {
                        showPlayerMenu(rightRunnerUpKey);
                    } else {
                        showPlayerMenu(rightRunnerUpKey);
                    }
                }
                break;
            case R.id.dp_secondRunnerUp_4p:
                showPlayerMenu(secondRunnerUpKey);
                break;
            case R.id.home_gameOver:
                navigateHome();
                break;
            case R.id.replay_gameOver:
                if (v.getTag() != null && ((Integer) v.getTag()) > 0) {
                    if (playerKeyMap != null && playerKeyMap.getG() != 1) {
                        if (playerCount > 0 && betAmount > 0) {
                            startRematch(playerCount, betAmount);
                        }
                        break;
                    }
                    shareWin();
                    break;
                }
                replayGame();
                break;
            case R.id.saleBanner:
                openSaleOffer();
                break;
            case R.id.sendEmojiBg:
                showEmojiPicker();
                break;
            case R.id.winnerDp_4p:
                showPlayerMenu(winnerKey);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when the activity reports the app as blocked, and then shows its update dialog;
     * errors are only logged.
     */
    private void openShop() {
        try {
            if (getActivity() != null && ((MainActivity) getActivity()).isAppBlocked()) {
                ((MainActivity) getActivity()).showUpdateDialog(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows at most one prompt per game. The review dialog needs an unreviewed winner outside a
     * tutorial, on the first win or two wins after it was last shown. An attempt counter cycles
     * from 1 to 15, and only attempts 1 to 5 show it; for example, a stored 15 becomes 16, wraps
     * to 1 and shows. Otherwise the tutorial prompt is offered first, then the join dialog.
     */
    private void showPostGamePrompts() {
        boolean reviewed = AppPreferences.getInstance().isReviewed(getContext());
        boolean shouldShow = true;
        if (!reviewed && !isTutorial && isCurrentPlayerWinner
                && (AppPreferences.getInstance().getWinCount(getContext()) == 1
                || AppPreferences.getInstance().getWinCount(getContext()) == AppPreferences.getInstance().getReviewDialogLastShownAt(getContext()) + 2)) {
            int attempts = AppPreferences.getInstance().getConsecutiveReviewAttempts() + 1;
            if (attempts > 15) {
                attempts = 1;
            }
            AppPreferences.getInstance().setConsecutiveReviewAttempts(attempts);
            if (attempts < 6) {
                showReviewDialog();
                shouldShow = false;
            }
        }
        if (shouldShow && !AppPreferences.getInstance().isUserLearnedTutorialVideo()) {
            showTutorialPrompt();
        } else if (shouldShow && !AppPreferences.getInstance().isUserJoinedOnFb()) {
            showJoinUsDialog();
        }
    }

    /**
     * A single-button dialog. Yes records the join in preferences and opens the page, so
     * showPostGamePrompts stops offering it.
     */
    private void showJoinUsDialog() {
        try {
            if (getContext() != null && isAdded() && isResumed) {
                try {
                    dismissJoinUsDialog();
                    joinUsDialog = new ExitDialog(getContext(), 1);
                    joinUsDialog.setTitle(getString(R.string.joinUs));
                    joinUsDialog.setMessage(getString(R.string.facebookJoinMsg));
                    joinUsDialog.setYesText(getString(R.string.join));
                    joinUsDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                    joinUsDialog.setNoHidden(true);
                    joinUsDialog.setCloseVisible(true);
                    joinUsDialog.setListener(new ExitDialog.ExitDialogListener() {
                        @Override
                        public void onYes() {
                            if (getContext() != null && isResumed && getActivity() != null) {
                                dismissJoinUsDialog();
                                AppPreferences.getInstance().setUserJoinedOnFb(true);
                                LudoUtils.openUrl(getActivity(), "https://www.facebook.com/examplepage");
                            }
                        }

                        public void onCloseClicked() {
                            if (getContext() != null && isResumed) {
                                dismissJoinUsDialog();
                            }
                        }

                        @Override
                        public void onNo() {
                        }
                    });
                    joinUsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            try {
                                dismissJoinUsDialog();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    joinUsDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissJoinUsDialog() {
        if (joinUsDialog != null) {
            if (joinUsDialog.isShowing()) {
                joinUsDialog.dismiss();
            }
            joinUsDialog = null;
        }
    }

    /**
     * Stores the current win count as the last-shown value, so the next eligible win is two wins
     * later. Yes leads to the rating dialog. No marks the app as reviewed, shows a toast and opens
     * a feedback mail with the user id.
     */
    private void showReviewDialog() {
        try {
            if (getContext() != null && isAdded() && isResumed) {
                dismissReviewDialog();
                AppPreferences.getInstance().setReviewDialogLastShownAt(getContext(), AppPreferences.getInstance().getWinCount(getContext()));
                reviewDialog = new ExitDialog(getContext(), 1);
                reviewDialog.setTitle(getString(R.string.doYouLikeUs));
                reviewDialog.setMessage(getString(R.string.reviewMessage));
                reviewDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                reviewDialog.setYesText(getString(R.string.loveIt));
                reviewDialog.setYesAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis));
                reviewDialog.setNoBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
                reviewDialog.setNoText(getString(R.string.notGood));
                reviewDialog.setCloseVisible(true);
                reviewDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        if (getContext() != null) {
                            dismissReviewDialog();
                            showRatingDialog();
                        }
                    }

                    @Override
                    public void onNo() {
                        if (getContext() != null) {
                            dismissReviewDialog();
                            ToastManager.getInstance().showMessage(getString(R.string.pleaseShareFeedback), false);
                            AppPreferences.getInstance().setReviewed(getContext(), true);
                            if (getActivity() != null) {
                                LudoUtils.sendFeedbackEmail(getContext(), ((MainActivity) getActivity()).getUid(), 1, null);
                            }
                        }
                    }

                    public void onCloseClicked() {
                        if (getContext() != null) {
                            dismissReviewDialog();
                        }
                    }
                });
                reviewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        try {
                            dismissReviewDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                reviewDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second step after a positive answer. Yes marks the app as reviewed and opens the store page
     * through onRatingAccepted.
     */
    private void showRatingDialog() {
        try {
            if (getContext() != null && isAdded() && isResumed) {
                ratingDialog = new ExitDialog(getContext(), 1);
                ratingDialog.setTitle(getString(R.string.YouLikedUs));
                ratingDialog.setMessage(getString(R.string.ratingMsg));
                ratingDialog.setYesText(getString(R.string.sure));
                ratingDialog.setYesAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis));
                ratingDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                ratingDialog.setCloseVisible(true);
                ratingDialog.setNoHidden(true);
                ratingDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        if (getContext() != null) {
                            dismissRatingDialog();
                            onRatingAccepted();
                        }
                    }

                    public void onCloseClicked() {
                        if (getContext() != null) {
                            dismissRatingDialog();
                        }
                    }

                    @Override
                    public void onNo() {
                    }
                });
                ratingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        try {
                            dismissRatingDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                ratingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other dismiss helpers, this one acts only while the screen is resumed; otherwise
     * the dialog and the field are left as they are.
     */
    private void dismissRatingDialog() {
        if (getContext() != null && isAdded() && isResumed && ratingDialog != null) {
            if (ratingDialog.isShowing()) {
                ratingDialog.dismiss();
            }
            ratingDialog = null;
        }
    }

    private void onRatingAccepted() {
        AppPreferences.getInstance().setReviewed(getContext(), true);
        LudoUtils.openPlayStore(getContext());
    }

    private void dismissReviewDialog() {
        if (reviewDialog != null) {
            if (reviewDialog.isShowing()) {
                reviewDialog.dismiss();
            }
            reviewDialog = null;
        }
    }

    /**
     * Clears the dialogs, then picks where to return by scanning the back stack names. Without a
     * multiplayer screen, "game" and "colorSelectorScreen" are popped inclusively (flag 1 is
     * POP_BACK_STACK_INCLUSIVE), and home is shown if it is absent. Otherwise it pops to the
     * challenge screen, else to the bet room, else to the multiplayer screen.
     */
    public void navigateHome() {
        if (getActivity() != null && isAdded() && isResumed) {
            clearAllDialogs();
            boolean showModeSelection = false;
            boolean challengeModeSelection = false;
            boolean betRoomSelection = false;
            for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
                String id = getActivity().getSupportFragmentManager().getBackStackEntryAt(i).getName();
                switch (id) {
                    case "multiPlayerScreen":
                        showModeSelection = true;
                        break;
                    case "betRoomScreen":
                        betRoomSelection = true;
                        break;
                    case "challengeModeScreen":
                        challengeModeSelection = true;
                        break;
                    default:
                        break;
                }
            }
            if (!showModeSelection) {
                getActivity().getSupportFragmentManager().popBackStack("game", 1);
                getActivity().getSupportFragmentManager().popBackStack("colorSelectorScreen", 1);
                if (getActivity().getSupportFragmentManager().findFragmentByTag("home") == null) {
                    FragmentNavigator.getInstance().showScreen(getActivity(), 1, true, "home", null);
                }
            } else if (challengeModeSelection) {
                getActivity().getSupportFragmentManager().popBackStack("challengeModeScreen", 1);
            } else if (betRoomSelection) {
                getActivity().getSupportFragmentManager().popBackStack("betRoomScreen", 1);
            } else {
                getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", 1);
            }
        }
    }

    /**
     * Tells the game fragment not to restore its old state, then pops the top entry so that
     * fragment is shown again. Without a "game" fragment nothing happens.
     */
    public void replayGame() {
        if (getContext() != null && isAdded() && isResumed) {
            GameFragment game = (GameFragment) getActivity().getSupportFragmentManager().findFragmentByTag("game");
            if (game != null) {
                game.setSkipRestore(true);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Counts the non-null finisher ids; for example, getW1() and getW2() set gives 2.
     */
    private int countWinners(CoinDistribution gameResult) {
        int result = 0;
        if (gameResult != null) {
            if (gameResult.getW1() != null) {
                result = 1;
            }
            if (gameResult.getW2() != null) {
                result++;
            }
            if (gameResult.getW3() != null) {
                result++;
            }
            if (gameResult.getW4() != null) {
                result++;
            }
        }
        return result;
    }

    /**
     * Collects players whose getSTATUS() is 3, in key order; p2 and p4 give ["p2", "p4"]. An
     * absent set gives an empty list.
     */
    private List<String> collectRankedPlayers(PlayerSet playerSet) {
        List<String> rankedIds = new ArrayList<>();
        if (playerSet != null) {
            if (playerSet.getP1() != null && playerSet.getP1().getSTATUS() == 3) {
                rankedIds.add("p1");
            }
            if (playerSet.getP2() != null && playerSet.getP2().getSTATUS() == 3) {
                rankedIds.add("p2");
            }
            if (playerSet.getP3() != null && playerSet.getP3().getSTATUS() == 3) {
                rankedIds.add("p3");
            }
            if (playerSet.getP4() != null && playerSet.getP4().getSTATUS() == 3) {
                rankedIds.add("p4");
            }
        }
        return rankedIds;
    }

    /**
     * Chooses the player for the last slot. While fewer than playerCount - 1 players are ranked,
     * the highest present key that is neither a finisher nor ranked wins, because later checks
     * overwrite earlier ones. If none qualifies and finishers plus ranked players equal
     * playerCount, the last ranked player is used. When enough players are ranked, the last ranked
     * player is used directly. Example: four players, p2 finished and p3 ranked; p1 and p4
     * qualify, and p4 is returned.
     */
    private String pickLastPlayer(PlayerSet playerSet, CoinDistribution distribution, List<String> rankedIds, int playerCount) {
        String secondPlace = null;
        if (playerSet != null && distribution != null && rankedIds != null) {
            if (rankedIds.size() < playerCount - 1) {
                if (playerSet.getP1() != null && !isWinnerId("p1", distribution) && !rankedIds.contains("p1")) {
                    secondPlace = "p1";
                }
                if (playerSet.getP2() != null && !isWinnerId("p2", distribution) && !rankedIds.contains("p2")) {
                    secondPlace = "p2";
                }
                if (playerSet.getP3() != null && !isWinnerId("p3", distribution) && !rankedIds.contains("p3")) {
                    secondPlace = "p3";
                }
                if (playerSet.getP4() != null && !isWinnerId("p4", distribution) && !rankedIds.contains("p4")) {
                    secondPlace = "p4";
                }
                if (secondPlace == null && finishedPlayerCount + rankedIds.size() == playerCount && !rankedIds.isEmpty()) {
                    secondPlace = rankedIds.get(rankedIds.size() - 1);
                }
            } else if (!rankedIds.isEmpty()) {
                secondPlace = rankedIds.get(rankedIds.size() - 1);
            }
        }
        return secondPlace;
    }

    /**
     * True when the key matches any of the four finisher ids; null ids are skipped.
     */
    private boolean isWinnerId(String playerId, CoinDistribution gameResult) {
        return gameResult != null && (
                (gameResult.getW1() != null && gameResult.getW1().equals(playerId))
                        || (gameResult.getW2() != null && gameResult.getW2().equals(playerId))
                        || (gameResult.getW3() != null && gameResult.getW3().equals(playerId))
                        || (gameResult.getW4() != null && gameResult.getW4().equals(playerId)));
    }

    /**
     * Posted so the row has been laid out. The target is the centre of the coin counter, offset by
     * half the bubble so the bubble centres there: a counter at x 600 and width 200 with a bubble
     * of 60 gives 600 + 100 - 30 = 670.
     */
    private void positionCoinFlight(View rowView, int amount) {
        rowView.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && isAdded()) {
                    int[] rowLocation = new int[2];
                    int[] coinLocation = new int[2];
                    rowView.getLocationOnScreen(rowLocation);
                    coinGameOverView.getLocationInWindow(coinLocation);
                    int bubbleSize = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
                    coinLocation[0] = coinLocation[0] + (coinGameOverView.getWidth() / 2 - bubbleSize / 2);
                    coinLocation[1] += coinGameOverView.getHeight() / 2 - bubbleSize / 2;
                    flyCoins(rowLocation, coinLocation, amount);
                }
            }
        });
    }

    /**
     * Adds three coin images to the activity's animation parent after clearing leftovers. All
     * three fly the same 400 ms path, started 0, 100 and 200 ms apart. setFillAfter keeps them at
     * the end point until clearAnimations removes them at 1000 ms. At 400 ms, when the first coin
     * lands, the coin sound plays and the earned amount is shown.
     */
    public void flyCoins(final int[] start, final int[] end, final int amount) {
        int bubbleSize = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bubbleSize, bubbleSize);
        if (getActivity() != null) {
            final ImageView view = new ImageView(getContext());
            view.setLayoutParams(params);
            view.setImageResource(R.drawable.coin);
            view.setVisibility(View.INVISIBLE);
            final ImageView view2 = new ImageView(getContext());
            view2.setLayoutParams(params);
            view2.setImageResource(R.drawable.coin);
            view2.setVisibility(View.INVISIBLE);
            final ImageView view3 = new ImageView(getContext());
            view3.setLayoutParams(params);
            view3.setImageResource(R.drawable.coin);
            view3.setVisibility(View.INVISIBLE);
            ((MainActivity) getActivity()).clearAnimations();
            ((MainActivity) getActivity()).getAnimationParent().addView(view);
            ((MainActivity) getActivity()).getAnimationParent().addView(view2);
            ((MainActivity) getActivity()).getAnimationParent().addView(view3);
            ((MainActivity) getActivity()).getAnimationParent().post(new Runnable() {
                @Override
                public void run() {
                    // The flight is built inside a post, so the three images have been attached
                    // before their animations start.
                    if (isAdded() && getContext() != null) {
                        Log.e("###", start[0] + " to " + end[0] + ", " + start[1] + " to " + end[1]);
                        TranslateAnimation fly = new TranslateAnimation(start[0], end[0], start[1], end[1]);
                        fly.setDuration(400);
                        fly.setFillAfter(true);
                        final TranslateAnimation fly2 = new TranslateAnimation(start[0], end[0], start[1], end[1]);
                        fly2.setDuration(400);
                        fly2.setFillAfter(true);
                        final TranslateAnimation fly3 = new TranslateAnimation(start[0], end[0], start[1], end[1]);
                        fly3.setDuration(400);
                        fly3.setFillAfter(true);
                        view.startAnimation(fly);
                        view.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && isAdded()) {
                                    SoundManager.getInstance().playCoin(getContext());
                                    showEarnedCoins((long) amount);
                                }
                            }
                        }, 400);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && isAdded()) {
                                    view2.startAnimation(fly2);
                                    view2.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 100);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && isAdded()) {
                                    view3.startAnimation(fly3);
                                    view3.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 200);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && getActivity() != null && isAdded()) {
                                    ((MainActivity) getActivity()).clearAnimations();
                                }
                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    /**
     * Shows "+coins" with its animation, then hides it again after 1200 ms.
     */
    private void showEarnedCoins(long coins) {
        earnedCoinsText.setText("+" + coins);
        earnedCoinsText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.earned_coins_game_over));
        earnedCoinsText.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && isAdded() && earnedCoinsText != null) {
                    earnedCoinsText.setVisibility(View.GONE);
                }
            }
        }, 1200);
    }

    /**
     * Entry point for the host to refresh the balance counter; it is ignored when the fragment is
     * detached.
     */
    public void onCoinsChanged() {
        if (getContext() != null && isAdded()) {
            refreshCoinsDisplay();
        }
    }

    /**
     * Counts the winner's coin text from 0 to amount over 700 ms, after a 400 ms delay, truncating
     * each frame; amount 250 at animated value 0.5 shows "+125". The coin icon appears at 1100 ms,
     * when the count has finished.
     */
    private void animateCoinCount(final long amount) {
        winnerCoinView.setVisibility(View.INVISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(700);
        animator.setStartDelay(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (getActivity() != null) {
                    long total = 0L + (long) (amount * (Float) valueAnimator.getAnimatedValue());
                    winnerCoinsText.setText("+" + String.valueOf(total));
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (getContext() != null && winnerCoinsText != null) {
                    winnerCoinsText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    winnerCoinView.setVisibility(View.VISIBLE);
                    winnerCoinView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_coin_appear));
                }
            }
        }, 1100);
    }

    /**
     * Dismisses every dialog this screen owns before leaving. One failing dismiss stops the rest,
     * but the exception is only logged.
     */
    public void clearAllDialogs() {
        if (getContext() != null) {
            try {
                dismissReviewDialog();
                dismissRatingDialog();
                dismissJoinUsDialog();
                dismissTutorialPrompt();
                dismissEmojiPicker();
                dismissLeagueIntroDialog();
                dismissLeagueInfoDialog();
                dismissLevelUpDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a positive gain is shared, and the text includes the amount and an invite link.
     */
    private void shareWin() {
        if (getContext() != null && earnedCoins > 0) {
            String shareMessage = "I won! I won!!! \n";
            shareMessage += "I won and earned " + earnedCoins + " coins. Play #LudoSuperStar with me. Let see who wins this time. ;)";
            shareMessage += "\n" + "https://links.example/invite";
            LudoUtils.shareText(getActivity(), shareMessage, "GameOver");
        }
    }

    /**
     * Requires a resumed screen, network state 1 and stored room config. Outside gold rooms, the
     * room whose id equals the stake is looked up. With enough coins the player is marked ready,
     * the home fragment is told to restore the match setup, and the screen returns home. Otherwise
     * a toast shows the shortfall; entry 500 with a balance of 320 gives 180. Gold rooms go
     * through attemptRoomEntry.
     */
    private void startRematch(int playerCount, int bet) {
        try {
            if (getActivity() != null && getContext() != null && isAdded() && isResumed) {
                Account account = AppPreferences.getInstance().getUserStats();
                if (getActivity() != null && ((MainActivity) getActivity()).getNetworkState() == 1) {
                    if (AppPreferences.getInstance().getBetRooms() != null) {
                        // The four-player room table is used when playerCount is 4, and the other
                        // table for any other count.
                        List<com.jaldarix.ludo.data.Player> betRooms = LudoUtils.getScoreEntries(false, playerCount == 4 ? 1 : 0);
                        boolean isGoldRoom = playerKeyMap != null && playerKeyMap.getGo() == 1;
                        if (!isGoldRoom) {
                            if (betRooms != null) {
                                com.jaldarix.ludo.data.Player room = findItemById(betRooms, bet);
                                if (account != null && room != null && room.getE() <= account.getC()) {
                                    // Readiness is written before navigating away, while
                                    // playersRef is still set; markPlayerReady then detaches the
                                    // listeners.
                                    markPlayerReady();
                                    HomeFragment home = (HomeFragment) getActivity().getSupportFragmentManager().findFragmentByTag("home");
                                    if (home != null) {
                                        home.setPendingRestore(true, playerCount, bet, isGoldRoom);
                                        navigateHome();
                                    }
                                } else if (room != null) {
                                    long entry = room.getE();
                                    long needed = account != null ? entry - account.getC() : entry;
                                    ToastManager.getInstance().showMessage(getString(R.string.coinRequired, String.valueOf(needed)), false);
                                } else {
                                    ToastManager.getInstance().showMessage(getString(R.string.noCoins), false);
                                }
                            }
                        } else {
                            attemptRoomEntry();
                        }
                    }
                } else {
                    ToastManager.getInstance().showMessage(getString(R.string.noInternetMultiplayerMessage_new), false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search by id; returns null when no room matches.
     */
    private com.jaldarix.ludo.data.Player findItemById(List<com.jaldarix.ludo.data.Player> items, int id) {
        for (com.jaldarix.ludo.data.Player item : items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Clears earlier listeners first, so a second snapshot does not double them. It then listens
     * for children added under "PA" and for value changes on the four "GOC" slots. It needs
     * playerKeyMap with a non-null id.
     */
    private void listenToMatchState() {
        if (playerKeyMap != null && playerKeyMap.getId() != null) {
            removeListeners();
            DatabaseReference database = getGameDatabase(getGameInstanceId());
            if (database != null) {
                playersRef = database.child("G").child(playerKeyMap.getId()).child("PA");
                playersRef.addChildEventListener(playersChildListener);
                m1Ref = database.child("G").child(playerKeyMap.getId()).child("GOC").child("m1");
                m2Ref = database.child("G").child(playerKeyMap.getId()).child("GOC").child("m2");
                m3Ref = database.child("G").child(playerKeyMap.getId()).child("GOC").child("m3");
                m4Ref = database.child("G").child(playerKeyMap.getId()).child("GOC").child("m4");
                m1Ref.addValueEventListener(emojiDataListener);
                m2Ref.addValueEventListener(emojiDataListener);
                m3Ref.addValueEventListener(emojiDataListener);
                m4Ref.addValueEventListener(emojiDataListener);
            }
        }
    }

    /**
     * Requires playerKeyMap: a getS() above 0 gives its string, and anything else gives "1".
     */
    private String getGameInstanceId() {
        return playerKeyMap.getS() > 0L ? String.valueOf(playerKeyMap.getS()) : "1";
    }

    /**
     * Same mapping as connectGameDatabase, but it returns the reference. It returns null only when
     * the id maps to the default database and the activity is gone.
     */
    private DatabaseReference getGameDatabase(String instanceId) {
        if (instanceId != null && !instanceId.isEmpty() && !instanceId.equals("1")) {
            if (instanceId.equals("3")) {
                DatabaseReference realtimeSession = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_1)).getReference();
                realtimeSession.getDatabase().goOnline();
                return realtimeSession;
            }
            if (instanceId.equals("4")) {
                DatabaseReference realtimeSession = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_2)).getReference();
                realtimeSession.getDatabase().goOnline();
                return realtimeSession;
            }
            if (instanceId.equals("7")) {
                DatabaseReference realtimeSession = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_7)).getReference();
                realtimeSession.getDatabase().goOnline();
                return realtimeSession;
            }
            DatabaseReference devDb = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.game_db_instance, instanceId)).getReference();
            devDb.getDatabase().goOnline();
            return devDb;
        }
        if (getActivity() != null) {
            return ((MainActivity) getActivity()).getDatabase();
        }
        return null;
    }

    /**
     * Detaches and clears each reference, so calling it again is harmless.
     */
    private void removeListeners() {
        if (playersRef != null) {
            playersRef.removeEventListener(playersChildListener);
            playersRef = null;
        }
        if (m1Ref != null) {
            m1Ref.removeEventListener(emojiDataListener);
            m1Ref = null;
        }
        if (m2Ref != null) {
            m2Ref.removeEventListener(emojiDataListener);
            m2Ref = null;
        }
        if (m3Ref != null) {
            m3Ref.removeEventListener(emojiDataListener);
            m3Ref = null;
        }
        if (m4Ref != null) {
            m4Ref.removeEventListener(emojiDataListener);
            m4Ref = null;
        }
    }

    /**
     * Writes 1 under "PA/<local key>" so other clients see this player as ready, then stops
     * listening. Without playersRef, which means no listeners were attached, nothing is written.
     */
    private void markPlayerReady() {
        if (playersRef != null && playerKeyMap != null && playerKeyMap.getW() != null && !playerKeyMap.getW().isEmpty()) {
            playersRef.getRef().child(playerKeyMap.getW()).setValue(Integer.valueOf(1));
            removeListeners();
        }
    }

    /**
     * Plays the swoosh and shows the player's emoji view for 3000 ms. The hide timer is posted
     * even when the player holds no slot, and its runnable checks for null.
     */
    private void showIncomingEmoji(String playerId) {
        try {
            if (getActivity() != null) {
                switch (playerId) {
                    case "p1":
                        if (p1EmojiView != null) {
                            if (getContext() != null) {
                                SoundManager.getInstance().playSwoosh(getContext());
                            }
                            p1EmojiView.setVisibility(View.VISIBLE);
                        }
                        p1Handler = new Handler();
                        p1Handler.postDelayed(hideP1EmojiRunnable, 3000);
                        break;
                    case "p2":
                        if (p2EmojiView != null) {
                            if (getContext() != null) {
                                SoundManager.getInstance().playSwoosh(getContext());
                            }
                            p2EmojiView.setVisibility(View.VISIBLE);
                        }
                        p2Handler = new Handler();
                        p2Handler.postDelayed(hideP2EmojiRunnable, 3000);
                        break;
                    case "p3":
                        if (p3EmojiView != null) {
                            if (getContext() != null) {
                                SoundManager.getInstance().playSwoosh(getContext());
                            }
                            p3EmojiView.setVisibility(View.VISIBLE);
                        }
                        p3Handler = new Handler();
                        p3Handler.postDelayed(hideP3EmojiRunnable, 3000);
                        break;
                    case "p4":
                        if (p4EmojiView != null) {
                            if (getContext() != null) {
                                SoundManager.getInstance().playSwoosh(getContext());
                            }
                            p4EmojiView.setVisibility(View.VISIBLE);
                        }
                        p4Handler = new Handler();
                        p4Handler.postDelayed(hideP4EmojiRunnable, 3000);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            removeListeners();
            cancelEmojiTimers();
            if (playerKeyMap != null && !"1".equals(getGameInstanceId())) {
                DatabaseReference db = getGameDatabase(getGameInstanceId());
                if (db != null) {
                    db.getDatabase().goOffline();
                }
            }
            if (getActivity() != null) {
                ((MainActivity) getActivity()).getDatabase().getDatabase().goOnline();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelEmojiTimers() {
        if (p1Handler != null) {
            p1Handler.removeCallbacks(null);
        }
        if (p2Handler != null) {
            p2Handler.removeCallbacks(null);
        }
        if (p3Handler != null) {
            p3Handler.removeCallbacks(null);
        }
        if (p4Handler != null) {
            p4Handler.removeCallbacks(null);
        }
    }

    /**
     * Records which player holds the second runner-up slot and points that player's emoji view at
     * the slot's play-again text. Keys outside "p1" to "p4" only set the key, and a null key
     * throws in the switch.
     */
    private void bindSecondRunnerUpEmoji(String playerId) {
        secondRunnerUpKey = playerId;
        switch (playerId) {
            case "p1":
                p1EmojiView = secondRunnerUpPlayAgainText;
                break;
            case "p2":
                p2EmojiView = secondRunnerUpPlayAgainText;
                break;
            case "p3":
                p3EmojiView = secondRunnerUpPlayAgainText;
                break;
            case "p4":
                p4EmojiView = secondRunnerUpPlayAgainText;
                break;
            default:
                break;
        }
    }

    /**
     * Same as bindSecondRunnerUpEmoji, for the right slot, which holds the secondPlace player.
     */
    private void bindRightRunnerUpEmoji(String playerId) {
        rightRunnerUpKey = playerId;
        switch (playerId) {
            case "p1":
                p1EmojiView = rightRunnerUpPlayAgainText;
                break;
            case "p2":
                p2EmojiView = rightRunnerUpPlayAgainText;
                break;
            case "p3":
                p3EmojiView = rightRunnerUpPlayAgainText;
                break;
            case "p4":
                p4EmojiView = rightRunnerUpPlayAgainText;
                break;
            default:
                break;
        }
    }

    /**
     * Same rule for the first runner-up slot, which in two-player results is the p2RunnerUp slot.
     */
    private void bindFirstRunnerUpEmoji(String playerId) {
        firstRunnerUpKey = playerId;
        switch (playerId) {
            case "p1":
                p1EmojiView = firstRunnerUpPlayAgainText;
                break;
            case "p2":
                p2EmojiView = firstRunnerUpPlayAgainText;
                break;
            case "p3":
                p3EmojiView = firstRunnerUpPlayAgainText;
                break;
            case "p4":
                p4EmojiView = firstRunnerUpPlayAgainText;
                break;
            default:
                break;
        }
    }

    /**
     * Same rule for the winner slot; winnerKey also routes taps on the winner avatar.
     */
    private void bindWinnerEmoji(String playerId) {
        winnerKey = playerId;
        switch (playerId) {
            case "p1":
                p1EmojiView = winnerPlayAgainText;
                break;
            case "p2":
                p2EmojiView = winnerPlayAgainText;
                break;
            case "p3":
                p3EmojiView = winnerPlayAgainText;
                break;
            case "p4":
                p4EmojiView = winnerPlayAgainText;
                break;
            default:
                break;
        }
    }

    /**
     * Public so the host can show the sale banner and timer; checkSaleBanner calls it when a sale
     * is available.
     */
    public void showFreeCoinsStub() {
        if (saleBannerView != null) {
            saleBannerView.setVisibility(View.VISIBLE);
            saleTimerView.setVisibility(View.VISIBLE);
        }
    }

    private void setSaleTimerText(String time) {
        if (saleTimerView != null) {
            saleTimerView.setText(time);
        }
    }

    public void hideSaleBanner() {
        if (saleBannerView != null) {
            saleBannerView.setVisibility(View.GONE);
            saleTimerView.setVisibility(View.GONE);
        }
    }

    private void checkSaleBanner() {
        if (getActivity() != null && ((MainActivity) getActivity()).isSaleAvailable()) {
            showFreeCoinsStub();
        }
    }

    private void openSaleOffer() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).openSale();
            AnalyticsLogger.logStartCheckout2();
        }
    }

    /**
     * Gold room entry passes several gates in order: room config ready, network available, auth
     * state 4 or 5 (other states do nothing), level at least the unlock level (else dialog state
     * 4), and a known countdown offset (else fetch it first). Then the countdown must be ending
     * (else state 3), entries must remain (else state 2), and the coins must cover the fee.
     */
    private void attemptRoomEntry() {
        if (getActivity() != null) {
            if (AppPreferences.getInstance().isGoldRoomReady()) {
                if (getActivity() != null && ((MainActivity) getActivity()).getNetworkState() == 1) {
                    int authState = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());
                    if (authState == 5 || authState == 4) {
                        GoldCountdown.getInstance().computeCountdownText(getContext());
                        Account account = AppPreferences.getInstance().getUserStats();
                        if (account != null && account.getL() >= AppPreferences.getInstance().getGoldUnlockLevel()) {
                            if (GoldCountdown.getInstance().getOffsetMillis() != null) {
                                if (GoldCountdown.getInstance().isEnding()) {
                                    if (AppPreferences.getInstance().getGoldRoomEntries() > 0) {
                                        if (LudoUtils.getGoldRoomEntryFee() <= account.getC()) {
                                            joinGoldRoom();
                                        } else {
                                            ToastManager.getInstance().showMessage(getString(R.string.noCoins), false);
                                        }
                                    } else {
                                        showGoldRoomDialog(2);
                                    }
                                } else {
                                    showGoldRoomDialog(3);
                                }
                            } else {
                                fetchGoldRoomSchedule();
                            }
                        } else {
                            showGoldRoomDialog(4);
                        }
                    }
                } else {
                    ToastManager.getInstance().showMessage(getString(R.string.noInternetMultiplayerMessage_new), false);
                }
            } else {
                ToastManager.getInstance().showMessage(getString(R.string.prepGoldRoom), false);
            }
        }
    }

    /**
     * Shows a progress dialog while the countdown syncs. On success it retries attemptRoomEntry.
     * Either way the listener removes itself, so later syncs do not call back into this screen.
     */
    private void fetchGoldRoomSchedule() {
        if (getActivity() != null) {
            if (getContext() != null) {
                ((MainActivity) getActivity()).showProgressDialog(getString(R.string.pleaseWait), false);
            }
            GoldCountdown.getInstance().setListener(new GoldCountdown.CountdownListener() {
                @Override
                public void onSynced() {
                    if (getActivity() != null && getContext() != null) {
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    }
                    if (getContext() != null) {
                        GoldCountdown.getInstance().computeCountdownText(getContext());
                        attemptRoomEntry();
                    }
                    GoldCountdown.getInstance().clearListener();
                }

                @Override
                public void onFailed() {
                    if (getActivity() != null && getContext() != null) {
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    }
                    GoldCountdown.getInstance().clearListener();
                }
            });
            GoldCountdown.getInstance().syncWithServer(getContext());
        }
    }

    /**
     * The state picks the message and the button text through LudoUtils. Only state 1 makes yes
     * try to join, so with the states passed here (2, 3 and 4) yes just closes the dialog.
     */
    private void showGoldRoomDialog(int state) {
        try {
            dismissGoldRoomDialog();
            goldRoomDialog = new ExitDialog(getContext(), 1);
            goldRoomDialog.setTitle(getString(R.string.goldRoom));
            goldRoomDialog.setMessage(LudoUtils.getGoldRoomMessage(getContext(), state));
            goldRoomDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
            goldRoomDialog.setYesText(LudoUtils.getGoldRoomButtonText(getContext(), state));
            goldRoomDialog.setNoHidden(true);
            goldRoomDialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    try {
                        dismissGoldRoomDialog();
                        if (state == 1) {
                            Account account = AppPreferences.getInstance().getUserStats();
                            if (account != null && LudoUtils.getGoldRoomEntryFee() <= account.getC()) {
                                joinGoldRoom();
                            } else {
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

                public void onCloseClicked() {
                    dismissGoldRoomDialog();
                }
            });
            goldRoomDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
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

    /**
     * Follows the non-gold rematch path, using betAmount as the room id and passing the gold flag
     * to the home fragment's pending restore.
     */
    private void joinGoldRoom() {
        if (getActivity() != null) {
            Account account = AppPreferences.getInstance().getUserStats();
            List<com.jaldarix.ludo.data.Player> betRooms = LudoUtils.getScoreEntries(false, playerCount == 4 ? 1 : 0);
            boolean isGoldRoom = playerKeyMap != null && playerKeyMap.getGo() == 1;
            if (betRooms != null) {
                com.jaldarix.ludo.data.Player room = findItemById(betRooms, betAmount);
                if (account != null && room != null && room.getE() <= account.getC()) {
                    markPlayerReady();
                    HomeFragment home = (HomeFragment) getActivity().getSupportFragmentManager().findFragmentByTag("home");
                    if (home != null) {
                        home.setPendingRestore(true, playerCount, betAmount, isGoldRoom);
                        navigateHome();
                    }
                } else if (room != null) {
                    long entry = room.getE();
                    long needed = account != null ? entry - account.getC() : entry;
                    ToastManager.getInstance().showMessage(getString(R.string.coinRequired, String.valueOf(needed)), false);
                } else {
                    ToastManager.getInstance().showMessage(getString(R.string.noCoins), false);
                }
            }
        }
    }

    private void dismissGoldRoomDialog() {
        try {
            if (goldRoomDialog != null) {
                if (goldRoomDialog.isShowing()) {
                    goldRoomDialog.dismiss();
                }
                goldRoomDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For another player, returns {avatar, name, getC# or getCu#, getP# from matchResult}. For the
     * getW() key with matchType 0, it returns the three-element local profile. It returns null
     * without playerKeyMap, or without matchInfo in other match types. showPlayerMenu uses the
     * fourth entry as the rank passed on friend requests.
     */
    public String[] getPlayerProfileInfo(String playerId) {
        if (playerKeyMap != null) {
            switch (playerId) {
                case "p2":
                    if (matchType == 0) {
                        if (playerKeyMap.getW().equals("p2")) {
                            return getLocalPlayerInfo();
                        }
                        return new String[]{playerKeyMap.getAv2(), playerKeyMap.getN2(), playerKeyMap.getC2(),
                                String.valueOf(matchResult != null ? matchResult.getP2() : null)};
                    }
                    if (matchInfo != null) {
                        return new String[]{matchInfo.getAv2(), matchInfo.getN2(), matchInfo.getCu2(), matchResult.getP2()};
                    }
                    return null;
                case "p3":
                    if (matchType == 0) {
                        if (playerKeyMap.getW().equals("p3")) {
                            return getLocalPlayerInfo();
                        }
                        return new String[]{playerKeyMap.getAv3(), playerKeyMap.getN3(), playerKeyMap.getC3(),
                                String.valueOf(matchResult != null ? matchResult.getP3() : null)};
                    }
                    if (matchInfo != null) {
                        return new String[]{matchInfo.getAv3(), matchInfo.getN3(), matchInfo.getCu3(), matchResult.getP3()};
                    }
                    return null;
                case "p4":
                    if (matchType == 0) {
                        if (playerKeyMap.getW().equals("p4")) {
                            return getLocalPlayerInfo();
                        }
                        return new String[]{playerKeyMap.getAv4(), playerKeyMap.getN4(), playerKeyMap.getC4(),
                                String.valueOf(matchResult != null ? matchResult.getP4() : null)};
                    }
                    if (matchInfo != null) {
                        return new String[]{matchInfo.getAv4(), matchInfo.getN4(), matchInfo.getCu4(), matchResult.getP4()};
                    }
                    return null;
                default:
                    if (matchType == 0) {
                        if (playerKeyMap.getW().equals("p1")) {
                            return getLocalPlayerInfo();
                        }
                        return new String[]{playerKeyMap.getAv1(), playerKeyMap.getN1(), playerKeyMap.getC1(),
                                String.valueOf(matchResult != null ? matchResult.getP1() : null)};
                    }
                    if (matchInfo != null) {
                        return new String[]{matchInfo.getAv1(), matchInfo.getN1(), matchInfo.getCu1(), matchResult.getP1()};
                    }
                    return null;
            }
        }
        return null;
    }

    /**
     * Maps a player key to its uid from the snapshot; unknown keys map to p1.
     */
    public String getPlayerUid(String playerId) {
        switch (playerId) {
            case "p2":
                return p2Key;
            case "p3":
                return p3Key;
            case "p4":
                return p4Key;
            default:
                return p1Key;
        }
    }

    /**
     * Without a stored profile, the defaults are an empty name, the "default_avatar" avatar and a
     * null third entry.
     */
    private String[] getLocalPlayerInfo() {
        String name = "";
        String avatar = "default_avatar";
        String country;
        PlayerProfile profile = AppPreferences.getInstance().getUserData();
        if (profile != null) {
            name = profile.getN();
            avatar = profile.getA();
            country = profile.getC();
        } else {
            country = null;
        }
        return new String[]{avatar, name, country};
    }

    /**
     * For another player, builds an Account from matchResult's per-slot getters; for the local
     * getW() key, returns the stored stats. It returns null before the snapshot loads.
     */
    public Account getPlayerAccount(String playerId) {
        if (matchResult != null) {
            if (playerKeyMap != null && !playerKeyMap.getW().equals(playerId)) {
                Account account = new Account();
                switch (playerId) {
                    case "p2":
                        account.setM(matchResult.getM2());
                        account.setCM(matchResult.getCM2());
                        account.setL(matchResult.getL2());
                        account.setV(matchResult.getV2());
                        account.setE(matchResult.getE2());
                        account.setG(matchResult.isG2());
                        account.setCr(matchResult.getCr2());
                        account.setC(matchResult.getC2());
                        return account;
                    case "p3":
                        account.setM(matchResult.getM3());
                        account.setCM(matchResult.getCM3());
                        account.setL(matchResult.getL3());
                        account.setV(matchResult.getV3());
                        account.setE(matchResult.getE3());
                        account.setG(matchResult.isG3());
                        account.setCr(matchResult.getCr3());
                        account.setC(matchResult.getC3());
                        return account;
                    case "p4":
                        account.setM(matchResult.getM4());
                        account.setCM(matchResult.getCM4());
                        account.setL(matchResult.getL4());
                        account.setV(matchResult.getV4());
                        account.setE(matchResult.getE4());
                        account.setG(matchResult.isG4());
                        account.setCr(matchResult.getCr4());
                        account.setC(matchResult.getC4());
                        return account;
                    default:
                        account.setM(matchResult.getM1());
                        account.setCM(matchResult.getCM1());
                        account.setL(matchResult.getL1());
                        account.setV(matchResult.getV1());
                        account.setE(matchResult.getE1());
                        account.setG(matchResult.isG1());
                        account.setCr(matchResult.getCr1());
                        account.setC(matchResult.getC1());
                        return account;
                }
            }
            if (playerKeyMap != null && playerKeyMap.getW().equals(playerId)) {
                return AppPreferences.getInstance().getUserStats();
            }
            return null;
        }
        return null;
    }

    /**
     * Opens the stats dialog only when both the account and the profile info exist. The chat
     * action flag is 1 only for another player outside getG() == 1 games. The rank falls back to 0
     * when info has no fourth entry.
     */
    private void showPlayerMenu(String playerId) {
        if (playerKeyMap != null && playerId != null && !playerId.isEmpty()) {
            Account account = getPlayerAccount(playerId);
            String[] info = getPlayerProfileInfo(playerId);
            String uid = getPlayerUid(playerId);
            if (account != null && info != null) {
                boolean muted = isPlayerMuted(playerId);
                boolean isFriend = FriendManager.getInstance().isFriend(uid);
                boolean requestPending = FriendManager.getInstance().isRequestPending(uid);
                boolean privateRoom = playerKeyMap.getG() == 1;
                String rank = String.valueOf(info.length > 3 ? (Object) info[3] : (Object) Integer.valueOf(0));
                if (getActivity() != null && getContext() != null && isAdded() && isResumed) {
                    ((MainActivity) getActivity()).getSoundController().showPlayerStats(info[0], info[1],
                            info[2] != null && !info[2].isEmpty() ? info[2] : null, account, false,
                            !privateRoom && !playerId.equals(playerKeyMap.getW()) ? 1 : 0, muted, isFriend, requestPending,
                            !playerId.equals(playerKeyMap.getW()), new PlayerStatsDialog.StatsActionListener() {
                                @Override
                                public void onChatClick(int action) {
                                    if (getActivity() != null && getContext() != null) {
                                        if (action == 0) {
                                            // Action 0 opens the report dialog; any other action
                                            // records an unmute for that uid.
                                            showReportDialog(playerId);
                                        } else {
                                            setPlayerMuted(getPlayerUid(playerId), false);
                                        }
                                        PlayerStatsDialog dialog = ((MainActivity) getActivity()).getSoundController();
                                        if (dialog != null) {
                                            dialog.dismissStatsDialog();
                                        }
                                    }
                                }

                                @Override
                                public void onBuddyClick(int action) {
                                    if (getActivity() != null && getContext() != null) {
                                        // Action 0 unfriends; any other
                                        // action goes through addFacebookFriend with the rank.
                                        if (action == 0) {
                                            String userId = ((MainActivity) getActivity()).getUid();
                                            if (userId != null) {
                                                FriendManager.getInstance().confirmUnfriend(getContext(), uid, userId, (ActionCallback) null);
                                            }
                                        } else {
                                            addFacebookFriend(getContext(), info[0], info[1],
                                                    info[2] != null && !info[2].isEmpty() ? info[2] : null, uid, rank);
                                        }
                                        PlayerStatsDialog dialog = ((MainActivity) getActivity()).getSoundController();
                                        if (dialog != null) {
                                            dialog.dismissStatsDialog();
                                        }
                                    }
                                }

                                @Override
                                public void onProfileClick() {
                                }
                            });
                }
            }
        }
    }

    /**
     * Reads the comma-separated blacklist. For example, a list "a,b" with reportedUsers {b: false}
     * gives false for b. A null or empty uid counts as not muted.
     */
    private boolean isPlayerMuted(String playerId) {
        String uid = getPlayerUid(playerId);
        if (uid != null && !uid.isEmpty()) {
            List<String> mutedIds = new ArrayList<>();
            String mutedUsers = AppPreferences.getInstance().getBlackListed();
            if (mutedUsers != null && !mutedUsers.isEmpty()) {
                mutedIds.addAll(Arrays.asList(mutedUsers.split(",")));
            }
            boolean contains = mutedIds.contains(uid);
            // A pending change in reportedUsers overrides the stored mute list.
            for (String key : reportedUsers.keySet()) {
                if (uid.equals(key)) {
                    return reportedUsers.get(key);
                }
            }
            return contains;
        }
        return false;
    }

    /**
     * Stores the whole pending map as JSON after each change, so a later screen can seed it again.
     */
    private void setPlayerMuted(String uid, boolean muted) {
        reportedUsers.put(uid, muted);
        AppPreferences.getInstance().setMuteTobeChanged(new Gson().toJson(reportedUsers));
    }

    /**
     * Yes records the player as muted through markPlayerReported; no and close only dismiss.
     */
    private void showReportDialog(String playerId) {
        try {
            if (getContext() != null && isResumed) {
                dismissReportDialog();
                reportDialog = new ExitDialog(getContext(), 1);
                reportDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        if (getContext() != null) {
                            markPlayerReported(playerId);
                            dismissReportDialog();
                        }
                    }

                    @Override
                    public void onNo() {
                        if (getContext() != null) {
                            dismissReportDialog();
                        }
                    }

                    public void onCloseClicked() {
                        if (getContext() != null) {
                            dismissReportDialog();
                        }
                    }
                });
                reportDialog.setCloseVisible(true);
                reportDialog.setTitle(getString(R.string.reportUserTitle));
                reportDialog.setMessage(getString(R.string.report_user_msg));
                reportDialog.setYesText(getString(R.string.report));
                reportDialog.setNoHidden(true);
                reportDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        try {
                            dismissReportDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                reportDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissReportDialog() {
        if (reportDialog != null) {
            if (reportDialog.isShowing()) {
                reportDialog.dismiss();
            }
            reportDialog = null;
        }
    }

    private void markPlayerReported(String playerId) {
        setPlayerMuted(getPlayerUid(playerId), true);
    }

    /**
     * Requires auth state 5 and otherwise shows a not-logged-in toast. The request is sent only
     * when FriendManager derives a non-empty id from the rank and uid.
     */
    public void addFacebookFriend(Context context, String avatar, String name, String country, String uid, String rank) {
        if (getContext() != null && getActivity() != null) {
            if (AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser()) != 5) {
                ToastManager.getInstance().showMessage(context.getString(R.string.me_not_logged_in_fb), false);
                return;
            }
            String userId = ((MainActivity) getActivity()).getUid();
            String requestId = FriendManager.getInstance().getValidFriendId(getContext(), rank, uid, userId);
            if (requestId != null && !requestId.isEmpty()) {
                FriendManager.getInstance().sendFriendRequest(getContext(), name, country, avatar, requestId, userId);
            }
        }
    }

    /**
     * The picker sends under the local key getW(). With no key nothing is sent, and the picker
     * closes either way.
     */
    private void showEmojiPicker() {
        if (getContext() != null) {
            dismissEmojiPicker();
            chatMenuDialog = new ChatMenuDialog(getContext(), sendEmojiBgView);
            chatMenuDialog.setListener(new ChatMenuDialog.ChatMenuListener() {
                @Override
                public void onItemSelected(String message) {
                    String localKey;
                    if (playerKeyMap != null) {
                        localKey = playerKeyMap.getW();
                    } else {
                        localKey = null;
                    }
                    if (localKey != null && !localKey.isEmpty()) {
                        sendEmoji(localKey, message);
                    }
                    dismissEmojiPicker();
                }
            });
            chatMenuDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dismissEmojiPicker();
                }
            });
            chatMenuDialog.show();
        }
    }

    private void dismissEmojiPicker() {
        if (chatMenuDialog != null) {
            if (chatMenuDialog.isShowing()) {
                chatMenuDialog.dismiss();
            }
            chatMenuDialog = null;
        }
    }

    private void dismissLevelUpDialog() {
        if (levelUpDialog != null) {
            if (levelUpDialog.isShowing()) {
                levelUpDialog.dismiss();
            }
            levelUpDialog = null;
        }
    }

    private void dismissLeagueInfoDialog() {
        if (leagueInfoDialog != null) {
            if (leagueInfoDialog.isVisible()) {
                leagueInfoDialog.dismiss();
            }
            leagueInfoDialog = null;
        }
    }

    private void dismissLeagueIntroDialog() {
        if (leagueIntroDialog != null) {
            if (leagueIntroDialog.isShowing()) {
                leagueIntroDialog.dismiss();
            }
            leagueIntroDialog = null;
        }
    }

    /**
     * Ignores a value equal to the last one on that slot, so a listener reattaching and replaying
     * the current value shows nothing new. Only the text before "~" is shown; "hi~" displays "hi".
     */
    private void onPlayerEmojiChanged(String message, String slot) {
        try {
            if (getActivity() != null && !message.equals(getLastEmoji(getPlayerKeyForMessageSlot(slot)))) {
                storeEmoji(message, slot);
                switch (slot) {
                    case "m1":
                        showP1Callout(message.split("~")[0]);
                        break;
                    case "m2":
                        showP2Callout(message.split("~")[0]);
                        break;
                    case "m3":
                        showP3Callout(message.split("~")[0]);
                        break;
                    case "m4":
                        showP4Callout(message.split("~")[0]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the avatar of the slot holding p1. In two-player results (getP() == 2) the first
     * runner-up key lives on the p2RunnerUp avatar. There is no callout when p1 holds no slot, and
     * p2 to p4 below follow the same rules.
     */
    private void showP1Callout(String message) {
        ImageView anchor;
        if (winnerKey != null && winnerKey.equals("p1")) {
            anchor = winnerDp;
        } else if (firstRunnerUpKey != null && firstRunnerUpKey.equals("p1")) {
            if (playerKeyMap != null && playerKeyMap.getP() != 2) {
                anchor = firstRunnerUpDp;
            } else {
                anchor = p2RunnerUpDp;
            }
        } else if (secondRunnerUpKey != null && secondRunnerUpKey.equals("p1")) {
            anchor = secondRunnerUpDp;
        } else if (rightRunnerUpKey != null && rightRunnerUpKey.equals("p1")) {
            anchor = rightRunnerUpDp;
        } else {
            anchor = null;
        }
        if (anchor != null) {
            showP1CalloutDialog(anchor, message);
        }
    }

    private void showP2Callout(String message) {
        ImageView anchor;
        if (winnerKey != null && winnerKey.equals("p2")) {
            anchor = winnerDp;
        } else if (firstRunnerUpKey != null && firstRunnerUpKey.equals("p2")) {
            if (playerKeyMap != null && playerKeyMap.getP() != 2) {
                anchor = firstRunnerUpDp;
            } else {
                anchor = p2RunnerUpDp;
            }
        } else if (secondRunnerUpKey != null && secondRunnerUpKey.equals("p2")) {
            anchor = secondRunnerUpDp;
        } else if (rightRunnerUpKey != null && rightRunnerUpKey.equals("p2")) {
            anchor = rightRunnerUpDp;
        } else {
            anchor = null;
        }
        if (anchor != null) {
            showP2CalloutDialog(anchor, message);
        }
    }

    private void showP3Callout(String message) {
        ImageView anchor;
        if (winnerKey != null && winnerKey.equals("p3")) {
            anchor = winnerDp;
        } else if (firstRunnerUpKey != null && firstRunnerUpKey.equals("p3")) {
            if (playerKeyMap != null && playerKeyMap.getP() != 2) {
                anchor = firstRunnerUpDp;
            } else {
                anchor = p2RunnerUpDp;
            }
        } else if (secondRunnerUpKey != null && secondRunnerUpKey.equals("p3")) {
            anchor = secondRunnerUpDp;
        } else if (rightRunnerUpKey != null && rightRunnerUpKey.equals("p3")) {
            anchor = rightRunnerUpDp;
        } else {
            anchor = null;
        }
        if (anchor != null) {
            showP3CalloutDialog(anchor, message);
        }
    }

    private void showP4Callout(String message) {
        ImageView anchor;
        if (winnerKey != null && winnerKey.equals("p4")) {
            anchor = winnerDp;
        } else if (firstRunnerUpKey != null && firstRunnerUpKey.equals("p4")) {
            if (playerKeyMap != null && playerKeyMap.getP() != 2) {
                anchor = firstRunnerUpDp;
            } else {
                anchor = p2RunnerUpDp;
            }
        } else if (secondRunnerUpKey != null && secondRunnerUpKey.equals("p4")) {
            anchor = secondRunnerUpDp;
        } else if (rightRunnerUpKey != null && rightRunnerUpKey.equals("p4")) {
            anchor = rightRunnerUpDp;
        } else {
            anchor = null;
        }
        if (anchor != null) {
            showP4CalloutDialog(anchor, message);
        }
    }

    /**
     * Replaces any open callout for p1, shows the text anchored to the avatar, and hides it after
     * 3000 ms.
     */
    private void showP1CalloutDialog(View view, String message) {
        try {
            dismissP1Callout();
            p1CalloutDialog = new ChatCalloutDialog(getContext(), view, false);
            p1CalloutDialog.setMessageText(message);
            p1CalloutDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    try {
                        p1CalloutDialog.clearContext();
                        p1CalloutDialog = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            p1CalloutDialog.show();
            if (getContext() != null) {
                SoundManager.getInstance().playSwoosh(getContext());
            }
            p1CalloutHandler = new Handler();
            p1CalloutHandler.postDelayed(hideP1CalloutRunnable, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the p1 version, except that cancelling the callout leaves the field to be cleared by
     * dismissP2Callout.
     */
    private void showP2CalloutDialog(View view, String message) {
        try {
            dismissP2Callout();
            p2CalloutDialog = new ChatCalloutDialog(getContext(), view, false);
            p2CalloutDialog.setMessageText(message);
            p2CalloutDialog.show();
            if (getContext() != null) {
                SoundManager.getInstance().playSwoosh(getContext());
            }
            p2CalloutHandler = new Handler();
            p2CalloutHandler.postDelayed(hideP2CalloutRunnable, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showP3CalloutDialog(View view, String message) {
        try {
            dismissP3Callout();
            p3CalloutDialog = new ChatCalloutDialog(getContext(), view, false);
            p3CalloutDialog.setMessageText(message);
            p3CalloutDialog.show();
            if (getContext() != null) {
                SoundManager.getInstance().playSwoosh(getContext());
            }
            p3CalloutHandler = new Handler();
            p3CalloutHandler.postDelayed(hideP3CalloutRunnable, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showP4CalloutDialog(View view, String message) {
        try {
            dismissP4Callout();
            p4CalloutDialog = new ChatCalloutDialog(getContext(), view, false);
            p4CalloutDialog.setMessageText(message);
            p4CalloutDialog.show();
            if (getContext() != null) {
                SoundManager.getInstance().playSwoosh(getContext());
            }
            p4CalloutHandler = new Handler();
            p4CalloutHandler.postDelayed(hideP4CalloutRunnable, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also removes the pending hide step, so an old timer cannot close a newer callout.
     */
    private void dismissP1Callout() {
        try {
            if (p1CalloutDialog != null) {
                if (p1CalloutDialog.isShowing()) {
                    p1CalloutDialog.dismiss();
                }
                p1CalloutDialog = null;
            }
            if (p1CalloutHandler != null) {
                p1CalloutHandler.removeCallbacks(hideP1CalloutRunnable);
                p1CalloutHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissP2Callout() {
        try {
            if (p2CalloutDialog != null) {
                if (p2CalloutDialog.isShowing()) {
                    p2CalloutDialog.dismiss();
                }
                p2CalloutDialog = null;
            }
            if (p2CalloutHandler != null) {
                p2CalloutHandler.removeCallbacks(hideP2CalloutRunnable);
                p2CalloutHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissP3Callout() {
        try {
            if (p3CalloutDialog != null) {
                if (p3CalloutDialog.isShowing()) {
                    p3CalloutDialog.dismiss();
                }
                p3CalloutDialog = null;
            }
            if (p3CalloutHandler != null) {
                p3CalloutHandler.removeCallbacks(hideP3CalloutRunnable);
                p3CalloutHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissP4Callout() {
        try {
            if (p4CalloutDialog != null) {
                if (p4CalloutDialog.isShowing()) {
                    p4CalloutDialog.dismiss();
                }
                p4CalloutDialog = null;
            }
            if (p4CalloutHandler != null) {
                p4CalloutHandler.removeCallbacks(hideP4CalloutRunnable);
                p4CalloutHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to "GOC/m<n>" for the sender's key, using m1 for any unknown key. This client's own
     * listener then shows the callout over its own avatar.
     */
    private void sendEmoji(String playerId, String message) {
        if (playerKeyMap != null) {
            DatabaseReference db = getGameDatabase(getGameInstanceId());
            String value = markRepeatedEmoji(message);
            String slot;
            switch (playerId) {
                case "p4":
                    slot = "m4";
                    break;
                case "p2":
                    slot = "m2";
                    break;
                case "p3":
                    slot = "m3";
                    break;
                default:
                    slot = "m1";
                    break;
            }
            if (db != null) {
                db.child("G").child(playerKeyMap.getId()).child("GOC").child(slot).setValue(value);
            }
        }
    }

    /**
     * Remembers the raw value, including any "~", so the duplicate check and the repeat marking
     * see exactly what was stored.
     */
    private void storeEmoji(String message, String slot) {
        switch (slot) {
            case "m1":
                p1Message = message;
                break;
            case "m2":
                p2Message = message;
                break;
            case "m3":
                p3Message = message;
                break;
            case "m4":
                p4Message = message;
                break;
            default:
                break;
        }
    }

    private String getLastEmoji(String playerId) {
        switch (playerId) {
            case "p1":
                return p1Message;
            case "p2":
                return p2Message;
            case "p3":
                return p3Message;
            case "p4":
                return p4Message;
            default:
                return null;
        }
    }

    // Repeating the last message gets a "~" suffix so the stored value changes and listeners fire again.
    private String markRepeatedEmoji(String message) {
        // For example, if the last message was "hi", sending "hi" writes "hi~". If the last was
        // "hi~", sending "hi" writes plain "hi", so repeats alternate and the stored value always
        // changes.
        if (playerKeyMap != null) {
            String last = getLastEmoji(playerKeyMap.getW());
            if (last == null) {
                return message;
            }
            if (last.contains("~")) {
                return message;
            }
            if (message.equals(last)) {
                return message + "~";
            }
            return message;
        }
        return message;
    }

    /**
     * Inverse of sendEmoji's slot mapping; an unknown slot gives null.
     */
    private String getPlayerKeyForMessageSlot(String slot) {
        switch (slot) {
            case "m1":
                return "p1";
            case "m2":
                return "p2";
            case "m3":
                return "p3";
            case "m4":
                return "p4";
            default:
                return null;
        }
    }

    /**
     * ACTION_DOWN records the position and time. A move more than 300 ms after the press drags the
     * button, centred under the finger. Returning true consumes every event, so this listener
     * alone decides between a tap and a drag.
     */
    @OnTouch
    @Optional
    boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                touchDownTime = System.currentTimeMillis();
                floatingClicked = false;
                break;
            case MotionEvent.ACTION_UP: {
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                float deltaX = Math.abs(touchDownX - rawX);
                float deltaY = Math.abs(touchDownY - rawY);
                // A short tap without movement counts as a click; longer presses drag the button.
                if (System.currentTimeMillis() - touchDownTime <= 300L) {
                    float slop = 10;
                    if (deltaX < slop && deltaY < slop) {
                        onFloatingButtonClick(view);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                long now = System.currentTimeMillis();
                if (!floatingClicked && now - touchDownTime > 300L) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    view.setX(rawX - view.getWidth() / 2);
                    view.setY(rawY - view.getHeight() / 2);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Acts only when the stored config has getT() above -1. getO() 0 opens getL() as a link, 2
     * runs it as a named action, and any other value shows it in a web dialog.
     */
    private void onFloatingButtonClick(View view) {
        floatingClicked = true;
        Log.d("###", "clicked");
        if (getActivity() != null && view != null) {
            String floatingButtonData = AppPreferences.getInstance().getFloatingButtonData();
            if (floatingButtonData != null) {
                PromoConfig floatingData = new Gson().fromJson(floatingButtonData, PromoConfig.class);
                if (floatingData != null && floatingData.getT() > -1) {
                    if (floatingData.getO() == 0) {
                        LudoUtils.openUrl(getActivity(), floatingData.getL());
                    } else if (floatingData.getO() == 2) {
                        handleFloatingAction(floatingData.getL());
                    } else {
                        showPromoDialog(floatingData.getL());
                    }
                }
            }
        }
    }

    /**
     * "InviteFriends" tries shareToMessenger first and falls back to a generic share. The share is
     * logged only when the first attempt succeeded; unknown actions do nothing.
     */
    private void handleFloatingAction(String action) {
        switch (action) {
            case "OpenShop":
                openShop();
                break;
            case "InviteFriends":
                if (getActivity() != null) {
                    if (!LudoUtils.shareToMessenger(getActivity(), getString(R.string.inviteUrlMsg, "https://links.example/invite"), false)) {
                        LudoUtils.shareText(getActivity(), getString(R.string.inviteUrlMsg, "https://links.example/invite"), "InviteFriends");
                    } else {
                        AnalyticsLogger.logShare2("InviteFriends");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any open promo dialog with one that loads the given link.
     */
    private void showPromoDialog(String link) {
        try {
            if (getContext() != null) {
                dismissPromoDialog();
                promoDialog = new WhatsNewWebDialog(getContext(), 4);
                promoDialog.setFallbackUrl(link);
                promoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        try {
                            dismissPromoDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                promoDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissPromoDialog() {
        try {
            if (promoDialog != null) {
                if (promoDialog.isShowing()) {
                    promoDialog.dismiss();
                }
                promoDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Visibility by getT(): 2 shows the button unless the auth state is 4 or 5, 3 shows it only
     * for state 4, 4 only for state 5, and other values always show it. getO() 2 with "FBLogin"
     * always hides it. Missing or malformed config also hides it.
     */
    private void updateFloatingButton() {
        if (getActivity() != null && getContext() != null && floatingButton != null) {
            try {
                String floatingButtonData = AppPreferences.getInstance().getFloatingButtonData();
                if (floatingButtonData != null) {
                    PromoConfig floatingData = new Gson().fromJson(floatingButtonData, PromoConfig.class);
                    if (floatingData != null) {
                        if (floatingData.getT() > -1) {
                            if (getActivity() != null) {
                                int authState = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());
                                if (floatingData.getT() == 2) {
                                    if (authState != 5 && authState != 4) {
                                        floatingButton.setVisibility(View.VISIBLE);
                                        GameImageUtils.loadUrlInto(getContext(), floatingData.getI(), floatingButton);
                                    } else {
                                        floatingButton.setVisibility(View.GONE);
                                    }
                                } else if (floatingData.getT() == 3) {
                                    if (authState == 4) {
                                        floatingButton.setVisibility(View.VISIBLE);
                                        GameImageUtils.loadUrlInto(getContext(), floatingData.getI(), floatingButton);
                                    } else {
                                        floatingButton.setVisibility(View.GONE);
                                    }
                                } else if (floatingData.getT() == 4) {
                                    if (authState == 5) {
                                        floatingButton.setVisibility(View.VISIBLE);
                                        GameImageUtils.loadUrlInto(getContext(), floatingData.getI(), floatingButton);
                                    } else {
                                        floatingButton.setVisibility(View.GONE);
                                    }
                                } else {
                                    floatingButton.setVisibility(View.VISIBLE);
                                    GameImageUtils.loadUrlInto(getContext(), floatingData.getI(), floatingButton);
                                }
                                if (floatingData.getO() == 2 && "FBLogin".equals(floatingData.getL())) {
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
     * Runs on every resume and does nothing once the activity is gone.
     */
    private void hideBalloonsParent() {
        if (getActivity() == null) {
            return;
        }
        if (totalBalloonsParent != null) {
            totalBalloonsParent.setVisibility(View.GONE);
        }
    }

    /**
     * Computes the old rank before the new one, because computeNewRank adds earnedCoins to the
     * user's entry in the same list objects. The panel becomes INVISIBLE so animateRankChange can
     * run. Examples: old 12 and new 9 show "(+3)"; old 0 shows "(+0)"; old 5 and new 7 show "(-2)"
     * in red.
     */
    private void updateLeagueRank() {
        try {
            String leagueInfo = AppPreferences.getInstance().getLeagueData();
            if (leagueInfo != null) {
                String leaderboard = AppPreferences.getInstance().getLeaderboard();
                if (leaderboard != null) {
                    String tierName = getString(LudoUtils.getTierNameRes(new JSONObject(leagueInfo).optInt("tierId", -1)));
                    LeaderboardResponse response = new Gson().fromJson(leaderboard, LeaderboardResponse.class);
                    if (response.getList() != null && !response.getList().isEmpty()) {
                        oldRank = computeOldRank(response.getList());
                        newRank = computeNewRank(response.getList());
                    }
                    if (tierName != null) {
                        leagueChangesParent.setVisibility(View.INVISIBLE);
                        leagueRankLabelText.setText(getString(R.string.leaugeRankChangeTxt1));
                        leagueRankValueText.setText(String.valueOf(oldRank));
                        int change = 0;
                        if (oldRank > 0) {
                            change = oldRank - newRank;
                        }
                        if (change < 0) {
                            leagueRankChangeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_txt_rank_change));
                            leagueRankChangeText.setText("(" + change + ")");
                        } else {
                            leagueRankChangeText.setText("(+" + change + ")");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Adds this game's coins to the local user, stores the re-sorted board and returns the dense rank.
    private int computeNewRank(List<UserProfile> list) {
        FragmentActivity activity = getActivity();
        int rank = 0;
        if (activity != null) {
            String userId = ((MainActivity) getActivity()).getUid();
            List<UserProfile> ranked = new ArrayList<>();
            for (UserProfile profile : list) {
                if (userId != null && userId.equals(profile.getUid())) {
                    profile.setCoins(profile.getCoins() + earnedCoins);
                }
                // Entries with zero or negative coins are dropped from both the ranking and the
                // stored board.
                if (profile.getCoins() > 0L) {
                    ranked.add(profile);
                }
            }
            Collections.sort(ranked, new Comparator<UserProfile>() {
                @Override
                public int compare(UserProfile first, UserProfile second) {
                    if (first.getCoins() > second.getCoins()) {
                        return -1;
                    }
                    if (first.getCoins() < second.getCoins()) {
                        return 1;
                    }
                    return 0;
                }
            });
            long lastCoins = -1L;
            // Dense ranking: coins 500, 500 and 300 give ranks 1, 1 and 2, so a user on 300 is 2.
            // A user absent from the list gets the count of distinct coin values.
            for (UserProfile profile : ranked) {
                if (profile.getCoins() != lastCoins) {
                    lastCoins = profile.getCoins();
                    rank++;
                }
                if (userId != null && userId.equals(profile.getUid())) {
                    break;
                }
            }
            // Saving the re-sorted board means the next game's old rank already includes this
            // game's coins.
            String leaderboard = AppPreferences.getInstance().getLeaderboard();
            LeaderboardResponse response = new Gson().fromJson(leaderboard, LeaderboardResponse.class);
            response.setList(ranked);
            AppPreferences.getInstance().setLeaderboard(new Gson().toJson(response));
            return rank;
        }
        return rank;
    }

    /**
     * Same dense ranking as computeNewRank, without adding this game's coins and without saving
     * the board.
     */
    private int computeOldRank(List<UserProfile> list) {
        FragmentActivity activity = getActivity();
        int rank = 0;
        if (activity != null) {
            String userId = ((MainActivity) getActivity()).getUid();
            List<UserProfile> ranked = new ArrayList<>();
            for (UserProfile profile : list) {
                if (profile.getCoins() > 0L) {
                    ranked.add(profile);
                }
            }
            Collections.sort(ranked, new Comparator<UserProfile>() {
                @Override
                public int compare(UserProfile first, UserProfile second) {
                    if (first.getCoins() > second.getCoins()) {
                        return -1;
                    }
                    if (first.getCoins() < second.getCoins()) {
                        return 1;
                    }
                    return 0;
                }
            });
            long lastCoins = -1L;
            for (UserProfile profile : ranked) {
                if (profile.getCoins() != lastCoins) {
                    lastCoins = profile.getCoins();
                    rank++;
                }
                if (userId != null && userId.equals(profile.getUid())) {
                    break;
                }
            }
        }
        return rank;
    }

    public void refreshViews() {
    }
}
