/*
 * Plain holder of a player status node: the match-assignment fields come first, then three
 * parallel per-player groups in which the digit is the player index, so player 2's avatar, name
 * and country are av2, n2 and c2. Nothing here checks that the groups agree with the player count
 * p.
 */
package com.jaldarix.ludo.game;

/**
 * Player status node ps/{uid}: the assigned match (id, server s, own seat w, mode g, match mode a, slot z, waiting flag m, gold go, players p, lobby l) and the players' names/avatars/countries.
 */
public class SavedGame {
    private String id;
    /**
     * s is a long, like t further down; both read 0 when never set.
     */
    private long s;
    /**
     * The own seat w is a String, not a number, so seat comparisons go through string values.
     */
    private String w;
    private int g;
    private int a;
    private int z;
    /**
     * The boolean's getter is isM, following bean naming for booleans; a flag that was never set
     * reads false.
     */
    private boolean m;
    /**
     * go, like g, a, z and p, is a primitive and reads 0 when unset, so a stored 0 and a missing
     * value look the same.
     */
    private int go;
    private int p;
    private String l;
    private long t;
    private String av1;
    private String av2;
    private String av3;
    private String av4;
    private String n1;
    private String n2;
    private String n3;
    private String n4;
    /**
     * Here c1..c4 are player countries, not coin amounts as in CoinDistribution, although the
     * names match.
     */
    private String c1;
    private String c2;
    private String c3;
    private String c4;

    public SavedGame() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getS() {
        return s;
    }

    public void setS(long s) {
        this.s = s;
    }

    public String getW() {
        return w;
    }

    public void setW(String w) {
        this.w = w;
    }

    public int getG() {
        return g;
    }

    public void setG(int g) {
        this.g = g;
    }

    public int getA() {
        return a;
    }

    public void setA(int a) {
        this.a = a;
    }

    public int getZ() {
        return z;
    }

    public void setZ(int z) {
        this.z = z;
    }

    public boolean isM() {
        return m;
    }

    public void setM(boolean m) {
        this.m = m;
    }

    public int getGo() {
        return go;
    }

    public void setGo(int go) {
        this.go = go;
    }

    public int getP() {
        return p;
    }

    public void setP(int p) {
        this.p = p;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public long getT() {
        return t;
    }

    public void setT(long t) {
        this.t = t;
    }

    public String getAv1() {
        return av1;
    }

    public void setAv1(String av1) {
        this.av1 = av1;
    }

    public String getAv2() {
        return av2;
    }

    public void setAv2(String av2) {
        this.av2 = av2;
    }

    public String getAv3() {
        return av3;
    }

    public void setAv3(String av3) {
        this.av3 = av3;
    }

    public String getAv4() {
        return av4;
    }

    public void setAv4(String av4) {
        this.av4 = av4;
    }

    public String getN1() {
        return n1;
    }

    public void setN1(String n1) {
        this.n1 = n1;
    }

    public String getN2() {
        return n2;
    }

    public void setN2(String n2) {
        this.n2 = n2;
    }

    public String getN3() {
        return n3;
    }

    public void setN3(String n3) {
        this.n3 = n3;
    }

    public String getN4() {
        return n4;
    }

    public void setN4(String n4) {
        this.n4 = n4;
    }

    public String getC1() {
        return c1;
    }

    public void setC1(String c1) {
        this.c1 = c1;
    }

    public String getC2() {
        return c2;
    }

    public void setC2(String c2) {
        this.c2 = c2;
    }

    public String getC3() {
        return c3;
    }

    public void setC3(String c3) {
        this.c3 = c3;
    }

    public String getC4() {
        return c4;
    }

    public void setC4(String c4) {
        this.c4 = c4;
    }
}
