package com.jaldarix.ludo.util;

/**
 * A Facebook friend, known by its Facebook id until its game uid is resolved.
 */
public class FacebookFriend extends Friend {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
