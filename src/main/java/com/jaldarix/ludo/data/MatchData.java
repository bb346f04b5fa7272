/*
 * Holds one match record as plain bean properties: two match-wide values and thirteen per-seat
 * properties. Each per-seat property is written out four times, with suffix 1 to 4, instead of as
 * an array. Every field has a getter and setter that follow bean naming, with the is-prefix for
 * the boolean g flags. No code here checks the values or links one to another.
 */
package com.jaldarix.ludo.data;

/**
 * One online match as stored in the database: for each seat 1..4 the player's avatar (av), name (n),
 * country (cu), uid (p), coins (c), stats per mode (CM, M), cr, colour (cl), e, level (l), version (v) and
 * g flag, plus the bet room id (b) and the pot (c).
 */
public class MatchData {

    /**
     * The match-wide ints b and c read 0 when unset. This c is a single match value and is
     * separate from the per-seat longs c1 to c4.
     */
    private int b;
    private int c;
    /**
     * From here on, the per-seat fields come in fours, and the suffix is the seat. A seat with
     * nothing stored keeps null for strings, 0 for numbers and false for flags.
     */
    private String av1;
    private String av2;
    private String av3;
    private String av4;
    /**
     * n1 to n4 are plain strings, with no length or content check.
     */
    private String n1;
    private String n2;
    private String n3;
    private String n4;
    /**
     * cu1 to cu4 are strings, one per seat, null when absent.
     */
    private String cu1;
    private String cu2;
    private String cu3;
    private String cu4;
    /**
     * p1 to p4 hold each seat's uid as a string; an empty seat leaves it null.
     */
    private String p1;
    private String p2;
    private String p3;
    private String p4;
    /**
     * c1 to c4 are longs, wider than the match-wide int c.
     */
    private long c1;
    private long c2;
    private long c3;
    private long c4;
    /**
     * CM1 to CM4 are nested MatchStats objects. They are null until set, so readers check them
     * before use.
     */
    private MatchStats CM1;
    private MatchStats CM2;
    private MatchStats CM3;
    private MatchStats CM4;
    /**
     * M1 to M4 are a second set of MatchStats per seat, kept apart from CM1 to CM4 and null when
     * unset in the same way.
     */
    private MatchStats M1;
    private MatchStats M2;
    private MatchStats M3;
    private MatchStats M4;
    /**
     * cr1 to cr4 are longs; nothing in this class gives them a range.
     */
    private long cr1;
    private long cr2;
    private long cr3;
    private long cr4;
    /**
     * cl1 to cl4 are ints, 0 when unset; no check ties them to a valid colour.
     */
    private int cl1;
    private int cl2;
    private int cl3;
    private int cl4;
    /**
     * e1 to e4 are ints with default 0.
     */
    private int e1;
    private int e2;
    private int e3;
    private int e4;
    /**
     * l1 to l4 are ints and accept any value, including 0 or a negative one.
     */
    private int l1;
    private int l2;
    private int l3;
    private int l4;
    /**
     * v1 to v4 are strings, compared or parsed nowhere in this class.
     */
    private String v1;
    private String v2;
    private String v3;
    private String v4;
    /**
     * g1 to g4 are booleans, false by default.
     */
    private boolean g1;
    private boolean g2;
    private boolean g3;
    private boolean g4;

    /**
     * Each getter and setter pair copies the field as it is, with no check or conversion, so any
     * value is stored unchanged.
     */
    public int getB() {
        return b;
    }

