/*
 * Builds a board of 92 cells keyed by index and answers questions about tokens on it. The
 * constructor fills the map once: each Cell gets a zone type, a next and previous index for each
 * color, and a step value for each color, all read from the private switch tables below. Indexes 1
 * to 51 and 58 form the loop, 52-57, 59-64, 65-70 and 71-76 are the runs the next tables turn
 * into, and 77 to 92 are four groups of four base cells. The board puts tokens on cells in
 * enterBoard and takes them off by color in applyRules; the other package methods only search. The
 * base cells for each color are found through getQuadrantIndexes.
 */
package com.jaldarix.ludo.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds every Cell of one board; getSquare and the search methods hand out the stored Cell objects
 * themselves, so changes made through them change this board.
 */
public class Board {
    /**
     * Keyed by cell index, and each key equals the index given to the Cell stored under it.
     * Entries are added only while the constructor runs, for keys 1 to 92.
     */
    private final Map<Integer,Cell> squares = new HashMap<>();

    /**
     * Package-private, so boards are built inside the model package; the map is complete once this
     * returns.
     */
    Board(){
        initialize();
    }

    /**
     * Each builder covers its own index range (1-76, 77-80, 81-84, 85-88, 89-92) and computes
     * everything from the index alone, so the call order does not change the result.
     */
    private void initialize() {
        addYellowSquares();
        addBlueSquares();
        addGreenSquares();
        addRedSquares();
        placeStartingTokens();
    }

    /**
     * Builds the base cells 89 to 92, the indexes getQuadrantIndexes returns for quadrant 3.
     */
    private void placeStartingTokens() {
        for (int i=89;i<93;i++){
            // The next and previous arguments go red, blue, green, yellow, but the step arguments
            // go yellow, blue, green, red; a new builder must keep this same sequence.
            final Cell square = new Cell(
                    i,squareType(i),
                    nextRedIndex(i),
                    nextBlueIndex(i),
                    nextGreenIndex(i),
                    nextYellowIndex(i),
                    previousRedIndex(i),
                    previousBlueIndex(i),
                    previousGreenIndex(i),
                    previousYellowIndex(i),
                    yellowStepsToHome(i),
                    blueStepsToHome(i),
                    greenStepsToHome(i),
                    redStepsToHome(i));
            squares.put(i,square);
        }
    }

    /**
     * Builds the base cells 85 to 88, quadrant 2 in getQuadrantIndexes.
     */
    private void addRedSquares() {
        for (int i=85;i<89;i++){
            final Cell square = new Cell(
                    i,squareType(i),
                    nextRedIndex(i),
                    nextBlueIndex(i),
                    nextGreenIndex(i),
                    nextYellowIndex(i),
                    previousRedIndex(i),
                    previousBlueIndex(i),
                    previousGreenIndex(i),
                    previousYellowIndex(i),
                    yellowStepsToHome(i),
                    blueStepsToHome(i),
                    greenStepsToHome(i),
                    redStepsToHome(i));
            squares.put(i,square);
        }
    }

    /**
     * Builds the base cells 81 to 84, quadrant 1 in getQuadrantIndexes.
     */
    private void addGreenSquares() {
        for (int i=81;i<85;i++){
            final Cell square = new Cell(
                    i,squareType(i),
                    nextRedIndex(i),
                    nextBlueIndex(i),
                    nextGreenIndex(i),
                    nextYellowIndex(i),
                    previousRedIndex(i),
                    previousBlueIndex(i),
                    previousGreenIndex(i),
                    previousYellowIndex(i),
                    yellowStepsToHome(i),
                    blueStepsToHome(i),
                    greenStepsToHome(i),
                    redStepsToHome(i));
            squares.put(i,square);
        }
    }

    /**
     * Builds the base cells 77 to 80, quadrant 0 in getQuadrantIndexes.
     */
    private void addBlueSquares() {
        for (int i=77;i<81;i++){
            final Cell square = new Cell(
                    i,squareType(i),
                    nextRedIndex(i),
                    nextBlueIndex(i),
                    nextGreenIndex(i),
                    nextYellowIndex(i),
                    previousRedIndex(i),
                    previousBlueIndex(i),
                    previousGreenIndex(i),
                    previousYellowIndex(i),
                    yellowStepsToHome(i),
                    blueStepsToHome(i),
                    greenStepsToHome(i),
                    redStepsToHome(i));
            squares.put(i,square);
        }
    }

