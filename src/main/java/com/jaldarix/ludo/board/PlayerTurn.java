/*
 * Tracks one player's side of a Ludo match: it reads token fields from a shared BoardRecord, turns
 * move records into on-screen token paths, rolls dice, scores candidate moves and writes the
 * chosen move back. updateState has to run first, because many queries read currentState directly
 * and fail while it is null. A turn then goes through rollDice, evaluateTokenMoves or
 * evaluateTokenMovesSorted, applyOutcome (which calls spawnToken on a capture) and saveMoveLog.
 * After that, applyExtraTurn or reset decides whether the same player rolls again. The inner
 * TurnState repeats the move and extra-turn rules on whatever BoardRecord it holds, such as one
 * made by copyState.
 */
package com.jaldarix.ludo.board;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;

import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.game.BoardRecord;
import com.jaldarix.ludo.game.PlayerSet;
import com.jaldarix.ludo.model.Player;
import com.jaldarix.ludo.screen.GameFragment2;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.Helper;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ToastManager;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Represents a turn of the player
 */

public class PlayerTurn {
    /**
     * Side length of a token's square hit area in hitTest, in the same units as the positions
     * stored in GameFragment2.safePositions; set once by the constructor.
     */
    private final int tokenSize;
    /**
     * Rebuilt by setupTokens in the fixed getter order E to W, with nulls skipped.
     * updateAllTokens, updateAnimations and getTokenIdAt read index i as token number i+1, so that
     * mapping holds exactly only when no earlier getter returned null.
     */
    private List<Integer> tokenIds; // field ids of the tokens
    /**
     * A value of 2 changes the layout: setupTokens, spawnToken and buildKillCode move tokens 5 to
     * 8 into group 2, getPlayerIndex maps p2 to 2, and getBaseFieldFor gives those tokens other
     * base fields.
     */
    private final int playerCount;
    /**
     * Last PlayerSet passed to setBoard; while it is null, countActivePlayers returns 0 and
     * hasStatusChanged returns true.
     */
    private PlayerSet board;
    /**
     * Move record being built this turn, as entries of token,from,to,mode,home joined by ###.
     * applyOutcome and spawnToken append to it, updateState clears it, and saveMoveLog copies it
     * into the state.
     */
    private String moveLog;

    //holds field maps
    final SquareTable fieldMap;

    /**
     * One BoardState per token, appended by setupTokens only when its load flag is set;
     * getTokenById returns the first entry whose getWidth() equals the requested token number.
     */
    private List<BoardState> tokens;
    /**
     * Token numbers queued by startMoveAnimations; removeAnimation drops one occurrence per call,
     * and reset clears the whole queue only when gameType is 0.
     */
    private List<Integer> animationQueue;
    /**
     * While set, applyExtraTurn and checkExtraTurnPartner refuse a further roll; reset clears it.
     */
    private boolean skipTurn;
    /**
     * -1 means that no token is chosen; the value is only stored and returned here.
     */
    private int selectedToken = -1;
    private long timestamp;

    //player key
    private final String playerKey;
    /**
     * Seat index, 0 to 3, from which getColorAfterSteps starts counting.
     */
    private final int startField;
    /**
     * Color belonging to startField; getColorAfterSteps advances it once per seat.
     */
    private final Player.Color startColor;
    //holds dice weights
    private final HashMap<Integer, Integer> diceWeights;
    //dice values rolled during the turn
    private final List<Integer> rollHistory;
    /**
     * Board record shared with the caller and set by updateState; applyOutcome and spawnToken
     * write new token fields straight into this object.
     */
    private BoardRecord currentState;
    /**
     * Counter that isKickstartRoll, isForcedRoll and rollForced compare against preference
     * thresholds; randomRoll sets it to 0 whenever it produces a six, and setDiceValue lets
     * callers change it.
     */
    private int diceValue;
    /**
     * Set by spawnToken after a capture; consumed by applyExtraTurn or checkExtraTurnPartner.
     */
    private boolean extraTurn;
    /**
     * Set by applyOutcome when a token lands on a HOME field; consumed in the same way as
     * extraTurn.
     */
    private boolean canRollAgain;
    /**
     * Counts rolls across turns, because reset leaves it alone. Once it reaches the initial kick
     * start count, the rollCount clause of isKickstartRoll no longer applies.
     */
    private int rollCount;
    /**
     * Current roll, held as a code from rollToCode and read back through codeToRollValue by
     * getCurrentRoll; null reads as 1.
     */
    private String currentCode;
    /**
     * Code that undoMove switches to when gameType is not 0.
     */
    private String altRollCode;
    /**
     * Code that rollDice adopts when gameType is not 0; it is set from outside through
     * setRollCode.
     */
    private String rollCode;
    private boolean busy;
    /**
     * True after undoMove until reset clears it.
     */
    private boolean undone;
    /**
     * Number of rolls in this turn; applyExtraTurn grants a six a further roll only while this is
     * below 3.
     */
    private int moveCount;
    private long deadline;
    private int savedFirst;
    private int savedSecond;
    private int savedThird;
    /**
     * A value of 0 selects locally drawn dice and first-free base squares. Any other value takes
     * rolls from rollCode or altRollCode, uses fixed base fields from getBaseFieldFor, and starts
     * animations only when the state has changed.
     */
    private final int gameType;
    private int pendingIndex;
    private boolean movePending;
    /**
     * Set by updateState; for non-zero gameType, updateAnimations starts animations only while
     * this flag or its force argument is true, and then clears the flag.
     */
    private boolean moveChanged;
    /**
     * Stored for callers; stays -1 until setLastDice is called.
     */
    private int lastDice = -1;
    /**
     * Last getC() value that applyOutcome acted on. A repeat of the same value makes applyOutcome
     * do nothing, so one state cannot receive the same move twice.
     */
    private int lastCounter = -1;

    /**
     * Only stores the arguments and creates empty collections; currentState stays null and the
     * BoardState list stays empty until updateState is called.
     */
    public PlayerTurn(int startField, Player.Color color, String key, int playerCount, int tokenSize, int gameType) {
        this.playerKey = key;
        this.tokenSize = tokenSize;
        this.tokenIds = new ArrayList<>();
        this.startField = startField;
        this.startColor = color;
        this.diceWeights = createDiceWeights();
        this.rollHistory = new ArrayList<>();
        this.tokens = new ArrayList<>();
        this.animationQueue = new ArrayList<>();
        this.playerCount = playerCount;
        this.fieldMap = new SquareTable();
        this.gameType = gameType;
        init();
    }

