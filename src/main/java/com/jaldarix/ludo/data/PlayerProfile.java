/*
 * Plain holder of the profile node's fields, filled either through the no-argument constructor and
 * setters or through the name-and-country constructor, and turned back into a key/value map by
 * toMap for writing.
 */
package com.jaldarix.ludo.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's profile record (database node U/{uid}): name, country, avatar, login provider and
 * instance id.
 */
public class PlayerProfile {

    private String n;
    private String c;
    private String a;
    private String p;
    private String iId;
    /**
     * uid is kept on the object only; toMap leaves it out, so writing that map never stores the
     * uid under the profile node.
     */
    private String uid;

    public PlayerProfile() {
    }

    public PlayerProfile(String n, String c) {
        this.n = n;
        this.c = c;
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public String getiId() {
        return iId;
    }

    public void setiId(String iId) {
        this.iId = iId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Puts all five profile keys even when a field is null, so the returned map always holds
     * exactly n, c, a, p and iId.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("n", n);
        map.put("c", c);
        map.put("a", a);
        map.put("p", p);
        map.put("iId", iId);
        return map;
    }
}
