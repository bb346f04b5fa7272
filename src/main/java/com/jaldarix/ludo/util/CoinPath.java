package com.jaldarix.ludo.util;

/**
 * Screen positions {x, y} where a flying coin starts and ends.
 */
public class CoinPath {
    private int[] start;
    private int[] end;

    public int[] getStart() {
        return start;
    }

    public void setStart(int[] start) {
        this.start = start;
    }

    public int[] getEnd() {
        return end;
    }

    public void setEnd(int[] end) {
        this.end = end;
    }
}
