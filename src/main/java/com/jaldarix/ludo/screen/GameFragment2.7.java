package com.jaldarix.ludo.screen;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.ChatAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.data.model.GameInfo;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.game.GameState;
import com.jaldarix.ludo.game.PlayerSet;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.GameController;
import com.jaldarix.ludo.util.GameSettings;
import com.jaldarix.ludo.util.LudoUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class GameFragment2 extends Fragment {

    /**
     * Shared by all instances of the fragment and keyed by token index; each value is an {x, y}
     * pair.
     */
    public static HashMap<Integer, int[]> startPositions;

    public static HashMap<Integer, int[]> safePositions;
    private ImageView indicatorImage;
    private ProgressPieView pieRingTwo;
    private ProgressPieView bottomLeftPie;
    private ProgressPieView bottomRightPie;
    private View dockView;
    private View diceSlotK;
    private View dialogRootView;
    private View bottomTurnIndicator;
    private View bottomPanel;
    private View extraView;
    private View bottomLeftArrow;
    private View pathTwo;
    private View headerPanel;
    private View footerPanel;
    private View leftPanel;
    private View rightPanel;
    private Handler delayHandler;
    private View topPanel;
    private View centerPanel;
    private boolean diceAnimating;
    private boolean gameStarted;
    private TextView leftTextTopLeft;
    private TextView leftTextBottomRight;
    private com.plattysoft.leonids.c confettiLeft;
    private com.plattysoft.leonids.c confettiRight;
    private com.plattysoft.leonids.c confettiCenter;
    private boolean autoMoved;
    private boolean isLayoutReady;
    private Handler animHandler;
    private Runnable hideRunnable;
    private int cellSize;
    private FrameLayout animatingArea;
    private PlayerSet currentPlayer;
    private int boardScale;
    private boolean isDrawn;
    private CoinDistribution pendingEvent;
    private TextView turnStatusText;
    private TextView messageText;
    private boolean attached;
    private boolean blockedPieceDrawn;
    private boolean pendingRefresh;
    private ChatAdapter adapter;
    private boolean hasMovesPending;
    /**
     * Set, together with lastMessage, lastMoveId and endToken, only when applyGameState parks an
     * update while the dice is spinning.
     */
    private GameState lastTurn;
    private String lastMessage;
    private MoveHandler bundleHandler;
    private View countdownPanel;
    private String lastDiceData;
    private boolean isActive;
    /**
     * Holds "payload####remoteTime" for a roll that arrived before the engine existed.
     */
    private String pendingRollData;
    private View botTurnIndicatorBottomLeft;
    private int diceValue;
    private Bundle savedState;
    private PlayerTurn gameEngine;
    private String lastMoveId;
    private String endToken;
    private BoardView boardView2;
    private GameController gameController;
    private GameInfo gameInfo;
    private RelativeLayout boardLayout;
    private float boardRotation;
    private boolean boardLocked;
    private Timer uiTimer;
    private TextView timerText;
    private View boardOverlay;
    private Runnable refreshRunnable = this::autoMoveSingleToken;
    /**
     * Starts at -1000 so the first comparison against a turn number differs.
     */
    private int lastTokenIndex = -1000;
    ExitDialog currentAnimator = null;

    /**
     * Forwards turn timeout messages to the fragment, which it holds weakly.
     */
    private static class GameMessageHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        GameMessageHandler(GameFragment2 fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            try {
                GameFragment2 gameFragment = getFragment();
                Bundle data = inputMessage.getData();
                if (gameFragment != null && gameFragment.getContext() != null && data != null) {
                    // Missing "tc" or "type" keys read as 0.
                    gameFragment.handleTurnTimeout(data.getInt("tc"), data.getInt("type"));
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
     * Delivers move bundles to the fragment, which it holds weakly. Messages that arrive after the
     * fragment has been collected are dropped.
     */
    private static class BundleHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        private BundleHandler(GameFragment2 fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            GameFragment2 fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleMoveMessage(inputMessage.getData());
            }
        }
    }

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
                        view[0] = diceSlotK;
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
                        view[0] = diceSlotK;
                        break;
                    }
                }
            } else if (boardRotation == 90f) {
                switch (playerIndex) {
                    case 0: {
                        view[0] = diceSlotK;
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
                        view[0] = diceSlotK;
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
                            view[0] = diceSlotK;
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
                            view[0] = diceSlotK;
                            break;
                        }
                    }
                } else if (boardRotation == 90f) {
                    switch (playerIndex) {
                        case 0: {
                            view[0] = diceSlotK;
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
                            view[0] = diceSlotK;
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
    public void applyGameState(GameState state, String message, String matchId,
                               int turnCode, boolean reset, int rollMe, int index,
                               int rollOp) {
        if (getContext() == null) {
            return;
        }

        cancelHint();
        cancelTurnTimer();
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
        turnStatusText.setVisibility(View.GONE);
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
                hideLoadingAndShow(uuid, GameSettings.getInstance().getCurrentUndoAttempts());
                String oldUuid = GameSettings.getInstance().getOldMatchId();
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
                GameSettings.getInstance().setOldMatchId(uuid);
            }
            if (currentPlayer != null) {
                setPlayers(currentPlayer);
            }
            if (pendingEvent != null) {
                applyRoomState(pendingEvent);
            }
            if (pendingRollData != null) {
                try {
                    String[] ePacket = pendingRollData.split("####");
                    onRollResult(ePacket[0], ePacket[1]);
                } catch (Exception ex) {
                    com.google.b.a.a.a.a.a_2.a(ex);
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

            if (state != null && gameEngine.getTurnCount() == gameEngine.getCurrentState().getC()) {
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
        updateTokenViews();
        clearAllTokens();
        applyBoardState(gameEngine.getStartField());
        gameEngine.getCurrentState();
        if (gameEngine.getCurrentState() != null && !gameEngine.getCurrentState().getU().isEmpty()) {
            // Compares the state's turn number with the engine's: ahead means a new turn, equal
            // means the same turn, and behind is reported as a skip.
            if (gameEngine.getCurrentState().getC() > gameEngine.getTurnCount()) {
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
            } else if (gameEngine.getCurrentState().getC() == gameEngine.getTurnCount()) {
                refreshAfterRoll();
                layoutPieces(getContext(), boardRotation,
                        boardScale);
            } else {
                reportTurnSkip(gameEngine.getTurnCount(), gameEngine.getCurrentState().getC());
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

        String saved = GameSettings.getInstance().getRolledDice();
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
                        applyBoardState(gameEngine.getStartField());
                        endDiceAnimation(true, true, 2);
                        markUndoDisabled();
                        sendMoveResult();
                        return true;
                    }
                }
            }
        } catch (JSONException exception2) {
            com.google.b.a.a.a.a.a_2.a(exception2);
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
                applyGameState(lastTurn, lastMessage, gameEngine.getUserId(), gameEngine.getTurnCode(), false,
                        PlayerTurn.codeToRoll(lastMoveId), gameEngine.getMoveCount(),
                        PlayerTurn.codeToRoll(endToken));
            } else if (bundleHandler != null && bundleHandler.hasMessages(11) && savedState != null) {
                cancelScheduledSync();
                cancelAnimCallbacks();
                redrawBoard(false, false);
                bundleHandler.dispatchMove(this, savedState);
            }

            // update deadline
            String[] timeTokens = remoteTime.split(",");
            gameEngine.setDeadline(Long.valueOf(timeTokens[0]));
            gameEngine.setTimestamp(Long.valueOf(timeTokens[0]));
            onStatusChanged(remoteTime, false);

            clearAllTokens();
            applyBoardState(gameEngine.getStartField());

            gameEngine.setCurrentCode(tokens[0].isEmpty() ? 0 : Integer.valueOf(tokens[0]));
            if (tokens.length > 1) {
                gameEngine.setSelectedToken(Integer.valueOf(tokens[1]));

                DebugLog.log("###", "dice rolled for current turn: " + (gameEngine.getTurnCount() == gameEngine.getCurrentState().getC()));
                if (gameEngine.getTurnCount() == gameEngine.getCurrentState().getC()) {
                    DebugLog.log("###", "dice rolled for current user: " + isLocalTurn());
                    if (isLocalTurn()) {

                        if (tokens.length < 3) {
                            // The same payload as the last one shown only redraws, so a repeated
                            // packet does not spin the dice twice.
                            if(payload.equalsIgnoreCase(lastDiceData)){
                                DebugLog.log("###", "dice rolled already shown skipping anim");

                                redrawBoard(false, true);
                            }else
                            if (hasPlayerAtHome(gameEngine.getUserId(), gameEngine.getHomeTokens())) {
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
                } else if (gameEngine.getTurnCount() < gameEngine.getCurrentState().getC()) {
                    // Try to restore a saved roll before advancing the turn
                    if (!restoreSavedRoll()) {
                        advanceTurn();
                    }
                } else {
                    reportTurnSkip(gameEngine.getTurnCount(), gameEngine.getCurrentState().getC());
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
        String accountType = ((MainActivity) getActivity()).getAccountType();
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
        if (gameEngine.getCurrentState().getU().equals(gameEngine.getUserId())) {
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
            onStopCleanup();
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
            adapter.clear();
        }
    }

    public void showNoNetworkDialog() {
        try {
            if (getContext() != null && isAdded() && attached) {
                // Any previous dialog is closed first, so at most one is shown.
                dismissNetworkDialog();
                currentAnimator = new ExitDialog(getContext(), R.style.SlidingDialog);
                currentAnimator.setHeading(getString(R.string.no_network));
                currentAnimator.setBody(getString(R.string.noNetWork));
                currentAnimator.setPositiveVisible(true);
                currentAnimator.setPositiveText(getString(R.string.ok));
                currentAnimator.setPositiveBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                currentAnimator.setSingleButton(true);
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

                currentAnimator.setDialogListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        if (getContext() != null && isAdded()) {
                            dismissNetworkDialog();
                        }
                    }

                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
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
}
