package com.jaldarix.ludo.ice;

/**
 * Voice chat signal under J/{room}/m/{slot}/{push id}: type t (o offer, a answer, c candidate), sdp s, candidate c, its mid id and line index l.
 */
public class SignalMessage {
    private String t;
    private String s;
    private String c;
    private String id;
    private int l;

    public SignalMessage() {
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getL() {
        return l;
    }

    public void setL(int l) {
        this.l = l;
    }
}
