package com.jaldarix.ludo.ice;

/**
 * Voice chat match node J/{room}/s: state of p1 and p2 and the retry count s.
 */
public class MatchState {
    private int p1;
    private int p2;
    private int s;

    public MatchState() {
    }

    public int getP1() {
        return p1;
    }

    public void setP1(int p1) {
        this.p1 = p1;
    }

    public int getP2() {
        return p2;
    }

    public void setP2(int p2) {
        this.p2 = p2;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }
}
