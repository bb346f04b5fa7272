/*
 * Positions floating unit containers on screen from each unit's size and percentage position. The
 * constructor registers the manager as campaign observer and lifecycle observer. scheduleRelayout
 * debounces requests on the main looper, and relayoutFloats then resets the layout params of every
 * tracked unit that has a bound container. On session end or a newly loaded campaign, every
 * tracked layout's content is cleared and floatUnits is emptied.
 */
package com.greedygame.android.core.campaign.unit.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.greedygame.android.commons.DisplayHelper;
import com.greedygame.android.commons.utilities.Logger;
import com.greedygame.android.core.campaign.CachedUnit;
import com.greedygame.android.core.campaign.CampaignManager;
import com.greedygame.android.core.campaign.CampaignObserver;
import com.greedygame.android.core.campaign.LifecycleEventSource;
import com.greedygame.android.core.campaign.unit.UnitData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FloatManager implements CampaignObserver, LifecycleEventSource.LifecycleObserver {

    private CampaignManager campaign;

    /**
     * floatUnits holds the tracked layouts, and layouts maps unit ids to their containers.
     * relayoutFloats joins the two through each layout's getUnitId.
     */
    private ConcurrentHashMap<String, UnitLayout> floatUnits = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, UnitLayout> pendingUnits = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, FrameLayout> layouts = new ConcurrentHashMap<>();

    private Handler handler;

    public FloatManager(CampaignManager campaignManager, LifecycleEventSource eventSource) {
        this.campaign = campaignManager;
        this.campaign.addObserver(this);
        eventSource.setLifecycleObserver(this);
        // Bound to the main looper, so relayoutTask runs on the UI thread, where layout params may
        // be changed.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCampaignPaused() {
    }

    @Override
    public void onSessionEnd() {
        // Works on a snapshot of the values, so clearing content does not touch the live map. The
        // map is emptied once afterwards.
        ArrayList<UnitLayout> toRemove = new ArrayList<>(floatUnits.values());
        for (UnitLayout layout : toRemove) {
            layout.clearContent();
        }
        floatUnits.clear();
    }

    @Override
    public void onCampaignLoaded(String s) {
        // Same as onSessionEnd: loading a campaign drops every float tracked before it arrived.
        ArrayList<UnitLayout> toRemove = new ArrayList<>(floatUnits.values());
        for (UnitLayout layout : toRemove) {
            layout.clearContent();
        }
        floatUnits.clear();
    }

    @Override
    public void onUnitRemoved(String unitId) {
    }

    /**
     * A single Runnable instance is kept so removeCallbacks in scheduleRelayout can cancel a run
     * that is still pending.
     */
    private Runnable relayoutTask = new Runnable() {
        @Override
        public void run() {
            relayoutFloats();
        }
    };

    @Override
    public void onActivityCreated() {
    }

    @Override
    public void onActivityStarted() {
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityStopped() {
    }

    @Override
    public void onActivityDestroyed() {
    }

    public void relayoutFloats() {
        Iterator<Map.Entry<String, UnitLayout>> itr = floatUnits.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, UnitLayout> entry = itr.next();
            UnitLayout layout = entry.getValue();

            String unitId = layout.getUnitId();
            CampaignManager campaign = this.campaign;
            // Units without a bound container are skipped. A unit the campaign no longer returns
            // gives null params, which leaves its container unchanged.
            FrameLayout boundContainer = this.layouts.get(unitId);

            if (boundContainer != null) {
                Logger.d("FltUMgr","UnitId: "+unitId+" is managed by us");

                FrameLayout float_container = boundContainer;
                Context context = float_container.getContext();
                CachedUnit asset = campaign.getUnit(unitId);
                FrameLayout.LayoutParams layoutParams = createLayoutParams(context, asset);
                if (layoutParams != null) {
                    float_container.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Returns null when context or asset is missing. Otherwise it turns the dp size into pixels
     * and turns the percentage position into top-left margins. Example: screen width 1080, x=50,
     * width 300px gives centre 540, inside [150, 930], so leftMargin = 540 - 150 = 390.
     */
    private FrameLayout.LayoutParams createLayoutParams(Context context, CachedUnit asset) {
        if (context == null || asset == null) {
            Logger.d("FltUMgr", "[ERROR] Get float params called with null asset or null context");
            return null;
        }

        FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        UnitData unitData = asset.getUnitData();

        fparams.width = Math.round(DisplayHelper.dpToPx(context, unitData.getWidth()));
        fparams.height = Math.round(DisplayHelper.dpToPx(context, unitData.getHeight()));

        int unitHeight = fparams.height;
        int unitWidth = fparams.width;
        int x_pos = unitData.getX();
        int y_pos = unitData.getY();

        Logger.d("FltUMgr","Float params received from the server  height: "+unitHeight+" | width: "+unitWidth + " | x: "+x_pos+" | y: "+y_pos);

        // x and y are percentages of the screen and mark the unit's centre
        int unitX = (int) (DisplayHelper.screenWidth * x_pos * 0.01);
        int unitY = (int) (DisplayHelper.screenHeight * y_pos * 0.01);

        int left = unitWidth / 2, maxRight = DisplayHelper.screenWidth - unitWidth / 2;

        int top = unitHeight / 2,
                maxBottom = DisplayHelper.screenHeight - unitHeight / 2;

        // Keep the whole unit on screen
        if (unitX > maxRight) {
            unitX = maxRight;
        }
        // When the unit is wider than the screen, maxRight falls below left and this check wins.
        // Example: width 1200 on 1080 gives 540, clamped to 480, then raised to 600, and the
        // margin becomes 0.
        if (unitX < left) {
            unitX = left;
        }
        if (unitY > maxBottom) {
            unitY = maxBottom;
        }
        if (unitY < top) {
            unitY = top;
        }

        // Converts the clamped centre into the top-left corner that the margins measure from.
        unitX -= (unitWidth / 2);
        unitY -= (unitHeight / 2);

        Logger.d("FltUMgr","Float content mUnitX: "+unitX+", mUnitY: "+unitY);

        // START|TOP gravity anchors the container at the top-left, so leftMargin and topMargin
        // place it directly.
        int gravity = Gravity.START;
        gravity |= Gravity.TOP;

        fparams.gravity = gravity;
        fparams.leftMargin = unitX;
        fparams.topMargin = unitY;

        Logger.d("FltUMgr","Float Params rendered for unitId: "+asset.getUnitData().getId()+" with Height: "+fparams.height+" | Width: "+fparams.width+" | LeftMargin: "+unitX+" | TopMargin: "+unitY);

        return fparams;
    }

    @Override
    public void scheduleRelayout() {
        // Cancels any pending run and posts a new one 500 ms later. A burst of calls therefore
        // causes a single relayout after the last one.
        this.handler.removeCallbacks(this.relayoutTask);
        this.handler.postDelayed(this.relayoutTask, 500);
    }
}
