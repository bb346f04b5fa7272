/*
 * Keeps one player's side of a multiplayer board: it reads a BoardState whose sixteen token slots
 * hold field ids, turns them into PlayerState pieces with pixel positions, and draws every token
 * grouped by the field it stands on. setState must come first, since the counting, move and token
 * methods read getState(), and GameFragment2.cellPixelPositions must be filled before pieces can
 * be placed, replayed or drawn. A turn runs rollDice, then getPiecesOnField or getTokens with
 * buildMoves to rate each token's move, then applyMove, which updates the state slots, sends a
 * captured opponent back to base and appends to a move log that saveMoveLog writes into the state.
 * On the next load, placePieces replays that log as pixel paths built by computePath and
 * buildLine. Turn flags (pending kill or home, turn count, roll history) decide extra rolls, and
 * preference thresholds switch dice rolling between normal, kick-start and forced modes.
 */
package com.jaldarix.ludo.game_2.multiplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.game.Player;
import com.jaldarix.ludo.game_2.model.BoardState;
import com.jaldarix.ludo.game_2.model.PlayerTokens;
import com.jaldarix.ludo.gamescreen.GameFragment2;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.TokenBitmapCache;
import com.jaldarix.ludo.util.ToastHelper;
import com.jaldarix.ludo.util.ToastManager;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Token ids 1 to 16 are tied to the state slots in blocks of four: E, F, G, H for 1 to 4, I, J, K,
 * L for 5 to 8, N, O, P, Q for 9 to 12 and R, S, V, W for 13 to 16, as setTokenField and
 * loadTokens show; the keys p1 to p4 own those blocks in the same order.
 */
public class PlayerSession {

    /**
     * Expected to be one of "p1" to "p4"; every switch on it picks this player's block of four
     * slots. Any other key matches no case, so counts come out 0, token arrays are empty and
     * resolveKill does nothing.
     */
    private final String playerKey;
    private final BoardLayout board;
    /**
     * When this is 2, tokens 5 to 8 take colour index 2 instead of 1 and a captured token of that
     * block is sent to group 2's base, so the two players sit on opposite sides.
     */
    private final int playerCount;
    /**
     * Field id of each non-null slot, appended in slot order by loadTokens. draw, placePieces and
     * getFieldId treat index i as token i+1, which holds only while the slots are filled from
     * token 1 upward with no null slot before them.
     */
    private List<Integer> fieldIds;
    /**
     * One PlayerState per token, appended by loadTokens only when it is asked to spawn; the list
     * is never cleared, so a second spawning load adds another set and getPieceById keeps
     * returning the first match.
     */
    private final List<PlayerState> pieces;
    /**
     * Colour of this player's own seat; getColorOfSeat rotates from it to colour the other seats.
     */
    private final Player.PlayerColor color;
    /**
     * Cell edge in pixels, used for token spacing and sizing in draw and for the hit box in
     * isPointInField.
     */
    private final int cellSize;
    /**
     * Seat index from which getColorOfSeat starts counting.
     */
    private final int playerIndex;
    /**
     * Shared with callers: setTokenField writes moves straight into this object and saveMoveLog
     * stores the log in it.
     */
    private BoardState state;
    /**
     * Ids of tokens given a replay path by restoreSavedPieces; emptied by resetTurn.
     */
    private final List<Integer> activeTokens;
    /**
     * Counts rolls made through rollDice. While it is below the initial kick-start count,
     * isKickStart returns true; loadTokens raises it to that count once any of this player's
     * tokens has left base.
     */
    private int rollIndex;
    /**
     * Moves made since the last setState, as entries
     * "tokenId,fromField,toField,direction,homeFlag" joined by "###"; setState resets it to null
     * and saveMoveLog copies it into the state.
     */
    private String moveLog;
    /**
     * Set when resolveKill sends a token back; pendingHome is set when a move ends on a HOME
     * field. isExtraRollAllowed grants one extra roll for either and then clears both.
     */
    private boolean pendingKill;
    private boolean pendingHome;
    /**
     * Rolls made this turn; rollDice adds one per roll and resetTurn sets it to 0, so it is
     * already 1 when the first roll's extra-roll check runs.
     */
    private int turnCount;
    private long startTime;
    /**
     * Stays -1 until a token is chosen through setSelectedToken.
     */
    private int selectedToken = -1;
    /**
     * When true, isExtraRollAllowed refuses any extra roll; resetTurn clears it.
     */
    private boolean locked;
    /**
     * Results of this turn's rolls in order, read from the front by hasRecentSixes and emptied by
     * resetTurn.
     */
    private final List<Integer> rollHistory;
    private PlayerTokens gameInfo;
    /**
     * Reset to 0 by randomRoll on every six and compared with preference thresholds in
     * isKickStart, isForcedRoll and rollForced; any other change comes through setDiceValue.
     */
    private int diceValue;
    private long endTime;
    /**
     * Latest dice face, set by the roll methods and used by buildMoves as the number of steps.
     */
    private int rollResult;
    private boolean rollLocked;
    private final HashMap<Integer, Integer> valueByRoll;
    private int lastRoll;

    private int offsetX;
    private int offsetY;
    private int offsetZ;


    /**
     * state stays null until setState is called, so the methods that read getState() must wait for
     * it. Each session builds its own BoardLayout for field lookups.
     */
    public PlayerSession(int playerIndex, Player.PlayerColor color, String playerKey, int playerCount, int cellSize) {
        this.playerKey = playerKey;
        this.cellSize = cellSize;
        this.fieldIds = new ArrayList<>();
        this.playerIndex = playerIndex;
        this.color = color;
        this.valueByRoll = createValueMap();
        this.rollHistory = new ArrayList<>();
        this.pieces = new ArrayList<>();
        this.activeTokens = new ArrayList<>();
        this.playerCount = playerCount;
        this.board = new BoardLayout();
        setupDefaults();
    }

    public List<Integer> getActiveTokens() { return activeTokens; }
    /**
     * Looks up the position first because remove with an int argument removes by index, not by
     * value; an id not in the list is ignored.
     */
    public void removeActiveToken(int id) { int index = activeTokens.indexOf(id); if (index > -1) { activeTokens.remove(index); } }
    private void addActiveToken(int id) { activeTokens.add(id); }
    private void clearActiveTokens() { activeTokens.clear(); }
    public BoardState getState() { return state; }
    public String getPlayerKey() { return playerKey; }
    /**
     * Clearing moveLog means each new state starts with an empty log, so moves recorded before
     * must be saved with saveMoveLog before the state is replaced. loadPieces decides whether
     * loadTokens creates PlayerState pieces.
     */
    public void setState(BoardState state, boolean loadPieces) { this.state = state; this.moveLog = null; this.loadTokens(state, loadPieces); }

    private void setupDefaults() {

    }

    /**
     * Maps a key to a seat index: "p1" gives 0, "p3" gives 2 and anything other than these and
     * "p2" gives 3. "p2" gives 1 with four players but 2 with two, placing the second player
     * opposite the first. key must not be null, since equals is called on it.
     */
    public int parsePlayerKey(String key) {
        int index = 0;
        if (key.equals("p1")) index = 0;
        else if (key.equals("p2")) index = playerCount == 2 ? 2 : 1;
        else if (key.equals("p3")) index = 2;
        else index = 3;
        return index;
    }

    public int getPlayerIndex() { return playerIndex; }

    // maps each dice face to a weight, six counts double
    private HashMap<Integer, Integer> createValueMap() {
        HashMap<Integer, Integer> map = new HashMap<>();
        for (int roll = 1; roll < 7; roll++) {
            if (roll == 6) { map.put(roll, 200); } else { map.put(roll, 100); }
        }
        return map;
    }

