/*
 * Mutable bean of configuration values: a string, three int settings, a list of string ids and a
 * list of PlayerLevel entries, each read and written by its own getter/setter pair.
 */
package com.jaldarix.ludo.data;

import java.util.List;

public class GameConfig {

    private String HF;
    /**
     * db defaults to 500 and adc to 10; rAd starts at zero, and both lists stay null until set.
     */
    private int db = 500;
    private int adc = 10;
    private int rAd;
    private List<String> ids;
    private List<PlayerLevel> lM;

    public String getHF() {
        return HF;
    }

    public void setHF(String HF) {
        this.HF = HF;
    }

    public int getDb() {
        return db;
    }

    public void setDb(int db) {
        this.db = db;
    }

    public List<PlayerLevel> getlM() {
        return lM;
    }

    public void setlM(List<PlayerLevel> lM) {
        this.lM = lM;
    }

    public void setAdc(int adc) {
        this.adc = adc;
    }

    public int getAdc() {
        return adc;
    }

    public int getrAd() {
        return rAd;
    }

    public void setrAd(int rAd) {
        this.rAd = rAd;
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }


}
