/*
 * Plain record of one move: start and end cells by row and column plus a Priority tag, all public
 * fields with no checks.
 */
package com.jaldarix.ludo.game_2.multiplayer;

public class Move {
    public static enum Priority {
        SPAWN, KILL, HOME, UNDERGROUND, ESCAPE, STEALTH_CHASE, EARLY_STEALTH, EXPENDABLE,
        NORMAL, HIGH_RISK, UNMOVABLE
    }

    public int startRow, startCol, endRow, endCol;
    public Priority priority;
}
