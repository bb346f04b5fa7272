/*
 * Loads, shows and tears down the game's AdMob ads: a smart banner, a medium-rectangle exit ad,
 * three interstitials, a rewarded video, two pairs of native ads and a unified native ad. A lazily
 * created singleton keeps a weak reference to the activity from its first getInstance call, and
 * the methods that need that activity do nothing while it is absent. reloadAds posts loadAds to
 * the UI thread; loadAds creates each ad object, attaches a listener and requests the first ad.
 * Those listeners request the next ad after a close and report load, start, reward and close
 * events to the StateCallbacks, StateListener and Callback objects that screens register.
 * releaseAds empties the ad containers and frees the view and native ads but keeps the manager,
 * while destroy frees them, clears the singleton and drops the activity.
 */
package com.jaldarix.ludo.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.Callback;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.StateCallbacks;
import com.jaldarix.ludo.util.StateListener;
import com.jaldarix.ludo.util.ToastManager;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleExtrasBuilder;
import com.vungle.mediation.VungleInterstitialAdapter;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

/**
 * Holds all ad state in instance fields of one object, reached only through getInstance, so every
 * screen sees the same loaded ads and the same registered listeners.
 */
public class AdManager {

    /**
     * Set on the first getInstance call and cleared by destroy, after which the next getInstance
     * builds a fresh manager.
     */
    private static AdManager instance = null;
    /**
     * Assigned only when the singleton is created, so a getInstance call on an existing instance
     * leaves the stored activity as it was. Being weak, it can also turn null once the activity is
     * collected.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Created by loadSmartBanner and placed inside the ad_layout container; resumed and paused
     * along with that container's visibility.
     */
    private AdView smartBannerAd;
    /**
     * Obtained from MobileAds for the activity. It is reused across loads: after a close, its
     * listener requests the next video.
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Created paused by loadExitRectangle and never added to a layout here; callers fetch it with
     * getExitRectangleAd and resume it when they show it.
     */
    private AdView exitRectangleAd;
    private InterstitialAd homeInterstitialAd = null;
    private InterstitialAd extraInterstitialAd = null;
    private InterstitialAd gameOverInterstitialAd = null;
    /**
     * Separate from gameOverInterstitialAd. It has its own ad unit id and its listener reports
     * nothing to gameAdListener.
     */
    private InterstitialAd gameInterstitialAd;

    /**
     * For each slot, a loaded app-install ad takes precedence over a content ad, both when showing
     * the dialog and when picking the icon image.
     */
    private NativeAppInstallAd homeAppInstallAd = null;
    private NativeContentAd homeContentAd = null;

    /**
     * The right-hand slot mirrors the home slot but uses its own ad unit id and the home_ads_right
     * icon view.
     */
    private NativeAppInstallAd rightAppInstallAd = null;
    private NativeContentAd rightContentAd = null;

    /**
     * Set by the loadUnifiedNativeAd callback; releaseAds and destroyAllAds destroy it, and
     * clearUnifiedNativeAd drops it without destroying it.
     */
    private UnifiedNativeAd unifiedNativeAd;

    /**
     * Driven only by the game-over interstitial: onStop when an ad has loaded, onStart when
     * loading failed, onReset after the shown ad is closed.
     */
    private StateCallbacks gameAdListener;
    /**
     * Rewarded-video states as reported here: onPause means a video is ready, onStop means none is
     * ready, onResume means playback started, onStart means the reward was earned.
     */
    private StateListener gameRewardListener;
    /**
     * Same state mapping as gameRewardListener. For video start and reward, it is told only when
     * no game listener is registered.
     */
    private StateListener homeRewardListener;

    /**
     * Its onComplete is called only when the home interstitial closes, which can happen only after
     * one of the show methods actually showed the ad.
     */
    private Callback homeAdListener;

    /**
     * Read by showHomeInterstitial, which resets it to false, and by tryShowHomeInterstitial,
     * which returns true while it is set without resetting it.
     */
    private boolean homeAdPending;
    /**
     * Private, so instances come only from getInstance.
     */
    private AdManager() {
        Calendar calendar = Calendar.getInstance();
        calendar.getTimeInMillis();
    }

