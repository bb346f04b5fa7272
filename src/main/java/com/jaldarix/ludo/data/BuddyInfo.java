package com.jaldarix.ludo.data;

/**
 * One buddy-list entry (database nodes N/{uid}, B/{uid}): avatar, name, status and type, all
 * stored as strings.
 */
public class BuddyInfo {

    private String a;
    private String n;
    private String s;
    private String t;

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }
}
