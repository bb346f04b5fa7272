package com.jaldarix.ludo.screen;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.game.board.GameEngine;
import com.jaldarix.ludo.game.board.GameEngine.TokenPosition;
import com.jaldarix.ludo.board.MoveScore;
import com.jaldarix.ludo.board.MoveScore.Priority;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.LudoUtils;
import com.plattysoft.leonids.ParticleSystem;
import java.util.HashMap;
import java.util.List;

public class GameFragment2 extends Fragment {

    /**
     * Shared by all instances of this fragment. initTrackCoords rebuilds it and rotateBoard
     * rewrites it in place.
     */
    public static HashMap<Integer, int[]> startPositions;

    private RelativeLayout boardLayout;
    private FrameLayout animatingArea;
    private View rootView;
    private int boardPadding;
    private View centerView;
    private float boardRotation;
    private boolean isLayoutReady;
    private boolean isPaused;
    private boolean isGameOver;

    private int cellSize;
    private boolean autoMoved;
    private Handler delayHandler;

    private GameView gameView;
    private GameEngine gameEngine;

    private boolean gameStarted;
    private boolean isLeagueMode;
    private boolean canSplitPath = false;

    // Listen to user clicks on token
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getContext() == null)
                return;
            // Hidden tokens ignore taps. Long presses below do not check visibility.
            if (v.getVisibility() != View.VISIBLE)
                return;
            handleClick(v);
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (getContext() == null)
                return false;
            // The result of handleClick decides whether the long press is consumed.
            return handleClick(v);
        }
    };

    private Runnable refreshRunnable = new Runnable() {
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
                            List<TokenPosition> partnerTokens = gameEngine.listTokensOf(playerKey);
                            if (partnerTokens != null)
                                tokens = partnerTokens.toArray(new TokenPosition[partnerTokens.size()]);
                            else
                                tokens = new TokenPosition[0];
                        }
                    }

                    availableMove = filterMovableTokens(gameEngine.evaluateTokenMoves(tokens,
                            (getActivity() != null) ? ((MainActivity) getActivity()).getGameSettings() : null, gameView.getTitle(),
                            gameView.getSubtitle(), gameView.getTurn(), false, playerKey));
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
                                    || (lastTokenIndex - 1) != gameEngine.getCurrentState().getTurnIndex();
                            for (MoveScore move : availableMove) {
                                if (isShowRing)
                                    showActiveRing(move.homeScore);
                                gameEngine.getTokenById(move.baseScore).setAnimating(true);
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
     * Starts at -1000 so the ring check compares the turn index with -1001, which no non-negative
     * turn index matches.
     */
    private int lastTokenIndex = -1000;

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
                List<TokenPosition> partnerTokens = gameEngine.listTokensOf(playerKey);
                tokens = partnerTokens.toArray(new TokenPosition[partnerTokens.size()]);
            }
        }

        availableMove = filterMovableTokens(gameEngine.evaluateTokenMoves(tokens,
                (getActivity() != null) ? ((MainActivity) getActivity()).getGameSettings() : null, gameView.getTitle(),
                gameView.getSubtitle(), gameView.getTurn(), false, playerKey));
        autoMoved = false;
        clearAllTokens();
        DebugLog.log("###", "now sending singleMove availableMove size: " + availableMove.size());
        if (!availableMove.isEmpty()) {
            gameEngine.applyOutcome(availableMove.get(0));
            // XP is given only for the local player's own move: 1 for a KILL, 2 for HOME. None is
            // given while a partner move is pending or when there are no user stats.
            if (availableMove.get(0).priority == Priority.KILL) {
                if (!gameEngine.isMovePending() && AppPreferences.getInstance().getUserStats() != null)
                    LudoUtils.awardXp(getActivity(), 1, !gameStarted);
            } else if (availableMove.get(0).priority == Priority.HOME) {
                if (!gameEngine.isMovePending() && AppPreferences.getInstance().getUserStats() != null)
                    LudoUtils.awardXp(getActivity(), 2, !gameStarted);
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
        handleClick(gameEngine.getCurrentState().getTurnView());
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
     * Window pixel position for each key of startPositions, rebuilt by updateTokenPositions. Stays
     * null when startPositions is null.
     */
    public static HashMap<Integer, int[]> safePositions;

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
            if (gameEngine.getSelectedToken() < gameEngine.getCurrentState().getTurnIndex()) {
                advanceTurn();
            } else if (gameEngine.getSelectedToken() == gameEngine.getCurrentState().getTurnIndex()) {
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
        handleClick(gameEngine.getCurrentState().getTurnView());

    }

    private ProgressPieView pieRingOne, pieRingTwo, pieRingThree;
    private ParticleSystem confettiOne, confettiTwo, confettiThree, burstEmitter;

    /**
     * Splits q over four emitters with q / 4 particles each, so q below 4 emits nothing; q = 20
     * gives 5 per emitter. Each emitter is kept in a field so stopStarBurst can reach it, and a
     * second call replaces those references.
     */
    private void startStarBurst(View v, int q) {
        q = q / 4;
        confettiOne = new ParticleSystem(getActivity(), q, R.drawable.star_1, 2000);
        confettiOne.b(0.1f, 1.0f);
        confettiOne.a(0.1f, 0.55f);
        confettiOne.c(90, 180);
        confettiOne.setFadeOut(100, new AccelerateInterpolator());
        confettiOne.a(v, 12);
        confettiTwo = new ParticleSystem(getActivity(), q, R.drawable.star_2, 2000);
        confettiTwo.b(0.1f, 1.0f);
        confettiTwo.a(0.1f, 0.55f);
        confettiTwo.c(90, 180);
        confettiTwo.setFadeOut(100, new AccelerateInterpolator());
        confettiTwo.a(v, 12);
        confettiThree = new ParticleSystem(getActivity(), q, R.drawable.star_3, 2000);
        confettiThree.b(0.1f, 1.0f);
        confettiThree.a(0.1f, 0.55f);
        confettiThree.c(90, 180);
        confettiThree.setFadeOut(100, new AccelerateInterpolator());
        confettiThree.a(v, 12);
        burstEmitter = new ParticleSystem(getActivity(), q, R.drawable.star_4, 2000);
        burstEmitter.b(0.1f, 1.0f);
        burstEmitter.a(0.1f, 0.55f);
        burstEmitter.c(90, 180);
        burstEmitter.setFadeOut(100, new AccelerateInterpolator());
        burstEmitter.a(v, 12);
    }

    /**
     * Reaches only the emitters from the latest startStarBurst call, and skips null ones.
     */
    private void stopStarBurst() {
        if (confettiOne != null)
            confettiOne.a();
        if (confettiTwo != null)
            confettiTwo.a();
        if (confettiThree != null)
            confettiThree.a();
        if (burstEmitter != null)
            burstEmitter.a();
    }

}
