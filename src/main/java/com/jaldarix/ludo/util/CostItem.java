package com.jaldarix.ludo.util;

/**
 * A gift that can be sent in a match: its id ("c1".."c12") and its cost in coins.
 */
public class CostItem {
    private String id;
    private int cost;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }
}
