package com.jaldarix.ludo.data;

/**
 * Match counters of one mode in the user's stats: played, won, current streak, best streak and
 * earnings.
 */
public class MatchStats {
    private int p;
    private int w;
    private int s;
    private int bs;
    private long er;

    public int getP() {
        return p;
    }

    public void setP(int p) {
        this.p = p;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public int getBs() {
        return bs;
    }

    public void setBs(int bs) {
        this.bs = bs;
    }

    public long getEr() {
        return er;
    }

    public void setEr(long er) {
        this.er = er;
    }
}
