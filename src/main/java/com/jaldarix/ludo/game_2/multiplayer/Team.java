/*
 * Package-private group of PlayerState objects under a fixed id with a finished flag. getPieces
 * returns the live list, so adding through it or through addPiece changes the same team.
 */
package com.jaldarix.ludo.game_2.multiplayer;

import java.util.ArrayList;
import java.util.List;

class Team {
    private final int id;
    private List<PlayerState> pieces;
    private boolean finished;

    Team(int id) {
        this.id = id;
        this.pieces = new ArrayList<>();
    }

    int getId() {
        return id;
    }

    List<PlayerState> getPieces() {
        return pieces;
    }

    void addPiece(PlayerState piece) {
        pieces.add(piece);
    }

    boolean isFinished() {
        return finished;
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }
}
