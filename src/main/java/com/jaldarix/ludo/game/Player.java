/*
 * Represents one participant: fixed identity (type, colour, name, avatar, pawn array) plus mutable
 * turn and result state set by callers through setters. createPlayer is the public entry point. It
 * builds pawnCount pawns numbered from 1, all in the player's colour and all marked in play. The
 * pawn array is shared with callers, and the filtered pawn queries lock on that array and return
 * fresh arrays.
 */
package com.jaldarix.ludo.game;

import java.util.ArrayList;
import java.util.List;

public class Player {

    private final PlayerType type;
    private final PlayerColor color;
    private final String name;
    private final String avatar;
    /**
     * Fixed length once built. The array object itself serves as the lock in getInPlayPawns and
     * getSafePawns.
     */
    private final Pawn[] pawns;
    private PlayerState state;
    private boolean turnActive;
    private boolean passed;
    private int score;
    private boolean winner;
    /**
     * Begins at 10 in both constructors; other code can change it through setTurnTimeout.
     */
    private int turnTimeout;
    private boolean autoPlay;
    private boolean canRoll;
    private int consecutiveSixes;
    private int rank;
    private boolean quit;

    /**
     * Builds a fixed fallback player: an AI on RED, named "error", with four in-play pawns
     * numbered 1 to 4.
     */
    private Player() {
        type = PlayerType.AI;
        color = PlayerColor.RED;
        state = PlayerState.ACTIVE;
        name = "error";
        avatar = "default_avtar";
        turnTimeout = 10;
        final List<Pawn> pawnList = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Pawn pawn = new Pawn(i + 1, color);
            pawn.setInPlay(true);
            pawnList.add(pawn);
        }
        pawns = pawnList.toArray(new Pawn[pawnList.size()]);
    }

    private Player(PlayerType type, PlayerColor color, Pawn[] pawns, String name, String avatar) {
        this.type = type;
        this.color = color;
        this.pawns = pawns;
        this.name = name;
        this.avatar = avatar;
        state = PlayerState.ACTIVE;
        turnTimeout = 10;
    }

    /**
     * Pawn ids run from 1 to pawnCount. A pawnCount of 0 or less gives an empty pawn array. The
     * new player starts ACTIVE, with all counters zero and all flags false except the pawns'
     * in-play flag.
     */
    public static Player createPlayer(int pawnCount, PlayerType type, PlayerColor color, String name,
                                      String avatar) {
        final List<Pawn> pawnList = new ArrayList<>();
        for (int i = 0; i < pawnCount; i++) {
            Pawn pawn = new Pawn(i + 1, color);
            pawn.setInPlay(true);
            pawnList.add(pawn);
        }
        return new Player(type, color, pawnList.toArray(new Pawn[pawnList.size()]), name, avatar);
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public PlayerType getType() {
        return type;
    }

    public PlayerColor getColor() {
        return color;
    }

    public void setState(PlayerState state) {
        this.state = state;
    }

    public PlayerState getState() {
        return state;
    }

    public Pawn[] getPawns() {
        return pawns;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public boolean getTurnActive() {
        return turnActive;
    }

    public void setTurnActive(boolean turnActive) {
        this.turnActive = turnActive;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean getWinner() {
        return winner;
    }

    public void setWinner(boolean winner) {
        this.winner = winner;
    }

    public int getTurnTimeout() {
        return turnTimeout;
    }

    public void setTurnTimeout(int timeout) {
        this.turnTimeout = timeout;
    }

    public boolean getAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean getCanRoll() {
        return canRoll;
    }

    public void setCanRoll(boolean canRoll) {
        this.canRoll = canRoll;
    }

    public int getConsecutiveSixes() {
        return consecutiveSixes;
    }

    public void setConsecutiveSixes(int consecutiveSixes) {
        this.consecutiveSixes = consecutiveSixes;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Locks the shared pawn array while scanning, then returns a new array, so later changes to
     * this result leave the player untouched. The result is empty when no pawn is in play.
     */
    public Pawn[] getInPlayPawns() {
        final List<Pawn> pawnList = new ArrayList<>();
        synchronized (pawns) {
            for (Pawn p : pawns)
                if (p.getInPlay())
                    pawnList.add(p);
        }
        return pawnList.toArray(new Pawn[pawnList.size()]);
    }

    /**
     * Same locked scan as getInPlayPawns, keeping only pawns whose safe flag is set.
     */
    public Pawn[] getSafePawns() {
        final List<Pawn> pawnList = new ArrayList<>();
        synchronized (pawns) {
            for (Pawn p : pawns)
                if (p.getSafe())
                    pawnList.add(p);
        }
        return pawnList.toArray(new Pawn[pawnList.size()]);
    }

    /**
     * Only code 0 maps to AI. Every other value, including negatives, maps to NORMAL.
     */
    public static PlayerType typeFromCode(int code) {
        switch (code) {
            case 0:
                return PlayerType.AI;
            default:
                return PlayerType.NORMAL;
        }
    }

    public boolean getQuit() {
        return quit;
    }

    public void setQuit(boolean quit) {
        this.quit = quit;
    }

    public enum PlayerType {
        AI, NORMAL
    }

    /**
     * BoardField turns ordinals back into colours assuming this exact order (RED 0, GREEN 1,
     * YELLOW 2, BLUE 3). Reordering these constants would change the cyclic walk used by its modal
     * lookups.
     */
    public enum PlayerColor {
        RED, GREEN, YELLOW, BLUE
    }

    public enum PlayerState {
        ACTIVE, IDLE, INACTIVE, COMPLETED, LEFT
    }
}
