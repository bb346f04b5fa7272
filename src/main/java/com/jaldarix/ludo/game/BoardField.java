/*
 * Models one board square: it stores a start index and a home index for each player colour, a
 * display offset for each of four angles, and a live list of the pawns standing on it. Pawns are
 * matched by id plus colour, not by object reference, in containsPawn and removePawn. The modal
 * lookups gather all four colours' values in the cyclic order RED, GREEN, YELLOW, BLUE, beginning
 * at a preferred colour, and return the most repeated value. If no value repeats, they return the
 * preferred colour's own value.
 */
package com.jaldarix.ludo.game;

import java.util.ArrayList;
import java.util.List;

public class BoardField {

    private final int id;
    private final BoardFieldType type;
    /**
     * Per-colour indices set once in the constructor. getStartIndex and getHomeIndex choose among
     * them, and the blue value is also their fallback.
     */
    private final int redStart;
    private final int yellowStart;
    private final int greenStart;
    private final int blueStart;
    private final int redHome;
    private final int yellowHome;
    private final int greenHome;
    private final int blueHome;
    private final int baseOffset;
    private final int offset90;
    private final int offset180;
    private final int offset270;
    /**
     * Starts empty and changes only through addPawn and the remove methods, so the field holds
     * exactly the pawns callers placed on it.
     */
    private final List<Pawn> pawns;

    public BoardField(int id, BoardFieldType type, int redStart, int yellowStart, int greenStart, int blueStart,
                      int redHome, int yellowHome, int greenHome, int blueHome, int baseOffset,
                      int offset90, int offset180, int offset270) {
        this.id = id;
        this.type = type;
        this.redStart = redStart;
        this.yellowStart = yellowStart;
        this.greenStart = greenStart;
        this.blueStart = blueStart;
        this.redHome = redHome;
        this.yellowHome = yellowHome;
        this.greenHome = greenHome;
        this.blueHome = blueHome;
        this.baseOffset = baseOffset;
        this.offset90 = offset90;
        this.offset180 = offset180;
        this.offset270 = offset270;
        this.pawns = new ArrayList<>();
    }

    public void addPawn(Pawn pawn) {
        pawns.add(pawn);
    }

    public BoardFieldType getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    /**
     * Only 90, 180 and 270 select their own offset. 0, negative angles and any other value, such
     * as 45 or 360, all return baseOffset.
     */
    public int getOffsetForAngle(int angle) {
        int offset = baseOffset;
        switch (angle) {
            case 90:
                offset = offset90;
                break;
            case 180:
                offset = offset180;
                break;
            case 270:
                offset = offset270;
                break;
            default:
                break;
        }
        return offset;
    }

    /**
     * The result starts as blueStart, so BLUE and any colour not matched below both yield the blue
     * value.
     */
    public int getStartIndex(Player.PlayerColor color) {
        int val = blueStart;
        switch (color) {
            case RED:
                val = redStart;
                break;
            case GREEN:
                val = greenStart;
                break;
            case YELLOW:
                val = yellowStart;
                break;
            default:
                break;
        }
        return val;
    }

    /**
     * Builds the four start indices in cyclic colour order from preferredColor. For GREEN the
     * order is GREEN, YELLOW, BLUE, RED, because the ordinal 1 becomes 2, then 3, then wraps to 0.
     */
    public int modalStartIndex(Player.PlayerColor preferredColor) {
        int red = getStartIndex(preferredColor);
        int green = getStartIndex(colorForIndex(nextColorIndex(preferredColor.ordinal())));
        int end = getStartIndex(colorForIndex(nextColorIndex(colorForIndex(nextColorIndex(preferredColor.ordinal())).ordinal())));
        int blue = getStartIndex(colorForIndex(nextColorIndex(colorForIndex(nextColorIndex(colorForIndex(nextColorIndex(preferredColor.ordinal())).ordinal())).ordinal())));
        int[] elems = {red, green, end, blue};

        // A candidate must be repeated strictly more than the current max to win, so ties keep the
        // earlier one. With {5, 5, 9, 9}, i=0 counts 2 and takes 5; i=2 also counts 2 but does not
        // beat it, so 5 is returned. With all four values distinct, elems[0] stays the result. The
        // last entry needs no pass of its own, because any repeat of it is already counted from an
        // earlier entry.
        int best = elems[0];
        int max = 1;
        for (int i = 0; i < elems.length-1; i++) {
            int cur = elems[i];
            int rep = 0;
            for (int j = 0; j < elems.length; j++) {
                if (cur == elems[j])
                    rep++;
            }
            if (rep > max) {
                max = rep;
                best = cur;
            }
        }
        return best;
    }

