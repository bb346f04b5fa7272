/*
 * Plain holder of up to four matched uids: uid plus uid1, uid2 and uid3, each null until set, with
 * no ordering or duplicate checks.
 */
package com.jaldarix.ludo.game;

/**
 * Matching node of a four-player wait: the uids already matched.
 */
public class DieConfig {
    /**
     * uid has no digit, so the four slots are uid, uid1, uid2 and uid3 rather than 1 to 4.
     */
    private String uid;
    private String uid1;
    private String uid2;
    private String uid3;

    public DieConfig() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid1() {
        return uid1;
    }

    public void setUid1(String uid1) {
        this.uid1 = uid1;
    }

    public String getUid2() {
        return uid2;
    }

    public void setUid2(String uid2) {
        this.uid2 = uid2;
    }

    public String getUid3() {
        return uid3;
    }

    public void setUid3(String uid3) {
        this.uid3 = uid3;
    }
}
