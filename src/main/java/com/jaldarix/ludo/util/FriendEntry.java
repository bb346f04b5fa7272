package com.jaldarix.ludo.util;

/**
 * A game buddy: type 0 a received request, 1 a request to be seen, 2 a friend.
 */
public class FriendEntry extends Friend {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