    /**
     * Does nothing for a null move. Otherwise every non-null slot across all four blocks goes into
     * fieldIds, so the list holds every player's tokens, not just this player's. With
     * updateForSpawn each slot also creates a PlayerState with its token id and colour index: 0
     * for tokens 1 to 4, 1 (or 2 in a two-player game) for 5 to 8, 2 for 9 to 12 and 3 for 13 to
     * 16.
     */
    private void loadTokens(BoardState move, boolean updateForSpawn) {
        if (move != null) {
            // Only fieldIds is cleared; pieces keeps whatever earlier loads created.
            fieldIds.clear();
            if (move.getE() != null) {
                fieldIds.add(move.getE());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(1, 0);
                    pieces.add(piece);
                }
            }
            if (move.getF() != null) {
                fieldIds.add(move.getF());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(2, 0);
                    pieces.add(piece);
                }
            }
            if (move.getG() != null) {
                fieldIds.add(move.getG());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(3, 0);
                    pieces.add(piece);
                }
            }
            if (move.getH() != null) {
                fieldIds.add(move.getH());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(4, 0);
                    pieces.add(piece);
                }
            }
            if (move.getI() != null) {
                fieldIds.add(move.getI());
                if (updateForSpawn) {
                    // Two-player games give the second player's tokens colour index 2, the same
                    // index parsePlayerKey gives "p2" in that case.
                    PlayerState piece = new PlayerState(5, playerCount == 2 ? 2 : 1);
                    pieces.add(piece);
                }
            }
            if (move.getJ() != null) {
                fieldIds.add(move.getJ());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(6, playerCount == 2 ? 2 : 1);
                    pieces.add(piece);
                }
            }
            if (move.getK() != null) {
                fieldIds.add(move.getK());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(7, playerCount == 2 ? 2 : 1);
                    pieces.add(piece);
                }
            }
            if (move.getL() != null) {
                fieldIds.add(move.getL());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(8, playerCount == 2 ? 2 : 1);
                    pieces.add(piece);
                }
            }
            // P3
            if (move.getN() != null) {
                fieldIds.add(move.getN());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(9, 2);
                    pieces.add(piece);
                }
            }
            if (move.getO() != null) {
                fieldIds.add(move.getO());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(10, 2);
                    pieces.add(piece);
                }
            }
            if (move.getP() != null) {
                fieldIds.add(move.getP());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(11, 2);
                    pieces.add(piece);
                }
            }
            if (move.getQ() != null) {
                fieldIds.add(move.getQ());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(12, 2);
                    pieces.add(piece);
                }
            }
            // P4
            if (move.getR() != null) {
                fieldIds.add(move.getR());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(13, 3);
                    pieces.add(piece);
                }
            }
            if (move.getS() != null) {
                fieldIds.add(move.getS());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(14, 3);
                    pieces.add(piece);
                }
            }
            if (move.getV() != null) {
                fieldIds.add(move.getV());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(15, 3);
                    pieces.add(piece);
                }
            }
            if (move.getW() != null) {
                fieldIds.add(move.getW());
                if (updateForSpawn) {
                    PlayerState piece = new PlayerState(16, 3);
                    pieces.add(piece);
                }
            }
            // countAtBase reads this player's block through getState(), which setState has just
            // set to move. Fewer than four in base means a token is out, so rollIndex is raised to
            // the initial kick-start count and the rollIndex clause of isKickStart stops applying;
            // for example two tokens in base and a setting of 3 give rollIndex 3.
            if (updateForSpawn) {
                if (countAtBase() < 4) rollIndex = AppPreferences.getInstance().getInitialKickStartTurnCount();
            }
            // Runs on every load, so a load without spawning repositions the pieces already held
            // from an earlier load.
            placePieces();
        }
    }

    /**
     * Groups all tokens by field, sorts the groups by each field's draw order at the current
     * pathProgress and paints each token bitmap into a rectangle worked out from the piece's
     * stored pixel point. pathType 1 anchors tokens near their bottom and uses its own height
     * ratio; other values centre them vertically.
     */
    public void draw(Context context, Canvas canvas, Paint tokenPaint, float pathProgress, int pathType) {
        List<Team> groups = new ArrayList<Team>();
        for (int i = 0; i < fieldIds.size(); i++) {
            // findOrCreateGroup returns a fresh Team for a field not yet grouped; its finished
            // flag, set when it is first added, keeps that Team from entering groups twice while
            // later tokens on the same field join it.
            Team g = findOrCreateGroup(groups, fieldIds.get(i));
            g.addPiece(getPieceById(i + 1));
            if (!g.isFinished()) {
                g.setFinished(true);
                groups.add(g);
            }
        }
        Collections.sort(groups, new Comparator<Team>() {
            @Override
            public int compare(Team lhs, Team rhs) {
                return compareTeams(lhs, rhs);
            }

            private int compareTeams(Team lhs, Team rhs) {
                // Higher draw order sorts first and is painted first, under the rest; orders 5 and
                // 2 put the order-2 field on top. pathProgress is truncated, so 2.7 asks for the
                // order at 2.
                if (board.findField(lhs.getId()).getDrawOrder((int) (pathProgress)) > board.findField(rhs.getId()).getDrawOrder((int) (pathProgress))) {
                    return -1;
                } else if (board.findField(lhs.getId()).getDrawOrder((int) (pathProgress)) < board.findField(rhs.getId()).getDrawOrder((int) (pathProgress))) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        for (Team g : groups) {
            for (int i = 0; i < g.getPieces().size(); i++) {
                PlayerState piece = (PlayerState) g.getPieces().get(i);
                // A token without a PlayerState, as when pieces were never spawned, is skipped,
                // and nothing is drawn until the fragment has filled the pixel positions.
                if (piece == null) {
                    continue;
                }
                if (GameFragment2.cellPixelPositions == null || GameFragment2.cellPixelPositions.isEmpty()) {
                    continue;
                }
                Bitmap tokenBitmap = null;
                if (context != null) {
                    // The piece's colour index is used as a seat index, so the bitmap colour comes
                    // from rotating this player's colour; without a Context no bitmap is fetched
                    // and the token is skipped.
                    tokenBitmap = TokenBitmapCache.getInstance().getTokenBitmap(context, getColorOfSeat(piece.getPlayerColor()));
                }
                if (tokenBitmap != null) {
                    // The values stored with setPiecesAtHome and setPiecesOnBoard serve as the x
                    // and y pixel of the piece. If either is 0 the piece counts as unplaced and
                    // snaps to its field's cell corner; a field missing from the map leaves it
                    // unchanged.
                    if (piece.getPiecesAtHome() == 0 || piece.getPiecesOnBoard() == 0) {
                        int[] coords = GameFragment2.cellPixelPositions.get(g.getId());
                        if (coords != null) {
                            piece.setPiecesAtHome(coords[0]);
                            piece.setPiecesOnBoard(coords[1]);
                        }
                    }
                    // True when the piece's point lies inside its group's cell, meaning it rests
                    // there; outside the cell the token is drawn at a half-cell offset and at full
                    // bitmap width.
                    boolean inField = isPointInField(g.getId(), pathProgress, piece.getPiecesAtHome(), piece.getPiecesOnBoard());
                    int fieldSize = 0;

                    // Resting tokens share the cell with the whole group; otherwise one token is
                    // left out of the count when there are several.
                    if (inField) {
                        fieldSize = g.getPieces().size();
                    } else {
                        fieldSize = g.getPieces().size() > 1 ? g.getPieces().size() - 1 : g.getPieces().size();
                    }

                    // The cell is split into fieldSize + 1 equal gaps and token i sits after i + 1
                    // of them. Example: cellSize 90 and two tokens give gaps of 30, so offsets 30
                    // and 60; a single token gets 45, the centre, which is also the offset used
                    // outside the cell.
                    int offsetSize = 0;
                    if (inField) {
                        offsetSize = cellSize / (fieldSize + 1);
                    } else if (!inField) {
                        offsetSize = cellSize / 2;
                    }
                    int offset = 0;
                    if (inField) {
                        offset = offsetSize + (offsetSize * i);
                    } else {
                        offset = offsetSize;
                    }

                    // Several resting tokens without the finished flag shrink to 2 × cellSize /
                    // (fieldSize + 1), so 90 and two tokens give 60 pixels; a lone token, or one
                    // whose finished flag is set, keeps the bitmap's own width.
                    int targetSize;
                    if(inField && !piece.isFinished()){
                        if (fieldSize > 1) { targetSize = (cellSize * 2) / (fieldSize + 1); }
                        else { targetSize = tokenBitmap.getWidth(); }
                    }
                    else{
                        targetSize = tokenBitmap.getWidth();
                    }

                    int targetHeight;
                    // Height follows width at a fixed ratio with integer division: width 47 gives
                    // 73 for pathType 1, and width 39 gives 44 otherwise.
                    if (pathType == 1) { targetHeight = targetSize * 73 / 47; } else { targetHeight = (targetSize * 44) / 39; }

                    // left is the token's horizontal centre; top starts at the cell's vertical
                    // centre.
                    int left = (offset + piece.getPiecesAtHome()) ;
                    int top = ((piece.getPiecesOnBoard()) + (cellSize/2));
                    // pathType 1 lifts the image so its bottom lies 9/73 of its height below the
                    // centre, so height 73 gives top = centre − 64; other types centre the image
                    // on that line.
                    switch (pathType) {
                        case 1:
                            top = top - targetHeight + ((targetHeight * 9) / 73);
                            break;
                        default:
                            top = top - (targetHeight / 2);
                            break;
                    }

                    // Shifting left by half the width centres the bitmap on the computed point.
                    int tokenLeft = left - (targetSize/2);
                    int tokenTop = top;
                    int tokenRight = tokenLeft + targetSize;
                    int tokenBottom = tokenTop + (targetHeight);

                    // A null source rectangle draws the whole bitmap scaled into the target
                    // rectangle.
                    canvas.drawBitmap(tokenBitmap, null, new Rect(tokenLeft, tokenTop, tokenRight, tokenBottom), tokenPaint);
                }
            }
        }
    }

    /**
     * Walks seats forward from playerIndex, wrapping 3 to 0, and advances the colour once per
     * step; playerIndex 1 and seatIndex 3 take two nextColor calls. seatIndex must lie in 0 to 3,
     * or the loop never meets it.
     */
    public Player.PlayerColor getColorOfSeat(int seatIndex) {

        Player.PlayerColor colorIndex = color;

        if (seatIndex == playerIndex) {
            return colorIndex;
        }
        int i = playerIndex;
        while (seatIndex != i) {
            i = advanceSeat(i);
            colorIndex = nextColor(colorIndex);
        }
        return colorIndex;
    }
    private int advanceSeat(int value) {
        if (value + 1 > 3) { return 0; }
        return value + 1;
    }
    private int advanceSeatIndex(int index) {
        if (index + 1 > 3) { return 0; }
        return index + 1;
    }
    /**
     * Takes the colour's ordinal plus one, wrapping 3 to 0, and maps 1 to GREEN, 2 to YELLOW, 3 to
     * BLUE and anything else to RED; a null colour counts as 0 and gives RED.
     */
    private Player.PlayerColor nextColor(Player.PlayerColor color) {
        int value = 0;
        if (color != null) { value = advanceSeatIndex(color.ordinal()); }

        switch (value) {
            case 1: return Player.PlayerColor.GREEN;
            case 2: return Player.PlayerColor.YELLOW;
            case 3: return Player.PlayerColor.BLUE;
            default: return Player.PlayerColor.RED;
        }
    }
    /**
     * Bounds are inclusive on all sides, so a point on the cell edge counts as inside. Returns
     * false when either static map is missing; fieldId must have an entry in cellPixelPositions.
     */
    private boolean isPointInField(int fieldId, float pathProgress, int x, int y) {

        if (GameFragment2.cellGrid != null && GameFragment2.cellPixelPositions != null) {
            int[] pos = GameFragment2.cellPixelPositions.get(fieldId);
            if (x >= pos[0] && x <= pos[0] + cellSize && y >= pos[1] && y <= pos[1] + cellSize) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search returning the first piece with the id, or null when none matches.
     */
    public PlayerState getPieceById(int id) {
        for (PlayerState myPiece : pieces) {
            if (myPiece.getPlayerId() == id) {
                return myPiece;
            }
        }
        return null;
    }

    /**
     * A new Team is not put in the list here; draw adds it.
     */
    private Team findOrCreateGroup(List<Team> list, int fieldId) {
        Team g = null;
        for (Team group : list) {
            if (group.getId() == fieldId) {
                g = group;
                break;
            }
        }
        return g == null ? new Team(fieldId) : g;
    }

    /**
     * Tokens without a saved log entry snap to their field's cell, then restoreSavedPieces gives
     * the logged tokens replay paths. Returns early only when fieldIds is null.
     */
    public void placePieces() {

        if (fieldIds == null) {
            return;
        }
        for (int i = 0; i < fieldIds.size(); i++) {
            int fid = fieldIds.get(i);
            // Uses index + 1 as the token id, so it relies on fieldIds following token order.
            if (!hasSavedPiece(i + 1)) {
                movePiece(i + 1, fid);
            }
        }
        // Runs after the loop so logged tokens end up with their paths rather than a static cell
        // position.
        restoreSavedPieces();
    }

    /**
     * Clearing the finished flag lets draw shrink these tokens again when they share a cell.
     */
    public void clearPieceSelection() {
        if (pieces == null || pieces.isEmpty()) {
            return;
        }
        for (PlayerState myPiece : pieces) {
            myPiece.setFinished(false);
        }
    }

    /**
     * Returns silently until pixel positions exist, or when no piece has the id. pieceBase must
     * have a pixel entry, since its coordinates are read without a null check.
     */
    public void movePiece(int playerNo, int pieceBase) {
        if (GameFragment2.cellPixelPositions == null) {
            return;
        }
        PlayerState piece = getPieceById(playerNo);
        if (piece != null) {

            piece.reset();

            int[] coords = GameFragment2.cellPixelPositions.get(pieceBase);

            // Marks the piece with setCanRoll(false) after reset; restoreSavedPieces sets it true
            // for replayed tokens instead.
            piece.setCanRoll(false);
            piece.setPiecesAtHome(coords[0]);
            piece.setPiecesOnBoard(coords[1]);

        }
    }

    /**
     * Reads the log stored with setM by saveMoveLog, whose "###"-separated entries start with a
     * token id; "5,12,18,1,0###3,40,2,0,0" holds tokens 5 and 3. Returns false without a state or
     * with an empty log, and an entry whose first value is not a number makes parseInt throw.
     */
    private boolean hasSavedPiece(int playerId) {
        if (getState() != null) {
            String log = getState().getM();
            if (log != null && !log.isEmpty()) {
                String[] steps = log.split("###");
                for (String step : steps) {
                    String[] vals = step.split(",");
                    int currentId = Integer.parseInt(vals[0]);
                    if (currentId == playerId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each entry must hold five numbers: token id, from field, to field, direction and home flag.
     * Tokens with a piece get a pixel path from computePath, a playing flag taken from the home
     * flag and a place in activeTokens; ids without a piece are skipped. A token logged twice is
     * processed twice, so its later entry's path wins and it appears twice in activeTokens.
     * Example: "5,12,18,1,0" walks token 5 forward from field 12 to 18.
     */
    private void restoreSavedPieces() {
        if (getState() != null) {
            String log = getState().getM();
            if (log != null && !log.isEmpty()) {
                String[] steps = log.split("###");
                for (String step : steps) {
                    String[] vals = step.split(",");
                    final int id = Integer.parseInt(vals[0]);
                    PlayerState piece = getPieceById(id);
                    if (piece != null) {
                        piece.reset();
                        final int source = Integer.parseInt(vals[1]);
                        final int target = Integer.parseInt(vals[2]);
                        final int value = Integer.parseInt(vals[3]);
                        // The piece's colour index picks which next or previous field the board
                        // returns along the way.
                        piece.setPathHistory(computePath(source, target, value, piece.getPlayerColor(), piece));
                        final int action = Integer.parseInt(vals[4]);
                        if (action == 1) { piece.setPlaying(true); } else { piece.setPlaying(false); }
                        piece.setCanRoll(true);
                        // A non-empty path means the replay moves the piece, so its own dice value
                        // is cleared.
                        if (!piece.getPathHistory().isEmpty()) { piece.setDiceValue(0); }
                        addActiveToken(id);
                    }
                }
            }
        }
    }

    public void setLastRoll(int lastRoll) {
        this.lastRoll = lastRoll;
    }

    // pixel path from startId to finalId, forward when moveValue is 1, backward otherwise
    private List<int[]> computePath(int startId, int finalId, int moveValue, int tileColor, PlayerState piece) {
        // Starts at startId and steps through next fields (moveValue 1) or previous fields (any
        // other value) for the piece's colour until finalId, joining buildLine segments between
        // each pair of cell corners. A -1 from the board ends the walk early, every id visited
        // needs a pixel entry, and the result is empty when the map is missing. Example: 10 → 11 →
        // 12 gives line(10,11) plus line(11,12), with the corner of 11 appearing twice.
        BoardField currentField;
        List<int[]> history = new ArrayList<>();
        if (GameFragment2.cellPixelPositions != null) {
            int fromX = -1;
            int fromY = -1;
            int fromId = startId;
            while (fromId > -1) {
                int[] coords = GameFragment2.cellPixelPositions.get(fromId);
                // The first field only sets the starting corner; no segment is added yet.
                if (fromX == -1 && fromY == -1) {
                    fromX = coords[0];
                    fromY = coords[1];
                    // For forward paths putPiece records the history index at which each field
                    // before finalId is reached: 0 for the start, and the last point of the
                    // segment ending there for later fields.
                    if (moveValue == 1 && fromId != finalId){
                        piece.putPiece(history.size(), fromId);
                    }
                } else {
                    history.addAll(buildLine(fromX, fromY, coords[0], coords[1]));
                    fromX = coords[0];
                    fromY = coords[1];
                    if (moveValue == 1 && fromId != finalId){
                        piece.putPiece(history.size() - 1, fromId);
                    }
                }
                // Once finalId has been processed fromId becomes -1, which ends the loop.
                if (fromId != finalId) {
                    currentField = board.findField(fromId);
                    if (moveValue == 1) {
                        fromId = currentField.getNextFieldId(tileColor);
                    } else {
                        fromId = currentField.getPreviousFieldId(tileColor);
                    }
                } else {
                    fromId = -1;
                }
            }
        }
        return history;
    }

    // Bresenham line between two points, keeping every second point and both ends
    private ArrayList<int[]> buildLine(int startX, int startY, int endX, int endY) {
        // dx1/dy1 is the diagonal step and dx2/dy2 the straight step along the longer axis; the
        // error term n, started at half the long length, decides which one to take. Example: (0,0)
        // to (5,0) yields x = 0, 2, 4, 5. Equal end points give only the start point.
        int dx1 = 0, dy1 = 0, dx2 = 0, dy2 = 0;
        ArrayList<int[]> line = new ArrayList<>();
        int difx = endX - startX;
        int dify = endY - startY;
        dx1 = dx2 = difx < 0 ? -1 : difx > 0 ? 1 : 0;
        dy1 = dify < 0 ? -1 : dify > 0 ? 1 : 0;
        int maxX = Math.abs(difx);
        int maxY = Math.abs(dify);
        // When the vertical distance is at least the horizontal one, y becomes the long axis: the
        // straight step moves only in y and the two lengths swap.
        if (!(maxX > maxY)) {
            dx2 = 0;
            dy2 = dify < 0 ? -1 : dify > 0 ? 1 : 0;
            maxX = Math.abs(dify);
            maxY = Math.abs(difx);
        }
        int n = maxX >> 1;
        for (int i = 0; i <= maxX; i++) {
            int[] segment = new int[]{startX, startY};
            // Keeping every second point thins the path while the last point still lands exactly
            // on the end.
            if (i==0 || i % 2 == 0 || i == maxX) {
                line.add(segment);
            }
            // Adding the short length each step and taking a diagonal step whenever the sum
            // reaches the long length spreads the short-axis moves evenly.
            n += maxY;
            if (n >= maxX) {
                n -= maxX;
                startX += dx1;
                startY += dy1;
            } else {
                startX += dx2;
                startY += dy2;
            }
        }
        return line;
    }

    /**
     * Returns this player's tokens standing on fieldId as id and field pairs. Each slot of this
     * player's block must be non-null, since it is unboxed for the comparison; an unknown key
     * yields an empty array.
     */
    public TokenState[] getPiecesOnField(int fieldId) {

        List<TokenState> tokens = new ArrayList<>();
        switch (playerKey) {
            case "p1":
                if (state.getE() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getE()); state.setTokenId(1); tokens.add(state); }
                if (state.getF() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getF()); state.setTokenId(2); tokens.add(state); }
                if (state.getG() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getG()); state.setTokenId(3); tokens.add(state); }
                if (state.getH() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getH()); state.setTokenId(4); tokens.add(state); }
                break;
            case "p2":
                if (state.getI() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getI()); state.setTokenId(5); tokens.add(state); }
                if (state.getJ() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getJ()); state.setTokenId(6); tokens.add(state); }
                if (state.getK() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getK()); state.setTokenId(7); tokens.add(state); }
                if (state.getL() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getL()); state.setTokenId(8); tokens.add(state); }
                break;
            case "p3":
                if (state.getN() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getN()); state.setTokenId(9); tokens.add(state); }
                if (state.getO() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getO()); state.setTokenId(10); tokens.add(state); }
                if (state.getP() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getP()); state.setTokenId(11); tokens.add(state); }
                if (state.getQ() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getQ()); state.setTokenId(12); tokens.add(state); }
                break;
            case "p4":
                if (state.getR() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getR()); state.setTokenId(13); tokens.add(state); }
                if (state.getS() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getS()); state.setTokenId(14); tokens.add(state); }
                if (state.getV() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getV()); state.setTokenId(15); tokens.add(state); }
                if (state.getW() == fieldId) { TokenState state = new TokenState(); state.setFieldPosition(getState().getW()); state.setTokenId(16); tokens.add(state); }
                break;
        }

        return tokens.toArray(new TokenState[tokens.size()]);
    }

    public List<Move> buildMoves(TokenState[] tokens, String playerId, String gameId, String dbId, int gameType) {
        List<Move> tempMoves = new ArrayList<>();
        for (TokenState token : tokens) {
            // Every token is rated against the same rollResult, so rollDice must come first.
            Move tempMove = buildMove(token.getTokenId(), token.getFieldPosition(), getRollResult(), playerId, gameId, dbId, gameType);
            tempMoves.add(tempMove);
        }
        return tempMoves;
    }

    /**
     * Fills startRow with the token id, startCol with the start field, endRow with the target
     * field and endCol with the steps taken. A BASE token moves only on a 6, one step to its next
     * field; a HOME token or an unknown field never moves; others step moveIndex times and become
     * UNMOVABLE if a step leaves the track. getPieceById(tokenId) must find a piece, since its
     * colour picks the route.
     */
    private Move buildMove(int tokenId, int fieldId, int moveIndex, String playerId, String gameId, String dbId, int gameType) {

        Move move = new Move();
        move.startRow = tokenId;
        BoardField currentField = board.findField(fieldId);
        if (currentField != null) {
            if (currentField.getType().equals(BoardField.BoardFieldType.BASE)) {
                if (moveIndex == 6) {
                    if (currentField != null) {
                        int tileColor = getPieceById(tokenId).getPlayerColor();
                        int targetFieldId = currentField.getNextFieldId(tileColor);
                        BoardField targetField = board.findField(targetFieldId);
                        if (targetField != null) {
                            move.startCol = currentField.getId();
                            move.endRow = targetField.getId();
                            move.endCol = 1;
                            move.priority = Move.Priority.SPAWN;
                        } else {
                            move.priority = Move.Priority.UNMOVABLE;
                            // A missing field after base is reported to Crashlytics with the game
                            // context, but the exception is caught here, so the move just stays
                            // UNMOVABLE with startCol and endRow not set.
                            String resultMessage = "InvalidNextFieldException: empty next field for spawn token: ";
                            try {
                                resultMessage += "\n\tCurrent field id=" + currentField.getId();
                                resultMessage += "\n\tNext field id=" + targetFieldId;
                                resultMessage += "\n\tTokenId=" + tokenId;
                                resultMessage += "\n\tPlayer position=" + tileColor;
                                resultMessage += "\n\tPlayer id=" + playerId;
                                resultMessage += "\n\tGameId=" + gameId;
                                resultMessage += "\n\tDbId=" + dbId;
                                resultMessage += "\n\tPlayer count=" + playerCount;
                                resultMessage += "\n\tPlayer key=" + playerKey;
                                resultMessage += "\n\tCurrent Move=" + (state != null ? new Gson().toJson(state) : "");
                                resultMessage += "\n\tPlayer tokens=" + (state != null ? new Gson().toJson(getTokens()) : "");
                                resultMessage += "\n\tGameType=" + gameType;
                                throw new Exception(resultMessage);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                Crashlytics.logException(exception);
                            }
                        }
                    } else {
                        move.priority = Move.Priority.UNMOVABLE;
                    }
                } else {
                    move.priority = Move.Priority.UNMOVABLE;
                }
            } else if (currentField.getType().equals(BoardField.BoardFieldType.HOME)) {
                move.priority = Move.Priority.UNMOVABLE;
            } else {
                if (currentField != null) {
                    int pathCount = 0;
                    BoardField targetField = currentField;
                    // pathCount counts successful steps; a -1 next id or an id the board does not
                    // know stops the loop with a null target. Example: roll 3 from a field whose
                    // next fields are 21, 22 and 23 ends on 23 with endCol 3.
                    for (int z = 1; z <= moveIndex && targetField != null; z++) {
                        int tileColor = getPieceById(tokenId).getPlayerColor();
                        int targetFieldId = targetField.getNextFieldId(tileColor);
                        if (targetFieldId > -1) {
                            BoardField newTarget = board.findField(targetFieldId);
                            targetField = newTarget;
                            pathCount++;
                        } else {
                            targetField = null;
                        }
                    }
                    if (targetField != null) {
                        move.startCol = currentField.getId();
                        move.endRow = targetField.getId();
                        move.endCol = pathCount;
                        // The KILL check runs before HOME: an opponent token on a non-safe target
                        // makes the move a capture, a HOME target otherwise scores as HOME, and
                        // anything else is NORMAL.
                        if (!targetField.getType().equals(BoardField.BoardFieldType.SAFE_ZONE) && hasOwnToken(targetField.getId())) {
                            move.priority = Move.Priority.KILL;
                        } else if (targetField.getType().equals(BoardField.BoardFieldType.HOME)) {
                            move.priority = Move.Priority.HOME;
                        } else {
                            move.priority = Move.Priority.NORMAL;
                        }
                    } else {
                        move.priority = Move.Priority.UNMOVABLE;
                    }
                } else {
                    move.priority = Move.Priority.UNMOVABLE;
                }
            }
        } else {
            move.priority = Move.Priority.UNMOVABLE;
        }
        return move;
    }

    /**
     * Returns true when any token outside this player's block stands on fieldId: each key checks
     * the other three blocks and skips null slots. An unknown key returns false.
     */
    private boolean hasOwnToken(int fieldId) {
        int result = 0;

        switch (playerKey) {
            case "p1":
                if (getState().getI() != null && getState().getI() == fieldId) { result += 1; }
                if (getState().getJ() != null && getState().getJ() == fieldId) { result += 1; }
                if (getState().getK() != null && getState().getK() == fieldId) { result += 1; }
                if (getState().getL() != null && getState().getL() == fieldId) { result += 1; }
                // p3
                if (getState().getN() != null && getState().getN() == fieldId) { result += 1; }
                if (getState().getO() != null && getState().getO() == fieldId) { result += 1; }
                if (getState().getP() != null && getState().getP() == fieldId) { result += 1; }
                if (getState().getQ() != null && getState().getQ() == fieldId) { result += 1; }
                // p4
                if (getState().getR() != null && getState().getR() == fieldId) { result += 1; }
                if (getState().getS() != null && getState().getS() == fieldId) { result += 1; }
                if (getState().getV() != null && getState().getV() == fieldId) { result += 1; }
                if (getState().getW() != null && getState().getW() == fieldId) { result += 1; }
                break;
            case "p2":
                if (getState().getE() != null && getState().getE() == fieldId) { result += 1; }
                if (getState().getF() != null && getState().getF() == fieldId) { result += 1; }
                if (getState().getG() != null && getState().getG() == fieldId) { result += 1; }
                if (getState().getH() != null && getState().getH() == fieldId) { result += 1; }
                // p3
                if (getState().getN() != null && getState().getN() == fieldId) { result += 1; }
                if (getState().getO() != null && getState().getO() == fieldId) { result += 1; }
                if (getState().getP() != null && getState().getP() == fieldId) { result += 1; }
                if (getState().getQ() != null && getState().getQ() == fieldId) { result += 1; }
                // p4
                if (getState().getR() != null && getState().getR() == fieldId) { result += 1; }
                if (getState().getS() != null && getState().getS() == fieldId) { result += 1; }
                if (getState().getV() != null && getState().getV() == fieldId) { result += 1; }
                if (getState().getW() != null && getState().getW() == fieldId) { result += 1; }

                break;
            case "p3":
                if (getState().getE() != null && getState().getE() == fieldId) { result += 1; }
                if (getState().getF() != null && getState().getF() == fieldId) { result += 1; }
                if (getState().getG() != null && getState().getG() == fieldId) { result += 1; }
                if (getState().getH() != null && getState().getH() == fieldId) { result += 1; }
                // p2
                if (getState().getI() != null && getState().getI() == fieldId) { result += 1; }
                if (getState().getJ() != null && getState().getJ() == fieldId) { result += 1; }
                if (getState().getK() != null && getState().getK() == fieldId) { result += 1; }
                if (getState().getL() != null && getState().getL() == fieldId) { result += 1; }
                // p4
                if (getState().getR() != null && getState().getR() == fieldId) { result += 1; }
                if (getState().getS() != null && getState().getS() == fieldId) { result += 1; }
                if (getState().getV() != null && getState().getV() == fieldId) { result += 1; }
                if (getState().getW() != null && getState().getW() == fieldId) { result += 1; }
                break;
            case "p4":
                if (getState().getE() != null && getState().getE() == fieldId) { result += 1; }
                if (getState().getF() != null && getState().getF() == fieldId) { result += 1; }
                if (getState().getG() != null && getState().getG() == fieldId) { result += 1; }
                if (getState().getH() != null && getState().getH() == fieldId) { result += 1; }
                // p2
                if (getState().getI() != null && getState().getI() == fieldId) { result += 1; }
                if (getState().getJ() != null && getState().getJ() == fieldId) { result += 1; }
                if (getState().getK() != null && getState().getK() == fieldId) { result += 1; }
                if (getState().getL() != null && getState().getL() == fieldId) { result += 1; }
                // p3
                if (getState().getN() != null && getState().getN() == fieldId) { result += 1; }
                if (getState().getO() != null && getState().getO() == fieldId) { result += 1; }
                if (getState().getP() != null && getState().getP() == fieldId) { result += 1; }
                if (getState().getQ() != null && getState().getQ() == fieldId) { result += 1; }
                break;
        }
        return result > 0;
    }

    /**
     * Appends "tokenId,from,to,1,homeFlag" to moveLog, with homeFlag 1 only for HOME moves, then
     * moves the token in the state; token 2 going from 14 to 17 on a NORMAL move logs
     * "2,14,17,1,0". A KILL then adds the captured token's entry after this one so replay handles
     * both in order, and HOME sets pendingHome for an extra roll.
     */
    public void applyMove(Move move) {
        // log entry: tokenId,fromField,toField,forward flag,reached-home flag
        if (moveLog != null && !moveLog.isEmpty()) {
            moveLog += "###" + move.startRow + "," + move.startCol + "," + move.endRow + "," + 1;
        } else {
            moveLog = move.startRow + "," + move.startCol + "," + move.endRow + "," + 1;
        }

        if (move.priority.equals(Move.Priority.HOME)) {
            moveLog += "," + 1;
        } else {
            moveLog += "," + 0;
        }
        // The own token is written before resolveKill runs; resolveKill searches only the other
        // blocks for the field, so it finds the opponent rather than this token.
        setTokenField(move.startRow, move.endRow);
        if (move.priority.equals(Move.Priority.KILL)) {
            resolveKill(move.endRow);
        } else if (move.priority.equals(Move.Priority.HOME)) {
            setPendingHome(true);
        }
    }

    /**
     * Writes fieldId into the slot for token ids 1 to 16; any other id changes nothing.
     */
    private void setTokenField(int tokenId, int fieldId) {
        switch (tokenId) {
            case 1:
                getState().setE(fieldId);
                break;
            case 2:
                getState().setF(fieldId);
                break;
            case 3:
                getState().setG(fieldId);
                break;
            case 4:
                getState().setH(fieldId);
                break;
            case 5:
                getState().setI(fieldId);
                break;
            case 6:
                getState().setJ(fieldId);
                break;
            case 7:
                getState().setK(fieldId);
                break;
            case 8:
                getState().setL(fieldId);
                break;
            case 9:
                getState().setN(fieldId);
                break;
            case 10:
                getState().setO(fieldId);
                break;
            case 11:
                getState().setP(fieldId);
                break;
            case 12:
                getState().setQ(fieldId);
                break;
            case 13:
                getState().setR(fieldId);
                break;
            case 14:
                getState().setS(fieldId);
                break;
            case 15:
                getState().setV(fieldId);
                break;
            case 16:
                getState().setW(fieldId);
                break;
        }
    }

    // sends the opponent token on fieldId back to the first free field of its base
    private void resolveKill(int fieldId) {
        // Finds the first opponent slot on fieldId in a fixed order, takes that token's group,
        // collects the fields its group's tokens occupy and moves it to the first base field from
        // board.getBaseIds not among them. The log gets "id,fieldId,baseField,0,0", direction 0 so
        // replay walks previous fields back to base. If no opponent is found or every base field
        // is taken, nothing changes and pendingKill stays unset.
        int targetGroup = -1;
        int targetId = -1;
        List<Integer> banList = new ArrayList<>();
        int playerGroup = -1;
        switch (playerKey) {
            case "p1":
                playerGroup = 0;
                break;
            case "p2":
                playerGroup = 1;
                break;
            case "p3":
                playerGroup = 2;
                break;
            case "p4":
                playerGroup = 3;
                break;
        }

        switch (playerGroup) {
            case 0:
                if (getState().getI() != null && getState().getI() == fieldId) {
                    targetGroup = playerCount == 2 ? 2 : 1;
                    targetId = 5;
                } else if (getState().getJ() != null && getState().getJ() == fieldId) {
                    targetGroup = playerCount == 2 ? 2 : 1;
                    targetId = 6;
                } else if (getState().getK() != null && getState().getK() == fieldId) {
                    targetGroup = playerCount == 2 ? 2 : 1;
                    targetId = 7;
                } else if (getState().getL() != null && getState().getL() == fieldId) {
                    targetGroup = playerCount == 2 ? 2 : 1;
                    targetId = 8;
                } else if (getState().getN() != null && getState().getN() == fieldId) {
                    targetGroup = 2;
                    targetId = 9;
                } else if (getState().getO() != null && getState().getO() == fieldId) {
                    targetGroup = 2;
                    targetId = 10;
                } else if (getState().getP() != null && getState().getP() == fieldId) {
                    targetGroup = 2;
                    targetId = 11;
                } else if (getState().getQ() != null && getState().getQ() == fieldId) {
                    targetGroup = 2;
                    targetId = 12;
                } else if (getState().getR() != null && getState().getR() == fieldId) {
                    targetGroup = 3;
                    targetId = 13;
                } else if (getState().getS() != null && getState().getS() == fieldId) {
                    targetGroup = 3;
                    targetId = 14;
                } else if (getState().getV() != null && getState().getV() == fieldId) {
                    targetGroup = 3;
                    targetId = 15;
                } else if (getState().getW() != null && getState().getW() == fieldId) {
                    targetGroup = 3;
                    targetId = 16;
                }
                break;
            case 1:
                if (getState().getE() != null && getState().getE() == fieldId) {
                    targetGroup = 0;
                    targetId = 1;
                } else if (getState().getF() != null && getState().getF() == fieldId) {
                    targetGroup = 0;
                    targetId = 2;
                } else if (getState().getG() != null && getState().getG() == fieldId) {
                    targetGroup = 0;
                    targetId = 3;
                } else if (getState().getH() != null && getState().getH() == fieldId) {
                    targetGroup = 0;
                    targetId = 4;
                } else if (getState().getN() != null && getState().getN() == fieldId) {
                    targetGroup = 2;
                    targetId = 9;
                } else if (getState().getO() != null && getState().getO() == fieldId) {
                    targetGroup = 2;
                    targetId = 10;
                } else if (getState().getP() != null && getState().getP() == fieldId) {
                    targetGroup = 2;
                    targetId = 11;
                } else if (getState().getQ() != null && getState().getQ() == fieldId) {
                    targetGroup = 2;
                    targetId = 12;
                } else if (getState().getR() != null && getState().getR() == fieldId) {
                    targetGroup = 3;
                    targetId = 13;
                } else if (getState().getS() != null && getState().getS() == fieldId) {
                    targetGroup = 3;
                    targetId = 14;
                } else if (getState().getV() != null && getState().getV() == fieldId) {
                    targetGroup = 3;
                    targetId = 15;
                } else if (getState().getW() != null && getState().getW() == fieldId) {
                    targetGroup = 3;
                    targetId = 16;
                }
                break;
            case 2:
                if (getState().getE() != null && getState().getE() == fieldId) {
                    targetGroup = 0;
                    targetId = 1;
                } else if (getState().getF() != null && getState().getF() == fieldId) {
                    targetGroup = 0;
                    targetId = 2;
                } else if (getState().getG() != null && getState().getG() == fieldId) {
                    targetGroup = 0;
                    targetId = 3;
                } else if (getState().getH() != null && getState().getH() == fieldId) {
                    targetGroup = 0;
                    targetId = 4;
                }
                // A separate chain from the one above, so when tokens 1 to 4 and another block
                // share the field, a match here replaces the one found there.
                if (getState().getI() != null && getState().getI() == fieldId) {
                    targetGroup = 1;
                    targetId = 5;
                } else if (getState().getJ() != null && getState().getJ() == fieldId) {
                    targetGroup = 1;
                    targetId = 6;
                } else if (getState().getK() != null && getState().getK() == fieldId) {
                    targetGroup = 1;
                    targetId = 7;
                } else if (getState().getL() != null && getState().getL() == fieldId) {
                    targetGroup = 1;
                    targetId = 8;
                } else if (getState().getR() != null && getState().getR() == fieldId) {
                    targetGroup = 3;
                    targetId = 13;
                } else if (getState().getS() != null && getState().getS() == fieldId) {
                    targetGroup = 3;
                    targetId = 14;
                } else if (getState().getV() != null && getState().getV() == fieldId) {
                    targetGroup = 3;
                    targetId = 15;
                } else if (getState().getW() != null && getState().getW() == fieldId) {
                    targetGroup = 3;
                    targetId = 16;
                }
                break;
            case 3:
                if (getState().getE() != null && getState().getE() == fieldId) {
                    targetGroup = 0;
                    targetId = 1;
                } else if (getState().getF() != null && getState().getF() == fieldId) {
                    targetGroup = 0;
                    targetId = 2;
                } else if (getState().getG() != null && getState().getG() == fieldId) {
                    targetGroup = 0;
                    targetId = 3;
                } else if (getState().getH() != null && getState().getH() == fieldId) {
                    targetGroup = 0;
                    targetId = 4;
                }
                if (getState().getI() != null && getState().getI() == fieldId) {
                    targetGroup = 1;
                    targetId = 5;
                } else if (getState().getJ() != null && getState().getJ() == fieldId) {
                    targetGroup = 1;
                    targetId = 6;
                } else if (getState().getK() != null && getState().getK() == fieldId) {
                    targetGroup = 1;
                    targetId = 7;
                } else if (getState().getL() != null && getState().getL() == fieldId) {
                    targetGroup = 1;
                    targetId = 8;
                } else if (getState().getN() != null && getState().getN() == fieldId) {
                    targetGroup = 2;
                    targetId = 9;
                } else if (getState().getO() != null && getState().getO() == fieldId) {
                    targetGroup = 2;
                    targetId = 10;
                } else if (getState().getP() != null && getState().getP() == fieldId) {
                    targetGroup = 2;
                    targetId = 11;
                } else if (getState().getQ() != null && getState().getQ() == fieldId) {
                    targetGroup = 2;
                    targetId = 12;
                }
                break;
        }
        if (targetGroup > -1) {
            switch (targetGroup) {
                case 0:
                    banList.add(getState().getE());
                    banList.add(getState().getF());
                    banList.add(getState().getG());
                    banList.add(getState().getH());
                    break;
                case 1:
                    banList.add(getState().getI());
                    banList.add(getState().getJ());
                    banList.add(getState().getK());
                    banList.add(getState().getL());
                    break;
                case 2:
                    if (playerCount == 2) {
                        banList.add(getState().getI());
                        banList.add(getState().getJ());
                        banList.add(getState().getK());
                        banList.add(getState().getL());
                    } else {
                        banList.add(getState().getN());
                        banList.add(getState().getO());
                        banList.add(getState().getP());
                        banList.add(getState().getQ());
                    }
                    break;
                case 3:
                    banList.add(getState().getR());
                    banList.add(getState().getS());
                    banList.add(getState().getV());
                    banList.add(getState().getW());
                    break;
            }
            int targetFieldId = -1;
            // banList may hold null for empty slots; contains still compares each base id by
            // value.
            Integer[] freeFields = board.getBaseIds(targetGroup);
            for (int freeFieldId : freeFields) {
                if (banList.contains(freeFieldId)) {
                    continue;
                }
                targetFieldId = freeFieldId;
                break;
            }
            if (targetFieldId > -1) {
                // Logged after the capturing move's entry so the replay order matches play.
                if (moveLog != null && !moveLog.isEmpty()) {
                    moveLog += "###" + targetId + "," + fieldId + "," + targetFieldId + "," + 0 + ",0";
                } else {
                    moveLog = targetId + "," + fieldId + "," + targetFieldId + "," + 0 + ",0";
                }
                setTokenField(targetId, targetFieldId);
                setPendingKill(true);
            }
        }
    }

    /**
     * Counts this player's tokens on BASE fields. Each of the four slots must be non-null and
     * known to the board, since findField's result is used without a check; an unknown key gives
     * 0.
     */
    public int countAtBase() {
        int count = 0;

        switch (playerKey) {
            case "p1":
                if (board.findField(getState().getE()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                if (board.findField(getState().getF()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                if (board.findField(getState().getG()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                if (board.findField(getState().getH()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                break;
            case "p2":
                if (board.findField(getState().getI()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                if (board.findField(getState().getJ()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                if (board.findField(getState().getK()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                if (board.findField(getState().getL()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                break;
            case "p3":
                if (board.findField(getState().getN()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                if (board.findField(getState().getO()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                if (board.findField(getState().getP()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                if (board.findField(getState().getQ()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                break;
            case "p4":
                if (board.findField(getState().getR()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                if (board.findField(getState().getS()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                if (board.findField(getState().getV()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                if (board.findField(getState().getW()).getType().equals(
                        BoardField.BoardFieldType.BASE))
                    count++;
                break;
        }

        return count;
    }

    /**
     * Kick-start is tried first, then forced, then normal; only the first two send the event log.
     * Debug mode toasts "rollIndex,mode,result" with mode 1, 2 or 0, so a normal 4 at rollIndex 3
     * shows "3,0,4". Every path then counts the roll and stores its result in rollHistory.
     */
    public void rollDice(Activity activity) {
        if (isKickStart()) {
            logRollEvent(activity);
            rollKickStart();
            if (AppPreferences.getInstance().isDebugMode()) {
                ToastManager.getInstance().showMessage("now Doing Kick starter DICE roll", false);
                ToastHelper.showToast(activity, rollIndex + "," + 1 + "," + rollResult + "\n", true);
            }
        } else if (isForcedRoll()) {
            logRollEvent(activity);
            rollForced();
            if (AppPreferences.getInstance().isDebugMode()) {
                ToastManager.getInstance().showMessage("now Doing forced DICE roll", false);
                ToastHelper.showToast(activity, rollIndex + "," + 2 + "," + rollResult + "\n", true);
            }
        } else {
            rollNormal();
            if (AppPreferences.getInstance().isDebugMode()) {
                ToastManager.getInstance().showMessage("now Doing normal DICE roll", false);
                ToastHelper.showToast(activity, rollIndex + "," + 0 + "," + rollResult + "\n", true);
            }
        }
        // rollIndex rises after the mode was chosen, so the first roll of a game is compared with
        // the kick-start count as index 0.
        setRollIndex(getRollIndex() + 1);
        turnCount++;
        rollHistory.add(getRollResult());
    }

    private void logRollEvent(Activity activity) {
        JsonObject rootObject = new JsonObject();
        JsonObject headerObj = new JsonObject();
        JsonObject userObj = new JsonObject();
        JsonObject dataObj = new JsonObject();

        headerObj.addProperty("versionName", "3.44");
        userObj.addProperty("uniqueId", 1);
        // activity must be a MainActivity, since it is cast to read the user type; a null user
        // type is sent as an empty string.
        String gmDraw = ((MainActivity) activity).getUserType();
        userObj.addProperty("type", (gmDraw == null ? "" : gmDraw));
        headerObj.addProperty("callType", 0);
        headerObj.addProperty("callName", "event");
        dataObj.addProperty("eId", "P6 changed");
        dataObj.addProperty("appNm", "ludo");
        // property1 carries this player's four slot values joined by commas; an unknown key sends
        // an empty string.
        switch (playerKey) {
            case "p1":
                dataObj.addProperty("property1", getState().getE() + "," + getState().getF() + "," + getState().getG() + "," + getState().getH());
                break;
            case "p2":
                dataObj.addProperty("property1", getState().getI() + "," + getState().getJ() + "," + getState().getK() + "," + getState().getL());
                break;
            case "p3":
                dataObj.addProperty("property1", getState().getN() + "," + getState().getO() + "," + getState().getP() + "," + getState().getQ());
                break;
            case "p4":
                dataObj.addProperty("property1", getState().getR() + "," + getState().getS() + "," + getState().getV() + "," + getState().getW());
                break;
            default:
                dataObj.addProperty("property1", "");
                break;
        }

        rootObject.add("header", headerObj);
        rootObject.add("user", userObj);
        rootObject.add("data", dataObj);
        // The object is sent as {header, user, data} text through AppUtils.logToServer.
        AppUtils.logToServer(rootObject.toString());
    }

    private boolean isKickStart() {
        final int skip = AppPreferences.getInstance().getInitialKickStartTurnCount();
        final int start = AppPreferences.getInstance().getTurnsToStuckPlayerKickStarter();
        final int end = start + AppPreferences.getInstance().getStuckPlayerKickStarterDuration();
        // && binds tighter than ||, so this reads (all four tokens in base or home and start ≤
        // diceValue < end) or rollIndex < skip. Example: start 5 and duration 2 give end 7;
        // diceValue 5 or 6 qualifies while no token is on the track, and every roll before
        // rollIndex reaches skip is a kick-start roll.
        return (countAtHome() + countAtBase()) == 4 && (getDiceValue() > start - 1 && getDiceValue() < end) || (getRollIndex() < skip);
    }

    private boolean isForcedRoll() {
        int start = AppPreferences.getInstance().getTurnsToStuckPlayerKickStarter();
        int end = start + AppPreferences.getInstance().getStuckPlayerKickStarterDuration();
        // True once diceValue reaches end, with no check of token positions; rollDice asks only
        // after isKickStart is false. Start 5 and duration 2 make every roll forced from diceValue
        // 7 on.
        return getDiceValue() > end - 1;
    }

    private void rollNormal() {
        int result = randomRoll(false);
        setRollResult(result);
    }

    private void rollKickStart() {
        int result = randomRoll(true);
        setRollResult(result);
    }

    private void rollForced() {
        int start = AppPreferences.getInstance().getTurnsToStuckPlayerKickStarter();
        int end = start + AppPreferences.getInstance().getStuckPlayerKickStarterDuration();
        int result = 6;
        // With nextBoolean false and diceValue below end + 2 the roll is a random kick-start one;
        // otherwise it is a 6. Example with end 7: diceValue 7 or 8 gives a random roll half the
        // time, and 9 or more always gives 6.
        boolean randomed = new Random().nextBoolean();
        if (!randomed && getDiceValue() < end + 2) {
            result = randomRoll(true);
            setRollResult(result);
        } else {
            setRollResult(6);
        }
    }

    // with kick start the wider range makes a six more likely
    private int randomRoll(boolean activateKickStart) {
        // Buckets of 100 give faces 1 to 5 and everything from 500 up is a six: 100 of 600 values
        // normally, about 17 percent, but 200 of 700 with kick-start, about 29 percent.
        Random random = new Random();
        int random1 = random.nextInt(600);
        if (activateKickStart) random1 = random.nextInt(700);
        int result;
        if (random1 < 100) {
            result = 1;
        } else if (random1 >= 100 && random1 < 200) {
            result = 2;
        } else if (random1 >= 200 && random1 < 300) {
            result = 3;
        } else if (random1 >= 300 && random1 < 400) {
            result = 4;
        } else if (random1 >= 400 && random1 < 500) {
            result = 5;
        } else {
            result = 6;
            // A six resets diceValue to 0.
            setDiceValue(0);
        }
        return result;
    }

    public void setRollLocked(boolean rollLocked) {
        this.rollLocked = rollLocked;
    }

    public boolean isRollLocked() {
        return rollLocked;
    }

    /**
     * Returns all four of this player's tokens with their fields, in token order. Each slot must
     * be non-null, since it is unboxed; an unknown key gives an empty array.
     */
    public TokenState[] getTokens() {
        List<TokenState> tokens = new ArrayList<>();
        switch (playerKey) {
            case "p1":
                TokenState state1 = new TokenState();
                state1.setFieldPosition(getState().getE());
                state1.setTokenId(1);
                TokenState state2 = new TokenState();
                state2.setFieldPosition(getState().getF());
                state2.setTokenId(2);
                TokenState state3 = new TokenState();
                state3.setFieldPosition(getState().getG());
                state3.setTokenId(3);
                TokenState state4 = new TokenState();
                state4.setFieldPosition(getState().getH());
                state4.setTokenId(4);

                tokens.add(state1);
                tokens.add(state2);
                tokens.add(state3);
                tokens.add(state4);
                break;
            case "p2":
                TokenState state5 = new TokenState();
                state5.setFieldPosition(getState().getI());
                state5.setTokenId(5);
                TokenState state6 = new TokenState();
                state6.setFieldPosition(getState().getJ());
                state6.setTokenId(6);
                TokenState state7 = new TokenState();
                state7.setFieldPosition(getState().getK());
                state7.setTokenId(7);
                TokenState state8 = new TokenState();
                state8.setFieldPosition(getState().getL());
                state8.setTokenId(8);
                tokens.add(state5);
                tokens.add(state6);
                tokens.add(state7);
                tokens.add(state8);
                break;
            case "p3":
                TokenState state9 = new TokenState();
                state9.setFieldPosition(getState().getN());
                state9.setTokenId(9);
                TokenState state10 = new TokenState();
                state10.setFieldPosition(getState().getO());
                state10.setTokenId(10);
                TokenState state11 = new TokenState();
                state11.setFieldPosition(getState().getP());
                state11.setTokenId(11);
                TokenState state12 = new TokenState();
                state12.setFieldPosition(getState().getQ());
                state12.setTokenId(12);
                tokens.add(state9);
                tokens.add(state10);
                tokens.add(state11);
                tokens.add(state12);
                break;
            case "p4":
                TokenState state13 = new TokenState();
                state13.setFieldPosition(getState().getR());
                state13.setTokenId(13);
                TokenState state14 = new TokenState();
                state14.setFieldPosition(getState().getS());
                state14.setTokenId(14);
                TokenState state15 = new TokenState();
                state15.setFieldPosition(getState().getV());
                state15.setTokenId(15);
                TokenState state16 = new TokenState();
                state16.setFieldPosition(getState().getW());
                state16.setTokenId(16);
                tokens.add(state13);
                tokens.add(state14);
                tokens.add(state15);
                tokens.add(state16);
                break;
        }
        return tokens.toArray(new TokenState[tokens.size()]);
    }

    public boolean isExtraRollAllowed() {
        boolean result = false;
        if (!isLocked() && countAtHome() < 4) {
            // Reads as (six and turnCount below 3) or pending kill or pending home. Because
            // rollDice has already counted the roll, a six on the first or second roll earns
            // another but a third six does not. Granting the roll clears both pending flags, so a
            // capture or reaching home earns one extra roll only.
            if (getRollResult() == 6 && getTurnCount() < 3 || isPendingKill() || isPendingHome()) {
                result = true;
                setPendingKill(false);
                setPendingHome(false);
            }
        }
        return result;
    }

    /**
     * Clears per-turn state; rollIndex, diceValue and rollResult carry over to the next turn.
     */
    public void resetTurn() {
        setPendingKill(false);
        setPendingHome(false);
        setLocked(false);
        clearActiveTokens();
        setTurnCount(0);
        rollHistory.clear();
    }

    private boolean isLocked() {
        return locked;
    }

    private boolean isPendingKill() {
        return pendingKill;
    }

    private boolean isPendingHome() {
        return pendingHome;
    }

    private int getTurnCount() {
        return turnCount;
    }

    private void setTurnCount(int turnCount) {
        this.turnCount = turnCount;
    }

    private void setPendingHome(boolean pending) {
        this.pendingHome = pending;
    }

    private void setPendingKill(boolean pending) {
        this.pendingKill = pending;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Counts sixes from the start of this turn's rolls and stops at the first other face; true for
     * three or more. Example: [6,6,6] gives true and [6,4,6,6] gives false.
     */
    public boolean hasRecentSixes() {
        int count = 0;
        Iterator<Integer> iterator = rollHistory.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == 6) {
                count++;
            } else {
                break;
            }
        }
        return count > 2;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public int getFieldId(int tokenId) {
        // Throws IndexOutOfBoundsException for a token id outside 1 to fieldIds.size().
        return fieldIds.get(tokenId - 1);
    }

    public void saveMoveLog() {
        if (getState() != null) {
            // A null moveLog is stored as an empty string, which hasSavedPiece and
            // restoreSavedPieces treat as no entries; without a state nothing is saved.
            getState().setM(moveLog == null ? "" : moveLog);
        }
    }

    public void setEndTime(long time) { this.endTime = time; }

    public long getEndTime() { return endTime; }

    public int countWinners() {
        int winners = 0;
        // Counts the P1 to P4 entries whose getS() equals 1; null entries and a null gameInfo add
        // nothing.
        if (gameInfo != null) {
            if (gameInfo.getP1() != null) {
                if (gameInfo.getP1().getS() == 1) { winners++; }
            }
            if (gameInfo.getP2() != null) {
                if (gameInfo.getP2().getS() == 1) { winners++; }

            }
            if (gameInfo.getP3() != null) {
                if (gameInfo.getP3().getS() == 1) { winners++; }

            }
            if (gameInfo.getP4() != null) {
                if (gameInfo.getP4().getS() == 1) { winners++; }
            }
        }
        return winners;
    }

    /**
     * Counts this player's tokens on HOME fields, with the same non-null slot rule as countAtBase;
     * four at home makes isExtraRollAllowed refuse.
     */
    public int countAtHome() {

        int count = 0;

        switch (playerKey) {
            case "p1":
                if (board.findField(getState().getE()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                if (board.findField(getState().getF()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                if (board.findField(getState().getG()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                if (board.findField(getState().getH()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                break;
            case "p2":
                if (board.findField(getState().getI()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                if (board.findField(getState().getJ()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                if (board.findField(getState().getK()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                if (board.findField(getState().getL()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                break;
            case "p3":
                if (board.findField(getState().getN()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                if (board.findField(getState().getO()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                if (board.findField(getState().getP()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                if (board.findField(getState().getQ()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                break;
            case "p4":
                if (board.findField(getState().getR()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                if (board.findField(getState().getS()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                if (board.findField(getState().getV()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                if (board.findField(getState().getW()).getType().equals(
                        BoardField.BoardFieldType.HOME))
                    count++;
                break;
        }

        return count;
    }

    public void setDiceValue(int result) { this.diceValue = result; }

    public int getDiceValue() {
        return diceValue;
    }

    private int getRollIndex() {
        return rollIndex;
    }

    private void setRollIndex(int rollIndex) { this.rollIndex = rollIndex; }

    public int getPlayerCount() { return playerCount; }

    public void setGameInfo(PlayerTokens gameInfo) { this.gameInfo = gameInfo; }

    public void setSelectedToken(int tokenId) { this.selectedToken = tokenId; }

    public int getSelectedToken() { return this.selectedToken; }

    public void setRollResult(int result) { this.rollResult = result; }

    public int getRollResult() { return rollResult; }

    public void setOffsets( int px, int py, int pz){
        offsetX = px;
        offsetY = py;
        offsetZ = pz;
    }

    /**
     * Token id and field id pair returned by getTokens and getPiecesOnField. As a non-static inner
     * class, each instance belongs to a PlayerSession; its accessors are package-private.
     */
    public class TokenState {

        private int tokenId;
        private int fieldPosition;

        int getTokenId() {
            return tokenId;
        }

        void setTokenId(int id) {
            this.tokenId = id;
        }

        int getFieldPosition() {
            return fieldPosition;
        }

        void setFieldPosition(int id) {
            this.fieldPosition = id;
        }
    }
}
