/*
 * Holds one account's values as a mutable bean: long and int counters, two MatchStats slots, a
 * string, a flag and an untyped value. Almost every field has a plain getter/setter pair, and no
 * method does more than read or write one field. Any consistency between fields is therefore up to
 * the callers.
 */
package com.jaldarix.ludo.data;

public class Account {

    private long w1;
    private long w2;
    /**
     * c starts at zero and backs two accessor pairs: getCoins and getC both read it, and setCoins
     * and setC both write it. A write through either name changes what both getters return.
     */
    private long c = 0L;
    /**
     * M and CM are separate MatchStats slots with independent setters; both start null.
     */
    private MatchStats M;
    private MatchStats CM;
    /**
     * d is declared as Object but starts as a boxed Long zero; setD can replace it with any
     * object, null included.
     */
    private Object d = 0L;
    /**
     * l starts at 1, s at 3 and o at 1 rather than zero, so a fresh Account reports those values
     * until they are set.
     */
    private int l = 1;
    private int s = 3;
    private int o = 1;
    private String v;
    private int e;
    private long f;
    private int b;
    private boolean g;
    /**
     * u starts at -1 rather than 0, so an Account whose u was never set differs from one where it
     * was set to zero.
     */
    private long u = -1L;
    private long cr;
    private int cl;
    private long xp;
    private int tl;

    public long getW1() {
        return w1;
    }

    public void setW1(long w1) {
        this.w1 = w1;
    }

    public long getW2() {
        return w2;
    }

    public void setW2(long w2) {
        this.w2 = w2;
    }

    public long getCoins() {
        return c;
    }

    public void setCoins(long c) {
        this.c = c;
    }

    public void setCM(MatchStats CM) {
        this.CM = CM;
    }

    public MatchStats getCM() {
        return CM;
    }

    public void setM(MatchStats M) {
        this.M = M;
    }

    public MatchStats getM() {
        return M;
    }

    public long getC() {
        return c;
    }

    public long getXp() {
        return xp;
    }

    public void setXp(long xp) {
        this.xp = xp;
    }

    public int getL() {
        return l;
    }

    public void setL(int l) {
        this.l = l;
    }

    public void setC(long c){
        this.c = c;
    }

    public void setD(Object d){
        this.d = d;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public int getO() {
        return o;
    }

    public void setO(int o) {
        this.o = o;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public int getE() {
        return e;
    }

    public void setE(int e) {
        this.e = e;
    }

    public long getF() {
        return f;
    }

    public void setF(long f) {
        this.f = f;
    }

    public int getB() {
        return b;
    }

    public void setB(int b) {
        this.b = b;
    }

    public boolean isG() {
        return g;
    }

    public void setG(boolean g) {
        this.g = g;
    }

    public long getU() {
        return u;
    }

    public void setU(long u) {
        this.u = u;
    }

    public long getCr() {
        return cr;
    }

    public void setCr(long cr) {
        this.cr = cr;
    }

    public int getCl() {
        return cl;
    }

    public void setCl(int cl) {
        this.cl = cl;
    }

    public int getTl() {
        return tl;
    }

    public void setTl(int tl) {
        this.tl = tl;
    }
}
