/*
 * Models one board square with its own index and zone, a start and a home index for each of the
 * four colours, a mapped index for each of four board rotations, and a mutable list of tokens
 * standing on it. Colour-keyed lookups switch on Player.Color. The dominant-index methods walk all
 * four colours in enum order, starting from the given one, and return the start or home value that
 * most of them share. Token lookups and removals match on number plus colour rather than on object
 * identity. The adder and removers change the shared list in place.
 */
package com.jaldarix.ludo.model;

import java.util.ArrayList;
import java.util.List;

public class Cell {
    private final int index;
    private final int redStart;
    private final int yellowStart;
    private final int greenStart;
    private final int blueStart;
    private final int redHome;
    private final int yellowHome;
    private final int greenHome;
    private final int blueHome;
    /**
     * Square index this cell maps to when the board is turned by 0, 90, 180 or 270 degrees; these
     * are read only through getCellForAngle.
     */
    private final int cellRot0;
    private final int cellRot90;
    private final int cellRot180;
    private final int cellRot270;
    private final ZoneType zone;

    /**
     * Parameter order is red, yellow, green, blue for both starts and homes, which differs from
     * the RED, GREEN, YELLOW, BLUE order of Player.Color, so callers must follow the signature.
     * The piece list always starts empty.
     */
    public Cell(int index, ZoneType zone, int red, int yellow, int green, int blue, int redHome, int yellowHome, int greenHome, int blueHome, int cellRot0, int cellRot90, int cellRot180, int cellRot270) {
        this.index = index;
        this.zone = zone;
        this.redStart = red;
        this.yellowStart = yellow;
        this.greenStart = green;
        this.blueStart = blue;
        this.redHome = redHome;
        this.yellowHome = yellowHome;
        this.greenHome = greenHome;
        this.blueHome = blueHome;
        this.cellRot0 = cellRot0;
        this.cellRot90 = cellRot90;
        this.cellRot180 = cellRot180;
        this.cellRot270 = cellRot270;
        pieces = new ArrayList<>();
    }

    enum ZoneType {
        BASE,
        HOME,
        SAFE_ZONE,
        NORMAL
    }

    /**
     * Tokens currently on this square, in the order they arrived; several tokens of one or more
     * colours can share it.
     */
    private final List<Token> pieces;

    public void addPiece(Token token) {
        pieces.add(token);
    }