    /**
     * Same cyclic gathering and strict most-repeated vote as modalStartIndex, applied to the home
     * indices.
     */
    public int modalHomeIndex(Player.PlayerColor preferredColor) {
        int one = getHomeIndex(preferredColor);
        int two = getHomeIndex(colorForIndex(nextColorIndex(preferredColor.ordinal())));
        int three = getHomeIndex(colorForIndex(nextColorIndex(colorForIndex(nextColorIndex(preferredColor.ordinal())).ordinal())));
        int four = getHomeIndex(colorForIndex(nextColorIndex(colorForIndex(nextColorIndex(colorForIndex(nextColorIndex(preferredColor.ordinal())).ordinal())).ordinal())));
        int[] elems = {one, two, three, four};

        int best = elems[0];
        int max = 1;
        for (int i = 0; i < elems.length-1; i++) {
            int cur = elems[i];
            int rep = 0;
            for (int j = 0; j < elems.length; j++) {
                if (cur == elems[j])
                    rep++;
            }
            if (rep > max) {
                max = rep;
                best = cur;
            }
        }
        return best;
    }

    /**
     * Advances a colour ordinal by one and wraps 3 back to 0, giving the cycle 0→1→2→3→0.
     */
    private int nextColorIndex(int index) {
        index++;
        if (index > 3)
            index = 0;

        return index;
    }

    /**
     * Relies on PlayerColor's declared order (RED, GREEN, YELLOW, BLUE) matching ordinals 0 to 3.
     * Index 0, and any value outside 1 to 3, gives RED.
     */
    private Player.PlayerColor colorForIndex(int index) {
        switch (index) {
            case 1:
                return Player.PlayerColor.GREEN;
            case 2:
                return Player.PlayerColor.YELLOW;
            case 3:
                return Player.PlayerColor.BLUE;
        }
        return Player.PlayerColor.RED;
    }

    public int getHomeIndex(Player.PlayerColor color) {
        int val = blueHome;
        switch (color) {
            case RED:
                val = redHome;
                break;
            case GREEN:
                val = greenHome;
                break;
            case YELLOW:
                val = yellowHome;
                break;
            default:
                break;
        }
        return val;
    }

    /**
     * True as soon as any pawn on the square has a colour different from the given one. An empty
     * square gives false.
     */
    public boolean hasOtherColorPawn(Player.PlayerColor color) {
        for (Pawn p : pawns)
            if (!p.getColor().equals(color))
                return true;

        return false;
    }

    /**
     * Returns a new list, so changing it does not alter the square. Matching is by the player's
     * colour only.
     */
    public List<Pawn> getPawnsOf(Player player) {
        List<Pawn> found = new ArrayList<>();
        for (Pawn p : pawns)
            if (p.getColor().equals(player.getColor()))
                found.add(p);
        return found;
    }

    /**
     * A pawn counts as present when some pawn here has the same id and colour, even if it is a
     * different object.
     */
    public boolean containsPawn(Pawn pawn) {
        for (Pawn p : pawns)
            if (pawn.getId() == p.getId() && pawn.getColor().equals(p.getColor()))
                return true;

        return false;
    }

    /**
     * The index is bumped before each check, so on a match it points at that pawn. The stored
     * instance is removed and returned, which may differ from the argument; null means no match
     * and leaves the list unchanged.
     */
    public Pawn removePawn(Pawn pawn) {
        Pawn removed = null;
        int index = -1;
        boolean found = false;
        for (Pawn p : pawns) {
            index++;
            if (pawn.getId() == p.getId() && pawn.getColor().equals(p.getColor())) {
                found = true;
                break;
            }
        }

        if (found)
            removed = pawns.remove(index);

        return removed;
    }

    public boolean isEmpty() {
        return pawns.isEmpty();
    }

    /**
     * Indexes the live list directly, so an index outside 0 to getPawnCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public Pawn getPawn(int index) {
        return pawns.get(index);
    }

    public int getPawnCount() {
        return pawns.size();
    }

    public Pawn findOtherColorPawn(Player.PlayerColor color) {
        for (Pawn p : pawns)
            if (!p.getColor().equals(color))
                return p;

        return null;
    }

    /**
     * Matches are collected first and removed afterwards, because removing from the list inside
     * the for-each loop would throw ConcurrentModificationException.
     */
    public void removePawnsOf(Player.PlayerColor color) {
        List<Pawn> removals = new ArrayList<>();
        for (Pawn p : pawns)
            if (p.getColor().equals(color))
                removals.add(p);

        pawns.removeAll(removals);
    }

    /**
     * Counts pawns of any colour, so one red and one blue pawn also return true.
     */
    public boolean hasMultiplePawns() {
        return pawns.size() > 1;
    }

    enum BoardFieldType {
        BASE,
        HOME,
        SAFE_ZONE,
        NORMAL
    }
}
