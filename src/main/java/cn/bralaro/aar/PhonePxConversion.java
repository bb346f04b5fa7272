/*
 * Converts dip to whole pixels; 10 dip at density 1.5 gives 15.
 */
package cn.bralaro.aar;

import android.content.Context;

class PhonePxConversion {
    static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
