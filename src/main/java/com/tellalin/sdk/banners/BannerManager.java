/*
 * Loads banner ads into on-screen containers, keeping one BannerUnit per screen name in a shared
 * map. loadBanner checks the container: it must not overlap a registered container, must be
 * visible and must not be clipped. It then gets or creates the unit for the screen, registers the
 * container and starts tryLoadBanner, which walks the network list until one network delivers a
 * campaign. Success hands the campaign to the unit and schedules its periodic refresh; running out
 * of networks reports a failure to AdManager and still schedules a refresh. destroyBanner detaches
 * a container, and once a unit's last container is gone it cancels the unit's refresh and drops
 * the unit.
 */
package com.tellalin.sdk.banners;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class BannerManager {

    /**
     * Keyed by screen name; entries are added only in loadBanner and removed only in destroyBanner
     * once a unit holds no containers.
     */
    public HashMap<String, BannerUnit> bannerUnits = new HashMap<>();
    private boolean enabled = true;

    /**
     * Only the right and bottom edges of the local visible rectangle are compared: a 320x50 view
     * whose lower 10 px are off screen gives bottom 40, not 50, and is rejected.
     */
    private boolean isFullyVisible(ViewGroup viewGroup) {
        Rect bounds = new Rect();
        viewGroup.getLocalVisibleRect(bounds);
        return bounds.right == viewGroup.getWidth()
                && bounds.bottom == viewGroup.getHeight();
    }

    /**
     * Returns true as soon as any unit reports the container as overlapping, which also covers the
     * container already being registered with a unit.
     */
    private boolean isOverlappingAnyBanner(ViewGroup adContainer) {
        for (Map.Entry<String, BannerUnit> bannerUnitEntry : bannerUnits.entrySet()) {
            BannerUnit bannerUnit = bannerUnits.get(bannerUnitEntry.getKey());
            if (bannerUnit.isBannerOverlapping(adContainer))
                return true;
        }
        return false;
    }

    // tries the networks one after another until one delivers a banner
    public void tryLoadBanner(final AdConfig adConfig,
                              final ListIterator<AdNetwork> iterator,
                              final BannerUnit bannerUnit) {
        // Reached on the first call with an empty list and again whenever the shared iterator runs
        // out; scheduling the refresh lets the unit retry later with a fresh iterator.
        if (iterator == null || !iterator.hasNext()) {
            AdManager.getInstance().bannerLoadFailed(adConfig.screenName, "Banner Load Failed !");
            bannerUnit.scheduleRefresh();
        } else {
            final AdNetwork adNetwork = iterator.next();
            // Unusable networks are skipped by recursing with the same iterator, so with [A, B, C]
            // where A is not initialised, B is tried next.
            if (adNetwork == null || !adNetwork.isInitialised() || !adNetwork.supportsAdConfig(adConfig)) {
                tryLoadBanner(adConfig, iterator, bannerUnit);
                return;
            }
            adNetwork.loadBannerAd(adConfig, bannerUnit, new Callbacks.WithSuccessAndFailure() {

                public void onCampaignLoaded(final AdCampaign adCampaign) {
                    bannerUnit.setAdCampaignForBanner(adCampaign, adNetwork);
                    if (BannerManager.this.isEnabled()) {
                        bannerUnit.scheduleRefresh();
                    }
                }

                // Resumes the same iterator, so a failure from B moves on to C instead of
                // restarting at A.
                public void onLoadFailed(String message) {
                    BannerManager.this.tryLoadBanner(adConfig, iterator, bannerUnit);
                }

                @Override
                public void onFailure(Object error) {
                    onLoadFailed((String) error);
                }

                @Override
                public void onSuccess(Object result) {
                    onCampaignLoaded((AdCampaign) result);
                }
            });
        }
    }

    public void destroyBanner(TellalinBannerView tellalinBannerView) {
        Iterator<Map.Entry<String, BannerUnit>> iterator = bannerUnits.entrySet().iterator();
        boolean keyRemoved = false;
        Map.Entry<String, BannerUnit> bannerUnitEntry = null;
        while (iterator.hasNext()) {
            bannerUnitEntry = iterator.next();
            BannerUnit bannerUnit = bannerUnits.get(bannerUnitEntry.getKey());
            if (bannerUnit.containsContainer(tellalinBannerView)) {
                bannerUnit.destroyContainer(tellalinBannerView);
                keyRemoved = true;
                break;
            }
        }
        // Removal happens after the loop, so the map is not changed while its entry set is
        // iterated; only the first unit holding the view is affected.
        if (keyRemoved && bannerUnitEntry.getValue().getContainerList().isEmpty()) {
            bannerUnitEntry.getValue().removeCallbacks();
            bannerUnits.remove(bannerUnitEntry.getKey());
        }
        Logger.d("Destroyed Banner bannerUnitMap size :" + bannerUnits.size());
    }

    public void loadBanner(String screenName,
                           TellalinBannerView tellalinBannerView,
                           List<AdNetwork> networks) {
        // Runs before the visibility check, so a container already registered for any screen fails
        // here instead of being added twice.
        if (isOverlappingAnyBanner(tellalinBannerView)) {
            Logger.e("banner overlapping!");
            AdManager.getInstance().bannerLoadFailed(screenName, "banner container overlapping with one of existing banners.");
            return;
        }
        if (tellalinBannerView.getVisibility() != View.VISIBLE ||
                !isFullyVisible(tellalinBannerView)) {
            AdManager.getInstance().bannerLoadFailed(screenName, "container is not visible on screen for " + screenName);
            return;
        }
        // The size is read from the view at call time; an existing unit keeps the AdConfig it was
        // created with for later refreshes, while this load uses the new one.
        final AdConfig adConfig = AdConfig.createWith(screenName, false, AdFormat.BANNER);
        adConfig.sWidth = tellalinBannerView.getWidth();
        adConfig.sHeight = tellalinBannerView.getHeight();
        BannerUnit bannerUnit = bannerUnits.get(screenName);
        if (bannerUnit == null) {
            bannerUnit = new BannerUnit(adConfig, this);
            bannerUnits.put(screenName, bannerUnit);
        }
        bannerUnit.addContainer(tellalinBannerView);
        ListIterator<AdNetwork> listIterator = networks.listIterator();
        tryLoadBanner(adConfig, listIterator, bannerUnit);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
