/*
 * Runs the in-game screen of a four-seat board game with a 15 by 15 cell grid. It sizes the board
 * to the display and rotates both the board image and the static cell-id grid so the local seat
 * always appears bottom-left. It then turns each cell id into window pixels, which BoardView
 * drawing, touch handling and the overlay animations all use. A PlayerSession holds board and
 * token state. Server updates arrive through onGameUpdate, onRoomUpdate, applyRoomChange and
 * applyGameResult, which park their data in pending fields when the session or board is not ready.
 * A 16 ms Timer counts the turn down and steps moving tokens on the UI thread, while dice taps,
 * board taps and delayed handler runnables roll, choose a move and hand the finished turn to the
 * GameListener.
 */
package com.jaldarix.ludo.gamescreen;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.ChatAdapter;
import com.jaldarix.ludo.adapter.EmojiAdapter;
import com.jaldarix.ludo.adapter.MessageAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.core.BetRoom;
import com.jaldarix.ludo.core.PlayerProfile;
import com.jaldarix.ludo.core.UserProfile;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.dialog.CoinDistributionDialog;
import com.jaldarix.ludo.dialog.DialogManager;
import com.jaldarix.ludo.dialog.ExitDialog2;
import com.jaldarix.ludo.dialog.FriendListDialog2;
import com.jaldarix.ludo.dialog.HostDialog;
import com.jaldarix.ludo.dialog.WinnerDialog;
import com.jaldarix.ludo.game.GameConfig;
import com.jaldarix.ludo.game.Player;
import com.jaldarix.ludo.game_2.model.BoardState;
import com.jaldarix.ludo.game_2.model.ChallengeRoom;
import com.jaldarix.ludo.game_2.model.ChatEvent;
import com.jaldarix.ludo.game_2.model.ChatMessage;
import com.jaldarix.ludo.game_2.model.GameResult;
import com.jaldarix.ludo.game_2.model.PlayerInfo;
import com.jaldarix.ludo.game_2.model.PlayerTokens;
import com.jaldarix.ludo.game_2.model.ServerTimeSync;
import com.jaldarix.ludo.game_2.multiplayer.Move;
import com.jaldarix.ludo.game_2.multiplayer.PlayerSession;
import com.jaldarix.ludo.game_2.multiplayer.PlayerState;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.BoardLayoutData;
import com.jaldarix.ludo.util.GameListener;
import com.jaldarix.ludo.util.GridSpacingDecoration;
import com.jaldarix.ludo.util.MediaUtils;
import com.jaldarix.ludo.util.ResponseListener;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.TokenBitmapCache;
import com.jaldarix.ludo.util.ToastManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GameFragment2 extends Fragment {

    /**
     * Static map from cell id to its {row, column} on the 15 by 15 board grid. initCellGrid builds
     * it, rotateGridForSeat rotates it in place for the local seat, and onDestroyView clears and
     * nulls it. Because it is static, every instance of the fragment shares the same grid.
     */
    public static HashMap<Integer, int[]> cellGrid;
    /**
     * Static map from cell id to the {x, y} window pixel of that cell's top-left corner.
     * computeCellPositions rebuilds it from cellGrid and the board's location. findCellAt,
     * showTokenShadow and showActiveTokenRing read it, and each of them returns early while it is
     * null or empty.
     */
    public static HashMap<Integer, int[]> cellPixelPositions;

    private GameListener listener;

    private LinearLayout gameBoard;
    private ImageView gameBoardImage;
    private FrameLayout animatingArea;

    /**
     * Board style read from preferences in onViewCreated. It picks the drawables in
     * updateBoardImage and the token height ratio, and it is passed on to PlayerSession.draw on
     * every frame.
     */
    private int boardType;
    /**
     * Side of one board cell in pixels. computeCellSize derives it so that fifteen cells fill the
     * padded board exactly, and layoutBoard trims the board to the same multiple.
     */
    private int cellSize;
    /**
     * Twice the newGameBoardPadding dimension. Half of it pads the left, top and right of the
     * board and the full value pads the bottom; see layoutBoard for the resulting sizes.
     */
    private int boardPadding;

    private Button readyButton;

    /**
     * True only when the fragment is attached, a session exists and the board state's getU() value
     * equals the session's own id. Turn actions such as rolling, tapping tokens, auto moves and
     * the turn sound all check this before acting on the session.
     */
    private boolean isMyTurn(){

        if(getActivity() != null && game != null && game.getBoardState() != null){
            return game.getBoardState().getU().equals(game.getMyId());
        }

        return false;
    }

    /**
     * Callbacks from the custom BoardView. Drawing is delegated to the session with the current
     * rotation and board style, a release re-measures the cell pixels, and a touch is turned into
     * a cell id for tryAutoMove.
     */
    private BoardView.BoardCallbacks boardCallbacks = new BoardView.BoardCallbacks() {

        @Override
        public void onDraw(Canvas canvas, Paint paint) {

            // Nothing is drawn while the board image rotation is in progress, because cell pixels
            // measured before it ends would place tokens at the wrong squares; isRotating is
            // cleared only in resumeGame.
            if(getContext() == null || isRotating || game == null){
                return;
            }

            game.draw(getContext(), canvas, paint, rotation, boardType);
        }

        @Override
        public void onBoardReleased() {

            if(getContext() == null || isRotating){
                return;
            }

            // Recomputing here keeps cellPixelPositions in step with wherever the board now sits
            // before the session re-places its tokens.
            computeCellPositions();

            if(game != null){

                game.refreshTokens();
            }
        }

        @Override
        public void onBoardTouched(float x, float y) {

            if(getContext() == null){
                return;
            }

            // Any tap on the board first closes the quick-chat menu, the private chat panel and
            // the info panel, whether or not it is the local player's turn.
            hideChatMenu();
            hidePrivateChat();
            hideTopRightInfo();


            if(game != null && isMyTurn()){

               // findCellAt returns -1 for a tap outside every cell, and that value is passed on
               // to tryAutoMove unchanged.
               int cellId = findCellAt(x,y);
                tryAutoMove(cellId);
            }
        }
    };

    /**
     * Plays the move for a tapped cell while the local player is choosing between several movable
     * tokens. It only acts while awaitingMove is set by processTurn and the local turn counter
     * equals the board state's getC() value. The first move that getMoves returns for the tokens
     * on that cell is applied, unless it is marked UNMOVABLE.
     */
    private void tryAutoMove(int cellId) {

        // pauseSkipped is set while an auto roll is in progress (autoRollIfReady) and cleared in
        // advanceTurn, so taps made during a roll are ignored.
        if(!awaitingMove || pauseSkipped){
            return;
        }

        if(isMyTurn() && game.getLocalTurn() == game.getBoardState().getC()){
            PlayerSession.TokenState[] references = game.getTokensAtCell(cellId);

            if(references.length > 0){

                MainActivity activity = (MainActivity) getActivity();

                // The uid, room id, game mode and room type are passed through to getMoves; the
                // uid is null when the activity is gone.
                List<Move> moves = game.getMoves(references, activity != null ? activity.getUid() : null, listener.getRoomId(), listener.getGameMode(), listener.getRoomType());

                if(moves.size() > 0){

                    if(!moves.get(0).priority.equals(Move.Priority.UNMOVABLE)){
                        // awaitingMove is cleared and the rings removed before the move is
                        // applied, so a second tap cannot apply another move for the same roll.
                        awaitingMove = false;
                        clearAllTokenAnimations();
                        game.applyMove(moves.get(0));
                        // scheduleNextTurn reports the turn to the listener right away; the token
                        // itself is animated separately by the timer ticks.
                        scheduleNextTurn();
                    }
                }
            }
        }
    }

    /**
     * Session for the current match. It is null until the first onGameUpdate, and most server
     * callbacks park their data or return early while it is null.
     */
    private PlayerSession game;
    /**
     * Local player's color, set from outside before the game starts. rotateBoardToColor and
     * setupPlayersFromRoom read it.
     */
    private Player.PlayerColor playerColor;
    /**
     * Board rotation in degrees derived from the local seat: 0, 90, 180 or 270. Every corner
     * lookup in the fragment switches on this value so the local seat lands bottom-left. For
     * example, with rotation 180 seat 2 maps to bottom-left and seat 0 to top-right.
     */
    private float rotation;
    /**
     * Set when the board image rotation starts and cleared in resumeGame; while set, drawing and
     * board-release handling are skipped.
     */
    private boolean isRotating;

    /**
     * True from animateDiceRoll until advanceTurn. The delayed dice runnable only finishes the
     * roll if this is still set, which lets onGameUpdate finish the roll first.
     */
    private boolean isDiceAnimating;

    private BoardView boardView;

    // board ui
    private View parentTopLeft;
    private View parentTopRight;
    private View parentBottomLeft;
    private View parentBottomRight;

    /**
     * Dice face views, one per screen corner. They are addressed by corner, not by seat; which
     * seat owns which corner depends on rotation.
     */
    private View diceTopLeft;
    private View diceTopRight;
    private View diceBottomLeft;
    private View diceBottomRight;

    /**
     * Containers for the animated arrows shown beside the local player's dice while a roll is due.
     */
    private FrameLayout turnIndicatorParentTopLeft;
    private FrameLayout turnIndicatorParentTopRight;
    private FrameLayout turnIndicatorParentBottomLeft;
    private FrameLayout turnIndicatorParentBottomRight;

    private View turnIndicatorTopLeft;
    private View turnIndicatorTopRight;
    private View turnIndicatorBottomLeft;
    private View turnIndicatorBottomRight;

    private TextView debugText;
    private TextView debugText2;
    private ScrollView debugScroll;
    private View coinPile;

    /**
     * Three icons per corner showing skipped turns; updateSeatTurnIcons turns one more of them
     * inactive for each skip.
     */
    private View turn1BottomLeft;
    private View turn2BottomLeft;
    private View turn3BottomLeft;
    private LinearLayout turnsSkipMeterBottomLeft;

    private View turn1BottomRight;
    private View turn2BottomRight;
    private View turn3BottomRight;
    private LinearLayout turnsSkipMeterBottomRight;

    private View turn1TopLeft;
    private View turn2TopLeft;
    private View turn3TopLeft;
    private LinearLayout turnsSkipMeterTopLeft;

    private View turn1TopRight;
    private View turn2TopRight;
    private View turn3TopRight;
    private LinearLayout turnsSkipMeterTopRight;

    private View trophyBottomLeft;
    private View trophyBottomRight;

    private TextView playerNameTopLeft;
    private View trophyTopLeft;
    private Button leaveTopLeft;

    private TextView playerNameTopRight;
    private View trophyTopRight;
    private Button leaveTopRight;

    private TextView playerNameBottomLeft;
    private Button leaveBottomLeft;

    private TextView playerNameBottomRight;
    private Button leaveBottomRight;

    /**
     * Per-corner tappable dice panels. A tap on any of them calls autoRollIfReady, which checks
     * for itself that it is the local player's turn.
     */
    private View diceDialogTopLeft;
    private ProgressPieView progressTopLeft;
    private ImageView playerDpTopLeft;
    private TextView leftTextTopLeft;

    private View diceDialogTopRight;
    private ProgressPieView progressTopRight;
    private ImageView playerDpTopRight;
    private TextView leftTextTopRight;

    private View diceDialogBottomLeft;
    private ProgressPieView progressBottomLeft;
    private ImageView playerDpBottomLeft;
    private TextView leftTextBottomLeft;

    private View diceDialogBottomRight;
    private ProgressPieView progressBottomRight;
    private ImageView playerDpBottomRight;
    private TextView leftTextBottomRight;

    private View chatMenuParent;
    private View privateChatParent;

    /**
     * True during the first onGameUpdate, which creates the session, and false on every later one.
     */
    private boolean isFirstLoad;

    /**
     * Set when an auto roll starts and cleared in advanceTurn. It blocks a second roll and token
     * taps until the roll has been resolved.
     */
    private boolean pauseSkipped;
    /**
     * Set in onStop when a game exists and cleared in onStart, which then restarts the timer.
     */
    private boolean moveLocked;
    /**
     * True while the local player must pick one of several movable tokens by tapping the board.
     */
    private boolean awaitingMove;

    private View chatMenuIcon;
    private View privateChatMenuIcon;
    private TextView privateChatMenuTitle;
    private EditText messageField;
    private RecyclerView privateMessageList;
    private View pmIndicator;
    private ChatAdapter chatAdapter;

    /**
     * Word list from AppUtils.getObsceneWords. It is passed to the chat adapter and to
     * filterObsceneText before incoming text is shown in a bubble.
     */
    private List<String> quickMessages;
    /**
     * Per-user mute overrides keyed by user id, loaded from preferences JSON and saved again by
     * setPlayerMuted. A stored false unmutes a user even if the blocked-users preference lists
     * them.
     */
    private Map<String, Boolean> mutedPlayers;

    private View pmInnerChatParent;
    private View disabledChatParent;
    private TextView chatWarning;
    /**
     * True while the local time is before the profile's getF() value; it blocks private chat in
     * non-private rooms.
     */
    private boolean isChatBlocked;
    /**
     * True when there is no player profile or its getE() returns 0. Private chat in non-private
     * rooms is only offered while this is true.
     */
    private boolean isFreeEntry;

    private View topRightInfoParent;
    private TextView topRightInfoText;

    private ImageView chatIndicator;
    private TextView chatIndicatorTitle;

    private boolean vibrationEnabled;
    /**
     * Makes the sender-name "sent a message" bubble appear at most once per fragment instance.
     */
    private boolean sentMessageNotified;

    private int messageCounter;
    /**
     * Timer that runs onTimerTick every 16 ms. A new one is created on each start, because a
     * cancelled java.util.Timer cannot be scheduled again.
     */
    private Timer gameTimer;

    /**
     * Handler that holds the delayed auto-move or auto-pass runnable; cancelPendingCallbacks
     * removes everything queued on it.
     */
    private Handler moveHandler;
    /**
     * Set by onPause and cleared by onResume, subject to wasStopped. While set, the timer does
     * nothing and sounds and vibration are suppressed.
     */
    private boolean isPaused;

    private TextView roomIdText;
    private View winningCoinsParent;
    private TextView winningCoinsText;
    private CoinDistributionDialog gameOverDialog;
    private ImageView topLeftEmojiMessage;
    private TextView topLeftMessageText;
    private View topLeftChatParent;
    private TextView topRightMessageText;
    private ImageView topRightEmojiMessage;
    private View topRightChatParent;
    private TextView bottomLeftMessageText;
    private ImageView bottomLeftEmojiMessage;
    private View bottomLeftChatParent;
    private View bottomRightChatParent;
    private TextView bottomRightMessageText;
    private ImageView bottomRightEmojiMessage;
    private com.plattysoft.leonids.c starEmitter1;
    private com.plattysoft.leonids.c starEmitter2;
    private com.plattysoft.leonids.c starEmitter3;
    private com.plattysoft.leonids.c starEmitter4;
    private WinnerDialog winnerDialog;
    /**
     * Profile image views of seated players, in the order setPlayerCard or setupPlayersFromRoom
     * added them. prepareCoinAnimation starts one stream of coins from each of them.
     */
    private ArrayList<View> bubbleViews;

    /**
     * Listener on the board image rotation. When the rotation ends, the cell pixels are measured
     * again for the rotated board.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            computeCellPositions();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
    /**
     * Set while the first board layout is scheduled and cleared when the delayed layout runnable
     * in layoutBoard runs.
     */
    private boolean waitingForBoard;
    /**
     * Room update received before the session existed; onGameUpdate replays it once startGame has
     * run.
     */
    private PlayerTokens pendingRoom;
    /**
     * Game result received before the session existed; onGameUpdate replays it through
     * applyGameResult after startGame.
     */
    private GameResult pendingResult;

    private boolean isPrivateRoom;
    private BetRoom roomConfig;

    private HostDialog roomDialog;
    private ExitDialog2 inviteeDialog;
    private FriendListDialog2 inviteDialog;
    private CoinDistributionDialog unusedPlaceholder;
    private ExitDialog2 reportDialog;
    private boolean winnerPopupShown;

    private ChallengeRoom roomState;
    /**
     * Room status from the last ChallengeRoom. It is -1 until onRoomStateChanged runs, so
     * setupRoomReady shows no dialog before then.
     */
    private int roomStatus = -1;
    private boolean isHost;
    /**
     * User ids invited from the friend dialog. onRoomStateChanged shows a "joined" toast only for
     * users in this list.
     */
    private List<String> invitedPlayers;
    /**
     * Seat data from onRoomUpdate kept when no session or board state existed yet.
     */
    private String pendingRoomData;

    private Handler diceHandler;
    private Runnable diceRunnable;
    /**
     * True from view creation or onResume until onSaveInstanceState. Dialogs are only shown while
     * it is set.
     */
    private boolean isActive;
    /**
     * Records a second onPause with no onResume in between, so that the next onResume clears this
     * flag instead of isPaused.
     */
    private boolean wasStopped;

    private boolean canShowTutorialMessage;
    private boolean isTutorialGame;

    ExitDialog2 networkDialog = null;

    public void setListener(final GameListener listener) {
        this.listener = listener;
    }


    /**
     * Ignores clicks while detached and clicks on views that are not VISIBLE, such as a dice panel
     * hidden between turns.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if(getContext() == null || view.getVisibility() != View.VISIBLE){
                return;
            }

            handleClick(view);
        }
    };
    /**
     * Returns handleClick's result, so long presses on unknown ids are not consumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {

            if(getContext() == null){
                return false;
            }

            return handleClick(view);
        }
    };

    /**
     * Posted on moveHandler with a 1000 ms delay from processTurn; keeping the runnables in fields
     * lets cancelPendingCallbacks remove them.
     */
    private Runnable autoMoveRunnable = new Runnable() {

        @Override
        public void run() {
            autoMove();
        }
    };

    private Runnable autoPassRunnable = new Runnable() {

        @Override
        public void run() {
            autoPass();
        }
    };


    public void setPlayerColor(final Player.PlayerColor playerColor) {
        this.playerColor = playerColor;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // The board style is read before anything is sized, because the token height ratio below
        // depends on it.
        boardType = AppPreferences.getInstance().getSelectedGameBoard();
        isActive = true;

        // Example: a 10 px dimension gives boardPadding 20, of which 10 px pads the left, top and
        // right sides of the board.
        boardPadding = getContext().getResources().getDimensionPixelSize(R.dimen.newGameBoardPadding) * 2;
        // cellSize must be known here because the token bitmap size below is derived from it.
        computeCellSize();
        // Token width is 98% of a cell with integer division: cellSize 65 gives 65*98/100 = 63 px.
        // Board style 1 then gives a height of 63*73/47 = 97 px, and any other style 63*44/39 = 71
        // px.
        int size = cellSize * 98 / 100;
        int height;

        switch (boardType){

            case 1:
                height = size * 73 / 47;
                break;

            default:
                height = size * 44 / 39;
                break;
        }

        // The token bitmap cache gets its size and style here, before any token is drawn.
        TokenBitmapCache.getInstance().setHeight(height);
        TokenBitmapCache.getInstance().setWidth(size);
        TokenBitmapCache.getInstance().setStyle(boardType);

        PlayerProfile playerProfile = AppPreferences.getInstance().getPlayerProfile();
        isFreeEntry = playerProfile == null || playerProfile.getE() == 0;

        // Muted users are stored as a JSON object mapping user id to boolean; a null preference
        // leaves the map empty.
        String mutedString = AppPreferences.getInstance().getMutedPlayers();
        Type type = new TypeToken<Map<String, Boolean>>(){}.getType();
        mutedPlayers = new HashMap<>();

        if(mutedString != null){

            Map<String, Boolean> playerMap = new Gson().fromJson(mutedString, type);
            mutedPlayers.putAll(playerMap);
        }

        // Chat is blocked while the server-adjusted current time is earlier than the profile's
        // getF() value.
        long currentTime = ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());

        if(playerProfile != null && currentTime < playerProfile.getF()){
            isChatBlocked = true;
        }

        vibrationEnabled = AppPreferences.getInstance().isVibrationEnabled();

        final FrameLayout drawingArea = (FrameLayout) view.findViewById(R.id.drawingArea);
        gameBoard = (LinearLayout) view.findViewById(R.id.gameBoard);
        gameBoardImage = (ImageView) view.findViewById(R.id.gameBoardImageView_game);
        animatingArea = (FrameLayout) view.findViewById(R.id.animatingArea);

        debugText = (TextView) view.findViewById(R.id.debug_text);
        debugText2 = (TextView) view.findViewById(R.id.debug_text2);
        debugScroll = (ScrollView) view.findViewById(R.id.debug_scroll);

        // The debug scroll area is always hidden on this screen.
        debugScroll.setVisibility(View.GONE);

        parentTopLeft = view.findViewById(R.id.parent_top_left);
        parentTopRight = view.findViewById(R.id.parent_top_right);
        parentBottomLeft = view.findViewById(R.id.parent_bottom_left);
        parentBottomRight = view.findViewById(R.id.parent_bottom_right);

        diceTopLeft = view.findViewById(R.id.dice_top_left);
        diceTopRight = view.findViewById(R.id.dice_top_right);
        diceBottomLeft = view.findViewById(R.id.dice_bottom_left);
        diceBottomRight = view.findViewById(R.id.dice_bottom_right);

        turnIndicatorParentTopLeft = (FrameLayout) view.findViewById(R.id.turnIndicatorParent_topLeft);
        turnIndicatorParentTopRight = (FrameLayout) view.findViewById(R.id.turnIndicatorParent_topRight);
        turnIndicatorParentBottomLeft = (FrameLayout) view.findViewById(R.id.turnIndicatorParent_bottomLeft);
        turnIndicatorParentBottomRight = (FrameLayout) view.findViewById(R.id.turnIndicatorParent_bottomRight);

        turnIndicatorTopLeft = view.findViewById(R.id.turnIndicator_topLeft);
        turnIndicatorTopRight = view.findViewById(R.id.turnIndicator_topRight);
        turnIndicatorBottomLeft = view.findViewById(R.id.turnIndicator_bottomLeft);
        turnIndicatorBottomRight = view.findViewById(R.id.turnIndicator_bottomRight);

        turnsSkipMeterBottomLeft = (LinearLayout) view.findViewById(R.id.turnsSkipMeter_bottomLeft);
        turn1BottomLeft = view.findViewById(R.id.turn1_bottomLeft);
        turn2BottomLeft = view.findViewById(R.id.turn2_bottomLeft);
        turn3BottomLeft = view.findViewById(R.id.turn3_bottomLeft);

        turnsSkipMeterBottomRight = (LinearLayout) view.findViewById(R.id.turnsSkipMeter_bottomRight);
        turn1BottomRight = view.findViewById(R.id.turn1_bottomRight);
        turn2BottomRight = view.findViewById(R.id.turn2_bottomRight);
        turn3BottomRight = view.findViewById(R.id.turn3_bottomRight);

        turnsSkipMeterTopLeft = (LinearLayout) view.findViewById(R.id.turnsSkipMeter_topLeft);
        turn1TopLeft = view.findViewById(R.id.turn1_topLeft);
        turn2TopLeft = view.findViewById(R.id.turn2_topLeft);
        turn3TopLeft = view.findViewById(R.id.turn3_topLeft);

        turnsSkipMeterTopRight = (LinearLayout) view.findViewById(R.id.turnsSkipMeter_topRight);
        turn1TopRight = view.findViewById(R.id.turn1_topRight);
        turn2TopRight = view.findViewById(R.id.turn2_topRight);
        turn3TopRight = view.findViewById(R.id.turn3_topRight);

        roomIdText = (TextView) view.findViewById(R.id.roomId_game);

        coinPile = view.findViewById(R.id.coinPile_game);
        winningCoinsText = (TextView) view.findViewById(R.id.winningCoins_game);
        winningCoinsParent = view.findViewById(R.id.winningCoinsParent_game);

        // All four corners and turn arrows start hidden; setPlayerCard or setupPlayersFromRoom
        // reveals only the seats in use.
        parentTopLeft.setVisibility(View.GONE);
        parentTopRight.setVisibility(View.GONE);
        parentBottomLeft.setVisibility(View.GONE);
        parentBottomRight.setVisibility(View.GONE);

        turnIndicatorParentTopLeft.setVisibility(View.GONE);
        turnIndicatorParentTopRight.setVisibility(View.GONE);
        turnIndicatorParentBottomLeft.setVisibility(View.GONE);
        turnIndicatorParentBottomRight.setVisibility(View.GONE);

        trophyTopLeft = view.findViewById(R.id.trophyView_topLeft);
        playerNameTopLeft = (TextView) view.findViewById(R.id.playerName_topLeft);

        leaveTopLeft = (Button) view.findViewById(R.id.leave_topLeft);

        diceDialogTopLeft = view.findViewById(R.id.diceDialog_topLeft);
        progressTopLeft = (ProgressPieView) view.findViewById(R.id.progressPieView_top_left);
        playerDpTopLeft = (ImageView) view.findViewById(R.id.playerDp_top_left);
        leftTextTopLeft = (TextView) view.findViewById(R.id.leftText_topLeft);

        trophyTopRight = view.findViewById(R.id.trophyView_topRight);
        playerNameTopRight = (TextView) view.findViewById(R.id.playerName_topRight);

        leaveTopRight = (Button) view.findViewById(R.id.leave_topRight);

        diceDialogTopRight = view.findViewById(R.id.diceDialog_topRight);
        progressTopRight = (ProgressPieView) view.findViewById(R.id.progressPieView_top_right);
        playerDpTopRight = (ImageView) view.findViewById(R.id.playerDp_top_right);
        leftTextTopRight = (TextView) view.findViewById(R.id.leftText_topRight);

        trophyBottomLeft = view.findViewById(R.id.trophyView_bottomLeft);
        playerNameBottomLeft = (TextView) view.findViewById(R.id.playerName_bottomLeft);

        leaveBottomLeft = (Button) view.findViewById(R.id.leave_bottomLeft);

        diceDialogBottomLeft = view.findViewById(R.id.diceDialog_bottomLeft);
        progressBottomLeft = (ProgressPieView) view.findViewById(R.id.progressPieView_bottom_left);
        playerDpBottomLeft = (ImageView) view.findViewById(R.id.playerDp_bottom_left);
        leftTextBottomLeft = (TextView) view.findViewById(R.id.leftText_bottomLeft);

        trophyBottomRight = view.findViewById(R.id.trophyView_bottomRight);
        playerNameBottomRight = (TextView) view.findViewById(R.id.playerName_bottomRight);

        leaveBottomRight = (Button) view.findViewById(R.id.leave_bottomRight);

        diceDialogBottomRight = view.findViewById(R.id.diceDialog_bottomRight);
        progressBottomRight = (ProgressPieView) view.findViewById(R.id.progressPieView_bottom_right);
        playerDpBottomRight = (ImageView) view.findViewById(R.id.playerDp_bottom_right);
        leftTextBottomRight = (TextView) view.findViewById(R.id.leftText_bottomRight);

        readyButton = (Button) view.findViewById(R.id.ready_game);

        readyButton.setVisibility(View.GONE);

        chatMenuParent = view.findViewById(R.id.chatMenuParent_game);
        chatMenuParent.setVisibility(View.GONE);

        final RecyclerView messageGrid = (RecyclerView) view.findViewById(R.id.messageGrid_game);
        // Quick messages are laid out in a three-column vertical staggered grid, with equal
        // spacing added by GridSpacingDecoration.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.c(2);
        messageGrid.setLayoutManager(layoutManager);
        messageGrid.addItemDecoration(new GridSpacingDecoration(3, getResources().getDimensionPixelSize(R.dimen.playerCardCorners_quickMatch), true));
        final MessageAdapter messageAdapter = new MessageAdapter(getContext());
        // Picking a quick message or an emoji closes the menu and sends the item as a room chat
        // message through the listener.
        messageAdapter.setListener(new MessageAdapter.MessageListener() {

            @Override
            public void onMessageSelected(final String message) {

                if(getContext() == null){
                    return;
                }

                hideChatMenu();
                sendChatMessage(message);
            }
        });
        messageGrid.setAdapter(messageAdapter);

        final RecyclerView emojiGrid = (RecyclerView) view.findViewById(R.id.emojiGrid_game);
        emojiGrid.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        EmojiAdapter emojiAdapter = new EmojiAdapter(getContext());
        emojiAdapter.setListener(new EmojiAdapter.EmojiListener() {

            @Override
            public void onEmojiSelected(final String emoji) {

                if(getContext() == null){
                    return;
                }

                hideChatMenu();
                sendChatMessage(emoji);
            }
        });
        emojiGrid.setAdapter(emojiAdapter);

        privateChatParent = view.findViewById(R.id.privateChatParent_game);
        privateChatParent.setVisibility(View.GONE);

        messageField = (EditText) view.findViewById(R.id.messageField_game);
        privateMessageList = (RecyclerView) view.findViewById(R.id.privateMessageList_game);
        privateMessageList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The same word list is used again later to filter incoming text before it is drawn in a
        // bubble.
        quickMessages = AppUtils.getObsceneWords();
        // The third argument is the inverse of isPrivateRoom at this moment, so setPrivateRoom
        // must be called before the view is created for it to apply to the adapter.
        chatAdapter = new ChatAdapter(getContext(), quickMessages, isPrivateRoom ? false : true);
        // Both a tap on a sender and the sender menu open the report dialog, whose confirm action
        // mutes that sender.
        chatAdapter.setListener(new ChatAdapter.ChatListener() {

            @Override
            public void onSenderSelected(final String senderId) {
                showReportDialog(senderId);
            }

            @Override
            public void onMenuRequested(final String senderId) {
                showReportDialog(senderId);
            }
        });
        privateMessageList.setAdapter(chatAdapter);

        chatIndicator = (ImageView) view.findViewById(R.id.chatIndicator_gameScreen);
        chatIndicatorTitle = (TextView) view.findViewById(R.id.chatIndicatorTitle_gameScreen);

        chatWarning = (TextView) view.findViewById(R.id.chatWarning);
        pmInnerChatParent = view.findViewById(R.id.pmInnerChatParent_game);
        disabledChatParent = view.findViewById(R.id.disabledChatParent);

        topRightInfoParent = view.findViewById(R.id.topRightInfoParent_game);
        topRightInfoText = (TextView) view.findViewById(R.id.textInfo_topRight);
        topRightInfoParent.setVisibility(View.GONE);

        topLeftChatParent = view.findViewById(R.id.topLeftChatParent_game);
        topLeftMessageText = (TextView) view.findViewById(R.id.textMessage_topLeft);
        topLeftEmojiMessage = (ImageView) view.findViewById(R.id.emojiMessage_topLeft);

        topRightChatParent = view.findViewById(R.id.topRightChatParent_game);
        topRightMessageText = (TextView) view.findViewById(R.id.textMessage_topRight);
        topRightEmojiMessage = (ImageView) view.findViewById(R.id.emojiMessage_topRight);

        bottomLeftChatParent = view.findViewById(R.id.bottomLeftChatParent_game);
        bottomLeftMessageText = (TextView) view.findViewById(R.id.textMessage_bottomLeft);
        bottomLeftEmojiMessage = (ImageView) view.findViewById(R.id.emojiMessage_bottomLeft);

        bottomRightChatParent = view.findViewById(R.id.bottomRightChatParent_game);
        bottomRightMessageText = (TextView) view.findViewById(R.id.textMessage_bottomRight);
        bottomRightEmojiMessage = (ImageView) view.findViewById(R.id.emojiMessage_bottomRight);

        chatMenuIcon = view.findViewById(R.id.chatMenuIcon_game);
        chatMenuIcon.setVisibility(View.VISIBLE);

        privateChatMenuIcon = view.findViewById(R.id.privateChatMenuIcon_game);
        privateChatMenuIcon.setVisibility(View.VISIBLE);
        privateChatMenuTitle = (TextView) view.findViewById(R.id.privateChatMenuTitle_game);
        pmIndicator = view.findViewById(R.id.pmIndicator_game);
        pmIndicator.setVisibility(View.GONE);

        // All taps go through one listener, so the dispatch lives in handleClick and is keyed by
        // view id.
        chatIndicator.setOnClickListener(clickListener);
        view.findViewById(R.id.yes_chatEnable).setOnClickListener(clickListener);
        view.findViewById(R.id.no_chatEnable).setOnClickListener(clickListener);

        view.findViewById(R.id.topBarRightItem_gameScreen).setOnClickListener(clickListener);
        view.findViewById(R.id.topBarLeftItem_gameScreen).setOnClickListener(clickListener);

        // chat menu
        privateChatMenuIcon.setOnClickListener(clickListener);
        view.findViewById(R.id.pmSend_game).setOnClickListener(clickListener);

        readyButton.setOnClickListener(clickListener);
        chatMenuIcon.setOnClickListener(clickListener);

        diceDialogBottomLeft.setOnClickListener(clickListener);
        diceDialogTopLeft.setOnClickListener(clickListener);
        diceDialogTopRight.setOnClickListener(clickListener);
        diceDialogBottomRight.setOnClickListener(clickListener);

        playerDpTopLeft.setOnClickListener(clickListener);
        playerDpTopRight.setOnClickListener(clickListener);
        playerDpBottomLeft.setOnClickListener(clickListener);
        playerDpBottomRight.setOnClickListener(clickListener);

        leaveBottomRight.setOnClickListener(clickListener);
        leaveTopLeft.setOnClickListener(clickListener);
        leaveBottomLeft.setOnClickListener(clickListener);
        leaveTopRight.setOnClickListener(clickListener);

        winningCoinsParent.setOnClickListener(clickListener);
        coinPile.setOnClickListener(clickListener);

        // setup
        boardView = new BoardView( getContext());
        // BoardView forwards draw, release and touch events to boardCallbacks; it is added on top
        // of the board image inside drawingArea.
        boardView.setCallBacks(boardCallbacks);

        drawingArea.addView(boardView);

        updateBoardImage();


        // Fresh start: the corners, board and tokens stay hidden until the first game update or
        // room state arrives. bubbleViews is created on this path (and by setupPlayersFromRoom
        // after a restore), and setPlayerCard and setupPlayersFromRoom add to it.
        if (savedInstanceState == null) {

            bubbleViews = new ArrayList<>();

            // player stuff
            trophyBottomLeft.setVisibility(View.GONE);
            trophyBottomRight.setVisibility(View.GONE);
            trophyTopLeft.setVisibility(View.GONE);
            trophyTopRight.setVisibility(View.GONE);

            leaveBottomLeft.setVisibility(View.GONE);
            leaveBottomRight.setVisibility(View.GONE);
            leaveTopLeft.setVisibility(View.GONE);
            leaveTopRight.setVisibility(View.GONE);

            leftTextTopLeft.setVisibility(View.GONE);
            leftTextTopRight.setVisibility(View.GONE);
            leftTextBottomLeft.setVisibility(View.GONE);
            leftTextBottomRight.setVisibility(View.GONE);

            // The board stays invisible until layoutBoard sizes it, and the board view stays
            // invisible until resumeGame.
            gameBoard.setVisibility(View.INVISIBLE);
            boardView.setVisibility(View.INVISIBLE);

            // A private room shows the local player, the seats from the last room state and the
            // host or invitee dialog before any game update arrives.
            if(isPrivateRoom){

                scheduleBoardLayout(false);
                setupPlayersFromRoom();
                setupRoomReady();
            }

        } else {

            // After recreation, the session and color are read back from the saved bundle as JSON,
            // and the flags and counter as primitives with false or 0 as defaults.
            game = new Gson().fromJson(savedInstanceState.getString("game"), PlayerSession.class);
            playerColor = new Gson().fromJson(savedInstanceState.getString("currentPlayerColor"), Player.PlayerColor.class);
            isDiceAnimating = savedInstanceState.getBoolean("isDiceAnimating", false);
            isTutorialGame = savedInstanceState.getBoolean("isTutorialGame", false);
            canShowTutorialMessage = savedInstanceState.getBoolean("canShowTutorialMessage", false);
            messageCounter = savedInstanceState.getInt("currentMessageCounter", 0);


            if (playerColor != null) {
            }
        }
    }

    /**
     * Styles 2 and 3 have their own board images, and style 2 also has its own base; any other
     * value falls back to style 1.
     */
    private void updateBoardImage() {

        switch (boardType){

            case 2:
                gameBoardImage.setImageResource(R.drawable.game_board_2);
                gameBoard.setBackgroundResource(R.drawable.game_board_2_base);
                break;

            case 3:
                gameBoardImage.setImageResource(R.drawable.game_board_3);
                gameBoard.setBackgroundResource(R.drawable.game_board_base);
                break;

            default:
                gameBoardImage.setImageResource(R.drawable.game_board_1);
                gameBoard.setBackgroundResource(R.drawable.game_board_base);
                break;
        }

    }

    /**
     * The whole mute map is written back to preferences as JSON on every change, so the choice
     * outlasts this game.
     */
    private void setPlayerMuted(String senderId, boolean isMuted) {

        mutedPlayers.put(senderId, isMuted);
        AppPreferences.getInstance().setMutedPlayers(new Gson().toJson(mutedPlayers));
    }

    /**
     * Computes cellSize from the smaller screen side so the board interior is a whole number of 15
     * cells. Medium screens (600 to 770 dp) use 75% of the side and small screens (under 360 dp)
     * 85%. Example: a smaller side of 1010 px with boardPadding 20 gives size 1000; (1000 - 20) %
     * 15 = 5, so size becomes 995 and cellSize = (995 - 20) / 15 = 65.
     */
    private void computeCellSize() {

        // Without an activity there are no display metrics, and cellSize keeps its previous value,
        // which is zero on first use.
        if(getActivity() == null){
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenHeight = displayMetrics.heightPixels;
        float dpHeight = screenHeight / displayMetrics.density;

        int screenWidth = displayMetrics.widthPixels;
        float dpWidth = screenWidth / displayMetrics.density;

        Log.d("screen height", String.valueOf(dpHeight));
        Log.d("screen width", String.valueOf(dpWidth));
        // Half the padding is kept free on the smaller screen side.
        int minPadding = (boardPadding / 2);
        int size = Math.min(screenWidth, screenHeight) - minPadding;

        if(isMediumScreen(displayMetrics)){

            int percent = 75;
            size = size * percent / 100;

        } else if(isSmallScreen(displayMetrics)){

            int percent = 85;
            size = size * percent / 100;
        }

        // Dropping the remainder makes the space left after padding divisible by 15, so every cell
        // gets a whole number of pixels.
        int factor = (size - boardPadding) % 15;
        int adjustedSize = factor > 0 ? (size - factor) : size;
        cellSize = (adjustedSize - boardPadding) / 15;
    }

    /**
     * The first pause sets isPaused. A second pause before any resume sets wasStopped, so after
     * two pauses it takes two onResume calls to clear isPaused.
     */
    @Override
    public void onPause() {

        super.onPause();

        if(!isPaused){
            isPaused = true;
        } else {
            wasStopped = true;
        }

        Log.d("###", "paused");
    }

    /**
     * Clears isPaused unless wasStopped is set; in that case only wasStopped is cleared.
     */
    @Override
    public void onResume() {

        super.onResume();
        isActive = true;

        if(!wasStopped){
            isPaused = false;
        } else {
            wasStopped = false;
        }
    }

    /**
     * When a game exists, the listener is told the screen stopped and the timer is stopped, so the
     * countdown does not run while the screen is hidden. onStart restarts the timer only if
     * moveLocked was set here.
     */
    @Override
    public void onStop() {


        super.onStop();

        if(game != null){

            if(listener != null){
                listener.onStopped();
            }

            moveLocked = true;
            stopGameTimer();
        }

        // Particle emitters are stopped whether or not a game exists.
        stopStarBurst();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(game != null && moveLocked){

            moveLocked = false;
            startGameTimer();
        }
    }

    /**
     * isActive becomes false here so that no dialog is shown after state is saved; onResume sets
     * it again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        isActive = false;
    }

    /**
     * The token bitmap cache and both static grid maps are emptied and nulled, so a new view must
     * rebuild them through rotateGridForSeat before touches or overlays work.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        stopGameTimer();

        TokenBitmapCache.getInstance().clear();

        if(cellGrid != null){
            cellGrid.clear();
            cellGrid = null;
        }

        if(cellPixelPositions != null){
            cellPixelPositions.clear();
            cellPixelPositions = null;
        }
    }

    /**
     * Rotates only the board image so that the local color's area faces the player: GREEN 270,
     * YELLOW 180 and BLUE 90 degrees. RED and any other color leave the image unrotated, and no
     * animation or listener is started for them.
     */
    private void rotateBoardToColor(final Player.PlayerColor color) {

        switch (color) {
            case GREEN:
                animateBoardRotation(270.0F);
                break;

            case YELLOW:
                animateBoardRotation(180.0F);
                break;

            case BLUE:
                animateBoardRotation(90.0F);
                break;

            default:
                break;
        }
    }

    /**
     * A 1 ms ObjectAnimator makes the rotation almost instant but still fires animatorListener,
     * whose onAnimationEnd recomputes cell pixels after the rotation has been applied.
     */
    private void animateBoardRotation(float to) {

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(gameBoardImage, LinearLayout.ROTATION, 0, to);
        objectAnimator.setDuration(1);
        objectAnimator.addListener(animatorListener);
        // isRotating is set before start so that draws are suppressed until resumeGame clears it.
        isRotating = true;
        objectAnimator.start();
    }

    /**
     * Posting to the board view runs the sizing after the current layout pass. The size follows
     * the same smaller-side rules as computeCellSize, and layoutBoard then trims it to a multiple
     * of 15.
     */
    private void scheduleBoardLayout(final boolean animate) {

        gameBoard.setVisibility(View.INVISIBLE);

        gameBoard.post(new Runnable() {

            @Override
            public void run() {

                if(getContext() == null){
                    return;
                }

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


                int screenHeight = displayMetrics.heightPixels;
                int screenWidth = displayMetrics.widthPixels;

                int minPadding = (boardPadding / 2);
                int size = Math.min(screenWidth, screenHeight) - minPadding;

                if(isMediumScreen(displayMetrics)){

                    int percent = 75;
                    size = size * percent / 100;

                } else if(isSmallScreen(displayMetrics)){

                    int percent = 85;
                    size = size * percent / 100;
                }

                layoutBoard(size, animate);
            }
        });
    }

    /**
     * Medium means the smaller side is strictly between 600 and 770 dp, so exactly 600 or 770 dp
     * is not medium. Example: 720 x 1280 px at density 1 gives 720 dp, which is medium.
     */
    private boolean isMediumScreen(DisplayMetrics displayMetrics) {

        float density = displayMetrics.density;
        float minSize = Math.min(displayMetrics.widthPixels / density, displayMetrics.heightPixels / density);

        if(minSize > 600 && minSize < 770){
            return true;
        }

        return false;
    }

    /**
     * Small means the smaller side is below 360 dp; 1080 px at density 3 is exactly 360 dp and is
     * not small.
     */
    private boolean isSmallScreen(DisplayMetrics displayMetrics) {

        float density = displayMetrics.density;
        float minSize = Math.min(displayMetrics.widthPixels / density, displayMetrics.heightPixels / density);

        if(minSize < 360){
            return true;
        }

        return false;
    }

    /**
     * Rolls only when it is the local player's turn and the local turn counter is behind the board
     * state's getC() value, the same condition under which the turn arrow is shown. pauseSkipped
     * stops a second tap from starting another roll before advanceTurn clears it.
     */
    private void autoRollIfReady() {

        if(isMyTurn() && game.getLocalTurn() < game.getBoardState().getC()) {


            if (!pauseSkipped) {

                pauseSkipped = true;
                performAutoRoll();
            }
        }
    }

    /**
     * Opens the stats dialog for a seat tag such as "p1", using the profile and data the listener
     * holds for that tag. It returns quietly if either one is missing or the fragment is not
     * active.
     */
    private void showPlayerProfile(final String userId) {

        if(userId == null || userId.isEmpty()){
            return;
        }

        PlayerProfile playerProfile = listener.getPlayerProfile(userId);
        String[] userData = listener.getPlayerData(userId);

        if(playerProfile == null || userData == null){
            return;
        }

        final boolean isMute = isSenderMuted(userId);

        if(getActivity() != null && getContext() != null && isAdded() && isActive){

            final DialogManager dialogManager = ((MainActivity)getActivity()).getDialogManager();

            // The first three entries of the listener's data are passed to the stats dialog as
            // name, iid and fid; a null or empty third entry becomes null.
            String name = userData[0];
            String iid = userData[1];
            String fid = (userData[2] != null && !userData[2].isEmpty()) ? userData[2] : null;
            // 0 for the user's own stats, 1 for another player
            int type = !isPrivateRoom ? (userId.equals(game.getMyId()) ? 0 : 1) : 0;
            dialogManager.showPlayerStats(name, iid, fid, playerProfile, false, type, isMute, new DialogManager.StatsActionListener() {

                @Override
                public void onAction() {
                }

                @Override
                public void onResult(int result) {

                    if(getActivity() == null || getContext() == null || listener == null){
                        return;
                    }

                    // The seat tag is mapped to a user id before the choice is stored: result 0
                    // mutes the user and any other result unmutes them.
                    String senderId = listener.getUserId(userId);
                    setPlayerMuted(senderId, result == 0);

                    MainActivity activity = (MainActivity) getActivity();
                    DialogManager dManager = activity.getDialogManager();

                    if(dManager != null){
                        dManager.dismissDialog();
                    }
                }
            });
        }
    }

    private boolean isPrivateRoomName() {
        return isPrivateRoom;
    }

    /**
     * Creates the session from the first board state, and the order of steps matters. The seat
     * fixes the rotation, which both the image rotation and the grid rotation need. The grid
     * rotation measures cells before the session exists, so setBoardOrigin is skipped then and
     * applied by later computeCellPositions calls.
     */
    public void startGame(BoardState boardState, String myId, int playerCount) {

        try {

            // The tutorial flag comes from the fragment's "data" argument parsed as JSON; data
            // that is not valid JSON lands in the catch before the session is created, leaving
            // game null.
            isTutorialGame = new JSONObject(getArguments().getString("data")).optBoolean("isTutorial", false);
            canShowTutorialMessage = true;
            hideTrophiesAndLeaveButtons();

            int seat = findMySeat(boardState);
            setRotationForSeat(seat);
            rotateBoardToColor(playerColor);
            rotateGridForSeat(seat);

            chatAdapter.setMyId(myId);

            // cellSize is handed to the session so that its token pixel positions match the grid
            // measured here.
            game = new PlayerSession(seat, playerColor, myId, playerCount, cellSize);
            game.updateBoard(boardState, true);
            game.setPhase(2);

            // The info panel shows the mode name and, for private rooms, a fixed maximum of 4
            // players in place of the actual count.
            topRightInfoText.setText(new StringBuilder()
                    .append(getString(R.string.gameModeFiller, getGameModeName()))
                    .append("\n")
                    .append(isPrivateRoom ? getString(R.string.maxPlayers, String.valueOf(4))
                            : getString(R.string.playerCountFiller, String.valueOf(playerCount)))
                    .toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getGameModeName() {

        return isPrivateRoom ? getString(R.string.privateRoom) : getString(R.string.multiplayer);
    }

    /**
     * Seat 1 maps to 270, seat 2 to 180 and seat 3 to 90 degrees. Seat 0 and -1 leave rotation at
     * its previous value, which is 0 on a new fragment.
     */
    private void setRotationForSeat(int seat) {

        switch (seat){

            case 1:
                rotation = 270.0F;
                break;

            case 2:
                rotation = 180.0F;
                break;

            case 3:
                rotation = 90.0F;
                break;

            default:
                break;
        }
    }

    /**
     * Steps through the colors in the order GREEN, YELLOW, BLUE, RED and back to GREEN; BLUE and
     * any unlisted color yield RED. Two calls move two steps: RED gives YELLOW, and GREEN gives
     * BLUE.
     */
    private Player.PlayerColor nextColor(Player.PlayerColor color) {

        Player.PlayerColor next;

        switch (color){

            case GREEN:
                next = Player.PlayerColor.YELLOW;
                break;

            case YELLOW:
                next = Player.PlayerColor.BLUE;
                break;

            case RED:
                next = Player.PlayerColor.GREEN;
                break;

            default:
                next = Player.PlayerColor.RED;
                break;
        }

        return next;
    }

    /**
     * Counts the slots p1 to p4 whose four token values are all non-null in the board state and
     * records the seat of the listener's own slot. If the own slot is incomplete, seat stays -1.
     * Example: only p1 and p2 complete with local slot p2 gives seat 1 and count 2, which
     * adjustSeat turns into seat 2.
     */
    private int findMySeat(BoardState boardState) {

        int seat = -1;
        int count = 0;

        if(boardState.getE() != null && boardState.getF() != null && boardState.getG() != null && boardState.getH() != null){

            if(listener.getMySlot().equals("p1")){
                seat = 0;
            }

            count = 1;
        }

        if(boardState.getI() != null && boardState.getJ() != null && boardState.getK() != null && boardState.getL() != null){

            if(listener.getMySlot().equals("p2")){
                seat = 1;
            }

            count++;
        }

        if(boardState.getN() != null && boardState.getO() != null && boardState.getP() != null && boardState.getQ() != null){

            if(listener.getMySlot().equals("p3")){
                seat = 2;
            }

            count++;
        }

        if(boardState.getR() != null && boardState.getS() != null && boardState.getV() != null && boardState.getW() != null){

            if(listener.getMySlot().equals("p4")){
                seat = 3;
            }

            count++;
        }

        return adjustSeat(seat, count);
    }

    // in a two player game the second player sits opposite the first
    private int adjustSeat(int seat, int count) {

        // Example: count 2 and seat 1 return 2, which gives rotation 180; every other combination
        // returns seat unchanged.
        return count == 2 && seat == 1 ? 2 : seat;
    }

    private void hideTrophiesAndLeaveButtons() {

        trophyBottomLeft.setVisibility(View.GONE);
        trophyBottomRight.setVisibility(View.GONE);
        trophyTopLeft.setVisibility(View.GONE);
        trophyTopRight.setVisibility(View.GONE);
        leaveBottomRight.setVisibility(View.GONE);
        leaveBottomLeft.setVisibility(View.GONE);
        leaveTopLeft.setVisibility(View.GONE);
        leaveTopRight.setVisibility(View.GONE);
    }

    /**
     * Linear scan over every cell's pixel square, inclusive on both edges, so a point on a shared
     * border matches whichever cell the HashMap yields first. Example: a cell at (420, 1155) with
     * cellSize 65 covers x 420 to 485 and y 1155 to 1220. Returns -1 while no positions exist or
     * when nothing matches.
     */
    private int findCellAt(float x, float y) {

        if(cellPixelPositions == null || cellPixelPositions.isEmpty()){
            return -1;
        }

        for (Integer cellId : cellPixelPositions.keySet()) {

            int[] position = cellPixelPositions.get(cellId);

            if (x >= position[0] && x <= (position[0] + cellSize) && y >= position[1] && y <= (position[1] + cellSize)) {
                return cellId;
            }
        }

        return -1;
    }

    /**
     * Sizes the board so its inner area is exactly 15 cells square, fades it in, and 600 ms later
     * shows players and measures cells. Example with size 1000 and boardPadding 20: the remainder
     * 980 % 15 = 5 is trimmed, so the width is 995 and the height 1005. Padding of 10, 10, 10 and
     * 20 then leaves 975 x 975 px, which is 65 px per cell.
     */
    private void layoutBoard(int size, final boolean animate) {


        int factor = (size - boardPadding) % 15;

        if(factor > 0){
            size -= factor;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gameBoard.getLayoutParams();
        // The height gets an extra half padding because the bottom padding is the full
        // boardPadding.
        params.height = (boardPadding / 2) + size;
        params.width = size;
        gameBoard.setLayoutParams(params);

        gameBoard.setPadding((boardPadding / 2), (boardPadding / 2), (boardPadding / 2), boardPadding);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.splash_enter);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if(getContext() == null){
                    return;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The 600 ms delay lets the board settle at its new size before positions are read from
        // the window. The runnable does nothing if the fragment detached or the session is gone by
        // then.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if(getContext() == null || game == null){
                    return;
                }

                waitingForBoard = false;

                // Private rooms show the board from onGameUpdate directly, so only non-private
                // games call showBoard here.
                if(!isPrivateRoom){
                    showBoard(animate);
                }

                computeCellPositions();

                if(game != null){

                    game.refreshTokens();

                    if(boardView != null){

                        boardView.invalidate();
                    }
                }
            }
        }, 600);

        gameBoard.setAnimation(animation);
        gameBoard.setVisibility(View.VISIBLE);
    }

    /**
     * Hides all four corners and lets setupPlayers reveal the seats in use, then shows the chat
     * icons and starts the timer through resumeGame.
     */
    private void showBoard(boolean animate) {

        parentBottomRight.setVisibility(View.GONE);
        parentBottomLeft.setVisibility(View.GONE);
        parentTopRight.setVisibility(View.GONE);
        parentTopLeft.setVisibility(View.GONE);

        setupPlayers(animate);
        chatMenuIcon.setVisibility(View.VISIBLE);
        privateChatMenuIcon.setVisibility(View.VISIBLE);

        if(!isPrivateRoom){

            // The private chat title is struck through in non-private games when chat is blocked
            // or entry was not free.
            if(isChatBlocked || !isFreeEntry){
                privateChatMenuTitle.setPaintFlags(privateChatMenuTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        resumeGame();
    }

    /**
     * Places a card for p1 to p(count); any count other than 2 or 3 is treated as 4. It then
     * either flies coins into the pile or, when not animating, shows the winning coin pile
     * directly.
     */
    private void setupPlayers(final boolean animate) {

        if(game != null && game.getBoardState() != null){

            if(game.getPlayerCount() == 2){
                setPlayerCard(listener.getPlayerData("p1"), game.getSeatIndex("p1"), "p1");
                setPlayerCard(listener.getPlayerData("p2"), game.getSeatIndex("p2"), "p2");

            } else if(game.getPlayerCount() == 3){
                setPlayerCard(listener.getPlayerData("p1"), game.getSeatIndex("p1"), "p1");
                setPlayerCard(listener.getPlayerData("p2"), game.getSeatIndex("p2"), "p2");
                setPlayerCard(listener.getPlayerData("p3"), game.getSeatIndex("p3"), "p3");

            } else {
                setPlayerCard(listener.getPlayerData("p1"), game.getSeatIndex("p1"), "p1");
                setPlayerCard(listener.getPlayerData("p2"), game.getSeatIndex("p2"), "p2");
                setPlayerCard(listener.getPlayerData("p3"), game.getSeatIndex("p3"), "p3");
                setPlayerCard(listener.getPlayerData("p4"), game.getSeatIndex("p4"), "p4");
            }

            if(animate){
                prepareCoinAnimation();
            } else {
                showWinningCoins();
            }

        }
    }

    /**
     * Posting on the last bubble view waits until it is laid out, so getLocationOnScreen returns
     * real positions. Each start and end point is the view's centre minus half a coin: a 100 px
     * view at x 40 with 30 px coins starts at 40 + 50 - 15 = 75.
     */
    private void prepareCoinAnimation() {

        if(bubbleViews == null || bubbleViews.isEmpty()){
            return;
        }

        // The room id label is hidden for the rest of the game once the coins animate.
        roomIdText.setVisibility(View.GONE);

        final View lastView = bubbleViews.get(bubbleViews.size() - 1);
        lastView.post(new Runnable() {

            @Override
            public void run() {

                if(getActivity() == null || !isAdded() || bubbleViews == null || bubbleViews.isEmpty()){
                    return;
                }

                int bubbleSize = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
                List<BoardLayoutData> allValues = new ArrayList<>();

                for(View view : bubbleViews){

                    int[] startLocation = new int[2];
                    int[] endLocation = new int[2];

                    view.getLocationOnScreen(startLocation);
                    startLocation[0] = startLocation[0] + view.getWidth() / 2 - bubbleSize / 2;
                    startLocation[1] = startLocation[1] + view.getHeight() / 2 - bubbleSize / 2;

                    coinPile.getLocationOnScreen(endLocation);
                    endLocation[0] = endLocation[0] + coinPile.getWidth() / 2 - bubbleSize / 2;
                    endLocation[1] = endLocation[1] + coinPile.getHeight() / 2 - bubbleSize / 2;

                    BoardLayoutData layoutData = new BoardLayoutData();
                    layoutData.setStart(startLocation);
                    layoutData.setEnd(endLocation);
                    allValues.add(layoutData);
                }

                animateCoins(allValues);
            }
        });
    }

    /**
     * Adds 15 hidden coin images per player to the activity's animation layout, then starts each
     * player's set once that layout has run its posted step; only the last set carries the finish
     * flag.
     */
    public void animateCoins(final List<BoardLayoutData> allValues){

        int bubbleSize = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bubbleSize, bubbleSize);

        // The activity's shared animation layer is emptied first so coins from an earlier run do
        // not remain on screen.
        if(getActivity() != null){

            ((MainActivity)getActivity()).clearFrameLayout();

            for(final BoardLayoutData layoutData : allValues){

                if(layoutData.getViews() == null){
                    layoutData.setViews(new ArrayList<View>());
                }

                int prizeCount = 15;

                for(int i = 0; i < prizeCount; i++){

                    final ImageView view = new ImageView(getContext());
                    view.setLayoutParams(params);
                    view.setBackgroundResource(R.drawable.coin);
                    view.setVisibility(View.INVISIBLE);
                    layoutData.getViews().add(view);

                    ((MainActivity)getActivity()).getAnimationLayout().addView(view);
                }
            }

            ((MainActivity)getActivity()).getAnimationLayout().post(new Runnable() {

                @Override
                public void run() {

                    if(!isAdded() || getContext() == null){
                        return;
                    }

                    for(int i = 0; i < allValues.size(); i++){

                        if(isAdded() && getContext() != null){

                            final BoardLayoutData layoutData = allValues.get(i);
                            boolean finishFlag = false;

                            if(i == allValues.size() - 1){
                                finishFlag = true;
                            }

                            animateCoinSet(layoutData, finishFlag);
                        }
                    }
                }
            });
        }
    }

    /**
     * Each coin is staggered by 100 ms and flies for 500 ms, so with 15 coins the last one starts
     * at 1400 ms and lands at 1900 ms. The 2000 ms finish task then clears the layer and shows the
     * coin pile. The translation uses the screen coordinates from prepareCoinAnimation, applied to
     * coins that sit at the layer's origin.
     */
    private void animateCoinSet(BoardLayoutData layoutData, final boolean finishFlag) {

        Log.e("###", layoutData.getStart()[0] + " to " + layoutData.getEnd()[0] + ", " + layoutData.getStart()[1] + " to " + layoutData.getEnd()[1]);

        int y = 0;

        for(final View view : layoutData.getViews()){

            final TranslateAnimation animation = new TranslateAnimation(layoutData.getStart()[0], layoutData.getEnd()[0], layoutData.getStart()[1], layoutData.getEnd()[1]);
            animation.setDuration(500);
            // fillAfter keeps each coin at its end point until the layer is cleared.
            animation.setFillAfter(true);

            int delay = y * 100;

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    if(getContext() == null || !isAdded()){
                        return;
                    }

                    view.startAnimation(animation);
                    // The coin becomes visible in the same step that its animation starts, so it
                    // is not seen standing at the origin.
                    view.setVisibility(View.VISIBLE);
                }
            }, delay);

            y++;
        }

        if(finishFlag){

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    if(getContext() == null || getActivity() == null || !isAdded()){
                        return;
                    }

                    ((MainActivity) getActivity()).clearFrameLayout();
                    showWinningCoins();
                }
            }, 2000);
        }
    }

    /**
     * The pile is always shown. The amount label appears only when the listener reports a positive
     * amount, formatted compactly with spaces removed.
     */
    private void showWinningCoins() {

        int winningCoins = listener.getWinningCoins();
        coinPile.setVisibility(View.VISIBLE);

        if(winningCoins > 0){

            winningCoinsParent.setVisibility(View.VISIBLE);
            winningCoinsText.setText(AppUtils.formatCompactNumber(winningCoins, 1000).replace(" ", ""));
        }
    }

    /**
     * Reveals the corner for a seat, colors its avatar and dice panel by the seat's color, and
     * loads the image from data[0] and the name from data[1] when at least two entries exist. It
     * also tags the avatar with the slot name for profile taps and adds it to bubbleViews, which
     * must already exist. The four rotation branches differ only in which corner each seat maps
     * to, and the bottom-left name label is always hidden.
     */
    private void setPlayerCard(String[] data, int seat, String playerType) {

        if(rotation == 270){

            switch (seat){

                case 0:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpBottomRight, diceDialogBottomRight, 2);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpBottomRight, data[0]);
                        playerNameBottomRight.setText(data[1]);
                    }

                    leftTextBottomRight.setVisibility(View.GONE);

                    playerDpBottomRight.setTag(playerType);
                    bubbleViews.add(playerDpBottomRight);

                    break;

                case 1:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpBottomLeft, diceDialogBottomLeft, 1);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpBottomLeft, data[0]);
                        playerNameBottomLeft.setText(data[1]);
                        playerNameBottomLeft.setVisibility(View.GONE);
                    }

                    leftTextBottomLeft.setVisibility(View.GONE);

                    playerDpBottomLeft.setTag(playerType);
                    bubbleViews.add(playerDpBottomLeft);

                    break;

                case 2:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpTopLeft, diceDialogTopLeft, 1);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpTopLeft, data[0]);
                        playerNameTopLeft.setText(data[1]);
                    }

                    leftTextTopLeft.setVisibility(View.GONE);

                    playerDpTopLeft.setTag(playerType);
                    bubbleViews.add(playerDpTopLeft);

                    break;

                case 3:
                    parentTopRight.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpTopRight, diceDialogTopRight, 2);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpTopRight, data[0]);
                        playerNameTopRight.setText(data[1]);
                    }

                    leftTextTopRight.setVisibility(View.GONE);

                    playerDpTopRight.setTag(playerType);
                    bubbleViews.add(playerDpTopRight);

                    break;

                default:
                    break;
            }

        } else if(rotation == 180){

            switch (seat){

                case 0:
                    parentTopRight.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpTopRight, diceDialogTopRight, 2);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpTopRight, data[0]);
                        playerNameTopRight.setText(data[1]);
                    }

                    leftTextTopRight.setVisibility(View.GONE);

                    playerDpTopRight.setTag(playerType);
                    bubbleViews.add(playerDpTopRight);

                    break;

                case 1:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpBottomRight, diceDialogBottomRight, 2);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpBottomRight, data[0]);
                        playerNameBottomRight.setText(data[1]);
                    }

                    leftTextBottomRight.setVisibility(View.GONE);

                    playerDpBottomRight.setTag(playerType);
                    bubbleViews.add(playerDpBottomRight);

                    break;

                case 2:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpBottomLeft, diceDialogBottomLeft, 1);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpBottomLeft, data[0]);
                        playerNameBottomLeft.setText(data[1]);
                        playerNameBottomLeft.setVisibility(View.GONE);
                    }

                    leftTextBottomLeft.setVisibility(View.GONE);

                    playerDpBottomLeft.setTag(playerType);
                    bubbleViews.add(playerDpBottomLeft);

                    break;

                case 3:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpTopLeft, diceDialogTopLeft, 1);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpTopLeft, data[0]);
                        playerNameTopLeft.setText(data[1]);
                    }

                    leftTextTopLeft.setVisibility(View.GONE);

                    playerDpTopLeft.setTag(playerType);
                    bubbleViews.add(playerDpTopLeft);

                    break;

                default:
                    break;
            }

        } else if(rotation == 90){

            switch (seat){

                case 0:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpTopLeft, diceDialogTopLeft, 1);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpTopLeft, data[0]);
                        playerNameTopLeft.setText(data[1]);
                    }

                    leftTextTopLeft.setVisibility(View.GONE);

                    playerDpTopLeft.setTag(playerType);
                    bubbleViews.add(playerDpTopLeft);

                    break;

                case 1:
                    parentTopRight.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpTopRight, diceDialogTopRight, 2);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpTopRight, data[0]);
                        playerNameTopRight.setText(data[1]);
                    }

                    leftTextTopRight.setVisibility(View.GONE);

                    playerDpTopRight.setTag(playerType);
                    bubbleViews.add(playerDpTopRight);

                    break;

                case 2:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpBottomRight, diceDialogBottomRight, 2);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpBottomRight, data[0]);
                        playerNameBottomRight.setText(data[1]);
                    }

                    leftTextBottomRight.setVisibility(View.GONE);

                    playerDpBottomRight.setTag(playerType);
                    bubbleViews.add(playerDpBottomRight);

                    break;

                case 3:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpBottomLeft, diceDialogBottomLeft, 1);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpBottomLeft, data[0]);
                        playerNameBottomLeft.setText(data[1]);
                        playerNameBottomLeft.setVisibility(View.GONE);
                    }

                    leftTextBottomLeft.setVisibility(View.GONE);

                    playerDpBottomLeft.setTag(playerType);
                    bubbleViews.add(playerDpBottomLeft);

                    break;

                default:
                    break;
            }

        } else {

            switch (seat){

                case 0:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpBottomLeft, diceDialogBottomLeft, 1);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpBottomLeft, data[0]);
                        playerNameBottomLeft.setText(data[1]);
                        playerNameBottomLeft.setVisibility(View.GONE);
                    }

                    leftTextBottomLeft.setVisibility(View.GONE);

                    playerDpBottomLeft.setTag(playerType);
                    bubbleViews.add(playerDpBottomLeft);

                    break;

                case 1:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpTopLeft, diceDialogTopLeft, 1);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpTopLeft, data[0]);
                        playerNameTopLeft.setText(data[1]);
                    }

                    leftTextTopLeft.setVisibility(View.GONE);

                    playerDpTopLeft.setTag(playerType);
                    bubbleViews.add(playerDpTopLeft);

                    break;

                case 2:
                    parentTopRight.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpTopRight, diceDialogTopRight, 2);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpTopRight, data[0]);
                        playerNameTopRight.setText(data[1]);
                    }

                    leftTextTopRight.setVisibility(View.GONE);

                    playerDpTopRight.setTag(playerType);
                    bubbleViews.add(playerDpTopRight);

                    break;

                case 3:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    setPlayerBackgrounds(game.getSeatColor(seat), playerDpBottomRight, diceDialogBottomRight, 2);

                    if(data != null && data.length > 1){

                        MediaUtils.loadProfileImage(getContext(), playerDpBottomRight, data[0]);
                        playerNameBottomRight.setText(data[1]);
                    }

                    leftTextBottomRight.setVisibility(View.GONE);

                    playerDpBottomRight.setTag(playerType);
                    bubbleViews.add(playerDpBottomRight);

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The last argument only gates the switch: 1 and 2 apply the same color drawables, and any
     * other value changes nothing. Callers pass 1 for left corners and 2 for right corners.
     */
    private void setPlayerBackgrounds(Player.PlayerColor color, ImageView playerDp, View dice, int playerCount) {

        switch (playerCount){

            case 1:

                switch (color){

                    case GREEN:
                        playerDp.setBackgroundResource(R.drawable.green_player_bg);
                        dice.setBackgroundResource(R.drawable.green_dice_bg);
                        break;

                    case YELLOW:
                        playerDp.setBackgroundResource(R.drawable.yellow_player_bg);
                        dice.setBackgroundResource(R.drawable.yellow_dice_bg);
                        break;

                    case BLUE:
                        playerDp.setBackgroundResource(R.drawable.blue_player_bg);
                        dice.setBackgroundResource(R.drawable.blue_dice_bg);
                        break;

                    case RED:
                        playerDp.setBackgroundResource(R.drawable.red_player_bg);
                        dice.setBackgroundResource(R.drawable.red_dice_bg);
                        break;

                    default:
                        break;
                }
                break;

            case 2:

                switch (color){

                    case GREEN:
                        playerDp.setBackgroundResource(R.drawable.green_player_bg);
                        dice.setBackgroundResource(R.drawable.green_dice_bg);
                        break;

                    case YELLOW:
                        playerDp.setBackgroundResource(R.drawable.yellow_player_bg);
                        dice.setBackgroundResource(R.drawable.yellow_dice_bg);
                        break;

                    case BLUE:
                        playerDp.setBackgroundResource(R.drawable.blue_player_bg);
                        dice.setBackgroundResource(R.drawable.blue_dice_bg);
                        break;

                    case RED:
                        playerDp.setBackgroundResource(R.drawable.red_player_bg);
                        dice.setBackgroundResource(R.drawable.red_dice_bg);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Dispatches by view id and returns false only for ids it does not know. Avatar taps open the
     * profile for the slot tag set in setPlayerCard, dice panel taps try a roll, and the coin pile
     * or coin label opens the result dialog.
     */
    private boolean handleClick(View view) {

        boolean didHandle = true;

        switch (view.getId()) {

            case R.id.playerDp_top_left:
                hideChatMenu();
                hideTopRightInfo();
                hidePrivateChat();

                if(view.getTag() != null && view.getTag() instanceof String){
                    showPlayerProfile((String)view.getTag());
                }
                break;

            case R.id.diceDialog_topLeft:
                hideChatMenu();
                hidePrivateChat();
                hideTopRightInfo();
                autoRollIfReady();
                break;

            case R.id.playerDp_top_right:
                hideChatMenu();
                hidePrivateChat();
                hideTopRightInfo();

                if(view.getTag() != null && view.getTag() instanceof String){
                    showPlayerProfile((String)view.getTag());
                }
                break;

            case R.id.diceDialog_topRight:
                hideChatMenu();
                hidePrivateChat();
                hideTopRightInfo();
                autoRollIfReady();
                break;

            case R.id.playerDp_bottom_left:
                hideChatMenu();
                hidePrivateChat();
                hideTopRightInfo();

                if(view.getTag() != null && view.getTag() instanceof String){
                    showPlayerProfile((String)view.getTag());
                }
                break;

            case R.id.diceDialog_bottomLeft:
                hideChatMenu();
                hidePrivateChat();
                hideTopRightInfo();
                autoRollIfReady();
                break;

            case R.id.playerDp_bottom_right:
                hideChatMenu();
                hidePrivateChat();
                hideTopRightInfo();

                if(view.getTag() != null && view.getTag() instanceof String){
                    showPlayerProfile((String)view.getTag());
                }
                break;

            case R.id.diceDialog_bottomRight:
                hideChatMenu();
                hidePrivateChat();
                hideTopRightInfo();
                autoRollIfReady();
                break;

            case R.id.chatMenuIcon_game:
                hidePrivateChat();
                toggleChatMenu();
                hideTopRightInfo();
                break;

            case R.id.privateChatMenuIcon_game:
                hideChatMenu();
                hideTopRightInfo();
                togglePrivateChat();
                break;

            case R.id.pmSend_game:
                hideTopRightInfo();

                // Blank or whitespace-only text is not sent and the panel stays open; text that is
                // sent is trimmed and the field is cleared.
                if(messageField != null && messageField.getText() != null && !messageField.getText().toString().trim().isEmpty()){

                    hidePrivateChat();
                    sendPrivateMessage(messageField.getText().toString().trim());

                    messageField.setText("");
                }
                break;

            case R.id.ready_game:
                hideChatMenu();
                hidePrivateChat();
                hideTopRightInfo();
                onReadyClicked();
                break;

            case R.id.yes_chatEnable:
                // Agreeing stores this room id as the chat-enabled room, which
                // updatePrivateChatState and displayChatMessage compare against.
                AppPreferences.getInstance().setChatEnabledRoom(listener.getRoomId());
                updatePrivateChatState();
                break;

            case R.id.no_chatEnable:
                // Declining, or later tapping the indicator, clears the stored room and turns room
                // chat off again.
                AppPreferences.getInstance().setChatEnabledRoom(null);
                hidePrivateChat();
                break;

            case R.id.chatIndicator_gameScreen:
                AppPreferences.getInstance().setChatEnabledRoom(null);
                hidePrivateChat();
                break;

            case R.id.leave_bottomLeft:
                hideChatMenu();
                hidePrivateChat();
                hideTopRightInfo();
                leaveGame();
                break;

            case R.id.leave_bottomRight:
                hideChatMenu();
                hidePrivateChat();
                leaveGame();
                hideTopRightInfo();
                break;

            case R.id.leave_topLeft:
                hideChatMenu();
                leaveGame();
                hideTopRightInfo();
                break;

            case R.id.leave_topRight:
                hideChatMenu();
                hidePrivateChat();
                hideTopRightInfo();
                leaveGame();
                break;

            case R.id.coinPile_game:
                hideChatMenu();
                hidePrivateChat();
                hideTopRightInfo();
                showGameOverDialog();
                break;

            case R.id.winningCoinsParent_game:
                hideChatMenu();
                hidePrivateChat();
                hideTopRightInfo();
                showGameOverDialog();
                break;

            case R.id.topBarRightItem_gameScreen:
                showTopRightInfo();
                break;

            case R.id.topBarLeftItem_gameScreen:
                hideTopRightInfo();

                if(listener != null){
                    listener.onLeave();
                }
                break;

            default:
                didHandle = false;
                break;
        }

        return didHandle;
    }

    private void showTopRightInfo() {

        topRightInfoParent.setVisibility(View.VISIBLE);
    }

    private void hideTopRightInfo() {

        topRightInfoParent.setVisibility(View.GONE);
    }

    /**
     * Closes the host and invitee dialogs before telling the listener that the player is ready;
     * without a listener nothing happens.
     */
    private void onReadyClicked() {

        if(listener != null){

            dismissRoomDialog();
            dismissInviteeDialog();
            listener.onPlayerReady((GameConfig) null);
        }
    }

    private void toggleChatMenu() {

        if(chatMenuParent.getVisibility() == View.VISIBLE){
            hideChatMenu();

        } else {
            showChatMenu();
        }
    }

    /**
     * In non-private rooms the panel does not open when chat is blocked or entry was not free. A
     * toast explains why, and the blocked message takes precedence.
     */
    private void togglePrivateChat() {

        if(privateChatParent.getVisibility() == View.VISIBLE){
            hidePrivateChat();

        } else if(!isPrivateRoom && (!isFreeEntry || isChatBlocked)){

            if(isChatBlocked){
                ToastManager.getInstance().showMessage(getString(R.string.blockedChatMsg), false);

            } else {
                ToastManager.getInstance().showMessage(getString(R.string.disabledChatMsg), false);
            }

        } else {
            showPrivateChat();
        }
    }

    private void showChatMenu() {

        chatMenuParent.setVisibility(View.VISIBLE);
    }

    private void hideChatMenu() {

        chatMenuParent.setVisibility(View.GONE);
    }

    private void showPrivateChat() {

        privateChatParent.setVisibility(View.VISIBLE);
        updatePrivateChatState();
    }

    /**
     * The chat input is shown in private rooms, or when the stored chat-enabled room equals this
     * room's id; otherwise the enable prompt is shown. A null room id counts as not enabled.
     * Showing the input also hides the unread indicator.
     */
    private void updatePrivateChatState() {

        String roomKey = listener.getRoomId();
        boolean isActive = false;

        if(roomKey != null){
            isActive =  roomKey.equals(AppPreferences.getInstance().getChatEnabledRoom());
        }

        if(isPrivateRoom || isActive){

            pmIndicator.setVisibility(View.GONE);
            pmInnerChatParent.setVisibility(View.VISIBLE);
            disabledChatParent.setVisibility(View.GONE);

            // Non-private rooms also show a warning and the turn-off indicator next to the input.
            if(!isPrivateRoom){

                chatWarning.setVisibility(View.VISIBLE);
                chatIndicator.setVisibility(View.VISIBLE);
                chatIndicatorTitle.setVisibility(View.VISIBLE);

            } else {

                chatIndicator.setVisibility(View.GONE);
                chatIndicatorTitle.setVisibility(View.GONE);
            }

        } else {

            pmInnerChatParent.setVisibility(View.GONE);
            disabledChatParent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hiding the panel also dismisses the soft keyboard, using the message field's window token.
     */
    private void hidePrivateChat() {

        privateChatParent.setVisibility(View.GONE);
        InputMethodManager inputManager = null;

        if(getContext() != null){
            inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
        }
    }

    private void leaveGame() {

        if(listener != null){
            listener.onLeave();
        }
    }

    /**
     * Measures the cells again, clears isRotating so that drawing resumes, shows the board view,
     * refreshes the tokens and restarts the countdown timer. It needs a session, because
     * refreshTokens is called on it without a check.
     */
    public void resumeGame() {

        computeCellPositions();

        isRotating = false;
        boardView.setVisibility(View.VISIBLE);

        game.refreshTokens();

        startGameTimer();
    }

    /**
     * Any running timer is cancelled first, and a fresh one is scheduled at a fixed rate of 16 ms
     * starting immediately.
     */
    private void startGameTimer() {

        stopGameTimer();

        if(gameTimer == null){
            gameTimer = new Timer();
        }

        gameTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                onTimerTick();
            }
        }, 0 , 16);
    }

    /**
     * Runs on the Timer thread. It subtracts 16 ms from the session's time left there, then posts
     * one UI step that refreshes the countdown and advances the first moving token along its path.
     * When there is no session, the timer stops itself.
     */
    private void onTimerTick() {

        if(isPaused || getActivity() == null || getContext() == null || getActivity() == null){
            return;
        }

        if(game != null){

            // Time left is reduced off the UI thread and can go below zero; updateTimerDisplay
            // clamps it to zero for display.
            long timeLeft = game.getTimeLeft();
            timeLeft -= 16;
            game.setTimeLeft(timeLeft);

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if(getContext() == null || game == null){
                        return;
                    }

                    updateTimerDisplay();

                    if(!game.getMovingTokens().isEmpty()){

                        // Only the first token in the moving list is advanced on each tick.
                        PlayerState playerState = game.getToken(game.getMovingTokens().get(0));
                        int targetPos = -1;

                        if(playerState != null){

                            // The step size is a pixel dimension used as a count of path points
                            // per tick. Tokens with no step events use the
                            // killedTokenMoveIncrement value instead.
                            int increment = getContext().getResources().getDimensionPixelSize(R.dimen.tokenMoveIncrement);

                            if(playerState.getStepEvents().isEmpty()){
                                increment =  getContext().getResources().getDimensionPixelSize(R.dimen.killedTokenMoveIncrement);
                            }

                            // A token with no step events whose index is still within the first
                            // increment is on the first tick of its move; this is where the kill
                            // sound and vibration fire, unless the screen is paused.
                            if(playerState.getStepEvents().isEmpty() && playerState.getStepIndex() >= 0 && playerState.getStepIndex() < increment){

                                if(getContext() != null && !isPaused){

                                    SoundManager.getInstance().playKillAlter(getContext());
                                    vibrateDevice();

                                } else if(isFirstLoad){
                                    isFirstLoad = false;

                                }
                            }

                            // Example: a 50-point path with increment 4 at index 44: 48 is below
                            // 49, so events from 44 to 48 are searched and the index becomes 48.
                            // On the next tick 52 is not below 49, so the index is clamped to 49,
                            // the last point.
                            if(playerState.getStepIndex() + increment < playerState.getPath().size() - 1){

                                // Only the first step event whose index falls in the span just
                                // covered is kept, so a span covering two events triggers one
                                // shadow.
                                for(Integer pos : playerState.getStepEvents().keySet()){

                                    if(pos < playerState.getStepIndex() || pos > (playerState.getStepIndex() + increment)){
                                        continue;
                                    }

                                    targetPos = pos;
                                    break;
                                }

                                playerState.setStepIndex(playerState.getStepIndex() + increment);

                            } else {
                                playerState.setStepIndex(playerState.getPath().size() - 1);
                            }


                            // At the last point the shadow overlay is removed, the home or capture
                            // effects play, the path is reset and the session is told that the
                            // move finished.
                            if(playerState.getStepIndex() == (playerState.getPath().size() -1 )){

                                if(playerState.getShadowCell() > 0){

                                    clearAnimatingTokens(playerState.getShadowCell());
                                    playerState.clearShadowCell();
                                }

                                if(playerState.isReachedHome()){

                                    // The home sound and vibration are only for the local seat,
                                    // but the star burst shows for every seat.
                                    if(game != null && game.getMySeat() == playerState.getSeat()){

                                        if(getContext() != null){
                                            SoundManager.getInstance().playHomeSound(getContext());
                                        }

                                        vibrateDevice();
                                    }

                                    showStarBurst(boardView, 250);
                                    playerState.setReachedHome(false);

                                } else if(playerState.isKilled()){

                                    SoundManager.getInstance().playCutSound(getContext());
                                }

                                playerState.resetPath();
                                playerState.setMoving(false);

                                game.onTokenMoveFinished(playerState.getId());
                                game.setTokenCell(playerState.getId(), game.getTokenCell(playerState.getId()));

                            } else {

                                // Between the start and the last point, the token is drawn at the
                                // current path point's pixel coordinates.
                                playerState.setX(playerState.getPath().get(playerState.getStepIndex())[0]);
                                playerState.setY(playerState.getPath().get(playerState.getStepIndex())[1]);

                                // A positive cell id at the reached step event moves the step
                                // shadow to that cell, replacing the previous shadow.
                                if(playerState.getStepEvents().get(targetPos) != null && playerState.getStepEvents().get(targetPos) > 0){

                                    if(playerState.getShadowCell() > 0){

                                        clearAnimatingTokens(playerState.getShadowCell());
                                        playerState.clearShadowCell();
                                    }

                                    showTokenShadow(playerState.getStepEvents().get(targetPos));
                                    playerState.setShadowCell(playerState.getStepEvents().get(targetPos));
                                }
                            }

                            boardView.invalidate();
                        }
                    }
                }
            });

        } else {
            stopGameTimer();
        }
    }

    /**
     * Returns a new list without UNMOVABLE moves, keeping the session's order, so callers can take
     * the first entry.
     */
    private List<Move> filterMovable(List<Move> moves) {

        List<Move> result = new ArrayList<>();

        for(Move move : moves){

            if(!move.priority.equals(Move.Priority.UNMOVABLE)){
                result.add(move);
            }
        }

        return result;
    }

    /**
     * Ends the local turn and reports it to the listener with the board state, whether an extra
     * turn applies and whether the game is finished. The local pauseSkipped is separate from the
     * field of the same name. A finished game (four finished tokens) never reports an extra turn.
     * nextPlayer is only checked for null.
     */
    protected void finishTurn(final String nextPlayer) {

        awaitingMove = false;

        if(getContext() == null || nextPlayer == null){
            return;
        }

        clearAllTokenAnimations();

        boolean pauseSkipped = game.hasExtraTurn();
        boolean gameFinished = game.getFinishedTokenCount() == 4;

        if(gameFinished){
            pauseSkipped = false;
        }

        if(listener != null){
            // endTurn runs before the callback, so the listener receives the board state as it is
            // after the turn ended.
            game.endTurn();
            listener.onTurnFinished(game.getBoardState(), pauseSkipped, gameFinished);
        }
    }

    private void playTurnSound() {

        // The turn sound plays only for the local player and only while not paused.
        if(isMyTurn() && !isPaused){
            SoundManager.getInstance().playTurnSound(getContext());
        }
    }

    /**
     * Hides every dice panel and turn arrow, then shows the dice on the seat's corner with the
     * face of the current dice value. Seats below 0 leave everything unchanged, and the arrow
     * appears only if the showTurnIndicator helpers' own turn check passes.
     */
    private void highlightDice(int seat) {

        if(seat <= -1){
            return;
        }

        setBottomRightDiceVisibility(View.GONE);
        setBottomLeftDiceVisibility(View.GONE);
        setTopRightDiceVisibility(View.GONE);
        setTopLeftDiceVisibility(View.GONE);

        turnIndicatorParentTopLeft.setVisibility(View.GONE);
        turnIndicatorParentTopRight.setVisibility(View.GONE);
        turnIndicatorParentBottomLeft.setVisibility(View.GONE);
        turnIndicatorParentBottomRight.setVisibility(View.GONE);

        View view = null;

        if(rotation == 270){

            switch (seat){

                case 0:
                    setBottomRightDiceVisibility(View.VISIBLE);
                    view = diceBottomRight;
                    showTurnIndicatorBottomRight();
                    break;

                case 1:
                    setBottomLeftDiceVisibility(View.VISIBLE);
                    view = diceBottomLeft;
                    showTurnIndicatorBottomLeft();
                    break;

                case 2:
                    setTopLeftDiceVisibility(View.VISIBLE);
                    view = diceTopLeft;
                    showTurnIndicatorTopLeft();
                    break;

                case 3:
                    setTopRightDiceVisibility(View.VISIBLE);
                    view = diceTopRight;
                    showTurnIndicatorTopRight();
                    break;

                default:
                    break;
            }

        } else if(rotation == 180){

            switch (seat){

                case 0:
                    setTopRightDiceVisibility(View.VISIBLE);
                    view = diceTopRight;
                    showTurnIndicatorTopRight();
                    break;

                case 1:
                    setBottomRightDiceVisibility(View.VISIBLE);
                    view = diceBottomRight;
                    showTurnIndicatorBottomRight();
                    break;

                case 2:
                    setBottomLeftDiceVisibility(View.VISIBLE);
                    view = diceBottomLeft;
                    showTurnIndicatorBottomLeft();
                    break;

                case 3:
                    setTopLeftDiceVisibility(View.VISIBLE);
                    view = diceTopLeft;
                    showTurnIndicatorTopLeft();
                    break;

                default:
                    break;
            }

        } else if(rotation == 90){

            switch (seat){

                case 0:
                    setTopLeftDiceVisibility(View.VISIBLE);
                    view = diceTopLeft;
                    showTurnIndicatorTopLeft();
                    break;

                case 1:
                    setTopRightDiceVisibility(View.VISIBLE);
                    view = diceTopRight;
                    showTurnIndicatorTopRight();
                    break;

                case 2:
                    setBottomRightDiceVisibility(View.VISIBLE);
                    view = diceBottomRight;
                    showTurnIndicatorBottomRight();
                    break;

                case 3:
                    setBottomLeftDiceVisibility(View.VISIBLE);
                    view = diceBottomLeft;
                    showTurnIndicatorBottomLeft();
                    break;

                default:
                    break;
            }

        } else {

            switch (seat){

                case 0:
                    setBottomLeftDiceVisibility(View.VISIBLE);
                    view = diceBottomLeft;
                    showTurnIndicatorBottomLeft();
                    break;

                case 1:
                    setTopLeftDiceVisibility(View.VISIBLE);
                    view = diceTopLeft;
                    showTurnIndicatorTopLeft();
                    break;

                case 2:
                    setTopRightDiceVisibility(View.VISIBLE);
                    view = diceTopRight;
                    showTurnIndicatorTopRight();
                    break;

                case 3:
                    setBottomRightDiceVisibility(View.VISIBLE);
                    view = diceBottomRight;
                    showTurnIndicatorBottomRight();
                    break;

                default:
                    break;
            }
        }

        if(view != null){
            view.setVisibility(View.VISIBLE);
            view.setBackgroundResource(getDiceDrawable());
        }
    }

    private void setTopLeftDiceVisibility(int visibility) {

        diceDialogTopLeft.setVisibility(visibility);
        diceTopLeft.setVisibility(visibility);
    }

    private void setTopRightDiceVisibility(int visibility) {

        diceDialogTopRight.setVisibility(visibility);
        diceTopRight.setVisibility(visibility);
    }

    private void setBottomLeftDiceVisibility(int visibility) {

        diceDialogBottomLeft.setVisibility(visibility);
        diceBottomLeft.setVisibility(visibility);
    }

    private void setBottomRightDiceVisibility(int visibility) {

        diceDialogBottomRight.setVisibility(visibility);
        diceBottomRight.setVisibility(visibility);
    }

    /**
     * The arrow shows only for the local player's pending roll: it must be their turn and the
     * local turn counter must be behind getC().
     */
    private void showTurnIndicatorTopLeft() {

        if(isMyTurn() && game.getLocalTurn() < game.getBoardState().getC()){
            turnIndicatorParentTopLeft.setVisibility(View.VISIBLE);
            turnIndicatorTopLeft.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_left));
        }
    }

    private void showTurnIndicatorTopRight() {

        if(isMyTurn() && game.getLocalTurn() < game.getBoardState().getC()){
            turnIndicatorParentTopRight.setVisibility(View.VISIBLE);
            turnIndicatorTopRight.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_right));
        }
    }

    private void showTurnIndicatorBottomLeft() {

        if(isMyTurn() && game.getLocalTurn() < game.getBoardState().getC()){
            turnIndicatorParentBottomLeft.setVisibility(View.VISIBLE);
            turnIndicatorBottomLeft.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_left));
        }
    }

    private void showTurnIndicatorBottomRight() {

        if(isMyTurn() && game.getLocalTurn() < game.getBoardState().getC()){
            turnIndicatorParentBottomRight.setVisibility(View.VISIBLE);
            turnIndicatorBottomRight.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_right));
        }
    }

    /**
     * Uses the same seat-to-corner mapping as highlightDice and hides only that corner's arrow.
     */
    private void hideTurnIndicator(int seat) {

        View view = null;

        if(rotation == 270){

            switch (seat){

                case 0:
                    view = turnIndicatorParentBottomRight;
                    break;

                case 1:
                    view = turnIndicatorParentBottomLeft;
                    break;

                case 2:
                    view = turnIndicatorParentTopLeft;
                    break;

                case 3:
                    view = turnIndicatorParentTopRight;
                    break;

                default:
                    break;
            }

        } else if(rotation == 180){

            switch (seat){

                case 0:
                    view = turnIndicatorParentTopRight;
                    break;

                case 1:
                    view = turnIndicatorParentBottomRight;
                    break;

                case 2:
                    view = turnIndicatorParentBottomLeft;
                    break;

                case 3:
                    view = turnIndicatorParentTopLeft;
                    break;

                default:
                    break;
            }

        } else if(rotation == 90){

            switch (seat){

                case 0:
                    view = turnIndicatorParentTopLeft;
                    break;

                case 1:
                    view = turnIndicatorParentTopRight;
                    break;

                case 2:
                    view = turnIndicatorParentBottomRight;
                    break;

                case 3:
                    view = turnIndicatorParentBottomLeft;
                    break;

                default:
                    break;
            }

        } else {

            switch (seat){

                case 0:
                    view = turnIndicatorParentBottomLeft;
                    break;

                case 1:
                    view = turnIndicatorParentTopLeft;
                    break;

                case 2:
                    view = turnIndicatorParentTopRight;
                    break;

                case 3:
                    view = turnIndicatorParentBottomRight;
                    break;

                default:
                    break;
            }
        }

        if(view != null){
            view.setVisibility(View.GONE);
        }
    }

    private void showProgressTopLeftFor(int seat) {

        hideTurnViews();
    }

    private void hideTurnViews() {}

    /**
     * Stops the timer, logs a completed score event and then tells the listener that the game is
     * over.
     */
    private void finishAndPostScore() {

        stopGameTimer();
        postScore(true);

        if(listener != null){
            listener.onGameOver();
        }
    }

    /**
     * Logs a post_score analytics event through the activity, with the session score, level 1, and
     * character "C" for completed or "L" otherwise. It needs a session and a MainActivity host.
     */
    public void postScore(boolean completed) {

        Bundle bundle = new Bundle();
        bundle.putInt("score", game.getScore());
        bundle.putInt("level", getLevel());
        bundle.putString("character", completed ? "C" : "L");
        ((MainActivity) getActivity()).logEvent("post_score", bundle);
    }

    private int getLevel() {

        return 1;
    }

    /**
     * Turns time left into the elapsed percent of the turn, using 30000 ms when the duration is
     * not positive. Example: 12000 ms left of 30000 gives 12000*100/30000 = 40, so progress is 60.
     */
    private void updateTimerDisplay() {

        if(game != null){

            long timeLeft;

            if(game.getTimeLeft() < 1L){
                timeLeft = 0L;
            } else {
                timeLeft = game.getTimeLeft();
            }

            showMessage(String.valueOf(timeLeft), true);
            updateTurnProgress(100 - (int) (timeLeft * 100L / (game.getTurnDuration() > 0L ? game.getTurnDuration() : 30000L)));
        }
    }

    /**
     * Moves the progress pie to the corner of the seat whose turn it is, and plays the tick sound
     * for the local player at exactly 80, 87 and 94 percent.
     */
    private void updateTurnProgress(int progress) {

        int seat = game.getSeatIndex(game.getBoardState().getU());

        if(isMyTurn() && !isPaused){

            if(progress == 80){
                SoundManager.getInstance().playTimerTick(getContext());

            } else if(progress == 87){
                SoundManager.getInstance().playTimerTick(getContext());

            } else if(progress == 94){
                SoundManager.getInstance().playTimerTick(getContext());
            }
        }

        if(rotation == 270){

            switch (seat){

                case 0:
                    showProgressBottomRight(progress);
                    break;

                case 1:
                    showProgressBottomLeft(progress);
                    break;

                case 2:
                    showProgressTopLeft(progress);
                    break;

                case 3:
                    showProgressTopRight(progress);
                    break;

                default:
                    break;
            }

        } else if(rotation == 180){

            switch (seat){

                case 0:
                    showProgressTopRight(progress);
                    break;

                case 1:
                    showProgressBottomRight(progress);
                    break;

                case 2:
                    showProgressBottomLeft(progress);
                    break;

                case 3:
                    showProgressTopLeft(progress);
                    break;

                default:
                    break;
            }

        } else if(rotation == 90){

            switch (seat){

                case 0:
                    showProgressTopLeft(progress);
                    break;

                case 1:
                    showProgressTopRight(progress);
                    break;

                case 2:
                    showProgressBottomRight(progress);
                    break;

                case 3:
                    showProgressBottomLeft(progress);
                    break;

                default:
                    break;
            }

        } else {

            switch (seat){

                case 0:
                    showProgressBottomLeft(progress);
                    break;

                case 1:
                    showProgressTopLeft(progress);
                    break;

                case 2:
                    showProgressTopRight(progress);
                    break;

                case 3:
                    showProgressBottomRight(progress);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Each showProgress helper makes its own pie the only visible one.
     */
    private void showProgressTopLeft(int progress) {

        progressTopLeft.setProgress(progress);
        progressTopLeft.setVisibility(View.VISIBLE);
        progressTopRight.setVisibility(View.GONE);
        progressBottomRight.setVisibility(View.GONE);
        progressBottomLeft.setVisibility(View.GONE);
    }

    private void showProgressTopRight(int progress) {

        progressTopRight.setProgress(progress);
        progressTopRight.setVisibility(View.VISIBLE);
        progressBottomLeft.setVisibility(View.GONE);
        progressBottomRight.setVisibility(View.GONE);
        progressTopLeft.setVisibility(View.GONE);
    }

    private void showProgressBottomLeft(int progress) {

        progressBottomLeft.setProgress(progress);
        progressBottomLeft.setVisibility(View.VISIBLE);
        progressTopRight.setVisibility(View.GONE);
        progressBottomRight.setVisibility(View.GONE);
        progressTopLeft.setVisibility(View.GONE);
    }

    private void showProgressBottomRight(int progress) {

        progressBottomRight.setProgress(progress);
        progressBottomRight.setVisibility(View.VISIBLE);
        progressTopRight.setVisibility(View.GONE);
        progressBottomLeft.setVisibility(View.GONE);
        progressTopLeft.setVisibility(View.GONE);
    }

    /**
     * Uses the same seat-to-corner mapping as the other helpers; rank chooses the trophy drawable.
     */
    private void showTrophy(int seat, int rank) {

        if(rotation == 270){

            switch (seat){

                case 0:
                    showTrophyBottomRight(rank);
                    break;

                case 1:
                    showTrophyBottomLeft(rank);
                    break;

                case 2:
                    showTrophyTopLeft(rank);
                    break;

                case 3:
                    showTrophyTopRight(rank);
                    break;

                default:
                    break;
            }

        } else if(rotation == 180){

            switch (seat){

                case 0:
                    showTrophyTopRight(rank);
                    break;

                case 1:
                    showTrophyBottomRight(rank);
                    break;

                case 2:
                    showTrophyBottomLeft(rank);
                    break;

                case 3:
                    showTrophyTopLeft(rank);
                    break;

                default:
                    break;
            }

        } else if(rotation == 90){

            switch (seat){

                case 0:
                    showTrophyTopLeft(rank);
                    break;

                case 1:
                    showTrophyTopRight(rank);
                    break;

                case 2:
                    showTrophyBottomRight(rank);
                    break;

                case 3:
                    showTrophyBottomLeft(rank);
                    break;

                default:
                    break;
            }

        } else {

            switch (seat){

                case 0:
                    showTrophyBottomLeft(rank);
                    break;

                case 1:
                    showTrophyTopLeft(rank);
                    break;

                case 2:
                    showTrophyTopRight(rank);
                    break;

                case 3:
                    showTrophyBottomRight(rank);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A trophy replaces that corner's dice panel and turn arrow.
     */
    private void showTrophyBottomLeft(int rank) {

        trophyBottomLeft.setVisibility(View.VISIBLE);
        setBottomLeftDiceVisibility(View.GONE);
        turnIndicatorParentBottomLeft.setVisibility(View.GONE);
        trophyBottomLeft.setBackground(MediaUtils.getTrophyDrawable(getContext(), rank));
    }

    private void showTrophyTopLeft(int rank) {

        trophyTopLeft.setVisibility(View.VISIBLE);
        setTopLeftDiceVisibility(View.GONE);
        turnIndicatorParentTopLeft.setVisibility(View.GONE);
        trophyTopLeft.setBackground(MediaUtils.getTrophyDrawable(getContext(), rank));
    }

    private void showTrophyTopRight(int rank) {

        trophyTopRight.setVisibility(View.VISIBLE);
        setTopRightDiceVisibility(View.GONE);
        turnIndicatorParentTopRight.setVisibility(View.GONE);
        trophyTopRight.setBackground(MediaUtils.getTrophyDrawable(getContext(), rank));
    }

    private void showTrophyBottomRight(int rank) {

        trophyBottomRight.setVisibility(View.VISIBLE);
        setBottomRightDiceVisibility(View.GONE);
        turnIndicatorParentBottomRight.setVisibility(View.GONE);
        trophyBottomRight.setBackground(MediaUtils.getTrophyDrawable(getContext(), rank));
    }

    /**
     * Builds the pre-game seat display for private rooms. The local player is always bottom-left
     * with their own color, and the other three corners use the color two steps ahead. With a room
     * state, slots 1, 2 and 3 from mapRoomPlayers fill top-left, top-right and bottom-right, and
     * empty slots show "waiting"; without one, all three show "waiting". Dice, pies, arrows and
     * chat icons stay hidden until the game starts.
     */
    private void setupPlayersFromRoom() {

        if(getContext() == null){
            return;
        }

        parentBottomLeft.setVisibility(View.VISIBLE);
        setPlayerBackgrounds(playerColor, playerDpBottomLeft, diceDialogBottomLeft, 1);

        UserProfile userProfile = AppPreferences.getInstance().getUserProfile();
        // The local avatar and name come from the stored user profile, which must exist here.
        MediaUtils.loadProfileImage(getContext(), playerDpBottomLeft, userProfile.getA());
        playerNameBottomLeft.setText(userProfile.getN());
        playerNameBottomLeft.setVisibility(View.GONE);

        if(bubbleViews == null){
            bubbleViews = new ArrayList<>();
        }

        // The avatar is added only once, even though every room update calls this method again.
        if(!bubbleViews.contains(playerDpBottomLeft)){
            bubbleViews.add(playerDpBottomLeft);
        }

        if(roomState != null){

            parentTopRight.setVisibility(View.VISIBLE);
            setPlayerBackgrounds(nextColor(nextColor(playerColor)), playerDpTopRight, diceDialogTopRight, 2);
            parentTopLeft.setVisibility(View.VISIBLE);
            setPlayerBackgrounds(nextColor(nextColor(playerColor)), playerDpTopLeft, diceDialogTopLeft, 1);
            parentBottomRight.setVisibility(View.VISIBLE);
            setPlayerBackgrounds(nextColor(nextColor(playerColor)), playerDpBottomRight, diceDialogBottomRight, 2);

            Map<Integer, String[]> players = mapRoomPlayers(roomState);

            if(players.containsKey(1)){

                String[] data = players.get(1);
                playerNameTopLeft.setText(data[1]);
                MediaUtils.loadProfileImage(getContext(), playerDpTopLeft, data[0]);
                leftTextTopLeft.setVisibility(View.GONE);

            } else {

                playerNameTopLeft.setText("");
                playerDpTopLeft.setImageBitmap(null);
                showLeftTextTopLeft(2);
            }

            if(players.containsKey(2)){

                String[] data = players.get(2);
                playerNameTopRight.setText(data[1]);
                MediaUtils.loadProfileImage(getContext(), playerDpTopRight, data[0]);
                leftTextTopRight.setVisibility(View.GONE);

            } else {

                playerNameTopRight.setText("");
                showLeftTextTopRight(2);
                playerDpTopRight.setImageBitmap(null);
            }

            if(players.containsKey(3)){

                String[] data = players.get(3);
                playerNameBottomRight.setText(data[1]);
                MediaUtils.loadProfileImage(getContext(), playerDpBottomRight, data[0]);
                leftTextBottomRight.setVisibility(View.GONE);

            } else {

                playerNameBottomRight.setText("");
                playerDpBottomRight.setImageBitmap(null);
                showLeftTextBottomRight(2);
            }

        } else {

            parentTopRight.setVisibility(View.VISIBLE);
            setPlayerBackgrounds(nextColor(nextColor(playerColor)), playerDpTopRight, diceDialogTopRight, 2);
            playerNameTopRight.setText("");
            playerDpTopRight.setImageBitmap(null);
            showLeftTextTopRight(2);

            parentTopLeft.setVisibility(View.VISIBLE);
            setPlayerBackgrounds(nextColor(nextColor(playerColor)), playerDpTopLeft, diceDialogTopLeft, 1);
            playerNameTopLeft.setText("");
            playerDpTopLeft.setImageBitmap(null);
            showLeftTextTopLeft(2);

            parentBottomRight.setVisibility(View.VISIBLE);
            setPlayerBackgrounds(nextColor(nextColor(playerColor)), playerDpBottomRight, diceDialogBottomRight, 2);
            playerNameBottomRight.setText("");
            playerDpBottomRight.setImageBitmap(null);
            showLeftTextBottomRight(2);
        }

        progressBottomLeft.setVisibility(View.GONE);
        progressTopRight.setVisibility(View.GONE);
        progressBottomRight.setVisibility(View.GONE);
        progressTopLeft.setVisibility(View.GONE);

        setBottomRightDiceVisibility(View.GONE);
        setBottomLeftDiceVisibility(View.GONE);
        setTopRightDiceVisibility(View.GONE);
        setTopLeftDiceVisibility(View.GONE);

        turnIndicatorParentTopLeft.setVisibility(View.GONE);
        turnIndicatorParentTopRight.setVisibility(View.GONE);
        turnIndicatorParentBottomLeft.setVisibility(View.GONE);
        turnIndicatorParentBottomRight.setVisibility(View.GONE);

        chatMenuIcon.setVisibility(View.GONE);
        privateChatMenuIcon.setVisibility(View.GONE);
    }

    // maps the other room members to display slots (1 top left, 2 top right, 3 bottom right)
    private Map<Integer, String[]> mapRoomPlayers(ChallengeRoom room) {

        // Keys are display slots, and an entry under key 0 is never read by setupPlayersFromRoom.
        // Seats are scanned p1 to p4: slot starts at 1 if p1 is set and at 0 otherwise, and grows
        // by one per later seat. With at most two filled seats, another player goes to slot 2
        // unless slot is 0. Example: p1 is the local user and p2 another player, so slot becomes 1
        // and p2 goes to key 2.
        Map<Integer, String[]> players = new HashMap<>();
        int filledSeats = countFilledSeats(room);
        // The local uid decides which seat is treated as the viewer.
        String myId = ((MainActivity) getActivity()).getUid();

        if(filledSeats <= 2){

            int slot;

            if(room.getP1() != null){

                if(room.getP1().equals(myId)){
                    slot = 1;

                } else {
                    players.put(0, new String[]{room.getP1a(), room.getP1n()});
                    slot = 1;
                }

            } else {
                slot = 0;
            }

            if(room.getP2() != null){

                if(room.getP2().equals(myId)){
                    players.put(slot, new String[]{room.getP1a(), room.getP1n()});
                    slot++;

                } else {
                    players.put(filledSeats > 2 ? slot : slot == 0 ? slot : 2, new String[]{room.getP2a(), room.getP2n()});
                    slot++;
                }
            }

            if(room.getP3() != null){

                if(room.getP3().equals(myId)){
                    players.put(slot, new String[]{room.getP1a(), room.getP1n()});
                    slot++;

                } else {
                    players.put(filledSeats > 2 ? slot : slot == 0 ? slot : 2, new String[]{room.getP3a(), room.getP3n()});
                    slot++;
                }
            }

            if(room.getP4() != null){

                if(!room.getP4().equals(myId)){
                    players.put(filledSeats <= 2 && slot != 0 ? 2 : slot, new String[]{room.getP4a(), room.getP4n()});

                } else {
                    players.put(slot, new String[]{room.getP1a(), room.getP1n()});
                }
            }

        } else {

            // With three or four filled seats, players take consecutive slots in seat order.
            int slot;

            if(room.getP1() != null){

                if(room.getP1().equals(myId)){
                    slot = 1;

                } else {
                    players.put(0, new String[]{room.getP1a(), room.getP1n()});
                    slot = 1;
                }

            } else {
                slot = 0;
            }

            if(room.getP2() != null){

                if(room.getP2().equals(myId)){
                    players.put(slot, new String[]{room.getP1a(), room.getP1n()});
                    slot++;

                } else {
                    players.put(slot, new String[]{room.getP2a(), room.getP2n()});
                    slot++;
                }
            }

            if(room.getP3() != null){

                if(room.getP3().equals(myId)){
                    players.put(slot, new String[]{room.getP1a(), room.getP1n()});
                    slot++;

                } else {
                    players.put(slot, new String[]{room.getP3a(), room.getP3n()});
                    slot++;
                }
            }

            if(room.getP4() != null){

                if(!room.getP4().equals(myId)){
                    players.put(slot, new String[]{room.getP4a(), room.getP4n()});

                } else {
                    players.put(slot, new String[]{room.getP1a(), room.getP1n()});
                }
            }
        }

        return players;
    }

    /**
     * Shows "left" on the seat's corner using the same seat-to-corner mapping as the other
     * helpers; negative seats are ignored.
     */
    private void showLeftLabel(int seat) {

        if(seat <= -1){
            return;
        }

        if(rotation == 270){

            switch (seat){

                case 0:
                    showLeftTextBottomRight(1);
                    break;

                case 1:
                    showLeftTextBottomLeft(1);
                    break;

                case 2:
                    showLeftTextTopLeft(1);
                    break;

                case 3:
                    showLeftTextTopRight(1);
                    break;

                default:
                    break;
            }

        } else if(rotation == 180){

            switch (seat){

                case 0:
                    showLeftTextTopRight(1);
                    break;

                case 1:
                    showLeftTextBottomRight(1);
                    break;

                case 2:
                    showLeftTextBottomLeft(1);
                    break;

                case 3:
                    showLeftTextTopLeft(1);
                    break;

                default:
                    break;
            }

        } else if(rotation == 90){

            switch (seat){

                case 0:
                    showLeftTextTopLeft(1);
                    break;

                case 1:
                    showLeftTextTopRight(1);
                    break;

                case 2:
                    showLeftTextBottomRight(1);
                    break;

                case 3:
                    showLeftTextBottomLeft(1);
                    break;

                default:
                    break;
            }

        } else {

            switch (seat){

                case 0:
                    showLeftTextBottomLeft(1);
                    break;

                case 1:
                    showLeftTextTopLeft(1);
                    break;

                case 2:
                    showLeftTextTopRight(1);
                    break;

                case 3:
                    showLeftTextBottomRight(1);
                    break;

                default:
                    break;
            }
        }
    }

    private void showLeftTextBottomLeft(int state) {

        leftTextBottomLeft.setVisibility(View.VISIBLE);
        setLeftText(leftTextBottomLeft, state);
    }

    private void showLeftTextTopLeft(int state) {

        leftTextTopLeft.setVisibility(View.VISIBLE);
        setLeftText(leftTextTopLeft, state);
    }

    private void showLeftTextTopRight(int state) {

        leftTextTopRight.setVisibility(View.VISIBLE);
        setLeftText(leftTextTopRight, state);
    }

    private void showLeftTextBottomRight(int state) {

        leftTextBottomRight.setVisibility(View.VISIBLE);
        setLeftText(leftTextBottomRight, state);
    }

    // 1 shows "left", anything else shows "waiting"
    private void setLeftText(TextView view, int state) {

        if(state == 1){
            view.setText(R.string.left);

        } else {
            view.setText(R.string.waiting);
        }
    }

    /**
     * cancel stops future ticks, and nulling the field makes startGameTimer create a new Timer.
     */
    private void stopGameTimer() {

        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
        }
    }

    /**
     * Rolls in the session, then starts the local dice animation when there is no listener, or
     * otherwise reports the value to the listener. Either happens only if it is still the local
     * player's turn after the roll.
     */
    private void performAutoRoll() {

        game.rollDice(getActivity());

        if(isMyTurn()){

            if(listener == null){
                prepareDiceRoll();

            } else {
                listener.onDiceRolled(game.getDiceValue());
            }
        }
    }

    /**
     * Starts the visible roll: it hides the local arrow, runs the dice animation and plays the
     * roll sound unless paused. It is reached from performAutoRoll without a listener and from
     * onRoomUpdate when the turn counters match.
     */
    private void prepareDiceRoll() {

        hideTurnIndicator(game.getMySeat());

        hideTurnViews();

        animateDiceRoll();

        if(!isPaused){
            SoundManager.getInstance().playDiceRoll(getContext());
        }
    }

    /**
     * Completes a roll by clearing the roll flags and marking the dice rolled. When
     * triggerInitialized is false, it vibrates on a local six and lets processTurn choose a move,
     * with shouldVibrate deciding whether processTurn waits 1000 ms. Callers: the dice runnable
     * passes (false, true), advanceWithoutMove (false, false), and onGameUpdate (true, true),
     * which skips move processing.
     */
    private void advanceTurn(boolean triggerInitialized, boolean shouldVibrate) {

        pauseSkipped = false;
        isDiceAnimating = false;

        game.setDiceRolled(true);

        if(!triggerInitialized){

            if(game.getBoardState() != null && game.getMyId().equals(game.getBoardState().getU())) {

                if (game.getDiceValue() == 6){

                    vibrateDevice();
                }
            }

            processTurn(shouldVibrate);
        }

    }

    /**
     * Decides what follows a local roll. If the session says the turn should pass, or no movable
     * move exists, the turn is marked passed and autoPass runs. One movable move is played by
     * autoMove, while several get rings on their start cells and wait for a tap through
     * awaitingMove. With withDelay, the automatic actions run 1000 ms later on moveHandler.
     */
    private void processTurn(final boolean withDelay) {

        if(game.hasRolled() && isMyTurn()){

            if(!game.shouldPassTurn()){

                PlayerSession.TokenState[] refs = game.getCurrentTokens();
                Log.d("###","currentPlayer token refs : "  + new Gson().toJson(refs));

                List<Move> moves = filterMovable(game.getMoves(refs, getActivity() != null ? ((MainActivity) getActivity()).getUid() : null, listener.getRoomId(), listener.getGameMode(), listener.getRoomType()));

                final int size = moves.size();

                if(size > 0){

                    // Having any move resets the no-move count.
                    game.setNoMoveCount(0);

                    if(size == 1){

                        if(withDelay){

                            moveHandler = new Handler();
                            moveHandler.postDelayed(autoMoveRunnable, 1000);

                        } else {
                            autoMove();
                        }

                    } else {

                        for(Move move : moves){

                            // Rings use the move's startCol as a cell id, and the token found
                            // through startRow is flagged with setFinished(true).
                            showActiveTokenRing(move.startCol);
                            game.getToken(move.startRow).setFinished(true);
                        }

                        awaitingMove = true;
                    }

                } else {

                    awaitingMove = false;

                    // The no-move count only grows when finished tokens plus score total exactly
                    // 4.
                    if(isAllPiecesInBaseOrHome()){
                        game.setNoMoveCount(game.getNoMoveCount() + 1);
                    }

                    game.setTurnPassed(true);

                    if(withDelay){

                        moveHandler = new Handler();
                        moveHandler.postDelayed(autoPassRunnable, 1000);

                    } else {

                        autoPass();

                    }
                }

            } else {

                awaitingMove = false;
                game.setTurnPassed(true);

                if(withDelay){

                    moveHandler = new Handler();
                    moveHandler.postDelayed(autoPassRunnable, 1000);

                } else {

                    autoPass();
                }
            }
        }

        // The dice is marked rolled whether or not it was the local turn.
        game.setDiceRolled(true);
    }

    /**
     * Gets the moves again when it runs, since it may run 1000 ms after processTurn, and applies
     * the first movable one. With none left, it only clears the rings and awaitingMove.
     */
    private void autoMove() {

        if(getContext() == null){
            return;
        }

        if(isMyTurn()) {

            PlayerSession.TokenState[] refs = game.getCurrentTokens();
            List<Move> moves = filterMovable(game.getMoves(refs, getActivity() != null ? ((MainActivity) getActivity()).getUid() : null, listener.getRoomId(), listener.getGameMode(), listener.getRoomType()));

            awaitingMove = false;

            clearAllTokenAnimations();

            if(!moves.isEmpty()){

                game.applyMove(moves.get(0));

                if(moves.get(0).priority == Move.Priority.KILL){

                    if(AppPreferences.getInstance().getPlayerProfile() != null){
                    }

                } else if(moves.get(0).priority == Move.Priority.HOME && AppPreferences.getInstance().getPlayerProfile() != null){
                }

                scheduleNextTurn();
            }
        }
    }

    /**
     * Finishes the local turn with the current getU() value; it runs directly or 1000 ms after
     * processTurn.
     */
    private void autoPass() {

        if(getContext() == null || game == null){
            return;
        }

        if(isMyTurn()){
            finishTurn(game.getBoardState().getU());
        }
    }

    /**
     * True when finished tokens plus score add up to exactly 4.
     */
    private boolean isAllPiecesInBaseOrHome() {

        return game.getFinishedTokenCount() + game.getScore() == 4;
    }

    /**
     * Fills cellGrid with 92 fixed cell ids as {row, column} pairs on a 15 by 15 grid, row 0 at
     * the top, for the unrotated board; rotateGridForSeat turns them afterwards. Ids 77 to 92 form
     * four groups of four squares, and getCellPixelPosition shifts those by half a cell.
     */
    private void initCellGrid() {

        // Any earlier grid is discarded, so a grid rotated in an earlier game is not rotated
        // again.
        if(cellGrid != null){

            if(!cellGrid.isEmpty()){
                cellGrid.clear();
            }

            cellGrid = null;
        }

        cellGrid = new HashMap<>();

        cellGrid.put(1, new int[]{ 13, 6 });
        cellGrid.put(2, new int[]{ 12, 6 });
        cellGrid.put(3, new int[]{ 11, 6 });
        cellGrid.put(4, new int[]{ 10, 6 });
        cellGrid.put(5, new int[]{ 9, 6 });
        cellGrid.put(6, new int[]{ 8, 5 });
        cellGrid.put(7, new int[]{ 8, 4 });
        cellGrid.put(8, new int[]{ 8, 3 });
        cellGrid.put(9, new int[]{ 8, 2 });
        cellGrid.put(10, new int[]{ 8, 1 });
        cellGrid.put(11, new int[]{ 8, 0 });
        cellGrid.put(12, new int[]{ 7, 0 });
        cellGrid.put(13, new int[]{ 6, 0 });
        cellGrid.put(14, new int[]{ 6, 1 });
        cellGrid.put(15, new int[]{ 6, 2 });
        cellGrid.put(16, new int[]{ 6, 3 });
        cellGrid.put(17, new int[]{ 6, 4 });
        cellGrid.put(18, new int[]{ 6, 5 });
        cellGrid.put(19, new int[]{ 5, 6 });
        cellGrid.put(20, new int[]{ 4, 6 });
        cellGrid.put(21, new int[]{ 3, 6 });
        cellGrid.put(22, new int[]{ 2, 6 });
        cellGrid.put(23, new int[]{ 1, 6 });
        cellGrid.put(24, new int[]{ 0, 6 });
        cellGrid.put(25, new int[]{ 0, 7 });
        cellGrid.put(26, new int[]{ 0, 8 });
        cellGrid.put(27, new int[]{ 1, 8 });
        cellGrid.put(28, new int[]{ 2, 8 });
        cellGrid.put(29, new int[]{ 3, 8 });
        cellGrid.put(30, new int[]{ 4, 8 });
        cellGrid.put(31, new int[]{ 5, 8 });
        cellGrid.put(32, new int[]{ 6, 9 });
        cellGrid.put(33, new int[]{ 6, 10 });
        cellGrid.put(34, new int[]{ 6, 11 });
        cellGrid.put(35, new int[]{ 6, 12 });
        cellGrid.put(36, new int[]{ 6, 13 });
        cellGrid.put(37, new int[]{ 6, 14 });
        cellGrid.put(38, new int[]{ 7, 14 });
        cellGrid.put(39, new int[]{ 8, 14 });
        cellGrid.put(40, new int[]{ 8, 13 });
        cellGrid.put(41, new int[]{ 8, 12 });
        cellGrid.put(42, new int[]{ 8, 11 });
        cellGrid.put(43, new int[]{ 8, 10 });
        cellGrid.put(44, new int[]{ 8, 9 });
        cellGrid.put(45, new int[]{ 9, 8 });
        cellGrid.put(46, new int[]{ 10, 8 });
        cellGrid.put(47, new int[]{ 11, 8 });
        cellGrid.put(48, new int[]{ 12, 8 });
        cellGrid.put(49, new int[]{ 13, 8 });
        cellGrid.put(50, new int[]{ 14, 8 });
        cellGrid.put(51, new int[]{ 14, 7 });
        cellGrid.put(52, new int[]{ 13, 7 });
        cellGrid.put(53, new int[]{ 12, 7 });
        cellGrid.put(54, new int[]{ 11, 7 });
        cellGrid.put(55, new int[]{ 10, 7 });
        cellGrid.put(56, new int[]{ 9, 7 });
        cellGrid.put(57, new int[]{ 8, 7 });
        cellGrid.put(58, new int[]{ 14, 6 });

        cellGrid.put(59, new int[]{ 7, 1 });
        cellGrid.put(60, new int[]{ 7, 2 });
        cellGrid.put(61, new int[]{ 7, 3 });
        cellGrid.put(62, new int[]{ 7, 4 });
        cellGrid.put(63, new int[]{ 7, 5 });
        cellGrid.put(64, new int[]{ 7, 6 });

        cellGrid.put(65, new int[]{ 1, 7 });
        cellGrid.put(66, new int[]{ 2, 7 });
        cellGrid.put(67, new int[]{ 3, 7 });
        cellGrid.put(68, new int[]{ 4, 7 });
        cellGrid.put(69, new int[]{ 5, 7 });
        cellGrid.put(70, new int[]{ 6, 7 });

        cellGrid.put(71, new int[]{ 7, 13 });
        cellGrid.put(72, new int[]{ 7, 12 });
        cellGrid.put(73, new int[]{ 7, 11 });
        cellGrid.put(74, new int[]{ 7, 10 });
        cellGrid.put(75, new int[]{ 7, 9 });
        cellGrid.put(76, new int[]{ 7, 8 });

        cellGrid.put(77, new int[]{ 11, 3 });
        cellGrid.put(78, new int[]{ 11, 2 });
        cellGrid.put(79, new int[]{ 12, 2 });
        cellGrid.put(80, new int[]{ 12, 3 });
        cellGrid.put(81, new int[]{ 3, 3 });
        cellGrid.put(82, new int[]{ 3, 2 });
        cellGrid.put(83, new int[]{ 2, 2 });
        cellGrid.put(84, new int[]{ 2, 3 });
        cellGrid.put(85, new int[]{ 3, 11 });
        cellGrid.put(86, new int[]{ 3, 12 });
        cellGrid.put(87, new int[]{ 2, 12 });

        cellGrid.put(88, new int[]{ 2, 11 });
        cellGrid.put(89, new int[]{ 11, 11 });
        cellGrid.put(90, new int[]{ 11, 12 });
        cellGrid.put(91, new int[]{ 12, 12 });
        cellGrid.put(92, new int[]{ 12, 11 });
    }

    /**
     * Rotates the static grid so the local seat's area appears bottom-left. The ids are copied
     * into a 15 by 15 matrix with -1 for empty squares, turned 90 degrees clockwise in place
     * rotationCount times, and written back: seat 1 needs three turns, seat 2 two and seat 3 one.
     * Example with one turn: cell 1 at {13, 6} moves to {6, 1}. It turns whatever grid exists, so
     * calling it twice without initCellGrid rotates twice.
     */
    private void rotateGridForSeat(int seat) {

        if(cellGrid == null || cellGrid.isEmpty()){
            initCellGrid();
        }

        /* Rotate the tokens based on role of client */
        int rotationCount = 0;

        switch (seat){

            case 2:
                rotationCount = 2;

                break;

            case 1:
                rotationCount = 3;
                break;

            case 3:
                rotationCount = 1;
                break;

            default:
                break;
        }

        if(rotationCount > 0){

            int[][] result = new int[15][15];

            int oneD, twoD;

            for (oneD = 0; oneD < 15; oneD++) {
                for (twoD = 0; twoD < 15; twoD++) {

                    int idOfInput = -1;

                    // For each square the whole grid is searched for an id at that position;
                    // squares with no match stay -1 and are skipped when writing back.
                    for (int key : cellGrid.keySet()) {

                        if (cellGrid.get(key)[0] == oneD && cellGrid.get(key)[1] == twoD) {
                            idOfInput = key;
                        }
                    }

                    result[oneD][twoD] = idOfInput;
                }
            }

            int[][] input = result;
            int sizeX = input.length;

            for (int counter = 0; counter < rotationCount; counter++) {

                // Layer-by-layer four-way swap: each step moves left-edge values to the top,
                // bottom values to the left, right values to the bottom and top values to the
                // right, which is one clockwise quarter turn.
                for (int layer = 0; layer < sizeX / 2; layer++) {

                    for (int i = 0; i < sizeX - layer * 2 - 1; i++) {

                        int temp = input[layer][layer + i];

                        input[layer][layer + i] = input[sizeX
                                - layer - i - 1][layer];

                        input[sizeX - layer - i - 1][layer] = input[sizeX
                                - layer - 1][sizeX - layer - i - 1];

                        input[sizeX - layer - 1][sizeX - layer - i - 1] = input[layer
                                + i][sizeX - layer - 1];

                        input[layer + i][sizeX - layer - 1] = temp;
                    }
                }
            }

            for (oneD = 0; oneD < 15; oneD++) {
                for (twoD = 0; twoD < 15; twoD++) {

                    int value = input[oneD][twoD];

                    if(value > -1){
                        cellGrid.put(value, new int[]{oneD, twoD});
                    }
                }
            }
        }

        // Pixels are measured again from the rotated grid right away.
        computeCellPositions();
    }

    /**
     * Based on cellGrid layout, compute pixel(x and y) positions for each cell
     */

    private void computeCellPositions() {

        // Rebuilds cellPixelPositions from cellGrid and the board's current window location, gives
        // the session the board origin and half padding, refreshes tokens, and continues the turn
        // display when the local counter is behind getC(). If cellGrid is null, the pixel map
        // stays null.
        if(cellPixelPositions != null){

            if(!cellPixelPositions.isEmpty()){
                cellPixelPositions.clear();
            }

            cellPixelPositions = null;
        }

        if(cellGrid != null){

            cellPixelPositions = new HashMap<>();
            int[] location = new int[2];
            // The board's top-left corner in window coordinates is the origin for every cell.
            gameBoard.getLocationInWindow(location);

            int y = location[1];
            int x = location[0];

            if(game != null){
                game.setBoardOrigin(y, x, boardPadding / 2);
            }

            for (Integer cellId : cellGrid.keySet()) {
                cellPixelPositions.put(cellId, getCellPixelPosition(y, x, cellId));
            }
        }

        onEmptyLayout();

        if(game != null){

            game.refreshTokens();

            // This runs on every recompute, so a rotation end or board release while a roll is
            // pending highlights the dice again.
            if(game.getLocalTurn() < game.getBoardState().getC()){
                continueTurn();
            }
        }
    }

    private void onEmptyLayout() {
    }


    /**
     * x comes from the column and y from the row, each offset by the board origin and the left or
     * top padding. Example: cellSize 65, board at (20, 300) and half padding 10, so cell 1 at {13,
     * 6} gives x = 6*65 + 30 = 420 and y = 13*65 + 310 = 1155.
     */
    private int[] getCellPixelPosition(int y, int x, int cellId) {

        int[] result = new int[2];
        int[] logicalPosition = cellGrid.get(cellId);

        result[0] = (logicalPosition[1] * cellSize) + (x + (boardPadding / 2));
        result[1] = (logicalPosition[0] * cellSize) + (y + (boardPadding / 2));

        // base cells are shifted half a cell, depending on board rotation
        switch (cellId){

            // Each base cell gets one of four diagonal half-cell shifts, and the slot for each id
            // cycles with rotation so the shift follows the turned image. Example: cell 77 uses
            // slot 4 at rotation 0 and slot 1 at 90.
            case 77:

                if(rotation == 90){
                    result = offsetPosition(result, 1);

                } else if(rotation == 180){
                    result = offsetPosition(result, 2);

                } else if(rotation == 270){
                    result = offsetPosition(result, 3);

                } else {
                    result = offsetPosition(result, 4);
                }
                break;

            case 78:

                if(rotation == 90){
                    result = offsetPosition(result, 4);

                } else if(rotation == 180){
                    result = offsetPosition(result, 1);

                } else if(rotation == 270){
                    result = offsetPosition(result, 2);

                } else {
                    result = offsetPosition(result, 3);
                }
                break;

            case 79:

                if(rotation == 90){
                    result = offsetPosition(result, 3);

                } else if(rotation == 180){
                    result = offsetPosition(result, 4);

                } else if(rotation == 270){
                    result = offsetPosition(result, 1);

                } else {
                    result = offsetPosition(result, 2);
                }
                break;

            case 80:

                if(rotation == 90){
                    result = offsetPosition(result, 2);

                } else if(rotation == 180){
                    result = offsetPosition(result, 3);

                } else if(rotation == 270){
                    result = offsetPosition(result, 4);

                } else {
                    result = offsetPosition(result, 1);
                }
                break;

            case 81:

                if(rotation == 90){
                    result = offsetPosition(result, 2);

                } else if(rotation == 180){
                    result = offsetPosition(result, 3);

                } else if(rotation == 270){
                    result = offsetPosition(result, 4);

                } else {
                    result = offsetPosition(result, 1);
                }
                break;

            case 82:

                if(rotation == 90){
                    result = offsetPosition(result, 3);

                } else if(rotation == 180){
                    result = offsetPosition(result, 4);

                } else if(rotation == 270){
                    result = offsetPosition(result, 1);

                } else {
                    result = offsetPosition(result, 2);
                }
                break;

            case 83:

                if(rotation == 90){
                    result = offsetPosition(result, 4);

                } else if(rotation == 180){
                    result = offsetPosition(result, 1);

                } else if(rotation == 270){
                    result = offsetPosition(result, 2);

                } else {
                    result = offsetPosition(result, 3);
                }
                break;

            case 84:

                if(rotation == 90){
                    result = offsetPosition(result, 1);

                } else if(rotation == 180){
                    result = offsetPosition(result, 2);

                } else if(rotation == 270){
                    result = offsetPosition(result, 3);

                } else {
                    result = offsetPosition(result, 4);
                }
                break;

            case 85:

                if(rotation == 90){
                    result = offsetPosition(result, 3);

                } else if(rotation == 180){
                    result = offsetPosition(result, 4);

                } else if(rotation == 270){
                    result = offsetPosition(result, 1);

                } else {
                    result = offsetPosition(result, 2);
                }
                break;

            case 86:

                if(rotation == 90){
                    result = offsetPosition(result, 2);

                } else if(rotation == 180){
                    result = offsetPosition(result, 3);

                } else if(rotation == 270){
                    result = offsetPosition(result, 4);

                } else {
                    result = offsetPosition(result, 1);
                }
                break;

            case 87:

                if(rotation == 90){
                    result = offsetPosition(result, 1);

                } else if(rotation == 180){
                    result = offsetPosition(result, 2);

                } else if(rotation == 270){
                    result = offsetPosition(result, 3);

                } else {
                    result = offsetPosition(result, 4);
                }
                break;

            case 88:

                if(rotation == 90){
                    result = offsetPosition(result, 4);

                } else if(rotation == 180){
                    result = offsetPosition(result, 1);

                } else if(rotation == 270){
                    result = offsetPosition(result, 2);

                } else {
                    result = offsetPosition(result, 3);
                }
                break;

            case 89:

                if(rotation == 90){
                    result = offsetPosition(result, 4);

                } else if(rotation == 180){
                    result = offsetPosition(result, 1);

                } else if(rotation == 270){
                    result = offsetPosition(result, 2);

                } else {
                    result = offsetPosition(result, 3);
                }
                break;

            case 90:

                if(rotation == 90){
                    result = offsetPosition(result, 1);

                } else if(rotation == 180){
                    result = offsetPosition(result, 2);

                } else if(rotation == 270){
                    result = offsetPosition(result, 3);

                } else {
                    result = offsetPosition(result, 4);
                }
                break;

            case 91:

                if(rotation == 90){
                    result = offsetPosition(result, 2);

                } else if(rotation == 180){
                    result = offsetPosition(result, 3);

                } else if(rotation == 270){
                    result = offsetPosition(result, 4);

                } else {
                    result = offsetPosition(result, 1);
                }
                break;

            case 92:

                if(rotation == 90){
                    result = offsetPosition(result, 3);

                } else if(rotation == 180){
                    result = offsetPosition(result, 4);

                } else if(rotation == 270){
                    result = offsetPosition(result, 1);

                } else {
                    result = offsetPosition(result, 2);
                }
                break;

            default:
                break;
        }

        return result;
    }

    private int[] offsetPosition(int[] position, int slot) {

        // 1. bottom-right
        // 2. bottom-left
        // 3. top-left
        // 4. top-right

        switch (slot){

            // The array passed in is changed and returned. With cellSize 65 each shift is 32 px,
            // so slot 1 moves (420, 1155) to (452, 1187).
            case 1:
                position[0] += cellSize / 2;
                position[1] += cellSize / 2;
                break;

            case 2:
                position[0] -= cellSize / 2;
                position[1] += cellSize / 2;
                break;

            case 3:
                position[0] -= cellSize / 2;
                position[1] -= cellSize / 2;
                break;

            case 4:
                position[0] += cellSize / 2;
                position[1] -= cellSize / 2;

                break;

            default:
                break;
        }

        return position;
    }

    /**
     * Adds a one-cell frame at the cell's pixel position in animatingArea, plays the shadow
     * animation and, unless paused, the step sound. The id must have an entry in
     * cellPixelPositions.
     */
    private void showTokenShadow(final int cellId) {

        if(getContext() == null || cellPixelPositions == null || cellPixelPositions.isEmpty()){
            return;
        }

        final FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(cellSize, cellSize));

        final ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imageView.setImageResource(R.drawable.token_shadow);
        imageView.setVisibility(View.INVISIBLE);

        frameLayout.addView(imageView);
        animatingArea.addView(frameLayout);

        final int[] pixelPosition;

        pixelPosition = cellPixelPositions.get(cellId);

        frameLayout.setX(pixelPosition[0]);
        frameLayout.setY(pixelPosition[1]);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.token_shadow);
        imageView.startAnimation(animation);
        imageView.setVisibility(View.VISIBLE);

        if(!isPaused){
            SoundManager.getInstance().playTokenStep(getContext());
        }
    }

    /**
     * Stops and hides every overlay in animatingArea and then removes them all. cellId is not
     * read, so any call clears shadows and rings for every cell.
     */
    private void clearAnimatingTokens(final int cellId) {

        if(animatingArea != null){

            for(int i = 0; i < animatingArea.getChildCount(); i++){

                FrameLayout frameLayout = (FrameLayout) animatingArea.getChildAt(i);

                if(frameLayout != null){

                    frameLayout.clearAnimation();
                    ImageView imageView = (ImageView) frameLayout.getChildAt(0);

                    if(imageView != null){

                        imageView.clearAnimation();
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            animatingArea.removeAllViews();
        }
    }

    /**
     * Hands the turn to finishTurn with the current getU() value; it runs only for the local
     * player.
     */
    private void scheduleNextTurn() {

        if(game.getBoardState() != null && isMyTurn()){
            finishTurn(game.getBoardState().getU());
        }
    }

    /**
     * Creates four emitters, one per star drawable, each with a quarter of the particle count (250
     * gives 62), all anchored on the given view. They are kept in fields so stopStarBurst can
     * reach them when the screen stops.
     */
    private void showStarBurst(final View view, int particles) {

        int iterator = particles / 4;

        starEmitter1 = new com.plattysoft.leonids.c(this.getActivity(), iterator, R.drawable.star_1, 2000);
        starEmitter1.b(0.1f, 1f);
        starEmitter1.a(0.1f, 0.55f);
        starEmitter1.c(90, 180);
        starEmitter1.a(100L, new AccelerateInterpolator());
        starEmitter1.a(view, 12);

        starEmitter2 = new com.plattysoft.leonids.c(this.getActivity(), iterator, R.drawable.star_2, 2000);
        starEmitter2.b(0.1f, 1f);
        starEmitter2.a(0.1f, 0.55f);
        starEmitter2.c(90, 180);
        starEmitter2.a(100L, new AccelerateInterpolator());
        starEmitter2.a(view, 12);

        starEmitter3 = new com.plattysoft.leonids.c(this.getActivity(), iterator, R.drawable.star_3, 2000);
        starEmitter3.b(0.1f, 1f);
        starEmitter3.a(0.1f, 0.55f);
        starEmitter3.c(90, 180);
        starEmitter3.a(100L, new AccelerateInterpolator());
        starEmitter3.a(view, 12);

        starEmitter4 = new com.plattysoft.leonids.c(this.getActivity(), iterator, R.drawable.star_4, 2000);
        starEmitter4.b(0.1f, 1f);
        starEmitter4.a(0.1f, 0.55f);
        starEmitter4.c(90, 180);
        starEmitter4.a(100L, new AccelerateInterpolator());
        starEmitter4.a(view, 12);
    }

    /**
     * Calls a() on each emitter created so far; emitters that were never created are skipped.
     */
    private void stopStarBurst() {

        if(starEmitter1 != null){
            starEmitter1.a();
        }

        if(starEmitter2 != null){
            starEmitter2.a();
        }

        if(starEmitter3 != null){
            starEmitter3.a();
        }

        if(starEmitter4 != null){
            starEmitter4.a();
        }
    }

    private View getDiceViewForSeat(int seat) {
        return null;
    }

    /**
     * Finds the corner of the seat whose turn it is, swaps its background to the frame animation
     * and starts it together with an enlarge animation. After 525 ms the roll is finished if
     * isDiceAnimating is still true. Any pending dice or move callbacks are cancelled first, so
     * only one finish runs.
     */
    private void animateDiceRoll() {

        isDiceAnimating = true;
        View view;
        // The one-element array holds the chosen view; it stays null when the seat is outside 0 to
        // 3, and then nothing is animated.
        View[] holders = new View[]{ null };
        int userPlayerId = game.getSeatIndex(game.getBoardState().getU());

        if(userPlayerId > -1){

            if(rotation == 270){

                switch (userPlayerId){

                    case 0:
                        holders[0] = diceBottomRight;
                        break;

                    case 1:
                        holders[0] = diceBottomLeft;
                        break;

                    case 2:
                        holders[0] = diceTopLeft;
                        break;

                    case 3:
                        holders[0] = diceTopRight;
                        break;

                    default:
                        break;
                }

            } else if(rotation == 180){

                switch (userPlayerId){

                    case 0:
                        holders[0] = diceTopRight;
                        break;

                    case 1:
                        holders[0] = diceBottomRight;
                        break;

                    case 2:
                        holders[0] = diceBottomLeft;
                        break;

                    case 3:
                        holders[0] = diceTopLeft;
                        break;

                    default:
                        break;
                }

            } else if(rotation == 90){

                switch (userPlayerId){

                    case 0:
                        holders[0] = diceTopLeft;
                        break;

                    case 1:
                        holders[0] = diceTopRight;
                        break;

                    case 2:
                        holders[0] = diceBottomRight;
                        break;

                    case 3:
                        holders[0] = diceBottomLeft;
                        break;

                    default:
                        break;
                }

            } else {

                switch (userPlayerId){

                    case 0:
                        holders[0] = diceBottomLeft;
                        break;

                    case 1:
                        holders[0] = diceTopLeft;
                        break;

                    case 2:
                        holders[0] = diceTopRight;
                        break;

                    case 3:
                        holders[0] = diceBottomRight;
                        break;

                    default:
                        break;
                }
            }

            if(holders[0] == null){
                return;
            }

            view = holders[0];

            view.setBackgroundResource(R.drawable.dice_animation);
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enlarge_dice_animation));

            AnimationDrawable frameAnimation = (AnimationDrawable) view.getBackground();

            if (frameAnimation != null) {
                frameAnimation.start();
            }

            cancelPendingCallbacks();

            diceHandler = new Handler();
            diceRunnable = new Runnable() {

                @Override
                public void run() {

                    if(getContext() == null){
                        return;
                    }

                    if(isDiceAnimating){
                        finishDiceRoll(false, true);
                    }
                }
            };

            diceHandler.postDelayed(diceRunnable, 525);
        }
    }

    /**
     * Stops the dice frame animation on the turn owner's corner, shows the face for the session's
     * dice value and calls advanceTurn. If the seat has no corner, the roll is left unfinished.
     */
    private void finishDiceRoll(boolean didTriggerInitFunction, boolean shouldVibrate) {

        View view;
        View[] holders = new View[]{ null };

        if(game != null){

            int userPlayerId = game.getSeatIndex(game.getBoardState().getU());

            if(userPlayerId > -1){

                if(rotation == 270){

                    switch (userPlayerId){

                        case 0:
                            holders[0] = diceBottomRight;
                            break;

                        case 1:
                            holders[0] = diceBottomLeft;
                            break;

                        case 2:
                            holders[0] = diceTopLeft;
                            break;

                        case 3:
                            holders[0] = diceTopRight;
                            break;

                        default:
                            break;
                    }

                } else if(rotation == 180){

                    switch (userPlayerId){

                        case 0:
                            holders[0] = diceTopRight;
                            break;

                        case 1:
                            holders[0] = diceBottomRight;
                            break;

                        case 2:
                            holders[0] = diceBottomLeft;
                            break;

                        case 3:
                            holders[0] = diceTopLeft;
                            break;

                        default:
                            break;
                    }

                } else if(rotation == 90){

                    switch (userPlayerId){

                        case 0:
                            holders[0] = diceTopLeft;
                            break;

                        case 1:
                            holders[0] = diceTopRight;
                            break;

                        case 2:
                            holders[0] = diceBottomRight;
                            break;

                        case 3:
                            holders[0] = diceBottomLeft;
                            break;

                        default:
                            break;
                    }

                } else {

                    switch (userPlayerId){

                        case 0:
                            holders[0] = diceBottomLeft;
                            break;

                        case 1:
                            holders[0] = diceTopLeft;
                            break;

                        case 2:
                            holders[0] = diceTopRight;
                            break;

                        case 3:
                            holders[0] = diceBottomRight;
                            break;

                        default:
                            break;
                    }
                }

                if(holders[0] == null){
                    return;
                }

                view = holders[0];

                // The background is reset to the animation drawable only to obtain an
                // AnimationDrawable that can be stopped; the final face is set right after.
                view.setBackgroundResource(R.drawable.dice_animation);

                if(view.getBackground() != null && view.getBackground() instanceof AnimationDrawable){

                    AnimationDrawable frameAnimation = (AnimationDrawable) view.getBackground();

                    if (frameAnimation != null) {
                        frameAnimation.stop();
                    }
                }


                view.setBackgroundResource(getDiceDrawable());

                advanceTurn(didTriggerInitFunction, shouldVibrate);

                boardView.invalidate();
            }
        }

    }

    /**
     * Removes the pending dice finish and every queued auto-move or auto-pass runnable, then drops
     * both handlers.
     */
    private void cancelPendingCallbacks() {

        if(diceHandler != null){
            diceHandler.removeCallbacks(diceRunnable);
            diceHandler = null;
            diceRunnable = null;
        }

        if(moveHandler != null){
            moveHandler.removeCallbacksAndMessages(null);
            moveHandler = null;
        }
    }

    /**
     * Values 2 to 6 map to their own faces; 1 and any other value, including 0 before a roll, show
     * face 1.
     */
    private int getDiceDrawable() {

        int dice;

        switch (game.getDiceValue()){

            case 2:
                dice = R.drawable.dice_2;
                break;

            case 3:
                dice = R.drawable.dice_3;
                break;

            case 4:
                dice = R.drawable.dice_4;
                break;

            case 5:
                dice = R.drawable.dice_5;
                break;

            case 6:
                dice = R.drawable.dice_6;
                break;

            default:
                dice = R.drawable.dice_1;
                break;
        }

        return dice;
    }

    /**
     * The ring frame is two cells wide and shifted back by half a cell so it is centred on the
     * cell. Example: cellSize 65 gives a 130 px frame placed 32 px up and left of the cell's
     * corner.
     */
    private void showActiveTokenRing(final int cellId) {

        if(getContext() == null || cellPixelPositions == null || cellPixelPositions.isEmpty()){
            return;
        }

        final FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(cellSize + cellSize, cellSize + cellSize));

        final ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imageView.setImageResource(R.drawable.active_token_ring);
        imageView.setVisibility(View.INVISIBLE);

        frameLayout.addView(imageView);
        animatingArea.addView(frameLayout);

        final int[] pixelPosition;

        pixelPosition = cellPixelPositions.get(cellId);

        frameLayout.setX(pixelPosition[0] - (cellSize / 2));
        frameLayout.setY(pixelPosition[1] - (cellSize / 2));

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.move_available);
        imageView.startAnimation(animation);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns early while no grid exists; otherwise calls clearAnimatingTokens once per cell id,
     * and the first call already removes every overlay.
     */
    private void clearAllTokenAnimations() {

        if(cellGrid == null || cellGrid.isEmpty()){
            return;
        }

        for(Integer cellId : cellGrid.keySet()){
            clearAnimatingTokens(cellId);
        }
    }

    public void showMessage(final String info, boolean congoShown) {}

    /**
     * Entry point for each board update. The first one builds the session via startGame, lays out
     * or shows the board and replays parked room and result data. Later ones finish a pending dice
     * roll when the counters match, reset the turn when getU() changes, and apply the new board.
     * Then the turn is continued or advanced, or a skip event is logged, depending on how getC()
     * compares with the local counter, and the countdown is reset from timerData.
     */
    public void onGameUpdate(BoardState boardState, String timerData, String myId, int playerCount, boolean animate) {

        if(getContext() == null){
            return;
        }

        if(game == null){

            isFirstLoad = true;

            // first event
            dismissRoomDialog();
            dismissInviteeDialog();

            startGame(boardState, myId, playerCount);

            if(!isPrivateRoom){

                waitingForBoard = true;
                scheduleBoardLayout(animate);

            } else {
                showBoard(animate);
            }

            // The replay happens after startGame, so the session exists to receive the data.
            if(pendingRoom != null){
                applyRoomChange(pendingRoom);
            }

            if(pendingResult != null){
                applyGameResult(pendingResult);
            }

        } else {

            isFirstLoad = false;

            dismissRoomDialog();
            dismissInviteeDialog();

            // When the counters already match, the dice is stopped at the new value now instead of
            // waiting for the 525 ms runnable; passing true skips move processing.
            if(boardState != null && game.getLocalTurn() == game.getBoardState().getC()){

                cancelPendingCallbacks();
                finishDiceRoll(true, true);
            }

            // A change in the getU() value clears the rings and awaitingMove and resets the
            // session's turn before the new board is applied.
            if(game.getBoardState() != null && boardState != null && !boardState.getU().equals(game.getBoardState().getU())){

                clearAllTokenAnimations();
                awaitingMove = false;
                game.resetTurn();
            }

            game.updateBoard(boardState,false);
        }

        // An empty getU() value skips all three turn branches.
        if(game.getBoardState() != null && !game.getBoardState().getU().isEmpty()){

            if(game.getBoardState().getC() > game.getLocalTurn()){
                continueTurn();

            } else if(game.getBoardState().getC() == game.getLocalTurn()){
                advanceWithoutMove();

            } else {
                sendTurnSkipEvent(game.getLocalTurn(), game.getBoardState().getC());
            }
        }

        game.updateTokens();
        boardView.invalidate();
        // Only the first comma-separated field is used, as both the duration and the time left; a
        // non-numeric field makes Long.valueOf throw.
        String[] timings = timerData.split(",");

        game.setTurnDuration(Long.valueOf(timings[0]));
        game.setTimeLeft(Long.valueOf(timings[0]));
        showMessage("Time Left " + timerData, false);
    }

    /**
     * When the counters match, a local turn is advanced at once with no move delay.
     */
    private void advanceWithoutMove() {

        if(getContext() == null){
            return;
        }

        if(isMyTurn()){

            advanceTurn(false,false);
            boardView.invalidate();
        }
    }

    /**
     * Ignored before the session exists; otherwise it closes the winner popup, stops the timer and
     * reports the game as over.
     */
    public void onGameResult(GameResult result) {

        if(getContext() == null || game == null){
            return;
        }

        dismissWinnerDialog();
        finishAndPostScore();
    }

    /**
     * seatData is split on "~" and timerData on ","; the first timer field resets the countdown.
     * With a board state, the first seat field is the dice value (0 when empty), and the second,
     * if present, replaces the local turn counter, which is then compared with getC() to roll,
     * continue or log a skip. Example: "4~7" sets dice 4 and local turn 7. Without a session or
     * board, the seat data is kept in pendingRoomData.
     */
    public void onRoomUpdate(String seatData, String timerData) {

        if(game != null){

            if(game.getBoardState() != null){

                pendingRoomData = null;
                String[] arena = seatData.split("~");
                String[] timers = timerData.split(",");

                game.setTurnDuration(Long.valueOf(timers[0]));
                game.setTimeLeft(Long.valueOf(timers[0]));
                showMessage(timerData, false);

                game.setDiceValue(!arena[0].isEmpty() ? Integer.valueOf(arena[0]) : 0);

                if(arena.length > 1){
                    game.setLocalTurn(Integer.valueOf(arena[1]));

                    if(game.getLocalTurn() == game.getBoardState().getC()){
                        prepareDiceRoll();

                    } else if(game.getLocalTurn() < game.getBoardState().getC()){
                        continueTurn();

                    } else {
                        sendTurnSkipEvent(game.getLocalTurn(), game.getBoardState().getC());
                    }
                }

            } else {

                String[] timers = timerData.split(",");

                game.setTurnDuration(Long.valueOf(timers[0]));
                game.setTimeLeft(Long.valueOf(timers[0]));
                showMessage(timerData, false);
                pendingRoomData = seatData;
            }


        } else {
            pendingRoomData = seatData;
        }
    }

    /**
     * Builds a JSON event with header, user and data objects and sends it through
     * AppUtils.logToServer. The data carries the board's getC() value as property1 and the local
     * counter as property2, and the user type is the uid or an empty string.
     */
    private void sendTurnSkipEvent(int turnSkipped, int totalSkips) {

        JsonObject event = new JsonObject();

        JsonObject header = new JsonObject();
        header.addProperty("versionName", "3.44");

        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", 1);

        String userId = ((MainActivity) getActivity()).getUid();
        user.addProperty("type", userId != null ? userId : "");

        header.addProperty("callType", 0);
        header.addProperty("callName", "event");

        JsonObject data = new JsonObject();
        data.addProperty("eId", "TrnSkp");
        data.addProperty("appNm", "ludo");
        data.addProperty("property1", totalSkips);
        data.addProperty("property2", turnSkipped);

        event.add("header", header);
        event.add("user", user);
        event.add("data", data);
        AppUtils.logToServer(event.toString());
    }

    /**
     * Resets the dice state, plays the turn sound and vibrates for the local player, then
     * highlights the dice of the seat whose turn it is.
     */
    private void continueTurn() {

        game.setDiceRolled(false);
        playTurnSound();

        if(game.getBoardState().getU().equals(game.getMyId())){
            vibrateDevice();
        }

        showProgressTopLeftFor(game.getSeatIndex(game.getBoardState().getU()));
        highlightDice(game.getSeatIndex(game.getBoardState().getU()));
    }

    /**
     * The null check on a view field covers calls made before onViewCreated. Losing the connection
     * hides the bottom-left arrow, clears the chat history and shows the error dialog; regaining
     * it dismisses the dialog.
     */
    public void onNetworkStatusChanged(final boolean connected) {

        if(turnIndicatorParentBottomLeft != null) {

            if(getContext() == null || !isAdded()){
                return;
            }

            if(!connected){

                turnIndicatorParentBottomLeft.setVisibility(View.GONE);
                hideTurnViews();
                clearChatAdapter();
                showNetworkError();

            } else {
                dismissNetworkError();
            }
        }
    }

    public void clearChatAdapter() {

        if(chatAdapter != null){
            chatAdapter.clear();
        }
    }

    /**
     * Replaces any open network dialog with a non-cancelable one whose OK button, close button and
     * back key all dismiss it. Exceptions while building or showing it are swallowed.
     */
    public void showNetworkError() {

        try{

            if(getContext() == null || !isAdded() || !isActive){
                return;
            }

            dismissNetworkError();
            networkDialog = new ExitDialog2(getContext(), R.style.SlidingDialog);
            networkDialog.setMessage(getString(R.string.no_network));
            networkDialog.setTitle(getString(R.string.noNetWork));
            networkDialog.setCloseVisible(true);
            networkDialog.setYesText(getString(R.string.ok));
            networkDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
            networkDialog.setNoHidden(true);
            networkDialog.setCancelable(false);

            networkDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if(keyCode == KeyEvent.KEYCODE_BACK){

                        dismissNetworkError();
                        return true;

                    } else {
                        return false;
                    }
                }
            });

            networkDialog.setListener(new ExitDialog2.ExitListener() {

                @Override
                public void onYesClicked() {

                    if(getContext() == null || !isAdded()){
                        return;
                    }

                    dismissNetworkError();
                }

                @Override
                public void onNoClicked() {}

                @Override
                public void onCloseClicked() {

                    if(getContext() == null || !isAdded()){
                        return;
                    }

                    dismissNetworkError();
                }
            });

            networkDialog.show();

        } catch (Exception e){}
    }

    private void dismissNetworkError() {

        if(networkDialog != null){

            if(networkDialog.isShowing()){
                networkDialog.dismiss();
            }

            networkDialog = null;
        }
    }

    /**
     * Uses the same seat-to-corner mapping as elsewhere and passes that corner's meter and three
     * icons; a rotation other than 0, 90, 180 or 270 does nothing.
     */
    private void showSeatStatus(PlayerInfo status, int seat) {

        if(rotation == 0){

            switch (seat){

                case 0:
                    updateSeatTurnIcons(status, turnsSkipMeterBottomLeft, turn1BottomLeft, turn2BottomLeft, turn3BottomLeft);
                    break;

                case 1:
                    updateSeatTurnIcons(status, turnsSkipMeterTopLeft, turn1TopLeft, turn2TopLeft, turn3TopLeft);
                    break;

                case 2:
                    updateSeatTurnIcons(status, turnsSkipMeterTopRight, turn1TopRight, turn2TopRight, turn3TopRight);
                    break;

                case 3:
                    updateSeatTurnIcons(status, turnsSkipMeterBottomRight, turn1BottomRight, turn2BottomRight, turn3BottomRight);
                    break;

                default:
                    break;
            }

        } else if(rotation == 270){

            switch (seat){

                case 0:
                    updateSeatTurnIcons(status, turnsSkipMeterBottomRight, turn1BottomRight, turn2BottomRight, turn3BottomRight);
                    break;

                case 1:
                    updateSeatTurnIcons(status, turnsSkipMeterBottomLeft, turn1BottomLeft, turn2BottomLeft, turn3BottomLeft);
                    break;

                case 2:
                    updateSeatTurnIcons(status, turnsSkipMeterTopLeft, turn1TopLeft, turn2TopLeft, turn3TopLeft);
                    break;

                case 3:
                    updateSeatTurnIcons(status, turnsSkipMeterTopRight, turn1TopRight, turn2TopRight, turn3TopRight);
                    break;

                default:
                    break;
            }

        } else if(rotation == 180){

            switch (seat){

                case 0:
                    updateSeatTurnIcons(status, turnsSkipMeterTopRight, turn1TopRight, turn2TopRight, turn3TopRight);
                    break;

                case 1:
                    updateSeatTurnIcons(status, turnsSkipMeterBottomRight, turn1BottomRight, turn2BottomRight, turn3BottomRight);
                    break;

                case 2:
                    updateSeatTurnIcons(status, turnsSkipMeterBottomLeft, turn1BottomLeft, turn2BottomLeft, turn3BottomLeft);
                    break;

                case 3:
                    updateSeatTurnIcons(status, turnsSkipMeterTopLeft, turn1TopLeft, turn2TopLeft, turn3TopLeft);
                    break;

                default:
                    break;
            }

        } else if(rotation == 90) {

            switch (seat){

                case 0:
                    updateSeatTurnIcons(status, turnsSkipMeterTopLeft, turn1TopLeft, turn2TopLeft, turn3TopLeft);
                    break;

                case 1:
                    updateSeatTurnIcons(status, turnsSkipMeterTopRight, turn1TopRight, turn2TopRight, turn3TopRight);
                    break;

                case 2:
                    updateSeatTurnIcons(status, turnsSkipMeterBottomRight, turn1BottomRight, turn2BottomRight, turn3BottomRight);
                    break;

                case 3:
                    updateSeatTurnIcons(status, turnsSkipMeterBottomLeft, turn1BottomLeft, turn2BottomLeft, turn3BottomLeft);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The meter shows for status 1, 3 or 4 and is hidden for other values or a null status. Each
     * skipped turn turns one more icon inactive, from the first onward: SKIP 2 makes the first two
     * inactive and leaves the third active.
     */
    private void updateSeatTurnIcons(PlayerInfo status, View parent, View view, View view1, View view2) {

        if(status != null){

            if(status.getSTATUS() == 1 || status.getSTATUS() == 3 || status.getSTATUS() == 4){

                Drawable highLightDrawable = ContextCompat.getDrawable(getContext(), R.drawable.active_turn);
                Drawable normalDrawable = ContextCompat.getDrawable(getContext(), R.drawable.inactive_turn);

                view.setBackground(status.getSKIP() > 0 ? normalDrawable : highLightDrawable);
                view1.setBackground(status.getSKIP() > 1 ? normalDrawable : highLightDrawable);
                view2.setBackground(status.getSKIP() > 2 ? normalDrawable : highLightDrawable);
                parent.setVisibility(View.VISIBLE);

            } else {
                parent.setVisibility(View.GONE);
            }

        } else {
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * Parks the result while the session is missing; a null result with a session does nothing.
     * Otherwise it shows the coin amount, shows a one-time winner popup if the local user finished
     * first or second in a game of more than two players with more than one still playing, and
     * puts trophies ranked 1 to 4 on the winners' corners.
     */
    public void applyGameResult(GameResult cfg) {

        if(game == null || cfg == null){

            if(game == null){
                pendingResult = cfg;
            }

            return;
        }

        showWinningCoins();

        if(!winnerPopupShown && game.getPlayerCount() > 2 && game.getRemainingPlayerCount() > 1){

            if(cfg.getW1() != null && cfg.getW1().equals(game.getMyId())){

                showWinnerDialog(listener.getPlayerData(cfg.getW1()), 1, cfg.getC1());
                winnerPopupShown = true;

            } else if(cfg.getW2() != null && cfg.getW2().equals(game.getMyId())){

                showWinnerDialog(listener.getPlayerData(cfg.getW2()), 2, cfg.getC2());
                winnerPopupShown = true;
            }
        }

        if(cfg.getW1() != null){
            showTrophy(game.getSeatIndex(cfg.getW1()), 1);
        }

        if(cfg.getW2() != null){
            showTrophy(game.getSeatIndex(cfg.getW2()), 2);
        }

        if(cfg.getW3() != null){
            showTrophy(game.getSeatIndex(cfg.getW3()), 3);
        }

        if(cfg.getW4() != null){
            showTrophy(game.getSeatIndex(cfg.getW4()), 4);
        }

        pendingResult = null;
    }

    private void showWinnerDialog(String[] userData, int winnerNo, int coins) {

        // Any earlier winner popup is closed first, so at most one is open.
        dismissWinnerDialog();

        winnerDialog = new WinnerDialog(getContext(), 1);
        winnerDialog.setWinnerData(userData, winnerNo, coins);
        winnerDialog.setListener(new WinnerDialog.WinnerListener() {

            @Override
            public void onHomeClicked() {

                if(getContext() != null){
                    dismissWinnerDialog();

                    if(listener != null){
                        listener.onHome();
                    }
                }
            }

            @Override
            public void onWatchClicked() {

                dismissWinnerDialog();
            }
        });

        winnerDialog.show();
    }

    public void dismissWinnerDialog() {

        if(winnerDialog != null){

            if(winnerDialog.isShowing()){
                winnerDialog.dismiss();
            }

            winnerDialog = null;
        }
    }

    public void setRoomConfig(final BetRoom roomConfig) {

        this.roomConfig = roomConfig;
    }

    /**
     * Parks the data while there is no session; otherwise stores the tokens in the session, shows
     * "left" labels and skip meters for each slot, and clears any parked copy.
     */
    public void applyRoomChange(PlayerTokens playerTokens) {

        if(getContext() == null || !isAdded()){
            return;
        }

        if(game == null){
            pendingRoom = playerTokens;

        } else {

            game.setPlayerTokens(playerTokens);
            showPlayerNames(playerTokens);
            showPlayerStates(playerTokens);
            pendingRoom = null;
        }
    }

    /**
     * Quick messages go to the bubble with isText false, so emoji keys are drawn as images and
     * other keys are turned into text by MediaUtils.
     */
    public void showPlayerMessage(String message, String senderId) {

        if(message != null && senderId != null && game != null && !message.isEmpty()){
            showChatBubble(game.getSeatIndex(senderId), message, false);
        }
    }

    /**
     * Uses the same seat-to-corner mapping as the other helpers; seats outside 0 to 3 show
     * nothing.
     */
    private void showChatBubble(int seat, String message, boolean isText) {

        if(rotation == 0){

            switch (seat){

                case 0:
                    animateChatBubble(bottomLeftChatParent, bottomLeftMessageText, bottomLeftEmojiMessage, message, isText);
                    break;

                case 1:
                    animateChatBubble(topLeftChatParent, topLeftMessageText, topLeftEmojiMessage, message, isText);
                    break;

                case 2:
                    animateChatBubble(topRightChatParent, topRightMessageText, topRightEmojiMessage, message, isText);
                    break;

                case 3:
                    animateChatBubble(bottomRightChatParent, bottomRightMessageText, bottomRightEmojiMessage, message, isText);
                    break;

                default:
                    break;
            }

        } else if(rotation == 270){

            switch (seat){

                case 0:
                    animateChatBubble(bottomRightChatParent, bottomRightMessageText, bottomRightEmojiMessage, message, isText);
                    break;

                case 1:
                    animateChatBubble(bottomLeftChatParent, bottomLeftMessageText, bottomLeftEmojiMessage, message, isText);
                    break;

                case 2:
                    animateChatBubble(topLeftChatParent, topLeftMessageText, topLeftEmojiMessage, message, isText);
                    break;

                case 3:
                    animateChatBubble(topRightChatParent, topRightMessageText, topRightEmojiMessage, message, isText);
                    break;

                default:
                    break;
            }

        } else if(rotation == 180){

            switch (seat){

                case 0:
                    animateChatBubble(topRightChatParent, topRightMessageText, topRightEmojiMessage, message, isText);
                    break;

                case 1:
                    animateChatBubble(bottomRightChatParent, bottomRightMessageText, bottomRightEmojiMessage, message, isText);
                    break;

                case 2:
                    animateChatBubble(bottomLeftChatParent, bottomLeftMessageText, bottomLeftEmojiMessage, message, isText);
                    break;

                case 3:
                    animateChatBubble(topLeftChatParent, topLeftMessageText, topLeftEmojiMessage, message, isText);
                    break;

                default:
                    break;
            }

        } else if(rotation == 90){

            switch (seat){

                case 0:
                    animateChatBubble(topLeftChatParent, topLeftMessageText, topLeftEmojiMessage, message, isText);
                    break;

                case 1:
                    animateChatBubble(topRightChatParent, topRightMessageText, topRightEmojiMessage, message, isText);
                    break;

                case 2:
                    animateChatBubble(bottomRightChatParent, bottomRightMessageText, bottomRightEmojiMessage, message, isText);
                    break;

                case 3:
                    animateChatBubble(bottomLeftChatParent, bottomLeftMessageText, bottomLeftEmojiMessage, message, isText);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fades the bubble in over 300 ms and out over 200 ms starting at 3500 ms, so it is fully
     * transparent at 3700 ms. fillAfter keeps the faded state while the parent view itself stays
     * VISIBLE.
     */
    private void animateChatBubble(View parent, TextView messageText, ImageView emojiView, String message, boolean isText) {

        // Free text (isText true) is never treated as an emoji, even if it matches an emoji key.
        if(!isText && MediaUtils.isEmoji(message)){

            messageText.setVisibility(View.GONE);
            emojiView.setImageDrawable(MediaUtils.getEmojiDrawable(getContext(), message));
            emojiView.setVisibility(View.VISIBLE);

        } else {

            emojiView.setVisibility(View.GONE);
            messageText.setText(!isText ? MediaUtils.getMessageText(getContext(), message) : message);
            messageText.setVisibility(View.VISIBLE);
        }

        AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(300L);
        fadeIn.setFillAfter(true);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
        fadeOut.setDuration(200L);
        fadeOut.setStartOffset(3500L);
        fadeOut.setFillAfter(true);

        AnimationSet set = new AnimationSet(false);
        set.addAnimation(fadeIn);
        set.addAnimation(fadeOut);
        set.setFillAfter(true);

        parent.setVisibility(View.VISIBLE);
        parent.startAnimation(set);
    }

    private void sendChatMessage(String message) {

        listener.sendChat(message);
    }

    private void sendPrivateMessage(String message) {

        listener.sendPrivateMessage(message, isPrivateRoom);
    }

    /**
     * Updates the skip meter of every slot present in the room data, placed by the seat index the
     * session reports for that slot.
     */
    private void showPlayerStates(PlayerTokens playerTokens) {

        if(playerTokens != null){

            if(playerTokens.getP1() != null){
                showSeatStatus(playerTokens.getP1(), game.getSeatIndex("p1"));
            }

            if(playerTokens.getP2() != null){
                showSeatStatus(playerTokens.getP2(), game.getSeatIndex("p2"));
            }

            if(playerTokens.getP3() != null){
                showSeatStatus(playerTokens.getP3(), game.getSeatIndex("p3"));
            }

            if(playerTokens.getP4() != null){
                showSeatStatus(playerTokens.getP4(), game.getSeatIndex("p4"));
            }
        }
    }

    private void showPlayerNames(PlayerTokens playerTokens) {

        if(playerTokens != null){

            if(playerTokens.getP1() != null){
                checkPlayerLeft(playerTokens.getP1(), game.getSeatIndex("p1"));
            }

            if(playerTokens.getP2() != null){
                checkPlayerLeft(playerTokens.getP2(), game.getSeatIndex("p2"));
            }

            if(playerTokens.getP3() != null){
                checkPlayerLeft(playerTokens.getP3(), game.getSeatIndex("p3"));
            }

            if(playerTokens.getP4() != null){
                checkPlayerLeft(playerTokens.getP4(), game.getSeatIndex("p4"));
            }
        }
    }

    /**
     * A getS() value of 2 or 3 puts the "left" label on the seat; other values leave the corner as
     * it is.
     */
    private void checkPlayerLeft(PlayerInfo info, int seat) {

        if(info.getS() == 3 || info.getS() == 2){
            showLeftLabel(seat);
        }
    }

    /**
     * Runs only before the game starts and only for room status 0. A host gets the room dialog in
     * mode 2 when at least two seats are filled and in mode 1 otherwise. An invitee gets the
     * invitee dialog in mode 1 with two or more seats filled and in mode 2 otherwise.
     */
    private void setupRoomReady() {

        if(getContext() == null || game != null){
            return;
        }

        if(roomStatus == 0 && isHost && hasTwoPlayers(roomState)){

            showRoomDialog(2, countRoomPlayers(roomState));

        } else if(roomStatus == 0 && isHost && !hasTwoPlayers(roomState)){

            showRoomDialog(1, countRoomPlayers(roomState));

        } else if(roomStatus == 0 && !isHost && !hasTwoPlayers(roomState)){

            showInviteeDialog(2);

        } else if (roomStatus == 0 && !isHost && hasTwoPlayers(roomState)){

            showInviteeDialog(1);
        }
    }

    /**
     * Counts non-null seats, so empty strings are counted here; countFilledSeats does not count
     * them.
     */
    private int countRoomPlayers(ChallengeRoom data) {

        int count = 0;

        if(data != null){

            if(data.getP1() != null){
                count++;
            }

            if(data.getP2() != null){
                count++;
            }

            if(data.getP3() != null){
                count++;
            }

            if(data.getP4() != null){
                count++;
            }
        }

        return count;
    }

    private boolean hasTwoPlayers(ChallengeRoom data) {

        return countFilledSeats(data) >= 2;
    }

    private int countFilledSeats(ChallengeRoom data) {

        int count = 0;

        if(data != null){

            if(data.getP1() != null && !data.getP1().isEmpty()){
                count++;
            }

            if(data.getP2() != null && !data.getP2().isEmpty()){
                count++;
            }

            if(data.getP3() != null && !data.getP3().isEmpty()){
                count++;
            }

            if(data.getP4() != null && !data.getP4().isEmpty()){
                count++;
            }
        }

        return count;
    }

    /**
     * Creates the dialog once; while it is showing, only the message is updated (mode 2 gives the
     * empty-room text, other values the waiting text), and a dialog that exists but is hidden is
     * rebuilt. Pressing leave or back leaves the room through the listener.
     */
    private void showInviteeDialog(final int mode) {

        if(getContext() == null || !isAdded() || !isActive){
            return;
        }

        if(inviteeDialog == null){

            inviteeDialog = new ExitDialog2(getContext(), -1);
            inviteeDialog.setTitle(getString(R.string.inviteeDialogTitle));
            inviteeDialog.setYesText(getString(R.string.leave));
            inviteeDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
            inviteeDialog.setNoHidden(true);
            inviteeDialog.setCloseVisible(false);

            if(mode == 2){
                inviteeDialog.setMessage(getString(R.string.emptyInvitedRoomMsg));

            } else {
                inviteeDialog.setMessage(getString(R.string.waitingToStartMsg));
            }

            inviteeDialog.setListener(new ExitDialog2.ExitListener() {

                @Override
                public void onYesClicked() {

                    if(getContext() != null){

                        dismissInviteeDialog();
                        listener.onLeave();
                    }
                }

                @Override
                public void onNoClicked() {}

                @Override
                public void onCloseClicked() {}
            });

            inviteeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        if(getContext() != null) {

                            dismissInviteeDialog();
                            listener.onLeave();
                        }

                        return true;

                    } else {
                        return false;
                    }
                }
            });

            inviteeDialog.setCancelable(false);
            inviteeDialog.show();

        } else if(inviteeDialog.isShowing()) {

            if(mode == 2){
                inviteeDialog.setMessage(getString(R.string.emptyInvitedRoomMsg));

            } else {
                inviteeDialog.setMessage(getString(R.string.waitingToStartMsg));
            }

        } else {

            dismissInviteeDialog();
            showInviteeDialog(mode);
        }
    }

    public void dismissInviteeDialog() {

        if(inviteeDialog != null){

            if(inviteeDialog.isShowing()){
                inviteeDialog.dismiss();
            }

            inviteeDialog = null;
        }
    }

    /**
     * Follows the same reuse pattern: created once, count and mode updated while showing, rebuilt
     * when hidden. The share actions ask the activity for a share link and pass the response to
     * the matching AppUtils share helper, ignoring errors.
     */
    private void showRoomDialog(int screenFlag, int count) {

        if(getContext() == null || !isAdded() || !isActive){
            return;
        }

        if (roomDialog == null) {

            roomDialog = new HostDialog(getActivity(), screenFlag);
            roomDialog.setRoomCode(listener.getRoomCode());
            roomDialog.setPlayerCount(count);
            roomDialog.setBetAmount(listener.getBetAmount());
            roomDialog.setListener(new HostDialog.HostDialogListener() {

                @Override
                public void onStartGame() {
                    onReadyClicked();
                }

                @Override
                public void onInviteFacebook(String roomId) {

                    if(getContext() != null && isAdded() && getActivity() != null){
                        showInviteDialog(roomId);
                    }
                }

                @Override
                public void onInviteWhatsApp(String link) {

                    if(getContext() != null && isAdded() && getActivity() != null){

                        shareRoomInvite(link, "WhatsApp", new ResponseListener() {

                            @Override
                            public void onResponse(String response) {

                                if(getActivity() != null){
                                    AppUtils.shareViaWhatsapp(getActivity(), response);
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    }
                }

                @Override
                public void onShare(String link) {

                    if(getContext() != null && isAdded() && getActivity() != null){

                        shareRoomInvite(link, "GenericShare", new ResponseListener() {

                            @Override
                            public void onResponse(String response) {

                                if(getActivity() != null){
                                    AppUtils.shareText(getActivity(), response);
                                }
                            }

                            @Override
                            public void onError(Exception e) {}
                        });
                    }
                }

                @Override
                public void onCopyRoomId(String roomId) {

                    if(getContext() != null){

                        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                        if(cm != null){

                            // The room id is copied as plain text and a toast confirms it.
                            ClipData clip = ClipData.newPlainText("Room", roomId);
                            cm.setPrimaryClip(clip);
                            ToastManager.getInstance().showMessage("Copied successfully on clip board.", false);
                        }
                    }
                }

                @Override
                public void onBack() {

                    if(getContext() != null) {

                        dismissRoomDialog();
                        listener.onLeave();
                    }
                }
            });

            roomDialog.setCancelable(false);
            roomDialog.show();

        } else if(roomDialog.isShowing()) {
            roomDialog.setPlayerCount(count);
            roomDialog.setMode(screenFlag);

        } else {

            dismissRoomDialog();
            showRoomDialog(screenFlag, count);
        }
    }

    /**
     * Opens the friend list as a child dialog fragment. Invited ids are remembered for the join
     * toasts, and closing the list shares the room link through createShareLink.
     */
    private void showInviteDialog(final String roomId) {

        if(getContext() != null && isActive){

            dismissInviteDialog();
            inviteDialog = new FriendListDialog2();
            inviteDialog.setListener(new FriendListDialog2.FriendListListener() {

                @Override
                public void onClose() {

                    if(getActivity() != null){

                        shareRoomInvite(roomId, "facebookMessenger", new ResponseListener() {

                            @Override
                            public void onResponse(String response) {

                                if(getActivity() != null){
                                    AppUtils.shareViaMessenger(getActivity(), response);
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    }
                }

                @Override
                public void onInvite(String userId) {

                    if(getContext() != null && getActivity() != null && listener != null){

                        if(invitedPlayers == null){
                            invitedPlayers = new ArrayList<>();
                        }

                        invitedPlayers.add(userId);
                        listener.inviteFriend(userId);
                    }
                }
            });

            inviteDialog.show(getChildFragmentManager(), "inviteDialog");
        }
    }

    private void dismissInviteDialog() {

        if(inviteDialog != null){

            if(inviteDialog.isVisible()){
                inviteDialog.dismiss();
            }

            inviteDialog = null;
        }
    }

    /**
     * Asks the activity to build a share link carrying the room id and the bet room's getE() value
     * as roomFee; the result arrives through the passed ResponseListener.
     */
    private void shareRoomInvite(String roomId, String mode, ResponseListener listener) {

        BetRoom cfg = this.listener.getBetRoom();

        HashMap<String, Object> params = new HashMap<>();
        params.put("roomId", roomId);
        params.put("roomFee", cfg.getE());

        ((MainActivity)getActivity()).createShareLink("Play Ludo", "Invitation", "", params, mode, listener);
    }

    public void dismissRoomDialog() {

        if(roomDialog != null){

            if(roomDialog.isShowing()){
                roomDialog.dismiss();
            }

            roomDialog = null;
        }
    }

    public void setPrivateRoom(boolean privateRoom) {

        isPrivateRoom = privateRoom;
    }

    /**
     * Only acts before the game starts. For a host, it shows a toast when an invited user newly
     * occupies a seat, comparing each seat with the previous state. It then stores the new state
     * and, in private rooms, updates the status, host flag, dialogs and seat display.
     */
    public void onRoomStateChanged(ChallengeRoom data) {

        if(game != null || getActivity() == null){
            return;
        }

        if(roomState != null && isHost && data != null){

            if(data.getP1() != null && !data.getP1().equals(roomState.getP1()) && invitedPlayers != null && invitedPlayers.contains(data.getP1())){
                ToastManager.getInstance().showMessage(data.getP1n() + " joined", false);
            }

            if(data.getP2() != null && !data.getP2().equals(roomState.getP2()) && invitedPlayers != null && invitedPlayers.contains(data.getP2())){
                ToastManager.getInstance().showMessage(data.getP2n() + " joined", false);
            }

            if(data.getP3() != null && !data.getP3().equals(roomState.getP3()) && invitedPlayers != null && invitedPlayers.contains(data.getP3())){
                ToastManager.getInstance().showMessage(data.getP3n() + " joined", false);
            }

            if(data.getP4() != null && !data.getP4().equals(roomState.getP4()) && invitedPlayers != null && invitedPlayers.contains(data.getP4())){
                ToastManager.getInstance().showMessage(data.getP4n() + " joined", false);
            }
        }

        roomState = data;

        if(isPrivateRoom && data != null){
            roomStatus = data.getS();
            // isHost is true when the room's getC() value equals the local uid.
            isHost = data.getC().equals(((MainActivity)getActivity()).getUid());
            setupRoomReady();
            setupPlayersFromRoom();
        }
    }

    /**
     * Opens the coin distribution dialog for the listener's current result, replacing any open
     * one; nothing opens when there is no result.
     */
    private void showGameOverDialog() {

        if(getContext() == null || !isAdded() || !isActive){
            return;
        }

        GameResult cofg = listener.getGameResult();

        if(cofg != null){

            dismissGameOverDialog();
            gameOverDialog = new CoinDistributionDialog(getContext(), game.getPlayerCount());
            gameOverDialog.setResult(cofg);
            gameOverDialog.show();
        }
    }

    private void dismissGameOverDialog() {

        if(getContext() != null && isAdded() && isActive && gameOverDialog != null){

            if(gameOverDialog.isShowing()){
                gameOverDialog.dismiss();
            }

            gameOverDialog = null;
        }
    }

    /**
     * Closes every dialog the fragment owns and the dialog manager's dialog, and resets the
     * activity's dialogs and fragments. It does nothing once state is saved or the fragment is
     * detached.
     */
    public void onReady() {

        if(isActive && isAdded() && getContext() != null){

            dismissWinnerDialog();
            dismissInviteeDialog();
            dismissRoomDialog();
            dismissNetworkError();
            dismissGameOverDialog();
            dismissInviteDialog();
            dismissReportDialog();

            if(getActivity() != null){
                ((MainActivity)getActivity()).getDialogManager().dismissDialog();
                ((MainActivity)getActivity()).resetDialogsAndFragments();
            }
        }
    }

    /**
     * Wraps the event in a ChatMessage and shows it, unless the room is not private and the sender
     * is muted.
     */
    public void onChatMessage(ChatEvent event, String avatar, String senderName, boolean showBubble) {

        if(chatAdapter == null){
            return;
        }

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setMessage(event.getM());
        chatMessage.setSenderAvatar(avatar);
        chatMessage.setSenderId(event.getS());

        if(!isPrivateRoom){

            if(!isSenderMuted(event.getS())){
                displayChatMessage(chatMessage, event, showBubble, senderName);
            }

        } else {
            displayChatMessage(chatMessage, event, showBubble, senderName);
        }
    }

    /**
     * Maps the seat tag to a user id, checks the comma-separated blocked-users preference, and
     * then lets a matching mutedPlayers entry override that result. Example: blocked "a,b" with
     * mutedPlayers {b: false} gives false for b and true for a.
     */
    private boolean isSenderMuted(String senderId) {

        boolean isMute = false;
        String userId = listener.getUserId(senderId);

        if(userId != null && !userId.isEmpty()){

            List<String> mutedList = new ArrayList<>();
            String muteString = AppPreferences.getInstance().getBlockedUsers();

            if(muteString != null && !muteString.isEmpty()){
                mutedList.addAll(Arrays.asList(muteString.split(",")));
            }

            isMute = mutedList.contains(userId);

            for(String key : mutedPlayers.keySet()){

                if(userId.equals(key)){

                    isMute = mutedPlayers.get(key);
                    break;
                }
            }
        }

        return isMute;
    }

    /**
     * Adds every message to the history and scrolls to it. In non-private games, messages from
     * others light the unread indicator when the panel is closed and chat is allowed. A bubble
     * with the filtered text shows when the panel is closed and either the room is private or this
     * room has chat enabled and chat is not blocked. Otherwise a single "sent a message" bubble
     * with the sender name appears once per fragment.
     */
    private void displayChatMessage(ChatMessage chatMessage, ChatEvent event, boolean showBubble, String senderName) {

        if(getContext() == null){
            return;
        }

        chatAdapter.addMessage(chatMessage);
        privateMessageList.scrollToPosition(chatAdapter.getItemCount() - 1);

        if (!isPrivateRoom && isFreeEntry && !isChatBlocked && game != null && !event.getS().equals(game.getMyId())) {

            if (privateChatParent.getVisibility() != View.VISIBLE) {
                pmIndicator.setVisibility(View.VISIBLE);
            }
        }

        if(showBubble && game != null && !event.getM().isEmpty()){

            // The listener's room id is compared with the stored chat-enabled room, so the
            // listener must return a non-null id here.
            if ((isPrivateRoom && privateChatParent.getVisibility() != View.VISIBLE) || (listener.getRoomId().equals(AppPreferences.getInstance().getChatEnabledRoom()) && !isChatBlocked && privateChatParent.getVisibility() != View.VISIBLE)) {

                if (getContext() != null) {
                    String content = AppUtils.filterObsceneText(getContext(), quickMessages, event.getM());
                    showChatBubble(game.getSeatIndex(event.getS()), content, true);
                }

            } else if (isFreeEntry && !isChatBlocked && !sentMessageNotified) {

                sentMessageNotified = true;
                showChatBubble(game.getSeatIndex(event.getS()), senderName + " " + getString(R.string.sentMessgae), true);
            }
        }
    }

    /**
     * Vibrates for 60 ms when vibration is enabled in preferences and the screen is not paused.
     */
    private void vibrateDevice() {

        if(vibrationEnabled && getActivity() != null && !isPaused){

            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

            if(vibrator != null){
                vibrator.vibrate(60);
            }
        }
    }

    /**
     * Maps the seat tag to a user id and stores a mute for that id.
     */
    private void mutePlayer(String senderId) {

        String senderSeatId = listener.getUserId(senderId);
        setPlayerMuted(senderSeatId, true);
    }

    /**
     * Replaces any open report dialog. Confirming mutes the sender through mutePlayer and closes
     * the dialog, while the other buttons only close it.
     */
    private void showReportDialog(final String senderId) {

        if(getContext() == null || !isActive){
            return;
        }

        dismissReportDialog();
        reportDialog = new ExitDialog2(getContext(), 1);
        reportDialog.setListener(new ExitDialog2.ExitListener() {

            @Override
            public void onYesClicked() {

                if(getContext() != null){

                    mutePlayer(senderId);
                    dismissReportDialog();
                }
            }

            @Override
            public void onNoClicked() {

                if(getContext() != null){
                    dismissReportDialog();
                }
            }

            @Override
            public void onCloseClicked() {

                if(getContext() != null){
                    dismissReportDialog();
                }
            }
        });

        reportDialog.setCloseVisible(true);
        reportDialog.setTitle(getString(R.string.reportUserTitle));
        reportDialog.setMessage(getString(R.string.report_user_msg));
        reportDialog.setYesText(getString(R.string.report));
        reportDialog.setNoHidden(true);
        reportDialog.show();
    }

    private void dismissReportDialog() {

        if(reportDialog != null){

            if(reportDialog.isShowing()){
                reportDialog.dismiss();
            }

            reportDialog = null;
        }
    }
}
