/*
 * Gives ViewPager pages a depth effect. A page moving left stays opaque and full size. A page
 * right of center fades out, is shifted back against the pager's slide so it stays in place, and
 * shrinks toward 75% scale.
 */
package com.jaldarix.ludo.util;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer
{
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position)
    {
        int pageWidth = view.getWidth();

        if (position < -1)
            view.setAlpha(0);
        else if (position <= 0)
        {
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        }
        else if (position <= 1)
        {
            // Fade the page out.
            view.setAlpha(1 - position);
            view.setTranslationX(pageWidth * -position);

            // Scale runs from 1 at position 0 down to MIN_SCALE at position 1; at 0.5 it is 0.75 +
            // 0.25 × 0.5 = 0.875.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));

            view.setScaleX(scale);
            view.setScaleY(scale);
        }
        else
            view.setAlpha(0);
    }
}
