/*
 * Plain holder of a match result: winner key wN and coin amount cN belong together by index, so
 * rank 2's winner is w2 and its payout is c2.
 */
package com.jaldarix.ludo.game;

/**
 * Result node W of a match: winner keys w1..w4 in rank order and the coins c1..c4 each rank gets.
 */
public class CoinDistribution {
    private String w1;
    private String w2;
    private String w3;
    private String w4;
    /**
     * Coin amounts are primitive ints, so a rank whose payout was never set reads 0, while a
     * missing winner key reads null.
     */
    private int c1;
    private int c2;
    private int c3;
    private int c4;

    public CoinDistribution() {
    }

    public String getW1() {
        return w1;
    }

    public void setW1(String w1) {
        this.w1 = w1;
    }

    public String getW2() {
        return w2;
    }

    public void setW2(String w2) {
        this.w2 = w2;
    }

    public String getW3() {
        return w3;
    }

    public void setW3(String w3) {
        this.w3 = w3;
    }

    public String getW4() {
        return w4;
    }

    public void setW4(String w4) {
        this.w4 = w4;
    }

    public int getC1() {
        return c1;
    }

    public void setC1(int c1) {
        this.c1 = c1;
    }

    public int getC2() {
        return c2;
    }

    public void setC2(int c2) {
        this.c2 = c2;
    }

    public int getC3() {
        return c3;
    }

    public void setC3(int c3) {
        this.c3 = c3;
    }

    public int getC4() {
        return c4;
    }

    public void setC4(int c4) {
        this.c4 = c4;
    }
}
