/*
 * Raw Comparator ordering BoardZone objects by their square's score for the captured turn in the
 * captured PlayerTurn's fieldMap.
 */
package com.jaldarix.ludo.board;

import java.util.Comparator;

class PlayerTurn$1 implements Comparator {
    float val$turn;
    PlayerTurn val$playerTurn;

    @Override
    public int compare(Object x, Object y) {
        // Arguments that are not BoardZone throw ClassCastException.
        return compareByProgress((BoardZone) x, (BoardZone) y);
    }

    // Sorts zones by descending score of their square for the captured turn
    public int compareByProgress(BoardZone o1, BoardZone o2) {
        // The int cast truncates the float turn, so 2.9 scores as 2; ties return 0.
        if (val$playerTurn.fieldMap.getSquare(o1.getZoneId()).scoreFor((int) val$turn) >
                val$playerTurn.fieldMap.getSquare(o2.getZoneId()).scoreFor((int) val$turn)) {
            return -1;
        } else {
            if (val$playerTurn.fieldMap.getSquare(o1.getZoneId()).scoreFor((int) val$turn) < val$playerTurn.fieldMap.getSquare(o2.getZoneId()).scoreFor((int) val$turn)) {
                return 1;
            }
        }
        return 0;
    }

}
