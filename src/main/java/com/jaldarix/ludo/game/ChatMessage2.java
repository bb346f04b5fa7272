package com.jaldarix.ludo.game;

/**
 * Chat entry of a match (C/m1..m4, PC, PM): sender s and message m.
 */
public class ChatMessage2 {
    private String s;
    private String m;

    public ChatMessage2() {
    }

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }
}
