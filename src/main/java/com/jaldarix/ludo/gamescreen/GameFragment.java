/*
 * Runs one ludo match on screen: it sizes a 15-by-15 board to the display, turns it so the local
 * colour sits bottom left, and runs turns for human, AI or remote players across four seat panels.
 * A dice tap or AI trigger leads through startTurn, rollDice and finishDiceRoll to resolveTurn,
 * which either picks a move or waits for onCellTouched. onGameTick then steps the pawn along pixel
 * points, and onMovingTokenArrived applies the move before endTurn hands on through advanceTurn. A
 * 16 ms Timer thread shares the GameState and movingToken with the UI thread and posts view work
 * back to it. rotateGrid must fill the static cell maps after layout.
 */
package com.jaldarix.ludo.gamescreen;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.AdManager2;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.core.PlayerProfile;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.ExitDialog2;
import com.jaldarix.ludo.game.GameState;
import com.jaldarix.ludo.game.Move;
import com.jaldarix.ludo.game.Pawn;
import com.jaldarix.ludo.game.Player;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.GameListener;
import com.jaldarix.ludo.util.MediaUtils;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.TokenBitmapCache;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.plattysoft.leonids.ParticleSystem;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a single GameState per view and keeps the board, the seat panels and the timer thread in
 * step with it. Every seat lookup switches on boardRotation, so a colour's panel, dice, pie,
 * trophy and leave button always share one screen corner.
 */
public class GameFragment extends Fragment {

    /**
     * Maps cell index 1..92 to {row, col} on a 15x15 grid. It is static, so it outlives one
     * fragment instance until onDestroyView clears it, and rotateGrid rewrites it in place for the
     * board rotation.
     */
    public static HashMap<Integer, int[]> gridPositions;
    /**
     * Maps the same cell indices to the window pixel of each cell's top-left corner, stored as {x,
     * y}. That is the reverse order of gridPositions' {row, col}. It is rebuilt from gridPositions
     * by computePixelPositions and read by touch lookup, overlays and pawn animation.
     */
    public static HashMap<Integer, int[]> pixelPositions;

    private GameState game;
    private BoardView boardView;
    private boolean multiPlayerGame;
    private GameListener gameListener;
    private Player.PlayerColor localPlayerColor;

    private LinearLayout gameBoardLayout;
    private ImageView gameBoardImage;
    private FrameLayout animatingArea;

    /**
     * Written on the UI thread and read by the timer thread, hence volatile. While it is non-null
     * a pawn is being animated, so onBoardTouch ignores taps and updateRollTimer does not time the
     * turn out.
     */
    private volatile Pawn movingToken;
    /**
     * The move whose pawn is in flight. onMovingTokenArrived applies it, awardXp and
     * checkMoveCompletion read its priority, and checkMoveCompletion clears it.
     */
    private Move currentMove;

    private Timer gameTimer;

    private ImageView playerAvatarTopLeft;
    private TextView playerNameTopLeft;
    private View trophyTopLeft;
    private Button leaveTopLeft;
    private ImageView playerAvatarTopRight;
    private TextView playerNameTopRight;
    private View trophyTopRight;
    private Button leaveTopRight;
    private ImageView playerAvatarBottomLeft;
    private TextView playerNameBottomLeft;
    private View trophyBottomLeft;
    private Button leaveBottomLeft;
    private ImageView playerAvatarBottomRight;
    private TextView playerNameBottomRight;
    private View trophyBottomRight;
    private Button leaveBottomRight;

    private View diceDialogTopLeft;
    private View diceDialogTopRight;
    private View diceDialogBottomLeft;
    private View diceDialogBottomRight;

    /**
     * True only when a human has more than one movable pawn after a roll. onCellTouched acts only
     * while it is set, and every path that starts a move or ends a turn clears it.
     */
    private boolean awaitingTokenSelection;
    /**
     * Set by onStop when the match is still running and the timer was cancelled. onStart restarts
     * the timer only then, so a match that ended is not restarted.
     */
    private boolean resumeOnStart;

    private Player.PlayerColor lastMovedColor;
    /**
     * True from animateDiceRoll until finishDiceRoll runs 525 ms later. While it is set onGameTick
     * stops the countdown. It is saved in the bundle so that resumeGame can complete a roll cut
     * off by recreation.
     */
    private boolean diceAnimating;

    private int selectedCellIndex;
    /**
     * Set in onResume and cleared in onSaveInstanceState. popToMenu and showGameOver run fragment
     * transactions only while it is true, because the support FragmentManager rejects back-stack
     * changes once the state has been saved.
     */
    private boolean activeInForeground;

    /**
     * Pixel side of one of the 15 board cells. computeCellSize sets it before anything else uses
     * it, and it stays 0 if no activity is attached at that point.
     */
    private int cellSize;

    private View topRightInfoParent;
    private TextView topRightInfoText;

    private boolean vibrationEnabled;

    private TextView debugText;
    private ScrollView debugScroll;
    /**
     * When set before onViewCreated, a saved bundle is ignored and a new match starts.
     * onViewCreated then clears it, so a later recreation restores normally.
     */
    private boolean ignoreSavedState;
    /**
     * Set by setupNewGame and cleared by the first advanceTurn. While it is set, gameEventListener
     * sends no turnChange event for the set-up phase.
     */
    private boolean turnChangeBlocked;
    /**
     * A second move that sends a pawn along another path after currentMove lands, or that replaces
     * a move entirely under the single-device triple-roll rule. While it is non-null,
     * updateRollTimer neither times out nor plays warnings.
     */
    private Move killerMove;
    /**
     * Pawn animated for killerMove. It runs the same per-tick path as movingToken but uses its own
     * step size, and on arrival it calls onKilledTokenArrived.
     */
    private volatile Pawn movingKilledToken;
    /**
     * Stops onGameTick and vibration. Dialogs set it on show and their dismiss helpers clear it;
     * onPause and onResume also toggle it, with keepPausedOnResume carrying an earlier pause
     * across.
     */
    private boolean gamePaused;
    /**
     * Set when onPause finds the match already paused, for example with a dialog open. onResume
     * then leaves gamePaused on and only clears this flag.
     */
    private boolean keepPausedOnResume;
    /**
     * Multiplayer guard set in handleRollTurn before a local roll starts. finishDiceRoll and
     * advanceTurn release it, and onCellTouched ignores taps while it is held.
     */
    private boolean rollLocked;

    private TextView leftTextTopLeft;
    private TextView leftTextTopRight;
    private TextView leftTextBottomLeft;
    private TextView leftTextBottomRight;

    private ParticleSystem starBurst1;
    private ParticleSystem starBurst2;
    private ParticleSystem starBurst3;
    private ParticleSystem starBurst4;

    private View parentTopLeft;
    private View parentTopRight;
    private View parentBottomLeft;
    private View parentBottomRight;

    private FrameLayout turnIndicatorParentTopLeft;
    private FrameLayout turnIndicatorParentTopRight;
    private FrameLayout turnIndicatorParentBottomLeft;
    private FrameLayout turnIndicatorParentBottomRight;

    private View turnIndicatorTopLeft;
    private View turnIndicatorTopRight;
    private View turnIndicatorBottomLeft;
    private View turnIndicatorBottomRight;

    /**
     * Twice the padding dimension. Half of it pads the left, top and right of the board, and the
     * full amount pads the bottom.
     */
    private int boardPadding;

    private ProgressPieView progressTopLeft;
    private ProgressPieView progressTopRight;
    private ProgressPieView progressBottomRight;
    private ProgressPieView progressBottomLeft;

    private View diceTopLeft;
    private View diceTopRight;
    private View diceBottomRight;
    private View diceBottomLeft;

    /**
     * Degrees (0, 90, 180 or 270) set by rotateBoardToColor. The 270, 180 and 90 branches of every
     * seat switch match these exact floats, and anything else falls to the 0-degree table.
     */
    private float boardRotation;
    /**
     * True from animateBoardRotation until startGame or resumeGame. drawBoard skips drawing in
     * between, so pawns are not drawn against a grid that has not been rotated yet.
     */
    private boolean boardRotating;

    private boolean tutorialGame;
    private boolean tutorialMessageAllowed;
    /**
     * Index of the next tutorial string. It is 0 for the intro text and advances to 7, after which
     * maybeShowTutorialMessage stops showing messages.
     */
    private int tutorialMessageCounter;

    private ExitDialog2 tutorialDialog;
    private TextView tutorialMessageText;
    private FrameLayout tutorialMessageParent;
    /**
     * Board style from preferences. Values 2 and 3 pick their own images, and any other value uses
     * board 1; value 1 also selects the taller token aspect ratio.
     */
    private int boardType;
    private ExitDialog2 removePlayerDialog;
    private ExitDialog confirmExitDialog;

    /**
     * Called by gameEventListener.onMove with the move the game reports; onMovingTokenArrived
     * animates that move after the current pawn lands.
     */
    public void setKillerMove(Move killerMove) {
        this.killerMove = killerMove;
    }

