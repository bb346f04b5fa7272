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
import com.jaldarix.ludo.customView.DialogView;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.dialog.CoinDistributionDialog;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.FriendListDialog;
import com.jaldarix.ludo.dialog.HostDialog;
import com.jaldarix.ludo.dialog.WinnerDialog;
import com.jaldarix.ludo.model2.ProfileInfo;
import com.jaldarix.ludo.game.engine.BoardState;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.game.DieConfig;
import com.jaldarix.ludo.game.GameState;
import com.jaldarix.ludo.game.model.MatchDetails;
import com.jaldarix.ludo.game.model.Move;
import com.jaldarix.ludo.play.logic.GameLogic;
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

// Game screen fragment: layout fields, board touch and draw listeners, dialog callbacks,
// and the message handlers that route events back into the fragment.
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
                com.google.b.a.a.a.a.a_2.a(e);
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
    public static HashMap<Integer, int[]> safePositions;
    private ImageView avatarRank;
    private ImageView avatarFrame;
    private ProgressPieView firstProgressPie;
    private ProgressPieView secondProgressPie;
    private ProgressPieView thirdProgressPie;
    private ProgressPieView fourthProgressPie;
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
    private View diceSlot;
    private View pathOne;
    private View pathTwo;
    private View finishOne;
    private View finishTwo;
    private View finishThree;
    private TextView debugText;
    private TextView debugLabel;
    private ScrollView debugScroll;
    private View leftPanel;
    private View bottomPanel;
    private View dialogRootView;
    private boolean chatLocked;
    private HostDialog hostDialog;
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
    private ImageView messageImage;
    private boolean isAnimating;
    private boolean isBoardHidden;
    private boolean initialized;
    private boolean isDiceReady;
    private TextView hintText;
    private TextView hintLabel;
    private TextView dialogLabel;
    private TextView chatHint;
    private com.plattysoft.leonids.c confettiOne;
    private com.plattysoft.leonids.c confettiTwo;
    private com.plattysoft.leonids.c confettiThree;
    private com.plattysoft.leonids.c burstEmitter;
    private boolean isSendToAll;
    private boolean isTimerOn;
    private boolean isDrawn;
    private boolean autoHintOnce;
    private boolean startTimerOnce;
    private boolean isCanceled;
    private int animStep;
    private Handler hintHideHandler;
    private Runnable hideRunnable;
    private LinearLayout actionPanel;
    private View countdownShield;
    private View boardOverlay;
    private int boardWidth;
    private int boardHeight;
    private ImageView bonusIcon;
    private FrameLayout animatingArea;
    private CoinDistribution pendingEvent;
    private View bannerView;
    private TextView bannerText;
    private boolean isWaitingForListeners;
    private boolean autoMoved;
    private ImageView bannerIcon;
    private TextView coinsLabel;
    private View balloonIcon;
    private View balloonContainer;
    private boolean hasChatBubbles;
    private TextView privateChatMenuTitle;
    private List<String> bannedWords;
    private Map<String, Boolean> blockedUsers;
    private ExitDialog exitDialog;
    private int boardMode;
    private boolean isMuted;
    private TextView xpText;
    private DieConfig dieConfig;
    private MatchDetails matchDetails;
    private int boardPadding;
    private TextView coinsText;
    private View seatOneContainer;
    private TextView nameOne;
    private ImageView avatarOne;
    private View seatTwoContainer;
    private TextView nameTwo;
    private ImageView avatarTwo;
    private View seatThreeContainer;
    private TextView nameThree;
    private ImageView avatarThree;
    private boolean hasMovesPending;
    private boolean useDelayHandler;
    private boolean gameStarted;
    private boolean teamMode;
    private View chatMenuParent;
    private ExitDialog leaveDialog;
    private WinnerDialog winnerDialog;
    private GameState gameState;
    private CoinDistributionDialog coinDialog;
    private View chatPanel;
    private ChatAdapter chatAdapter;
    private EditText chatInput;
    private RecyclerView chatList;
    private View chatSendButton;
    private FriendListDialog friendListDialog;
    private List<String> chatMessages;
    private boolean chatOpen;
    private long sessionStartTime;
    private View chatEnableView;
    private Move waitingMove;
    private String lastMoveId;
    private UiHandler uiHandler;
    private LottieAnimationView dpAnimationTopLeft;
    private View confettiRoot;
    private LottieAnimationView dpAnimationTopRight;
    private LottieAnimationView dpAnimationBottomRight;
    private LottieAnimationView confettiView;
    private View actionOne;
    private View dicePanel;
    private View actionTwo;
    private View actionThree;
    private View soundIndicator;
    private View boardPanel;
    private View confettiDropView;
    private View pathLight1;
    private View pathLight2;
    private View starEffect1;
    private View starEffect2;
    private boolean canShowMessages;
    private String avatarUrl;
    private ImageView firstReactionImage;
    private ImageView secondReactionImage;
    private String endToken;
    private WheelView centerWheel;
    private WheelView rightWheel;
    private WheelView leftWheel;
    private boolean isShaking;
    private boolean duplicateGameFound;
    private boolean isLeagueMode;
    private long countdownMillis;
    private Timer countdownTimer;
    private TextView countdownLabel;
    private View skipPanel;
    private TextView dialogTitle;
    private String lastDiceData;
    private View progressContainer;
    private ProgressPieView progressPie;
    private BundleHandler bundleHandler;
    private View bottomBar;
    private ImageView chatIcon;
    private TextView currentGameBalloons;
    private TextView subHeaderText;
    private TextView hintPanelTitle;
    private View moveButton;
    private TextView donationMsg;
    private boolean isAttached;
    private ImageView badgeIconBottom;
    private ImageView badgeIconLeft;
    private ImageView badgeIconTop;
    private ViewStub popupStub;
    private ViewStub collectBalloonStub;
    private ViewStub hostStub;
    private DialogView loadingDialog;
    private DialogHolder dialogHolderView;
    private ViewGroup popupContainer;
    private ExitDialog botTurnDialog;
    private View boardCorner;
    private View dialogDimView;
    private View dialogHeader;
    private View hintPanel;
    private String selectedGift;
    private String genericShareUrl;
    private String boardTheme;
    private TooltipManager boardLayoutHelper;
    private ImageView balloonViewTopLeft;
    private ImageView balloonViewTopRight;
    private ImageView balloonViewBottomLeft;
    private ImageView balloonViewBottomRight;
    private TextView autoBotLabel;
    private LottieAnimationView balloonsBurstAnim;
    private View autoBotView;
    private View autoBotDialog;
    private ImageView thirdReactionImage;
    private ImageView fourthReactionImage;
    private boolean chatOnce;
    private Handler chatHandler;
    private Handler emojiHandler;
    private Handler giftHandler;
    private Handler timerHandler;
    private View chatBubbleView;
    private boolean isNetworkConnected;
    private View popupAnchor;
    private String lastMessage;
    private View dialogAnchor;
    private boolean botActive;
    private ExitDialog botDialog;
    private View readyView;
    private String pendingRollData;
    private View quitView;
    private ImageView arrowImage;
    private TextView gameHint;
    private FrameLayout drawingAreaToken;
    private HashMap<String, ImageView> imageViewsByName;
    private boolean hasOrientationChanged;
    private int lastTurnId;
    private Bundle savedArguments;
    private ImageView gameModeIcon;
    private BoardState boardState;
    private View rematchView;
    private boolean userClick;
    private String boardTag;
    private String pendingMessage;
    private List<ProfileInfo> profiles;
    private int myIndex;
    private int partnerIndex;
    private Handler animationHandler;
    private View victoryBanner;
    private Handler reconnectHandler;
    private GameMessageHandler gameMessageHandler;
    private BoardView boardView;
    private GameView gameController;
    private GameLogic gameLogic;
    private RelativeLayout boardLayout;
    private float boardSize;
    private boolean isDetached;
    private Timer uiTimer;
    private TextView countdownText;
    private TextView attemptsText;
    private TextView titleText;
    private TextView balanceText;
    private View botTurnIndicatorBottomLeft;
    private View botTurnIndicatorBottomRight;
    private View turnPlayerLight;
    private View dockView;
    private View bubblePanel;
    private View popupView;
    private View seatFourContainer;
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
        public void onDraw(Canvas canvas, Paint paint) {
            try {
                // Draws only while attached and while the board layout is shown and visible.
                if (getContext() != null && !isDetached && !isBoardHidden && boardLayout != null
                        && boardLayout.getVisibility() == View.VISIBLE) {
                    // Reads the field into a local so the rest of the draw sees one state even if
                    // the field is replaced meanwhile.
                    BoardState state = boardState;
                }
            } catch (Exception e) {
                com.google.b.a.a.a.a.a_2.a(e);
            }
        }

        @Override
        public void onTouch(float x, float y) {
            if (getContext() != null) {
                // Any touch on the board closes the open panels, even when it is not this player's
                // turn.
                hideUndoPanel();
                hidePanel();
                hideBottomBar();
                hideChatPanel();
                // A move is tried only once a board exists, it is the local player's turn and the
                // network is up.
                if (boardState != null && isLocalTurn() && isNetworkConnected) {
                    int tokenIndex;
                    // In team mode the partner's tokens are played once four of one's own are done
                    if (!teamMode) {
                        // Outside team mode only the current colour's tokens can be picked.
                        tokenIndex = boardState.findTokenAt(x, y, boardState.getTokens(boardState.getCurrentColor()));
                    } else if (boardState.getFinishedCount() < 4) {
                        tokenIndex = boardState.findTokenAt(x, y, boardState.getTokens(boardState.getCurrentColor()));
                    } else {
                        tokenIndex = boardState.findTokenAt(x, y, boardState.getTokens(boardState.getPartnerColor()));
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
        public void onSizeChanged() {
            DebugLog.log("###", "MgameFrag on size changed");
            if (getContext() != null && boardLayout != null) {
                // Posted so the work runs after the pending layout pass, when the new board size
                // is in effect.
                boardLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted runnable runs later, so attachment is checked again.
                        if (getContext() != null && !isDetached) {
                            try {
                                // Nothing is repositioned until the board exists and piece views
                                // have been created.
                                if (boardState != null && imageViewsByName != null && boardState.getBoard() != null
                                        && imageViewsByName.size() > 0) {
                                    updateTokenPositions();
                                    boardState.relayout();
                                    layoutPieces(getContext(), boardSize, boardMode);
                                }
                            } catch (Exception e) {
                                com.google.b.a.a.a.a.a_2.a(e);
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
    /**
     * Runs later from a handler, so the reaction image must already be bound by then.
     */
    private Runnable hideSecondReaction = new Runnable() {
        @Override
        public void run() {
            secondReactionImage.setVisibility(View.GONE);
        }
    };
    private Runnable hideFirstReaction = new Runnable() {
        @Override
        public void run() {
            firstReactionImage.setVisibility(View.GONE);
        }
    };
    private Runnable hideFourthReaction = new Runnable() {
        @Override
        public void run() {
            fourthReactionImage.setVisibility(View.GONE);
        }
    };
    private Runnable hideThirdReaction = new Runnable() {
        @Override
        public void run() {
            thirdReactionImage.setVisibility(View.GONE);
        }
    };
    DialogHolder.DialogHolderListener dialogListener = new DialogHolder.DialogHolderListener() {
        @Override
        public void onPositive() {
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
        public void onReport() {
            // Reporting needs the hosting activity; while detached the popup stays open.
            if (getActivity() != null) {
                dismissPopup();
                // Diagnostic snapshot of the current game state
                Map map = new HashMap<>();
                map.put("network_state", isNetworkConnected);
                map.put("skippedTurnCounter", skippedTurnCounter);
                // Records whether a board has been received at all, since the two board entries
                // below are added only when it has.
                map.put("gameReceived", boardState != null);
                map.put("waitingMove", LudoUtils.toJson(waitingMove));
                map.put("DiceHistory", gameController.getDiceHistory());
                if (boardState != null) {
                    // Joined as "value~state"; for example, a dice value of 4 with state 2 gives
                    // "4~2".
                    map.put("diceState", boardState.getDiceValue() + "~" + boardState.getDiceState());
                    map.put("boardState", LudoUtils.toJson(boardState.getBoard()));
                }
                ((MainActivity) getActivity()).sendReport(map);
            }
        }

        @Override
        public void onNegative() {
            dismissPopup();
        }

        @Override
        public void onNeutral() {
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

    public void setGameLogic(GameLogic logic) {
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
}
