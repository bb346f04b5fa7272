/*
 * Mutable holder pairing two int arrays, sizes and offsets, with a list of views; the setters
 * store the given references as they are, without copying.
 */
package com.jaldarix.ludo.util;

import android.view.View;

import java.util.List;

public class LayoutState {
    private int[] sizes;
    private int[] offsets;
    private List<View> views;

    public int[] getSizes() {
        return sizes;
    }

    public void setSizes(int[] sizes) {
        this.sizes = sizes;
    }

    public int[] getOffsets() {
        return offsets;
    }

    public void setOffsets(int[] offsets) {
        this.offsets = offsets;
    }

    public List<View> getViews() {
        return views;
    }

    public void setViews(List<View> views) {
        this.views = views;
    }
}