    /**
     * Synchronized so that two threads calling at the same time cannot create two managers. The
     * activity argument is used only when the instance is created, for example on the first call
     * or the first call after destroy.
     */
    public static synchronized AdManager getInstance(Activity activity) {
        if (instance == null) {
            activityRef = new WeakReference<>(activity);
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Returns null when no activity was stored, after destroy, or once the weakly held activity
     * has been collected; callers treat null as "do nothing".
     */
    private Activity getActivity() {
        Activity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        return activity;
    }

    /**
     * False with no activity or when AppPreferences reports a first-time user; only the two home
     * interstitial show methods consult it.
     */
    private boolean canShowAds() {
        Activity activity = getActivity();
        return activity != null && !AppPreferences.getInstance().isFirstTimeUser(activity);
    }


    /**
     * Ad views and findViewById have to be used on the main thread, so the work is posted to it.
     * With no activity nothing is scheduled, and exceptions thrown while posting are printed and
     * swallowed.
     */
    public void reloadAds() {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadAds();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the banner, exit rectangle and native ads, and drops the interstitial references so
     * that a later loadAds builds new ones. Unlike destroyAllAds it leaves the rewarded video and
     * the singleton in place, and it also clears and hides the ad containers.
     */
    public void releaseAds() {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                // Each container is looked up and null-checked, so a screen whose layout lacks one
                // of these ids is skipped rather than crashing.
                if (activity.findViewById(R.id.ad_layout) != null) {
                    ((LinearLayout) activity.findViewById(R.id.ad_layout)).removeAllViews();
                    activity.findViewById(R.id.ad_layout).setVisibility(View.GONE);
                }

                if (activity.findViewById(R.id.rectangular_exit_ad_layout) != null) {
                    ((FrameLayout) activity.findViewById(R.id.rectangular_exit_ad_layout)).removeAllViews();
                }

                if (activity.findViewById(R.id.rectangular_exit_ad_layout) != null) {
                    activity.findViewById(R.id.rectangular_exit_ad_layout).setVisibility(View.GONE);
                }

                // The exit rectangle is destroyed after being removed from its container, so no
                // view still shows a destroyed ad.
                if (exitRectangleAd != null) {
                    exitRectangleAd.destroy();
                    exitRectangleAd = null;
                }
                destroyHomeNativeAds();
                destroyRightNativeAds();

                if (unifiedNativeAd != null) {
                    unifiedNativeAd.destroy();
                    unifiedNativeAd = null;
                }

                if (smartBannerAd != null) {
                    smartBannerAd.destroy();
                    smartBannerAd = null;
                }

                if (extraInterstitialAd != null) {
                    extraInterstitialAd = null;
                }
                if (homeInterstitialAd != null) {
                    homeInterstitialAd = null;
                }
                if (gameOverInterstitialAd != null) {
                    gameOverInterstitialAd = null;
                }
                if (gameInterstitialAd != null) {
                    gameInterstitialAd = null;
                }

                // The native icons are hidden because the ads they open have just been destroyed;
                // a later native load makes them visible again.
                if (activity.findViewById(R.id.home_ads) != null) {
                    activity.findViewById(R.id.home_ads).setVisibility(View.GONE);
                }

                if (activity.findViewById(R.id.home_ads_right) != null) {
                    activity.findViewById(R.id.home_ads_right).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes and destroys any previous banner first so ad_layout never holds two. It then builds
     * a SMART_BANNER with the banner id from AppPreferences, requests it with type 1 (no mediation
     * extras), adds it to the container and shows or hides it depending on
     * MainActivity.isBackAllowed.
     */
    private void loadSmartBanner() {
        Activity activity = getActivity();
        if (smartBannerAd != null && activity != null) {
            ((LinearLayout) activity.findViewById(R.id.ad_layout)).removeView(smartBannerAd);
            smartBannerAd.destroy();
            smartBannerAd = null;
        }

        if (activity != null) {
            LinearLayout adLayout = activity.findViewById(R.id.ad_layout);
            adLayout.setVisibility(View.VISIBLE);
            smartBannerAd = new AdView(activity);
            smartBannerAd.setAdSize(AdSize.SMART_BANNER);
            smartBannerAd.setAdUnitId(AppPreferences.getInstance().getBannerAdId());
            logAdEvent("Smart Banner ad Requested");
            smartBannerAd.loadAd(buildAdRequest(1));
            adLayout.addView(smartBannerAd);
            smartBannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    logAdEvent("Smart Banner ad Closed");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    logAdEvent("Smart Banner ad Failed" + i);

                    // Debug mode only: logs the unit id and the mediation adapter that failed, as
                    // well as the error code.
                    if (AppPreferences.getInstance().isDebugMode() && smartBannerAd != null) {
                        Log.d("###", "banner ad id: " + smartBannerAd.getAdUnitId() + " load failed with code " + i + " on: "
                                + smartBannerAd.getMediationAdapterClassName());
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    logAdEvent("Smart Banner ad Opened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    logAdEvent("Smart Banner ad Loaded");
                    // The field is checked again because a later loadSmartBanner or releaseAds may
                    // already have set it to null when this callback arrives.
                    if (smartBannerAd != null) {
                        logAdEvent("Smart banner ad id: " + smartBannerAd.getAdUnitId());
                    }
                }
            });

            // The stored activity must be a MainActivity, otherwise this cast throws
            // ClassCastException out of loadSmartBanner and, through it, out of the posted
            // loadAds.
            MainActivity mainActivity = (MainActivity) activity;
            Log.d(" Call ", mainActivity.isBackAllowed() + "");
            // The new banner is visible only while MainActivity allows back navigation; otherwise
            // its container is hidden and the banner paused until showSmartBanner is called.
            if (mainActivity.isBackAllowed()) {
                showSmartBanner();
            } else {
                hideSmartBanner();
            }
        }
    }

    /**
     * Does nothing until loadSmartBanner has created a banner; otherwise makes ad_layout visible
     * and resumes the banner that hideSmartBanner paused.
     */
    public void showSmartBanner() {
        Log.d(" Call ", "showBannerAd");
        Activity activity = getActivity();
        if (smartBannerAd != null && activity != null) {
            View adParent = activity.findViewById(R.id.ad_layout);
            Log.d("###", "adParent height: " + adParent.getHeight());
            adParent.setVisibility(View.VISIBLE);
            if (smartBannerAd != null) {
                smartBannerAd.resume();
            }
        }
    }

    /**
     * Hides ad_layout even when no banner exists, and pauses the banner if there is one, so hidden
     * banners don't keep refreshing.
     */
    public void hideSmartBanner() {
        Log.d(" Call ", "Hide");

        Activity activity = getActivity();
        if (activity != null) {
            activity.findViewById(R.id.ad_layout).setVisibility(View.GONE);
            if (smartBannerAd != null) {
                smartBannerAd.pause();
            }
        }
    }

    /**
     * Runs on the UI thread through reloadAds. When ads are not removed it requests, in order,
     * banner, exit rectangle, the two native ads (only if AppPreferences enables them), game, home
     * and game-over interstitials. The rewarded video is set up in both cases, and the banner
     * container is resized last.
     */
    private void loadAds() {
        Activity activity = getActivity();
        if (activity != null) {
            // A static flag on HomeFragment decides whether any display ad is requested.
            boolean isAdsPurchased = HomeFragment.isAdsRemoved();
            if (!isAdsPurchased) {
                loadSmartBanner();
                loadExitRectangle();

                if (AppPreferences.getInstance().isShowNativeAds()) {
                    loadHomeNativeAd();
                    loadRightNativeAd();
                }
                loadGameInterstitial();
                loadHomeInterstitial();
                loadGameOverInterstitial();
            } else {
                // With ads removed, only the banner container is emptied and hidden; ad objects
                // created earlier are not destroyed here.
                if (activity.findViewById(R.id.ad_layout) != null) {
                    ((LinearLayout) activity.findViewById(R.id.ad_layout)).removeAllViews();
                    activity.findViewById(R.id.ad_layout).setVisibility(View.GONE);
                }
            }
            loadRewardedVideo();
        }
        // Called outside the activity check; with no activity resizeBannerLayout itself does
        // nothing.
        resizeBannerLayout();
    }

    /**
     * Creates a new InterstitialAd on every call, replacing the previous reference, then attaches
     * the listener and issues the first request. Its listener forwards load results to
     * gameAdListener, and on close it requests the next ad before calling onReset, so a new one is
     * usually loading by the time the game resumes.
     */
    private void loadGameOverInterstitial() {
        Activity activity = getActivity();
        if (activity != null) {
            gameOverInterstitialAd = new InterstitialAd(activity);
            gameOverInterstitialAd.setAdUnitId(
                    AppPreferences.getInstance().getGameOverInterstitialAdId());
            gameOverInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    logAdEvent("Game Interstitial Closed");
                    requestGameOverInterstitial();
                    if (gameAdListener != null) {
                        gameAdListener.onReset();
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    logAdEvent("Game Interstitial Loaded");
                    if (gameOverInterstitialAd != null) {
                        logAdEvent(gameOverInterstitialAd.getMediationAdapterClassName() + " Game Over Interstitial id: " + gameOverInterstitialAd.getAdUnitId());
                    }
                    // A successful load is reported as onStop to the game listener, and a failed
                    // load below as onStart.
                    if (gameAdListener != null) {
                        gameAdListener.onStop();
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    logAdEvent("Game Interstitial Opened");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    logAdEvent("Game Interstitial onAdLeftApplication");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // getActivity is checked because logAdEvent and the ad may both outlive the
                    // activity while a request is still in flight.
                    if (getActivity() != null && gameOverInterstitialAd != null) {
                        logAdEvent("Game Interstitial Failed" + errorCode + " in " + gameOverInterstitialAd.getMediationAdapterClassName());
                    }
                    if (gameAdListener != null) {
                        gameAdListener.onStart();
                    }
                }
            });
            requestGameOverInterstitial();
        }
    }

    /**
     * Installs a new listener on the SDK's rewarded video instance on every call and then requests
     * a video. The listener translates SDK events into StateListener calls for the game and home
     * screens and requests a new video when one is closed.
     */
    private void loadRewardedVideo() {
        Activity activity = getActivity();
        if (activity != null) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
            rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    logAdEvent("RewardedAd loaded");
                    // With no home listener registered, the main activity's home view is refreshed
                    // instead, which needs the activity to be a MainActivity.
                    if (homeRewardListener != null) {
                        homeRewardListener.onPause();
                    } else {
                        Activity activity = getActivity();
                        if (activity != null) {
                            MainActivity mainActivity = (MainActivity) activity;
                            mainActivity.refreshHomeView();
                        }
                    }
                    // Unlike start and reward events, the ready event goes to both listeners when
                    // both are set.
                    if (gameRewardListener != null) {
                        gameRewardListener.onPause();
                    }

                }

                @Override
                public void onRewardedVideoAdOpened() {
                    logAdEvent("RewardedAd opened");
                }

                @Override
                public void onRewardedVideoStarted() {
                    logAdEvent("RewardedAd video started");
                    // When both listeners are registered only the game listener hears of the
                    // start, so a home screen left registered during a game does not also react.
                    if (gameRewardListener != null) {
                        gameRewardListener.onResume();
                    } else if (homeRewardListener != null) {
                        homeRewardListener.onResume();
                    }
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    logAdEvent("RewardedAd video ad closed");
                    // After a close the video counts as not loaded, so isRewardedVideoLoaded stays
                    // false until this new request finishes.
                    requestRewardedVideo();
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    logAdEvent("RewardedAd onRewarded");
                    // The reward is delivered through this callback; onRewardedVideoCompleted
                    // below is left empty.
                    if (gameRewardListener != null) {
                        gameRewardListener.onStart();
                    } else if (homeRewardListener != null) {
                        homeRewardListener.onStart();
                    }
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    logAdEvent("RewardedAd onRewardedVideoAdLeftApplication");
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int err) {
                    logAdEvent("RewardedAd onRewardedVideoAdFailedToLoad on " + err);

                    // The no-fill event is sent with an empty parameter bundle. It uses the
                    // current activity from getActivity(), not one captured by this listener.
                    // Failures while logging are printed and swallowed.
                    if (err == AdRequest.ERROR_CODE_NO_FILL) {
                        try {
                            Bundle params = new Bundle();
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                            mFirebaseAnalytics.logEvent("no_fill", params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("###", "Rewarded ads no fill error");
                    } else if (err == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        Log.d("###", "Rewarded ads network error");
                    } else {
                        Log.d("###", "Rewarded ads unknown error");
                    }
                }

                @Override
                public void onRewardedVideoCompleted() {
                }
            });
            requestRewardedVideo();
        }
    }

    // show home interstitial ad
    public boolean showHomeInterstitial() {
        // Returns true only when an interstitial was shown. Nothing happens without an activity,
        // when ads are removed or when canShowAds is false. If no ad is ready, an idle ad is asked
        // to load, then homeAdPending is consumed once: true calls onHomeAdPending and resets the
        // flag, false calls onHomeAdFailed.
        Activity activity = getActivity();
        if (activity != null) {
            if (!HomeFragment.isAdsRemoved()) {
                if (canShowAds()) {
                    if (homeInterstitialAd != null && homeInterstitialAd.isLoaded()) {
                        homeInterstitialAd.show();
                        return true;
                    } else {
                        // Starts a load only when the ad is neither loaded nor already loading,
                        // the same guard requestHomeInterstitial applies itself.
                        if (homeInterstitialAd != null && !homeInterstitialAd.isLoaded() && !homeInterstitialAd.isLoading()) {
                            requestHomeInterstitial();
                        }
                    }
                    if (homeAdPending) {
                        homeAdPending = false;
                        onHomeAdPending();
                    } else {
                        onHomeAdFailed();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Replaces the home interstitial with a new InterstitialAd for the home unit id and requests
     * an ad for it. On close, homeAdListener.onComplete runs before the next request, so a caller
     * waiting on that callback is released as soon as the ad is dismissed; a failed load does not
     * call it.
     */
    private void loadHomeInterstitial() {
        Activity activity = getActivity();
        if (activity != null) {
            homeInterstitialAd = new InterstitialAd(activity);
            homeInterstitialAd.setAdUnitId(AppPreferences.getInstance().getHomeInterstitialAdId());
            homeInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    logAdEvent("HOme Interstitial Closed");
                    if (homeAdListener != null) {
                        homeAdListener.onComplete();
                    }
                    requestHomeInterstitial();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    logAdEvent("HOme Interstitial Loaded");
                    if (homeInterstitialAd != null) {
                        logAdEvent(homeInterstitialAd.getMediationAdapterClassName() + " HOme Interstitial id: " + homeInterstitialAd.getAdUnitId());
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    logAdEvent("HOme Interstitial Opened");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    logAdEvent("HOme Interstitial onAdLeftApplication");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (getActivity() != null && homeInterstitialAd != null) {
                        logAdEvent("HOme Interstitial Failed" + errorCode + " in " + homeInterstitialAd.getMediationAdapterClassName());
                    }
                }
            });
            requestHomeInterstitial();
        }
    }

    /**
     * Checks homeAdPending before the ad. While the flag is set it calls onHomeAdPending and
     * returns true without showing anything or resetting the flag, so repeated calls keep
     * returning true. Otherwise it calls onHomeAdFailed and then shows a loaded ad or starts a
     * load, returning true only when shown.
     */
    public boolean tryShowHomeInterstitial() {
        Activity activity = getActivity();
        if (activity != null) {
            if (!HomeFragment.isAdsRemoved()) {
                if (canShowAds()) {
                    if (homeAdPending) {
                        onHomeAdPending();
                        return true;
                    } else {
                        onHomeAdFailed();
                    }
                    if (homeInterstitialAd != null && homeInterstitialAd.isLoaded()) {
                        homeInterstitialAd.show();
                        return true;
                    } else {
                        if (homeInterstitialAd != null && !homeInterstitialAd.isLoaded() && !homeInterstitialAd.isLoading()) {
                            requestHomeInterstitial();
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * The guard makes repeated calls cheap: while an ad is loaded or loading no second request is
     * sent. Type 2 adds the mediation extras for interstitial placements.
     */
    private void requestHomeInterstitial() {
        if (homeInterstitialAd != null && !homeInterstitialAd.isLoaded() && !homeInterstitialAd.isLoading()) {
            logAdEvent("Home Interstitial Requesting New Ad.");
            homeInterstitialAd.loadAd(buildAdRequest(2));
        }
    }

    // Request Rewarded ad
    public void requestRewardedVideo() {
        // Requests only when no video is loaded, using the rewarded unit id from AppPreferences
        // and type 3 so the rewarded mediation extras are included.
        if (rewardedVideoAd != null && !rewardedVideoAd.isLoaded()) {
            logAdEvent("RewardedVideoAd Requesting New Ad.");
            logAdEvent("RewardedAd id: " + AppPreferences.getInstance().getRewardedAdId());
            rewardedVideoAd.loadAd(AppPreferences.getInstance().getRewardedAdId(), buildAdRequest(3));
        }
    }

    /**
     * Returns true when show was called on a loaded video. Otherwise only the home listener is
     * told onStop, the game listener is not, and a new request is issued so a later call can
     * succeed.
     */
    public boolean showRewardedVideo() {
        boolean shown = false;
        prepareRewardedVideo();
        if (rewardedVideoAd != null) {
            if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
                shown = true;
            } else {
                if (homeRewardListener != null) {
                    homeRewardListener.onStop();
                }
                requestRewardedVideo();
            }
        }
        return shown;
    }

    private void prepareRewardedVideo() {
    }

    /**
     * False before loadRewardedVideo has run as well as while no video is ready.
     */
    public boolean isRewardedVideoLoaded() {
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    /**
     * Reports the current state to the new listener immediately: onPause if a video is ready,
     * otherwise onStop plus a new request. Passing null removes the home listener, so later ready
     * events fall back to refreshing the main activity's home view.
     */
    public void setHomeRewardListener(StateListener listener) {
        this.homeRewardListener = listener;
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            if (homeRewardListener != null) {
                homeRewardListener.onPause();
            }
        } else {
            if (homeRewardListener != null) {
                homeRewardListener.onStop();
            }
            requestRewardedVideo();
        }
    }

    /**
     * Same immediate state report as setHomeRewardListener. Passing null hands start and reward
     * events back to the home listener.
     */
    public void setGameRewardListener(StateListener listener) {
        this.gameRewardListener = listener;
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            if (gameRewardListener != null) {
                gameRewardListener.onPause();
            }
        } else {
            if (gameRewardListener != null) {
                gameRewardListener.onStop();
            }
            requestRewardedVideo();
        }
    }

    /**
     * Only the home interstitial's close event calls this listener.
     */
    public void setHomeAdListener(Callback listener) {
        this.homeAdListener = listener;
    }

    private void onHomeAdPending() {
    }

    private void onHomeAdFailed() {

    }

    /**
     * Returns true only when shown. Unlike the home interstitial it ignores canShowAds, so
     * first-time users can see it too. When nothing is ready an idle ad is asked to load.
     */
    public boolean showGameOverInterstitial() {
        Activity activity = getActivity();
        if (activity != null) {
            if (!HomeFragment.isAdsRemoved()) {
                if (gameOverInterstitialAd != null && gameOverInterstitialAd.isLoaded()) {
                    gameOverInterstitialAd.show();
                    return true;
                } else {
                    if (gameOverInterstitialAd != null && !gameOverInterstitialAd.isLoaded() && !gameOverInterstitialAd.isLoading()) {
                        requestGameOverInterstitial();
                    }
                }
            }
        }
        return false;
    }


    /**
     * Uses type 2 like the other interstitials, but logs nothing before the request.
     */
    private void requestGameOverInterstitial() {
        if (gameOverInterstitialAd != null && !gameOverInterstitialAd.isLoaded() && !gameOverInterstitialAd.isLoading()) {
            gameOverInterstitialAd.loadAd(buildAdRequest(2));
        }
    }

    /**
     * Every status message in this class goes through here and becomes a toast only in debug mode
     * with a live activity; in normal builds the calls show nothing.
     */
    private void logAdEvent(String adStatus) {
        if (getActivity() != null && AppPreferences.getInstance().isDebugMode()) {
            ToastManager.getInstance().showToast(adStatus);
        }
    }

    /**
     * AD_TYPE selects the mediation extras: 2 adds the placement bundle for the interstitial
     * adapter, 3 adds it for the rewarded adapter, and any other value, such as the 1 used for
     * banners and native ads, adds none. Every type gets the npa flag when the stored consent
     * calls for it and the same fixed test device ids.
     */
    public AdRequest buildAdRequest(int AD_TYPE) {
        AdRequest.Builder adRequest = new AdRequest.Builder();

        // The stored preference is compared with the enum's ordinal, so AppPreferences must store
        // consent as ordinal values for non-personalized ads to be requested.
        if (AppPreferences.getInstance().getNpaActive() == ConsentStatus.NON_PERSONALIZED.ordinal()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        // The same two placement ids are passed for interstitial and rewarded requests; only the
        // adapter class they are attached to differs.
        String[] placementIds = {"VUNGLE_PLACEMENT_ID_1", "VUNGLE_PLACEMENT_ID_2"};
        Bundle bundle = new VungleExtrasBuilder(placementIds).build();

        // 2 = interstitial request, 3 = rewarded request
        switch (AD_TYPE) {
            case 2:
                adRequest.addNetworkExtrasBundle(VungleInterstitialAdapter.class, bundle);
                break;

            case 3:
                adRequest.addNetworkExtrasBundle(VungleAdapter.class, bundle);
                break;

            default:
                break;
        }

        // addTestDevice marks devices whose hashed id matches as receiving test ads; these ids are
        // added to every request built here.
        adRequest
                .addTestDevice("EE0AF1D6B75D376324CEF5FA4B1CB554")
                .addTestDevice("D54891F0CBA684CF9BA45D4000E4C3DC")
                .addTestDevice("E8A46FC11BCAF2BDB8F0AE039D692DC4")
                .addTestDevice("6F12E247AEA277D068D5AADA760C6FFC")
                .addTestDevice("C288D607ADA08AFD6C01EF9FF097DD49")
                .addTestDevice("CFF8BFB388D82F304284CA73F3279521");

        return adRequest.build();
    }


    //Exit rectangle Ads

    private void loadExitRectangle() {
        // Destroys any previous exit rectangle, then builds a MEDIUM_RECTANGLE for the exit unit
        // id and requests it with type 1. The view is paused straight after the request and is not
        // attached anywhere; a caller takes it through getExitRectangleAd and calls
        // resumeExitRectangle when it is on screen.
        if (exitRectangleAd != null) {
            exitRectangleAd.destroy();
            exitRectangleAd = null;
        }

        Activity activity = getActivity();
        if (activity != null) {
            exitRectangleAd = new AdView(activity);
            exitRectangleAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
            exitRectangleAd.setAdUnitId(AppPreferences.getInstance().getExitRectangularAdId());

            exitRectangleAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    logAdEvent("Exit rectangular ad Closed");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    logAdEvent("Exit rectangular ad Failed" + errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    logAdEvent("Exit rectangular ad onAdLeftApplication");
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    logAdEvent("Exit rectangular ad Opened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    logAdEvent("Exit rectangular ad Loaded");
                    if (exitRectangleAd != null) {
                        logAdEvent("Exit rectangular ad id: " + exitRectangleAd.getAdUnitId());
                    }
                }
            });

            logAdEvent("Exit rectangular ad Requested");
            exitRectangleAd.loadAd(buildAdRequest(1));
            pauseExitRectangle();
        }
    }

    /**
     * May return null before loadAds has run or after releaseAds or destroy.
     */
    public AdView getExitRectangleAd() {
        return exitRectangleAd;
    }

    public void pauseExitRectangle() {
        if (exitRectangleAd != null) {
            exitRectangleAd.pause();
        }
    }

    public void resumeExitRectangle() {
        if (exitRectangleAd != null) {
            exitRectangleAd.resume();
        }
    }

    /**
     * Frees the native, unified, exit and banner ads, drops the home, extra and game-over
     * interstitial references and destroys the rewarded video. Unlike releaseAds it leaves every
     * view and container untouched.
     */
    private void destroyAllAds() {
        destroyHomeNativeAds();
        destroyRightNativeAds();
        if (unifiedNativeAd != null) {
            unifiedNativeAd.destroy();
            unifiedNativeAd = null;
        }
        if (exitRectangleAd != null) {
            exitRectangleAd.destroy();
            exitRectangleAd = null;
        }

        if (smartBannerAd != null) {
            smartBannerAd.destroy();
            smartBannerAd = null;
        }

        if (homeInterstitialAd != null) {
            homeInterstitialAd = null;
        }
        if (extraInterstitialAd != null) {
            extraInterstitialAd = null;
        }
        if (gameOverInterstitialAd != null) {
            gameOverInterstitialAd = null;
        }
        destroyRewardedVideo();

    }

    /**
     * The rewarded instance needs the activity as context to be destroyed, so nothing happens once
     * the activity is gone.
     */
    private void destroyRewardedVideo() {
        Activity activity = getActivity();
        if (rewardedVideoAd != null && activity != null) {
            rewardedVideoAd.destroy(activity);
        }
    }

    /**
     * After this, getActivity returns null and the next getInstance creates a new manager bound to
     * the activity passed then.
     */
    public void destroy() {
        destroyAllAds();
        activityRef = null;
        instance = null;
    }

    /**
     * Meant to be called from the activity's onResume. It resumes only the banner and the rewarded
     * video, not the exit rectangle, and ignores any exception.
     */
    public void onResume(Activity activity) {
        try {
            if (smartBannerAd != null) {
                smartBannerAd.resume();
            }
            if (rewardedVideoAd != null && activity != null) {
                rewardedVideoAd.resume(activity);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Counterpart of onResume for the activity's onPause; exceptions are ignored the same way.
     */
    public void onPause(Activity activity) {
        try {
            if (smartBannerAd != null) {
                smartBannerAd.pause();
            }
            if (rewardedVideoAd != null && activity != null) {
                rewardedVideoAd.pause(activity);
            }
        } catch (Exception ignored) {
        }
    }


    //Home Native Ads
    private void destroyHomeNativeAds() {
        // Both formats are destroyed and nulled, so hasHomeNativeAd returns false until a new
        // native ad loads.
        if (homeAppInstallAd != null) {
            homeAppInstallAd.destroy();
            homeAppInstallAd = null;
        }
        if (homeContentAd != null) {
            homeContentAd.destroy();
            homeContentAd = null;
        }
    }

    private void destroyRightNativeAds() {
        if (rightAppInstallAd != null) {
            rightAppInstallAd.destroy();
            rightAppInstallAd = null;
        }
        if (rightContentAd != null) {
            rightContentAd.destroy();
            rightContentAd = null;
        }
    }

    /**
     * True if either format is held for the home slot.
     */
    public boolean hasHomeNativeAd() {
        if (homeAppInstallAd != null) {
            return true;
        }
        return (homeContentAd != null);
    }


    public boolean hasRightNativeAd() {
        if (rightAppInstallAd != null) {
            return true;
        }
        return (rightContentAd != null);
    }


    /**
     * Prefers the app-install icon. If that ad is absent or has no icon, the content ad's logo is
     * used; null when neither exists.
     */
    public Drawable getHomeAdIcon() {
        if (homeAppInstallAd != null && homeAppInstallAd.getIcon() != null) {
            return homeAppInstallAd.getIcon().getDrawable();
        }
        if (homeContentAd != null) {
            NativeAd.Image image = homeContentAd.getLogo();
            if (image != null) {
                return image.getDrawable();
            }
        }
        return null;
    }


    public Drawable getRightAdIcon() {
        if (rightAppInstallAd != null && rightAppInstallAd.getIcon() != null) {
            return rightAppInstallAd.getIcon().getDrawable();
        }
        if (rightContentAd != null) {
            NativeAd.Image image = rightContentAd.getLogo();
            if (image != null) {
                return image.getDrawable();
            }
        }
        return null;
    }


    /**
     * Does nothing when AppPreferences disables native ads. The app-install ad is chosen over the
     * content ad; its layout is inflated, bound, wrapped in a centered ad_holder and shown in a
     * dialog for slot 1. Exceptions rethrown by the bind methods are caught here and printed.
     */
    public void showRightNativeAd() {

        if (!AppPreferences.getInstance().isShowNativeAds()) {
            return;
        }

        Activity activity = getActivity();
        if (rightAppInstallAd != null && activity != null) {
            try {

                LinearLayout adHolder;
                NativeAppInstallAdView adView = (NativeAppInstallAdView) activity.getLayoutInflater().inflate(R.layout.ad_app_install_home, null);
                adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                bindAppInstallAd(rightAppInstallAd, adView);
                adHolder = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.ad_holder, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                adHolder.setLayoutParams(params);
                adHolder.addView(adView);
                adView.setVisibility(View.VISIBLE);
                showRightAdDialog(adHolder, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (rightContentAd != null && activity != null) {
            try {
                LinearLayout adHolder;
                NativeContentAdView adView = (NativeContentAdView) activity.getLayoutInflater().inflate(R.layout.ad_content_home, null);
                adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                bindContentAd(rightContentAd, adView);
                adHolder = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.ad_holder, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                adHolder.setLayoutParams(params);
                adView.setVisibility(View.VISIBLE);
                adHolder.addView(adView);
                showRightAdDialog(adHolder, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as showRightNativeAd for the home slot and the home_ads icon.
     */
    public void showHomeNativeAd() {

        if (!AppPreferences.getInstance().isShowNativeAds()) {
            return;
        }

        Activity activity = getActivity();
        if (homeAppInstallAd != null && activity != null) {

            try {

                LinearLayout adHolder;
                NativeAppInstallAdView adView = (NativeAppInstallAdView) activity.getLayoutInflater().inflate(R.layout.ad_app_install_home, null);
                adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                bindAppInstallAd(homeAppInstallAd, adView);
                adHolder = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.ad_holder, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                adHolder.setLayoutParams(params);
                adHolder.addView(adView);
                adView.setVisibility(View.VISIBLE);
                showHomeAdDialog(adHolder, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (homeContentAd != null) {

            try {
                LinearLayout adHolder;
                NativeContentAdView adView = (NativeContentAdView) activity.getLayoutInflater().inflate(R.layout.ad_content_home, null);
                adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                bindContentAd(homeContentAd, adView);
                adHolder = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.ad_holder, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                adHolder.setLayoutParams(params);
                adView.setVisibility(View.VISIBLE);
                adHolder.addView(adView);
                showHomeAdDialog(adHolder, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One loader accepts both app-install and content ads for the right-hand unit id, with muted
     * video and a single image. Whichever format arrives is stored in its field and its icon is
     * shown in home_ads_right; failures are only logged.
     */
    private void loadRightNativeAd() {
        Activity activity = getActivity();
        if (activity != null) {
            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
            final String adId = AppPreferences.getInstance().getHomeRightAdId();
            AdLoader adLoader = new AdLoader.Builder(activity, adId).forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // The identity check keeps the ad that has just arrived from being
                        // destroyed when the SDK hands back the same object.
                        if (rightAppInstallAd != null && rightAppInstallAd != appInstallAd) {
                            rightAppInstallAd.destroy();
                        }
                        rightAppInstallAd = appInstallAd;
                        ImageView imageView = activity.findViewById(R.id.home_ads_right);
                        getRightAdIcon();
                        // The URI comes from getRightAdUri, which prefers the app-install icon, so
                        // when a content ad is also held the image shown is still the app-install
                        // one.
                        Uri uri = getRightAdUri();
                        if (imageView != null) {
                            ImageView imgIcon = activity.findViewById(R.id.home_ads_right);
                            if (imgIcon.getVisibility() == View.INVISIBLE) {
                                imgIcon.setVisibility(View.VISIBLE);
                            }
                            imgIcon.setVisibility(View.VISIBLE);

                            // With a URI the rounded image is loaded with ad_normal as
                            // placeholder; without one the icon shows ad_normal itself.
                            if (uri != null) {
                                activity = getActivity();
                                if (activity != null) {
                                    GameImageUtils.loadRoundedUri(activity, uri, imageView, R.drawable.ad_normal);
                                }
                            } else {
                                imageView.setImageResource(R.drawable.ad_normal);
                            }
                        }

                        logAdEvent("Home NativeAppInstallAd Right Loaded");
                        logAdEvent("Home NativeAppInstallAdRight id: " + adId);
                    }
                }
            }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd contentAd) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // A content ad fills the content field; an app-install ad already held
                        // still takes precedence when the dialog opens.
                        rightContentAd = contentAd;
                        ImageView imageView = activity.findViewById(R.id.home_ads_right);
                        getRightAdIcon();
                        Uri uri = getRightAdUri();
                        if (imageView != null) {
                            ImageView imgIcon = activity.findViewById(R.id.home_ads_right);
                            if (imgIcon.getVisibility() == View.INVISIBLE) {
                                imgIcon.setVisibility(View.VISIBLE);
                            }
                            imgIcon.setVisibility(View.VISIBLE);

                            if (uri != null) {
                                activity = getActivity();
                                if (activity != null) {
                                    GameImageUtils.loadRoundedUri(activity, uri, imageView, R.drawable.ad_normal);
                                }
                            } else {
                                imageView.setImageResource(R.drawable.ad_normal);
                            }
                        }
                        logAdEvent("Home NativeContentAd Right Loaded");
                        logAdEvent("Home NativeAppInstallAdRight id: " + adId);
                    }
                }
            }).withAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int i) {
                    logAdEvent("Home NativeAdvanceAd Right Failed " + i);
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(videoOptions).setRequestMultipleImages(false).build()
            ).build();
            logAdEvent("Home NativeAdvanceAd Right Requested");
            adLoader.loadAd(buildAdRequest(1));
        }
    }

    /**
     * Same preference as getHomeAdIcon but returns the image URI, used to load the rounded icon;
     * null when neither ad has an image.
     */
    public Uri getHomeAdUri() {
        if (homeAppInstallAd != null && homeAppInstallAd.getIcon() != null) {
            return homeAppInstallAd.getIcon().getUri();
        }
        if (homeContentAd != null) {
            NativeAd.Image image = homeContentAd.getLogo();
            if (image != null) {
                return image.getUri();
            }
        }
        return null;
    }

    /**
     * Right-slot twin of getHomeAdUri, with the same app-install-first order.
     */
    public Uri getRightAdUri() {
        if (rightAppInstallAd != null && rightAppInstallAd.getIcon() != null) {
            return rightAppInstallAd.getIcon().getUri();
        }
        if (rightContentAd != null) {
            NativeAd.Image image = rightContentAd.getLogo();
            if (image != null) {
                return image.getUri();
            }
        }
        return null;
    }


    /**
     * Mirror of loadRightNativeAd for the home slot: it uses the left-home unit id and the
     * home_ads icon view, and shows the same ad_normal fallback.
     */
    private void loadHomeNativeAd() {
        Activity activity = getActivity();
        if (activity != null) {
            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
            final String adId = AppPreferences.getInstance().getHomeLeftAdId();
            AdLoader adLoader = new AdLoader.Builder(activity, adId).forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        if (homeAppInstallAd != null && homeAppInstallAd != appInstallAd) {
                            homeAppInstallAd.destroy();
                        }
                        homeAppInstallAd = appInstallAd;
                        ImageView imageView = activity.findViewById(R.id.home_ads);
                        getHomeAdIcon();
                        Uri uri = getHomeAdUri();
                        if (imageView != null) {
                            ImageView imgIcon = activity.findViewById(R.id.home_ads);
                            if (imgIcon.getVisibility() == View.INVISIBLE) {
                                imgIcon.setVisibility(View.VISIBLE);
                            }
                            // Making the icon visible also undoes the INVISIBLE state set when the
                            // home dialog was closed with back.
                            imgIcon.setVisibility(View.VISIBLE);
                            if (uri != null) {
                                activity = getActivity();
                                if (activity != null) {
                                    GameImageUtils.loadRoundedUri(activity, uri, imageView, R.drawable.ad_normal);
                                }
                            } else {
                                imageView.setImageResource(R.drawable.ad_normal);
                            }
                        }

                        logAdEvent("Home NativeAppInstallAd Loaded");
                        logAdEvent("Home NativeContentAd id: " + adId);
                    }
                }
            }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd contentAd) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        homeContentAd = contentAd;
                        ImageView imageView = activity.findViewById(R.id.home_ads);
                        getHomeAdIcon();
                        Uri uri = getHomeAdUri();
                        if (imageView != null) {
                            ImageView imgIcon = activity.findViewById(R.id.home_ads);
                            if (imgIcon.getVisibility() == View.INVISIBLE) {
                                imgIcon.setVisibility(View.VISIBLE);
                            }
                            imgIcon.setVisibility(View.VISIBLE);
                            if (uri != null) {
                                activity = getActivity();
                                if (activity != null) {
                                    GameImageUtils.loadRoundedUri(activity, uri, imageView, R.drawable.ad_normal);
                                }
                            } else {
                                imageView.setImageResource(R.drawable.ad_normal);
                            }
                        }
                        logAdEvent("Home NativeContentAd Loaded");
                        logAdEvent("Home NativeContentAd id: " + adId);
                    }
                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    logAdEvent("Home NativeAdvanceAd Failed " + i);
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(videoOptions).setRequestMultipleImages(false).build()
            ).build();
            logAdEvent("Home NativeAdvanceAd Requested");
            adLoader.loadAd(buildAdRequest(1));
        }
    }

    /**
     * Registers each asset view with the native ad view, fills it from the ad and calls
     * setNativeAd last, after all assets are in place. Any exception, such as a missing view id in
     * the layout, is printed and rethrown to the show method.
     */
    private void bindAppInstallAd(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {

        try {
            VideoController vc = nativeAppInstallAd.getVideoController();
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });

            adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
            adView.setBodyView(adView.findViewById(R.id.appinstall_body));
            adView.setCallToActionView((Button) adView.findViewById(R.id.call_to_action));
            adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
            adView.setStarRatingView((RatingBar) adView.findViewById(R.id.appinstall_stars));
            // A RatingBar's progress LayerDrawable holds background, secondary progress and
            // progress at layers 0, 1 and 2, so the filled stars get the fixed color and the rest
            // gray.
            LayerDrawable stars = (LayerDrawable) ((RatingBar) adView.getStarRatingView()).getProgressDrawable();
            stars.getDrawable(2).setColorFilter(Color.parseColor("#fab701"), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

            adView.setMediaView((MediaView) adView.findViewById(R.id.appinstall_media));

            ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
            ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
            if (nativeAppInstallAd.getIcon() != null) {
                ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
            }
            // A null rating makes the bar INVISIBLE rather than GONE, so the layout keeps its
            // space.
            if (nativeAppInstallAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAppInstallAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
            // Assign native ad object to the native view.
            adView.setNativeAd(nativeAppInstallAd);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Binds headline, body, call to action, advertiser and the first image only. An ad with no
     * images leaves the image view as inflated, and exceptions are printed and rethrown as in
     * bindAppInstallAd.
     */
    private void bindContentAd(NativeContentAd nativeContentAd, NativeContentAdView adView) {
        try {
            adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
            adView.setImageView(adView.findViewById(R.id.contentad_image));
            adView.setBodyView(adView.findViewById(R.id.contentad_body));
            adView.setCallToActionView((Button) adView.findViewById(R.id.call_to_action));
            adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

            // Populate the Native Ad View fields.
            ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
            ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
            ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
            ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());
            List<NativeAd.Image> images = nativeContentAd.getImages();
            if (images.size() > 0) {
                ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            }
            adView.setNativeAd(nativeContentAd);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Shows the bound ad in a non-cancelable dialog, so only the key listener closes it, and
     * starts a pulse on the call-to-action button. On back for slot 1, the home native ads are
     * destroyed and a new one is requested, the pulse is stopped and the home icon is hidden until
     * that load makes it visible.
     */
    private void showHomeAdDialog(View view, final int adSlot) {
        Activity activity = getActivity();
        if (activity != null) {
            try {
                final Button btn_call_to_action = view.findViewById(R.id.call_to_action);
                final PulseAnimator pulseAnimator = new PulseAnimator(btn_call_to_action);
                pulseAnimator.startPulse(100L);
                Dialog dialog = new Dialog(activity, R.style.CustomDialog2);
                dialog.setCancelable(false);
                dialog.setContentView(view);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            Activity activity = getActivity();
                            if (activity != null && adSlot == 1) {
                                try {
                                    destroyHomeNativeAds();
                                    loadHomeNativeAd();
                                    if (pulseAnimator != null) {
                                        pulseAnimator.stop();
                                    }
                                    View homeAds = activity.findViewById(R.id.home_ads);
                                    if (homeAds != null) {
                                        homeAds.setVisibility(View.INVISIBLE);
                                    }
                                } catch (Exception e) {

                                }
                            }
                            dialog.dismiss();
                        }
                        // Returning false leaves the key event unconsumed, although the dialog has
                        // already been dismissed above.
                        return false;
                    }
                });
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same dialog as showHomeAdDialog, but back destroys and reloads the right-hand native ads and
     * hides home_ads_right.
     */
    private void showRightAdDialog(View view, final int adSlot) {
        Activity activity = getActivity();
        if (activity != null) {
            try {
                final Button btn_call_to_action = view.findViewById(R.id.call_to_action);
                final PulseAnimator pulseAnimator = new PulseAnimator(btn_call_to_action);
                pulseAnimator.startPulse(100L);
                Dialog dialog = new Dialog(activity, R.style.CustomDialog2);
                dialog.setCancelable(false);
                dialog.setContentView(view);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            Activity activity = getActivity();
                            if (activity != null && adSlot == 1) {
                                try {
                                    destroyRightNativeAds();
                                    loadRightNativeAd();
                                    if (pulseAnimator != null) {
                                        pulseAnimator.stop();
                                    }
                                    View rightAds = activity.findViewById(R.id.home_ads_right);
                                    if (rightAds != null) {
                                        rightAds.setVisibility(View.INVISIBLE);
                                    }
                                } catch (Exception e) {

                                }
                            }
                            dialog.dismiss();
                        }
                        return false;
                    }
                });
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Initializes MobileAds with the app id from AppPreferences on each call, then loads one
     * unified native ad with default options. Unlike the other loads it uses a plain AdRequest: no
     * npa flag, mediation extras or test devices. The ad is stored before it is passed to the
     * listener, and failures are ignored silently.
     */
    public void loadUnifiedNativeAd(Activity activity, final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
        final String adId = AppPreferences.getInstance().getNativeAdId();
        MobileAds.initialize(activity, AppPreferences.getInstance().getAdsAppId());
        AdLoader.Builder builder = new AdLoader.Builder(activity, adId);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                AdManager.this.unifiedNativeAd = unifiedNativeAd;
                if (listener != null) {
                    listener.onUnifiedNativeAdLoaded(unifiedNativeAd);
                }
            }
        });
        // Set ad loader options.
        NativeAdOptions adOptions = new NativeAdOptions.Builder().build();
        builder.withNativeAdOptions(adOptions);
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });
        AdLoader adLoader = builder.build();
        // Start the ad loading process.
        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
    }

    /**
     * Returns the last unified ad delivered, or null before any load or after release, destroy or
     * clear.
     */
    public UnifiedNativeAd getUnifiedNativeAd() {
        return unifiedNativeAd;
    }

    /**
     * Drops the reference without destroying the ad, so whoever obtained it from
     * getUnifiedNativeAd is then responsible for destroying it.
     */
    public void clearUnifiedNativeAd() {
        this.unifiedNativeAd = null;
    }

    /**
     * Like loadGameOverInterstitial but with the game unit id, and its listener only logs and
     * requests the next ad on close; it reports nothing to gameAdListener.
     */
    private void loadGameInterstitial() {
        Activity activity = getActivity();
        if (activity != null) {
            gameInterstitialAd = new InterstitialAd(activity);
            gameInterstitialAd.setAdUnitId(AppPreferences.getInstance().getGameInterstitialAdId());
            gameInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    logAdEvent("Game Interstitial Closed");
                    requestGameInterstitial();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    logAdEvent("Game Interstitial Loaded");
                    if (gameInterstitialAd != null) {
                        logAdEvent(gameInterstitialAd.getMediationAdapterClassName() + " Game Interstitial id: " + gameInterstitialAd.getAdUnitId());
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    logAdEvent("Game Interstitial Opened");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    logAdEvent("Game Interstitial onAdLeftApplication");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (getActivity() != null && gameInterstitialAd != null) {
                        logAdEvent("Game Interstitial Failed" + errorCode + " in " + gameInterstitialAd.getMediationAdapterClassName());
                    }
                }
            });
            requestGameInterstitial();
        }
    }


    /**
     * Type 2 request, sent only when the ad is neither loaded nor loading.
     */
    private void requestGameInterstitial() {
        if (gameInterstitialAd != null && !gameInterstitialAd.isLoaded() && !gameInterstitialAd.isLoading()) {
            logAdEvent("Game Interstitial Requesting New Ad.");
            gameInterstitialAd.loadAd(buildAdRequest(2));
        }
    }

    /**
     * Returns true only when shown; otherwise an idle ad is asked to load, and like the game-over
     * variant it does not consult canShowAds.
     */
    public boolean showGameInterstitial() {
        Activity activity = getActivity();
        if (activity != null) {
            if (!HomeFragment.isAdsRemoved()) {
                if (gameInterstitialAd != null && gameInterstitialAd.isLoaded()) {
                    gameInterstitialAd.show();
                    return true;
                } else {
                    if (gameInterstitialAd != null && !gameInterstitialAd.isLoaded() && !gameInterstitialAd.isLoading()) {
                        requestGameInterstitial();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Replaces any previous listener; null stops the game-over events from being reported.
     */
    public void setGameAdListener(StateCallbacks listener) {
        this.gameAdListener = listener;
    }

    /**
     * Pixel height of a smart banner on this device from AdSize; 0 without an activity.
     */
    private float getSmartBannerHeight() {
        Activity activity = getActivity();
        if (activity != null) {
            return AdSize.SMART_BANNER.getHeightInPixels(activity);
        }
        return 0;
    }

    /**
     * Fixes the height of ad_layout to the smart banner height before any banner has loaded, so
     * the screen reserves that space from the start. For example, a returned height of 100.7 is
     * cast to 100 pixels. A missing view or layout params raises an exception that is swallowed.
     */
    private void resizeBannerLayout() {
        int height = (int) getSmartBannerHeight();
        Activity activity = getActivity();
        if (activity != null) {
            try {
                View view = activity.findViewById(R.id.ad_layout);
                final ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = height;
                view.setLayoutParams(params);
            } catch (Exception e) {

            }
        }
    }
}
