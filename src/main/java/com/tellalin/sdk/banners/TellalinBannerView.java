/*
 * Lays its children out in rows from left to right inside the padding, wrapping to a new row when
 * a child would reach the right edge. Each row starts below the tallest child of the row before
 * it. Children are measured during layout, each at most the content width and height.
 */
package com.tellalin.sdk.banners;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

@Keep
public class TellalinBannerView extends ViewGroup {

    public TellalinBannerView(Context context) {
        super(context);
    }

    public TellalinBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TellalinBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public TellalinBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Example with a 320 px content width and no padding: children of 200x50 and 150x40 go at
     * (0,0) and, since 200+150 >= 320, the second wraps to (0,50).
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        final int parentLeft = getPaddingLeft();
        final int parentTop = getPaddingTop();
        // The bounds come from the measured size, not from the l, t, r and b arguments.
        final int parentRight = getMeasuredWidth() - getPaddingRight();
        final int parentBottom = getMeasuredHeight() - getPaddingBottom();
        final int width = parentRight - parentLeft;
        final int height = parentBottom - parentTop;

        int lastChildTop = parentTop;
        int lastChildLeft = parentLeft;
        int lastChildRight = 0;
        int lastChildBottom = 0;
        int currentLineHeight = 0;

        for (int ind = 0; ind < count; ind++) {
            final View child = getChildAt(ind);
            // GONE children take no space, while INVISIBLE ones are still placed.
            if (child.getVisibility() == GONE)
                continue;

            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // wrap to the next line when the child doesn't fit horizontally
            if (lastChildLeft + childWidth >= parentRight) {
                // The test uses >=, so a child that exactly fills the remaining width also wraps;
                // a full-width first child wraps at the left edge, but with a line height of 0 it
                // stays on the top row.
                lastChildLeft = parentLeft;
                lastChildTop += currentLineHeight;
                currentLineHeight = 0;
            }
            lastChildRight = lastChildLeft + childWidth;
            lastChildBottom = lastChildTop + childHeight;

            child.layout(lastChildLeft, lastChildTop, lastChildRight, lastChildBottom);
            lastChildLeft = lastChildRight;
            if (currentLineHeight < childHeight)
                currentLineHeight = childHeight;
        }
    }
}