    public int getGameType() {
        return gameType;
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions, and their own
     * removals change the queue.
     */
    public List<Integer> getAnimationQueue() { return animationQueue;}

    /**
     * Looks up the position first and then removes by that index, because remove(int) on a
     * List<Integer> treats its argument as a position; only the first occurrence is removed.
     */
    public void removeAnimation(int tokenId) {
        int index = animationQueue.indexOf(tokenId);
        if (index > -1) {
            animationQueue.remove(index);
        }
    }

    /**
     * Duplicates are allowed, and each one needs its own removeAnimation call.
     */
    private void addAnimation(int tokenId) {
        Log.d("###", "setAnimationForCurrentMove for: " + tokenId);
        animationQueue.add(tokenId);
    }

    private void clearAnimations() {
        animationQueue.clear();
    }

    public BoardRecord getCurrentState() { return currentState;}

    public String getPlayerKey() {
        return playerKey;
    }

    /**
     * For non-zero gameType the change flag compares the sixteen token fields only, so a record
     * with a new getM() but unchanged fields starts no animation unless moveFieldDir forces it.
     * gameType 0 always counts as changed. moveLog is cleared because the new record starts a
     * fresh log.
     */
    public void updateState(BoardRecord player, boolean load, boolean moveFieldDir) {
        if (gameType != 0) {
            moveChanged = isStateDifferent(this.currentState, player);
        }
        else {
            moveChanged = true;
        }
        this.currentState = player;
        this.moveLog = null;
        setupTokens(player, load, moveFieldDir);
    }

    /**
     * Maps a key to a seat index: p1 to 0, p3 to 2, p2 to 1 (or to 2 with two players), and any
     * other key, including p4, to 3. A null key throws at equals.
     */
    public int getPlayerIndex(String playerKey) {
        if (playerKey.equals("p1")) {
            return 0;
        }
        else if (playerKey.equals("p2")) {
            return (playerCount == 2) ? 2 : 1;
        }
        else if (playerKey.equals("p3")) {
            return 2;
        }
        else {
            return 3;
        }
    }

    public int getStartField() {
        return startField;
    }

    /**
     * Faces 1 to 5 weigh 100 each and six weighs 200, so sumWeights gives 700 and a six gets 200
     * out of 700, about 29 percent.
     */
    private HashMap<Integer, Integer> createDiceWeights() {
        HashMap<Integer, Integer> weights = new HashMap<>();
        for (int i = 1 ; i < 7; i++) {
            if (i == 6) {
                weights.put(i, 200);
            }
            else weights.put(i, 100);
        }
        return weights;
    }

    /**
     * Walks the sixteen getters in a fixed order, and each non-null getter adds its field to
     * tokenIds. On load it also adds a BoardState built from the token number (1 to 16) and a
     * group: 0 for tokens 1 to 4, 1 for tokens 5 to 8 (2 with two players), 2 for tokens 9 to 12
     * and 3 for tokens 13 to 16.
     */
    private void setupTokens(BoardRecord player, boolean setValue, boolean moveValue) {
        if (player != null) {
            tokenIds.clear();
            if (player.getE() != null) {
                tokenIds.add(player.getE());
                if (setValue) {
                    BoardState token = new BoardState(1, 0);
                    tokens.add(token);
                }
            }
            if (player.getF() != null) {
                tokenIds.add(player.getF());
                if (setValue) {
                    BoardState token = new BoardState(2, 0);
                    tokens.add(token);
                }
            }
            if (player.getG() != null) {
                tokenIds.add(player.getG());
                if (setValue) {
                    BoardState token = new BoardState(3, 0);
                    tokens.add(token);
                }
            }
            if (player.getH() != null) {
                tokenIds.add(player.getH());
                if (setValue) {
                    BoardState token = new BoardState(4, 0);
                    tokens.add(token);
                }
            }
            if (player.getI() != null) {
                tokenIds.add(player.getI());
                if (setValue) {
                    BoardState token = new BoardState(5, (playerCount == 2) ? 2 : 1);
                    tokens.add(token);
                }
            }
            if (player.getJ() != null) {
                tokenIds.add(player.getJ());
                if (setValue) {
                    BoardState token = new BoardState(6, (playerCount == 2) ? 2 : 1);
                    tokens.add(token);
                }
            }
            if (player.getK() != null) {
                tokenIds.add(player.getK());
                if (setValue) {
                    BoardState token = new BoardState(7, (playerCount == 2) ? 2 : 1);
                    tokens.add(token);
                }
            }
            if (player.getL() != null) {
                tokenIds.add(player.getL());
                if (setValue) {
                    BoardState token = new BoardState(8, (playerCount == 2) ? 2 : 1);
                    tokens.add(token);
                }
            }
            if (player.getN() != null) {
                tokenIds.add(player.getN());
                if (setValue) {
                    BoardState token = new BoardState(9, 2);
                    tokens.add(token);
                }
            }
            if (player.getO() != null) {
                tokenIds.add(player.getO());
                if (setValue) {
                    BoardState token = new BoardState(10, 2);
                    tokens.add(token);
                }
            }
            if (player.getP() != null) {
                tokenIds.add(player.getP());
                if (setValue) {
                    BoardState token = new BoardState(11, 2);
                    tokens.add(token);
                }
            }
            if (player.getQ() != null) {
                tokenIds.add(player.getQ());
                if (setValue) {
                    BoardState token = new BoardState(12, 2);
                    tokens.add(token);
                }
            }
            if (player.getR() != null) {
                tokenIds.add(player.getR());
                if (setValue) {
                    BoardState token = new BoardState(13, 3);
                    tokens.add(token);
                }
            }
            if (player.getS() != null) {
                tokenIds.add(player.getS());
                if (setValue) {
                    BoardState token = new BoardState(14, 3);
                    tokens.add(token);
                }
            }
            if (player.getV() != null) {
                tokenIds.add(player.getV());
                if (setValue) {
                    BoardState token = new BoardState(15, 3);
                    tokens.add(token);
                }
            }
            if (player.getW() != null) {
                tokenIds.add(player.getW());
                if (setValue) {
                    BoardState token = new BoardState(16, 3);
                    tokens.add(token);
                }
            }

            //skips the kick start rolls when tokens have already left the base
            if (setValue && countTokensAtBase() < 4) {
                // Example: with three of four tokens at base, countTokensAtBase returns 3, so
                // rollCount jumps to the initial kick start count and the rollCount clause in
                // isKickstartRoll is false from the first roll.
                rollCount = AppPreferences.getInstance().getInitialKickStartTurnCount();
            }
            // Runs on every update, with or without load, so tokens are repositioned each time a
            // record arrives.
            updateAnimations(moveValue);
        }
    }

    /**
     * Starting from startField and startColor, advances the seat and the color together until the
     * seat equals step; step must be between 0 and 3, otherwise the loop never ends. Example:
     * startField 1 with step 3 takes two advances, giving startColor moved on twice by nextColor.
     * A step equal to startField returns startColor unchanged.
     */
    public Player.Color getColorAfterSteps(int step) {
        Player.Color startColor = this.startColor;
        int turn = this.startField;

        while (step != turn) {
            startColor = nextColor(startColor);
            turn = nextPlayerIndex(turn);
        }
        return startColor;
    }

    /**
     * An input of 3 or more yields 0; smaller inputs simply go up by one.
     */
    private int nextPlayerIndex(int steps) {
        int next = steps + 1;
        return (next > 3) ? 0 : next;
    }

    /**
     * Picks the color whose place is the current ordinal plus one, wrapping past 3 to 0: 1 gives
     * GREEN, 2 YELLOW, 3 BLUE and anything else RED. A null color also gives RED, so the result
     * depends on the declaration order of Player.Color.
     */
    private Player.Color nextColor(Player.Color current) {
        int index = (current != null) ? nextColorIndex(current.ordinal()) : 0;
        switch (index) {
            case 1:
                return Player.Color.GREEN;
            case 2:
                return Player.Color.YELLOW;
            case 3:
                return Player.Color.BLUE;
            default:
                return Player.Color.RED;
        }
    }

    private int nextColorIndex(int index) {
        return (index + 1 > 3) ? 0 : index + 1;
    }

    /**
     * Returns true when (x, y) lies inside the tokenSize square whose top-left corner is the
     * position stored under the token argument, with the edges counting as inside. Example: a
     * corner at (100, 200) with tokenSize 40 accepts x from 100 to 140 and y from 200 to 240. Both
     * static maps must be set, otherwise the result is false.
     */
    public boolean hitTest(int token, float angle, int x, int y) {
        if (GameFragment2.startPositions != null && GameFragment2.safePositions != null) {
            int[] pt = GameFragment2.safePositions.get(token);
            return (x >= pt[0] && x <= pt[0] + tokenSize) && (y >= pt[1] && y <= pt[1] + tokenSize);
        }
        else return false;
    }

    /**
     * Linear search that returns null when no BoardState matches, which is the case for every
     * token before setupTokens has run with load set.
     */
    public BoardState getTokenById(int tokenNumber) {
        BoardState tokenExists = null;
        for (BoardState token : tokens) {
            if (token.getWidth() == tokenNumber) {
                tokenExists = token;
                break;
            }
        }
        return tokenExists;
    }

    /**
     * Returns the entry for the given field id, or a new BoardZone that is not added to the list;
     * getTokenEntries adds it the first time it marks the entry occupied.
     */
    @SuppressWarnings("ConstantConditions")
    private BoardZone findOrCreate(List<BoardZone> entries, int token) {
        BoardZone entry = null;
        for (BoardZone pair : entries) {
            if (pair.getZoneId() == token) {
                entry = pair;
                break;
            }
        }
        if (entry == null) {
            entry = new BoardZone(token);
        }
        return entry;
    }

    /**
     * Moves every token straight to the stored position of its field, without animation, using its
     * 1-based place in tokenIds as the token number.
     */
    public void updateAllTokens() {
        if (tokenIds != null) {
            for (int i = 0; i < tokenIds.size(); i++) {
                placeToken(i + 1, tokenIds.get(i));
            }
        }
    }

    /**
     * Moves tokens that the current move record does not name straight to their fields, and leaves
     * the named ones for startMoveAnimations, which gives them paths.
     */
    private void updateAnimations(boolean force) {
        if (tokenIds != null) {
            for (int i = 0; i < tokenIds.size(); i++) {
                int token = tokenIds.get(i);
                if (!isTokenAnimating(i + 1)) {
                    placeToken(i + 1, token);
                }
            }
            //sets tokens to begin moving if the current state has a move record
            if (getGameType() != 0) {
                if (moveChanged || force) {
                    if (moveChanged) Log.d("###", "setting anim on move Change");
                    moveChanged = false;
                    startMoveAnimations();
                }
            }
            else {
                startMoveAnimations();
            }
        }
    }

    /**
     * Only the selection flag changes; positions, paths and animation state stay as they are.
     */
    public void resetTokens() {
        if (tokens != null) {
            if (!tokens.isEmpty()) {
                for (BoardState token : tokens) {
                    token.setSelected(false);
                }
            }
        }
    }

    /**
     * Stops any animation by clearing the token's path and field marks. When the field has a
     * stored position, it also marks the token inactive and moves it there. With no stored
     * position the token keeps its old coordinates and active flag. Nothing happens at all when
     * safePositions is null or the token number is unknown.
     */
    @SuppressWarnings("ConstantConditions")
    public void placeToken(int token, int field) {
        if (GameFragment2.safePositions != null) {
            BoardState active = getTokenById(token);
            if (active != null) {
                active.clearPath();
                active.clearFieldMarks();
                int[] turn = GameFragment2.safePositions.get(field);
                if (turn != null) {
                    active.setActive(false);
                    active.setX(turn[0]);
                    active.setY(turn[1]);
                }
            }
        }
    }

    //checks whether the token is part of the current move record
    private boolean isTokenAnimating(int token) {
        // Entries in getM() are separated by ### and each one starts with a token number; for
        // example, 5,30,34,1,0###2,34,12,0,0 names tokens 5 and 2. The first item of every entry
        // must parse as an integer, otherwise NumberFormatException is thrown.
        BoardRecord active = getCurrentState();
        if (active != null) {
            String curMove = getCurrentState().getM();
            if (curMove != null && !curMove.isEmpty()) {
                String[] moves = curMove.split("###");
                for (String move : moves) {
                    String[] moveData = move.split(",");
                    if (Integer.parseInt(moveData[0]) == token) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Turns each token,from,to,mode,home entry of getM() into a pixel path through buildPath and
     * queues the token. The mode is passed as the map index: 1 walks forward through next fields,
     * and any other value walks back through return fields. With exactly two entries, the first is
     * treated as the capturing token and the second as the captured one, which is the order
     * applyOutcome and spawnToken write them in.
     */
    private void startMoveAnimations() {
        if (getCurrentState() != null) {
            String curMove = getCurrentState().getM();
            Log.d("###", "setAnimationForCurrentMove: " + curMove + " c:" + getCurrentState().getC());
            if (curMove != null && !curMove.isEmpty()) {
                String[] moves = curMove.split("###");
                BoardState active1;
                int index = 0;
                int captPathRef = -1;
                for (String moveVal : moves) {
                    String[] path = moveVal.split(",");
                    int token = Integer.parseInt(path[0]);
                    active1 = getTokenById(token);
                    if (active1 != null) {
                        active1.clearFieldMarks();
                        active1.clearPath();
                        // The token's getHeight() is passed as the order value that buildPath
                        // hands to getNextField or getReturnField.
                        List<int[]> fields = buildPath(Integer.parseInt(path[1]), Integer.parseInt(path[2]), Integer.parseInt(path[3]), active1.getHeight(), active1);
                        active1.setCells(fields);
                        if (Integer.parseInt(path[4]) == 1) {
                            active1.setReachingHome(true);
                        }
                        else active1.setReachingHome(false);
                        active1.setMode(Integer.parseInt(path[3]));
                        //sets boolean if the move was a capture
                        if (moves.length == 2 && index == 0) {
                            active1.setCapturing(true);
                            // Keeps the capturer's getHeight() so that the next entry can be tied
                            // to it.
                            captPathRef = active1.getHeight();
                        }
                        else active1.setCapturing(false);
                        //ties the captured token to the player of the capturing token
                        if (moves.length == 2 && index != 0 && captPathRef > -1) {
                            // Runs only for the second of two entries, after captPathRef was set.
                            // If getTokenById found no capturer, captPathRef stays -1 and this
                            // link is skipped.
                            active1.setKillerPlayerIndex(captPathRef);
                        }
                        // sets the  token for animation
                        active1.setActive(true);
                        // An empty path means buildPath had no position map to work with, so the
                        // step is left unchanged.
                        if (!active1.getCells().isEmpty()) {
                            active1.setStep(0);
                        }
                        addAnimation(token);
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Follows the field chain from source to dest, recording each visited field id, and joins the
     * positions of consecutive fields with interpolateLine into one point list. Each segment
     * starts at the previous segment's end point, so every junction appears twice. With map index
     * 1 it also maps a path index to each field passed except dest: index 0 for source, then the
     * last point of each later segment. The walk ends after dest or when the next field is -1.
     * Without safePositions, both the path and the ids are empty.
     */
    @SuppressWarnings("ConstantConditions")
    private List<int[]> buildPath(int source, int dest, int mapIndex, int order, BoardState state) {
        List<int[]> currentPath = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        state.clearFieldMarks();
        if (GameFragment2.safePositions != null) {
            int priorX, priorY;
            int fieldId = source;
            priorX = priorY = -1;
            int[] pos;
            while (fieldId > -1) {
                ids.add(fieldId);
                pos = GameFragment2.safePositions.get(fieldId);
                // The first field only seeds the previous point, and no line is drawn until a
                // second field exists; a move from a field to itself therefore yields an empty
                // path.
                if (priorX == -1 && priorY == -1) {
                    priorX = pos[0];
                    priorY = pos[1];
                    if (mapIndex == 1 && fieldId != dest) {
                        state.putMapping(currentPath.size(), fieldId);
                    }
                }
                else {
                    ArrayList<int[]> lin = interpolateLine(priorX, priorY, pos[0], pos[1]);
                    currentPath.addAll(lin);
                    priorX = pos[0];
                    priorY = pos[1];
                    if (mapIndex == 1 && fieldId != dest) {
                        state.putMapping(currentPath.size() - 1, fieldId);
                    }
                }
                //moves the id for incrementing to the next field
                if (fieldId != dest) {
                    // Forward moves use getNextField and capture returns use getReturnField, both
                    // keyed by the token's order value.
                    if (mapIndex == 1) {
                        fieldId = fieldMap.getSquare(fieldId).getNextField(order);
                    }
                    else {
                        fieldId = fieldMap.getSquare(fieldId).getReturnField(order);
                    }
                }
                else fieldId = -1;
            }
        }
        state.setIds(ids);
        return currentPath;
    }

    //connects the parts of the relative path between two points to form a line
    private ArrayList<int[]> interpolateLine(int x, int y, int x2, int y2) {
        // Steps one unit at a time along the longer axis and also moves on the shorter axis
        // whenever the accumulated error reaches the long span. It keeps the point at i = 0, every
        // even i and the last point. Example: (0,0) to (4,2) visits (0,0), (1,1), (2,1), (3,2),
        // (4,2) and keeps (0,0), (2,1), (4,2). Equal start and end points give a single point.
        ArrayList<int[]> edges = new ArrayList<int[]>();
        int horzValue = (x2 - x);
        int vertValue = (y2 - y);
        int dy2 = -1;
        //set line direction
        int dx1 = horzValue < 0 ? -1 : horzValue > 0 ? 1 : 0;
        int dy1 = vertValue < 0 ? -1 : vertValue > 0 ? 1 : 0;
        int dx2 = horzValue < 0 ? -1 : horzValue > 0 ? 1 : 0;

        int lns = Math.abs(horzValue);
        int lnp = Math.abs(vertValue);

        // When the vertical span is at least as long as the horizontal one, the axes swap roles:
        // straight steps move only vertically (dx2 is 0, dy2 is the sign of the vertical span),
        // while diagonal steps use dx1 and dy1. Otherwise straight steps move only horizontally.
        if (lns <= lnp) {
            lns = Math.abs(vertValue);
            lnp = Math.abs(horzValue);
            if (vertValue >= 0) {
                dy2 = vertValue > 0 ? 1 : 0;
            }
            dx2 = 0;
        } else {
            dy2 = 0;
        }

        // Starting the error at half the long span places the short-axis moves at the nearest
        // whole points.
        int jmp = lns >> 1;
        for (int i = 0; i <= lns; i++) {
            int[] point = {x, y};
            //keeps the end points and every second point
            if (i == 0 || i % 2 == 0 || i == lns) {
                edges.add(point);
            }

            jmp += lnp;

            if (jmp >= lns) {
                jmp -= lns;
                x += dx1;
                y += dy1;
            } else {
                x += dx2;
                y += dy2;
            }
        }
        return edges;
    }

    public void setPendingIndex(int index) {
        this.pendingIndex = index;
    }

    /**
     * Returns this player's tokens that stand on the given field, numbered 1–4, 5–8, 9–12 or 13–16
     * for p1 to p4. All four getters for the key are unboxed for ==, so none may be null. An
     * unknown key gives an empty array.
     */
    public TokenPosition[] getTokensAt(int field) {
        List<TokenPosition> tokens = new ArrayList<TokenPosition>();
        switch (playerKey) {
            case "p1":
                if (currentState.getE() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getE());
                    position.setTokenNumber(1);
                    tokens.add(position);
                }
                if (currentState.getF() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getF());
                    position.setTokenNumber(2);
                    tokens.add(position);
                }
                if (currentState.getG() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getG());
                    position.setTokenNumber(3);
                    tokens.add(position);
                }
                if (currentState.getH() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getH());
                    position.setTokenNumber(4);
                    tokens.add(position);
                }
                break;
            case "p2":
                if (currentState.getI() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getI());
                    position.setTokenNumber(5);
                    tokens.add(position);
                }
                if (currentState.getJ() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getJ());
                    position.setTokenNumber(6);
                    tokens.add(position);
                }
                if (currentState.getK() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getK());
                    position.setTokenNumber(7);
                    tokens.add(position);
                }
                if (currentState.getL() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getL());
                    position.setTokenNumber(8);
                    tokens.add(position);
                }
                break;
            case "p3":
                if (currentState.getN() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getN());
                    position.setTokenNumber(9);
                    tokens.add(position);
                }
                if (currentState.getO() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getO());
                    position.setTokenNumber(10);
                    tokens.add(position);
                }
                if (currentState.getP() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getP());
                    position.setTokenNumber(11);
                    tokens.add(position);
                }
                if (currentState.getQ() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getQ());
                    position.setTokenNumber(12);
                    tokens.add(position);
                }
                break;
            case "p4":
                if (currentState.getR() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getR());
                    position.setTokenNumber(13);
                    tokens.add(position);
                }
                if (currentState.getS() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getS());
                    position.setTokenNumber(14);
                    tokens.add(position);
                }
                if (currentState.getV() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getV());
                    position.setTokenNumber(15);
                    tokens.add(position);
                }
                if (currentState.getW() == field) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getW());
                    position.setTokenNumber(16);
                    tokens.add(position);
                }
                break;
            default:
                break;
        }

        return tokens.toArray(new TokenPosition[tokens.size()]);
    }



    /**
     * Scores every given token against the current roll and keeps the input order. k1, k2, k3 and
     * opposing only feed the report built when a base token has no spawn field, and canAdvance
     * gates the risk-based priorities.
     */
    public List<MoveScore> evaluateTokenMoves(TokenPosition[] tokens, String k1, String k2, String k3, int opposing, boolean canAdvance, String key) {
        List<MoveScore> analysis = new ArrayList<>();
        for (TokenPosition token : tokens) {
            MoveScore row = evaluateMove(token.getTokenNumber(), token.getFieldId(), getCurrentRoll(), k1, k2, k3, opposing, canAdvance, key);
            analysis.add(row);
        }
        return analysis;
    }



    /**
     * Evaluates a single move for a given token and roll value
     */

    private MoveScore evaluateMove(int tokenId, int boardId, int roll, String k1, String k2, String k3, int opposing, boolean canAdvance, String key) {
        // Decides one token's move for a roll and fills the MoveScore: baseScore holds the token
        // number, label the mover's key, homeScore the starting field, captureScore the landing
        // field and safeScore the number of steps. A base token can only leave on a 6, to the
        // field after its base square. A token on a HOME field, on a null square, or whose walk
        // runs out of next fields before the roll is used up is UNMOVABLE.
        MoveScore analysis = new MoveScore();
        analysis.baseScore = tokenId;
        analysis.label = key;
        //fetch the field for the given token
        Field field = fieldMap.getSquare(boardId);
        if (field != null) {
            if (field.getKind().equals(Field.FieldKind.BASE)) {
                if (roll == 6) {
                    if (field != null) {
                        // getHeight() of the token's BoardState selects the route; a token number
                        // with no BoardState throws NullPointerException here.
                        int posit = getTokenById(tokenId).getHeight();
                        int spawnField = field.getNextField(posit);
                        Field forwardField = fieldMap.getSquare(spawnField);
                        if (forwardField != null) {
                            analysis.homeScore = field.getId();
                            analysis.captureScore = forwardField.getId();
                            analysis.safeScore = 1;
                            analysis.priority = MoveScore.Priority.SPAWN;
                        } else {
                            analysis.priority = MoveScore.Priority.UNMOVABLE;
                            // The exception is thrown and caught at once, so Crashlytics receives
                            // a stack trace with the board context while the token is simply
                            // scored UNMOVABLE.
                            try {
                                throw new Exception("InvalidNextFieldException: empty next field for spawn token: " +
                                        "\n\tCurrent field id=" + field.getId() +
                                        "\n\tNext field id=" + spawnField +
                                        "\n\tTokenId=" + tokenId +
                                        "\n\tPlayer position=" + posit +
                                        "\n\tPlayer id=" + k1 +
                                        "\n\tGameId=" + k2 +
                                        "\n\tDbId=" + k3 +
                                        "\n\tPlayer count=" + playerCount +
                                        "\n\tPlayer key=" + key +
                                        "\n\tCurrent Move=" + ((currentState != null) ? new Gson().toJson(currentState) : "") +
                                        "\n\tPlayer tokens=" + ((currentState != null) ? new Gson().toJson(getTokenPositions()) : "") +
                                        "\n\tGameType=" + opposing);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                    } else {
                        analysis.priority = MoveScore.Priority.UNMOVABLE;
                    }
                } else {
                    analysis.priority = MoveScore.Priority.UNMOVABLE;
                }
            } else if (!field.getKind().equals(Field.FieldKind.HOME)) {
                if (field != null) {
                    // Walks one field per pip. Example: a roll of 4 with only two fields left on
                    // the route succeeds on steps 1 and 2, gets -1 on step 3 and clears
                    // forwardField, and breaks on step 4, so the move is UNMOVABLE and a token
                    // cannot overshoot.
                    int forwardCount = 0;
                    Field forwardField = field;
                    for (int i = 1; i <= roll; i++) {
                        if (forwardField != null) {
                            int forwardVal = forwardField.getNextField(getTokenById(tokenId).getHeight());
                            if (forwardVal > -1) {
                                forwardField = fieldMap.getSquare(forwardVal);
                                forwardCount++;
                            } else forwardField = null;
                        } else break;
                    }
                    if (forwardField != null) {
                        analysis.homeScore = field.getId();
                        analysis.captureScore = forwardField.getId();
                        analysis.safeScore = forwardCount;
                        // The first matching test wins, in this order: a capture (the landing
                        // field is not a safe zone and holds another player's token), landing on a
                        // HOME field, then the canAdvance-gated threat tests, and finally NORMAL.
                        if (!forwardField.getKind().equals(Field.FieldKind.SAFE_ZONE) && hasTokenAt(forwardField.getId(), key)) {
                            analysis.priority = MoveScore.Priority.KILL;
                        } else if (forwardField.getKind().equals(Field.FieldKind.HOME)) {
                            analysis.priority = MoveScore.Priority.HOME;
                        } else if (canAdvance && !isSafeZone(field) && isThreatened(field, key)) {
                            // ESCAPE: the starting field is not a safe zone and an opponent stands
                            // up to five fields behind it.
                            analysis.priority = MoveScore.Priority.ESCAPE;
                        } else if (canAdvance && isPathThreatened(forwardField, key) && !isThreatened(forwardField, key)) {
                            // STEALTH_CHASE: an opponent stands on an unsafe field up to six
                            // fields ahead of the landing field, while none stands up to five
                            // fields behind it.
                            analysis.priority = MoveScore.Priority.STEALTH_CHASE;
                        } else if (canAdvance && forwardField.getKind().equals(Field.FieldKind.SAFE_ZONE)) {
                            // EARLY_STEALTH: the move lands on a safe zone and none of the earlier
                            // cases applied.
                            analysis.priority = MoveScore.Priority.EARLY_STEALTH;
                        } else if (canAdvance && isPathThreatened(forwardField, key) && isThreatened(forwardField, key)) {
                            // EXPENDABLE: opponents stand both ahead of and behind the landing
                            // field.
                            analysis.priority = MoveScore.Priority.EXPENDABLE;
                        } else if (canAdvance && isSafeZone(field) && isThreatened(forwardField, key)) {
                            // HIGH_RISK: the token leaves a safe zone for a field that an opponent
                            // can reach from behind.
                            analysis.priority = MoveScore.Priority.HIGH_RISK;
                        } else analysis.priority = MoveScore.Priority.NORMAL;
                    } else analysis.priority = MoveScore.Priority.UNMOVABLE;
                } else analysis.priority = MoveScore.Priority.UNMOVABLE;
            } else analysis.priority = MoveScore.Priority.UNMOVABLE;
        } else analysis.priority = MoveScore.Priority.UNMOVABLE;
        return analysis;
    }



    /**
     * True when a token that does not belong to the player named by token stands on field key.
     * Each case checks the twelve getters outside that player's four and skips null ones. An
     * unknown player key gives false.
     */
    private boolean hasTokenAt(int key, String token) {
        int i = 0;
        switch (token) {
            case "p1":
                if (getCurrentState().getI() != null && getCurrentState().getI() == key) i++;
                if (getCurrentState().getJ() != null && getCurrentState().getJ() == key) i++;
                if (getCurrentState().getK() != null && getCurrentState().getK() == key) i++;
                if (getCurrentState().getL() != null && getCurrentState().getL() == key) i++;
                if (getCurrentState().getN() != null && getCurrentState().getN() == key) i++;
                if (getCurrentState().getO() != null && getCurrentState().getO() == key) i++;
                if (getCurrentState().getP() != null && getCurrentState().getP() == key) i++;
                if (getCurrentState().getQ() != null && getCurrentState().getQ() == key) i++;
                if (getCurrentState().getR() != null && getCurrentState().getR() == key) i++;
                if (getCurrentState().getS() != null && getCurrentState().getS() == key) i++;
                if (getCurrentState().getV() != null && getCurrentState().getV() == key) i++;
                if (getCurrentState().getW() != null && getCurrentState().getW() == key) i++;
                break;
            case "p2":
                if (getCurrentState().getE() != null && getCurrentState().getE() == key) i++;
                if (getCurrentState().getF() != null && getCurrentState().getF() == key) i++;
                if (getCurrentState().getG() != null && getCurrentState().getG() == key) i++;
                if (getCurrentState().getH() != null && getCurrentState().getH() == key) i++;
                if (getCurrentState().getN() != null && getCurrentState().getN() == key) i++;
                if (getCurrentState().getO() != null && getCurrentState().getO() == key) i++;
                if (getCurrentState().getP() != null && getCurrentState().getP() == key) i++;
                if (getCurrentState().getQ() != null && getCurrentState().getQ() == key) i++;
                if (getCurrentState().getR() != null && getCurrentState().getR() == key) i++;
                if (getCurrentState().getS() != null && getCurrentState().getS() == key) i++;
                if (getCurrentState().getV() != null && getCurrentState().getV() == key) i++;
                if (getCurrentState().getW() != null && getCurrentState().getW() == key) i++;
                break;
            case "p3":
                if (getCurrentState().getE() != null && getCurrentState().getE() == key) i++;
                if (getCurrentState().getF() != null && getCurrentState().getF() == key) i++;
                if (getCurrentState().getG() != null && getCurrentState().getG() == key) i++;
                if (getCurrentState().getH() != null && getCurrentState().getH() == key) i++;
                if (getCurrentState().getI() != null && getCurrentState().getI() == key) i++;
                if (getCurrentState().getJ() != null && getCurrentState().getJ() == key) i++;
                if (getCurrentState().getK() != null && getCurrentState().getK() == key) i++;
                if (getCurrentState().getL() != null && getCurrentState().getL() == key) i++;
                if (getCurrentState().getR() != null && getCurrentState().getR() == key) i++;
                if (getCurrentState().getS() != null && getCurrentState().getS() == key) i++;
                if (getCurrentState().getV() != null && getCurrentState().getV() == key) i++;
                if (getCurrentState().getW() != null && getCurrentState().getW() == key) i++;
                break;
            case "p4":
                if (getCurrentState().getE() != null && getCurrentState().getE() == key) i++;
                if (getCurrentState().getF() != null && getCurrentState().getF() == key) i++;
                if (getCurrentState().getG() != null && getCurrentState().getG() == key) i++;
                if (getCurrentState().getH() != null && getCurrentState().getH() == key) i++;
                if (getCurrentState().getI() != null && getCurrentState().getI() == key) i++;
                if (getCurrentState().getJ() != null && getCurrentState().getJ() == key) i++;
                if (getCurrentState().getK() != null && getCurrentState().getK() == key) i++;
                if (getCurrentState().getL() != null && getCurrentState().getL() == key) i++;
                if (getCurrentState().getN() != null && getCurrentState().getN() == key) i++;
                if (getCurrentState().getO() != null && getCurrentState().getO() == key) i++;
                if (getCurrentState().getP() != null && getCurrentState().getP() == key) i++;
                if (getCurrentState().getQ() != null && getCurrentState().getQ() == key) i++;
                break;
        }
        return i > 0;
    }

    /**
     * Writes the chosen move into currentState and moveLog, at most once per getC() value.
     * Example: token 5 moving from field 30 to 34 without reaching home appends 5,30,34,1,0. On a
     * KILL, spawnToken then appends the captured token's return entry straight after it.
     */
    public void applyOutcome(MoveScore analysis) {
        if (getCurrentState() != null && getCurrentState().getC() != lastCounter) {
            lastCounter = getCurrentState().getC();
            if (moveLog != null && !moveLog.isEmpty()) {
                moveLog = moveLog + "###" + analysis.baseScore + "," + analysis.homeScore + "," + analysis.captureScore + "," + 1;
            } else moveLog = analysis.baseScore + "," + analysis.homeScore + "," + analysis.captureScore + "," + 1;
            if (analysis.priority.equals(MoveScore.Priority.HOME)) {
                moveLog = moveLog + "," + 1;
            } else moveLog = moveLog + "," + 0;
            setTokenField(getCurrentState(), analysis.baseScore, analysis.captureScore);
            // The victim is searched for on the landing field after the mover's field was updated;
            // spawnToken checks only other players' getters, so it never picks the mover.
            if (analysis.priority.equals(MoveScore.Priority.KILL)) {
                spawnToken(analysis.label, analysis.captureScore);
            } else if (analysis.priority.equals(MoveScore.Priority.HOME)) {
                setCanRollAgain(true);
            }
        }
    }

    /**
     * Maps token numbers 1 to 16 to the sixteen setters, in the same order that setupTokens reads
     * the getters; any other number changes nothing.
     */
    private void setTokenField(BoardRecord current, int token, int homeField) {
        switch (token) {
            case 1:
                current.setE(homeField);
                break;
            case 2:
                current.setF(homeField);
                break;
            case 3:
                current.setG(homeField);
                break;
            case 4:
                current.setH(homeField);
                break;
            case 5:
                current.setI(homeField);
                break;
            case 6:
                current.setJ(homeField);
                break;
            case 7:
                current.setK(homeField);
                break;
            case 8:
                current.setL(homeField);
                break;
            case 9:
                current.setN(homeField);
                break;
            case 10:
                current.setO(homeField);
                break;
            case 11:
                current.setP(homeField);
                break;
            case 12:
                current.setQ(homeField);
                break;
            case 13:
                current.setR(homeField);
                break;
            case 14:
                current.setS(homeField);
                break;
            case 15:
                current.setV(homeField);
                break;
            case 16:
                current.setW(homeField);
                break;
        }
    }

    //sends the token captured on the given field back to its base
    private void spawnToken(String key, int field) {
        // Finds the opponent token on field, picks a base square for it, appends
        // token,field,base,0,0 to moveLog, moves the token there and grants an extra turn. For p1
        // and p2 the first matching getter wins. For p3 and p4, a match among tokens 1 to 4 only
        // sets fallbackGroup, which is used when none of the later getters match. With no victim
        // or no free base square, nothing changes.
        List<Integer> siblingFields = new ArrayList<>();
        int group = -1;
        int token = -1;
        int fallbackGroup = -1;
        int playerIndex = -1;
        // Unknown keys leave playerIndex at -1, which reaches the default case and leaves group at
        // -1, so nothing is changed.
        switch (key) {
            case "p1":
                playerIndex = 0;
                break;
            case "p2":
                playerIndex = 1;
                break;
            case "p3":
                playerIndex = 2;
                break;
            case "p4":
                playerIndex = 3;
                break;
        }
        switch (playerIndex) {
            case 0:
                if (getCurrentState().getI() != null && getCurrentState().getI() == field) {
                    // group selects the victim's base squares; with two players, tokens 5 to 8 use
                    // group 2, matching setupTokens.
                    group = (playerCount == 2) ? 2 : 1;
                    token = 5;
                    break;
                }
                if (getCurrentState().getJ() != null && getCurrentState().getJ() == field) {
                    group = (playerCount == 2) ? 2 : 1;
                    token = 6;
                    break;
                }
                if (getCurrentState().getK() != null && getCurrentState().getK() == field) {
                    group = (playerCount == 2) ? 2 : 1;
                    token = 7;
                    break;
                }
                if (getCurrentState().getL() != null && getCurrentState().getL() == field) {
                    group = (playerCount == 2) ? 2 : 1;
                    token = 8;
                    break;
                }
                if (getCurrentState().getN() != null && getCurrentState().getN() == field) {
                    group = 2;
                    token = 9;
                    break;
                }
                if (getCurrentState().getO() != null && getCurrentState().getO() == field) {
                    group = 2;
                    token = 10;
                    break;
                }
                if (getCurrentState().getP() != null && getCurrentState().getP() == field) {
                    group = 2;
                    token = 11;
                    break;
                }
                if (getCurrentState().getQ() != null && getCurrentState().getQ() == field) {
                    group = 2;
                    token = 12;
                    break;
                }
                if (getCurrentState().getR() != null && getCurrentState().getR() == field) {
                    group = 3;
                    token = 13;
                    break;
                }
                if (getCurrentState().getS() != null && getCurrentState().getS() == field) {
                    group = 3;
                    token = 14;
                    break;
                }
                if (getCurrentState().getV() != null && getCurrentState().getV() == field) {
                    group = 3;
                    token = 15;
                    break;
                }
                if (getCurrentState().getW() != null && getCurrentState().getW() == field) {
                    group = 3;
                    token = 16;
                    break;
                }
                break;
            case 1:
                if (getCurrentState().getE() != null && getCurrentState().getE() == field) {
                    group = 0;
                    token = 1;
                    break;
                }
                else if (getCurrentState().getF() != null && getCurrentState().getF() == field) {
                    group = 0;
                    token = 2;
                    break;
                }
                else if (getCurrentState().getG() != null && getCurrentState().getG() == field) {
                    group = 0;
                    token = 3;
                    break;
                }
                else if (getCurrentState().getH() != null && getCurrentState().getH() == field) {
                    group = 0;
                    token = 4;
                    break;
                }
                if (getCurrentState().getN() != null && getCurrentState().getN() == field) {
                    group = 2;
                    token = 9;
                    break;
                }
                if (getCurrentState().getO() != null && getCurrentState().getO() == field) {
                    group = 2;
                    token = 10;
                    break;
                }
                if (getCurrentState().getP() != null && getCurrentState().getP() == field) {
                    group = 2;
                    token = 11;
                    break;
                }
                if (getCurrentState().getQ() != null && getCurrentState().getQ() == field) {
                    group = 2;
                    token = 12;
                    break;
                }
                if (getCurrentState().getR() != null && getCurrentState().getR() == field) {
                    group = 3;
                    token = 13;
                    break;
                }
                if (getCurrentState().getS() != null && getCurrentState().getS() == field) {
                    group = 3;
                    token = 14;
                    break;
                }
                if (getCurrentState().getV() != null && getCurrentState().getV() == field) {
                    group = 3;
                    token = 15;
                    break;
                }
                if (getCurrentState().getW() != null && getCurrentState().getW() == field) {
                    group = 3;
                    token = 16;
                    break;
                }
                break;
            case 2:
                if (getCurrentState().getE() != null && getCurrentState().getE() == field) {
                    // For p3, a match on tokens 1 to 4 is only tentative: the final else of the
                    // next chain falls back to group 0 when no other getter matches, and a later
                    // match replaces the token as well.
                    fallbackGroup = 0;
                    token = 1;
                }
                else if (getCurrentState().getF() != null && getCurrentState().getF() == field) {
                    fallbackGroup = 0;
                    token = 2;
                }
                else if (getCurrentState().getG() != null && getCurrentState().getG() == field) {
                    fallbackGroup = 0;
                    token = 3;
                }
                else if (getCurrentState().getH() != null && getCurrentState().getH() == field) {
                    fallbackGroup = 0;
                    token = 4;
                }
                if (getCurrentState().getI() != null && getCurrentState().getI() == field) {
                    group = 1;
                    token = 5;
                }
                else if (getCurrentState().getJ() != null && getCurrentState().getJ() == field) {
                    group = 1;
                    token = 6;
                }
                else if (getCurrentState().getK() != null && getCurrentState().getK() == field) {
                    group = 1;
                    token = 7;
                }
                else if (getCurrentState().getL() != null && getCurrentState().getL() == field) {
                    group = 1;
                    token = 8;
                }
                else if (getCurrentState().getR() != null && getCurrentState().getR() == field) {
                    group = 3;
                    token = 13;
                }
                else if (getCurrentState().getS() != null && getCurrentState().getS() == field) {
                    group = 3;
                    token = 14;
                }
                else if (getCurrentState().getV() != null && getCurrentState().getV() == field) {
                    group = 3;
                    token = 15;
                }
                else if (getCurrentState().getW() != null && getCurrentState().getW() == field) {
                    group = 3;
                    token = 16;
                }
                else group = fallbackGroup;
                break;
            case 3:
                if (getCurrentState().getE() != null && getCurrentState().getE() == field) {
                    fallbackGroup = 0;
                    token = 1;
                }
                else if (getCurrentState().getF() != null && getCurrentState().getF() == field) {
                    fallbackGroup = 0;
                    token = 2;
                }
                else if (getCurrentState().getG() != null && getCurrentState().getG() == field) {
                    fallbackGroup = 0;
                    token = 3;
                }
                else if (getCurrentState().getH() != null && getCurrentState().getH() == field) {
                    fallbackGroup = 0;
                    token = 4;
                }
                if (getCurrentState().getI() != null && getCurrentState().getI() == field) {
                    group = 1;
                    token = 5;
                }
                else if (getCurrentState().getJ() != null && getCurrentState().getJ() == field) {
                    group = 1;
                    token = 6;
                }
                else if (getCurrentState().getK() != null && getCurrentState().getK() == field) {
                    group = 1;
                    token = 7;
                }
                else if (getCurrentState().getL() != null && getCurrentState().getL() == field) {
                    group = 1;
                    token = 8;
                }
                else if (getCurrentState().getN() != null && getCurrentState().getN() == field) {
                    group = 2;
                    token = 9;
                }
                else if (getCurrentState().getO() != null && getCurrentState().getO() == field) {
                    group = 2;
                    token = 10;
                }
                else if (getCurrentState().getP() != null && getCurrentState().getP() == field) {
                    group = 2;
                    token = 11;
                }
                else if (getCurrentState().getQ() != null && getCurrentState().getQ() == field) {
                    group = 2;
                    token = 12;
                }
                else group = fallbackGroup;
                break;
            default:
                group = -1;
                break;
        }
        // When gameType is 0, the victim goes to the first base square of its group that no token
        // of that group occupies; other game types use the fixed field from getBaseFieldFor.
        if (group > -1) {
            int homeSquare;
            if (gameType == 0) {
                switch (group) {
                    case 0:
                        siblingFields.add(getCurrentState().getE());
                        siblingFields.add(getCurrentState().getF());
                        siblingFields.add(getCurrentState().getG());
                        siblingFields.add(getCurrentState().getH());
                        break;
                    case 1:
                        siblingFields.add(getCurrentState().getI());
                        siblingFields.add(getCurrentState().getJ());
                        siblingFields.add(getCurrentState().getK());
                        siblingFields.add(getCurrentState().getL());
                        break;
                    // With two players, group 2 holds tokens 5 to 8, so their fields are the ones
                    // checked for occupancy.
                    case 2:
                        if (playerCount == 2) {
                            siblingFields.add(getCurrentState().getI());
                            siblingFields.add(getCurrentState().getJ());
                            siblingFields.add(getCurrentState().getK());
                            siblingFields.add(getCurrentState().getL());
                        } else {
                            siblingFields.add(getCurrentState().getN());
                            siblingFields.add(getCurrentState().getO());
                            siblingFields.add(getCurrentState().getP());
                            siblingFields.add(getCurrentState().getQ());
                        }
                        break;
                    case 3:
                        siblingFields.add(getCurrentState().getR());
                        siblingFields.add(getCurrentState().getS());
                        siblingFields.add(getCurrentState().getV());
                        siblingFields.add(getCurrentState().getW());
                        break;
                }
                //first free field of the base
                Integer[] home = fieldMap.getBaseSquares(group);
                homeSquare = -1;
                // Example: if getBaseSquares returns A, B, C, D and a token of the group already
                // stands on A, the victim goes to B. If all four squares are taken, homeSquare
                // stays -1, the victim stays put and no entry is added.
                for (Integer entry : home) {
                    if (!siblingFields.contains(entry)) {
                        homeSquare = entry;
                        break;
                    }
                }
            } else homeSquare = getBaseFieldFor(playerCount, token);
            if (homeSquare > -1) {
                if (moveLog != null && !moveLog.isEmpty()) {
                    moveLog = moveLog  + "###" + token + "," + field + "," + homeSquare + "," + 0 + "," + 0;
                } else moveLog = token + "," + field + "," + homeSquare + "," + 0 + "," + 0;
                setTokenField(getCurrentState(), token, homeSquare);
                // The capture lets applyExtraTurn grant a further roll.
                setExtraTurn(true);
            }
        }
    }

    /**
     * Counts this player's tokens whose square is a BASE field, and returns 0 while there is no
     * state. Any exception, such as a null getter or a field missing from fieldMap, is caught and
     * the count so far is returned, so a failure after two matches returns 2.
     */
    public int countTokensAtBase() {
        int i = 0;
        try {
            if (getCurrentState() != null) {
                switch (playerKey) {
                    case "p1":
                        if (fieldMap.getSquare(getCurrentState().getE()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        if (fieldMap.getSquare(getCurrentState().getF()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        if (fieldMap.getSquare(getCurrentState().getG()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        if (fieldMap.getSquare(getCurrentState().getH()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        break;
                    case "p2":
                        if (fieldMap.getSquare(getCurrentState().getI()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        if (fieldMap.getSquare(getCurrentState().getJ()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        if (fieldMap.getSquare(getCurrentState().getK()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        if (fieldMap.getSquare(getCurrentState().getL()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        break;
                    case "p3":
                        if (fieldMap.getSquare(getCurrentState().getN()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        if (fieldMap.getSquare(getCurrentState().getO()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        if (fieldMap.getSquare(getCurrentState().getP()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        if (fieldMap.getSquare(getCurrentState().getQ()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        break;
                    case "p4":
                        if (fieldMap.getSquare(getCurrentState().getR()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        if (fieldMap.getSquare(getCurrentState().getS()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        if (fieldMap.getSquare(getCurrentState().getV()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        if (fieldMap.getSquare(getCurrentState().getW()).getKind().equals(Field.FieldKind.BASE))
                            i++;
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return i;
    }

    /**
     * When gameType is 0, the roll is chosen in this order of precedence: kick start, then forced,
     * then plain; the first two also send a report. Other game types adopt rollCode as given. In
     * every case, rollCount and moveCount go up by one and the value read back from the stored
     * code is added to rollHistory.
     */
    public void rollDice(Activity context) {
        if (gameType == 0) {
            if (isKickstartRoll()) {
                reportTurnEvent(context);
                rollKickstart();
                // In debug mode, a toast names the kind of roll, and the message lists rollCount,
                // a kind number (1 for kick start, 2 for forced, 0 for normal) and the stored
                // code.
                if (AppPreferences.getInstance().isDebugMode()) {
                    ToastManager.getInstance().showToast("now Doing Kick starter DICE roll");
                    Helper.showMessage(context, rollCount + "," + 1 + "," + currentCode + "\n", true);
                }
            } else if (isForcedRoll()) {
                reportTurnEvent(context);
                rollForced();
                if (AppPreferences.getInstance().isDebugMode()) {
                    ToastManager.getInstance().showToast("now Doing forced DICE roll");
                    Helper.showMessage(context, rollCount + "," + 2 + "," + currentCode + "\n", true);
                }
            } else {
                rollNormal();
                if (AppPreferences.getInstance().isDebugMode()) {
                    ToastManager.getInstance().showToast("now Doing normal DICE roll");
                    Helper.showMessage(context, rollCount + "," + 0 + "," + currentCode + "\n", true);
                }
            }
        } else setCurrentCode(codeToRollValue(rollCode));
        // getCurrentRoll reads the code that was just stored, so rollHistory holds values from 1
        // to 6 even for unknown codes, which read as 1.
        setRollCount(getRollCount() + 1);
        moveCount++;
        rollHistory.add(getCurrentRoll());
    }

    /**
     * Builds a JSON event from header, user and data objects and hands its text to
     * LudoUtils.sendLogToServer; property1 carries this player's four token fields joined by
     * commas. The activity must be a MainActivity, otherwise the cast throws ClassCastException.
     */
    private void reportTurnEvent(Activity activity) {
        JsonObject header = new JsonObject();
        header.addProperty("versionName", "9.20");

        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", 1);
        String token = ((MainActivity) activity).getUserType();
        user.addProperty("type", (token != null) ? token : "");

        header.addProperty("callType", 0);
        header.addProperty("callName", "event");

        JsonObject payload = new JsonObject();
        payload.addProperty("eId", "P6 changed");
        payload.addProperty("appNm", "ludo");
        payload.addProperty("property1", getTokenIdsString());

        JsonObject result = new JsonObject();
        result.add("header", header);
        result.add("user", user);
        result.add("data", payload);
        String msg = result.toString();
        LudoUtils.sendLogToServer(msg);
    }

    /**
     * Null getters print as null, and an unknown key gives an empty string.
     */
    private String getTokenIdsString() {
        String val = "";
        switch (playerKey) {
            case "p1":
                val = (getCurrentState().getE() + "," + getCurrentState().getF() + "," + getCurrentState().getG() + "," + getCurrentState().getH());
                break;
            case "p2":
                val = (getCurrentState().getI() + "," + getCurrentState().getJ() + "," + getCurrentState().getK() + "," + getCurrentState().getL());
                break;
            case "p3":
                val = (getCurrentState().getN() + "," + getCurrentState().getO() + "," + getCurrentState().getP() + "," + getCurrentState().getQ());
                break;
            case "p4":
                val = (getCurrentState().getR() + "," + getCurrentState().getS() + "," + getCurrentState().getV() + "," + getCurrentState().getW());
                break;
        }
        return val;
    }

    /**
     * True when rollCount is below the initial kick start count, or when all four tokens are home
     * or at base and diceValue lies in [turnsToStuck, turnsToStuck + duration). Example:
     * turnsToStuck 3 with duration 2 gives a window of diceValue 3 and 4; from 5 on, isForcedRoll
     * applies instead.
     */
    private boolean isKickstartRoll() {
        int rollsAllowed = AppPreferences.getInstance().getInitialKickStartTurnCount();
        int resetTurn = AppPreferences.getInstance().getTurnsToStuckPlayerKickStarter();
        int maxTurn = AppPreferences.getInstance().getStuckPlayerKickStarterDuration() + resetTurn;
        return ((countHomeTokens() + countTokensAtBase()) == 4 && getDiceValue() > resetTurn - 1 && getDiceValue() < maxTurn) || getRollCount() < rollsAllowed;
    }

    /**
     * With the same 3 and 2, maxTurn is 5, so any diceValue of 5 or more forces the roll whatever
     * the token positions, unless isKickstartRoll matched first.
     */
    private boolean isForcedRoll() {
        int maxTurn = AppPreferences.getInstance().getTurnsToStuckPlayerKickStarter() + AppPreferences.getInstance().getStuckPlayerKickStarterDuration();
        return getDiceValue() > maxTurn - 1;
    }

    private void rollNormal() {
        setCurrentCode(randomRoll(false));
    }

    private void rollKickstart() {
        setCurrentCode(randomRoll(true));
    }

    /**
     * Half the time the roll is a straight 6. Otherwise it is 6 once diceValue reaches maxTurn + 2
     * (7 in the example) and a kick-start weighted roll before that. The straight 6 does not go
     * through randomRoll, so this path does not reset diceValue.
     */
    private void rollForced() {
        int maxTurn = AppPreferences.getInstance().getTurnsToStuckPlayerKickStarter() + AppPreferences.getInstance().getStuckPlayerKickStarterDuration();
        if (!new Random().nextBoolean()) {
            setCurrentCode((getDiceValue() >= maxTurn + 2) ? 6 : randomRoll(true));
        } else setCurrentCode(6);
    }

    /**
     * Plain mode draws 0 to 599, with 100 values per face, so each face has a 1 in 6 chance. Kick
     * start mode discards that draw and uses 0 to 699, where 500 to 699 give 6: a 2 in 7 chance
     * for six and 1 in 7 for each other face. Every six, including the test-dice six, sets
     * diceValue to 0.
     */
    private int randomRoll(boolean kickstartMode) {
        if (AppPreferences.getInstance().isTestDice()) {
            setDiceValue(0);
            return 6;
        }
        Random random = new Random(System.currentTimeMillis());
        int tempVal = random.nextInt(600);
        if (kickstartMode) tempVal = random.nextInt(700);
        if (tempVal < 100) {
            return 1;
        } else if (tempVal >= 100 && tempVal < 200) {
            return 2;
        } else if (tempVal >= 200 && tempVal < 300) {
            return 3;
        } else if (tempVal >= 300 && tempVal < 400) {
            return 4;
        } else if (tempVal >= 400 && tempVal < 500) {
            return 5;
        } else {
            setDiceValue(0);
            return 6;
        }
    }

    /**
     * Adds up all the weights, for example 500 for weightsExcluding and 700 for createDiceWeights;
     * the total is the exclusive bound of the random draw in pickWeightedRoll and pickFromSet.
     */
    private int sumWeights(HashMap<Integer, Integer> weights) {
        int sum = 0;
        for (Integer key: weights.keySet()) {
            sum += weights.get(key);
        }
        return sum;
    }

    public void setBusy(boolean value) {
        this.busy = value;
    }

    public boolean isBusy() {
        return busy;
    }



    /**
     * Always four entries for p1 to p4, with no entries for other keys, and tokens at base or home
     * are included.
     */
    public TokenPosition[] getTokenPositions() {
        List<TokenPosition> tokens = getTokenPositionsList(playerKey);
        return tokens.toArray(new TokenPosition[tokens.size()]);
    }



    /**
     * && binds before ||, so a six counts only while moveCount is below 3, whereas a capture or a
     * home landing grants a roll regardless. There is no roll once all four tokens are home or
     * while skipTurn is set, and a grant consumes both flags. Example: the third six of a turn,
     * with moveCount at 3 and no flags set, returns false.
     */
    public boolean applyExtraTurn() {
        boolean retVal = false;
        if (!getSkipTurn()) {
            if (countHomeTokens() < 4) {
                if (getCurrentRoll() == 6 && getMoveCount() < 3 || getExtraTurn() || getCanRollAgain()) {
                    setExtraTurn(false);
                    setCanRollAgain(false);
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * Ends the per-turn state; rollCount, diceValue and currentCode survive so the dice rules can
     * look across turns. For non-zero gameType the animation queue is kept.
     */
    public void reset() {
        setExtraTurn(false);
        setCanRollAgain(false);
        setSkipTurn(false);
        if (gameType == 0) {
            clearAnimations();
        }
        setMoveCount(0);
        rollHistory.clear();
        undone = false;
    }

    private boolean getSkipTurn() {
        return skipTurn;
    }

    private boolean getExtraTurn() {
        return extraTurn;
    }

    private boolean getCanRollAgain() {
        return canRollAgain;
    }

    public int getMoveCount() {
        return moveCount;
    }

    private void setMoveCount(int moves) {
        this.moveCount = moves;
    }

    private void setCanRollAgain(boolean roll) {
        this.canRollAgain = roll;
    }

    private void setExtraTurn(boolean value) {
        this.extraTurn = value;
    }

    public void setSkipTurn(boolean skip) {
        this.skipTurn = skip;
    }

    /**
     * Counts sixes from the start of this turn's history and stops at the first other value:
     * [6,6,6] gives true, while [6,5,6,6] counts 1 and gives false.
     */
    public boolean hasThreeSixes() {
        int i = 0;
        for (int val : rollHistory) {
            if (val == 6) i++;
            else break;
        }
        return i > 2;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Takes a 1-based position: 0 or less throws IndexOutOfBoundsException, and a position past
     * the end returns -1.
     */
    public int getTokenIdAt(int position) {
        if (position <= tokenIds.size()) {
            return tokenIds.get(position - 1);
        } else return -1;
    }

    /**
     * Meant to follow applyOutcome; with no move built it stores an empty string, which
     * startMoveAnimations and isTokenAnimating treat as no move.
     */
    public void saveMoveLog() {
        if (getCurrentState() != null) getCurrentState().setM((moveLog != null) ? moveLog : "");
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public long getDeadline() {
        return deadline;
    }

    /**
     * Counts players whose getS() is 1 or 2 on the stored board; null players and any other value
     * are skipped.
     */
    public int countActivePlayers() {
        int count = 0;
        if (board != null) {
            if (board.getP1() != null) {
                if (board.getP1().getS() == 1 || board.getP1().getS() == 2) {
                    count++;
                }
            }
            if (board.getP2() != null) {
                if (board.getP2().getS() == 1 || board.getP2().getS() == 2) {
                    count++;
                }
            }
            if (board.getP3() != null) {
                if (board.getP3().getS() == 1 || board.getP3().getS() == 2) {
                    count++;
                }
            }
            if (board.getP4() != null) {
                if (board.getP4().getS() == 1 || board.getP4().getS() == 2) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Unlike countTokensAtBase, nothing is caught here: a null getter or a field missing from
     * fieldMap throws. Unknown keys return 0.
     */
    public int countHomeTokens() {
        int tokens = 0;
        switch (playerKey) {
            case "p1":
                if (fieldMap.getSquare(getCurrentState().getE()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getF()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getG()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getH()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                break;
            case "p2":
                if (fieldMap.getSquare(getCurrentState().getI()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getJ()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getK()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getL()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                break;
            case "p3":
                if (fieldMap.getSquare(getCurrentState().getN()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getO()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getP()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getQ()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                break;
            case "p4":
                if (fieldMap.getSquare(getCurrentState().getR()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getS()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getV()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getW()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                break;
        }
        return tokens;
    }

    public void setDiceValue(int value) {
        diceValue = value;
    }

    public int getDiceValue() {
        return diceValue;
    }

    private int getRollCount() {
        return rollCount;
    }

    private void setRollCount(int count) {
        this.rollCount = count;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    /**
     * hasStatusChanged compares its argument with the board stored here, so calling it before
     * setBoard compares the new board against the previous one.
     */
    public void setBoard(PlayerSet board) {
        this.board = board;
    }

    public void setSelectedToken(int selectedToken) {
        this.selectedToken = selectedToken;
    }

    public int getSelectedToken() {
        return selectedToken;
    }

    /**
     * Values outside 2 to 6 are stored with the code for 1.
     */
    public void setCurrentCode(int dice) {
        currentCode = rollToCode(dice);
    }

    /**
     * Before any roll the code is null and reads as 1.
     */
    public int getCurrentRoll() {
        return codeToRollValue(currentCode);
    }

    public void setSavedValues(int first, int second, int third) {
        savedFirst = first;
        savedSecond = second;
        savedThird = third;
    }

    /**
     * Rolls back the counters and the last history entry, then sets a new roll and counts it
     * again. When both counters were above zero, rollCount, moveCount and the history size end
     * where they began and only the value changes. For gameType 0 the new value is drawn from the
     * faces other than the current one; other types take the alternative code. Example: undoing a
     * 3 draws from 1, 2, 4, 5 and 6 at 100 each.
     */
    public void undoMove() {
        //decrement the roll count
        rollCount--;
        if (rollCount < 0) rollCount = 0;
        //decrement move count
        moveCount--;
        if (moveCount < 0) moveCount = 0;
        //remove the last roll
        if (rollHistory.size() > 0) rollHistory.remove(rollHistory.size() - 1);

        int current;
        //re-roll or resend the right roll value after the undo operation
        if (gameType == 0) {
            current = getCurrentRoll();
            int roll = rerollDice(weightsExcluding(current), current);
            setCurrentCode(roll);
        } else {
            setCurrentCode(getAltRollValue());
        }
        //increment the roll count
        rollCount++;
        moveCount++;
        rollHistory.add(getCurrentRoll());
        undone = true;
    }

    //either steers the roll towards a useful value or rolls by weight
    private int rerollDice(HashMap<Integer, Integer> weights, int lastRoll) {
        // assistChance is per thousand: a preference of 30 gives 300, and a draw from 1 to 1000 at
        // or below 300 takes the assisted path, about 30 percent of the time. A preference of 0
        // always uses the weighted roll.
        int assistChance = AppPreferences.getInstance().getAssistedRollPercent() * 10;
        int randomVal = new Random().nextInt(1000) + 1;
        if (assistChance > 0 && randomVal <= assistChance) {
            return pickAssistedRoll(lastRoll, weights);
        }
        return pickWeightedRoll(weights);
    }

    /**
     * Walks the keys in the map's iteration order, adding weights until the running total passes
     * the draw, and returns the last key added. Example: faces 1, 2, 4, 5 and 6 at 100 each (total
     * 500) with a draw of 250 give totals of 100, 200 and 300, so the result is 4 when the keys
     * iterate in ascending order.
     */
    private int pickWeightedRoll(HashMap<Integer, Integer> weights) {
        int total = sumWeights(weights);
        int randomVal = new Random(System.currentTimeMillis()).nextInt(total);
        int rollValue = 0;
        int val = 0;
        for (Integer key : weights.keySet()) {
            if (rollValue > randomVal) break;
            rollValue += weights.get(key);
            val = key;
        }
        if (val <= 0) {
            val = getCurrentRoll() + 1;
            if (val > 6) {
                val = 1;
            }
        }
        return val;
    }

    //collects the rolls that bring a token home or onto an opponent
    private int pickAssistedRoll(int lastRoll, HashMap<Integer, Integer> weights) {
        // Collects every roll value other than lastRoll that would land a token on a HOME field or
        // on a field held by another player, plus 6 for a token at base, and then picks one of
        // them with equal chance. field advances one square per value of i, so at step i it is i
        // fields ahead. If the choice is a six that would make the third leading six in
        // rollHistory, or if nothing was collected, pickWeightedRoll decides instead.
        TokenPosition[] positions = getTokenPositions();
        Set<Integer> threatLevels = new HashSet<>();
        for (TokenPosition position : positions) {
            Field field = fieldMap.getSquare(position.fieldId);
            for (int i = 1; i <= 6; i++) {
                if (field != null) {
                    if (field.getKind() == Field.FieldKind.BASE) {
                        if (i == 6 && i != lastRoll) {
                            threatLevels.add(i);
                        }
                    } else {
                        int val = field.getNextField(getTokenById(position.tokenNumber).getHeight());
                        if (val > -1) {
                            field = fieldMap.getSquare(val);
                            threatLevels.addAll(collectGoodRoll(field, i, lastRoll, threatLevels));
                        } else field = null;
                    }
                }
            }
        }
        if (threatLevels.size() > 0) {
            int currentRoll = pickFromSet(threatLevels, lastRoll);
            int recentRolls = countLeadingSixes();
            if (currentRoll == 6 && recentRolls + 1 > 2) {
                return pickWeightedRoll(weights);
            }
            return currentRoll;
        }
        return pickWeightedRoll(weights);
    }

    /**
     * Gives the same count as hasThreeSixes, returned as a number.
     */
    private int countLeadingSixes() {
        int i = 0;
        for (int val : rollHistory) {
            if (val == 6) i++;
            else break;
        }
        return i;
    }

    /**
     * Every value weighs 100, so each is equally likely: with {2, 6} the total is 200, draws 0 to
     * 99 give the first key iterated and 100 to 199 the second. The caller passes a non-empty set,
     * since nextInt(0) would throw.
     */
    private int pickFromSet(Set<Integer> list, int lastRoll) {
        HashMap<Integer, Integer> weights = toWeightMap(list);
        int total = sumWeights(weights);
        Random random = new Random(System.currentTimeMillis());
        int randomVal = random.nextInt(total);
        int rollValue = 0;
        int val = 0;
        for (Integer key : weights.keySet()) {
            if (rollValue > randomVal) break;
            rollValue += weights.get(key);
            val = key;
        }
        int nextRoll = lastRoll + 1;
        return val > 0 ? val : (nextRoll <= 6) ? nextRoll : 1;
    }

    private HashMap<Integer, Integer> toWeightMap(Set<Integer> list) {
        HashMap<Integer, Integer> weights = new HashMap<>();
        for (int val : list) {
            weights.put(val, 100);
        }
        return weights;
    }

    /**
     * Adds roll to the set passed in and returns that same set; a roll equal to lastRoll is never
     * added.
     */
    private Set<Integer> collectGoodRoll(Field field, int roll, int lastRoll, Set<Integer> rolls) {
        if (field != null && roll != lastRoll) {
            if (field.getKind() == Field.FieldKind.HOME) {
                rolls.add(roll);
            } else if (hasTokenAt(field.getId(), playerKey)) {
                rolls.add(roll);
            }
        }
        return rolls;
    }

    /**
     * Five faces at 100 each; an argument outside 1 to 6 keeps all six faces.
     */
    private HashMap<Integer, Integer> weightsExcluding(int roll) {
        HashMap<Integer, Integer> weights = new HashMap<>();
        for (int i = 1; i <= 6; i++) {
            if (i != roll) {
                weights.put(i, 100);
            }
        }
        return weights;
    }

    public void setLastDice(int value) { this.lastDice = value; }

    public int getLastDice() { return lastDice; }

    public int getLastCounter() { return lastCounter; }



    /**
     * Like evaluateTokenMoves, but with an explicit roll, and sorted by sortByOutcome so the move
     * with the lowest priority ordinal comes first.
     */
    public List<MoveScore> evaluateTokenMovesSorted(TokenPosition[] tokens, String key, String id, String code, int otherType, boolean intruder, int lastRoll, String token) {
        List<MoveScore> analysis = new ArrayList<>();
        for (TokenPosition entry : tokens) {
            MoveScore move = evaluateMove(entry.getTokenNumber(), entry.getFieldId(), lastRoll, key, id, code, otherType, intruder, token);
            analysis.add(move);
        }
        return sortByOutcome(analysis);
    }



    /**
     * Repeats applyOutcome on the TurnState's record: it builds the token,from,to,mode,home entry,
     * moves the token, and on a KILL appends buildKillCode's ### entry for the victim; a HOME
     * landing sets reachedHome. There is no counter check, so every call applies the move. The
     * TurnState must already hold a record through setState.
     */
    public TurnState applyMoveToState(TurnState state, String key, MoveScore move) {
        //save the current move progress to the state
        String curMove = move.baseScore + "," + move.homeScore + "," + move.captureScore + "," + 1;
        if (move.priority.equals(MoveScore.Priority.HOME)) {
            curMove = curMove + "," + 1;
        } else curMove = curMove + "," + 0;
        //move the current token
        setTokenField(state.getState(), move.baseScore, move.captureScore);
        if (move.priority.equals(MoveScore.Priority.KILL)) {
            curMove = curMove + buildKillCode(key, move.captureScore, state.getState(), state);
        } else if (move.priority.equals(MoveScore.Priority.HOME)) {
            state.setReachedHome(true);
        }
        state.setMoveCode(curMove);
        return state;
    }

    /**
     * Builds a new BoardRecord with every listed field set from source, so moving tokens on the
     * copy leaves source's token fields unchanged; applyMoveToState can then try a move on the
     * copy.
     */
    public BoardRecord copyState(BoardRecord source) {
        BoardRecord copy = new BoardRecord();
        copy.setM(source.getM());
        copy.setU(source.getU());
        copy.setC(source.getC());
        copy.setT(source.getT());
        copy.setSk(source.getSk());
        copy.setD(source.getD());
        copy.setE(source.getE());
        copy.setF(source.getF());
        copy.setG(source.getG());
        copy.setH(source.getH());
        copy.setI(source.getI());
        copy.setJ(source.getJ());
        copy.setK(source.getK());
        copy.setL(source.getL());
        copy.setN(source.getN());
        copy.setO(source.getO());
        copy.setP(source.getP());
        copy.setQ(source.getQ());
        copy.setR(source.getR());
        copy.setS(source.getS());
        copy.setV(source.getV());
        copy.setW(source.getW());
        return copy;
    }

    /**
     * Uses the same victim and base-square search as spawnToken, applied to the passed state
     * instead of currentState. It returns the entry with a leading ### so it can be appended to
     * the mover's entry, or an empty string when no victim or free base square is found. A found
     * victim sets killedAnother on turnState.
     */
    private String buildKillCode(String key, int field, BoardRecord state, TurnState turnState) {
        String moveCode = "";
        List<Integer> siblingFields = new ArrayList<>();
        int group = -1;
        int token = -1;
        int fallbackGroup = -1;
        int playerIndex = -1;
        switch (key) {
            case "p1":
                playerIndex = 0;
                break;
            case "p2":
                playerIndex = 1;
                break;
            case "p3":
                playerIndex = 2;
                break;
            case "p4":
                playerIndex = 3;
                break;
        }

        switch (playerIndex) {
            case 0:
                if (state.getI() != null && state.getI() == field) {
                    group = (playerCount == 2) ? 2 : 1;
                    token = 5;
                    break;
                }
                if (state.getJ() != null && state.getJ() == field) {
                    group = (playerCount == 2) ? 2 : 1;
                    token = 6;
                    break;
                }
                if (state.getK() != null && state.getK() == field) {
                    group = (playerCount == 2) ? 2 : 1;
                    token = 7;
                    break;
                }
                if (state.getL() != null && state.getL() == field) {
                    group = (playerCount == 2) ? 2 : 1;
                    token = 8;
                    break;
                }
                if (state.getN() != null && state.getN() == field) {
                    group = 2;
                    token = 9;
                    break;
                }
                if (state.getO() != null && state.getO() == field) {
                    group = 2;
                    token = 10;
                    break;
                }
                if (state.getP() != null && state.getP() == field) {
                    group = 2;
                    token = 11;
                    break;
                }
                if (state.getQ() != null && state.getQ() == field) {
                    group = 2;
                    token = 12;
                    break;
                }
                if (state.getR() != null && state.getR() == field) {
                    group = 3;
                    token = 13;
                    break;
                }
                if (state.getS() != null && state.getS() == field) {
                    group = 3;
                    token = 14;
                    break;
                }
                if (state.getV() != null && state.getV() == field) {
                    group = 3;
                    token = 15;
                    break;
                }
                if (state.getW() != null && state.getW() == field) {
                    group = 3;
                    token = 16;
                    break;
                }
                break;
            case 1:
                if (state.getE() != null && state.getE() == field) {
                    group = 0;
                    token = 1;
                    break;
                }
                else if (state.getF() != null && state.getF() == field) {
                    group = 0;
                    token = 2;
                    break;
                }
                else if (state.getG() != null && state.getG() == field) {
                    group = 0;
                    token = 3;
                    break;
                }
                else if (state.getH() != null && state.getH() == field) {
                    group = 0;
                    token = 4;
                    break;
                }
                if (state.getN() != null && state.getN() == field) {
                    group = 2;
                    token = 9;
                    break;
                }
                if (state.getO() != null && state.getO() == field) {
                    group = 2;
                    token = 10;
                    break;
                }
                if (state.getP() != null && state.getP() == field) {
                    group = 2;
                    token = 11;
                    break;
                }
                if (state.getQ() != null && state.getQ() == field) {
                    group = 2;
                    token = 12;
                    break;
                }
                if (state.getR() != null && state.getR() == field) {
                    group = 3;
                    token = 13;
                    break;
                }
                if (state.getS() != null && state.getS() == field) {
                    group = 3;
                    token = 14;
                    break;
                }
                if (state.getV() != null && state.getV() == field) {
                    group = 3;
                    token = 15;
                    break;
                }
                if (state.getW() != null && state.getW() == field) {
                    group = 3;
                    token = 16;
                    break;
                }
                break;
            case 2:
                if (state.getE() != null && state.getE() == field) {
                    fallbackGroup = 0;
                    token = 1;
                }
                else if (state.getF() != null && state.getF() == field) {
                    fallbackGroup = 0;
                    token = 2;
                }
                else if (state.getG() != null && state.getG() == field) {
                    fallbackGroup = 0;
                    token = 3;
                }
                else if (state.getH() != null && state.getH() == field) {
                    fallbackGroup = 0;
                    token = 4;
                }
                if (state.getI() != null && state.getI() == field) {
                    group = 1;
                    token = 5;
                }
                else if (state.getJ() != null && state.getJ() == field) {
                    group = 1;
                    token = 6;
                }
                else if (state.getK() != null && state.getK() == field) {
                    group = 1;
                    token = 7;
                }
                else if (state.getL() != null && state.getL() == field) {
                    group = 1;
                    token = 8;
                }
                else if (state.getR() != null && state.getR() == field) {
                    group = 3;
                    token = 13;
                }
                else if (state.getS() != null && state.getS() == field) {
                    group = 3;
                    token = 14;
                }
                else if (state.getV() != null && state.getV() == field) {
                    group = 3;
                    token = 15;
                }
                else if (state.getW() != null && state.getW() == field) {
                    group = 3;
                    token = 16;
                }
                else group = fallbackGroup;
                break;
            case 3:
                if (state.getE() != null && state.getE() == field) {
                    fallbackGroup = 0;
                    token = 1;
                }
                else if (state.getF() != null && state.getF() == field) {
                    fallbackGroup = 0;
                    token = 2;
                }
                else if (state.getG() != null && state.getG() == field) {
                    fallbackGroup = 0;
                    token = 3;
                }
                else if (state.getH() != null && state.getH() == field) {
                    fallbackGroup = 0;
                    token = 4;
                }
                if (state.getI() != null && state.getI() == field) {
                    group = 1;
                    token = 5;
                }
                else if (state.getJ() != null && state.getJ() == field) {
                    group = 1;
                    token = 6;
                }
                else if (state.getK() != null && state.getK() == field) {
                    group = 1;
                    token = 7;
                }
                else if (state.getL() != null && state.getL() == field) {
                    group = 1;
                    token = 8;
                }
                else if (state.getN() != null && state.getN() == field) {
                    group = 2;
                    token = 9;
                }
                else if (state.getO() != null && state.getO() == field) {
                    group = 2;
                    token = 10;
                }
                else if (state.getP() != null && state.getP() == field) {
                    group = 2;
                    token = 11;
                }
                else if (state.getQ() != null && state.getQ() == field) {
                    group = 2;
                    token = 12;
                }
                else group = fallbackGroup;
                break;
        }

        if (group > -1) {
            int homeSquare;
            if (gameType == 0) {
                switch (group) {
                    case 0:
                        siblingFields.add(state.getE());
                        siblingFields.add(state.getF());
                        siblingFields.add(state.getG());
                        siblingFields.add(state.getH());
                        break;
                    case 1:
                        siblingFields.add(state.getI());
                        siblingFields.add(state.getJ());
                        siblingFields.add(state.getK());
                        siblingFields.add(state.getL());
                        break;
                    case 2:
                        if (playerCount == 2) {
                            siblingFields.add(state.getI());
                            siblingFields.add(state.getJ());
                            siblingFields.add(state.getK());
                            siblingFields.add(state.getL());
                        } else {
                            siblingFields.add(state.getN());
                            siblingFields.add(state.getO());
                            siblingFields.add(state.getP());
                            siblingFields.add(state.getQ());
                        }
                        break;
                    case 3:
                        siblingFields.add(state.getR());
                        siblingFields.add(state.getS());
                        siblingFields.add(state.getV());
                        siblingFields.add(state.getW());
                        break;
                }
                Integer[] homeFields = fieldMap.getBaseSquares(group);
                homeSquare = -1;
                for (Integer value : homeFields) {
                    if (!siblingFields.contains(value)) {
                        homeSquare = value;
                        break;
                    }
                }
            } else {
                homeSquare = getBaseFieldFor(playerCount, token);
            }

            if (homeSquare > -1) {
                moveCode = "###" + token + "," + field + "," + homeSquare + "," + 0 + "," + 0;
                setTokenField(state, token, homeSquare);
                turnState.setKilledAnother(true);
            }
        }
        return moveCode;
    }

    /**
     * Orders zones by the progress their field reports for the given width, highest first; equal
     * progress keeps the input order, since Collections.sort is stable.
     */
    public void sortByThreat(List<BoardZone> entries, final float viewWidth) {
        Collections.sort(entries, new Comparator<BoardZone>() {
            @Override
            public int compare(BoardZone t1, BoardZone t2) {
                return compareByProgress(t1, t2);
            }

            public int compareByProgress(BoardZone pair1, BoardZone pair2) {
                if (fieldMap.getSquare(pair1.getZoneId()).getProgress((int) viewWidth) >
                        fieldMap.getSquare(pair2.getZoneId()).getProgress((int) viewWidth)) {
                    return -1;
                } else if (fieldMap.getSquare(pair1.getZoneId()).getProgress((int) viewWidth) <
                        fieldMap.getSquare(pair2.getZoneId()).getProgress((int) viewWidth)) return 1;
                else return 0;
            }
        });
    }

    /**
     * Groups tokens by field: one BoardZone per distinct field id, holding the BoardState of each
     * token standing there, in tokenIds order. The occupied flag marks an entry as already listed,
     * so this relies on a new BoardZone starting unoccupied.
     */
    public List<BoardZone> getTokenEntries() {
        List<BoardZone> entries = new ArrayList<>();
        if (tokenIds != null) {
            for (int i = 0; i < tokenIds.size(); i++) {
                int token = tokenIds.get(i);
                BoardZone entry = findOrCreate(entries, token);
                entry.addCell(getTokenById(i + 1));
                if (!entry.isOccupied()) {
                    entry.setOccupied(true);
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /**
     * Pairs p1 with p3 and p2 with p4, and any other key gives null; checkExtraTurnPartner then
     * switches on that null and throws, so this player's key must be one of p1 to p4.
     */
    public String getPartnerKey() {
        String playerKey = null;
        switch (this.playerKey) {
            case "p1":
                playerKey = "p3";
                break;
            case "p2":
                playerKey = "p4";
                break;
            case "p3":
                playerKey = "p1";
                break;
            case "p4":
                playerKey = "p2";
                break;
        }
        return playerKey;
    }

    /**
     * Same pairing for any key passed in; a null key throws NullPointerException at the switch.
     */
    public String getPartnerKeyOf(String key) {
        String playerKey = null;
        switch (key) {
            case "p1":
                playerKey = "p3";
                break;
            case "p2":
                playerKey = "p4";
                break;
            case "p3":
                playerKey = "p1";
                break;
            case "p4":
                playerKey = "p2";
                break;
        }
        return playerKey;
    }

    /**
     * Like getTokensAt, but for any player key, with the same rule that the four getters must be
     * non-null.
     */
    public TokenPosition[] getTokenPositionsAt(String playerKey, int boardId) {
        List<TokenPosition> tokens = new ArrayList<TokenPosition>();
        switch (playerKey) {
            case "p1":
                if (currentState.getE() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getE());
                    position.setTokenNumber(1);
                    tokens.add(position);
                }
                if (currentState.getF() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getF());
                    position.setTokenNumber(2);
                    tokens.add(position);
                }
                if (currentState.getG() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getG());
                    position.setTokenNumber(3);
                    tokens.add(position);
                }
                if (currentState.getH() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getH());
                    position.setTokenNumber(4);
                    tokens.add(position);
                }
                break;
            case "p2":
                if (currentState.getI() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getI());
                    position.setTokenNumber(5);
                    tokens.add(position);
                }
                if (currentState.getJ() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getJ());
                    position.setTokenNumber(6);
                    tokens.add(position);
                }
                if (currentState.getK() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getK());
                    position.setTokenNumber(7);
                    tokens.add(position);
                }
                if (currentState.getL() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getL());
                    position.setTokenNumber(8);
                    tokens.add(position);
                }
                break;
            case "p3":
                if (currentState.getN() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getN());
                    position.setTokenNumber(9);
                    tokens.add(position);
                }
                if (currentState.getO() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getO());
                    position.setTokenNumber(10);
                    tokens.add(position);
                }
                if (currentState.getP() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getP());
                    position.setTokenNumber(11);
                    tokens.add(position);
                }
                if (currentState.getQ() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getQ());
                    position.setTokenNumber(12);
                    tokens.add(position);
                }
                break;
            case "p4":
                if (currentState.getR() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getR());
                    position.setTokenNumber(13);
                    tokens.add(position);
                }
                if (currentState.getS() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getS());
                    position.setTokenNumber(14);
                    tokens.add(position);
                }
                if (currentState.getV() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getV());
                    position.setTokenNumber(15);
                    tokens.add(position);
                }
                if (currentState.getW() == boardId) {
                    TokenPosition position = new TokenPosition();
                    position.setFieldId(getCurrentState().getW());
                    position.setTokenNumber(16);
                    tokens.add(position);
                }
                break;
        }

        return tokens.toArray(new TokenPosition[tokens.size()]);
    }

    public void setMovePending(boolean valid) { movePending = valid; }

    public boolean isMovePending() { return movePending; }

    /**
     * Same count as countHomeTokens for any key; a null key throws at the switch.
     */
    public int countHomeTokensOf(String key) {
        int tokens = 0;
        switch (key) {
            case "p1":
                if (fieldMap.getSquare(getCurrentState().getE()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getF()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getG()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getH()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                break;
            case "p2":
                if (fieldMap.getSquare(getCurrentState().getI()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getJ()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getK()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getL()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                break;
            case "p3":
                if (fieldMap.getSquare(getCurrentState().getN()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getO()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getP()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getQ()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                break;
            case "p4":
                if (fieldMap.getSquare(getCurrentState().getR()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getS()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getV()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                if (fieldMap.getSquare(getCurrentState().getW()).getKind().equals(Field.FieldKind.HOME))
                    tokens++;
                break;
        }
        return tokens;
    }

    /**
     * Same rule as applyExtraTurn, except that the four-home check looks at the partner's tokens,
     * so a player whose partner has all four tokens home gets no further roll.
     */
    public boolean checkExtraTurnPartner() {
        boolean retVal = false;
        if (!getSkipTurn()) {
            if (countHomeTokensOf(getPartnerKey()) < 4) {
                if (getCurrentRoll() == 6 && getMoveCount() < 3 || getExtraTurn() || getCanRollAgain()) {
                    setExtraTurn(false);
                    setCanRollAgain(false);
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * rollDice adopts this code when gameType is not 0, so it has to be set before rollDice.
     */
    public void setRollCode(int dice) {
        this.rollCode = rollToCode(dice);
    }

    public int getRollValue() {
        return codeToRollValue(rollCode);
    }

    public int getAltRollValue() {
        return codeToRollValue(altRollCode);
    }

    /**
     * undoMove uses this code when gameType is not 0, so it has to be set before undoMove.
     */
    public void setAltRollCode(int code) {
        altRollCode = rollToCode(code);
    }

    /**
     * For non-zero gameType, rebuilds rollHistory from the comma list in getD(); for example,
     * 6,6,3 gives [6, 6, 3]. Entries are not trimmed, so one containing spaces fails to parse and
     * is skipped after its stack trace is printed. gameType 0 keeps the history built locally.
     */
    public void loadHistory() {
        if (gameType != 0) {
            rollHistory.clear();
            if (currentState != null && currentState.getD() != null && !currentState.getD().isEmpty()) {
                String[] rolls = currentState.getD().split(",");
                for (String roll : rolls) {
                    try {
                        rollHistory.add(Integer.parseInt(roll));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * True before setBoard has ever been called, or when this player's getS() differs between the
     * stored and the given board. A lookup failure reads as 1 on either side, so a failure
     * compared with a status of 1 counts as unchanged.
     */
    public boolean hasStatusChanged(PlayerSet board) {
        return (this.board == null) || getPlayerStatus(board) != getPlayerStatus(this.board);
    }

    private int getPlayerStatus(PlayerSet playerSet) {
        try {
            switch (playerKey) {
                case "p1":
                    return playerSet.getP1().getS();
                case "p2":
                    return playerSet.getP2().getS();
                case "p3":
                    return playerSet.getP3().getS();
                case "p4":
                    return playerSet.getP4().getS();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    public PlayerSet getBoard() {
        return board;
    }

    //checks whether an opponent stands up to five fields behind the given field
    private boolean isThreatened(Field field, String key) {
        // Walks back through return fields along the route of getPlayerIndex(key) for at most five
        // steps and returns true at the first opponent found. Example: an opponent three fields
        // behind is found on the third step, while one six fields behind is out of reach. A
        // safe-zone field is never threatened.
        if (field.getKind().equals(Field.FieldKind.SAFE_ZONE)) {
            return false;
        }
        Set<Integer> opponents = getOpponentFields(key);
        if (opponents != null) {
            for (int i = 5; i > 0 && field != null; i--) {
                int previous = field.getReturnField(getPlayerIndex(key));
                if (previous > -1) {
                    Field previousField = fieldMap.getSquare(previous);
                    if (opponents.contains(previous)) {
                        return true;
                    }
                    field = previousField;
                } else field = null;
            }
        }
        return false;
    }

    /**
     * Collects the fields of the twelve tokens that key does not own, dropping nulls and values of
     * 0 or below; because it is a set, two opponents on one field count once. Unknown keys give an
     * empty set.
     */
    private Set<Integer> getOpponentFields(String key) {
        Set<Integer> fields = new HashSet<>();
        switch (key) {
            case "p1":
                if (currentState.getI() != null && currentState.getI() > 0) fields.add(currentState.getI());
                if (currentState.getJ() != null && currentState.getJ() > 0) fields.add(currentState.getJ());
                if (currentState.getK() != null && currentState.getK() > 0) fields.add(currentState.getK());
                if (currentState.getL() != null && currentState.getL() > 0) fields.add(currentState.getL());
                if (currentState.getN() != null && currentState.getN() > 0) fields.add(currentState.getN());
                if (currentState.getO() != null && currentState.getO() > 0) fields.add(currentState.getO());
                if (currentState.getP() != null && currentState.getP() > 0) fields.add(currentState.getP());
                if (currentState.getQ() != null && currentState.getQ() > 0) fields.add(currentState.getQ());
                if (currentState.getR() != null && currentState.getR() > 0) fields.add(currentState.getR());
                if (currentState.getS() != null && currentState.getS() > 0) fields.add(currentState.getS());
                if (currentState.getV() != null && currentState.getV() > 0) fields.add(currentState.getV());
                if (currentState.getW() != null && currentState.getW() > 0) fields.add(currentState.getW());
                break;
            case "p2":
                if (currentState.getE() != null && currentState.getE() > 0) fields.add(currentState.getE());
                if (currentState.getF() != null && currentState.getF() > 0) fields.add(currentState.getF());
                if (currentState.getG() != null && currentState.getG() > 0) fields.add(currentState.getG());
                if (currentState.getH() != null && currentState.getH() > 0) fields.add(currentState.getH());
                if (currentState.getN() != null && currentState.getN() > 0) fields.add(currentState.getN());
                if (currentState.getO() != null && currentState.getO() > 0) fields.add(currentState.getO());
                if (currentState.getP() != null && currentState.getP() > 0) fields.add(currentState.getP());
                if (currentState.getQ() != null && currentState.getQ() > 0) fields.add(currentState.getQ());
                if (currentState.getR() != null && currentState.getR() > 0) fields.add(currentState.getR());
                if (currentState.getS() != null && currentState.getS() > 0) fields.add(currentState.getS());
                if (currentState.getV() != null && currentState.getV() > 0) fields.add(currentState.getV());
                if (currentState.getW() != null && currentState.getW() > 0) fields.add(currentState.getW());
                break;
            case "p3":
                if (currentState.getE() != null && currentState.getE() > 0) fields.add(currentState.getE());
                if (currentState.getF() != null && currentState.getF() > 0) fields.add(currentState.getF());
                if (currentState.getG() != null && currentState.getG() > 0) fields.add(currentState.getG());
                if (currentState.getH() != null && currentState.getH() > 0) fields.add(currentState.getH());
                if (currentState.getI() != null && currentState.getI() > 0) fields.add(currentState.getI());
                if (currentState.getJ() != null && currentState.getJ() > 0) fields.add(currentState.getJ());
                if (currentState.getK() != null && currentState.getK() > 0) fields.add(currentState.getK());
                if (currentState.getL() != null && currentState.getL() > 0) fields.add(currentState.getL());
                if (currentState.getR() != null && currentState.getR() > 0) fields.add(currentState.getR());
                if (currentState.getS() != null && currentState.getS() > 0) fields.add(currentState.getS());
                if (currentState.getV() != null && currentState.getV() > 0) fields.add(currentState.getV());
                if (currentState.getW() != null && currentState.getW() > 0) fields.add(currentState.getW());
                break;
            case "p4":
                if (currentState.getE() != null && currentState.getE() > 0) fields.add(currentState.getE());
                if (currentState.getF() != null && currentState.getF() > 0) fields.add(currentState.getF());
                if (currentState.getG() != null && currentState.getG() > 0) fields.add(currentState.getG());
                if (currentState.getH() != null && currentState.getH() > 0) fields.add(currentState.getH());
                if (currentState.getI() != null && currentState.getI() > 0) fields.add(currentState.getI());
                if (currentState.getJ() != null && currentState.getJ() > 0) fields.add(currentState.getJ());
                if (currentState.getK() != null && currentState.getK() > 0) fields.add(currentState.getK());
                if (currentState.getL() != null && currentState.getL() > 0) fields.add(currentState.getL());
                if (currentState.getN() != null && currentState.getN() > 0) fields.add(currentState.getN());
                if (currentState.getO() != null && currentState.getO() > 0) fields.add(currentState.getO());
                if (currentState.getP() != null && currentState.getP() > 0) fields.add(currentState.getP());
                if (currentState.getQ() != null && currentState.getQ() > 0) fields.add(currentState.getQ());
                break;
            default:
                break;
        }
        return fields;
    }

    //checks whether an opponent stands on an unsafe field up to six fields ahead
    private boolean isPathThreatened(Field field, String key) {
        // Walks at most six next fields ahead along the key's route and stops early when the route
        // ends; an opponent standing on a safe zone does not count.
        Set<Integer> opponents = getOpponentFields(key);
        Field forwardField = field;
        for (int i = 0; i < 6 && forwardField != null; i++) {
            int next = forwardField.getNextField(getPlayerIndex(key));
            if (next > -1) {
                forwardField = fieldMap.getSquare(next);
                if (!forwardField.getKind().equals(Field.FieldKind.SAFE_ZONE) && opponents.contains(next)) {
                    return true;
                }
            } else forwardField = null;
        }
        return false;
    }

    /**
     * A null field counts as not safe.
     */
    private boolean isSafeZone(Field field) {
        return field != null && field.getKind().equals(Field.FieldKind.SAFE_ZONE);
    }

    /**
     * Builds four entries in token order for the given key, unboxing each getter, so every one of
     * them must be non-null; unknown keys give an empty list.
     */
    public List<TokenPosition> getTokenPositionsList(String key) {
        List<TokenPosition> positions = new ArrayList<>();
        switch (key) {
            case "p1": {
                TokenPosition first = new TokenPosition();
                first.setFieldId(getCurrentState().getE());
                first.setTokenNumber(1);
                TokenPosition second = new TokenPosition();
                second.setFieldId(getCurrentState().getF());
                second.setTokenNumber(2);
                TokenPosition third = new TokenPosition();
                third.setFieldId(getCurrentState().getG());
                third.setTokenNumber(3);
                TokenPosition fourth = new TokenPosition();
                fourth.setFieldId(getCurrentState().getH());
                fourth.setTokenNumber(4);
                positions.add(first);
                positions.add(second);
                positions.add(third);
                positions.add(fourth);
                break;
            }
            case "p2": {
                TokenPosition first = new TokenPosition();
                first.setFieldId(getCurrentState().getI());
                first.setTokenNumber(5);
                TokenPosition second = new TokenPosition();
                second.setFieldId(getCurrentState().getJ());
                second.setTokenNumber(6);
                TokenPosition third = new TokenPosition();
                third.setFieldId(getCurrentState().getK());
                third.setTokenNumber(7);
                TokenPosition fourth = new TokenPosition();
                fourth.setFieldId(getCurrentState().getL());
                fourth.setTokenNumber(8);
                positions.add(first);
                positions.add(second);
                positions.add(third);
                positions.add(fourth);
                break;
            }
            case "p3": {
                TokenPosition first = new TokenPosition();
                first.setFieldId(getCurrentState().getN());
                first.setTokenNumber(9);
                TokenPosition second = new TokenPosition();
                second.setFieldId(getCurrentState().getO());
                second.setTokenNumber(10);
                TokenPosition third = new TokenPosition();
                third.setFieldId(getCurrentState().getP());
                third.setTokenNumber(11);
                TokenPosition fourth = new TokenPosition();
                fourth.setFieldId(getCurrentState().getQ());
                fourth.setTokenNumber(12);
                positions.add(first);
                positions.add(second);
                positions.add(third);
                positions.add(fourth);
                break;
            }
            case "p4": {
                TokenPosition first = new TokenPosition();
                first.setFieldId(getCurrentState().getR());
                first.setTokenNumber(13);
                TokenPosition second = new TokenPosition();
                second.setFieldId(getCurrentState().getS());
                second.setTokenNumber(14);
                TokenPosition third = new TokenPosition();
                third.setFieldId(getCurrentState().getV());
                third.setTokenNumber(15);
                TokenPosition fourth = new TokenPosition();
                fourth.setFieldId(getCurrentState().getW());
                fourth.setTokenNumber(16);
                positions.add(first);
                positions.add(second);
                positions.add(third);
                positions.add(fourth);
                break;
            }
            default:
                break;
        }
        return positions;
    }

    /**
     * The returned TurnState holds no record yet; setState must be called before any method that
     * reads the record.
     */
    public TurnState createTurnState(String key) {
        return new TurnState(key);
    }

    /**
     * Sorts in place by priority ordinal, lowest first, so the first-declared MoveScore.Priority
     * value leads and ties keep the evaluation order; returns the same list.
     */
    private List<MoveScore> sortByOutcome(List<MoveScore> moves) {
        Collections.sort(moves, new Comparator<MoveScore>() {
            @Override
            public int compare(MoveScore m1, MoveScore m2) {
                return compareByPriority(m1, m2);
            }

            public int compareByPriority(MoveScore m1, MoveScore m2) {
                return m1.priority.ordinal() < m2.priority.ordinal() ? -1 : m1.priority.ordinal() > m2.priority.ordinal() ? 1 : 0;
            }
        });
        return moves;
    }

    /**
     * Uniform from 1 to 6 (100 of the 600 draw values each), with no kick start weighting and no
     * effect on diceValue or the stored roll; test dice mode always returns 6.
     */
    public int rollRandomDie() {
        if (AppPreferences.getInstance().isTestDice()) {
            return 6;
        }
        int tempVal = new Random(System.currentTimeMillis()).nextInt(600);
        if (tempVal < 100) {
            return 1;
        }
        if (tempVal < 200) {
            return 2;
        }
        if (tempVal < 300) {
            return 3;
        }
        if (tempVal < 400) {
            return 4;
        }
        if (tempVal < 500) {
            return 5;
        }
        return 6;
    }

    /**
     * Finds the first token whose getHeight() equals playerId and whose bounds contain the point,
     * then returns that token's field id from tokenIds rather than its number. Example: a hit on
     * token number 3 returns tokenIds.get(2). Returns -1 when nothing is hit.
     */
    public int getTokenAt(float x, float y, int playerId) {
        int retVal = -1;
        if (!tokens.isEmpty()) {
            for (BoardState token : tokens) {
                if (playerId == token.getHeight()) {
                    Rect bounds = token.getBounds();
                    if (bounds != null) {
                        if (bounds.contains((int) x, (int) y)) {
                            retVal = token.getWidth();
                            break;
                        }
                    }
                }
            }
        }
        return (retVal > -1)? getTokenIdAt(retVal) : -1;
    }

    public List<BoardState> getTokens() {
        return tokens;
    }

    /**
     * Reverses rollToCode for the six known codes; null or an unrecognised string reads as 1.
     */
    public static int codeToRollValue(String value) {
        if (value != null) {
            switch (value) {
                case "shf5fg6t":
                    return 1;
                case "76hbk85fb":
                    return 2;
                case "9hf3ugvn":
                    return 3;
                case "734ffbdug":
                    return 4;
                case "485ygnu3":
                    return 5;
                case "93dfhurfk":
                    return 6;
                default:
                    return 1;
            }
        } else return 1;
    }

    /**
     * True when either record is null or any of the sixteen token fields differs; two nulls count
     * as equal, while null against a value counts as different. Other fields, such as getM(), are
     * not compared.
     */
    private boolean isStateDifferent(BoardRecord lastState, BoardRecord state) {
        return lastState == null || state == null
                || (lastState.getE() != null || state.getE() != null) && (lastState.getE() == null || !lastState.getE().equals(state.getE()))
                || (lastState.getF() != null || state.getF() != null) && (lastState.getF() == null || !lastState.getF().equals(state.getF()))
                || (lastState.getG() != null || state.getG() != null) && (lastState.getG() == null || !lastState.getG().equals(state.getG()))
                || (lastState.getH() != null || state.getH() != null) && (lastState.getH() == null || !lastState.getH().equals(state.getH()))
                || (lastState.getI() != null || state.getI() != null) && (lastState.getI() == null || !lastState.getI().equals(state.getI()))
                || (lastState.getJ() != null || state.getJ() != null) && (lastState.getJ() == null || !lastState.getJ().equals(state.getJ()))
                || (lastState.getK() != null || state.getK() != null) && (lastState.getK() == null || !lastState.getK().equals(state.getK()))
                || (lastState.getL() != null || state.getL() != null) && (lastState.getL() == null || !lastState.getL().equals(state.getL()))
                || (lastState.getN() != null || state.getN() != null) && (lastState.getN() == null || !lastState.getN().equals(state.getN()))
                || (lastState.getO() != null || state.getO() != null) && (lastState.getO() == null || !lastState.getO().equals(state.getO()))
                || (lastState.getP() != null || state.getP() != null) && (lastState.getP() == null || !lastState.getP().equals(state.getP()))
                || (lastState.getQ() != null || state.getQ() != null) && (lastState.getQ() == null || !lastState.getQ().equals(state.getQ()))
                || (lastState.getR() != null || state.getR() != null) && (lastState.getR() == null || !lastState.getR().equals(state.getR()))
                || (lastState.getS() != null || state.getS() != null) && (lastState.getS() == null || !lastState.getS().equals(state.getS()))
                || (lastState.getV() != null || state.getV() != null) && (lastState.getV() == null || !lastState.getV().equals(state.getV()))
                || (lastState.getW() != null || state.getW() != null) && (lastState.getW() == null || !lastState.getW().equals(state.getW()));
    }

    public boolean isUndone() { return undone; }

    private void init() {}

    //base field a captured token returns to in online games
    private int getBaseFieldFor(int playerCount, int token) {
        // Returns a fixed field per token number, 77 to 92 in token order; with two players,
        // tokens 5 to 8 take 85 to 88, the same fields as tokens 9 to 12. Any other token number
        // gives -1, and callers then leave the victim where it is.
        int fifth = 85;
        int sixth = 86;
        int seventh = 87;
        int eighth = 88;
        switch (token) {
            case 1:
                return 77;
            case 2:
                return 78;
            case 3:
                return 79;
            case 4:
                return 80;
            case 5:
                return playerCount != 2 ? 81 : fifth;
            case 6:
                return playerCount != 2 ? 82 : sixth;
            case 7:
                return playerCount != 2 ? 83 : seventh;
            case 8:
                return playerCount != 2 ? 84 : eighth;
            case 9:
                return 85;
            case 10:
                return 86;
            case 11:
                return 87;
            case 12:
                return 88;
            case 13:
                return 89;
            case 14:
                return 90;
            case 15:
                return 91;
            case 16:
                return 92;
            default:
                return -1;
        }
    }

    /**
     * Any value other than 2 to 6, including 0, 1 and 7, returns the code that codeToRollValue
     * reads as 1.
     */
    public String rollToCode(int dice) {
        switch (dice) {
            case 2:
                return "76hbk85fb";
            case 3:
                return "9hf3ugvn";
            case 4:
                return "734ffbdug";
            case 5:
                return "485ygnu3";
            case 6:
                return "93dfhurfk";
            default:
                return "shf5fg6t";
        }
    }

    /**
     * Holds a trial turn: a board record, the roll being tried, the move entry built by
     * applyMoveToState, and the capture and home flags that checkExtraTurn consumes. As an inner
     * class it shares fieldMap and the partner lookup of its PlayerTurn, but it counts home tokens
     * with its own playerKey.
     */
    public class TurnState {
        /**
         * Record that applyMoveToState changes in place; null until setState is called.
         */
        private BoardRecord state;
        private int rollValue;
        /**
         * Entry built by applyMoveToState; saveMoveToState writes it into the record.
         */
        private String moveCode;
        private boolean reachedHome;
        private boolean killedAnother;
        private boolean skipped;
        /**
         * Key this state counts home tokens for; it may differ from the outer PlayerTurn's key.
         */
        private final String playerKey;

        private TurnState(String playerKey) {
            this.playerKey = playerKey;
        }

        public BoardRecord getState() {
            return state;
        }

        public void setState(BoardRecord state) {
            this.state = state;
        }

        public int getRollValue() {
            return rollValue;
        }

        public void setRollValue(int rollValue) {
            this.rollValue = rollValue;
        }

        public void setMoveCode(String moveCode) {
            this.moveCode = moveCode;
        }

        void setReachedHome(boolean value) { this.reachedHome = value; }

        void setKilledAnother(boolean value) { this.killedAnother = value; }

        boolean isReachedHome() { return reachedHome; }

        boolean isKilledAnother() { return killedAnother; }

        public void setSkipped(boolean skipped) { this.skipped = skipped; }

        /**
         * Same rule as the outer applyExtraTurn, but the limit on sixes counts the entries in the
         * record's getD() instead of moveCount. Example: a getD() of 6,6 counts 2, so another 6
         * still grants a roll, while 6,6,6 does not. A grant consumes killedAnother and
         * reachedHome.
         */
        public boolean checkExtraTurn() {
            boolean retVal = false;
            if (!isSkipped()) {
                if (countHomeTokens() < 4) {
                    if (getRollValue() == 6 && countHistory() < 3 || isKilledAnother() || isReachedHome()) {
                        setKilledAnother(false);
                        setReachedHome(false);
                        retVal = true;
                    }
                }
            }
            return retVal;
        }

        /**
         * The partner is the outer player's partner, and the six test reads the outer current roll
         * rather than this state's rollValue.
         */
        public boolean checkExtraTurnPartner() {
            boolean retVal = false;
            if (!isSkipped()) {
                if (countHomeTokensOf(PlayerTurn.this.getPartnerKey()) < 4) {
                    if (PlayerTurn.this.getCurrentRoll() == 6 && countHistory() < 3 || isKilledAnother() || isReachedHome()) {
                        setKilledAnother(false);
                        setReachedHome(false);
                        retVal = true;
                    }
                }
            }
            return retVal;
        }

        /**
         * Counts the comma-separated entries of getD(); split drops trailing empty strings, so
         * 6,6, counts 2, and null or empty counts 0. getState() must not be null.
         */
        private int countHistory() {
            String value = getState().getD();
            return (value != null && !value.isEmpty()) ? value.split(",").length : 0;
        }

        /**
         * Reads this state's own record and playerKey; a null getter or an unmapped field throws.
         */
        public int countHomeTokens() {
            int tokens = 0;
            switch (playerKey) {
                case "p1":
                    if (fieldMap.getSquare(getState().getE()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getF()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getG()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getH()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    break;
                case "p2":
                    if (fieldMap.getSquare(getState().getI()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getJ()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getK()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getL()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    break;
                case "p3":
                    if (fieldMap.getSquare(getState().getN()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getO()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getP()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getQ()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    break;
                case "p4":
                    if (fieldMap.getSquare(getState().getR()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getS()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getV()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getW()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    break;
            }
            return tokens;
        }

        public int countHomeTokensOf(String key) {
            int tokens = 0;
            switch (key) {
                case "p1":
                    if (fieldMap.getSquare(getState().getE()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getF()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getG()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getH()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    break;
                case "p2":
                    if (fieldMap.getSquare(getState().getI()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getJ()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getK()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getL()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    break;
                case "p3":
                    if (fieldMap.getSquare(getState().getN()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getO()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getP()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getQ()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    break;
                case "p4":
                    if (fieldMap.getSquare(getState().getR()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getS()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getV()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    if (fieldMap.getSquare(getState().getW()).getKind().equals(Field.FieldKind.HOME))
                        tokens++;
                    break;
            }
            return tokens;
        }

        boolean isSkipped() {
            return skipped;
        }

        /**
         * With no move built, stores an empty string.
         */
        public void saveMoveToState() {
            if (getState() != null) getState().setM((moveCode != null) ? moveCode : "");
        }

        /**
         * Appends this state's rollValue to the recorded history before counting the leading
         * sixes. Entries are trimmed, but a non-numeric one throws. Example: a getD() of 6,6 with
         * rollValue 6 gives three sixes and true, while 6,5 with 6 counts 1.
         */
        public boolean hasThreeSixes() {
            int i = 0;
            List<String> history = new ArrayList<>();
            if (getState() != null) {
                String compiledHistory = getState().getD();
                if (compiledHistory != null && !compiledHistory.isEmpty()) {
                    history.addAll(Arrays.asList(compiledHistory.split(",")));
                }
            }
            history.add(String.valueOf(getRollValue()));
            for (String val : history) {
                if (Integer.parseInt(val.trim()) == 6) i++;
                else break;
            }
            return i > 2;
        }
    }

    /**
     * Pairs a token number from 1 to 16 with the field it stands on; the position lookups build
     * these and the move scorers read them.
     */
    public class TokenPosition {
        private int tokenNumber;
        private int fieldId;

        int getTokenNumber() {
            return tokenNumber;
        }

        void setTokenNumber(int tokenNumber) {
            this.tokenNumber = tokenNumber;
        }

        int getFieldId() {
            return fieldId;
        }

        void setFieldId(int fieldId) {
            this.fieldId = fieldId;
        }
    }
}
