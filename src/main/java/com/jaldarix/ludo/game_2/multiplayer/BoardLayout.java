/*
 * Builds a four-player race board of 92 numbered fields once, in the constructor, and then only
 * reads it. The track list takes ids 1..76: a 52-field ring made of 1..51 plus 58, and four
 * six-field home columns 52..57, 59..64, 65..70 and 71..76. Four base lists take 77..80, 81..84,
 * 85..88 and 89..92. For every id the builders ask the same switch tables for a field type, one
 * successor and one predecessor per base, and two pairs of 15x15 grid coordinates, and wrap the
 * answers in a BoardField. Routes are given as ids, so a caller walks one by passing each returned
 * id back to findField.
 */
package com.jaldarix.ludo.game_2.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class BoardLayout {

    /**
     * Holds ids 1..76 in ascending order, so list index n - 1 holds id n. It includes 58 and every
     * home column, not just the ring.
     */
    private final List<BoardField> track;
    /**
     * Each base list holds four fields in ascending order: base0 is 77..80, base1 81..84, base2
     * 85..88 and base3 89..92, as the builder loops set them.
     */
    private final List<BoardField> base0;
    private final List<BoardField> base2;
    private final List<BoardField> base1;
    private final List<BoardField> base3;

    /**
     * The lists must exist before buildBoard runs, because every builder appends to them. Nothing
     * is loaded lazily, so each instance owns its own 92 BoardField objects.
     */
    public BoardLayout() {
        track = new ArrayList<>();
        base0 = new ArrayList<>();
        base2 = new ArrayList<>();
        base1 = new ArrayList<>();
        base3 = new ArrayList<>();

        buildBoard();
    }

    /**
     * The five id ranges never overlap, so this call order only decides which list a field lands
     * in, not what findField returns.
     */
    private void buildBoard() {
        buildTrack();
        buildBase0();
        buildBase1();
        buildBase2();
        buildBase3();
    }

    private void buildBase3() {
        // Every id 89..92 maps to 40 in altNextField2 and to -1 in the other three successor
        // tables, so only the base-3 route leads out of these fields. All four predecessor tables
        // give -1 for them.
        for (int i = 89; i < 93; i++) {
            BoardField f = new BoardField(i, fieldType(i), nextField(i), altNextField(i), homeEntry(i), altNextField2(i), prevField(i), prevFieldBranchB(i), prevFieldBranchA(i), prevFieldBranchC(i), gridRowAlt(i), gridColAlt(i), gridRow(i), gridCol(i));
            base3.add(f);
        }
    }

    private void buildBase2() {
        // Ids 85..88 lead to 27 only through altNextField; nextField, homeEntry and altNextField2
        // give -1 for them.
        for (int i = 85; i < 89; i++) {
            BoardField f = new BoardField(i, fieldType(i), nextField(i), altNextField(i), homeEntry(i), altNextField2(i), prevField(i), prevFieldBranchB(i), prevFieldBranchA(i), prevFieldBranchC(i), gridRowAlt(i), gridColAlt(i), gridRow(i), gridCol(i));
            base2.add(f);
        }
    }

    private void buildBase1() {
        // Ids 81..84 lead to 14 only through homeEntry; the other three successor tables give -1
        // for them.
        for (int i = 81; i < 85; i++) {
            BoardField f = new BoardField(i, fieldType(i), nextField(i), altNextField(i), homeEntry(i), altNextField2(i), prevField(i), prevFieldBranchB(i), prevFieldBranchA(i), prevFieldBranchC(i), gridRowAlt(i), gridColAlt(i), gridRow(i), gridCol(i));
            base1.add(f);
        }
    }

    private void buildBase0() {
        // Ids 77..80 lead to 1 only through nextField; homeEntry, altNextField and altNextField2
        // give -1 for them.
        for (int i = 77; i < 81; i++) {
            BoardField f = new BoardField(i, fieldType(i), nextField(i), altNextField(i), homeEntry(i), altNextField2(i), prevField(i), prevFieldBranchB(i), prevFieldBranchA(i), prevFieldBranchC(i), gridRowAlt(i), gridColAlt(i), gridRow(i), gridCol(i));
            base0.add(f);
        }
    }

    private void buildTrack() {
        // Stops before 77 so that base ids go only to the base lists. Id 58 is built here as a
        // track field, even though it comes after the first home column's ids.
        for (int i = 1; i < 77; i++) {
            // The argument order is the BoardField constructor's: id, type, the successor tables
            // for bases 0, 2, 1 and 3 (nextField, altNextField, homeEntry, altNextField2), the
            // predecessor tables for the same bases in the same order, then the alternate row and
            // column, and last the primary row and column. Swapping two of these int arguments
            // would still compile but would mix up routes or positions.
            BoardField f = new BoardField(
                    i,
                    fieldType(i), nextField(i), altNextField(i), homeEntry(i), altNextField2(i),
                    prevField(i), prevFieldBranchB(i), prevFieldBranchA(i), prevFieldBranchC(i),
                    gridRowAlt(i), gridColAlt(i), gridRow(i), gridCol(i)
            );
            track.add(f);
        }
    }

    // next field for pieces of base 0 (fields 77..80)
    private int nextField(int id) {
        // Trace: a base-0 piece leaves 77..80 for 1, steps by one to 51, turns to 52 and steps on
        // to 57, where -1 ends the route. That is 51 ring fields plus 6 column fields, 57 in all.
        // This route never lands on 58, though the 58 entry still answers 1. The -1 listed at 64,
        // 70 and 76 keeps the default from running a home end into the next column or into 77.
        int nextId;

        switch (id) {

            // turn into the home column
            case 51:
                nextId = 52;
                break;

            // end of a home column, or another player's base
            case 57:
            case 64:
            case 70:
            case 76:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                nextId = -1;
                break;

            // last track field and own base lead to the start field
            case 58:
            case 77:
            case 78:
            case 79:
            case 80:
                nextId = 1;
                break;

            default:
                // Ring fields and home-column fields before the end step by one; for example, 52
                // gives 53.
                nextId = id + 1;
                break;
        }
        return nextId;
    }

    // next field for pieces of base 1 (fields 81..84)
    private int homeEntry(int id) {
        // Trace for base 1: 81..84 give 14, then 14..51 step by one, 51 jumps to 58, 58 wraps to
        // 1, 1..12 step by one, 12 turns to 59, and 59..64 step by one until 64 returns -1. That
        // is 38 + 1 + 12 + 6 = 57 fields, the same length as base 0's route. Fields 13 and 52..56
        // are never reached on this route.
        int homeEntry;

        switch (id) {
            // turn into the home column
            case 12:
                homeEntry = 59;
                break;

            // Other players' routes skip base 0's column 52..57 by going on from 51 to 58.
            case 51:
                homeEntry = 58;
                break;

            // end of a home column, or another player's base
            case 57:
            case 64:
            case 70:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                homeEntry = -1;
                break;

            // 58 closes the ring: its successor is 1, so ids 1..51 and 58 form a 52-field loop.
            case 58:
                homeEntry = 1;
                break;

            // own base leads to the start field
            case 81:
            case 82:
            case 83:
            case 84:
                homeEntry = 14;
                break;

            default:
                homeEntry = id + 1;
                break;
        }
        return homeEntry;
    }

    // next field for pieces of base 2 (fields 85..88)
    private int altNextField(int id) {
        // Trace for base 2: 85..88 give 27, then the route runs 27..51, 58, 1..25, and 25 turns to
        // 65 for the column 65..70. That is 25 + 1 + 25 + 6 = 57 fields. The start field 27 lies
        // 13 ring ids after base 1's start 14, as 14 does after 1.
        int nextId;

        switch (id) {

            // turn into the home column
            case 25:
                nextId = 65;
                break;

            case 51:
                nextId = 58;
                break;

            // end of a home column, or another player's base
            case 57:
            case 64:
            case 70:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 89:
            case 90:
            case 91:
            case 92:
                nextId = -1;
                break;

            case 58:
                nextId = 1;
                break;

            // own base leads to the start field
            case 85:
            case 86:
            case 87:
            case 88:
                nextId = 27;
                break;

            default:
                nextId = id + 1;
                break;
        }
        return nextId;
    }

    // next field for pieces of base 3 (fields 89..92)
    private int altNextField2(int id) {
        // Trace for base 3: 89..92 give 40, then the route runs 40..51, 58, 1..38, and 38 turns to
        // 71 for the column 71..76. That is 12 + 1 + 38 + 6 = 57 fields. On each route the
        // turn-off is two ring steps before the start field: 12 before 14, 25 before 27, 38 before
        // 40, and 51 before 1 by way of 58.
        int nextId;

        switch (id) {

            // turn into the home column
            case 38:
                nextId = 71;
                break;

            case 51:
                nextId = 58;
                break;

            // end of a home column, or another player's base
            case 57:
            case 64:
            case 70:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
                nextId = -1;
                break;

            case 58:
                nextId = 1;
                break;

            // own base leads to the start field
            case 89:
            case 90:
            case 91:
            case 92:
                nextId = 40;
                break;

            default:
                nextId = id + 1;
                break;
        }
        return nextId;
    }

    // previous field for pieces of base 0; -10 marks the way back to the base
    private int prevField(int id) {
        // Steps one field back along base 0's route. Every home end and base field gives -1, so
        // nothing moves backward out of home or out of a base. Example: going back three from 53
        // gives 52, 51, 50.
        int prevId;

        switch (id) {

            // start field
            case 1:
                // The default id - 1 would give 0, which no table or list uses as a field id.
                prevId = -10;
                break;

            // 58 is entered only from 51 on every route, so its predecessor is 51 in all four
            // predecessor tables.
            case 58:
                prevId = 51;
                break;

            // no previous field
            case 57:
            case 64:
            case 70:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                prevId = -1;
                break;

            default:
                // Covers the ring and the home columns after their first field; for example, 53
                // goes back to 52 and 14 goes back to 13.
                prevId = id - 1;
                break;
        }
        return prevId;
    }

    // previous field for pieces of base 1; -10 marks the way back to the base
    private int prevFieldBranchA(int id) {
        // Reverses homeEntry: 59 goes back to 12 because base 1's column is entered there, and 1
        // goes back to 58 because on this route 1 follows 58. Example: stepping back three from 60
        // gives 59, 12, 11.
        int prevId;

        switch (id) {

            // Without this case the default would give 0; on the ring, 1 follows 58.
            case 1:
                prevId = 58;
                break;

            // start field
            case 14:
                prevId = -10;
                break;

            // the home column is entered from field 12
            case 59:
                prevId = 12;
                break;

            // no previous field
            case 57:
            case 64:
            case 70:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                prevId = -1;
                break;

            case 58:
                prevId = 51;
                break;

            default:
                prevId = id - 1;
                break;
        }
        return prevId;
    }

    // previous field for pieces of base 2; -10 marks the way back to the base
    private int prevFieldBranchB(int id) {
        // Reverses altNextField: 65 returns to 25, 1 to 58 and 58 to 51, while 27 gives -10.
        // Example: stepping back three from 2 gives 1, 58, 51.
        int prevId;

        switch (id) {

            case 1:
                prevId = 58;
                break;

            // start field
            case 27:
                prevId = -10;
                break;

            // the home column is entered from field 25
            case 65:
                prevId = 25;
                break;

            // no previous field
            case 57:
            case 64:
            case 70:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                prevId = -1;
                break;

            case 58:
                prevId = 51;
                break;

            default:
                prevId = id - 1;
                break;
        }
        return prevId;
    }

    // previous field for pieces of base 3; -10 marks the way back to the base
    private int prevFieldBranchC(int id) {
        // Reverses altNextField2: 71 returns to 38, 1 to 58 and 58 to 51, while 40 gives -10.
        // Example: stepping back from 41 gives 40, and one more step gives -10 rather than 39,
        // even though other routes pass from 39 to 40.
        int prevId;

        switch (id) {

            case 1:
                prevId = 58;
                break;

            // start field
            case 40:
                prevId = -10;
                break;

            // the home column is entered from field 38
            case 71:
                prevId = 38;
                break;

            // no previous field
            case 57:
            case 64:
            case 70:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                prevId = -1;
                break;

            case 58:
                prevId = 51;
                break;

            default:
                prevId = id - 1;
                break;
        }
        return prevId;
    }

    /**
     * Each base's start field (1, 14, 27, 40) and the field eight ids after it (9, 22, 35, 48) are
     * SAFE_ZONE. The last field of each home column (57, 64, 70, 76) is HOME, and 77..92 are BASE.
     * Everything else is NORMAL, including 58, the turn-off fields 12, 25, 38 and 51, and the
     * first five fields of each home column.
     */
    private BoardField.BoardFieldType fieldType(int id) {
        BoardField.BoardFieldType type;

        switch (id) {
            case 1:
            case 9:
            case 14:
            case 22:
            case 27:
            case 35:
            case 40:
            case 48:
                type = BoardField.BoardFieldType.SAFE_ZONE;
                break;
            case 57:
            case 64:
            case 70:
            case 76:
                type = BoardField.BoardFieldType.HOME;
                break;
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                type = BoardField.BoardFieldType.BASE;
                break;
            default:
                type = BoardField.BoardFieldType.NORMAL;
                break;
        }
        return type;
    }

    /**
     * Gives the column of the primary position on a 15x15 grid, with indices 0..14. Base 0's start
     * 1 sits at row 13, column 6. Ids 1..5 climb column 6 to row 9, then 6..11 run along row 8
     * from column 5 to column 0, and 12 and 13 turn the corner at column 0. Every id 1..92 has its
     * own case, so the default applies only to ids the builders never pass.
     */
    private int gridCol(int id) {
        int col;
        switch (id) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 58:
            case 64:
                col = 6;
                break;
            case 6:
                col = 5;
                break;
            case 7:
                col = 4;
                break;
            case 8:
                col = 3;
                break;
            case 9:
                col = 2;
                break;
            case 10:
                col = 1;
                break;
            case 11:
            case 12:
            case 13:
                col = 0;
                break;
            case 14:
                col = 1;
                break;
            case 15:
                col = 2;
                break;
            case 16:
                col = 3;
                break;
            case 17:
                col = 4;
                break;
            case 18:
                col = 5;
                break;
            case 25:
                col = 7;
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                col = 8;
                break;
            case 32:
                col = 9;
                break;
            case 33:
                col = 10;
                break;
            case 34:
                col = 11;
                break;
            case 35:
                col = 12;
                break;
            case 36:
                col = 13;
                break;
            case 37:
            case 38:
            case 39:
                col = 14;
                break;
            case 40:
                col = 13;
                break;
            case 41:
                col = 12;
                break;
            case 42:
                col = 11;
                break;
            case 43:
                col = 10;
                break;
            case 44:
                col = 9;
                break;
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                col = 8;
                break;
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                col = 7;
                break;
            case 59:
                col = 1;
                break;
            case 60:
                col = 2;
                break;
            case 61:
                col = 3;
                break;
            case 62:
                col = 4;
                break;
            case 63:
                col = 5;
                break;
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                col = 7;
                break;
            case 71:
                col = 13;
                break;
            case 72:
                col = 12;
                break;
            case 73:
                col = 11;
                break;
            case 74:
                col = 10;
                break;
            case 75:
                col = 9;
                break;
            case 76:
                col = 8;
                break;
            case 77:
                col = 1;
                break;
            case 78:
            case 79:
                col = 0;
                break;
            case 80:
            case 81:
                col = 1;
                break;
            case 82:
            case 83:
                col = 0;
                break;
            case 84:
                col = 1;
                break;
            case 85:
                col = 13;
                break;
            case 86:
            case 87:
                col = 14;
                break;
            case 88:
            case 89:
                col = 13;
                break;
            case 90:
            case 91:
                col = 14;
                break;
            case 92:
                col = 13;
                break;
            default:
                col = 0;
                break;
        }
        return col;
    }

    /**
     * Gives the row of the primary position, read with gridCol. The home columns end on the four
     * cells around (7, 7): 57 at (8, 7), 64 at (7, 6), 70 at (6, 7) and 76 at (7, 8). Each base
     * fills a 2x2 corner block: 77..80 at rows 13..14, columns 0..1; 81..84 at rows 0..1, columns
     * 0..1; 85..88 at rows 0..1, columns 13..14; and 89..92 at rows 13..14, columns 13..14.
     */
    private int gridRow(int id) {
        int row;
        switch (id) {
            case 1:
                row = 13;
                break;
            case 2:
                row = 12;
                break;
            case 3:
                row = 11;
                break;
            case 4:
                row = 10;
                break;
            case 5:
                row = 9;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 57:
                row = 8;
                break;
            case 12:
                row = 7;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                row = 6;
                break;
            case 19:
                row = 5;
                break;
            case 20:
                row = 4;
                break;
            case 21:
                row = 3;
                break;
            case 22:
                row = 2;
                break;
            case 23:
                row = 1;
                break;
            case 24:
            case 25:
            case 26:
                row = 0;
                break;
            case 27:
                row = 1;
                break;
            case 28:
                row = 2;
                break;
            case 29:
                row = 3;
                break;
            case 30:
                row = 4;
                break;
            case 31:
                row = 5;
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                row = 6;
                break;
            case 38:
                row = 7;
                break;
            case 45:
                row = 9;
                break;
            case 46:
                row = 10;
                break;
            case 47:
                row = 11;
                break;
            case 48:
                row = 12;
                break;
            case 49:
                row = 13;
                break;
            case 50:
            case 51:
                row = 14;
                break;
            case 52:
                row = 13;
                break;
            case 53:
                row = 12;
                break;
            case 54:
                row = 11;
                break;
            case 55:
                row = 10;
                break;
            case 56:
                row = 9;
                break;
            case 58:
                row = 14;
                break;
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
                row = 7;
                break;
            case 65:
                row = 1;
                break;
            case 66:
                row = 2;
                break;
            case 67:
                row = 3;
                break;
            case 68:
                row = 4;
                break;
            case 69:
                row = 5;
                break;
            case 70:
                row = 6;
                break;
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
                row = 7;
                break;
            case 77:
            case 78:
                row = 13;
                break;
            case 79:
            case 80:
                row = 14;
                break;
            case 81:
            case 82:
                row = 1;
                break;
            case 83:
            case 84:
                row = 0;
                break;
            case 85:
            case 86:
                row = 1;
                break;
            case 87:
            case 88:
                row = 0;
                break;
            case 89:
            case 90:
                row = 13;
                break;
            case 91:
            case 92:
                row = 14;
                break;
            default:
                row = 0;
                break;
        }
        return row;
    }

    /**
     * The alternate position is the primary one turned half a turn: for every id 1..92,
     * gridColAlt(id) is 14 - gridCol(id) and gridRowAlt(id) is 14 - gridRow(id). Example: id 1 at
     * (13, 6) in the primary view becomes (1, 8) here. Any change to a primary coordinate needs
     * the matching change in this table, or the two views will disagree.
     */
    private int gridColAlt(int id) {
        int col;
        switch (id) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 58:
            case 64:
                col = 8;
                break;
            case 6:
                col = 9;
                break;
            case 7:
                col = 10;
                break;
            case 8:
                col = 11;
                break;
            case 9:
                col = 12;
                break;
            case 10:
                col = 13;
                break;
            case 11:
            case 12:
            case 13:
                col = 14;
                break;
            case 14:
                col = 13;
                break;
            case 15:
                col = 12;
                break;
            case 16:
                col = 11;
                break;
            case 17:
                col = 10;
                break;
            case 18:
                col = 9;
                break;
            case 25:
                col = 7;
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                col = 6;
                break;
            case 32:
                col = 5;
                break;
            case 33:
                col = 4;
                break;
            case 34:
                col = 3;
                break;
            case 35:
                col = 2;
                break;
            case 36:
                col = 1;
                break;
            case 37:
            case 38:
            case 39:
                col = 0;
                break;
            case 40:
                col = 1;
                break;
            case 41:
                col = 2;
                break;
            case 42:
                col = 3;
                break;
            case 43:
                col = 4;
                break;
            case 44:
                col = 5;
                break;
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                col = 6;
                break;
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                col = 7;
                break;
            case 59:
                col = 13;
                break;
            case 60:
                col = 12;
                break;
            case 61:
                col = 11;
                break;
            case 62:
                col = 10;
                break;
            case 63:
                col = 9;
                break;
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                col = 7;
                break;
            case 71:
                col = 1;
                break;
            case 72:
                col = 2;
                break;
            case 73:
                col = 3;
                break;
            case 74:
                col = 4;
                break;
            case 75:
                col = 5;
                break;
            case 76:
                col = 6;
                break;
            case 77:
                col = 13;
                break;
            case 78:
            case 79:
                col = 14;
                break;
            case 80:
            case 81:
                col = 13;
                break;
            case 82:
            case 83:
                col = 14;
                break;
            case 84:
                col = 13;
                break;
            case 85:
                col = 1;
                break;
            case 86:
            case 87:
                col = 0;
                break;
            case 88:
            case 89:
                col = 1;
                break;
            case 90:
            case 91:
                col = 0;
                break;
            case 92:
                col = 1;
                break;
            default:
                col = 1;
                break;
        }
        return col;
    }

    /**
     * Shows the half turn for rows: base 0's block 77..80 moves from rows 13..14 to rows 0..1, and
     * id 12 at row 7 stays at row 7 because 14 - 7 = 7.
     */
    private int gridRowAlt(int id) {
        int row;
        switch (id) {
            case 1:
            case 49:
            case 52:
            case 77:
            case 78:
            case 89:
            case 90:
                row = 1;
                break;
            case 2:
                row = 2;
                break;
            case 3:
                row = 3;
                break;
            case 4:
                row = 4;
                break;
            case 5:
                row = 5;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                row = 6;
                break;
            case 12:
                row = 7;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                row = 8;
                break;
            case 19:
                row = 9;
                break;
            case 20:
                row = 10;
                break;
            case 21:
                row = 11;
                break;
            case 22:
                row = 12;
                break;
            case 23:
                row = 13;
                break;
            case 24:
            case 25:
            case 26:
                row = 14;
                break;
            case 27:
                row = 13;
                break;
            case 28:
                row = 12;
                break;
            case 29:
                row = 11;
                break;
            case 30:
                row = 10;
                break;
            case 31:
                row = 9;
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                row = 8;
                break;
            case 38:
                row = 7;
                break;
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
                row = 6;
                break;
            case 45:
                row = 5;
                break;
            case 46:
                row = 4;
                break;
            case 47:
                row = 3;
                break;
            case 48:
                row = 2;
                break;
            case 50:
            case 51:
                row = 0;
                break;
            case 53:
                row = 2;
                break;
            case 54:
                row = 3;
                break;
            case 55:
                row = 4;
                break;
            case 56:
                row = 5;
                break;
            case 57:
                row = 6;
                break;
            case 58:
                row = 0;
                break;
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
                row = 7;
                break;
            case 65:
                row = 13;
                break;
            case 66:
                row = 12;
                break;
            case 67:
                row = 11;
                break;
            case 68:
                row = 10;
                break;
            case 69:
                row = 9;
                break;
            case 70:
                row = 8;
                break;
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
                row = 7;
                break;
            case 79:
            case 80:
                row = 0;
                break;
            case 81:
            case 82:
                row = 13;
                break;
            case 83:
            case 84:
                row = 14;
                break;
            case 85:
            case 86:
                row = 13;
                break;
            case 87:
            case 88:
                row = 14;
                break;
            case 91:
            case 92:
                row = 0;
                break;
            default:
                row = 0;
                break;
        }
        return row;
    }

    /**
     * Searches track, then base0, base1, base2 and base3 in turn, stopping at the first id match;
     * each later list is scanned only while result is still null. Ids are unique across the lists,
     * so the search order changes only the cost. Any id outside 1..92, such as the -1 and -10
     * markers from the route tables, returns null.
     */
    public BoardField findField (int id) {
        BoardField result = null;
        for (BoardField e : track) {
            if (e.getId() == id) {
                result = e;
                break;
            }
        }
        if (result == null) {
            for (BoardField e : base0) {
                if (e.getId() == id) {
                    result = e;
                    break;
                }
            }
        }
        if (result == null) {
            for (BoardField e : base1) {
                if (e.getId() == id) {
                    result = e;
                    break;
                }
            }
        }
        if (result == null) {
            for (BoardField e : base2) {
                if (e.getId() == id) {
                    result = e;
                    break;
                }
            }
        }
        if (result == null) {
            for (BoardField e : base3) {
                if (e.getId() == id) {
                    result = e;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Maps base index 0..3 to that base's ids in ascending order: 0 gives 77..80, 1 gives 81..84,
     * 2 gives 85..88 and 3 gives 89..92. This numbering matches the successor tables, so index 1
     * is the base that homeEntry serves. A new array is built on every call.
     */
    public Integer[] getBaseIds (int index) {
        List<Integer> result = new ArrayList<>();
        // Stays null for any index outside 0..3, and the check below then returns an empty array
        // instead of throwing.
        List<BoardField> baseIds = null;
        switch (index) {
            case 0:
                baseIds = base0;
                break;
            case 1:
                baseIds = base1;
                break;
            case 2:
                baseIds = base2;
                break;
            case 3:
                baseIds = base3;
                break;
        }
        if (baseIds != null) {
            for (BoardField id : baseIds) {
                result.add(id.getId());
            }
        }
        // The array passed in has exactly the list's size, so toArray fills that same array and
        // returns it.
        return result.toArray(new Integer[result.size()]);
    }

}
