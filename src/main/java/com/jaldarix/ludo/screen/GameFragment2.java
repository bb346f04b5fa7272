package com.jaldarix.ludo.screen;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.airbnb.lottie.LottieAnimationView;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.ChatAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.customView.DialogHolder;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.dialog.CoinDistributionDialog;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.FriendListDialog;
import com.jaldarix.ludo.dialog.HostDialog;
import com.jaldarix.ludo.dialog.WinnerDialog;
import com.jaldarix.ludo.model2.ProfileInfo;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.game.DieConfig;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.TooltipManager;
import com.jaldarix.ludo.widget.WheelView;
import com.google.gson.JsonSyntaxException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import android.animation.ObjectAnimator;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.jaldarix.ludo.data.PlayerStats;
import com.jaldarix.ludo.dialog.PlayerStatsDialog;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.game.SavedGame;
import com.jaldarix.ludo.board.PlayerTurn.TokenPosition;
import com.jaldarix.ludo.game.BoardRecord;
import com.jaldarix.ludo.util.ActionCallback;
import com.jaldarix.ludo.util.AnalyticsLogger;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.ResultCallback;
import com.jaldarix.ludo.util.ShortLinkCallback;
import com.jaldarix.ludo.util.TokenImages;
import com.google.gson.Gson;
import org.json.JSONException;
import org.json.JSONObject;
import android.view.animation.TranslateAnimation;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.LayoutState;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import com.jaldarix.ludo.board.MoveScore;
import com.jaldarix.ludo.board.MoveScore.Priority;
import com.jaldarix.ludo.model.LudoGame;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;
import java.util.TimerTask;
import android.graphics.drawable.Drawable;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.game.Details;
import android.view.animation.AccelerateInterpolator;
import com.plattysoft.leonids.ParticleSystem;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import com.jaldarix.ludo.game.PlayerSet;
import com.google.gson.JsonObject;
import java.util.Set;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import com.jaldarix.ludo.game.PlayerInfo;
import android.os.Vibrator;
import com.jaldarix.ludo.game.ChatMessage;
import com.jaldarix.ludo.game.ChatMessage2;
import java.util.Arrays;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import com.jaldarix.ludo.adapter.PlayerDpAdapter;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.widget.OnWheelChangedListener;
import com.jaldarix.ludo.widget.OnWheelScrollListener;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.graphics.Color;
import android.os.Build;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.plattysoft.leonids.modifiers.AlphaModifier;
import com.plattysoft.leonids.modifiers.ScaleModifier;
import android.graphics.Bitmap;
import android.graphics.Rect;
import com.jaldarix.ludo.board.BoardState;
import com.jaldarix.ludo.board.BoardZone;
import android.support.v7.content.res.AppCompatResources;
import com.jaldarix.ludo.model.Player;
import com.jaldarix.ludo.util.TypefaceCache;
import java.util.Random;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import com.jaldarix.ludo.adapter.AnimojiAdapter;
import com.jaldarix.ludo.adapter.DialogAdapter;
import com.jaldarix.ludo.adapter.EmojiAdapter;
import com.jaldarix.ludo.adapter.GiftAdapter;
import com.jaldarix.ludo.adapter.MessageAdapter;
import com.jaldarix.ludo.game.ServerTimeSync;
import com.jaldarix.ludo.util.BollyDialog;
import com.jaldarix.ludo.util.CostItem;
import com.jaldarix.ludo.util.GridSpacingDecoration;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;

public class GameFragment2 extends Fragment {

    /**
     * Holds the fragment only weakly, so queued or delayed messages do not keep a closed screen in
     * memory.
     */
    private static class GameMessageHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        GameMessageHandler(GameFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            try {
                GameFragment2 fragment = getFragment();
                Bundle data = message.getData();
                // The fragment may be collected or detached by the time a delayed message arrives;
                // a detached fragment has no context, so the message is dropped.
                if (fragment != null && fragment.getContext() != null && data != null) {
                    // Bundle.getInt yields 0 for a missing key, so a message without "tc" or
                    // "type" still reaches the handler with zeros.
                    fragment.handleTurnTimeout(data.getInt("tc"), data.getInt("type"));
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        private GameFragment2 getFragment() {
            return fragmentRef.get();
        }
    }

    /**
     * Also holds the fragment weakly. Unlike the timeout handler it checks only that the fragment
     * still exists, not that it is attached.
     */
    private static class BundleHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        private BundleHandler(GameFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            GameFragment2 fragment = fragmentRef.get();
            if (fragment != null) {
                // The whole bundle is passed on, and it may be empty.
                fragment.handleMoveMessage(message.getData());
            }
        }
    }

    /**
     * Static, so these maps are shared by every instance of this fragment and outlive any single
     * game screen.
     */
    public static HashMap<Integer, int[]> startPositions;
    private View countdownPanel;
    private View hintBanner;
    private View hintView;
    private View overlayPanel;
    private View inviteTopLeft;
    private View inviteTopRight;
    private View inviteBottomLeft;
    private View inviteBottomRight;
    private View chatDisableView;
    private View giftPanel;
    private View pathOne;
    private View pathTwo;
    private View finishOne;
    private View finishThree;
    private TextView debugText;
    private ScrollView debugScroll;
    private View leftPanel;
    private View bottomPanel;
    private View dialogRootView;
    private boolean chatLocked;
    private LinearLayout bottomWheelBar;
    private View bottomLeftArrow;
    private View diceBottomRight;
    private View diceDialogTopRight;
    private LinearLayout playerOnePanel;
    private View bottomLeftPlayerView;
    private View bottomRightPlayerView;
    private View bottomLeftAnchor;
    private LinearLayout playerThreePanel;
    private View bottomRightNameView;
    private View bottomTurnIndicator;
    private View avatarPanel;
    private Handler delayHandler;
    private ArrayList<View> animatingViews;
    private TextView emojiLabel;
    private View emojiPanel;
    private View footerPanel;
    private View headerPanel;
    private TextView statusText;
    private boolean isAnimating;
    private boolean isDiceReady;
    private TextView hintText;
    private TextView hintLabel;
    private TextView dialogLabel;
    private TextView chatHint;
    private ParticleSystem confettiOne;
    private ParticleSystem confettiTwo;
    private ParticleSystem confettiThree;
    private boolean isSendToAll;
    private boolean isTimerOn;
    private boolean isDrawn;
    private int animStep;
    private Handler hintHideHandler;
    private Runnable hideRunnable;
    private LinearLayout actionPanel;
    private View boardOverlay;
    private int boardWidth;
    private int boardHeight;
    private ImageView bonusIcon;
    private FrameLayout animatingArea;
    private CoinDistribution pendingEvent;
    private View bannerView;
    private TextView bannerText;
    private boolean autoMoved;
    private ImageView bannerIcon;
    private TextView coinsLabel;
    private View balloonIcon;
    private View balloonContainer;
    private boolean hasChatBubbles;
    private TextView privateChatMenuTitle;
    private List<String> bannedWords;
    private Map<String, Boolean> blockedUsers;
    private boolean isMuted;
    private TextView xpText;
    private DieConfig dieConfig;
    private int boardPadding;
    private TextView nameOne;
    private ImageView avatarOne;
    private boolean hasMovesPending;
    private View chatMenuParent;
    private EditText chatInput;
    private RecyclerView chatList;
    private List<String> chatMessages;
    private boolean chatOpen;
    private long sessionStartTime;
    private View chatEnableView;
    private MoveScore waitingMove;
    private String lastMoveId;
    private LottieAnimationView dpAnimationTopLeft;
    private View confettiRoot;
    private LottieAnimationView dpAnimationTopRight;
    private LottieAnimationView dpAnimationBottomRight;
    private LottieAnimationView confettiView;
    private View actionOne;
    private View dicePanel;
    private View actionTwo;
    private View actionThree;
    private View boardPanel;
    private String avatarUrl;
    private String endToken;
    private WheelView centerWheel;
    private WheelView leftWheel;
    private boolean isShaking;
    private boolean isLeagueMode;
    private long countdownMillis;
    private Timer countdownTimer;
    private TextView countdownLabel;
    private String lastDiceData;
    private ProgressPieView progressPie;
    private View bottomBar;
    private ImageView chatIcon;
    private TextView currentGameBalloons;
    private ImageView badgeIconBottom;
    private ImageView badgeIconLeft;
    private ImageView badgeIconTop;
    private ViewStub popupStub;
    private ViewStub collectBalloonStub;
    private ViewStub hostStub;
    private HostDialog loadingDialog;
    private ViewGroup popupContainer;
    private View boardCorner;
    private View hintPanel;
    private String selectedGift;
    private String genericShareUrl;
    private TooltipManager boardLayoutHelper;
    private TextView autoBotLabel;
    private LottieAnimationView balloonsBurstAnim;
    private View autoBotView;
    private String lastMessage;
    private View dialogAnchor;
    private String pendingRollData;
    private ImageView arrowImage;
    private FrameLayout drawingAreaToken;
    private HashMap<String, ImageView> imageViewsByName;
    
    private String boardTag;
    private GameMessageHandler gameMessageHandler;
    private GameView gameController;
    private PlayerTurn gameLogic;
    private RelativeLayout boardLayout;
    private Timer uiTimer;
    private TextView countdownText;
    private TextView attemptsText;
    private View botTurnIndicatorBottomLeft;
    private View dockView;
    private View boardFrame;
    private ImageView avatarLeft;
    private ImageView avatarBottom;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are ignored when the fragment is detached, or when the view is no longer
            // visible.
            if (getContext() != null && view.getVisibility() == View.VISIBLE) {
                handleClick(view);
            }
        }
    };
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The boolean tells Android whether the long press was consumed. While detached it
            // returns false, so the press falls through to default handling.
            return getContext() != null && handleClick(view);
        }
    };
    private BoardView.BoardViewListener boardListener = new BoardView.BoardViewListener() {
        @Override
        public void onDrawBoard(Canvas canvas, Paint paint) {
            try {
                // Draws only while attached and while the board layout is shown and visible.
                if (getContext() != null && attached && boardLayout != null
                        && boardLayout.getVisibility() == View.VISIBLE) {
                    // Reads the field into a local so the rest of the draw sees one state even if
                    // the field is replaced meanwhile.
                    PlayerTurn state = gameEngine;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBoardTouched(float x, float y) {
            if (getContext() != null) {
                // Any touch on the board closes the open panels, even when it is not this player's
                // turn.
                hideUndoPanel();
                hidePanel();
                hideBottomBar();
                hideChatPanel();
                // A move is tried only once a board exists, it is the local player's turn and the
                // network is up.
                if (gameEngine != null && isLocalTurn() && isActive) {
                    int tokenIndex;
                    // In team mode the partner's tokens are played once four of one's own are done
                    if (!canSplitPath) {
                        // Outside team mode only the current colour's tokens can be picked.
                        tokenIndex = gameEngine.getTokenAt(x, y, gameEngine.getStartField());
                    } else if (gameEngine.countHomeTokens() < 4) {
                        tokenIndex = gameEngine.getTokenAt(x, y, gameEngine.getStartField());
                    } else {
                        tokenIndex = gameEngine.getTokenAt(x, y, gameEngine.getPlayerIndex(gameEngine.getPartnerKey()));
                    }
                    // A negative result means no token was hit, so the touch is resolved against
                    // the tile under it instead.
                    if (tokenIndex > -1) {
                        handleTouchMove(tokenIndex);
                    } else {
                        int tileIndex = findTileAt(x, y);
                        handleTouchMove(tileIndex);
                    }
                }
            }
        }

        @Override
        public void onBoardSizeChanged() {
            DebugLog.log("###", "MgameFrag on size changed");
            if (getContext() != null && boardLayout != null) {
                // Posted so the work runs after the pending layout pass, when the new board size
                // is in effect.
                boardLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted runnable runs later, so attachment is checked again.
                        if (getContext() != null && attached) {
                            try {
                                // Nothing is repositioned until the board exists and piece views
                                // have been created.
                                if (gameEngine != null && imageViewsByName != null && gameEngine.getBoard() != null
                                        && imageViewsByName.size() > 0) {
                                    updateTokenPositions();
                                    gameEngine.updateAllTokens();
                                    layoutPieces(getContext(), boardRotation, boardScale);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    };
    private Runnable autoMoveRunnable = new Runnable() {
        @Override
        public void run() {
            autoMoveSingleToken();
        }
    };
    private Runnable noMoveRunnable = new Runnable() {
        @Override
        public void run() {
            handleNoMoveAvailable();
        }
    };
    /**
     * These fields start at negative values that mark "not set yet". Comparisons elsewhere must
     * use the same starting constants.
     */
    private int currentTurn = -1;
    private int lastDiceValue = -1;
    private int connectionState = -100;
    private int skippedTurnCounter = -1;
    private int selectedPiece = -10;
    private int lastTokenIndex = -1000;
    /**
     * Token positions are resynced when an animation finishes. Android also calls onAnimationEnd
     * after a cancel, so a cancelled move still ends with a resync.
     */
    private Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
            updateTokenPositions();
        }

        @Override
        public void onAnimationCancel(Animator animator) {}

        @Override
        public void onAnimationRepeat(Animator animator) {}

        @Override
        public void onAnimationStart(Animator animator) {}
    };
    ExitDialog activeDialog = null;
    /**
     * Starts at one player until the real player count is set.
     */
    private int playerCount = 1;
    DialogHolder.MenuListener dialogListener = new DialogHolder.MenuListener() {
        @Override
        public void onCloseClicked() {
            // The popup is dismissed and the panels are hidden before the game resumes. The
            // controller may be unset, in which case nothing resumes.
            dismissPopup();
            hideUndoPanel();
            hideBottomBar();
            if (gameController != null) {
                gameController.resume();
            }
        }

        @Override
        public void onHelpClicked() {
            // Reporting needs the hosting activity; while detached the popup stays open.
            if (getActivity() != null) {
                dismissPopup();
                // Diagnostic snapshot of the current game state
                Map map = new HashMap<>();
                map.put("network_state", isActive);
                map.put("skippedTurnCounter", skippedTurnCounter);
                // Records whether a board has been received at all, since the two board entries
                // below are added only when it has.
                map.put("gameReceived", gameEngine != null);
                map.put("waitingMove", LudoUtils.toJson(waitingMove));
                map.put("DiceHistory", gameController.getToken());
                if (gameEngine != null) {
                    // Joined as "value~state"; for example, a dice value of 4 with state 2 gives
                    // "4~2".
                    map.put("diceState", gameEngine.getDiceValue() + "~" + gameEngine.getCurrentRoll());
                    map.put("gameEngine", LudoUtils.toJson(gameEngine.getBoard()));
                }
                ((MainActivity) getActivity()).sendReport(map);
            }
        }

        @Override
        public void onSettingsClicked() {
            dismissPopup();
        }

        @Override
        public void onExitClicked() {
            // Like the report action, this needs the hosting MainActivity and does nothing while
            // detached.
            if (getActivity() != null) {
                dismissPopup();
                ((MainActivity) getActivity()).handleDialogAction();
            }
        }
    };

    /**
     * Set by the owner. Code that uses it checks it for null in some places, such as onPositive.
     */
    public void setCallback(GameView callback) {
        gameController = callback;
    }

    public void setGameLogic(PlayerTurn logic) {
        gameLogic = logic;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The friend fetch is started only when attached to an activity, and is passed no
        // listener.
        if (getActivity() != null) {
            FriendManager.getInstance().fetchFacebookFriends(getActivity(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_game, container, false);
    }
    private View rootView;
    private View centerView;
    private boolean boardAnimating;
    private boolean paused;
    private boolean pausedAgain;
    private boolean diceRolling;
    private boolean stoppedMidGame;
    private boolean isTutorial;
    private boolean gameInitialized;
    private int cellSize;
    private ImageView boardImage;
    private boolean canShowDialogs;
    private boolean isPrivateRoom;
    private View boardFrame2;
    private View actionBar;
    private View chatBubbleTwo;
    private View chatBubbleThree;
    private View bubbleOverlay;
    private TextView avatarRank;
    private View avatarFrame;
    private boolean hasOverlay;
    private TooltipManager tooltipManager = new TooltipManager();
    private boolean autoRollEnabled;
    private String gameInfoSummary;
    private PlayerTurn gameEngine;
    private BoardView boardView2;
    private float boardRotation;
    private boolean boardRotated;
    private View overlayView;
    private View bottomPanel2;
    private ImageView avatarImage;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            autoMoveSingleToken();
        }
    };
    private int lastAutoRolledTurn = -1;

    private Animator.AnimatorListener rotationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
            updateTokenPositions();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }
    };

    private int voiceChatState = 1;

    private void applyMargin(final View view, final int pos) {
        // This is posted so the change runs after the view is laid out. By then the fragment may
        // be detached, hence the context check. A pos of 1 sets the left margin, and any other
        // value sets the right.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                    if (pos == 1) {
                        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.gameScreenTopBarHeight_new);
                    } else {
                        lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.gameScreenTopBarHeight_new);
                    }

                    view.setLayoutParams(lp);
                }
            }
        });
    }

    private void applyBoardTheme() {
        switch (boardScale) {
            case 2:
                boardImage.setImageResource(R.drawable.game_board_2);
                boardLayout.setBackgroundResource(R.drawable.game_board_2_base);
                break;
            case 3:
                boardImage.setImageResource(R.drawable.game_board_3);
                boardLayout.setBackgroundResource(R.drawable.game_board_base);
                break;
            default:
                boardImage.setImageResource(R.drawable.game_board_1);
                boardLayout.setBackgroundResource(R.drawable.game_board_base);
                break;
        }
    }

    private void saveFlag(String playerKey, boolean blocked) {
        // The whole map is serialised and stored on every change, so blockedUsers must be non-null
        // here.
        blockedUsers.put(playerKey, blocked);
        AppPreferences.getInstance().setBlockedUsers(new Gson().toJson(blockedUsers));
    }

    private void computeBoardSize() {
        if (getActivity() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int heightPixels = metrics.heightPixels;
            int widthPixels = metrics.widthPixels;
            Log.d("screen height", String.valueOf(heightPixels / metrics.density));
            Log.d("screen width", String.valueOf(widthPixels / metrics.density));
            // Worked example: a 1000 px short side with boardPadding 40 and no scaling gives
            // boardSize = 1000 - 20 = 980. The remainder (980 - 40) % 15 is 10, so boardSize
            // becomes 970, cellSize = 930 / 15 = 62 and boardHeight = 20 + 970 = 990.
            int boardSize = Math.min(widthPixels, heightPixels) - boardPadding / 2;
            // At most one scale factor applies. A short side of 770dp or more fails the tablet
            // check and falls through to the remaining checks.
            if (isTablet(metrics)) {
                boardSize = boardSize * 75 / 100;
            } else if (isSmallScreen(metrics)) {
                boardSize = boardSize * 85 / 100;
            } else if (isNexus7Device()) {
                boardSize = boardSize * 95 / 100;
            }
            // the board is 15 cells wide, so trim the size to a whole number of cells
            int remainder = (boardSize - boardPadding) % 15;
            if (remainder > 0) {
                boardSize -= remainder;
            }
            // After the trim, 15 * cellSize equals boardSize - boardPadding exactly, as long as
            // boardSize exceeds boardPadding.
            cellSize = (boardSize - boardPadding) / 15;
            boardHeight = boardPadding / 2 + boardSize;
            boardWidth = boardSize;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!paused) {
            paused = true;
        } else {
            pausedAgain = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        canShowDialogs = true;
        // A second onPause while already paused only sets pausedAgain. The next onResume clears
        // just that flag, so paused stays true until one more resume.
        if (!pausedAgain) {
            paused = false;
        } else {
            pausedAgain = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The timer is cancelled only once an engine exists. stoppedMidGame records that, so
        // onStart restarts the timer only in that case.
        if (gameEngine != null) {
            if (gameController != null) {
                gameController.hideLoading();
            }
            stoppedMidGame = true;
            cancelTimer();
        }
        stopCountdown();
        stopStarBurst();
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.log("###", "MgameFrag on start");
        if (gameEngine != null && stoppedMidGame) {
            stoppedMidGame = false;
            startTimer();
        }
        // The countdown resumes only with time left and a connectionState of exactly 1. The state
        // starts at -100, so a fragment that never received a state will not restart it.
        if (countdownMillis > 0L) {
            if (connectionState == 1) {
                startCountdown(countdownMillis);
            }
        }
        try {
            updateTokenPositions();
            if (gameEngine != null) {
                gameEngine.updateAllTokens();
                if (boardView2 != null) {
                    boardView2.invalidate();
                }
                layoutPieces(getContext(), boardRotation, boardScale);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dialogs are blocked once state is saved, because committing fragment transactions after
        // this point throws. onResume turns them back on.
        canShowDialogs = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelTimer();
        TokenImages.getInstance().clearCache();
        // These maps are static and shared by every instance. Clearing and nulling them here
        // leaves them null for any later instance until they are filled again.
        if (startPositions != null) {
            startPositions.clear();
            startPositions = null;
        }
        if (safePositions != null) {
            safePositions.clear();
            safePositions = null;
        }
    }

    private void rotateForColor(Player.Color color) {
        // RED, and any other color, leaves the board unrotated. The angles match setBoardRotation
        // for seats 1 to 3.
        switch (color) {
            case GREEN:
                rotateBoardImage(270.0F);
                break;
            case YELLOW:
                rotateBoardImage(180.0F);
                break;
            case BLUE:
                rotateBoardImage(90.0F);
                break;
            default:
                break;
        }
    }

    private void rotateBoardImage(float degrees) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(boardImage, LinearLayout.ROTATION, new float[]{0.0F, degrees});
        // A 1 ms duration makes the rotation effectively instant. The listener still repositions
        // the tokens once it ends.
        animator.setDuration(1L);
        animator.addListener(rotationListener);
        boardRotated = true;
        animator.start();
    }

    private void revealBoard() {
        // Hiding the board first lets showBoard make it visible together with its entry animation.
        boardLayout.setVisibility(View.INVISIBLE);
        showBoard(false);
    }

    // smallest side between 600dp and 770dp
    private boolean isTablet(DisplayMetrics metrics) {
        float density = metrics.density;
        float min = Math.min(metrics.widthPixels / density, metrics.heightPixels / density);
        // Both bounds are exclusive, so exactly 600dp or 770dp does not count.
        return min > 600.0F && min < 770.0F;
    }

    private boolean isSmallScreen(DisplayMetrics metrics) {
        float density = metrics.density;
        // A short side under 360dp counts as small. Exactly 360dp does not.
        return Math.min(metrics.widthPixels / density, metrics.heightPixels / density) < 360.0F;
    }

    private void tryAutoRoll() {
        // Short-circuit order matters: isLocalTurn proves gameEngine and its current turn are
        // non-null before the later calls use them. lastAutoRolledTurn starts at -1, so the first
        // turn is never skipped by that check.
        if (autoRollEnabled && isLocalTurn()
                && !gameEngine.isMovePending()
                && gameEngine.getLastDice() < gameEngine.getCurrentState().getC()
                && gameEngine.getCurrentState().getC() != lastAutoRolledTurn && bottomBar2.isEnabled()
                && !diceRolling) {
            rollDice();
            // Disabling the dice right after rolling makes a repeat call in the same turn fail the
            // isEnabled check.
            bottomBar2.setEnabled(false);
        }
    }

    private void openPlayerProfile(String playerTag, int source) {
        if (playerTag != null && !playerTag.isEmpty()) {
            showPlayerProfile(playerTag);
            tooltipManager.dismiss(source);
        }
    }

    private void showPlayerProfile(final String playerTag) {
        Account stats = gameController.getGame(playerTag);
        final String[] details = gameController.getStringArray(playerTag);
        final String playerKey = gameController.getKeyValue(playerTag);
        if (stats != null && details != null) {
            boolean blocked = isBlocked(playerTag);
            boolean friend = FriendManager.getInstance().isFriend(playerKey);
            boolean fb = FriendManager.getInstance().isFacebookFriend(playerKey);
            // When details has no fourth entry, the coin text is "0". Indices 0 to 2 are read
            // without a length check, so details needs at least three entries.
            final String coins = String.valueOf(details.length > 3 ? (Object) details[3] : (Object) Integer.valueOf(0));
            if (getActivity() != null && getContext() != null && isAdded() && canShowDialogs) {
                ((MainActivity) getActivity()).getSoundController()
                        .showPlayerStats(details[0], details[1],
                                details[2] != null && !details[2].isEmpty() ? details[2] : null, stats, false,
                                !isPrivateRoom && !playerTag.equals(gameEngine.getPlayerKey()) ? 1 : 0,
                                blocked, friend, fb, !playerTag.equals(gameEngine.getPlayerKey()),
                                new PlayerStatsDialog.StatsActionListener() {
                                    @Override
                                    public void onChatClick(int action) {
                                        if (getActivity() != null && getContext() != null && gameController != null) {
                                            // Action 0 blocks the player. Any other value stores
                                            // the player as unblocked, keyed by the player key
                                            // rather than the tag.
                                            if (action == 0) {
                                                blockUser(playerTag);
                                            } else {
                                                saveFlag(gameController.getKeyValue(playerTag), false);
                                            }
                                            PlayerStatsDialog dialog = ((MainActivity) getActivity()).getSoundController();
                                            if (dialog != null) {
                                                dialog.dismissStatsDialog();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onBuddyClick(int action) {
                                        if (getActivity() != null && getContext() != null && gameController != null) {
                                            // Action 0 asks to unfriend, but only when a user id
                                            // is known. Any other value shares instead. The dialog
                                            // is dismissed in both cases.
                                            if (action == 0) {
                                                String userId = ((MainActivity) getActivity()).getUid();
                                                if (userId != null) {
                                                    FriendManager.getInstance().confirmUnfriend(getContext(), playerKey,
                                                            userId, (ActionCallback) null);
                                                }
                                            } else {
                                                shareToFacebook(getContext(), details[0], details[1],
                                                        details[2] != null && !details[2].isEmpty() ? details[2] : null,
                                                        playerKey, coins);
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

    private void shareGame() {
        String shareUrl = gameController.getLabel();
        if (shareUrl != null && getActivity() != null) {
            // Login type 5 shares the raw URL. Every other type builds a link once and reuses it
            // from genericShareUrl.
            if (AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser()) == 5) {
                LudoUtils.shareText(getActivity(), shareUrl, null);
            } else if (getContext() != null && isAdded() && getActivity() != null) {
                if (genericShareUrl == null) {
                    buildShareLink(shareUrl, "GenericShare", new ShortLinkCallback() {
                        @Override
                        public void onSuccess(String link) {
                            // The activity is checked again because the fragment may have detached
                            // before the link arrives. On error nothing is cached, so the next
                            // share tries to build the link again.
                            if (getActivity() != null) {
                                genericShareUrl = link;
                                LudoUtils.shareText(getActivity(), link, null);
                                AnalyticsLogger.logShare2("GenericShare");
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
                } else {
                    LudoUtils.shareText(getActivity(), genericShareUrl, null);
                    AnalyticsLogger.logShare2("GenericShare");
                }
            }
        }
    }

    private boolean isLocalTurn() {
        return getActivity() != null && gameEngine != null && gameEngine.getCurrentState() != null
                && gameEngine.getCurrentState().getU().equals(gameEngine.getPlayerKey());
    }

    public void startGame(BoardRecord state, String senderId, int memberCount, int sourceMsg) {
        try {
            // A missing or malformed "data" argument aborts the whole setup, leaving
            // gameInitialized false and no engine.
            JSONObject object = new JSONObject(getArguments().getString("data"));
            isTutorial = object.optBoolean("isTutorial", false);
            gameInitialized = true;
            hideMenuPanels();
            // The seat must be known before rotating, and cellSize must already be computed,
            // because the engine takes it at construction.
            int localSeat = computeLocalSeat(state);
            setBoardRotation(localSeat);
            rotateForColor(playerColor);
            rotateBoard(localSeat);
            adapter.setCurrentUserId(senderId);

            gameEngine = new PlayerTurn(localSeat, playerColor, senderId, memberCount, cellSize, sourceMsg);
            gameEngine.updateState(state, true, false);
            gameEngine.setPendingIndex(2);
            rebuildPieceViews();

            try {
                // The summary is built only before the game has started. Any exception while
                // building it also skips showBottomBar, but the engine setup above is kept.
                if (!canSplitPath) {
                    int goldFlag = gameController.isLocked() ? 1 : 0;
                    gameInfoSummary = getString(R.string.gameModeFiller, getGameModeName(goldFlag)) + "\n"
                            + (isPrivateRoom ? getString(R.string.maxPlayers, String.valueOf(4))
                            : getString(R.string.playerCountFiller, String.valueOf(memberCount))) + "\n"
                            + getString(R.string.autoPlayFiller, gameController.isAutoPlay() ? getString(R.string.on) : getString(R.string.off));

                    // voiceChatState 1 shows "off", and any other value shows "on". It starts at
                    // 1.
                    dialogLabel.setText(gameInfoSummary + "\n" + getString(R.string.voiceChat, voiceChatState == 1 ? getString(R.string.off) : getString(R.string.on)));
                }

                showBottomBar();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getGameModeName(int goldFlag) {
        if (isPrivateRoom) {
            return getString(R.string.privateRoom);
        } else {
            if (goldFlag == 1) {
                return getString(R.string.goldMultiPlayer);
            } else {
                return getString(R.string.multiplayer);
            }
        }
    }

    private void setBoardRotation(int localSeat) {
        // Seat 0 sets nothing, so boardRotation keeps its previous value, which starts at 0.
        switch (localSeat) {
            case 1:
                boardRotation = 270;
                break;
            case 2:
                boardRotation = 180;
                break;
            case 3:
                boardRotation = 90;
                break;
            default:
                break;
        }
    }

    // next color in turn order, by declaration order of the enum
    private Player.Color rotateColor(Player.Color color) {
        // This depends on ordinals, so reordering Player.Color's constants changes the result. Any
        // ordinal above 2 maps to RED.
        switch (color.ordinal()) {
            case 0:
                return Player.Color.GREEN;
            case 1:
                return Player.Color.YELLOW;
            case 2:
                return Player.Color.BLUE;
            default:
                return Player.Color.RED;
        }
    }

    private int computeLocalSeat(BoardRecord state) {
        int turnPlayerCount = 0;
        int localPlayerIndex = -1;

        // A player counts only if all four of its tokens are non-null. The local index follows the
        // tag's number, not the player's position among those present: with only p1 and p3
        // present, a local p3 gives index 2 with a count of 2.
        if (state.getE() != null && state.getF() != null && state.getG() != null && state.getH() != null) {
            turnPlayerCount = 1;
            if (gameController.getPlayerName().equals("p1")) {
                localPlayerIndex = 0;
            } else {
                // If the local tag belongs to no complete player, the index stays -1 when passed
                // on.
                localPlayerIndex = -1;
            }
        }

        if (state.getI() != null && state.getJ() != null && state.getK() != null && state.getL() != null) {
            turnPlayerCount++;
            if (gameController.getPlayerName().equals("p2")) {
                localPlayerIndex = 1;
            }
        }
        if (state.getN() != null && state.getO() != null && state.getP() != null && state.getQ() != null) {
            turnPlayerCount++;
            if (gameController.getPlayerName().equals("p3")) {
                localPlayerIndex = 2;
            }
        }
        if (state.getR() != null && state.getS() != null && state.getV() != null && state.getW() != null) {
            turnPlayerCount++;
            if (gameController.getPlayerName().equals("p4")) {
                localPlayerIndex = 3;
            }
        }

        return remapPlayerIndex(localPlayerIndex, turnPlayerCount);
    }

    private void hideMenuPanels() {
        overlayView.setVisibility(View.GONE);
        bottomPanel2.setVisibility(View.GONE);
        footerPanel.setVisibility(View.GONE);
        headerPanel.setVisibility(View.GONE);
    }

    private void showBoard(final boolean check) {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) boardLayout.getLayoutParams();

        layoutParams.height = boardHeight;
        // Width is boardSize and height is boardSize plus half the padding. With the padding set
        // below (half on top, left and right, the full padding at the bottom), the content area
        // comes out square at exactly 15 cells. With boardSize 970 and boardPadding 40, the width
        // is 970 - 40 = 930 and the height is 990 - 20 - 40 = 930.
        layoutParams.width = boardWidth;

        boardLayout.setLayoutParams(layoutParams);

        boardLayout.setPadding(boardPadding / 2, boardPadding / 2, boardPadding / 2, boardPadding);

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.splash_enter);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Tokens are laid out again when the entry animation ends. The 600 ms post below
                // repeats the same refresh as a fallback, and both runs skip work once the
                // fragment has lost its context.
                if (getContext() != null) {
                    boardAnimating = false;
                    try {
                        updateTokenPositions();
                        if (gameEngine != null) {
                            gameEngine.updateAllTokens();
                            if (boardView2 != null) {
                                boardView2.invalidate();
                            }
                            layoutPieces(getContext(), boardRotation, boardScale);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && gameEngine != null) {
                    updateTokenPositions();
                    if (gameEngine != null) {
                        gameEngine.updateAllTokens();
                        if (boardView2 != null) {
                            boardView2.invalidate();
                        }
                        layoutPieces(getContext(), boardRotation, boardScale);
                    }
                }
            }
        }, 600L);

        boardLayout.setAnimation(anim);
        // boardAnimating stays true until the entry animation ends.
        boardAnimating = true;
        boardLayout.setVisibility(View.VISIBLE);
    }

    private void showGameUi(boolean hideBubbles8) {

        bottomPanel.setVisibility(View.GONE);
        leftPanel.setVisibility(View.GONE);
        boardCorner.setVisibility(View.GONE);
        boardFrame.setVisibility(View.GONE);
        setupPlayers(hideBubbles8);
        boardFrame2.setVisibility(View.VISIBLE);
        actionBar.setVisibility(View.VISIBLE);
        if (hasChatBubbles) {
            chatBubbleTwo.setVisibility(View.VISIBLE);
            chatBubbleThree.setVisibility(View.VISIBLE);
            bottomRightNameView.setVisibility(View.VISIBLE);
        }

        if (hasOverlay) {
            bubbleOverlay.setVisibility(View.VISIBLE);
            applyMargin(bottomLeftAnchor, 2);
        }

        avatarRank.setVisibility(View.VISIBLE);
        avatarFrame.setVisibility(View.VISIBLE);

        refreshUndoCounter();

        if (!isPrivateRoom && (chatLocked || !chatOpen)) {
            // ORing in the flag keeps the existing paint flags. The strike-through applies only in
            // public rooms whose chat is locked or not open.
            privateChatMenuTitle.setPaintFlags(privateChatMenuTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        resumeGame();
    }

    private void setupPlayers(boolean hideBubbles8) {
        if (gameEngine != null && gameEngine.getCurrentState() != null) {
            // Any count other than 2 or 3 shows all four players.
            if (gameEngine.getPlayerCount() == 2) {
                showPlayerInfo(gameController.getStringArray("p1"), gameController.getCountFor("p1"), "p1");
                showPlayerInfo(gameController.getStringArray("p2"), gameController.getCountFor("p2"), "p2");
            } else if (gameEngine.getPlayerCount() == 3) {
                showPlayerInfo(gameController.getStringArray("p1"), gameController.getCountFor("p1"), "p1");
                showPlayerInfo(gameController.getStringArray("p2"), gameController.getCountFor("p2"), "p2");
                showPlayerInfo(gameController.getStringArray("p3"), gameController.getCountFor("p3"), "p3");
            } else {
                showPlayerInfo(gameController.getStringArray("p1"), gameController.getCountFor("p1"), "p1");
                showPlayerInfo(gameController.getStringArray("p2"), gameController.getCountFor("p2"), "p2");
                showPlayerInfo(gameController.getStringArray("p3"), gameController.getCountFor("p3"), "p3");
                showPlayerInfo(gameController.getStringArray("p4"), gameController.getCountFor("p4"), "p4");
            }

            if (hideBubbles8) {
                layoutBubbles();
            } else {
                updateTimer2();
            }
        }
    }

    // coins fly from each player view towards the center view
    private void layoutBubbles() {
        if (animatingViews != null && !animatingViews.isEmpty()) {

            // This is posted on the last view so the positions are read after layout. The list is
            // checked again because it may have been emptied by the time the post runs.
            animatingViews.get(animatingViews.size() - 1).post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && isAdded() && animatingViews != null && !animatingViews.isEmpty()) {

                        final int dim = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
                        List<LayoutState> coinPositions = new ArrayList<>();
                        for (View v : animatingViews) {
                            int[] smallStartPos = new int[2];
                            int[] smallEndPos = new int[2];
                            v.getLocationOnScreen(smallStartPos);
                            // This offsets the point so a coin of size dim is centred on the view.
                            // A view at x 100, 80 px wide, with dim 40, starts the coin at 100 +
                            // 40 - 20 = 120.
                            smallStartPos[0] += (v.getWidth() / 2 - dim / 2);
                            smallStartPos[1] += (v.getHeight() / 2 - dim / 2);
                            centerView.getLocationOnScreen(smallEndPos);
                            smallEndPos[0] += (centerView.getWidth() / 2 - dim / 2);
                            smallEndPos[1] += (centerView.getHeight() / 2 - dim / 2);
                            final LayoutState path = new LayoutState();
                            path.setSizes(smallStartPos);
                            path.setOffsets(smallEndPos);
                            coinPositions.add(path);
                        }
                        placeCoins(coinPositions);
                    }
                }
            });
        }
    }
    private ImageView avatarFour;
    private TextView leftTextTopLeft;
    private TextView leftTextTopRight;
    private TextView leftTextBottomLeft;
    private TextView leftTextBottomRight;
    private ImageView giftViewBottomLeft;
    private ImageView giftViewBottomRight;
    private WheelView matchingBottomRight;
    private ImageView badgeIconRight;
    private ImageView giftViewTopLeft;
    private ImageView giftViewTopRight;

    private TextView bottomNameLabel;
    private TextView infoLabel;
    private TextView playerNameBottomLeft;
    private View bottomBar2;
    private View bottomIndicatorGroup;

    /**
     * Adds 15 hidden coin views per layout to the activity's overlay container, then starts their
     * animations in a posted runnable. The runnable is queued on the container, so it runs only
     * after this method returns and the new views have been attached. If getActivity() is null,
     * nothing is added and no animation or timer update follows.
     */
    public void placeCoins(final List<LayoutState> layouts) {
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).clearAnimations();
            for (LayoutState layout : layouts) {
                if (layout.getViews() == null) {
                    // Coins are appended, never cleared. Calling placeCoins twice on the same
                    // LayoutState leaves 30 views in its list, and animateCoins animates every one
                    // of them.
                    layout.setViews(new ArrayList<View>());
                }

                for (int i = 0; i < 15; i++) {
                    ImageView view = new ImageView(getContext());
                    // Every coin shares this one LayoutParams instance, so changing it later
                    // resizes all of them.
                    view.setLayoutParams(params);
                    view.setBackgroundResource(R.drawable.coin);
                    view.setVisibility(View.INVISIBLE);
                    layout.getViews().add(view);
                    ((MainActivity) getActivity()).getAnimationParent().addView(view);
                }
            }
            ((MainActivity) getActivity()).getAnimationParent().post(new Runnable() {
                @Override
                public void run() {
                    // The fragment can be detached between post() and run(), so the checks are
                    // repeated before each layout is animated.
                    if(isAdded() && getContext()!=null) {
                        for (int i = 0; i < layouts.size(); i++) {
                            if(isAdded() && getContext()!=null)
                                animateCoins(layouts.get(i), i == layouts.size() - 1);
                        }
                    }
                }
            });
        }
    }

    /**
     * All layouts are started from the same runnable, so their staggers overlap rather than run
     * one after another. Only the call with isLast set toggles the overlay back and refreshes the
     * counter.
     */
    private void animateCoins(final LayoutState layout, final boolean isLast) {
        int i = 0;
        for (final View view : layout.getViews()) {
            // Moves from (sizes[0], sizes[1]) to (offsets[0], offsets[1]), in pixels relative to
            // each coin's own layout position.
            final TranslateAnimation animation = new TranslateAnimation(layout.getSizes()[0], layout.getOffsets()[0],
                    layout.getSizes()[1], layout.getOffsets()[1]);
            animation.setDuration(500);
            // Keeps the coin drawn at its end point after the 500 ms run. Its layout position does
            // not change.
            animation.setFillAfter(true);
            final int delay = i;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getContext()!=null && isAdded()) {
                        view.startAnimation(animation);
                        // Coins were added INVISIBLE, so each one appears only once its own
                        // animation starts.
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }, delay * 100);
            i++;
        }
        if (isLast) {
            // Timed from this call, not from when the last coin's animation ends. If the coin
            // count or stagger grows past about 2000 ms, the overlay toggles while coins are still
            // moving.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getContext()!=null && getActivity()!=null && isAdded()) {
                        ((MainActivity) getActivity()).clearAnimations();
                        updateTimer2();
                    }
                }
            }, 2000);
        }

    }

    private void updateTimer2() {
        // centerView is shown whatever the count is. With a count of 0 or less, dockView and
        // hintLabel keep whatever state they had before.
        int count = gameController.getCount();
        centerView.setVisibility(View.VISIBLE);
        if (count > 0) {
            dockView.setVisibility(View.VISIBLE);
            // Spaces are removed from the compact form before it is shown.
            String text = LudoUtils.formatCompactNumber((long) count, 1000L).replace(" ", "");
            hintLabel.setText(text);
        }
    }

    /**
     * Maps a seat index (color 0 to 3) to one of four on-screen slots. The slot index is (color +
     * boardRotation / 90) mod 4, over the slots bottomPanel, boardFrame, boardCorner and
     * leftPanel. For example, rotation 180 and color 1 give (1 + 2) mod 4 = 3, which is leftPanel.
     * player needs at least two entries, the avatar in [0] and the name in [1]. When it is null or
     * shorter, the avatar and name are skipped, but the slot is still shown, tagged and themed. A
     * color outside 0 to 3 changes nothing.
     */
    private void showPlayerInfo(String[] player, int color, String uid) {
        // The float is compared exactly, so only 90, 180 and 270 select a rotated layout. Any
        // other value, including 360 or -90, falls through to the unrotated mapping in the last
        // branch.
        if (boardRotation == 270.0F) {
            switch (color) {
                case 0:
                    leftPanel.setVisibility(View.VISIBLE);
                    // The theme color comes from getColorAfterSteps(color), not from the seat
                    // index directly.
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarFour, bottomIndicatorGroup, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarFour, player[0]);
                        statusText.setText(player[1]);
                    }
                    leftTextBottomRight.setVisibility(View.GONE);
                    inviteBottomRight.setVisibility(View.GONE);
                    matchingBottomRight.setVisibility(View.GONE);
                    // The uid tag on the avatar and its companion views lets later lookups find
                    // the views belonging to this player.
                    avatarFour.setTag(uid);
                    bottomRightNameView.setTag(uid);
                    giftViewBottomRight.setTag(uid);
                    // Appended on every call, so showing the same seat twice adds its avatar
                    // twice.
                    animatingViews.add(avatarFour);
                    setBadgeImage(badgeIconRight, uid);
                    break;
                case 1:
                    bottomPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarBottom, bottomBar2, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarBottom, player[0]);
                        playerNameBottomLeft.setText(player[1]);
                        playerNameBottomLeft.setVisibility(View.GONE);
                    }
                    leftTextBottomLeft.setVisibility(View.GONE);
                    inviteBottomLeft.setVisibility(View.GONE);
                    avatarBottom.setTag(uid);
                    giftViewBottomLeft.setTag(uid);
                    animatingViews.add(avatarBottom);
                    setBadgeImage(badgeIconTop, uid);
                    break;
                case 2:
                    boardFrame.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarLeft, rootView, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarLeft, player[0]);
                        bottomNameLabel.setText(player[1]);
                    }
                    leftTextTopLeft.setVisibility(View.GONE);
                    inviteTopLeft.setVisibility(View.GONE);
                    leftWheel.setVisibility(View.GONE);
                    avatarLeft.setTag(uid);
                    chatBubbleThree.setTag(uid);
                    giftViewTopLeft.setTag(uid);
                    animatingViews.add(avatarLeft);
                    setBadgeImage(badgeIconBottom, uid);
                    break;
                case 3:
                    boardCorner.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), arrowImage, diceDialogTopRight, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), arrowImage, player[0]);
                        infoLabel.setText(player[1]);
                    }
                    leftTextTopRight.setVisibility(View.GONE);
                    inviteTopRight.setVisibility(View.GONE);
                    centerWheel.setVisibility(View.GONE);
                    arrowImage.setTag(uid);
                    chatBubbleTwo.setTag(uid);
                    giftViewTopRight.setTag(uid);
                    animatingViews.add(arrowImage);
                    setBadgeImage(badgeIconLeft, uid);
                    break;
            }
        } else if (boardRotation == 180.0F) {
            switch (color) {
                case 0:
                    boardCorner.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), arrowImage, diceDialogTopRight, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), arrowImage, player[0]);
                        infoLabel.setText(player[1]);
                    }
                    leftTextTopRight.setVisibility(View.GONE);
                    inviteTopRight.setVisibility(View.GONE);
                    centerWheel.setVisibility(View.GONE);
                    arrowImage.setTag(uid);
                    chatBubbleTwo.setTag(uid);
                    giftViewTopRight.setTag(uid);
                    animatingViews.add(arrowImage);
                    setBadgeImage(badgeIconLeft, uid);
                    break;
                case 1:
                    leftPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarFour, bottomIndicatorGroup, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarFour, player[0]);
                        statusText.setText(player[1]);
                    }
                    leftTextBottomRight.setVisibility(View.GONE);
                    inviteBottomRight.setVisibility(View.GONE);
                    matchingBottomRight.setVisibility(View.GONE);
                    avatarFour.setTag(uid);
                    bottomRightNameView.setTag(uid);
                    giftViewBottomRight.setTag(uid);
                    animatingViews.add(avatarFour);
                    setBadgeImage(badgeIconRight, uid);
                    break;
                case 2:
                    bottomPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarBottom, bottomBar2, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarBottom, player[0]);
                        playerNameBottomLeft.setText(player[1]);
                        playerNameBottomLeft.setVisibility(View.GONE);
                    }
                    leftTextBottomLeft.setVisibility(View.GONE);
                    inviteBottomLeft.setVisibility(View.GONE);
                    avatarBottom.setTag(uid);
                    giftViewBottomLeft.setTag(uid);
                    animatingViews.add(avatarBottom);
                    setBadgeImage(badgeIconTop, uid);
                    break;
                case 3:
                    boardFrame.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarLeft, rootView, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarLeft, player[0]);
                        bottomNameLabel.setText(player[1]);
                    }
                    leftTextTopLeft.setVisibility(View.GONE);
                    inviteTopLeft.setVisibility(View.GONE);
                    leftWheel.setVisibility(View.GONE);
                    avatarLeft.setTag(uid);
                    chatBubbleThree.setTag(uid);
                    giftViewTopLeft.setTag(uid);
                    animatingViews.add(avatarLeft);
                    setBadgeImage(badgeIconBottom, uid);
                    break;
            }
        } else if (boardRotation == 90.0F) {
            switch (color) {
                case 0:
                    boardFrame.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarLeft, rootView, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarLeft, player[0]);
                        bottomNameLabel.setText(player[1]);
                    }
                    leftTextTopLeft.setVisibility(View.GONE);
                    inviteTopLeft.setVisibility(View.GONE);
                    leftWheel.setVisibility(View.GONE);
                    avatarLeft.setTag(uid);
                    chatBubbleThree.setTag(uid);
                    giftViewTopLeft.setTag(uid);
                    animatingViews.add(avatarLeft);
                    setBadgeImage(badgeIconBottom, uid);
                    break;
                case 1:
                    boardCorner.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), arrowImage, diceDialogTopRight, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), arrowImage, player[0]);
                        infoLabel.setText(player[1]);
                    }
                    leftTextTopRight.setVisibility(View.GONE);
                    inviteTopRight.setVisibility(View.GONE);
                    centerWheel.setVisibility(View.GONE);
                    arrowImage.setTag(uid);
                    chatBubbleTwo.setTag(uid);
                    giftViewTopRight.setTag(uid);
                    animatingViews.add(arrowImage);
                    setBadgeImage(badgeIconLeft, uid);
                    break;
                case 2:
                    leftPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarFour, bottomIndicatorGroup, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarFour, player[0]);
                        statusText.setText(player[1]);
                    }
                    leftTextBottomRight.setVisibility(View.GONE);
                    inviteBottomRight.setVisibility(View.GONE);
                    matchingBottomRight.setVisibility(View.GONE);
                    avatarFour.setTag(uid);
                    bottomRightNameView.setTag(uid);
                    giftViewBottomRight.setTag(uid);
                    animatingViews.add(avatarFour);
                    setBadgeImage(badgeIconRight, uid);
                    break;
                case 3:
                    bottomPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarBottom, bottomBar2, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarBottom, player[0]);
                        playerNameBottomLeft.setText(player[1]);
                        playerNameBottomLeft.setVisibility(View.GONE);
                    }
                    leftTextBottomLeft.setVisibility(View.GONE);
                    inviteBottomLeft.setVisibility(View.GONE);
                    avatarBottom.setTag(uid);
                    giftViewBottomLeft.setTag(uid);
                    animatingViews.add(avatarBottom);
                    setBadgeImage(badgeIconTop, uid);
                    break;
            }
        } else {
            // Unrotated mapping: seat 0 is bottomPanel, 1 is boardFrame, 2 is boardCorner and 3 is
            // leftPanel. The three branches above are this table shifted by one, two and three
            // slots.
            switch (color) {
                case 0:
                    bottomPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarBottom, bottomBar2, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarBottom, player[0]);
                        playerNameBottomLeft.setText(player[1]);
                        playerNameBottomLeft.setVisibility(View.GONE);
                    }
                    leftTextBottomLeft.setVisibility(View.GONE);
                    inviteBottomLeft.setVisibility(View.GONE);
                    avatarBottom.setTag(uid);
                    giftViewBottomLeft.setTag(uid);
                    animatingViews.add(avatarBottom);
                    setBadgeImage(badgeIconTop, uid);
                    break;
                case 1:
                    boardFrame.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarLeft, rootView, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarLeft, player[0]);
                        bottomNameLabel.setText(player[1]);
                    }
                    leftTextTopLeft.setVisibility(View.GONE);
                    inviteTopLeft.setVisibility(View.GONE);
                    leftWheel.setVisibility(View.GONE);
                    avatarLeft.setTag(uid);
                    chatBubbleThree.setTag(uid);
                    giftViewTopLeft.setTag(uid);
                    animatingViews.add(avatarLeft);
                    setBadgeImage(badgeIconBottom, uid);
                    break;
                case 2:
                    boardCorner.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), arrowImage, diceDialogTopRight, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), arrowImage, player[0]);
                        infoLabel.setText(player[1]);
                    }
                    leftTextTopRight.setVisibility(View.GONE);
                    inviteTopRight.setVisibility(View.GONE);
                    centerWheel.setVisibility(View.GONE);
                    arrowImage.setTag(uid);
                    chatBubbleTwo.setTag(uid);
                    giftViewTopRight.setTag(uid);
                    animatingViews.add(arrowImage);
                    setBadgeImage(badgeIconLeft, uid);
                    break;
                case 3:
                    leftPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarFour, bottomIndicatorGroup, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarFour, player[0]);
                        statusText.setText(player[1]);
                    }
                    leftTextBottomRight.setVisibility(View.GONE);
                    inviteBottomRight.setVisibility(View.GONE);
                    matchingBottomRight.setVisibility(View.GONE);
                    avatarFour.setTag(uid);
                    bottomRightNameView.setTag(uid);
                    giftViewBottomRight.setTag(uid);
                    animatingViews.add(avatarFour);
                    setBadgeImage(badgeIconRight, uid);
                    break;
            }
        }
    }

    /**
     * Sets the avatar's player background and the paired view's dice background for the given
     * color. Only modes 1 and 2 change anything. A null color throws NullPointerException at the
     * enum switch.
     */
    private void setPlayerTheme(Player.Color color, ImageView avatar, View bottom, int mode) {
        if (mode == 1) {
            switch (color) {
                case GREEN:
                    avatar.setBackgroundResource(R.drawable.green_player_bg);
                    setViewBackground(bottom, R.drawable.green_dice_bg);
                    break;
                case YELLOW:
                    avatar.setBackgroundResource(R.drawable.yellow_player_bg);
                    setViewBackground(bottom, R.drawable.yellow_dice_bg);
                    break;
                case BLUE:
                    avatar.setBackgroundResource(R.drawable.blue_player_bg);
                    setViewBackground(bottom, R.drawable.blue_dice_bg);
                    break;
                case RED:
                    avatar.setBackgroundResource(R.drawable.red_player_bg);
                    setViewBackground(bottom, R.drawable.red_dice_bg);
                    break;
                default:
                    break;
            }
        } else if (mode == 2) {
            switch (color) {
                case GREEN:
                    avatar.setBackgroundResource(R.drawable.green_player_bg);
                    setViewBackground(bottom, R.drawable.green_dice_bg);
                    break;
                case YELLOW:
                    avatar.setBackgroundResource(R.drawable.yellow_player_bg);
                    setViewBackground(bottom, R.drawable.yellow_dice_bg);
                    break;
                case BLUE:
                    avatar.setBackgroundResource(R.drawable.blue_player_bg);
                    setViewBackground(bottom, R.drawable.blue_dice_bg);
                    break;
                case RED:
                    avatar.setBackgroundResource(R.drawable.red_player_bg);
                    setViewBackground(bottom, R.drawable.red_dice_bg);
                    break;
                default:
                    break;
            }
        }
    }
    public static HashMap<Integer, int[]> boardCoordinates;
    public static HashMap<Integer, int[]> boardOffsets;
    private View bottomTurnAnimView;
    private boolean isLayoutReady;
    private boolean touchBlocked;
    private TextView chatIndicatorTitle;
    private boolean isInputLocked;
    private View boardView;
    private View playerDpParentTopLeft;
    private View playerDpParentTopRight;
    private boolean bottomPanelHidden;
    private boolean animationRunning;
    private int currentPlayer2 = -1;

    /**
     * Returns true for every id it handles and false for any other view. The gift actions use
     * seats 5, 6 and 7, and the player actions use seats 1 to 4.
     */
    private boolean handleClick(View view) {
        switch (view.getId()) {
            case R.id.invite_topLeft:
            case R.id.invite_topRight:
            case R.id.invite_bottomLeft:
            case R.id.invite_bottomRight:
                hideUndoPanel();
                hidePanel();
                hideBottomBar();
                hideChatPanel();
                shareGame();
                return true;
            case R.id.gift_topLeft:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                // A missing or non-String tag skips the action, but the panels above are still
                // hidden.
                if (view.getTag() != null && view.getTag() instanceof String) {
                    startGiftSelection((String) view.getTag(), 5);
                }
                return true;
            case R.id.gift_topRight:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                if (view.getTag() != null && view.getTag() instanceof String) {
                    startGiftSelection((String) view.getTag(), 6);
                }
                return true;
            case R.id.gift_bottomRight:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                if (view.getTag() != null && view.getTag() instanceof String) {
                    startGiftSelection((String) view.getTag(), 7);
                }
                return true;
            case R.id.playerDp_top_left:
                hideUndoPanel();
                hidePanel();
                hideBottomBar();
                hideChatPanel();
                if (view.getTag() != null && view.getTag() instanceof String) {
                    openPlayerProfile((String) view.getTag(), 2);
                }
                LudoUtils.pulseView(playerDpParentTopLeft);
                return true;
            case R.id.playerDp_top_right:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                if (view.getTag() != null && view.getTag() instanceof String) {
                    openPlayerProfile((String) view.getTag(), 3);
                }
                LudoUtils.pulseView(playerDpParentTopRight);
                return true;
            case R.id.playerDp_bottom_left:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                if (view.getTag() != null && view.getTag() instanceof String) {
                    openPlayerProfile((String) view.getTag(), 1);
                }
                LudoUtils.pulseView(bottomLeftPlayerView);
                return true;
            case R.id.playerDp_bottom_right:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                if (view.getTag() != null && view.getTag() instanceof String) {
                    openPlayerProfile((String) view.getTag(), 4);
                }
                LudoUtils.pulseView(bottomRightPlayerView);
                return true;
            case R.id.playerName_topLeft:
                // Player names only act while the matching bubble is visible. Otherwise the click
                // is consumed and does nothing.
                if (chatBubbleThree.getVisibility() == View.VISIBLE) {
                    hideUndoPanel();
                    hidePanel();
                    hideChatPanel();
                    hideBottomBar();
                    if (chatBubbleThree.getTag() != null && chatBubbleThree.getTag() instanceof String) {
                        startGiftSelection((String) chatBubbleThree.getTag(), 5);
                    }
                }
                return true;
            case R.id.playerName_topRight:
                if (chatBubbleTwo.getVisibility() == View.VISIBLE) {
                    hideUndoPanel();
                    hidePanel();
                    hideChatPanel();
                    hideBottomBar();
                    if (chatBubbleTwo.getTag() != null && chatBubbleTwo.getTag() instanceof String) {
                        startGiftSelection((String) chatBubbleTwo.getTag(), 6);
                    }
                }
                return true;
            case R.id.playerName_bottomRight:
                if (bottomRightNameView.getVisibility() == View.VISIBLE) {
                    hideUndoPanel();
                    hidePanel();
                    hideChatPanel();
                    hideBottomBar();
                    if (bottomRightNameView.getTag() != null && bottomRightNameView.getTag() instanceof String) {
                        startGiftSelection((String) bottomRightNameView.getTag(), 7);
                    }
                }
                return true;
            case R.id.yes_chatEnable:
                // Chat is enabled only for the current match id. Storing null turns chat off for
                // any match.
                AppPreferences.getInstance().setChatEnabledForMatchId(gameController.getTitle());
                updateChatVisibility();
                return true;
            case R.id.no_chatEnable:
                AppPreferences.getInstance().setChatEnabledForMatchId(null);
                hideChatPanel();
                return true;
            case R.id.chatMenuIcon_game:
                hideUndoPanel();
                hideChatPanel();
                togglePanel();
                hideBottomBar();
                tooltipManager.setVisibility(View.GONE);
                return true;
            case R.id.closeGifts:
                setGiftPanelVisible(false);
                return true;
            case R.id.pmSend_game:
                hideUndoPanel();
                hideBottomBar();
                hideBottomBar();
                if (chatInput != null && chatInput.getText() != null) {
                    if (!chatInput.getText().toString().trim().isEmpty()) {
                        hideChatPanel();
                        sendEmojiMessage(chatInput.getText().toString().trim());
                        chatInput.setText("");
                    }
                }
                return true;
            case R.id.privateChatMenuIcon_game:
                hideUndoPanel();
                hideBottomBar();
                hidePanel();
                hideBottomBar();
                toggleChatPanel();
                return true;
            case R.id.topBarLeftItem_gameScreen_touch:
                // Acts as a toggle: an open popup is dismissed, and otherwise a new one is
                // created.
                if (dialogView != null) {
                    dismissPopup();
                } else {
                    initPopup();
                }
                return true;
            case R.id.topBarRightItem_gameScreen:
                hideUndoPanel();
                hideBottomBar();
                showBottomBar();
                return true;
            case R.id.diamondParent_game:
            case R.id.diamondAdd_home:
                hideUndoPanel();
                notifyMainActivity();
                return true;
            case R.id.coinPile_game:
            case R.id.winningCoinsParent_game:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                showPlayerDialog();
                return true;
            case R.id.sendToAll:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                isSendToAll = !isSendToAll;
                updateCheckBox();
                return true;
            case R.id.saleBanner:
                hideUndoPanel();
                resumeGameActivity();
                return true;
            case R.id.undoDice:
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                // A true tag performs the undo directly. A false tag only opens or closes the undo
                // panel.
                if ((Boolean) view.getTag()) {
                    performUndo();
                } else {
                    toggleUndoPanel();
                }
                return true;
            case R.id.botIndicator_game:
                requestBotDeactivate();
                return true;
            case R.id.undoEnableToggle:
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                switchUndoTarget();
                return true;
            case R.id.chatIndicator_gameScreen:
                AppPreferences.getInstance().setChatEnabledForMatchId(null);
                hideChatPanel();
                return true;
            case R.id.diceDialog_bottomLeft:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                rollDice();
                return true;
            case R.id.diceDialog_topLeft:
            case R.id.diceDialog_topRight:
            case R.id.diceDialog_bottomRight:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                return true;
        }
        return false;
    }

    private void showBottomBar() {
        bottomBar.setVisibility(View.VISIBLE);
    }

    private void hideBottomBar() {
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing without a controller. Dialogs are dismissed before the controller is handed a
     * null game.
     */
    private void stopGame() {
        if (gameController != null) {
            dismissDialogs();
            dismissWaitingDialog();
            gameController.showDialog((LudoGame) null);
        }
    }

    private void togglePanel() {
        if (chatMenuParent.getVisibility() == View.VISIBLE) {
            hidePanel();
        } else {
            showPanel();
        }
    }

    /**
     * boardView serves as the chat panel here. It opens when input is locked, or when chat is open
     * and not blocked. A blocked chat and a disabled chat each get their own toast.
     */
    private void toggleChatPanel() {
        if (boardView.getVisibility() == View.VISIBLE) {
            hideChatPanel();
        } else if (isInputLocked || (chatOpen && !chatLocked)) {
            showChatPanel();
        } else if (chatLocked) {
            ToastManager.getInstance().showMessage(getString(R.string.blockedChatMsg), false);
        } else {
            ToastManager.getInstance().showMessage(getString(R.string.disabledChatMsg), false);
        }
    }

    private void showPanel() {
        chatMenuParent.setVisibility(View.VISIBLE);
    }

    private void hidePanel() {
        chatMenuParent.setVisibility(View.GONE);
    }

    private void showChatPanel() {
        boardView.setVisibility(View.VISIBLE);
        updateChatVisibility();
    }

    private void updateChatVisibility() {
        String matchId = gameController.getTitle();
        // A null match id never counts as saved, so chat stays disabled unless input is locked.
        boolean isSavedMatch = matchId != null ? matchId.equals(AppPreferences.getInstance().getChatEnabledForMatchId()) : false;
        if (!isInputLocked && !isSavedMatch) {
            chatEnableView.setVisibility(View.GONE);
            chatDisableView.setVisibility(View.VISIBLE);
            return;
        }
        bannerView.setVisibility(View.GONE);
        chatEnableView.setVisibility(View.VISIBLE);
        chatDisableView.setVisibility(View.GONE);
        if (!isInputLocked) {
            chatHint.setVisibility(View.VISIBLE);
            chatIcon.setVisibility(View.VISIBLE);
            chatIndicatorTitle.setVisibility(View.VISIBLE);
            return;
        }
        chatIcon.setVisibility(View.GONE);
        chatIndicatorTitle.setVisibility(View.GONE);
    }

    private void hideChatPanel() {
        boardView.setVisibility(View.GONE);
        // Without a context the fragment is detached, and the keyboard is not hidden.
        InputMethodManager inputMethodManager = getContext() != null ? (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)
                : null;
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
        }
    }

    /**
     * Token positions are redrawn before the timer restarts, so the first tick updates an
     * up-to-date board.
     */
    public void resumeGame() {
        updateTokenPositions();
        animationRunning = false;
        boardView2.setVisibility(View.VISIBLE);
        gameEngine.updateAllTokens();
        startTimer();
        refreshAutoMoveState();
    }

    private void startTimer() {
        // Any previous schedule is stopped before a new one starts. Otherwise two schedules would
        // each subtract 16 ms per period and the turn would run out twice as fast.
        cancelTimer();
        if (uiTimer == null) {
            uiTimer = new Timer();
        }
        // Fixed-rate scheduling catches up after a delayed run, so the total subtracted follows
        // wall time. At 16 ms per tick a 10000 ms turn reaches zero after 625 ticks.
        uiTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        }, 0L, 16L);
    }

    // Runs every 16 ms and counts the turn time down by the same amount
    private void onTimerTick() {
        // The countdown only advances while isLayoutReady is false and the fragment is attached.
        // Ticks that arrive at any other time are ignored, so that time is not charged to the
        // turn.
        if (isLayoutReady || getActivity() == null || getContext() == null || getActivity() == null) {
            return;
        }
        if (gameEngine != null) {
            // The timestamp is decremented on the Timer thread. The view update below is posted to
            // the UI thread, because views may only be touched there.
            gameEngine.setTimestamp(gameEngine.getTimestamp() - 16L);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the posted runnable, because the fragment can detach
                    // between the post and the run.
                    if (getContext() != null && gameEngine != null) {
                        updateTimer();
                    }
                }
            });
            return;
        }
        // With no engine there is nothing to count down, so the schedule stops itself instead of
        // ticking forever.
        cancelTimer();
    }

    /**
     * Returns a new list and leaves the input untouched. An empty input, or one where every entry
     * is UNMOVABLE, gives an empty list.
     */
    private List<MoveScore> filterMovableTokens(List<MoveScore> list) {
        List<MoveScore> movableList = new ArrayList<>();
        for (MoveScore moveScore : list) {
            if (!moveScore.priority.equals(Priority.UNMOVABLE)) {
                movableList.add(moveScore);
            }
        }
        return movableList;
    }

    private void handleTouchMove(int touchX) {
        // A touch only moves a token when all of these hold: autoMoved is still set, touches are
        // not blocked, it is the local turn, and the current player has no one at home. The turn
        // must also be the local seat, or the partner seat while hasMovesPending is set.
        if (autoMoved && !touchBlocked && isLocalTurn() && !hasPlayerAtHome(gameEngine.getPlayerKey(), gameEngine.getBoard())
                && (gameEngine.getStartField() == gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU()) || (hasMovesPending && gameEngine.getPlayerIndex(gameEngine.getPartnerKey()) == gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU())))) {
            // Touches are ignored while the current turn index equals currentPlayer2.
            if (gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU()) != currentPlayer2) {
                String currentPlayer;
                TokenPosition[] possibleMoves;
                if (!canSplitPath) {
                    possibleMoves = gameEngine.getTokensAt(touchX);
                    currentPlayer = gameEngine.getPlayerKey();
                } else if (gameEngine.countHomeTokens() < 4) {
                    possibleMoves = gameEngine.getTokensAt(touchX);
                    currentPlayer = gameEngine.getPlayerKey();
                } else {
                    currentPlayer = gameEngine.getPartnerKey();
                    // The partner flag is set before the touch is evaluated. It stays set even
                    // when no token lies under the touch.
                    gameEngine.setMovePending(true);
                    possibleMoves = gameEngine.getTokenPositionsAt(currentPlayer, touchX);
                }
                if (possibleMoves.length > 0) {
                    List<MoveScore> result = gameEngine.evaluateTokenMoves(possibleMoves, getActivity() != null ? ((MainActivity) getActivity()).getUid() : null, gameController.getTitle(), gameController.getSubtitle(), gameController.getTurn(), false, currentPlayer);
                    DebugLog.log("###", "touched token count: " + possibleMoves.length);
                    DebugLog.log("###", "touched token move: " + (result.size() > 0 ? result.get(0).priority.name() : null));
                    // Only the first evaluated entry is applied. When that entry is UNMOVABLE, the
                    // touch does nothing.
                    if (result.size() > 0 && !result.get(0).priority.equals(Priority.UNMOVABLE)) {
                        // Cleared before applying the move so that further touches during the same
                        // turn do not apply a second move.
                        autoMoved = false;
                        clearAllTokens();
                        gameEngine.applyOutcome((MoveScore) result.get(0));
                        // A kill awards 1 XP and reaching home awards 2 XP. Moves made for the
                        // partner award nothing.
                        if (result.get(0).priority == Priority.KILL) {
                            if (!gameEngine.isMovePending()) {
                                LudoUtils.awardXp(getActivity(), 1, !isInputLocked);
                            }
                        } else if (result.get(0).priority == Priority.HOME && !gameEngine.isMovePending()) {
                            LudoUtils.awardXp(getActivity(), 2, !isInputLocked);
                        }
                        // When moves are pending, the turn progress and timeout are reset, undo is
                        // disabled and the result is sent. This happens before onTokenMoveDone
                        // runs.
                        if (hasMovesPending && gameController != null) {
                            resetProgress();
                            cancelTurnTimeout();
                            markUndoDisabled();
                            sendMoveResult();
                            clearAllTokens();
                        }
                        DebugLog.log("###", "token move on touch");
                        DebugLog.log("###", "touched token: " + ((MoveScore) result.get(0)).baseScore);
                        onTokenMoveDone();
                    }
                }
            }
        }
    }

    protected void animateTokenMove(String playerColor) {
        // Cleared before the early return as well, so a touch move cannot follow once an animated
        // move has been requested.
        autoMoved = false;
        if (getContext() == null || playerColor == null) {
            return;
        }
        clearAllTokens();
        boolean needTokenOut;
        String currentPlayerColor;
        boolean isLastTurn;
        // Before the game has started, the partner branch is never used. The player's own colour
        // and counts always apply.
        if (!canSplitPath) {
            currentPlayerColor = gameEngine.getPlayerKey();
            needTokenOut = gameEngine.applyExtraTurn();
            // With all 4 tokens finished this is the last turn, and no token needs to come out.
            // needTokenOut is forced false even if the engine reported otherwise.
            if (gameEngine.countHomeTokens() == 4) {
                isLastTurn = true;
                needTokenOut = false;
            } else {
                isLastTurn = false;
            }
        }
        else if (gameEngine.isMovePending()) {
            currentPlayerColor = gameEngine.getPartnerKey();
            needTokenOut = gameEngine.checkExtraTurnPartner();
            if (gameEngine.countHomeTokensOf(gameEngine.getPartnerKey()) == 4) {
                isLastTurn = true;
                needTokenOut = false;
            } else {
                isLastTurn = false;
            }
        }
        else
        {
            currentPlayerColor = gameEngine.getPlayerKey();
            needTokenOut = gameEngine.applyExtraTurn();
            if (gameEngine.countHomeTokens() == 4) {
                isLastTurn = true;
                needTokenOut = false;
            } else {
                isLastTurn = false;
            }
        }

        if (gameController != null) {
            // The move log is written into the state before the pending-move check and before the
            // result is shown.
            gameEngine.saveMoveLog();
            // lastTokenIndex stores the turn index plus one, which makes the queue step run at
            // most once per turn index while moves are pending. For example, index 2 is stored as
            // 3, and a second call for index 2 skips the block. The starting value of -1000 never
            // matches index plus one for any real index.
            if (gameEngine.getAnimationQueue().size() != 0 && lastTokenIndex != gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU()) + 1) {
                lastTokenIndex = gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU()) + 1;
                gameEngine.updateState(gameEngine.getCurrentState(), false, true);
                animatePieceQueue((Runnable) null);
            }
            DebugLog.log("###", "moving token animation: " + gameEngine.getCurrentState().getM());
            gameController.showResult(gameEngine.getCurrentState(), needTokenOut, isLastTurn, gameEngine.getDiceValue(), currentPlayerColor);
        }
    }

    private void showInterstitialAd() {
        if (isLocalTurn() && !isLayoutReady) {
            SoundManager.getInstance().playOpponentTurn(getContext());
        }
    }


    // Shows the turn indicator of the given seat, taking the board rotation into account
    private void showTurnIndicators(int currentUser) {
        // A negative seat leaves every indicator as it was. A seat above 3 hides them all and
        // shows none.
        if (currentUser > -1) {
            // All four indicators and arrows are hidden first, so that at most one seat is marked
            // afterwards.
            setLeftIndicatorVisibility(View.GONE);
            // The bottom side is hidden with INVISIBLE rather than GONE, so that bottomBar2 stays
            // visible (see setBottomIndicatorVisibility).
            setBottomIndicatorVisibility(View.INVISIBLE);
            setRightIndicatorVisibility(View.GONE);
            setTopIndicatorVisibility(View.GONE);
            bottomTurnIndicator.setEnabled(false);
            pathOne.setVisibility(View.GONE);
            pathTwo.setVisibility(View.GONE);
            bottomLeftArrow.setVisibility(View.GONE);
            turnIndicatorParentBottomRight.setVisibility(View.GONE);
            botTurnIndicatorBottomLeft.setVisibility(View.GONE);
            botTurnIndicatorBottomLeft.clearAnimation();
            View indicatorLTR2 = null;
            // The seat-to-side mapping rotates with the board. At 0 degrees seats 0 to 3 are
            // bottom, top, right and left, and each 90 degree step moves every seat one side
            // further. Any rotation other than exactly 90, 180 or 270 uses the 0 degree mapping.
            // hideTurnArrows must use the same mapping.
            if (boardRotation == 270.0F) {
                switch (currentUser) {
                    case 0:
                        setLeftIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = diceBottomRight;
                        showLeftTurnArrow();
                        break;
                    case 1:
                        setBottomIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = bottomTurnIndicator;
                        showBottomTurnArrow();
                        break;
                    case 2:
                        setTopIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = diceTopLeft;
                        showTopTurnArrow();
                        break;
                    case 3:
                        setRightIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = dialogRootView;
                        showRightTurnArrow();
                        break;
                    default:
                        break;
                }
            } else if (boardRotation == 180.0F) {
                switch (currentUser) {
                    case 0:
                        setRightIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = dialogRootView;
                        showRightTurnArrow();
                        break;
                    case 1:
                        setLeftIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = diceBottomRight;
                        showLeftTurnArrow();
                        break;
                    case 2:
                        setBottomIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = bottomTurnIndicator;
                        showBottomTurnArrow();
                        break;
                    case 3:
                        setTopIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = diceTopLeft;
                        showTopTurnArrow();
                        break;
                    default:
                        break;
                }
            } else if (boardRotation == 90.0F) {
                switch (currentUser) {
                    case 0:
                        setTopIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = diceTopLeft;
                        showTopTurnArrow();
                        break;
                    case 1:
                        setRightIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = dialogRootView;
                        showRightTurnArrow();
                        break;
                    case 2:
                        setLeftIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = diceBottomRight;
                        showLeftTurnArrow();
                        break;
                    case 3:
                        setBottomIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = bottomTurnIndicator;
                        showBottomTurnArrow();
                        break;
                    default:
                        break;
                }
            } else {
                switch (currentUser) {
                    case 0:
                        setBottomIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = bottomTurnIndicator;
                        showBottomTurnArrow();
                        break;
                    case 1:
                        setTopIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = diceTopLeft;
                        showTopTurnArrow();
                        break;
                    case 2:
                        setRightIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = dialogRootView;
                        showRightTurnArrow();
                        break;
                    case 3:
                        setLeftIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = diceBottomRight;
                        showLeftTurnArrow();
                        break;
                    default:
                        break;
                }
            }
            if (indicatorLTR2 != null) {
                indicatorLTR2.setVisibility(View.VISIBLE);
                indicatorLTR2.setBackgroundResource(diceFaceRes());
            }
        }
    }

    private void setTopIndicatorVisibility(int visibility) {
        // GONE is turned into INVISIBLE for the outer view, so it keeps its space and the layout
        // does not shift when the turn moves.
        rootView.setVisibility(visibility == View.GONE ? View.INVISIBLE : visibility);
        diceTopLeft.setVisibility(visibility);
    }

    private void setRightIndicatorVisibility(int visibility) {
        diceDialogTopRight.setVisibility(visibility == View.GONE ? View.INVISIBLE : visibility);
        dialogRootView.setVisibility(visibility);
    }

    private void setBottomIndicatorVisibility(int visibility) {
        // Showing the bottom turn indicator always closes the undo panel.
        if (visibility == View.VISIBLE) {
            hideUndoPanel();
        }
        // While the bottom panel is hidden, the bottom indicator stays gone
        if (bottomPanelHidden && visibility != View.GONE) {
            bubbleOverlay.setVisibility(View.GONE);
            avatarFrame.setVisibility(View.GONE);
            avatarRank.setVisibility(View.GONE);
            hideUndoPanel();
            visibility = View.GONE;
        }
        // INVISIBLE from the caller keeps bottomBar2 visible, and only the indicator itself
        // disappears. VISIBLE and GONE pass through unchanged.
        bottomBar2.setVisibility(visibility == View.INVISIBLE ? View.VISIBLE : visibility);
        bottomTurnIndicator.setVisibility(visibility);
    }

    private void setLeftIndicatorVisibility(int visibility) {
        bottomIndicatorGroup.setVisibility(visibility == View.GONE ? View.INVISIBLE : visibility);
        diceBottomRight.setVisibility(visibility);
    }

    private void showTopTurnArrow() {
        // Arrows are only shown on the local turn when the local index is below the current turn
        // index.
        if (isLocalTurn() && gameEngine.getStartField() < gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU())) {
            pathOne.setVisibility(View.VISIBLE);
            finishOne.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    R.anim.turn_indicator_right));
        }
    }

    private void showRightTurnArrow() {
        if (isLocalTurn() && gameEngine.getStartField() < gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU())) {
            pathTwo.setVisibility(View.VISIBLE);
            dicePanel.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    R.anim.turn_indicator_right));
        }
    }

    private void showBottomTurnArrow() {
        if (isLocalTurn() && gameEngine.getStartField() < gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU())) {
            // When the current player has someone at home, the bot indicator animates instead of
            // the arrow.
            if (!hasPlayerAtHome(gameEngine.getPlayerKey(), gameEngine.getBoard())) {
                botTurnIndicatorBottomLeft.setVisibility(View.GONE);
                bottomLeftArrow.setVisibility(View.VISIBLE);
                finishThree.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        R.anim.turn_indicator_left));
            } else {
                botTurnIndicatorBottomLeft.setVisibility(View.VISIBLE);
                botTurnIndicatorBottomLeft.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        R.anim.bot_turn_indicator_left));
            }
            // The bottom indicator is only enabled here. showTurnIndicators disables it on every
            // turn change.
            bottomTurnIndicator.setEnabled(true);
        }
    }

    private void showLeftTurnArrow() {
        if (isLocalTurn() && gameEngine.getStartField() < gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU())) {
            turnIndicatorParentBottomRight.setVisibility(View.VISIBLE);
            bottomTurnAnimView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    R.anim.turn_indicator_left));
        }
    }

    /**
     * Hides the arrow of the given seat, using the same rotation mapping as showTurnIndicators.
     * The bot indicator is always hidden, whatever the seat.
     */
    private void hideTurnArrows(int currentUser) {
        View oldLTR;
        botTurnIndicatorBottomLeft.setVisibility(View.GONE);
        if (boardRotation == 270.0F) {
            switch (currentUser) {
                case 0:
                    oldLTR = turnIndicatorParentBottomRight;
                    break;
                case 1:
                    oldLTR = bottomLeftArrow;
                    botTurnIndicatorBottomLeft.setVisibility(View.GONE);
                    break;
                case 2:
                    oldLTR = pathOne;
                    break;
                case 3:
                    oldLTR = pathTwo;
                    break;
                default:
                    oldLTR = null;
                    break;
            }
        } else if (boardRotation == 180.0F) {
            switch (currentUser) {
                case 0:
                    oldLTR = pathTwo;
                    break;
                case 1:
                    oldLTR = turnIndicatorParentBottomRight;
                    break;
                case 2:
                    oldLTR = bottomLeftArrow;
                    botTurnIndicatorBottomLeft.setVisibility(View.GONE);
                    break;
                case 3:
                    oldLTR = pathOne;
                    break;
                default:
                    oldLTR = null;
                    break;
            }
        } else if (boardRotation == 90.0F) {
            switch (currentUser) {
                case 0:
                    oldLTR = pathOne;
                    break;
                case 1:
                    oldLTR = pathTwo;
                    break;
                case 2:
                    oldLTR = turnIndicatorParentBottomRight;
                    break;
                case 3:
                    oldLTR = bottomLeftArrow;
                    botTurnIndicatorBottomLeft.setVisibility(View.GONE);
                    break;
                default:
                    oldLTR = null;
                    break;
            }
        } else {
            switch (currentUser) {
                case 0:
                    oldLTR = bottomLeftArrow;
                    botTurnIndicatorBottomLeft.setVisibility(View.GONE);
                    break;
                case 1:
                    oldLTR = pathOne;
                    break;
                case 2:
                    oldLTR = pathTwo;
                    break;
                case 3:
                    oldLTR = turnIndicatorParentBottomRight;
                    break;
                default:
                    oldLTR = null;
                    break;
            }
        }
        if (oldLTR != null) {
            oldLTR.setVisibility(View.GONE);
        }
    }

    private void refreshTurn(int newTurn) {
        stopCountdown();
    }

    private void restartGame() {
        // The timer is stopped before the score is posted, so no further ticks reduce the turn
        // time during the restart.
        cancelTimer();
        postScore(true);
        if (gameController != null) {
            gameController.refreshBoard();
        }
    }

    /**
     * Static, so these maps are shared by every instance and outlive a single fragment.
     */
    public static HashMap<Integer, int[]> tokenPositions;
    /**
     * Each key maps to the {x, y} corner of a safe cell, which findTileAt reads. May be null.
     */
    public static HashMap<Integer, int[]> safePositions = null;
    private Player.Color playerColor;

    public void setPlayerColor(Player.Color color) {
        this.playerColor = color;
    }

    public void setChallengeMode(boolean challengeMode) {
        this.isPrivateRoom = challengeMode;
    }
    private ProgressPieView pieRingOne;
    private ProgressPieView pieRingTwo;
    private ProgressPieView bottomLeftPie;
    private ProgressPieView bottomRightPie;
    private Details currentTurnState;
    private List<ProfileInfo> moveHistory;

    /**
     * Does nothing until the engine has a current state. gender true sends "C", otherwise "L". The
     * score is the number of tokens at base.
     */
    public void postScore(boolean gender) {
        if (gameEngine == null || gameEngine.getCurrentState() == null) return;
        // Any exception while building or sending the event is caught here, so posting the score
        // never throws to the caller.
        try {
            Bundle data = new Bundle();
            data.putInt("score", gameEngine.countTokensAtBase());
            data.putInt("level", getPlayerLevel());
            data.putString("character", gender ? "C" : "L");

            // getActivity is null once the fragment is detached. The cast assumes MainActivity.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).logEvent("post_score", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the key of the first safe cell whose square contains the point, or -1 when
     * safePositions is null, empty or has no hit. Both edges are inclusive, so a point on a shared
     * edge matches whichever neighbour the HashMap yields first. Example: boardPos {100, 200} with
     * cellSize 40 accepts x in 100..140 and y in 200..240.
     */
    private int findTileAt(float positions, float indexes) {
        if (safePositions == null || safePositions.isEmpty()) {
            return -1;
        }

        for (Integer index : safePositions.keySet()) {
            int[] boardPos = safePositions.get(index);

            // Board X position logic
            boolean matchesX = (positions >= boardPos[0]) && (positions <= boardPos[0] + cellSize);
            // Board Y position logic
            boolean matchesY = (indexes >= boardPos[1]) && (indexes <= boardPos[1] + cellSize);

            if (matchesX && matchesY) {
                return index;
            }
        }
        return -1;
    }

    private void updateTimer() {
        if (gameEngine == null) return;

        // Values below 1 are shown and timed as 0.
        long sessionTime = (gameEngine.getTimestamp() < 1) ? 0 : gameEngine.getTimestamp();

        // Update status text
        onStatusChanged(String.valueOf(sessionTime), true);

        // Calculate remaining time progress
        long maxDuration = (gameEngine.getDeadline() > 0) ? gameEngine.getDeadline() : 30000L;
        // Remaining share as a percentage. Example: sessionTime 7500 against maxDuration 30000
        // gives 100 - 25 = 75.
        int progress = 100 - (int) ((sessionTime * 100L) / maxDuration);

        updateProgressRing(progress);
    }

    private void updateProgressRing(int progress) {
        // i is the seat index of the player on turn. It is turned into a screen ring according to
        // boardRotation. Any value outside 0..3 leaves every ring as it was.
        int i = gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU());

        if (isLocalTurn() && !isLayoutReady) {
            // Chirp only at specific intervals
            if (progress == 80 || progress == 87 || progress == 94) {
                SoundManager.getInstance().playLastSecTimer(getContext());
            }
        }
        // The four branches are the same seat cycle shifted by a quarter turn. boardRotation is
        // compared exactly, so any value other than 90, 180 or 270 uses the last branch.
        if (boardRotation == 270) {
            switch (i) {
                case 0:
                    showPieRingFour(progress);
                    break;
                case 1:
                    showPieRingThree(progress);
                    break;
                case 2:
                    showPieRingOne(progress);
                    break;
                case 3:
                    showPieRingTwo(progress);
                    break;
            }
        } else if (boardRotation == 180) {
            switch (i) {
                case 0:
                    showPieRingTwo(progress);
                    break;
                case 1:
                    showPieRingFour(progress);
                    break;
                case 2:
                    showPieRingThree(progress);
                    break;
                case 3:
                    showPieRingOne(progress);
                    break;
            }
        } else if (boardRotation == 90) {
            switch (i) {
                case 0:
                    showPieRingOne(progress);
                    break;
                case 1:
                    showPieRingTwo(progress);
                    break;
                case 2:
                    showPieRingFour(progress);
                    break;
                case 3:
                    showPieRingThree(progress);
                    break;
            }
        } else {
            switch (i) {
                case 0:
                    showPieRingThree(progress);
                    break;
                case 1:
                    showPieRingOne(progress);
                    break;
                case 2:
                    showPieRingTwo(progress);
                    break;
                case 3:
                    showPieRingFour(progress);
                    break;
            }
        }
    }

    /**
     * Each showPieRing method shows one ring and hides the other three, so at most one timer ring
     * is visible. showPieRingThree drives bottomLeftPie and showPieRingFour drives bottomRightPie.
     */
    private void showPieRingOne(int timePercent) {
        pieRingOne.setProgress(timePercent);
        pieRingOne.setVisibility(View.VISIBLE);

        pieRingTwo.setVisibility(View.GONE);
        bottomRightPie.setVisibility(View.GONE);
        bottomLeftPie.setVisibility(View.GONE);
    }

    private void showPieRingTwo(int timePercent) {
        pieRingTwo.setProgress(timePercent);
        pieRingTwo.setVisibility(View.VISIBLE);

        bottomLeftPie.setVisibility(View.GONE);
        bottomRightPie.setVisibility(View.GONE);
        pieRingOne.setVisibility(View.GONE);
    }

    private void showPieRingThree(int timePercent) {
        bottomLeftPie.setProgress(timePercent);
        bottomLeftPie.setVisibility(View.VISIBLE);

        pieRingTwo.setVisibility(View.GONE);
        bottomRightPie.setVisibility(View.GONE);
        pieRingOne.setVisibility(View.GONE);
    }

    private void showPieRingFour(int timePercent) {
        bottomRightPie.setProgress(timePercent);
        bottomRightPie.setVisibility(View.VISIBLE);

        pieRingTwo.setVisibility(View.GONE);
        bottomLeftPie.setVisibility(View.GONE);
        pieRingOne.setVisibility(View.GONE);
    }

    /**
     * Maps a seat index to a screen side through the same rotation scheme as the timer rings.
     * Indexes outside 0..3 show nothing.
     */
    private void showPanelForSeat(int position, int trophyLevel) {
        if (boardRotation == 270) {
            switch (position) {
                case 0: showPanelTop(trophyLevel); break;
                case 1: showPanelLeft(trophyLevel); break;
                case 2: showPanelBottom(trophyLevel); break;
                case 3: showPanelRight(trophyLevel); break;
            }
        } else if (boardRotation == 180) {
            switch (position) {
                case 0: showPanelRight(trophyLevel); break;
                case 1: showPanelTop(trophyLevel); break;
                case 2: showPanelLeft(trophyLevel); break;
                case 3: showPanelBottom(trophyLevel); break;
            }
        } else if (boardRotation == 90) {
            switch (position) {
                case 0: showPanelBottom(trophyLevel); break;
                case 1: showPanelRight(trophyLevel); break;
                case 2: showPanelTop(trophyLevel); break;
                case 3: showPanelLeft(trophyLevel); break;
            }
        } else {
            switch (position) {
                case 0: showPanelLeft(trophyLevel); break;
                case 1: showPanelBottom(trophyLevel); break;
                case 2: showPanelRight(trophyLevel); break;
                case 3: showPanelTop(trophyLevel); break;
            }
        }
    }

    /**
     * This is the only panel variant that sets isInputLocked. It also clears the bot turn
     * indicator's animation as well as hiding it.
     */
    private void showPanelLeft(int trophyLevel) {
        overlayView.setVisibility(View.VISIBLE);
        bubbleOverlay.setVisibility(View.GONE);
        avatarFrame.setVisibility(View.GONE);

        avatarRank.setVisibility(View.GONE);
        isInputLocked = true;

        setBottomIndicatorVisibility(View.GONE);
        bottomLeftArrow.setVisibility(View.GONE);
        botTurnIndicatorBottomLeft.setVisibility(View.GONE);
        botTurnIndicatorBottomLeft.clearAnimation();
        Drawable trophy = GameImageUtils.getTrophyDrawable(getContext(), trophyLevel);
        overlayView.setBackground(trophy);
    }

    private void showPanelBottom(int trophyLevel) {
        footerPanel.setVisibility(View.VISIBLE);
        setTopIndicatorVisibility(View.GONE);
        pathOne.setVisibility(View.GONE);
        Drawable trophy = GameImageUtils.getTrophyDrawable(getContext(), trophyLevel);
        footerPanel.setBackground(trophy);
    }

    private void showPanelRight(int trophyLevel) {
        headerPanel.setVisibility(View.VISIBLE);
        setRightIndicatorVisibility(View.GONE);
        pathTwo.setVisibility(View.GONE);
        Drawable trophy = GameImageUtils.getTrophyDrawable(getContext(), trophyLevel);
        headerPanel.setBackground(trophy);

    }

    private void showPanelTop(int trophyLevel) {
        bottomPanel2.setVisibility(View.VISIBLE);
        setLeftIndicatorVisibility(View.GONE);
        bottomLeftArrow.setVisibility(View.GONE);
        Drawable trophy = GameImageUtils.getTrophyDrawable(getContext(), trophyLevel);
        bottomPanel2.setBackground(trophy);
    }

    /**
     * Fills the seats with the local player and the opponents, or with the
     * matchmaking wheels and invite views while seats are still empty.
     */
    private void setupSeats() {
        // Every view is touched only while a context exists; without one the call does nothing.
        if (getContext() != null) {
            // The local player always sits bottom-left.
            bottomLeftPlayerView.setVisibility(View.VISIBLE);
            setPlayerTheme(playerColor, avatarBottom, bottomBar2, 1);
            PlayerProfile profile = AppPreferences.getInstance().getUserData();
            if (profile != null) {
                GameImageUtils.loadAvatar(getContext(), avatarBottom, profile.getA());
                playerNameBottomLeft.setText(profile.getN());
            }
            playerNameBottomLeft.setVisibility(View.GONE);
            if (!animatingViews.contains(avatarBottom)) {
                animatingViews.add(avatarBottom);
            }
            if (dieConfig == null && moveHistory == null) {
                // A public match with neither dieConfig nor moveHistory has no known opponents
                // yet, so every opposing seat shows a matchmaking wheel. Two players use only the
                // top-right seat; more players add top-left and bottom-right.
                if (dieConfig == null && moveHistory == null) {
                    playerDpParentTopRight.setVisibility(View.VISIBLE);
                    setPlayerTheme(rotateColor(rotateColor(playerColor)), arrowImage, diceDialogTopRight, 2);
                    infoLabel.setText("");
                    arrowImage.setImageBitmap(null);
                    showWheelTopRight();
                    if (playerCount > 2) {
                        playerDpParentTopLeft.setVisibility(View.VISIBLE);
                        setPlayerTheme(rotateColor(rotateColor(playerColor)), avatarLeft, rootView, 1);
                        bottomNameLabel.setText("");
                        avatarLeft.setImageBitmap(null);
                        showWheelTopLeft();
                        bottomRightPlayerView.setVisibility(View.VISIBLE);
                        setPlayerTheme(rotateColor(rotateColor(playerColor)), avatarFour, bottomIndicatorGroup, 2);
                        statusText.setText("");
                        avatarFour.setImageBitmap(null);
                        showWheelBottomRight();
                    } else {
                        playerDpParentTopLeft.setVisibility(View.GONE);
                        bottomRightPlayerView.setVisibility(View.GONE);
                    }
                } else {
                    // Known opponents: seat colours step around from the local player. Top-left is
                    // one colour on, top-right is two and bottom-right is three.
                    playerDpParentTopRight.setVisibility(View.VISIBLE);
                    setPlayerTheme(rotateColor(rotateColor(playerColor)), arrowImage, diceDialogTopRight, 2);
                    if (playerCount > 2) {
                        playerDpParentTopLeft.setVisibility(View.VISIBLE);
                        setPlayerTheme(rotateColor(playerColor), avatarLeft, rootView, 1);
                        bottomRightPlayerView.setVisibility(View.VISIBLE);
                        setPlayerTheme(rotateColor(rotateColor(rotateColor(playerColor))), avatarFour, bottomIndicatorGroup, 2);
                    } else {
                        playerDpParentTopLeft.setVisibility(View.GONE);
                        bottomRightPlayerView.setVisibility(View.GONE);
                    }
                    // info[0] is the avatar and info[1] the name. A missing key keeps that seat's
                    // wheel running.
                    Map<Integer, String[]> opponents = buildOpponentMap(dieConfig, playerCount, moveHistory);
                    if (opponents.containsKey(1)) {
                        String[] info = opponents.get(1);
                        bottomNameLabel.setText(info[1]);
                        GameImageUtils.loadAvatar(getContext(), avatarLeft, info[0]);
                        leftTextTopLeft.setVisibility(View.GONE);
                        setWheelInactive(leftWheel);
                        leftWheel.setVisibility(View.GONE);
                    } else {
                        bottomNameLabel.setText("");
                        avatarLeft.setImageBitmap(null);
                        showWheelTopLeft();
                    }
                    if (opponents.containsKey(2)) {
                        String[] info = opponents.get(2);
                        infoLabel.setText(info[1]);
                        GameImageUtils.loadAvatar(getContext(), arrowImage, info[0]);
                        leftTextTopRight.setVisibility(View.GONE);
                        setWheelInactive(centerWheel);
                        centerWheel.setVisibility(View.GONE);
                    } else {
                        infoLabel.setText("");
                        showWheelTopRight();
                        arrowImage.setImageBitmap(null);
                    }
                    if (opponents.containsKey(3)) {
                        String[] info = opponents.get(3);
                        statusText.setText(info[1]);
                        GameImageUtils.loadAvatar(getContext(), avatarFour, info[0]);
                        leftTextBottomRight.setVisibility(View.GONE);
                        setWheelInactive(matchingBottomRight);
                        matchingBottomRight.setVisibility(View.GONE);
                    } else {
                        statusText.setText("");
                        avatarFour.setImageBitmap(null);
                        showWheelBottomRight();
                    }
                }
            } else if (currentTurnState != null) {
                playerDpParentTopRight.setVisibility(View.VISIBLE);
                setPlayerTheme(rotateColor(rotateColor(playerColor)), arrowImage, diceDialogTopRight, 2);
                playerDpParentTopLeft.setVisibility(View.VISIBLE);
                setPlayerTheme(rotateColor(rotateColor(playerColor)), avatarLeft, rootView, 1);
                bottomRightPlayerView.setVisibility(View.VISIBLE);
                setPlayerTheme(rotateColor(rotateColor(playerColor)), avatarFour, bottomIndicatorGroup, 2);
                Map<Integer, String[]> opponents = buildRoomOpponentMap(currentTurnState);
                if (opponents.containsKey(1)) {
                    String[] info = opponents.get(1);
                    bottomNameLabel.setText(info[1]);
                    GameImageUtils.loadAvatar(getContext(), avatarLeft, info[0]);
                    leftTextTopLeft.setVisibility(View.GONE);
                    inviteTopLeft.setVisibility(View.GONE);
                } else {
                    bottomNameLabel.setText("");
                    avatarLeft.setImageBitmap(null);
                    showNameTop(2);
                }
                if (opponents.containsKey(2)) {
                    String[] info = opponents.get(2);
                    infoLabel.setText(info[1]);
                    GameImageUtils.loadAvatar(getContext(), arrowImage, info[0]);
                    leftTextTopRight.setVisibility(View.GONE);
                    inviteTopRight.setVisibility(View.GONE);
                } else {
                    infoLabel.setText("");
                    showNameRight(2);
                    arrowImage.setImageBitmap(null);
                }
                if (opponents.containsKey(3)) {
                    String[] info = opponents.get(3);
                    statusText.setText(info[1]);
                    GameImageUtils.loadAvatar(getContext(), avatarFour, info[0]);
                    leftTextBottomRight.setVisibility(View.GONE);
                    inviteBottomRight.setVisibility(View.GONE);
                } else {
                    statusText.setText("");
                    avatarFour.setImageBitmap(null);
                    showNameBottom(2);
                }
            } else {
                playerDpParentTopRight.setVisibility(View.VISIBLE);
                setPlayerTheme(rotateColor(rotateColor(playerColor)), arrowImage, diceDialogTopRight, 2);
                infoLabel.setText("");
                arrowImage.setImageBitmap(null);
                showNameRight(2);
                playerDpParentTopLeft.setVisibility(View.VISIBLE);
                setPlayerTheme(rotateColor(rotateColor(playerColor)), avatarLeft, rootView, 1);
                bottomNameLabel.setText("");
                avatarLeft.setImageBitmap(null);
                showNameTop(2);
                bottomRightPlayerView.setVisibility(View.VISIBLE);
                setPlayerTheme(rotateColor(rotateColor(playerColor)), avatarFour, bottomIndicatorGroup, 2);
                statusText.setText("");
                avatarFour.setImageBitmap(null);
                showNameBottom(2);
            }
            // Every timer ring, indicator and path is hidden whichever branch ran, so the board
            // starts with no seat marked as on turn.
            bottomLeftPie.setVisibility(View.GONE);
            pieRingTwo.setVisibility(View.GONE);
            bottomRightPie.setVisibility(View.GONE);
            pieRingOne.setVisibility(View.GONE);
            setLeftIndicatorVisibility(View.GONE);
            setBottomIndicatorVisibility(View.GONE);
            setRightIndicatorVisibility(View.GONE);
            setTopIndicatorVisibility(View.GONE);
            pathOne.setVisibility(View.GONE);
            pathTwo.setVisibility(View.GONE);
            bottomLeftArrow.setVisibility(View.GONE);
            bottomLeftArrow.setVisibility(View.GONE);
            botTurnIndicatorBottomLeft.setVisibility(View.GONE);
            bottomTurnAnimView.setVisibility(View.GONE);
            boardFrame.setVisibility(View.GONE);
        }
    }

    private void showWheelBottomRight() {
        // The GONE check keeps a second call from restarting a wheel that is already spinning.
        if (matchingBottomRight != null && getContext() != null && matchingBottomRight.getVisibility() == View.GONE) {
            setupWheel(matchingBottomRight, getContext(), "matchmaking_scroller.json");
            matchingBottomRight.setVisibility(View.VISIBLE);
        }
    }

    private void showWheelTopRight() {
        if (centerWheel != null && getContext() != null && centerWheel.getVisibility() == View.GONE) {
            setupWheel(centerWheel, getContext(), "matchmaking_scroller.json");
            centerWheel.setVisibility(View.VISIBLE);
        }
    }

    private void showWheelTopLeft() {
        if (leftWheel != null && getContext() != null && leftWheel.getVisibility() == View.GONE) {
            setupWheel(leftWheel, getContext(), "matchmaking_scroller.json");
            leftWheel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the room's players to seat slots as avatar and name pairs.
     */
    private Map<Integer, String[]> buildRoomOpponentMap(Details details) {
        Map<Integer, String[]> map = new HashMap<>();
        int playerTotal = countPlayers(details);
        // Assumes the fragment is attached to MainActivity and that details is not null.
        String userId = ((MainActivity) getActivity()).getUid();
        // With two or fewer players, any non-local player met after the first slot goes to key 2,
        // the top-right seat opposite the local player. If P1 is null, counting starts at slot 0
        // instead of 1.
        if (playerTotal <= 2) {
            int slot;
            if (details.getP1() != null) {
                if (!details.getP1().equals(userId)) {
                    map.put(0, new String[]{details.getP1a(), details.getP1n()});
                }
                slot = 1;
            } else {
                slot = 0;
            }
            if (details.getP2() != null) {
                if (details.getP2().equals(userId)) {
                    map.put(slot, new String[]{details.getP1a(), details.getP1n()});
                    slot++;
                } else {
                    map.put(playerTotal > 2 || slot == 0 ? slot : 2, new String[]{details.getP2a(), details.getP2n()});
                    slot++;
                }
            }
            if (details.getP3() != null) {
                if (details.getP3().equals(userId)) {
                    map.put(slot, new String[]{details.getP1a(), details.getP1n()});
                    slot++;
                } else {
                    map.put(playerTotal > 2 || slot == 0 ? slot : 2, new String[]{details.getP3a(), details.getP3n()});
                    slot++;
                }
            }
            if (details.getP4() != null) {
                if (!details.getP4().equals(userId)) {
                    map.put(playerTotal <= 2 && slot != 0 ? 2 : slot, new String[]{details.getP4a(), details.getP4n()});
                } else {
                    map.put(slot, new String[]{details.getP1a(), details.getP1n()});
                }
            }
        } else {
            int slot;
            if (details.getP1() != null) {
                if (!details.getP1().equals(userId)) {
                    map.put(0, new String[]{details.getP1a(), details.getP1n()});
                }
                slot = 1;
            } else {
                slot = 0;
            }
            if (details.getP2() != null) {
                if (details.getP2().equals(userId)) {
                    map.put(slot, new String[]{details.getP1a(), details.getP1n()});
                    slot++;
                } else {
                    map.put(slot, new String[]{details.getP2a(), details.getP2n()});
                    slot++;
                }
            }
            if (details.getP3() != null) {
                if (details.getP3().equals(userId)) {
                    map.put(slot, new String[]{details.getP1a(), details.getP1n()});
                    slot++;
                } else {
                    map.put(slot, new String[]{details.getP3a(), details.getP3n()});
                    slot++;
                }
            }
            if (details.getP4() != null) {
                if (!details.getP4().equals(userId)) {
                    map.put(slot, new String[]{details.getP4a(), details.getP4n()});
                } else {
                    map.put(slot, new String[]{details.getP1a(), details.getP1n()});
                }
            }
        }
        return map;
    }

    /**
     * Shows the "left" label for a seat, mapped to a screen corner through the same rotation
     * scheme as updateProgressRing.
     */
    private void highlightSeat(int activeSeatIndex) {
        // Negative indexes are ignored.
        if (activeSeatIndex <= -1) return;

        if (boardRotation == 270) {
            switch (activeSeatIndex) {
                case 0: showNameBottom(1); break;
                case 1: showNameLeft(1); break;
                case 2: showNameTop(1); break;
                case 3: showNameRight(1); break;
            }
        } else if (boardRotation == 180) {
            switch (activeSeatIndex) {
                case 0: showNameRight(1); break;
                case 1: showNameBottom(1); break;
                case 2: showNameLeft(1); break;
                case 3: showNameTop(1); break;
            }
        } else if (boardRotation == 90) {
            switch (activeSeatIndex) {
                case 0: showNameTop(1); break;
                case 1: showNameRight(1); break;
                case 2: showNameBottom(1); break;
                case 3: showNameLeft(1); break;
            }
        } else {
            switch (activeSeatIndex) {
                case 0: showNameLeft(1); break;
                case 1: showNameTop(1); break;
                case 2: showNameRight(1); break;
                case 3: showNameBottom(1); break;
            }
        }
    }

    private void showNameLeft(int activeSeatIndex) {
        toggleSeatLabel(leftTextBottomLeft, inviteBottomLeft, activeSeatIndex);
    }

    private void showNameTop(int activeSeatIndex) {
        toggleSeatLabel(leftTextTopLeft, inviteTopLeft, activeSeatIndex);
    }

    private void showNameRight(int activeSeatIndex) {
        toggleSeatLabel(leftTextTopRight, inviteTopRight, activeSeatIndex);
    }

    private void showNameBottom(int activeSeatIndex) {
        toggleSeatLabel(leftTextBottomRight, inviteBottomRight, activeSeatIndex);
    }

    /**
     * A value of 1 shows the label and hides the other view; any other value does the reverse, so
     * exactly one of the two is visible.
     */
    private void toggleSeatLabel(TextView label, View exitButton, int activeSeatIndex) {
        if (activeSeatIndex == 1) {
            exitButton.setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
            label.setText(com.jaldarix.ludo.R.string.left);
        } else {
            label.setVisibility(View.GONE);
            exitButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancel UI timer
     */
    private void cancelTimer() {
        // Cleared after cancelling so that repeated calls do nothing.
        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer = null;
        }
    }

    /**
     * The engine rolls first. Only on the local turn is the turn ended and the roll animation
     * started, and endTurn runs before the animation.
     */
    private void rollDice() {
        gameEngine.rollDice(getActivity());

        if (isLocalTurn()) {
            if (gameController != null) {
                gameController.endTurn();
            }

            // Both paths play the same animation, so it runs whether or not gameController exists.
            if (gameController == null) {
                playRollAnimation(1);
            } else {
                playRollAnimation(1);
            }
        }
    }

    private void playRollAnimation(int isFromBot) {

        // Stored as roll and getC joined by "~", e.g. a roll of 4 gives "4~" followed by getC. It
        // is recorded before cleanup and animation run.
        lastDiceData = gameEngine.getCurrentRoll() + "~" + gameEngine.getCurrentState().getC();
        hideTurnArrows(gameEngine.getStartField());

        stopCountdown();
        animateDice(isFromBot);
        // Sound is skipped while isLayoutReady is set, as with the timer tick.
        if (!isLayoutReady) {
            SoundManager.getInstance().playDiceRoll(getContext());
        }
    }

    /**
     * Indicators are updated before the early return, so the local user sees them too. Vibration
     * and move handling only run when isLocalUser is false.
     */
    private void onDiceAnimationEnd(boolean isLocalUser, boolean forceWait) {
        animationRunning = false;
        DebugLog.log("###", "diceAnim finished.");
        gameEngine.setBusy(true);

        showTurnIndicators(gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU()));

        if (isLocalUser)
            return;

        // Vibrates only when the player on turn is this device's player and the roll is 6.
        if (gameEngine.getCurrentState() != null &&
                gameEngine.getPlayerKey().equals(gameEngine.getCurrentState().getU()) &&
                gameEngine.getCurrentRoll() == 6) {
            vibrateOnTurn();
        }
        handleMoveAvailable(forceWait);
    }

    private boolean canSplitPath = false;

    /**
     * Acts only when the engine is busy and it is the local player's turn, yet always leaves the
     * engine busy on return. The timeout path defers each follow-up by 1000 ms through a Handler
     * bound to the calling thread's Looper.
     */
    private void handleMoveAvailable(boolean timeout) {
        DebugLog.log("###", "onMoveAvailable Called");
        DebugLog.log("###", "onMoveAvailable current players turn: " + isLocalTurn() + ", can moveToken: " + gameEngine.isBusy());
        // local player turn check
        if (gameEngine.isBusy()) {
            if (isLocalTurn()) {
                // Three sixes forfeit the turn without evaluating any move.
                boolean skipTurn = gameEngine.hasThreeSixes();
                DebugLog.log("###", "onMoveAvailable skipping turn: " + skipTurn);
                if (!skipTurn) {
                    List<MoveScore> availableMove = null;
                    TokenPosition[] tokens;
                    boolean isShowRing;
                    String playerKey;
                    if (!canSplitPath) {
                        tokens = gameEngine.getTokenPositions();
                        playerKey = gameEngine.getPlayerKey();
                    } else {
                        // With split paths and all four own tokens home, the partner's tokens are
                        // moved instead and the move is marked pending. A null partner list counts
                        // as no moves.
                        if (gameEngine.countHomeTokens() < 4) {
                            tokens = gameEngine.getTokenPositions();
                            playerKey = gameEngine.getPlayerKey();
                        } else {
                            playerKey = gameEngine.getPartnerKey();
                            gameEngine.setMovePending(true);
                            List<TokenPosition> partnerTokens = gameEngine.getTokenPositionsList(playerKey);
                            if (partnerTokens != null)
                                tokens = partnerTokens.toArray(new TokenPosition[partnerTokens.size()]);
                            else
                                tokens = new TokenPosition[0];
                        }
                    }

                    availableMove = filterMovableTokens(gameEngine.evaluateTokenMoves(tokens,
                            (getActivity() != null) ? ((MainActivity) getActivity()).getUid() : null, gameController.getTitle(),
                            gameController.getSubtitle(), gameController.getTurn(), false, playerKey));
                    int availableMoveSize = availableMove.size();
                    DebugLog.log("###", "now checking Move availableMove size: " + availableMove.size());
                    if (availableMoveSize > 0) {
                        gameEngine.setDiceValue(0);
                        // A single move plays itself, right away or 1000 ms later on timeout.
                        // Several moves wait for a tap, with their tokens animating.
                        if (availableMoveSize == 1) {
                            if (timeout) {
                                delayHandler = new Handler();
                                delayHandler.postDelayed(refreshRunnable, 1000);
                            } else {
                                autoMoveSingleToken();
                            }
                        } else {
                            // The ring is hidden only when the game type is non-zero, a state
                            // exists and lastTokenIndex - 1 equals its turn index.
                            isShowRing = gameEngine.getGameType() == 0 || gameEngine.getCurrentState() == null
                                    || (lastTokenIndex - 1) != gameEngine.getCurrentState().getC();
                            for (MoveScore move : availableMove) {
                                if (isShowRing)
                                    showActiveRing(move.homeScore);
                                gameEngine.getTokenById(move.baseScore).setActive(true);
                            }
                            autoMoved = true;
                            DebugLog.log("###", "now animating Token for available move.");
                        }
                    } else {
                        autoMoved = false;
                        // Counts home plus base tokens, so this also holds when every token is
                        // still in base.
                        if (isAllTokensFinished()) {
                            gameEngine.setDiceValue(gameEngine.getDiceValue() + 1);
                        }
                        gameEngine.setSkipTurn(true);
                        if (timeout) {
                            delayHandler = new Handler();
                            delayHandler.postDelayed(noMoveRunnable, 1000);
                            gameEngine.setTimestamp(0);
                        } else
                            handleNoMoveAvailable();
                    }
                } else {
                    autoMoved = false;
                    gameEngine.setSkipTurn(true);
                    if (timeout) {
                        delayHandler = new Handler();
                        delayHandler.postDelayed(noMoveRunnable, 1000);
                        gameEngine.setTimestamp(0);
                    } else
                        handleNoMoveAvailable();
                }
            }
        }
        gameEngine.setBusy(true);
    }

    /**
     * Re-evaluates moves when it runs, because it may fire 1000 ms after they were first checked,
     * then plays the first one. Does nothing if the fragment is detached or the turn is no longer
     * local.
     */
    private void autoMoveSingleToken() {
        if (getContext() == null)
            return;
        if (!isLocalTurn())
            return;
        List<MoveScore> availableMove = null;
        TokenPosition[] tokens;
        String playerKey;
        if (!canSplitPath) {
            tokens = gameEngine.getTokenPositions();
            playerKey = gameEngine.getPlayerKey();
        } else {
            if (gameEngine.countHomeTokens() < 4) {
                tokens = gameEngine.getTokenPositions();
                playerKey = gameEngine.getPlayerKey();
            } else {
                playerKey = gameEngine.getPartnerKey();
                gameEngine.setMovePending(true);
                List<TokenPosition> partnerTokens = gameEngine.getTokenPositionsList(playerKey);
                tokens = partnerTokens.toArray(new TokenPosition[partnerTokens.size()]);
            }
        }

        availableMove = filterMovableTokens(gameEngine.evaluateTokenMoves(tokens,
                (getActivity() != null) ? ((MainActivity) getActivity()).getUid() : null, gameController.getTitle(),
                gameController.getSubtitle(), gameController.getTurn(), false, playerKey));
        autoMoved = false;
        clearAllTokens();
        DebugLog.log("###", "now sending singleMove availableMove size: " + availableMove.size());
        if (!availableMove.isEmpty()) {
            gameEngine.applyOutcome(availableMove.get(0));
            // XP is given only for the local player's own move: 1 for a KILL, 2 for HOME. None is
            // given while a partner move is pending or when there are no user stats.
            if (availableMove.get(0).priority == Priority.KILL) {
                if (!gameEngine.isMovePending() && AppPreferences.getInstance().getUserStats() != null)
                    LudoUtils.awardXp(getActivity(), 1, !canSplitPath);
            } else if (availableMove.get(0).priority == Priority.HOME) {
                if (!gameEngine.isMovePending() && AppPreferences.getInstance().getUserStats() != null)
                    LudoUtils.awardXp(getActivity(), 2, !canSplitPath);
            }
            DebugLog.log("###", "single auto moving token: " + availableMove.get(0).baseScore);
            onTokenMoveDone();
        }
    }

    /**
     * Ends the turn the same way a finished move does, as a tap on the turn view.
     */
    private void handleNoMoveAvailable() {
        if (getContext() == null || gameEngine == null)
            return;
        if (!isLocalTurn())
            return;
        DebugLog.log("###", "NO move available");
        animateTokenMove(gameEngine.getCurrentState().getU());
    }

    /**
     * Assumes four tokens per player. True for any mix of home and base tokens that adds up to 4.
     */
    private boolean isAllTokensFinished() {
        int t4Count = gameEngine.countHomeTokens() + gameEngine.countTokensAtBase();
        return t4Count == 4;
    }

    /**
     * Fills the shared map with unrotated {row, column} pairs on a 15 x 15 grid. Readers use index
     * 0 as the row and index 1 as the column. Any earlier rotation is discarded.
     */
    private void initTrackCoords() {
        if (startPositions != null) {
            if (!startPositions.isEmpty()) {
                startPositions.clear();
            }
            startPositions = null;
        }
        startPositions = new HashMap<>();
        startPositions.put(1, new int[]{13, 6});
        startPositions.put(2, new int[]{12, 6});
        startPositions.put(3, new int[]{11, 6});
        startPositions.put(4, new int[]{10, 6});
        startPositions.put(5, new int[]{9, 6});
        startPositions.put(6, new int[]{8, 5});
        startPositions.put(7, new int[]{8, 4});
        startPositions.put(8, new int[]{8, 3});
        startPositions.put(9, new int[]{8, 2});
        startPositions.put(10, new int[]{8, 1});
        startPositions.put(11, new int[]{8, 0});
        startPositions.put(12, new int[]{7, 0});
        startPositions.put(13, new int[]{6, 0});
        startPositions.put(14, new int[]{6, 1});
        startPositions.put(15, new int[]{6, 2});
        startPositions.put(16, new int[]{6, 3});
        startPositions.put(17, new int[]{6, 4});
        startPositions.put(18, new int[]{6, 5});
        startPositions.put(19, new int[]{5, 6});
        startPositions.put(20, new int[]{4, 6});
        startPositions.put(21, new int[]{3, 6});
        startPositions.put(22, new int[]{2, 6});
        startPositions.put(23, new int[]{1, 6});
        startPositions.put(24, new int[]{0, 6});
        startPositions.put(25, new int[]{0, 7});
        startPositions.put(26, new int[]{0, 8});
        startPositions.put(27, new int[]{1, 8});
        startPositions.put(28, new int[]{2, 8});
        startPositions.put(29, new int[]{3, 8});
        startPositions.put(30, new int[]{4, 8});
        startPositions.put(31, new int[]{5, 8});
        startPositions.put(32, new int[]{6, 9});
        startPositions.put(33, new int[]{6, 10});
        startPositions.put(34, new int[]{6, 11});
        startPositions.put(35, new int[]{6, 12});
        startPositions.put(36, new int[]{6, 13});
        startPositions.put(37, new int[]{6, 14});
        startPositions.put(38, new int[]{7, 14});
        startPositions.put(39, new int[]{8, 14});
        startPositions.put(40, new int[]{8, 13});
        startPositions.put(41, new int[]{8, 12});
        startPositions.put(42, new int[]{8, 11});
        startPositions.put(43, new int[]{8, 10});
        startPositions.put(44, new int[]{8, 9});
        startPositions.put(45, new int[]{9, 8});
        startPositions.put(46, new int[]{10, 8});
        startPositions.put(47, new int[]{11, 8});
        startPositions.put(48, new int[]{12, 8});
        startPositions.put(49, new int[]{13, 8});
        startPositions.put(50, new int[]{14, 8});
        startPositions.put(51, new int[]{14, 7});
        startPositions.put(52, new int[]{13, 7});
        startPositions.put(53, new int[]{12, 7});
        startPositions.put(54, new int[]{11, 7});
        startPositions.put(55, new int[]{10, 7});
        startPositions.put(56, new int[]{9, 7});
        startPositions.put(57, new int[]{8, 7});
        startPositions.put(58, new int[]{14, 6});
        startPositions.put(59, new int[]{7, 1});
        startPositions.put(60, new int[]{7, 2});
        startPositions.put(61, new int[]{7, 3});
        startPositions.put(62, new int[]{7, 4});
        startPositions.put(63, new int[]{7, 5});
        startPositions.put(64, new int[]{7, 6});
        startPositions.put(65, new int[]{1, 7});
        startPositions.put(66, new int[]{2, 7});
        startPositions.put(67, new int[]{3, 7});
        startPositions.put(68, new int[]{4, 7});
        startPositions.put(69, new int[]{5, 7});
        startPositions.put(70, new int[]{6, 7});
        startPositions.put(71, new int[]{7, 13});
        startPositions.put(72, new int[]{7, 12});
        startPositions.put(73, new int[]{7, 11});
        startPositions.put(74, new int[]{7, 10});
        startPositions.put(75, new int[]{7, 9});
        startPositions.put(76, new int[]{7, 8});
        startPositions.put(77, new int[]{11, 3});
        startPositions.put(78, new int[]{11, 2});
        startPositions.put(79, new int[]{12, 2});
        startPositions.put(80, new int[]{12, 3});
        startPositions.put(81, new int[]{3, 3});
        startPositions.put(82, new int[]{3, 2});
        startPositions.put(83, new int[]{2, 2});
        startPositions.put(84, new int[]{2, 3});
        startPositions.put(85, new int[]{3, 11});
        startPositions.put(86, new int[]{3, 12});
        startPositions.put(87, new int[]{2, 12});
        startPositions.put(88, new int[]{2, 11});
        startPositions.put(89, new int[]{11, 11});
        startPositions.put(90, new int[]{11, 12});
        startPositions.put(91, new int[]{12, 12});
        startPositions.put(92, new int[]{12, 11});
    }

    /**
     * Rotates every key in startPositions clockwise by (4 - turn) quarter turns for turns 1 to 3,
     * and leaves it as is for any other turn. The rotation works on the current map, which is
     * rebuilt only when null or empty, so a second call turns an already rotated board again.
     * updateTokenPositions runs even when nothing rotates.
     */
    private void rotateBoard(int turn) {
        if (startPositions == null || startPositions.isEmpty())
            initTrackCoords();
        int rotations = 0;
        // clockwise rotation
        switch (turn) {
            case 1:
                rotations = 3;
                break;
            case 2:
                rotations = 2;
                break;
            case 3:
                rotations = 1;
                break;
            default:
                rotations = 0;
                break;
        }
        // rotate n-times
        if (rotations > 0) {
            int mapRow = 15;
            int mapCol = 15;
            int[][] grid = new int[mapRow][mapCol];
            for (int i = 0; i < mapRow; i++) {
                for (int j = 0; j < mapCol; j++) {
                    int index = -1;
                    // Each cell takes the key whose pair matches it, or -1 when none does. If two
                    // keys shared one cell, only the last one in map iteration order would survive
                    // the write-back.
                    for (int key : startPositions.keySet()) {
                        int[] arr = startPositions.get(key);
                        if (arr[0] == i && arr[1] == j)
                            index = key;
                    }
                    grid[i][j] = index;
                }
            }
            // N / 2 layers are cycled. For N = 15 that is layers 0 to 6, and the centre cell (7,
            // 7) never moves.
            int N = grid.length;
            for (int step = 0; step < rotations; step++) {
                // layer depth
                for (int j = 0; j < N / 2; j++) {
                    // column rotation
                    for (int k = 0; k < N - j * 2 - 1; k++) {
                        // Four-way swap: left edge moves to top, bottom to left, right to bottom,
                        // top to right, which is one clockwise quarter turn. A cell (r, c) ends at
                        // (c, N - 1 - r): key 24 at (0, 6) moves to (6, 14), where key 37 started.
                        int temp = grid[j][j + k];
                        grid[j][j + k] = grid[N - j - 1 - k][j];
                        grid[N - j - 1 - k][j] = grid[N - j - 1][N - j - 1 - k];
                        grid[N - j - 1][N - j - 1 - k] = grid[j + k][N - j - 1];
                        grid[j + k][N - j - 1] = temp;
                    }
                }
            }
            // Only keys found in the grid are rewritten; cells left at -1 are ignored.
            for (int i = 0; i < mapRow; i++) {
                for (int j = 0; j < mapCol; j++) {
                    int index = grid[i][j];
                    if (index > -1)
                        startPositions.put(index, new int[]{i, j});
                }
            }
        }
        updateTokenPositions();
    }

    /**
     * Needs boardLayout to be laid out, since its window position feeds every coordinate. After
     * recomputing positions it compares the selected token with the current turn index: lower
     * advances the turn, equal refreshes after a roll, higher does nothing.
     */
    private void updateTokenPositions() {
        if (safePositions != null) {
            if (!safePositions.isEmpty())
                safePositions.clear();
            safePositions = null;
        }

        if (startPositions != null) {
            safePositions = new HashMap<>();
            int[] pos_xy = new int[]{0, 0};
            boardLayout.getLocationInWindow(pos_xy);
            int yy = pos_xy[1];
            int xx = pos_xy[0];
            if (gameEngine != null)
                gameEngine.setSavedValues(yy, xx, boardPadding / 2);
            for (int i : startPositions.keySet()) {
                safePositions.put(i, computeSquareCoords(yy, xx, i));
            }
        }
        onViewCreatedHook();
        if (gameEngine != null) {
            gameEngine.updateAllTokens();
            clearAllTokens();
            if (gameEngine.getSelectedToken() < gameEngine.getCurrentState().getC()) {
                advanceTurn();
            } else if (gameEngine.getSelectedToken() == gameEngine.getCurrentState().getC()) {
                refreshAfterRoll();
            }
        }
    }

    /**
     * Returns {x, y} in window pixels. x is column times cellSize plus the board's x and half the
     * padding, and y is the row worked the same way. Example: cellSize 40, padding 20, board at x
     * 100, y 200, key 1 at {13, 6} gives x = 6*40 + 100 + 10 = 350 and y = 13*40 + 200 + 10 = 730.
     */
    private int[] computeSquareCoords(int y, int x, int i) {
        int[] co = new int[2];
        co[0] = (startPositions.get(i)[1] * cellSize) + (x + (boardPadding / 2));
        co[1] = (startPositions.get(i)[0] * cellSize) + (y + (boardPadding / 2));
        // home-base cells sit half a cell off their grid square, depending on the board rotation
        if (i == 77 || i == 84 || i == 87 || i == 90) {
            // boardRotation is compared exactly with 90, 180 and 270; any other value, 0 included,
            // takes the last branch. Each group of four keys uses a different quadrant for each
            // rotation.
            if (boardRotation == 90) {
                co = offsetCoordsByQuadrant(co, 1);
            } else if (boardRotation == 180) {
                co = offsetCoordsByQuadrant(co, 2);
            } else if (boardRotation == 270) {
                co = offsetCoordsByQuadrant(co, 3);
            } else {
                co = offsetCoordsByQuadrant(co, 4);
            }
        } else if (i == 78 || i == 83 || i == 88 || i == 89) {
            if (boardRotation == 90) {
                co = offsetCoordsByQuadrant(co, 4);
            } else if (boardRotation == 180) {
                co = offsetCoordsByQuadrant(co, 1);
            } else if (boardRotation == 270) {
                co = offsetCoordsByQuadrant(co, 2);
            } else {
                co = offsetCoordsByQuadrant(co, 3);
            }
        } else if (i == 79 || i == 82 || i == 85 || i == 92) {
            if (boardRotation == 90) {
                co = offsetCoordsByQuadrant(co, 3);
            } else if (boardRotation == 180) {
                co = offsetCoordsByQuadrant(co, 4);
            } else if (boardRotation == 270) {
                co = offsetCoordsByQuadrant(co, 1);
            } else {
                co = offsetCoordsByQuadrant(co, 2);
            }
        } else if (i == 80 || i == 81 || i == 86 || i == 91) {
            if (boardRotation == 90) {
                co = offsetCoordsByQuadrant(co, 2);
            } else if (boardRotation == 180) {
                co = offsetCoordsByQuadrant(co, 3);
            } else if (boardRotation == 270) {
                co = offsetCoordsByQuadrant(co, 4);
            } else {
                co = offsetCoordsByQuadrant(co, 1);
            }
        }
        return co;
    }

    /**
     * Shifts the coordinates by half a cell toward the given quadrant.
     */
    private int[] offsetCoordsByQuadrant(int[] coords, int quadrant) {
        // Changes coords in place and returns the same array. cellSize / 2 rounds down, so an odd
        // cell size shifts by one pixel less than half. Quadrant 1 moves right and down in screen
        // coordinates, and 3 moves left and up. Any value outside 1 to 4 leaves coords unchanged.
        switch (quadrant) {
            case 1:
                coords[0] += cellSize / 2;
                coords[1] += cellSize / 2;
                break;
            case 2:
                coords[0] -= cellSize / 2;
                coords[1] += cellSize / 2;
                break;
            case 3:
                coords[0] -= cellSize / 2;
                coords[1] -= cellSize / 2;
                break;
            case 4:
                coords[0] += cellSize / 2;
                coords[1] -= cellSize / 2;
                break;
        }
        return coords;
    }

    /**
     * Every child of animatingArea must be a FrameLayout whose first child, if any, is an
     * ImageView. Each one is stopped and hidden before all children are removed.
     */
    private void clearSparks(int position) {
        if (animatingArea != null) {
            for (int i = 0; i < animatingArea.getChildCount(); i++) {
                FrameLayout container = (FrameLayout) animatingArea.getChildAt(i);
                if (container != null) {
                    container.clearAnimation();
                    ImageView spark = (ImageView) container.getChildAt(0);
                    if (spark != null) {
                        spark.clearAnimation();
                        spark.setVisibility(View.INVISIBLE);
                    }
                }
            }
            animatingArea.removeAllViews();
        }
    }

    /**
     * Returns early without a current state or a local turn. Otherwise it passes control on as a
     * tap on the turn view.
     */
    private void onTokenMoveDone() {
        if (gameEngine.getCurrentState() == null || !isLocalTurn())
            return;
        DebugLog.log("###", "token move done");
        animateTokenMove(gameEngine.getCurrentState().getU());

    }
    private ParticleSystem burstEmitter;

    /**
     * Splits q over four emitters with q / 4 particles each, so q below 4 emits nothing; q = 20
     * gives 5 per emitter. Each emitter is kept in a field so stopStarBurst can reach it, and a
     * second call replaces those references.
     */
    private void startStarBurst(View v, int q) {
        q = q / 4;
        confettiOne = new ParticleSystem(getActivity(), q, R.drawable.star_1, 2000);
        confettiOne.setScaleRange(0.1f, 1.0f);
        confettiOne.setSpeedRange(0.1f, 0.55f);
        confettiOne.setRotationSpeedRange(90, 180);
        confettiOne.setFadeOut(100, new AccelerateInterpolator());
        confettiOne.oneShot(v, 12);
        confettiTwo = new ParticleSystem(getActivity(), q, R.drawable.star_2, 2000);
        confettiTwo.setScaleRange(0.1f, 1.0f);
        confettiTwo.setSpeedRange(0.1f, 0.55f);
        confettiTwo.setRotationSpeedRange(90, 180);
        confettiTwo.setFadeOut(100, new AccelerateInterpolator());
        confettiTwo.oneShot(v, 12);
        confettiThree = new ParticleSystem(getActivity(), q, R.drawable.star_3, 2000);
        confettiThree.setScaleRange(0.1f, 1.0f);
        confettiThree.setSpeedRange(0.1f, 0.55f);
        confettiThree.setRotationSpeedRange(90, 180);
        confettiThree.setFadeOut(100, new AccelerateInterpolator());
        confettiThree.oneShot(v, 12);
        burstEmitter = new ParticleSystem(getActivity(), q, R.drawable.star_4, 2000);
        burstEmitter.setScaleRange(0.1f, 1.0f);
        burstEmitter.setSpeedRange(0.1f, 0.55f);
        burstEmitter.setRotationSpeedRange(90, 180);
        burstEmitter.setFadeOut(100, new AccelerateInterpolator());
        burstEmitter.oneShot(v, 12);
    }

    /**
     * Reaches only the emitters from the latest startStarBurst call, and skips null ones.
     */
    private void stopStarBurst() {
        if (confettiOne != null)
            confettiOne.cancel();
        if (confettiTwo != null)
            confettiTwo.cancel();
        if (confettiThree != null)
            confettiThree.cancel();
        if (burstEmitter != null)
            burstEmitter.cancel();
    }
    private boolean diceAnimating;
    private Handler animHandler;
    private PlayerSet currentPlayer;
    private int boardScale;
    private boolean attached;
    private ChatAdapter adapter;
    /**
     * Set, together with lastMessage, lastMoveId and endToken, only when applyGameState parks an
     * update while the dice is spinning.
     */
    private BoardRecord lastTurn;
    private MoveHandler bundleHandler;
    private boolean isActive;
    private int diceValue;
    private Bundle savedState;
    ExitDialog currentAnimator = null;

    /**
     * Spins the dice in the slot of the player whose turn it is and schedules the end of the spin.
     * i is passed unchanged to handleTurnResult.
     */
    private void animateDice(int i) {

        diceAnimating = true;
        View view[] = {null};
        int playerIndex = gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU());
        if (playerIndex > -1) {
            // The view for player i at rotation r is the rotation-0 view of player (i + r/90) % 4;
            // for example, at 180 degrees player 1 gets the rotation-0 view of player 3,
            // bottomPanel. endDiceAnimation keeps an identical table, so both must change
            // together. boardRotation is compared exactly, and any other value uses the rotation-0
            // table.
            if (boardRotation == 270f) {
                switch (playerIndex) {
                    case 0: {
                        view[0] = bottomPanel;
                        break;
                    }
                    case 1: {
                        view[0] = bottomTurnIndicator;
                        break;
                    }
                    case 2: {
                        view[0] = diceTopLeft;
                        break;
                    }
                    case 3: {
                        view[0] = dialogRootView;
                        break;
                    }
                }
            } else if (boardRotation == 180f) {
                switch (playerIndex) {
                    case 0: {
                        view[0] = dialogRootView;
                        break;
                    }
                    case 1: {
                        view[0] = bottomPanel;
                        break;
                    }
                    case 2: {
                        view[0] = bottomTurnIndicator;
                        break;
                    }
                    case 3: {
                        view[0] = diceTopLeft;
                        break;
                    }
                }
            } else if (boardRotation == 90f) {
                switch (playerIndex) {
                    case 0: {
                        view[0] = diceTopLeft;
                        break;
                    }
                    case 1: {
                        view[0] = dialogRootView;
                        break;
                    }
                    case 2: {
                        view[0] = bottomPanel;
                        break;
                    }
                    case 3: {
                        view[0] = bottomTurnIndicator;
                        break;
                    }
                }
            } else {
                switch (playerIndex) {
                    case 0: {
                        view[0] = bottomTurnIndicator;
                        break;
                    }
                    case 1: {
                        view[0] = diceTopLeft;
                        break;
                    }
                    case 2: {
                        view[0] = dialogRootView;
                        break;
                    }
                    case 3: {
                        view[0] = bottomPanel;
                        break;
                    }
                }
            }
        } else {
            return;
        }
        if(view[0] != null) {
            view[0].setBackgroundResource(R.drawable.dice_animation);
            view[0].startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enlarge_dice_animation));
            AnimationDrawable animation = (AnimationDrawable) view[0].getBackground();
            if (animation != null)
                animation.start();


            // Only one hide runnable is pending at a time, and any delayed work on delayHandler is
            // dropped as well.
            cancelAnimCallbacks();
            this.animHandler = new Handler();
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    // If endDiceAnimation already ran, diceAnimating is false and this does
                    // nothing, so the turn result is not handled twice.
                    if (getContext() != null && diceAnimating) {
                        endDiceAnimation(false, true, i);
                    }
                }
            };
            // Records the current state's turn value when the spin starts.
            if (gameEngine != null && gameEngine.getCurrentState() != null)
                diceValue = gameEngine.getCurrentState().getC();
            // The dice animation is shown for 525 ms before the face is set and the turn result
            // handled.
            this.animHandler.postDelayed(hideRunnable, 525);
        }
    }

    /**
     * Stops the spin and shows the rolled face in the current player's slot. It does nothing
     * without an engine or a known player index.
     */
    private void endDiceAnimation(boolean simpleAnimation, boolean anim, int i) {
        View view[] = {null};
        if (gameEngine != null) {
            int playerIndex = gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU());
            if (playerIndex > -1) {
                if (boardRotation == 270f) {
                    switch (playerIndex) {
                        case 0: {
                            view[0] = bottomPanel;
                            break;
                        }
                        case 1: {
                            view[0] = bottomTurnIndicator;
                            break;
                        }
                        case 2: {
                            view[0] = diceTopLeft;
                            break;
                        }
                        case 3: {
                            view[0] = dialogRootView;
                            break;
                        }
                    }
                } else if (boardRotation == 180f) {
                    switch (playerIndex) {
                        case 0: {
                            view[0] = dialogRootView;
                            break;
                        }
                        case 1: {
                            view[0] = bottomPanel;
                            break;
                        }
                        case 2: {
                            view[0] = bottomTurnIndicator;
                            break;
                        }
                        case 3: {
                            view[0] = diceTopLeft;
                            break;
                        }
                    }
                } else if (boardRotation == 90f) {
                    switch (playerIndex) {
                        case 0: {
                            view[0] = diceTopLeft;
                            break;
                        }
                        case 1: {
                            view[0] = dialogRootView;
                            break;
                        }
                        case 2: {
                            view[0] = bottomPanel;
                            break;
                        }
                        case 3: {
                            view[0] = bottomTurnIndicator;
                            break;
                        }
                    }
                } else {
                    switch (playerIndex) {
                        case 0: {
                            view[0] = bottomTurnIndicator;
                            break;
                        }
                        case 1: {
                            view[0] = diceTopLeft;
                            break;
                        }
                        case 2: {
                            view[0] = dialogRootView;
                            break;
                        }
                        case 3: {
                            view[0] = bottomPanel;
                            break;
                        }
                    }
                }
            } else {
                return;
            }

            if(view[0] != null) {
                // The animation background is set again before stop(), so the drawable being
                // stopped is an AnimationDrawable even if a face was already shown.
                view[0].setBackgroundResource(R.drawable.dice_animation);
                if (view[0].getBackground() != null && view[0].getBackground() instanceof AnimationDrawable) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) view[0].getBackground();
                    if (animationDrawable != null)
                        animationDrawable.stop();
                }


                view[0].setBackgroundResource(diceFaceRes());
                diceAnimating = false;
                // simpleAnimation only shows the face; the turn result is handled only for a real
                // roll.
                if (!simpleAnimation) {
                    handleTurnResult(i);
                }
                // A parked state update from applyGameState is synced once the dice has stopped.
                if (lastTurn != null) {
                    scheduleMoveSync();
                }
            }
        }
    }

    private void redrawBoard(boolean simpleAnimation, boolean d) {
        onDiceAnimationEnd(simpleAnimation, d);
        boardView2.invalidate();
        layoutPieces(getContext(), boardRotation, boardScale);

    }

    /**
     * Nulling the handlers lets the next spin create fresh ones.
     */
    private void cancelAnimCallbacks() {

        if (animHandler != null) {
            animHandler.removeCallbacks(hideRunnable);
            animHandler = null;
            hideRunnable = null;
        }
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }
    }

    /**
     * Returns drawable dice face resource id for the current roll.
     */
    private int diceFaceRes() {
        int roll = gameEngine.getCurrentRoll();
        int res;
        switch (roll) {
            case 2: res = R.drawable.dice_2; break;
            case 3: res = R.drawable.dice_3; break;
            case 4: res = R.drawable.dice_4; break;
            case 5: res = R.drawable.dice_5; break;
            case 6: res = R.drawable.dice_6; break;
            // Any roll outside 2..6, including 0 or a negative, shows the one face.
            default: res = R.drawable.dice_1; break;
        }
        return res;
    }

    private void showActiveRing(int tokenIndex) {
        if (getContext() == null) return;
        
        // Nothing to show without known positions
        if (safePositions == null || safePositions.isEmpty()) {
            return;
        }

        FrameLayout ringFrame = new FrameLayout(getContext());
        // The ring is two cells square and is placed half a cell up and left of the stored point.
        // For cellSize 40 and point (200, 300), the frame spans 80 px from (180, 280).
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cellSize + cellSize, cellSize + cellSize);
        ringFrame.setLayoutParams(params);

        ImageView ringImage = new ImageView(getContext());
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        ringImage.setLayoutParams(imgParams);
        ringImage.setImageResource(R.drawable.active_token_ring);
        ringImage.setVisibility(View.INVISIBLE);

        ringFrame.addView(ringImage);
        // The ring is added to animatingArea and is not removed in this method.
        animatingArea.addView(ringFrame);
        // tokenIndex must be a key of safePositions.
        int[] pos = safePositions.get(tokenIndex);
        ringFrame.setX(pos[0] - (cellSize / 2));
        ringFrame.setY(pos[1] - (cellSize / 2));
        ringImage.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_available));
        ringImage.setVisibility(View.VISIBLE);
    }

    /**
     * Clears sparks for every token that has a start position. It does nothing while
     * startPositions is null or empty.
     */
    private void clearAllTokens() {
        if (startPositions != null && !startPositions.isEmpty()) {
            Set<Integer> keys = startPositions.keySet();
            for (Integer key : keys) {
                clearSparks(key);
            }
        }
    }

    /**
     * rollMe and rollOp are roll values that the engine stores as codes. message starts with the
     * time left in ms, followed by a comma.
     */
    public void applyGameState(BoardRecord state, String message, String matchId,
                               int turnCode, boolean reset, int rollMe, int index,
                               int rollOp) {
        if (getContext() == null) {
            return;
        }

        cancelHint();
        cancelTimer();
        cancelScheduledSync();

        // Fields of any previously parked update are cleared before this state is handled.
        lastTurn = null;
        lastMoveId = null;
        endToken = null;
        lastMessage = null;
        boolean deferred = false;
        hasMovesPending = false;

        cancelTurnTimeout();
        resetProgress();
        markUndoDisabled();
        refreshUndoCounter();
        countdownText.setVisibility(View.GONE);
        countdownPanel.setVisibility(View.GONE);

        // The first state creates the engine through startGame. Room state and rolls that arrived
        // before that are replayed afterwards.
        boolean isNewGame = gameEngine == null;

        if (isNewGame) {
            isDrawn = true;

            dismissDialogs();
            dismissWaitingDialog();
            this.startGame(state, matchId, turnCode, index);
            if (gameController != null) {
                String uuid = gameController.getTitle();
                updateUndoPanel(uuid, AppPreferences.getInstance().getUndoAttempts());
                String oldUuid = AppPreferences.getInstance().getOldMatchId();
                // The intro is shown only on a reset into a match id different from the last
                // stored one. The stored id is updated after this check.
                showGameUi(uuid != null && reset && !uuid.equals(oldUuid));
                int delay = 2000;
                // The tip is delayed 2000 ms, and the context is checked again because the
                // fragment may be detached by then.
                new Handler().postDelayed(() -> {
                    if (getContext() != null) {
                        showRandomBuddyTip();
                    }
                }, delay);
                AppPreferences.getInstance().setOldMatchId(uuid);
            }
            if (currentPlayer != null) {
                onGameUpdate(currentPlayer);
            }
            if (pendingEvent != null) {
                applyRoomState(pendingEvent);
            }
            if (pendingRollData != null) {
                try {
                    String[] ePacket = pendingRollData.split("####");
                    onRollResult(ePacket[0], ePacket[1]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (gameController != null) {
                gameController.startTurn();
            }
        } else {
            isDrawn = false;
            dismissDialogs();
            dismissWaitingDialog();
            gameEngine.setMovePending(false);

            if (state != null && gameEngine.getSelectedToken() == gameEngine.getCurrentState().getC()) {
                long timeLeft = Long.valueOf(message.split(",")[0]);
                // The first comma field of message is the time left in ms and must parse as a
                // long. The roll is finished at once unless the dice is still spinning with at
                // least 5000 ms left. In that case the update is parked in lastTurn and its
                // companion fields, and onRollResult replays it.
                if (!diceAnimating || timeLeft < 5000) {
                    cancelAnimCallbacks();
                    endDiceAnimation(true, true, 2);
                } else {
                    // dice still rolling: keep the update until the animation ends
                    lastTurn = state;
                    lastMessage = message;
                    lastMoveId = gameEngine.rollToCode(rollMe);
                    endToken = gameEngine.rollToCode(rollOp);
                    deferred = true;
                }
            }

            if (!deferred) {

                    // A state for a different player drops the current player's token highlights
                    // and engine state before the new one loads.
                    if (gameEngine.getCurrentState() != null && state != null && !state.getU().equals(gameEngine.getCurrentState().getU())) {
                        clearAllTokens();
                        autoMoved = false;
                        gameEngine.reset();
                    }

                    if (gameEngine.getCurrentState() != null && state != null) {
                        // An older turn number is ignored so a late packet cannot roll the board
                        // back; a negative turn number is always applied.
                        if (gameEngine.getCurrentState().getC() <= state.getC() || state.getC() < 0) {
                            gameEngine.updateState(state, false, false);
                            gameEngine.loadHistory();
                        }

                }
            }
        }

        // A deferred update skips the roll codes and the deadline here; they are applied when
        // lastTurn is replayed through applyGameState.
        if (!deferred) {
            gameEngine.setRollCode(rollMe);
            gameEngine.setAltRollCode(rollOp);
            applyTimeLeft(message);

        }
    }

    private void applyTimeLeft(String message) {
        gameEngine.resetTokens();
        boardView2.invalidate();
        rebuildPieceViews();
        clearAllTokens();
        setBoardRotation(gameEngine.getStartField());
        gameEngine.getCurrentState();
        if (gameEngine.getCurrentState() != null && !gameEngine.getCurrentState().getU().isEmpty()) {
            // Compares the state's turn number with the engine's: ahead means a new turn, equal
            // means the same turn, and behind is reported as a skip.
            if (gameEngine.getCurrentState().getC() > gameEngine.getSelectedToken()) {
                layoutPieces(getContext(), boardRotation,
                        boardScale);

                // Tokens animate when nothing has moved yet or when the turn number differs from
                // lastTokenIndex.
                if (gameEngine.getMoveCount() == 0) {
                    animatePieceQueue(null);
                } else if (lastTokenIndex != gameEngine.getCurrentState().getC()) {
                    Log.d("###", "updateing ui translate token called");
                    animatePieceQueue(null);
                }
                // Restore a saved roll for this turn, if any
                if (!restoreSavedRoll()) {
                    advanceTurn();
                }
            } else if (gameEngine.getCurrentState().getC() == gameEngine.getSelectedToken()) {
                refreshAfterRoll();
                layoutPieces(getContext(), boardRotation,
                        boardScale);
            } else {
                reportTurnSkip(gameEngine.getSelectedToken(), gameEngine.getCurrentState().getC());
            }
        } else if (gameEngine.getCurrentState() != null) {
            layoutPieces(getContext(), boardRotation,
                    boardScale);
            if (gameEngine.getMoveCount() == 0) {
                animatePieceQueue(null);
            } else if (lastTokenIndex != gameEngine.getCurrentState().getC()) {

                Log.d("###", "updateing ui translate token called");

                animatePieceQueue(null);
            }
        }

        // Only the first comma field is used, for both the deadline and the timestamp.
        String[] timeHolder = message.split(",");
        gameEngine.setDeadline(Long.valueOf(timeHolder[0]));
        gameEngine.setTimestamp(Long.valueOf(timeHolder[0]));

        onStatusChanged("Time Left " + message, false);
        checkTurnOutcome();
    }

    /**
     * Restores a saved roll (if any) for the current turn.
     * Returns true when a saved roll was applied, false otherwise.
     */
    private boolean restoreSavedRoll() {
        if (gameEngine == null || gameController == null) return false;

        String currentGameId = gameController.getTitle();
        if (currentGameId == null || currentGameId.isEmpty()) return false;

        String saved = AppPreferences.getInstance().getRolledDice();
        if (saved == null) return false;

        try {
            JSONObject json = new JSONObject(saved);
            String savedGameId = json.optString("gId");

            if (gameEngine.getCurrentState() != null && currentGameId.equals(savedGameId)) {
                int turnCode = json.optInt("tC");
                // Verify the saved turn matches the current turn before applying
                if (gameEngine.getCurrentState().getC() == turnCode) {
                    int roll = json.optInt("dV");
                    if (roll > 0) {
                        gameEngine.setCurrentCode(roll);
                        cancelAnimCallbacks();
                        setBoardRotation(gameEngine.getStartField());
                        endDiceAnimation(true, true, 2);
                        markUndoDisabled();
                        sendMoveResult();
                        return true;
                    }
                }
            }
        } catch (JSONException exception2) {
            exception2.printStackTrace();
        }
        return false;
    }

    private void refreshAfterRoll() {
        if (getContext() == null) return;
        // Only the local player's turn is redrawn after a roll.
        if (!isLocalTurn()) return;

        clearAllTokens();
        onDiceAnimationEnd(false, false);
        boardView2.invalidate();
        layoutPieces(getContext(), boardRotation,
                boardScale);
    }

    /**
     * The event itself is not read. With an engine the game restarts; otherwise a new game is
     * requested.
     */
    public void onCoinsDistributed(CoinDistribution event) {
        if (getContext() == null) {
            return;
        }
        if (gameEngine != null) {
            dismissChoiceDialog();
            restartGame();
        } else {
            if (getContext() != null && gameController != null) {
                gameController.requestNewGame();
            }
        }
    }


    /**
     * remoteTime begins with the deadline in ms, followed by a comma.
     */
    public void onRollResult(String payload, String remoteTime) {
        cancelTurnTimeout();
        hasMovesPending = false;
        if (gameEngine == null) {
            // Kept as "payload####remoteTime" until the engine exists; applyGameState splits it on
            // "####" and replays it.
            pendingRollData = payload + "####" + remoteTime;
        } else if (gameEngine.getCurrentState() != null) {
            pendingRollData = null;
            // payload is "~"-separated: [0] the roll code (empty means 0), [1] the selected token,
            // and an optional [2]. With fewer than two fields only the roll code is set.
            String[] tokens = payload.split("~");
            // A parked update from applyGameState takes priority: finish the animation and replay
            // it with the stored roll codes, turning them back into rolls.
            if (lastTurn != null) {
                cancelAnimCallbacks();
                redrawBoard(false, false);
                applyGameState(lastTurn, lastMessage, gameEngine.getPlayerKey(), gameEngine.getPlayerCount(), false,
                        PlayerTurn.codeToRollValue(lastMoveId), gameEngine.getMoveCount(),
                        PlayerTurn.codeToRollValue(endToken));
            } else if (bundleHandler != null && bundleHandler.hasMessages(MSG_SEND_MOVE) && savedState != null) {
                cancelScheduledSync();
                cancelAnimCallbacks();
                redrawBoard(false, false);
                bundleHandler.handleMoveBundle(this, savedState);
            }

            // update deadline
            String[] timeTokens = remoteTime.split(",");
            gameEngine.setDeadline(Long.valueOf(timeTokens[0]));
            gameEngine.setTimestamp(Long.valueOf(timeTokens[0]));
            onStatusChanged(remoteTime, false);

            clearAllTokens();
            setBoardRotation(gameEngine.getStartField());

            gameEngine.setCurrentCode(tokens[0].isEmpty() ? 0 : Integer.valueOf(tokens[0]));
            if (tokens.length > 1) {
                gameEngine.setSelectedToken(Integer.valueOf(tokens[1]));

                DebugLog.log("###", "dice rolled for current turn: " + (gameEngine.getSelectedToken() == gameEngine.getCurrentState().getC()));
                if (gameEngine.getSelectedToken() == gameEngine.getCurrentState().getC()) {
                    DebugLog.log("###", "dice rolled for current user: " + isLocalTurn());
                    if (isLocalTurn()) {

                        if (tokens.length < 3) {
                            // The same payload as the last one shown only redraws, so a repeated
                            // packet does not spin the dice twice.
                            if(payload.equalsIgnoreCase(lastDiceData)){
                                DebugLog.log("###", "dice rolled already shown skipping anim");

                                redrawBoard(false, true);
                            }else
                            if (hasPlayerAtHome(gameEngine.getPlayerKey(), gameEngine.getBoard())) {
                                playRollAnimation(3);
                            } else if (gameEngine.getMoveCount() == 0) {
                                redrawBoard(false, true);
                            } else {
                                DebugLog.log("###", "dice rolled showing anim as other player");
                                playRollAnimation(3);
                            }
                        } else {
                            redrawBoard(false, true);
                        }
                    } else {
                        playRollAnimation(3);
                    }
                } else if (gameEngine.getSelectedToken() < gameEngine.getCurrentState().getC()) {
                    // Try to restore a saved roll before advancing the turn
                    if (!restoreSavedRoll()) {
                        advanceTurn();
                    }
                } else {
                    reportTurnSkip(gameEngine.getSelectedToken(), gameEngine.getCurrentState().getC());
                }
            }

            gameEngine.getCurrentState();
        } else {
            // update deadline
            String[] timeTokens = remoteTime.split(",");
            gameEngine.setDeadline(Long.valueOf(timeTokens[0]));
            gameEngine.setTimestamp(Long.valueOf(timeTokens[0]));
            onStatusChanged(remoteTime, false);

        }
    }

    /**
     * Reports a skipped turn as an analytics event.
     */
    private void reportTurnSkip(int currentTurn, int skippedTurn) {
        JsonObject header = new JsonObject();
        header.addProperty("versionName", "9.20");
        
        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", Integer.valueOf(1));
        String accountType = ((MainActivity) getActivity()).getUserType();
        user.addProperty("type", accountType == null ? "" : accountType);
        
        header.addProperty("callType", Integer.valueOf(0));
        header.addProperty("callName", "event");
        
        JsonObject data = new JsonObject();
        data.addProperty("eId", "TrnSkp");
        data.addProperty("appNm", "ludo");
        data.addProperty("property1", Integer.valueOf(skippedTurn));
        data.addProperty("property2", Integer.valueOf(currentTurn));
        
        JsonObject logObject = new JsonObject();
        logObject.add("header", header);
        logObject.add("user", user);
        logObject.add("data", data);
        
        LudoUtils.sendLogToServer(logObject.toString());
    }

    /**
     * Advances to the next turn and updates the turn indicators.
     */
    private void advanceTurn() {
        gameEngine.setBusy(false);
        showInterstitialAd();
        // Vibration is used only when the new turn belongs to the local user.
        if (gameEngine.getCurrentState().getU().equals(gameEngine.getPlayerKey())) {
            vibrateOnTurn();
        }
        refreshTurn(gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU()));
        showTurnIndicators(gameEngine.getPlayerIndex(gameEngine.getCurrentState().getU()));
    }

    public void onConnectionChanged(final boolean connected) {
        // bottomLeftArrow is null until the views are bound, so early calls are ignored.
        if (bottomLeftArrow == null || getContext() == null || !isAdded()) {
            return;
        }
        setDisplayFlag(connected);
        if (!connected) {
            bottomLeftArrow.setVisibility(View.GONE);
            botTurnIndicatorBottomLeft.setVisibility(View.GONE);
            stopCountdown();
            releaseAdapter();
            showNoNetworkDialog();
            // Cleared so the same roll payload animates again after reconnecting.
            lastDiceData = null;
            setGiftPanelVisible(false);
        } else {
            dismissNetworkDialog();
        }
    }

    private void setDisplayFlag(boolean isActive) {
        this.isActive = isActive;
    }

    public void releaseAdapter() {
        if (adapter != null) {
            adapter.clearMessages();
        }
    }

    public void showNoNetworkDialog() {
        try {
            if (getContext() != null && isAdded() && attached) {
                // Any previous dialog is closed first, so at most one is shown.
                dismissNetworkDialog();
                currentAnimator = new ExitDialog(getContext(), R.style.SlidingDialog);
                currentAnimator.setTitle(getString(R.string.no_network));
                currentAnimator.setMessage(getString(R.string.noNetWork));
                    currentAnimator.setYesText(getString(R.string.ok));
                currentAnimator.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                currentAnimator.setNoHidden(true);
                currentAnimator.setCancelable(false);
                // The dialog cannot be cancelled by tapping outside it, but Back still closes it.
                currentAnimator.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dismissNetworkDialog();
                            return true;
                        }
                        return false;
                    }
                });

                currentAnimator.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        if (getContext() != null && isAdded()) {
                            dismissNetworkDialog();
                        }
                    }

                    @Override
                    public void onNo() {

                    }

                    public void onClose() {
                        if (getContext() != null && isAdded()) {
                            dismissNetworkDialog();
                        }
                    }
                });
                currentAnimator.show();
            }
        } catch (Exception ignored) {

        }
    }

    private void dismissNetworkDialog() {
        if (currentAnimator != null) {
            if (currentAnimator.isShowing()) {
                currentAnimator.dismiss();
            }
            // The reference is dropped even if the dialog was already hidden, so the next call
            // builds a new one.
            currentAnimator = null;
        }
    }
    private View endTurnPanel;
    private WinnerDialog bannerHolder;
    private View actionPanel2;
    private View playerThreeSkip1;
    private View infoPanel;
    private ImageView gift3Icon;
    private ParticleSystem particleSystem;
    private View playerOneSkip1;
    private View bottomLeftChatParent;
    private ImageView autoBotIcon;
    private ExitDialog inviteeDialog;
    private ImageView bollyMessageTopRight;
    private ImageView bollyMessageBottomLeft;
    private ImageView bollyMessageBottomRight;
    private ExitDialog dialogHolder;
    private String subHeaderText;
    private ImageView messageImageTwo;

    /**
     * The handler holds the fragment only weakly, so pending messages do not keep it alive.
     * Messages are dropped once the fragment is collected, detached from its context, or when no
     * data bundle is present.
     */
    private static class RoomMessageHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        RoomMessageHandler(GameFragment2 fragment) {
            this.fragmentRef = new WeakReference<GameFragment2>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                GameFragment2 fragment = getFragment();
                Bundle params = msg.getData();
                if (fragment != null && fragment.getContext() != null && params != null) {
                    // A missing "tc" or "type" key reads as 0, the Bundle default for getInt.
                    fragment.handleTurnTimeout(params.getInt("tc"), params.getInt("type"));
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        private GameFragment2 getFragment() {
            return fragmentRef.get();
        }
    }

    /*
     * Picks the turn panel of a seat according to the current board rotation.
     */
    private void updateTurnPanelForPlayer(PlayerInfo player, int pos){
        // Seat indices rotate with the board. Each 90° step moves a seat one panel along, so at 0
        // seat 0 uses playerOnePanel, at 270 seat 1 does, at 180 seat 2 and at 90 seat 3. Any
        // other rotation value, or a pos outside 0–3, updates no panel.
        if(boardRotation == 0){
            switch (pos) {
                case 0:
                    updateTurnPanel(player, playerOnePanel, playerOneSkip1,overlayPanel,endTurnPanel);
                    break;
                case 1:
                    updateTurnPanel(player, bottomWheelBar, boardOverlay, actionPanel2, hintPanel);
                    break;
                case 2:
                    updateTurnPanel(player, playerThreePanel, playerThreeSkip1,infoPanel,hintBanner);
                    break;
                case 3:
                    updateTurnPanel(player, actionPanel, actionOne,actionTwo,actionThree);
                    break;
            }
        }else if(boardRotation == 270){
            switch (pos) {
                case 0:
                    updateTurnPanel(player, actionPanel, actionOne, actionTwo,actionThree);
                    break;
                case 1:
                    updateTurnPanel(player, playerOnePanel, playerOneSkip1,overlayPanel,endTurnPanel);
                    break;
                case 2:
                    updateTurnPanel(player, bottomWheelBar, boardOverlay,actionPanel2,hintPanel);
                    break;
                case 3:
                    updateTurnPanel(player, playerThreePanel, playerThreeSkip1,infoPanel,hintBanner);
                    break;
            }
        }else if(boardRotation == 180){
            switch (pos) {
                case 0:
                    updateTurnPanel(player, playerThreePanel, playerThreeSkip1,infoPanel,hintBanner);
                    break;
                case 1:
                    updateTurnPanel(player, actionPanel, actionOne,actionTwo,actionThree);
                    break;
                case 2:
                    updateTurnPanel(player, playerOnePanel, playerOneSkip1,overlayPanel,endTurnPanel);
                    break;
                case 3:
                    updateTurnPanel(player, bottomWheelBar, boardOverlay,actionPanel2,hintPanel);
                    break;
            }
        }else if(boardRotation == 90){
            switch (pos) {
                case 0:
                    updateTurnPanel(player, bottomWheelBar,boardOverlay,actionPanel2,hintPanel);
                    break;
                case 1:
                    updateTurnPanel(player, playerThreePanel, playerThreeSkip1,infoPanel,hintBanner);
                    break;
                case 2:
                    updateTurnPanel(player, actionPanel, actionOne,actionTwo,actionThree);
                    break;
                case 3:
                    updateTurnPanel(player, playerOnePanel,playerOneSkip1,overlayPanel,endTurnPanel);
                    break;
            }
        }
    }

    private void updateTurnPanel(PlayerInfo player, View panel, View skipper1,View skipper2,View skipper3) {
        if (getContext() != null) {
            if (player != null) {
                // Only statuses 1 to 4 get a panel. A spectator sees INVISIBLE, which keeps the
                // layout space, while any other status, a null player or a detached fragment gets
                // GONE.
                if(player.getSTATUS()==1 || player.getSTATUS()==2 || player.getSTATUS()==3 || player.getSTATUS()== 4){
                    if(gameController!=null && !gameController.isSpectator()){
                        Drawable activeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.active_turn);
                        Drawable inactiveDrawable = ContextCompat.getDrawable(getContext(), R.drawable.inactive_turn);
                        // SKIP fills the three markers from the first. For example, SKIP 2 makes
                        // skipper1 and skipper2 inactive and leaves skipper3 active, and any SKIP
                        // of 3 or more marks all three.
                        skipper1.setBackground(player.getSKIP() > 0 ? inactiveDrawable : activeDrawable);
                        skipper2.setBackground(player.getSKIP() > 1 ? inactiveDrawable : activeDrawable);
                        skipper3.setBackground(player.getSKIP() > 2 ? inactiveDrawable : activeDrawable);
                        panel.setVisibility(View.VISIBLE);
                    }else{
                        panel.setVisibility(View.INVISIBLE);
                    }
                }else{
                    panel.setVisibility(View.GONE);
                }
            } else {
                panel.setVisibility(View.GONE);
            }
        } else {
            panel.setVisibility(View.GONE);
        }
    }

    public void applyRoomState(CoinDistribution coinDistribution) {
        if (gameEngine != null && coinDistribution != null) {
            updateTimer2();
            // The winner dialog appears only in games with more than two seats and more than one
            // active player. Setting isMuted after showing it keeps later updates from popping it
            // again.
            if(!isMuted && gameEngine.getPlayerCount() > 2 && gameEngine.countActivePlayers()>1){
                // Only first and second place get the dialog, and only for the local player's key.
                // Places three and four only get their seat panel marked below.
                if(coinDistribution.getW1()!=null && coinDistribution.getW1().equals(gameEngine.getPlayerKey())){
                    String[] textToShow = gameController.getStringArray(coinDistribution.getW1());
                    showChoiceDialog(textToShow,1, coinDistribution.getC1());
                    isMuted = true;
                }else if(coinDistribution.getW2()!=null && coinDistribution.getW2().equals(gameEngine.getPlayerKey())){
                    String[] textToShow = gameController.getStringArray(coinDistribution.getW2());
                    showChoiceDialog(textToShow,2, coinDistribution.getC2());
                    isMuted = true;
                }
            }
            if (coinDistribution.getW1() != null) {
                showPanelForSeat(gameEngine.getPlayerIndex(coinDistribution.getW1()),1);
            }
            if (coinDistribution.getW2() != null) {
                showPanelForSeat(gameEngine.getPlayerIndex(coinDistribution.getW2()),2);
            }
            if (coinDistribution.getW3() != null) {
                showPanelForSeat(gameEngine.getPlayerIndex(coinDistribution.getW3()),3);
            }
            if (coinDistribution.getW4() != null) {
                showPanelForSeat(gameEngine.getPlayerIndex(coinDistribution.getW4()),4);
            }
            pendingEvent = null;
        } else if (gameEngine == null) {
            // Room state that arrives before the engine exists is buffered in pendingEvent. A null
            // distribution with a live engine changes nothing, and pendingEvent keeps whatever it
            // held.
            pendingEvent = coinDistribution;
        }
    }

    /*
     * Show Choice Dialog
     */
    private void showChoiceDialog(final String[] textToShow, int res, int reward) {
        try {
            if (getContext() != null) {
                // Any earlier winner dialog is closed first, so at most one is held in
                // bannerHolder.
                dismissChoiceDialog();
                this.bannerHolder = new WinnerDialog(getContext(), 1);
                this.bannerHolder.setWinnerData(textToShow,res, reward);
                this.bannerHolder.setListener(new WinnerDialog.WinnerListener() {
                    @Override
                    public void onHomeClicked() {
                        if (GameFragment2.this.getContext() != null) {
                            dismissChoiceDialog();
                            if (gameController != null) {
                                gameController.dismissDialog();
                            }
                        }
                    }

                    @Override
                    public void onWatchClicked() {
                        dismissChoiceDialog();
                    }
                });
                this.bannerHolder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissChoiceDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                this.bannerHolder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissChoiceDialog(){
        if(this.bannerHolder!=null){
            if(this.bannerHolder.isShowing()){
                this.bannerHolder.dismiss();
            }
            // The field is cleared even when the dialog was not showing, so the next show always
            // builds a fresh one.
            this.bannerHolder=null;
        }
    }

    public void onGameUpdate(PlayerSet board) {
        if (getContext() != null && isAdded()) {
            if (this.gameEngine != null) {
                boolean statusChange = true;
                if(board!=null){
                    // This is evaluated before setBoard, so it runs while the engine still holds
                    // the board from before this update. When the incoming board is null,
                    // statusChange stays true.
                    statusChange = gameEngine.hasStatusChanged(board);
                }
                gameEngine.setBoard(board);
                // Seats whose player has S == 3 are highlighted first. The turn panels are
                // refreshed only after that.
                removePlayersFromBoard(board);
                addPlayersToBoard(board);
                updateBotIndicator(board,statusChange);
                checkTurnOutcome();
                refreshUndoCounter();
                currentPlayer=null;
            } else {
                // No engine yet, so the board is buffered in currentPlayer. The branch above
                // clears it once a board has been applied, so a stale board is not replayed.
                currentPlayer=board;
            }
        }
    }

    public void showPlayerMessage(String msg, String playerKey) {
        try {
            // Messages are ignored while the board layout is hidden. Any exception along the way
            // is caught and only printed.
            if (msg != null && playerKey != null && gameEngine != null && !msg.isEmpty() && boardLayout.getVisibility() == View.VISIBLE) {
                int index = gameEngine.getPlayerIndex(playerKey);
                showMessageForPlayer(index, msg, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Picks the chat bubble of a seat according to the current board rotation.
     */
    private void showMessageForPlayer(int index, String msg, boolean predefined) {
        // The same rotation shift as updateTurnPanelForPlayer decides the chat bubble. For
        // example, at 270 seat 0 speaks from the autoBot bubble, which belongs to seat 3 at 0. An
        // index outside 0–3 shows nothing.
        if(boardRotation == 0) {
            switch (index) {
                case 0:
                    showMessage(bottomLeftChatParent,bannerText,bannerIcon,bollyMessageBottomLeft, msg, predefined);
                    break;
                case 1:
                    showMessage(boardPanel,hintText, gift3Icon, messageImageTwo, msg, predefined);
                    break;
                case 2:
                    showMessage(emojiPanel,emojiLabel,bonusIcon, bollyMessageTopRight, msg, predefined);
                    break;
                case 3:
                    showMessage(autoBotView, autoBotLabel, autoBotIcon, bollyMessageBottomRight, msg, predefined);
                    break;
            }
        }else if(boardRotation == 270){
            switch (index) {
                case 0:
                    showMessage(autoBotView,autoBotLabel,autoBotIcon,bollyMessageBottomRight, msg, predefined);
                    break;
                case 1:
                    showMessage(bottomLeftChatParent,bannerText, bannerIcon, bollyMessageBottomLeft, msg, predefined);
                    break;
                case 2:
                    showMessage(boardPanel, hintText, gift3Icon,messageImageTwo, msg, predefined);
                    break;
                case 3:
                    showMessage(emojiPanel, emojiLabel,bonusIcon, bollyMessageTopRight, msg, predefined);
                    break;
            }
        }else if(boardRotation == 180){
            switch (index) {
                case 0:
                    showMessage(emojiPanel, emojiLabel, bonusIcon, bollyMessageTopRight, msg, predefined);
                    break;
                case 1:
                    showMessage(autoBotView,autoBotLabel,autoBotIcon,bollyMessageBottomRight, msg, predefined);
                    break;
                case 2:
                    showMessage(bottomLeftChatParent,bannerText, bannerIcon,bollyMessageBottomLeft, msg, predefined);
                    break;
                case 3:
                    showMessage(boardPanel, hintText,gift3Icon, messageImageTwo, msg, predefined);
                    break;
            }
        }else if(boardRotation == 90){
            switch (index) {
                case 0:
                    showMessage(boardPanel,hintText,gift3Icon,messageImageTwo, msg, predefined);
                    break;
                case 1:
                    showMessage(emojiPanel,emojiLabel,bonusIcon,bollyMessageTopRight, msg, predefined);
                    break;
                case 2:
                    showMessage(autoBotView, autoBotLabel,autoBotIcon,bollyMessageBottomRight, msg, predefined);
                    break;
                case 3:
                    showMessage(bottomLeftChatParent,bannerText, bannerIcon, bollyMessageBottomLeft, msg, predefined);
                    break;
            }
        }

    }

    private void showMessage(View messageContainer, TextView textView, ImageView emoji, ImageView animeView,String msg, boolean predefined){
        // A predefined message skips the emoji lookup and is shown as given rather than resolved
        // through getMessage. The dialogue-image check still applies to it.
        if(!predefined && GameImageUtils.isEmojiId(msg)){
            textView.setVisibility(View.GONE);
            animeView.setVisibility(View.GONE);
            Drawable smiley = GameImageUtils.getEmojiDrawable(getContext(), msg);
            emoji.setImageDrawable(smiley);
            emoji.setVisibility(View.VISIBLE);
        }else if(GameImageUtils.isBollywoodDialogueId(msg)){
            textView.setVisibility(View.GONE);
            emoji.setVisibility(View.GONE);
            animeView.setImageResource(GameImageUtils.getBollywoodDialogueResource(msg));
            animeView.setVisibility(View.VISIBLE);
        }else{
            emoji.setVisibility(View.GONE);
            animeView.setVisibility(View.GONE);
            textView.setText(predefined ? msg : GameImageUtils.getMessage(getContext(), msg));
            textView.setVisibility(View.VISIBLE);
        }
        // The bubble fades in over 300 ms. The fade-out starts at 3500 ms and lasts 200 ms, so the
        // bubble is transparent from 3700 ms on. fillAfter keeps it transparent even though its
        // visibility stays VISIBLE.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        AlphaAnimation anime2 = new AlphaAnimation(1,0);
        anime2.setDuration(200L);
        anime2.setStartOffset(3500L);
        anime2.setFillAfter(true);
        // Passing false lets each fade keep its own interpolator instead of sharing one.
        AnimationSet alphaAnimationSet = new AnimationSet(false);
        alphaAnimationSet.addAnimation(alphaAnimation);
        alphaAnimationSet.addAnimation(anime2);
        alphaAnimationSet.setFillAfter(true);
        messageContainer.setVisibility(View.VISIBLE);
        messageContainer.startAnimation(alphaAnimationSet);
        // Guarded here, although getEmojiDrawable above already used getContext without a check.
        if(getContext()!=null){
            SoundManager.getInstance().playSwoosh(getContext());
        }
    }

    private void sendQuickMessage(String msg) {
        gameController.setStatus(msg);
    }

    private void sendEmojiMessage(String msg) {
        gameController.showMessage(msg, this.isPrivateRoom);
    }

    private void addPlayersToBoard(PlayerSet board) {
        if (board != null) {
            if (board.getP1() != null) {
                updateTurnPanelForPlayer(board.getP1(),gameEngine.getPlayerIndex("p1"));
            }
            if (board.getP2() != null) {
                updateTurnPanelForPlayer(board.getP2(),gameEngine.getPlayerIndex("p2"));
            }
            if (board.getP3() != null) {
                updateTurnPanelForPlayer(board.getP3(),gameEngine.getPlayerIndex("p3"));
            }
            if (board.getP4() != null) {
                updateTurnPanelForPlayer(board.getP4(),gameEngine.getPlayerIndex("p4"));
            }
        }
    }

    private void removePlayersFromBoard(PlayerSet board) {
        if (board != null) {
            if (board.getP1() != null) {
                onPlayerWon(board.getP1(),gameEngine.getPlayerIndex("p1"));
            }
            if (board.getP2() != null) {
                onPlayerWon(board.getP2(),gameEngine.getPlayerIndex("p2"));
            }
            if (board.getP3() != null) {
                onPlayerWon(board.getP3(),gameEngine.getPlayerIndex("p3"));
            }
            if (board.getP4() != null) {
                onPlayerWon(board.getP4(),gameEngine.getPlayerIndex("p4"));
            }
        }
    }

    private void onPlayerWon(PlayerInfo playerInfo, int pos){
        // S == 3 is the only status that highlights a seat here. This reads getS, not the
        // getSTATUS used for turn panels.
        if(playerInfo.getS() == 3){
            highlightSeat(pos);
        }
    }

    /*
     * Show Waiting and Invite Dialog
     */
    private void updateInviteDialog() {
        if (getContext() != null && gameEngine == null) {
            int type;
            int size;
            // This runs only before the engine exists and only when currentTurn is 0. Since
            // currentTurn starts at -1, nothing is shown until it is set. With isDiceReady set (this user owns the room), the
            // share dialog mode is 2 when at least two seats hold a non-empty value and 1
            // otherwise. Without it, the waiting dialog uses 1 and 2 the other way round.
            if (currentTurn == 0 && isDiceReady && hasEnoughPlayers(currentTurnState)) {
                type = 2;
                // The size counts non-null seats, including empty strings, while the mode uses the
                // non-empty count. For example, P1 "a" and P2 "" give mode 1 with size 2.
                size = countPlayers(currentTurnState);
                showShareDialog(type, size);
            }else if (currentTurn == 0 && isDiceReady && !hasEnoughPlayers(currentTurnState)) {
                type = 1;
                size = countPlayers(currentTurnState);
                showShareDialog(type,size);
            } else if (currentTurn == 0 && !isDiceReady && !hasEnoughPlayers(currentTurnState)) {
                showWaitingDialog(2);
            } else if (currentTurn == 0 && !isDiceReady && hasEnoughPlayers(currentTurnState)) {
                showWaitingDialog(1);
            }
        }
    }

    /**
     * Counts seats that are non-null, whether or not they are empty. Compare countNonEmptyPlayers.
     */
    private int countPlayers(Details details){
        int per = 0;
        if(details!=null) {
            if (details.getP1() != null) {
                per++;
            }
            if (details.getP2() != null) {
                per++;
            }
            if (details.getP3() != null) {
                per++;
            }
            if (details.getP4() != null) {
                per++;
            }
        }
        return per;
    }

    private boolean hasEnoughPlayers(Details details) {
        return countNonEmptyPlayers(details) >= 2;
    }

    /**
     * Counts seats that are non-null and non-empty. hasEnoughPlayers needs at least two of these.
     */
    private int countNonEmptyPlayers(Details details) {
        int per = 0;
        if (details != null) {
            if (details.getP1() != null && !details.getP1().isEmpty()) {
             per++;
            }
            if (details.getP2() != null && !details.getP2().isEmpty()) {
               per++;
            }
            if (details.getP3() != null && !details.getP3().isEmpty()) {
                per++;
            }
            if (details.getP4() != null && !details.getP4().isEmpty()) {
              per++;
            }
        }
        return per;
    }

    private void showWaitingDialog(int title) {
        try {
            if (getContext() != null && isAdded() && canShowDialogs) {
                // One waiting dialog is reused. While it is showing, only its message changes. A
                // dialog that exists but is hidden is dropped and rebuilt; dismissWaitingDialog
                // nulls the field, so the recursive call takes the create branch and ends.
                if (inviteeDialog == null) {
                    inviteeDialog = new ExitDialog(getContext(), -1);
                    inviteeDialog.setTitle(getString(R.string.inviteeDialogTitle));
                    inviteeDialog.setYesText(getString(R.string.leave));
                    inviteeDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
                    inviteeDialog.setNoHidden(true);
                    inviteeDialog.setCloseVisible(false);
                    if (title == 2) {
                        inviteeDialog.setMessage(getString(R.string.emptyInvitedRoomMsg));
                    }else{
                        inviteeDialog.setMessage(getString(R.string.waitingToStartMsg));
                    }
                    inviteeDialog.setListener(new ExitDialog.ExitDialogListener() {
                        @Override
                        public void onYes() {
                            if (getContext() != null) {
                                showLeaveDialog();
                            }
                        }

                        @Override
                        public void onNo() {
                        }

                        public void onThirdButton() {
                        }
                    });
                    inviteeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Keycode 4 is the Android back key. It opens the leave confirmation
                            // and is consumed, so back never closes the waiting dialog directly.
                            if (keyCode != 4) {
                                return false;
                            }
                            if (getContext() != null) {
                                showLeaveDialog();
                            }
                            return true;
                        }
                    });
                    // Not cancelable, so touching outside cannot close it. Leaving goes through
                    // the confirmation.
                    inviteeDialog.setCancelable(false);
                    inviteeDialog.show();
                } else if (inviteeDialog.isShowing()) {
                    if (title == 2) {
                        inviteeDialog.setMessage(getString(R.string.emptyInvitedRoomMsg));
                    } else {
                        inviteeDialog.setMessage(getString(R.string.waitingToStartMsg));
                    }
                } else {
                    dismissWaitingDialog();
                    showWaitingDialog(title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLeaveDialog() {
        try {
            if (getContext() != null) {
                // Any earlier confirmation is closed first. The back key reports both down and up,
                // so this can run twice in a row without stacking dialogs.
                dismissLeaveDialog();
                dialogHolder = new ExitDialog(getContext(), 1);
                dialogHolder.setTitle(getString(R.string.exit));
                dialogHolder.setMessage(getString(R.string.do_you_want_to_leave_room));
                // The labels are crossed over: the first button reads "no" and only closes, and
                // the second reads "yes" and leaves the room.
                dialogHolder.setYesText(getString(R.string.no));
                dialogHolder.setNoText(getString(R.string.yes));
                dialogHolder.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        dismissLeaveDialog();
                    }

                    @Override
                    public void onNo() {
                        if (getContext() != null) {
                            dismissLeaveDialog();
                            // Both dialogs are closed before clearState, so neither is left open
                            // over whatever the controller does next.
                            dismissWaitingDialog();
                            gameController.clearState();
                        }
                    }

                    public void onThirdButton() {
                        dismissLeaveDialog();
                    }
                });
                dialogHolder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissLeaveDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialogHolder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLeaveDialog() {
        try {
            if (dialogHolder != null) {
                if (dialogHolder.isShowing()) {
                    dialogHolder.dismiss();
                }
                // Cleared so that a later showLeaveDialog starts from a new instance.
                dialogHolder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissWaitingDialog() {
        if (inviteeDialog != null) {
            if (inviteeDialog.isShowing()) {
                inviteeDialog.dismiss();
            }
            // Clearing the field means the next showWaitingDialog call creates a new dialog.
            inviteeDialog = null;
        }
    }

    private void showShareDialog(final int window, int selected) {
        try {
            if (getContext() != null && isAdded()) {
                if (loadingDialog == null) {
                    // A ViewStub can be inflated only once, so the host dialog is built only on
                    // the first call. Later calls must take the else branch and update it in
                    // place. If loadingDialog were cleared and this ran again, the second inflate
                    // would throw, and the catch below would swallow it.
                    loadingDialog = new HostDialog(getActivity(), window);
                    loadingDialog.setBetAmount(gameController.getElapsedTime());
                    loadingDialog.setPlayerCount(selected);
                    loadingDialog.setRoomCode(gameController.getLabel());
                    loadingDialog.setListener(new HostDialog.HostDialogListener() {
                        @Override
                        public void onStartGame() {
                            stopGame();
                        }

                        @Override
                        public void onInviteFacebook(String obj) {
                            if (getContext() == null || !isAdded() || getActivity() == null) {
                                return;
                            }
                            invitePlayer(obj);
                        }

                        @Override
                        public void onInviteWhatsApp(String number) {
                            if (getContext() != null && isAdded() && getActivity() != null) {
                                AnalyticsLogger.logInvite2();
                                // The WhatsApp invite text is requested once and cached in
                                // subHeaderText. An error leaves the cache null, so the next tap
                                // asks again. The analytics event here is logged before the link
                                // arrives.
                                if(subHeaderText==null) {
                                    sendInvite(number, "WhatsApp", new ShortLinkCallback(){
                                        @Override
                                        public void onSuccess(final String obj) {
                                            if (getActivity() != null) {
                                                subHeaderText = obj;
                                                LudoUtils.shareToWhatsApp(getActivity(), obj);
                                                scheduleHint();
                                            }
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                        }
                                    });
                                }else{
                                    LudoUtils.shareToWhatsApp(getActivity(),subHeaderText);
                                    scheduleHint();
                                }
                            }
                        }

                        @Override
                        public void onShare(String number) {
                            if (getContext() != null && isAdded() && getActivity() != null) {
                                // The generic share keeps its own cache in genericShareUrl,
                                // separate from the WhatsApp one. Its analytics event is logged
                                // only after a link is available.
                                if(genericShareUrl==null){
                                    sendInvite(number,"GenericShare", new ShortLinkCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            if (getActivity() != null) {
                                                genericShareUrl=result;
                                                LudoUtils.shareText(getActivity(),result,null);
                                                AnalyticsLogger.logInvite2();
                                                scheduleHint();
                                            }
                                        }

                                        @Override
                                        public void onError(Exception exception) {

                                        }
                                    });

                                }else{
                                    LudoUtils.shareText(getActivity(),genericShareUrl,null);
                                    AnalyticsLogger.logInvite2();
                                    scheduleHint();
                                }
                            }
                        }

                        @Override
                        public void onCopyRoomId(String number) {
                            if (getContext() != null) {
                                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboardManager != null) {
                                    // This copies the value handed to onCopy, under the clip label
                                    // "Room".
                                    clipboardManager.setPrimaryClip(ClipData.newPlainText("Room", number));
                                    ToastManager.getInstance().showMessage(getString(R.string.copiedToClipBoard), false);
                                }
                            }
                        }

                        @Override
                        public void onBack() {
                            if (getContext() != null) {
                                dismissDialogs();
                                gameController.clearState();
                           }
                        }
                    });
                    loadingDialog.show();
                } else {
                    // Later calls only refresh the player count and the mode on the existing
                    // dialog.
                    loadingDialog.setPlayerCount(selected);
                    loadingDialog.setMode(window);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final long HINT_DELAY_MS = 2000;
    private static final long HINT_AUTO_HIDE_MS = 3000;
    private ExitDialog reportDialog;
    private Handler delayHandler2;
    private com.jaldarix.ludo.dialog.FriendListDialog chatSender;
    private CoinDistributionDialog playerDialog;
    private String facebookLink;
    private boolean isLocalTurn;
    private HostDialog gameDialog;
    private boolean canShowTutorialMessage;

    /**
     * At most one hint is queued at a time. A non-null delayHandler2 means one is pending, and
     * repeated calls during the 2000 ms wait add nothing.
     */
    private void scheduleHint() {
        if (delayHandler2 == null) {
            delayHandler2 = new Handler();
            delayHandler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before showing so the next scheduleHint call can queue another hint.
                    delayHandler2 = null;
                    showHint();
                }
            }, HINT_DELAY_MS);
        }
    }

    /**
     * Acts only while a hint is still pending. Once the hint has been shown, delayHandler2 is
     * already null, so a visible hint is left to its own auto-hide.
     */
    private void cancelHint() {
        if (delayHandler2 != null) {
            delayHandler2.removeCallbacksAndMessages(null);
            delayHandler2 = null;
            if (hintHideHandler != null) {
                hintHideHandler.removeCallbacksAndMessages(null);
                hintHideHandler = null;
            }
            if (hintView != null) {
                hintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any earlier auto-hide is dropped, so the hint stays up 3000 ms after the latest show rather
     * than the first.
     */
    private void showHint() {
        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
        }
        if (hintHideHandler != null) {
            hintHideHandler.removeCallbacksAndMessages(null);
            hintHideHandler = null;
        }
        hintHideHandler = new Handler();
        hintHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hintView != null) {
                    hintView.setVisibility(View.GONE);
                }
            }
        }, HINT_AUTO_HIDE_MS);
    }

    /**
     * Shows the invite dialog. Messenger invites carry a link built for the given
     * room or team id; invited friends are remembered for the join toasts.
     */
    private void invitePlayer(final String userId) {
        try {
            if (getContext() == null || !attached) {
                return;
            }
            // Keeps only one invite dialog. The previous one is closed before the listener below
            // is bound to the new instance.
            dismissInviteDialog();
            chatSender = new com.jaldarix.ludo.dialog.FriendListDialog();
            chatSender.setListener(new com.jaldarix.ludo.dialog.FriendListDialog.FriendListListener() {
                public void onFriendRemove() {
                    if (getActivity() != null) {
                        // The Messenger link is requested only once and cached in facebookLink.
                        // Later taps reuse it without another request, and a failed request shares
                        // nothing.
                        if (facebookLink == null) {
                            sendInvite(userId, "facebookMessenger", new ShortLinkCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    // The callback may arrive after the activity is gone, so the
                                    // link is neither stored nor shared in that case.
                                    if (getActivity() != null) {
                                        facebookLink = result;
                                        LudoUtils.shareToMessenger(getActivity(), facebookLink, true);
                                        scheduleHint();
                                    }
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                        } else {
                            LudoUtils.shareToMessenger(getActivity(), facebookLink, true);
                            scheduleHint();
                        }
                    }
                }

                public void onFriendMessage(String message) {
                    if (getContext() != null && getActivity() != null && gameController != null) {
                        if (chatMessages == null) {
                            chatMessages = new ArrayList<>();
                        }
                        // Every string passed here is kept so onRoomUpdated can toast when that id
                        // takes a seat.
                        chatMessages.add(message);
                        gameController.showError(message);
                    }
                }

                public void onFriendAction() {

                }

                @Override
                public void onClose() {

                }

            });
            chatSender.setInitialTab(0);
            chatSender.show(getChildFragmentManager(), "inviteDialog");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The reference is cleared even when the dialog is not visible, so the next invite always
     * builds a new one.
     */
    private void dismissInviteDialog() {
        if (chatSender != null) {
            if (chatSender.isVisible()) {
                chatSender.dismiss();
            }
            chatSender = null;
        }
    }

    /**
     * Asks the activity to build an invitation link carrying the room fee and the
     * room id, or the team id in team-up mode.
     */
    private void buildShareLink(String shareUrl, String type, ShortLinkCallback callback) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).createShareLink("Play Ludo", "Invitation", shareUrl, new HashMap<String, Object>(), type, callback);
        }
    }

    private void sendInvite(String userId, String type, ShortLinkCallback callback) {
        // gameController must be non-null with a current player. In team-up mode userId travels as
        // teamId_n with isTeamUpMode, otherwise as roomId_n.
        com.jaldarix.ludo.data.Player p = gameController.getCurrentPlayer();
        HashMap<String, Object> params = new HashMap<>();
        params.put("roomFee", p.getE());
        if (canSplitPath) {
            params.put("teamId_n", userId);
            params.put("isTeamUpMode", true);
        } else {
            params.put("roomId_n", userId);
        }
        if (getActivity() != null) {
            ((MainActivity) getActivity()).createShareLink("Play Ludo", "Invitation", "", params, type
                    , callback);
        }

    }

    /**
     * Dismisses the host dialog and the loading dialog and releases their references.
     */
    public void dismissDialogs() {
        if (gameDialog != null) {
            if (gameDialog.isShowing()) {
                gameDialog.dismiss();
            }
            gameDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * isPrivateRoom controls whether onRoomUpdated refreshes panels and whether chat skips the block
     * list.
     */
    public void setSpectator(boolean started) {
        this.isPrivateRoom = started;
    }

    /**
     * Sets the team-up flag and the room-owner flag together.
     *
     * @param canSplit true in team-up mode
     * @param ready    true when this user owns the room
     */
    public void setTeamFlags(boolean canSplit, boolean ready) {
        this.canSplitPath = canSplit;
        this.isDiceReady = ready;
    }

    /**
     * Room updates are ignored once the game engine exists or the fragment is detached. Join
     * toasts need a previous state and isDiceReady, and fire only for a slot whose id changed and
     * was recorded through onFriendMessage.
     */
    public void onRoomUpdated(Details details) {
        if (gameEngine != null || getActivity() == null) {
            return;
        }
        if (currentTurnState != null && isDiceReady && details != null) {
            if (details.getP1() != null && !details.getP1().equals(currentTurnState.getP1())) {
                if (chatMessages != null && chatMessages.contains(details.getP1())) {
                    ToastManager.getInstance().showMessage(getString(R.string.joindRoom, details.getP1n()), false);
                }
            }
            if (details.getP2() != null && !details.getP2().equals(currentTurnState.getP2())) {
                if (chatMessages != null && chatMessages.contains(details.getP2())) {
                    ToastManager.getInstance().showMessage(getString(R.string.joindRoom, details.getP2n()), false);
                }
            }
            if (details.getP3() != null && !details.getP3().equals(currentTurnState.getP3())) {
                if (chatMessages != null && chatMessages.contains(details.getP3())) {
                    ToastManager.getInstance().showMessage(getString(R.string.joindRoom, details.getP3n()), false);
                }
            }
            if (details.getP4() != null && !details.getP4().equals(currentTurnState.getP4())) {
                if (chatMessages != null && chatMessages.contains(details.getP4())) {
                    ToastManager.getInstance().showMessage(getString(R.string.joindRoom, details.getP4n()), false);
                }
            }
        }
        // Stored even when null, so the next update compares against nothing and shows no join
        // toasts.
        this.currentTurnState = details;
        if (isPrivateRoom || canSplitPath) {
            if (details != null) {
                currentTurn = details.getS();
                // getC() must be non-null here. This recomputes isDiceReady from the user id on
                // every non-null update, overriding what setTeamFlags set.
                isDiceReady = details.getC().equals(((MainActivity) getActivity()).getUid());
                if (isPrivateRoom) {
                    updateInviteDialog();
                    setupSeats();
                }
            }
        }
    }

    /**
     * Shows the coin distribution dialog for the current mode.
     */
    private void showPlayerDialog() {
        // gameEngine must be non-null for the player count. Nothing is shown when the mode is null
        // or the fragment is detached.
        try {
            if (getContext() == null || !isAdded() || !attached) {
                return;
            }
            CoinDistribution mode = gameController.getMode();
            if (mode == null) {
                return;
            }
            dismissPlayerDialog();
            playerDialog = new CoinDistributionDialog(getContext(), gameEngine.getPlayerCount());
            playerDialog.setResult(mode);
            playerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clears the reference on cancel so dismissPlayerDialog does not act on a
                    // closed dialog.
                    playerDialog = null;
                }
            });
            playerDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissPlayerDialog() {
        // When detached the reference is kept and nothing is dismissed.
        if (getContext() != null && isAdded() && attached) {
            if (playerDialog != null) {
                if (playerDialog.isShowing()) {
                    playerDialog.dismiss();
                }
                playerDialog = null;
            }
        }
    }

    /**
     * Dismisses every dialog and panel of the screen and lets the activity reset its state.
     */
    public void resetScreen() {
        // Only while attached. All dialogs and panels close first, then sounds stop, and the
        // activity is told last. Any exception is logged and the rest of the sequence is skipped.
        try {
            if (attached && isAdded() && getContext() != null) {
                dismissChoiceDialog();
                dismissWaitingDialog();
                dismissDialogs();
                dismissNetworkDialog();
                dismissPlayerDialog();
                dismissInviteDialog();
                dismissReportDialog();
                dismissLeaveDialog();
                dismissAutoBotDialog();
                hideUndoPanel();
                dismissLeaveDialog();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).getSoundController().dismissStatsDialog();
                    ((MainActivity) getActivity()).getSoundController().dismissWaitDialog();
                    ((MainActivity) getActivity()).onScreenReset();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onChatMessage(ChatMessage2 msg, String avatar
            , String dialogStatusText, boolean needExtraHandling) {
        if (adapter != null) {
            ChatMessage cMsg = new ChatMessage();
            cMsg.setMessage(msg.getM());
            cMsg.setSenderAvatar(avatar);
            cMsg.setSenderId(msg.getS());
            try {
                String msgSenderId = msg.getS();
                // When isPrivateRoom is true the block list is not consulted. Messages are dropped
                // entirely while adapter is null.
                if (isPrivateRoom) {
                    appendChatMessage(cMsg, msg, needExtraHandling, dialogStatusText);
                } else if (!isBlocked(msgSenderId)) {
                    appendChatMessage(cMsg, msg, needExtraHandling, dialogStatusText);
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A sender with a null or empty key is never blocked. Otherwise the comma separated preference
     * list decides unless blockedUsers holds the key. For example, list "a,b" and key "b" give
     * true, but a blockedUsers entry "b" -> false makes it false. blockedUsers must be non-null
     * here.
     */
    private boolean isBlocked(String senderId) {
        String key = gameController.getKeyValue(senderId);
        if (key == null || key.isEmpty()) {
            return false;
        }
        ArrayList<String> keys = new ArrayList<>();
        String mKeys = AppPreferences.getInstance().getBlackListed();
        if (mKeys != null && !mKeys.isEmpty()) {
            keys.addAll(Arrays.asList(mKeys.split(",")));
        }
        boolean isBlocked = keys.contains(key);
        // a locally stored choice overrides the comma separated black list
        for (String mKey : blockedUsers.keySet()) {
            if (key.equals(mKey)) {
                isBlocked = blockedUsers.get(mKey);
                break;
            }
        }
        return isBlocked;

    }


    private void appendChatMessage(ChatMessage cMsg, ChatMessage2 msg, boolean needExtraHandling, String dialogStatusText) {
        if (getContext() != null) {
            adapter.addMessage(cMsg);
            // Keeps the newest message in view.
            chatList.scrollToPosition(adapter.getItemCount() - 1);
            // A banner is shown only for someone else's message while chat is open and unlocked,
            // the game is not started, and boardView is hidden.
            if (!isPrivateRoom && chatOpen && !chatLocked && gameEngine != null &&
                    !msg.getS().equals(gameEngine.getPlayerKey())
                    && boardView.getVisibility() != View.VISIBLE) {
                bannerView.setVisibility(View.VISIBLE);
            }
            if (needExtraHandling && gameEngine != null && !msg.getM().isEmpty()) {
                if ((isPrivateRoom && boardView.getVisibility() != View.VISIBLE) || (gameController.getTitle().equals(AppPreferences.getInstance().getChatEnabledForMatchId())) && !chatLocked
                        && boardView.getVisibility() != View.VISIBLE) {
                    if (getContext() != null) {
                        // The text is passed through the banned word filter before it appears in a
                        // bubble.
                        String message = LudoUtils.filterObsceneText(getContext(), bannedWords, msg.getM());
                        showMessageForPlayer(gameEngine.getPlayerIndex(msg.getS()), message, true);
                    }
                } else if (chatOpen && !chatLocked && !isLocalTurn && gameEngine != null && !msg.getS().equals(gameEngine.getPlayerKey())) {
                    // This method never clears the flag, so only the first such message in this
                    // branch shows the "sent message" bubble.
                    isLocalTurn = true;
                    showMessageForPlayer(gameEngine.getPlayerIndex(msg.getS()), dialogStatusText + " " + getString(R.string.sentMessgae), true);
                }
            }
        }
    }

    /**
     * Vibrates for 60 ms only when haptic feedback is on and isLayoutReady is false.
     */
    private void vibrateOnTurn() {
        try {
            if (AppPreferences.getInstance().isEnableHapticFeedback()
                    && getActivity() != null && !isLayoutReady) {
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    v.vibrate(60L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void blockUser(final String userId) {
        // Uses the same getKeyValue key that isBlocked looks up.
        saveFlag(gameController.getKeyValue(userId), true);
    }

    private void showReportDialog(final String userId) {
        try {
            if (getContext() == null || !attached) {
                return;
            }
            dismissReportDialog();
            reportDialog = new ExitDialog(getContext(), 1);
            reportDialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    if (getContext() != null) {
                        blockUser(userId);
                        dismissReportDialog();
                    }
                }

                @Override
                public void onNo() {
                    if (getContext() != null) {
                        dismissReportDialog();
                    }
                }

                public void onClose() {
                    if (getContext() != null) {
                        dismissReportDialog();
                    }
                }
            });
            reportDialog.setCloseVisible(true);
            reportDialog.setTitle(getString(R.string.reportUserTitle));
            reportDialog.setMessage(getString(R.string.report_user_msg));
            reportDialog.setYesText(getString(R.string.report));
            // Only the report button is shown. Close and cancel both dismiss without blocking.
            reportDialog.setNoHidden(true);
            reportDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        dismissReportDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            reportDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dismisses the report dialog if it is currently showing.
     */
    private void dismissReportDialog() {
        if (reportDialog != null) {
            if (reportDialog.isShowing()) {
                reportDialog.dismiss();
            }
            reportDialog = null;
        }
    }

    public void setGameInfo(DieConfig dieConfig, int playerCount, List<ProfileInfo> moveHistory) {
        this.dieConfig = dieConfig;
        this.moveHistory = moveHistory;
        this.playerCount = playerCount;
        // The fields are always stored, but the status text and countdown run only before the
        // engine exists, while canSplitPath is false, and when at least one of dieConfig or
        // moveHistory is given.
        if (gameEngine == null && getContext() != null && !canSplitPath && (dieConfig != null || moveHistory != null)) {
            // Mode 1 when gameController is locked, else 0.
            int mode = gameController.isLocked() ? 1 : 0;
            String status = getString(R.string.gameModeFiller, getGameModeName(mode)) + "\n"
                    + getString(R.string.playerCountFiller, String.valueOf(playerCount));
            if (dialogLabel != null) {
                dialogLabel.setText(status);
            } else {
                // Kept until dialogLabel exists, since the label may not be created yet.
                avatarUrl = status;
            }

            setupSeats();
            // Starts the countdown only once, and later calls leave a running timer alone.
            if (countdownTimer == null) {
                countdownLabel.setVisibility(View.VISIBLE);
                startCountdown(countdownMillis);
            }
        }
    }

    /**
     * Builds the opponent avatar map keyed by seat slot, where slots 1 to 3 are counted from the
     * local user. Each "~" separated uid string is compared on part [0] against the user id, and
     * parts [2] and [1] are stored in that order, so "x~y~z" gives {"z", "y"}. The result is empty
     * when the activity is gone or neither source is given, and dieConfig wins when both are
     * present.
     */
    private Map<Integer, String[]> buildOpponentMap(DieConfig dieConfig, int playerCount, List<ProfileInfo> moveHistory) {
        Map<Integer, String[]> profileMap = new HashMap<>();
        if (getActivity() != null) {
            String userId = ((MainActivity) getActivity()).getUid();
            if (dieConfig != null) {
                // With two players the single opponent is always shown in slot 2. When the only
                // uid belongs to the user, the map stays empty.
                if (playerCount <= 2) {
                    if (dieConfig.getUid() != null) {
                        String[] strings = dieConfig.getUid().split("~");
                        if (!strings[0].equals(userId)) {
                            profileMap.put(2, new String[]{strings[2], strings[1]});
                        }
                    }
                } else {
                    // Starts at 3 so the user is taken as the fourth seat when none of uid1..uid3
                    // carries the user's id. A later match overrides an earlier one.
                    int playerIndex = 3;
                    String[] uids1 = new String[]{};
                    if (dieConfig.getUid1() != null) {
                        uids1 = dieConfig.getUid1().split("~");
                        if (uids1[0].equals(userId)) {
                            playerIndex = 0;
                        }
                    }
                    String[] uids2 = new String[]{};
                    if (dieConfig.getUid2() != null) {
                        uids2 = dieConfig.getUid2().split("~");
                        if (uids2[0].equals(userId)) {
                            playerIndex = 1;
                        }
                    }
                    String[] uids3 = new String[]{};
                    if (dieConfig.getUid3() != null) {
                        uids3 = dieConfig.getUid3().split("~");
                        if (uids3[0].equals(userId)) {
                            playerIndex = 2;
                        }
                    }
                    // Slot = (source index - user index + 4) % 4, with uid1..uid3 at indices 0..2
                    // and the user at index 3 when not found. For a user at index 1, uid1 goes to
                    // slot 3 and uid3 to slot 1.
                    switch (playerIndex) {
                        case 0:
                            if (uids2.length > 1) {
                                profileMap.put(1, new String[]{uids2[2], uids2[1]});
                            } else {
                                profileMap.remove(1);
                            }
                            if (uids3.length > 1) {
                                profileMap.put(2, new String[]{uids3[2], uids3[1]});
                            } else {
                                profileMap.remove(2);
                            }
                            break;
                        case 1:
                            if (uids1.length > 1) {
                                profileMap.put(3, new String[]{uids1[2], uids1[1]});
                            } else {
                                profileMap.remove(3);
                            }
                            if (uids3.length > 1) {
                                profileMap.put(1, new String[]{uids3[2], uids3[1]});
                            } else {
                                profileMap.remove(1);
                            }
                            break;
                        case 2:
                            if (uids1.length > 1) {
                                profileMap.put(2, new String[]{uids1[2], uids1[1]});
                            } else {
                                profileMap.remove(2);
                            }
                            if (uids2.length > 1) {
                                profileMap.put(3, new String[]{uids2[2], uids2[1]});
                            } else {
                                profileMap.remove(3);
                            }
                            break;
                        default:
                            if (uids1.length > 1) {
                                profileMap.put(1, new String[]{uids1[2], uids1[1]});
                            } else {
                                profileMap.remove(1);
                            }
                            if (uids2.length > 1) {
                                profileMap.put(2, new String[]{uids2[2], uids2[1]});
                            } else {
                                profileMap.remove(2);
                            }
                            if (uids3.length > 1) {
                                profileMap.put(3, new String[]{uids3[2], uids3[1]});
                            } else {
                                profileMap.remove(3);
                            }
                            break;
                    }
                }
            } else if (moveHistory != null) {
                if (playerCount > 2) {
                    ProfileInfo p1 = null, p2 = null, p3 = null, p4 = null;
                    int playerIndex = 3;
                    if (moveHistory.size() > 0) {
                        p1 = moveHistory.get(0);
                        if (p1.getI().equals(userId)) {
                            playerIndex = 0;
                        }
                    }
                    if (moveHistory.size() > 1) {
                        p2 = moveHistory.get(1);
                        if (p2.getI().equals(userId)) {
                            playerIndex = 1;
                        }
                    }
                    if (moveHistory.size() > 2) {
                        p3 = moveHistory.get(2);
                        if (p3.getI().equals(userId)) {
                            playerIndex = 2;
                        }
                    }
                    if (moveHistory.size() > 3) {
                        p4 = moveHistory.get(3);
                        if (p4.getI().equals(userId)) {
                            playerIndex = 3;
                        }
                    }
                    // Same rotation over list positions 0..3. For a user at position 2, entries 0,
                    // 1 and 3 land in slots 2, 3 and 1. A user missing from the first four entries
                    // is treated as position 3, so entries 0..2 fill slots 1..3.
                    switch (playerIndex) {
                        case 0:
                            if (p2 != null) {
                                profileMap.put(1, new String[]{p2.getA(), p2.getN()});
                            } else {
                                profileMap.remove(1);
                            }
                            if (p3 != null) {
                                profileMap.put(2, new String[]{p3.getA(), p3.getN()});
                            } else {
                                profileMap.remove(2);
                            }
                            if (p4 != null) {
                                profileMap.put(3, new String[]{p4.getA(), p4.getN()});
                            } else {
                                profileMap.remove(3);
                            }
                            break;
                        case 1:
                            if (p1 != null) {
                                profileMap.put(3, new String[]{p1.getA(), p1.getN()});
                            } else {
                                profileMap.remove(3);
                            }
                            if (p3 != null) {
                                profileMap.put(1, new String[]{p3.getA(), p3.getN()});
                            } else {
                                profileMap.remove(1);
                            }
                            if (p4 != null) {
                                profileMap.put(2, new String[]{p4.getA(), p4.getN()});
                            } else {
                                profileMap.remove(2);
                            }
                            break;
                        case 2:
                            if (p1 != null) {
                                profileMap.put(2, new String[]{p1.getA(), p1.getN()});
                            } else {
                                profileMap.remove(2);
                            }
                            if (p2 != null) {
                                profileMap.put(3, new String[]{p2.getA(), p2.getN()});
                            } else {
                                profileMap.remove(3);
                            }
                            if (p4 != null) {
                                profileMap.put(1, new String[]{p4.getA(), p4.getN()});
                            } else {
                                profileMap.remove(1);
                            }
                            break;
                        default:
                            if (p1 != null) {
                                profileMap.put(1, new String[]{p1.getA(), p1.getN()});
                            } else {
                                profileMap.remove(1);
                            }
                            if (p2 != null) {
                                profileMap.put(2, new String[]{p2.getA(), p2.getN()});
                            } else {
                                profileMap.remove(2);
                            }
                            if (p3 != null) {
                                profileMap.put(3, new String[]{p3.getA(), p3.getN()});
                            } else {
                                profileMap.remove(3);
                            }
                            break;
                    }
                } else {
                    // Both entries are checked and the one that is not the user goes to slot 2. If
                    // neither matches the user, the second entry overwrites the first.
                    if (moveHistory.size() > 0) {
                        ProfileInfo profileInfo = moveHistory.get(0);
                        if (!profileInfo.getI().equals(userId)) {
                            profileMap.put(2, new String[]{profileInfo.getA(), profileInfo.getN()});
                        }
                    }
                    if (moveHistory.size() > 1) {
                        ProfileInfo profileInfo = moveHistory.get(1);
                        if (!profileInfo.getI().equals(userId)) {
                            profileMap.put(2, new String[]{profileInfo.getA(), profileInfo.getN()});
                        }
                    }
                }
            }
        }
        return profileMap;
    }

    /**
     * Shows the given string resource in the countdown text, or keeps it until that view exists.
     *
     * @param cnt string resource to show
     */
    public void setCountdownText(int cnt) {
        // When the text view does not exist yet, the resource id is kept in lastDiceValue.
        // countdownPanel is assumed to exist whenever countdownText does.
        if (countdownText != null) {
            countdownPanel.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(cnt);
        } else {
            lastDiceValue = cnt;
        }
    }
    public static HashMap<Integer, int[]> coordinateMap;
    public static HashMap<Integer, int[]> secondaryCoordinateMap;
    private boolean bottomRightWheelActive;
    private boolean isNetworkOk;
    private BundleHandler progressHolder;
    private View dialogContent;

    // =====================================================================
    // Wheel setup & spinning
    // =====================================================================

    private void setupWheel(WheelView wheelView, Context context, String label) {
        if (getContext() != null) {
            wheelView.setViewAdapter(new PlayerDpAdapter(getContext(), getAvatarIds()));
            // The start index is 0 to 9, while the adapter holds four avatars.
            wheelView.setCurrentItem((int) (Math.random() * 10));
            wheelView.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                }
            });
            wheelView.addScrollingListener(new OnWheelScrollListener() {
                @Override
                public void onScrollingStarted(WheelView wheel) {
                }

                @Override
                public void onScrollingFinished(WheelView wheel) {
                }
            });
            wheelView.setCircularClipped(true);
            wheelView.setVisibleItems(1);
            wheelView.setCyclic(true);

            wheelView.setInterpolator(new LinearInterpolator());
            wheelView.setEnabled(false);
            setWheelActive(wheelView);
        }
    }

    private void setWheelActive(final WheelView wheelView) {
        switch (wheelView.getId()) {
            case R.id.matchingView_bottomRight:
                bottomRightWheelActive = true;
                break;
            case R.id.matchingView_topLeft:
                isNetworkOk = true;
                break;
            case R.id.matchingView_topRight:
                isTimerOn = true;
                break;
            default:
                break;
        }
        // The flag is set before posting, and the runnable reads it again after 1000 ms. If
        // setWheelInactive runs in that second, the spin never starts.
        wheelView.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isWheelActive;
                switch (wheelView.getId()) {
                    case R.id.matchingView_bottomRight:
                        isWheelActive = bottomRightWheelActive;
                        break;
                    case R.id.matchingView_topLeft:
                        isWheelActive = isNetworkOk;
                        break;
                    case R.id.matchingView_topRight:
                        isWheelActive = isTimerOn;
                        break;
                    default:
                        isWheelActive = false;
                        break;
                }
                if (getContext() != null && isWheelActive) {
                    // This re-applies the current item without animation before the spin begins.
                    wheelView.setCurrentItem(wheelView.getCurrentItem(), false);
                    wheelView.scroll(400, 60000);
                }
            }
        }, 1000);
    }

    private void setWheelInactive(WheelView wheelView) {
        switch (wheelView.getId()) {
            case R.id.matchingView_bottomRight:
                bottomRightWheelActive = false;
                break;
            case R.id.matchingView_topLeft:
                isNetworkOk = false;
                break;
            case R.id.matchingView_topRight:
                isTimerOn = false;
                break;
            default:
                break;
        }
        // Clearing the flag above also cancels a spin still waiting in setWheelActive.
        wheelView.stopScrolling();
    }

    /**
     * A new list is built on every call.
     */
    private List<Integer> getAvatarIds() {
        List<Integer> avatarIds = new ArrayList<>();
        avatarIds.add(R.drawable.avatar_1);
        avatarIds.add(R.drawable.avatar_6);
        avatarIds.add(R.drawable.avatar_3);
        avatarIds.add(R.drawable.avatar_7);
        return avatarIds;
    }

    // =====================================================================
    // Countdown timer
    // =====================================================================

    private void startCountdown(long millisUntilFinished) {
        // Any running timer is cancelled first, so two timers never decrement countdownMillis
        // together.
        stopCountdown();
        countdownMillis = millisUntilFinished;
        updateCountdownText();
        countdownTimer = new Timer();
        // The first tick comes after one second, then every second. The task runs on the Timer
        // thread, so label and wheel changes are posted to the UI thread. Attachment is checked
        // again there because the fragment may detach in between.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (getActivity() != null) {
                        // Example: starting at 3000, ticks show 00:02, 00:01 and 00:00. The next
                        // run sees 0, cancels the timer from inside its own task, and stops all
                        // three wheels.
                        if (countdownMillis > 1) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getContext() != null) {
                                        tickCountdown();
                                    }
                                }
                            });
                        } else {
                            stopCountdown();
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getContext() != null) {
                                            setWheelInactive(matchingBottomRight);
                                            setWheelInactive(centerWheel);
                                            setWheelInactive(leftWheel);
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, 1000, 1000);
    }

    private void tickCountdown() {
        countdownMillis -= 1000;
        updateCountdownText();
    }

    private void updateCountdownText() {
        long remaining = countdownMillis;
        // Minutes are taken modulo the hour and seconds modulo the minute, so hours are dropped.
        // For example, 125000 ms gives "02:05", and 3725000 ms also gives "02:05". Locale.ENGLISH
        // keeps the digits ASCII.
        String formatted = String.format(Locale.ENGLISH, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(remaining) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remaining)),
                TimeUnit.MILLISECONDS.toSeconds(remaining) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining)));
        countdownLabel.setText(formatted);
    }

    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    public long getCountdownMillis() {
        return countdownMillis;
    }

    // =====================================================================
    // XP animation
    // =====================================================================

    private void showXpGain(int amount) {
        // Zero or negative amounts, or a missing view, show nothing and play no sound.
        if (getContext() != null && xpText != null && amount > 0) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.xp_animation);
            xpText.setText("+" + amount + "xp");
            xpText.startAnimation(anim);
            xpText.setVisibility(View.VISIBLE);
            SoundManager.getInstance().playXpGained(getContext());
        }
    }

    // =====================================================================
    // Connection state management (UI)
    // =====================================================================

    public void setConnectionState(int state) {
        connectionState = state;
        // The state is stored even for -2, but -2 and unlisted values change nothing on screen.
        if (state != -2) {
            switch (state) {
                case 0:
                    setCountdownText(R.string.connecting);
                    if (gameEngine == null && getContext() != null && !canSplitPath) {
                        setupSeats();
                    }
                    break;
                case 1:
                    if (gameEngine == null && getContext() != null && !canSplitPath) {
                        if (!canSplitPath) {
                            setupSeats();
                        }
                        // Repeated state-1 calls start the countdown only once, while no timer
                        // exists.
                        if (countdownTimer == null) {
                            countdownLabel.setVisibility(View.VISIBLE);
                            startCountdown(countdownMillis);
                        }
                    }
                    if (canSplitPath) {
                        setCountdownText(R.string.searchingForOpponentTeam);
                    } else {
                        setCountdownText(R.string.searchingForOpponent);
                    }
                    break;
                case 2:
                    setCountdownText(R.string.connectingToGame);
                    resetTurnState();
                    break;
                case 3:
                    setCountdownText(R.string.preparingBoard);
                    resetTurnState();
                    break;
                default:
                    break;
            }
        }
    }

    public void setCountdownMillis(long millis) {
        this.countdownMillis = millis;
    }

    // =====================================================================
    // Turn / roll result handling
    // =====================================================================

    private void handleTurnResult(int result) {
        int dieResult = result;
        // Result 3 is handled only when the selected token equals the turn count. Any other result
        // is handled only on the local turn while the selected token is below the turn count.
        if (dieResult != 3) {
            if (isLocalTurn() && gameEngine.getSelectedToken() < gameEngine.getCurrentState().getC()) {
                if (dieResult == 1) {
                    Account userAccount = AppPreferences.getInstance().getUserStats();
                    long undoCost = getUndoTurnId();
                    int remainingUndos = getUndoRemaining();
                    String undoGameId = AppPreferences.getInstance().getUndoGameId();
                    // Undo is offered only when the overlay is on, stats exist, a cost is defined
                    // for the next attempt, the undo game id matches this game's title, the gems
                    // cover the cost and attempts remain. If any check fails, undo is disabled and
                    // the result goes out at once.
                    if (hasOverlay && userAccount != null && undoCost > -1) {
                        if (undoGameId == null || !undoGameId.equals(gameController.getTitle())
                                || userAccount.getU() < undoCost || remainingUndos <= 0) {
                            markUndoDisabled();
                            sendMoveResult();
                        } else {
                            // Before the turn starts, the roll is saved as {"gId", "dV", "tC"} so
                            // the pending dice survive until the move is sent.
                            if (gameController != null && gameEngine != null && gameEngine.getCurrentState() != null) {
                                String prefGameId = gameController.getTitle();
                                if (prefGameId != null && !prefGameId.isEmpty()) {
                                    try {
                                        JSONObject diceData = new JSONObject();
                                        diceData.put("gId", prefGameId);
                                        diceData.put("dV", gameEngine.getCurrentRoll());
                                        diceData.put("tC", gameEngine.getCurrentState().getC());
                                        AppPreferences.getInstance().setRolledDice(diceData.toString());
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            beginTurn();
                        }
                    } else {
                        markUndoDisabled();
                        sendMoveResult();
                    }
                } else {
                    markUndoDisabled();
                    sendMoveResult();
                }
            }
        } else if (dieResult == 3 && gameEngine.getSelectedToken() == gameEngine.getCurrentState().getC()) {
            checkTurnOutcome();
        }
    }

    private long getUndoTurnId() {
        String undoCost = AppPreferences.getInstance().getUndoCost();
        long id = -1;
        if (undoCost != null && !undoCost.isEmpty()) {
            // The preference is a comma-separated cost list, indexed by the undo attempts already
            // made. For example, "5,10,20" after one attempt gives 10, and after three attempts
            // gives -1. A non-numeric entry throws NumberFormatException here.
            String[] parts = undoCost.split(",");
            int undoAttempts = AppPreferences.getInstance().getUndoAttempts();
            if (parts.length > undoAttempts) {
                id = Integer.parseInt(parts[undoAttempts].trim());
            }
        }
        return id;
    }

    private int getUndoRemaining() {
        // This is clamped at zero. For example, a max of 3 with 5 attempts shows 0, not -2.
        return Math.max(AppPreferences.getInstance().getMaxUndo() - AppPreferences.getInstance().getUndoAttempts(), 0);
    }

    private void performUndo() {
        // The bubbleOverlay tag is the undo-allowed flag. markUndoEnabled sets it in beginTurn,
        // and markUndoDisabled clears it in resetProgress and whenever a result is sent.
        if (getActivity() != null && isLocalTurn() && (Boolean) bubbleOverlay.getTag() && isLocalTurn() && gameEngine.getCurrentState().getC() != currentPlayer2) {
            // Pending moves, selection, the timeout and progress are cleared before undoing, so
            // the undone roll cannot time out or be sent later. Disabling undo here blocks a
            // second undo on the same roll.
            hasMovesPending = false;
            clearAllTokens();
            cancelTurnTimeout();
            resetProgress();
            markUndoDisabled();
            // Only game type 0 counts the attempt and logs it. Other types undo without using up
            // an attempt.
            if (gameEngine.getGameType() == 0) {
                AppPreferences.getInstance().setUndoAttempts(AppPreferences.getInstance().getUndoAttempts() + 1);
                ((MainActivity) getActivity()).notifyUndoPerformed(AppPreferences.getInstance().getUndoAttempts());
                sendUndoAnalytics(AppPreferences.getInstance().getUndoAttempts());
            }
            refreshUndoCounter();
            if (gameEngine.getGameType() == 0) {
                gameEngine.undoMove();
                if (gameController != null) {
                    String prefGameId = gameController.getTitle();
                    if (prefGameId != null && !prefGameId.isEmpty()) {
                        try {
                            JSONObject diceData = new JSONObject();
                            diceData.put("gId", prefGameId);
                            diceData.put("dV", gameEngine.getCurrentRoll());
                            diceData.put("tC", gameEngine.getCurrentState().getC());
                            AppPreferences.getInstance().setRolledDice(diceData.toString());
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                playUndoAnimation();
                SoundManager.getInstance().playUndoGong(getContext());
                // After 1100 ms the roll animation replays, but only if the fragment is still
                // attached, it is still the local turn and the turn count is still above the
                // selected token.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() == null || gameEngine == null || !isLocalTurn() ||
                                gameEngine.getCurrentState() == null ||
                                gameEngine.getCurrentState().getC() <= gameEngine.getSelectedToken()) {
                            return;
                        }
                        playRollAnimation(2);
                    }
                }, 1100);
            } else {
                gameEngine.undoMove();
                if (gameController != null) {
                    String prefGameId = gameController.getTitle();
                    if (prefGameId != null && !prefGameId.isEmpty()) {
                        try {
                            JSONObject diceData = new JSONObject();
                            diceData.put("gId", prefGameId);
                            diceData.put("dV", gameEngine.getCurrentRoll());
                            diceData.put("tC", gameEngine.getCurrentState().getC());
                            AppPreferences.getInstance().setRolledDice(diceData.toString());
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                playUndoAnimation();
                SoundManager.getInstance().playUndoGong(getContext());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() == null || gameEngine == null || !isLocalTurn() ||
                                gameEngine.getCurrentState() == null ||
                                gameEngine.getCurrentState().getC() <= gameEngine.getSelectedToken()) {
                            return;
                        }
                        playRollAnimation(2);
                    }
                }, 1100);
            }
        }
    }

    private void sendUndoAnalytics(int undoCount) {
        if (getActivity() != null) {
            Bundle params = new Bundle();
            params.putInt("undo_attempts", undoCount);
            ((MainActivity) getActivity()).logEvent("undo_dice", params);
        }
    }

    private void playUndoAnimation() {
        bottomTurnIndicator.clearAnimation();
        bottomTurnIndicator.setAnimation(null);
        bottomTurnIndicator.setBackgroundResource(R.drawable.dice_undo);
        AnimationSet shrinkAnimation = new AnimationSet(false);
        // Type 1 is Animation.RELATIVE_TO_SELF, so the shrink pivots at 20% across and 80% down.
        // The grow below uses the mirrored pivot.
        ScaleAnimation scaleOut = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 1, 0.2f, 1, 0.8f);
        scaleOut.setDuration(400);
        scaleOut.setFillAfter(true);
        shrinkAnimation.addAnimation(scaleOut);
        bottomTurnIndicator.startAnimation(shrinkAnimation);
        // Timeline: the shrink runs from 0 to 400 ms. The grow is posted at 405 ms with a 410 ms
        // offset, so it runs from about 815 to 1215 ms. fillAfter keeps each end scale.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null || bottomTurnIndicator == null) {
                    return;
                }
                ScaleAnimation scaleIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1, 0.8f, 1, 0.2f);
                scaleIn.setDuration(400);
                scaleIn.setStartOffset(410);
                scaleIn.setFillAfter(true);
                bottomTurnIndicator.startAnimation(scaleIn);
            }
        }, 405);

        // At 1500 ms the indicator is hidden if the turn has passed to another player during the
        // animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && !isLocalTurn()) {
                    bottomTurnIndicator.clearAnimation();
                    bottomTurnIndicator.setAnimation(null);
                    bottomTurnIndicator.setVisibility(View.INVISIBLE);
                }
            }
        }, 1500);
    }

    // =====================================================================
    // Turn lifecycle
    // =====================================================================

    private void beginTurn() {
        if (getContext() != null) {
            // resetProgress also disables undo, so it must run before markUndoEnabled or the turn
            // would start with undo off.
            resetProgress();
            markUndoEnabled();
            applyAutoMoves();
            // The progress pie is shown only when the player has no token at home. The timeout is
            // scheduled either way.
            if (!hasPlayerAtHome(gameEngine.getPlayerKey(), gameEngine.getBoard())) {
                progressPie.setVisibility(View.VISIBLE);
                // The cast to int truncates values above Integer.MAX_VALUE.
                progressPie.setMax((int) sessionStartTime);
                progressPie.animateProgress(0, (int) sessionStartTime);
            }
            scheduleTurnTimeout(gameEngine.getCurrentState().getC(), gameEngine.getCurrentRoll());
        }
    }

    private void applyAutoMoves() {
        List<MoveScore> validMoves;
        // The engine is marked busy even when three sixes skip the move search.
        gameEngine.setBusy(true);
        if (!gameEngine.hasThreeSixes()) {
            PlayerTurn.TokenPosition[] allTokens;
            String playerKey;
            if (!canSplitPath) {
                allTokens = gameEngine.getTokenPositions();
                playerKey = gameEngine.getPlayerKey();
            } else if (gameEngine.countHomeTokens() < 4) {
                allTokens = gameEngine.getTokenPositions();
                playerKey = gameEngine.getPlayerKey();
            } else {
                playerKey = gameEngine.getPartnerKey();
                List partnerTokens = gameEngine.getTokenPositionsList(playerKey);
                allTokens = (PlayerTurn.TokenPosition[]) partnerTokens.toArray(new PlayerTurn.TokenPosition[partnerTokens.size()]);
            }
            validMoves = gameEngine.evaluateTokenMoves(allTokens,
                    getActivity() != null ? ((MainActivity) getActivity()).getUid() : null,
                    gameController.getTitle(), gameController.getSubtitle(), gameController.getTurn(),
                    false, playerKey);
            validMoves = filterMovableTokens(validMoves);
            if (validMoves.size() > 0) {
                // Every remaining move gets a highlight ring, and its token is flagged as rolled.
                for (MoveScore scoredMove : validMoves) {
                    showActiveRing(scoredMove.homeScore);
                    gameEngine.getTokenById(scoredMove.baseScore).setSelected(true);
                }
                hasMovesPending = true;
                gameEngine.setLastDice(gameEngine.getCurrentState().getC());
                autoMoved = true;
            }
        }
    }

    private void resetProgress() {
        if (getContext() != null) {
            markUndoDisabled();
            progressPie.setVisibility(View.GONE);
            progressPie.stopAnimating();
        }
    }

    private void sendMoveResult() {
        if (gameController != null) {
            // The pending timeout is removed before the result is sent, so it cannot send a second
            // result for the same turn.
            cancelTurnTimeout();
            if (gameEngine.getGameType() == 0) {
                gameController.setPosition(gameEngine.getCurrentRoll(), gameEngine.getCurrentState().getC());
            } else {
                gameController.setPositionAnimated(gameEngine.getCurrentRoll(), gameEngine.getCurrentState().getC(), gameEngine.isUndone());
            }
        }
    }

    private void handleMoveMessage(Bundle bundle) {
        int turnCount = bundle.getInt("tc");
        // A timeout can arrive after the turn has moved on. It acts only when its "tc" still
        // equals the current turn count and that count is above the selected token; any other
        // message is dropped.
        if (gameEngine != null && gameEngine.getCurrentState() != null &&
                gameEngine.getCurrentState().getC() == turnCount &&
                turnCount > gameEngine.getSelectedToken()) {
            if (gameController != null) {
                // When the counts match, type 0 passes the message's turn count and other types
                // pass the current one, so both are the same value.
                if (gameEngine.getGameType() == 0) {
                    gameController.setPosition(bundle.getInt("pv"), turnCount);
                } else {
                    gameController.setPositionAnimated(bundle.getInt("pv"), gameEngine.getCurrentState().getC(), false);
                }
                resetProgress();
            }
        }
    }

    // =====================================================================
    // Turn timeout management
    // =====================================================================

    private void scheduleTurnTimeout(int turnCount, int diceValue) {
        // Calling cancel first leaves at most one pending what=10 message, so a new turn's timeout
        // never runs beside an older one. The delay is sessionStartTime in milliseconds, the same
        // value beginTurn uses as the progress pie's maximum, so the pie fills just as the timeout
        // fires.
        cancelTurnTimeout();
        Message msg = progressHolder.obtainMessage(10);
        msg.what = 10;
        Bundle bundle = new Bundle();
        bundle.putInt("pv", diceValue);
        bundle.putInt("tc", turnCount);
        msg.setData(bundle);
        progressHolder.sendMessageDelayed(msg, sessionStartTime);
    }

    private void cancelTurnTimeout() {
        progressHolder.removeMessages(10);
    }

    private void markUndoEnabled() {
        if (getContext() != null && bubbleOverlay != null) {
            // A Boolean tag, not a field, carries the undo-allowed state that performUndo reads.
            bubbleOverlay.setTag(true);
        }
    }

    private void markUndoDisabled() {
        if (getContext() != null && bubbleOverlay != null) {
            bubbleOverlay.setTag(false);
        }
    }

    // =====================================================================
    // Undo panel
    // =====================================================================

    private void toggleUndoPanel() {
        if (getContext() != null && avatarPanel != null) {
            // The panel content is refreshed only when opening, not when closing.
            if (avatarPanel.getVisibility() == View.VISIBLE) {
                avatarPanel.setVisibility(View.GONE);
            } else {
                avatarPanel.setVisibility(View.VISIBLE);
                updateUndoPanel(gameController.getTitle(), AppPreferences.getInstance().getUndoAttempts());
            }
        }
    }

    private void hideUndoPanel() {
        if (getContext() != null && avatarPanel != null) {
            avatarPanel.setVisibility(View.GONE);
        }
    }

    private void updateUndoPanel(String gameTitle, int undoAttempts) {
        if (getContext() != null) {
            String undoGameTitle = AppPreferences.getInstance().getUndoGameId();
            if (hasOverlay && undoGameTitle != null && undoGameTitle.equals(gameTitle)) {
                avatarImage.setImageResource(R.drawable.check_box);
                avatarName.setText(R.string.undoEnableDesc);
                // Remaining undos are clamped at zero in both branches.
                attemptsText.setText(String.valueOf(Math.max(AppPreferences.getInstance().getMaxUndo() - undoAttempts, 0)));
            } else {
                avatarImage.setImageResource(R.drawable.uncheck_box);
                avatarName.setText(R.string.undoDisableDesc);
                attemptsText.setText(String.valueOf(Math.max(AppPreferences.getInstance().getMaxUndo() - undoAttempts, 0)));
            }
            refreshUndoCounter();
        }
    }

    private void switchUndoTarget() {
        String undoGameTitle = AppPreferences.getInstance().getUndoGameId();
        String activeGameTitle = gameController.getTitle();
        // Toggles undo off when it is already enabled for the current game
        AppPreferences.getInstance().setUndoGameId(
                undoGameTitle != null && undoGameTitle.equals(activeGameTitle) ? null : activeGameTitle);
        updateUndoPanel(activeGameTitle, AppPreferences.getInstance().getUndoAttempts());
    }

    private void refreshUndoCounter() {
        long undoFee = getUndoTurnId();
        String enabledGameId = AppPreferences.getInstance().getUndoGameId();
        if (gameController != null) {
            String currentGameId = gameController.getTitle();
            if (currentGameId != null) {
                // The fee badge can show only when a cost exists for the next attempt and the
                // overlay is on.
                if (undoFee > -1 && hasOverlay) {
                    avatarRank.setText(String.valueOf(undoFee));
                    if (enabledGameId == null || (!enabledGameId.equals(currentGameId) && (gameEngine == null || !hasPlayerAtHome(gameEngine.getPlayerKey(), gameEngine.getBoard())))) {
                        bubbleOverlay.setBackgroundResource(R.drawable.undo_gs);
                        avatarRank.setVisibility(View.GONE);
                        avatarFrame.setVisibility(View.GONE);
                    } else if (overlayView.getVisibility() != View.VISIBLE) {
                        Account userAccount = AppPreferences.getInstance().getUserStats();
                        if (userAccount == null || userAccount.getU() < undoFee || (gameEngine != null && hasPlayerAtHome(gameEngine.getPlayerKey(), gameEngine.getBoard()))) {
                            bubbleOverlay.setBackgroundResource(R.drawable.undo_gs);
                            avatarRank.setVisibility(View.VISIBLE);
                            avatarFrame.setVisibility(View.VISIBLE);
                        } else {
                            bubbleOverlay.setBackgroundResource(R.drawable.undo_gs);
                            avatarRank.setVisibility(View.VISIBLE);
                            avatarFrame.setVisibility(View.VISIBLE);
                        }
                    } else {
                        avatarRank.setVisibility(View.GONE);
                        avatarFrame.setVisibility(View.GONE);
                    }
                } else {
                    avatarRank.setVisibility(View.GONE);
                    avatarFrame.setVisibility(View.GONE);
                    if (hasOverlay) {
                        bubbleOverlay.setBackgroundResource(R.drawable.undo_gs);
                    }
                }
            }
        }
    }

    public void onReleaseViews() {
        updateCoinCount();
    }

    // =====================================================================
    // Voice chat state
    // =====================================================================

    // Shows the stored voice chat state again (MultiPlayerFragment.refreshAudio).
    public void refreshAudio() {
        setVoiceChatState(voiceChatState);
    }

    public void setVoiceChatState(int state) {
        voiceChatState = state;
        try {
            // A state of 1 means voice chat is off, and any other value means on. The same test
            // picks the "off" or "on" label below.
            if (state == 1) {
                if (dialogContent != null) {
                    dialogContent.setVisibility(View.GONE);
                }
                if (dialogAnchor != null) {
                    dialogAnchor.setVisibility(View.GONE);
                }
            } else {
                if (dialogContent != null) {
                    dialogContent.setVisibility(View.VISIBLE);
                }
                if (dialogAnchor != null) {
                    dialogAnchor.setVisibility(View.VISIBLE);
                }
            }
            // The label is rewritten only outside team mode and only once boardTag is set.
            if (!canSplitPath && dialogLabel != null && boardTag != null) {
                dialogLabel.setText(boardTag + "\n"
                        + getString(R.string.voiceChat,
                        voiceChatState == 1
                                ? getString(R.string.off)
                                : getString(R.string.on)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // =====================================================================
    // Board refresh
    // =====================================================================

    public void refreshBoard() {
        try {
            // Token positions are updated before the engine refreshes all tokens, and layout runs
            // last. Any failure is logged and the board is left as it was.
            updateTokenPositions();
            if (gameEngine != null) {
                gameEngine.updateAllTokens();
                if (boardView2 != null) {
                    boardView2.invalidate();
                }
                layoutPieces(getContext(), boardRotation, boardScale);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Milliseconds a received gift icon stays up after the most recent gift aimed at that seat;
     * each new gift restarts the count.
     */
    private static final long PAUSE_GIFT_TIME = 5000L;

    private static final String SHAKE_ANIM_TEARS = "tears.json";

    /**
     * Emote type codes arrive as strings; playActionAnimation switches on these exact values, and
     * any other code plays nothing.
     */
    private static final String ACTION_HEART = "4";
    private static final String ACTION_DOLL = "3";
    private static final String ACTION_GIFT = "2";
    private static final String ACTION_SHAKE = "1";

    private static final int SEAT_0 = 0;
    private static final int SEAT_1 = 1;
    private static final int SEAT_2 = 2;
    private static final int SEAT_3 = 3;

    /**
     * Same "what" value is used to post and to remove the delayed move sync, so scheduleMoveSync
     * and cancelScheduledSync must agree on it.
     */
    private static final int MSG_SEND_MOVE = 11;

    private static final long LOW_COIN_THRESHOLD = 10000L;
    private View drawBanner;
    private View loseBanner;
    private View seat3Container;
    private View checkBox;

    private Handler handlerOne;
    private Handler handlerTwo;
    private Handler handlerThree;
    private Handler handlerFour;
    private Runnable hideGiftBottomRightRunnable = new Runnable() {
        @Override
        public void run() {
            giftViewBottomRight.setVisibility(View.GONE);
        }
    };
    private Runnable hideGiftBottomLeftRunnable = new Runnable() {
        @Override
        public void run() {
            giftViewBottomLeft.setVisibility(View.GONE);
        }
    };
    private Runnable hideGiftTopRightRunnable = new Runnable() {
        @Override
        public void run() {
            giftViewTopRight.setVisibility(View.GONE);
        }
    };
    private Runnable hideGiftTopLeftRunnable = new Runnable() {
        @Override
        public void run() {
            giftViewTopLeft.setVisibility(View.GONE);
        }
    };

    private void notifyMainActivity() {
        // The cast to MainActivity and the activity calls sit inside the try, so a host of another
        // type is caught here rather than thrown.
        try
        {
            // The state is set to 1 only while the host reports a game in progress; otherwise
            // nothing changes.
            if((getActivity()!=null)&&((MainActivity)getActivity()).isGameRunning())
                AppPreferences.getInstance().setGameState(1);
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    private void updateCoinCount()
    {
        if(getContext() == null)
        {
            return;
        }

        // The label tag holds a Long when the count is valid and an Integer 0 otherwise, so code
        // that reads the tag back has to accept both boxed types.
        if((coinsLabel!=null))
        {
            Account account = AppPreferences.getInstance().getUserStats();

            if(account!=null)
            {
                long coins = account.getU();
                // A negative count is shown as 0; zero itself still goes through the compact
                // formatter.
                if(coins > -1L)
                {
                    coinsLabel.setTag(coins);
                    // Spaces produced by the formatter are stripped so the short form fits the
                    // label.
                    coinsLabel.setText(LudoUtils.formatCompactNumber(coins,LOW_COIN_THRESHOLD).replace(" ",""));
                }
                else
                {
                    coinsLabel.setTag(0);
                    coinsLabel.setText(String.valueOf(0));
                }
            }
            else
            {
                coinsLabel.setTag(0);
                coinsLabel.setText(String.valueOf(0));
            }
        }

    }

    private void resetTurnState()
    {
        if(getContext() == null)
        {
            return;
        }
        // Timer is stopped before the label is cleared so no pending tick can write the old value
        // back.
        stopCountdown();

       countdownLabel.setText("");

        if(gameController!=null)
        {
            gameController.pause();
        }
    }


    private void scheduleMoveSync() {
        // obtainMessage ties the message to bundleHandler, so only that handler receives it and
        // removeMessages can find it.
        final Message message = bundleHandler.obtainMessage(MSG_SEND_MOVE);
        message.what = MSG_SEND_MOVE;
        final Bundle bundle = new Bundle();

        bundle.putString("rcd_move", new Gson().toJson(lastTurn));
        bundle.putString("rcvd_timer", lastMessage);
        bundle.putString("pId", gameEngine.getPlayerKey());
        bundle.putInt("pCount", gameEngine.getPlayerCount());
        bundle.putLong("ct", System.currentTimeMillis());
        bundle.putString("rcd_md", lastMoveId);
        bundle.putString("rcd_ud", endToken);
        bundle.putInt("mt", gameEngine.getGameType());

        // A copy of the outgoing bundle is kept in savedState before the original is handed to the
        // message.
        savedState = (Bundle) bundle.clone();
        message.setData(bundle);


        // Sent after one second; cancelScheduledSync within that window drops it.
        bundleHandler.sendMessageDelayed(message,1000L);

        // The pending fields are cleared only after they were copied into the bundle, so the next
        // move starts from null values.
        lastTurn = null;
        lastMoveId = null;
        endToken = null;
        lastMessage = null;


    }


    private void cancelScheduledSync() {
        bundleHandler.removeMessages(MSG_SEND_MOVE);
    }

    private boolean isNexus7Device() {
        final String deviceName = android.os.Build.MODEL;
        return deviceName.equalsIgnoreCase("nexus 7");
    }

    private void playTapBounce(View child)
    {

        // Scales only Y, from 80% to full height, pivoted at the view's bottom-right corner. 150
        // ms with 16 reverse repeats gives 17 runs, about 2.55 s of bouncing.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f,1f,0.8f,1f, Animation.RELATIVE_TO_SELF,1f, Animation.RELATIVE_TO_SELF,1f);
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setDuration(150);
        scaleAnimation.setRepeatCount(16);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleAnimation);
        // Clearing first stops an earlier emote on the same view before this one starts.
        child.clearAnimation();
        child.startAnimation(animationSet);

        SoundManager.getInstance().playLaughing(getContext());


    }

    private void playTearsEffect(View parent,final LottieAnimationView child)
    {
        // 100 ms with 12 reverse repeats is 13 runs, about 1.3 s, which ends before the 1.5 s hide
        // below.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f,1f,0.8f,1f, Animation.RELATIVE_TO_SELF,1f, Animation.RELATIVE_TO_SELF,1f);
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setDuration(100);
        scaleAnimation.setRepeatCount(12);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        parent.startAnimation(scaleAnimation);
        child.setVisibility(View.VISIBLE);


        // Loading is asynchronous, so the composition may begin after the view is already visible;
        // repeat count 0 plays the tears once.
        loadLottieAnimation(child,getContext(),SHAKE_ANIM_TEARS,0);
        child.setSpeed(0.8f);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped once the fragment has no context, so a detached fragment never touches
                // the view.
                if(getContext() == null)
                {
                    return;
                }
                child.setVisibility(View.INVISIBLE);
            }
        },1500);

        SoundManager.getInstance().playCrying(getContext());

    }

    private void playSmokeEffect(final ImageView child, View parent)
    {


        // Shakes the avatar 5 px left and right; 50 ms with 10 reverse repeats is 11 runs, about
        // 0.55 s. The later setFillAfter(false) is the value in effect.
        TranslateAnimation animation = new TranslateAnimation(-5.0f, 5.0f, 0.0f, 0.0f);
        animation.setFillAfter(true);
        animation.setRepeatCount(10);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setDuration(50);
        animation.setFillAfter(false);

        child.startAnimation(animation);
        child.setColorFilter(Color.parseColor("#88FF4081"));
        // Particles need an Activity; without one only the shake, tint and sound play.
        if(getActivity() != null)
        {
            ParticleSystem particleSystem = new ParticleSystem(getActivity(),3, R.drawable.smoke, 2000L);
            particleSystem.setSpeedByComponentsRange(-0.025f, 0.025f, -0.06f, -0.08f).setAcceleration(0.0001f, 30).setInitialRotationRange(0, 360).addModifier(new AlphaModifier(255, 0, 1000L, 2000L)).addModifier(new ScaleModifier(0.5f, 2.0f, 0L, 1000L)).oneShot(parent, 3);
            ParticleSystem particleSystem2 = new ParticleSystem(getActivity(),3, R.drawable.smoke, 2000L);
            particleSystem2.setSpeedByComponentsRange(-0.025f, 0.025f, -0.06f, -0.08f).setAcceleration(0.0001f, 320).setInitialRotationRange(0, 360).addModifier(new AlphaModifier(255, 0, 1000L, 2000L)).addModifier(new ScaleModifier(0.5f, 2.0f, 0L, 1000L)).oneShot(parent, 3);
        }

        SoundManager.getInstance().playAngry(getContext());
        // The tint is removed after 2 s, the same length as the particle lifetime given above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                child.setColorFilter(null);


            }
        },2000);



    }

    private void playRotateBounce(final View parent)
    {
        // Tips the view 90 degrees about its centre while lifting it 3 px, both over 200 ms.
        RotateAnimation rotateAnimation = new RotateAnimation(0,90, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(200L);
        rotateAnimation.setInterpolator(new BounceInterpolator());
        rotateAnimation.setFillAfter(true);

        TranslateAnimation translateAnimation = new TranslateAnimation(0f,
                0f, 0f, -3f); //x +ve right, x -ve left, y+ve down, -ve up
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);

        // A set built with true shares its own interpolator, so the DecelerateInterpolator set
        // below applies to both children in place of the rotation's BounceInterpolator.
        AnimationSet animationSet = new AnimationSet(true);

        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(translateAnimation);

        parent.startAnimation(animationSet);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Second phase starts from 90 degrees, where the first left the view. 80 ms with
                // 15 repeats is 16 runs, about 1.28 s of spinning.
                RotateAnimation rotateAnimation2 = new RotateAnimation(90,-360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                rotateAnimation2.setDuration(80);
                rotateAnimation2.setRepeatCount(15);
                rotateAnimation2.setInterpolator(new LinearInterpolator());
                rotateAnimation2.setFillAfter(true);

                // The 20 px drop back to rest begins 1 s in, near the end of the spin.
                TranslateAnimation translateAnimation2 = new TranslateAnimation(0f,
                        0f, -20f, 0f); //x +ve right, x -ve left, y+ve down, -ve up
                translateAnimation2.setStartOffset(1000);
                translateAnimation2.setDuration(200);
                translateAnimation2.setFillAfter(true);


                // Built with false, so each child keeps its own timing and interpolator.
                AnimationSet animationSet2 = new AnimationSet(false);
                animationSet2.addAnimation(rotateAnimation2);
                animationSet2.addAnimation(translateAnimation2);
                parent.startAnimation(animationSet2);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        SoundManager.getInstance().playRewardParticle(getContext());
    }


    /**
     * The callback fires later, and a null composition is ignored, leaving the view without a new
     * animation.
     */
    private void loadLottieAnimation(final LottieAnimationView lottieAnimationView, Context context, String animationName, final int repeatCount)
    {
        LottieComposition.Factory.fromAssetFileName(context,animationName,new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if(composition!=null)
                    setLottieComposition(lottieAnimationView,composition,repeatCount);
            }
        });


    }

    private void setLottieComposition(final LottieAnimationView lottieAnimationView, LottieComposition composition, int repeatCount)
    {
        lottieAnimationView.setComposition(composition);
        lottieAnimationView.playAnimation();
        lottieAnimationView.setRepeatCount(repeatCount);
    }

    private void playActionAnimation(View touchedView, ImageView imageView, View seat3Container, LottieAnimationView confettiView, String type)
    {
        // The overlay is hidden before every emote so a tears overlay from an earlier emote does
        // not carry over to another type.
        confettiView.setVisibility(View.INVISIBLE);

        switch (type)
        {
            case ACTION_SHAKE:
            {
                playTapBounce(touchedView);
                break;
            }
            case ACTION_GIFT:
            {
                playTearsEffect(touchedView,confettiView);
                break;
            }
            case ACTION_DOLL:
            {
                playSmokeEffect(imageView,seat3Container);
                break;
            }
            case ACTION_HEART:
            {
                playRotateBounce(touchedView);
                break;
            }
            default:
                break;
        }
    }

    public void onMoveReceived(String type,String playerId)
    {
        try
        {
            // Emotes are dropped while the board layout is hidden. A null boardLayout throws
            // inside the try and is caught below.
            if((type==null)||(playerId == null)||(gameEngine == null)||boardLayout.getVisibility() != View.VISIBLE|| type.isEmpty())
            {
                return;
            }

            // The seat index from the engine is rotated into a screen corner by playSeatAnimation.
            int playerPosition = gameEngine.getPlayerIndex(playerId);

            playSeatAnimation(playerPosition, type);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps engine seat to screen corner for the current rotation. At 0 degrees seat 0 is
     * bottom-left; at 270 every seat moves one corner on, so seat 1 becomes bottom-left. Other
     * rotation values play nothing. This table must stay in step with getSeatLocation.
     */
    private void playSeatAnimation(int playerPosition, String type)
    {
        if(boardRotation == 0)
        {
            switch (playerPosition)
            {
                case SEAT_0:
                    playActionAnimation(bottomLeftPlayerView,avatarLeft,seat3Container,confettiView,type);
                    break;
                case SEAT_1:
                    playActionAnimation(playerDpParentTopLeft,avatarBottom, drawBanner,dpAnimationTopLeft,type);
                    break;
                case SEAT_2:
                    playActionAnimation(playerDpParentTopRight,arrowImage, loseBanner,dpAnimationTopRight,type);
                    break;
                case SEAT_3:
                    playActionAnimation(bottomRightPlayerView,avatarFour, confettiRoot,dpAnimationBottomRight,type);
                    break;
                default:
                    break;
            }
        }
        else if(boardRotation == 270)
        {
            switch (playerPosition)
            {
                case SEAT_0:
                    playActionAnimation(bottomRightPlayerView,avatarFour, confettiRoot,dpAnimationBottomRight,type);
                    break;
                case SEAT_1:
                    playActionAnimation(bottomLeftPlayerView,avatarLeft,seat3Container,confettiView,type);
                    break;
                case SEAT_2:
                    playActionAnimation(playerDpParentTopLeft,avatarBottom, drawBanner,dpAnimationTopLeft,type);
                    break;
                case SEAT_3:
                    playActionAnimation(playerDpParentTopRight,arrowImage, loseBanner,dpAnimationTopRight,type);
                    break;
                default:
                    break;
            }
        }
        else if(boardRotation == 180)
        {
            switch (playerPosition)
            {
                case SEAT_0:
                    playActionAnimation(playerDpParentTopRight,arrowImage, loseBanner,dpAnimationTopRight,type);
                    break;
                case SEAT_1:
                    playActionAnimation(bottomRightPlayerView,avatarFour, confettiRoot,dpAnimationBottomRight,type);
                    break;
                case SEAT_2:
                    playActionAnimation(bottomLeftPlayerView,avatarLeft,seat3Container,confettiView,type);
                    break;
                case SEAT_3:
                    playActionAnimation(playerDpParentTopLeft,avatarBottom, drawBanner,dpAnimationTopLeft,type);
                    break;
                default:
                    break;
            }
        }
        else if(boardRotation == 90)
        {
            switch (playerPosition)
            {
                case SEAT_0:
                    playActionAnimation(playerDpParentTopLeft,avatarBottom, drawBanner,dpAnimationTopLeft,type);
                    break;
                case SEAT_1:
                    playActionAnimation(playerDpParentTopRight,arrowImage, loseBanner,dpAnimationTopRight,type);
                    break;
                case SEAT_2:
                    playActionAnimation(bottomRightPlayerView,avatarFour, confettiRoot,dpAnimationBottomRight,type);
                    break;
                case SEAT_3:
                    playActionAnimation(bottomLeftPlayerView,avatarLeft,seat3Container,confettiView,type);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The two zero-length animators snap the icon to the source point, the moves then run for 2 s
     * after a 1 s delay, and the bounce scale-up from 20% fills roughly that first second. The
     * whole flight takes about 3 s, inside the 5 s hide delay.
     */
    private void animateGiftFlight(View icon2, float sourceX, float destX, float sourceY, float destY) {

        if(icon2 != null)
        {
            // Clears any tween still attached to the icon before the property animators start.
            hideView(icon2);
            icon2.setVisibility(View.VISIBLE);

            ObjectAnimator xOriginal = ObjectAnimator.ofFloat(icon2,"x",sourceX);
            xOriginal.setDuration(0L);

            ObjectAnimator yOriginal = ObjectAnimator.ofFloat(icon2,"y",sourceY);
            yOriginal.setDuration(0L);

            ObjectAnimator translationX = ObjectAnimator.ofFloat(icon2,"x",sourceX,destX);
            translationX.setStartDelay(1000L);
            translationX.setDuration(2000L);
            translationX.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator translationY = ObjectAnimator.ofFloat(icon2,"y",sourceY,destY);
            translationY.setStartDelay(1000L);
            translationY.setDuration(2000L);
            translationY.setInterpolator(new AccelerateDecelerateInterpolator());

            PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX",0.2f, 1f);
            PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY",0.2f, 1f);

            ObjectAnimator scaleUpObject = ObjectAnimator.ofPropertyValuesHolder(icon2, scaleXHolder, scaleYHolder);
            scaleUpObject.setInterpolator(new BounceInterpolator());
            scaleUpObject.setStartDelay(1L);
            scaleUpObject.setDuration(1000L);

            AnimatorSet animatorSet1 = new AnimatorSet();
            animatorSet1.playTogether(xOriginal,yOriginal,translationX,translationY,scaleUpObject);
            animatorSet1.start();
        }
    }

    private void hideView(View icon2) {
        if(icon2 != null)
        {
            icon2.setVisibility(View.INVISIBLE);
            icon2.clearAnimation();
            icon2.setAnimation(null);
        }
    }

    private void sendGiftAnimation(ImageView giftView, int sourcePlayerPosition, int destinationPlayerPosition, String gift) {

        if(getContext() == null || gift == null)
        {
            return;
        }

        // The drawable comes from the gift code; a null result skips the animation.
        Drawable icon = ContextCompat.getDrawable(getContext(), GameImageUtils.getGiftResource(gift));

        if((giftView!=null)&&(icon!=null))
        {
            giftView.setBackground(null);
            giftView.setBackground(icon);

            Log.d("selectedGift"," fromPlayerPosition "+sourcePlayerPosition+" toPlayerPosition "+destinationPlayerPosition);


            // Source and destination come from window coordinates of the seat views, looked up
            // with the same rotation table as the emotes.
            int[] seatTo = getSeatLocation(destinationPlayerPosition);
            int[] seatFrom = getSeatLocation(sourcePlayerPosition);

            animateGiftFlight(giftView,seatFrom[0],seatTo[0],seatFrom[1],seatTo[1]);
        }
    }

    /**
     * Returns the window position of the seat's corner view. An unknown seat or rotation leaves
     * the array at {0, 0}.
     */
    private int[] getSeatLocation(int seatPosition) {
        int[] location = new int[2];
        if(boardRotation == 0)
        {
            switch (seatPosition)
            {
                case SEAT_0:
                    bottomLeftPlayerView.getLocationInWindow(location);
                    break;
                case SEAT_1:
                    playerDpParentTopLeft.getLocationInWindow(location);
                    break;
                case SEAT_2:
                    playerDpParentTopRight.getLocationInWindow(location);
                    break;
                case SEAT_3:
                    bottomRightPlayerView.getLocationInWindow(location);
                    break;
                default:
                    break;
            }
        }
        else if(boardRotation == 270)
        {
            switch (seatPosition)
            {
                case SEAT_0:
                    bottomRightPlayerView.getLocationInWindow(location);
                    break;
                case SEAT_1:
                    bottomLeftPlayerView.getLocationInWindow(location);
                    break;
                case SEAT_2:
                    playerDpParentTopLeft.getLocationInWindow(location);
                    break;
                case SEAT_3:
                    playerDpParentTopRight.getLocationInWindow(location);
                    break;
                default:
                    break;
            }
        }
        else if(boardRotation == 180)
        {
            switch (seatPosition)
            {
                case SEAT_0:
                    playerDpParentTopRight.getLocationInWindow(location);
                    break;
                case SEAT_1:
                    bottomRightPlayerView.getLocationInWindow(location);
                    break;
                case SEAT_2:
                    bottomLeftPlayerView.getLocationInWindow(location);
                    break;
                case SEAT_3:
                    playerDpParentTopLeft.getLocationInWindow(location);
                    break;
                default:
                    break;
            }
        }
        else if(boardRotation == 90)
        {
            switch (seatPosition)
            {
                case SEAT_0:
                    playerDpParentTopLeft.getLocationInWindow(location);
                    break;
                case SEAT_1:
                    playerDpParentTopRight.getLocationInWindow(location);
                    break;
                case SEAT_2:
                    bottomRightPlayerView.getLocationInWindow(location);
                    break;
                case SEAT_3:
                    bottomLeftPlayerView.getLocationInWindow(location);
                    break;
                default:
                    break;
            }
        }
        return location;
    }

    private void startGiftSelection(String giftCode, int playerPosition)
    {
        // Every one of these must hold before a gift is selected; any failure leaves selectedGift
        // unchanged and the panel hidden.
        if((giftCode == null)||
                (giftCode.isEmpty())||
                (getActivity() == null)||
                (getContext() == null)||(!isAdded())||(!attached)||
                (!isActive))
        {
            return;
        }
        selectedGift = giftCode;
        setGiftPanelVisible(true);
        boardLayoutHelper.dismiss(playerPosition);
    }


    private void setGiftPanelVisible(boolean isVisible)
    {
        if((getContext() == null)) {
            return;
        }

        if(isVisible)
        {
            // Clearing first stops a running exit animation, whose end listener would otherwise
            // set the panel to GONE after it was shown.
            giftPanel.clearAnimation();
           giftPanel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_gift_parent));
           giftPanel.setVisibility(View.VISIBLE);
        }
        else
        {
           giftPanel.clearAnimation();
            Animation animation =AnimationUtils.loadAnimation(getContext(), R.anim.exit_gift_parent);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE is applied only once the exit animation ends, so the panel stays
                    // visible while it animates out.
                    giftPanel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
           giftPanel.startAnimation(animation);
        }
    }

    public void onGiftEvent(String content,String playerId)
    {
        // Gift events are dropped while the board layout is hidden, the same rule as emotes.
        if((content == null)||(playerId == null)||(gameEngine == null)||boardLayout.getVisibility() != View.VISIBLE|| content.isEmpty())
        {
            return;
        }
        dispatchGift(playerId, content);

    }

    // content is "<targetPlayer>#<1 = all opponents>#<giftCode>"
    private void dispatchGift(String playerId, String content) {
        // Fewer than three fields are ignored; fields past the third are ignored too. The second
        // field must parse as an integer, and 1 means all opponents.
        String[] metaData = content.split("#");

        if(metaData.length > 2)
        {
            String targetPlayer = metaData[0];
            boolean allPlayers = Integer.parseInt(metaData[1]) == 1;
            String giftCode = metaData[2];
            int sourcePlayerPosition =  gameEngine.getPlayerIndex(playerId);
            if(!allPlayers)
            {
                // single player
                animateGiftToPlayer(targetPlayer, sourcePlayerPosition, giftCode);
            }
            else
            {
                // all players
                String[] targetPlayers = getOpponentIds(playerId);
                if(targetPlayers != null)
                {
                    for(String targetId:targetPlayers)
                    {
                        animateGiftToPlayer(targetId, sourcePlayerPosition, giftCode);
                    }
                }

            }
        }
    }

    /**
     * Only "p1" to "p4" are known; any other id returns null and nothing is animated.
     */
    private String[] getOpponentIds(String playerId) {
        switch (playerId)
        {
            case "p1":
                return new String[]{"p2","p3","p4"};
            case "p2":
                return new String[]{"p1","p3","p4"};
            case "p3":
                return new String[]{"p1","p2","p4"};
            case "p4":
                return new String[]{"p1","p2","p3"};
        }
        return null;
    }

    private void animateGiftToPlayer(String targetPlayer, int sourcePlayerPosition, String giftCode) {
        ImageView giftIcon = getGiftIconForPlayer(targetPlayer);

        if(giftIcon!=null)
        {
            sendGiftAnimation(giftIcon,sourcePlayerPosition,gameEngine.getPlayerIndex(targetPlayer),giftCode);
        }

    }

    /**
     * Matches the target id case-insensitively against each gift view's tag, and the first match
     * wins. The matched view's hide timer is cancelled and restarted, so repeated gifts keep it up
     * 5 s after the last one.
     */
    private ImageView getGiftIconForPlayer(String targetPlayer)
    {
        if(targetPlayer.equalsIgnoreCase(((String)giftViewBottomLeft.getTag())))
        {
            cancelHideIcon1();
            handlerOne = new Handler();
            handlerOne.postDelayed(hideGiftBottomLeftRunnable,PAUSE_GIFT_TIME);
            return giftViewBottomLeft;
        }
        else if(targetPlayer.equalsIgnoreCase(((String)giftViewBottomRight.getTag())))
        {
            cancelHideIcon2();
            handlerTwo = new Handler();
            handlerTwo.postDelayed(hideGiftBottomRightRunnable,PAUSE_GIFT_TIME);
            return giftViewBottomRight;
        }
        else if(targetPlayer.equalsIgnoreCase(((String)giftViewTopLeft.getTag())))
        {
            cancelHideIcon3();
            handlerThree = new Handler();
            handlerThree.postDelayed(hideGiftTopLeftRunnable,PAUSE_GIFT_TIME);
            return giftViewTopLeft;
        }
        else if(targetPlayer.equalsIgnoreCase(((String)giftViewTopRight.getTag())))
        {
            cancelHideIcon4();
            handlerFour = new Handler();
            handlerFour.postDelayed(hideGiftTopRightRunnable,PAUSE_GIFT_TIME);
            return giftViewTopRight;
        }
        // No view carries this id as its tag, so the caller skips the animation.
        return null;
    }

    private void cancelHideIcon4() {
        if(handlerFour!=null)
        {
            handlerFour.removeCallbacks(hideGiftTopRightRunnable);
        }
        handlerFour = null;
    }

    private void cancelHideIcon3() {
        if(handlerThree!=null)
        {
            handlerThree.removeCallbacks(hideGiftTopLeftRunnable);
        }
        handlerThree = null;
    }

    private void cancelHideIcon2() {
        if(handlerTwo!=null)
        {
            handlerTwo.removeCallbacks(hideGiftBottomRightRunnable);
        }
        handlerTwo = null;
    }

    private void cancelHideIcon1() {
        if(handlerOne!=null)
        {
            handlerOne.removeCallbacks(hideGiftBottomLeftRunnable);
        }
        handlerOne = null;
    }

    private void updateCheckBox() {
        if(getContext() == null)
        {
            return;
        }

        if(isSendToAll)
        {
            checkBox.setBackgroundResource(R.drawable.emo_check_box);
        }
        else
        {
            checkBox.setBackgroundResource(R.drawable.emo_uncheck);
        }
    }

    private void trySendGift(String giftCode, long giftCost)
    {
        if((getContext() == null)||(getActivity() == null) ||(gameEngine==null)||(!isActive))
        {
            return;
        }

        Account account = AppPreferences.getInstance().getUserStats();
        // Cost scales with recipients. With 4 players and send-to-all there are 3 recipients, so a
        // 500 gift needs 1500 coins.
        int totalPlayers = isSendToAll?gameEngine.getPlayerCount()-1:1;

        if((account != null)&&(account.getCoins() >= giftCost*totalPlayers))
        {
            // Without a game controller the check passes but nothing is sent and no toast shows.
            if(gameController!=null)
            {
                ((MainActivity)getActivity()).deductGiftCoins(giftCode,totalPlayers);
                // Passes the code stored by startGiftSelection along with the one given here.
                gameController.showMessageWithTitle(selectedGift, isSendToAll, giftCode);
            }
        }
        else
        {
            ToastManager.getInstance().showMessage(getString(R.string.noCoins),false);
        }
    }
    private View botHintView;

    private ExitDialog autoBotDialog;

    /**
     * tc is the getC() value captured when the message was scheduled. If getC() has changed since
     * then, the message is stale and is dropped, so a late timeout cannot act on a newer turn.
     */
    private void handleTurnTimeout(int tc, int type) {
        if (gameEngine == null || gameEngine.getCurrentState() == null || gameEngine.getCurrentState().getU().isEmpty()) return;
        if (tc != gameEngine.getCurrentState().getC()) return;

        String key = gameEngine.getCurrentState().getU();
        if (!hasPlayerAtHome(key, gameEngine.getBoard())) return;

        // For game type 0 the incoming type is replaced by comparing getC() with
        // getSelectedToken(): when they are equal, executeMove runs; when getC() is greater,
        // applyMove runs. When getC() is lower, the type sent with the message decides. All other
        // game types go to onTimeUp.
        if (gameEngine.getGameType() == 0) {
            if (gameEngine.getCurrentState().getC() > gameEngine.getSelectedToken()) {
                type = 1;
            } else if (gameEngine.getCurrentState().getC() == gameEngine.getSelectedToken()) {
                type = 2;
            }

            if (type == 2) {
                executeMove(key);
            } else {
                applyMove(key);
            }
        } else {
            onTimeUp(tc, false);
        }
    }


    /**
     * This rolls a fresh random die and hands the roll to the controller without choosing a token.
     * The move is recorded into the state only when a controller is present.
     */
    private void applyMove(String key) {
        if (gameEngine == null || gameEngine.getCurrentState() == null) return;

        int val = gameEngine.rollRandomDie();
        PlayerTurn.TurnState outcome = gameEngine.createTurnState(key);
        outcome.setRollValue(val);
        outcome.setState(gameEngine.copyState(gameEngine.getCurrentState()));

        if (gameController != null) {
            outcome.saveMoveToState();
            gameController.showMove(outcome);
        }
    }

    /**
     * This plays the current roll rather than a new one, choosing the first entry of the sorted,
     * filtered move list. Three sixes, or no movable token, marks the turn as skipped.
     */
    private void executeMove(String key) {
        if (gameEngine == null || gameEngine.getCurrentState() == null) return;

        boolean splitCondition = false;
        List<PlayerTurn.TokenPosition> tokens;
        String target = key;
        int val = gameEngine.getCurrentRoll();

        PlayerTurn.TurnState answer = gameEngine.createTurnState(key);
        answer.setRollValue(val);
        answer.setState(gameEngine.copyState(gameEngine.getCurrentState()));

        if (!answer.hasThreeSixes()) {
            if (!canSplitPath) {
                tokens = gameEngine.getTokenPositionsList(key);
            } else {
                // With split paths enabled and all four own tokens home, the partner seat's tokens
                // are moved instead. target then becomes the partner key, and the extra-turn check
                // uses the partner rule.
                if (answer.countHomeTokens() >= 4) {
                    splitCondition = true;
                    target = gameEngine.getPartnerKeyOf(key);
                    tokens = gameEngine.getTokenPositionsList(target);
                } else {
                    tokens = gameEngine.getTokenPositionsList(key);
                }
            }

            PlayerTurn.TokenPosition[] pieces = tokens.toArray(new PlayerTurn.TokenPosition[tokens.size()]);

            List<MoveScore> curMoves = gameEngine.evaluateTokenMovesSorted(pieces, key, gameController.getTitle(), gameController.getSubtitle(), gameController.getTurn(), true, val, target);
            curMoves = filterMovableTokens(curMoves);

            if (curMoves.size() > 0) {
                answer = gameEngine.applyMoveToState(answer, key, curMoves.get(0));
            } else {
                answer.setSkipped(true);
            }
        } else {
            answer.setSkipped(true);
        }

        boolean shouldContinue = false;
        if (!splitCondition) {
            shouldContinue = answer.checkExtraTurn();
        } else {
            shouldContinue = answer.checkExtraTurnPartner();
        }

        boolean allDone = false;
        // Four tokens home ends the seat's play. The extra turn is cancelled even if the move
        // earned one.
        if (answer.countHomeTokens() == 4) {
            shouldContinue = false;
            allDone = true;
        }
        if (gameController != null) {
            answer.saveMoveToState();
            gameController.showMoveResult(answer, shouldContinue, allDone, val, target);
        }
    }


    // status 2 marks a seat that is played by the auto bot
    private boolean hasPlayerAtHome(String key, PlayerSet p) {
        if (key == null || key.isEmpty()) return false;
        if (p != null) {
            switch (key) {
                case "p1": return p.getP1() != null && p.getP1().getS() == 2;
                case "p2": return p.getP2() != null && p.getP2().getS() == 2;
                case "p3": return p.getP3() != null && p.getP3().getS() == 2;
                case "p4": return p.getP4() != null && p.getP4().getS() == 2;
                default: return false;
            }
        }

        return false;
    }


    /**
     * For seats that hasPlayerAtHome accepts, this only schedules a delayed message 12. The engine
     * is not reset and pieces are not relaid out on that path. When getC() is below the selected
     * token, nothing is scheduled at all.
     */
    private void checkTurnOutcome() {
        if (gameEngine == null || gameEngine.getCurrentState() == null || gameEngine.getCurrentState().getU().isEmpty()) return;


        boolean allDone = hasPlayerAtHome(gameEngine.getCurrentState().getU(), gameEngine.getBoard());

        if (allDone) {

            int type = 0;
            if (gameEngine.getCurrentState().getC() > gameEngine.getSelectedToken()) {
                type = 1;
            } else if (gameEngine.getCurrentState().getC() == gameEngine.getSelectedToken()) {
                type = 2;
            }

            if (type > 0) {
                // Any earlier pending message 12 is removed first, so at most one timeout of this
                // kind is queued.
                cancelTurnTimeout2();

                Message msg = gameMessageHandler.obtainMessage(12);
                msg.what = 12;
                Bundle data = new Bundle();
                data.putInt("tc", gameEngine.getCurrentState().getC());
                data.putInt("type", type);
                msg.setData(data);
                // The 1.5 s delay gives the board time to settle. handleTurnTimeout drops the
                // message if getC() no longer matches tc.
                gameMessageHandler.sendMessageDelayed(msg, 1500);
            }
        } else {
            if (gameEngine.getCurrentState() != null && !gameEngine.getCurrentState().getU().isEmpty()) {
                if (gameEngine.getCurrentState().getC() > gameEngine.getSelectedToken()) {
                    if (!restoreSavedRoll()) {
                        advanceTurn();
                    }
                } else if (gameEngine.getCurrentState().getC() == gameEngine.getSelectedToken()) {
                    refreshAfterRoll();
                } else {
                    reportTurnSkip(gameEngine.getSelectedToken(), gameEngine.getCurrentState().getC());
                }
            }


            // Reset and relayout run after the turn handling above, on every non-bot outcome.
            gameEngine.reset();
            boardView2.invalidate();
            layoutPieces(getContext(), boardRotation, boardScale);
        }
    }

    private void cancelTurnTimeout2() {
        gameMessageHandler.removeMessages(12);
    }



    /**
     * The bot can be turned off only while it is not the local player's turn. During that turn a
     * toast is shown instead.
     */
    private void requestBotDeactivate() {
        if (getContext() == null) return;
        if (gameEngine == null) return;
        boolean myTurn = isLocalTurn();
        if (!myTurn) {
            if (gameController != null) {
                gameController.resume();
            }
        } else {
            ToastManager.getInstance().showMessage(getString(R.string.deactivateBotOnTurn), false);
        }
    }

    /**
     * The default branch covers "p1" as well as any unexpected key. If the seat's entry is null,
     * the indicator keeps its current visibility. players must not be null.
     */
    private void updateBotIndicator(PlayerSet players, boolean showHint) {
        if (getContext() == null) return;
        if (botHintView == null) return;
        if (gameEngine == null) return;

        switch (gameEngine.getPlayerKey()) {
            default:
                if (players.getP1() != null) {
                    if (players.getP1().getS() == 2) {
                        botHintView.setVisibility(View.VISIBLE);
                        if (showHint) {
                            showAutoBotTutorial();
                        }

                    } else {
                        botHintView.setVisibility(View.GONE);
                    }
                }
                break;
            case "p2":
                if (players.getP2() != null) {
                    if (players.getP2().getS() == 2) {
                        botHintView.setVisibility(View.VISIBLE);
                        if (showHint) {
                            showAutoBotTutorial();
                        }

                    } else {
                        botHintView.setVisibility(View.GONE);
                    }
                }
                break;
            case "p3":
                if (players.getP3() != null) {
                    if (players.getP3().getS() == 2) {
                        botHintView.setVisibility(View.VISIBLE);
                        if (showHint) {
                            showAutoBotTutorial();
                        }

                    } else {
                        botHintView.setVisibility(View.GONE);
                    }
                }
                break;
            case "p4":
                if (players.getP4() != null) {
                    if (players.getP4().getS() == 2) {
                        botHintView.setVisibility(View.VISIBLE);
                        if (showHint) {
                            showAutoBotTutorial();
                        }

                    } else {
                        botHintView.setVisibility(View.GONE);
                    }
                }
                break;
        }

    }

    public void setCurrentPlayer(int totalPlayer, int turn) {
        this.currentPlayer2 = turn;
    }


    private void showAutoBotTutorial() {
        if (getContext() == null) return;
        buildAutoBotDialog();
    }

    /**
     * Any dialog already showing is dismissed first, so only one is on screen. The seen flag is
     * stored only after show() returns. Any failure is logged and swallowed.
     */
    private void buildAutoBotDialog() {
        try {
            if (getContext() == null) return;
            dismissAutoBotDialog();
            autoBotDialog = new ExitDialog(getContext(),1);
            autoBotDialog.setTitle(getString(R.string.autoBot));
            autoBotDialog.setMessage(getString(R.string.autoBot_tutorial_msg));
            autoBotDialog.setYesBackground(ContextCompat.getDrawable(getContext(),R.drawable.green_button_bg));
            autoBotDialog.setYesText(getString(R.string.ok));
            autoBotDialog.setCloseVisible(false);
            autoBotDialog.setNoHidden(true);
            autoBotDialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    if (getContext() == null) return;
                    dismissAutoBotDialog();
                }

                @Override
                public void onNo() {

                }

                public void onClose() {

                }
            });
            autoBotDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        dismissAutoBotDialog();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            autoBotDialog.show();

            AppPreferences.getInstance().setUserSawAutoBot(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissAutoBotDialog() {
        try {
            if (autoBotDialog != null && autoBotDialog.isShowing()) {
                autoBotDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * nameOne is expected to be set whenever avatarOne is.
     */
    public void showOverlay() {
        if (avatarOne != null) {
            avatarOne.setVisibility(View.VISIBLE);
            nameOne.setVisibility(View.VISIBLE);
        }
    }

    public void setOverlayText(String string) {
        if (nameOne != null)
            nameOne.setText(string);
    }

    public void hideOverlay() {
        if (avatarOne != null) {
            avatarOne.setVisibility(View.GONE);
            nameOne.setVisibility(View.GONE);
        }
    }

    /**
     * These casts assume the hosting activity is MainActivity.
     */
    private void pauseGameActivity() {
        if ((getActivity() != null) && ((MainActivity) getActivity()).isMultiplayer()){
            ((MainActivity)getActivity()).onBoardReset();
        }
    }
    private void resumeGameActivity() {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).refreshUi();
            AnalyticsLogger.logStartCheckout2();
        }
    }

    /**
     * The message is sent once the game has started, or while chat is open and unlocked. The match
     * id is recorded each time the message is sent.
     */
    public void sharePlayingMessage(String magicChatId) {
        if (isPrivateRoom || (!chatLocked && chatOpen)) {
            sendEmojiMessage("I'm playing Ludo version 9.20. Update the game to enjoy the new features! ");
            AppPreferences.getInstance().setSpammedMatchId(magicChatId);

        }

    }

    /**
     * Any login state other than 5 stops here with a toast. The invite is sent only when a
     * non-empty friend id comes back.
     */
    public void shareToFacebook(Context context, String fbMessage, String fbCaption, String storyTag, String storyContent, String storyTitle) {
        if (getContext() == null) return;
        if (getActivity() != null) {
            if (AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser()) != 5) {
                ToastManager.getInstance().showMessage(context.getString(R.string.me_not_logged_in_fb), false);
                return;
            }
            String userId = ((MainActivity) getActivity()).getUid();
            String idToInvite = FriendManager.getInstance().getValidFriendId(getContext(), storyTitle, storyContent, userId);
            if (idToInvite != null && !idToInvite.isEmpty()) {
                FriendManager.getInstance().sendFriendRequest(getContext(), fbCaption, storyTag, fbMessage, idToInvite, userId);
            }
        }
    }

    /**
     * There is one view per token, keyed as "playerIndex_tokenIndex" (for example "2_3").
     * findPieceView relies on exactly this key format. If two tokens share a key, both views are
     * added, but only the later one can be found.
     */
    private void rebuildPieceViews() {
        if (imageViewsByName != null) {
            imageViewsByName.clear();
            imageViewsByName = null;
        }
        imageViewsByName = new HashMap<>();
        int imageHeight = TokenImages.getInstance().getTokenHeight();
        int imageWidth = TokenImages.getInstance().getTokenWidth();
        List<BoardState> states = gameEngine.getTokens();
        if (drawingAreaToken != null) {
            drawingAreaToken.removeAllViews();
        }
        int i = 0;
        while (i < states.size()) {
            BoardState state = states.get(i);

            int drawableId = TokenImages.getInstance().getTokenResId(getContext(),gameEngine.getColorAfterSteps(state.getHeight()));
            ImageView imageView = new ImageView(getContext());
            imageView.setBackgroundResource(drawableId);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
            imageView.setLayoutParams(frameParams);
            drawingAreaToken.addView(imageView);
            imageViewsByName.put(state.getHeight() + "_" + state.getWidth(), imageView);
            i++;
        }
        layoutPieces(getContext(), boardRotation, boardScale);
    }

    /**
     * The third parameter is used only as an aspect switch, and callers pass boardScale. A value
     * of 1 sizes tokens at 73:47 (width 47 gives height 73); anything else uses 44:39 (width 39
     * gives height 44). Tokens sharing a zone are spread across the cell when isSharedCell says
     * so; otherwise they are centred and drawn at bitmap size.
     */
    public void layoutPieces(Context context, float boardRotation, int gameType) {
        if (gameEngine != null) {
            List<BoardZone> grouped = gameEngine.getTokenEntries();
            gameEngine.sortByThreat(grouped, boardRotation);

            for (BoardZone group : grouped) {
                for (int i = 0; i < group.getCells().size(); i++) {
                    BoardState state = (BoardState) group.getCells().get(i);
                    if (state != null) {
                        // Layout is skipped entirely until safePositions has been filled, because
                        // every pixel position comes from it.
                        if (safePositions == null || safePositions.isEmpty()) continue;
                        int width = 0, height = 0;

                        Bitmap bit = null;
                        if (context != null) {
                            bit = TokenImages.getInstance().getTokenBitmap(context,gameEngine.getColorAfterSteps(state.getHeight()));
                        }
                        if (bit != null) {
                            // A zero in either coordinate counts as unset, and the position is
                            // snapped to this zone's entry in safePositions. A token placed
                            // exactly on row or column 0 is also snapped.
                            if (state.getX() == 0 || state.getY() == 0) {
                                int[] safe = safePositions.get(group.getZoneId());
                                if (safe != null) {
                                    state.setX(safe[0]);
                                    state.setY(safe[1]);
                                }
                            }

                            boolean show;
                            show = gameEngine.hitTest(group.getZoneId(), boardRotation, state.getX(),state.getY());
                            int groupCount = 0;
                            // When the cell is not shared, one token is left out of the count, so
                            // 3 stacked tokens count as 2. When it is shared, every token counts.
                            groupCount = show ? group.getCells().size() : (group.getCells().size() > 1) ? group.getCells().size() - 1 : group.getCells().size();

                            int targetIndex = 0;
                            targetIndex = show ? i : 0;

                            int xOffset = 0;
                            // Worked example with cellSize 60 and two shared tokens: groupCount is
                            // 2 and the step is 60/3 = 20, so token 0 sits at x+20 and token 1 at
                            // x+40, each 120/3 = 40 wide. When not shared, every token sits at
                            // x+30.
                            xOffset = show ? cellSize / (groupCount + 1) : cellSize / 2;
                            xOffset = show ? xOffset + (xOffset * (targetIndex)) : xOffset;

                            width = cellSize * 2 / (groupCount + 1);
                            // A moving token, or one alone in a shared cell, keeps its bitmap
                            // width so it does not shrink while it moves.
                            width = (!show || state.isActive()) ? bit.getWidth() : ((groupCount > 1) ? width : bit.getWidth());
                            height = 0;
                            height = gameType == 1 ? (73 * width/47) : (44 * width/39);

                            int mTokenX = state.getX();
                            int mTokenY = state.getY();
                            mTokenX = mTokenX + xOffset;
                            mTokenY = mTokenY + (cellSize / 2);
                            // In mode 1 the token's bottom edge sits 9*height/73 below the cell
                            // centre, 9 px for a 73 px token, so the token stands on the cell.
                            // Otherwise the token is centred vertically.
                            mTokenY = (gameType != 1) ? (mTokenY - (height / 2)) : (mTokenY - height + 9 * height/73);
                            mTokenX = mTokenX - (width / 2);
                            Rect rect = new Rect(mTokenX, mTokenY, mTokenX + width, mTokenY + height);
                            state.setBounds(rect);
                            if (imageViewsByName != null) {
                                ImageView p = findPieceView(state);
                                if (p != null) {
                                    p.getLayoutParams().width = width;
                                    p.getLayoutParams().height = height;
                                    p.bringToFront();
                                    p.setX(rect.left);
                                    p.setY(rect.top);
                                    p.requestLayout();
                                }

                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * This animates the head of the move queue one path step per call, re-entering from
     * onAnimationEnd until the path is used up. Each step takes 100 ms for move type 1 and 10 ms
     * for any other type.
     */
    private void animatePieceQueue(final Runnable runnable) {
        if (getActivity() == null) return;
        if (gameEngine.getAnimationQueue().isEmpty()) {
            return;
        }
        if (boardLayout == null) return;
        int replayId = gameEngine.getAnimationQueue().get(0).intValue();
        BoardState delayed = gameEngine.getTokenById(replayId);
        if (delayed == null) {
            return;
        }
        isAnimating = true;
        int moveSpeed = 100;
        if (delayed.getMode() != 1) {
            moveSpeed = 10;
        }
        ImageView replayImage = findPieceView(delayed);
        if (replayImage == null) {
            return;
        }
        // A step index of -1 marks a move that has not started. The view is restored to full token
        // size once, so it does not move at its shared-cell size.
        if (delayed.getStep() == -1) {
            delayed.setStep(0);
            replayImage.getLayoutParams().width = TokenImages.getInstance().getTokenWidth();
            replayImage.getLayoutParams().height = TokenImages.getInstance().getTokenHeight();
            replayImage.bringToFront();
            replayImage.requestLayout();
        }
        if (delayed.getIds().size() <= delayed.getStep()) {
            // runnable runs once for each queued move that finishes, not once for the whole queue.
            if (runnable != null) {
                runnable.run();
            }
            if (delayed.getCount() > 0) {
                clearSparks(delayed.getCount());
                delayed.setCount(0);
            }
            if (delayed.isReachingHome()) {
                if (gameEngine != null && gameEngine.getStartField() == delayed.getHeight()) {
                    if (getContext() != null) {
                        SoundManager.getInstance().playTokenHome(getContext());
                        // XP for reaching home is 3 when canSplitPath is true and 6 otherwise. A
                        // capture gives 2 or 4 in the same way.
                        showXpGain((canSplitPath ? 1 : 2) * 3);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() == null) return;
                            if (gameEngine == null) return;
                            maybeShowMoodTip(-1);
                        }
                    }, 2300);
                    vibrateOnTurn();
                }

                startStarBurst(boardView2,250);

                delayed.setReachingHome(false);
            } else if (delayed.isDone()) {
                SoundManager.getInstance().playSafeCell(getContext());
            } else if (delayed.isCapturing()) {
                SoundManager.getInstance().playKillAlter(getContext());
                vibrateOnTurn();
                if (delayed.getHeight() == gameEngine.getPlayerIndex(gameEngine.getPlayerKey())) {
                    showXpGain((canSplitPath ? 1 : 2) * 2);
                    try {
                        if (gameEngine.getAnimationQueue().size() > 1) {
                            final BoardState stateNext = gameEngine.getTokenById(gameEngine.getAnimationQueue().get(1).intValue());
                            if (stateNext != null ) {
                                onResumeHook();
                                new Handler().postDelayed(() -> {
                                    try {
                                        if (getActivity() == null) return;
                                        maybeShowMoodTip(stateNext.getHeight());

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }, 3000);

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (gameEngine.getAnimationQueue().size() > 1) {
                            BoardState stateNext = gameEngine.getTokenById(gameEngine.getAnimationQueue().get(1).intValue());
                            if (stateNext != null) {
                                if (stateNext.getHeight() == gameEngine.getStartField()) {
                                    onStartHook();
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                delayed.setCapturing(false);
            }
            if (gameEngine != null && delayed.getMode() != 1) {
                if (delayed.getHeight() == gameEngine.getStartField()) {
                    new Handler().postDelayed(() -> {
                        try {
                            if (getActivity() == null) return;
                            final int moodSkin = delayed.getRank();
                            maybeShowRandomTip(moodSkin);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 3000);
                }

            }
            // The finished move must be dequeued before the next one is posted, or the same head
            // entry would be animated again.
            gameEngine.removeAnimation(delayed.getWidth());
            gameEngine.placeToken(delayed.getWidth(), gameEngine.getTokenIdAt(delayed.getWidth()));
            isAnimating = false;
            delayed.setActive(false);
            delayed.reset();
            if (!gameEngine.getAnimationQueue().isEmpty()) {
                boardLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // The queue is checked again inside the posted runnable because it may
                        // have been emptied before the runnable runs.
                        if (getContext() == null || gameEngine.getAnimationQueue().isEmpty()) {
                            return;
                        }
                        animatePieceQueue(runnable);
                    }
                });
            }
            isAnimating = false;
            layoutPieces(getContext(), boardRotation, boardScale);
            return;
        }


        // Path entries are cell indices and must be keys of safePositions.
        int[] rv = getCellScreenPosition(delayed.getIds().get(delayed.getStep()).intValue());
        if (rv == null) {
            return;
        }
        ObjectAnimator vAnim2 = ObjectAnimator.ofFloat(replayImage, "y", rv[1]);
        ObjectAnimator hAnim2 = ObjectAnimator.ofFloat(replayImage, "x", rv[0]);
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(hAnim2, vAnim2);
        set.setDuration((long) moveSpeed);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the activity is gone, no further step is started and the chain ends here.
                if (getActivity() != null) {
                    delayed.setIndex(delayed.getStep());
                        delayed.setStep(delayed.getStep() + 1);

                    // The step sound plays only for move type 1 and never after the final step.
                    if (delayed.getMode() == 1) {
                        if (delayed.getIds().size() > delayed.getStep()) {
                            SoundManager.getInstance().playTokenMove(getContext());
                        }
                    }
                    animatePieceQueue(runnable);
                }
            }
        });
    }

    /**
     * This returns null before the views are built or when the token has no view.
     */
    private ImageView findPieceView(BoardState state) {
        if (imageViewsByName != null) {
            return imageViewsByName.get(state.getHeight() + "_" + state.getWidth());
        }
        return null;
    }

    /**
     * This converts a cell index to the view's top-left corner using full token size, with the
     * same aspect rules as layoutPieces. With cellSize 60, a cell at (100,200), token width 39 and
     * boardScale 0, the height is 44 and the result is (111, 208). It returns null only when
     * safePositions is null.
     */
    private int[] getCellScreenPosition(int index) {
        if (safePositions == null) {
            return null;
        }
        int[] loc = safePositions.get(index);
        int x = loc[0];
        int y = loc[1];

        int border = cellSize / 2;
        x += border;
        y += border;
        int width = TokenImages.getInstance().getTokenWidth();
        int height = 0;
        height = boardScale == 1 ? (73 * width / 47) : (44 * width / 39);
        y = boardScale != 1 ? (y - height / 2) : (y - height + 9 * height / 73);
        x -= width / 2;
        return new int[]{x, y};
    }

    private void clearPieceAnimations() {
        if (getContext() == null) return;
        if (imageViewsByName == null) return;
        for (String all : imageViewsByName.keySet()) {
            ImageView ive = imageViewsByName.get(all);
            if (ive != null) {
                ive.clearAnimation();
            }
        }
    }

    /**
     * These maps are static and so are shared by every instance of the fragment.
     */
    public static HashMap<Integer, int[]> homePositions;
    public static HashMap<Integer, int[]> pathPositions;
    private DialogHolder dialogView;
    private View autoPlayBanner;
    private boolean autoMoveEnabled;

    private static class MoveHandler extends Handler {
        private final WeakReference<GameFragment2> screenRef;

        MoveHandler(GameFragment2 screen) {
            screenRef = new WeakReference<>(screen);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                GameFragment2 screen = getScreen();
                Bundle extras = msg.getData();
                handleMoveBundle(screen, extras);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        public void handleMoveBundle(GameFragment2 screen, Bundle extras) {
            if (screen != null && screen.getContext() != null && extras != null) {
                String rcd = extras.getString("rcd_move");
                // A malformed "rcd_move" payload makes Gson throw JsonSyntaxException.
                // handleMessage catches it, so the move is dropped without crashing.
                BoardRecord rcv = new Gson().fromJson(rcd, BoardRecord.class);
                String rcvdTimer = extras.getString("rcvd_timer");
                String pId = extras.getString("pId");
                int pCount = extras.getInt("pCount");
                // The roll codes are turned into values through PlayerTurn.codeToRollValue before
                // use; the raw strings are never passed on.
                int md = PlayerTurn.codeToRollValue(extras.getString("rcd_md"));
                int ud = PlayerTurn.codeToRollValue(extras.getString("rcd_ud"));
                int mt = extras.getInt("mt");
                screen.applyGameState(rcv, rcvdTimer, pId, pCount, false, md, mt, ud);
            }
        }

        private GameFragment2 getScreen() {
            return screenRef.get();
        }
    }

    /********************************************************
     *
     *
     * Ui Update Views
     *
     *
     ********************************************************/


    /**
     * Updates the rank badges of the players.
     * It checks each avatar's player tag and, if that player's rank is greater than 0,
     * loads the matching badge image into the badge view; otherwise the badge view is hidden.
     *
     * @param teamOneScore   rank of player p1
     * @param teamTwoScore   rank of player p2
     * @param teamThreeScore rank of player p3
     * @param teamFourScore  rank of player p4
     */
    public void updateBadges(int teamOneScore, int teamTwoScore, int teamThreeScore, int teamFourScore) {

        // Nothing is changed until an engine exists. Avatars with a null tag keep their badge as
        // it is.
        if (gameEngine != null) {
            String playOne = (String) avatarBottom.getTag();
            String playOppOne = (String) avatarFour.getTag();
            String playTwo = (String) avatarLeft.getTag();
            String playOppTwo = (String) arrowImage.getTag();

            int grade = 0;
            if (playOne != null) {
                switch (playOne) {
                    case "p1":
                        grade = teamOneScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconTop);
                        }
                        break;
                    case "p2":
                        grade = teamTwoScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconTop);
                        }
                        break;
                    case "p3":
                        grade = teamThreeScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconTop);
                        }
                        break;
                    case "p4":
                        grade = teamFourScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconTop);
                        }
                        break;
                    default:
                        grade = 0;
                        break;
                }


                if (grade > 0) {
                    badgeIconTop.setVisibility(View.VISIBLE);
                } else {
                    badgeIconTop.setVisibility(View.GONE);
                }

            }


            if (playOppOne != null) {
                switch (playOppOne) {
                    case "p1":
                        grade = teamOneScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconRight);
                        }
                        break;
                    case "p2":
                        grade = teamTwoScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconRight);
                        }
                        break;
                    case "p3":
                        grade = teamThreeScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconRight);
                        }
                        break;
                    case "p4":
                        grade = teamFourScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconRight);
                        }
                        break;
                    default:
                        grade = 0;
                        break;
                }


                if (grade > 0) {
                    badgeIconRight.setVisibility(View.VISIBLE);
                } else {
                    badgeIconRight.setVisibility(View.GONE);
                }


            }


            if (playTwo != null) {
                switch (playTwo) {
                    case "p1":
                        grade = teamOneScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconBottom);
                        }
                        break;
                    case "p2":
                        grade = teamTwoScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconBottom);
                        }
                        break;
                    case "p3":
                        grade = teamThreeScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconBottom);
                        }
                        break;
                    case "p4":
                        grade = teamFourScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconBottom);
                        }
                        break;
                    default:
                        grade = 0;
                        break;
                }

                if (grade > 0) {
                    badgeIconBottom.setVisibility(View.VISIBLE);
                } else {
                    badgeIconBottom.setVisibility(View.GONE);
                }
            }

            if (playOppTwo != null) {
                switch (playOppTwo) {
                    case "p1":
                        grade = teamOneScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconLeft);
                        }
                        break;
                    case "p2":
                        grade = teamTwoScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconLeft);
                        }
                        break;
                    case "p3":
                        grade = teamThreeScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconLeft);
                        }
                        break;
                    case "p4":
                        grade = teamFourScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconLeft);
                        }
                        break;
                    default:
                        grade = 0;
                        break;
                }
                if (grade > 0) {
                    badgeIconLeft.setVisibility(View.VISIBLE);
                } else {
                    badgeIconLeft.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setBadgeImage(ImageView img, String userId) {
        if (gameController != null && getContext() != null) {
            int grade = gameController.getCountFor(userId);
            // A count of 0 or less hides the badge. Otherwise the view is made visible and the
            // badge for that count is loaded into it.
            if (grade > 0) {
                img.setVisibility(View.VISIBLE);
                GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), img);
            } else {
                img.setVisibility(View.GONE);
            }
        }
    }


    /**
     * This function sets a bubble text
     *
     * @param bubbleText : String - message to be displayed
     * @param userId     : String - player id for which the bubble will be displayed
     */
    public void showBubble(String bubbleText, String userId) {
        try {
            // Null or empty text, a null user, a missing engine or a hidden board all leave the
            // bubble unshown. Any exception is logged and swallowed.
            if (bubbleText != null && userId != null && gameEngine != null && !bubbleText.isEmpty() && boardLayout.getVisibility() == View.VISIBLE) {
                showMessageForPlayer(gameEngine.getPlayerIndex(userId), bubbleText, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setViewBackground(View targetView, int drawableResId) {
        try {
            if (getContext() != null) {
                targetView.setBackground(AppCompatResources.getDrawable(getContext(), drawableResId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setGameInfo(Details myTurn) {
        this.currentTurnState = myTurn;
        if (getContext() != null) {
            // The stored connection state (initially -100) is applied again each time game info is
            // set.
            setConnectionState(connectionState);
            bottomPanel.setVisibility(View.VISIBLE);

            setPlayerTheme(playerColor, avatarBottom, boardFrame2, 1);
            PlayerProfile inActiveUser = AppPreferences.getInstance().getUserData();
            if (inActiveUser != null) {
                GameImageUtils.loadAvatar(getContext(), avatarBottom, inActiveUser.getA());
                playerNameBottomLeft.setText(inActiveUser.getN());
            }
            playerNameBottomLeft.setVisibility(View.GONE);

            if (!animatingViews.contains(avatarBottom)) {
                animatingViews.add(avatarBottom);
            }

            if (this.currentTurnState != null) {
                boardCorner.setVisibility(View.VISIBLE);
                setPlayerTheme(rotateColor(rotateColor(playerColor)), arrowImage, diceDialogTopRight, 2);
                leftPanel.setVisibility(View.VISIBLE);
                setPlayerTheme(rotateColor(rotateColor(playerColor)), avatarLeft, rootView, 1);
                boardFrame.setVisibility(View.VISIBLE);
                setPlayerTheme(rotateColor(rotateColor(playerColor)), avatarFour, bottomIndicatorGroup, 2);
                // The opponent name and avatar are filled only when both P1 and P2 are present.
                // isDiceReady selects P2's name and avatar; otherwise P1's are used.
                if (this.currentTurnState.getP1() != null && this.currentTurnState.getP2() != null) {
                    String dialogProfileUrl;
                    String currentTurnNameVal;
                    if (isDiceReady) {
                        currentTurnNameVal = this.currentTurnState.getP2n();
                        dialogProfileUrl = this.currentTurnState.getP2a();
                    } else {
                        currentTurnNameVal = this.currentTurnState.getP1n();
                        dialogProfileUrl = this.currentTurnState.getP1a();
                    }

                    infoLabel.setText(currentTurnNameVal);
                    GameImageUtils.loadAvatar(getContext(), arrowImage, dialogProfileUrl);

                    inviteTopRight.setVisibility(View.GONE);
                    inviteTopLeft.setVisibility(View.GONE);
                    bottomNameLabel.setText("");
                    avatarLeft.setImageBitmap(null);

                    showWheelTopLeft();
                    inviteBottomRight.setVisibility(View.GONE);

                    statusText.setText("");
                    avatarFour.setImageBitmap(null);
                    showWheelBottomRight();

                }
            }

            bottomRightPie.setVisibility(View.GONE);
            pieRingTwo.setVisibility(View.GONE);
            bottomLeftPie.setVisibility(View.GONE);
            pieRingOne.setVisibility(View.GONE);
            setLeftIndicatorVisibility(View.GONE);
            // The bottom indicator is made INVISIBLE rather than GONE, so it keeps its place in
            // the layout while the other indicators collapse.
            setBottomIndicatorVisibility(View.INVISIBLE);
            setRightIndicatorVisibility(View.GONE);
            setTopIndicatorVisibility(View.GONE);


            pathOne.setVisibility(View.GONE);
            pathTwo.setVisibility(View.GONE);

            bottomLeftArrow.setVisibility(View.GONE);
            bottomLeftArrow.setVisibility(View.GONE);

            botTurnIndicatorBottomLeft.setVisibility(View.GONE);
            bottomTurnIndicator.setVisibility(View.GONE);
            actionBar.setVisibility(View.GONE);
        }
    }




    /***********************************
     *
     *
     * Board Theme View setups
     *
     **********************************/

    private void setPlayerBackground(Player.Color currentTurnUserColor, View bottomLeftArrow) {
        switch (currentTurnUserColor) {
            case GREEN:
                bottomLeftArrow.setBackgroundResource(R.drawable.green_player_bg);
                break;
            case YELLOW:
                bottomLeftArrow.setBackgroundResource(R.drawable.yellow_player_bg);
                break;
            case BLUE:
                bottomLeftArrow.setBackgroundResource(R.drawable.blue_player_bg);
                break;
            case RED:
                bottomLeftArrow.setBackgroundResource(R.drawable.red_player_bg);
                break;
            // Colors other than these four leave the view's background unchanged.
            default:
                break;
        }
    }

    /**********************
     * setup tool tips
     *******************************************/

    private void showOpponentToolTip(View view, int gravity, int endOffset) {
        if (getContext() != null && boardLayoutHelper != null) {
            // The opponent profile tip is capped at four showings, counted across sessions in the
            // app preferences.
            if (AppPreferences.getInstance().getProfileToolTipCount() < 4) {
                // The flag alternates between calls. One call shows the tip and clears the flag,
                // and the next call only sets the flag again. The tip therefore appears at most on
                // every other call, and never after four showings.
                if (AppPreferences.getInstance().isShowProfileToolTip()) {
                    if (view != null) {
                        boardLayoutHelper.show(getActivity(), view, TypefaceCache.getInstance().loadTypeface(getContext(), getString(R.string.boldFont)), gravity, R.string.opponentProfileToolTip, endOffset);
                        AppPreferences.getInstance().setShowProfileToolTip(false);
                        AppPreferences.getInstance().setProfileToolTipCount(AppPreferences.getInstance().getProfileToolTipCount() + 1);
                    }
                } else {
                    AppPreferences.getInstance().setShowProfileToolTip(true);
                }
            }
        }
    }


    /***
     * Shows the add-buddy tool tip, or else the opponent profile tool tip, on a random avatar.
     */
    private void showRandomBuddyTip() {
        try {
            View view;
            if (getContext() != null && boardLayoutHelper != null && getActivity() != null) {
                // The draw is 1 to 100, so the branch runs with a 70 percent chance.
                final int random = new Random().nextInt(100) + 1;
                if (random <= 70) {
                    Object[] result = pickRandomAvatar();
                    if (result != null) {
                        view = (View) result[0];
                        if (view != null) {
                            String identifier = (String) view.getTag();
                            String[] playerValues = gameController.getStringArray(identifier);
                            String boardPlayerKey = gameController.getKeyValue(identifier);
                            // The fourth element of the player's string array is used when
                            // present; otherwise the value is "0".
                            String friendIdx = String.valueOf((playerValues != null && playerValues.length > 3) ? (Object) playerValues[3] : (Object) Integer.valueOf(0));
                            // getActivity() is cast to MainActivity, so this fragment must be
                            // hosted by that activity. A ClassCastException here is caught by the
                            // outer handler.
                            if (FriendManager.getInstance().canSendFriendRequest(getContext(), ((MainActivity) getActivity()).getUid(), boardPlayerKey, friendIdx, AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser()))) {
                                // The buddy tip is likewise capped at four showings through its
                                // own persisted count.
                                if (AppPreferences.getInstance().getBuddyToolTipCount() < 4) {
                                    boardLayoutHelper.show(getActivity(), view, TypefaceCache.getInstance().loadTypeface(getContext(), getString(R.string.boldFont)), (Integer) result[1], R.string.addBuddyToolTip, (Integer) result[2]);
                                    AppPreferences.getInstance().setBuddyToolTipCount(AppPreferences.getInstance().getBuddyToolTipCount() + 1);
                                }
                            } else {
                                showOpponentToolTip(view, (Integer) result[1], (Integer) result[2]);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 1: happy user tip
     * 2: angry user tip
     * else Bollywood dialog tip
     */
    private void showUserMoodTip(int mood) {
        // Each mood has its own persisted count. A tip kind stops appearing after four showings.
        int size;
        switch (mood) {
            case 1:
                size = AppPreferences.getInstance().getHappyUserToolTipCount();
                break;
            case 2:
                size = AppPreferences.getInstance().getAngryUserToolTipCount();
                break;
            default:
                size = AppPreferences.getInstance().getBollyWoodDialogToolTipCount();
                break;
        }
        if (bottomTurnIndicator != null && size < 4) {
            View view = bottomTurnIndicator;
            boardLayoutHelper.show(getActivity(), view, TypefaceCache.getInstance().loadTypeface(getContext(), getString(R.string.boldFont)), 0,
                    mood == 1 ? R.string.happyUserToolTip : (mood == 2 ? R.string.angryUserToolTip : R.string.bollyWoodDialogToolTip), 8);
            switch (mood) {
                case 1:
                    AppPreferences.getInstance().setHappyUserToolTipCount(AppPreferences.getInstance().getHappyUserToolTipCount() + 1);
                    break;
                case 2:
                    AppPreferences.getInstance().setAngryUserToolTipCount(AppPreferences.getInstance().getAngryUserToolTipCount() + 1);
                    break;
                default:
                    AppPreferences.getInstance().setBollyWoodDialogToolTipCount(AppPreferences.getInstance().getBollyWoodDialogToolTipCount() + 1);
                    break;
            }
        }
    }

    private void showGiftTip(int playerIndex) {
        // Gift tips stop after four showings.
        if (AppPreferences.getInstance().getGiftToolTipCount() < 4) {
            int gravity;
            int endOffset;
            View view;
            int offset = playerIndex + gameEngine.getStartField();
            // Seats wrap by one subtraction of 4, so the sum must stay at or below 7. For example,
            // player 3 with start field 2 gives 5, which becomes 1 and selects chatBubbleThree.
            if (offset > 3) {
                offset = offset - 4;
            }

            switch (offset) {
                case 1:
                    view = chatBubbleThree;
                    gravity = 2;
                    endOffset = 5;
                    break;
                case 2:
                    view = chatBubbleTwo;
                    gravity = 2;
                    endOffset = 6;
                    break;
                case 3:
                    view = bottomRightNameView;
                    gravity = 0;
                    endOffset = 7;
                    break;
                // Offset 0 selects no view. In that case no tip is shown and the gift tip count is
                // not raised.
                default:
                    view = null;
                    gravity = 0;
                    endOffset = 5;
                    break;

            }
            if (view != null) {
                boardLayoutHelper.show(getActivity(), view, TypefaceCache.getInstance().loadTypeface(getContext(), getString(R.string.boldFont)), gravity, R.string.multiplayerGiftToolTip, endOffset);
                AppPreferences.getInstance().setGiftToolTipCount(AppPreferences.getInstance().getGiftToolTipCount() + 1);
            }
        }

    }

    /**
     * @return the chosen avatar view, the tool tip gravity and the avatar position,
     * or null when there is no game engine
     */
    private Object[] pickRandomAvatar() {
        if (gameEngine != null) {
            View view;
            int position = 4;
            int gravity;
            int size = gameEngine.getPlayerCount();

            Random rnd = new Random();
            if (size == 2) {
                // nextInt(1) always returns 0, so this condition always holds. In a two-player
                // game it always picks arrowImage with gravity 2 and position 3.
                if (rnd.nextInt(1) + 1 > 0) {
                    view = arrowImage;
                    gravity = 2;
                    position = 3;
                } else {
                    view = avatarBottom;
                    gravity = 0;
                    position = 1;
                }
            } else {
                // With fewer than four players the draw is 1 to 3, so the default branch
                // (avatarBottom) is reached only with four players.
                int slot = size < 4 ? rnd.nextInt(3) + 1 : rnd.nextInt(4) + 1;
                switch (slot) {
                    case 1:
                        view = avatarLeft;
                        gravity = 2;
                        position = 2;
                        break;
                    case 2:
                        view = arrowImage;
                        gravity = 2;
                        position = 3;
                        break;
                    case 3:
                        view = avatarFour;
                        gravity = 0;
                        // position keeps its initial value of 4 for avatarFour.
                        break;
                    default:
                        view = avatarBottom;
                        gravity = 0;
                        position = 1;
                        break;
                }
            }

            // Callers read index 0 as a View, index 1 as an Integer gravity and index 2 as an
            // Integer offset. The order and types must stay as they are.
            return new Object[]{view, gravity, position};
        }
        return null;

    }

    private void maybeShowRandomTip(int playerIndex) {
        if (getContext() != null) {
            Random rnd = new Random();
            int random = rnd.nextInt(100) + 1;
            // Tips appear on roughly 30 percent of calls. With an India country setting the split
            // is 60 percent angry tip and 40 percent gift tip. Elsewhere it is 40 percent angry,
            // 30 percent gift and 30 percent of the third kind.
            if (random <= 30) {
                random = rnd.nextInt(100) + 1;
                if (LudoUtils.isCountryIndia(getContext())) {
                    if (random <= 60) {
                        showUserMoodTip(2);
                    } else {
                        showGiftTip(playerIndex);
                    }

                } else {
                    if (random <= 40) {
                        showUserMoodTip(2);
                    } else if (random <= 70) {
                        showGiftTip(playerIndex);
                    } else {
                        showUserMoodTip(0);
                    }

                }

            }
        }
    }

    private void maybeShowMoodTip(int playerIndex) {
        if (getContext() != null) {
            Random rnd = new Random();
            int random = rnd.nextInt(100) + 1;
            if (random <= 30) {
                random = rnd.nextInt(100) + 1;
                if (LudoUtils.isCountryIndia(getContext())) {
                    if (random <= 60) {
                        showUserMoodTip(1);
                    } else if (playerIndex > -1) {
                        showGiftTip(playerIndex);
                    } else {
                        showUserMoodTip(1);
                    }
                } else {
                    if (random <= 40) {
                        showUserMoodTip(1);
                    } else if (random <= 70) {
                        if (playerIndex > -1) {
                            showGiftTip(playerIndex);
                        } else {
                            showUserMoodTip(1);
                        }

                    } else {
                        showUserMoodTip(0);
                    }
                }
            }
        }
    }


    private void initPopup() {

        if (getContext() != null && isAdded() && attached && dialogView == null) {
            // A ViewStub can be inflated only once. The inflated container is kept after
            // dismissPopup, so a later initPopup reuses it instead of inflating again.
            if (popupContainer == null)
                popupContainer = (ViewGroup) popupStub.inflate();
            dialogView = new DialogHolder(getActivity(), popupContainer);
            dialogView.setListener(dialogListener);

        }
    }

    public void dismissPopup() {
        if (dialogView != null) {
            dialogView.close();
            // Clearing dialogView lets initPopup build a new DialogHolder on the next call. While
            // it is set, initPopup does nothing.
            dialogView = null;
        }
    }

    public void refreshAutoMoveState() {
        if (gameController != null) {
            // Auto move is on only for an offline game in game mode 0. The banner is hidden in
            // every case.
            autoMoveEnabled = !gameController.isOnlineGame() && gameController.getTurn() == 0;
            if (autoPlayBanner != null) {
                autoPlayBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays the move of the player whose turn timed out, if the counter still matches the last move.
     */
    public void onTimeUp(int counter, boolean changeBotState) {
        DebugLog.log("###", "timeup called for counter: " + counter + " while change bot state: " + changeBotState);
        // A timeout is acted on only when its counter equals the counter of the last recorded
        // move. A timer that was started for an earlier turn therefore does nothing once another
        // move has been recorded.
        if (gameEngine != null && gameEngine.getCurrentState() != null && !gameEngine.getCurrentState().getU().isEmpty() && counter == gameEngine.getCurrentState().getC()) {
            DebugLog.log("###", "timeup accepted");
            String userId = gameEngine.getCurrentState().getU();
            if (gameEngine != null && gameEngine.getCurrentState() != null && gameEngine.getRollValue() > 0) {
                DebugLog.log("###", "timeup accepted for upcomming dice");
                // The dice comes from the last move's counter. If that counter is ahead of the
                // engine's last counter (for example 12 against 11), the upcoming dice is used; if
                // it is equal or behind, the current dice is used.
                int dice = gameEngine.getCurrentState().getC() > gameEngine.getLastCounter() ? gameEngine.getRollValue() : gameEngine.getCurrentRoll();
                if (dice == 6) {
                    showPlayerMessage("calculating moves for 6");
                }
                PlayerTurn.TurnState move = gameEngine.createTurnState(userId);
                move.setRollValue(dice);
                move.setState(gameEngine.copyState(gameEngine.getCurrentState()));
                boolean skipTurn = move.hasThreeSixes();
                int moveOwner = 0;
                if (!skipTurn) {
                    List<PlayerTurn.TokenPosition> tokens;
                    String tokenOwner;
                    if (!canSplitPath) {
                        tokens = gameEngine.getTokenPositionsList(userId);
                        tokenOwner = userId;
                        moveOwner = 0;
                    } else if (move.countHomeTokens() >= 4) {
                        // all own tokens are home, so the partner's tokens are moved
                        tokenOwner = gameEngine.getPartnerKeyOf(userId);
                        tokens = gameEngine.getTokenPositionsList(tokenOwner);
                        moveOwner = 1;
                    } else {
                        tokens = gameEngine.getTokenPositionsList(userId);
                        tokenOwner = userId;
                        moveOwner = 0;
                    }
                    PlayerTurn.TokenPosition[] tokenArray = tokens.toArray(new PlayerTurn.TokenPosition[tokens.size()]);
                    List<MoveScore> availableMoves = filterMovableTokens(gameEngine.evaluateTokenMovesSorted(tokenArray, userId, gameController.getTitle(), gameController.getSubtitle(), gameController.getTurn(), true, dice, tokenOwner));
                    DebugLog.log("###", "now checking Move for bot availableMove size: " + availableMoves.size());
                    // The first entry of the filtered list is played, so the order of filterMoves
                    // decides what a timed-out player does. An empty list turns the turn into a
                    // skip.
                    if (availableMoves.size() > 0) {
                        move = gameEngine.applyMoveToState(move, userId, availableMoves.get(0));
                    } else {
                        move.setSkipped(true);
                    }
                } else {
                    move.setSkipped(true);
                }
                if (moveOwner == 0) {
                    move.checkExtraTurn();
                } else {
                    move.checkExtraTurnPartner();
                }
                move.countHomeTokens();
                if (gameController != null) {
                    move.saveMoveToState();
                    gameController.showMoveAnimated(move, changeBotState);
                }
            }
        }
    }

    private void onViewCreatedHook() {

    }

    private void onResumeHook() {

    }

    private void onStartHook() {

    }

    private int defaultCount() {
        return 2;
    }

    private int getPlayerLevel() {
        Account account = AppPreferences.getInstance().getUserStats();
        return account != null ? account.getL() : 0;
    }

    private void onPauseHook() {

    }

    private int remapPlayerIndex(int index, int count) {
        // In a two-player game index 1 maps to 2. For example, (1, 2) gives 2, while (1, 4) gives
        // 1 and every other index is returned unchanged.
        if (count == 2) {
            if (index == 1) return 2;
        }
        return index;
    }

    private void onDetachHook() {

    }

    private void onAttachHook() {

    }

    public void onPlayerEvent(ProfileInfo event) {

    }

    public void onStatusChanged(String status, boolean showAlert) {

    }

    public void showPlayerMessage(String message) {

    }

    public void onHideHook() {

    }


    private void performIfCoinsEnough(String playerId, long requiredCoins) {
        if (getContext() != null && getActivity() != null && gameEngine != null && isActive) {
            boolean shouldReturn = false;
            Account account = AppPreferences.getInstance().getUserStats();
            // A balance equal to the required amount is enough. A missing account counts as too
            // few coins, and a toast is shown.
            if (account != null && account.getC() >= requiredCoins) {
                shouldReturn = true;
            }

            if (!shouldReturn) {
                ToastManager.getInstance().showMessage(getString(R.string.noCoins), false);
            } else {
                if (gameController != null) {
                    ((MainActivity) getActivity()).openGiftFor(playerId);
                    gameController.setCurrentPlayer(playerId);
                }
            }
        }
    }
    private View diceTopLeft;
    private View turnIndicatorParentBottomRight;
    private TextView debugText2;
    private TextView avatarName;
    private View rollButton;

    /**
     * Binds views, reads preferences and sets up the board. Then it either builds a fresh game
     * view or restores the saved one. The display flag, coin count and activity pause are applied
     * last in both cases.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getActivity() can be null here, and the cast assumes MainActivity is the host.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).syncUserIdentifier();
        }

        sessionStartTime = AppPreferences.getInstance().getUndoTime();
        // The undo overlay needs both the app-wide switch and the user's own toggle.
        hasOverlay = AppPreferences.getInstance().isUndoEnabledForApp() && AppPreferences.getInstance().isUserEnabledUndo();

        progressHolder = new BundleHandler(this);
        bundleHandler = new MoveHandler(this);
        gameMessageHandler = new GameMessageHandler(this);

        // Board style also picks the token ratio below and is handed to TokenImages as its mode.
        boardScale = AppPreferences.getInstance().getSelectedGameBoard();
        attached = true;

        // The padding dimension is doubled to cover both sides of the board. For example, a 12px
        // dimen gives 24. It is assigned before computeBoardSize(), and cellSize is read right
        // after that call.
        boardPadding = getContext().getResources().getDimensionPixelSize(com.jaldarix.ludo.R.dimen.newGameBoardPadding) * 2;
        computeBoardSize();

        // Token size depends on the selected board style
        int minSize = cellSize * 98 / 100;
        // Width is 98% of a cell, and height depends on the board style. Style 1 uses a 73/47
        // ratio and every other style uses 44/39. With cellSize 100, minSize is 98, style 1 gives
        // 98*73/47 = 152, and other styles give 98*44/39 = 110. Multiplying before dividing keeps
        // the integer truncation to a single step.
        int tokenHeight = boardScale != 1 ? minSize * 44 / 39 : minSize * 73 / 47;

        // Token height, width and mode are all set on the shared TokenImages instance before any
        // tokens are added to the board.
        TokenImages.getInstance().setTokenHeight(tokenHeight);
        TokenImages.getInstance().setTokenWidth(minSize);
        TokenImages.getInstance().setMode(boardScale);

        boardLayoutHelper = new TooltipManager();

        Account user = AppPreferences.getInstance().getUserStats();
        // Chat starts open when there are no stats or no games played yet.
        chatOpen = user == null || user.getM() == null || user.getM().getP() == 0;
        String jsonMute = AppPreferences.getInstance().getMuteTobeChanged();
        // A TypeToken is needed because the generic Map type is erased at runtime. Without it,
        // Gson would not know to build Boolean values.
        Type mapType = new TypeToken<Map<String, Boolean>>() {}.getType();
        // Always starts as a fresh empty map. It stays empty when no mute preference is stored.
        blockedUsers = new HashMap<>();

        // With no stored mute JSON the map stays empty.
        if (jsonMute != null) {
            Map<String, Boolean> muteMap = new Gson().fromJson(jsonMute, mapType);
            blockedUsers.putAll(muteMap);
        }

        // Time is taken through ServerTimeSync rather than the raw device clock before comparing
        // against the chat-lock expiry.
        long now = ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
        // The lock holds only while now is strictly before the lock expiry. It uses the
        // ServerTimeSync-adjusted time. This method only ever sets chatLocked to true, never back
        // to false.
        if (user != null && now < user.getF()) {
            chatLocked = true;
        }

        hintView = view.findViewById(com.jaldarix.ludo.R.id.warningParent);
        // 8 is View.GONE and 0 is View.VISIBLE throughout this method.
        hintView.setVisibility(8);
        xpText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.xpView_gameScreen);
        xpText.setVisibility(8);
        // isLeagueMode mirrors the haptic-feedback preference.
        isLeagueMode = AppPreferences.getInstance().isEnableHapticFeedback();

        FrameLayout boardCanvas = (FrameLayout) view.findViewById(com.jaldarix.ludo.R.id.drawingArea);
        giftPanel = view.findViewById(com.jaldarix.ludo.R.id.giftsParent);
        hostStub = (ViewStub) view.findViewById(com.jaldarix.ludo.R.id.hostStub);
        popupStub = (ViewStub) view.findViewById(com.jaldarix.ludo.R.id.side_menu_stub);
        collectBalloonStub = (ViewStub) view.findViewById(com.jaldarix.ludo.R.id.collect_balloon_anim_view);
        balloonContainer = view.findViewById(com.jaldarix.ludo.R.id.balloon);
        boardLayout = (RelativeLayout) view.findViewById(com.jaldarix.ludo.R.id.gameBoard);
        boardImage = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.gameBoardImageView_game);
        animatingArea = (FrameLayout) view.findViewById(com.jaldarix.ludo.R.id.animatingArea);
        drawingAreaToken = (FrameLayout) view.findViewById(com.jaldarix.ludo.R.id.drawingArea_token);
        countdownText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.multiPlayerMessageStrip);
        countdownPanel = view.findViewById(com.jaldarix.ludo.R.id.msgStripParent);
        bubbleOverlay = view.findViewById(com.jaldarix.ludo.R.id.undoDice);
        progressPie = (ProgressPieView) view.findViewById(com.jaldarix.ludo.R.id.undoDiceTimer);
        avatarPanel = view.findViewById(com.jaldarix.ludo.R.id.undoParent);
        avatarFrame = view.findViewById(com.jaldarix.ludo.R.id.gemCostIcon);
        avatarRank = (TextView) view.findViewById(com.jaldarix.ludo.R.id.gemCostText);
        avatarName = (TextView) view.findViewById(com.jaldarix.ludo.R.id.message_undoDiceDialog);
        attemptsText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.attemptsText);
        avatarImage = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.undoEnableToggle);

        confettiView = (LottieAnimationView) view.findViewById(com.jaldarix.ludo.R.id.dpAnimationView_bottomLeft);
        confettiRoot = view.findViewById(com.jaldarix.ludo.R.id.smokeTriggerPoint_bottomLeft);
        dpAnimationBottomRight = (LottieAnimationView) view.findViewById(com.jaldarix.ludo.R.id.dpAnimationView_bottomRight);
        seat3Container = view.findViewById(com.jaldarix.ludo.R.id.smokeTriggerPoint_bottomRight);
        dpAnimationTopLeft = (LottieAnimationView) view.findViewById(com.jaldarix.ludo.R.id.dpAnimationView_topLeft);
        loseBanner = view.findViewById(com.jaldarix.ludo.R.id.smokeTriggerPoint_topLeft);
        dpAnimationTopRight = (LottieAnimationView) view.findViewById(com.jaldarix.ludo.R.id.dpAnimationView_topRight);
        drawBanner = view.findViewById(com.jaldarix.ludo.R.id.smokeTriggerPoint_topRight);

        playerDpParentTopLeft = view.findViewById(com.jaldarix.ludo.R.id.playerDpParent_topLeft);
        playerDpParentTopRight = view.findViewById(com.jaldarix.ludo.R.id.playerDpParent_topRight);
        bottomLeftPlayerView = view.findViewById(com.jaldarix.ludo.R.id.playerDpParent_bottomLeft);
        bottomRightPlayerView = view.findViewById(com.jaldarix.ludo.R.id.playerDpParent_bottomRight);
        dialogContent = view.findViewById(com.jaldarix.ludo.R.id.myVoiceChatParent);
        dialogAnchor = view.findViewById(com.jaldarix.ludo.R.id.oppVoiceChat);
        // Tapping this view stops gameController. The null check covers the case where no
        // controller has been set yet.
        dialogContent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View anchor) {
                if (GameFragment2.this.gameController != null) {
                    GameFragment2.this.gameController.stop();
                }

            }
        });
        debugText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.debug_text);
        debugText2 = (TextView) view.findViewById(com.jaldarix.ludo.R.id.debug_text2);
        debugScroll = (ScrollView) view.findViewById(com.jaldarix.ludo.R.id.debug_scroll);
        debugScroll.setVisibility(8);
        boardFrame = view.findViewById(com.jaldarix.ludo.R.id.parent_top_left);
        boardCorner = view.findViewById(com.jaldarix.ludo.R.id.parent_top_right);
        bottomPanel = view.findViewById(com.jaldarix.ludo.R.id.parent_bottom_left);
        leftPanel = view.findViewById(com.jaldarix.ludo.R.id.parent_bottom_right);
        diceTopLeft = view.findViewById(com.jaldarix.ludo.R.id.dice_top_left);
        dialogRootView = view.findViewById(com.jaldarix.ludo.R.id.dice_top_right);
        bottomTurnIndicator = view.findViewById(com.jaldarix.ludo.R.id.dice_bottom_left);
        diceBottomRight = view.findViewById(com.jaldarix.ludo.R.id.dice_bottom_right);
        pathOne = view.findViewById(com.jaldarix.ludo.R.id.turnIndicatorParent_topLeft);
        pathTwo = view.findViewById(com.jaldarix.ludo.R.id.turnIndicatorParent_topRight);
        bottomLeftArrow = view.findViewById(com.jaldarix.ludo.R.id.turnIndicatorParent_bottomLeft);
        turnIndicatorParentBottomRight = view.findViewById(com.jaldarix.ludo.R.id.turnIndicatorParent_bottomRight);
        bottomLeftAnchor = view.findViewById(com.jaldarix.ludo.R.id.bottomLeftAnchor);
        view.findViewById(com.jaldarix.ludo.R.id.bottomTurnAnchorManager).setVisibility(0);
        finishOne = view.findViewById(com.jaldarix.ludo.R.id.turnIndicator_topLeft);
        dicePanel = view.findViewById(com.jaldarix.ludo.R.id.turnIndicator_topRight);
        finishThree = view.findViewById(com.jaldarix.ludo.R.id.turnIndicator_bottomLeft);
        bottomTurnAnimView = view.findViewById(com.jaldarix.ludo.R.id.turnIndicator_bottomRight);
        botTurnIndicatorBottomLeft = view.findViewById(com.jaldarix.ludo.R.id.botTurnIndicator_bottomLeft);
        playerOnePanel = (LinearLayout) view.findViewById(com.jaldarix.ludo.R.id.turnsSkipMeter_bottomLeft);
        playerOneSkip1 = view.findViewById(com.jaldarix.ludo.R.id.turn1_bottomLeft);
        overlayPanel = view.findViewById(com.jaldarix.ludo.R.id.turn2_bottomLeft);
        endTurnPanel = view.findViewById(com.jaldarix.ludo.R.id.turn3_bottomLeft);
        actionPanel = (LinearLayout) view.findViewById(com.jaldarix.ludo.R.id.turnsSkipMeter_bottomRight);
        actionOne = view.findViewById(com.jaldarix.ludo.R.id.turn1_bottomRight);
        actionTwo = view.findViewById(com.jaldarix.ludo.R.id.turn2_bottomRight);
        actionThree = view.findViewById(com.jaldarix.ludo.R.id.turn3_bottomRight);
        bottomWheelBar = (LinearLayout) view.findViewById(com.jaldarix.ludo.R.id.turnsSkipMeter_topLeft);
        boardOverlay = view.findViewById(com.jaldarix.ludo.R.id.turn1_topLeft);
        actionPanel2 = view.findViewById(com.jaldarix.ludo.R.id.turn2_topLeft);
        hintPanel = view.findViewById(com.jaldarix.ludo.R.id.turn3_topLeft);
        playerThreePanel = (LinearLayout) view.findViewById(com.jaldarix.ludo.R.id.turnsSkipMeter_topRight);
        playerThreeSkip1 = view.findViewById(com.jaldarix.ludo.R.id.turn1_topRight);
        infoPanel = view.findViewById(com.jaldarix.ludo.R.id.turn2_topRight);
        hintBanner = view.findViewById(com.jaldarix.ludo.R.id.turn3_topRight);
        centerView = view.findViewById(com.jaldarix.ludo.R.id.coinPile_game);
        hintLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.winningCoins_game);
        dockView = view.findViewById(com.jaldarix.ludo.R.id.winningCoinsParent_game);
        // All four player-corner parents and turn indicators start hidden.
        boardFrame.setVisibility(8);
        boardCorner.setVisibility(8);
        bottomPanel.setVisibility(8);
        leftPanel.setVisibility(8);
        pathOne.setVisibility(8);
        pathTwo.setVisibility(8);
        bottomLeftArrow.setVisibility(8);
        turnIndicatorParentBottomRight.setVisibility(8);
        botTurnIndicatorBottomLeft.setVisibility(8);
        footerPanel = view.findViewById(com.jaldarix.ludo.R.id.trophyView_topLeft);
        bottomNameLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.playerName_topLeft);
        rootView = view.findViewById(com.jaldarix.ludo.R.id.diceDialog_topLeft);
        pieRingOne = (ProgressPieView) view.findViewById(com.jaldarix.ludo.R.id.progressPieView_top_left);
        avatarLeft = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.playerDp_top_left);
        leftTextTopLeft = (TextView) view.findViewById(com.jaldarix.ludo.R.id.leftText_topLeft);
        headerPanel = view.findViewById(com.jaldarix.ludo.R.id.trophyView_topRight);
        infoLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.playerName_topRight);
        diceDialogTopRight = view.findViewById(com.jaldarix.ludo.R.id.diceDialog_topRight);
        pieRingTwo = (ProgressPieView) view.findViewById(com.jaldarix.ludo.R.id.progressPieView_top_right);
        arrowImage = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.playerDp_top_right);
        leftTextTopRight = (TextView) view.findViewById(com.jaldarix.ludo.R.id.leftText_topRight);
        overlayView = view.findViewById(com.jaldarix.ludo.R.id.trophyView_bottomLeft);
        playerNameBottomLeft = (TextView) view.findViewById(com.jaldarix.ludo.R.id.playerName_bottomLeft);
        bottomBar2 = view.findViewById(com.jaldarix.ludo.R.id.diceDialog_bottomLeft);
        bottomLeftPie = (ProgressPieView) view.findViewById(com.jaldarix.ludo.R.id.progressPieView_bottom_left);
        avatarBottom = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.playerDp_bottom_left);
        leftTextBottomLeft = (TextView) view.findViewById(com.jaldarix.ludo.R.id.leftText_bottomLeft);
        bottomPanel2 = view.findViewById(com.jaldarix.ludo.R.id.trophyView_bottomRight);
        statusText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.playerName_bottomRight);
        bottomIndicatorGroup = view.findViewById(com.jaldarix.ludo.R.id.diceDialog_bottomRight);
        bottomRightPie = (ProgressPieView) view.findViewById(com.jaldarix.ludo.R.id.progressPieView_bottom_right);
        avatarFour = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.playerDp_bottom_right);
        leftTextBottomRight = (TextView) view.findViewById(com.jaldarix.ludo.R.id.leftText_bottomRight);
        badgeIconBottom = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.topLeftLeague);
        badgeIconLeft = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.topRightLeague);
        badgeIconTop = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.bottomLeftLeague);
        badgeIconRight = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.bottomRightLeague);
        // League badges for all four corners start hidden.
        badgeIconBottom.setVisibility(8);
        badgeIconLeft.setVisibility(8);
        badgeIconTop.setVisibility(8);
        badgeIconRight.setVisibility(8);
        chatMenuParent = view.findViewById(com.jaldarix.ludo.R.id.chatMenuParent_game);
        chatMenuParent.setVisibility(8);
        leftWheel = (WheelView) view.findViewById(com.jaldarix.ludo.R.id.matchingView_topLeft);
        centerWheel = (WheelView) view.findViewById(com.jaldarix.ludo.R.id.matchingView_topRight);
        matchingBottomRight = (WheelView) view.findViewById(com.jaldarix.ludo.R.id.matchingView_bottomRight);
        inviteTopLeft = view.findViewById(com.jaldarix.ludo.R.id.invite_topLeft);
        inviteTopRight = view.findViewById(com.jaldarix.ludo.R.id.invite_topRight);
        inviteBottomLeft = view.findViewById(com.jaldarix.ludo.R.id.invite_bottomLeft);
        inviteBottomRight = view.findViewById(com.jaldarix.ludo.R.id.invite_bottomRight);
        GameImageUtils.dpToPx(getContext(), 1.0F);
        RecyclerView messageGrid = (RecyclerView) view.findViewById(com.jaldarix.ludo.R.id.messageGrid_game);
        // Three spans with orientation 0, which is HORIZONTAL.
        StaggeredGridLayoutManager messageLayoutManager = new StaggeredGridLayoutManager(3, 0);
        messageLayoutManager.setGapStrategy(2);
        messageGrid.setLayoutManager(messageLayoutManager);
        MessageAdapter messageAdapter = new MessageAdapter(this.getContext());
        // A selection can arrive after detach, so the context is checked first. The panel is
        // hidden before the message is sent.
        messageAdapter.setListener(new MessageAdapter.MessageListener() {
            public void onMessageSelected(String message) {
                if (GameFragment2.this.getContext() != null) {
                    GameFragment2.this.hidePanel();
                    GameFragment2.this.sendQuickMessage(message);
                }

            }
        });
        messageGrid.setAdapter(messageAdapter);
        RecyclerView dialogGrid = (RecyclerView) view.findViewById(com.jaldarix.ludo.R.id.dialogsGrid_game);
        dialogGrid.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        List<BollyDialog> dialogs = AppPreferences.getInstance().getBollywoodDialogsData();
        // With no dialog data the grid is hidden and gets no adapter.
        if (dialogs != null) {
            DialogAdapter dialogAdapter = new DialogAdapter(getContext(), dialogs);
            dialogAdapter.setListener(new DialogAdapter.DialogClickListener() {
                @Override
                public void onDialogClicked(String dialogText, long dialogId) {
                    // Checks the activity, not the context, before hiding the panel and charging
                    // via performIfCoinsEnough.
                    if (GameFragment2.this.getActivity() != null) {
                        GameFragment2.this.hidePanel();
                        GameFragment2.this.performIfCoinsEnough(dialogText, dialogId);
                    }

                }
            });
            dialogGrid.setVisibility(0);
            dialogGrid.setAdapter(dialogAdapter);
        } else {
            dialogGrid.setVisibility(8);
        }

        RecyclerView emojiGrid = (RecyclerView) view.findViewById(com.jaldarix.ludo.R.id.emojiGrid_game);
        emojiGrid.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        EmojiAdapter emojiAdapter = new EmojiAdapter(this.getContext(), 1);
        emojiAdapter.setListener(new EmojiAdapter.EmojiSelectListener() {
            @Override
            public void onEmojiSelected(String emoji) {
                if (GameFragment2.this.getContext() != null) {
                    GameFragment2.this.hidePanel();
                    GameFragment2.this.sendQuickMessage(emoji);
                }

            }
        });
        emojiGrid.setAdapter(emojiAdapter);
        RecyclerView animojiGrid = (RecyclerView) view.findViewById(com.jaldarix.ludo.R.id.animojiGrid_game);
        // Four columns; the spacing decoration below must use the same count.
        animojiGrid.setLayoutManager(new GridLayoutManager(getContext(), 4));
        AnimojiAdapter animojiAdapter = new AnimojiAdapter(getContext());
        animojiAdapter.setListener(new AnimojiAdapter.AnimojiSelectListener() {
            @Override
            public void onAnimojiSelected(String animoji) {
                if (GameFragment2.this.getContext() != null) {
                    GameFragment2.this.hidePanel();
                    // The animoji is only applied when a controller exists. The panel is hidden
                    // either way.
                    if (GameFragment2.this.gameController != null) {
                        GameFragment2.this.gameController.setLabel(animoji);
                    }
                }

            }
        });
        animojiGrid.addItemDecoration(new GridSpacingDecoration(4, this.getResources().getDimensionPixelSize(com.jaldarix.ludo.R.dimen.mediumStrokeWidth), false));
        animojiGrid.setAdapter(animojiAdapter);
        RecyclerView giftsGrid = (RecyclerView) view.findViewById(com.jaldarix.ludo.R.id.giftsGrid);
        // Five columns, matching the GridLayoutManager on the next line.
        giftsGrid.addItemDecoration(new GridSpacingDecoration(5, this.getResources().getDimensionPixelSize(com.jaldarix.ludo.R.dimen.newDialogPadding), true));
        giftsGrid.setLayoutManager(new GridLayoutManager(this.getContext(), 5));
        List<CostItem> gifts = AppPreferences.getInstance().getGiftData();
        // hasChatBubbles is true exactly when gift data loaded and the grid got an adapter.
        if (gifts != null) {
            GiftAdapter giftAdapter = new GiftAdapter(this.getContext(), gifts);
            giftAdapter.setOnGiftSelectedListener(new GiftAdapter.OnGiftSelectedListener() {
                @Override
                public void onGiftSelected(String giftUrl, long coins) {
                    // A gift is sent only with an activity, a game engine and the gift panel all
                    // present. The panel is closed before trySendGift.
                    if (GameFragment2.this.getActivity() != null && GameFragment2.this.gameEngine != null && GameFragment2.this.giftPanel != null) {
                        GameFragment2.this.setGiftPanelVisible(false);
                        GameFragment2.this.trySendGift(giftUrl, coins);
                    }

                }
            });
            giftsGrid.setAdapter(giftAdapter);
            hasChatBubbles = true;
        } else {
            hasChatBubbles = false;
        }

        boardView = view.findViewById(com.jaldarix.ludo.R.id.privateChatParent_game);
        boardView.setVisibility(8);
        chatInput = (EditText) view.findViewById(com.jaldarix.ludo.R.id.messageField_game);
        countdownLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.matchingTimer);
        chatList = (RecyclerView) view.findViewById(com.jaldarix.ludo.R.id.privateMessageList_game);
        chatList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The loaded word list is handed to ChatAdapter.
        bannedWords = LudoUtils.loadObsceneWords();
        // The last argument is true unless this is a four-player game.
        adapter = new ChatAdapter(this.getContext(), bannedWords, !isPrivateRoom);
        // A long click and the menu button both open the report dialog for that message.
        adapter.setListener(new ChatAdapter.ChatListener() {
            @Override
            public void onSenderSelected(String message) {
                GameFragment2.this.showReportDialog(message);
            }

            @Override
            public void onMenuRequested(String message) {
                GameFragment2.this.showReportDialog(message);
            }
        });
        chatList.setAdapter(adapter);
        chatIcon = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.chatIndicator_gameScreen);
        chatIndicatorTitle = (TextView) view.findViewById(com.jaldarix.ludo.R.id.chatIndicatorTitle_gameScreen);
        chatHint = (TextView) view.findViewById(com.jaldarix.ludo.R.id.chatWarning);
        chatEnableView = view.findViewById(com.jaldarix.ludo.R.id.pmInnerChatParent_game);
        chatDisableView = view.findViewById(com.jaldarix.ludo.R.id.disabledChatParent);
        bottomBar = view.findViewById(com.jaldarix.ludo.R.id.topRightInfoParent_game);
        dialogLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.textInfo_topRight);
        bottomBar.setVisibility(8);
        boardPanel = view.findViewById(com.jaldarix.ludo.R.id.topLeftChatParent_game);
        hintText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.textMessage_topLeft);
        gift3Icon = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.emojiMessage_topLeft);
        messageImageTwo = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.bollyMessage_topLeft);
        emojiPanel = view.findViewById(com.jaldarix.ludo.R.id.topRightChatParent_game);
        emojiLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.textMessage_topRight);
        bonusIcon = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.emojiMessage_topRight);
        bollyMessageTopRight = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.bollyMessage_topRight);
        bottomLeftChatParent = view.findViewById(com.jaldarix.ludo.R.id.bottomLeftChatParent_game);
        bannerText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.textMessage_bottomLeft);
        bannerIcon = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.emojiMessage_bottomLeft);
        bollyMessageBottomLeft = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.bollyMessage_bottomLeft);
        autoBotView = view.findViewById(com.jaldarix.ludo.R.id.bottomRightChatParent_game);
        autoBotLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.textMessage_bottomRight);
        autoBotIcon = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.emojiMessage_bottomRight);
        bollyMessageBottomRight = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.bollyMessage_bottomRight);
        boardFrame2 = view.findViewById(com.jaldarix.ludo.R.id.chatMenuIcon_game);
        boardFrame2.setVisibility(0);
        actionBar = view.findViewById(com.jaldarix.ludo.R.id.privateChatMenuIcon_game);
        actionBar.setVisibility(0);
        privateChatMenuTitle = (TextView) view.findViewById(com.jaldarix.ludo.R.id.privateChatMenuTitle_game);
        bannerView = view.findViewById(com.jaldarix.ludo.R.id.pmIndicator_game);
        bannerView.setVisibility(8);
        bottomRightNameView = view.findViewById(com.jaldarix.ludo.R.id.gift_bottomRight);
        chatBubbleTwo = view.findViewById(com.jaldarix.ludo.R.id.gift_topRight);
        chatBubbleThree = view.findViewById(com.jaldarix.ludo.R.id.gift_topLeft);
        botHintView = view.findViewById(com.jaldarix.ludo.R.id.botIndicator_game);
        botHintView.setVisibility(8);
        // Every click below goes through clickListener, so the visibility and attachment check
        // applies to each one before handleClick.
        view.findViewById(com.jaldarix.ludo.R.id.closeGifts).setOnClickListener(clickListener);
        bottomRightNameView.setOnClickListener(clickListener);
        chatBubbleTwo.setOnClickListener(clickListener);
        chatBubbleThree.setOnClickListener(clickListener);
        avatarImage.setOnClickListener(clickListener);
        bubbleOverlay.setOnClickListener(clickListener);
        chatIcon.setOnClickListener(clickListener);
        coinsLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.diamondGame);
        ImageView homeAddGems = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.diamondAdd_home);
        giftViewBottomLeft = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.giftView_bottomLeft);
        giftViewBottomRight = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.giftView_bottomRight);
        giftViewTopLeft = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.giftView_topLeft);
        giftViewTopRight = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.giftView_topRight);
        checkBox = view.findViewById(com.jaldarix.ludo.R.id.sendToAll);
        updateCheckBox();
        avatarOne = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.saleBanner);
        nameOne = (TextView) view.findViewById(com.jaldarix.ludo.R.id.saleTimer);
        currentGameBalloons = (TextView) view.findViewById(com.jaldarix.ludo.R.id.currentGameBalloons);
        // Same id as balloonContainer, so both fields hold the same view.
        balloonIcon = view.findViewById(com.jaldarix.ludo.R.id.balloon);
        rollButton = view.findViewById(com.jaldarix.ludo.R.id.totalGameBalloonsParent);
        balloonsBurstAnim = (LottieAnimationView) view.findViewById(com.jaldarix.ludo.R.id.balloonsBurstAnim);
        avatarOne.setOnClickListener(clickListener);
        checkBox.setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.diamondParent_game).setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.diamondAdd_home).setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.yes_chatEnable).setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.no_chatEnable).setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.topBarRightItem_gameScreen).setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.topBarLeftItem_gameScreen_touch).setOnClickListener(clickListener);
        actionBar.setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.pmSend_game).setOnClickListener(clickListener);
        boardFrame2.setOnClickListener(clickListener);
        bottomBar2.setOnClickListener(clickListener);
        rootView.setOnClickListener(clickListener);
        diceDialogTopRight.setOnClickListener(clickListener);
        bottomIndicatorGroup.setOnClickListener(clickListener);
        avatarLeft.setOnClickListener(clickListener);
        arrowImage.setOnClickListener(clickListener);
        avatarBottom.setOnClickListener(clickListener);
        avatarFour.setOnClickListener(clickListener);
        dockView.setOnClickListener(clickListener);
        centerView.setOnClickListener(clickListener);
        bottomNameLabel.setOnClickListener(clickListener);
        infoLabel.setOnClickListener(clickListener);
        statusText.setOnClickListener(clickListener);
        botHintView.setOnClickListener(clickListener);
        inviteBottomLeft.setOnClickListener(clickListener);
        inviteBottomRight.setOnClickListener(clickListener);
        inviteTopLeft.setOnClickListener(clickListener);
        inviteTopRight.setOnClickListener(clickListener);
        // The board view is created in code, given its callbacks, and only then added to the
        // drawing area.
        boardView2 = new BoardView(this.getContext());
        boardView2.setCallBacks(boardListener);
        boardCanvas.addView(boardView2);
        applyBoardTheme();
        // A null bundle means a fresh start, so the board is hidden and built from the current
        // fields. Otherwise the state is restored from the bundle.
        if (savedInstanceState == null) {
            animatingViews = new ArrayList<>();
            overlayView.setVisibility(8);
            bottomPanel2.setVisibility(8);
            footerPanel.setVisibility(8);
            headerPanel.setVisibility(8);
            leftTextTopLeft.setVisibility(8);
            leftTextTopRight.setVisibility(8);
            leftTextBottomLeft.setVisibility(8);
            leftTextBottomRight.setVisibility(8);
            inviteTopLeft.setVisibility(8);
            inviteTopRight.setVisibility(8);
            inviteBottomLeft.setVisibility(8);
            inviteBottomRight.setVisibility(8);
            matchingBottomRight.setVisibility(8);
            centerWheel.setVisibility(8);
            leftWheel.setVisibility(8);
            // INVISIBLE keeps the board's space in the layout while it is hidden, unlike GONE.
            boardLayout.setVisibility(View.INVISIBLE);
            boardView2.setVisibility(View.INVISIBLE);
            revealBoard();
            rotateForColor(playerColor);
            // Player panels are refreshed only when a controller exists and has no title yet.
            if (gameController != null && gameController.getTitle() == null) {
                setupSeats();
            }

            // Team-up shows team tags. Game info is applied only once details are ready.
            if (canSplitPath) {
                view.findViewById(com.jaldarix.ludo.R.id.team_tags_parent).setVisibility(0);
                if (currentTurnState != null) {
                    setGameInfo(currentTurnState);
                }
            } else if (isPrivateRoom) {
                updateInviteDialog();
            } else {
                countdownText.setVisibility(0);
                countdownPanel.setVisibility(0);
            }

            if (canSplitPath) {
                view.findViewById(com.jaldarix.ludo.R.id.teamup_colors).setVisibility(0);
                // Team-up info always reads mode team-up, auto-play on and voice chat off, one
                // line each.
                String dialogMessage = getString(com.jaldarix.ludo.R.string.gameModeFiller, new Object[]{getString(com.jaldarix.ludo.R.string.teamup)}) + "\n" + getString(com.jaldarix.ludo.R.string.autoPlayFiller, new Object[]{getString(com.jaldarix.ludo.R.string.on)}) + "\n" + getString(com.jaldarix.ludo.R.string.voiceChat, new Object[]{getString(com.jaldarix.ludo.R.string.off)}) + "\n";
                if (dialogLabel != null) {
                    dialogLabel.setText(dialogMessage);
                }

                setPlayerBackground(playerColor, view.findViewById(com.jaldarix.ludo.R.id.teamAColor_1));
                // Teammates sit on alternate seats. Team A is board and board rotated twice, and
                // team B is board rotated once and three times.
                setPlayerBackground(rotateColor(rotateColor(playerColor)), view.findViewById(com.jaldarix.ludo.R.id.teamAColor_2));
                setPlayerBackground(rotateColor(playerColor), view.findViewById(com.jaldarix.ludo.R.id.teamBColor_1));
                setPlayerBackground(rotateColor(rotateColor(rotateColor(playerColor))), view.findViewById(com.jaldarix.ludo.R.id.teamBColor_2));
            } else if (avatarUrl != null) {
                dialogLabel.setText(avatarUrl);
            } else {
                // soloOffset is 1 when the controller is locked and 0 otherwise. It selects the
                // mode name.
                int soloOffset = gameController.isLocked() ? 1 : 0;
                // The player count shown is 4 for four-player games and 2 otherwise.
                String dialogMessage = getString(com.jaldarix.ludo.R.string.gameModeFiller, new Object[]{getGameModeName(soloOffset)}) + "\n" + getString(com.jaldarix.ludo.R.string.playerCountFiller, new Object[]{isPrivateRoom ? String.valueOf(4) : String.valueOf(2)});
                if (dialogLabel != null) {
                    dialogLabel.setText(dialogMessage);
                }
            }

            if (lastDiceValue > -1) {
                countdownText.setText(lastDiceValue);
            }

            // The connection state is only applied in plain two-player games, and only for states
            // 0 or 1. The initial -100 never reaches setConnectionState.
            if (!isPrivateRoom && !canSplitPath && (connectionState == 0 || connectionState == 1)) {
                setConnectionState(connectionState);
            }
        } else {
            // These keys must match the ones written into the bundle on save. Gson returns null
            // for a null string, so a missing key leaves gameEngine or board null.
            String jsonGame = savedInstanceState.getString("game");
            gameEngine = (PlayerTurn) (new Gson()).fromJson(jsonGame, PlayerTurn.class);
            String jsonColor = savedInstanceState.getString("currentPlayerColor");
            playerColor = (Player.Color) (new Gson()).fromJson(jsonColor, Player.Color.class);
            // Missing keys fall back to false and 0.
            diceAnimating = savedInstanceState.getBoolean("isDiceAnimating", false);
            isShaking = savedInstanceState.getBoolean("isTutorialGame", false);
            canShowTutorialMessage = savedInstanceState.getBoolean("canShowTutorialMessage", false);
            animStep = savedInstanceState.getInt("currentMessageCounter", 0);
            Player.Color color = playerColor;
        }

        // The display flag follows whether the controller is running, and is false when there is
        // none.
        if (gameController != null) {
            setDisplayFlag(gameController.isRunning());
        } else {
            setDisplayFlag(false);
        }

        // Coin count and pause handling run last, after both the fresh and restored paths.
        updateCoinCount();
        pauseGameActivity();
    }
}
