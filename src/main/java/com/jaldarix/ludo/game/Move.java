/*
 * A mutable description of one candidate move: the pawn to move, a target field index, a step
 * count, a Priority category and the ordered field indices of its route. Callers fill it through
 * setters and addToPath.
 */
package com.jaldarix.ludo.game;

import java.util.ArrayList;
import java.util.List;

public class Move {

    private Pawn pawn;
    private int fieldIndex;
    private int steps;
    private Priority priority;
    /**
     * Created empty with the move. getPath hands out this same list, so edits made through it
     * change the move's route.
     */
    private final List<Integer> path;

    public Move() {
        this.path = new ArrayList<>();
    }

    public Pawn getPawn() {
        return pawn;
    }

    public void setPawn(Pawn pawn) {
        this.pawn = pawn;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public List<Integer> getPath() {
        return path;
    }

    public void addToPath(int index) {
        this.path.add(index);
    }

    public enum Priority {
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
        UNMOVABLE
    }
}
