/*
 * Gives RecyclerView grid items equal gaps by splitting spacing between each item's left and right
 * sides by column, so the halves of neighbouring items add up to one spacing. With includeEdge,
 * the outer edges also get full spacing.
 */
package com.jaldarix.ludo.util;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if(includeEdge) {
            // Example with spanCount 3 and spacing 30: columns 0, 1 and 2 get left 30, 20, 10 and
            // right 10, 20, 30, so each inner gap is 10 + 20 = 30.
            outRect.left = spacing - (column * spacing / spanCount);
            outRect.right = (column + 1) * spacing / spanCount;

            if(position < spanCount) {
                outRect.top = spacing;
            }

            outRect.bottom = spacing;

            // Only outside a GridLayoutManager does the item at state.getItemCount() - 1 get a bottom
            // of 2 instead of spacing.
            if(position == state.getItemCount() - 1) {
                if(parent.getLayoutManager() instanceof GridLayoutManager) {
                    //do nothing
                } else {
                    outRect.bottom = 2;
                }
            }
        } else {
            // The same grid without edges: left 0, 10, 20 and right 20, 10, 0, so the outer sides
            // sit flush and inner gaps are still 30.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if(position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
