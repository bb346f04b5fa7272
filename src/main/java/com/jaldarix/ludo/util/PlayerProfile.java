/*
 * Mutable holder for a player's display name, nickname, avatar id and user id, plus a color field
 * of the data package's Account type. Each getter returns the stored value, and each setter
 * replaces it without checks, so any field may be null until it is set.
 */
package com.jaldarix.ludo.util;

/**
 * The color field's type is the data Account class, written with its full name.
 */
public class PlayerProfile {
    private String name;
    private String avatarId;
    private String nickname;
    private String userId;

    private com.jaldarix.ludo.data.Account color;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }

    public String getName() {
        return name;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public com.jaldarix.ludo.data.Account getColor() {
        return color;
    }

    public void setColor(com.jaldarix.ludo.data.Account color) {
        this.color = color;
    }
}
