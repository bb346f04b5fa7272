/*
 * Plain holder of a room node with no logic: four room-wide values, then eight parallel per-seat
 * groups in which the digit is the seat number. Seat 3's uid, avatar, name, status and pay mode
 * are p3, p3a, p3n, p3s and p3p, its country is c3, its version v3 and its voice flag h3. Nothing
 * here indexes the seats, so code that walks them has to address each group by name.
 */
package com.jaldarix.ludo.game;

/**
 * Private/team room node R/{key} or T/{key}: creator c, bet b, seats n, status s and per seat uid, avatar, name, status, pay mode, country, version and voice flag.
 */
public class Details {
    /**
     * c is the creator and is unrelated to c1..c4, the per-seat countries, although the names
     * share a prefix. c is a String, while b, n and s are ints.
     */
    private String c;
    private int b;
    /**
     * n is the seat count and s the room status; both are primitives, so an unset value reads 0.
     */
    private int n;
    private int s;
    /**
     * Seat uid, avatar, name, status and pay mode are Strings and read null when never set.
     */
    private String p1;
    private String p2;
    private String p3;
    private String p4;
    private String p1a;
    private String p2a;
    private String p3a;
    private String p4a;
    private String p1n;
    private String p2n;
    private String p3n;
    private String p4n;
    /**
     * Seat statuses are Strings, unlike the room status s, which is an int, so the two can't be
     * compared without a conversion.
     */
    private String p1s;
    private String p2s;
    private String p3s;
    private String p4s;
    private String p1p;
    private String p2p;
    private String p3p;
    private String p4p;
    /**
     * c1..c4 hold per-seat countries as Strings, the same type as the country field c in
     * PlayerProfile.
     */
    private String c1;
    private String c2;
    private String c3;
    private String c4;
    /**
     * Version and voice flag per seat are primitive ints: a seat that never had them set reads 0,
     * the same as a stored 0.
     */
    private int v1;
    private int v2;
    private int v3;
    private int v4;
    /**
     * As ints the voice flags can carry any number; nothing in this class limits them to 0 or 1.
     */
    private int h1;
    private int h2;
    private int h3;
    private int h4;

    public Details() {
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public int getB() {
        return b;
    }

    public void setB(int b) {
        this.b = b;
    }

    public int getN() {
        return n;
    }

    public void setN(int n) {
        this.n = n;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public String getP1() {
        return p1;
    }

    public void setP1(String p1) {
        this.p1 = p1;
    }

    public String getP2() {
        return p2;
    }

    public void setP2(String p2) {
        this.p2 = p2;
    }

    public String getP3() {
        return p3;
    }

    public void setP3(String p3) {
        this.p3 = p3;
    }

    public String getP4() {
        return p4;
    }

    public void setP4(String p4) {
        this.p4 = p4;
    }

    public String getP1a() {
        return p1a;
    }

    public void setP1a(String p1a) {
        this.p1a = p1a;
    }

    public String getP2a() {
        return p2a;
    }

    public void setP2a(String p2a) {
        this.p2a = p2a;
    }

    public String getP3a() {
        return p3a;
    }

    public void setP3a(String p3a) {
        this.p3a = p3a;
    }

    public String getP4a() {
        return p4a;
    }

    public void setP4a(String p4a) {
        this.p4a = p4a;
    }

    public String getP1n() {
        return p1n;
    }

    public void setP1n(String p1n) {
        this.p1n = p1n;
    }

    public String getP2n() {
        return p2n;
    }

    public void setP2n(String p2n) {
        this.p2n = p2n;
    }

    public String getP3n() {
        return p3n;
    }

    public void setP3n(String p3n) {
        this.p3n = p3n;
    }

    public String getP4n() {
        return p4n;
    }

    public void setP4n(String p4n) {
        this.p4n = p4n;
    }

    public String getP1s() {
        return p1s;
    }

    public void setP1s(String p1s) {
        this.p1s = p1s;
    }

    public String getP2s() {
        return p2s;
    }

    public void setP2s(String p2s) {
        this.p2s = p2s;
    }

    public String getP3s() {
        return p3s;
    }

    public void setP3s(String p3s) {
        this.p3s = p3s;
    }

    public String getP4s() {
        return p4s;
    }

    public void setP4s(String p4s) {
        this.p4s = p4s;
    }

    public String getP1p() {
        return p1p;
    }

    public void setP1p(String p1p) {
        this.p1p = p1p;
    }

    public String getP2p() {
        return p2p;
    }

    public void setP2p(String p2p) {
        this.p2p = p2p;
    }

    public String getP3p() {
        return p3p;
    }

    public void setP3p(String p3p) {
        this.p3p = p3p;
    }

    public String getP4p() {
        return p4p;
    }

    public void setP4p(String p4p) {
        this.p4p = p4p;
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

    public int getV1() {
        return v1;
    }

    public void setV1(int v1) {
        this.v1 = v1;
    }

    public int getV2() {
        return v2;
    }

    public void setV2(int v2) {
        this.v2 = v2;
    }

    public int getV3() {
        return v3;
    }

    public void setV3(int v3) {
        this.v3 = v3;
    }

    public int getV4() {
        return v4;
    }

    public void setV4(int v4) {
        this.v4 = v4;
    }

    public int getH1() {
        return h1;
    }

    public void setH1(int h1) {
        this.h1 = h1;
    }

    public int getH2() {
        return h2;
    }

    public void setH2(int h2) {
        this.h2 = h2;
    }

    public int getH3() {
        return h3;
    }

    public void setH3(int h3) {
        this.h3 = h3;
    }

    public int getH4() {
        return h4;
    }

    public void setH4(int h4) {
        this.h4 = h4;
    }
}
