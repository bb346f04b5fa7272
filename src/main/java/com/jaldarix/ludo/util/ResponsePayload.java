/*
 * Holds a message and a JSON string; getMsd and setMsd read and write field m.
 */
package com.jaldarix.ludo.util;

public class ResponsePayload {
    /**
     * Starts at -1; this class never changes it.
     */
    public int hitForTest = -1;
    String m;
    String json;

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
