package com.jaldarix.ludo.game.model;

/**
 * Overview node O of a match: stats u, players p, player uids u1..u4, chat flag c.
 */
public class MatchOverview {
    private Integer c;
    /** The seats node "P" (upper case in the database, so a public field: a getter getP would map to "p"). */
    public com.jaldarix.ludo.game.PlayerSet P;
    private com.jaldarix.ludo.data.MatchData u;
    private String u1;
    private String u2;
    private String u3;
    private String u4;

    public MatchOverview() {
    }

    public Integer getC() {
        return c;
    }

    public void setC(Integer c) {
        this.c = c;
    }

    public com.jaldarix.ludo.game.PlayerSet playerSet() {
        return P;
    }

    public com.jaldarix.ludo.data.MatchData getU() {
        return u;
    }

    public void setU(com.jaldarix.ludo.data.MatchData u) {
        this.u = u;
    }

    public String getU1() {
        return u1;
    }

    public void setU1(String u1) {
        this.u1 = u1;
    }

    public String getU2() {
        return u2;
    }

    public void setU2(String u2) {
        this.u2 = u2;
    }

    public String getU3() {
        return u3;
    }

    public void setU3(String u3) {
        this.u3 = u3;
    }

    public String getU4() {
        return u4;
    }

    public void setU4(String u4) {
        this.u4 = u4;
    }
}
