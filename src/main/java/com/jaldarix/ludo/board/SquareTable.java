/*
 * Builds the board as a map from square number to Field. Squares 1 to 51 and 58 form the shared
 * loop, 52 to 57, 59 to 64, 65 to 70 and 71 to 76 are four lanes, and 77 to 92 are four bases of
 * four. Each Field is built from its number alone by switch tables giving its kind, its next and
 * previous square on each of four paths, and two pairs of grid coordinates. The constructor fills
 * the map once, and getSquare and getBaseSquares then only read it. On every path -1 means no
 * neighbour, and the path's entry square has -10 as its previous square.
 */
package com.jaldarix.ludo.board;

import java.util.HashMap;
import java.util.Map;

/**
 * The loop runs 1..51, then 58, back to 1, which is 52 squares. A path leaves the loop into its
 * lane two squares before its own entry square: the entries are 1, 14, 27 and 40, and the turn
 * squares are 51, 12, 25 and 38.
 */
public class SquareTable {
    /**
     * Keyed by square number 1 to 92 and written only during construction, so any other key is
     * absent.
     */
    private final Map<Integer, Field> squares;

    /**
     * Builds all 92 Fields eagerly, so getSquare answers as soon as the object exists.
     */
    public SquareTable() {
        squares = new HashMap<>();
        populateAll();
    }

    /**
     * Call order does not change the result, because each Field depends only on its own number and
     * no step reads the map.
     */
    private void populateAll() {
        populateTrack();
        populateBase0();
        populateBase1();
        populateBase2();
        populateBase3();
    }

    /**
     * Base group 3, squares 89 to 92. Of the four next functions, only quaternaryNext leads out of
     * it, to 40.
     */
    private void populateBase3() {
        for (int i = 89; i < 93; i++) {
            Field field = new Field(i, squareKind(i),
                    nextSquare(i), tertiaryNext(i), secondaryNext(i),quaternaryNext(i),
                    previousSquare(i), previousTertiary(i), previousSecondary(i), previousQuaternary(i),
                    offsetY(i), offsetX(i), gridCol(i), gridRow(i)
            );
            squares.put(i, field);
        }
    }

    /**
     * Base group 2, squares 85 to 88. Only tertiaryNext leads out of it, to 27.
     */
    private void populateBase2() {
        for (int i = 85; i < 89; i++) {
            Field field = new Field(i, squareKind(i),
                    nextSquare(i), tertiaryNext(i), secondaryNext(i),quaternaryNext(i),
                    previousSquare(i), previousTertiary(i), previousSecondary(i), previousQuaternary(i),
                    offsetY(i), offsetX(i), gridCol(i), gridRow(i)
            );
            squares.put(i, field);
        }
    }

    /**
     * Base group 1, squares 81 to 84. Only secondaryNext leads out of it, to 14.
     */
    private void populateBase1() {
        for (int i = 81; i < 85; i++) {
            Field field = new Field(i, squareKind(i),
                    nextSquare(i), tertiaryNext(i), secondaryNext(i),quaternaryNext(i),
                    previousSquare(i), previousTertiary(i), previousSecondary(i), previousQuaternary(i),
                    offsetY(i), offsetX(i), gridCol(i), gridRow(i)
            );
            squares.put(i, field);
        }
    }

    /**
     * Base group 0, squares 77 to 80. Only nextSquare leads out of it, to 1.
     */
    private void populateBase0() {
        for (int i = 77; i < 81; i++) {
            Field field = new Field(i, squareKind(i),
                    nextSquare(i), tertiaryNext(i), secondaryNext(i),quaternaryNext(i),
                    previousSquare(i), previousTertiary(i), previousSecondary(i), previousQuaternary(i),
                    offsetY(i), offsetX(i), gridCol(i), gridRow(i)
            );
            squares.put(i, field);
        }
    }

    /**
     * Loop squares and the four lanes share one numbering, 1 to 76. The exclusive bound 77 leaves
     * the first base square to populateBase0.
     */
    private void populateTrack() {
        for (int i = 1; i < 77; i++) {
            // The arguments are passed as next, tertiary, secondary, quaternary, then the previous
            // ones in the same pattern, then offsetY, offsetX, gridCol and gridRow. Field's
            // constructor gives each position its meaning, so all five loops must keep this same
            // order.
            Field field = new Field(i, squareKind(i),
                    nextSquare(i), tertiaryNext(i), secondaryNext(i), quaternaryNext(i),
                    previousSquare(i), previousTertiary(i), previousSecondary(i), previousQuaternary(i),
                    offsetY(i), offsetX(i), gridCol(i), gridRow(i)
            );
            squares.put(i, field);
        }
    }

