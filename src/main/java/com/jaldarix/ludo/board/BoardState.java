/*
 * Holds mutable state for one board element: fixed width and height, a list of int-array cells, an
 * integer-to-integer mapping, an id list, a bounds rectangle, x/y coordinates and a set of flags
 * and counters. The cells and ids lists are final and are refilled by copying, so their references
 * never change, and the getters hand out those live collections. reset clears the mapping and
 * cells and restores mode, index, selected, done and rank, while clearAll also clears phase and
 * ids before calling reset. Fields that neither method touches keep their values across resets.
 */
package com.jaldarix.ludo.board;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardState {

    private final int width;
    private final int height;

    private final List<int[]> cells;
    private Map<Integer, Integer> mapping;
    private int mode;
    private int step;
    private int moves;
    private boolean active;
    private boolean locked;
    private int index;
    private boolean selected;
    private boolean finished;
    private int phase;
    private final List<Integer> ids;
    private boolean done;
    private int rank;

    private Rect bounds;

    private int count;
    private boolean reachingHome;
    private boolean capturing;
    /**
     * Starts at -1; neither reset nor clearAll restores it, so it holds its last set value until
     * setKillerPlayerIndex is called again.
     */
    private int killerPlayerIndex = -1;
    private int x;
    private int y;

    public BoardState(int width, int height) {
        this.width = width;
        this.height = height;
        this.mapping = new HashMap<>();
        this.cells = new ArrayList<>();
        this.ids = new ArrayList<>();
        this.bounds = new Rect();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<int[]> getCells() {
        return cells;
    }

    /**
     * Clears the owned list and copies the caller's entries into it, so later changes to the
     * argument list don't show here; the int arrays themselves are shared, not copied.
     */
    public void setCells(List<int[]> cells) {
        this.cells.clear();
        this.cells.addAll(cells);
    }

    public void setMode(int currentMode) {
        this.mode = currentMode;
    }

    public int getMode() {
        return mode;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getMoves() {
        return moves;
    }

    public void setMoves(int moves) {
        this.moves = moves;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void putMapping(int position, int value) {
        mapping.put(position, value);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int lastIndex) {
        index = lastIndex;
    }

    /**
     * A new object starts with index 0 because the constructor doesn't call this; only resetIndex,
     * or reset through it, sets -1.
     */
    public void resetIndex() {
        index = -1;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Leaves phase, ids, step, moves, active, locked, count, reachingHome, capturing,
     * killerPlayerIndex, x, y and bounds as they were; mode becomes -1 and rank becomes 1.
     */
    public void reset() {
        mapping.clear();
        cells.clear();
        mode = -1;
        resetIndex();
        setSelected(false);
        setDone(false);
        setRank(1);
    }

    /**
     * Stores the given Rect reference in place of the one made in the constructor; getBounds
     * returns that same object, so changes made through either reference are shared.
     */
    public void setBounds(Rect rect) {
        bounds = rect;
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Resets phase to -1 and empties ids, then runs reset for everything else.
     */
    public void clearAll() {
        phase = -1;
        ids.clear();
        reset();
    }

    public void setIds(List<Integer> ids) {
        this.ids.clear();
        this.ids.addAll(ids);
    }

    public List<Integer> getIds() {
        return ids;
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public void setDone(boolean finished) {
        done = finished;
    }

    public boolean isDone() {
        return done;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    /**
     * Empties only the cells list; the mapping and all flags stay as they are.
     */
    public void clearPath() {
        cells.clear();
    }

    /**
     * Empties only the mapping, leaving cells and flags untouched.
     */
    public void clearFieldMarks() {
        mapping.clear();
    }

    public Map<Integer, Integer> getMapping() {
        return mapping;
    }

    public void setReachingHome(boolean reachingHome) {
        this.reachingHome = reachingHome;
    }

    public boolean isReachingHome() {
        return reachingHome;
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public void setKillerPlayerIndex(int killerPlayerIndex) {
        this.killerPlayerIndex = killerPlayerIndex;
    }

    public int getKillerPlayerIndex() {
        return killerPlayerIndex;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getX() {
        return x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getY() {
        return y;
    }
}
