/*
 * Routes ad lifecycle events to whichever host-app delegate matches the ad's format, after
 * recording them for analytics. When network info is supplied, most notify methods first log an
 * analytics event tagged with the screen name and show a message through MessageUtils, and some
 * also record NetworkTracker events. They then switch on the config's ad format and call the
 * video, out-stream or interstitial delegate. Failed-to-show, out-stream ready, banner and
 * in-game-ad events skip the analytics step and go straight to their delegates.
 */
package com.tellalin.sdk;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.OutStreamVideoType;
import com.tellalin.sdk.models.RewardPayload;
import com.tellalin.sdk.net.RewardTrackingTask;
import com.tellalin.sdk.session.NetworkTracker;
import com.tellalin.sdk.session.NetworkTrackerEvents;
import com.tellalin.sdk.utils.AnalyticsEvents;
import com.tellalin.sdk.utils.ConnectionUtils;
import com.tellalin.sdk.utils.MessageUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one delegate per ad family, and each setter replaces the previous value, so only the most
 * recently registered listener of a kind receives events.
 */
public class AdDelegateDispatcher {

    /**
     * A null delegate means nobody is listening; every notify path checks for null and writes a
     * log line instead of calling, so events that arrive before a setter runs are dropped rather
     * than queued.
     */
    private TellalinAds.Banner.BannerAdDelegate bannerDelegate;
    private TellalinAds.VideoAd.VideoAdDelegate videoAdDelegate;
    private TellalinAds.OSAds.OSAdsDelegate osAdsDelegate;
    private TellalinAds.InGameAd.IGADelegate igaDelegate;
    private TellalinAds.Interstitial.InterstitialDelegate interstitialDelegate ;

    public void setBannerDelegate(TellalinAds.Banner.BannerAdDelegate bannerDelegate) {
        this.bannerDelegate = bannerDelegate;
    }
    public void setIgaDelegate(TellalinAds.InGameAd.IGADelegate igaDelegate) {
        this.igaDelegate = igaDelegate;
    }

    public void setInterstitialDelegate(TellalinAds.Interstitial.InterstitialDelegate interstitial) {
        interstitialDelegate = interstitial;
    }

    public void setOsAdsDelegate(TellalinAds.OSAds.OSAdsDelegate osAdsDelegate) {
        this.osAdsDelegate = osAdsDelegate;
    }

    /* VideoAd Delegate*/

    public void setVideoAdDelegate(TellalinAds.VideoAd.VideoAdDelegate videoAdDelegate) {
        this.videoAdDelegate = videoAdDelegate;
    }

    /**
     * Reports that an ad finished downloading. adConfig must not be null, because screenName and
     * adFormat are read without a check and a switch on a null enum throws. With network info, the
     * analytics details also carry the download time and the current connection type, and the
     * network gets a MEDIATION_NETWORK_SUCCESS tracker event. rate is handed unchanged to the
     * video or interstitial delegate.
     */
    public void notifyAdCachingCompleted(AdConfig adConfig, double rate, String downloadTime, AdNetworkInfo networkInfo) {
        if (networkInfo != null) {
            // A fresh per-event map is built on each call and passed to logEvent together with the
            // shared AdManager analytics details.
            Map<String, String> analyticsDetails = new HashMap<>();
            analyticsDetails.put("ScreenName", adConfig.screenName);
            analyticsDetails.put("DownloadTime", downloadTime);
            analyticsDetails.put("ConnectionType", ConnectionUtils
                    .getConnectionType(AdManager.getInstance().getApplicationContext()));
            String message = "Ad download completed " + networkInfo.getName();

            AnalyticsEvents.logEvent(AdManager.getInstance().getApplicationContext(),
                    message, AdManager.getInstance().getAnalyticsDetails(), analyticsDetails);
            MessageUtils.showMessage(AdManager.getInstance().getApplicationContext(), message);
            Logger.i(networkInfo.getName() + " Caching Completed In " + downloadTime + " secs");
            NetworkTracker.trackEvent(AdManager.getInstance().getApplicationContext(), networkInfo.getNetworkId(),
                    NetworkTrackerEvents.MEDIATION_NETWORK_SUCCESS);
        }

        // Only VIDEO and INTERSTITIAL have cases, so any other format gets the analytics step but
        // no delegate callback.
        switch (adConfig.adFormat) {
            case VIDEO:
                if (videoAdDelegate != null) {
                    videoAdDelegate.videoAdCachingCompleted(adConfig.screenName, adConfig.isRewarded, rate);
                } else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
            case INTERSTITIAL:
                if (interstitialDelegate != null) {
                    interstitialDelegate.interstitialCachingCompleted(adConfig.screenName, adConfig.isRewarded, rate);
                } else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
        }
    }

