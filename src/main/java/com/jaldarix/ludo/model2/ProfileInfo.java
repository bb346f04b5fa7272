/*
 * Holds four String fields with getters only; nothing in this class assigns them, so unset fields
 * read as null.
 */
package com.jaldarix.ludo.model2;

public class ProfileInfo {

    private String a;

    private String c;

    private String i;

    private String n;


    public String getA() {
        return a;
    }

    public String getN() {
        return n;
    }

    public String getI() {
        return i;
    }

    public String getC() {
        return c;
    }
}
