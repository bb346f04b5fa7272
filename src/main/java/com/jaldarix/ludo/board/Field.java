package com.jaldarix.ludo.board;

/**
 * One square of SquareTable: its id and kind, the next and previous square on each player's path
 * (by player index 0..3) and its draw order for each board rotation.
 */
public class Field {

    public enum FieldKind {
        NORMAL,
        SAFE_ZONE,
        HOME,
        BASE
    }

    private final int id;
    private final FieldKind kind;
    private final int[] next;
    private final int[] previous;
    private final int[] progress;

    // The paths come in SquareTable's order: first, third, second and fourth player index.
    public Field(int id, FieldKind kind, int next0, int next2, int next1, int next3,
                 int previous0, int previous2, int previous1, int previous3,
                 int rot0, int rot90, int rot180, int rot270) {
        this.id = id;
        this.kind = kind;
        this.next = new int[]{next0, next1, next2, next3};
        this.previous = new int[]{previous0, previous1, previous2, previous3};
        this.progress = new int[]{rot0, rot90, rot180, rot270};
    }

    public int getId() {
        return id;
    }

    public FieldKind getKind() {
        return kind;
    }

    public int getNextField(int playerIndex) {
        return next[playerIndex];
    }

    public int getReturnField(int playerIndex) {
        return previous[playerIndex];
    }

    public int getProgress(int angle) {
        switch (angle) {
            case 90:
                return progress[1];
            case 180:
                return progress[2];
            case 270:
                return progress[3];
            default:
                return progress[0];
        }
    }
}
