/*
 * Frame layout that holds one content view for a unit and clears it on request. clearContent
 * removes the view, calls its update and drops the reference. It is synchronized so concurrent
 * clears don't interleave, and it does nothing when no content is set.
 */
package com.greedygame.android.core.campaign.unit.view;

import android.annotation.SuppressLint;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public class UnitLayout extends FrameLayout {

    private ContentView contentView;
    private DisplayListener listener;
    private String unitId;


    public String getUnitId() {
        return this.unitId;
    }

    void setDisplayListener(DisplayListener mListener) {
        this.listener = mListener;
    }

    public synchronized void clearContent() {
        if (contentView != null) {
            removeView(contentView);
            contentView.update();
            contentView = null;
        }
    }

    protected UnitLayout() {
        super(null);
    }

    public interface DisplayListener {
    }
}
