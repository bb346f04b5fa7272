/*
 * Holds x and y coordinate arrays together with a list of views, set and read as one object; each
 * setter stores the reference it is given, so later changes to that array or list show through the
 * getters.
 */
package com.jaldarix.ludo.util;

import android.view.View;

import java.util.List;

public class BoardLayoutData {
    private int[] xPositions;
    private int[] yPositions;
    private List<View> views;

    public int[] getXPositions() {
        return xPositions;
    }

    public void setXPositions(int[] xPositions) {
        this.xPositions = xPositions;
    }

    public int[] getYPositions() {
        return yPositions;
    }

    public void setYPositions(int[] yPositions) {
        this.yPositions = yPositions;
    }

    public List<View> getViews() {
        return views;
    }

    public void setViews(List<View> views) {
        this.views = views;
    }
}
