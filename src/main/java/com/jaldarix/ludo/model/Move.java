/*
 * Mutable description of one candidate move: the token it moves, its step count, target square and
 * MoveType category, plus the ordered squares it passes through, filled through addToPath. getPath
 * hands back the live list, so changes made by callers show up in the move.
 */
package com.jaldarix.ludo.model;

import java.util.ArrayList;
import java.util.List;

public class Move {

    private MoveType type;
    private Token piece;
    private int steps;
    private int target;
    private final List<Integer> path =  new ArrayList<>();

    public Token getPiece() {
        return piece;
    }

    public void setPiece(Token piece) {
        this.piece = piece;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public MoveType getType() {
        return type;
    }

    public void setType(MoveType type) {
        this.type = type;
    }

    public List<Integer> getPath() {
        return path;
    }

    public void addToPath(int index) {
        path.add(index);
    }

    public enum MoveType {
        SPAWN,
        KILL,
        HOME,
        UNDERGROUND,
        ESCAPE,
        STEALTH_CHASE,
        EARLY_STEALTH,
        EXPENDABLE,
        NORMAL,
        HIGH_RISK,
        UNMOVABLE,
    }

}
