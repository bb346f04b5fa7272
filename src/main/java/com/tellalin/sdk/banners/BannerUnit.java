/*
 * Holds the banner state for one screen: the containers showing it, the current campaign and
 * network, and a counter of banners that are expanded or resized. BannerManager's load loop calls
 * setAdCampaignForBanner, which puts a new MRAID view, driven by its own MraidBannerHelper, into
 * every container, and each helper reports back through the BannerCallback methods here.
 * scheduleRefresh posts bannerRefresher on the main-thread handler; the refresher empties the
 * containers and restarts the manager's load loop with the current network list. While the counter
 * is above zero, refreshes are postponed and new campaigns are ignored, so an open or expanded
 * banner is not torn down.
 */
package com.tellalin.sdk.banners;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.view.ViewGroup;

import com.tellalin.nexagemraid.MRAIDView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.analytics.tracking.AnalyticsTracker;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.utils.AnalyticsEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

@Keep
public class BannerUnit implements MraidBannerHelper.BannerCallback {

    private final BannerManager bannerAdHelper;
    public AdConfig adConfig = null;
    public AdCampaign adCampaign;
    private ArrayList<TellalinBannerView> containerList = new ArrayList<>();
    private AdNetwork currentAdNetwork = null;
    /**
     * Incremented on each expand, resize or info pop-up opening and decremented on each close, so
     * two expanded banners give 2 and refreshing resumes only after both close.
     */
    private int bannerResizedOrExpanded = 0;
    private Handler bannerRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards scheduleRefresh so that at most one refresher post is pending; it is cleared when the
     * refresher runs or when callbacks are removed.
     */
    private boolean isRefresherScheduled = false;
    private Runnable bannerRefresher = new Runnable() {
        @Override
        public void run() {
            Logger.i("refreshing available banners...");
            // Instead of refreshing, the flag is cleared so that scheduleRefresh can post the
            // refresher again, which retries after another full delay.
            if (bannerResizedOrExpanded > 0) {
                Logger.i("a banner is resized or expanded, aborting refresh!");
                isRefresherScheduled = false;
                scheduleRefresh();
                return;
            }
            List<AdNetwork> networks = AdManager.getInstance().getAdNetworks();
            if (networks != null && bannerResizedOrExpanded <= 0) {
                ListIterator<AdNetwork> iterator = networks.listIterator();

                // The containers are emptied before the load starts, so they stay blank until the
                // new campaign is set.
                List<TellalinBannerView> containers = getContainerList();
                for (TellalinBannerView container : containers)
                    containerCleanup(container);

                bannerAdHelper.tryLoadBanner(adConfig, iterator, BannerUnit.this);
            }
            isRefresherScheduled = false;
        }
    };

    public BannerUnit(AdConfig adConfig, BannerManager manager) {
        this.adConfig = adConfig;
        this.bannerAdHelper = manager;
    }

