/*
 * Carries a JSON string and a second string, m, set and read as Msd, plus a public int that starts
 * at -1.
 */
package com.jaldarix.ludo.util;

public class Payload {

    String json;
    String m;
    public int hitForTest = -1;

    public void setMsd(String m) {
        this.m = m;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getMsd() {
        return m;
    }
}
