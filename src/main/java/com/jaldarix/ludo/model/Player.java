/*
 * Holds one participant's fixed identity (type, colour, name, avatar and token array) together
 * with mutable turn and score state: rolled, blocked, extra turn, capture and completion counts,
 * and a difficulty that defaults to 10. Instances come from create, which builds the tokens
 * numbered from 1. The array itself is never replaced, but its tokens are mutated through their
 * setters. getReleasedPieces and getFinishedPieces filter that array into fresh arrays while
 * holding the array's monitor.
 */
package com.jaldarix.ludo.model;

import java.util.ArrayList;
import java.util.List;

public class Player {

    public enum Color {
        RED,
        GREEN,
        YELLOW,
        BLUE
    }

    public enum PlayerType {
        AI,
        NORMAL,
    }

    private final PlayerType type;
    private final Color color;
    /**
     * Starts ACTIVE in both constructors and changes only through setState.
     */
    private PlayerState state;
    private final Token[] pieces;
    private final String name;
    private final String avatar;
    private boolean canMove;
    private boolean rolled;
    private int position;
    private boolean finished;
    private boolean blocked;
    private boolean won;
    private int captureCount;
    private int completedCount;
    private boolean extraTurn;

    /**
     * Default of 10, which the full constructor also sets again.
     */
    private int difficulty = 10;

    /**
     * Fallback instance: a red AI named "error" with four released tokens, reachable only inside
     * this class.
     */
    private Player() {
        this.type = PlayerType.AI;
        this.color = Color.RED;
        this.state = PlayerState.ACTIVE;
        this.name = "error";
        this.avatar = "default_avtar";
        List<Token> tokenList = new ArrayList<>();
        int index = 0;
        while (index < 4) {
            Token token = new Token(index + 1, color);
            token.setReleased(true);
            tokenList.add(token);
            index++;
        }
        pieces = tokenList.toArray(new Token[tokenList.size()]);
    }

    /**
     * Stores the given array itself, not a copy, so getPieces and the filters see the same Token
     * objects.
     */
    private Player(PlayerType type, final Color color, final Token[] pieces, String name, String avatar) {
        this.type = type;
        this.color = color;
        this.pieces = pieces;
        this.name = name;
        this.avatar = avatar;
        this.state = PlayerState.ACTIVE;
        this.difficulty = 10;
    }

    /**
     * Creates size tokens numbered 1 to size, each already marked released. A size of zero or less
     * gives an empty array.
     */
    public static Player create(int size, PlayerType type, Color color, String name, String avatar) {
        List<Token> tokenList = new ArrayList<>();
        int index = 0;
        while (index < size) {
            Token token = new Token(index + 1, color);
            token.setReleased(true);
            tokenList.add(token);
            index++;
        }
        return new Player(type, color, tokenList.toArray(new Token[tokenList.size()]), name, avatar);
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

    public Color getColor() {
        return color;
    }

    public void setState(PlayerState state) {
        this.state = state;
    }

    public PlayerState getState() {
        return state;
    }

    public Token[] getPieces() {
        return pieces;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public boolean isRolled() {
        return rolled;
    }

    public void setRolled(boolean rolled) {
        this.rolled = rolled;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isWon() {
        return won;
    }

    public void setWon(boolean won) {
        this.won = won;
    }

    public int getCaptureCount() {
        return captureCount;
    }

    public void setCaptureCount(int captureCount) {
        this.captureCount = captureCount;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }

    /**
     * Only 0 maps to AI; 1 and every other id, including negatives, map to NORMAL.
     */
    public static PlayerType typeOf(int id) {
        PlayerType type;
        switch (id) {
            case 0:
                type = PlayerType.AI;
                break;
            case 1:
            default:
                type = PlayerType.NORMAL;
                break;
        }
        return type;
    }

    /**
     * Holds the pieces array's monitor while scanning and returns a new array of the tokens whose
     * released flag is set, in their original order.
     */
    public Token[] getReleasedPieces() {
        List<Token> tokenList = new ArrayList<>();
        synchronized (pieces) {
            for (Token token : pieces) {
                if (token.isReleased()) tokenList.add(token);
            }
        }
        return tokenList.toArray(new Token[tokenList.size()]);
    }

    /**
     * Same scan as getReleasedPieces but keeps tokens marked at home; an empty array means none
     * has finished.
     */
    public Token[] getFinishedPieces() {
        List<Token> tokenList = new ArrayList<>();
        synchronized (pieces) {
            for (Token token : pieces) {
                if (token.isAtHome()) tokenList.add(token);
            }
        }
        return tokenList.toArray(new Token[tokenList.size()]);
    }

    public boolean isExtraTurn() {
        return extraTurn;
    }

    public void setExtraTurn(boolean extraTurn) {
        this.extraTurn = extraTurn;
    }

    public enum PlayerState {
        ACTIVE,
        IDLE,
        INACTIVE,
        COMPLETED,
        LEFT,
    }

}
