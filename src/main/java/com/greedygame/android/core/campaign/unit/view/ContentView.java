/*
 * Image view whose subclasses implement update, which UnitLayout calls when clearing its content.
 */
package com.greedygame.android.core.campaign.unit.view;

import android.widget.ImageView;

public abstract class ContentView extends ImageView {
    abstract  void update();

    protected ContentView() {
        super(null);
    }
}