    /**
     * Numbers outside 1 to 92 fall to NORMAL, but the populate loops only pass 1 to 92.
     */
    private Field.FieldKind squareKind(int square) {
        switch (square) {
            // The safe squares are each path's entry square (1, 14, 27, 40) plus the square eight
            // further on (9, 22, 35, 48). Square 58, though on the loop, stays NORMAL.
            case 1: case 9: case 14: case 22:
            case 27: case 35: case 40: case 48:
                return Field.FieldKind.SAFE_ZONE;
            // Each lane's final square is HOME: 57 for the primary path, and 64, 70 and 76 for the
            // other three.
            case 57: case 64: case 70: case 76:
                return Field.FieldKind.HOME;
            case 77: case 78: case 79: case 80:
            case 81: case 82: case 83: case 84:
            case 85: case 86: case 87: case 88:
            case 89: case 90: case 91: case 92:
                return Field.FieldKind.BASE;
            default:
                return Field.FieldKind.NORMAL;
        }
    }

    /**
     * This is a plain HashMap lookup. Any number outside 1 to 92, including the -1 and -10 markers
     * a Field carries, yields null.
     */
    public Field getSquare(int square){
        return squares.get(square);
    }

    /**
     * Base index b maps to the squares 77+4b to 80+4b; for example, 2 gives 85 to 88. A new array
     * is built on every call, so changing it leaves the table untouched.
     */
    public Integer[] getBaseSquares(int base) {
        switch (base) {
            case 0: return new Integer[]{77, 78, 79, 80};
            case 1: return new Integer[]{81, 82, 83, 84};
            case 2: return new Integer[]{85, 86, 87, 88};
            case 3: return new Integer[]{89, 90, 91, 92};
            // Any index outside 0 to 3 gives an empty array, not null.
            default: return new Integer[0];
        }
    }


    /**
     * Primary path: a piece leaves base 77 to 80 onto 1, runs to 51, turns into lane 52..57 and
     * stops at 57. Trace: 50 gives 51, 51 gives 52 (not 58), and 56 gives 57.
     */
    private int nextSquare(int square) {
        // Returns -1 where there is no next square
        int nextSquare = -1;
        switch (square) {
            case 51: nextSquare = 52; break;
            // Square 58 is not on the primary path, but it still gets 1 here, matching the other
            // three next functions.
            case 58: nextSquare = 1; break;
            case 64: case 70: nextSquare = -1; break;
            case 57: nextSquare = -1; break;
            case 77: case 78: case 79: case 80: nextSquare = 1; break;
            // The twelve base squares of the other groups, and the home square 76, have no next
            // square on this path.
            case 81: case 82: case 83: case 84:
            case 85: case 86: case 87: case 88:
            case 89: case 90: case 91: case 92:
            case 76:
                nextSquare = -1;
                break;
            // The straight runs step by one; for example, 12 gives 13 and 52 gives 53.
            default: nextSquare = square + 1;
        }
        return nextSquare;
    }

    /**
     * Secondary path: base 81 to 84 enters at 14, runs to 51, goes through 58 back to 1, and at 12
     * turns into lane 59..64, ending at 64. Trace: 51, 58, 1, ..., 12, 59, ..., 64.
     */
    private int secondaryNext(int square) {
        int nextSquare = -1;
        switch (square) {
            // Unlike the primary path, 51 skips lane 52..57 and goes to 58.
            case 51: nextSquare = 58; break;
            case 58: nextSquare = 1; break;
            case 81: case 82: case 83: case 84: nextSquare = 14; break;
            case 64: case 70: nextSquare = -1; break;
            case 57: nextSquare = -1; break;
            // This is two squares short of entry 14, so after a full lap the piece turns off
            // before reaching 13.
            case 12: nextSquare = 59; break;
            case 77: case 78: case 79: case 80:
            case 85: case 86: case 87: case 88:
            case 89: case 90: case 91: case 92:
            case 76:
                nextSquare = -1;
                break;
            default: nextSquare = square + 1;
        }
        return nextSquare;
    }

    /**
     * Tertiary path: base 85 to 88 enters at 27, wraps through 51, 58 and 1, and at 25 turns into
     * lane 65..70, ending at 70.
     */
    private int tertiaryNext(int square) {
        int nextSquare = -1;
        switch (square) {
            case 51: nextSquare = 58; break;
            case 58: nextSquare = 1; break;
            case 85: case 86: case 87: case 88: nextSquare = 27; break;
            case 64: case 70: nextSquare = -1; break;
            case 57: nextSquare = -1; break;
            // Square 25 is two short of entry 27, the same offset as 12 before 14 in
            // secondaryNext.
            case 25: nextSquare = 65; break;
            case 77: case 78: case 79: case 80:
            case 81: case 82: case 83: case 84:
            case 89: case 90: case 91: case 92:
            case 76:
                nextSquare = -1;
                break;
            default: nextSquare = square + 1;
        }
        return nextSquare;
    }

