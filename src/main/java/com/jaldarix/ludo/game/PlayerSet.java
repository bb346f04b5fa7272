/*
 * Holds four independent PlayerInfo slots, each written and read only through its own setter and
 * getter with no checks; a slot never set reads back as null.
 */
package com.jaldarix.ludo.game;

public class PlayerSet {
    /**
     * Slots are independent, so setting one never clears, shifts or reorders another.
     */
    private PlayerInfo p1;
    private PlayerInfo p2;
    private PlayerInfo p3;
    private PlayerInfo p4;

    public void setP1(PlayerInfo p1) {
        this.p1 = p1;
    }

    public void setP2(PlayerInfo p2){
        this.p2 = p2;
    }

    public void setP3(PlayerInfo p3){
        this.p3 = p3;
    }

    public void setP4(PlayerInfo p4){
        this.p4 = p4;
    }

    public PlayerInfo getP1(){
        return p1;
    }

    public PlayerInfo getP2(){
        return p2;
    }

    public PlayerInfo getP3(){
        return p3;
    }

    public PlayerInfo getP4(){
        return p4;
    }
}