    /**
     * Video ads are split by outStreamVideoType. NONE means a full-screen video and goes to the
     * video delegate with the rewarded flag. Any other value goes to the out-stream delegate,
     * which receives only the screen name.
     */
    public void notifyAdDisplayed(AdConfig adConfig, AdNetworkInfo networkInfo) {
        if (networkInfo != null) {
            Map<String, String> analyticsDetails = new HashMap<>();
            analyticsDetails.put("ScreenName", adConfig.screenName);
            String message = "Ad displayed " + networkInfo.getName();

            AnalyticsEvents.logEvent(AdManager.getInstance().getApplicationContext(),
                    message, AdManager.getInstance().getAnalyticsDetails(), analyticsDetails);

            MessageUtils.showMessage(AdManager.getInstance().getApplicationContext(), message);
        }

        switch (adConfig.adFormat) {
            case VIDEO:
                if (OutStreamVideoType.NONE == adConfig.outStreamVideoType) {
                    if (videoAdDelegate != null) {
                        videoAdDelegate.videoAdDisplayed(adConfig.screenName, adConfig.isRewarded);
                    } else {
                        Logger.i("VideoAdDelegate is not implemented!");
                    }
                } else {
                    if (osAdsDelegate != null) {
                        osAdsDelegate.adDisplayed(adConfig.screenName);
                    } else {
                        Logger.i("OutStreamAdDelegate is not implemented!");
                    }
                }
                break;
            case INTERSTITIAL:
                if (interstitialDelegate != null) {
                    interstitialDelegate.interstitialDisplayed(adConfig.screenName, adConfig.isRewarded);
                }  else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
        }
    }

    /**
     * Follows the same routing as notifyAdDisplayed: the analytics event comes first when network
     * info exists, then video completion goes to the video or out-stream delegate depending on
     * outStreamVideoType.
     */
    public void notifyAdCompleted(AdConfig adConfig, AdNetworkInfo networkInfo) {
        if (networkInfo != null) {
            Map<String, String> analyticsDetails = new HashMap<>();
            analyticsDetails.put("ScreenName", adConfig.screenName);
            String message = "Ad completed " + networkInfo.getName();

            AnalyticsEvents.logEvent(AdManager.getInstance().getApplicationContext(),
                    message, AdManager.getInstance().getAnalyticsDetails(), analyticsDetails);

            MessageUtils.showMessage(AdManager.getInstance().getApplicationContext(), message);
        }

        switch (adConfig.adFormat) {
            case VIDEO:
                if (OutStreamVideoType.NONE == adConfig.outStreamVideoType) {
                    if (videoAdDelegate != null) {
                        videoAdDelegate.videoAdCompleted(adConfig.screenName, adConfig.isRewarded);
                    } else {
                        Logger.i("VideoAdDelegate is not implemented!");
                    }
                } else {
                    if (osAdsDelegate != null) {
                        osAdsDelegate.adCompleted(adConfig.screenName);
                    } else {
                        Logger.i("OutStreamAdDelegate is not implemented!");
                    }
                }
                break;
            case INTERSTITIAL:
                if (interstitialDelegate != null) {
                    interstitialDelegate.interstitialCompleted(adConfig.screenName, adConfig.isRewarded);
                }  else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
        }

    }

    /**
     * Passes the availability flag straight through. The log line that records the flag is written
     * only when network info is present. Unlike display events, video availability always goes to
     * the video delegate, whatever the out-stream type.
     */
    public void notifyAvailabilityStatus(AdConfig adConfig, boolean status, AdNetworkInfo adNetworkInfo) {
        if (adNetworkInfo != null) {
            Map<String, String> analyticsDetails = new HashMap<>();
            analyticsDetails.put("ScreenName", adConfig.screenName);
            String message = "Ad Available Called " + adNetworkInfo.getName();

            AnalyticsEvents.logEvent(AdManager.getInstance().getApplicationContext(),
                    message, AdManager.getInstance().getAnalyticsDetails(), analyticsDetails);

            MessageUtils.showMessage(AdManager.getInstance().getApplicationContext(), message);
            Logger.i("Check Availability Status " + status + " for network " + adNetworkInfo.getName());
        }
        switch (adConfig.adFormat) {
            case VIDEO:
                if (videoAdDelegate != null) {
                    videoAdDelegate.videoAdAvailabilityStatus(adConfig.screenName, adConfig.isRewarded, status);
                } else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
            case INTERSTITIAL:
                if (interstitialDelegate != null) {
                    interstitialDelegate.interstitialAvailabilityStatus(adConfig.screenName, adConfig.isRewarded, status);
                } else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
        }
    }