    /**
     * Takes effect only if called before onViewCreated, which reads and then resets the flag.
     */
    public void setIgnoreSavedState(boolean ignoreSavedState) {
        this.ignoreSavedState = ignoreSavedState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game, parent, false);
    }

    /**
     * Builds the whole screen once the layout exists. It measures cells, configures the token
     * bitmap cache, binds every seat view and listener, and adds the BoardView. It then either
     * restores a single-device match from the bundle or parses the arguments to start a new one;
     * both paths end in sizeBoardAndShow.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boardType = AppPreferences.getInstance().getSelectedGameBoard();
        // Doubled here so that half of it can pad three sides of the board and the full value the
        // bottom, as layoutBoard applies it.
        boardPadding = getContext().getResources().getDimensionPixelSize(R.dimen.newGameBoardPadding) * 2;
        // Must run before the token sizes below, which derive from cellSize.
        computeCellSize();

        // Tokens are 98% of a cell wide, with height from each style's aspect ratio. With cellSize
        // 60 the width is 58; style 1 gives 58*73/47 = 90 and other styles 58*44/39 = 65, using
        // integer division.
        int tokenWidth = cellSize * 98 / 100;
        int tokenHeight;
        switch (boardType) {
            case 1:
                tokenHeight = tokenWidth * 73 / 47;
                break;
            default:
                tokenHeight = tokenWidth * 44 / 39;
                break;
        }

        // The cache must be configured before GameState draws or loads any sprite.
        TokenBitmapCache.getInstance().setHeight(tokenHeight);
        TokenBitmapCache.getInstance().setWidth(tokenWidth);
        TokenBitmapCache.getInstance().setStyle(boardType);
        vibrationEnabled = AppPreferences.getInstance().isEnableHapticFeedback();

        FrameLayout drawingArea = (FrameLayout) view.findViewById(R.id.drawingArea);
        gameBoardLayout = (LinearLayout) view.findViewById(R.id.gameBoard);
        gameBoardImage = (ImageView) view.findViewById(R.id.gameBoardImageView_game);
        animatingArea = (FrameLayout) view.findViewById(R.id.animatingArea);
        tutorialMessageParent = (FrameLayout) view.findViewById(R.id.tutorialMsgParent_game);
        tutorialMessageText = (TextView) view.findViewById(R.id.text_tutorialMessageDialog);
        debugText = (TextView) view.findViewById(R.id.debug_text);
        debugScroll = (ScrollView) view.findViewById(R.id.debug_scroll);
        debugScroll.setVisibility(View.GONE);
        topRightInfoParent = view.findViewById(R.id.topRightInfoParent_game);
        topRightInfoText = (TextView) view.findViewById(R.id.textInfo_topRight);
        topRightInfoParent.setVisibility(View.GONE);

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

        // All four seat panels and turn indicators start hidden. showPlayerPanel reveals only
        // occupied seats once the board has animated in.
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
        playerAvatarTopLeft = (ImageView) view.findViewById(R.id.playerDp_top_left);
        leftTextTopLeft = (TextView) view.findViewById(R.id.leftText_topLeft);

        trophyTopRight = view.findViewById(R.id.trophyView_topRight);
        playerNameTopRight = (TextView) view.findViewById(R.id.playerName_topRight);
        leaveTopRight = (Button) view.findViewById(R.id.leave_topRight);
        diceDialogTopRight = view.findViewById(R.id.diceDialog_topRight);
        progressTopRight = (ProgressPieView) view.findViewById(R.id.progressPieView_top_right);
        playerAvatarTopRight = (ImageView) view.findViewById(R.id.playerDp_top_right);
        leftTextTopRight = (TextView) view.findViewById(R.id.leftText_topRight);

        trophyBottomLeft = view.findViewById(R.id.trophyView_bottomLeft);
        playerNameBottomLeft = (TextView) view.findViewById(R.id.playerName_bottomLeft);
        leaveBottomLeft = (Button) view.findViewById(R.id.leave_bottomLeft);
        diceDialogBottomLeft = view.findViewById(R.id.diceDialog_bottomLeft);
        progressBottomLeft = (ProgressPieView) view.findViewById(R.id.progressPieView_bottom_left);
        playerAvatarBottomLeft = (ImageView) view.findViewById(R.id.playerDp_bottom_left);
        leftTextBottomLeft = (TextView) view.findViewById(R.id.leftText_bottomLeft);

        trophyBottomRight = view.findViewById(R.id.trophyView_bottomRight);
        playerNameBottomRight = (TextView) view.findViewById(R.id.playerName_bottomRight);
        leaveBottomRight = (Button) view.findViewById(R.id.leave_bottomRight);
        diceDialogBottomRight = view.findViewById(R.id.diceDialog_bottomRight);
        progressBottomRight = (ProgressPieView) view.findViewById(R.id.progressPieView_bottom_right);
        playerAvatarBottomRight = (ImageView) view.findViewById(R.id.playerDp_bottom_right);
        leftTextBottomRight = (TextView) view.findViewById(R.id.leftText_bottomRight);

        // The top-bar items share clickListener with the dice and leave buttons; handleViewClick
        // sorts them by view id.
        view.findViewById(R.id.topBarRightItem_gameScreen).setOnClickListener(clickListener);
        view.findViewById(R.id.topBarLeftItem_gameScreen).setOnClickListener(clickListener);

        diceDialogBottomLeft.setOnClickListener(clickListener);
        diceDialogTopLeft.setOnClickListener(clickListener);
        diceDialogTopRight.setOnClickListener(clickListener);
        diceDialogBottomRight.setOnClickListener(clickListener);

        // Avatars react only to a long press, which goes through the same handleViewClick as taps.
        playerAvatarTopLeft.setOnLongClickListener(longClickListener);
        playerAvatarTopRight.setOnLongClickListener(longClickListener);
        playerAvatarBottomLeft.setOnLongClickListener(longClickListener);
        playerAvatarBottomRight.setOnLongClickListener(longClickListener);

        leaveBottomRight.setOnClickListener(clickListener);
        leaveTopLeft.setOnClickListener(clickListener);
        leaveBottomLeft.setOnClickListener(clickListener);
        leaveTopRight.setOnClickListener(clickListener);

        // The board surface is created in code and draws through boardCallbacks, so drawing and
        // touch handling stay inside this fragment.
        boardView = new BoardView(getContext());
        boardView.setCallBacks(boardCallbacks);
        drawingArea.addView(boardView);

        // Sets the normal board images first; layoutBoard may swap them for the variant without
        // safe-zone marks.
        applyBoardTheme();
        // Restores from the strings written by onSaveInstanceState. Because that method writes
        // only single-device matches, a multiplayer recreation has no saved game here.
        if (savedInstanceState != null && !ignoreSavedState) {
            game = new Gson().fromJson(savedInstanceState.getString("game"), GameState.class);
            multiPlayerGame = savedInstanceState.getBoolean("isMultiPlayerGame", multiPlayerGame);
            localPlayerColor = new Gson().fromJson(savedInstanceState.getString("currentPlayerColor"), Player.PlayerColor.class);
            movingToken = new Gson().fromJson(savedInstanceState.getString("movingToken"), Pawn.class);
            killerMove = new Gson().fromJson(savedInstanceState.getString("killerMove"), Move.class);
            movingKilledToken = new Gson().fromJson(savedInstanceState.getString("movingKilledToken"), Pawn.class);
            diceAnimating = savedInstanceState.getBoolean("isDiceAnimating", false);
            currentMove = new Gson().fromJson(savedInstanceState.getString("currentMove"), Move.class);

            tutorialGame = savedInstanceState.getBoolean("isTutorialGame", false);
            tutorialMessageAllowed = savedInstanceState.getBoolean("canShowTutorialMessage", false);
            tutorialMessageCounter = savedInstanceState.getInt("currentMessageCounter", 0);

            // A restored single-device match replays the board rotation for the saved colour. It
            // re-renders only if the saved game reports a chosen move, rebuilding the info text
            // from the arguments because that text is not saved.
            if (!multiPlayerGame) {
                if (localPlayerColor != null) {
                    rotateBoardToColor(localPlayerColor);
                }

                if (game != null && game.isMoveChosen()) {
                    try {
                        JSONObject jObj = new JSONObject(getArguments().getString("data"));
                        Player[] players = new Gson().fromJson(jObj.getString("players"), Player[].class);

                        topRightInfoText.setText(getString(R.string.gameModeFiller, getGameModeLabel())
                                + "\n"
                                + getString(R.string.playerCountFiller, String.valueOf(players.length)));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Passing true makes layoutBoard call resumeGame instead of startGame, so the
                    // interrupted turn stage is continued rather than restarted.
                    sizeBoardAndShow(true);
                }
            }
        } else {
            // New match: trophies, leave buttons and side texts start hidden, and the board stays
            // invisible until layoutBoard animates it in.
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

            gameBoardLayout.setVisibility(View.INVISIBLE);
            boardView.setVisibility(View.INVISIBLE);

            ToastManager.getInstance().showToast("Game mode: " + AppPreferences.getInstance().getGameState());
            // Must run before sizeBoardAndShow, since the runnable that layoutBoard posts walks
            // game.getPlayers(). tutorialGame is read from the arguments inside it, so the
            // tutorial check must also come after.
            setupNewGame();

            if (tutorialGame) {
                showTutorialDialog();
            }

            sizeBoardAndShow(false);
            // Clearing the flag lets a later recreation of this same instance restore from its
            // bundle.
            if (ignoreSavedState) {
                ignoreSavedState = false;
            }
        }
    }

    /**
     * Sets the board image and base for boardType; 2 and 3 have their own drawables and every
     * other value falls back to board 1.
     */
    private void applyBoardTheme() {
        switch (boardType) {
            case 2:
                gameBoardImage.setImageResource(R.drawable.game_board_2);
                gameBoardLayout.setBackgroundResource(R.drawable.game_board_2_base);
                break;
            case 3:
                gameBoardImage.setImageResource(R.drawable.game_board_3);
                gameBoardLayout.setBackgroundResource(R.drawable.game_board_base);
                break;
            default:
                gameBoardImage.setImageResource(R.drawable.game_board_1);
                gameBoardLayout.setBackgroundResource(R.drawable.game_board_base);
                break;
        }
    }

    /**
     * A second pause while already paused, for example with a dialog open, is remembered so that
     * onResume does not unpause the match.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!gamePaused) {
            gamePaused = true;
        } else {
            keepPausedOnResume = true;
        }
    }

    /**
     * Marks the fragment foreground again for navigation, and clears the pause unless it was
     * already in place before onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        activeInForeground = true;

        if (!keepPausedOnResume) {
            gamePaused = false;
        } else {
            keepPausedOnResume = false;
        }
    }

    /**
     * Only while another player is still active: tells a multiplayer listener that the match
     * ended, marks it for restart in onStart and stops the timer thread. Star bursts are stopped
     * in every case.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (game != null && game.hasOtherActive()) {
            if (multiPlayerGame) {
                if (gameListener != null) {
                    gameListener.onGameEnd();
                }
            }
            resumeOnStart = true;
            cancelGameTimer();
        }

        stopStarBursts();
    }

    /**
     * Resumes the banner through AdManager2 and restarts the timer only if onStop stopped it for a
     * running match.
     */
    @Override
    public void onStart() {
        super.onStart();
        AdManager2.getInstance(getActivity()).resumeSmartBanner();
        if (game != null && resumeOnStart) {
            resumeOnStart = false;
            startGameTimer();
        }
    }

    /**
     * Clears activeInForeground so no navigation is attempted after the state is saved. Only
     * single-device matches are serialised to JSON with Gson, including the in-flight pawns and
     * pending moves that resumeGame needs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        activeInForeground = false;

        if (game != null && !multiPlayerGame) {
            outState.putString("game", new Gson().toJson(game, GameState.class));
            outState.putBoolean("isMultiPlayerGame", multiPlayerGame);
            outState.putString("currentPlayerColor", new Gson().toJson(localPlayerColor));

            outState.putBoolean("isTutorialGame", tutorialGame);
            outState.putBoolean("canShowTutorialMessage", tutorialMessageAllowed);
            outState.putInt("currentMessageCounter", tutorialMessageCounter);

            outState.putString("currentMove", new Gson().toJson(currentMove, Move.class));
            outState.putString("movingToken", new Gson().toJson(movingToken, Pawn.class));
            outState.putString("killerMove", new Gson().toJson(killerMove, Move.class));
            outState.putString("movingKilledToken", new Gson().toJson(movingKilledToken, Pawn.class));
            outState.putBoolean("isDiceAnimating", diceAnimating);
        }
    }

    /**
     * Stops the timer thread, recycles cached token bitmaps and drops the static cell maps, so the
     * next board rebuilds them from scratch.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        cancelGameTimer();
        TokenBitmapCache.getInstance().recycleBitmaps();

        if (gridPositions != null) {
            gridPositions.clear();
            gridPositions = null;
        }

        if (pixelPositions != null) {
            pixelPositions.clear();
            pixelPositions = null;
        }
    }

    /**
     * Picks the rotation that brings the given colour to the bottom-left seat: GREEN 270, YELLOW
     * 180, BLUE 90. RED and any other colour leave boardRotation at its current value.
     */
    private void rotateBoardToColor(Player.PlayerColor color) {
        switch (color) {
            case GREEN:
                animateBoardRotation(270f);
                break;
            case YELLOW:
                animateBoardRotation(180f);
                break;
            case BLUE:
                animateBoardRotation(90f);
                break;
            default:
                break;
        }
    }

    /**
     * A 1 ms animator makes the image rotation effectively immediate. boardRotating blocks drawing
     * until the grid is rotated to match after layout.
     */
    private void animateBoardRotation(float rotation) {
        boardRotation = rotation;

        ObjectAnimator rotateBoard = ObjectAnimator.ofFloat(gameBoardImage, View.ROTATION, 0f, rotation);
        rotateBoard.setDuration(1);
        rotateBoard.addListener(rotationListener);
        boardRotating = true;
        rotateBoard.start();
    }

    /**
     * Posted to the board so that it runs after the current layout pass. It uses the same size
     * rule as computeCellSize, then hands the size and the resume flag to layoutBoard.
     */
    private void sizeBoardAndShow(final boolean showFullGameBoard) {
        gameBoardLayout.setVisibility(View.INVISIBLE);
        gameBoardLayout.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int screenHeightPixels = displayMetrics.heightPixels;
                    int screenWidthPixels = displayMetrics.widthPixels;

                    Log.d("screen height", String.valueOf(screenHeightPixels / displayMetrics.density));
                    Log.d("screen width", String.valueOf(screenWidthPixels / displayMetrics.density));

                    // Board side is the shorter screen side minus half the padding. For 1080x1920
                    // px with boardPadding 42 this gives 1080 - 21 = 1059. A 768 dp tablet counts
                    // as medium and uses 75% of that; screens under 360 dp use 85%.
                    int boardSize = Math.min(screenWidthPixels, screenHeightPixels) - (boardPadding / 2);

                    if (isMediumScreen(displayMetrics)) {
                        boardSize = boardSize * 75 / 100;
                    } else if (isSmallScreen(displayMetrics)) {
                        boardSize = boardSize * 85 / 100;
                    }

                    layoutBoard(boardSize, showFullGameBoard);
                }
            }
        });
    }

    /**
     * Derives the cell size from the same board size as sizeBoardAndShow, so cells fit the board
     * that layoutBoard later builds. With no activity attached cellSize stays 0.
     */
    private void computeCellSize() {
        if (getActivity() != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeightPixels = displayMetrics.heightPixels;
            int screenWidthPixels = displayMetrics.widthPixels;

            Log.d("screen height", String.valueOf(screenHeightPixels / displayMetrics.density));
            Log.d("screen width", String.valueOf(screenWidthPixels / displayMetrics.density));

            int boardSize = Math.min(screenWidthPixels, screenHeightPixels) - (boardPadding / 2);

            if (isMediumScreen(displayMetrics)) {
                boardSize = boardSize * 75 / 100;
            } else if (isSmallScreen(displayMetrics)) {
                boardSize = boardSize * 85 / 100;
            }

            // Trims the board so the area inside the padding divides into 15 cells. For 1059 and
            // padding 42: 1017 % 15 = 12, so the board becomes 1047 and cellSize (1047 - 42) / 15
            // = 67.
            int remainder = (boardSize - boardPadding) % 15;

            if (remainder > 0) {
                boardSize = boardSize - remainder;
            }
            cellSize = (boardSize - boardPadding) / 15;
        }
    }

    /**
     * Shortest side in dp strictly between 600 and 770; exactly 600 dp counts as neither medium
     * nor small.
     */
    private boolean isMediumScreen(DisplayMetrics displayMetrics) {
        float density = displayMetrics.density;
        float widthInDp = displayMetrics.widthPixels / density;
        float heightInDp = displayMetrics.heightPixels / density;
        float shortestWidth = Math.min(widthInDp, heightInDp);
        return shortestWidth > 600 && shortestWidth < 770;
    }

    /**
     * Shortest side under 360 dp. Callers test it only after isMediumScreen fails.
     */
    private boolean isSmallScreen(DisplayMetrics displayMetrics) {
        float density = displayMetrics.density;
        float widthInDp = displayMetrics.widthPixels / density;
        float heightInDp = displayMetrics.heightPixels / density;
        float shortestWidth = Math.min(widthInDp, heightInDp);
        return shortestWidth < 360;
    }

    private Animator.AnimatorListener rotationListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {

        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Bridge from BoardView to the game: drawing, touches and refreshes come through here.
     */
    private BoardView.BoardCallbacks boardCallbacks = new BoardView.BoardCallbacks() {
        @Override
        public void drawBoard(Canvas canvas, Paint paint) {
            if (getContext() != null && !boardRotating && game != null) {
                game.draw(getContext(), canvas, paint, boardRotation, boardType);
            }
        }

        @Override
        public void onBoardTouch(float x, float y) {
            if (getContext() != null) {
                hideTopRightInfo();
                if ((multiPlayerGame || game.getCurrentPlayer() != -1) && movingToken == null) {
                    int cell = findCellAt(x, y);
                    if (multiPlayerGame) {
                        if (game.getActivePlayer() != null && localPlayerColor.equals(game.getActivePlayer().getColor())) {
                            onCellTouched(cell);
                        }
                    } else {
                        onCellTouched(cell);
                    }
                }
            }
        }

        @Override
        public void onBoardRefresh() {
            if (getContext() != null && !boardRotating) {
            }
        }
    };

    /**
     * Runs on any visible dice tap. It acts only for a started match with another active player,
     * no pause, a human active player and a roll allowed. In multiplayer it also needs the local
     * colour and a free rollLocked, which is taken before startTurn so that a second tap is
     * ignored.
     */
    private void handleRollTurn() {
        if (game.getCurrentPlayer() == -1 && !multiPlayerGame) {
        }

        if (game.getCurrentPlayer() > -1) {
            if (game.hasOtherActive() && !gamePaused) {
                Player player = game.getActivePlayer();
                if (player != null) {
                    if (player.getType().equals(Player.PlayerType.NORMAL)) {
                        if (game.canRoll()) {
                            if (multiPlayerGame) {
                                if (player.getColor().equals(localPlayerColor)) {
                                    if (!rollLocked) {
                                        rollLocked = true;
                                        startTurn();
                                    }
                                }
                            } else {
                                startTurn();
                            }
                        }
                    }
                }
            }
        } else {
            ToastManager.getInstance().showMessage("Game has not started yet.", false);
        }
    }

    /**
     * Starts a match from the "data" argument JSON: tutorial flag, local game mode and a players
     * array. The first player's colour becomes the local colour in single-device play, so the
     * board turns to them before the GameState is created with cellSize.
     */
    private void setupNewGame() {
        try {
            JSONObject jObj = new JSONObject(getArguments().getString("data"));
            tutorialGame = jObj.optBoolean("isTutorial", false);

            int localGameMode = jObj.optInt("localGameMode", 0);
            Player[] players = new Gson().fromJson(jObj.getString("players"), Player[].class);
            movingToken = null;
            movingKilledToken = null;
            killerMove = null;
            // Blocks turnChange events until advanceTurn hands out the first real turn.
            turnChangeBlocked = true;

            if (!multiPlayerGame) {
                if (players != null && players.length > 0) {
                    localPlayerColor = players[0].getColor();
                }
            }

            tutorialMessageAllowed = true;

            hideAllPlayerPanels();
            rotateBoardToColor(localPlayerColor);
            game = new GameState(multiPlayerGame, cellSize, localGameMode);
            game.setConsecutiveMoves(0);

            int aiPlayers = 0;
            if (players != null) {
                for (Player player : players) {
                    if (player.getType().equals(Player.PlayerType.AI)) {
                        aiPlayers++;
                    }
                    // getTurnTimeout later serves as finishing rank: trophies and
                    // sortPlayersByRank read it, and finishers get 1, 2, ... from rollCount.
                    // Starting everyone at the player count puts unfinished players last; with 4
                    // players they stay at 4.
                    player.setTurnTimeout(players.length);
                    addPlayer(player);
                }
            }

            // The pending-move value encodes the mode used across this class: 2 for multiplayer, 0
            // when any AI takes part, 1 for all-human play on one device. For example, a human RED
            // and an AI GREEN give 0.
            if (multiPlayerGame) {
                game.setPendingMove(2);
            } else {
                game.setPendingMove(aiPlayers <= 0 ? 1 : 0);
            }
            // Only matches against the computer are reported to the activity as started.
            if (game.getPendingMove() == 0) {
                ((MainActivity) getActivity()).onComputerGameStarted();
            }

            topRightInfoText.setText(getString(R.string.gameModeFiller, getGameModeLabel())
                    + "\n"
                    + getString(R.string.playerCountFiller, String.valueOf(players.length)));

            sendGameStartedEvent();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Label for modes 0 and 1 only; multiplayer or a missing game gives an empty string.
     */
    private String getGameModeLabel() {
        String gameMode = "";

        if (game != null) {
            switch (game.getPendingMove()) {
                case 0:
                    gameMode = getString(R.string.computer);
                    break;
                case 1:
                    gameMode = getString(R.string.local);
                    break;
            }
        }
        return gameMode;
    }

    private void sendGameStartedEvent() {
        String networkCode = AppUtils.getCountryCode(getContext());

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("versionName", "3.44");

        JsonObject userObject = new JsonObject();
        userObject.addProperty("uniqueId", 1);
        String userType = ((MainActivity) getActivity()).getUserType();

        userObject.addProperty("type", userType == null ? "" : userType);
        jsonObject.addProperty("callType", 0);
        jsonObject.addProperty("callName", "event");

        JsonObject eventObject = new JsonObject();
        eventObject.addProperty("eId", "Game Started");
        eventObject.addProperty("appNm", "ludo");
        eventObject.addProperty("property1", game.getPendingMove());
        eventObject.addProperty("property2", game.getPlayers().size());
        eventObject.addProperty("property3", "");
        eventObject.addProperty("property4", String.valueOf(AppUtils.checkSettingsFlags(getContext())));
        if (networkCode == null) {
            eventObject.addProperty("country", "");
        } else {
            eventObject.addProperty("country", networkCode);
        }

        JsonObject bodyObject = new JsonObject();
        bodyObject.add("header", jsonObject);
        bodyObject.add("user", userObject);
        bodyObject.add("data", eventObject);
    }

    private void sendGameCompletedEvent() {
        String networkCode = AppUtils.getCountryCode(getContext());

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("versionName", "3.44");

        JsonObject userObject = new JsonObject();
        userObject.addProperty("uniqueId", 1);
        String userType = ((MainActivity) getActivity()).getUserType();

        userObject.addProperty("type", userType == null ? "" : userType);
        jsonObject.addProperty("callType", 0);
        jsonObject.addProperty("callName", "event");

        JsonObject eventObject = new JsonObject();
        eventObject.addProperty("eId", "Game Completed");
        eventObject.addProperty("appNm", "ludo");
        eventObject.addProperty("property1", game.getPendingMove());
        eventObject.addProperty("property2", game.getPlayers().size());
        eventObject.addProperty("property3", "");
        eventObject.addProperty("property4", String.valueOf(AppUtils.checkSettingsFlags(getContext())));
        if (networkCode == null) {
            eventObject.addProperty("country", "");
        } else {
            eventObject.addProperty("country", networkCode);
        }

        JsonObject bodyObject = new JsonObject();
        bodyObject.add("header", jsonObject);
        bodyObject.add("user", userObject);
        bodyObject.add("data", eventObject);
    }

    /**
     * Hides only trophies and leave buttons; the seat panels stay as they are.
     */
    private void hideAllPlayerPanels() {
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
     * Trims the size as computeCellSize does, then pads so the content is exactly 15 cells square.
     * With 1047 and padding 42 the view is 1047 wide and 1068 tall; removing 21 + 21 and 21 + 42
     * leaves 1005 by 1005, which is 15 times 67.
     */
    private void layoutBoard(int boardSize, final boolean resume) {
        int remainder = (boardSize - boardPadding) % 15;

        if (remainder > 0) {
            boardSize = boardSize - remainder;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gameBoardLayout.getLayoutParams();
        layoutParams.height = (boardPadding / 2) + boardSize;
        layoutParams.width = boardSize;

        gameBoardLayout.setLayoutParams(layoutParams);
        gameBoardLayout.setPadding(boardPadding / 2, boardPadding / 2, boardPadding / 2, boardPadding);

        // Once the enter animation ends plus 200 ms, rotateGrid maps cells to pixels; this has to
        // wait because computePixelPositions reads the board's window position. Panels are then
        // shown and the match resumed or started, each step checking the fragment is still
        // attached.
        Animation loadBoard = AnimationUtils.loadAnimation(getContext(), R.anim.splash_enter);
        loadBoard.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getContext() != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() != null) {
                                rotateGrid(boardRotation);
                                for (Player player : game.getPlayers()) {
                                    showPlayerPanel(player);
                                }

                                if (resume) {
                                    resumeGame();
                                } else {
                                    startGame();
                                }
                            }
                        }
                    }, 200);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Single-device matches with the safe-zone display off switch to the board images without
        // those marks.
        if (!multiPlayerGame) {
            if (!AppPreferences.getInstance().isShowSafeZone(getContext())) {
                applyDimmedBoardTheme();
            }
        }

        // Attaches the enter animation, which plays when the now-visible board is next drawn.
        gameBoardLayout.setAnimation(loadBoard);
        gameBoardLayout.setVisibility(View.VISIBLE);
    }

    private void applyDimmedBoardTheme() {
        switch (boardType) {
            case 2:
                gameBoardImage.setImageResource(R.drawable.game_board_2_ns);
                gameBoardLayout.setBackgroundResource(R.drawable.game_board_2_base);
                break;
            case 3:
                gameBoardImage.setImageResource(R.drawable.game_board_3_ns);
                gameBoardLayout.setBackgroundResource(R.drawable.game_board_base);
                break;
            default:
                gameBoardImage.setImageResource(R.drawable.game_board_1_ns);
                gameBoardLayout.setBackgroundResource(R.drawable.game_board_base);
                break;
        }
    }

    public void addPlayer(Player player) {
        game.addPlayer(player);
    }

    /**
     * Shows the player's seat panel, coloured and named. The table moves every colour one corner
     * clockwise per 90 degrees: at 0, GREEN is top left, YELLOW top right, BLUE bottom right and
     * RED bottom left. Since the board turns to the local colour, it always lands bottom left.
     */
    private void showPlayerPanel(Player player) {
        if (boardRotation == 270) {
            switch (player.getColor()) {
                case GREEN:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    playerAvatarBottomLeft.setBackgroundResource(R.drawable.green_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarBottomLeft, player.getAvatar());
                    diceDialogBottomLeft.setBackgroundResource(R.drawable.green_dice_bg);
                    playerNameBottomLeft.setText(player.getName());
                    break;
                case YELLOW:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    playerAvatarTopLeft.setBackgroundResource(R.drawable.yellow_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarTopLeft, player.getAvatar());
                    diceDialogTopLeft.setBackgroundResource(R.drawable.yellow_dice_bg);
                    playerNameTopLeft.setText(player.getName());
                    rotatePanelViews(playerAvatarTopLeft, playerNameTopLeft, trophyTopLeft, diceTopLeft, progressTopLeft);
                    break;
                case BLUE:
                    parentTopRight.setVisibility(View.VISIBLE);
                    playerAvatarTopRight.setBackgroundResource(R.drawable.blue_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarTopRight, player.getAvatar());
                    diceDialogTopRight.setBackgroundResource(R.drawable.blue_dice_bg);
                    playerNameTopRight.setText(player.getName());
                    rotatePanelViews(playerAvatarTopRight, playerNameTopRight, trophyTopRight, diceTopRight, progressTopRight);
                    break;
                case RED:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    playerAvatarBottomRight.setBackgroundResource(R.drawable.red_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarBottomRight, player.getAvatar());
                    diceDialogBottomRight.setBackgroundResource(R.drawable.red_dice_bg);
                    playerNameBottomRight.setText(player.getName());
                    break;
            }
        } else if (boardRotation == 180) {
            switch (player.getColor()) {
                case GREEN:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    playerAvatarBottomRight.setBackgroundResource(R.drawable.green_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarBottomRight, player.getAvatar());
                    diceDialogBottomRight.setBackgroundResource(R.drawable.green_dice_bg);
                    playerNameBottomRight.setText(player.getName());
                    break;
                case YELLOW:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    playerAvatarBottomLeft.setBackgroundResource(R.drawable.yellow_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarBottomLeft, player.getAvatar());
                    diceDialogBottomLeft.setBackgroundResource(R.drawable.yellow_dice_bg);
                    playerNameBottomLeft.setText(player.getName());
                    break;
                case BLUE:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    playerAvatarTopLeft.setBackgroundResource(R.drawable.blue_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarTopLeft, player.getAvatar());
                    diceDialogTopLeft.setBackgroundResource(R.drawable.blue_dice_bg);
                    playerNameTopLeft.setText(player.getName());
                    rotatePanelViews(playerAvatarTopLeft, playerNameTopLeft, trophyTopLeft, diceTopLeft, progressTopLeft);
                    break;
                case RED:
                    parentTopRight.setVisibility(View.VISIBLE);
                    playerAvatarTopRight.setBackgroundResource(R.drawable.red_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarTopRight, player.getAvatar());
                    diceDialogTopRight.setBackgroundResource(R.drawable.red_dice_bg);
                    playerNameTopRight.setText(player.getName());
                    rotatePanelViews(playerAvatarTopRight, playerNameTopRight, trophyTopRight, diceTopRight, progressTopRight);
                    break;
            }
        } else if (boardRotation == 90) {
            switch (player.getColor()) {
                case GREEN:
                    parentTopRight.setVisibility(View.VISIBLE);
                    playerAvatarTopRight.setBackgroundResource(R.drawable.green_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarTopRight, player.getAvatar());
                    diceDialogTopRight.setBackgroundResource(R.drawable.green_dice_bg);
                    playerNameTopRight.setText(player.getName());
                    rotatePanelViews(playerAvatarTopRight, playerNameTopRight, trophyTopRight, diceTopRight, progressTopRight);
                    break;
                case YELLOW:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    playerAvatarBottomRight.setBackgroundResource(R.drawable.yellow_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarBottomRight, player.getAvatar());
                    diceDialogBottomRight.setBackgroundResource(R.drawable.yellow_dice_bg);
                    playerNameBottomRight.setText(player.getName());
                    break;
                case BLUE:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    playerAvatarBottomLeft.setBackgroundResource(R.drawable.blue_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarBottomLeft, player.getAvatar());
                    diceDialogBottomLeft.setBackgroundResource(R.drawable.blue_dice_bg);
                    playerNameBottomLeft.setText(player.getName());
                    break;
                case RED:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    playerAvatarTopLeft.setBackgroundResource(R.drawable.red_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarTopLeft, player.getAvatar());
                    diceDialogTopLeft.setBackgroundResource(R.drawable.red_dice_bg);
                    playerNameTopLeft.setText(player.getName());
                    rotatePanelViews(playerAvatarTopLeft, playerNameTopLeft, trophyTopLeft, diceTopLeft, progressTopLeft);
                    break;
            }
        } else {
            switch (player.getColor()) {
                case GREEN:
                    parentTopLeft.setVisibility(View.VISIBLE);
                    playerAvatarTopLeft.setBackgroundResource(R.drawable.green_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarTopLeft, player.getAvatar());
                    diceDialogTopLeft.setBackgroundResource(R.drawable.green_dice_bg);
                    playerNameTopLeft.setText(player.getName());
                    rotatePanelViews(playerAvatarTopLeft, playerNameTopLeft, trophyTopLeft, diceTopLeft, progressTopLeft);
                    break;
                case YELLOW:
                    parentTopRight.setVisibility(View.VISIBLE);
                    playerAvatarTopRight.setBackgroundResource(R.drawable.yellow_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarTopRight, player.getAvatar());
                    diceDialogTopRight.setBackgroundResource(R.drawable.yellow_dice_bg);
                    playerNameTopRight.setText(player.getName());
                    rotatePanelViews(playerAvatarTopRight, playerNameTopRight, trophyTopRight, diceTopRight, progressTopRight);
                    break;
                case BLUE:
                    parentBottomRight.setVisibility(View.VISIBLE);
                    playerAvatarBottomRight.setBackgroundResource(R.drawable.blue_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarBottomRight, player.getAvatar());
                    diceDialogBottomRight.setBackgroundResource(R.drawable.blue_dice_bg);
                    playerNameBottomRight.setText(player.getName());
                    break;
                case RED:
                    parentBottomLeft.setVisibility(View.VISIBLE);
                    playerAvatarBottomLeft.setBackgroundResource(R.drawable.red_player_bg);
                    MediaUtils.loadProfileImage(getContext(), playerAvatarBottomLeft, player.getAvatar());
                    diceDialogBottomLeft.setBackgroundResource(R.drawable.red_dice_bg);
                    playerNameBottomLeft.setText(player.getName());
                    break;
            }
        }
    }

    // In local games the top panels are turned upside down for the players sitting opposite
    private void rotatePanelViews(View avatar, View name, View trophy, View dice, View progress) {
        // Runs only in all-human games on one device (mode 1). Each animator goes from 0 to 180 in
        // 1 ms, so repeated calls still end at 180 rather than 360.
        if (game.getPendingMove() == 1) {
            ObjectAnimator rotateAvatar = ObjectAnimator.ofFloat(avatar, View.ROTATION, 0f, 180f);
            rotateAvatar.setDuration(1);
            rotateAvatar.start();

            ObjectAnimator rotatePlayerName = ObjectAnimator.ofFloat(name, View.ROTATION, 0f, 180f);
            rotatePlayerName.setDuration(1);
            rotatePlayerName.start();

            ObjectAnimator rotateTrophy = ObjectAnimator.ofFloat(trophy, View.ROTATION, 0f, 180f);
            rotateTrophy.setDuration(1);
            rotateTrophy.start();

            ObjectAnimator rotateDice = ObjectAnimator.ofFloat(dice, View.ROTATION, 0f, 180f);
            rotateDice.setDuration(1);
            rotateDice.start();

            ObjectAnimator rotateProgressPie = ObjectAnimator.ofFloat(progress, View.ROTATION, 0f, 180f);
            rotateProgressPie.setDuration(1);
            rotateProgressPie.start();
        }
    }

    /**
     * Removes a player mid-match. Whoever should hold the turn is captured before removal, because
     * removing shifts player indices; afterwards the index is looked up again by colour. Only the
     * removal of the current player hands the turn on through advanceTurn.
     */
    private void removePlayer(Player player) {
        if (game != null && player != null) {
            clearTokenHighlights(player);
            int playerIndex = game.indexOfPlayer(player.getColor());
            boolean removingCurrentPlayer = game.getCurrentPlayer() == playerIndex;

            Player nextPlayer = null;
            Player staleActivePlayer = null;

            if (removingCurrentPlayer) {
                int nextPlayerIndex = game.nextPlayerIndex(playerIndex);
                nextPlayer = game.getPlayer(nextPlayerIndex);
            } else {
                staleActivePlayer = game.getActivePlayer();
            }

            // The panel must be hidden while the player is still known; hidePlayerPanel reads only
            // its colour and boardRotation.
            hidePlayerPanel(player);
            game.removePlayer(player);

            if (nextPlayer != null) {
                playerIndex = game.indexOfPlayer(nextPlayer.getColor());
                game.setCurrentPlayer(playerIndex);
                advanceTurn(nextPlayer);
            } else if (staleActivePlayer != null) {
                game.setCurrentPlayer(game.indexOfPlayer(staleActivePlayer.getColor()));
            }

            boardView.invalidate();
        }
    }

    /**
     * Same colour-to-corner table as showPlayerPanel, hiding the whole seat panel.
     */
    private void hidePlayerPanel(Player player) {
        if (boardRotation == 270) {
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
            }
        } else if (boardRotation == 180) {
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
            }
        } else if (boardRotation == 90) {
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
            }
        }
    }

    /**
     * Forwards taps only from visible views, so hidden dice dialogs and leave buttons do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getContext() != null) {
                if (view.getVisibility() == View.VISIBLE) {
                    handleViewClick(view);
                }
            }
        }
    };

    /**
     * Returns handleViewClick's result, so long presses on views it does not recognise are not
     * consumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (getContext() != null) {
                return handleViewClick(view);
            }
            return false;
        }
    };

    /**
     * Any of the four dice dialogs triggers handleRollTurn, which works on the active player
     * whatever seat was tapped. Avatars pass seat numbers 1 to 4 (top left, top right, bottom
     * left, bottom right) for getPlayerByPosition. Unknown ids return false.
     */
    private boolean handleViewClick(View view) {
        boolean consumeClick = true;

        switch (view.getId()) {
            case R.id.diceDialog_bottomLeft:
                hideTopRightInfo();
                handleRollTurn();
                break;
            case R.id.diceDialog_bottomRight:
                hideTopRightInfo();
                handleRollTurn();
                break;
            case R.id.diceDialog_topLeft:
                hideTopRightInfo();
                handleRollTurn();
                break;
            case R.id.diceDialog_topRight:
                hideTopRightInfo();
                handleRollTurn();
                break;
            case R.id.leave_bottomLeft:
                hideTopRightInfo();
                notifyLeave();
                break;
            case R.id.leave_bottomRight:
                hideTopRightInfo();
                notifyLeave();
                break;
            case R.id.leave_topLeft:
                hideTopRightInfo();
                notifyLeave();
                break;
            case R.id.leave_topRight:
                hideTopRightInfo();
                notifyLeave();
                break;
            case R.id.playerDp_bottom_left:
                hideTopRightInfo();
                onPlayerAvatarClick(3);
                break;
            case R.id.playerDp_bottom_right:
                hideTopRightInfo();
                onPlayerAvatarClick(4);
                break;
            case R.id.playerDp_top_left:
                hideTopRightInfo();
                onPlayerAvatarClick(1);
                break;
            case R.id.playerDp_top_right:
                hideTopRightInfo();
                onPlayerAvatarClick(2);
                break;
            case R.id.topBarLeftItem_gameScreen:
                hideTopRightInfo();
                handleBack();
                break;
            case R.id.topBarRightItem_gameScreen:
                showTopRightInfo();
                break;
            default:
                consumeClick = false;
                break;
        }
        return consumeClick;
    }

    private void showTopRightInfo() {
        topRightInfoParent.setVisibility(View.VISIBLE);
    }

    private void hideTopRightInfo() {
        topRightInfoParent.setVisibility(View.GONE);
    }

    /**
     * Removal is offered only in all-human games on one device and never for AI seats. With two
     * players left, removing one would leave no opponent, so the exit flow runs instead.
     */
    private void onPlayerAvatarClick(int seat) {
        if (game.getPendingMove() == 1) {
            Player player = getPlayerByPosition(seat);
            if (player != null) {
                if (!player.getType().equals(Player.PlayerType.AI)) {
                    if (game.getPlayers().size() == 2) {
                        handleBack();
                    } else {
                        showRemovePlayerDialog(player);
                    }
                }
            }
        }
    }

    /**
     * Offers the confirm dialog while another player is still active; otherwise leaves straight to
     * the menu.
     */
    public void handleBack() {
        if (game != null && game.hasOtherActive()) {
            showExitDialog();
        } else {
            popToMenu();
        }
    }

    /**
     * dismissExitDialog clears gamePaused, so the pause must be set after the old dialog is
     * dismissed and the new one shown.
     */
    private void showExitDialog() {
        dismissExitDialog();
        confirmExitDialog = new ExitDialog(getContext(), 1);
        confirmExitDialog.setListener(confirmDialogListener);
        confirmExitDialog.show();
        gamePaused = true;
    }

    /**
     * Clears gamePaused even when no dialog was open.
     */
    private void dismissExitDialog() {
        if (confirmExitDialog != null) {
            if (confirmExitDialog.isShowing()) {
                confirmExitDialog.dismiss();
            }
            confirmExitDialog = null;
        }
        gamePaused = false;
    }

    /**
     * Each way of closing the dialog (yes, no, close or cancel) dismisses it and unpauses; only
     * yes also removes the player. Each callback checks the fragment is still attached.
     */
    private void showRemovePlayerDialog(final Player player) {
        if (getContext() != null) {
            dismissRemovePlayerDialog();

            removePlayerDialog = new ExitDialog2(getContext(), 1);
            removePlayerDialog.setTitle(getString(R.string.remove));
            removePlayerDialog.setMessage((CharSequence) getString(R.string.removePlayer));
            removePlayerDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
            removePlayerDialog.setYesText(getString(R.string.yes));
            removePlayerDialog.setCloseVisible(true);
            removePlayerDialog.setNoHidden(true);
            removePlayerDialog.setListener(new ExitDialog2.ExitListener() {
                @Override
                public void onYesClicked() {
                    if (getContext() != null) {
                        dismissRemovePlayerDialog();
                        removePlayer(player);
                    }
                }

                @Override
                public void onNoClicked() {
                    if (getContext() != null) {
                        dismissRemovePlayerDialog();
                    }
                }

                @Override
                public void onCloseClicked() {
                    if (getContext() != null) {
                        dismissRemovePlayerDialog();
                    }
                }
            });

            removePlayerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (getContext() != null) {
                        dismissRemovePlayerDialog();
                    }
                }
            });

            removePlayerDialog.show();
            gamePaused = true;
        }
    }

    private void dismissRemovePlayerDialog() {
        if (removePlayerDialog != null) {
            if (removePlayerDialog.isShowing()) {
                removePlayerDialog.dismiss();
            }
            removePlayerDialog = null;
        }

        gamePaused = false;
    }

    // Maps a screen seat (1 top left, 2 top right, 3 bottom left, 4 bottom right) to the player sitting there
    private Player getPlayerByPosition(int seat) {
        Player.PlayerColor color;
        if (boardRotation == 270) {
            switch (seat) {
                case 1:
                    color = Player.PlayerColor.YELLOW;
                    break;
                case 2:
                    color = Player.PlayerColor.BLUE;
                    break;
                case 3:
                    color = Player.PlayerColor.GREEN;
                    break;
                case 4:
                    color = Player.PlayerColor.RED;
                    break;
                default:
                    color = null;
                    break;
            }
        } else if (boardRotation == 180) {
            switch (seat) {
                case 1:
                    color = Player.PlayerColor.BLUE;
                    break;
                case 2:
                    color = Player.PlayerColor.RED;
                    break;
                case 3:
                    color = Player.PlayerColor.YELLOW;
                    break;
                case 4:
                    color = Player.PlayerColor.GREEN;
                    break;
                default:
                    color = null;
                    break;
            }
        } else if (boardRotation == 90) {
            switch (seat) {
                case 1:
                    color = Player.PlayerColor.RED;
                    break;
                case 2:
                    color = Player.PlayerColor.GREEN;
                    break;
                case 3:
                    color = Player.PlayerColor.BLUE;
                    break;
                case 4:
                    color = Player.PlayerColor.YELLOW;
                    break;
                default:
                    color = null;
                    break;
            }
        } else {
            switch (seat) {
                case 1:
                    color = Player.PlayerColor.GREEN;
                    break;
                case 2:
                    color = Player.PlayerColor.YELLOW;
                    break;
                case 3:
                    color = Player.PlayerColor.RED;
                    break;
                case 4:
                    color = Player.PlayerColor.BLUE;
                    break;
                default:
                    color = null;
                    break;
            }
        }
        // A seat outside 1 to 4 gives null without asking the game.
        return color != null ? game.findPlayer(color) : null;
    }

    /**
     * onNo leaves the match: it reports a loss and, in computer games, stores whether the AI made
     * more kills than the human, then returns to the menu. onYes only closes the dialog and
     * resumes play.
     */
    private ExitDialog.ExitDialogListener confirmDialogListener = new ExitDialog.ExitDialogListener() {
        @Override
        public void onNo() {
            if (getContext() != null) {
                dismissExitDialog();
                reportScore(false);
                if (game.getPendingMove() == 0) {
                    if (game.getAiKills() > game.getHumanKills()) {
                        AppPreferences.getInstance().setShouldChangeAiBestMoveProbability(true);
                    } else {
                        AppPreferences.getInstance().setShouldChangeAiBestMoveProbability(false);
                    }
                }
                popToMenu();
            }
        }

        @Override
        public void onYes() {
            if (getContext() != null) {
                dismissExitDialog();
            }
        }
    };

    /**
     * Drops the game screen and both pre-game screens inclusively by their back-stack names. It
     * does nothing when the fragment is detached or its state has already been saved.
     */
    private void popToMenu() {
        if (getActivity() != null && isAdded() && activeInForeground) {
            getActivity().getSupportFragmentManager().popBackStack("game", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getActivity().getSupportFragmentManager().popBackStack("colorSelectorScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void notifyLeave() {
        if (gameListener != null) {
            gameListener.onReset();
        }
    }

    /**
     * Logs a post_score event only if the local colour is still in the game. Score is its number
     * of pawns in play, level comes from computeLevel, and the character is "C" for a win or "L"
     * otherwise.
     */
    public void reportScore(boolean currentWin) {
        if (game.findPlayer(localPlayerColor) != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("score", game.findPlayer(localPlayerColor).getInPlayPawns().length);
            bundle.putInt("level", computeLevel());
            bundle.putString("character", currentWin ? "C" : "L");

            ((MainActivity) getActivity()).logEvent("post_score", bundle);
        }
    }

    /**
     * Level 1 for single-device matches with no AI, 0 with any AI, 2 for multiplayer with no AI
     * and 4 for multiplayer with AI. The loop only ever moves 1 to 0 once an AI is seen.
     */
    private int computeLevel() {
        int level = 1;

        for (Player player : game.getPlayers()) {
            if (level == 1) {
                if (player.getType().equals(Player.PlayerType.AI)) {
                    level = 0;
                }
            }
        }

        if (level == 1 && multiPlayerGame) {
            level = 2;
        } else if (level == 0 && multiPlayerGame) {
            level = 4;
        }
        return level;
    }

    /**
     * Handles a human's pick among several movable pawns. Only the first pawn on the touched cell
     * is matched, by colour and id, against the player's moves; a tap on another colour's pawn
     * matches nothing. A matching UNMOVABLE move ends the search without moving.
     */
    private void onCellTouched(int cell) {
        if (awaitingTokenSelection && !rollLocked) {
            Player player = game.getActivePlayer();
            if (player != null && player.getType().equals(Player.PlayerType.NORMAL) && !game.canRoll()) {
                Pawn[] pawns = game.getPawnsAt(cell);
                if (pawns.length > 0) {
                    for (Move move : game.getMovesFor(player)) {
                        if (move.getPawn().getColor().equals(pawns[0].getColor()) && move.getPawn().getId() == pawns[0].getId()) {
                            if (!move.getPriority().equals(Move.Priority.UNMOVABLE)) {
                                awaitingTokenSelection = false;
                                clearMovableTokenHighlights();
                                // The pawn is looked up again in the game so that the animated
                                // object is the live one. Adding the path and setting the flag
                                // that isKilled() reads is what makes onGameTick start animating
                                // it.
                                currentMove = move;
                                movingToken = game.findPiece(move.getPawn().getColor(), move.getPawn().getId());
                                movingToken.addPathNodes(move.getPath());
                                movingToken.setKilled(true);
                                awardXp();
                                if (gameListener != null && localPlayerColor.equals(game.getActivePlayer().getColor())) {
                                    // In multiplayer the chosen move is sent only when the local
                                    // colour is on turn, so remote moves are not echoed back.
                                    gameListener.onDataUpdated(buildEventParams(move, -1, true, Player.PlayerState.ACTIVE, false, "onTokenMove", -1), true);
                                }
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a turn. With a player given, the auto-play flag is recorded, rings are cleared and
     * game.attemptMove is called; with null, as from startGame, it only hands the turn to the
     * active player. The active player is read again afterwards and passed to advanceTurn.
     */
    protected void endTurn(Player currentPlayer, boolean autoPlay) {
        awaitingTokenSelection = false;
        if (getContext() != null) {
            if (currentPlayer != null) {
                game.setAutoPlay(autoPlay);
                clearMovableTokenHighlights();
                game.attemptMove();
            }
            if (game.getActivePlayer() != null) {
                advanceTurn(game.getActivePlayer());
            }
            boardView.invalidate();
        }
    }

    /**
     * Sets up the given player's turn or ends the match. The match ends unless hasOtherActive and
     * hasActiveAi both hold. COMPLETED or LEFT players are skipped through endTurn when more than
     * two remain; with two or fewer, the one reached takes the next rank and the match ends.
     */
    private void advanceTurn(Player selectedPlayer) {
        if (selectedPlayer != null) {
            turnChangeBlocked = false;
            selectedCellIndex = -1;
            if (game.hasOtherActive() && game.hasActiveAi()) {
                diceAnimating = false;
                // Turn budget in milliseconds: onGameTick removes 16 per tick and updateRollTimer
                // turns the remainder into a percentage.
                game.setConsecutiveMoves(15000);
                rollLocked = false;
                if (!selectedPlayer.getState().equals(Player.PlayerState.COMPLETED) && !selectedPlayer.getState().equals(Player.PlayerState.LEFT)) {
                    // The streak counts handed-out turns and is sent as "turn" in every event map.
                    game.setStreak(game.getStreak() + 1);
                    game.setAutoPlay(false);

                    if (multiPlayerGame) {
                        game.setCanRoll(true);
                        playTurnFeedback(selectedPlayer);
                        onColorSelected(selectedPlayer.getColor());
                        highlightTurnIndicator(selectedPlayer);
                        game.resetRoll();
                        if (multiPlayerGame) {
                        }
                    } else if (selectedPlayer.getAutoPlay()) {
                        selectedPlayer.setAutoPlay(false);
                        endTurn(selectedPlayer, false);
                    } else {
                        game.setCanRoll(true);
                        playTurnFeedback(selectedPlayer);
                        onColorSelected(selectedPlayer.getColor());
                        highlightTurnIndicator(selectedPlayer);
                        game.resetRoll();
                    }
                } else if (game.getPlayers().size() > 2) {
                    endTurn(selectedPlayer, game.isAutoPlay());
                } else {
                    selectedPlayer.setTurnTimeout(game.getRollCount());
                    game.incrementRollCount();
                    endGame();
                }
            } else {
                endGame();
            }
        }
    }

    /**
     * Every turn change plays the same sound, and the local player's turn also vibrates.
     */
    private void playTurnFeedback(Player player) {
        if (player.getColor().equals(localPlayerColor)) {
            vibrateIfEnabled();
            SoundManager.getInstance().playOpponentTurn(getContext());
        } else {
            SoundManager.getInstance().playOpponentTurn(getContext());
        }
    }

    /**
     * Stops the timer first so no tick runs after the end. A sorted copy of the players gives the
     * ranking, which single-device play shows after 1 s and multiplayer hands to the listener.
     */
    private void endGame() {
        cancelGameTimer();
        final List<Player> playerList = sortPlayersByRank(new ArrayList<>(game.getPlayers()));

        reportScore(true);
        sendGameCompletedEvent();

        if (!multiPlayerGame) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        showGameOver(playerList);
                    }
                }
            }, 1000);
        } else if (gameListener != null) {
            gameListener.onPlayersUpdated(playerList);
        }
    }

    /**
     * The first player in rank order is the winner, and a loss plays a sound. In computer games a
     * loss stores the kill comparison, the difficulty state is updated from the outcome and the
     * activity is told. The game-over screen opens only while the fragment is attached and its
     * state unsaved.
     */
    private void showGameOver(List<Player> players) {
        boolean currentWin;
        if (!players.isEmpty()) {
            if (!players.get(0).getColor().equals(localPlayerColor)) {
                SoundManager.getInstance().playYouLose(getContext());
                currentWin = false;
            } else {
                currentWin = true;
            }
        } else {
            currentWin = false;
        }

        if (game.getPendingMove() == 0 && !currentWin) {
            if (game.getAiKills() > game.getHumanKills()) {
                AppPreferences.getInstance().setShouldChangeAiBestMoveProbability(true);
            } else {
                AppPreferences.getInstance().setShouldChangeAiBestMoveProbability(false);
            }
        }

        if (game.getPendingMove() == 0) {
            AppPreferences.getInstance().setGameState(getOutcomeCode(AppPreferences.getInstance().getGameState(), currentWin));
            if (currentWin) {
                ((MainActivity) getActivity()).onComputerGameWon();
            } else {
                ((MainActivity) getActivity()).onComputerGameLost();
            }
        }

        if (isAdded() && activeInForeground) {
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("playerCount", game.getPlayers().size());
                dataObj.put("players", new Gson().toJson(players));
                dataObj.put("isCurrentPlayerWinner", currentWin);
                dataObj.put("gameMode", 0);
                dataObj.put("isTutorial", tutorialGame);
                FragmentNavigator.getInstance().showScreen(getActivity(), 8, true, "gameOverScreen", dataObj.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps the stored state and the result to the next stored state. A win gives 3 unless the
     * state is 1, which stays 2. A loss gives 1 from states 1 or 2 and 2 from any other.
     */
    private int getOutcomeCode(int gameState, boolean won) {
        int outcome = 2;
        if (won) {
            if (gameState != 1) {
                outcome = gameState == 2 ? 3 : 3;
            }
        } else if (gameState == 1) {
            outcome = 1;
        } else if (gameState == 2) {
            outcome = 1;
        }
        return outcome;
    }

    /**
     * Sorts the list in place by ascending getTurnTimeout and returns it. Collections.sort is
     * stable, so unfinished players tied at the player count keep their seat order. For example,
     * values 4, 1, 4, 2 sort to 1, 2, 4, 4.
     */
    private List<Player> sortPlayersByRank(List<Player> playerList) {
        Collections.sort(playerList, new Comparator<Player>() {
            @Override
            public int compare(Player a, Player b) {
                return a.getTurnTimeout() < b.getTurnTimeout() ? -1 : a.getTurnTimeout() > b.getTurnTimeout() ? 1 : 0;
            }
        });
        return playerList;
    }

    // Returns the index of the board cell under the given screen point, or -1
    private int findCellAt(float x, float y) {
        if (pixelPositions != null && !pixelPositions.isEmpty()) {
            for (Integer key : pixelPositions.keySet()) {
                int cellIndex = key;
                int[] position = pixelPositions.get(cellIndex);
                // Bounds are inclusive and HashMap order is unspecified, so a point on a shared
                // edge, or in a corner cell shifted half a cell by cellToPixel, can match either
                // neighbour.
                if (x >= position[0] && x <= position[0] + cellSize && y >= position[1] && y <= position[1] + cellSize) {
                    return cellIndex;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Continues a match after layout when restoring. The game listener is attached again, trophies
     * are redrawn, and the interrupted stage is resumed in order: a roll mid-animation, a roll
     * without a chosen move, a pawn in flight (treated as landed) or a killed pawn in flight.
     */
    public void resumeGame() {
        game.setListener(gameEventListener);
        // Turn-timer pies are hidden for computer matches and for all-human games with the local
        // timer turned off.
        if (game.getPendingMove() == 0 || (game.getPendingMove() == 1 && !AppPreferences.getInstance().isLocalTimerEnabled())) {
            progressTopLeft.setVisibility(View.GONE);
            progressTopRight.setVisibility(View.GONE);
            progressBottomRight.setVisibility(View.GONE);
            progressBottomLeft.setVisibility(View.GONE);
        }
        if (game.getActivePlayer() != null) {
            highlightTurnIndicator(game.getActivePlayer());
            completeFinishedPlayers();
            if (!game.canRoll() && !game.isRolled() && diceAnimating) {
                finishDiceRoll();
            } else if (!game.canRoll() && game.isRolled() && movingToken == null) {
                resolveTurn();
            } else if (movingToken != null) {
                onMovingTokenArrived();
            } else if (movingKilledToken != null) {
                onKilledTokenArrived();
            }
            game.refreshSprites();
            boardRotating = false;
            boardView.setVisibility(View.VISIBLE);
            startGameTimer();
            boardView.invalidate();
        }
    }

    private void completeFinishedPlayers() {
        for (Player player : game.getPlayers()) {
            if (player.getState().equals(Player.PlayerState.COMPLETED)) {
                showTrophyFor(player);
            }
        }
    }

    /**
     * rollCount starts at 1 so that the first finisher ranks 1. applyChoice receives the local
     * seat index in single-device play or 0 in multiplayer. endTurn(null, false) then hands out
     * the first turn without attempting a move.
     */
    public void startGame() {
        game.setListener(gameEventListener);
        game.setRollCount(1);
        if (game.getPendingMove() == 0 || (game.getPendingMove() == 1 && !AppPreferences.getInstance().isLocalTimerEnabled())) {
            progressTopLeft.setVisibility(View.GONE);
            progressTopRight.setVisibility(View.GONE);
            progressBottomRight.setVisibility(View.GONE);
            progressBottomLeft.setVisibility(View.GONE);
        }
        if (!multiPlayerGame) {
            game.applyChoice(game.indexOfPlayer(localPlayerColor));
        } else {
            game.applyChoice(0);
        }
        game.refreshSprites();
        boardRotating = false;
        boardView.setVisibility(View.VISIBLE);
        startGameTimer();
        boardView.invalidate();

        endTurn(null, false);
    }

    /**
     * Cancels any running timer first so that only one ever ticks; a cancelled java.util.Timer
     * cannot be rescheduled, so a new one is created. Ticks start at once and repeat every 16 ms
     * on the timer's own thread.
     */
    private void startGameTimer() {
        cancelGameTimer();

        if (gameTimer == null) {
            gameTimer = new Timer();
        }

        gameTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onGameTick();
            }
        }, 0, 16);
    }

    private void cancelGameTimer() {
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
        }
    }

    /**
     * Runs on the timer thread every 16 ms. It counts down the turn, triggers AI rolls, and
     * advances movingToken and then movingKilledToken along their points, posting every view
     * change to the UI thread. When no other player is active it cancels its own timer.
     */
    private void onGameTick() {
        if (!gamePaused && !game.isGameOver() && getActivity() != null && getContext() != null) {
            if (game.hasOtherActive()) {
                if (game.isMoveChosen()) {
                    if (!diceAnimating) {
                        // The countdown pauses during the dice animation. 15000 ms at 16 ms per
                        // tick is about 938 ticks, or roughly 15 seconds.
                        game.setConsecutiveMoves(game.getConsecutiveMoves() - 16);
                    }

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && game.isMoveChosen()) {
                                    updateRollTimer();
                                }
                            }
                        });
                    }
                }

                // Each tick an AI holding the roll is started on the UI thread, so AI turns need
                // no tap.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() != null) {
                                Player selectedPlayer = game.getActivePlayer();
                                if (selectedPlayer != null && selectedPlayer.getType().equals(Player.PlayerType.AI) && game.canRoll()) {
                                    startTurn();
                                }
                            }
                        }
                    });
                }

                try {
                    // Re-fetches the pawn from the game, swapping a restored copy for the live
                    // one. Readings of -1 for targetStep and distance mark a step that has not
                    // started yet, and a new segment's points are built only while distance reads
                    // -1.
                    if (movingToken != null && movingToken.isKilled()) {
                        movingToken = game.findPiece(movingToken.getColor(), movingToken.getId());

                        if (movingToken.getTargetStep() == -1) {
                            movingToken.setTargetStep(0);
                        }

                        if (movingToken.getDistance() == -1) {
                            movingToken.setDistance(0);
                            if (!movingToken.getPathNodes().isEmpty() && pixelPositions != null) {
                                int[] targetPoint = pixelPositions.get(movingToken.getPathNodes().get(movingToken.getTargetStep()));
                                // The segment runs from the pawn's current position, held in
                                // getRounds() and getLap() as x and y, to the pixel corner of path
                                // node targetStep, using points from interpolatePath.
                                movingToken.addPathFields(interpolatePath(movingToken.getRounds(), movingToken.getLap(), targetPoint[0], targetPoint[1]));
                            }
                        }

                        if (!movingToken.getPathNodes().isEmpty() && !movingToken.getPathFields().isEmpty()) {
                            // A shadow and a step sound mark the cell the segment leaves: the
                            // previous node, or getSteps() for the first segment.
                            if (movingToken.getDistance() == 0) {
                                if (movingToken.getTargetStep() > 0) {
                                    showTokenShadowDelayed(movingToken.getPathNodes().get(movingToken.getTargetStep() - 1));
                                } else {
                                    showTokenShadowDelayed(movingToken.getSteps());
                                }
                            }

                            // Advances a fixed number of points per tick and clamps to the last
                            // point. With 130 points and an increment of 10 the indices run 0, 10,
                            // ... 120 and then 129.
                            if ((movingToken.getDistance() + getContext().getResources().getDimensionPixelSize(R.dimen.tokenMoveIncrement)) < (movingToken.getPathFields().size() - 1)) {
                                movingToken.setDistance(movingToken.getDistance() + getContext().getResources().getDimensionPixelSize(R.dimen.tokenMoveIncrement));
                            } else {
                                movingToken.setDistance(movingToken.getPathFields().size() - 1);
                            }

                            movingToken.setRounds(movingToken.getPathFields().get(movingToken.getDistance())[0]);
                            movingToken.setLap(movingToken.getPathFields().get(movingToken.getDistance())[1]);

                            // At the segment end the overlays are cleared and targetStep moves on.
                            // Passing the last node clears the path and flag and posts
                            // onMovingTokenArrived to the UI thread.
                            if (movingToken.getDistance() == (movingToken.getPathFields().size() - 1)) {
                                movingToken.clearPathFields();

                                if (movingToken.getTargetStep() > 0) {
                                    clearTokenOverlaysDelayed(movingToken.getPathNodes().get(movingToken.getTargetStep() - 1));
                                } else {
                                    clearTokenOverlaysDelayed(movingToken.getSteps());
                                }

                                movingToken.setTargetStep(movingToken.getTargetStep() + 1);

                                if (movingToken.getTargetStep() > (movingToken.getPathNodes().size() - 1)) {
                                    movingToken.clearPathNodes();
                                    movingToken.setKilled(false);
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() != null) {
                                                    onMovingTokenArrived();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            // With no path or no points the pawn lands immediately and the arrival
                            // runs anyway, so the turn cannot stall.
                            movingToken.clearPathFields();
                            movingToken.clearPathNodes();
                            movingToken.setKilled(false);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            onMovingTokenArrived();
                                        }
                                    }
                                });
                            }
                        }

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getContext() != null) {
                                        boardView.invalidate();
                                    }
                                }
                            });
                        }
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }

                try {
                    // Same stepping as above for the pawn sent away by killerMove, with its own
                    // increment and no shadows; the end calls onKilledTokenArrived.
                    if (movingKilledToken != null && movingKilledToken.isKilled()) {
                        movingKilledToken = game.findPiece(movingKilledToken.getColor(), movingKilledToken.getId());

                        if (movingKilledToken.getTargetStep() == -1) {
                            movingKilledToken.setTargetStep(0);
                        }

                        if (movingKilledToken.getDistance() == -1) {
                            movingKilledToken.setDistance(0);
                            if (!movingKilledToken.getPathNodes().isEmpty() && pixelPositions != null) {
                                int[] targetPoint = pixelPositions.get(movingKilledToken.getPathNodes().get(movingKilledToken.getTargetStep()));
                                movingKilledToken.addPathFields(interpolatePath(movingKilledToken.getRounds(), movingKilledToken.getLap(), targetPoint[0], targetPoint[1]));
                            }
                        }

                        if (!movingKilledToken.getPathNodes().isEmpty() && !movingKilledToken.getPathFields().isEmpty()) {
                            if (movingKilledToken.getDistance() == 0 && movingKilledToken.getTargetStep() > 0) {
                            }

                            if ((movingKilledToken.getDistance() + getContext().getResources().getDimensionPixelSize(R.dimen.killedTokenMoveIncrement)) < (movingKilledToken.getPathFields().size() - 1)) {
                                movingKilledToken.setDistance(movingKilledToken.getDistance() + getContext().getResources().getDimensionPixelSize(R.dimen.killedTokenMoveIncrement));
                            } else {
                                movingKilledToken.setDistance(movingKilledToken.getPathFields().size() - 1);
                            }

                            movingKilledToken.setRounds(movingKilledToken.getPathFields().get(movingKilledToken.getDistance())[0]);
                            movingKilledToken.setLap(movingKilledToken.getPathFields().get(movingKilledToken.getDistance())[1]);
                            if (movingKilledToken.getDistance() == (movingKilledToken.getPathFields().size() - 1)) {
                                movingKilledToken.clearPathFields();
                                if (movingKilledToken.getTargetStep() > 0) {
                                    clearTokenOverlaysDelayed(movingKilledToken.getPathNodes().get(movingKilledToken.getTargetStep() - 1));
                                } else {
                                    clearTokenOverlaysDelayed(movingKilledToken.getSteps());
                                }

                                movingKilledToken.setTargetStep(movingKilledToken.getTargetStep() + 1);

                                if (movingKilledToken.getTargetStep() > (movingKilledToken.getPathNodes().size() - 1)) {
                                    movingKilledToken.clearPathNodes();
                                    movingKilledToken.setKilled(false);
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() != null) {
                                                    onKilledTokenArrived();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            movingKilledToken.clearPathFields();
                            movingKilledToken.clearPathNodes();
                            movingKilledToken.setKilled(false);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            onKilledTokenArrived();
                                        }
                                    }
                                });
                            }
                        }

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getContext() != null) {
                                        boardView.invalidate();
                                    }
                                }
                            });
                        }
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            } else {
                // With no other player active the timer cancels itself from its own thread.
                cancelGameTimer();
            }
        }
    }

    /**
     * Posts the overlay removal to the UI thread, since the timer thread calling it may not touch
     * views.
     */
    private void clearTokenOverlaysDelayed(final int steps) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearTokenOverlays(steps);
                }
            });
        }
    }

    /**
     * Posts the shadow to the UI thread for the same reason.
     */
    private void showTokenShadowDelayed(final int steps) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTokenShadow(steps);
                }
            });
        }
    }

    /**
     * Runs on the UI thread from each tick. At zero, with nothing moving and no kill pending, only
     * timed all-human games on one device force the turn to end with auto-play set. Otherwise it
     * reports elapsed percent: 12000 ms left gives 100 - 80 = 20.
     */
    private void updateRollTimer() {
        if (game.getCurrentPlayer() > -1) {
            if (game.getConsecutiveMoves() < 1 && movingToken == null && killerMove == null && !game.isGameOver()) {
                if (!multiPlayerGame && game.getPendingMove() == 1 && AppPreferences.getInstance().isLocalTimerEnabled()) {
                    game.getActivePlayer().setCanRoll(true);
                    endTurn(game.getActivePlayer(), true);
                }
            } else {
                int progressValue = game.getConsecutiveMoves() * 100 / 15000;
                updateTimerProgress(100 - progressValue);
            }
        }
    }

    /**
     * Warning sounds play at 80, 87 and 94 percent elapsed, only with the timer enabled outside
     * computer matches and with nothing animating; they are for the local colour in multiplayer or
     * for human players on one device. Integer division means 80 holds while 3000 to 3149 ms
     * remain. The same corner table then fills the active seat's pie.
     */
    private void updateTimerProgress(int value) {
        Player selectedPlayer = game.getActivePlayer();
        if (game.getPendingMove() != 0) {
            if (AppPreferences.getInstance().isLocalTimerEnabled()) {
                if (!diceAnimating && movingToken == null && killerMove == null) {
                    if (multiPlayerGame) {
                        if (selectedPlayer.getColor().equals(localPlayerColor)) {
                            if (value == 80) {
                                SoundManager.getInstance().playLastSecTimer(getContext());
                            } else if (value == 87) {
                                SoundManager.getInstance().playLastSecTimer(getContext());
                            } else if (value == 94) {
                                SoundManager.getInstance().playLastSecTimer(getContext());
                            }
                        }
                    } else {
                        if (selectedPlayer.getType().equals(Player.PlayerType.NORMAL)) {
                            if (value == 80) {
                                SoundManager.getInstance().playLastSecTimer(getContext());
                            } else if (value == 87) {
                                SoundManager.getInstance().playLastSecTimer(getContext());
                            } else if (value == 94) {
                                SoundManager.getInstance().playLastSecTimer(getContext());
                            }
                        }
                    }
                }
            }
        }

        if (boardRotation == 270) {
            switch (selectedPlayer.getColor()) {
                case GREEN:
                    setBottomLeftProgress(value);
                    break;
                case YELLOW:
                    setTopLeftProgress(value);
                    break;
                case BLUE:
                    setTopRightProgress(value);
                    break;
                case RED:
                    setBottomRightProgress(value);
                    break;
            }
        } else if (boardRotation == 180) {
            switch (selectedPlayer.getColor()) {
                case GREEN:
                    setBottomRightProgress(value);
                    break;
                case YELLOW:
                    setBottomLeftProgress(value);
                    break;
                case BLUE:
                    setTopLeftProgress(value);
                    break;
                case RED:
                    setTopRightProgress(value);
                    break;
            }
        } else if (boardRotation == 90) {
            switch (selectedPlayer.getColor()) {
                case GREEN:
                    setTopRightProgress(value);
                    break;
                case YELLOW:
                    setBottomRightProgress(value);
                    break;
                case BLUE:
                    setBottomLeftProgress(value);
                    break;
                case RED:
                    setTopLeftProgress(value);
                    break;
            }
        } else {
            switch (selectedPlayer.getColor()) {
                case GREEN:
                    setTopLeftProgress(value);
                    break;
                case YELLOW:
                    setTopRightProgress(value);
                    break;
                case BLUE:
                    setBottomRightProgress(value);
                    break;
                case RED:
                    setBottomLeftProgress(value);
                    break;
            }
        }
    }

    /**
     * Shows only this seat's pie, hiding the other three, and only with the timer enabled outside
     * computer matches. The next three setters follow the same rule for their own corners.
     */
    private void setTopLeftProgress(int progress) {
        if (game.getPendingMove() != 0) {
            if (AppPreferences.getInstance().isLocalTimerEnabled()) {
                progressTopLeft.setProgress(progress);
                progressTopLeft.setVisibility(View.VISIBLE);
                progressTopRight.setVisibility(View.GONE);
                progressBottomRight.setVisibility(View.GONE);
                progressBottomLeft.setVisibility(View.GONE);
            }
        }
    }

    private void setTopRightProgress(int progress) {
        if (game.getPendingMove() != 0) {
            if (AppPreferences.getInstance().isLocalTimerEnabled()) {
                progressTopRight.setProgress(progress);
                progressTopRight.setVisibility(View.VISIBLE);
                progressBottomLeft.setVisibility(View.GONE);
                progressBottomRight.setVisibility(View.GONE);
                progressTopLeft.setVisibility(View.GONE);
            }
        }
    }

    private void setBottomLeftProgress(int progress) {
        if (game.getPendingMove() != 0) {
            if (AppPreferences.getInstance().isLocalTimerEnabled()) {
                progressBottomLeft.setProgress(progress);
                progressBottomLeft.setVisibility(View.VISIBLE);
                progressTopRight.setVisibility(View.GONE);
                progressBottomRight.setVisibility(View.GONE);
                progressTopLeft.setVisibility(View.GONE);
            }
        }
    }

    private void setBottomRightProgress(int progress) {
        if (game.getPendingMove() != 0) {
            if (AppPreferences.getInstance().isLocalTimerEnabled()) {
                progressBottomRight.setProgress(progress);
                progressBottomRight.setVisibility(View.VISIBLE);
                progressTopRight.setVisibility(View.GONE);
                progressBottomLeft.setVisibility(View.GONE);
                progressTopLeft.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same colour-to-corner table as showPlayerPanel, revealing the leave button of a finished
     * local player.
     */
    private void showLeaveButton(Player player) {
        if (boardRotation == 270) {
            switch (player.getColor()) {
                case GREEN:
                    showLeaveBottomLeft();
                    break;
                case YELLOW:
                    showLeaveTopLeft();
                    break;
                case BLUE:
                    showLeaveTopRight();
                    break;
                case RED:
                    showLeaveBottomRight();
                    break;
            }
        } else if (boardRotation == 180) {
            switch (player.getColor()) {
                case GREEN:
                    showLeaveBottomRight();
                    break;
                case YELLOW:
                    showLeaveBottomLeft();
                    break;
                case BLUE:
                    showLeaveTopLeft();
                    break;
                case RED:
                    showLeaveTopRight();
                    break;
            }
        } else if (boardRotation == 90) {
            switch (player.getColor()) {
                case GREEN:
                    showLeaveTopRight();
                    break;
                case YELLOW:
                    showLeaveBottomRight();
                    break;
                case BLUE:
                    showLeaveBottomLeft();
                    break;
                case RED:
                    showLeaveTopLeft();
                    break;
            }
        } else {
            switch (player.getColor()) {
                case GREEN:
                    showLeaveTopLeft();
                    break;
                case YELLOW:
                    showLeaveTopRight();
                    break;
                case BLUE:
                    showLeaveBottomRight();
                    break;
                case RED:
                    showLeaveBottomLeft();
                    break;
            }
        }
    }

    private void showLeaveTopLeft() {
        leaveTopLeft.setVisibility(View.VISIBLE);
    }

    private void showLeaveTopRight() {
        leaveTopRight.setVisibility(View.VISIBLE);
    }

    private void showLeaveBottomLeft() {
        leaveBottomLeft.setVisibility(View.VISIBLE);
    }

    private void showLeaveBottomRight() {
        leaveBottomRight.setVisibility(View.VISIBLE);
    }

    /**
     * Same colour-to-corner table as showPlayerPanel, used to show a finished player's trophy.
     */
    private void showTrophyFor(Player player) {
        if (boardRotation == 270) {
            switch (player.getColor()) {
                case GREEN:
                    showTrophyBottomLeft(player);
                    break;
                case YELLOW:
                    showTrophyTopLeft(player);
                    break;
                case BLUE:
                    showTrophyTopRight(player);
                    break;
                case RED:
                    showTrophyBottomRight(player);
                    break;
            }
        } else if (boardRotation == 180) {
            switch (player.getColor()) {
                case GREEN:
                    showTrophyBottomRight(player);
                    break;
                case YELLOW:
                    showTrophyBottomLeft(player);
                    break;
                case BLUE:
                    showTrophyTopLeft(player);
                    break;
                case RED:
                    showTrophyTopRight(player);
                    break;
            }
        } else if (boardRotation == 90) {
            switch (player.getColor()) {
                case GREEN:
                    showTrophyTopRight(player);
                    break;
                case YELLOW:
                    showTrophyBottomRight(player);
                    break;
                case BLUE:
                    showTrophyBottomLeft(player);
                    break;
                case RED:
                    showTrophyTopLeft(player);
                    break;
            }
        } else {
            switch (player.getColor()) {
                case GREEN:
                    showTrophyTopLeft(player);
                    break;
                case YELLOW:
                    showTrophyTopRight(player);
                    break;
                case BLUE:
                    showTrophyBottomRight(player);
                    break;
                case RED:
                    showTrophyBottomLeft(player);
                    break;
            }
        }
    }

    /**
     * The trophy replaces the seat's dice and turn indicator, and its drawable is chosen from the
     * player's rank in getTurnTimeout. The next three methods do the same for the other corners.
     */
    private void showTrophyBottomLeft(Player player) {
        trophyBottomLeft.setVisibility(View.VISIBLE);
        setBottomLeftVisibility(View.GONE);
        turnIndicatorParentBottomLeft.setVisibility(View.GONE);
        trophyBottomLeft.setBackground(MediaUtils.getTrophyDrawable(getContext(), player.getTurnTimeout()));
    }

    private void showTrophyTopLeft(Player player) {
        trophyTopLeft.setVisibility(View.VISIBLE);
        setTopLeftVisibility(View.GONE);
        turnIndicatorParentTopLeft.setVisibility(View.GONE);
        trophyTopLeft.setBackground(MediaUtils.getTrophyDrawable(getContext(), player.getTurnTimeout()));
    }

    private void showTrophyTopRight(Player player) {
        trophyTopRight.setVisibility(View.VISIBLE);
        setTopRightVisibility(View.GONE);
        turnIndicatorParentTopRight.setVisibility(View.GONE);
        trophyTopRight.setBackground(MediaUtils.getTrophyDrawable(getContext(), player.getTurnTimeout()));
    }

    private void showTrophyBottomRight(Player player) {
        trophyBottomRight.setVisibility(View.VISIBLE);
        setBottomRightVisibility(View.GONE);
        turnIndicatorParentBottomRight.setVisibility(View.GONE);
        trophyBottomRight.setBackground(MediaUtils.getTrophyDrawable(getContext(), player.getTurnTimeout()));
    }

    /**
     * Calls game.playTurn before anything else. An AI's roll starts 500 ms later, provided the
     * fragment is still attached; a human's starts at once.
     */
    private void startTurn() {
        game.playTurn();

        Player player = game.getActivePlayer();
        if (player != null && player.getType().equals(Player.PlayerType.AI)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        rollDice();
                    }
                }
            }, 500);
        } else {
            rollDice();
        }
    }

    /**
     * Hides the turn arrow, lets the game produce the roll through enterPiece, and starts the dice
     * animation. The rolled value is then sent to any listener and the roll sound played.
     */
    private void rollDice() {
        Player selectedPlayer = game.getActivePlayer();
        if (selectedPlayer != null) {
            hideTurnIndicator(selectedPlayer);
            game.enterPiece();
            placeholderHook();
            animateDiceRoll();

            if (gameListener != null) {
                gameListener.onDataUpdated(buildEventParams(null, game.getDiceRoll(), false, Player.PlayerState.ACTIVE, false, "onDiceRoll when unable to move", -1), true);
            }

            SoundManager.getInstance().playDiceRoll(getContext());
        }
    }

    /**
     * Runs when the dice animation ends, or from resumeGame. The local player feels a vibration on
     * the spawn value, the turn budget resets to a full 15000 ms for choosing a move, the roll
     * lock is released, and resolveTurn picks what happens next.
     */
    private void finishDiceRoll() {
        if (game != null && game.getActivePlayer() != null && game.getActivePlayer().getColor().equals(localPlayerColor)
                && game.getDiceRoll() == AppPreferences.getInstance().getSpawnValue(getContext())) {
            vibrateIfEnabled();
        }

        if (game != null) {
            game.setConsecutiveMoves(15000);
            rollLocked = false;
            diceAnimating = false;
            game.setRolled(true);
            hideTutorialMessage();
            resolveTurn();
            boardView.invalidate();
        }
    }

    /**
     * Decides what follows a roll. In multiplayer a triple six ends the turn. An AI with fewer
     * than four pawns counted by getSafePawns() takes the first move, and a first move marked
     * UNMOVABLE ends its turn after 300 ms. A human with one movable pawn moves at once, with
     * several gets rings and waits for a tap, and with none ends the turn.
     */
    private void resolveTurn() {
        if (game.isRolled()) {
            Player player = game.getActivePlayer();
            if (player != null) {
                if (multiPlayerGame) {
                    if (!game.hasTripleSix()) {
                        if (player.getType().equals(Player.PlayerType.AI)) {
                            if (player.getSafePawns().length < 4) {
                                List<Move> moves = game.getMovesFor(player);
                                if (!moves.isEmpty()) {
                                    if (moves.get(0).getPriority().equals(Move.Priority.UNMOVABLE)) {
                                        awaitingTokenSelection = false;

                                        // When no move is made while all pawns are either counted
                                        // by getSafePawns() or in play, getConsecutiveSixes is
                                        // raised by one; every move that is made resets it to 0.
                                        if (allPawnsInPlay()) {
                                            game.getActivePlayer().setConsecutiveSixes(game.getActivePlayer().getConsecutiveSixes() + 1);
                                        }

                                        game.getActivePlayer().setCanRoll(true);
                                        scheduleEndTurn(player);
                                    } else {
                                        awaitingTokenSelection = false;
                                        game.getActivePlayer().setConsecutiveSixes(0);
                                        Move move = moves.get(0);
                                        currentMove = move;
                                        movingToken = game.findPiece(move.getPawn().getColor(), move.getPawn().getId());
                                        movingToken.addPathNodes(move.getPath());
                                        movingToken.setKilled(true);
                                    }
                                } else {
                                    awaitingTokenSelection = false;
                                    if (allPawnsInPlay()) {
                                        game.getActivePlayer().setConsecutiveSixes(game.getActivePlayer().getConsecutiveSixes() + 1);
                                    }

                                    game.getActivePlayer().setCanRoll(true);
                                    endTurn(player, false);
                                }
                            } else {
                                awaitingTokenSelection = false;
                                game.getActivePlayer().setCanRoll(true);
                                endTurn(player, false);
                            }
                        } else {
                            List<Move> moves = game.getMovesFor(player);
                            List<Move> filteredMoves = filterMovableMoves(moves);
                            int availableMoves = filteredMoves.size();

                            if (availableMoves > 0) {
                                game.getActivePlayer().setConsecutiveSixes(0);

                                if (availableMoves == 1) {
                                    awaitingTokenSelection = false;
                                    currentMove = filteredMoves.get(0);
                                    movingToken = game.findPiece(filteredMoves.get(0).getPawn().getColor(), filteredMoves.get(0).getPawn().getId());
                                    movingToken.addPathNodes(filteredMoves.get(0).getPath());
                                    movingToken.setKilled(true);

                                    if (gameListener != null) {
                                        gameListener.onDataUpdated(buildEventParams(filteredMoves.get(0), -1, true, Player.PlayerState.ACTIVE, false, "onDiceRoll with move", -1), true);
                                    }

                                    awardXp();
                                } else {
                                    for (Move move : filteredMoves) {
                                        addActiveTokenRing(move.getFieldIndex());
                                        // Multiplayer also sets the blocked flag on each
                                        // selectable pawn. clearMovableTokenHighlights clears it
                                        // again once a move starts.
                                        game.findPiece(move.getPawn().getColor(), move.getPawn().getId()).setBlocked(true);
                                    }
                                    awaitingTokenSelection = true;
                                }
                            } else {
                                awaitingTokenSelection = false;

                                if (allPawnsInPlay()) {
                                    game.getActivePlayer().setConsecutiveSixes(game.getActivePlayer().getConsecutiveSixes() + 1);
                                }

                                game.getActivePlayer().setCanRoll(true);
                                endTurn(player, false);
                            }
                        }
                    } else {
                        awaitingTokenSelection = false;
                        game.getActivePlayer().setCanRoll(true);
                        endTurn(player, false);
                    }
                } else {
                    // Single-device preference rule: three sixes when the spawn value is 6, or
                    // three ones when it is 1, make game.pickMove choose a move that is animated
                    // as movingKilledToken in place of a normal move.
                    if (AppPreferences.getInstance().isConsecutiveMainSpawnParentRollCutsCoin(getContext()) && (game.hasTripleSix() && AppPreferences.getInstance().getSpawnValue(getContext()) == 6 || game.hasTripleOne() && AppPreferences.getInstance().getSpawnValue(getContext()) == 1)) {
                        killerMove = game.pickMove(player);
                        if (killerMove != null) {
                            awaitingTokenSelection = false;
                            SoundManager.getInstance().playKillAlter(getContext());
                            movingKilledToken = game.findPiece(killerMove.getPawn().getColor(), killerMove.getPawn().getId());
                            movingKilledToken.addPathNodes(killerMove.getPath());
                            movingKilledToken.setKilled(true);
                        }
                    } else {
                        boolean turnSkipped = false;
                        // The other rule only skips the turn: with the spawn value 6 it checks
                        // three sixes, and with any other spawn value three ones.
                        if (AppPreferences.getInstance().isConsecutiveMainSpawnParentRollTurnSkip(getContext())) {
                            if (AppPreferences.getInstance().getSpawnValue(getContext()) == 6) {
                                if (game.hasTripleSix()) {
                                    turnSkipped = true;
                                }
                            } else {
                                if (game.hasTripleOne()) {
                                    turnSkipped = true;
                                }
                            }
                        }

                        if (!turnSkipped) {
                            if (player.getType().equals(Player.PlayerType.AI)) {
                                if (player.getSafePawns().length < AppPreferences.getInstance().getTokenCount(getContext())) {
                                    List<Move> moves = game.getMovesFor(player);
                                    if (!moves.isEmpty()) {
                                        List<Move> filteredMoves = filterMovableMoves(moves);
                                        awaitingTokenSelection = false;
                                        if (filteredMoves != null && !filteredMoves.isEmpty()) {
                                            awaitingTokenSelection = false;
                                            Move move;

                                            // An AI usually takes the first filtered move, which
                                            // is the game's own order; difficulty may pick one at
                                            // random instead.
                                            if (shouldChooseRandomMove(filteredMoves.size())) {
                                                move = filteredMoves.get(pickRandomMoveIndex(filteredMoves.size()));
                                            } else {
                                                move = filteredMoves.get(0);
                                            }

                                            game.getActivePlayer().setConsecutiveSixes(0);
                                            currentMove = move;
                                            movingToken = game.findPiece(move.getPawn().getColor(), move.getPawn().getId());
                                            movingToken.addPathNodes(move.getPath());
                                            movingToken.setKilled(true);
                                        } else {
                                            if (allPawnsInPlay()) {
                                                game.getActivePlayer().setConsecutiveSixes(game.getActivePlayer().getConsecutiveSixes() + 1);
                                            }
                                            game.getActivePlayer().setCanRoll(true);
                                            scheduleEndTurn(player);
                                        }
                                    } else {
                                        awaitingTokenSelection = false;
                                        if (allPawnsInPlay()) {
                                            game.getActivePlayer().setConsecutiveSixes(game.getActivePlayer().getConsecutiveSixes() + 1);
                                        }
                                        game.getActivePlayer().setCanRoll(true);
                                        endTurn(player, false);
                                    }
                                } else {
                                    awaitingTokenSelection = false;
                                    game.getActivePlayer().setCanRoll(true);
                                    endTurn(player, false);
                                }
                            } else {
                                // A human on one device follows the multiplayer rules, except that
                                // no blocked flags are set and a roll with no move ends the turn
                                // after 300 ms.
                                List<Move> moves = game.getMovesFor(player);
                                List<Move> filteredMoves = filterMovableMoves(moves);
                                int availableMoves = filteredMoves.size();

                                if (availableMoves > 0) {
                                    game.getActivePlayer().setConsecutiveSixes(0);

                                    if (availableMoves == 1) {
                                        awaitingTokenSelection = false;
                                        currentMove = filteredMoves.get(0);
                                        movingToken = game.findPiece(filteredMoves.get(0).getPawn().getColor(), filteredMoves.get(0).getPawn().getId());
                                        movingToken.addPathNodes(filteredMoves.get(0).getPath());
                                        movingToken.setKilled(true);

                                        awardXp();
                                    } else {
                                        for (Move move : filteredMoves) {
                                            addActiveTokenRing(move.getFieldIndex());
                                        }
                                        awaitingTokenSelection = true;
                                    }
                                } else {
                                    awaitingTokenSelection = false;

                                    if (allPawnsInPlay()) {
                                        game.getActivePlayer().setConsecutiveSixes(game.getActivePlayer().getConsecutiveSixes() + 1);
                                    }

                                    game.getActivePlayer().setCanRoll(true);
                                    scheduleEndTurn(player);
                                }
                            }
                        } else {
                            awaitingTokenSelection = false;
                            game.getActivePlayer().setCanRoll(true);
                            scheduleEndTurn(player);
                        }
                    }
                }
            }
            // Marks the roll as handled again, so resumeGame can tell a resolved roll from one
            // still animating.
            game.setRolled(true);
        }
    }

    /**
     * Draws 0..99 and stays with index 0 unless the draw reaches 85 in state 2 (15%) or 70 in
     * state 1 (30%). When the draw succeeds the index is uniform over all moves, 0 included. In
     * state 1 with 3 moves, a move other than the first is taken 30% x 2/3 = 20% of the time.
     */
    private int pickRandomMoveIndex(int max) {
        int index = 0;
        Random random = new Random();
        int val = random.nextInt(100);
        int normalModeProbability = 70;
        int hardModeProbability = 85;
        int mode = AppPreferences.getInstance().getGameState();

        if ((val >= hardModeProbability && mode == 2)
                || (val >= normalModeProbability && mode == 1)) {
            index = 1;
        }

        if (index != 0) {
            index = random.nextInt(max);
        }
        return index;
    }

    /**
     * A random choice is considered only with more than one move and difficulty state 1 or 2.
     */
    private boolean shouldChooseRandomMove(int size) {
        boolean randomMove = false;
        int mode = AppPreferences.getInstance().getGameState();

        if (size > 1) {
            if (mode == 1 || mode == 2) {
                randomMove = true;
            }
        }

        return randomMove;
    }

    /**
     * Keeps the game's order, so index 0 is still its first suggestion.
     */
    private List<Move> filterMovableMoves(List<Move> moves) {
        List<Move> movableMoves = new ArrayList<>();
        for (Move move : moves) {
            if (!move.getPriority().equals(Move.Priority.UNMOVABLE)) {
                movableMoves.add(move);
            }
        }
        return movableMoves;
    }

    /**
     * Needs currentMove to be set first. The local player gains 1 XP for a KILL move and 2 for a
     * HOME move, and the profile is saved through the activity only when XP changed.
     */
    private void awardXp() {
        boolean xpGained = true;
        if (localPlayerColor.equals(game.getActivePlayer().getColor())) {
            PlayerProfile profile = AppPreferences.getInstance().getProfile();
            if (profile != null) {
                if (currentMove.getPriority().equals(Move.Priority.KILL)) {
                    profile.setXp(profile.getXp() + 1);
                } else if (currentMove.getPriority().equals(Move.Priority.HOME)) {
                    profile.setXp(profile.getXp() + 2);
                } else {
                    xpGained = false;
                }
                if (xpGained) {
                    ((MainActivity) getActivity()).updateProfile(profile);
                }
            }
        }
    }

    /**
     * True when pawns counted by getSafePawns() plus pawns in play equal the token count: 4 in
     * multiplayer, or the preference otherwise. With 4 tokens, 1 counted and 3 in play gives true;
     * any pawn left out gives false.
     */
    private boolean allPawnsInPlay() {
        boolean completeSetInPlay = false;
        Player player = game.getActivePlayer();
        int tokenCount = multiPlayerGame ? 4 : AppPreferences.getInstance().getTokenCount(getContext());
        if (player != null) {
            int safePawns = player.getSafePawns().length;
            if ((safePawns + player.getInPlayPawns().length) == tokenCount) {
                completeSetInPlay = true;
            }
        }
        return completeSetInPlay;
    }

    /**
     * Ends the turn after 300 ms, unless the fragment detached or the match ended in the meantime.
     */
    private void scheduleEndTurn(final Player player) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    if (!game.isGameOver()) {
                        endTurn(player, false);
                    }
                }
            }
        }, 300);
    }

    /**
     * Hides every seat's dice and arrow, then shows the active seat's dice with the current face
     * and its arrow, and checks for a tutorial message. The face is read before the null checks
     * and defaults to 1 for values outside 2 to 6.
     */
    private void highlightTurnIndicator(Player player) {
        View activeDice = null;
        int diceImage = getDiceFaceResource();

        if (game != null && player != null) {
            setBottomRightVisibility(View.GONE);
            setBottomLeftVisibility(View.GONE);
            setTopRightVisibility(View.GONE);
            setTopLeftVisibility(View.GONE);

            turnIndicatorParentTopLeft.setVisibility(View.GONE);
            turnIndicatorParentTopRight.setVisibility(View.GONE);
            turnIndicatorParentBottomLeft.setVisibility(View.GONE);
            turnIndicatorParentBottomRight.setVisibility(View.GONE);

            if (boardRotation == 270) {
                switch (player.getColor()) {
                    case GREEN:
                        setBottomLeftVisibility(View.VISIBLE);
                        activeDice = diceBottomLeft;
                        showBottomLeftTurnIndicator(player);
                        break;
                    case YELLOW:
                        setTopLeftVisibility(View.VISIBLE);
                        activeDice = diceTopLeft;
                        showTopLeftTurnIndicator(player);
                        break;
                    case BLUE:
                        setTopRightVisibility(View.VISIBLE);
                        activeDice = diceTopRight;
                        showTopRightTurnIndicator(player);
                        break;
                    case RED:
                        setBottomRightVisibility(View.VISIBLE);
                        activeDice = diceBottomRight;
                        showBottomRightTurnIndicator(player);
                        break;
                }
            } else if (boardRotation == 180) {
                switch (player.getColor()) {
                    case GREEN:
                        setBottomRightVisibility(View.VISIBLE);
                        activeDice = diceBottomRight;
                        showBottomRightTurnIndicator(player);
                        break;
                    case YELLOW:
                        setBottomLeftVisibility(View.VISIBLE);
                        activeDice = diceBottomLeft;
                        showBottomLeftTurnIndicator(player);
                        break;
                    case BLUE:
                        setTopLeftVisibility(View.VISIBLE);
                        activeDice = diceTopLeft;
                        showTopLeftTurnIndicator(player);
                        break;
                    case RED:
                        setTopRightVisibility(View.VISIBLE);
                        activeDice = diceTopRight;
                        showTopRightTurnIndicator(player);
                        break;
                }
            } else if (boardRotation == 90) {
                switch (player.getColor()) {
                    case GREEN:
                        setTopRightVisibility(View.VISIBLE);
                        activeDice = diceTopRight;
                        showTopRightTurnIndicator(player);
                        break;
                    case YELLOW:
                        setBottomRightVisibility(View.VISIBLE);
                        activeDice = diceBottomRight;
                        showBottomRightTurnIndicator(player);
                        break;
                    case BLUE:
                        setBottomLeftVisibility(View.VISIBLE);
                        activeDice = diceBottomLeft;
                        showBottomLeftTurnIndicator(player);
                        break;
                    case RED:
                        setTopLeftVisibility(View.VISIBLE);
                        activeDice = diceTopLeft;
                        showTopLeftTurnIndicator(player);
                        break;
                }
            } else {
                switch (player.getColor()) {
                    case GREEN:
                        setTopLeftVisibility(View.VISIBLE);
                        activeDice = diceTopLeft;
                        showTopLeftTurnIndicator(player);
                        break;
                    case YELLOW:
                        setTopRightVisibility(View.VISIBLE);
                        activeDice = diceTopRight;
                        showTopRightTurnIndicator(player);
                        break;
                    case BLUE:
                        setBottomRightVisibility(View.VISIBLE);
                        activeDice = diceBottomRight;
                        showBottomRightTurnIndicator(player);
                        break;
                    case RED:
                        setBottomLeftVisibility(View.VISIBLE);
                        activeDice = diceBottomLeft;
                        showBottomLeftTurnIndicator(player);
                        break;
                }
            }

            if (activeDice != null) {
                activeDice.setVisibility(View.VISIBLE);
                activeDice.setBackgroundResource(diceImage);
                maybeShowTutorialMessage();
            }
        }
    }

    private void setTopLeftVisibility(int visibility) {
        diceDialogTopLeft.setVisibility(visibility);
        diceTopLeft.setVisibility(visibility);
    }

    private void setTopRightVisibility(int visibility) {
        diceDialogTopRight.setVisibility(visibility);
        diceTopRight.setVisibility(visibility);
    }

    private void setBottomLeftVisibility(int visibility) {
        diceDialogBottomLeft.setVisibility(visibility);
        diceBottomLeft.setVisibility(visibility);
    }

    private void setBottomRightVisibility(int visibility) {
        diceDialogBottomRight.setVisibility(visibility);
        diceBottomRight.setVisibility(visibility);
    }

    /**
     * The arrow appears only for a human who may roll now, and in multiplayer only for the local
     * colour. The three methods below apply the same rule to their own corners.
     */
    private void showTopLeftTurnIndicator(Player player) {
        if (player.getType().equals(Player.PlayerType.NORMAL)) {
            if (game.canRoll()) {
                if (multiPlayerGame) {
                    if (player.getColor().equals(localPlayerColor)) {
                        turnIndicatorParentTopLeft.setVisibility(View.VISIBLE);
                        turnIndicatorTopLeft.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_left));
                    }
                } else {
                    turnIndicatorParentTopLeft.setVisibility(View.VISIBLE);
                    turnIndicatorTopLeft.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_left));
                }
            }
        }
    }

    private void showTopRightTurnIndicator(Player player) {
        if (player.getType().equals(Player.PlayerType.NORMAL)) {
            if (game.canRoll()) {
                if (multiPlayerGame) {
                    if (player.getColor().equals(localPlayerColor)) {
                        turnIndicatorParentTopRight.setVisibility(View.VISIBLE);
                        turnIndicatorTopRight.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_right));
                    }
                } else {
                    turnIndicatorParentTopRight.setVisibility(View.VISIBLE);
                    turnIndicatorTopRight.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_right));
                }
            }
        }
    }

    private void showBottomLeftTurnIndicator(Player player) {
        if (player.getType().equals(Player.PlayerType.NORMAL)) {
            if (game.canRoll()) {
                if (multiPlayerGame) {
                    if (player.getColor().equals(localPlayerColor)) {
                        turnIndicatorParentBottomLeft.setVisibility(View.VISIBLE);
                        turnIndicatorBottomLeft.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_left));
                    }
                } else {
                    turnIndicatorParentBottomLeft.setVisibility(View.VISIBLE);
                    turnIndicatorBottomLeft.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_left));
                }
            }
        }
    }

    private void showBottomRightTurnIndicator(Player player) {
        if (player.getType().equals(Player.PlayerType.NORMAL)) {
            if (game.canRoll()) {
                if (multiPlayerGame) {
                    if (player.getColor().equals(localPlayerColor)) {
                        turnIndicatorParentBottomRight.setVisibility(View.VISIBLE);
                        turnIndicatorBottomRight.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_right));
                    }
                } else {
                    turnIndicatorParentBottomRight.setVisibility(View.VISIBLE);
                    turnIndicatorBottomRight.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turn_indicator_right));
                }
            }
        }
    }

    /**
     * Receives game events. onMove stores the follow-up killer move. onTurnChanged sends a
     * turnChange event in multiplayer for a player still in the match, unless turns are still
     * blocked by set-up or the match is over.
     */
    private GameState.GameListener gameEventListener = new GameState.GameListener() {
        @Override
        public void onMove(Move killerMove) {
            if (getContext() != null) {
                setKillerMove(killerMove);
            }
        }

        @Override
        public void onTurnChanged(Player player, boolean autoPlay) {
            if (getContext() != null) {
                if (player != null) {
                    if (!player.getState().equals(Player.PlayerState.LEFT) && !player.getState().equals(Player.PlayerState.COMPLETED)) {
                        if (gameListener != null) {
                            if (multiPlayerGame && !turnChangeBlocked) {
                                if (!game.isGameOver()) {
                                    gameListener.onDataUpdated(buildEventParams(null, -1, false, Player.PlayerState.ACTIVE, autoPlay, "turnChange", game.indexOfPlayer(player.getColor())), false);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * The tutorial intro cannot be cancelled or closed. Start shows message 0, raises the counter
     * to 1 and disarms the flag until an AI turn arms it again.
     */
    private void showTutorialDialog() {
        if (getContext() != null) {
            dismissTutorialDialog();

            tutorialDialog = new ExitDialog2(getContext(), 0);
            tutorialDialog.setTitle(getString(R.string.tutorialTitle));
            tutorialDialog.setMessage((CharSequence) getString(R.string.tutorialDesc));
            tutorialDialog.setYesText(getString(R.string.start));
            tutorialDialog.setYesAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis));
            tutorialDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
            tutorialDialog.setCloseVisible(false);
            tutorialDialog.setCancelable(false);
            tutorialDialog.setNoHidden(true);
            tutorialDialog.setListener(new ExitDialog2.ExitListener() {
                @Override
                public void onYesClicked() {
                    if (getContext() != null) {
                        dismissTutorialDialog();
                        tutorialMessageAllowed = false;
                        showTutorialMessage();
                        tutorialMessageCounter++;
                    }
                }

                @Override
                public void onNoClicked() {
                }

                @Override
                public void onCloseClicked() {
                }
            });
            tutorialDialog.show();
        }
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
     * Shows messages 1 to 6, one per human turn that may roll. The flag is re-armed whenever the
     * active player is not a human, so each message waits for a human turn after an AI turn.
     * Counter 0 is left out because that message belongs to the intro dialog.
     */
    private void maybeShowTutorialMessage() {
        if (tutorialGame && game.canRoll()) {
            if (game.getActivePlayer() != null && game.getActivePlayer().getType().equals(Player.PlayerType.NORMAL)) {
                if (tutorialMessageAllowed && tutorialMessageCounter < 7 && tutorialMessageCounter > 0) {
                    tutorialMessageAllowed = false;
                    showTutorialMessage();
                    tutorialMessageCounter++;
                }
            } else {
                tutorialMessageAllowed = true;
            }
        }
    }

    private void showTutorialMessage() {
        String tutorialMessage = getTutorialMessage();
        if (tutorialMessage != null) {
            tutorialMessageText.setText(tutorialMessage);
            tutorialMessageParent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counter values 0 to 6 pick the matching string; any other value gives null, and
     * showTutorialMessage then shows nothing.
     */
    private String getTutorialMessage() {
        String tutorialMessage = null;
        switch (tutorialMessageCounter) {
            case 0:
                tutorialMessage = getResources().getStringArray(R.array.tutorialMessages)[0];
                break;
            case 1:
                tutorialMessage = getResources().getStringArray(R.array.tutorialMessages)[1];
                break;
            case 2:
                tutorialMessage = getResources().getStringArray(R.array.tutorialMessages)[2];
                break;
            case 3:
                tutorialMessage = getResources().getStringArray(R.array.tutorialMessages)[3];
                break;
            case 4:
                tutorialMessage = getResources().getStringArray(R.array.tutorialMessages)[4];
                break;
            case 5:
                tutorialMessage = getResources().getStringArray(R.array.tutorialMessages)[5];
                break;
            case 6:
                tutorialMessage = getResources().getStringArray(R.array.tutorialMessages)[6];
                break;
        }
        return tutorialMessage;
    }

    /**
     * Runs after every roll. A counter still at 0 is raised to 1, so the first in-game message can
     * follow.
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
     * Same colour-to-corner table, hiding only the arrow's parent of the rolling player.
     */
    private void hideTurnIndicator(Player player) {
        View playerContainer = null;
        if (player != null) {
            if (boardRotation == 270) {
                switch (player.getColor()) {
                    case GREEN:
                        playerContainer = turnIndicatorParentBottomLeft;
                        break;
                    case YELLOW:
                        playerContainer = turnIndicatorParentTopLeft;
                        break;
                    case BLUE:
                        playerContainer = turnIndicatorParentTopRight;
                        break;
                    case RED:
                        playerContainer = turnIndicatorParentBottomRight;
                        break;
                }
            } else if (boardRotation == 180) {
                switch (player.getColor()) {
                    case GREEN:
                        playerContainer = turnIndicatorParentBottomRight;
                        break;
                    case YELLOW:
                        playerContainer = turnIndicatorParentBottomLeft;
                        break;
                    case BLUE:
                        playerContainer = turnIndicatorParentTopLeft;
                        break;
                    case RED:
                        playerContainer = turnIndicatorParentTopRight;
                        break;
                }
            } else if (boardRotation == 90) {
                switch (player.getColor()) {
                    case GREEN:
                        playerContainer = turnIndicatorParentTopRight;
                        break;
                    case YELLOW:
                        playerContainer = turnIndicatorParentBottomRight;
                        break;
                    case BLUE:
                        playerContainer = turnIndicatorParentBottomLeft;
                        break;
                    case RED:
                        playerContainer = turnIndicatorParentTopLeft;
                        break;
                }
            } else {
                switch (player.getColor()) {
                    case GREEN:
                        playerContainer = turnIndicatorParentTopLeft;
                        break;
                    case YELLOW:
                        playerContainer = turnIndicatorParentTopRight;
                        break;
                    case BLUE:
                        playerContainer = turnIndicatorParentBottomRight;
                        break;
                    case RED:
                        playerContainer = turnIndicatorParentBottomLeft;
                        break;
                }
            }

            if (playerContainer != null) {
                playerContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the map sent to the game listener: the move serialised by Gson, whether it moves, the
     * rolled value (-1 when none), the state as its ordinal, the turn streak, a time-up flag and
     * the player index for turn changes (-1 otherwise).
     */
    private Map<String, Object> buildEventParams(Move move, int diceRoll, boolean canMove, Player.PlayerState localPlayerState, boolean autoPlayed, String eventState, int playerIndex) {
        Map<String, Object> eventParams = new HashMap<>();

        eventParams.put("move", new Gson().toJson(move));
        eventParams.put("hasMove", canMove);
        eventParams.put("rolledValue", diceRoll);
        eventParams.put("playerState", localPlayerState.ordinal());
        eventParams.put("turn", game.getStreak());
        eventParams.put("timeUpEvent", autoPlayed);
        eventParams.put("turnChange", playerIndex);

        return eventParams;
    }

    private void onColorSelected(Player.PlayerColor playerColor) {
        placeholderHook();
    }

    private void placeholderHook() {
    }

    /**
     * Fills the unrotated cell table as {row, col}. Cells 1 to 51 plus 58 form the closed 52-cell
     * ring of the cross-shaped track. 52 to 57, 59 to 64, 65 to 70 and 71 to 76 are four runs of
     * six along row or column 7, each ending beside the centre (7,7). 77 to 92 are four 2x2 blocks
     * in the corner squares.
     */
    private void buildGridPositions() {
        if (gridPositions != null) {
            if (!gridPositions.isEmpty()) {
                gridPositions.clear();
            }
            gridPositions = null;
        }
        gridPositions = new HashMap<>();
        gridPositions.put(1, new int[]{13, 6});
        gridPositions.put(2, new int[]{12, 6});
        gridPositions.put(3, new int[]{11, 6});
        gridPositions.put(4, new int[]{10, 6});
        gridPositions.put(5, new int[]{9, 6});
        gridPositions.put(6, new int[]{8, 5});
        gridPositions.put(7, new int[]{8, 4});
        gridPositions.put(8, new int[]{8, 3});
        gridPositions.put(9, new int[]{8, 2});
        gridPositions.put(10, new int[]{8, 1});
        gridPositions.put(11, new int[]{8, 0});
        gridPositions.put(12, new int[]{7, 0});
        gridPositions.put(13, new int[]{6, 0});
        gridPositions.put(14, new int[]{6, 1});
        gridPositions.put(15, new int[]{6, 2});
        gridPositions.put(16, new int[]{6, 3});
        gridPositions.put(17, new int[]{6, 4});
        gridPositions.put(18, new int[]{6, 5});
        gridPositions.put(19, new int[]{5, 6});
        gridPositions.put(20, new int[]{4, 6});
        gridPositions.put(21, new int[]{3, 6});
        gridPositions.put(22, new int[]{2, 6});
        gridPositions.put(23, new int[]{1, 6});
        gridPositions.put(24, new int[]{0, 6});
        gridPositions.put(25, new int[]{0, 7});
        gridPositions.put(26, new int[]{0, 8});
        gridPositions.put(27, new int[]{1, 8});
        gridPositions.put(28, new int[]{2, 8});
        gridPositions.put(29, new int[]{3, 8});
        gridPositions.put(30, new int[]{4, 8});
        gridPositions.put(31, new int[]{5, 8});
        gridPositions.put(32, new int[]{6, 9});
        gridPositions.put(33, new int[]{6, 10});
        gridPositions.put(34, new int[]{6, 11});
        gridPositions.put(35, new int[]{6, 12});
        gridPositions.put(36, new int[]{6, 13});
        gridPositions.put(37, new int[]{6, 14});
        gridPositions.put(38, new int[]{7, 14});
        gridPositions.put(39, new int[]{8, 14});
        gridPositions.put(40, new int[]{8, 13});
        gridPositions.put(41, new int[]{8, 12});
        gridPositions.put(42, new int[]{8, 11});
        gridPositions.put(43, new int[]{8, 10});
        gridPositions.put(44, new int[]{8, 9});
        gridPositions.put(45, new int[]{9, 8});
        gridPositions.put(46, new int[]{10, 8});
        gridPositions.put(47, new int[]{11, 8});
        gridPositions.put(48, new int[]{12, 8});
        gridPositions.put(49, new int[]{13, 8});
        gridPositions.put(50, new int[]{14, 8});
        gridPositions.put(51, new int[]{14, 7});
        gridPositions.put(52, new int[]{13, 7});
        gridPositions.put(53, new int[]{12, 7});
        gridPositions.put(54, new int[]{11, 7});
        gridPositions.put(55, new int[]{10, 7});
        gridPositions.put(56, new int[]{9, 7});
        gridPositions.put(57, new int[]{8, 7});
        gridPositions.put(58, new int[]{14, 6});
        gridPositions.put(59, new int[]{7, 1});
        gridPositions.put(60, new int[]{7, 2});
        gridPositions.put(61, new int[]{7, 3});
        gridPositions.put(62, new int[]{7, 4});
        gridPositions.put(63, new int[]{7, 5});
        gridPositions.put(64, new int[]{7, 6});
        gridPositions.put(65, new int[]{1, 7});
        gridPositions.put(66, new int[]{2, 7});
        gridPositions.put(67, new int[]{3, 7});
        gridPositions.put(68, new int[]{4, 7});
        gridPositions.put(69, new int[]{5, 7});
        gridPositions.put(70, new int[]{6, 7});
        gridPositions.put(71, new int[]{7, 13});
        gridPositions.put(72, new int[]{7, 12});
        gridPositions.put(73, new int[]{7, 11});
        gridPositions.put(74, new int[]{7, 10});
        gridPositions.put(75, new int[]{7, 9});
        gridPositions.put(76, new int[]{7, 8});
        gridPositions.put(77, new int[]{11, 3});
        gridPositions.put(78, new int[]{11, 2});
        gridPositions.put(79, new int[]{12, 2});
        gridPositions.put(80, new int[]{12, 3});
        gridPositions.put(81, new int[]{3, 3});
        gridPositions.put(82, new int[]{3, 2});
        gridPositions.put(83, new int[]{2, 2});
        gridPositions.put(84, new int[]{2, 3});
        gridPositions.put(85, new int[]{3, 11});
        gridPositions.put(86, new int[]{3, 12});
        gridPositions.put(87, new int[]{2, 12});
        gridPositions.put(88, new int[]{2, 11});
        gridPositions.put(89, new int[]{11, 11});
        gridPositions.put(90, new int[]{11, 12});
        gridPositions.put(91, new int[]{12, 12});
        gridPositions.put(92, new int[]{12, 11});
    }

    // Turns the 15x15 cell grid by quarter turns so that it matches the rotated board image
    private void rotateGrid(float rotation) {
        if (gridPositions == null || gridPositions.isEmpty()) {
            buildGridPositions();
        }
        // Every 90 degrees of board image rotation is one clockwise quarter turn of the grid, so
        // cells stay under the image's drawn squares.
        int quarterTurns;
        if (rotation == 270) {
            quarterTurns = 3;
        } else if (rotation == 180) {
            quarterTurns = 2;
        } else if (rotation == 90) {
            quarterTurns = 1;
        } else {
            quarterTurns = 0;
        }
        if (quarterTurns > 0) {
            // Inverts the map into a 15x15 array holding -1 for empty squares. No two cells share
            // coordinates, so each square holds at most one key; the scan costs 225 x 92 lookups.
            int[] dimensions = {15, 15};
            int[][] grid = (int[][]) Array.newInstance(int.class, dimensions);
            for (int row = 0; row < 15; row++) {
                for (int col = 0; col < 15; col++) {
                    int found = -1;
                    for (Integer key : gridPositions.keySet()) {
                        int cellIndex = key;
                        int[] position = gridPositions.get(cellIndex);
                        found = position[0] == row && position[1] == col ? cellIndex : found;
                    }
                    grid[row][col] = found;
                }
            }
            int length = grid.length;
            // Rotates the array clockwise in place, one ring at a time, once per quarter turn: the
            // item at (r, c) moves to (c, 14 - r). For example, cell 1 at (13,6) moves to (6,1)
            // after one turn.
            for (int turn = 0; turn < quarterTurns; turn++) {
                for (int layer = 0; layer < length / 2; layer++) {
                    for (int offset = 0; offset < length - layer * 2 - 1; offset++) {
                        int temp = grid[layer][layer + offset];
                        grid[layer][layer + offset] = grid[length - layer - offset - 1][layer];
                        grid[length - layer - offset - 1][layer] = grid[length - layer - 1][length - layer - offset - 1];
                        grid[length - layer - 1][length - layer - offset - 1] = grid[layer + offset][length - layer - 1];
                        grid[layer + offset][length - layer - 1] = temp;
                    }
                }
            }
            // Writes the rotated coordinates back into the same static map; -1 squares are
            // skipped.
            for (int row = 0; row < 15; row++) {
                for (int col = 0; col < 15; col++) {
                    int cellIndex = grid[row][col];
                    if (cellIndex > -1) {
                        gridPositions.put(cellIndex, new int[]{row, col});
                    }
                }
            }
        }
        // Pixels must be derived after the rotation, because they read the rotated rows and
        // columns.
        computePixelPositions();
    }

    /**
     * Replaces the pixel map using the board's current window position; rotateGrid calls this once
     * layout and animation have placed it. The game then refreshes its sprites and the board is
     * redrawn.
     */
    private void computePixelPositions() {
        if (pixelPositions != null) {
            if (!pixelPositions.isEmpty()) {
                pixelPositions.clear();
            }
            pixelPositions = null;
        }
        if (gridPositions != null) {
            pixelPositions = new HashMap<>();
            int[] location = new int[2];
            gameBoardLayout.getLocationInWindow(location);
            int top = location[1];
            int left = location[0];
            for (Integer key : gridPositions.keySet()) {
                int cellIndex = key;
                pixelPositions.put(cellIndex, cellToPixel(top, left, cellIndex));
            }
        }
        onPositionsUpdated();
        if (game != null) {
            game.refreshSprites();
            boardView.invalidate();
        }
    }

    private void onPositionsUpdated() {
    }

    // Home cells (77-92) are shifted by half a cell towards a corner that depends on the board rotation
    private int[] cellToPixel(int top, int left, int cellIndex) {
        int[] point = new int[2];
        int[] position = gridPositions.get(cellIndex);
        // Column gives x and row gives y, offset by half the padding and the board's window
        // origin. With the board at (30, 200), padding 42 and cellSize 67, cell (13,6) maps to x =
        // 6*67 + 21 + 30 = 453 and y = 13*67 + 21 + 200 = 1092.
        point[0] = position[1] * cellSize + (boardPadding / 2 + left);
        point[1] = position[0] * cellSize + (boardPadding / 2 + top);
        switch (cellIndex) {
            case 77:
                // For the corner cells, each 90-degree step moves the half-cell shift to the next
                // direction code. For cell 77: 4 at 0 degrees, 1 at 90, 2 at 180 and 3 at 270.
                point = boardRotation == 90 ? offsetInCell(point, 1) : boardRotation == 180 ? offsetInCell(point, 2) : boardRotation == 270 ? offsetInCell(point, 3) : offsetInCell(point, 4);
                break;
            case 78:
                point = boardRotation == 90 ? offsetInCell(point, 4) : boardRotation == 180 ? offsetInCell(point, 1) : boardRotation == 270 ? offsetInCell(point, 2) : offsetInCell(point, 3);
                break;
            case 79:
                point = boardRotation == 90 ? offsetInCell(point, 3) : boardRotation == 180 ? offsetInCell(point, 4) : boardRotation == 270 ? offsetInCell(point, 1) : offsetInCell(point, 2);
                break;
            case 80:
                point = boardRotation == 90 ? offsetInCell(point, 2) : boardRotation == 180 ? offsetInCell(point, 3) : boardRotation == 270 ? offsetInCell(point, 4) : offsetInCell(point, 1);
                break;
            case 81:
                point = boardRotation == 90 ? offsetInCell(point, 2) : boardRotation == 180 ? offsetInCell(point, 3) : boardRotation == 270 ? offsetInCell(point, 4) : offsetInCell(point, 1);
                break;
            case 82:
                point = boardRotation == 90 ? offsetInCell(point, 3) : boardRotation == 180 ? offsetInCell(point, 4) : boardRotation == 270 ? offsetInCell(point, 1) : offsetInCell(point, 2);
                break;
            case 83:
                point = boardRotation == 90 ? offsetInCell(point, 4) : boardRotation == 180 ? offsetInCell(point, 1) : boardRotation == 270 ? offsetInCell(point, 2) : offsetInCell(point, 3);
                break;
            case 84:
                point = boardRotation == 90 ? offsetInCell(point, 1) : boardRotation == 180 ? offsetInCell(point, 2) : boardRotation == 270 ? offsetInCell(point, 3) : offsetInCell(point, 4);
                break;
            case 85:
                point = boardRotation == 90 ? offsetInCell(point, 3) : boardRotation == 180 ? offsetInCell(point, 4) : boardRotation == 270 ? offsetInCell(point, 1) : offsetInCell(point, 2);
                break;
            case 86:
                point = boardRotation == 90 ? offsetInCell(point, 2) : boardRotation == 180 ? offsetInCell(point, 3) : boardRotation == 270 ? offsetInCell(point, 4) : offsetInCell(point, 1);
                break;
            case 87:
                point = boardRotation == 90 ? offsetInCell(point, 1) : boardRotation == 180 ? offsetInCell(point, 2) : boardRotation == 270 ? offsetInCell(point, 3) : offsetInCell(point, 4);
                break;
            case 88:
                point = boardRotation == 90 ? offsetInCell(point, 4) : boardRotation == 180 ? offsetInCell(point, 1) : boardRotation == 270 ? offsetInCell(point, 2) : offsetInCell(point, 3);
                break;
            case 89:
                point = boardRotation == 90 ? offsetInCell(point, 4) : boardRotation == 180 ? offsetInCell(point, 1) : boardRotation == 270 ? offsetInCell(point, 2) : offsetInCell(point, 3);
                break;
            case 90:
                point = boardRotation == 90 ? offsetInCell(point, 1) : boardRotation == 180 ? offsetInCell(point, 2) : boardRotation == 270 ? offsetInCell(point, 3) : offsetInCell(point, 4);
                break;
            case 91:
                point = boardRotation == 90 ? offsetInCell(point, 2) : boardRotation == 180 ? offsetInCell(point, 3) : boardRotation == 270 ? offsetInCell(point, 4) : offsetInCell(point, 1);
                break;
            case 92:
                point = boardRotation == 90 ? offsetInCell(point, 3) : boardRotation == 180 ? offsetInCell(point, 4) : boardRotation == 270 ? offsetInCell(point, 1) : offsetInCell(point, 2);
                break;
            default:
                break;
        }
        return point;
    }

    /**
     * Shifts the point in place by half a cell and returns the same array: 1 is right and down, 2
     * left and down, 3 left and up, 4 right and up. Any other code leaves it unchanged; with
     * cellSize 67 the shift is 33 px on each axis.
     */
    private int[] offsetInCell(int[] point, int direction) {
        switch (direction) {
            case 1:
                point[0] += cellSize / 2;
                point[1] += cellSize / 2;
                break;
            case 2:
                point[0] -= cellSize / 2;
                point[1] += cellSize / 2;
                break;
            case 3:
                point[0] -= cellSize / 2;
                point[1] -= cellSize / 2;
                break;
            case 4:
                point[0] += cellSize / 2;
                point[1] -= cellSize / 2;
                break;
            default:
                break;
        }
        return point;
    }

    // Walks the straight line between two points and keeps every second point plus both ends
    private ArrayList<int[]> interpolatePath(int startX, int startY, int endX, int endY) {
        // Steps along the longer axis and takes a diagonal step whenever the accumulated
        // short-axis error reaches the long length. From (0,0) to (6,2): longest 6, shortest 2,
        // error starting at 3; the kept points are (0,0), (2,1), (4,1) and (6,2). A zero-length
        // line returns its single start point.
        ArrayList<int[]> points = new ArrayList<>();
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        int straightStepX = 0;
        int diagonalStepX = deltaX < 0 ? -1 : deltaX > 0 ? 1 : 0;
        int diagonalStepY = deltaY < 0 ? -1 : deltaY > 0 ? 1 : 0;
        if (deltaX < 0) {
            straightStepX = -1;
        } else if (deltaX > 0) {
            straightStepX = 1;
        }
        int longest = Math.abs(deltaX);
        int shortest = Math.abs(deltaY);
        int straightStepY;
        // Equal deltas count as the y axis being longer; the diagonal steps then give an exact
        // diagonal.
        if (longest <= shortest) {
            longest = Math.abs(deltaY);
            shortest = Math.abs(deltaX);
            straightStepY = deltaY < 0 ? -1 : deltaY > 0 ? 1 : 0;
            straightStepX = 0;
        } else {
            straightStepY = 0;
        }
        int numerator = longest >> 1;
        for (int step = 0; step <= longest; step++) {
            int[] point = {startX, startY};
            if (step == 0 || step % 2 == 0 || step == longest) {
                points.add(point);
            }
            numerator += shortest;
            if (numerator >= longest) {
                numerator -= longest;
                startX += diagonalStepX;
                startY += diagonalStepY;
            } else {
                startX += straightStepX;
                startY += straightStepY;
            }
        }
        return points;
    }

    /**
     * Adds a cell-sized overlay with the shadow animation at the cell's pixel corner and plays the
     * step sound. It does nothing before the pixel map exists.
     */
    private void showTokenShadow(int cellIndex) {
        if (getContext() != null && pixelPositions != null && !pixelPositions.isEmpty()) {
            FrameLayout layout = new FrameLayout(getContext());
            layout.setLayoutParams(new FrameLayout.LayoutParams(cellSize, cellSize));
            ImageView shadowView = new ImageView(getContext());
            shadowView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            shadowView.setImageResource(R.drawable.token_shadow);
            shadowView.setVisibility(View.INVISIBLE);
            layout.addView(shadowView);
            animatingArea.addView(layout);
            int[] position = pixelPositions.get(cellIndex);
            layout.setX(position[0]);
            layout.setY(position[1]);
            shadowView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.token_shadow));
            shadowView.setVisibility(View.VISIBLE);
            SoundManager.getInstance().playTokenStep(getContext());
        }
    }

    /**
     * Stops each overlay's animation and hides it before removing every child of the animating
     * area. Each child is cast to FrameLayout, which holds because showTokenShadow and
     * addActiveTokenRing add only FrameLayouts.
     */
    private void clearTokenOverlays(int cellIndex) {
        if (animatingArea != null) {
            for (int index = 0; index < animatingArea.getChildCount(); index++) {
                FrameLayout child = (FrameLayout) animatingArea.getChildAt(index);
                child.clearAnimation();
                View overlay = child.getChildAt(0);
                if (overlay != null) {
                    overlay.clearAnimation();
                    overlay.setVisibility(View.INVISIBLE);
                }
            }
            animatingArea.removeAllViews();
        }
    }

    /**
     * Clears movingToken first so ticks and touches stop treating a pawn as in flight, then
     * applies the move. killerMove is checked only after applyMove returns. With none pending the
     * turn ends, except in multiplayer for a remote human. With one pending, that pawn is launched
     * instead and the turn waits for it.
     */
    private void onMovingTokenArrived() {
        if (game.getActivePlayer() != null && movingToken != null) {
            lastMovedColor = movingToken.getColor();
            movingToken = null;
            if (currentMove != null && game.applyMove(currentMove, game.getActivePlayer())) {
                if (killerMove == null) {
                    // Entry-type priorities (SPAWN, EARLY_STEALTH and UNDERGROUND) play the
                    // token-enter sound.
                    if (currentMove.getPriority() == Move.Priority.SPAWN || currentMove.getPriority() == Move.Priority.EARLY_STEALTH
                            || currentMove.getPriority() == Move.Priority.UNDERGROUND) {
                        SoundManager.getInstance().playTokenEnter(getContext());
                    }
                    checkMoveCompletion();
                    if (!multiPlayerGame) {
                        endTurn(game.getActivePlayer(), false);
                    } else if (game.getActivePlayer().getType().equals(Player.PlayerType.AI)) {
                        endTurn(game.getActivePlayer(), false);
                    } else if (localPlayerColor.equals(game.getActivePlayer().getColor())) {
                        endTurn(game.getActivePlayer(), false);
                    }
                    lastMovedColor = null;
                    if (multiPlayerGame) {
                    }
                    boardView.invalidate();
                } else {
                    vibrateIfEnabled();
                    SoundManager.getInstance().playKillAlter(getContext());
                    movingKilledToken = game.findPiece(killerMove.getPawn().getColor(), killerMove.getPawn().getId());
                    movingKilledToken.addPathNodes(killerMove.getPath());
                    movingKilledToken.setKilled(true);
                }
            }
        }
    }

    /**
     * Applies killerMove once its pawn lands, clears it, checks completion and ends the turn under
     * the same rule as onMovingTokenArrived. If the game rejects the move, killerMove stays set.
     */
    private void onKilledTokenArrived() {
        if (game.getActivePlayer() != null) {
            movingKilledToken = null;
            if (game.applyKillerMove(killerMove)) {
                killerMove = null;
                checkMoveCompletion();
                if (!multiPlayerGame) {
                    endTurn(game.getActivePlayer(), false);
                } else if (game.getActivePlayer().getType().equals(Player.PlayerType.AI)) {
                    endTurn(game.getActivePlayer(), false);
                } else if (localPlayerColor.equals(game.getActivePlayer().getColor())) {
                    endTurn(game.getActivePlayer(), false);
                }
                if (multiPlayerGame) {
                }
                boardView.invalidate();
            }
            lastMovedColor = null;
        }
    }

    /**
     * After a move, checks whether the active player finished or brought a pawn home. Multiplayer
     * needs all four pawns counted by getSafePawns(); single-device play compares with the
     * preference count. In win mode 1 one pawn reaching home already completes the player.
     */
    private void checkMoveCompletion() {
        boolean xpGained = true;
        if (game.getActivePlayer() != null) {
            if (multiPlayerGame) {
                if (game.getActivePlayer().getSafePawns().length == 4) {
                    game.getActivePlayer().setTurnTimeout(game.getRollCount());
                    game.incrementRollCount();
                    if (game.getActivePlayer().getColor().equals(localPlayerColor)) {
                        SoundManager.getInstance().playPlayerComplete(getContext());
                    }
                    game.getActivePlayer().setState(Player.PlayerState.COMPLETED);
                    if (game.getActivePlayer().getColor().equals(localPlayerColor) && multiPlayerGame) {
                        showLeaveButton(game.getActivePlayer());
                    }
                    if (game.getActivePlayer() != null && game.getActivePlayer().getColor().equals(localPlayerColor)) {
                        vibrateIfEnabled();
                    }
                    showStarBurst(boardView, 250);
                    showTrophyFor(game.getActivePlayer());
                } else if (currentMove != null && currentMove.getPriority().equals(Move.Priority.HOME)) {
                    if (game.getActivePlayer() != null && game.getActivePlayer().getColor().equals(localPlayerColor)) {
                        vibrateIfEnabled();
                    }
                    if (getContext() != null) {
                        SoundManager.getInstance().playTokenHome(getContext());
                    }
                    showStarBurst(boardView, 150);
                }
            } else if (game.getActivePlayer().getSafePawns().length == AppPreferences.getInstance().getTokenCount(getContext())) {
                completeActivePlayer();
            } else if (currentMove != null && currentMove.getPriority().equals(Move.Priority.HOME)) {
                if (getContext() != null) {
                    SoundManager.getInstance().playTokenHome(getContext());
                }
                showStarBurst(boardView, 150);
                if (game.getWinMode() == 1) {
                    completeActivePlayer();
                }
            }
            // A local player who is COMPLETED gains 5 XP on each call; the profile is saved only
            // when that happens.
            if (localPlayerColor.equals(game.getActivePlayer().getColor())) {
                PlayerProfile profile = AppPreferences.getInstance().getProfile();
                if (profile != null) {
                    if (game.getActivePlayer().getState().equals(Player.PlayerState.COMPLETED)) {
                        profile.setXp(profile.getXp() + 5);
                    } else {
                        xpGained = false;
                    }
                    if (xpGained) {
                        ((MainActivity) getActivity()).updateProfile(profile);
                    }
                }
            }
            // Cleared so a later killer-move landing does not read this move's priority again.
            currentMove = null;
        }
    }

    /**
     * Gives the active player the next rank, raising rollCount so the next finisher ranks one
     * lower, and marks the player COMPLETED. In win mode 1 the game is told to finish the player.
     * The stars and trophy then follow.
     */
    private void completeActivePlayer() {
        game.getActivePlayer().setTurnTimeout(game.getRollCount());
        game.incrementRollCount();
        if (game.getActivePlayer().getColor().equals(localPlayerColor)) {
            SoundManager.getInstance().playPlayerComplete(getContext());
        }
        game.getActivePlayer().setState(Player.PlayerState.COMPLETED);
        if (game.getWinMode() == 1) {
            game.finishPlayer(game.getActivePlayer());
        }
        if (game.getActivePlayer().getColor().equals(localPlayerColor) && multiPlayerGame) {
            showLeaveButton(game.getActivePlayer());
        }
        showStarBurst(boardView, 250);
        showTrophyFor(game.getActivePlayer());
    }

    /**
     * Splits the requested particle count evenly over four star drawables using integer division,
     * so 250 gives 62 each and 150 gives 37 each. All four systems are emitted over the given
     * view.
     */
    private void showStarBurst(View view, int particleCount) {
        if (getActivity() != null) {
            int particlesPerStar = particleCount / 4;
            starBurst1 = new ParticleSystem(getActivity(), particlesPerStar, R.drawable.star_1, 2000L);
            starBurst1.b(0.1f, 1.0f);
            starBurst1.a(0.1f, 0.55f);
            starBurst1.c(90.0f, 180.0f);
            starBurst1.setFadeOut(100L, new AccelerateInterpolator());
            starBurst1.a(view, 12);
            starBurst2 = new ParticleSystem(getActivity(), particlesPerStar, R.drawable.star_2, 2000L);
            starBurst2.b(0.1f, 1.0f);
            starBurst2.a(0.1f, 0.55f);
            starBurst2.c(90.0f, 180.0f);
            starBurst2.setFadeOut(100L, new AccelerateInterpolator());
            starBurst2.a(view, 12);
            starBurst3 = new ParticleSystem(getActivity(), particlesPerStar, R.drawable.star_3, 2000L);
            starBurst3.b(0.1f, 1.0f);
            starBurst3.a(0.1f, 0.55f);
            starBurst3.c(90.0f, 180.0f);
            starBurst3.setFadeOut(100L, new AccelerateInterpolator());
            starBurst3.a(view, 12);
            starBurst4 = new ParticleSystem(getActivity(), particlesPerStar, R.drawable.star_4, 2000L);
            starBurst4.b(0.1f, 1.0f);
            starBurst4.a(0.1f, 0.55f);
            starBurst4.c(90.0f, 180.0f);
            starBurst4.setFadeOut(100L, new AccelerateInterpolator());
            starBurst4.a(view, 12);
        }
    }

    private void stopStarBursts() {
        if (starBurst1 != null) {
            starBurst1.a();
        }
        if (starBurst2 != null) {
            starBurst2.a();
        }
        if (starBurst3 != null) {
            starBurst3.a();
        }
        if (starBurst4 != null) {
            starBurst4.a();
        }
    }

    /**
     * Sets diceAnimating before anything else so the countdown pauses. The active seat's dice
     * plays the frame animation, and 525 ms later it shows the rolled face and calls
     * finishDiceRoll. If the fragment has detached by then, diceAnimating stays set and resumeGame
     * completes the roll.
     */
    private void animateDiceRoll() {
        diceAnimating = true;
        // A one-slot array lets the delayed runnable reach the chosen dice view.
        final View[] activeDice = {null};
        Player player = game.getActivePlayer();
        if (player != null) {
            if (boardRotation == 270) {
                switch (player.getColor()) {
                    case GREEN:
                        activeDice[0] = diceBottomLeft;
                        break;
                    case YELLOW:
                        activeDice[0] = diceTopLeft;
                        break;
                    case BLUE:
                        activeDice[0] = diceTopRight;
                        break;
                    case RED:
                        activeDice[0] = diceBottomRight;
                        break;
                }
            } else if (boardRotation == 180) {
                switch (player.getColor()) {
                    case GREEN:
                        activeDice[0] = diceBottomRight;
                        break;
                    case YELLOW:
                        activeDice[0] = diceBottomLeft;
                        break;
                    case BLUE:
                        activeDice[0] = diceTopLeft;
                        break;
                    case RED:
                        activeDice[0] = diceTopRight;
                        break;
                }
            } else if (boardRotation == 90) {
                switch (player.getColor()) {
                    case GREEN:
                        activeDice[0] = diceTopRight;
                        break;
                    case YELLOW:
                        activeDice[0] = diceBottomRight;
                        break;
                    case BLUE:
                        activeDice[0] = diceBottomLeft;
                        break;
                    case RED:
                        activeDice[0] = diceTopLeft;
                        break;
                }
            } else {
                switch (player.getColor()) {
                    case GREEN:
                        activeDice[0] = diceTopLeft;
                        break;
                    case YELLOW:
                        activeDice[0] = diceTopRight;
                        break;
                    case BLUE:
                        activeDice[0] = diceBottomRight;
                        break;
                    case RED:
                        activeDice[0] = diceBottomLeft;
                        break;
                }
            }
            if (activeDice[0] != null) {
                activeDice[0].setBackgroundResource(R.drawable.dice_animation);
                activeDice[0].startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enlarge_dice_animation));
                // Expects the dice_animation background to be an AnimationDrawable.
                final AnimationDrawable diceAnimation = (AnimationDrawable) activeDice[0].getBackground();
                if (diceAnimation != null) {
                    diceAnimation.start();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) {
                            if (diceAnimation != null) {
                                diceAnimation.stop();
                            }
                            activeDice[0].setBackgroundResource(getDiceFaceResource());
                            finishDiceRoll();
                        }
                    }
                }, 525L);
            }
        }
    }

    /**
     * Values 2 to 6 map to their faces; any other value, including 0 before a roll, shows face 1.
     */
    private int getDiceFaceResource() {
        int diceFace;
        switch (game.getDiceRoll()) {
            case 2:
                diceFace = R.drawable.dice_2;
                break;
            case 3:
                diceFace = R.drawable.dice_3;
                break;
            case 4:
                diceFace = R.drawable.dice_4;
                break;
            case 5:
                diceFace = R.drawable.dice_5;
                break;
            case 6:
                diceFace = R.drawable.dice_6;
                break;
            default:
                diceFace = R.drawable.dice_1;
                break;
        }
        return diceFace;
    }

    /**
     * Adds a ring twice the cell size, shifted up and left by half a cell so that it surrounds the
     * cell. With cellSize 67 the ring is 134 px and starts 33 px before the cell's corner.
     */
    private void addActiveTokenRing(int cellIndex) {
        if (getContext() != null && pixelPositions != null && !pixelPositions.isEmpty()) {
            FrameLayout layout = new FrameLayout(getContext());
            layout.setLayoutParams(new FrameLayout.LayoutParams(cellSize + cellSize, cellSize + cellSize));
            ImageView ringView = new ImageView(getContext());
            ringView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            ringView.setImageResource(R.drawable.active_token_ring);
            ringView.setVisibility(View.INVISIBLE);
            layout.addView(ringView);
            animatingArea.addView(layout);
            int[] position = pixelPositions.get(cellIndex);
            layout.setX(position[0] - cellSize / 2);
            layout.setY(position[1] - cellSize / 2);
            ringView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_available));
            ringView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the ring overlays and the blocked flag for the active player's pawns once a choice is
     * made or a turn ends.
     */
    private void clearMovableTokenHighlights() {
        if (game.getActivePlayer() != null) {
            for (Pawn pawn : game.getActivePlayer().getPawns()) {
                clearTokenOverlays(pawn.getSteps());
                pawn.setBlocked(false);
            }
        }
    }

    /**
     * Same clean-up for a given player, used before that player is removed.
     */
    private void clearTokenHighlights(Player player) {
        if (player != null) {
            for (Pawn pawn : player.getPawns()) {
                clearTokenOverlays(pawn.getSteps());
                pawn.setBlocked(false);
            }
        }
    }

    /**
     * Lets the host pause or resume the match while it shows its own dialog; ticks and vibration
     * stop while the pause is set.
     */
    public void setDialogShowing(boolean showing) {
        gamePaused = showing;
    }

    public void onHostStopped() {
    }

    /**
     * Each dismiss helper clears gamePaused, so the match ends up unpaused after this call.
     */
    public void dismissAllDialogs() {
        dismissExitDialog();
        dismissRemovePlayerDialog();
        dismissTutorialDialog();
        hideTutorialMessage();
    }

    /**
     * A 60 ms pulse, skipped when turned off in preferences, detached or paused.
     */
    private void vibrateIfEnabled() {
        if (vibrationEnabled && getActivity() != null && !gamePaused) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(60L);
            }
        }
    }
}