    /**
     * Quaternary path: base 89 to 92 enters at 40, wraps through 58, and at 38 turns into lane
     * 71..76. Square 76 gets its -1 from the case grouped with the bases.
     */
    private int quaternaryNext(int square) {
        int nextSquare = -1;
        switch (square) {
            case 51: nextSquare = 58; break;
            case 58: nextSquare = 1; break;
            case 89: case 90: case 91: case 92: nextSquare = 40; break;
            case 64: case 70: nextSquare = -1; break;
            case 57: nextSquare = -1; break;
            // Square 38 is two short of entry 40; 71 is this lane's first square.
            case 38: nextSquare = 71; break;
            case 77: case 78: case 79: case 80:
            case 81: case 82: case 83: case 84:
            case 85: case 86: case 87: case 88:
            case 76:
                nextSquare = -1;
                break;
            default: nextSquare = square + 1;
        }
        return nextSquare;
    }

    /**
     * Reverse of nextSquare: lane squares step back one, so 52 gives 51 by default. Entry square 1
     * gives -10, a marker kept separate from -1, which means no neighbour.
     */
    private int previousSquare(int square) {
        int previousSquare = -1;
        switch (square) {
            case 58: previousSquare = 51; break;
            // Square 1 is the primary path's entry from its base, so walking back from it yields
            // -10 rather than 58.
            case 1: previousSquare = -10; break;
            // Every lane's final square returns -1 here and in the other three previous functions,
            // so no backward step leads out of a HOME square.
            case 57: case 64: case 70: previousSquare = -1; break;
            case 77: case 78: case 79: case 80:
            case 81: case 82: case 83: case 84:
            case 85: case 86: case 87: case 88:
            case 89: case 90: case 91: case 92:
            case 76:
                previousSquare = -1;
                break;
            default: previousSquare = square - 1;
        }
        return previousSquare;
    }

    /**
     * Walking back on the secondary path: 59 gives 12, undoing the lane turn; 1 gives 58 and 58
     * gives 51, undoing the wrap; entry 14 gives -10.
     */
    private int previousSecondary(int square) {
        int previousSquare = -1;
        switch (square) {
            case 58: previousSquare = 51; break;
            // On this path 1 is reached from 58, not from a base, so it gets a real predecessor.
            case 1: previousSquare = 58; break;
            case 14: previousSquare = -10; break;
            case 59: previousSquare = 12; break;
            case 64: case 70: previousSquare = -1; break;
            case 57: previousSquare = -1; break;
            case 77: case 78: case 79: case 80:
            case 81: case 82: case 83: case 84:
            case 85: case 86: case 87: case 88:
            case 89: case 90: case 91: case 92:
            case 76:
                previousSquare = -1;
                break;
            default: previousSquare = square - 1;
        }
        return previousSquare;
    }

    /**
     * Same pattern for the tertiary path: 65 goes back to 25, 1 to 58, 58 to 51, and entry 27
     * gives -10.
     */
    private int previousTertiary(int square) {
        int previousSquare = -1;
        switch (square) {
            case 58: previousSquare = 51; break;
            case 1: previousSquare = 58; break;
            case 27: previousSquare = -10; break;
            case 65: previousSquare = 25; break;
            case 64: case 70: previousSquare = -1; break;
            case 57: previousSquare = -1; break;
            case 77: case 78: case 79: case 80:
            case 81: case 82: case 83: case 84:
            case 85: case 86: case 87: case 88:
            case 89: case 90: case 91: case 92:
            case 76:
                previousSquare = -1;
                break;
            default: previousSquare = square - 1;
        }
        return previousSquare;
    }

    /**
     * Same pattern for the quaternary path: 71 goes back to 38, 1 to 58, 58 to 51, and entry 40
     * gives -10.
     */
    private int previousQuaternary(int square) {
        int previousSquare = -1;
        switch (square) {
            case 58: previousSquare = 51; break;
            case 1: previousSquare = 58; break;
            case 40: previousSquare = -10; break;
            case 71: previousSquare = 38; break;
            case 64: case 70: previousSquare = -1; break;
            case 57: previousSquare = -1; break;
            case 77: case 78: case 79: case 80:
            case 81: case 82: case 83: case 84:
            case 85: case 86: case 87: case 88:
            case 89: case 90: case 91: case 92:
            case 76:
                previousSquare = -1;
                break;
            default: previousSquare = square - 1;
        }
        return previousSquare;
    }

