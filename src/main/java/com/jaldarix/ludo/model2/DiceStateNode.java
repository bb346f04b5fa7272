package com.jaldarix.ludo.model2;

/**
 * Dice state node Y of a server-driven match: counter c, owner u, value v.
 */
public class DiceStateNode {
    private int c;
    private String u;
    private int v;

    public DiceStateNode() {
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public String getU() {
        return u;
    }

    public void setU(String u) {
        this.u = u;
    }

    public int getV() {
        return v;
    }

    public void setV(int v) {
        this.v = v;
    }
}
