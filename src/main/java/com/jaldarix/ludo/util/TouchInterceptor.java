package com.jaldarix.ludo.util;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Intercepts Touch event on RecyclerView
 */
public class TouchInterceptor implements RecyclerView.OnItemTouchListener {
    /**
     * Process a touch event as part of a gesture that was claimed by returning true from
     * a previous call to {@link #onInterceptTouchEvent(RecyclerView, MotionEvent)}.
     *
     * @param rv The RecyclerView receiving the touch event.
     * @param e  The MotionEvent describing the touch event. All coordinates are in
     *           the RecyclerView's coordinate system.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    /**
     * Silently observe and/or take over touch events sent to the RecyclerView
     * before they are handled by either the RecyclerView itself or its child views.
     * <p>
     * <p>The onInterceptTouchEvent methods of each attached OnItemTouchListener will be run
     * in the order in which each listener was added, before any other touch processing
     * by the RecyclerView itself or child views occurs.</p>
     *
     * @param rv The RecyclerView intercepting the touch event.
     * @param e  The MotionEvent describing the touch event. All coordinates are in
     *           the RecyclerView's coordinate system.
     * @return Always true, so every touch event is taken over.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return true;
    }

    /**
     * Called when a child of RecyclerView does not want RecyclerView and its ancestors to
     * intercept touch events with
     * {@link ViewGroup#onInterceptTouchEvent(MotionEvent)}.
     *
     * @param disallowIntercept True if the child does not want the parent to
     *                          intercept touch events.
     * @see ViewParent#requestDisallowInterceptTouchEvent(boolean)
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
