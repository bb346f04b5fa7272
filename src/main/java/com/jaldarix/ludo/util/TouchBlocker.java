/*
 * Blocks every touch on a RecyclerView it is attached to: onInterceptTouchEvent always returns
 * true, so events go to the empty onTouchEvent instead of to the items or to scrolling.
 */
package com.jaldarix.ludo.util;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public class TouchBlocker implements RecyclerView.OnItemTouchListener {

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
