/*
 * Adds a fixed gap between RecyclerView items: below each item in vertical lists and on the left
 * of each in horizontal ones. With includeEdge, every vertical item, the last included, gets the
 * bottom gap, and a horizontal list also gets a right gap after its last item. Without it, the
 * last vertical item stays flush.
 */
package com.jaldarix.ludo.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final boolean includeEdge;
    private final boolean horizontal;

    public ListSpacingDecoration(int spacing, boolean includeEdge, boolean horizontal) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.horizontal = horizontal;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if(!horizontal) {
            if (!includeEdge) {
                // Reads the item count from the adapter, so one must be attached.
                if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1)
                    outRect.bottom = this.spacing;
            } else {
                outRect.bottom = this.spacing;
            }
        }else{

            if (!includeEdge) {
                if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1 || parent.getChildAdapterPosition(view) != 0)
                    outRect.left = this.spacing;
            } else {
                outRect.left = this.spacing;

                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1)
                    outRect.right = this.spacing;
            }

        }
    }
}
