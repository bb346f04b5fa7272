/*
 * Keeps at most one tooltip per integer key. show first dismisses any tooltip under the same key,
 * then builds a new one and stores it. dismiss closes and removes a tooltip, and setVisibility
 * closes all of them when the host hides. Each tooltip has an arrow, an overlay, a 10000 ms
 * duration and a looping config that ignores outside touches and cancel. Exceptions while building
 * or dismissing are printed and swallowed.
 */
package com.jaldarix.ludo.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;

import com.jaldarix.ludo.R;
import com.jaldarix.tooltip_lib.kt.Tooltip;
import com.jaldarix.tooltip_lib.kt.TooltipConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for showing and managing tooltips with anchor-views.
 */
public class TooltipManager
{
    private Map<Integer, Tooltip> tooltips;

    public TooltipManager()
    {
        this.tooltips = new HashMap<>();
    }

    public void show(Activity activity, View anchor, Typeface typeface, int position, int offset, int key)
    {
        // When any of these is null, show returns at once and leaves any earlier tooltip under the
        // key in place.
        if (typeface == null || anchor == null || activity == null)
            return;

        try
        {
            // The screen width, read here in pixels, caps the tooltip's width.
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            dismiss(key);

            Tooltip tooltip = new Tooltip.Builder(activity)
                    .anchor(anchor, 0, 0, false)
                    .offset(offset)
                    .style(R.style.customToolTip)
                    .typeface(typeface)
                    .maxWidth(metrics.widthPixels)
                    .arrow(true)
                    .animation(Tooltip.Animation.Companion.getDefault())
                    .config(buildConfig())
                    .duration(10000L)
                    .overlay(true)
                    .create();

            tooltip.show(anchor, toPosition(position), true);

            tooltips.put(key, tooltip);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void dismiss(int key)
    {
        try
        {
            Tooltip tooltip = tooltips.get(key);
            if (tooltip != null)
                tooltip.dismiss();

            // Removal runs even when nothing was stored, so dismissing an unknown key does
            // nothing.
            tooltips.remove(key);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * View.GONE or View.INVISIBLE closes every tooltip shown; VISIBLE leaves them as they are.
     */
    public void setVisibility(int visibility)
    {
        if (visibility != View.VISIBLE)
        {
            // Loops over a copy of the keys, because dismiss removes entries; iterating keySet
            // directly would throw ConcurrentModificationException.
            for (Integer key : new ArrayList<>(tooltips.keySet()))
                dismiss(key);
        }
    }

    /**
     * Maps 0 to top, 1 to right, 2 to bottom and 3 to left; any other value falls back to top.
     */
    private Tooltip.Position toPosition(int position)
    {
        Tooltip.Position tooltipPosition;

        switch (position)
        {
            case 0:
                tooltipPosition = Tooltip.Position.TOP;
                break;
            case 1:
                tooltipPosition = Tooltip.Position.RIGHT;
                break;
            case 2:
                tooltipPosition = Tooltip.Position.BOTTOM;
                break;
            case 3:
                tooltipPosition = Tooltip.Position.LEFT;
                break;
            default:
                tooltipPosition = Tooltip.Position.TOP;
        }

        return tooltipPosition;
    }

    private TooltipConfig buildConfig()
    {
        TooltipConfig.Builder builder = new TooltipConfig.Builder();
        // The tooltip loops and neither outside touch nor cancel closes it, so closing it falls to
        // dismiss, setVisibility or a new show under the same key.
        builder.setLoop(true);
        builder.setDismissOnOutsideTouch(false);
        builder.setCancelable(false);
        return builder.build();
    }
}