    /**
     * MRAID children get their own teardown calls; any other child is handled by asking the
     * network that last supplied a campaign to destroy its banner, and the container is emptied at
     * the end.
     */
    private void containerCleanup(TellalinBannerView container) {
        Logger.i("Banner container cleanup");
        if (container == null)
            return;
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (container.getChildAt(i) instanceof MRAIDView) {
                MRAIDView child = (MRAIDView) container.getChildAt(i);
                child.e();
                child.removeAllViews();
                child.b();
            } else {
                currentAdNetwork.destroyBannerAd(adConfig);
            }
        }
        container.removeAllViews();
    }

    /**
     * Adding a container that is already present does nothing, so repeated loadBanner calls for
     * one view don't duplicate it.
     */
    void addContainer(TellalinBannerView container) {
        if (!containerList.contains(container))
            containerList.add(container);
    }

    @Override
    public void bannerExpandedOrResized(boolean flag) {
        Logger.d("Banner Expanded or resized for screen : " + flag);
        bannerResizedOrExpanded = flag ? bannerResizedOrExpanded + 1 : bannerResizedOrExpanded - 1;
    }

    @Override
    public void bannerLoadFailed(String errorMessage) {
        Logger.d("Banner Load Failed for screen : " + adConfig.screenName);
        // One failure is reported per child view across all containers: two containers with one
        // child each give two reports, and empty containers give none.
        for (int i = 0; i < containerList.size(); i++) {
            int childCount = containerList.get(i).getChildCount();
            for (int j = 0; j < childCount; j++) {
                AdManager.getInstance().bannerLoadFailed(adConfig.screenName, errorMessage);
            }
        }
    }

    @Override
    public void bannerLoaded() {
        Logger.d("Banner Loaded for screen : " + adConfig.screenName);
        AdManager.getInstance().bannerLoaded(adConfig.screenName);
    }

    boolean containsContainer(TellalinBannerView container) {
        return containerList.contains(container);
    }

    void destroyContainer(TellalinBannerView container) {
        Logger.i("Banner container destroy");
        containerCleanup(container);
        if (containerList.contains(container))
            containerList.remove(container);
    }

    public List<TellalinBannerView> getContainerList() {
        return containerList;
    }

    /**
     * Rect.intersects is strict, so a container whose top equals a listed container's bottom does
     * not count as overlapping; listed containers that are not shown are compared only by
     * equality.
     */
    public boolean isBannerOverlapping(ViewGroup container) {
        for (int i = 0; i < containerList.size(); i++) {
            ViewGroup listedContainer = containerList.get(i);
            if (container.equals(listedContainer))
                return true;
            if (listedContainer.isShown()) {
                Rect a = new Rect();
                container.getGlobalVisibleRect(a);
                Rect b = new Rect();
                listedContainer.getGlobalVisibleRect(b);
                boolean intersects = Rect.intersects(a, b);
                if (intersects)
                    return true;
            }
        }
        return false;
    }

    /**
     * Runs the refresher body at once on the calling thread instead of through the handler.
     */
    public void refreshImmediately() {
        bannerRefresher.run();
    }

    public void removeCallbacks() {
        bannerRefreshHandler.removeCallbacks(bannerRefresher);
        isRefresherScheduled = false;
    }

    public void scheduleRefresh() {
        if (!isRefresherScheduled) {
            // Defaults to 60000 ms when no campaign has been set yet; otherwise the campaign's
            // refresh rate is passed straight to postDelayed as milliseconds.
            long delay = 60000;
            if (adCampaign != null)
                delay = adCampaign.getBannerRefreshRate();
            // a refresh rate of -1000 disables refreshing
            if (delay != -1000) {
                bannerRefreshHandler.postDelayed(bannerRefresher, delay);
                isRefresherScheduled = true;
            } else {
                this.removeCallbacks();
            }
        }
    }

    public void setAdCampaignForBanner(AdCampaign adCampaign, AdNetwork adNetwork) {
        try {
            // Ignored campaigns are not retried here; the refresh that the load loop schedules
            // afterwards brings the next attempt.
            if (bannerResizedOrExpanded > 0) {
                Logger.i("ignoring setting ad-campaign, banner is in resized state!");
                return;
            }
            // Recorded before validation, so even a rejected campaign changes which network
            // containerCleanup later asks to destroy its banner.
            currentAdNetwork = adNetwork;

            // A null campaign or invalid creative is reported as a load failure without touching
            // the containers, and the previous campaign is kept.
            if (adCampaign == null ||
                    !AnalyticsEvents.isValid(adCampaign.getInterstitialCreative(null))) {
                AdManager.getInstance().bannerLoadFailed(adConfig.screenName, "invalid ad-campaign");
                return;
            }

            this.adCampaign = adCampaign;

            // Existing MRAID children are torn down and removed from each container before the new
            // views are added below.
            for (int i = 0; i < containerList.size(); i++) {
                TellalinBannerView container = containerList.get(i);
                int childCount = container.getChildCount();
                for (int j = 0; j < childCount; j++) {
                    if (container.getChildAt(j) instanceof MRAIDView) {
                        MRAIDView child = (MRAIDView) container.getChildAt(j);
                        child.e();
                        child.removeAllViews();
                        child.b();
                        container.removeView(container.getChildAt(j));
                    }
                }
            }
            // The campaign is tracked once per load, using the first container's context, rather
            // than once per container.
            if (containerList.size() > 0) {
                AnalyticsTracker.getInstance().trackCampaign(containerList.get(0).getContext(), adCampaign, adNetwork.getAdNetworkInfo());
            }

            // A new helper per container gives each view its own controller, and all of the
            // helpers report to this unit.
            for (int i = 0; i < containerList.size(); i++) {
                TellalinBannerView container = containerList.get(i);
                MraidBannerHelper mraidBannerHelper = new MraidBannerHelper();
                mraidBannerHelper.setListener(this);
                mraidBannerHelper.showBanner(adCampaign, container);
            }
        } catch (Exception e) {
            // Any exception during the swap is logged and swallowed, so the caller's refresh
            // scheduling still runs afterwards.
            Logger.printStackTrace("[BannerUnit][setAdCampaignForBanner]", e);
        }
    }
}