    /**
     * Rows run from 0 to 14. For every square from 1 to 92, gridRow plus offsetX equals 14; for
     * example, square 10 has row 1 and offsetX 13. The two tables must be edited together.
     */
    private int gridRow(int square) {
        switch (square) {
            case 1: case 2: case 3: case 4: case 5: return 6;
            case 6: return 5;
            case 7: return 4;
            case 8: return 3;
            case 9: return 2;
            case 10: return 1;
            case 11: return 0;
            case 12: case 13: return 0;
            case 14: return 1;
            case 15: return 2;
            case 16: return 3;
            case 17: return 4;
            case 18: return 5;
            case 19: case 20: case 21: case 22: case 23: case 24: return 6;
            case 25: return 7;
            case 26: case 27: case 28: case 29: case 30: case 31: return 8;
            case 32: return 9;
            case 33: return 10;
            case 34: return 11;
            case 35: return 12;
            case 36: return 13;
            case 37: case 38: case 39: return 14;
            case 40: return 13;
            case 41: return 12;
            case 42: return 11;
            case 43: return 10;
            case 44: return 9;
            case 45: case 46: case 47: case 48: case 49: case 50: return 8;
            // Turn square 51 and lane 52..57 all lie on the middle row 7. Square 57 is at column
            // 8, beside the centre cell (7,7).
            case 51: case 52: case 53: case 54: case 55: case 56: case 57: return 7;
            case 58: return 6;
            // Lane 59..64 runs down column 7 from row 1 to row 6, ending beside the centre.
            case 59: return 1;
            case 60: return 2;
            case 61: return 3;
            case 62: return 4;
            case 63: return 5;
            case 64: return 6; // HOME_SQUARE
            case 65: case 66: case 67: case 68: case 69: case 70: return 7;
            case 71: return 13;
            case 72: return 12;
            case 73: return 11;
            case 74: return 10;
            case 75: return 9;
            case 76: return 8;
            // Each base group is a 2x2 block in a corner: group 0 covers rows 0 to 1, groups 2 and
            // 3 cover rows 13 to 14.
            case 77: return 1; // BASE1 start
            case 78: return 0;
            case 79: return 0;
            case 80: return 1; // BASE4 end
            case 81: return 1; // BASE5 start
            case 82: return 0;
            case 83: return 0;
            case 84: return 1; // BASE8 end
            case 85: return 13; // BASE9 start
            case 86: return 14;
            case 87: return 14;
            case 88: return 13;
            case 89: return 13; // BASE13 start
            case 90: return 14;
            case 91: return 14;
            case 92: return 13; // BASE16 end
            default: return 0;
        }


    }

    /**
     * Columns run from 0 to 14. For every square from 1 to 92, gridCol plus offsetY equals 14; for
     * example, square 1 has column 13 and offsetY 1.
     */
    private int gridCol(int square) {
        switch (square) {
            case 1: return 13;
            case 2: return 12;
            case 3: return 11;
            case 4: return 10;
            case 5: return 9;
            case 6: return 8;
            case 7: case 8: case 9: case 10: case 11: return 8;
            case 12: return 7;
            case 13: case 14: case 15: case 16: case 17: case 18: return 6;
            case 19: return 5;
            case 20: return 4;
            case 21: return 3;
            case 22: return 2;
            case 23: return 1;
            case 24: case 25: case 26: return 0;
            case 27: return 1;
            case 28: return 2;
            case 29: return 3;
            case 30: return 4;
            case 31: return 5;
            case 32: case 33: case 34: case 35: case 36: case 37: return 6;
            case 38: return 7;
            case 39: case 40: case 41: case 42: case 43: case 44: return 8;
            case 45: return 9;
            case 46: return 10;
            case 47: return 11;
            case 48: return 12;
            case 49: return 13;
            case 50: case 51: return 14;
            case 52: return 13;
            case 53: return 12;
            case 54: return 11;
            case 55: return 10;
            case 56: return 9;
            case 57: return 8;
            // Square 58 sits at column 14 between 51 (row 7) and 1 (row 6), closing the loop on
            // the grid.
            case 58: return 14;
            case 59: case 60: case 61: case 62: case 63: case 64: return 7;
            case 65: return 1;
            case 66: return 2;
            case 67: return 3;
            case 68: return 4;
            case 69: return 5;
            case 70: return 6;
            case 71: case 72: case 73: case 74: case 75: case 76: return 7;
            // Groups 0 and 3 sit at columns 13 to 14, and groups 1 and 2 at columns 0 to 1, so
            // each group gets its own corner.
            case 77: case 78: return 13;
            case 79: case 80: return 14;
            case 81: case 82: return 1;
            case 83: case 84: return 0;
            case 85: case 86: return 1;
            case 87: case 88: return 0;
            case 89: case 90: return 13;
            case 91: case 92: return 14;
            default: return 0;
        }
    }

