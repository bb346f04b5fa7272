/*
 * Mutable record for one player: fixed id and color, a dice value, home and board piece counts,
 * flags for rolling, finishing, playing and winning, a map from piece index to position, a turn
 * index and a list of path points. The getters return the live map and list, so callers can change
 * them in place. reset clears the map and path, sets dice value and turn index to -1 and playing
 * to false, and leaves the counts and other flags unchanged.
 */
package com.jaldarix.ludo.game_2.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerState {

    private final int playerId;
    private final int playerColor;
    /**
     * The list reference is final, so setPathHistory replaces its contents in place; a list
     * obtained earlier from getPathHistory sees the new points.
     */
    private final List<int[]> pathHistory;

    private int diceValue;
    private int piecesAtHome;
    private int piecesOnBoard;
    private boolean canRoll;
    private boolean finished;
    private Map<Integer, Integer> pieceMap;
    private int turnIndex;
    private boolean playing;
    private boolean winner;

    public PlayerState(int id, int color) {
        this.playerId = id;
        this.playerColor = color;

        pieceMap = new HashMap<>();
        pathHistory = new ArrayList<>();
    }

    public int getPlayerId() {
        return playerId;
    }

    public int getPlayerColor() {
        return playerColor;
    }

    public List<int[]> getPathHistory() {
        return pathHistory;
    }

    public void setPathHistory(List<int[]> pathList) {
        // Clears first, so passing the list that getPathHistory returned empties it: addAll then
        // has nothing to copy.
        pathHistory.clear();
        pathHistory.addAll(pathList);
    }

    public int getDiceValue() {
        return diceValue;
    }

    public void setDiceValue(int diceValue) {
        this.diceValue = diceValue;
    }

    public int getPiecesAtHome() {
        return piecesAtHome;
    }

    public void setPiecesAtHome(int piecesAtHome) {
        this.piecesAtHome = piecesAtHome;
    }

    public int getPiecesOnBoard() {
        return piecesOnBoard;
    }

    public void setPiecesOnBoard(int piecesOnBoard) {
        this.piecesOnBoard = piecesOnBoard;
    }

    public void setCanRoll(boolean canRoll) {
        this.canRoll = canRoll;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public Map<Integer, Integer> getPieceMap() {
        return pieceMap;
    }

    public void putPiece(int i, int pos) {
        // Keyed by piece index; putting the same index again overwrites that piece's earlier
        // position.
        pieceMap.put(i, pos);
    }

    public int getTurnIndex() {
        return turnIndex;
    }

    public void setTurnIndex(int turnIndex) {
        this.turnIndex = turnIndex;
    }

    public void resetTurnIndex() {
        // -1 marks no turn; a new player starts at 0 until this or setTurnIndex runs.
        this.turnIndex = -1;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isWinner() {
        return winner;
    }

    public void reset() {
        pieceMap.clear();
        pathHistory.clear();
        // -1 differs from the constructor's 0, so a reset player and a new one report different
        // dice values.
        diceValue = -1;
        resetTurnIndex();
        setPlaying(false);
    }
}