    /**
     * subCategory carries the failure reason. It is logged, shown on screen ahead of the network
     * name, and forwarded unchanged to the video or interstitial delegate as the failure argument.
     */
    public void notifyAdCachingFailed(AdConfig adConfig, String subCategory, AdNetworkInfo networkInfo) {
        if (networkInfo != null) {
            String message = "Ad download failed " + networkInfo.getName();
            Logger.d(networkInfo.getName() + " DelegateHelper Caching failed ! Reason: " + subCategory);
            Map<String, String> analyticsDetails = new HashMap<>();
            analyticsDetails.put("ScreenName", adConfig.screenName);

            AnalyticsEvents.logEvent(AdManager.getInstance().getApplicationContext(),
                    message, AdManager.getInstance().getAnalyticsDetails(), analyticsDetails);

            Logger.i(networkInfo.getName() + " " + subCategory);
            MessageUtils.showMessage(AdManager.getInstance().getApplicationContext(), subCategory + " " + networkInfo.getName());
            NetworkTracker.trackEvent(AdManager.getInstance().getApplicationContext(), networkInfo.getNetworkId(),
                    NetworkTrackerEvents.MEDIATION_NETWORK_SUCCESS);
            NetworkTracker.trackEvent(AdManager.getInstance().getApplicationContext(), networkInfo.getNetworkId(),
                    NetworkTrackerEvents.MEDIATION_NETWORK_DEFAULTED);
        }
        switch (adConfig.adFormat) {
            case VIDEO:
                if (videoAdDelegate != null) {
                    videoAdDelegate.videoAdCachingFailed(adConfig.screenName, adConfig.isRewarded, subCategory);
                } else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
            case INTERSTITIAL:
                if (interstitialDelegate != null) {
                    interstitialDelegate.interstitialCachingFailed(adConfig.screenName, adConfig.isRewarded, subCategory);
                }  else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
        }
    }

    /**
     * Only full-screen videos, with outStreamVideoType NONE, reach the video delegate on skip.
     * There is no out-stream branch, so a skipped out-stream video produces analytics but no
     * callback.
     */
    public void notifyAdSkipped(AdConfig adConfig, AdNetworkInfo networkInfo) {
        if (networkInfo != null) {
            Map<String, String> analyticsDetails = new HashMap<>();
            analyticsDetails.put("ScreenName", adConfig.screenName);
            String message = "Ad skipped " + networkInfo.getName();

            AnalyticsEvents.logEvent(AdManager.getInstance().getApplicationContext(),
                    message, AdManager.getInstance().getAnalyticsDetails(), analyticsDetails);

            MessageUtils.showMessage(AdManager.getInstance().getApplicationContext(), message);
        }

        switch (adConfig.adFormat) {
            case VIDEO:
                if (OutStreamVideoType.NONE == adConfig.outStreamVideoType) {
                    if (videoAdDelegate != null) {
                        videoAdDelegate.videoAdSkipped(adConfig.screenName, adConfig.isRewarded);
                    } else {
                        Logger.i("VideoAdDelegate is not implemented!");
                    }
                }
                break;
            case INTERSTITIAL:
                if (interstitialDelegate != null) {
                    interstitialDelegate.interstitialSkipped(adConfig.screenName, adConfig.isRewarded);
                } else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
        }
    }

    /**
     * Same shape as notifyAdSkipped: out-stream videos get no close callback, only the analytics
     * event when network info is given.
     */
    public void notifyAdClosed(AdConfig adConfig, AdNetworkInfo networkInfo) {
        if (networkInfo != null) {
            Map<String, String> analyticsDetails = new HashMap<>();
            analyticsDetails.put("ScreenName", adConfig.screenName);
            String message = "Ad closed " + networkInfo.getName();

            AnalyticsEvents.logEvent(AdManager.getInstance().getApplicationContext(),
                    message, AdManager.getInstance().getAnalyticsDetails(), analyticsDetails);

            MessageUtils.showMessage(AdManager.getInstance().getApplicationContext(), message);
        }

        switch (adConfig.adFormat) {
            case VIDEO:
                if (OutStreamVideoType.NONE == adConfig.outStreamVideoType) {
                    if (videoAdDelegate != null) {
                        videoAdDelegate.videoAdClosed(adConfig.screenName, adConfig.isRewarded);
                    } else {
                        Logger.i("VideoAdDelegate is not implemented!");
                    }
                }
                break;
            case INTERSTITIAL:
                if (interstitialDelegate != null) {
                    interstitialDelegate.interstitialClosed(adConfig.screenName, adConfig.isRewarded);
                }  else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
        }
    }

