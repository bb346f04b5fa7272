package com.jaldarix.ludo.data;

/**
 * Wins (w) and losses (l) of the games against the computer (database node Ai).
 */
public class PlayerStats {
    private long w;
    private long l;

    public long getW() {
        return w;
    }

    public void setW(long w) {
        this.w = w;
    }

    public long getL() {
        return l;
    }

    public void setL(long l) {
        this.l = l;
    }
}
