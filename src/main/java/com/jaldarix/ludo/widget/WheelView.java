/*
 * Shows one item of a DataAdapter at a time and moves through the items either directly or by
 * animating over them. setCurrentItem is the single place that changes currentItem; it redraws
 * through showCurrent and tells the change listeners, and scroll drives it from a ValueAnimator.
 * Scroll listeners hear when an animated scroll starts and when it ends or is stopped. Call
 * setViewAdapter before moving, since without items every move is ignored.
 */
package com.jaldarix.ludo.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.jaldarix.ludo.dataadapter.DataAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-column wheel of items from a DataAdapter that shows the current item and can scroll
 * through a number of items over a given time (matchmaking avatar wheels).
 */
public class WheelView extends FrameLayout {

    /**
     * Source of the item views; while null or empty, setCurrentItem does nothing and showCurrent
     * shows nothing.
     */
    private DataAdapter adapter;
    /**
     * Index of the shown item, kept within 0 to count-1 by setCurrentItem.
     */
    private int currentItem;
    /**
     * Only checked for being above zero in showCurrent; one item is drawn whatever the count.
     */
    private int visibleItems = 1;
    /**
     * When set, out-of-range indexes wrap round instead of being ignored.
     */
    private boolean cyclic;
    private Interpolator interpolator;
    /**
     * The running scroll animation, or null when none is running.
     */
    private ValueAnimator scroller;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Clips the wheel to a circle (round avatar frames).
     */
    public void setCircularClipped(boolean clipped) {
        if (clipped) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
        } else {
            setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        }
        setClipToOutline(clipped);
    }

    public void setViewAdapter(DataAdapter adapter) {
        this.adapter = adapter;
        showCurrent();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Out-of-range indexes are ignored unless the wheel is cyclic, where they wrap: with 5 items,
     * -1 gives ((-1 % 5) + 5) % 5 = 4 and 7 gives 2. Setting the index that is already current
     * neither redraws nor notifies. The animated flag has no effect here.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = adapter != null ? adapter.getCount() : 0;
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            showCurrent();
            for (OnWheelChangedListener l : changingListeners) {
                l.onChanged(this, old, currentItem);
            }
        }
    }

    /**
     * Moves forward by itemsToScroll items in time milliseconds.
     */
    public void scroll(final int itemsToScroll, int time) {
        stopScrolling();
        // Captured once so every frame counts from where the scroll began, not from the item the
        // previous frame set.
        final int start = currentItem;
        scroller = ValueAnimator.ofInt(0, itemsToScroll);
        scroller.setDuration(time);
        if (interpolator != null) {
            scroller.setInterpolator(interpolator);
        }
        scroller.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setCurrentItem(start + (Integer) animation.getAnimatedValue(), false);
            }
        });
        scroller.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (OnWheelScrollListener l : scrollingListeners) {
                    l.onScrollingFinished(WheelView.this);
                }
            }
        });
        for (OnWheelScrollListener l : scrollingListeners) {
            l.onScrollingStarted(this);
        }
        scroller.start();
    }

    /**
     * ValueAnimator.cancel also ends the animation, so the finished listeners run here too.
     */
    public void stopScrolling() {
        if (scroller != null) {
            ValueAnimator running = scroller;
            // The field is cleared before cancel so that code reacting to the end sees no running
            // scroll.
            scroller = null;
            running.cancel();
        }
    }

    /**
     * Rebuilds the content from scratch: the old item view is removed and a new view for
     * currentItem is asked from the adapter with no view to reuse.
     */
    private void showCurrent() {
        removeAllViews();
        if (adapter != null && adapter.getCount() > 0 && visibleItems > 0) {
            View item = adapter.getView(currentItem, null, this);
            if (item != null) {
                addView(item);
            }
        }
    }
}