    /**
     * rate is the reward value. It is forwarded to the delegates and, depending on the network,
     * also stored as revenue or reported through a reward tracking request before the analytics
     * event is logged.
     */
    public void notifyAdGratified(AdConfig adConfig, double rate, AdNetworkInfo networkInfo) {
        if (networkInfo != null) {
            // Revenue is stored only for the Tellalin network, narrowed from double to float.
            if(networkInfo.isTellalinNetwork()) {
                NetworkTracker.setRevenue(AdManager.getInstance().getApplicationContext(), (float) rate);
            }

            // Both conditions must hold. The string test is case-insensitive, and it yields false
            // rather than throwing when the integration type is null, because the constant is the
            // receiver.
            if (networkInfo.getNetworkType() == 2 && "SDK".equalsIgnoreCase(networkInfo.getIntegrationType())) {
                RewardPayload gratifyPayload = new RewardPayload();
                gratifyPayload.setNetworkId(networkInfo.getNetworkId());
                gratifyPayload.setReward(rate);

                // A new task is created and executed on every qualifying call and is not kept, so
                // nothing here waits for or reads its result.
                RewardTrackingTask rewardTrackingTask = new RewardTrackingTask(AdManager.getInstance().getApplicationContext(), gratifyPayload);
                rewardTrackingTask.execute();
            }

            Map<String, String> analyticsDetails = new HashMap<>();
            analyticsDetails.put("ScreenName", adConfig.screenName);
            String message = "Ad gratified " + networkInfo.getName();
            AnalyticsEvents.logEvent(AdManager.getInstance().getApplicationContext(),
                    message, AdManager.getInstance().getAnalyticsDetails(), analyticsDetails);
            MessageUtils.showMessage(AdManager.getInstance().getApplicationContext(), message);
        }
        switch (adConfig.adFormat) {
            case VIDEO:
                if (videoAdDelegate != null) {
                   videoAdDelegate.videoAdGratified(adConfig.screenName, adConfig.isRewarded, rate);
                } else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
            case INTERSTITIAL:
                if (interstitialDelegate != null) {
                    interstitialDelegate.interstitialGratified(adConfig.screenName, adConfig.isRewarded, rate);
                } else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
        }

    }

    /**
     * This method takes no network info, so it only notifies delegates. Video is routed by
     * outStreamVideoType as in notifyAdDisplayed, and the out-stream delegate receives the reason
     * without a rewarded flag.
     */
    public void notifyAdFailedToShow(AdConfig adConfig, String subCategory) {
        switch (adConfig.adFormat) {
            case VIDEO:
                if (OutStreamVideoType.NONE == adConfig.outStreamVideoType) {
                    if (videoAdDelegate != null) {
                        videoAdDelegate.videoAdFailedToShow(adConfig.screenName, adConfig.isRewarded, subCategory);
                    } else {
                        Logger.i("VideoAdDelegate is not implemented!");
                    }
                } else {
                    if (osAdsDelegate != null) {
                        osAdsDelegate.adFailedToShow(adConfig.screenName, subCategory);
                    } else {
                        Logger.i("OutStreamAdDelegate is not implemented!");
                    }
                }
                break;
            case INTERSTITIAL:
                if (interstitialDelegate != null) {
                    interstitialDelegate.interstitialFailedToShow(adConfig.screenName, adConfig.isRewarded, subCategory);
                } else {
                    Logger.i("VideoAdDelegate is not implemented!");
                }
                break;
        }
    }

    /**
     * Calls the out-stream delegate directly with the screen name, without switching on the ad
     * format and without an analytics step.
     */
    public void notifyOutStreamAdReady(AdConfig adConfig, AdNetworkInfo adNetworkInfo) {
        if (osAdsDelegate != null) {
            osAdsDelegate.adReady(adConfig.screenName);
        } else {
            Logger.i("OutStreamAdDelegate is not implemented!");
        }
    }

    /**
     * Banner events take a bare screen name instead of an AdConfig, so nothing is switched on and
     * no analytics are recorded.
     */
    public void notifyBannerLoaded(String screenName) {
        if (bannerDelegate != null) {
            bannerDelegate.bannerLoaded(screenName);
        }else {
            Logger.i("TellalinAdDelegate is not implemented!");
        }
    }

    public void notifyBannerLoadFailed(String screenName, String subCategory) {
        if (bannerDelegate != null) {
            bannerDelegate.bannerLoadFailed(screenName, subCategory);
        }else {
            Logger.i("TellalinAdDelegate is not implemented!");
        }
    }

    /**
     * metaTag is forwarded as-is alongside the screen name taken from adConfig.
     */
    public void notifyIgaAssetsReady(AdConfig adConfig, String metaTag) {
        if (igaDelegate != null) {
            igaDelegate.igaAssetsReady(adConfig.screenName, metaTag);
        }else {
            Logger.i("TellalinAdDelegate is not implemented!");
        }
    }

    public void notifyIgaAssetsFailed(AdConfig adConfig, String subCategory) {
        if (igaDelegate != null) {
            igaDelegate.igaAssetsFailed(adConfig.screenName, subCategory);
        } else {
            Logger.i("TellalinAdDelegate is not implemented!");
        }
    }
}
