/*
 * Holds up to four PlayerState references in separate slots, each with its own setter and getter.
 * Every slot stays null until its setter is called, and the setters store values without any
 * checks.
 */
package com.jaldarix.ludo.game_2.data;

public class PieceSet {
    private PlayerState p1;
    private PlayerState p2;
    private PlayerState p3;
    private PlayerState p4;

    public void setP1(PlayerState p1) {
        this.p1 = p1;
    }

    public void setP2(PlayerState p2) {
        this.p2 = p2;
    }

    public void setP3(PlayerState p3) {
        this.p3 = p3;
    }

    public void setP4(PlayerState p4) {
        this.p4 = p4;
    }

    public PlayerState getP1() {
        return p1;
    }

    public PlayerState getP2() {
        return p2;
    }

    public PlayerState getP3() {
        return p3;
    }

    public PlayerState getP4() {
        return p4;
    }
}
