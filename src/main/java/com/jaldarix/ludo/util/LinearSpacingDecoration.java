/*
 * Adds a fixed gap between RecyclerView items: bottom offsets in vertical lists and left offsets
 * in horizontal ones, with grid mode also spacing the last item.
 */
package com.jaldarix.ludo.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LinearSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final boolean horizontal;
    private final boolean grid;

    public LinearSpacingDecoration(int spacing, boolean grid, boolean horizontal) {
        this.spacing = spacing;
        this.grid = grid;
        this.horizontal = horizontal;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if(!horizontal) {
            if(!grid) {
                // Vertical list: every item but the last gets a bottom gap; in grid mode all items
                // do.
                if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = spacing;
                }
            } else {
                outRect.bottom = spacing;
            }
        } else {
            if(!grid) {
                // True unless the position is both 0 and the last one, so only a one-item list
                // gets no left gap. Example: with 3 items, position 2 still gets one, since 2 !=
                // 0.
                if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1 ||
                        parent.getChildAdapterPosition(view) != 0) {
                    outRect.left = spacing;
                }
            } else {
                outRect.left = spacing;
                if(parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    outRect.right = spacing;
                }
            }
        }
    }
}
