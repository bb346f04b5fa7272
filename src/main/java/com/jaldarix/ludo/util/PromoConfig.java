package com.jaldarix.ludo.util;

/**
 * The floating promo button from the server config (Gson): type t (-1 none), open mode o (0 link,
 * 2 in-app action, else web dialog), link or action l, icon url i.
 */
public class PromoConfig {
    private int t = -1;
    private int o;
    private String l;
    private String i;

    public int getT() {
        return t;
    }

    public int getO() {
        return o;
    }

    public String getL() {
        return l;
    }

    public String getI() {
        return i;
    }
}
