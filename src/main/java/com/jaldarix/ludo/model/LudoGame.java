/*
 * Holds the rules state of one Ludo match: the seated players, the board of cells their tokens sit
 * on, the current die roll and whose turn it is. A turn runs through playTurn, which picks a roll,
 * then getMovesFor, which plans and sorts one move per token, then applyMove or placePiece, which
 * shift tokens between cells and set capture, home and bonus flags, and finally moveCurrentPiece,
 * which either keeps the turn or passes it on through advanceTurn. When computerMode is false,
 * many rules are read from AppPreferences; computerMode fixes the start value at 6 and the token
 * count at 4. Turn changes and tokens that a capture sends back are reported to the GameListener.
 */
package com.jaldarix.ludo.model;

import android.graphics.Rect;

import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.screen.GameFragment;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.ToastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class LudoGame {
    /**
     * Kept sorted by Color ordinal; every index-based accessor here, including currentPlayerIndex,
     * refers to this order.
     */
    private final ArrayList<Player> players;
    private final Set<Integer> uniqueIds;
    private final boolean computerMode;
    private final int pieceSize;
    /**
     * Variant selector: 1 and 2 both force strategic path rules, and 2 also forbids capturing on a
     * cell that holds more than one token (see isCellAvailable).
     */
    private final int mode;
    /**
     * Rolls of the current turn in the order they were made; it is cleared on every turn change,
     * so the repeated-roll checks only see the running turn.
     */
    private final List<Integer> rollHistory;
    private Board board;
    private boolean started;
    private int roll;
    private boolean canRoll;
    /**
     * Starts at -1 so getCurrentPlayer returns null before the first turn; advanceTurn moves it
     * from -1 to 0.
     */
    private int currentPlayerIndex = -1;
    private int turnCount;
    private int movesMade;
    /**
     * applyMove only counts a capture toward aiCaptures or humanCaptures while this is 0.
     */
    private int steps;
    private int bonusRolls;
    private boolean turnDone;
    /**
     * Per-face weights filled by buildDiceWeights; rollDie draws from its own fixed ranges and
     * does not read this map.
     */
    private HashMap<Integer, Integer> diceWeights;
    private GameListener listener;
    private boolean animated;

    private int aiCaptures;
    private int humanCaptures;
    private boolean won;
    /**
     * When true, human-rule paths prefer a cell's dominant start index over its plain start index
     * while the owning player has no extra turn.
     */
    private boolean strategic;

    /**
     * The board is built before the roll history exists, and initStrategy runs last because it
     * only needs mode.
     */
    public LudoGame(boolean computer, int tileSize, int variant) {
        mode = variant;
        computerMode = computer;
        pieceSize = tileSize;
        players = new ArrayList<>();
        uniqueIds = new HashSet<>();
        diceWeights = buildDiceWeights();
        rebuildBoard();
        bonusRolls = 0;
        canRoll = true;
        rollHistory = new ArrayList<>();
        initStrategy();
    }

    private void initStrategy() {
        // Modes 1 and 2 switch strategic on regardless of preferences; any other mode takes the
        // must-kill preference.
        switch (mode) {
            case 1:
                strategic = true;
                break;
            case 2:
                strategic = true;
                break;
            default:
                strategic = AppPreferences.getInstance().isMustKill(LudoApp.getAppContext());
        }
    }

    /**
     * Gives every face 100 and the start face 200. In computer mode the start face is 6. Otherwise
     * it is the preferred spawn value, and with the second-spawn preference the opposite end also
     * gets 200: spawn value 6 makes face 1 weigh 200, any other spawn value makes face 6 weigh
     * 200. Example: spawn value 1 with the preference on gives {1:200, 2:100, 3:100, 4:100, 5:100,
     * 6:200}.
     */
    private HashMap<Integer, Integer> buildDiceWeights() {
        HashMap<Integer, Integer> weights = new HashMap<>();
        for (int i = 1; i < 7; i++) {
            if (computerMode) {
                if (i == 6) {
                    weights.put(i, 200);
                } else {
                    weights.put(i, 100);
                }
            } else {
                int startValue = AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext());
                if (i == startValue) {
                    weights.put(i, 200);
                } else if (AppPreferences.getInstance().isUseSecondSpawnParent(LudoApp.getAppContext())) {
                    if (startValue == 6) {
                        if (i == 1) {
                            weights.put(i, 200);
                        } else {
                            weights.put(i, 100);
                        }
                    } else {
                        if (i == 6) {
                            weights.put(i, 200);
                        } else {
                            weights.put(i, 100);
                        }
                    }
                } else {
                    weights.put(i, 100);
                }
            }
        }

        return weights;
    }

    public void setSteps(int nSteps) {
        steps = nSteps;
    }

    public int getSteps() {
        return steps;
    }

    public void setListener(GameListener listener) {
        this.listener = listener;
    }

    public boolean getStarted() {
        return started;
    }

    public int getTurnCount() {
        return turnCount;
    }

    public void incrementTurnCount() {
        turnCount++;
    }

    public void setTurnCount(int turns) {
        turnCount = turns;
    }

    public int getMovesMade() {
        return movesMade;
    }

    public int getBonusRolls() {
        return bonusRolls;
    }

    public void setBonusRolls(int bRolls) {
        bonusRolls = bRolls;
    }

    public boolean getTurnDone() {
        return turnDone;
    }

    public void setTurnDone(boolean bTurnDone) {
        turnDone = bTurnDone;
    }

    public void setMovesMade(int mm) {
        movesMade = mm;
    }

    /**
     * Replaces the board and re-enters every seated player's tokens, so cell contents are rebuilt
     * from the tokens' own state.
     */
    private void rebuildBoard() {
        board = new Board();
        for (Player player : players)
            for (Token piece : player.getPieces()) {
                board.enterBoard(piece);
            }
    }

    /**
     * Players are kept sorted by `Color` ordinal, not by join order, so adding a player can shift
     * the indices of those already seated.
     */
    public void addPlayer(final Player player) {
        // The lock on the list guards against other code that also synchronizes on players; the
        // tokens are entered into the board before sorting, so the new player's pieces are on the
        // board whatever index the player ends up at.
        synchronized (players) {
            players.add(player);
            for (Token piece : player.getPieces()) {
                board.enterBoard(piece);
            }
            Collections.sort(players, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return comparePlayers((Player) lhs, (Player) rhs);
                }

                public int comparePlayers(Player player1, Player player2) {
                    return player1.getColor().ordinal() < player2.getColor().ordinal() ? -1 :
                            player1.getColor().ordinal() > player2.getColor().ordinal() ? 1 : 0;
                }
            });
        }
    }

    public int getCurrentPlayerIndex() {
        return currentPlayerIndex;
    }


    public void setCurrentPlayerIndex(int index) {
        currentPlayerIndex = index;
    }

    public List<Player> getPlayers() {
        return players;
    }

    /**
     * Returns null only while the index is still -1, before any turn has started.
     */
    public Player getCurrentPlayer() {
        if (currentPlayerIndex > -1)
            return players.get(currentPlayerIndex);

        return null;
    }

    /**
     * Index 0 is routed through advanceTurn, which increments from the current index: from -1 that
     * seats player 0 and fires onTurnChanged. Any other index is set directly and only resets the
     * player's turn state, with no listener call.
     */
    public void startTurn(int playerIndex) {
        started = true;
        if (playerIndex == 0) {
            advanceTurn();
        } else {
            currentPlayerIndex = playerIndex;
            rollHistory.clear();
            getCurrentPlayer().setPosition(0);
            getCurrentPlayer().setWon(false);
        }
    }

    /**
     * Player position here counts the moves made in the current turn; moveCurrentPiece keeps the
     * turn for a spawn roll only while it is below 3. It stops growing once every token is
     * finished (4 in computer mode, the preferred token count otherwise). Both player-type
     * branches add 1.
     */
    public void advancePiece() {
        Player player = getCurrentPlayer();
        if (player != null) {
            if (computerMode) {
                if (player.getFinishedPieces().length < 4) {
                    if (player.getType().equals(Player.PlayerType.AI)) {
                        player.setPosition(player.getPosition() + 1);
                    } else {
                        player.setPosition(player.getPosition() + 1);
                    }
                }
            } else {
                if (player.getFinishedPieces().length < AppPreferences.getInstance()
                        .getTokenCount(LudoApp.getAppContext())) {
                    if (player.getType().equals(Player.PlayerType.AI)) {
                        player.setPosition(player.getPosition() + 1);
                    } else {
                        player.setPosition(player.getPosition() + 1);
                    }
                }
            }
        }
    }

    /**
     * Decides after a move whether the same player rolls again. Inactive or already-won players
     * are always skipped.
     */
    public void moveCurrentPiece() {
        if (getCurrentPlayer() != null) {
            if (computerMode) {
                if (getCurrentPlayer().isWon() || getCurrentPlayer().getState() != Player.PlayerState.ACTIVE)
                    advanceTurn();
                else {
                    // Computer rules: a 6 while fewer than 3 moves were made this turn, or a
                    // capture, or a token reaching home, keeps the turn. The flags are cleared so
                    // the bonus is used once, and the listener is told the same player is up
                    // again.
                    if ((roll == 6 && getCurrentPlayer().getPosition() < 3) || (getCurrentPlayer().isRolled() || getCurrentPlayer().isFinished())) {
                        getCurrentPlayer().setRolled(false);
                        getCurrentPlayer().setFinished(false);
                        if (listener != null)
                            listener.onTurnChanged(getCurrentPlayer(), animated);
                    } else
                        advanceTurn();
                }
            } else {
                if (getCurrentPlayer().isWon() || getCurrentPlayer().getState() != Player.PlayerState.ACTIVE) {
                    advanceTurn();
                } else {
                    // Human rules: a spawn roll keeps the turn while fewer than 3 moves were made
                    // and the repeated-roll rule does not block it; captures and reaching home
                    // keep it only when their preferences are on. Example: spawn value 6, third
                    // six of the turn with consecutive-roll cutting enabled makes
                    // isBlockedFromAdvancing true, so the turn passes. Unlike the computer branch,
                    // no listener call is made when the turn is kept.
                    if ((canSpawnRoll() && getCurrentPlayer().getPosition() < 3 && !isBlockedFromAdvancing()) ||
                            (getCurrentPlayer().isRolled() &&
                                    AppPreferences.getInstance().isTurnOnKill(LudoApp.getAppContext()))
                            || (getCurrentPlayer().isFinished() &&
                            AppPreferences.getInstance().isTurnOnHome(LudoApp.getAppContext()))
                            ) {
                        getCurrentPlayer().setRolled(false);
                        getCurrentPlayer().setFinished(false);
                    } else
                        advanceTurn();
                }
            }
        }
    }

    /**
     * True only when the consecutive-roll preference is on and the turn opened with at least three
     * spawn-value rolls: sixes if the spawn value is 6, otherwise ones.
     */
    private boolean isBlockedFromAdvancing() {
        return AppPreferences.getInstance().isConsecutiveMainSpawnParentRollCutsCoin(LudoApp.getAppContext()) &&
                ((AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext()) == 6) ?
                        hasRepeatedSixes() : hasRepeatedOnes());
    }

    /**
     * A roll counts as a spawn roll if it equals the spawn value, or, with the
     * second-spawn-for-turn preference, the opposite end of the die (1 when the spawn value is 6,
     * else 6).
     */
    private boolean canSpawnRoll() {
        return roll == AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext()) ||
                (AppPreferences.getInstance().isUseSecondSpawnParentForTurn(LudoApp.getAppContext()) &&
                        roll == ((AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext()) == 6) ?
                                1 : 6));
    }

    public void resetRoll() {
        roll = 0;
    }

    /**
     * One move is planned per token, in token order, using the current roll; UNMOVABLE moves stay
     * in the list.
     */
    private List<Move> buildMoveList(Player player) {
        List<Move> moves = new ArrayList<>();
        for (Token piece : player.getPieces()) {
            Move move = planMove(piece, roll);
            moves.add(move);
        }
        return moves;
    }

    public List<Move> getMovesFor(Player player) {
        List<Move> moves = buildMoveList(player);
        return sortMoves(moves);
    }

    /**
     * Applies a planned move for player and returns true only when the token was found on its
     * source cell and placed on the target. A capture happens first: if the target holds a foreign
     * token, is not a safe zone and passes isCellAvailable, that token is sent back through
     * buildMove and onMoveMade, and the player gets the rolled and extra-turn flags.
     */
    public boolean applyMove(Move move, Player player) {
        boolean ret = false;
        if (move != null && player != null) {
            Cell currentSquare = board.getSquare(move.getSteps());
            Cell targetSquare = board.getSquare(move.getTarget());

            if (!move.getType().equals(Move.MoveType.UNMOVABLE)) {
                // An empty target or a safe-zone target never produces a capture, even if foreign
                // tokens are present on a safe zone.
                if (!targetSquare.isEmpty() && !targetSquare.getZone().equals(Cell.ZoneType.SAFE_ZONE)){
                    if (isCellAvailable(targetSquare)) {
                        if (targetSquare.hasForeignPieces(move.getPiece().getColor())) {
                            Token foreignPiece = targetSquare.findForeignPiece(player.getColor());

                            if (foreignPiece != null) {
                                Move foreignMove = buildMove(foreignPiece);
                                if (listener != null) {
                                    listener.onMoveMade(foreignMove);
                                }

                                // The mover is looked up again by colour and number so the flags
                                // are set on the token held by the player list, whichever instance
                                // the Move carries.
                                Token localPiece = findPieceOf(move.getPiece().getColor(), move.getPiece().getNumber());
                                localPiece.setMovable(true);
                                player.setRolled(true);
                                player.setExtraTurn(true);

                                if (getSteps() == 0) {
                                    if (player.getType().equals(Player.PlayerType.AI)) {
                                        aiCaptures++;
                                    } else {
                                        humanCaptures++;
                                    }
                                }
                            }
                        }
                    }
                }

                // removePiece returns the token taken from the source cell; null means it was not
                // there, and then nothing moves and the result stays false.
                Token nextMove = currentSquare.removePiece(move.getPiece());

                if (nextMove != null) {
                    Token token = findPieceOf(nextMove.getColor(), nextMove.getNumber());
                    targetSquare.addPiece(token);

                    // Position accumulates the roll except when leaving the base into a safe zone,
                    // which resets it to 1. Reaching HOME marks the player finished and enables
                    // canMove once the finished count equals the token count.
                    if (targetSquare.getZone().equals(Cell.ZoneType.HOME)) {
                        token.setAtHome(true);
                        token.setCaptured(false);
                        token.setReleased(false);
                        token.setMoved(false);
                        token.setPosition(token.getPosition() + roll);
                        player.setFinished(true);

                        if (computerMode) {
                            if (player.getFinishedPieces().length == 4)
                                player.setCanMove(true);
                        } else {
                            if (player.getFinishedPieces().length ==
                                    AppPreferences.getInstance().getTokenCount(LudoApp.getAppContext())) {
                                player.setCanMove(true);
                            }
                        }
                    } else if (targetSquare.getZone().equals(Cell.ZoneType.SAFE_ZONE)) {
                        token.setAtHome(false);
                        token.setCaptured(true);
                        token.setReleased(false);
                        token.setMoved(true);
                        if (currentSquare.getZone().equals(Cell.ZoneType.BASE)) {
                            token.setPosition(1);
                        } else {
                            token.setPosition(token.getPosition() + roll);
                        }

                    } else if (targetSquare.getZone().equals(Cell.ZoneType.NORMAL)) {
                        token.setAtHome(false);
                        token.setCaptured(true);
                        token.setReleased(false);
                        token.setMoved(false);
                        token.setPosition(token.getPosition() + roll);
                    }

                    // Distance always records the index of the cell the token now occupies;
                    // drawing and lookups read it as the cell index.
                    token.setDistance(targetSquare.getIndex());
                    ret = true;
                }
            }

            // A capture or a token reaching home takes one back from the player's per-turn move
            // count, so that bonus move does not count toward the limit of 3 spawn-roll repeats.
            if (player.isRolled() || player.isFinished())
                player.setPosition(player.getPosition() - 1);
        }
        return ret;
    }

    /**
     * Only mode 2 rejects a destination that already holds several tokens; every other mode
     * accepts any cell.
     */
    private boolean isCellAvailable(Cell destination) {
        if (mode == 2)
            return !destination.hasMultiplePieces();

        return true;
    }

    /**
     * Moves a token onto its start cell and resets it to a fresh, unmovable spawn state at
     * position 0. Returns false only for a null move; a token that was not on its source cell is
     * skipped but still reports true.
     */
    public boolean placePiece(Move move) {
        boolean ret = true;
        if (move != null) {
            Cell currentSquare = board.getSquare(move.getSteps());
            Cell targetSquare = board.getSquare(move.getTarget());

            Token nextMove = currentSquare.removePiece(move.getPiece());

            if (nextMove != null) {
                nextMove = findPieceOf(nextMove.getColor(), nextMove.getNumber());
            }

            if (nextMove != null) {
                nextMove.setAtHome(false);
                nextMove.setCaptured(false);
                nextMove.setReleased(true);
                nextMove.setMoved(false);
                nextMove.setPosition(0);
                nextMove.setMovable(false);
                nextMove.setDistance(targetSquare.getIndex());
                targetSquare.addPiece(nextMove);
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Builds the move that sends a captured token back: the target is the board's first free index
     * for that token, and the path is walked backwards via getHomeIndex once per position step. A
     * return of -10 jumps straight to the target cell, and any other negative value ends the path
     * early. Example: a token at position 3 adds up to three cells to the path.
     */
    private Move buildMove(Token piece) {
        Move move = new Move();
        move.setPiece(piece);

        move.setSteps(piece.getDistance());
        move.setTarget(pieceCell(piece));
        move.setType(Move.MoveType.NORMAL);

        Cell source = board.getSquare(piece.getDistance());
        int nextCell = 0;

        int index = piece.getPosition();

        while (index > 0 && source != null) {
            nextCell = source.getHomeIndex(piece.getColor());

            if (nextCell > -1) {
                source = board.getSquare(nextCell);
                move.addToPath(nextCell);
            } else {
                if (nextCell == -10) {
                    source = board.getSquare(move.getTarget());
                    move.addToPath(move.getTarget());
                } else {
                    source = null;
                }
            }
            index--;
        }
        return move;
    }

    private int pieceCell(Token piece) {
        return board.firstFreeIndex(piece);
    }

    /**
     * Moves of different types are ordered by MoveType declaration order, so reordering that enum
     * changes move priority. Moves of the same type put the token with the higher position first,
     * and compare equal when either target cell is missing.
     */
    private List<Move> sortMoves(List<Move> moves) {
        Collections.sort(moves, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareMoves((Move) lhs, (Move) rhs);
            }

            public int compareMoves(Move move1, Move move2) {
                if (move1.getType().equals(move2.getType())) {
                    if (board.getSquare(move1.getTarget()) != null && board.getSquare(move2.getTarget()) != null) {
                        if (move1.getPiece().getPosition() > move2.getPiece().getPosition())
                            return -1;
                        else if (move1.getPiece().getPosition() == move2.getPiece().getPosition()) {
                            return 0;
                        }

                        return 1;
                    }
                } else return move1.getType().ordinal() < move2.getType().ordinal() ? -1 :
                        (move1.getType().ordinal() > move2.getType().ordinal() ? 1 : 0);
                return 0;
            }
        });

        return moves;
    }

    /**
     * Classifies the token's move for the given roll. Released tokens can only spawn onto their
     * start cell; tokens on the board walk step by step; any token in neither state is UNMOVABLE.
     */
    private Move planMove(Token token, int steps) {
        Move move = new Move();
        move.setPiece(token);
        if (token.isReleased()) {
            if (computerMode) {
                // Computer rules spawn only on a 6, and only when the board has a free start
                // square for this token.
                if (steps == 6) {
                    Cell startSquare = board.findAvailableSquare(token);
                    if (startSquare != null) {
                        int initialIndex = startSquare.getStartIndex(token.getColor());
                        Cell destinationSquare = board.getSquare(initialIndex);

                        move.setSteps(startSquare.getIndex());
                        move.setTarget(destinationSquare.getIndex());
                        move.addToPath(initialIndex);
                        move.setType(Move.MoveType.SPAWN);
                    } else {
                        move.setType(Move.MoveType.UNMOVABLE);
                    }
                } else {
                    move.setType(Move.MoveType.UNMOVABLE);
                }
            } else {
                // Human rules spawn on the spawn value, on the opposite end of the die with the
                // second-spawn preference, or on any roll once the turn opened with three sixes
                // and the matching preference is on.
                if (steps == AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext()) ||
                        (AppPreferences.getInstance().isUseSecondSpawnParent(LudoApp.getAppContext()) &&
                                steps == ((AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext()) != 6) ? 6 : 1)) ||
                        (AppPreferences.getInstance().isConsecutiveSecondSpawnParentSpawnsToken(LudoApp.getAppContext())
                        && hasRepeatedSixes())
                        ) {
                    Cell startSquare = board.findAvailableSquare(token);
                    if (startSquare != null) {
                        int initialIndex = startSquare.getStartIndex(token.getColor());
                        Cell destinationSquare = board.getSquare(initialIndex);

                        move.setSteps(startSquare.getIndex());
                        move.setTarget(destinationSquare.getIndex());
                        move.addToPath(initialIndex);
                        move.setType(Move.MoveType.SPAWN);
                    } else {
                        move.setType(Move.MoveType.UNMOVABLE);
                    }
                } else {
                    move.setType(Move.MoveType.UNMOVABLE);
                }
            }
        } else if (token.isCaptured()) {
            Cell source = board.locateSquare(token);
            if (source != null) {
                Cell currentSquare = source;
                int nextCell = -1;

                // Walks one cell per step; a negative next index stops the walk and leaves
                // currentSquare null, so a roll that overshoots the end of the token's path
                // becomes UNMOVABLE.
                for (int i = 1; i <= steps && currentSquare != null; i++) {
                    if (computerMode) {
                        nextCell = currentSquare.getStartIndex(token.getColor());
                    } else {
                        nextCell = currentSquare.getStartIndex(token.getColor());

                        // Strategic routing uses the dominant start index only when one exists and
                        // the owning player has no extra turn, so the same roll can follow a
                        // different path right after a capture.
                        if (strategic && !findPlayer(token.getColor()).isExtraTurn()) {
                            int dominantCell = currentSquare.getDominantStartIndex(token.getColor());
                            if (dominantCell > -1)
                                nextCell = dominantCell;
                        }
                    }

                    if (nextCell > -1) {
                        currentSquare = board.getSquare(nextCell);
                        move.addToPath(nextCell);
                    } else {
                        currentSquare = null;
                    }

                }

                if (currentSquare != null) {
                    move.setSteps(source.getIndex());
                    move.setTarget(currentSquare.getIndex());

                    // The checks run in fixed priority: capture, reaching home, entering a safe
                    // zone after position 15, escaping a threatened source, chasing, entering a
                    // safe zone early, then the risky cases. The first that matches wins, so
                    // moving a check changes the type every later rule sees.
                    if (currentSquare.hasForeignPieces(token.getColor()) &&
                            isCellAvailable(currentSquare) &&
                            !currentSquare.getZone().equals(Cell.ZoneType.SAFE_ZONE)) {
                        move.setType(Move.MoveType.KILL);
                    } else if (currentSquare.getZone().equals(Cell.ZoneType.HOME)) {
                        move.setType(Move.MoveType.HOME);
                    }
                /* Prioritize moving into the safe zone once past halfway */
                    else if (currentSquare.getZone().equals(Cell.ZoneType.SAFE_ZONE)
                            && isPastHalfway(token)) {
                        move.setType(Move.MoveType.UNDERGROUND);
                    } else if (!isPieceSafe(token)) {
                    /* If it's currently in danger at its source, running away is always the priority */
                        move.setType(Move.MoveType.ESCAPE);
                    } else if (isExposedAtRoll(steps, token) && !isEndangered(steps, token)) {
                   /* If safe at source and the target threatens a piece ahead without danger, chase it */
                        move.setType(Move.MoveType.STEALTH_CHASE);
                    } else if (currentSquare.getZone().equals(Cell.ZoneType.SAFE_ZONE)) {
                        move.setType(Move.MoveType.EARLY_STEALTH);
                    } else if (isExposedAtRoll(steps, token) && isEndangered(steps, token)) {
                 /* The target threatens a piece ahead but is itself in danger */
                        move.setType(Move.MoveType.EXPENDABLE);
                    } else if (isPieceSafe(token) && isEndangered(steps, token)) {
                 /* If it's currently safe at its source but walking into danger, take the risk */
                        move.setType(Move.MoveType.HIGH_RISK);
                    } else {
                        move.setType(Move.MoveType.NORMAL);
                    }
                } else {
                    move.setType(Move.MoveType.UNMOVABLE);
                }
            } else {
                move.setType(Move.MoveType.UNMOVABLE);
            }
        } else {
            move.setType(Move.MoveType.UNMOVABLE);
        }

        return move;
    }

    /**
     * Wraps past the last seat back to 0, e.g. with 4 players index 3 becomes 0, then clears the
     * roll history and the new player's won flag and move count before notifying the listener.
     */
    private void advanceTurn() {
        currentPlayerIndex++;
        if (currentPlayerIndex >= players.size())
            currentPlayerIndex = 0;

        rollHistory.clear();
        getCurrentPlayer().setWon(false);
        getCurrentPlayer().setPosition(0);

        if (listener != null)
            listener.onTurnChanged(players.get(currentPlayerIndex), animated);
    }

    /**
     * Only one roller runs per turn, checked in order: a forced start-value roll, a roll biased
     * toward the start value, or a plain roll. The adjustment runs before the roll is recorded, so
     * it sees the previous roll of this turn.
     */
    public void playTurn() {
        if(shouldRollForced()) {
            rollForced();
        } else if (shouldRollForward()) {
            rollBigRandom();
        } else {
            rollRandom();
        }
        getCurrentPlayer().setCompletedCount(getCurrentPlayer().getCompletedCount() + 1);
        adjustAiRoll();
        rollHistory.add(roll);
    }

    /**
     * True for a player whose tokens are all finished or waiting in base while their count sits in
     * the stuck window, or who has made fewer rolls than the initial kick-start count. NORMAL
     * players always qualify; others qualify in computer mode or on a coin flip.
     */
    private boolean shouldRollForward() {
        Player player = getCurrentPlayer();
        int tokenCount = 4;

        if (!computerMode)
            tokenCount = AppPreferences.getInstance().getTokenCount(LudoApp.getAppContext());

        boolean fromStart = false;

        if (player != null) {
            // Example: stuckTurns 3 and duration 2 give maxStuckTurns 5, so a capture count of 3
            // or 4 is inside the window.
            int startTurns = AppPreferences.getInstance().getInitialKickStartTurnCount();
            int stuckTurns = AppPreferences.getInstance().getTurnsToStuckPlayerKickStarter();
            int maxStuckTurns = (stuckTurns + AppPreferences.getInstance().getStuckPlayerKickStarterDuration());

            boolean canCheat = player.getType().equals(Player.PlayerType.NORMAL) ||
                    (new Random().nextBoolean() || computerMode);

            if(canCheat) {
                if (ensureNoProgressForTooLong(player, tokenCount, stuckTurns, maxStuckTurns)) {
                    fromStart = true;
                }
                else {
                    /* Push players up to their minimum start threshold */
                    if(player.getCompletedCount() < startTurns) {
                        fromStart = true;
                    }
                }
            }
        }

        return fromStart;
    }

    /**
     * Forces the start value once the capture count reaches maxStuckTurns; with stuckTurns 3 and
     * duration 2 that is a count of 5 or more. Only NORMAL players qualify, or any player in
     * computer mode.
     */
    private boolean shouldRollForced() {
        Player player = getCurrentPlayer();
        int stuckTurns = AppPreferences.getInstance().getTurnsToStuckPlayerKickStarter();
        int maxStuckTurns = (stuckTurns + AppPreferences.getInstance().getStuckPlayerKickStarterDuration());

        boolean immediateUnlock = false;
        boolean canCheat = player.getType().equals(Player.PlayerType.NORMAL) || computerMode;

        if(canCheat) {
            if(player.getCaptureCount() > (maxStuckTurns - 1)) {
                immediateUnlock = true;
            }
        }
        return immediateUnlock;
    }

    /**
     * Every token must be finished or released, i.e. none is moving on the board, and the capture
     * count must lie in [stuckTurns, maxStuckTurns).
     */
    private boolean ensureNoProgressForTooLong(Player player, int tokenCount, int stuckTurns, int maxStuckTurns) {
        boolean noProgress = false;
        if ((player.getFinishedPieces().length + player.getReleasedPieces().length) == tokenCount) {
            if(player.getCaptureCount() > (stuckTurns - 1) &&
                    player.getCaptureCount() < maxStuckTurns) {
                noProgress = true;
            }
        }
        return noProgress;
    }

    private void rollRandom() {
        roll = rollDie(false, getCurrentPlayer());
        canRoll = false;
    }

    private void rollBigRandom() {
        roll = rollDie(true, getCurrentPlayer());
        canRoll = false;
    }

    /**
     * Half the time, while the capture count is below maxStuckTurns plus 2 (7 in the example
     * above), a biased random roll is used instead. Otherwise the start value is rolled outright
     * and a toast names the player.
     */
    private void rollForced() {
        int startValue = 6;

        if (!computerMode)
            startValue = AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext());

        int stuckTurns = AppPreferences.getInstance().getTurnsToStuckPlayerKickStarter();
        int maxStuckTurns = (stuckTurns + AppPreferences.getInstance().getStuckPlayerKickStarterDuration());

        int nudge = 2;
        if (!new Random().nextBoolean()) {
            /* Give them a chance to break free on their own first */
            if(getCurrentPlayer().getCaptureCount() < (maxStuckTurns + nudge)) {
                roll = rollDie(true, getCurrentPlayer());
                canRoll = false;
                return;
            }
        }

        ToastManager.getInstance().showToast("rolled forced for " +getCurrentPlayer().getName());
        roll = startValue;
        canRoll = false;
    }

    /**
     * After a 6 earlier in this turn, an AI roll of 5 or 6 is replaced half the time by a uniform
     * 1 to 4.
     */
    private void adjustAiRoll() {
        if(getCurrentPlayer().getType().equals(Player.PlayerType.AI)) {
            if (rollHistory != null && rollHistory.size() > 0) {
                if (rollHistory.get(rollHistory.size() - 1) == 6) {
                    if (roll > 4) {
                        Random random = new Random();
                        if(random.nextBoolean()) {
                            roll = random.nextInt(4) + 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a random factor onto faces in bands of 100. Plain rolls draw from 600, so each face
     * gets 100. Big rolls without the second spawn draw from 700, and factors 500 to 699 all give
     * the start face, doubling its share. Any roll of the start face, and either 1 or 6 when both
     * spawn, sets the player's capture count back to 0.
     */
    private int rollDie(boolean big, Player player) {
        int startValue = computerMode ? 6 : AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext());
        boolean useMultiple = !computerMode && AppPreferences.getInstance().isUseSecondSpawnParent(LudoApp.getAppContext());
        int roll = 1;
        Random random = new Random();
        int factor;
        if (big)
            factor = random.nextInt(useMultiple ? 900 : 700);
        else
            factor = random.nextInt(600);

        if (!useMultiple) {
            if (startValue == 6) {
                if (factor < 100) {
                    roll = 1;
                } else if (factor >= 100 && factor < 200) {
                    roll = 2;
                } else if (factor >= 200 && factor < 300) {
                    roll = 3;
                } else if (factor >= 300 && factor < 400) {
                    roll = 4;
                } else if (factor >= 400 && factor < 500) {
                    roll = 5;
                } else {
                    roll = 6;
                    player.setCaptureCount(0);
                }
            }else{
                if (factor < 100) {
                    roll = 6;
                } else if (factor >= 100 && factor < 200) {
                    roll = 2;
                } else if (factor >= 200 && factor < 300) {
                    roll = 3;
                } else if (factor >= 300 && factor < 400) {
                    roll = 4;
                } else if (factor >= 400 && factor < 500) {
                    roll = 5;
                } else {
                    roll = 1;
                    player.setCaptureCount(0);
                }
            }
        } else {
            // Big rolls with both spawn faces draw from 900: below 200 gives 1, then 2, 3 and 4
            // take one band each, 600 to 699 gives 5, and every other factor, 500 to 599 and 700
            // to 899, gives 6.
            if (big) {
                if (factor < 200) {
                    roll = 1;
                    player.setCaptureCount(0);
                } else if (factor >= 200 && factor < 300) {
                    roll = 2;
                } else if (factor >= 300 && factor < 400) {
                    roll = 3;
                } else if (factor >= 400 && factor < 500) {
                    roll = 4;
                } else if (factor >= 600 && factor < 700) {
                    roll = 5;
                } else {
                    roll = 6;
                    player.setCaptureCount(0);
                }
            } else {
                if (factor < 100) {
                    roll = 1;
                    player.setCaptureCount(0);
                } else if (factor >= 100 && factor < 200) {
                    roll = 2;
                } else if (factor >= 200 && factor < 300) {
                    roll = 3;
                } else if (factor >= 300 && factor < 400) {
                    roll = 4;
                } else if (factor >= 400 && factor < 500) {
                    roll = 5;
                } else if (factor >= 500 && factor < 600) {
                    roll = 6;
                    player.setCaptureCount(0);
                }
            }
        }

        return roll;
    }

    /**
     * The cell's on-screen origin comes from GameFragment.tileScreenRects as {x, y}, and the hit
     * area is a square of pieceSize from that corner, edges included.
     */
    public boolean isWithinPieceBounds(int index, float density, int touchX, int touchY) {
        boolean is = false;
        int intValue = index;
        int[] xY = GameFragment.tileScreenRects.get(intValue);
        if (touchX >= xY[0]
                && touchX <= xY[0] + pieceSize
                && touchY >= xY[1]
                && touchY <= xY[1] + pieceSize)
            is = true;
        return is;
    }

    /**
     * Counts over a shallow clone of the list so the loop does not iterate the live list directly;
     * both mode branches count the same way, and more than one ACTIVE player is needed.
     */
    public boolean hasMultipleActive() {
        ArrayList<Player> playerSnapshot = (ArrayList<Player>) players.clone();
        boolean has = false;
        int active = 0;
        if (computerMode) {
            for (Player player : playerSnapshot) {
                if (player.getState().equals(Player.PlayerState.ACTIVE))
                    active++;
            }
            if (active > 1)
                has = true;
        } else {
            for (Player player : playerSnapshot) {
                if (player.getState().equals(Player.PlayerState.ACTIVE))
                    active++;
            }

            if (active > 1)
                has = true;
        }

        return has;
    }

    /**
     * True when at least one NORMAL player is still ACTIVE; AI players are ignored.
     */
    public boolean hasNormalActive() {
        ArrayList<Player> playerSnapshot = (ArrayList<Player>) players.clone();
        boolean has = false;
        int activeNormals = 0;
        if (computerMode) {
            for (Player player : playerSnapshot) {
                if (player.getType().equals(Player.PlayerType.NORMAL)) {
                    if (player.getState().equals(Player.PlayerState.ACTIVE))
                        activeNormals++;
                }
            }
            if (activeNormals > 0)
                has = true;
        } else {
            for (Player player : playerSnapshot) {
                if (player.getType().equals(Player.PlayerType.NORMAL)) {
                    if (player.getState().equals(Player.PlayerState.ACTIVE))
                        activeNormals++;
                }
            }

            if (activeNormals > 0)
                has = true;
        }

        return has;
    }

    public boolean canRoll() {
        return canRoll;
    }

    public void setCanRoll(boolean bCanRoll) {
        canRoll = bCanRoll;
    }

    /**
     * Asks the board for the current player's tokens for the given step count.
     */
    public Token[] getPath(int steps) {
        return board.getTokensOn(players.get(getCurrentPlayerIndex()), steps);
    }

    public int getRoll() {
        return roll;
    }

    /**
     * Scans every player of the colour; the break only leaves the inner loop, so if two players
     * shared a colour the later one's token would be returned. Null when nothing matches.
     */
    public Token findPieceOf(Player.Color color2, int number) {
        Token matching = null;
        for (Player player : players) {
            if (player.getColor().equals(color2)) {
                for (Token piece : player.getPieces()) {
                    if (piece.getNumber() == number) {
                        matching = piece;
                        break;
                    }
                }
            }
        }
        return matching;
    }

    /**
     * Copies each token's cell screen origin into the token, x via setLastPosition and y via
     * setTargetPosition; tokens whose cell has no entry keep their old values.
     */
    public void refreshPieceCoords() {
        if (players != null && GameFragment.tileScreenRects != null) {
            for (Player player : players) {
                for (Token piece : player.getPieces()) {
                    int[] xY = GameFragment.tileScreenRects.get(piece.getDistance());
                    if (xY != null) {
                        piece.setLastPosition(xY[0]);
                        piece.setTargetPosition(xY[1]);
                    }
                }
            }
        }
    }

    public Player findPlayer(Player.Color color) {
        for (Player player : players) {
            if (player.getColor().equals(color))
                return player;
        }

        return null;
    }

    /**
     * The board applies its colour rules before the player is removed from the list, and the
     * removal itself is done under the list lock.
     */
    public void removePlayer(Player player) {
        Player target = null;
        for (Player pl : players) {
            if (player.getColor().equals(pl.getColor()))
                target = pl;
        }

        board.applyRules(player.getColor());

        int index = players.indexOf(target);
        synchronized (players) {
            players.remove(index);
        }
    }

    /**
     * Wraps like advanceTurn but only computes the index; e.g. with 3 players, 2 gives 0.
     */
    public int nextIndex(int index) {
        index++;
        if (index >= players.size())
            index = 0;
        return index;
    }

    public Player getPlayer(int index) {
        return players.get(index);
    }

    public boolean getWon() {
        return won;
    }

    /**
     * Returns the number of players when the colour is not seated, e.g. 4 for four seats, so
     * callers must bounds-check.
     */
    public int indexOfPlayer(Player.Color color2) {
        int index = 0;
        for(Player player : players) {
            if(player.getColor().equals(color2))
                break;
            index++;
        }
        return index;
    }

    /**
     * Counts only the run of 1s at the start of the turn's history; three or more gives true.
     * Example: [1, 1, 1, 4] is true, [4, 1, 1, 1] is false.
     */
    public boolean hasRepeatedOnes() {
        int limit = 3;
        int count = 0;
        boolean repeated = false;

        for(int history : rollHistory) {
            if(history == 1)
                count++;
            else break;
        }

        if(count > (limit - 1))
            repeated = true;

        return repeated;
    }

    /**
     * Same as hasRepeatedOnes for sixes: only a turn opening with at least three 6s gives true.
     */
    public boolean hasRepeatedSixes() {
        int limit = 3;
        int count = 0;
        boolean repeated = false;

        for(int history : rollHistory) {
            if(history == 6)
                count++;
            else break;
        }

        if(count > (limit - 1))
            repeated = true;

        return repeated;
    }

    /**
     * Among tokens on the board (neither released nor home) picks the highest position, keeping
     * the earlier token on ties, and returns the send-back move buildMove makes for it, or null if
     * none qualify.
     */
    public Move pickFurthestMove(Player agent) {
        Move move = null;
        Token[] pieces = agent.getPieces();
        Token furthestPiece = null;
        for(Token piece : pieces) {
            if(!piece.isReleased() && ! piece.isAtHome()) {
                if(furthestPiece == null) {
                    furthestPiece = piece;
                } else {
                    int position = piece.getPosition();
                    if(position > furthestPiece.getPosition()) {
                        furthestPiece = piece;
                    }
                }
            }
        }
        if(furthestPiece != null) {
            move = buildMove(furthestPiece);
        }
        return move;
    }

    /**
     * A token on a safe-zone cell is always safe. Otherwise up to six cells are walked along
     * getDominantHomeIndex, the backward direction buildMove uses, and any foreign token found
     * there makes it unsafe.
     */
    public boolean isPieceSafe(Token piece) {
        boolean isSafe = true;
        Cell square = board.getSquare(piece.getDistance());
        int index = 6;

        if(! square.getZone().equals(Cell.ZoneType.SAFE_ZONE)) {
            while(index > 0 && square != null) {
                int nextCell = square.getDominantHomeIndex(piece.getColor());

                if(nextCell > -1) {
                    square = board.getSquare(nextCell);
                    if (square.hasForeignPieces(piece.getColor())) {
                        isSafe = false;
                        break;
                    }
                } else {
                    square = null;
                }
                index--;
            }
        }

        return isSafe;
    }

    /**
     * From the landing cell for this roll, looks up to six cells further along the token's route
     * for a foreign token it could capture under the same rules planMove uses for KILL. A landing
     * index of -1 gives false.
     */
    public boolean isExposedAtRoll(int steps, Token piece) {
        boolean willUnmask = false;
        int initialCell = cellAfterSteps(steps, piece);
        if(initialCell > -1) {
            Cell currentSquare = board.getSquare(initialCell);
            int nextCell;

            for (int i = 0; i < 6 && currentSquare != null; i++) {
                if (computerMode) {
                    nextCell = currentSquare.getStartIndex(piece.getColor());
                } else {
                    nextCell = currentSquare.getStartIndex(piece.getColor());
                    if (strategic && !findPlayer(piece.getColor()).isExtraTurn()) {
                        int dominantCell = currentSquare.getDominantStartIndex(piece.getColor());
                        if (dominantCell > -1)
                            nextCell = dominantCell;
                    }
                }

                if (nextCell > -1) {
                    currentSquare = board.getSquare(nextCell);

                    if (currentSquare.hasForeignPieces(piece.getColor()) &&
                            isCellAvailable(currentSquare) &&
                            !currentSquare.getZone().equals(Cell.ZoneType.SAFE_ZONE)) {
                        willUnmask = true;
                        break;
                    }
                } else {
                    currentSquare = null;
                }
            }
        }
        return willUnmask;
    }

    /**
     * Returns the index reached after steps moves, or -1 if the route ends first; with steps 0 the
     * loop never runs and -1 is returned.
     */
    private int cellAfterSteps(int steps, Token piece) {
        Cell currentSquare = board.getSquare(piece.getDistance());
        int nextCell = -1;

        for(int i = 1; i <= steps && currentSquare != null; i++) {
            if(computerMode) {
                nextCell = currentSquare.getStartIndex(piece.getColor());
            } else {
                nextCell = currentSquare.getStartIndex(piece.getColor());

                if (strategic && !findPlayer(piece.getColor()).isExtraTurn()) {
                    int dominantCell = currentSquare.getDominantStartIndex(piece.getColor());
                    if (dominantCell > -1)
                        nextCell = dominantCell;
                }
            }

            if(nextCell > -1) {
                currentSquare = board.getSquare(nextCell);
            } else {
                currentSquare = null;
            }
        }
        return nextCell;
    }

    /**
     * Example: position 16 counts as past halfway, 15 does not.
     */
    private boolean isPastHalfway(Token piece) {
        return piece.getPosition() > 15;
    }

    /**
     * Like isPieceSafe but measured from the landing cell and only five cells back; a landing cell
     * in a safe zone or an ended route gives false.
     */
    private boolean isEndangered(int steps, Token piece) {
        boolean isEndangered = false;
        Cell square = board.getSquare(cellAfterSteps(steps, piece));

        if(square != null) {
            if (! square.getZone().equals(Cell.ZoneType.SAFE_ZONE)) {
                int index = 5;


                while (index > 0 && square != null) {
                    int nextCell = square.getDominantHomeIndex(piece.getColor());

                    if (nextCell > -1) {
                        square = board.getSquare(nextCell);
                        if (square.hasForeignPieces(piece.getColor())) {
                            isEndangered = true;
                            break;
                        }
                    } else {
                        square = null;
                    }
                    index--;
                }
            }
        }
        return isEndangered;
    }

    public void setAnimated(boolean animate) {
        animated = animate;
    }

    public boolean getAnimated() {
        return animated;
    }

    public int getAiCaptures() {
        return aiCaptures;
    }

    public int getHumanCaptures() {
        return humanCaptures;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Once at least one token is finished, every token of the player, finished or not, is moved
     * onto the cell of the first finished one and screen coordinates are refreshed. With no
     * finished token nothing changes.
     */
    public void relocatePieces(Player player) {
        int buttCell = -1;
        Token[] piles = player.getFinishedPieces();

        if(piles != null && piles.length > 0) {
            buttCell = piles[0].getDistance();
        }

        if(buttCell > -1) {
            Token[] pawns = player.getPieces();
            for(Token pawn : pawns) {
                Cell square = board.getSquare(pawn.getDistance());
                square.removePiece(pawn);

                pawn.setDistance(buttCell);
                square = board.getSquare(buttCell);
                square.addPiece(pawn);
            }
            refreshPieceCoords();
        }
    }

    /**
     * onMoveMade is fired for the token a capture sends back, before the capturing token is moved.
     */
    public interface GameListener {
        void onTurnChanged(Player currentPlayer, boolean isAnimated);

        void onMoveMade(Move move);
    }
    /**
     * Returns the cell index of the first of the player's tokens whose bounds contain the touch
     * point, truncated to whole pixels, or -1 when none does or the player is null.
     */
    public int findPieceAtPoint(float touchDownX, float touchDownY, Player player) {
        int position = -1;
        if(player != null) {
            if (player.getPieces().length > 0) {
                for (Token piece : player.getPieces()) {
                    Rect bounds = piece.getBounds();

                    if (bounds != null && bounds.contains((int) touchDownX, (int) touchDownY)) {
                        position = piece.getDistance();
                        break;
                    }
                }
            }
        }

        return position;
    }

    public Cell getCell(int index) {
        return board.getSquare(index);
    }
}
