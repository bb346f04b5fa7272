/*
 * Plain holder of the overview node that nests other holders: W is read as a CoinDistribution and
 * P as a PlayerSet, while the other fields are flat values.
 */
package com.jaldarix.ludo.game;

/**
 * Overview node O of a match (the controller and the game-over screens read it): result W, players P, stats u,
 * the player uids u1..u4 and the voice-chat flag c.
 */
public class MatchSnapshot {
    /**
     * c is a boxed Integer, so an absent voice-chat flag reads null rather than 0 and must be
     * checked before unboxing.
     */
    private Integer c;
    private CoinDistribution w;
    private PlayerSet p;
    private com.jaldarix.ludo.data.MatchData u;
    private String u1;
    private String u2;
    private String u3;
    private String u4;

    public MatchSnapshot() {
    }

    public Integer getC() {
        return c;
    }

    public void setC(Integer c) {
        this.c = c;
    }

    /**
     * Firebase derives property names from accessor names, which would give a lower-case w here.
     * The annotation on both the getter and the setter keeps the key as upper-case W for reads and
     * writes.
     */
    @com.google.firebase.database.PropertyName("W")
    public CoinDistribution getW() {
        return w;
    }

    @com.google.firebase.database.PropertyName("W")
    public void setW(CoinDistribution w) {
        this.w = w;
    }

    /**
     * As with W, the paired annotations map this field to the upper-case key P in both directions.
     */
    @com.google.firebase.database.PropertyName("P")
    public PlayerSet getP() {
        return p;
    }

    @com.google.firebase.database.PropertyName("P")
    public void setP(PlayerSet p) {
        this.p = p;
    }

    public com.jaldarix.ludo.data.MatchData getU() {
        return u;
    }

    public void setU(com.jaldarix.ludo.data.MatchData u) {
        this.u = u;
    }

    public String getU1() {
        return u1;
    }

    public void setU1(String u1) {
        this.u1 = u1;
    }

    public String getU2() {
        return u2;
    }

    public void setU2(String u2) {
        this.u2 = u2;
    }

    public String getU3() {
        return u3;
    }

    public void setU3(String u3) {
        this.u3 = u3;
    }

    public String getU4() {
        return u4;
    }

    public void setU4(String u4) {
        this.u4 = u4;
    }
}
