package com.jaldarix.ludo.game;

/**
 * One seat under G/{id}/O/P: status s (1/2 playing, 3 left, 4 finished), its skip count and status flag.
 */
public class PlayerInfo {
    private int s;
    private int skip;
    private int status;

    public PlayerInfo() {
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public int getSKIP() {
        return skip;
    }

    public void setSKIP(int skip) {
        this.skip = skip;
    }

    public int getSTATUS() {
        return status;
    }

    public void setSTATUS(int status) {
        this.status = status;
    }
}
