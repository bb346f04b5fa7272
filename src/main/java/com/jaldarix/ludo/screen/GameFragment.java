/*
 * Runs one Ludo match. The board is sized to a 15-cell grid and turned so this device's colour
 * sits bottom-left. Piece ImageViews are placed over tiles through two static maps, tile to grid
 * cell and tile to window pixels, which must be rebuilt in that order. A 16 ms Timer drains the
 * turn countdown and lets AI players roll, posting its work to the UI thread. A turn runs
 * rollDice, animateDiceRoll, handleMoveChoice, the stepwise animateToken walk, the arrival
 * handlers and onTurnChange into startTurnFor. skipTimerFlag pauses play, and local games are
 * saved as Gson JSON and resumed mid-turn.
 */
package com.jaldarix.ludo.screen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.customView.DialogHolder;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.GameExitDialog;
import com.jaldarix.ludo.model.Cell;
import com.jaldarix.ludo.model.LudoGame;
import com.jaldarix.ludo.model.Move;
import com.jaldarix.ludo.model.Player;
import com.jaldarix.ludo.model.Token;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.GameConstants;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.StateCallbacks;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.TokenImages;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.plattysoft.leonids.ParticleSystem;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GameFragment extends Fragment {
    /**
     * Static map from tile number (1 to 92) to {row, column} on the 15×15 grid. initTileMap fills
     * it and rotateTileMap turns it in place. Because it is static it is shared by every instance,
     * so onDestroyView clears and nulls it when this view goes away.
     */
    public static HashMap<Integer, int[]> tileCoords;
    /**
     * Static map from tile number to the window-pixel {x, y} of that tile's top-left corner,
     * derived from tileCoords by recomputeTileRects. findCellAt, showMoveRing, layoutTokens and
     * animateToken read it, and each returns early or skips work while it is null.
     */
    public static HashMap<Integer, int[]> tileScreenRects;
    private View diceDialogBottomRight;
    private ImageView playerDpTopLeft;
    private ImageView playerDpTopRight;
    private ImageView playerDpBottomLeft;
    private ImageView playerDpBottomRight;
    private ProgressPieView progressTopLeft;
    private ProgressPieView progressTopRight;
    private ProgressPieView progressBottomLeft;
    private ProgressPieView progressBottomRight;
    private View parentTopLeft;
    private View parentTopRight;
    private View parentBottomLeft;
    private View parentBottomRight;
    private View diceViewTopLeft;
    private View diceViewTopRight;
    private View diceViewBottomLeft;
    private View diceViewBottomRight;
    private View turnIndicatorParentTopLeft;
    private View turnIndicatorParentTopRight;
    private View turnIndicatorParentBottomLeft;
    private View turnIndicatorParentBottomRight;
    private View turnIndicatorTopLeft;
    private View turnIndicatorTopRight;
    private View turnIndicatorBottomLeft;
    private View turnIndicatorBottomRight;
    /**
     * True from animateDiceRoll until the 525 ms dice animation ends, and restored from the
     * Bundle. While set, onTimerTick stops draining the countdown and updateTimerDisplay plays no
     * warning sound. resumeGame uses it to tell that a roll was still showing when the state was
     * saved.
     */
    private boolean isDiceAnimating;
    private boolean canShowTutorialMessage;
    /**
     * Index of the next tutorial hint, 0 to 6. getTutorialMessage returns null for any other
     * value, so hints stop once it passes 6. refreshTutorialMessage only shows a hint while it is
     * above 0.
     */
    private int tutorialMessageCounter;
    private ExitDialog tutorialDialog;
    private TextView tutorialMessageText;
    private FrameLayout tutorialMessageParent;
    /**
     * Set in onResume and cleared in onSaveInstanceState. goHome, showSideMenu and the navigation
     * in showGameOver only act while it is true, so no fragment transaction starts after the state
     * has been saved.
     */
    private boolean isResumed;
    /**
     * Side of one grid cell in pixels, computed by computeBoardSize. Token sizes, tile positions,
     * hit tests and ring sizes are all derived from it.
     */
    private int boardCellSize;
    /**
     * Twice the newGameBoardPadding dimension. Half of it pads the left, top and right of the
     * board and the full value pads the bottom, which is why boardHeight exceeds boardWidth by
     * half the padding.
     */
    private int boardPadding;
    private ImageView gameBoardImageView;
    private FrameLayout animatingArea;
    private View topRightInfoParent;
    private TextView topRightInfoText;
    /**
     * Board style from preferences. Values 2 and 3 pick their own drawables and anything else
     * picks the first style. Value 1 also gives tokens the taller 73/47 shape and places them
     * bottom-anchored instead of centred.
     */
    private int gameBoardMode;
    private TextView xpView;
    private View topBarRightItem;
    private boolean isTimerEnabled;
    private int gameDifficulty;
    /**
     * Spawn value from preferences. It decides whether repeated sixes or repeated ones trigger the
     * bonus and penalty rules in handleMoveChoice, and onHumanTurnStart vibrates when this
     * device's player rolls exactly this value.
     */
    private int rolledValueLimit;
    /**
     * Holds the isShowSafeZone preference. When it is false, layoutBoard gives local games the _ns
     * board drawables instead of the regular ones.
     */
    private boolean reduceMotion;
    private boolean bonusRollEnabled;
    /**
     * Holds the getTokenCount preference. Local games treat a player as done when finished pieces
     * reach this count, and isPlayerFull uses it as the limit outside multiplayer.
     */
    private int maxPlayers;
    private boolean penaltyRuleEnabled;
    /**
     * Piece ImageViews keyed "colourOrdinal_pieceNumber", for example "2_3". rebuildTokenViews
     * replaces the whole map and removes the old views, so references taken before a rebuild point
     * at detached views.
     */
    private HashMap<String, ImageView> tokenViews;
    private FrameLayout drawingAreaToken;
    private boolean isTokenAnimating;
    private int boardHeight;
    private ExitDialog removePlayerDialog;
    private GameExitDialog loadingDialog;
    /**
     * When true, onViewCreated ignores a saved Bundle and sets up a fresh game, then clears the
     * flag so a later recreation restores normally. It only has an effect if set before
     * onViewCreated runs.
     */
    private boolean skipRestore;
    /**
     * Non-null while the side menu is open. The top-left bar item toggles between showSideMenu and
     * dismissSideMenu on it.
     */
    private DialogHolder sideMenu;
    private ViewStub sideMenuStub;
    private ViewGroup sideMenuContainer;
    /**
     * Set by setupNewGame and cleared by the first startTurnFor. While it is true the game
     * listener sends no multiplayer turnChange message.
     */
    private boolean turnTransitioning;
    /**
     * Move that sends a piece back, set through setKillerMove from the listener's onMoveMade and
     * by the repeated-roll rule in handleMoveChoice. While non-null, handleTokenArrived animates
     * that piece instead of ending the move, and the turn countdown cannot expire.
     */
    private Move killerMove;
    /**
     * Piece being walked back by animateToken in mode 1. It is cleared as soon as
     * handleKilledTokenArrived starts, and resumeGame uses it to finish an interrupted capture.
     */
    private volatile Token movingKilledToken;
    /**
     * Pause switch read on every timer tick. While true the countdown and AI rolls stop,
     * rollDiceIfReady refuses human rolls and vibrateDevice stays silent. Dialogs, onPause,
     * setLocked and skipTimerFlagSet set it.
     */
    private boolean skipTimerFlag;
    private ParticleSystem starEffect1;
    private ParticleSystem starEffect2;
    private ParticleSystem starEffect3;
    private ParticleSystem starEffect4;
    /**
     * Records that skipTimerFlag was already true when onPause ran, so onResume leaves the game
     * paused for the dialog that set it instead of unpausing.
     */
    private boolean resumeSkip;
    /**
     * Checked by rollDiceIfReady in multiplayer and by tryMoveToken. startTurnFor and
     * onHumanTurnStart reset it to false at the start of each turn and each move choice.
     */
    private boolean moveHandled;
    /**
     * True while move rings are shown and a human must pick a piece. tryMoveToken only acts while
     * it is set, and onTurnChange clears it.
     */
    private boolean highlightingMoves;
    /**
     * Set by onStop when it stopped a running game's timer, so onStart restarts the timer only in
     * that case.
     */
    private boolean stoppedForGame;
    private Player.Color lastMovedColor;
    private int lastTurnIndex;
    private boolean isTutorialGame;
    private int boardWidth;
    /**
     * Game-over progress: 0 while playing, 1 once handleTurnEnd asks for the prompt, 2 once
     * showGameOverPrompt has run. At 2, handleTurnEnd goes straight to finishGame. It is saved
     * with local games.
     */
    private int gameOverState;
    private LudoGame game;
    private BoardView gameBoardView;
    private GameView multiplayerSync;
    /**
     * Chooses between the multiplayer paths, which send messages through multiplayerSync and act
     * only for this device's colour, and local play. Only local games are written to the instance
     * Bundle.
     */
    private boolean isMultiPlayerGame;
    /**
     * Colour of the player on this device; for local games it is the first player in the
     * arguments. rotateToColor turns the board so this colour sits in the bottom-left seat.
     */
    private Player.Color currentPlayerColor;
    private LinearLayout gameBoard;
    /**
     * Piece currently walking its path in animateToken. While non-null, board touches are ignored
     * and the countdown cannot expire; handleTokenArrived clears it.
     */
    private volatile Token movingToken;
    /**
     * Move being animated. handleTokenArrived applies it and awardTurnXp reads its type;
     * finishTokenMove clears it.
     */
    private Move currentMove;
    /**
     * One of 0, 90, 180 or 270 degrees, set by rotateBoard. Every seat-to-colour table, the tile
     * rotation and the yard offsets are keyed on this value.
     */
    private float boardRotation;
    /**
     * Set by rotateBoard and cleared when startGame or resumeGame shows the board.
     * onBoardSizeChanged and onDrawBoard skip their work while it is true.
     */
    private boolean isAnimatingBoard;
    /**
     * Created by startTimer and cancelled by stopTimer. A cancelled java.util.Timer cannot
     * schedule again, so stopTimer drops the reference and startTimer creates a new one.
     */
    private Timer gameTimer;
    private TextView playerNameTopLeft;
    private TextView playerNameTopRight;
    private TextView playerNameBottomLeft;
    private TextView playerNameBottomRight;
    private View trophyTopLeft;
    private View trophyTopRight;
    private View trophyBottomLeft;
    private View trophyBottomRight;
    private View diceDialogTopLeft;
    private View diceDialogTopRight;
    private View diceDialogBottomLeft;
    /**
     * Handles clicks on the dice dialogs and the top bar items, only while the fragment is
     * attached and the clicked view is visible.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (GameFragment.this.getContext() != null && view.getVisibility() == View.VISIBLE) {
                GameFragment.this.handleClickAction(view);
            }
        }
    };
    /**
     * Long-press on a seat avatar. It returns true, consuming the press, only when
     * handleClickAction recognises the view id.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return GameFragment.this.getContext() != null && GameFragment.this.handleClickAction(view);
        }
    };
    private BoardView.BoardViewListener boardCallbacks = new BoardView.BoardViewListener() {
        @Override
        public void onDrawBoard(Canvas canvas, Paint paint) {
            if (GameFragment.this.getContext() != null && !GameFragment.this.isAnimatingBoard) {
                LudoGame unused = GameFragment.this.game;
            }
        }

        // Touch path, ignored while a token is walking. In local games a hit from findPieceAtPoint
        // takes precedence over the tile under the finger, and either result goes to tryMoveToken
        // as a cell. In multiplayer only the tile hit test is used, and only on this device's
        // turn.
        @Override
        public void onBoardTouched(float x, float y) {
            if (GameFragment.this.getContext() != null) {
                GameFragment.this.hideTopRightInfo();
                if ((GameFragment.this.isMultiPlayerGame || GameFragment.this.game.getCurrentPlayerIndex() != -1)
                        && GameFragment.this.movingToken == null) {
                    int cell = GameFragment.this.findCellAt(x, y);
                    if (GameFragment.this.isMultiPlayerGame) {
                        if (GameFragment.this.game.getCurrentPlayer() != null
                                && GameFragment.this.currentPlayerColor.equals(GameFragment.this.game.getCurrentPlayer().getColor())) {
                            GameFragment.this.tryMoveToken(cell);
                        }
                    } else {
                        int piece = GameFragment.this.game.findPieceAtPoint(x, y, GameFragment.this.game.getCurrentPlayer());
                        if (piece > -1) {
                            GameFragment.this.tryMoveToken(piece);
                        } else {
                            GameFragment.this.tryMoveToken(cell);
                        }
                    }
                }
            }
        }

        @Override
        public void onBoardSizeChanged() {
            if (GameFragment.this.getContext() != null) {
                DebugLog.log("###", "gameFrag on size changed");
                GameFragment.this.gameBoard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (GameFragment.this.getContext() != null && !GameFragment.this.isAnimatingBoard) {
                            try {
                                if (GameFragment.this.game != null && GameFragment.this.tokenViews != null
                                        && GameFragment.this.game.getStarted() && GameFragment.this.tokenViews.size() > 0) {
                                    // The old map is discarded first because rotateTileMap turns
                                    // whatever map it finds. Rebuilding from initTileMap applies
                                    // boardRotation once; reusing the map at 90 degrees would
                                    // leave the tiles at 180.
                                    GameFragment.tileCoords.clear();
                                    GameFragment.tileCoords = null;
                                    GameFragment.this.rotateTileMap(GameFragment.this.boardRotation);
                                    GameFragment.this.game.refreshPieceCoords();
                                    GameFragment.this.layoutTokens(GameFragment.this.getContext(),
                                            GameFragment.this.boardRotation, GameFragment.this.gameBoardMode);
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
    private GameExitDialog.GameExitListener exitDialogListener = new GameExitDialog.GameExitListener() {
        @Override
        public void onConfirm() {
            if (GameFragment.this.getContext() != null) {
                GameFragment.this.dismissLoadingDialog();
                GameFragment.this.postScore(false);
                // Only games against the computer (steps 0) touch this preference. It is set when
                // the computer captured more pieces than the humans, for example 3 against 1, and
                // cleared otherwise, ties included.
                if (GameFragment.this.game.getSteps() == 0) {
                    if (GameFragment.this.game.getAiCaptures() > GameFragment.this.game.getHumanCaptures()) {
                        AppPreferences.getInstance().setShouldChangeAiBestMoveProbability(true);
                    } else {
                        AppPreferences.getInstance().setShouldChangeAiBestMoveProbability(false);
                    }
                }
                GameFragment.this.goHome();
            }
        }

        @Override
        public void onCancel() {
            if (GameFragment.this.getContext() != null) {
                if (GameFragment.this.getActivity() != null) {
                    ((MainActivity) GameFragment.this.getActivity()).restoreImmersiveMode();
                }
                GameFragment.this.dismissLoadingDialog();
            }
        }
    };
    private LudoGame.GameListener gameEventListener = new LudoGame.GameListener() {
        @Override
        public void onMoveMade(Move move) {
            if (GameFragment.this.getContext() != null) {
                GameFragment.this.setKillerMove(move);
            }
        }

        @Override
        public void onTurnChanged(Player player, boolean timeUp) {
            // Sends a multiplayer turnChange message carrying the new player's index. It is
            // skipped for players who left or completed, during the setup transition, and after
            // the game is won.
            if (GameFragment.this.getContext() != null && player != null
                    && !player.getState().equals(Player.PlayerState.LEFT)
                    && !player.getState().equals(Player.PlayerState.COMPLETED)
                    && GameFragment.this.multiplayerSync != null && GameFragment.this.isMultiPlayerGame
                    && !GameFragment.this.turnTransitioning && !GameFragment.this.game.getWon()) {
                GameFragment.this.multiplayerSync.showData(GameFragment.this.buildMoveMessage(null, -1, false,
                        Player.PlayerState.ACTIVE, timeUp, "turnChange",
                        GameFragment.this.game.indexOfPlayer(player.getColor())), false);
            }
        }
    };
    Bundle savedState = null;
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animator) {}

        @Override
        public void onAnimationEnd(Animator animator) {}

        @Override
        public void onAnimationRepeat(Animator animator) {}

        @Override
        public void onAnimationStart(Animator animator) {}
    };
    /**
     * Side-menu actions. Each closes the menu first so it does not stay over settings, help or the
     * exit flow.
     */
    DialogHolder.MenuListener menuListener = new DialogHolder.MenuListener() {
        @Override
        public void onExitClicked() {
            GameFragment.this.dismissSideMenu();
            GameFragment.this.hideTopRightInfo();
            GameFragment.this.onExitRequested();
        }

        @Override
        public void onSettingsClicked() {
            if (GameFragment.this.getActivity() != null) {
                GameFragment.this.dismissSideMenu();
                ((MainActivity) GameFragment.this.getActivity()).openSettings((Map) null);
            }
        }

        @Override
        public void onCloseClicked() {
            GameFragment.this.dismissSideMenu();
        }

        @Override
        public void onHelpClicked() {
            if (GameFragment.this.getActivity() != null) {
                GameFragment.this.dismissSideMenu();
                ((MainActivity) GameFragment.this.getActivity()).openHelp();
            }
        }
    };

    public void setKillerMove(Move killerMove) {
        this.killerMove = killerMove;
    }

    /**
     * Freezes the game (turn timer, rolls) the way open dialogs do, while locked is true.
     */
    public void setLocked(boolean locked) {
        skipTimerFlag = locked;
    }

    /**
     * Must be called before onViewCreated to have an effect; onViewCreated clears it after one
     * fresh setup.
     */
    public void setSkipRestore(boolean skipRestore) {
        this.skipRestore = skipRestore;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        this.savedState = savedInstanceState;
        return inflater.inflate(R.layout.fragment_game_new, group, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).restoreImmersiveMode();
        }
        gameBoardMode = AppPreferences.getInstance().getSelectedGameBoard();
        boardPadding = getContext().getResources().getDimensionPixelSize(R.dimen.newGameBoardPadding) * 2;
        isTimerEnabled = AppPreferences.getInstance().isLocalTimerEnabled();
        gameDifficulty = AppPreferences.getInstance().getGameState();
        rolledValueLimit = AppPreferences.getInstance().getSpawnValue(getContext());
        reduceMotion = AppPreferences.getInstance().isShowSafeZone(getContext());
        bonusRollEnabled = AppPreferences.getInstance().isConsecutiveMainSpawnParentRollCutsCoin(getContext());
        maxPlayers = AppPreferences.getInstance().getTokenCount(getContext());
        penaltyRuleEnabled = AppPreferences.getInstance().isConsecutiveMainSpawnParentRollTurnSkip(getContext());
        computeBoardSize();
        // Tokens are 98% of a cell wide. With a 69 px cell that is 6762 / 100 = 67 px, and the
        // height is 67 * 73 / 47 = 104 px for board mode 1 or 67 * 44 / 39 = 75 px otherwise.
        int tokenWidth = boardCellSize * 98 / 100;
        int tokenHeight = gameBoardMode != 1 ? tokenWidth * 44 / 39 : tokenWidth * 73 / 47;
        TokenImages.getInstance().setTokenHeight(tokenHeight);
        TokenImages.getInstance().setTokenWidth(tokenWidth);
        TokenImages.getInstance().setMode(gameBoardMode);
        xpView = (TextView) view.findViewById(R.id.xpView_gameScreen);
        xpView.setVisibility(View.GONE);
        FrameLayout drawingArea = (FrameLayout) view.findViewById(R.id.drawingArea);
        gameBoard = (LinearLayout) view.findViewById(R.id.gameBoard);
        gameBoardImageView = (ImageView) view.findViewById(R.id.gameBoardImageView_game);
        animatingArea = (FrameLayout) view.findViewById(R.id.animatingArea);
        drawingAreaToken = (FrameLayout) view.findViewById(R.id.drawingArea_token);
        tutorialMessageParent = (FrameLayout) view.findViewById(R.id.tutorialMsgParent_game);
        tutorialMessageText = (TextView) view.findViewById(R.id.text_tutorialMessageDialog);
        topRightInfoParent = view.findViewById(R.id.topRightInfoParent_game);
        topRightInfoText = (TextView) view.findViewById(R.id.textInfo_topRight);
        View infoBackground2 = view.findViewById(R.id.bg_topRightInfo_2);
        View infoBackground = view.findViewById(R.id.bg_topRightInfo);
        infoBackground2.setVisibility(View.VISIBLE);
        infoBackground.setVisibility(View.INVISIBLE);
        topRightInfoParent.setVisibility(View.GONE);
        parentTopLeft = view.findViewById(R.id.parent_top_left);
        parentTopRight = view.findViewById(R.id.parent_top_right);
        parentBottomLeft = view.findViewById(R.id.parent_bottom_left);
        parentBottomRight = view.findViewById(R.id.parent_bottom_right);
        diceViewTopLeft = view.findViewById(R.id.dice_top_left);
        diceViewTopRight = view.findViewById(R.id.dice_top_right);
        diceViewBottomLeft = view.findViewById(R.id.dice_bottom_left);
        diceViewBottomRight = view.findViewById(R.id.dice_bottom_right);
        turnIndicatorParentTopLeft = view.findViewById(R.id.turnIndicatorParent_topLeft);
        turnIndicatorParentTopRight = view.findViewById(R.id.turnIndicatorParent_topRight);
        turnIndicatorParentBottomLeft = view.findViewById(R.id.turnIndicatorParent_bottomLeft);
        turnIndicatorParentBottomRight = view.findViewById(R.id.turnIndicatorParent_bottomRight);
        turnIndicatorTopLeft = view.findViewById(R.id.turnIndicator_topLeft);
        turnIndicatorTopRight = view.findViewById(R.id.turnIndicator_topRight);
        turnIndicatorBottomLeft = view.findViewById(R.id.turnIndicator_bottomLeft);
        turnIndicatorBottomRight = view.findViewById(R.id.turnIndicator_bottomRight);
        sideMenuStub = (ViewStub) view.findViewById(R.id.side_menu_stub);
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
        diceDialogTopLeft = view.findViewById(R.id.diceDialog_topLeft);
        progressTopLeft = (ProgressPieView) view.findViewById(R.id.progressPieView_top_left);
        playerDpTopLeft = (ImageView) view.findViewById(R.id.playerDp_top_left);
        trophyTopRight = view.findViewById(R.id.trophyView_topRight);
        playerNameTopRight = (TextView) view.findViewById(R.id.playerName_topRight);
        diceDialogTopRight = view.findViewById(R.id.diceDialog_topRight);
        progressTopRight = (ProgressPieView) view.findViewById(R.id.progressPieView_top_right);
        playerDpTopRight = (ImageView) view.findViewById(R.id.playerDp_top_right);
        trophyBottomLeft = view.findViewById(R.id.trophyView_bottomLeft);
        playerNameBottomLeft = (TextView) view.findViewById(R.id.playerName_bottomLeft);
        diceDialogBottomLeft = view.findViewById(R.id.diceDialog_bottomLeft);
        progressBottomLeft = (ProgressPieView) view.findViewById(R.id.progressPieView_bottom_left);
        playerDpBottomLeft = (ImageView) view.findViewById(R.id.playerDp_bottom_left);
        trophyBottomRight = view.findViewById(R.id.trophyView_bottomRight);
        playerNameBottomRight = (TextView) view.findViewById(R.id.playerName_bottomRight);
        diceDialogBottomRight = view.findViewById(R.id.diceDialog_bottomRight);
        progressBottomRight = (ProgressPieView) view.findViewById(R.id.progressPieView_bottom_right);
        playerDpBottomRight = (ImageView) view.findViewById(R.id.playerDp_bottom_right);
        topBarRightItem = view.findViewById(R.id.topBarRightItem_gameScreen);
        topBarRightItem.setOnClickListener(onClickListener);
        view.findViewById(R.id.topBarLeftItem_gameScreen_touch).setOnClickListener(onClickListener);
        diceDialogBottomLeft.setOnClickListener(onClickListener);
        diceDialogTopLeft.setOnClickListener(onClickListener);
        diceDialogTopRight.setOnClickListener(onClickListener);
        diceDialogBottomRight.setOnClickListener(onClickListener);
        playerDpTopLeft.setOnLongClickListener(onLongClickListener);
        playerDpTopRight.setOnLongClickListener(onLongClickListener);
        playerDpBottomLeft.setOnLongClickListener(onLongClickListener);
        playerDpBottomRight.setOnLongClickListener(onLongClickListener);
        // BoardView draws nothing of its own here; it reports touches and size changes back
        // through boardCallbacks.
        gameBoardView = new BoardView(getContext());
        gameBoardView.setCallBacks(boardCallbacks);
        drawingArea.addView(gameBoardView);
        updateBoardImage();
        // Restore path. Each field is read back with Gson from the key onSaveInstanceState wrote,
        // and only local games write them.
        if (bundle != null && !skipRestore) {
            game = new Gson().fromJson(bundle.getString("game"), LudoGame.class);
            isMultiPlayerGame = bundle.getBoolean("isMultiPlayerGame", isMultiPlayerGame);
            currentPlayerColor = new Gson().fromJson(bundle.getString("currentPlayerColor"), Player.Color.class);
            movingToken = new Gson().fromJson(bundle.getString("movingToken"), Token.class);
            killerMove = new Gson().fromJson(bundle.getString("killerMove"), Move.class);
            movingKilledToken = new Gson().fromJson(bundle.getString("movingKilledToken"), Token.class);
            isDiceAnimating = bundle.getBoolean("isDiceAnimating", false);
            currentMove = new Gson().fromJson(bundle.getString("currentMove"), Move.class);
            isTutorialGame = bundle.getBoolean("isTutorialGame", false);
            canShowTutorialMessage = bundle.getBoolean("canShowTutorialMessage", false);
            tutorialMessageCounter = bundle.getInt("currentMessageCounter", 0);
            gameOverState = bundle.getInt("gameOverState", 0);
            if (!isMultiPlayerGame) {
                // Rotation must be set before resetBoardLayout, since the delayed layout turns the
                // tile map by boardRotation and fills the seats from it.
                if (currentPlayerColor != null) {
                    rotateToColor(currentPlayerColor);
                }
                if (game != null) {
                    try {
                        // The info text is rebuilt from the fragment's "data" argument; a
                        // malformed payload only leaves it unset.
                        JSONObject object = new JSONObject(getArguments().getString("data"));
                        Player[] players = new Gson().fromJson(object.getString("players"), Player[].class);
                        topRightInfoText.setText(getString(R.string.gameModeFiller, buildModeName(object)) + "\n"
                                + getString(R.string.playerCountFiller, String.valueOf(players.length)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A started game resumes at the interrupted step; an unstarted one starts from
                    // the first turn, after the tutorial dialog for tutorial games.
                    if (game.getStarted()) {
                        resetBoardLayout(true);
                    } else {
                        if (isTutorialGame) {
                            showTutorialDialog();
                        }
                        resetBoardLayout(false);
                    }
                }
            }
        } else {
            // New-game path. Trophies and the board stay hidden until layoutBoard's entry
            // animation reveals the board.
            trophyBottomLeft.setVisibility(View.GONE);
            trophyBottomRight.setVisibility(View.GONE);
            trophyTopLeft.setVisibility(View.GONE);
            trophyTopRight.setVisibility(View.GONE);
            gameBoard.setVisibility(View.INVISIBLE);
            gameBoardView.setVisibility(View.INVISIBLE);
            ToastManager.getInstance().showToast("Game mode: " + gameDifficulty);
            setupNewGame();
            if (isTutorialGame) {
                showTutorialDialog();
            }
            resetBoardLayout(false);
            showGameInterstitial();
            // Cleared after one fresh setup so a later recreation restores from the Bundle again.
            if (skipRestore) {
                skipRestore = false;
            }
        }
        noopAfterLayout();
        if (getActivity() != null) {
            try {
                ((MainActivity) getActivity()).onGameScreenCreated();
            } catch (Exception e) {}
        }
    }

    /**
     * Counts a started game and chooses between an interstitial, a rewarded ad or nothing. Ad-free
     * users return before the counter moves and tutorial games never show one. The count must be a
     * positive multiple of the frequency: with frequency 3, counts 3, 6 and 9 pass. The
     * interstitial also needs the configured interval since the last one, where 0 counts as never
     * shown; a loaded rewarded ad is shown without that interval check unless a reward is pending.
     */
    private void showGameInterstitial() {
        try {
            if (getActivity() != null) {
                Log.d("###", "show game_interstitial");
                if (HomeFragment.isAdsRemoved() || AppPreferences.getInstance().isAdsPurchased(getContext())) {
                    return;
                }
                Log.d("###", "game_interstitial: ads not purchased");
                ((MainActivity) getActivity()).setGamesPlayedCount(((MainActivity) getActivity()).getGamesPlayedCount() + 1);
                if (!isTutorialGame && AppPreferences.getInstance().isGameInterstitialEnabled()
                        && AppPreferences.getInstance().getGameStartAdsFrequency() > 0
                        && ((MainActivity) getActivity()).getGamesPlayedCount() > 0
                        && ((MainActivity) getActivity()).getGamesPlayedCount() % AppPreferences.getInstance().getGameStartAdsFrequency() == 0) {
                    Log.d("###", "game_interstitial: frequency matched");
                    long lastShown = ((MainActivity) getActivity()).getLastShownTime();
                    boolean intervalPassed = false;
                    if (lastShown == 0L || Calendar.getInstance().getTimeInMillis() - lastShown >= AppPreferences.getInstance().getInterstitialInterval()) {
                        intervalPassed = true;
                    }
                    if (((MainActivity) getActivity()).isRewardPending()) {
                        Log.d("###", "game_interstitial: rewarded Ad shown");
                        if (intervalPassed) {
                            Log.d("###", "game_interstitial: time interval matched");
                            ((MainActivity) getActivity()).showInterstitialAd();
                        } else {
                            Log.d("###", "game_interstitial: time interval check failed");
                        }
                    } else if (!((MainActivity) getActivity()).isRewardedAdLoaded()) {
                        Log.d("###", "game_interstitial: rewarded Ad not loaded");
                        if (intervalPassed) {
                            Log.d("###", "game_interstitial: time interval matched");
                            ((MainActivity) getActivity()).showInterstitialAd();
                        } else {
                            Log.d("###", "game_interstitial: time interval check failed");
                        }
                    } else {
                        Log.d("###", "game_interstitial: showing rewarded Ad");
                        ((MainActivity) getActivity()).showRewardedAd();
                    }
                } else {
                    Log.d("###", "game_interstitial: frequency check failed");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 2 pairs its image with its own base; mode 3 and every other value share
     * game_board_base.
     */
    private void updateBoardImage() {
        if (getContext() != null && gameBoardImageView != null && gameBoard != null) {
            switch (gameBoardMode) {
                case 2:
                    gameBoardImageView.setImageResource(R.drawable.game_board_2);
                    gameBoard.setBackgroundResource(R.drawable.game_board_2_base);
                    break;
                case 3:
                    gameBoardImageView.setImageResource(R.drawable.game_board_3);
                    gameBoard.setBackgroundResource(R.drawable.game_board_base);
                    break;
                default:
                    gameBoardImageView.setImageResource(R.drawable.game_board_1);
                    gameBoard.setBackgroundResource(R.drawable.game_board_base);
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!skipTimerFlag) {
            skipTimerFlag = true;
        } else {
            resumeSkip = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if (!resumeSkip) {
            skipTimerFlag = false;
        } else {
            resumeSkip = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (game != null && game.hasMultipleActive()) {
            if (isMultiPlayerGame && multiplayerSync != null) {
                multiplayerSync.hideLoading();
            }
            stoppedForGame = true;
            stopTimer();
        }
        stopStarEffects();
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.log("###", "gameFrag on start");
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onGameScreenStarted();
        }
        if (game != null && stoppedForGame) {
            stoppedForGame = false;
            startTimer();
        }
        try {
            recomputeTileRects();
            if (game != null) {
                game.refreshPieceCoords();
                if (gameBoardView != null) {
                    gameBoardView.invalidate();
                }
                layoutTokens(getContext(), boardRotation, gameBoardMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        isResumed = false;
        if (game != null && !isMultiPlayerGame) {
            bundle.putString("game", new Gson().toJson(game, LudoGame.class));
            bundle.putBoolean("isMultiPlayerGame", isMultiPlayerGame);
            bundle.putString("currentPlayerColor", new Gson().toJson(currentPlayerColor));
            bundle.putBoolean("isTutorialGame", isTutorialGame);
            bundle.putBoolean("canShowTutorialMessage", canShowTutorialMessage);
            bundle.putInt("currentMessageCounter", tutorialMessageCounter);
            bundle.putString("currentMove", new Gson().toJson(currentMove, Move.class));
            bundle.putString("movingToken", new Gson().toJson(movingToken, Token.class));
            bundle.putString("killerMove", new Gson().toJson(killerMove, Move.class));
            bundle.putString("movingKilledToken", new Gson().toJson(movingKilledToken, Token.class));
            bundle.putBoolean("isDiceAnimating", isDiceAnimating);
            bundle.putInt("gameOverState", gameOverState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopTimer();
        sideMenuContainer = null;
        TokenImages.getInstance().clearCache();
        if (tileCoords != null) {
            tileCoords.clear();
            tileCoords = null;
        }
        if (tileScreenRects != null) {
            tileScreenRects.clear();
            tileScreenRects = null;
        }
    }

    /**
     * Puts the given colour in the bottom-left seat: green needs 270 degrees, yellow 180, blue 90.
     * Red already sits there at 0 degrees, so boardRotation is left unchanged.
     */
    private void rotateToColor(Player.Color color) {
        switch (color) {
            case GREEN:
                rotateBoard(270.0F);
                break;
            case YELLOW:
                rotateBoard(180.0F);
                break;
            case BLUE:
                rotateBoard(90.0F);
                break;
            default:
                break;
        }
    }

    /**
     * Only the board image turns, over 1 ms; the tile map is turned separately by rotateTileMap.
     * isAnimatingBoard stays true until startGame or resumeGame clears it.
     */
    private void rotateBoard(float rotation) {
        this.boardRotation = rotation;
        ObjectAnimator animator = ObjectAnimator.ofFloat(gameBoardImageView, LinearLayout.ROTATION, new float[]{0.0F, rotation});
        animator.setDuration(1L);
        animator.addListener(animatorListener);
        isAnimatingBoard = true;
        animator.start();
    }

    private void resetBoardLayout(boolean restored) {
        // Hidden first so the entry animation in layoutBoard reveals the board.
        gameBoard.setVisibility(View.INVISIBLE);
        layoutBoard(0, restored);
    }

    private boolean isNexus7() {
        return Build.MODEL.equalsIgnoreCase("nexus 7");
    }

    /**
     * Fits the board to the screen with a cell size that divides the playable area exactly.
     * Without an activity nothing is computed and the size fields keep their previous values.
     */
    private void computeBoardSize() {
        if (getActivity() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int heightPixels = metrics.heightPixels;
            int widthPixels = metrics.widthPixels;
            Log.d("screen height", String.valueOf(heightPixels / metrics.density));
            Log.d("screen width", String.valueOf(widthPixels / metrics.density));
            // Starts from the shorter screen side minus half the padding. Example: 1080×1920 at
            // density 3 with boardPadding 24 gives 1068; 360 dp is neither tablet nor small, so no
            // scaling applies.
            int boardSize = Math.min(widthPixels, heightPixels) - boardPadding / 2;
            if (isTabletScreen(metrics)) {
                boardSize = boardSize * 75 / 100;
            } else if (isSmallScreen(metrics)) {
                boardSize = boardSize * 85 / 100;
            } else if (isNexus7()) {
                boardSize = boardSize * 95 / 100;
            }
            // the playable area must divide evenly into the 15x15 grid
            int remainder = (boardSize - boardPadding) % 15;
            // Continuing the example, (1068 − 24) % 15 = 9, so boardSize drops to 1059 and each
            // cell is (1059 − 24) / 15 = 69 px.
            if (remainder > 0) {
                boardSize -= remainder;
            }
            boardCellSize = (boardSize - boardPadding) / 15;
            // Half the padding is added to the height because the bottom padding is the full value
            // while the top is half; 1059 wide gives 1071 tall.
            boardHeight = boardPadding / 2 + boardSize;
            boardWidth = boardSize;
        }
    }

    /**
     * The shorter side in dp must lie strictly between 600 and 770; a 1200×1920 screen at density
     * 2 is exactly 600 dp and does not count.
     */
    private boolean isTabletScreen(DisplayMetrics metrics) {
        float density = metrics.density;
        float min = Math.min(metrics.widthPixels / density, metrics.heightPixels / density);
        return min > 600.0F && min < 770.0F;
    }

    private boolean isSmallScreen(DisplayMetrics metrics) {
        float density = metrics.density;
        return Math.min(metrics.widthPixels / density, metrics.heightPixels / density) < 360.0F;
    }

    /**
     * Human roll request. It only proceeds once the game has started, at least two players are
     * active, the game is not paused and the current player is human and may roll. In multiplayer
     * only this device's colour may roll, and only while moveHandled is false. An unstarted game
     * shows a toast instead.
     */
    private void rollDiceIfReady() {
        if (game.getCurrentPlayerIndex() == -1) {
            boolean multiPlayer = this.isMultiPlayerGame;
        }
        if (game.getCurrentPlayerIndex() > -1) {
            if (game.hasMultipleActive() && !skipTimerFlag) {
                Player player = game.getCurrentPlayer();
                if (player != null && player.getType().equals(Player.PlayerType.NORMAL) && game.canRoll()) {
                    if (this.isMultiPlayerGame) {
                        if (player.getColor().equals(currentPlayerColor) && !moveHandled) {
                            moveHandled = false;
                            rollDice();
                        }
                    } else {
                        rollDice();
                    }
                }
            }
        } else {
            ToastManager.getInstance().showMessage(getString(R.string.gameNotStarted), false);
        }
    }

    /**
     * Builds a new game from the JSON "data" argument. Each player's setDifficulty receives the
     * player count, which seeds the value later sorted as finishing rank, so players who never
     * finish sort after finishers ranked 1, 2 and so on. A JSON error is printed and leaves game
     * unset.
     */
    private void setupNewGame() {
        try {
            JSONObject object = new JSONObject(getArguments().getString("data"));
            isTutorialGame = object.optBoolean("isTutorial", false);
            int localGameMode = object.optInt("localGameMode", 0);
            Player[] players = new Gson().fromJson(object.getString("players"), Player[].class);
            movingToken = null;
            movingKilledToken = null;
            killerMove = null;
            turnTransitioning = true;
            if (!isMultiPlayerGame && players != null && players.length > 0) {
                currentPlayerColor = players[0].getColor();
            }
            canShowTutorialMessage = true;
            hideTrophies();
            // Rotation is fixed before the game exists so the later layout fills seats and tiles
            // for this colour.
            rotateToColor(currentPlayerColor);
            game = new LudoGame(isMultiPlayerGame, boardCellSize, localGameMode);
            game.setMovesMade(0);
            int aiCount;
            if (players != null) {
                int length = players.length;
                aiCount = 0;
                for (int index = 0; index < length; index++) {
                    Player player = players[index];
                    if (player.getType().equals(Player.PlayerType.AI)) {
                        aiCount++;
                    }
                    player.setDifficulty(players.length);
                    addPlayer(player);
                }
            } else {
                aiCount = 0;
            }
            // steps encodes the game kind: 2 for multiplayer, 0 for local with at least one AI, 1
            // for local with only humans. buildModeName, getGameLevel, the timer and the score
            // code branch on it.
            if (isMultiPlayerGame) {
                game.setSteps(2);
            } else {
                game.setSteps(aiCount > 0 ? 0 : 1);
            }
            if (game.getSteps() == 0) {
                ((MainActivity) getActivity()).incrementPlays();
            }
            topRightInfoText.setText(getString(R.string.gameModeFiller, buildModeName(object)) + "\n"
                    + getString(R.string.playerCountFiller, String.valueOf(players.length)));
            sendGameStartedEvent();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Label is the mode name followed by the game kind. localGameMode 1 gives the quick string, 2
     * challenge and anything else classic; steps 0 appends the computer string and 1 the local
     * string. Multiplayer (steps 2) and a null game give "". Example: mode 2 with one AI gives
     * challenge + " " + computer.
     */
    private String buildModeName(JSONObject object) {
        if (game != null) {
            String modeName;
            switch (object.optInt("localGameMode", 0)) {
                case 1:
                    modeName = getString(R.string.quick);
                    break;
                case 2:
                    modeName = getString(R.string.challenge);
                    break;
                default:
                    modeName = getString(R.string.classic);
                    break;
            }
            switch (game.getSteps()) {
                case 0:
                    return modeName + " " + getString(R.string.computer);
                case 1:
                    return modeName + " " + getString(R.string.local);
                default:
                    return "";
            }
        }
        return "";
    }

    /**
     * Builds an event object with header, user and data sections. property1 holds the game kind,
     * property2 the player count and property4 the config mismatch flag as text; country falls
     * back to "" when none is found.
     */
    private void sendGameStartedEvent() {
        String country = LudoUtils.getCountryCode(getContext());
        JsonObject header = new JsonObject();
        header.addProperty("versionName", "9.20");
        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", Integer.valueOf(1));
        String userType = ((MainActivity) getActivity()).getUserType();
        user.addProperty("type", userType == null ? "" : userType);
        header.addProperty("callType", Integer.valueOf(0));
        header.addProperty("callName", "event");
        JsonObject data = new JsonObject();
        data.addProperty("eId", "Game Started");
        data.addProperty("appNm", "ludo");
        data.addProperty("property1", Integer.valueOf(game.getSteps()));
        data.addProperty("property2", Integer.valueOf(game.getPlayers().size()));
        data.addProperty("property3", "");
        data.addProperty("property4", String.valueOf(LudoUtils.isConfigMismatch(getContext())));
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

    /**
     * Same shape as the start event, with eId "Game Completed"; finishGame runs it once per game
     * end.
     */
    private void sendGameCompletedEvent() {
        String country = LudoUtils.getCountryCode(getContext());
        JsonObject header = new JsonObject();
        header.addProperty("versionName", "9.20");
        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", Integer.valueOf(1));
        String userType = ((MainActivity) getActivity()).getUserType();
        user.addProperty("type", userType == null ? "" : userType);
        header.addProperty("callType", Integer.valueOf(0));
        header.addProperty("callName", "event");
        JsonObject data = new JsonObject();
        data.addProperty("eId", "Game Completed");
        data.addProperty("appNm", "ludo");
        data.addProperty("property1", Integer.valueOf(game.getSteps()));
        data.addProperty("property2", Integer.valueOf(game.getPlayers().size()));
        data.addProperty("property3", "");
        data.addProperty("property4", String.valueOf(LudoUtils.isConfigMismatch(getContext())));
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

    private void hideTrophies() {
        trophyBottomLeft.setVisibility(View.GONE);
        trophyBottomRight.setVisibility(View.GONE);
        trophyTopLeft.setVisibility(View.GONE);
        trophyTopRight.setVisibility(View.GONE);
    }

    /**
     * Sizes and pads the board, then plays the entry animation. The game starts or resumes 200 ms
     * after that animation ends, once rotateTileMap has turned the tiles for boardRotation and
     * every player's seat is filled. Both delayed callbacks check getContext, so a fragment
     * detached in between does nothing. The size argument does not change the layout.
     */
    private void layoutBoard(int size, final boolean restored) {
        int remainder = (size - boardPadding) % 15;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gameBoard.getLayoutParams();
        layoutParams.height = boardHeight;
        layoutParams.width = boardWidth;
        gameBoard.setLayoutParams(layoutParams);
        // Left, top and right get half the padding and the bottom the full value; with
        // boardPadding 24 that is 12, 12, 12 and 24, matching boardHeight = boardWidth + 12.
        gameBoard.setPadding(boardPadding / 2, boardPadding / 2, boardPadding / 2, boardPadding);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.splash_enter);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation endedAnimation) {
                if (GameFragment.this.getContext() != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (GameFragment.this.getContext() != null) {
                                GameFragment.this.rotateTileMap(GameFragment.this.boardRotation);
                                for (Player player : GameFragment.this.game.getPlayers()) {
                                    GameFragment.this.setupPlayerSlot(player);
                                }
                                if (restored) {
                                    GameFragment.this.resumeGame();
                                } else {
                                    GameFragment.this.startGame();
                                }
                            }
                        }
                    }, 200L);
                }
            }

            @Override
            public void onAnimationRepeat(Animation repeatedAnimation) {}

            @Override
            public void onAnimationStart(Animation startedAnimation) {}
        });
        // Only local games take the _ns drawables, and only when reduceMotion is false.
        if (!isMultiPlayerGame && !reduceMotion) {
            setBoardImageNoAnim();
        }
        gameBoard.setAnimation(animation);
        gameBoard.setVisibility(View.VISIBLE);
    }

    private void setBoardImageNoAnim() {
        switch (gameBoardMode) {
            case 2:
                gameBoardImageView.setImageResource(R.drawable.game_board_2_ns);
                gameBoard.setBackgroundResource(R.drawable.game_board_2_base);
                break;
            case 3:
                gameBoardImageView.setImageResource(R.drawable.game_board_3_ns);
                gameBoard.setBackgroundResource(R.drawable.game_board_base);
                break;
            default:
                gameBoardImageView.setImageResource(R.drawable.game_board_1_ns);
                gameBoard.setBackgroundResource(R.drawable.game_board_base);
                break;
        }
    }

    public void addPlayer(Player player) {
        game.addPlayer(player);
    }

    /**
     * Fills the seat for a colour. At 0 degrees green is top-left, yellow top-right, blue
     * bottom-right and red bottom-left; each 90-degree step moves every colour one seat clockwise,
     * matching the turned board image. Only top seats go through resetRotations. getPlayerForSeat,
     * hidePlayerSlot, showTurnIndicator, updateTimerDisplay, showCompletedBadge, hideTurnIndicator
     * and animateDiceRoll use the same table.
     */
    private void setupPlayerSlot(Player player) {
        if (boardRotation == 270.0F) {
            switch (player.getColor()) {
                case GREEN:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    playerDpBottomLeft.setBackgroundResource(R.drawable.green_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpBottomLeft, player.getAvatar());
                    setBackgroundRes(diceDialogBottomLeft, R.drawable.green_dice_bg);
                    playerNameBottomLeft.setText(player.getName());
                    break;
                case YELLOW:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    playerDpTopLeft.setBackgroundResource(R.drawable.yellow_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpTopLeft, player.getAvatar());
                    setBackgroundRes(diceDialogTopLeft, R.drawable.yellow_dice_bg);
                    playerNameTopLeft.setText(player.getName());
                    resetRotations(playerDpTopLeft, playerNameTopLeft, trophyTopLeft, diceViewTopLeft, progressTopLeft);
                    break;
                case BLUE:
                    parentTopRight.setVisibility(View.VISIBLE);
                    playerDpTopRight.setBackgroundResource(R.drawable.blue_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpTopRight, player.getAvatar());
                    setBackgroundRes(diceDialogTopRight, R.drawable.blue_dice_bg);
                    playerNameTopRight.setText(player.getName());
                    resetRotations(playerDpTopRight, playerNameTopRight, trophyTopRight, diceViewTopRight, progressTopRight);
                    break;
                case RED:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    playerDpBottomRight.setBackgroundResource(R.drawable.red_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpBottomRight, player.getAvatar());
                    setBackgroundRes(diceDialogBottomRight, R.drawable.red_dice_bg);
                    playerNameBottomRight.setText(player.getName());
                    break;
                default:
                    break;
            }
        } else if (boardRotation == 180.0F) {
            switch (player.getColor()) {
                case GREEN:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    playerDpBottomRight.setBackgroundResource(R.drawable.green_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpBottomRight, player.getAvatar());
                    setBackgroundRes(diceDialogBottomRight, R.drawable.green_dice_bg);
                    playerNameBottomRight.setText(player.getName());
                    break;
                case YELLOW:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    playerDpBottomLeft.setBackgroundResource(R.drawable.yellow_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpBottomLeft, player.getAvatar());
                    setBackgroundRes(diceDialogBottomLeft, R.drawable.yellow_dice_bg);
                    playerNameBottomLeft.setText(player.getName());
                    break;
                case BLUE:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    playerDpTopLeft.setBackgroundResource(R.drawable.blue_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpTopLeft, player.getAvatar());
                    setBackgroundRes(diceDialogTopLeft, R.drawable.blue_dice_bg);
                    playerNameTopLeft.setText(player.getName());
                    resetRotations(playerDpTopLeft, playerNameTopLeft, trophyTopLeft, diceViewTopLeft, progressTopLeft);
                    break;
                case RED:
                    parentTopRight.setVisibility(View.VISIBLE);
                    playerDpTopRight.setBackgroundResource(R.drawable.red_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpTopRight, player.getAvatar());
                    setBackgroundRes(diceDialogTopRight, R.drawable.red_dice_bg);
                    playerNameTopRight.setText(player.getName());
                    resetRotations(playerDpTopRight, playerNameTopRight, trophyTopRight, diceViewTopRight, progressTopRight);
                    break;
                default:
                    break;
            }
        } else if (boardRotation == 90.0F) {
            switch (player.getColor()) {
                case GREEN:
                    parentTopRight.setVisibility(View.VISIBLE);
                    playerDpTopRight.setBackgroundResource(R.drawable.green_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpTopRight, player.getAvatar());
                    setBackgroundRes(diceDialogTopRight, R.drawable.green_dice_bg);
                    playerNameTopRight.setText(player.getName());
                    resetRotations(playerDpTopRight, playerNameTopRight, trophyTopRight, diceViewTopRight, progressTopRight);
                    break;
                case YELLOW:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    playerDpBottomRight.setBackgroundResource(R.drawable.yellow_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpBottomRight, player.getAvatar());
                    setBackgroundRes(diceDialogBottomRight, R.drawable.yellow_dice_bg);
                    playerNameBottomRight.setText(player.getName());
                    break;
                case BLUE:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    playerDpBottomLeft.setBackgroundResource(R.drawable.blue_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpBottomLeft, player.getAvatar());
                    setBackgroundRes(diceDialogBottomLeft, R.drawable.blue_dice_bg);
                    playerNameBottomLeft.setText(player.getName());
                    break;
                case RED:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    playerDpTopLeft.setBackgroundResource(R.drawable.red_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpTopLeft, player.getAvatar());
                    setBackgroundRes(diceDialogTopLeft, R.drawable.red_dice_bg);
                    playerNameTopLeft.setText(player.getName());
                    resetRotations(playerDpTopLeft, playerNameTopLeft, trophyTopLeft, diceViewTopLeft, progressTopLeft);
                    break;
                default:
                    break;
            }
        } else {
            switch (player.getColor()) {
                case GREEN:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    playerDpTopLeft.setBackgroundResource(R.drawable.green_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpTopLeft, player.getAvatar());
                    setBackgroundRes(diceDialogTopLeft, R.drawable.green_dice_bg);
                    playerNameTopLeft.setText(player.getName());
                    resetRotations(playerDpTopLeft, playerNameTopLeft, trophyTopLeft, diceViewTopLeft, progressTopLeft);
                    break;
                case YELLOW:
                    parentTopRight.setVisibility(View.VISIBLE);
                    playerDpTopRight.setBackgroundResource(R.drawable.yellow_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpTopRight, player.getAvatar());
                    setBackgroundRes(diceDialogTopRight, R.drawable.yellow_dice_bg);
                    playerNameTopRight.setText(player.getName());
                    resetRotations(playerDpTopRight, playerNameTopRight, trophyTopRight, diceViewTopRight, progressTopRight);
                    break;
                case BLUE:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    playerDpBottomRight.setBackgroundResource(R.drawable.blue_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpBottomRight, player.getAvatar());
                    setBackgroundRes(diceDialogBottomRight, R.drawable.blue_dice_bg);
                    playerNameBottomRight.setText(player.getName());
                    break;
                case RED:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    playerDpBottomLeft.setBackgroundResource(R.drawable.red_player_bg);
                    GameImageUtils.loadAvatar(getContext(), playerDpBottomLeft, player.getAvatar());
                    setBackgroundRes(diceDialogBottomLeft, R.drawable.red_dice_bg);
                    playerNameBottomLeft.setText(player.getName());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any failure while loading the drawable is printed and the view keeps its old background.
     */
    private void setBackgroundRes(View view, int resId) {
        try {
            if (getContext() != null) {
                view.setBackground(AppCompatResources.getDrawable(getContext(), resId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // In local games the seats on the far side are turned to face the opposite player.
    private void resetRotations(View dp, View name, View trophy, View dice, View progress) {
        if (game.getSteps() == 1) {
            ObjectAnimator dpAnimator = ObjectAnimator.ofFloat(dp, View.ROTATION, new float[]{0.0F, 180.0F});
            dpAnimator.setDuration(1L);
            dpAnimator.start();
            ObjectAnimator nameAnimator = ObjectAnimator.ofFloat(name, View.ROTATION, new float[]{0.0F, 180.0F});
            nameAnimator.setDuration(1L);
            nameAnimator.start();
            ObjectAnimator trophyAnimator = ObjectAnimator.ofFloat(trophy, View.ROTATION, new float[]{0.0F, 180.0F});
            trophyAnimator.setDuration(1L);
            trophyAnimator.start();
            ObjectAnimator diceAnimator = ObjectAnimator.ofFloat(dice, View.ROTATION, new float[]{0.0F, 180.0F});
            diceAnimator.setDuration(1L);
            diceAnimator.start();
            ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(progress, View.ROTATION, new float[]{0.0F, 180.0F});
            progressAnimator.setDuration(1L);
            progressAnimator.start();
        }
    }

    /**
     * Removes a player mid-game and keeps the turn order valid. If the removed player was current,
     * the turn passes to the next player; otherwise the current player keeps the turn. Token views
     * are rebuilt because the player list changed.
     */
    private void removePlayer(Player player) {
        if (game != null && player != null) {
            clearTokenHighlightsFor(player);
            int removedIndex = game.indexOfPlayer(player.getColor());
            int currentIndex = game.getCurrentPlayerIndex();
            Player currentPlayer = null;
            Player nextPlayer;
            // The next player is found before removal because removing shifts the index of every
            // later player.
            if (currentIndex == removedIndex) {
                int nextIndex = game.nextIndex(removedIndex);
                nextPlayer = game.getPlayer(nextIndex);
            } else {
                currentPlayer = game.getCurrentPlayer();
                nextPlayer = null;
            }
            hidePlayerSlot(player);
            game.removePlayer(player);
            rebuildTokenViews();
            if (nextPlayer != null) {
                int nextPlayerIndex = game.indexOfPlayer(nextPlayer.getColor());
                game.setCurrentPlayerIndex(nextPlayerIndex);
                startTurnFor(nextPlayer);
            } else if (currentPlayer != null) {
                // Example: players green, yellow, blue, red with blue current at index 2; removing
                // yellow moves blue to index 1, so the index is set to 1.
                game.setCurrentPlayerIndex(game.indexOfPlayer(currentPlayer.getColor()));
            }
            gameBoardView.invalidate();
        }
    }

    /**
     * Hides the seat that setupPlayerSlot's table assigns to this colour at the current rotation.
     */
    private void hidePlayerSlot(Player player) {
        if (boardRotation == 270.0F) {
            switch (player.getColor()) {
                case GREEN:
                    parentBottomLeft.setVisibility(View.GONE);
                    break;
                case YELLOW:
                    parentTopLeft.setVisibility(View.GONE);
                    break;
                case BLUE:
                    parentTopRight.setVisibility(View.GONE);
                    break;
                case RED:
                    parentBottomRight.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } else if (boardRotation == 180.0F) {
            switch (player.getColor()) {
                case GREEN:
                    parentBottomRight.setVisibility(View.GONE);
                    break;
                case YELLOW:
                    parentBottomLeft.setVisibility(View.GONE);
                    break;
                case BLUE:
                    parentTopLeft.setVisibility(View.GONE);
                    break;
                case RED:
                    parentTopRight.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } else if (boardRotation == 90.0F) {
            switch (player.getColor()) {
                case GREEN:
                    parentTopRight.setVisibility(View.GONE);
                    break;
                case YELLOW:
                    parentBottomRight.setVisibility(View.GONE);
                    break;
                case BLUE:
                    parentBottomLeft.setVisibility(View.GONE);
                    break;
                case RED:
                    parentTopLeft.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } else {
            switch (player.getColor()) {
                case GREEN:
                    parentTopLeft.setVisibility(View.GONE);
                    break;
                case YELLOW:
                    parentTopRight.setVisibility(View.GONE);
                    break;
                case BLUE:
                    parentBottomRight.setVisibility(View.GONE);
                    break;
                case RED:
                    parentBottomLeft.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches by view id and returns true when the id is handled. Seats are numbered 1
     * top-left, 2 top-right, 3 bottom-left, 4 bottom-right, as getPlayerForSeat expects. All four
     * dice dialogs call rollDiceIfReady, which decides on its own whether a roll is allowed.
     */
    private boolean handleClickAction(View view) {
        switch (view.getId()) {
            case R.id.diamondParent_game:
                openSideMenu();
                return true;
            case R.id.diceDialog_bottomLeft:
                hideTopRightInfo();
                rollDiceIfReady();
                return true;
            case R.id.diceDialog_bottomRight:
                hideTopRightInfo();
                rollDiceIfReady();
                return true;
            case R.id.diceDialog_topLeft:
                hideTopRightInfo();
                rollDiceIfReady();
                return true;
            case R.id.diceDialog_topRight:
                hideTopRightInfo();
                rollDiceIfReady();
                return true;
            case R.id.playerDp_bottom_left:
                hideTopRightInfo();
                onSeatClicked(3);
                return true;
            case R.id.playerDp_bottom_right:
                hideTopRightInfo();
                onSeatClicked(4);
                return true;
            case R.id.playerDp_top_left:
                hideTopRightInfo();
                onSeatClicked(1);
                return true;
            case R.id.playerDp_top_right:
                hideTopRightInfo();
                onSeatClicked(2);
                return true;
            case R.id.topBarLeftItem_gameScreen_touch:
                if (sideMenu != null) {
                    dismissSideMenu();
                } else {
                    showSideMenu();
                }
                return true;
            case R.id.topBarRightItem_gameScreen:
                if (topRightInfoParent.getVisibility() != View.VISIBLE) {
                    showTopRightInfo();
                } else {
                    hideTopRightInfo();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * The panel is made invisible first so it gets laid out without showing. The posted step runs
     * after layout, moves a negative x back to 0 so the panel starts on screen, and only then
     * shows it.
     */
    private void showTopRightInfo() {
        if (topRightInfoParent != null) {
            topRightInfoParent.setVisibility(View.INVISIBLE);
            topRightInfoParent.post(new Runnable() {
                @Override
                public void run() {
                    if (GameFragment.this.topRightInfoParent.getX() < 0.0F) {
                        GameFragment.this.topRightInfoParent.setX(0.0F);
                    }
                    GameFragment.this.topRightInfoParent.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hideTopRightInfo() {
        topRightInfoParent.setVisibility(View.GONE);
    }

    /**
     * Acts only in local all-human games (steps 1) and only for a human seat. With exactly two
     * players, the exit flow runs instead of removal; otherwise a confirmation dialog asks before
     * removing.
     */
    private void onSeatClicked(int seat) {
        if (game.getSteps() == 1) {
            Player player = getPlayerForSeat(seat);
            if (player != null && !player.getType().equals(Player.PlayerType.AI)) {
                if (game.getPlayers().size() == 2) {
                    onExitRequested();
                } else {
                    showRemovePlayerDialog(player);
                }
            }
        }
    }

    /**
     * Replaces any open exit dialog and pauses the game while it shows. Cancelling clears the
     * dialog's activity reference and runs the listener's onCancel, which dismisses it and
     * unpauses.
     */
    private void showExitDialog() {
        try {
            dismissLoadingDialog();
            loadingDialog = new GameExitDialog(getContext(), getActivity(), 1);
            loadingDialog.setListener(exitDialogListener);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (GameFragment.this.loadingDialog != null) {
                        GameFragment.this.loadingDialog.clearActivity();
                    }
                    if (GameFragment.this.exitDialogListener != null) {
                        GameFragment.this.exitDialogListener.onCancel();
                    }
                }
            });
            loadingDialog.show();
            skipTimerFlag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always clears skipTimerFlag, even when no dialog was open, so calling it ends a pause from
     * any source.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
        skipTimerFlag = false;
    }

    /**
     * The player is removed only on yes; closing, no and cancel only dismiss the dialog and
     * unpause.
     */
    private void showRemovePlayerDialog(final Player player) {
        try {
            if (getContext() != null) {
                dismissRemoveDialog();
                removePlayerDialog = new ExitDialog(getContext(), 1);
                removePlayerDialog.setTitle(getString(R.string.remove));
                removePlayerDialog.setMessage((CharSequence) getString(R.string.removePlayer));
                removePlayerDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
                removePlayerDialog.setYesText(getString(R.string.yes));
                removePlayerDialog.setCloseVisible(true);
                removePlayerDialog.setNoHidden(true);
                removePlayerDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        if (GameFragment.this.getContext() != null) {
                            GameFragment.this.dismissRemoveDialog();
                            GameFragment.this.removePlayer(player);
                        }
                    }

                    @Override
                    public void onNo() {
                        if (GameFragment.this.getContext() != null) {
                            GameFragment.this.dismissRemoveDialog();
                        }
                    }

                    public void onClose() {
                        if (GameFragment.this.getContext() != null) {
                            GameFragment.this.dismissRemoveDialog();
                        }
                    }
                });
                removePlayerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (GameFragment.this.getContext() != null) {
                            GameFragment.this.dismissRemoveDialog();
                        }
                    }
                });
                removePlayerDialog.show();
                skipTimerFlag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissRemoveDialog() {
        if (removePlayerDialog != null) {
            if (removePlayerDialog.isShowing()) {
                removePlayerDialog.dismiss();
            }
            removePlayerDialog = null;
        }
        skipTimerFlag = false;
    }

    /**
     * Inverse of setupPlayerSlot's seat table. Example: at 180 degrees seat 3, bottom-left, is
     * yellow. Seat numbers outside 1 to 4 give null without looking anything up.
     */
    private Player getPlayerForSeat(int seat) {
        float rotation = this.boardRotation;
        Player noPlayer = null;
        Player.Color color;
        if (rotation == 270.0F) {
            switch (seat) {
                case 1:
                    color = Player.Color.YELLOW;
                    break;
                case 2:
                    color = Player.Color.BLUE;
                    break;
                case 3:
                    color = Player.Color.GREEN;
                    break;
                case 4:
                    color = Player.Color.RED;
                    break;
                default:
                    color = null;
                    break;
            }
        } else if (this.boardRotation == 180.0F) {
            switch (seat) {
                case 1:
                    color = Player.Color.BLUE;
                    break;
                case 2:
                    color = Player.Color.RED;
                    break;
                case 3:
                    color = Player.Color.YELLOW;
                    break;
                case 4:
                    color = Player.Color.GREEN;
                    break;
                default:
                    color = null;
                    break;
            }
        } else if (this.boardRotation == 90.0F) {
            switch (seat) {
                case 1:
                    color = Player.Color.RED;
                    break;
                case 2:
                    color = Player.Color.GREEN;
                    break;
                case 3:
                    color = Player.Color.BLUE;
                    break;
                case 4:
                    color = Player.Color.YELLOW;
                    break;
                default:
                    color = null;
                    break;
            }
        } else {
            switch (seat) {
                case 1:
                    color = Player.Color.GREEN;
                    break;
                case 2:
                    color = Player.Color.YELLOW;
                    break;
                case 3:
                    color = Player.Color.RED;
                    break;
                case 4:
                    color = Player.Color.BLUE;
                    break;
                default:
                    color = null;
                    break;
            }
        }
        return color != null ? game.findPlayer(color) : noPlayer;
    }

    /**
     * Installs the listener and sets turnCount to 1 so the first finisher is ranked 1. Countdown
     * pies are hidden for games against the computer and untimed local games. The first turn goes
     * to this device's colour locally or index 0 in multiplayer, then the timer starts and token
     * views are built. onTurnChange(null) begins that turn without advancing to the next player.
     */
    public void startGame() {
        game.setListener(gameEventListener);
        game.setTurnCount(1);
        if (game.getSteps() == 0 || game.getSteps() == 1 && !isTimerEnabled) {
            progressTopLeft.setVisibility(View.GONE);
            progressTopRight.setVisibility(View.GONE);
            progressBottomRight.setVisibility(View.GONE);
            progressBottomLeft.setVisibility(View.GONE);
        }
        if (!isMultiPlayerGame) {
            game.startTurn(game.indexOfPlayer(currentPlayerColor));
        } else {
            game.startTurn(0);
        }
        game.refreshPieceCoords();
        isAnimatingBoard = false;
        gameBoardView.setVisibility(View.VISIBLE);
        startTimer();
        gameBoardView.invalidate();
        rebuildTokenViews();
        onTurnChange(null, false);
    }

    /**
     * Re-enters the interrupted step from the restored flags: a roll still animating goes to
     * onHumanTurnStart, a finished roll with no walking piece to handleMoveChoice. A piece
     * mid-walk goes to handleTokenArrived, which applies the move without replaying the walk, and
     * a piece being sent back goes to handleKilledTokenArrived. With fewer than two active players
     * or no human active, the game ends.
     */
    public void resumeGame() {
        game.setListener(gameEventListener);
        if (game.getSteps() == 0 || game.getSteps() == 1 && !isTimerEnabled) {
            progressTopLeft.setVisibility(View.GONE);
            progressTopRight.setVisibility(View.GONE);
            progressBottomRight.setVisibility(View.GONE);
            progressBottomLeft.setVisibility(View.GONE);
        }
        if (game.getCurrentPlayer() != null) {
            showTurnIndicator(game.getCurrentPlayer());
            showCompletedPlayers();
            rebuildTokenViews();
            if (game.hasMultipleActive() && game.hasNormalActive()) {
                if (!game.canRoll() && !game.getTurnDone() && isDiceAnimating) {
                    onHumanTurnStart();
                } else if (!game.canRoll() && game.getTurnDone() && movingToken == null) {
                    handleMoveChoice();
                } else if (movingToken != null) {
                    handleTokenArrived();
                } else if (movingKilledToken != null) {
                    handleKilledTokenArrived();
                }
                game.refreshPieceCoords();
                isAnimatingBoard = false;
                gameBoardView.setVisibility(View.VISIBLE);
                startTimer();
                layoutTokens(getContext(), boardRotation, gameBoardMode);
                gameBoardView.invalidate();
            } else {
                handleTurnEnd();
            }
        }
    }

    private void showCompletedPlayers() {
        for (Player player : game.getPlayers()) {
            if (player.getState().equals(Player.PlayerState.COMPLETED)) {
                showCompletedBadge(player);
            }
        }
    }

    /**
     * stopTimer runs first so only one timer ever ticks. At a 16 ms fixed rate there are about 62
     * ticks a second, and each runs on the timer thread, so onTimerTick posts its work to the UI
     * thread.
     */
    private void startTimer() {
        stopTimer();
        if (gameTimer == null) {
            gameTimer = new Timer();
        }
        gameTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                GameFragment.this.onTimerTick();
            }
        }, 0L, 16L);
    }

    /**
     * Does nothing while paused, after a win or when detached. With two or more active players,
     * each tick posts a countdown step with its display update and an AI roll check; with fewer,
     * it posts a stopTimer.
     */
    private void onTimerTick() {
        if (!skipTimerFlag && !game.getWon() && getActivity() != null && getContext() != null) {
            if (game.hasMultipleActive()) {
                if (game.getStarted()) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (GameFragment.this.getContext() != null && GameFragment.this.game.getStarted()) {
                                    if (!GameFragment.this.isDiceAnimating) {
                                        // Subtracting 16 per 16 ms tick makes the 15000 set at
                                        // turn start last about 938 ticks, roughly 15 seconds. The
                                        // countdown is frozen while the dice animates.
                                        GameFragment.this.game.setMovesMade((int) (GameFragment.this.game.getMovesMade() - 16L));
                                    }
                                    GameFragment.this.updateTimerProgress();
                                }
                            }
                        });
                    }
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (GameFragment.this.getContext() != null) {
                                Player player = GameFragment.this.game.getCurrentPlayer();
                                if (player != null && player.getType().equals(Player.PlayerType.AI)
                                        && GameFragment.this.game.canRoll()) {
                                    GameFragment.this.rollDice();
                                }
                            }
                        }
                    });
                }
            } else if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (GameFragment.this.getContext() != null) {
                            GameFragment.this.stopTimer();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns a new list in the original order without UNMOVABLE moves; an empty input gives an
     * empty list.
     */
    private List<Move> filterMovable(List<Move> moves) {
        List<Move> movable = new ArrayList<>();
        for (Move move : moves) {
            if (!move.getType().equals(Move.MoveType.UNMOVABLE)) {
                movable.add(move);
            }
        }
        return movable;
    }

    /**
     * Handles a human's choice while move rings are shown. The piece used is the first one
     * game.getPath returns for the cell; when no move from getMovesFor matches it by colour and
     * number, or the match is UNMOVABLE, nothing happens and the rings stay.
     */
    private void tryMoveToken(int cell) {
        if (highlightingMoves && !moveHandled) {
            Player player = game.getCurrentPlayer();
            if (player != null && player.getType().equals(Player.PlayerType.NORMAL) && !game.canRoll()) {
                Token[] tokens = game.getPath(cell);
                if (tokens.length > 0) {
                    Iterator<Move> iterator = game.getMovesFor(player).iterator();
                    Move move;
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }
                        move = iterator.next();
                    } while (!move.getPiece().getColor().equals(tokens[0].getColor())
                            || move.getPiece().getNumber() != tokens[0].getNumber());
                    if (!move.getType().equals(Move.MoveType.UNMOVABLE)) {
                        highlightingMoves = false;
                        clearTokenHighlights();
                        currentMove = move;
                        movingToken = game.findPieceOf(move.getPiece().getColor(), move.getPiece().getNumber());
                        movingToken.addAllToPath(move.getPath());
                        movingToken.setSafe(true);
                        animateToken(movingToken, null, 0);
                        if (multiplayerSync != null && currentPlayerColor.equals(game.getCurrentPlayer().getColor())) {
                            // Only this device's own moves are sent to the other players.
                            multiplayerSync.showData(buildMoveMessage(move, -1, true, Player.PlayerState.ACTIVE, false, "onTokenMove", -1), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * With a player, ends that player's turn: timeUp is recorded through setAnimated, rings are
     * removed and moveCurrentPiece runs before the next turn starts. With null, as from startGame,
     * only the current player's turn begins. Tokens are laid out again in both cases.
     */
    protected void onTurnChange(Player player, boolean timeUp) {
        highlightingMoves = false;
        if (getContext() != null) {
            if (player != null) {
                game.setAnimated(timeUp);
                clearTokenHighlights();
                game.moveCurrentPiece();
            }
            if (game.getCurrentPlayer() != null) {
                startTurnFor(game.getCurrentPlayer());
            }
            layoutTokens(getContext(), boardRotation, gameBoardMode);
            gameBoardView.invalidate();
        }
    }

    /**
     * Resets per-turn state, refills the countdown to 15000 and increments bonusRolls, which move
     * messages send as "turn". Locally a blocked player is unblocked and skipped at once. A
     * completed or departed player is skipped when more than two players remain in the list; with
     * two or fewer, that player gets the next rank from turnCount and the game ends. Fewer than
     * two active players or no human active also ends it.
     */
    private void startTurnFor(Player player) {
        if (player != null) {
            turnTransitioning = false;
            lastTurnIndex = -1;
            if (game.hasMultipleActive() && game.hasNormalActive()) {
                isDiceAnimating = false;
                game.setMovesMade(15000);
                moveHandled = false;
                if (!player.getState().equals(Player.PlayerState.COMPLETED)
                        && !player.getState().equals(Player.PlayerState.LEFT)) {
                    game.setBonusRolls(game.getBonusRolls() + 1);
                    game.setAnimated(false);
                    if (this.isMultiPlayerGame) {
                        game.setCanRoll(true);
                        playTurnSound(player);
                        onColorChanged(player.getColor());
                        showTurnIndicator(player);
                        game.resetRoll();
                        boolean multiPlayer = this.isMultiPlayerGame;
                    } else if (player.isBlocked()) {
                        player.setBlocked(false);
                        onTurnChange(player, false);
                    } else {
                        game.setCanRoll(true);
                        playTurnSound(player);
                        onColorChanged(player.getColor());
                        showTurnIndicator(player);
                        game.resetRoll();
                    }
                } else if (game.getPlayers().size() > 2) {
                    onTurnChange(player, game.getAnimated());
                } else {
                    player.setDifficulty(game.getTurnCount());
                    game.incrementTurnCount();
                    handleTurnEnd();
                }
            } else {
                handleTurnEnd();
            }
        }
    }

    /**
     * Runs on a new thread. Both branches play the playOpponentTurn sound; only this device's
     * colour also vibrates.
     */
    private void playTurnSound(Player player) {
        if (player.getColor().equals(currentPlayerColor)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (GameFragment.this.getContext() != null) {
                        SoundManager.getInstance().playOpponentTurn(GameFragment.this.getContext());
                        GameFragment.this.vibrateDevice();
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (GameFragment.this.getContext() != null) {
                        SoundManager.getInstance().playOpponentTurn(GameFragment.this.getContext());
                    }
                }
            }).start();
        }
    }

    /**
     * Hides every dice and arrow, then shows the dice of the seat holding this colour with the
     * current roll's face. The seat's arrow starts only when the player may roll now on this
     * device. refreshTutorialMessage runs afterwards.
     */
    private void showTurnIndicator(Player player) {
        int diceFace = getDiceFaceResId();
        if (game != null && player != null) {
            hideDiceViewsBottomRight(View.GONE);
            hideDiceViewsBottomLeft(View.GONE);
            hideDiceViewsRight(View.GONE);
            hideDiceViews(View.GONE);
            turnIndicatorParentTopLeft.setVisibility(View.GONE);
            turnIndicatorParentTopRight.setVisibility(View.GONE);
            turnIndicatorParentBottomLeft.setVisibility(View.GONE);
            turnIndicatorParentBottomRight.setVisibility(View.GONE);
            View diceView = null;
            if (boardRotation == 270.0F) {
                switch (player.getColor()) {
                    case GREEN:
                        hideDiceViewsBottomLeft(View.VISIBLE);
                        diceView = diceViewBottomLeft;
                        showBottomLeftIndicator(player);
                        break;
                    case YELLOW:
                        hideDiceViews(View.VISIBLE);
                        diceView = diceViewTopLeft;
                        showTopLeftIndicator(player);
                        break;
                    case BLUE:
                        hideDiceViewsRight(View.VISIBLE);
                        diceView = diceViewTopRight;
                        showTopRightIndicator(player);
                        break;
                    case RED:
                        hideDiceViewsBottomRight(View.VISIBLE);
                        diceView = diceViewBottomRight;
                        showBottomRightIndicator(player);
                        break;
                    default:
                        break;
                }
            } else if (boardRotation == 180.0F) {
                switch (player.getColor()) {
                    case GREEN:
                        hideDiceViewsBottomRight(View.VISIBLE);
                        diceView = diceViewBottomRight;
                        showBottomRightIndicator(player);
                        break;
                    case YELLOW:
                        hideDiceViewsBottomLeft(View.VISIBLE);
                        diceView = diceViewBottomLeft;
                        showBottomLeftIndicator(player);
                        break;
                    case BLUE:
                        hideDiceViews(View.VISIBLE);
                        diceView = diceViewTopLeft;
                        showTopLeftIndicator(player);
                        break;
                    case RED:
                        hideDiceViewsRight(View.VISIBLE);
                        diceView = diceViewTopRight;
                        showTopRightIndicator(player);
                        break;
                    default:
                        break;
                }
            } else if (boardRotation == 90.0F) {
                switch (player.getColor()) {
                    case GREEN:
                        hideDiceViewsRight(View.VISIBLE);
                        diceView = diceViewTopRight;
                        showTopRightIndicator(player);
                        break;
                    case YELLOW:
                        hideDiceViewsBottomRight(View.VISIBLE);
                        diceView = diceViewBottomRight;
                        showBottomRightIndicator(player);
                        break;
                    case BLUE:
                        hideDiceViewsBottomLeft(View.VISIBLE);
                        diceView = diceViewBottomLeft;
                        showBottomLeftIndicator(player);
                        break;
                    case RED:
                        hideDiceViews(View.VISIBLE);
                        diceView = diceViewTopLeft;
                        showTopLeftIndicator(player);
                        break;
                    default:
                        break;
                }
            } else {
                switch (player.getColor()) {
                    case GREEN:
                        hideDiceViews(View.VISIBLE);
                        diceView = diceViewTopLeft;
                        showTopLeftIndicator(player);
                        break;
                    case YELLOW:
                        hideDiceViewsRight(View.VISIBLE);
                        diceView = diceViewTopRight;
                        showTopRightIndicator(player);
                        break;
                    case BLUE:
                        hideDiceViewsBottomRight(View.VISIBLE);
                        diceView = diceViewBottomRight;
                        showBottomRightIndicator(player);
                        break;
                    case RED:
                        hideDiceViewsBottomLeft(View.VISIBLE);
                        diceView = diceViewBottomLeft;
                        showBottomLeftIndicator(player);
                        break;
                    default:
                        break;
                }
            }
            if (diceView != null) {
                diceView.setVisibility(View.VISIBLE);
                diceView.setBackgroundResource(diceFace);
                refreshTutorialMessage();
            }
        }
    }

    /**
     * Applies the given visibility, shown or hidden, to the top-left seat's dice dialog and dice
     * view; the next three methods do the same for top-right, bottom-left and bottom-right.
     */
    private void hideDiceViews(int visibility) {
        diceDialogTopLeft.setVisibility(visibility);
        diceViewTopLeft.setVisibility(visibility);
    }

    private void hideDiceViewsRight(int visibility) {
        diceDialogTopRight.setVisibility(visibility);
        diceViewTopRight.setVisibility(visibility);
    }

    private void hideDiceViewsBottomLeft(int visibility) {
        diceDialogBottomLeft.setVisibility(visibility);
        diceViewBottomLeft.setVisibility(visibility);
    }

    private void hideDiceViewsBottomRight(int visibility) {
        diceDialogBottomRight.setVisibility(visibility);
        diceViewBottomRight.setVisibility(visibility);
    }

    /**
     * The arrow appears only for a human who can roll, and in multiplayer only for this device's
     * colour. Top seats use turn_indicator_right and bottom seats turn_indicator_left.
     */
    private void showTopLeftIndicator(Player player) {
        if (player.getType().equals(Player.PlayerType.NORMAL) && game.canRoll()
                && (!isMultiPlayerGame || player.getColor().equals(currentPlayerColor))) {
            turnIndicatorParentTopLeft.setVisibility(View.VISIBLE);
            turnIndicatorTopLeft.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_right));
        }
    }

    private void showTopRightIndicator(Player player) {
        if (player.getType().equals(Player.PlayerType.NORMAL) && game.canRoll()
                && (!isMultiPlayerGame || player.getColor().equals(currentPlayerColor))) {
            turnIndicatorParentTopRight.setVisibility(View.VISIBLE);
            turnIndicatorTopRight.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_right));
        }
    }

    private void showBottomLeftIndicator(Player player) {
        if (player.getType().equals(Player.PlayerType.NORMAL) && game.canRoll()
                && (!isMultiPlayerGame || player.getColor().equals(currentPlayerColor))) {
            turnIndicatorParentBottomLeft.setVisibility(View.VISIBLE);
            turnIndicatorBottomLeft.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_left));
        }
    }

    private void showBottomRightIndicator(Player player) {
        if (player.getType().equals(Player.PlayerType.NORMAL) && game.canRoll()
                && (!isMultiPlayerGame || player.getColor().equals(currentPlayerColor))) {
            turnIndicatorParentBottomRight.setVisibility(View.VISIBLE);
            turnIndicatorBottomRight.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_left));
        }
    }

    /**
     * Shows the tutorial dialog 100 ms later, if still attached. It cannot be cancelled and only
     * Start closes it. Start shows hint 0 and moves the counter to 1, and leaves
     * canShowTutorialMessage false so the next hint waits for an AI turn. The tutorial analytics
     * event is logged when enabled.
     */
    private void showTutorialDialog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GameFragment.this.getContext() != null) {
                        GameFragment.this.dismissTutorialDialog();
                        GameFragment.this.tutorialDialog = new ExitDialog(GameFragment.this.getContext(), 0);
                        GameFragment.this.tutorialDialog.setTitle(GameFragment.this.getString(R.string.tutorialTitle));
                        GameFragment.this.tutorialDialog.setMessage((CharSequence) GameFragment.this.getString(R.string.tutorialDesc));
                        GameFragment.this.tutorialDialog.setYesText(GameFragment.this.getString(R.string.start));
                        GameFragment.this.tutorialDialog.setYesAnimation(AnimationUtils.loadAnimation(GameFragment.this.getContext(),
                                R.anim.button_emphasis));
                        GameFragment.this.tutorialDialog.setYesBackground(ContextCompat.getDrawable(GameFragment.this.getContext(),
                                R.drawable.green_button_bg));
                        GameFragment.this.tutorialDialog.setCloseVisible(false);
                        GameFragment.this.tutorialDialog.setCancelable(false);
                        GameFragment.this.tutorialDialog.setNoHidden(true);
                        GameFragment.this.tutorialDialog.setListener(new ExitDialog.ExitDialogListener() {
                            @Override
                            public void onYes() {
                                if (GameFragment.this.getContext() != null) {
                                    GameFragment.this.dismissTutorialDialog();
                                    GameFragment.this.canShowTutorialMessage = false;
                                    GameFragment.this.showTutorialMessage();
                                    GameFragment.this.tutorialMessageCounter++;
                                }
                            }

                            @Override
                            public void onNo() {}

                            public void onClose() {}
                        });
                        GameFragment.this.tutorialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                try {
                                    GameFragment.this.dismissTutorialDialog();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        GameFragment.this.tutorialDialog.show();
                        if (AppPreferences.getInstance().isTutorialEventEnabled() && GameFragment.this.getActivity() != null) {
                            ((MainActivity) GameFragment.this.getActivity()).logAnalyticsEvent(AppPreferences.getInstance().getTutorialEvent());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100L);
    }

    private void dismissTutorialDialog() {
        if (tutorialDialog != null) {
            if (tutorialDialog.isShowing()) {
                tutorialDialog.dismiss();
            }
            tutorialDialog = null;
        }
    }

    /**
     * Trace: the counter is 1 after the dialog. An AI turn re-arms canShowTutorialMessage, so the
     * next human turn that can roll shows hint 1 and moves the counter to 2. This repeats up to
     * hint 6, after which the counter < 7 check stops further hints.
     */
    private void refreshTutorialMessage() {
        if (isTutorialGame && game.canRoll()) {
            if (game.getCurrentPlayer() != null && game.getCurrentPlayer().getType().equals(Player.PlayerType.NORMAL)) {
                if (canShowTutorialMessage && tutorialMessageCounter < 7 && tutorialMessageCounter > 0) {
                    canShowTutorialMessage = false;
                    showTutorialMessage();
                    tutorialMessageCounter++;
                }
            } else {
                canShowTutorialMessage = true;
            }
        }
    }

    private void showTutorialMessage() {
        String message = getTutorialMessage();
        if (message != null) {
            tutorialMessageText.setText(message);
            tutorialMessageParent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counter values 0 to 6 pick the matching tutorialMessages entry; anything else gives null,
     * which showTutorialMessage ignores.
     */
    private String getTutorialMessage() {
        String message;
        switch (tutorialMessageCounter) {
            case 0:
                message = getResources().getStringArray(R.array.tutorialMessages)[0];
                break;
            case 1:
                message = getResources().getStringArray(R.array.tutorialMessages)[1];
                break;
            case 2:
                message = getResources().getStringArray(R.array.tutorialMessages)[2];
                break;
            case 3:
                message = getResources().getStringArray(R.array.tutorialMessages)[3];
                break;
            case 4:
                message = getResources().getStringArray(R.array.tutorialMessages)[4];
                break;
            case 5:
                message = getResources().getStringArray(R.array.tutorialMessages)[5];
                break;
            case 6:
                message = getResources().getStringArray(R.array.tutorialMessages)[6];
                break;
            default:
                message = null;
                break;
        }
        return message;
    }

    /**
     * A counter still at 0 moves to 1 here, since refreshTutorialMessage only shows hints while
     * the counter is above 0.
     */
    private void hideTutorialMessage() {
        if (tutorialMessageParent != null) {
            tutorialMessageParent.setVisibility(View.GONE);
            if (tutorialMessageCounter == 0) {
                tutorialMessageCounter++;
            }
        }
    }

    /**
     * Hides the arrow of the seat that setupPlayerSlot's table assigns to this colour at the
     * current rotation.
     */
    private void hideTurnIndicator(Player player) {
        if (player != null) {
            View indicator = null;
            if (boardRotation == 270.0F) {
                switch (player.getColor()) {
                    case GREEN:
                        indicator = turnIndicatorParentBottomLeft;
                        break;
                    case YELLOW:
                        indicator = turnIndicatorParentTopLeft;
                        break;
                    case BLUE:
                        indicator = turnIndicatorParentTopRight;
                        break;
                    case RED:
                        indicator = turnIndicatorParentBottomRight;
                        break;
                    default:
                        break;
                }
            } else if (boardRotation == 180.0F) {
                switch (player.getColor()) {
                    case GREEN:
                        indicator = turnIndicatorParentBottomRight;
                        break;
                    case YELLOW:
                        indicator = turnIndicatorParentBottomLeft;
                        break;
                    case BLUE:
                        indicator = turnIndicatorParentTopLeft;
                        break;
                    case RED:
                        indicator = turnIndicatorParentTopRight;
                        break;
                    default:
                        break;
                }
            } else if (boardRotation == 90.0F) {
                switch (player.getColor()) {
                    case GREEN:
                        indicator = turnIndicatorParentTopRight;
                        break;
                    case YELLOW:
                        indicator = turnIndicatorParentBottomRight;
                        break;
                    case BLUE:
                        indicator = turnIndicatorParentBottomLeft;
                        break;
                    case RED:
                        indicator = turnIndicatorParentTopLeft;
                        break;
                    default:
                        break;
                }
            } else {
                switch (player.getColor()) {
                    case GREEN:
                        indicator = turnIndicatorParentTopLeft;
                        break;
                    case YELLOW:
                        indicator = turnIndicatorParentTopRight;
                        break;
                    case BLUE:
                        indicator = turnIndicatorParentBottomRight;
                        break;
                    case RED:
                        indicator = turnIndicatorParentBottomLeft;
                        break;
                    default:
                        break;
                }
            }
            if (indicator != null) {
                indicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Packs a multiplayer message. The move goes in as Gson JSON, rolledValue and turnChange use
     * −1 for none, playerState is sent as its ordinal and "turn" carries the bonusRolls counter.
     */
    private Map<String, Object> buildMoveMessage(Move move, int rolledValue, boolean hasMove, Player.PlayerState playerState,
            boolean timeUpEvent, String source, int turnChange) {
        Map<String, Object> map = new HashMap<>();
        map.put("move", new Gson().toJson(move));
        map.put("hasMove", hasMove);
        map.put("rolledValue", rolledValue);
        map.put("playerState", playerState.ordinal());
        map.put("turn", game.getBonusRolls());
        map.put("timeUpEvent", timeUpEvent);
        map.put("turnChange", turnChange);
        return map;
    }

    private void onColorChanged(Player.Color color) {
        noopStartTurn();
    }

    /**
     * Stops the timer first so no tick runs during the ending. At state 0 or 1 the game-over
     * prompt runs; at state 2, reached after the prompt or by restore, finishGame runs directly.
     */
    private void handleTurnEnd() {
        stopTimer();
        if (gameOverState != 2) {
            gameOverState = 1;
            showGameOverPrompt();
        } else {
            finishGame();
        }
    }

    /**
     * Marks the state as 2 before trying the ad. finishGame then runs from the interstitial's
     * onReset (closed) callback, or right away when no interstitial is shown or the interval since the
     * last one has not passed. A lastShown of 0 counts as never shown. Without an activity nothing
     * happens and the state stays 1.
     */
    private void showGameOverPrompt() {
        if (getActivity() != null) {
            gameOverState = 2;
            ((MainActivity) getActivity()).setInterstitialCallbacks(new StateCallbacks() {
                @Override
                public void onReset() {
                    if (GameFragment.this.getContext() != null) {
                        GameFragment.this.finishGame();
                    }
                }

                @Override
                public void onStop() {}

                @Override
                public void onStart() {}
            });
            long lastShown = ((MainActivity) getActivity()).getLastShownTime();
            boolean intervalPassed = lastShown == 0L
                    || Calendar.getInstance().getTimeInMillis() - lastShown >= AppPreferences.getInstance().getInterstitialInterval();
            if (intervalPassed) {
                if (!((MainActivity) getActivity()).showGameOverInterstitial()) {
                    finishGame();
                }
            } else {
                finishGame();
            }
        }
    }

    /**
     * Ranks a copy of the player list so the game's own list keeps its order. The score and
     * completion event are sent, then local games show results after 1 s, if still attached, and
     * multiplayer hands the ranking to showList.
     */
    private void finishGame() {
        final List ranking = sortPlayersByRank(new ArrayList(game.getPlayers()));
        postScore(true);
        sendGameCompletedEvent();
        if (!isMultiPlayerGame) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (GameFragment.this.getContext() != null) {
                        GameFragment.this.showGameOver(ranking);
                    }
                }
            }, 1000L);
        } else if (multiplayerSync != null) {
            multiplayerSync.showList(ranking);
        }
    }

    /**
     * Logs post_score for this device's player: score is the count of released pieces, level comes
     * from getGameLevel and character is "C" when completed is true, as from finishGame, or "L"
     * otherwise, as from the exit dialog. Nothing is logged when no player has this colour.
     */
    public void postScore(boolean completed) {
        if (game.findPlayer(currentPlayerColor) != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("score", game.findPlayer(currentPlayerColor).getReleasedPieces().length);
            bundle.putInt("level", getGameLevel());
            bundle.putString("character", completed ? "C" : "L");
            ((MainActivity) getActivity()).logEvent("post_score", bundle);
        }
    }

    /**
     * Level 1 for local all-human games, 0 for local games with an AI, 2 for all-human multiplayer
     * and 4 for multiplayer with an AI.
     */
    private int getGameLevel() {
        int level = 1;
        for (Player player : game.getPlayers()) {
            if (player.getType().equals(Player.PlayerType.AI)) {
                level = 0;
            }
        }
        if (level == 1 && isMultiPlayerGame) {
            level = 2;
        } else if (level == 0 && isMultiPlayerGame) {
            level = 4;
        }
        return level;
    }

    /**
     * This device wins when its colour ranks first; an empty ranking counts as a loss, and the
     * lose sound plays only for a non-empty ranking.
     */
    private void showGameOver(List<Player> ranking) {
        boolean isWinner;
        if (!ranking.isEmpty()) {
            if (ranking.get(0).getColor().equals(currentPlayerColor)) {
                isWinner = true;
            } else {
                SoundManager.getInstance().playYouLose(getContext());
                isWinner = false;
            }
        } else {
            isWinner = false;
        }
        if (game.getSteps() == 0 && !isWinner) {
            if (game.getAiCaptures() > game.getHumanCaptures()) {
                AppPreferences.getInstance().setShouldChangeAiBestMoveProbability(true);
            } else {
                AppPreferences.getInstance().setShouldChangeAiBestMoveProbability(false);
            }
        }
        // Against the computer, computeGameResult's value is written back to the preference that
        // onViewCreated reads into gameDifficulty, so each result sets the next game's difficulty;
        // wins and streaks are updated too.
        if (game.getSteps() == 0) {
            AppPreferences.getInstance().setGameState(computeGameResult(gameDifficulty, isWinner));
            if (isWinner) {
                ((MainActivity) getActivity()).incrementWins();
            } else {
                ((MainActivity) getActivity()).resetStreak();
            }
        }
        // Navigates only while added and resumed; otherwise the results are stored but no screen
        // opens.
        if (isAdded() && isResumed) {
            JSONObject object = new JSONObject();
            try {
                object.put("playerCount", game.getPlayers().size());
                object.put("players", new Gson().toJson(ranking));
                object.put("isCurrentPlayerWinner", isWinner);
                object.put("gameOverMode", 0);
                object.put("gameMode", game.getSteps());
                object.put("isTutorial", isTutorialGame);
                FragmentNavigator.getInstance().showScreen(getActivity(), 8, true, "gameOverScreen", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sorts in place by getDifficulty ascending, which holds the finishing rank. Example: three
     * players start with 3; the first finisher gets 1 and the second 2 from turnCount, and the
     * third keeps 3. Collections.sort is stable, so ties keep their list order.
     */
    private List<Player> sortPlayersByRank(List<Player> players) {
        Collections.sort(players, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                return compareRanks((Player) first, (Player) second);
            }

            public int compareRanks(Player first, Player second) {
                if (first.getDifficulty() < second.getDifficulty()) {
                    return -1;
                }
                if (first.getDifficulty() > second.getDifficulty()) {
                    return 1;
                }
                return 0;
            }
        });
        return players;
    }

    /**
     * Linear scan over all tiles. Edges are inclusive, so a point on a shared border matches
     * whichever tile the HashMap yields first. Example: a tile at (266, 730) with 69 px cells
     * covers x 266 to 335 and y 730 to 799. A null or empty map, or a miss, gives −1.
     */
    private int findCellAt(float x, float y) {
        if (tileScreenRects != null && !tileScreenRects.isEmpty()) {
            Iterator<Integer> iterator = tileScreenRects.keySet().iterator();
            int cell;
            int[] position;
            do {
                if (!iterator.hasNext()) {
                    return -1;
                }
                cell = iterator.next().intValue();
                position = tileScreenRects.get(cell);
            } while (!(x >= position[0]) || !(x <= position[0] + boardCellSize) || !(y >= position[1])
                    || !(y <= position[1] + boardCellSize));
            return cell;
        }
        return -1;
    }

    /**
     * Progress is the elapsed share: 100 − remaining × 100 / 15000, so 15000 gives 0, 7500 gives
     * 50 and 3000 gives 80. Expiry needs no piece walking or waiting to be sent back, and acts
     * only in timed local all-human games: setWon(true) is called on the current player and the
     * turn passes with timeUp true. Other games keep counting down without a display update.
     */
    private void updateTimerProgress() {
        if (game.getCurrentPlayerIndex() > -1) {
            if (game.getMovesMade() < 1 && movingToken == null && killerMove == null && !game.getWon()) {
                if (!isMultiPlayerGame && game.getSteps() == 1 && isTimerEnabled) {
                    game.getCurrentPlayer().setWon(true);
                    onTurnChange(game.getCurrentPlayer(), true);
                }
            } else {
                updateTimerDisplay(100 - game.getMovesMade() * 100 / 15000);
            }
        }
    }

    /**
     * Warning sounds need a timed non-computer game with no dice or walk under way, and a player
     * this device controls. Progress 80 covers remaining values 3000 to 3149, 87 covers 1950 to
     * 2099 and 94 covers 900 to 1049. The pie is then drawn on the seat of the current colour.
     */
    private void updateTimerDisplay(int progress) {
        Player player = game.getCurrentPlayer();
        if (game.getSteps() != 0 && isTimerEnabled && !isDiceAnimating && movingToken == null && killerMove == null
                && (isMultiPlayerGame && player.getColor().equals(currentPlayerColor)
                || !isMultiPlayerGame && player.getType().equals(Player.PlayerType.NORMAL))) {
            if (progress == 80) {
                SoundManager.getInstance().playLastSecTimer(getContext());
            } else if (progress == 87) {
                SoundManager.getInstance().playLastSecTimer(getContext());
            } else if (progress == 94) {
                SoundManager.getInstance().playLastSecTimer(getContext());
            }
        }
        if (boardRotation == 270.0F) {
            switch (player.getColor()) {
                case GREEN:
                    setBottomLeftProgress(progress);
                    break;
                case YELLOW:
                    setTopLeftProgress(progress);
                    break;
                case BLUE:
                    setTopRightProgress(progress);
                    break;
                case RED:
                    setBottomRightProgress(progress);
                    break;
                default:
                    break;
            }
        } else if (boardRotation == 180.0F) {
            switch (player.getColor()) {
                case GREEN:
                    setBottomRightProgress(progress);
                    break;
                case YELLOW:
                    setBottomLeftProgress(progress);
                    break;
                case BLUE:
                    setTopLeftProgress(progress);
                    break;
                case RED:
                    setTopRightProgress(progress);
                    break;
                default:
                    break;
            }
        } else if (boardRotation == 90.0F) {
            switch (player.getColor()) {
                case GREEN:
                    setTopRightProgress(progress);
                    break;
                case YELLOW:
                    setBottomRightProgress(progress);
                    break;
                case BLUE:
                    setBottomLeftProgress(progress);
                    break;
                case RED:
                    setTopLeftProgress(progress);
                    break;
                default:
                    break;
            }
        } else {
            switch (player.getColor()) {
                case GREEN:
                    setTopLeftProgress(progress);
                    break;
                case YELLOW:
                    setTopRightProgress(progress);
                    break;
                case BLUE:
                    setBottomRightProgress(progress);
                    break;
                case RED:
                    setBottomLeftProgress(progress);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the pie on the top-left seat and hides the other three, so only one pie shows; games
     * against the computer and untimed games show none. The next three methods do the same for
     * their seats.
     */
    private void setTopLeftProgress(int progress) {
        if (game.getSteps() != 0 && isTimerEnabled) {
            progressTopLeft.setProgress(progress);
            progressTopLeft.setVisibility(View.VISIBLE);
            progressTopRight.setVisibility(View.GONE);
            progressBottomRight.setVisibility(View.GONE);
            progressBottomLeft.setVisibility(View.GONE);
        }
    }

    private void setTopRightProgress(int progress) {
        if (game.getSteps() != 0 && isTimerEnabled) {
            progressTopRight.setProgress(progress);
            progressTopRight.setVisibility(View.VISIBLE);
            progressBottomLeft.setVisibility(View.GONE);
            progressBottomRight.setVisibility(View.GONE);
            progressTopLeft.setVisibility(View.GONE);
        }
    }

    private void setBottomLeftProgress(int progress) {
        if (game.getSteps() != 0 && isTimerEnabled) {
            progressBottomLeft.setProgress(progress);
            progressBottomLeft.setVisibility(View.VISIBLE);
            progressTopRight.setVisibility(View.GONE);
            progressBottomRight.setVisibility(View.GONE);
            progressTopLeft.setVisibility(View.GONE);
        }
    }

    private void setBottomRightProgress(int progress) {
        if (game.getSteps() != 0 && isTimerEnabled) {
            progressBottomRight.setProgress(progress);
            progressBottomRight.setVisibility(View.VISIBLE);
            progressTopRight.setVisibility(View.GONE);
            progressBottomLeft.setVisibility(View.GONE);
            progressTopLeft.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the trophy on the seat that setupPlayerSlot's table assigns to this colour.
     */
    private void showCompletedBadge(Player player) {
        if (boardRotation == 270.0F) {
            switch (player.getColor()) {
                case GREEN:
                    showBottomLeftTrophy(player);
                    break;
                case YELLOW:
                    showTopLeftTrophy(player);
                    break;
                case BLUE:
                    showTopRightTrophy(player);
                    break;
                case RED:
                    showBottomRightTrophy(player);
                    break;
                default:
                    break;
            }
        } else if (boardRotation == 180.0F) {
            switch (player.getColor()) {
                case GREEN:
                    showBottomRightTrophy(player);
                    break;
                case YELLOW:
                    showBottomLeftTrophy(player);
                    break;
                case BLUE:
                    showTopLeftTrophy(player);
                    break;
                case RED:
                    showTopRightTrophy(player);
                    break;
                default:
                    break;
            }
        } else if (boardRotation == 90.0F) {
            switch (player.getColor()) {
                case GREEN:
                    showTopRightTrophy(player);
                    break;
                case YELLOW:
                    showBottomRightTrophy(player);
                    break;
                case BLUE:
                    showBottomLeftTrophy(player);
                    break;
                case RED:
                    showTopLeftTrophy(player);
                    break;
                default:
                    break;
            }
        } else {
            switch (player.getColor()) {
                case GREEN:
                    showTopLeftTrophy(player);
                    break;
                case YELLOW:
                    showTopRightTrophy(player);
                    break;
                case BLUE:
                    showBottomRightTrophy(player);
                    break;
                case RED:
                    showBottomLeftTrophy(player);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The trophy drawable is chosen from the player's rank (getDifficulty), and the seat's dice
     * and arrow are hidden since that player no longer rolls.
     */
    private void showBottomLeftTrophy(Player player) {
        trophyBottomLeft.setVisibility(View.VISIBLE);
        hideDiceViewsBottomLeft(View.GONE);
        turnIndicatorParentBottomLeft.setVisibility(View.GONE);
        trophyBottomLeft.setBackground(GameImageUtils.getTrophyDrawable(getContext(), player.getDifficulty()));
    }

    private void showTopLeftTrophy(Player player) {
        trophyTopLeft.setVisibility(View.VISIBLE);
        hideDiceViews(View.GONE);
        turnIndicatorParentTopLeft.setVisibility(View.GONE);
        trophyTopLeft.setBackground(GameImageUtils.getTrophyDrawable(getContext(), player.getDifficulty()));
    }

    private void showTopRightTrophy(Player player) {
        trophyTopRight.setVisibility(View.VISIBLE);
        hideDiceViewsRight(View.GONE);
        turnIndicatorParentTopRight.setVisibility(View.GONE);
        trophyTopRight.setBackground(GameImageUtils.getTrophyDrawable(getContext(), player.getDifficulty()));
    }

    private void showBottomRightTrophy(Player player) {
        trophyBottomRight.setVisibility(View.VISIBLE);
        hideDiceViewsBottomRight(View.GONE);
        turnIndicatorParentBottomRight.setVisibility(View.GONE);
        trophyBottomRight.setBackground(GameImageUtils.getTrophyDrawable(getContext(), player.getDifficulty()));
    }

    /**
     * Cancels and drops the timer; startTimer creates a fresh one because a cancelled Timer
     * accepts no more tasks.
     */
    private void stopTimer() {
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
        }
    }

    /**
     * game.playTurn produces the roll. AI rolls wait 500 ms before the dice shows, while human
     * rolls continue at once.
     */
    private void rollDice() {
        game.playTurn();
        Log.d("###", "Rolled Dice: " + game.getRoll());
        Player player = game.getCurrentPlayer();
        if (player != null && player.getType().equals(Player.PlayerType.AI)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (GameFragment.this.getContext() != null) {
                        GameFragment.this.finishDiceRoll();
                    }
                }
            }, 500L);
        } else {
            finishDiceRoll();
        }
    }

    /**
     * Hides the arrow, calls advancePiece, animates the dice, sends the roll to other players with
     * hasMove false and plays the dice sound.
     */
    private void finishDiceRoll() {
        Player player = game.getCurrentPlayer();
        if (player != null) {
            hideTurnIndicator(player);
            game.advancePiece();
            noopStartTurn();
            animateDiceRoll();
            if (multiplayerSync != null) {
                multiplayerSync.showData(buildMoveMessage(null, game.getRoll(), false, Player.PlayerState.ACTIVE, false,
                        "onDiceRoll when unable to move", -1), true);
            }
            SoundManager.getInstance().playDiceRoll(getContext());
        }
    }

    /**
     * Runs for every player type once the dice animation ends. It vibrates when this device's
     * player rolled the spawn value, refills the countdown to 15000 for the move choice, marks the
     * turn done, hides any tutorial hint and then chooses the move.
     */
    private void onHumanTurnStart() {
        if (game != null && game.getCurrentPlayer() != null && game.getCurrentPlayer().getColor().equals(currentPlayerColor)
                && game.getRoll() == rolledValueLimit) {
            vibrateDevice();
        }
        if (game != null) {
            game.setMovesMade(15000);
            moveHandled = false;
            isDiceAnimating = false;
            game.setTurnDone(true);
            hideTutorialMessage();
            handleMoveChoice();
            gameBoardView.invalidate();
        }
    }

    /**
     * Decides what happens after a roll. Multiplayer forfeits on repeated sixes and otherwise lets
     * AI take the first move and humans choose. Local play applies the bonus rule, then the
     * penalty rule, then the normal choice. Whenever no move is made, setWon(true) is called on
     * the player and the turn passes, at once or after 300 ms.
     */
    private void handleMoveChoice() {
        if (game.getTurnDone()) {
            Player player = game.getCurrentPlayer();
            if (player != null) {
                if (isMultiPlayerGame) {
                    if (!game.hasRepeatedSixes()) {
                        if (player.getType().equals(Player.PlayerType.AI)) {
                            if (player.getFinishedPieces().length < 4) {
                                List<Move> moves = game.getMovesFor(player);
                                if (!moves.isEmpty()) {
                                    // A first move of type UNMOVABLE means the AI has nothing to
                                    // play: its capture count rises only when isPlayerFull holds,
                                    // and the turn passes after 300 ms.
                                    if (moves.get(0).getType().equals(Move.MoveType.UNMOVABLE)) {
                                        highlightingMoves = false;
                                        if (isPlayerFull()) {
                                            game.getCurrentPlayer().setCaptureCount(game.getCurrentPlayer().getCaptureCount() + 1);
                                        }
                                        game.getCurrentPlayer().setWon(true);
                                        scheduleTurnAdvance(player);
                                    } else {
                                        highlightingMoves = false;
                                        game.getCurrentPlayer().setCaptureCount(0);
                                        Move move = moves.get(0);
                                        currentMove = move;
                                        movingToken = game.findPieceOf(move.getPiece().getColor(), move.getPiece().getNumber());
                                        movingToken.addAllToPath(move.getPath());
                                        movingToken.setSafe(true);
                                        animateToken(movingToken, null, 0);
                                    }
                                } else {
                                    highlightingMoves = false;
                                    if (isPlayerFull()) {
                                        game.getCurrentPlayer().setCaptureCount(game.getCurrentPlayer().getCaptureCount() + 1);
                                    }
                                    game.getCurrentPlayer().setWon(true);
                                    onTurnChange(player, false);
                                }
                            } else {
                                highlightingMoves = false;
                                game.getCurrentPlayer().setWon(true);
                                onTurnChange(player, false);
                            }
                        } else {
                            List<Move> moves = game.getMovesFor(player);
                            List<Move> movable = filterMovable(moves);
                            int size = movable.size();
                            if (size > 0) {
                                game.getCurrentPlayer().setCaptureCount(0);
                                // A single movable piece walks on its own. With several, each
                                // target gets a ring and each candidate piece is blocked until
                                // tryMoveToken or clearTokenHighlights unblocks it.
                                if (size == 1) {
                                    highlightingMoves = false;
                                    currentMove = movable.get(0);
                                    movingToken = game.findPieceOf(movable.get(0).getPiece().getColor(), movable.get(0).getPiece().getNumber());
                                    movingToken.addAllToPath(movable.get(0).getPath());
                                    movingToken.setSafe(true);
                                    animateToken(movingToken, null, 0);
                                    if (multiplayerSync != null) {
                                        multiplayerSync.showData(buildMoveMessage(movable.get(0), -1, true, Player.PlayerState.ACTIVE, false,
                                                "onDiceRoll with move", -1), true);
                                    }
                                } else {
                                    for (Move move : movable) {
                                        showMoveRing(move.getTarget());
                                        game.findPieceOf(move.getPiece().getColor(), move.getPiece().getNumber()).setBlocked(true);
                                    }
                                    highlightingMoves = true;
                                    layoutTokens(getContext(), boardRotation, gameBoardMode);
                                }
                            } else {
                                highlightingMoves = false;
                                if (isPlayerFull()) {
                                    game.getCurrentPlayer().setCaptureCount(game.getCurrentPlayer().getCaptureCount() + 1);
                                }
                                game.getCurrentPlayer().setWon(true);
                                onTurnChange(player, false);
                            }
                        }
                    } else {
                        highlightingMoves = false;
                        game.getCurrentPlayer().setWon(true);
                        onTurnChange(player, false);
                    }
                } else if (bonusRollEnabled && (game.hasRepeatedSixes() && rolledValueLimit == 6
                        || game.hasRepeatedOnes() && rolledValueLimit == 1)) {
                    killerMove = game.pickFurthestMove(player);
                    if (killerMove != null) {
                        highlightingMoves = false;
                        SoundManager.getInstance().playKillAlter(getContext());
                        movingKilledToken = game.findPieceOf(killerMove.getPiece().getColor(), killerMove.getPiece().getNumber());
                        movingKilledToken.addAllToPath(killerMove.getPath());
                        movingKilledToken.setSafe(true);
                        animateToken(movingKilledToken, null, 1);
                    } else {
                        highlightingMoves = false;
                        game.getCurrentPlayer().setWon(true);
                        scheduleTurnAdvance(player);
                    }
                } else if (!(penaltyRuleEnabled && (rolledValueLimit == 6 ? game.hasRepeatedSixes() : game.hasRepeatedOnes()))) {
                    if (player.getType().equals(Player.PlayerType.AI)) {
                        // An AI plays until its finished pieces reach maxPlayers. Its move is the
                        // first movable one unless canRandomizeAiMove lets pickAiMoveIndex choose.
                        if (player.getFinishedPieces().length < maxPlayers) {
                            List<Move> moves = game.getMovesFor(player);
                            if (!moves.isEmpty()) {
                                List<Move> movable = filterMovable(moves);
                                highlightingMoves = false;
                                if (movable != null && !movable.isEmpty()) {
                                    highlightingMoves = false;
                                    Move move;
                                    if (canRandomizeAiMove(movable.size())) {
                                        move = movable.get(pickAiMoveIndex(movable.size()));
                                    } else {
                                        move = movable.get(0);
                                    }
                                    game.getCurrentPlayer().setCaptureCount(0);
                                    currentMove = move;
                                    movingToken = game.findPieceOf(move.getPiece().getColor(), move.getPiece().getNumber());
                                    movingToken.addAllToPath(move.getPath());
                                    movingToken.setSafe(true);
                                    animateToken(movingToken, null, 0);
                                } else {
                                    if (isPlayerFull()) {
                                        game.getCurrentPlayer().setCaptureCount(game.getCurrentPlayer().getCaptureCount() + 1);
                                    }
                                    game.getCurrentPlayer().setWon(true);
                                    scheduleTurnAdvance(player);
                                }
                            } else {
                                highlightingMoves = false;
                                if (isPlayerFull()) {
                                    game.getCurrentPlayer().setCaptureCount(game.getCurrentPlayer().getCaptureCount() + 1);
                                }
                                game.getCurrentPlayer().setWon(true);
                                onTurnChange(player, false);
                            }
                        } else {
                            highlightingMoves = false;
                            game.getCurrentPlayer().setWon(true);
                            onTurnChange(player, false);
                        }
                    } else {
                        List<Move> moves = game.getMovesFor(player);
                        List<Move> movable = filterMovable(moves);
                        int size = movable.size();
                        if (size > 0) {
                            game.getCurrentPlayer().setCaptureCount(0);
                            if (size == 1) {
                                highlightingMoves = false;
                                currentMove = movable.get(0);
                                movingToken = game.findPieceOf(movable.get(0).getPiece().getColor(), movable.get(0).getPiece().getNumber());
                                movingToken.addAllToPath(movable.get(0).getPath());
                                movingToken.setSafe(true);
                                animateToken(movingToken, null, 0);
                            } else {
                                for (Move move : movable) {
                                    showMoveRing(move.getTarget());
                                    game.findPieceOf(move.getPiece().getColor(), move.getPiece().getNumber()).setBlocked(true);
                                }
                                highlightingMoves = true;
                                layoutTokens(getContext(), boardRotation, gameBoardMode);
                            }
                        } else {
                            highlightingMoves = false;
                            if (isPlayerFull()) {
                                game.getCurrentPlayer().setCaptureCount(game.getCurrentPlayer().getCaptureCount() + 1);
                            }
                            game.getCurrentPlayer().setWon(true);
                            scheduleTurnAdvance(player);
                        }
                    }
                } else {
                    highlightingMoves = false;
                    game.getCurrentPlayer().setWon(true);
                    scheduleTurnAdvance(player);
                }
            }
            // Marked done on every path, including those that already passed the turn.
            game.setTurnDone(true);
        }
    }

    /**
     * Draws 0 to 99: at difficulty 2, draws 85 to 99 (15%) pick a uniform index; at difficulty 1,
     * draws 70 to 99 (30%). Otherwise index 0. Example: three moves at difficulty 1 give index 0
     * with 0.7 + 0.3 / 3 = 80% probability.
     */
    private int pickAiMoveIndex(int count) {
        Random random = new Random();
        int roll = random.nextInt(100);
        if ((roll >= 85 && gameDifficulty == 2) || (roll >= 70 && gameDifficulty == 1)) {
            return random.nextInt(count);
        }
        return 0;
    }

    /**
     * Randomising needs more than one movable move and difficulty 1 or 2; other difficulties
     * always take the first move.
     */
    private boolean canRandomizeAiMove(int count) {
        return count > 1 && (gameDifficulty == 1 || gameDifficulty == 2);
    }

    /**
     * Only for this device's player in non-tutorial games against the computer: a KILL move adds 2
     * xp and a HOME move 3, so 120 xp becomes 122 after a kill. The profile is pushed only when xp
     * was added.
     */
    private void awardTurnXp() {
        if (!isTutorialGame && currentPlayerColor.equals(game.getCurrentPlayer().getColor()) && game.getSteps() == 0) {
            Account account = AppPreferences.getInstance().getUserStats();
            if (account != null) {
                boolean isKill = currentMove.getType().equals(Move.MoveType.KILL);
                boolean awarded = true;
                if (isKill) {
                    account.setXp(account.getXp() + 2L);
                    showXpGain(2);
                } else if (currentMove.getType().equals(Move.MoveType.HOME)) {
                    account.setXp(account.getXp() + 3L);
                    showXpGain(3);
                } else {
                    awarded = false;
                }
                if (awarded && getActivity() != null) {
                    ((MainActivity) getActivity()).updateUserProfile(account);
                }
            }
        }
    }

    /**
     * Example: local with maxPlayers 4, 2 finished plus 2 released pieces makes 4, so true.
     * Multiplayer always uses 4.
     */
    private boolean isPlayerFull() {
        Player player = game.getCurrentPlayer();
        int limit = isMultiPlayerGame ? 4 : maxPlayers;
        return player != null && player.getFinishedPieces().length + player.getReleasedPieces().length == limit;
    }

    /**
     * The turn passes 300 ms later, unless the game was won or the fragment detached meanwhile.
     */
    private void scheduleTurnAdvance(final Player player) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (GameFragment.this.getContext() != null && !GameFragment.this.game.getWon()) {
                    GameFragment.this.onTurnChange(player, false);
                }
            }
        }, 300L);
    }

    /**
     * Base layout at 0 degrees. Tiles 1 to 51 plus 58 form the 52-cell outer loop; 52 to 57, 59 to
     * 64, 65 to 70 and 71 to 76 are four six-cell columns running from an edge to the centre; 77
     * to 92 are four 2×2 groups inside the corner yards.
     */
    private void initTileMap() {
        if (tileCoords != null) {
            if (!tileCoords.isEmpty()) {
                tileCoords.clear();
            }
            tileCoords = null;
        }
        tileCoords = new HashMap<>();
        tileCoords.put(1, new int[]{13, 6});
        tileCoords.put(2, new int[]{12, 6});
        tileCoords.put(3, new int[]{11, 6});
        tileCoords.put(4, new int[]{10, 6});
        tileCoords.put(5, new int[]{9, 6});
        tileCoords.put(6, new int[]{8, 5});
        tileCoords.put(7, new int[]{8, 4});
        tileCoords.put(8, new int[]{8, 3});
        tileCoords.put(9, new int[]{8, 2});
        tileCoords.put(10, new int[]{8, 1});
        tileCoords.put(11, new int[]{8, 0});
        tileCoords.put(12, new int[]{7, 0});
        tileCoords.put(13, new int[]{6, 0});
        tileCoords.put(14, new int[]{6, 1});
        tileCoords.put(15, new int[]{6, 2});
        tileCoords.put(16, new int[]{6, 3});
        tileCoords.put(17, new int[]{6, 4});
        tileCoords.put(18, new int[]{6, 5});
        tileCoords.put(19, new int[]{5, 6});
        tileCoords.put(20, new int[]{4, 6});
        tileCoords.put(21, new int[]{3, 6});
        tileCoords.put(22, new int[]{2, 6});
        tileCoords.put(23, new int[]{1, 6});
        tileCoords.put(24, new int[]{0, 6});
        tileCoords.put(25, new int[]{0, 7});
        tileCoords.put(26, new int[]{0, 8});
        tileCoords.put(27, new int[]{1, 8});
        tileCoords.put(28, new int[]{2, 8});
        tileCoords.put(29, new int[]{3, 8});
        tileCoords.put(30, new int[]{4, 8});
        tileCoords.put(31, new int[]{5, 8});
        tileCoords.put(32, new int[]{6, 9});
        tileCoords.put(33, new int[]{6, 10});
        tileCoords.put(34, new int[]{6, 11});
        tileCoords.put(35, new int[]{6, 12});
        tileCoords.put(36, new int[]{6, 13});
        tileCoords.put(37, new int[]{6, 14});
        tileCoords.put(38, new int[]{7, 14});
        tileCoords.put(39, new int[]{8, 14});
        tileCoords.put(40, new int[]{8, 13});
        tileCoords.put(41, new int[]{8, 12});
        tileCoords.put(42, new int[]{8, 11});
        tileCoords.put(43, new int[]{8, 10});
        tileCoords.put(44, new int[]{8, 9});
        tileCoords.put(45, new int[]{9, 8});
        tileCoords.put(46, new int[]{10, 8});
        tileCoords.put(47, new int[]{11, 8});
        tileCoords.put(48, new int[]{12, 8});
        tileCoords.put(49, new int[]{13, 8});
        tileCoords.put(50, new int[]{14, 8});
        tileCoords.put(51, new int[]{14, 7});
        tileCoords.put(52, new int[]{13, 7});
        tileCoords.put(53, new int[]{12, 7});
        tileCoords.put(54, new int[]{11, 7});
        tileCoords.put(55, new int[]{10, 7});
        tileCoords.put(56, new int[]{9, 7});
        tileCoords.put(57, new int[]{8, 7});
        tileCoords.put(58, new int[]{14, 6});
        tileCoords.put(59, new int[]{7, 1});
        tileCoords.put(60, new int[]{7, 2});
        tileCoords.put(61, new int[]{7, 3});
        tileCoords.put(62, new int[]{7, 4});
        tileCoords.put(63, new int[]{7, 5});
        tileCoords.put(64, new int[]{7, 6});
        tileCoords.put(65, new int[]{1, 7});
        tileCoords.put(66, new int[]{2, 7});
        tileCoords.put(67, new int[]{3, 7});
        tileCoords.put(68, new int[]{4, 7});
        tileCoords.put(69, new int[]{5, 7});
        tileCoords.put(70, new int[]{6, 7});
        tileCoords.put(71, new int[]{7, 13});
        tileCoords.put(72, new int[]{7, 12});
        tileCoords.put(73, new int[]{7, 11});
        tileCoords.put(74, new int[]{7, 10});
        tileCoords.put(75, new int[]{7, 9});
        tileCoords.put(76, new int[]{7, 8});
        tileCoords.put(77, new int[]{11, 3});
        tileCoords.put(78, new int[]{11, 2});
        tileCoords.put(79, new int[]{12, 2});
        tileCoords.put(80, new int[]{12, 3});
        tileCoords.put(81, new int[]{3, 3});
        tileCoords.put(82, new int[]{3, 2});
        tileCoords.put(83, new int[]{2, 2});
        tileCoords.put(84, new int[]{2, 3});
        tileCoords.put(85, new int[]{3, 11});
        tileCoords.put(86, new int[]{3, 12});
        tileCoords.put(87, new int[]{2, 12});
        tileCoords.put(88, new int[]{2, 11});
        tileCoords.put(89, new int[]{11, 11});
        tileCoords.put(90, new int[]{11, 12});
        tileCoords.put(91, new int[]{12, 12});
        tileCoords.put(92, new int[]{12, 11});
    }

    /**
     * Turns the tile map clockwise by boardRotation, building the base map first when none exists.
     * Called on an already turned map it turns again, so callers reset the map first.
     */
    private void rotateTileMap(float rotation) {
        if (tileCoords == null || tileCoords.isEmpty()) {
            initTileMap();
        }
        int quarterTurns;
        if (rotation == 270.0F) {
            quarterTurns = 3;
        } else if (rotation == 180.0F) {
            quarterTurns = 2;
        } else if (rotation == 90.0F) {
            quarterTurns = 1;
        } else {
            quarterTurns = 0;
        }
        if (quarterTurns > 0) {
            int[] dimensions = {15, 15};
            // A 15×15 grid holding the tile number in each cell, or −1 for cells with no tile.
            int[][] grid = (int[][]) Array.newInstance(int.class, dimensions);
            for (int row = 0; row < 15; row++) {
                for (int column = 0; column < 15; column++) {
                    int tile = -1;
                    for (Integer key : tileCoords.keySet()) {
                        int tileNumber = key;
                        int[] coords = tileCoords.get(tileNumber);
                        if (coords[0] == row && coords[1] == column) {
                            tile = tileNumber;
                        }
                    }
                    grid[row][column] = tile;
                }
            }
            // rotate the grid clockwise one quarter turn at a time, ring by ring
            int length = grid.length;
            // One clockwise quarter turn per pass: each ring's four cells swap in a cycle, giving
            // new[r][c] = old[14 − c][r]. Tile 1 at row 13, column 6 moves to row 6, column 1
            // after one pass.
            for (int turn = 0; turn < quarterTurns; turn++) {
                for (int layer = 0; layer < length / 2; layer++) {
                    for (int offset = 0; offset < length - layer * 2 - 1; offset++) {
                        int column = layer + offset;
                        int saved = grid[layer][column];
                        int edge = length - layer;
                        int mirrored = edge - offset - 1;
                        grid[layer][column] = grid[mirrored][layer];
                        int last = edge - 1;
                        grid[mirrored][layer] = grid[last][mirrored];
                        grid[last][mirrored] = grid[column][last];
                        grid[column][last] = saved;
                    }
                }
            }
            // Only real tiles are written back; rotation moves every tile to a distinct cell, so
            // each key gets new coordinates.
            for (int row = 0; row < 15; row++) {
                for (int column = 0; column < 15; column++) {
                    int tile = grid[row][column];
                    if (tile > -1) {
                        tileCoords.put(tile, new int[]{row, column});
                    }
                }
            }
        }
        // Screen rectangles are rebuilt on every call, at 0 degrees too.
        recomputeTileRects();
    }

    /**
     * Rebuilds tileScreenRects from the board's position in the window, then refreshes piece
     * coordinates and token views. It needs tileCoords; without it the map stays null and later
     * lookups skip their work.
     */
    private void recomputeTileRects() {
        if (tileScreenRects != null) {
            if (!tileScreenRects.isEmpty()) {
                tileScreenRects.clear();
            }
            tileScreenRects = null;
        }
        if (tileCoords != null) {
            tileScreenRects = new HashMap<>();
            int[] location = new int[2];
            gameBoard.getLocationInWindow(location);
            int top = location[1];
            int left = location[0];
            for (Integer key : tileCoords.keySet()) {
                int tile = key;
                tileScreenRects.put(tile, computeTileRect(top, left, tile));
            }
        }
        onTilesMeasured();
        if (game != null) {
            game.refreshPieceCoords();
            layoutTokens(getContext(), boardRotation, gameBoardMode);
            gameBoardView.invalidate();
        }
    }

    // Home-yard tiles (77-92) are shifted half a cell towards the yard centre, depending on rotation.
    private int[] computeTileRect(int top, int left, int tile) {
        // x comes from the column and y from the row. Example: cell 69, half padding 12, board at
        // (16, 200); tile 1 at row 13, column 6 gives x = 6 × 69 + 28 = 442 and y = 13 × 69 + 212
        // = 1109.
        int[] position = new int[2];
        int[] coords = tileCoords.get(tile);
        position[0] = coords[1] * boardCellSize + (left + boardPadding / 2);
        position[1] = coords[0] * boardCellSize + (top + boardPadding / 2);
        // Yard tiles move half a cell diagonally. At 0 degrees tile 77, the upper-right cell of
        // its 2×2 group, takes quadrant 4 and moves right and up by 34 px with a 69 px cell; tile
        // 79, the lower-left cell, takes quadrant 2 and moves left and down.
        switch (tile) {
            case 77:
            case 84:
            case 87:
            case 90:
                if (boardRotation == 90.0F) {
                    position = offsetCoordsByQuadrant(position, 1);
                } else if (boardRotation == 180.0F) {
                    position = offsetCoordsByQuadrant(position, 2);
                } else if (boardRotation == 270.0F) {
                    position = offsetCoordsByQuadrant(position, 3);
                } else {
                    position = offsetCoordsByQuadrant(position, 4);
                }
                break;
            case 78:
            case 83:
            case 88:
            case 89:
                if (boardRotation == 90.0F) {
                    position = offsetCoordsByQuadrant(position, 4);
                } else if (boardRotation == 180.0F) {
                    position = offsetCoordsByQuadrant(position, 1);
                } else if (boardRotation == 270.0F) {
                    position = offsetCoordsByQuadrant(position, 2);
                } else {
                    position = offsetCoordsByQuadrant(position, 3);
                }
                break;
            case 79:
            case 82:
            case 85:
            case 92:
                if (boardRotation == 90.0F) {
                    position = offsetCoordsByQuadrant(position, 3);
                } else if (boardRotation == 180.0F) {
                    position = offsetCoordsByQuadrant(position, 4);
                } else if (boardRotation == 270.0F) {
                    position = offsetCoordsByQuadrant(position, 1);
                } else {
                    position = offsetCoordsByQuadrant(position, 2);
                }
                break;
            case 80:
            case 81:
            case 86:
            case 91:
                if (boardRotation == 90.0F) {
                    position = offsetCoordsByQuadrant(position, 2);
                } else if (boardRotation == 180.0F) {
                    position = offsetCoordsByQuadrant(position, 3);
                } else if (boardRotation == 270.0F) {
                    position = offsetCoordsByQuadrant(position, 4);
                } else {
                    position = offsetCoordsByQuadrant(position, 1);
                }
                break;
            default:
                break;
        }
        return position;
    }

    /**
     * Changes the array in place and returns it: 1 moves right and down, 2 left and down, 3 left
     * and up, 4 right and up, each by half a cell. Any other quadrant leaves it unchanged.
     */
    private int[] offsetCoordsByQuadrant(int[] position, int quadrant) {
        switch (quadrant) {
            case 1:
                position[0] += boardCellSize / 2;
                position[1] += boardCellSize / 2;
                break;
            case 2:
                position[0] -= boardCellSize / 2;
                position[1] += boardCellSize / 2;
                break;
            case 3:
                position[0] -= boardCellSize / 2;
                position[1] -= boardCellSize / 2;
                break;
            case 4:
                position[0] += boardCellSize / 2;
                position[1] -= boardCellSize / 2;
                break;
            default:
                break;
        }
        return position;
    }

    /**
     * Stops every ring's animation and removes all children of animatingArea, whatever cell is
     * passed. clearTokenHighlights calls it once per piece, and only the first call finds
     * anything.
     */
    private void clearAnimatingViews(int cell) {
        if (animatingArea != null) {
            for (int index = 0; index < animatingArea.getChildCount(); index++) {
                FrameLayout child = (FrameLayout) animatingArea.getChildAt(index);
                child.clearAnimation();
                View ring = child.getChildAt(0);
                if (ring != null) {
                    ring.clearAnimation();
                    ring.setVisibility(View.INVISIBLE);
                }
            }
            animatingArea.removeAllViews();
        }
    }

    /**
     * Ends a normal walk. If applyMove refuses the move, nothing more happens and currentMove is
     * kept. Otherwise xp is awarded, then either the move finishes and the turn passes, or the
     * piece named by killerMove starts walking back in mode 1.
     */
    private void handleTokenArrived() {
        if (game.getCurrentPlayer() != null && movingToken != null) {
            lastMovedColor = movingToken.getColor();
            movingToken = null;
            if (currentMove != null && game.applyMove(currentMove, game.getCurrentPlayer())) {
                awardTurnXp();
                if (killerMove == null) {
                    if (currentMove.getType() == Move.MoveType.SPAWN
                            || currentMove.getType() == Move.MoveType.EARLY_STEALTH
                            || currentMove.getType() == Move.MoveType.UNDERGROUND) {
                        SoundManager.getInstance().playSafeCell(getContext());
                    }
                    finishTokenMove();
                    // In multiplayer only AI turns and this device's own turns are advanced here;
                    // a remote human's turn is not advanced from this device.
                    if (!this.isMultiPlayerGame) {
                        onTurnChange(game.getCurrentPlayer(), false);
                    } else if (game.getCurrentPlayer().getType().equals(Player.PlayerType.AI)) {
                        onTurnChange(game.getCurrentPlayer(), false);
                    } else if (currentPlayerColor.equals(game.getCurrentPlayer().getColor())) {
                        onTurnChange(game.getCurrentPlayer(), false);
                    }
                    lastMovedColor = null;
                    boolean multiPlayer = this.isMultiPlayerGame;
                    gameBoardView.invalidate();
                } else {
                    vibrateDevice();
                    SoundManager.getInstance().playKillAlter(getContext());
                    movingKilledToken = game.findPieceOf(killerMove.getPiece().getColor(), killerMove.getPiece().getNumber());
                    movingKilledToken.addAllToPath(killerMove.getPath());
                    movingKilledToken.setSafe(true);
                    animateToken(movingKilledToken, null, 1);
                }
            }
        }
    }

    /**
     * killerMove is cleared only when placePiece succeeds; lastMovedColor is cleared either
     * way.
     */
    private void handleKilledTokenArrived() {
        if (game.getCurrentPlayer() != null) {
            movingKilledToken = null;
            if (game.placePiece(killerMove)) {
                killerMove = null;
                finishTokenMove();
                // Same rule as handleTokenArrived for which turns are advanced from this device.
                if (!this.isMultiPlayerGame) {
                    onTurnChange(game.getCurrentPlayer(), false);
                } else if (game.getCurrentPlayer().getType().equals(Player.PlayerType.AI)) {
                    onTurnChange(game.getCurrentPlayer(), false);
                } else if (currentPlayerColor.equals(game.getCurrentPlayer().getColor())) {
                    onTurnChange(game.getCurrentPlayer(), false);
                }
                boolean multiPlayer = this.isMultiPlayerGame;
                gameBoardView.invalidate();
            }
            lastMovedColor = null;
        }
    }

    /**
     * A player completes when home pieces reach 4 in multiplayer, or the tokens-to-win setting
     * locally. The finishing rank is stored with setDifficulty before incrementTurnCount. In local mode 1
     * (named quick in buildModeName), one token reaching home also completes the player.
     * currentMove is always cleared at the end.
     */
    private void finishTokenMove() {
        if (game.getCurrentPlayer() != null) {
            if (isMultiPlayerGame) {
                if (game.getCurrentPlayer().getFinishedPieces().length == 4) {
                    game.getCurrentPlayer().setDifficulty(game.getTurnCount());
                    game.incrementTurnCount();
                    if (game.getCurrentPlayer().getColor().equals(currentPlayerColor)) {
                        SoundManager.getInstance().playGameWin(getContext());
                    }
                    game.getCurrentPlayer().setState(Player.PlayerState.COMPLETED);
                    if (game.getCurrentPlayer().getColor().equals(currentPlayerColor) && isMultiPlayerGame) {
                        onPlayerCompleted(game.getCurrentPlayer());
                    }
                    if (game.getCurrentPlayer() != null && game.getCurrentPlayer().getColor().equals(currentPlayerColor)) {
                        vibrateDevice();
                    }
                    // Completing all pieces bursts 250 stars; a single piece reaching home bursts
                    // 150.
                    startStarBurst(gameBoardView, 250);
                    showCompletedBadge(game.getCurrentPlayer());
                } else if (currentMove != null && currentMove.getType().equals(Move.MoveType.HOME)) {
                    if (game.getCurrentPlayer() != null && game.getCurrentPlayer().getColor().equals(currentPlayerColor)) {
                        vibrateDevice();
                    }
                    if (getContext() != null) {
                        SoundManager.getInstance().playTokenHome(getContext());
                    }
                    startStarBurst(gameBoardView, 150);
                }
            } else if (game.getCurrentPlayer().getFinishedPieces().length == maxPlayers) {
                finishTokenMoveSingle();
            } else if (currentMove != null && currentMove.getType().equals(Move.MoveType.HOME)) {
                if (getContext() != null) {
                    SoundManager.getInstance().playTokenHome(getContext());
                }
                startStarBurst(gameBoardView, 150);
                if (game.getMode() == 1) {
                    finishTokenMoveSingle();
                }
            }
            currentMove = null;
        }
    }

    /**
     * Local completion. The rank comes from turnCount before it increments, the win sound plays
     * for this device's colour, and in mode 1 relocatePieces runs for the completed player.
     */
    private void finishTokenMoveSingle() {
        game.getCurrentPlayer().setDifficulty(game.getTurnCount());
        game.incrementTurnCount();
        if (game.getCurrentPlayer().getColor().equals(currentPlayerColor)) {
            SoundManager.getInstance().playGameWin(getContext());
        }
        game.getCurrentPlayer().setState(Player.PlayerState.COMPLETED);
        if (game.getMode() == 1) {
            game.relocatePieces(game.getCurrentPlayer());
        }
        if (game.getCurrentPlayer().getColor().equals(currentPlayerColor) && isMultiPlayerGame) {
            onPlayerCompleted(game.getCurrentPlayer());
        }
        startStarBurst(gameBoardView, 250);
        showCompletedBadge(game.getCurrentPlayer());
    }

    /**
     * The count is split across four systems, one per star drawable: 250 gives 62 each and 150
     * gives 37. Each lives 2000 ms with a 100 ms fade, and the fields let stopStarEffects cancel
     * them in onStop.
     */
    private void startStarBurst(View view, int count) {
        if (getActivity() != null) {
            int perEffect = count / 4;
            starEffect1 = new ParticleSystem(getActivity(), perEffect, R.drawable.star_1, 2000L);
            starEffect1.setScaleRange(0.1F, 1.0F);
            starEffect1.setSpeedRange(0.1F, 0.55F);
            starEffect1.setRotationSpeedRange(90.0F, 180.0F);
            starEffect1.setFadeOut(100L, new AccelerateInterpolator());
            starEffect1.oneShot(view, 12);
            starEffect2 = new ParticleSystem(getActivity(), perEffect, R.drawable.star_2, 2000L);
            starEffect2.setScaleRange(0.1F, 1.0F);
            starEffect2.setSpeedRange(0.1F, 0.55F);
            starEffect2.setRotationSpeedRange(90.0F, 180.0F);
            starEffect2.setFadeOut(100L, new AccelerateInterpolator());
            starEffect2.oneShot(view, 12);
            starEffect3 = new ParticleSystem(getActivity(), perEffect, R.drawable.star_3, 2000L);
            starEffect3.setScaleRange(0.1F, 1.0F);
            starEffect3.setSpeedRange(0.1F, 0.55F);
            starEffect3.setRotationSpeedRange(90.0F, 180.0F);
            starEffect3.setFadeOut(100L, new AccelerateInterpolator());
            starEffect3.oneShot(view, 12);
            starEffect4 = new ParticleSystem(getActivity(), perEffect, R.drawable.star_4, 2000L);
            starEffect4.setScaleRange(0.1F, 1.0F);
            starEffect4.setSpeedRange(0.1F, 0.55F);
            starEffect4.setRotationSpeedRange(90.0F, 180.0F);
            starEffect4.setFadeOut(100L, new AccelerateInterpolator());
            starEffect4.oneShot(view, 12);
        }
    }

    private void stopStarEffects() {
        if (starEffect1 != null) {
            starEffect1.cancel();
        }
        if (starEffect2 != null) {
            starEffect2.cancel();
        }
        if (starEffect3 != null) {
            starEffect3.cancel();
        }
        if (starEffect4 != null) {
            starEffect4.cancel();
        }
    }

    /**
     * Marks the dice as animating and plays the roll on the seat holding this colour. After 525 ms
     * the animation stops, the rolled face is shown and onHumanTurnStart runs for every player
     * type. The view sits in a one-element array so the delayed Runnable can read it.
     */
    private void animateDiceRoll() {
        isDiceAnimating = true;
        final View[] diceView = {null};
        Player player = game.getCurrentPlayer();
        if (player != null) {
            if (boardRotation == 270.0F) {
                switch (player.getColor()) {
                    case GREEN:
                        diceView[0] = diceViewBottomLeft;
                        break;
                    case YELLOW:
                        diceView[0] = diceViewTopLeft;
                        break;
                    case BLUE:
                        diceView[0] = diceViewTopRight;
                        break;
                    case RED:
                        diceView[0] = diceViewBottomRight;
                        break;
                    default:
                        break;
                }
            } else if (boardRotation == 180.0F) {
                switch (player.getColor()) {
                    case GREEN:
                        diceView[0] = diceViewBottomRight;
                        break;
                    case YELLOW:
                        diceView[0] = diceViewBottomLeft;
                        break;
                    case BLUE:
                        diceView[0] = diceViewTopLeft;
                        break;
                    case RED:
                        diceView[0] = diceViewTopRight;
                        break;
                    default:
                        break;
                }
            } else if (boardRotation == 90.0F) {
                switch (player.getColor()) {
                    case GREEN:
                        diceView[0] = diceViewTopRight;
                        break;
                    case YELLOW:
                        diceView[0] = diceViewBottomRight;
                        break;
                    case BLUE:
                        diceView[0] = diceViewBottomLeft;
                        break;
                    case RED:
                        diceView[0] = diceViewTopLeft;
                        break;
                    default:
                        break;
                }
            } else {
                switch (player.getColor()) {
                    case GREEN:
                        diceView[0] = diceViewTopLeft;
                        break;
                    case YELLOW:
                        diceView[0] = diceViewTopRight;
                        break;
                    case BLUE:
                        diceView[0] = diceViewBottomRight;
                        break;
                    case RED:
                        diceView[0] = diceViewBottomLeft;
                        break;
                    default:
                        break;
                }
            }
            if (diceView[0] != null) {
                diceView[0].setBackgroundResource(R.drawable.dice_animation);
                diceView[0].startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enlarge_dice_animation));
                // getBackground only becomes an AnimationDrawable after dice_animation is
                // installed as the background on the line above.
                final AnimationDrawable rollAnimation = (AnimationDrawable) diceView[0].getBackground();
                if (rollAnimation != null) {
                    rollAnimation.start();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (GameFragment.this.getContext() != null) {
                            if (rollAnimation != null) {
                                rollAnimation.stop();
                            }
                            diceView[0].setBackgroundResource(GameFragment.this.getDiceFaceResId());
                            GameFragment.this.onHumanTurnStart();
                        }
                    }
                }, 525L);
            }
        }
    }

    /**
     * Faces 2 to 6 map to their own drawable; every other value, 1 included, shows dice_1.
     */
    private int getDiceFaceResId() {
        int resId;
        switch (game.getRoll()) {
            case 2:
                resId = R.drawable.dice_2;
                break;
            case 3:
                resId = R.drawable.dice_3;
                break;
            case 4:
                resId = R.drawable.dice_4;
                break;
            case 5:
                resId = R.drawable.dice_5;
                break;
            case 6:
                resId = R.drawable.dice_6;
                break;
            default:
                resId = R.drawable.dice_1;
                break;
        }
        return resId;
    }

    /**
     * The ring holder is two cells wide and offset by half a cell, so its centre lands on the
     * tile's centre. Example: a 69 px cell at (266, 730) gives a 138 px holder at (232, 696),
     * centred near (301, 765).
     */
    private void showMoveRing(int cell) {
        if (getContext() != null && tileScreenRects != null && !tileScreenRects.isEmpty()) {
            FrameLayout ringHolder = new FrameLayout(getContext());
            ringHolder.setLayoutParams(new FrameLayout.LayoutParams(boardCellSize + boardCellSize, boardCellSize + boardCellSize));
            ImageView ring = new ImageView(getContext());
            ring.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            ring.setImageResource(R.drawable.active_token_ring);
            ring.setVisibility(View.INVISIBLE);
            ringHolder.addView(ring);
            animatingArea.addView(ringHolder);
            int[] position = tileScreenRects.get(cell);
            ringHolder.setX(position[0] - boardCellSize / 2);
            ringHolder.setY(position[1] - boardCellSize / 2);
            ring.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_available));
            ring.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes every ring and unblocks the current player's pieces, which handleMoveChoice blocked
     * while offering a choice.
     */
    private void clearTokenHighlights() {
        if (game.getCurrentPlayer() != null) {
            for (Token token : game.getCurrentPlayer().getPieces()) {
                clearAnimatingViews(token.getDistance());
                token.setBlocked(false);
            }
        }
    }

    private void clearTokenHighlightsFor(Player player) {
        if (player != null) {
            for (Token token : player.getPieces()) {
                clearAnimatingViews(token.getDistance());
                token.setBlocked(false);
            }
        }
    }

    /**
     * With two or more active players the exit dialog asks first; otherwise the screen closes at
     * once.
     */
    public void onExitRequested() {
        if (game != null && game.hasMultipleActive()) {
            showExitDialog();
        } else {
            goHome();
        }
    }

    /**
     * Only while added and resumed. Flag 1 is POP_BACK_STACK_INCLUSIVE, so each named entry is
     * popped together with everything above it; home is shown only when no fragment tagged "home"
     * remains.
     */
    private void goHome() {
        if (getActivity() != null && isAdded() && isResumed) {
            getActivity().getSupportFragmentManager().popBackStack("game", 1);
            getActivity().getSupportFragmentManager().popBackStack("colorSelectorScreen", 1);
            getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", 1);
            if (getActivity().getSupportFragmentManager().findFragmentByTag("home") == null) {
                FragmentNavigator.getInstance().showScreen(getActivity(), 1, true, "home", null);
            }
        }
    }

    /**
     * Same effect as setLocked: true pauses the countdown and all rolls, false resumes them.
     */
    public void skipTimerFlagSet(boolean skipTimerFlag) {
        this.skipTimerFlag = skipTimerFlag;
    }

    /**
     * Both dialog dismissals also clear skipTimerFlag, so this call unpauses the game.
     */
    public void dismissDialogs() {
        dismissLoadingDialog();
        dismissRemoveDialog();
        dismissTutorialDialog();
        hideTutorialMessage();
    }

    public void refreshTopBar() {
        noopAfterLayout();
    }

    /**
     * Same rebuild as onStart, for callers outside the fragment; failures are printed and ignored.
     */
    public void reloadBoard() {
        try {
            recomputeTileRects();
            if (game != null) {
                game.refreshPieceCoords();
                if (gameBoardView != null) {
                    gameBoardView.invalidate();
                }
                layoutTokens(getContext(), boardRotation, gameBoardMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibrates for 60 ms only when haptic feedback is enabled and the game is not paused. From API
     * 26 it uses VibrationEffect with −1, the default amplitude; older versions use vibrate(long).
     */
    private void vibrateDevice() {
        try {
            Activity activity = getActivity();
            if (AppPreferences.getInstance().isEnableHapticFeedback() && activity != null && !skipTimerFlag) {
                Vibrator vibrator = (Vibrator) activity.getSystemService("vibrator");
                if (vibrator != null) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(VibrationEffect.createOneShot(60L, -1));
                    } else {
                        vibrator.vibrate(60L);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows "+2xp" or "+3xp" with the xp animation and the coin sound; amounts of 0 or less do
     * nothing.
     */
    private void showXpGain(int amount) {
        if (getContext() != null && xpView != null && amount > 0) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.xp_animation);
            xpView.setText("+" + amount + "xp");
            xpView.startAnimation(animation);
            xpView.setVisibility(View.VISIBLE);
            SoundManager.getInstance().playCoin(getContext());
        }
    }

    /**
     * Opens store section 1 when the shop is available; failures are printed and ignored.
     */
    private void openSideMenu() {
        try {
            if (getActivity() != null && ((MainActivity) getActivity()).isShopAvailable()) {
                ((MainActivity) getActivity()).openStore(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one ImageView per piece, sized from TokenImages, with ids taken from
     * GameConstants.pieceIds by player position and piece position. The old views are removed
     * first, and layoutTokens then puts each one over its tile.
     */
    private void rebuildTokenViews() {
        tokenViews = new HashMap<>();
        int tokenHeight = TokenImages.getInstance().getTokenHeight();
        int tokenWidth = TokenImages.getInstance().getTokenWidth();
        List<Player> players = game.getPlayers();
        if (drawingAreaToken != null) {
            drawingAreaToken.removeAllViews();
        }
        for (int playerIndex = 0; playerIndex < players.size(); playerIndex++) {
            Player player = players.get(playerIndex);
            for (int tokenIndex = 0; tokenIndex < player.getPieces().length; tokenIndex++) {
                int background = TokenImages.getInstance().getTokenResId(getContext(), player.getColor());
                ImageView view = new ImageView(getContext());
                view.setBackgroundResource(background);
                view.setLayoutParams(new FrameLayout.LayoutParams(tokenWidth, tokenHeight));
                view.setId(GameConstants.pieceIds[playerIndex][tokenIndex]);
                drawingAreaToken.addView(view);
                tokenViews.put(player.getColor().ordinal() + "_" + player.getPieces()[tokenIndex].getNumber(), view);
            }
        }
        layoutTokens(getContext(), boardRotation, gameBoardMode);
    }

    /**
     * Places every piece view over its tile. Pieces sharing a cell are spread across it, and cells
     * are handled in descending getCellForAngle order so the last cells handled come out on top.
     * Each piece's bounds are stored on the game's own Token so touch hit tests match the drawing.
     */
    public void layoutTokens(Context context, final float angle, int boardMode) {
        Set cells = new HashSet<>();
        Iterator<Player> iterator = game.getPlayers().iterator();
        while (true) {
            boolean hasNext = iterator.hasNext();
            if (!hasNext) {
                break;
            }
            Token[] tokens = iterator.next().getPieces();
            for (Token token : tokens) {
                Cell cell = game.getCell(token.getDistance());
                if (cell != null) {
                    cells.add(cell);
                }
            }
        }
        // Sorting on getCellForAngle for the current angle fixes the stacking order: each view is
        // brought to the front in turn, so cells with smaller values end up drawn above the rest.
        List sortedCells = new ArrayList<>(cells);
        Collections.sort(sortedCells, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                return compareCells((Cell) first, (Cell) second);
            }

            public int compareCells(Cell first, Cell second) {
                if (first.getCellForAngle((int) angle) > second.getCellForAngle((int) angle)) {
                    return -1;
                }
                if (first.getCellForAngle((int) angle) < second.getCellForAngle((int) angle)) {
                    return 1;
                }
                return 0;
            }
        });
        for (Cell cell : (List<Cell>) sortedCells) {
            for (int slot = 0; slot < cell.getPieceCount(); slot++) {
                Token token = cell.getPiece(slot);
                if (token != null) {
                    // The cell's copy is swapped for the game's own piece so the positions and
                    // bounds set below land on the object other code reads.
                    token = game.findPieceOf(token.getColor(), token.getNumber());
                }
                if (token != null && tileScreenRects != null && !tileScreenRects.isEmpty()) {
                    Bitmap bitmap = null;
                    if (context != null) {
                        bitmap = TokenImages.getInstance().getTokenBitmap(context, token.getColor());
                    }
                    if (bitmap != null) {
                        int[] position = tileScreenRects.get(token.getDistance());
                        if (position != null) {
                            token.setLastPosition(position[0]);
                            token.setTargetPosition(position[1]);
                        }
                        // Within-bounds pieces share the cell in even steps: with a 69 px cell and
                        // two pieces the step is 69 / 3 = 23, giving offsets 23 and 46. Otherwise
                        // the piece sits at the cell's centre, 34 px in.
                        boolean isWithinPieceBounds = game.isWithinPieceBounds(cell.getIndex(), angle,
                                token.getLastPosition(), token.getTargetPosition());
                        int slotCount;
                        if (isWithinPieceBounds) {
                            slotCount = cell.getPieceCount();
                        } else if (cell.getPieceCount() > 1) {
                            slotCount = cell.getPieceCount() - 1;
                        } else {
                            slotCount = cell.getPieceCount();
                        }
                        int offsetX;
                        if (isWithinPieceBounds) {
                            offsetX = boardCellSize / (slotCount + 1);
                        } else {
                            offsetX = boardCellSize / 2;
                        }
                        if (isWithinPieceBounds) {
                            offsetX += offsetX * slot;
                        }
                        int tokenWidth;
                        // A crowded piece that is not walking shrinks to two cells divided by
                        // (count + 1): two pieces get 138 / 3 = 46 px, and height 46 × 44 / 39 =
                        // 51 px outside mode 1. Walking pieces, marked safe, keep the bitmap
                        // width.
                        if (isWithinPieceBounds && !token.isSafe()) {
                            if (slotCount > 1) {
                                int doubleCell = boardCellSize * 2;
                                slotCount++;
                                tokenWidth = doubleCell / slotCount;
                            } else {
                                tokenWidth = bitmap.getWidth();
                            }
                        } else {
                            tokenWidth = bitmap.getWidth();
                        }
                        int tokenHeight;
                        if (boardMode == 1) {
                            tokenHeight = tokenWidth * 73 / 47;
                        } else {
                            tokenHeight = tokenWidth * 44 / 39;
                        }
                        // In mode 1 the token's bottom reaches 9/73 of its height past the cell
                        // centre; other modes centre it vertically.
                        int centerX = token.getLastPosition() + offsetX;
                        int centerY = token.getTargetPosition() + boardCellSize / 2;
                        int top;
                        if (boardMode != 1) {
                            top = centerY - tokenHeight / 2;
                        } else {
                            top = centerY - tokenHeight + tokenHeight * 9 / 73;
                        }
                        int left = centerX - tokenWidth / 2;
                        token.setBounds(new Rect(left, top, left + tokenWidth, top + tokenHeight));
                        if (tokenViews != null) {
                            ImageView view = getTokenView(token);
                            if (view != null) {
                                view.getLayoutParams().width = tokenWidth;
                                view.getLayoutParams().height = tokenHeight;
                                view.bringToFront();
                                view.setX(left);
                                view.setY(top);
                                view.requestLayout();
                            }
                        }
                    }
                }
            }
        }
    }

    // Moves the token one path step per animation; mode 0 is a normal move, otherwise a killed token returning home.
    private void animateToken(final Token token, final Runnable onDone, final int mode) {
        if (getActivity() == null || getView() == null || tileScreenRects == null) {
            return;
        }
        isTokenAnimating = true;
        int duration = 100;
        if (mode != 0) {
            duration = 10;
        }
        ImageView view = getTokenView(token);
        if (view != null) {
            // A stepsToHome of −1 marks a walk that has not started: it becomes 0 and the view
            // returns to full size and comes to the front.
            if (token.getStepsToHome() == -1) {
                token.setStepsToHome(0);
                view.getLayoutParams().width = TokenImages.getInstance().getTokenWidth();
                view.getLayoutParams().height = TokenImages.getInstance().getTokenHeight();
                view.bringToFront();
                view.requestLayout();
            }
            // The walk ends once every path entry has been visited. The safe mark and path are
            // cleared before the arrival handler runs, so its layout treats the piece as resting.
            if (token.getPath().size() <= token.getStepsToHome()) {
                if (onDone != null) {
                    onDone.run();
                }
                isTokenAnimating = false;
                token.setSafe(false);
                token.resetPath();
                if (mode == 0) {
                    handleTokenArrived();
                } else {
                    handleKilledTokenArrived();
                }
                return;
            }
            // Each step moves the view to the next path cell over 100 ms, or 10 ms in mode 1. On
            // its end the step counter rises and this method runs again, so a four-cell path takes
            // about 400 ms before the arrival handler.
            int[] target = getTokenScreenPos(token.getPath().get(token.getStepsToHome()).intValue());
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "y", new float[]{target[1]});
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "x", new float[]{target[0]});
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animatorX, animatorY);
            set.setDuration(duration);
            set.start();
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (GameFragment.this.getActivity() != null) {
                        if (mode == 0) {
                            SoundManager.getInstance().playTokenMove(GameFragment.this.getContext());
                        }
                        token.setStepsToHome(token.getStepsToHome() + 1);
                        GameFragment.this.animateToken(token, onDone, mode);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}
            });
        }
    }

    private ImageView getTokenView(Token token) {
        if (tokenViews != null) {
            return tokenViews.get(token.getColor().ordinal() + "_" + token.getNumber());
        }
        return null;
    }

    /**
     * Full-size token placement in a cell. Example: tile at (266, 730), 69 px cell, token 67×75
     * outside mode 1: centre (300, 764), so the result is {267, 727}.
     */
    private int[] getTokenScreenPos(int cell) {
        int[] position = tileScreenRects.get(cell);
        int halfCell = boardCellSize / 2;
        int tokenWidth = TokenImages.getInstance().getTokenWidth();
        int tokenHeight;
        if (gameBoardMode == 1) {
            tokenHeight = tokenWidth * 73 / 47;
        } else {
            tokenHeight = tokenWidth * 44 / 39;
        }
        int centerX = position[0] + halfCell;
        int centerY = position[1] + boardCellSize / 2;
        int top = gameBoardMode != 1 ? centerY - tokenHeight / 2 : centerY - tokenHeight + tokenHeight * 9 / 73;
        return new int[]{centerX - tokenWidth / 2, top};
    }

    /**
     * Opens at most one menu, and only while attached and resumed. A ViewStub can be inflated only
     * once, so its container is kept for later openings.
     */
    private void showSideMenu() {
        if (getContext() != null && isAdded() && isResumed && sideMenu == null) {
            if (sideMenuContainer == null) {
                sideMenuContainer = (ViewGroup) sideMenuStub.inflate();
            }
            sideMenu = new DialogHolder(getActivity(), sideMenuContainer);
            sideMenu.setListener(menuListener);
        }
    }

    public void dismissSideMenu() {
        if (sideMenu != null) {
            sideMenu.close();
            sideMenu = null;
        }
    }

    private void noopStartTurn() {}

    private void onTilesMeasured() {}

    private void noopAfterLayout() {}

    /**
     * Trace: a win at mode 1 gives 2 and a win at any other mode 3; a loss at mode 1 or 2 gives 1
     * and a loss at any other mode 2.
     */
    private int computeGameResult(int mode, boolean isWinner) {
        int result = 3;
        if (isWinner) {
            if (mode != 1) {
                return result;
            }
        } else if (mode == 1 || mode == 2) {
            return 1;
        }
        return 2;
    }

    private void onPlayerCompleted(Player player) {}

    public void noopDestroy() {}
}
