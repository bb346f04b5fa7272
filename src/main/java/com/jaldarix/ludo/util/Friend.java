package com.jaldarix.ludo.util;

import com.jaldarix.ludo.data.Account;

/**
 * A row of the friend list: the player's uid, name, avatar and stats as they are loaded.
 */
public class Friend {
    private String uId;
    private String name;
    private String avatar;
    private Account stats;

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Account getStats() {
        return stats;
    }

    public void setStats(Account stats) {
        this.stats = stats;
    }
}
