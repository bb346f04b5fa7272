/*
 * Mutable holder for one user's coins, name, avtaar, uid, country and rank, with plain getters and
 * setters and no checks. Coins and rank default to 0 and the rest to null.
 */
package com.jaldarix.ludo.league;

public class UserProfile {
    private long coins;
    /**
     * name, avtaar and uid are typed Object, so any value passes through and callers must cast or
     * convert it themselves.
     */
    private Object name;

    private Object avtaar;

    private Object uid;

    private String country;

    private int rank;

    public long getCoins() {
        return coins;
    }

    public void setCoins(long coins) {
        this.coins = coins;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public Object getAvtaar() {
        return avtaar;
    }

    public void setAvtaar(Object avtaar) {
        this.avtaar = avtaar;
    }

    public Object getUid() {
        return uid;
    }

    public void setUid(Object uid) {
        this.uid = uid;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
