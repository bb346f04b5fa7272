package com.jaldarix.ludo.util;

/**
 * One cross-promoted app of the promotional queue (Gson): package p, title d, icon url ic, store
 * link li, tracking url u.
 */
public class PromoInfo {
    private String p;
    private String d;
    private String ic;
    private String li;
    private String u;

    public String getP() {
        return p;
    }

    public String getD() {
        return d;
    }

    public String getIc() {
        return ic;
    }

    public String getLi() {
        return li;
    }

    public String getU() {
        return u;
    }
}