    public void setB(int b) {
        this.b = b;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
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

    public String getCu1() {
        return cu1;
    }

    public void setCu1(String cu1) {
        this.cu1 = cu1;
    }

    public String getCu2() {
        return cu2;
    }

    public void setCu2(String cu2) {
        this.cu2 = cu2;
    }

    public String getCu3() {
        return cu3;
    }

    public void setCu3(String cu3) {
        this.cu3 = cu3;
    }

    public String getCu4() {
        return cu4;
    }

    public void setCu4(String cu4) {
        this.cu4 = cu4;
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

    public long getC1() {
        return c1;
    }

    public void setC1(long c1) {
        this.c1 = c1;
    }

    public long getC2() {
        return c2;
    }

    public void setC2(long c2) {
        this.c2 = c2;
    }

    public long getC3() {
        return c3;
    }

    public void setC3(long c3) {
        this.c3 = c3;
    }

    public long getC4() {
        return c4;
    }

    public void setC4(long c4) {
        this.c4 = c4;
    }

    /**
     * Fields with a capital first letter give accessors such as getCM1 and getM1. Bean-style
     * mappers take property names from these method names, so renaming one changes the key it maps
     * to.
     */
    public MatchStats getCM1() {
        return CM1;
    }

    public void setCM1(MatchStats CM1) {
        this.CM1 = CM1;
    }

    public MatchStats getCM2() {
        return CM2;
    }

    public void setCM2(MatchStats CM2) {
        this.CM2 = CM2;
    }

    public MatchStats getCM3() {
        return CM3;
    }

    public void setCM3(MatchStats CM3) {
        this.CM3 = CM3;
    }

    public MatchStats getCM4() {
        return CM4;
    }

    public void setCM4(MatchStats CM4) {
        this.CM4 = CM4;
    }

    public MatchStats getM1() {
        return M1;
    }

    public void setM1(MatchStats M1) {
        this.M1 = M1;
    }

    public MatchStats getM2() {
        return M2;
    }

    public void setM2(MatchStats M2) {
        this.M2 = M2;
    }

    public MatchStats getM3() {
        return M3;
    }

    public void setM3(MatchStats M3) {
        this.M3 = M3;
    }

    public MatchStats getM4() {
        return M4;
    }

    public void setM4(MatchStats M4) {
        this.M4 = M4;
    }

    public long getCr1() {
        return cr1;
    }

    public void setCr1(long cr1) {
        this.cr1 = cr1;
    }

    public long getCr2() {
        return cr2;
    }

    public void setCr2(long cr2) {
        this.cr2 = cr2;
    }

    public long getCr3() {
        return cr3;
    }

    public void setCr3(long cr3) {
        this.cr3 = cr3;
    }

    public long getCr4() {
        return cr4;
    }

    public void setCr4(long cr4) {
        this.cr4 = cr4;
    }

    public int getCl1() {
        return cl1;
    }

    public void setCl1(int cl1) {
        this.cl1 = cl1;
    }

    public int getCl2() {
        return cl2;
    }

    public void setCl2(int cl2) {
        this.cl2 = cl2;
    }

    public int getCl3() {
        return cl3;
    }

    public void setCl3(int cl3) {
        this.cl3 = cl3;
    }

    public int getCl4() {
        return cl4;
    }

    public void setCl4(int cl4) {
        this.cl4 = cl4;
    }

    public int getE1() {
        return e1;
    }

    public void setE1(int e1) {
        this.e1 = e1;
    }

    public int getE2() {
        return e2;
    }

    public void setE2(int e2) {
        this.e2 = e2;
    }

    public int getE3() {
        return e3;
    }

    public void setE3(int e3) {
        this.e3 = e3;
    }

    public int getE4() {
        return e4;
    }

    public void setE4(int e4) {
        this.e4 = e4;
    }

    public int getL1() {
        return l1;
    }

    public void setL1(int l1) {
        this.l1 = l1;
    }

    public int getL2() {
        return l2;
    }

    public void setL2(int l2) {
        this.l2 = l2;
    }

    public int getL3() {
        return l3;
    }

    public void setL3(int l3) {
        this.l3 = l3;
    }

    public int getL4() {
        return l4;
    }

    public void setL4(int l4) {
        this.l4 = l4;
    }

    public String getV1() {
        return v1;
    }

    public void setV1(String v1) {
        this.v1 = v1;
    }

    public String getV2() {
        return v2;
    }

    public void setV2(String v2) {
        this.v2 = v2;
    }

    public String getV3() {
        return v3;
    }

    public void setV3(String v3) {
        this.v3 = v3;
    }

    public String getV4() {
        return v4;
    }

    public void setV4(String v4) {
        this.v4 = v4;
    }

    /**
     * Boolean accessors use the is-prefix, isG1 to isG4, which is the bean convention for boolean
     * getters.
     */
    public boolean isG1() {
        return g1;
    }

    public void setG1(boolean g1) {
        this.g1 = g1;
    }

    public boolean isG2() {
        return g2;
    }

    public void setG2(boolean g2) {
        this.g2 = g2;
    }

    public boolean isG3() {
        return g3;
    }

    public void setG3(boolean g3) {
        this.g3 = g3;
    }

    public boolean isG4() {
        return g4;
    }

    /**
     * setG4 ends the seat-4 run; a fifth seat would need a new field and accessor pair for each of
     * the thirteen per-seat properties.
     */
    public void setG4(boolean g4) {
        this.g4 = g4;
    }
}
