/*
 * Keeps the live state of a Ludo match: the players sorted by colour, the board, the active player
 * index, the current dice roll and this turn's roll history. A turn runs through playTurn, which
 * picks a forced, biased or standard roll. Then getMovesFor rates each pawn against diceRoll and
 * sorts the moves. applyMove moves the chosen pawn on the board and sets pawn and player flags.
 * Last, attemptMove either keeps the turn with the same player or calls nextPlayer. Most rules
 * read AppPreferences, but solo games use fixed values instead: a spawn face of 6 and four tokens.
 * drawPieces paints the pawns using the pixel table in GameFragment.pixelPositions.
 */
package com.jaldarix.ludo.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.gamescreen.GameFragment;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.TokenBitmapCache;
import com.jaldarix.ludo.util.ToastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class GameState {
    private final List<Player> players;
    private LudoBoard board;
    /**
     * An index into the colour-sorted players list; -1 means no turn has started, and
     * getActivePlayer then returns null.
     */
    private int currentPlayer = -1;
    private int diceRoll;
    private boolean rolled;
    private final Set<Integer> selectedIds;
    private boolean gameOver;
    private boolean moveChosen;
    private int rollCount;
    private int consecutiveMoves;
    /**
     * While this is non-zero, applyMove still performs captures but does not add them to aiKills
     * or humanKills.
     */
    private int pendingMove;
    private final boolean solo;
    private final int tileSize;
    /**
     * May stay null; every notification checks it first.
     */
    private GameListener listener;
    private boolean autoPlay;
    private int aiKills;
    private int humanKills;
    /**
     * Maps each die face 1 to 6 to a weight of 100, or 200 for the spawn face(s); filled once in
     * the constructor.
     */
    private HashMap<Integer, Integer> diceWeights;
    private int streak;
    /**
     * The game-level roll flag, separate from Player.getCanRoll. Each roll method clears it, and
     * setCanRoll restores it.
     */
    private boolean canRoll;
    /**
     * When true, and the pawn's owner has not quit, path walks outside solo mode prefer
     * modalStartIndex over getStartIndex.
     */
    private boolean cautious;
    private final int difficulty;
    /**
     * Holds the faces rolled in the current turn, in order. nextPlayer and applyChoice empty it,
     * so the triple checks only ever see one player's rolls.
     */
    private final List<Integer> rollHistory;

    /**
     * onTurnChanged fires when nextPlayer hands over the turn and when a solo player keeps a bonus
     * turn. onMove receives the return-to-base move of a captured pawn.
     */
    public interface GameListener {
        void onTurnChanged(Player activePlayer, boolean autoPlay);
        void onMove(Move move);
    }

    /**
     * Assignment order matters here: difficulty and solo must be set before buildDiceWeights and
     * initCautious read them. initBoard runs while players is still empty, so the board starts
     * without pawns, and addPlayer enters them later.
     */
    public GameState(boolean solo, int tileSize, int difficulty) {
        this.difficulty = difficulty;
        this.solo = solo;
        this.tileSize = tileSize;
        players = new ArrayList<>();
        selectedIds = new HashSet<>();
        diceWeights = buildDiceWeights();
        initBoard();
        streak = 0;
        canRoll = true;
        rollHistory = new ArrayList<>();
        initCautious();
    }

    /**
     * Difficulty 1 and 2 always make path walks cautious. Any other level takes the must-kill
     * setting from AppPreferences.
     */
    private void initCautious() {
        switch (difficulty) {
            case 1:
                cautious = true;
                break;
            case 2:
                cautious = true;
                break;
            default:
                cautious = AppPreferences.getInstance().isMustKill(LudoApp.getAppContext());
                break;
        }
    }

    /**
     * Solo games double the weight of 6 only. Otherwise the configured spawn face gets 200, and
     * with the second spawn option on, the opposite extreme also gets 200. Example: spawn value 6
     * with the option on gives 1 and 6 a weight of 200 and faces 2 to 5 a weight of 100. A spawn
     * value of 3 would pair with 6.
     */
    private HashMap<Integer, Integer> buildDiceWeights() {
        HashMap<Integer, Integer> map = new HashMap<>();
        for (int i = 1; i < 7; i++) {
            if (solo) {
                if (i == 6) {
                    map.put(i, 200);
                } else {
                    map.put(i, 100);
                }
                continue;
            }
            int spawnValue = AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext());
            if (i == spawnValue || (AppPreferences.getInstance().isUseSecondSpawnParent(LudoApp.getAppContext()) && i == (spawnValue == 6 ? 1 : 6))) {
                map.put(i, 200);
            } else {
                map.put(i, 100);
            }
        }
        return map;
    }

    public void setPendingMove(int pendingMove) {
        this.pendingMove = pendingMove;
    }

    public int getPendingMove() {
        return pendingMove;
    }

    public void setListener(GameListener listener) {
        this.listener = listener;
    }

    public boolean isMoveChosen() {
        return moveChosen;
    }

    public int getRollCount() {
        return rollCount;
    }

    public void incrementRollCount() {
        rollCount++;
    }

    public void setRollCount(int rollCount) {
        this.rollCount = rollCount;
    }

    public int getConsecutiveMoves() {
        return consecutiveMoves;
    }

    public int getStreak() {
        return streak;
    }

    public void setStreak(int streak) {
        this.streak = streak;
    }

    public boolean isRolled() {
        return rolled;
    }

    public void setRolled(boolean rolled) {
        this.rolled = rolled;
    }

    public void setConsecutiveMoves(int consecutiveMoves) {
        this.consecutiveMoves = consecutiveMoves;
    }

    private void initBoard() {
        board = new LudoBoard();
        for(Player player : players) {
            for (Pawn piece: player.getPawns()) {
                board.enterBoard(piece);
            }
        }
    }

    /**
     * Runs under the players lock, the same lock removePlayer takes. Each of the player's pawns
     * enters the board. The list is then re-sorted by PlayerColor ordinal, so turn order follows
     * the enum, whatever order players are added in. Adding a player after a turn has started can
     * shift the player that currentPlayer points at.
     */
    public void addPlayer(Player player) {
        synchronized (players) {
            players.add(player);
            for (Pawn pawn: player.getPawns()) {
                board.enterBoard(pawn);
            }
            Collections.sort(players, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByColor((Player) lhs, (Player) rhs);
                }

                public int compareByColor(Player lhs, Player rhs) {
                    if (lhs.getColor().ordinal() < rhs.getColor().ordinal()) {
                        return -1;
                    } else if (lhs.getColor().ordinal() > rhs.getColor().ordinal()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    public int getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(int currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public List<Player> getPlayers() {
        return players;
    }

    /**
     * Returns the player at currentPlayer, or null while the index is still -1.
     */
    public Player getActivePlayer() {
        return currentPlayer > -1 ? players.get(currentPlayer) : null;
    }

    /**
     * A choice of 0 advances through nextPlayer, which notifies the listener. Any other value
     * jumps straight to that index and resets history, score and canRoll the way nextPlayer does,
     * but sends no onTurnChanged. Because of this, index 0 cannot be chosen directly. The value
     * must be a valid index.
     */
    public void applyChoice(int choice) {
        moveChosen = true;
        if (choice == 0) {
            nextPlayer();
        } else {
            currentPlayer = choice;
            rollHistory.clear();
            getActivePlayer().setScore(0);
            getActivePlayer().setCanRoll(false);
        }
    }

    /**
     * Adds one to the active player's score, for either player type, while fewer than all tokens
     * are safe. All means 4 in solo mode, otherwise the configured token count. A player with
     * every token safe gains nothing.
     */
    public void enterPiece() {
        Player active = getActivePlayer();
        if (active != null) {
            if (solo) {
                if (active.getSafePawns().length < 4) {
                    if (active.getType().equals(Player.PlayerType.AI)) {
                        active.setScore(active.getScore() + 1);
                    } else {
                        active.setScore(active.getScore() + 1);
                    }
                }
            } else if (active.getSafePawns().length < AppPreferences.getInstance().getTokenCount(LudoApp.getAppContext())) {
                if (active.getType().equals(Player.PlayerType.AI)) {
                    active.setScore(active.getScore() + 1);
                } else {
                    active.setScore(active.getScore() + 1);
                }
            }
        }
    }

    /**
     * Decides whether the active player rolls again. The player must hold no pending roll and be
     * ACTIVE. A solo player keeps the turn for a 6 with score under 3, or when the turnActive
     * (capture) or winner (reached home) flag is set, and the listener is re-notified with the
     * same player. Outside solo, the spawn face counts only with score under 3 and no cutting
     * triple run, and the capture and home bonuses each need their AppPreferences switch. That
     * branch sends no notification. Example: score 3 with a 6 rolled hands the turn on.
     */
    public void attemptMove() {
        Player active = getActivePlayer();
        if (active != null) {
            if (solo) {
                if (!(active.getCanRoll() || active.getState() != Player.PlayerState.ACTIVE) && ((diceRoll == 6 && active.getScore() < 3) || active.getTurnActive() || active.getWinner())) {
                    getActivePlayer().setTurnActive(false);
                    getActivePlayer().setWinner(false);
                    if (listener != null) {
                        listener.onTurnChanged(getActivePlayer(), autoPlay);
                    }
                } else {
                    nextPlayer();
                }
            } else if (!(active.getCanRoll() || active.getState() != Player.PlayerState.ACTIVE) && ((canSpawn() && active.getScore() < 3 && !hasTripleRoll()) || (active.getTurnActive() && AppPreferences.getInstance().isTurnOnKill(LudoApp.getAppContext())) || (active.getWinner() && AppPreferences.getInstance().isTurnOnHome(LudoApp.getAppContext())))) {
                getActivePlayer().setTurnActive(false);
                getActivePlayer().setWinner(false);
            } else {
                nextPlayer();
            }
        }
    }

    /**
     * Applies only when the consecutive-roll cut setting is on. A spawn value of 6 checks for
     * three leading sixes; any other spawn value checks for three leading ones.
     */
    private boolean hasTripleRoll() {
        if (AppPreferences.getInstance().isConsecutiveMainSpawnParentRollCutsCoin(LudoApp.getAppContext())) {
            if (AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext()) == 6) {
                return hasTripleSix();
            }
            return hasTripleOne();
        }
        return false;
    }

    /**
     * Matches the configured spawn face, or with the second-spawn-for-turn option on, the other
     * extreme. Example: spawn value 1, option on, roll 6 gives true.
     */
    private boolean canSpawn() {
        return (diceRoll == AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext())) || (AppPreferences.getInstance().isUseSecondSpawnParentForTurn(LudoApp.getAppContext()) && diceRoll == (AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext()) == 6 ? 1 : 6));
    }

    public void resetRoll() {
        diceRoll = 0;
    }

    /**
     * Builds one Move per pawn, unmovable ones included, so the list size always equals the pawn
     * count.
     */
    private List<Move> buildMoves(Player player) {
        List<Move> moves = new ArrayList<Move>();
        Pawn[] pieces = player.getPawns();
        for (Pawn p : pieces) {
            Move move = evaluateMove(p, diceRoll);
            moves.add(move);
        }
        return moves;
    }

    /**
     * Moves come out in Priority declaration order. Within one priority, the pawn with the larger
     * position comes first. Example: two NORMAL moves for pawns at positions 10 and 3 put the 10
     * first.
     */
    public List<Move> getMovesFor(Player player) {
        return sortMoves(buildMoves(player));
    }

    /**
     * Returns false for null arguments, for an UNMOVABLE move, or when the pawn is not on the
     * field named by getFieldIndex. getSteps names the destination field id.
     */
    public boolean applyMove(Move move, Player player) {
        if (move == null || player == null) {
            return false;
        }
        boolean moved = true;
        BoardField from = board.getFieldById(move.getFieldIndex());
        BoardField to = board.getFieldById(move.getSteps());
        if (!move.getPriority().equals(Move.Priority.UNMOVABLE)) {
            // A capture needs a non-empty, non-safe-zone destination that canEnterField accepts.
            // On difficulty 2 that rules out fields holding several pawns.
            if (!(to.isEmpty() || to.getType().equals(BoardField.BoardFieldType.SAFE_ZONE) || !canEnterField(to))) {
                if (to.hasOtherColorPawn(move.getPawn().getColor())) {
                    Pawn other = to.findOtherColorPawn(player.getColor());
                    if (other != null) {
                        // The captured pawn is not moved here. Its return move is only built and
                        // handed to the listener to carry out.
                        Move killMove = createMove(other);
                        if (listener != null) {
                            listener.onMove(killMove);
                        }
                        // After a capture, the moving pawn is marked homeReached and its owner
                        // gets turnActive and quit. turnActive feeds the bonus turn in
                        // attemptMove, and quit turns off cautious path walks for that colour.
                        Pawn piece = findPiece(move.getPawn().getColor(), move.getPawn().getId());
                        piece.setHomeReached(true);
                        player.setTurnActive(true);
                        player.setQuit(true);
                        if (getPendingMove() == 0) {
                            if (player.getType().equals(Player.PlayerType.AI)) {
                                aiKills++;
                            } else {
                                humanKills++;
                            }
                        }
                    }
                }
            }
            // The moving pawn leaves its source field only after the capture check, so the
            // destination's occupants are still visible during that check.
            Pawn removedPiece = from.removePawn(move.getPawn());
            if (removedPiece != null) {
                // Resolves the pawn to the instance in its Player's pawn array, so the flags below
                // change that instance.
                Pawn realPiece = findPiece(removedPiece.getColor(), removedPiece.getId());
                to.addPawn(realPiece);
                if (to.getType().equals(BoardField.BoardFieldType.HOME)) {
                    realPiece.setSafe(true);
                    realPiece.setStealth(false);
                    realPiece.setInPlay(false);
                    realPiece.setSpawned(false);
                    // Position grows by the dice roll as a distance count. HOME also sets winner
                    // and marks the player passed once the safe count reaches the full token
                    // count.
                    realPiece.setPosition(realPiece.getPosition() + diceRoll);
                    player.setWinner(true);
                    if (solo) {
                        if (player.getSafePawns().length == 4) {
                            player.setPassed(true);
                        }
                    } else if (player.getSafePawns().length == AppPreferences.getInstance().getTokenCount(LudoApp.getAppContext())) {
                        player.setPassed(true);
                    }
                } else if (to.getType().equals(BoardField.BoardFieldType.SAFE_ZONE)) {
                    realPiece.setSafe(false);
                    realPiece.setStealth(true);
                    realPiece.setInPlay(false);
                    realPiece.setSpawned(true);
                    // A pawn leaving the base starts at position 1. A pawn already on the track
                    // adds the roll.
                    if (from.getType().equals(BoardField.BoardFieldType.BASE)) {
                        realPiece.setPosition(1);
                    } else {
                        realPiece.setPosition(realPiece.getPosition() + diceRoll);
                    }
                } else if (to.getType().equals(BoardField.BoardFieldType.NORMAL)) {
                    realPiece.setSafe(false);
                    realPiece.setStealth(true);
                    realPiece.setInPlay(false);
                    realPiece.setSpawned(false);
                    realPiece.setPosition(realPiece.getPosition() + diceRoll);
                }
                realPiece.setSteps(to.getId());
            } else {
                moved = false;
            }
        } else {
            moved = false;
        }
        // Takes one from the score whenever a capture or home bonus is pending. This offsets the
        // increment from enterPiece, which attemptMove compares against 3.
        if (player.getTurnActive() || player.getWinner()) {
            player.setScore(player.getScore() - 1);
        }
        return moved;
    }

    /**
     * Lifts the pawn off the getFieldIndex field and resets it to base state: in play, position 0,
     * not home-reached. It then places it on the getSteps field. Returns true for any non-null
     * move, even when the pawn was not found on the source field.
     */
    public boolean undoMove(Move move) {
        if (move == null) {
            return false;
        }
        BoardField from = board.getFieldById(move.getFieldIndex());
        BoardField to = board.getFieldById(move.getSteps());
        Pawn removedPiece = from.removePawn(move.getPawn());
        if (removedPiece != null) {
            removedPiece = findPiece(removedPiece.getColor(), removedPiece.getId());
        }
        if (removedPiece != null) {
            removedPiece.setSafe(false);
            removedPiece.setStealth(false);
            removedPiece.setInPlay(true);
            removedPiece.setSpawned(false);
            removedPiece.setPosition(0);
            removedPiece.setHomeReached(false);
            removedPiece.setSteps(to.getId());
            to.addPawn(removedPiece);
        }
        return true;
    }

    /**
     * Builds a NORMAL move that sends the pawn from its current field to a free start slot from
     * findFreeStartIndex. The path follows getHomeIndex for the pawn's colour once per unit of
     * position. A result of -10 adds the destination itself, and any other negative value ends the
     * walk. Example: position 3 adds at most three path entries.
     */
    private Move createMove(Pawn other) {
        Move move = new Move();
        move.setPawn(other);
        move.setFieldIndex(other.getSteps());
        move.setSteps(getPiecePosition(other));
        move.setPriority(Move.Priority.NORMAL);
        BoardField from = board.getFieldById(other.getSteps());
        BoardField field = from;
        for (int j = other.getPosition(); j > 0 && field != null; j--) {
            int idx = field.getHomeIndex(other.getColor());
            if (idx > -1) {
                field = board.getFieldById(idx);
                move.addToPath(idx);
            } else if (idx == -10) {
                field = board.getFieldById(move.getSteps());
                move.addToPath(move.getSteps());
            } else {
                field = null;
            }
        }
        return move;
    }

    private int getPiecePosition(Pawn piece) {
        return board.findFreeStartIndex(piece);
    }

    private List<Move> sortMoves(List<Move> moves) {
        Collections.sort(moves, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareMoves((Move) lhs, (Move) rhs);
            }

            public int compareMoves(Move lhs, Move rhs) {
                if (lhs.getPriority().equals(rhs.getPriority())) {
                    BoardField lhsTo = board.getFieldById(lhs.getSteps());
                    BoardField rhsTo = board.getFieldById(rhs.getSteps());
                    if (lhsTo == null || rhsTo == null) {
                        return 0;
                    }
                    if (lhs.getPawn().getPosition() <= rhs.getPawn().getPosition()) {
                        return lhs.getPawn().getPosition() < rhs.getPawn().getPosition() ? 1 : 0;
                    } else {
                        return -1;
                    }
                }
                if (lhs.getPriority().ordinal() < rhs.getPriority().ordinal()) {
                    return -1;
                }
                return lhs.getPriority().ordinal() > rhs.getPriority().ordinal() ? 1 : 0;
            }
        });
        return moves;
    }

    /**
     * Branches on pawn state. In-play pawns can only spawn on the right face. Stealth pawns walk
     * diceRoll fields along the track. Any other pawn is UNMOVABLE.
     */
    private Move evaluateMove(Pawn piece, int diceRoll) {
        Move move = new Move();
        move.setPawn(piece);
        if (piece.getInPlay()) {
            if (solo) {
                if (diceRoll == 6) {
                    BoardField freeBase = board.findPawnField(piece);
                    if (freeBase != null) {
                        int startIndex = freeBase.getStartIndex(piece.getColor());
                        BoardField start = board.getFieldById(startIndex);
                        move.setFieldIndex(freeBase.getId());
                        move.setSteps(start.getId());
                        move.addToPath(startIndex);
                        move.setPriority(Move.Priority.SPAWN);
                    } else {
                        move.setPriority(Move.Priority.UNMOVABLE);
                    }
                } else {
                    move.setPriority(Move.Priority.UNMOVABLE);
                }
            } else if (diceRoll == AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext()) || (AppPreferences.getInstance().isUseSecondSpawnParent(LudoApp.getAppContext()) && diceRoll == (AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext()) != 6 ? 6 : 1)) || (AppPreferences.getInstance().isConsecutiveSecondSpawnParentSpawnsToken(LudoApp.getAppContext()) && hasTripleSix())) {
                BoardField freeBase = board.findPawnField(piece);
                if (freeBase != null) {
                    int startIndex = freeBase.getStartIndex(piece.getColor());
                    BoardField start = board.getFieldById(startIndex);
                    move.setFieldIndex(freeBase.getId());
                    move.setSteps(start.getId());
                    move.addToPath(startIndex);
                    move.setPriority(Move.Priority.SPAWN);
                } else {
                    move.setPriority(Move.Priority.UNMOVABLE);
                }
            } else {
                move.setPriority(Move.Priority.UNMOVABLE);
            }
        } else if (piece.getStealth()) {
            BoardField from = board.findMainTrackField(piece);
            BoardField to = null;
            if (from != null) {
                to = from;
                // Each step follows getStartIndex for the colour, or modalStartIndex when cautious
                // applies. If any step returns -1, the roll overshoots the route, and the move
                // becomes UNMOVABLE.
                for (int j = 1; j <= diceRoll && to != null; j++) {
                    int idx = -1;
                    if (solo) {
                        idx = to.getStartIndex(piece.getColor());
                    } else {
                        idx = to.getStartIndex(piece.getColor());
                        if (cautious && !findPlayer(piece.getColor()).getQuit()) {
                            int altIdx = to.modalStartIndex(piece.getColor());
                            if (altIdx > -1) {
                                idx = altIdx;
                            }
                        }
                    }
                    if (idx > -1) {
                        to = board.getFieldById(idx);
                        move.addToPath(idx);
                    } else {
                        to = null;
                    }
                }
                if (to != null) {
                    move.setFieldIndex(from.getId());
                    move.setSteps(to.getId());
                    // The first matching rule sets the priority, so the order of these checks is
                    // the ranking itself. UNDERGROUND needs a safe-zone landing with position
                    // above 15. STEALTH_CHASE means the landing leaves an enemy within six fields
                    // ahead and none within five behind. EXPENDABLE means enemies on both sides.
                    // HIGH_RISK means only an enemy behind.
                    if (to.hasOtherColorPawn(piece.getColor()) && canEnterField(to) && !to.getType().equals(BoardField.BoardFieldType.SAFE_ZONE)) {
                        move.setPriority(Move.Priority.KILL);
                    } else if (to.getType().equals(BoardField.BoardFieldType.HOME)) {
                        move.setPriority(Move.Priority.HOME);
                    } else if (to.getType().equals(BoardField.BoardFieldType.SAFE_ZONE) && isLateGame(piece)) {
                        move.setPriority(Move.Priority.UNDERGROUND);
                    } else if (!isSafeToMove(piece)) {
                        move.setPriority(Move.Priority.ESCAPE);
                    } else if (isThreatened(diceRoll, piece) && !isReachableByEnemy(diceRoll, piece)) {
                        move.setPriority(Move.Priority.STEALTH_CHASE);
                    } else if (to.getType().equals(BoardField.BoardFieldType.SAFE_ZONE)) {
                        move.setPriority(Move.Priority.EARLY_STEALTH);
                    } else if (isThreatened(diceRoll, piece) && isReachableByEnemy(diceRoll, piece)) {
                        move.setPriority(Move.Priority.EXPENDABLE);
                    } else if (isSafeToMove(piece) && isReachableByEnemy(diceRoll, piece)) {
                        move.setPriority(Move.Priority.HIGH_RISK);
                    } else {
                        move.setPriority(Move.Priority.NORMAL);
                    }
                } else {
                    move.setPriority(Move.Priority.UNMOVABLE);
                }
            } else {
                move.setPriority(Move.Priority.UNMOVABLE);
            }
        } else {
            move.setPriority(Move.Priority.UNMOVABLE);
        }
        return move;
    }

    /**
     * Only difficulty 2 refuses a field, and only one holding several pawns. This rule blocks
     * captures in evaluateMove, applyMove and isThreatened alike.
     */
    private boolean canEnterField(BoardField destField) {
        if (difficulty != 2 || !destField.hasMultiplePawns()) {
            return true;
        }
        return false;
    }

    /**
     * Wraps around the list: with four players, index 3 moves to 0. The new active player starts
     * with canRoll false, score 0 and an empty roll history before the listener hears of the
     * change.
     */
    private void nextPlayer() {
        currentPlayer++;
        if (currentPlayer >= players.size()) {
            currentPlayer = 0;
        }
        rollHistory.clear();
        getActivePlayer().setCanRoll(false);
        getActivePlayer().setScore(0);
        if (listener != null) {
            listener.onTurnChanged(players.get(currentPlayer), autoPlay);
        }
    }

    /**
     * Forced rolls take precedence over biased ones, and biased over standard. The rank counter
     * then rises, which ends the kick-start rounds in shouldRollBiased. adjustAiRoll must run
     * before the new face is appended, because it compares against the previous entry in
     * rollHistory.
     */
    public void playTurn() {
        if (shouldForceRoll()) {
            forceRoll();
        } else if (shouldRollBiased()) {
            rollBiased();
        } else {
            rollStandard();
        }
        getActivePlayer().setRank(getActivePlayer().getRank() + 1);
        adjustAiRoll();
        rollHistory.add(Integer.valueOf(diceRoll));
    }

    /**
     * A NORMAL player or a solo game always qualifies; any other player qualifies on a coin flip.
     * The roll is then biased when every token is in base or safe and the consecutive-sixes
     * counter lies in [stuckRolls, stuckRolls + duration), or during the first kickRounds rolls.
     * Example: stuck 3 and duration 2 bias counts 3 and 4.
     */
    private boolean shouldRollBiased() {
        Player active = getActivePlayer();
        int tokens = solo ? 4 : AppPreferences.getInstance().getTokenCount(LudoApp.getAppContext());
        int kickRounds = AppPreferences.getInstance().getInitialKickStartTurnCount();
        int stuckRolls = AppPreferences.getInstance().getTurnsToStuckPlayerKickStarter();
        int maxStuckRolls = AppPreferences.getInstance().getStuckPlayerKickStarterDuration() + stuckRolls;
        return (active != null && (active.getType().equals(Player.PlayerType.NORMAL) || new Random().nextBoolean() || solo) &&
                ((active.getSafePawns().length + active.getInPlayPawns().length == tokens && (active.getConsecutiveSixes() > stuckRolls - 1 && active.getConsecutiveSixes() < maxStuckRolls)) ||
                        active.getRank() < kickRounds));
    }

    /**
     * Reads the active player without a null check, so playTurn needs a started turn. Forcing
     * starts once the counter reaches stuck turns plus duration.
     */
    private boolean shouldForceRoll() {
        Player active = getActivePlayer();
        int limitSixes = AppPreferences.getInstance().getTurnsToStuckPlayerKickStarter() + AppPreferences.getInstance().getStuckPlayerKickStarterDuration();
        return (active.getConsecutiveSixes() > (limitSixes - 1) && (active.getType().equals(Player.PlayerType.NORMAL) || solo));
    }

    private void rollStandard() {
        diceRoll = rollDice(false, getActivePlayer());
        canRoll = false;
    }

    private void rollBiased() {
        diceRoll = rollDice(true, getActivePlayer());
        canRoll = false;
    }

    /**
     * Forcing still leaves a coin flip between the spawn face and a biased roll. At the limit plus
     * 2 the spawn face is guaranteed. Example: limit 5 means a counter of 7 or more always yields
     * the face. The face is 6 in solo mode.
     */
    private void forceRoll() {
        int face = solo ? 6 : AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext());
        int maxStuckRolls = AppPreferences.getInstance().getTurnsToStuckPlayerKickStarter() + AppPreferences.getInstance().getStuckPlayerKickStarterDuration();
        Random rnd = new Random();
        if (rnd.nextBoolean() || getActivePlayer().getConsecutiveSixes() >= (maxStuckRolls + 2)) {
            ToastManager.getInstance().clearMessage("rolled forced for " + getActivePlayer().getName());
            diceRoll = face;
        } else {
            diceRoll = rollDice(true, getActivePlayer());
        }
        canRoll = false;
    }

    /**
     * For an AI player whose previous roll was a 6, a 5 or 6 is replaced half the time by a
     * uniform 1 to 4 (nextInt(4) + 1).
     */
    private void adjustAiRoll() {
        if (getActivePlayer().getType().equals(Player.PlayerType.AI) && rollHistory != null && rollHistory.size() > 0 && rollHistory.get(rollHistory.size() - 1).intValue() == 6 && diceRoll > 4) {
            Random rnd = new Random();
            if (rnd.nextBoolean()) {
                diceRoll = rnd.nextInt(4) + 1;
            }
        }
    }

        /**
         * Draws from 600 bands of 100 for a standard roll, or from 700 bands, or 900 with the
         * second spawn option, for a biased one. Bands past the first five go to the favoured
         * face. Example with spawn value 6: a standard roll gives 500–599 to 6, a one in six
         * chance, while a biased roll gives 500–699 to 6, two in seven.
         */
        private int rollDice(boolean biased, Player active) {
            int d = solo ? 6 : AppPreferences.getInstance().getSpawnValue(LudoApp.getAppContext());
            boolean s = !solo && AppPreferences.getInstance().isUseSecondSpawnParent(LudoApp.getAppContext());
            Random r = new Random();
            int rand = 600;
            if (biased) {
                rand = r.nextInt(s ? 900 : 700);
            } else {
                rand = r.nextInt(600);
            }
            int i = d;
            if (!s) {
                if (i == 6) {
                    if (rand < 100) {
                        return 1;
                    } else if (rand >= 100 && rand < 200) {
                        return 2;
                    } else if (rand >= 200 && rand < 300) {
                        return 3;
                    } else if (rand >= 300 && rand < 400) {
                        return 4;
                    } else if (rand < 400 || rand >= 500) {
                        active.setConsecutiveSixes(0);
                        return 6;
                    } else {
                        return 5;
                    }
                } else if (rand < 100) {
                    return 6;
                } else if (rand >= 100 && rand < 200) {
                    return 2;
                } else if (rand >= 200 && rand < 300) {
                    return 3;
                } else if (rand >= 300 && rand < 400) {
                    return 4;
                } else if (rand < 400 || rand >= 500) {
                    active.setConsecutiveSixes(0);
                    return 1;
                } else {
                    return 5;
                }
            } else if (biased) {
                if (rand < 200) {
                    active.setConsecutiveSixes(0);
                    return 1;
                } else if (rand >= 200 && rand < 300) {
                    return 2;
                } else if (rand >= 300 && rand < 400) {
                    return 3;
                } else if (rand >= 400 && rand < 500) {
                    return 4;
                } else if (rand < 600 || rand >= 700) {
                    active.setConsecutiveSixes(0);
                    return 6;
                } else {
                    return 5;
                }
            } else if (rand < 100) {
                active.setConsecutiveSixes(0);
                return 1;
            } else if (rand >= 100 && rand < 200) {
                return 2;
            } else if (rand >= 200 && rand < 300) {
                return 3;
            } else if (rand >= 300 && rand < 400) {
                return 4;
            } else if (rand < 400 || rand >= 500) {
                active.setConsecutiveSixes(0);
                return 6;
            } else {
                return 5;
            }
        }

    /**
     * Collects the field under every pawn and sorts by getOffsetForAngle, descending, so fields
     * with larger offsets are painted first and lie underneath.
     */
    public void drawPieces(final Context context, Canvas canvas, Paint paint, final float angle, final int order) {
        List<BoardField> fields = new ArrayList<BoardField>();
        for (Player p : players) {
            Pawn[] pieces = p.getPawns();
            for (Pawn piece : pieces) {
                BoardField field = board.getFieldById(piece.getSteps());
                if (field != null) {
                    fields.add(field);
                }
            }
        }
        Collections.sort(fields, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareFields((BoardField) lhs, (BoardField) rhs);
            }

            public int compareFields(BoardField lhs, BoardField rhs) {
                if (lhs.getOffsetForAngle((int) angle) > rhs.getOffsetForAngle((int) angle)) {
                    return -1;
                }
                if (lhs.getOffsetForAngle((int) angle) < rhs.getOffsetForAngle((int) angle)) {
                    return 1;
                }
                return 0;
            }
        });
        for (BoardField field : fields) {
            for (int i = 0; i < field.getPawnCount(); i++) {
                Pawn pawn = field.getPawn(i);
                if (pawn != null) {
                    // Draws the instance from the Player's array, because rounds and lap on that
                    // instance are used as pixel x and y.
                    pawn = findPiece(pawn.getColor(), pawn.getId());
                }
                if (!(pawn == null || GameFragment.pixelPositions == null || GameFragment.pixelPositions.isEmpty())) {
                    Bitmap bitmap = null;
                    if (context != null) {
                        bitmap = TokenBitmapCache.getInstance().getTokenBitmap(context, pawn.getColor());
                    }
                    if (bitmap != null) {
                        int[] positions = GameFragment.pixelPositions.get(pawn.getSteps());
                        // Pixel coordinates are filled from pixelPositions only while one of them
                        // is still 0. After that, refreshSprites updates them.
                        if (positions != null && (pawn.getRounds() == 0 || pawn.getLap() == 0)) {
                            pawn.setRounds(positions[0]);
                            pawn.setLap(positions[1]);
                        }
                        // Pawns that sit inside their field's tile share it. The horizontal offset
                        // named y is tileSize/(count+1) per slot. Example: tileSize 60 with three
                        // pawns puts them at 15, 30 and 45, each 120/4 = 30 wide unless blocked.
                        boolean sprite = isOnSprite(field.getId(), angle, pawn.getRounds(), pawn.getLap());
                        int pawnCount = sprite ? field.getPawnCount() : field.getPawnCount() > 1 ? field.getPawnCount() - 1 : field.getPawnCount();
                        int y = sprite ? tileSize / (pawnCount + 1) : tileSize / 2;
                        if (sprite) {
                            y += y * i;
                        }
                        int w = bitmap.getWidth();
                        if (sprite && !pawn.isBlocked()) {
                            if (pawnCount > 1) {
                                w = (tileSize * 2) / (pawnCount + 1);
                            } else {
                                w = bitmap.getWidth();
                            }
                        }
                        // Height follows the bitmap aspect ratio for the draw order: 73/47 of the
                        // width for order 1, otherwise 44/39. Order 1 anchors the sprite's lower
                        // part near the tile centre, while other orders centre it vertically.
                        int h = order == 1 ? (w * 73) / 47 : (w * 44) / 39;
                        int left = y + pawn.getRounds();
                        int top = (tileSize / 2) + (pawn.getLap());
                        switch(order) {
                            case 1:
                                top = top - h + ((h * 9) / 73);
                                break;
                            default:
                                top -= (h / 2);
                                break;
                        }
                        left -= w / 2;
                        canvas.drawBitmap(bitmap, null, new Rect(left, top, left + w, top + h), paint);
                    }
                }
            }
        }
    }

    /**
     * True when the pawn's pixel point lies inside the tileSize square that starts at the field's
     * pixel position.
     */
    private boolean isOnSprite(int id, float angle, int rounds, int lap) {
        int[] pos = GameFragment.pixelPositions.get(id);
        return rounds >= pos[0] &&
                rounds <= (pos[0] + tileSize) &&
                lap >= pos[1] && lap <= (pos[1] + tileSize);
    }

    /**
     * Both modes count the same way: true when more than one player is still ACTIVE.
     */
    public boolean hasOtherActive() {
        boolean hasOthers = false;
        if (solo) {
            int count = 0;
            for (Player p : players) {
                count = p.getState().equals(Player.PlayerState.ACTIVE) ? count + 1 : count;
            }
            if (count > 1) {
                hasOthers = true;
            }
        } else {
            int counter = 0;
            for (Player p : players) {
                counter = p.getState().equals(Player.PlayerState.ACTIVE) ? counter + 1 : counter;
            }
            hasOthers = counter > 1 ? true : false;
        }
        return hasOthers;
    }

    /**
     * True when at least one player of type NORMAL is still ACTIVE, in either mode.
     */
    public boolean hasActiveAi() {
        boolean hasOthers = false;
        if (solo) {
            int count = 0;
            for (Player p : players) {
                if (p.getType().equals(Player.PlayerType.NORMAL) && p.getState().equals(Player.PlayerState.ACTIVE)) {
                    count++;
                }
            }
            if (count > 0) {
                hasOthers = true;
            }
        } else {
            int counter = 0;
            for (Player p : players) {
                if (p.getType().equals(Player.PlayerType.NORMAL) && p.getState().equals(Player.PlayerState.ACTIVE)) {
                    counter++;
                }
            }
            hasOthers = counter > 0 ? true : false;
        }
        return hasOthers;
    }

    public boolean canRoll() {
        return canRoll;
    }

    public void setCanRoll(boolean roll) {
        canRoll = roll;
    }

    public Pawn[] getCurrentPieces(int stopState) {
        return board.getPawnsAt(players.get(getCurrentPlayer()), stopState);
    }

    public int getDiceRoll() {
        return diceRoll;
    }

    /**
     * The break only leaves the inner loop, so if two players share a colour, the later one's pawn
     * wins. Returns null when no pawn matches.
     */
    public Pawn findPiece(Player.PlayerColor pieceColor, int id) {
        Pawn result = null;
        for (Player player : players) {
            if (player.getColor().equals(pieceColor)) {
                Pawn[] pieces = player.getPawns();
                for (Pawn piece : pieces) {
                    if (piece.getId() == id) {
                        result = piece;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Re-syncs each pawn's pixel x and y to its current field. A pawn whose field id has no pixel
     * entry keeps its old coordinates.
     */
    public void refreshSprites() {
        if (!(players == null || GameFragment.pixelPositions == null)) {
            for (Player player : players) {
                for (Pawn piece : player.getPawns()) {
                    int[] pixels = GameFragment.pixelPositions.get(piece.getSteps());
                    if (pixels != null) {
                        piece.setRounds(pixels[0]);
                        piece.setLap(pixels[1]);
                    }
                }
            }
        }
    }

    public Player findPlayer(Player.PlayerColor pieceColor) {
        Player result = null;
        for (Player player : players) {
            if (player.getColor().equals(pieceColor)) {
                result = player;
                break;
            }
        }
        return result;
    }

    /**
     * Uses the last player with a matching colour and repaints that colour's fields before
     * removing it. The colour must be present. Later players move down one index, and
     * currentPlayer is not adjusted here.
     */
    public void removePlayer(Player player) {
        Player temp = null;
        for (Player p : players) {
            if (player.getColor().equals(p.getColor())) {
                temp = p;
            }
        }
        board.paintFields(player.getColor());
        int i = players.indexOf(temp);
        synchronized (players) {
            players.remove(i);
        }
    }

    /**
     * Wraps the same way nextPlayer does: with four players, index 3 gives 0.
     */
    public int nextPlayerIndex(int index) {
        return index + 1 >= players.size() ? 0 : index + 1;
    }

    public Player getPlayer(int index) {
        return players.get(index);
    }

    public boolean isGameOver() {
        return gameOver;
    }

    /**
     * Returns players.size() when no player has the colour.
     */
    public int indexOfPlayer(Player.PlayerColor pieceColor) {
        int i = 0;
        for (Player player : players) {
            if (player.getColor().equals(pieceColor)) {
                break;
            }
            i++;
        }
        return i;
    }

    // Counts the leading run of ones in this turn's rolls.
    public boolean hasTripleOne() {
        // The run must start at the first roll of the turn. [1,1,1,4] gives true, while [4,1,1,1]
        // gives false, because the loop stops at the first non-one.
        int result = 0;
        Iterator<Integer> iterator = rollHistory.iterator();
        while (iterator.hasNext() && iterator.next().intValue() == 1) {
            result++;
        }
        if (result > 2) {
            return true;
        }
        return false;
    }

    // Counts the leading run of sixes in this turn's rolls.
    public boolean hasTripleSix() {
        // Three or more leading sixes give true. [6,6,6] is true, and [6,6,2,6] stops at two.
        int result = 0;
        Iterator<Integer> iterator = rollHistory.iterator();
        while (iterator.hasNext() && iterator.next().intValue() == 6) {
            result++;
        }
        if (result > 2) {
            return true;
        }
        return false;
    }

    /**
     * Considers only pawns on the track, neither in play nor safe, and picks the highest position.
     * Ties keep the earlier pawn. Example: positions 5, 12 and 12 pick the first 12. Returns null
     * when no pawn is on the track.
     */
    public Move pickMove(Player opponent) {
        Pawn pawn;
        Pawn[] pieces = opponent.getPawns();
        Pawn bestPawn = null;
        for (Pawn piece : pieces) {
            if (piece.getInPlay() || piece.getSafe()) {
                pawn = bestPawn;
            } else if (bestPawn == null) {
                pawn = piece;
            } else if (piece.getPosition() > bestPawn.getPosition()) {
                pawn = piece;
            } else {
                pawn = bestPawn;
            }
            bestPawn = pawn;
        }
        if (bestPawn == null) {
            return null;
        }
        return createMove(bestPawn);
    }

    /**
     * A safe-zone field is always safe. Otherwise up to six fields are walked with modalHomeIndex,
     * and any pawn of another colour on them makes the pawn unsafe, which evaluateMove ranks as
     * ESCAPE.
     */
    public boolean isSafeToMove(Pawn piece) {
        BoardField from = board.getFieldById(piece.getSteps());
        if (from.getType().equals(BoardField.BoardFieldType.SAFE_ZONE)) {
            return true;
        }
        BoardField field = from;
        for (int j = 6; j > 0 && field != null; j--) {
            int idx = field.modalHomeIndex(piece.getColor());
            if (idx > -1) {
                field = board.getFieldById(idx);
                if (field.hasOtherColorPawn(piece.getColor())) {
                    return false;
                }
            } else {
                field = null;
            }
        }
        return true;
    }

    /**
     * Walks to the landing field for the given roll, then up to six more fields with the same step
     * rule. It is true when one of them holds a capturable enemy: another colour, a field
     * canEnterField accepts, and not a safe zone.
     */
    public boolean isThreatened(int threat, Pawn pawn) {
        BoardField destination;
        int targetIndex = findTargetField(threat, pawn);
        if (targetIndex > -1) {
            destination = board.getFieldById(targetIndex);
        } else {
            destination = null;
        }
        if (destination != null) {
            BoardField field = destination;
            for (int j = 0; j < 6 && field != null; j++) {
                int idx = -1;
                if (solo) {
                    idx = field.getStartIndex(pawn.getColor());
                } else {
                    idx = field.getStartIndex(pawn.getColor());
                    if (cautious && !findPlayer(pawn.getColor()).getQuit()) {
                        int altIdx = field.modalStartIndex(pawn.getColor());
                        if (altIdx > -1) {
                            idx = altIdx;
                        }
                    }
                }
                if (idx > -1) {
                    field = board.getFieldById(idx);
                    if (field.hasOtherColorPawn(pawn.getColor()) && canEnterField(field) && !field.getType().equals(BoardField.BoardFieldType.SAFE_ZONE)) {
                        return true;
                    }
                } else {
                    field = null;
                }
            }
        }
        return false;
    }

    /**
     * Applies the pawn's step rule threat times and returns the last index. The result is -1 when
     * a step runs off the route or when threat is 0. Example: threat 3 returns the third
     * successive field id.
     */
    private int findTargetField(int threat, Pawn pawn) {
        int idx = -1;
        BoardField field = board.getFieldById(pawn.getSteps());
        for (int k = 1; k <= threat && field != null; k++) {
            if (solo) {
                idx = field.getStartIndex(pawn.getColor());
            } else {
                idx = field.getStartIndex(pawn.getColor());
                if (cautious && !findPlayer(pawn.getColor()).getQuit()) {
                    int altIdx = field.modalStartIndex(pawn.getColor());
                    if (altIdx > -1) {
                        idx = altIdx;
                    }
                }
            }
            if (idx > -1) {
                field = board.getFieldById(idx);
            } else {
                field = null;
            }
        }
        return idx;
    }

    private boolean isLateGame(Pawn pawn) {
        return pawn.getPosition() > 15;
    }

    /**
     * Examines up to five fields from a non-safe landing with modalHomeIndex. Any other-colour
     * pawn there makes the landing reachable by an enemy. Safe-zone landings always give false.
     */
    private boolean isReachableByEnemy(int threat, Pawn pawn) {
        BoardField destination = board.getFieldById(findTargetField(threat, pawn));
        if (destination != null && !destination.getType().equals(BoardField.BoardFieldType.SAFE_ZONE)) {
            BoardField field = destination;
            for (int j = 5; j > 0 && field != null; j--) {
                int idx = field.modalHomeIndex(pawn.getColor());
                if (idx > -1) {
                    field = board.getFieldById(idx);
                    if (field.hasOtherColorPawn(pawn.getColor())) {
                        return true;
                    }
                } else {
                    field = null;
                }
            }
            return false;
        }
        return false;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public int getAiKills() {
        return aiKills;
    }

    public int getHumanKills() {
        return humanKills;
    }

    public int getDifficulty() {
        return difficulty;
    }

    /**
     * Takes the field id of the first safe pawn and gives that id to every pawn of the player,
     * then re-syncs pixel coordinates. Only the pawns' step ids change; board field contents stay
     * as they are. Nothing happens when no pawn is safe.
     */
    public void resetPlayerPieces(Player currentPlayer) {
        int idx = -1;
        Pawn[] pieces = currentPlayer.getSafePawns();
        if (pieces == null || pieces.length <= 0) {
            idx = -1;
        } else {
            idx = pieces[0].getSteps();
        }
        if (idx > -1) {
            pieces = currentPlayer.getPawns();
            for (Pawn piece : pieces) {
                piece.setSteps(idx);
            }
            refreshSprites();
        }
    }
}
