/*
 * Bundles one move's evaluation as four integer scores, a Priority and a label in public fields,
 * with no logic.
 */
package com.jaldarix.ludo.board;

/** Structured move evaluation scores. */
public class MoveScore {

    /**
     * Declaration order fixes each constant's ordinal.
     */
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

    public int baseScore;
    public int captureScore;
    public int homeScore;
    public int safeScore;
    public Priority priority;
    public String label;

}
