/*
 * Makes a LinearLayoutManager size every child to an equal share of the RecyclerView, so that
 * pagesPerView children fill its width or height. Each generated layout params gets that size
 * along the orientation, and checkLayoutParams rejects params whose height is not that size, so
 * RecyclerView generates new ones.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class LinearLayoutPagerManager extends LinearLayoutManager {
    private int pagesPerView;

    public LinearLayoutPagerManager(Context context, int orientation, boolean reverseLayout, int pagesPerView) {
        super(context, orientation, reverseLayout);
        this.pagesPerView = pagesPerView;
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return super.checkLayoutParams(lp) && lp.height == computePageSize();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return this.applyPageSize(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return this.applyPageSize(super.generateLayoutParams(lp));
    }

    private RecyclerView.LayoutParams applyPageSize(RecyclerView.LayoutParams rvlp) {
        int pageSize = this.computePageSize();

        if (this.getOrientation() == HORIZONTAL) {
            rvlp.width = pageSize;
        } else {
            rvlp.height = pageSize;
        }

        return rvlp;
    }

    // Splits the available width or height evenly among the visible pages
    private int computePageSize() {
        // With three pages on a 1000-pixel-wide horizontal list, each child gets
        // Math.round(333.33) = 333, leaving one pixel unfilled.
        int sizeToShare = this.getOrientation() == HORIZONTAL ? this.getWidth() : this.getHeight();

        return Math.round((float) sizeToShare / this.pagesPerView);
    }
}
