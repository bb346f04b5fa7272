/*
 * Holds a player's coins, name, avtaar, uid and country, the same five keys that submitScore
 * sends, as untyped Object fields with plain getters and setters. Callers must cast each value
 * themselves, and every field stays null until it is set.
 */
package com.jaldarix.ludo.game_2.league;

public class PlayerProfile {

    private Object coins;
    private Object name;
    private Object avtaar;
    private Object uid;
    private Object country;

    public Object getCoins() {
        return coins;
    }

    public void setCoins(Object coins) {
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

    public Object getCountry() {
        return country;
    }

    public void setCountry(Object country) {
        this.country = country;
    }

}
