/*
 * Groups BoardState objects under a fixed integer zone id and an occupied flag. The constructor,
 * addCell and the occupied accessors are package-private, so only code in the board package builds
 * and marks zones, while getCells exposes the live list.
 */
package com.jaldarix.ludo.board;

import java.util.ArrayList;
import java.util.List;

public class BoardZone {

    private final int zoneId;
    // Linked cell state owned by this zone.
    private List<BoardState> cells;
    private boolean occupied;

    BoardZone(int zoneId) {
        this.zoneId = zoneId;
        cells = new ArrayList<>();
    }

    public int getZoneId() {
        return zoneId;
    }

    public List<BoardState> getCells() {
        return cells;
    }

    void addCell(BoardState cell) {
        cells.add(cell);
    }

    boolean isOccupied() {
        return occupied;
    }

    void setOccupied(boolean occupied) {
        this.occupied = occupied;
    }
}