    /**
     * Builds cells 1 to 76: the loop squares 1 to 51 and 58, and the four runs that the next-index
     * tables lead into.
     */
    private void addYellowSquares() {
        for (int i=1;i<77;i++){
            final Cell square = new Cell(
                    i,squareType(i),
                    nextRedIndex(i),
                    nextBlueIndex(i),
                    nextGreenIndex(i),
                    nextYellowIndex(i),
                    previousRedIndex(i),
                    previousBlueIndex(i),
                    previousGreenIndex(i),
                    previousYellowIndex(i),
                    yellowStepsToHome(i),
                    blueStepsToHome(i),
                    greenStepsToHome(i),
                    redStepsToHome(i));

            squares.put(i,square);

        }
    }

    /**
     * Classifies an index: the eight listed loop squares are SAFE_ZONE, 57, 64, 70 and 76 are HOME
     * (each next-index table returns -1 for them), 77 to 92 are BASE, and every other index,
     * including any outside 1 to 92, is NORMAL. Squares 1, 14, 27 and 40, where the base cells
     * lead in the next tables, are among the SAFE_ZONE cases.
     */
    private Cell.ZoneType squareType(int index) {
        Cell.ZoneType zoneType;
        switch (index){
            case 1:return Cell.ZoneType.SAFE_ZONE;
            case 9:return Cell.ZoneType.SAFE_ZONE;
            case 14:return Cell.ZoneType.SAFE_ZONE;
            case 22:return Cell.ZoneType.SAFE_ZONE;
            case 27:return Cell.ZoneType.SAFE_ZONE;
            case 35:return Cell.ZoneType.SAFE_ZONE;
            case 40:return Cell.ZoneType.SAFE_ZONE;
            case 48:return Cell.ZoneType.SAFE_ZONE;
            case 70:return Cell.ZoneType.HOME;
            case 64:return Cell.ZoneType.HOME;
            case 57:return Cell.ZoneType.HOME;
            case 76:return Cell.ZoneType.HOME;

            // Only indexes that are neither SAFE_ZONE nor HOME reach this default, so the second
            // switch may overwrite NORMAL without losing an earlier result. For example, 80
            // becomes NORMAL here and then BASE, while 30 stays NORMAL.
            default: zoneType = Cell.ZoneType.NORMAL;
        }
        switch (index){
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
            case 92:zoneType = Cell.ZoneType.BASE;
        }
        return zoneType;
    }


    /**
     * Returns the base cell of the token's color group that now holds this token: red searches
     * 77-80, green 81-84, yellow 85-88 and blue 89-92. The result is null when the token is on
     * none of those four cells, for example once it sits on the loop.
     */
    Cell findAvailableSquare(Token token){
        Cell square = null;
        List<Cell> list;
        switch (token.getColor()){
            case RED:list = getRedSquares();break;
            case BLUE:list = getBlueSquares();break;
            case GREEN:list = getGreenSquares();break;
            case YELLOW:list = getYellowSquares();break;
            default:list = null;
        }
        // The list is null only for a color outside the four cases; the method then returns null
        // rather than throwing.
        if (list != null){
            for (Cell candidate : list) {
                if (candidate.containsPiece(token)){
                    square = candidate;
                    break;
                }
            }
        }
        return square;
    }

