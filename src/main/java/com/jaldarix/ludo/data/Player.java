/*
 * Plain holder for a player's int id and two long values, e and w, each with a getter/setter pair;
 * all start at zero.
 */
package com.jaldarix.ludo.data;

public class Player {
    private int id;
    private long e;
    private long w;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getE() {
        return e;
    }

    public void setE(long e) {
        this.e = e;
    }

    public long getW() {
        return w;
    }

    public void setW(long w) {
        this.w = w;
    }

}
