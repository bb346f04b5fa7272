/*
 * Holds one move node as a plain bean: each field has a getter and a setter with no checks, so any
 * mix of set and unset fields can occur and readers must handle both. Primitive fields read 0 when
 * never set, while the String, Object and Integer fields read null.
 */
package com.jaldarix.ludo.game;

/**
 * Move node G/{id}/M of an online match: turn counter c, turn owner u, move record m, server time t, moves of the owner's run d, skipped counter tc and skipped owners a/z, and the 16 token fields e..w.
 */
public class BoardRecord {
    private int c;
    private String u;
    private String m;
    /**
     * Typed Object rather than a number, so readers must test its runtime type before treating it
     * as a time value.
     */
    private Object t;
    /**
     * Here d is a String, while d in BoardStateNode is an int.
     */
    private String d;
    /**
     * sk, tc, a and z have no counterpart in BoardStateNode, which otherwise shares c, u, m, t and
     * the token fields.
     */
    private String sk;
    /**
     * tc is a primitive, so an unset counter reads 0 and can't be told apart from a stored 0.
     */
    private int tc;
    private String a;
    private String z;
    /**
     * The sixteen token fields use the letters e to w but skip m, t and u, which already name the
     * move, time and owner fields. They are boxed Integers, so an unset token is null and unboxing
     * it into an int throws a NullPointerException.
     */
    private Integer e;
    private Integer f;
    private Integer g;
    private Integer h;
    private Integer i;
    private Integer j;
    private Integer k;
    private Integer l;
    private Integer n;
    private Integer o;
    private Integer p;
    private Integer q;
    private Integer r;
    private Integer s;
    private Integer v;
    private Integer w;

    public BoardRecord() {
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

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public Object getT() {
        return t;
    }

    public void setT(Object t) {
        this.t = t;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public int getTc() {
        return tc;
    }

    public void setTc(int tc) {
        this.tc = tc;
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getZ() {
        return z;
    }

    public void setZ(String z) {
        this.z = z;
    }

    public Integer getE() {
        return e;
    }

    public void setE(Integer e) {
        this.e = e;
    }

    public Integer getF() {
        return f;
    }

    public void setF(Integer f) {
        this.f = f;
    }

    public Integer getG() {
        return g;
    }

    public void setG(Integer g) {
        this.g = g;
    }

    public Integer getH() {
        return h;
    }

    public void setH(Integer h) {
        this.h = h;
    }

    public Integer getI() {
        return i;
    }

    public void setI(Integer i) {
        this.i = i;
    }

    public Integer getJ() {
        return j;
    }

    public void setJ(Integer j) {
        this.j = j;
    }

    public Integer getK() {
        return k;
    }

    public void setK(Integer k) {
        this.k = k;
    }

    public Integer getL() {
        return l;
    }

    public void setL(Integer l) {
        this.l = l;
    }

    public Integer getN() {
        return n;
    }

    public void setN(Integer n) {
        this.n = n;
    }

    public Integer getO() {
        return o;
    }

    public void setO(Integer o) {
        this.o = o;
    }

    public Integer getP() {
        return p;
    }

    public void setP(Integer p) {
        this.p = p;
    }

    public Integer getQ() {
        return q;
    }

    public void setQ(Integer q) {
        this.q = q;
    }

    public Integer getR() {
        return r;
    }

    public void setR(Integer r) {
        this.r = r;
    }

    public Integer getS() {
        return s;
    }

    public void setS(Integer s) {
        this.s = s;
    }

    public Integer getV() {
        return v;
    }

    public void setV(Integer v) {
        this.v = v;
    }

    public Integer getW() {
        return w;
    }

    public void setW(Integer w) {
        this.w = w;
    }
}