    /**
     * Puts the token on the first empty base cell of its color group, scanning in the ascending
     * order getQuadrantIndexes gives, and returns true. For example, a red token with 77 taken and
     * 78 empty lands on 78. It returns false and changes nothing when all four cells are occupied
     * or the color is unmatched.
     */
    boolean enterBoard(Token token){
        List<Cell> list;
        switch (token.getColor()){
            case RED:list = getRedSquares();break;
            case BLUE:list = getBlueSquares();break;
            case GREEN:list = getGreenSquares();break;
            case YELLOW:list = getYellowSquares();break;
            default:list = null;
        }
        boolean b = false;
        if (list != null){
            for (Cell candidate : list) {
                if (candidate.isEmpty()){
                    candidate.addPiece(token);
                    // The token's distance becomes the base cell's index (78 in the example
                    // above), not zero.
                    token.setDistance(candidate.getIndex());
                    // Route, path and the blocked flag are reset through the token's own methods
                    // once it has been placed on the cell.
                    token.resetRoute();
                    token.resetPath();
                    token.setBlocked(false);
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    /**
     * Runs the same scan as enterBoard but changes nothing, so it returns the index enterBoard
     * would fill next. For example, green with 81 and 82 occupied gives 83. The result is -1 when
     * all four cells are full or the color is unmatched.
     */
    int firstFreeIndex(Token token) {
        List<Cell> list;
        switch (token.getColor()){
            case RED:list = getRedSquares();break;
            case BLUE:list = getBlueSquares();break;
            case GREEN:list = getGreenSquares();break;
            case YELLOW:list = getYellowSquares();break;
            default:list = null;
        }
        int index = -1;
        if (list != null){
            for (Cell candidate : list) {
                if (candidate.isEmpty()){
                    index = candidate.getIndex();
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Checks every cell, whether loop, run or base, in the map's key iteration order and returns
     * the first one holding the token, or null if none does. Unlike findAvailableSquare, which
     * checks four cells, this looks at all 92.
     */
    Cell locateSquare(Token token){
        for (int i : squares.keySet()) {
            Cell square = squares.get(i);
            if (square != null && square.containsPiece(token))
                return square;
        }
        return null;
    }

    /**
     * Returns null for any index outside 1 to 92.
     */
    public Cell getSquare(int position){
        return squares.get(position);
    }

    /**
     * Returns the player's tokens on one cell as a new array; an index with no cell gives an empty
     * array rather than null.
     */
    Token[] getTokensOn(Player player, int squareIndex) {
        List<Token> pieces = new ArrayList<>();
        Cell square = squares.get(squareIndex);
        // The index comparison holds for every cell stored here, since each map key equals its
        // Cell's index.
        if (square != null && square.getIndex() == squareIndex){
            pieces = square.getPlayerPieces(player);
        }
        // The array is sized to the list, so toArray fills it directly.
        return pieces.toArray(new Token[pieces.size()]);
    }

    /**
     * Calls removePiecesOf for the given color on each cell once, covering loop, runs and base
     * cells alike.
     */
    public void applyRules(Player.Color color) {
        for (int i : squares.keySet()) {
            Cell square = squares.get(i);
            if (square != null){
                square.removePiecesOf(color);
            }
        }
    }

    // Base square indexes of the given quadrant
    public Integer[] getQuadrantIndexes(int q){
        // getRedSquares uses quadrant 0, getGreenSquares 1, getYellowSquares 2 and getBlueSquares
        // 3. Each call returns a new array in ascending order, and that order decides which empty
        // base cell enterBoard and firstFreeIndex pick first.
        switch (q){
            case 0 : return new Integer[]{
                    77, 78, 79, 80
            };
            case 1 : return new Integer[]{
                    81, 82, 83, 84
            };
            case 2 : return new Integer[]{
                    85, 86, 87, 88
            };
            case 3 : return new Integer[]{
                    89, 90, 91, 92
            };
            // Any other quadrant gives an empty array, so loops over it run zero times.
            default: return new Integer[]{};
        }
    }

    /**
     * Collects the cells for quadrant 2 (85 to 88) into a new list. The local list shadows the
     * field, which is why the map is reached as this.squares.
     */
    private List<Cell> getYellowSquares() {
        List<Cell> squares = new ArrayList<>();
        for (int i : getQuadrantIndexes(2)) {
            Cell square = this.squares.get(i);
            // Every base index is in the map once construction ends, so this check skips nothing
            // on a built board.
            if (square != null)
                squares.add(square);
        }
        return squares;
    }

    /**
     * Same as above for quadrant 3, cells 89 to 92.
     */
    private List<Cell> getBlueSquares() {
        List<Cell> squares = new ArrayList<>();
        for (int i : getQuadrantIndexes(3)) {
            Cell square = this.squares.get(i);
            if (square != null)
                squares.add(square);
        }
        return squares;
    }

    /**
     * Same as above for quadrant 1, cells 81 to 84.
     */
    private List<Cell> getGreenSquares() {
        List<Cell> squares = new ArrayList<>();
        for (int i : getQuadrantIndexes(1)) {
            Cell square = this.squares.get(i);
            if (square != null)
                squares.add(square);
        }
        return squares;
    }

    /**
     * Same as above for quadrant 0, cells 77 to 80.
     */
    private List<Cell> getRedSquares() {
        List<Cell> squares = new ArrayList<>();
        for (int i : getQuadrantIndexes(0)) {
            Cell square = this.squares.get(i);
            if (square != null)
                squares.add(square);
        }
        return squares;
    }

    /**
     * Red moves from base cells 77-80 to 1, then up by one through 51, then into 52 to 57, where
     * 57 gives -1 as the end. For example, 50 goes to 51 and then 52, and 56 goes to 57 and then
     * -1. Index 58 also leads to 1, and -1 is returned for the HOME squares and for the base cells
     * 81 to 92.
     */
    private int nextRedIndex(int index){
        switch (index){
            case 51 : return 52;
            case 57:
            case 64:
            case 70:return -1;
            case 58: return 1;
            case 76:return -1;
            case 77:
            case 78:
            case 79:
            case 80:return 1;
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
            case 92: return -1;
            default:return index + 1;
        }
    }

    /**
     * Green moves from base cells 81-84 to 14, up through 51, then 58, then 1, and at 12 turns
     * into 59 instead of 13. It climbs to 64, which gives -1. For example, 51 goes to 58, then 1,
     * then 2. The other base groups and 76 give -1.
     */
    private int nextGreenIndex(int index){
        switch (index){
            case 51:return 58;
            case 57:
            case 64:
            case 70: return -1;
            case 58:return 1;
            case 76:
            case 77:
            case 78:
            case 79:
            case 80: return -1;
            case 85:
            case 86:
            case 87:
            case 88: return -1;
            case 12:return 59;
            case 89:
            case 90:
            case 91:
            case 92: return -1;
            case 81:
            case 82:
            case 83:
            case 84: return 14;
            default:return index + 1;
        }
    }

    /**
     * Blue moves from base cells 85-88 to 27, around through 51, 58 and 1, then at 25 turns into
     * 65 and climbs to 70, which gives -1. For example, 24 goes to 25 and then 65. The other base
     * groups and the HOME squares give -1.
     */
    private int nextBlueIndex(int index){
        switch (index){
            case 51:return 58;
            case 57:
            case 64:
            case 70:
            case 76:return -1;
            case 58:return 1;
            case 77:
            case 78:
            case 79:
            case 80:return -1;
            case 81:
            case 82:
            case 83:
            case 84: return -1;
            case 89:
            case 90:
            case 91:
            case 92: return -1;
            case 25:return 65;
            case 85:
            case 86:
            case 87:
            case 88:return 27;
            default:return index + 1;
        }
    }

    /**
     * Yellow moves from base cells 89-92 to 40, around through 51, 58 and 1, then at 38 turns into
     * 71 and climbs to 76, which gives -1. For example, 37 goes to 38 and then 71, and 75 goes to
     * 76 and then -1.
     */
    private int nextYellowIndex(int index){
        switch (index){
            case 51:return 58;
            case 57:
            case 64:
            case 70:
            case 76:return -1;
            case 58: return 1;
            case 77:
            case 78:
            case 79:
            case 80: return -1;
            case 38: return 71;
            case 81:
            case 82:
            case 83:
            case 84: return -1;
            case 85:
            case 86:
            case 87:
            case 88: return -1;
            case 89:
            case 90:
            case 91:
            case 92:return 40;
            default:return index + 1;
        }
    }

    /**
     * Steps back along the loop, with 58 going back to 51. A result of -1 stands for the base
     * squares and for 57, 64, 70 and 76.
     */
    private int previousRedIndex(int index){
        // Index 1, which nextRedIndex gives for 77 to 80, returns -10, a value kept apart from the
        // -1 cases. Other loop and run squares step down by one, so 52 goes back to 51.
        switch (index){
            case 57:
            case 64:
            case 70:
            case 76: return -1;
            case 58:return 51;
            case 77:
            case 78:
            case 79:
            case 80: return -1;
            case 1: return -10;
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
            case 92: return -1;
            default:return index - 1;
        }
    }

    /**
     * Undoes nextGreenIndex: 59 goes back to 12 rather than 58, 1 goes back to 58, and 58 goes
     * back to 51. Index 14, where green's base cells lead, returns -10. The base cells and the
     * HOME squares, including 64 at the end of green's run, give -1.
     */
    private int previousGreenIndex(int index){
        switch (index){
            case 57:
            case 64:
            case 70:
            case 76:return -1;
            case 58:return 51;
            case 77:
            case 78:
            case 79:
            case 80: return -1;
            case 81:
            case 82:
            case 83:
            case 84: return -1;
            case 85:
            case 86:
            case 87:
            case 88: return -1;
            case 89:
            case 90:
            case 91:
            case 92: return -1;
            case 1: return 58;
            case 14: return -10;
            case 59: return 12;
            default:return index - 1;
        }
    }

    /**
     * Undoes nextBlueIndex: 65 goes back to 25, 1 to 58 and 58 to 51, so 66 goes to 65 and then
     * 25. Index 27, where blue's base cells lead, returns -10, and the base cells and HOME squares
     * give -1.
     */
    private int previousBlueIndex(int index){
        switch (index){
            case 57:
            case 64:
            case 70:
            case 76:return -1;
            case 58:return 51;
            case 77:
            case 78:
            case 79:
            case 80: return -1;
            case 81:
            case 82:
            case 83:
            case 84: return -1;
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92: return -1;
            case 1:return 58;
            case 27: return -10;
            case 65: return 25;
            default:return index - 1;
        }
    }

    /**
     * Undoes nextYellowIndex: 71 goes back to 38, 1 to 58 and 58 to 51. Index 40, where yellow's
     * base cells lead, returns -10, and the base cells and HOME squares give -1.
     */
    private int previousYellowIndex(int index){
        switch (index){
            case 57:
            case 64:
            case 70:
            case 76:return -1;
            case 58:return 51;
            case 77:
            case 78:
            case 79:
            case 80: return -1;
            case 81:
            case 82:
            case 83:
            case 84: return -1;
            case 85:
            case 86:
            case 87:
            case 88: return -1;
            case 89:
            case 90:
            case 91:
            case 92: return -1;
            case 1:return 58;
            case 40: return -10;
            case 71: return 38;
            default:return index - 1;
        }
    }

    /**
     * Lookup for the yellow step value passed to each Cell. Each index from 1 to 92 has its own
     * case and every result lies between 0 and 14; for example, 50 and 51 both give 0.
     */
    private int yellowStepsToHome(int index){
        switch (index){
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            case 5: return 5;
            case 6:return 6;
            case 7:return 6;
            case 8:return 6;
            case 9:return 6;
            case 10:return 6;
            case 11:return 6;
            case 12: return 7;
            case 13:return 8;
            case 14:return 8;
            case 15:return 8;
            case 16:return 8;
            case 17:return 8;
            case 18:return 8;
            case 19:return 9;
            case 20: return 10;
            case 21: return 11;
            case 22: return 12;
            case 23: return 13;
            case 24: return 14;
            case 25:return 14;
            case 26: return 14;
            case 27: return 13;
            case 28: return 12;
            case 29: return 11;
            case 30: return 10;
            case 31: return 9;
            case 32:return 8;
            case 33:return 8;
            case 34:return 8;
            case 35:return 8;
            case 36:return 8;
            case 37:return 8;
            case 38:return 7;
            case 39:return 6;
            case 40: return 6;
            case 41: return 6;
            case 42: return 6;
            case 43: return 6;
            case 44: return 6;
            case 45:return 5;
            case 46: return 4;
            case 47: return 3;
            case 48: return 2;
            case 49: return 1;
            case 50:return 0;
            case 51:return 0;
            case 52: return 1;
            case 53: return 2;
            case 54: return 3;
            case 55: return 4;
            case 56: return 5;
            case 58: return 0;
            case 57:return 6;
            case 59: return 7;
            case 60: return 7;
            case 61: return 7;
            case 62: return 7;
            case 63: return 7;
            case 64: return 7;
            case 65:return 13;
            case 66: return 12;
            case 67: return 11;
            case 68: return 10;
            case 69: return 9;
            case 70:return 8;
            case 71:return 7;
            case 72: return 7;
            case 73: return 7;
            case 74: return 7;
            case 75: return 7;
            case 76: return 7;
            case 77:return 1;
            case 78:return 1;
            case 79: return 0;
            case 80:return 0;
            case 81: return 13;
            case 82: return 13;
            case 83: return 14;
            case 84: return 14;
            case 85: return 13;
            case 86: return 13;
            case 87: return 14;
            case 88: return 14;
            case 89: return 1;
            case 90: return 1;
            case 91: return 0;
            case 92: return 0;
            // Reached only for indexes outside 1 to 92, which the builders never pass.
            default: return 0;
        }
    }

    /**
     * Lookup for the blue step value. Each index from 1 to 92 has its own case and every result
     * lies between 0 and 14.
     */
    private int blueStepsToHome(int index){
        switch (index){
            case 1: return 8;
            case 2: return 8;
            case 3: return 8;
            case 4: return 8;
            case 5: return 8;
            case 6: return 9;
            case 7: return 10;
            case 8: return 11;
            case 9:return 12;
            case 10:return 13;
            case 11:return 14;
            case 12: return 14;
            case 13: return 14;
            case 14: return 13;
            case 15: return 12;
            case 16: return 11;
            case 17: return 10;
            case 18:return 9;
            case 19:return 8;
            case 20: return 8;
            case 21: return 8;
            case 22: return 8;
            case 23: return 8;
            case 24: return 8;
            case 25:return 7;
            case 26:return 6;
            case 27: return 6;
            case 28: return 6;
            case 29: return 6;
            case 30: return 6;
            case 31: return 6;
            case 32:return 5;
            case 33: return 4;
            case 34: return 3;
            case 35: return 2;
            case 36: return 1;
            case 37:return 0;
            case 38:return 0;
            case 39: return 0;
            case 40: return 1;
            case 41: return 2;
            case 42: return 3;
            case 43: return 4;
            case 44: return 5;
            case 45:return 6;
            case 46:return 6;
            case 47:return 6;
            case 48:return 6;
            case 49:return 6;
            case 50:return 6;
            case 51:return 7;
            case 52:return 7;
            case 53:return 7;
            case 54: return 7;
            case 55: return 7;
            case 56: return 7;
            case 57:return 7;
            case 58: return 8;
            case 59: return 13;
            case 60: return 12;
            case 61: return 11;
            case 62: return 10;
            case 63: return 9;
            case 64: return 8;
            case 65:return 7;
            case 66: return 7;
            case 67: return 7;
            case 68: return 7;
            case 69: return 7;
            case 70: return 7;
            case 71:return 1;
            case 72: return 2;
            case 73: return 3;
            case 74: return 4;
            case 75: return 5;
            case 76:return 6;
            case 77: return 13;
            case 78: return 14;
            case 79: return 14;
            case 80: return 13;
            case 81: return 13;
            case 82: return 14;
            case 83: return 14;
            case 84: return 13;
            case 85: return 1;
            case 86: return 0;
            case 87: return 0;
            case 88: return 1;
            case 89: return 1;
            case 90: return 0;
            case 91: return 0;
            case 92: return 1;
            // Blue's fallback is 1, while the other three tables fall back to 0. The builders
            // never reach it.
            default: return 1;
        }
    }
    /**
     * Lookup for the green step value. Each index from 1 to 92 has its own case and every result
     * lies between 0 and 14.
     */
    private int greenStepsToHome(int index){
        switch (index){
            case 1: return 13;
            case 2: return 12;
            case 3: return 11;
            case 4: return 10;
            case 5: return 9;
            case 6: return 8;
            case 7: return 8;
            case 8: return 8;
            case 9:return 8;
            case 10:return 8;
            case 11:return 8;
            case 12: return 7;
            case 13: return 6;
            case 14: return 6;
            case 15: return 6;
            case 16: return 6;
            case 17: return 6;
            case 18:return 6;
            case 19:return 5;
            case 20: return 4;
            case 21: return 3;
            case 22: return 2;
            case 23: return 1;
            case 24:return 0;
            case 25:return 0;
            case 26: return 0;
            case 27: return 1;
            case 28: return 2;
            case 29: return 3;
            case 30: return 4;
            case 31: return 5;
            case 32:return 6;
            case 33:return 6;
            case 34:return 6;
            case 35:return 6;
            case 36:return 6;
            case 37:return 6;
            case 38:return 7;
            case 39: return 8;
            case 40: return 8;
            case 41: return 8;
            case 42: return 8;
            case 43: return 8;
            case 44: return 8;
            case 45:return 9;
            case 46: return 10;
            case 47: return 11;
            case 48: return 12;
            case 49: return 13;
            case 50:return 14;
            case 51:return 14;
            case 52: return 13;
            case 53: return 12;
            case 54: return 11;
            case 55: return 10;
            case 56: return 9;
            case 57:return 8;
            case 58: return 14;
            case 59: return 7;
            case 60: return 7;
            case 61: return 7;
            case 62: return 7;
            case 63: return 7;
            case 64: return 7;
            case 65:return 1;
            case 66: return 2;
            case 67: return 3;
            case 68: return 4;
            case 69: return 5;
            case 70: return 6;
            case 71: return 7;
            case 72: return 7;
            case 73: return 7;
            case 74: return 7;
            case 75:return 7;
            case 76:return 7;
            case 77: return 13;
            case 78: return 13;
            case 79: return 14;
            case 80: return 14;
            case 81: return 1;
            case 82: return 1;
            case 83: return 0;
            case 84: return 0;
            case 85: return 1;
            case 86: return 1;
            case 87: return 0;
            case 88: return 0;
            case 89: return 13;
            case 90: return 13;
            case 91: return 14;
            case 92: return 14;
            // Reached only for indexes outside 1 to 92, which the builders never pass.
            default: return 0;
        }
    }
    /**
     * Lookup for the red step value, passed as the last Cell argument. Each index from 1 to 92 has
     * its own case and every result lies between 0 and 14.
     */
    private int redStepsToHome(int index){
        switch (index){
            case 1: return 6;
            case 2: return 6;
            case 3: return 6;
            case 4: return 6;
            case 5: return 6;
            case 6: return 5;
            case 7: return 4;
            case 8: return 3;
            case 9:return 2;
            case 10:return 1;
            case 11:return 0;
            case 12: return 0;
            case 13: return 0;
            case 14: return 1;
            case 15: return 2;
            case 16: return 3;
            case 17: return 4;
            case 18:return 5;
            case 19:return 6;
            case 20: return 6;
            case 21: return 6;
            case 22: return 6;
            case 23: return 6;
            case 24: return 6;
            case 25:return 7;
            case 26:return 8;
            case 27: return 8;
            case 28: return 8;
            case 29: return 8;
            case 30: return 8;
            case 31: return 8;
            case 32:return 9;
            case 33: return 10;
            case 34: return 11;
            case 35: return 12;
            case 36: return 13;
            case 37:return 14;
            case 38:return 14;
            case 39: return 14;
            case 40: return 13;
            case 41: return 12;
            case 42: return 11;
            case 43: return 10;
            case 44: return 9;
            case 45:return 8;
            case 46:return 8;
            case 47:return 8;
            case 48:return 8;
            case 49:return 8;
            case 50:return 8;
            case 51:return 7;
            case 52:return 7;
            case 53:return 7;
            case 54: return 7;
            case 55: return 7;
            case 56: return 7;
            case 57:return 7;
            case 58: return 6;
            case 59: return 1;
            case 60: return 2;
            case 61: return 3;
            case 62: return 4;
            case 63: return 5;
            case 64: return 6;
            case 65:return 7;
            case 66: return 7;
            case 67: return 7;
            case 68: return 7;
            case 69: return 7;
            case 70: return 7;
            case 71:return 13;
            case 72: return 12;
            case 73: return 11;
            case 74: return 10;
            case 75: return 9;
            case 76:return 8;
            case 77: return 1;
            case 78: return 0;
            case 79: return 0;
            case 80: return 1;
            case 81: return 1;
            case 82: return 0;
            case 83: return 0;
            case 84: return 1;
            case 85: return 13;
            case 86: return 14;
            case 87: return 14;
            case 88: return 13;
            case 89: return 13;
            case 90: return 14;
            case 91: return 14;
            case 92: return 13;
            // Reached only for indexes outside 1 to 92, which the builders never pass.
            default: return 0;
        }
    }
}