    /**
     * Mirror of gridRow, equal to 14 minus the row for squares 1 to 92. For example, square 25 has
     * row 7 and gives 7; square 86 has row 14 and gives 0.
     */
    private int offsetX(int square) {
        switch (square) {
            case 1: case 2: case 3: case 4: case 5: return 8;
            case 6: return 9;
            case 7: return 10;
            case 8: return 11;
            case 9: return 12;
            case 10: return 13;
            case 11: case 12: case 13: return 14;
            case 14: return 13;
            case 15: return 12;
            case 16: return 11;
            case 17: return 10;
            case 18: return 9;
            case 19: case 20: case 21: case 22: case 23: case 24: return 8;
            case 25: return 7;
            case 26: case 27: case 28: case 29: case 30: case 31: return 6;
            case 32: return 5;
            case 33: return 4;
            case 34: return 3;
            case 35: return 2;
            case 36: return 1;
            case 37: case 38: case 39: return 0;
            case 40: return 1;
            case 41: return 2;
            case 42: return 3;
            case 43: return 4;
            case 44: return 5;
            case 45: case 46: case 47: case 48: case 49: case 50: return 6;
            case 51: case 52: case 53: case 54: case 55: case 56: case 57: return 7;
            case 58: return 8;
            case 59: return 13;
            case 60: return 12;
            case 61: return 11;
            case 62: return 10;
            case 63: return 9;
            case 64: return 8; // HOME_SQUARE
            case 65: case 66: case 67: case 68: case 69: case 70: return 7;
            case 71: return 1;
            case 72: return 2;
            case 73: return 3;
            case 74: return 4;
            case 75: return 5;
            case 76: return 6;
            case 77: return 13; // BASE1 start
            case 78: return 14;
            case 79: return 14;
            case 80: return 13; // BASE4 end
            case 81: return 13; // BASE5 start
            case 82: return 14;
            case 83: return 14;
            case 84: return 13; // BASE8 end
            case 85: return 1; // BASE9 start
            case 86: return 0;
            case 87: return 0;
            case 88: return 1;
            case 89: return 1; // BASE13 start
            case 90: return 0;
            case 91: return 0;
            case 92: return 1; // BASE16 end
            default: return 1;
        }
    }

    /**
     * Mirror of gridCol, equal to 14 minus the column for squares 1 to 92. For example, square 24
     * has column 0 and gives 14; square 58 has column 14 and gives 0.
     */
    private int offsetY(int square) {
        switch (square) {
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            case 5: return 5;
            case 6: case 7: case 8: case 9: case 10: case 11: return 6;
            case 12: return 7;
            case 13: case 14: case 15: case 16: case 17: case 18: return 8;
            case 19: return 9;
            case 20: return 10;
            case 21: return 11;
            case 22: return 12;
            case 23: return 13;
            case 24: case 25: case 26: return 14;
            case 27: return 13;
            case 28: return 12;
            case 29: return 11;
            case 30: return 10;
            case 31: return 9;
            case 32: case 33: case 34: case 35: case 36: case 37: return 8;
            case 38: return 7;
            case 39: case 40: case 41: case 42: case 43: case 44: return 6;
            case 45: return 5;
            case 46: return 4;
            case 47: return 3;
            case 48: return 2;
            case 49: return 1;
            case 50: case 51: return 0;
            case 52: return 1;
            case 53: return 2;
            case 54: return 3;
            case 55: return 4;
            case 56: return 5;
            case 57: return 6;
            case 58: return 0;
            case 59: case 60: case 61: case 62: case 63: case 64: return 7;
            case 65: return 13;
            case 66: return 12;
            case 67: return 11;
            case 68: return 10;
            case 69: return 9;
            case 70: return 8;
            case 71: case 72: case 73: case 74: case 75: case 76: return 7;
            case 77: case 78: return 1;
            case 79: case 80: return 0;
            case 81: case 82: return 13;
            case 83: case 84: return 14;
            case 85: case 86: return 13;
            case 87: case 88: return 14;
            case 89: case 90: return 1;
            case 91: case 92: return 0;
            default: return 0;
        }
    }

}
