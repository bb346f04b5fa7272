/*
 * Pairs a level number l, starting at 1, with an xp count starting at zero; both can be set
 * freely.
 */
package com.jaldarix.ludo.data;

public class PlayerLevel {
    private int l = 1;
    private long xp = 0L;

    public int getL() {
        return l;
    }

    public void setL(int l) {
        this.l = l;
    }

    public long getXp() {
        return xp;
    }

    public void setXp(long xp) {
        this.xp = xp;
    }
}