    public ZoneType getZone() {
        return zone;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Any angle other than the four right angles, including negatives or 360, falls back to the
     * unrotated index.
     */
    public int getCellForAngle(int angle) {
        switch (angle){
            case 0:
                return cellRot0;
            case 90:
                return cellRot90;
            case 180:
                return cellRot180;
            case 270:
                return cellRot270;
            default:
                return cellRot0;
        }
    }

    /**
     * BLUE and any unlisted value both land on blueStart.
     */
    public int getStartIndex(Player.Color color) {
        switch (color) {
            case GREEN:
                return greenStart;
            case RED:
                return redStart;
            case YELLOW:
                return yellowStart;
            case BLUE:
            default:
                return blueStart;
        }
    }

    /**
     * Builds the four start indices beginning with the given colour and continuing in enum order
     * with wrap, so YELLOW gives YELLOW, BLUE, RED, GREEN. It then returns the value held by the
     * most colours. With starts red 5, green 5, yellow 9 and blue 5, passing YELLOW gives
     * {9,5,5,5}: i=0 counts 1, i=1 counts 3, so 5 wins. If all four differ, the given colour's own
     * start comes back.
     */
    public int getDominantStartIndex(Player.Color color){
        int currentDominant = getStartIndex(color);
        Player.Color another = colorAt(nextIndex(color.ordinal()));
        int otherDominant1 = getStartIndex(another);
        Player.Color last = colorAt(nextIndex(another.ordinal()));
        int otherDominant2 = getStartIndex(last);
        Player.Color lastOne = colorAt(nextIndex(last.ordinal()));
        int otherDominant3 = getStartIndex(lastOne);

        int[] values = {
                currentDominant,
                otherDominant1,
                otherDominant2,
                otherDominant3
        };

        // values[0] wins by default. The outer loop skips the last entry because any count above
        // one it could reach is already reached by an earlier equal entry.
        int result = values[0];
        int bestCount = 1;

        // Pick the value that occurs most often among the four colours
        for (int i = 0; i < values.length - 1; i++) {
            int count = 0;

            for (int j = 0; j < values.length; j++) {
                if (values[i] == values[j]) {
                    count++;
                }
            }

            // Strict > keeps the first value among equal counts, so the given colour's value wins
            // ties; for {5,5,9,9}, i=0 reaches 2, i=2 also reaches 2 but does not replace it, and
            // 5 is returned.
            if (count > bestCount) {
                bestCount = count;
                result = values[i];
            }
        }

        return result;
    }

    /**
     * Same majority vote as getDominantStartIndex, applied to the per-colour home indices.
     */
    public int getDominantHomeIndex(Player.Color color){
        int currentDominant = getHomeIndex(color);
        Player.Color another = colorAt(nextIndex(color.ordinal()));
        int otherDominant1 = getHomeIndex(another);
        Player.Color last = colorAt(nextIndex(another.ordinal()));
        int otherDominant2 = getHomeIndex(last);
        Player.Color lastOne = colorAt(nextIndex(last.ordinal()));
        int otherDominant3 = getHomeIndex(lastOne);

        int[] values = {
                currentDominant,
                otherDominant1,
                otherDominant2,
                otherDominant3
        };

        int result = values[0];
        int bestCount = 1;

        // Pick the value that occurs most often among the four colours
        for (int i = 0; i < values.length - 1; i++) {
            int count = 0;

            for (int j = 0; j < values.length; j++) {
                if (values[i] == values[j]) {
                    count++;
                }
            }

            if (count > bestCount) {
                bestCount = count;
                result = values[i];
            }
        }

        return result;
    }

    /**
     * Maps 0 to 3 to colours in the same order as Player.Color ordinals, so
     * colorAt(nextIndex(c.ordinal())) is the colour after c. Out-of-range input falls back to RED.
     */
    private Player.Color colorAt(int i) {
        switch(i){
            case 0:
                return Player.Color.RED;
            case 1:
                return Player.Color.GREEN;
            case 2:
                return Player.Color.YELLOW;
            case 3:
                return Player.Color.BLUE;
            default:
                return Player.Color.RED;
        }
    }

    public int getHomeIndex(Player.Color color) {
        switch (color) {
            case GREEN:
                return greenHome;
            case RED:
                return redHome;
            case YELLOW:
                return yellowHome;
            case BLUE:
            default:
                return blueHome;
        }
    }

    /**
     * True as soon as any token of a different colour is on this square; false for an empty cell.
     */
    public boolean hasForeignPieces(Player.Color color) {
        for (Token token : pieces){
            if (!token.getColor().equals(color)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list, so callers can modify it without touching this cell's pieces.
     */
    public List<Token> getPlayerPieces(Player player){
        List<Token> tokens = new ArrayList<>();
        for(Token token : pieces){
            if (token.getColor().equals(player.getColor())){
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * Matches by token number and colour, so a distinct Token object with the same pair counts as
     * present.
     */
    public boolean containsPiece(Token token) {
        for (Token piece : pieces) {
            if (token.getNumber() == piece.getNumber() && token.getColor().equals(piece.getColor())) return true;
        }
        return false;
    }

    /**
     * index is advanced before the test, so at the break it is the position of the first match.
     * Returns the removed token, or null when nothing matches and the list stays unchanged.
     */
    public Token removePiece(Token token) {
        int index = -1;
        boolean found = false;
        for (Token piece : pieces) {
            index ++;
            if (token.getNumber() == piece.getNumber() && token.getColor().equals(piece.getColor())) {
                found = true;
                break;
            }
        }
        return found ? pieces.remove(index) : null;
    }

    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getPieceCount() - 1.
     */
    public Token getPiece(int index){
        return pieces.get(index);
    }

    public int getPieceCount() {
        return pieces.size();
    }

    /**
     * Returns the first token, in arrival order, whose colour differs from the given one, or null
     * when there is none.
     */
    public Token findForeignPiece(Player.Color color) {
        for (Token piece : pieces){
            if (!piece.getColor().equals(color)) return piece;
        }
        return null;
    }

    /**
     * Matching tokens are gathered first and removed afterwards, because removing from pieces
     * while iterating it would throw ConcurrentModificationException.
     */
    public void removePiecesOf(Player.Color color) {
        List<Token> copy = new ArrayList<>();
        for(Token piece : pieces){
            if (piece.getColor().equals(color)) {
                copy.add(piece);
            }
        }
        pieces.removeAll(copy);
    }

    public boolean hasMultiplePieces(){
        return pieces.size() > 1;
    }

    /**
     * Cycles 0, 1, 2, 3 and back to 0; the other methods pass it only colour ordinals.
     */
    private int nextIndex(int current) {
        int next = current + 1;
        return next > 3 ? 0 : next;
    }
}
