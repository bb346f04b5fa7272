/*
 * Runs the app's Google Mobile Ads units from one shared instance bound to an Activity: a smart
 * banner, a medium-rectangle ad, a left and a right native ad, a home interstitial and a rewarded
 * video. Building the instance calls initAds, which on the UI thread initializes the SDK and
 * starts the banner, rectangle, native, interstitial and rewarded loads, unless the ads-purchased
 * preference is set. The SDK listeners then fill the ad fields and update views, and they reload
 * the interstitial and the rewarded video after each one closes. Callers show ads through the show
 * and tryShow methods and forward lifecycle events through onResume and onPause. release ends the
 * instance by destroying the ads and clearing the shared reference.
 */
package com.jaldarix.ludo.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.mobvista.rewardadapter.MVToAdmobRewardVideoAdapter;
import com.jaldarix.ludo.ads.mobvista.rewardadapter.MobvistaExtrasBuilder;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.ToastManager;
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
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Calendar;
import java.util.List;

/**
 * Each ad object lives in a nullable field, where null means it was never created, was skipped
 * because ads are purchased, or was destroyed. For that reason the public methods test for null
 * before touching an ad.
 */
public class AdManager2 {
    /**
     * The single shared manager. release sets it back to null, so the next getInstance call builds
     * a fresh manager and starts every load again.
     */
    private static AdManager2 instance;
    /**
     * Always null. It is passed as the user id inside the rewarded-video network extras that
     * buildAdRequest(3) attaches.
     */
    private final static String userId = null;
    /**
     * When true, showInterstitial clears this flag and takes the pending path instead of the
     * fallback request. tryShowInterstitial also takes the pending path, returns true, and does
     * not touch the loaded SDK ad.
     */
    private boolean showPendingInterstitial;
    /**
     * When true, showRewardedVideo clears this flag and takes the pending-shown path without
     * consulting rewardedVideoAd at all.
     */
    private boolean showPendingReward;

    /**
     * The banner that loadSmartBanner places inside the LinearLayout R.id.ad_layout. It is
     * replaced on every call to loadSmartBanner.
     */
    private AdView smartBannerView;
    /**
     * Loaded and immediately paused at startup, but never attached to a layout here. Callers
     * obtain it through getRectangleAdView and control it with resumeRectangleAd and
     * pauseRectangleAd.
     */
    private AdView rectangleAdView;
    /**
     * Nulled by release. SDK callbacks can still arrive after release, which is why the listeners
     * and logEvent check this field before using it.
     */
    private Activity activity = null;


    private InterstitialAd homeInterstitialAd = null;
    private InterstitialAd exitInterstitialAd = null;

    /**
     * A single AdLoader can deliver either native format for the left slot, so either field or
     * both may be set. The getters and showLeftNativeAd prefer the app-install ad when both are
     * present.
     */
    private NativeAppInstallAd leftAppInstallAd = null;
    private NativeContentAd leftContentAd = null;

    /**
     * These hold the right slot's native ad and follow the same rules as the left pair, filled by
     * loadRightNativeAds.
     */
    private NativeAppInstallAd rightAppInstallAd = null;
    private NativeContentAd rightContentAd = null;

    private long createdAtMillis;

    private RewardedVideoAd rewardedVideoAd;
    /**
     * Receives the load, start, reward and unavailable events. It is set by setRewardListener and
     * may be null, and every callback here checks it before calling it.
     */
    private RewardedAdListener rewardListener;

    /**
     * Records the creation time, keeps the activity, and starts ad setup right away. Because the
     * setup is posted to the UI thread, the ads begin loading after the constructor has returned.
     */
    private AdManager2(Activity activity) {
        createdAtMillis = Calendar.getInstance().getTimeInMillis();
        this.activity = activity;
        initAds();
    }

    /**
     * Creates the manager lazily on the first call. Once an instance exists, the activity argument
     * is ignored, so the ads stay bound to the first activity until release clears the instance.
     */
    public static AdManager2 getInstance(final Activity activity){
        if(instance == null){
            instance = new AdManager2(activity);
        }
        return instance;
    }


    /**
     * Returns false for first-time users. Only the two interstitial show methods consult it, so
     * banners, native ads and rewarded videos still load and show for those users.
     */
    private boolean shouldShowAds (){
        return !AppPreferences.getInstance().isFirstTimeUser(activity.getBaseContext());
    }

    /**
     * Posts setup to the UI thread because the AdView creation and the findViewById calls inside
     * it need that thread. When ads are purchased, nothing is created, and every ad field stays
     * null.
     */
    public void initAds (){
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!AppPreferences.getInstance().isAdsPurchased(activity)){
                        initializeAds();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Precondition: the activity's layout must contain a LinearLayout with id ad_layout, because
     * the cast and the addView call are not null-checked. Any earlier banner is first removed from
     * that layout and destroyed, so repeated calls leave exactly one banner in the container.
     */
    public void loadSmartBanner(){
        if(smartBannerView != null){
            LinearLayout layout = (LinearLayout) activity.findViewById(R.id.ad_layout);
            layout.removeView(smartBannerView);
            smartBannerView.destroy();
            smartBannerView = null;
        }
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.ad_layout);
        layout.setVisibility(View.VISIBLE);
        smartBannerView = new AdView(activity);
        smartBannerView.setAdSize(AdSize.SMART_BANNER);
        smartBannerView.setAdUnitId(AppPreferences.getInstance().getBannerAdId());
        logEvent("Smart Banner ad Requested");
        // Request type 1 adds no network extras, so this is a plain request.
        smartBannerView.loadAd(buildAdRequest(1));
        layout.addView(smartBannerView);

        smartBannerView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                logEvent("Smart Banner ad Closed");
            }

            @Override
            public void onAdFailedToLoad( int i) {
                super.onAdFailedToLoad(i);
                logEvent("Smart Banner ad Failed"+i);
                // Prints extra detail to logcat only in debug mode, including the adapter class
                // that served or failed the request.
                if(AppPreferences.getInstance().isDebugMode()){
                    if(smartBannerView != null){
                        Log.d("###", "banner ad id: "+smartBannerView.getAdUnitId() +" load failed with code "+ i + " on: "+smartBannerView.getMediationAdapterClassName());
                    }
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                logEvent("Smart Banner ad Opened");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                logEvent("Smart Banner ad Loaded");
                // The banner can be destroyed or replaced between the request and this callback,
                // so the field is rechecked before it is read.
                if(smartBannerView != null){
                    logEvent("Smart banner ad id: "+smartBannerView.getAdUnitId());
                }
            }
        });
    }

    /**
     * Does nothing when no banner exists, for example when ads are purchased. Otherwise it shows
     * the container again and resumes the banner.
     */
    public void resumeSmartBanner(){
        if(smartBannerView != null){
            activity.findViewById(R.id.ad_layout).setVisibility(View.VISIBLE);
            if(smartBannerView != null){
                smartBannerView.resume();
            }
        }
    }

    /**
     * Hides the banner container and then calls onPause. Note that onPause also pauses the
     * rewarded video, not only the banner.
     */
    public void hideSmartBanner(){
        if(smartBannerView != null){
            activity.findViewById(R.id.ad_layout).setVisibility(View.GONE);
            onPause();
        }
    }



    /**
     * The SDK is initialized before any request is made. After that, each ad unit starts its own
     * independent load; the first four calls never wait on one another, and the interstitial and
     * rewarded setups create their ad object before requesting.
     */
    private void initializeAds(){
        MobileAds.initialize(activity);

        loadSmartBanner();

        loadRectangleAd();

        loadLeftNativeAds();
        loadRightNativeAds();
        initHomeInterstitial();
        initRewardedVideo();
    }

    /**
     * Fetches the SDK's rewarded-video object and registers the listener before the first load, so
     * the first onRewardedVideoAdLoaded reaches rewardListener. A failed load is only logged. The
     * next attempt comes from showRewardedVideo, setRewardListener, or the reload that runs after
     * the ad closes.
     */
    private void initRewardedVideo() {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);

        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                logEvent("RewardedAd loaded");
                if(rewardListener != null){
                    rewardListener.onRewardLoaded();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
                logEvent("RewardedAd opened");
            }

            @Override
            public void onRewardedVideoStarted() {
                logEvent("RewardedAd video started");
                if(rewardListener != null){
                    rewardListener.onRewardStarted();
                }
            }

            @Override
            public void onRewardedVideoAdClosed() {
                logEvent("RewardedAd video ad closed");
                // Requests the next video as soon as one closes, so a later showRewardedVideo call
                // is more likely to find an ad already loaded.
                loadRewardedVideo();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                logEvent("RewardedAd onRewarded");
                if(rewardListener != null){
                    // Forwards the SDK's reward item unchanged; granting the reward is left to the
                    // listener.
                    rewardListener.onRewarded2(rewardItem);
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                logEvent("RewardedAd onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                logEvent("RewardedAd onRewardedVideoAdFailedToLoad on "+i);
            }
        });
        loadRewardedVideo();
    }


    /**
     * Shows nothing when ads are purchased or the user is a first-time user. Otherwise a loaded
     * home ad is shown directly. If the ad is idle, meaning neither loaded nor loading, a new load
     * starts first. For example, with the ad idle and showPendingInterstitial false, the method
     * calls loadInterstitial and then requestInterstitialFallback, and nothing is shown on this
     * call.
     */
    public void showInterstitial(){
        if(AppPreferences.getInstance().isAdsPurchased(activity)){
            return;
        }
        if(!shouldShowAds()){
            return;
        }

        //chk for pending ads and show
        if(homeInterstitialAd != null && homeInterstitialAd.isLoaded()){
            homeInterstitialAd.show();
        }else {

            if(homeInterstitialAd != null && !homeInterstitialAd.isLoaded() && !homeInterstitialAd.isLoading()){
                loadInterstitial();
            }
            if (showPendingInterstitial) {
                showPendingInterstitial = false;
                showPendingInterstitial();
            } else {
                requestInterstitialFallback();
            }
        }
    }

    private void showPendingInterstitial() {
    }

    private void requestInterstitialFallback() {
    }

    /**
     * Creates the home interstitial with its configured unit id and attaches a listener. On close,
     * the listener notifies closeListener and then requests the next ad. The first load starts at
     * the end of this method, after the listener is in place.
     */
    private void initHomeInterstitial() {
        homeInterstitialAd = new InterstitialAd(activity);
        homeInterstitialAd.setAdUnitId(AppPreferences.getInstance().getHomeInterstitialAdId());
        homeInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                logEvent("HOme Interstitial Closed");
                if(closeListener != null){
                    closeListener.onInterstitialClosed();
                }
                // Reloads after closing so the next showInterstitial or tryShowInterstitial call
                // can find the ad already loaded.
                loadInterstitial();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                logEvent("HOme Interstitial Loaded");
                if(homeInterstitialAd != null){
                    logEvent(homeInterstitialAd.getMediationAdapterClassName() + " HOme Interstitial id: "+homeInterstitialAd.getAdUnitId());
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                logEvent("HOme Interstitial Opened");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                logEvent("HOme Interstitial onAdLeftApplication");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // A failure is only logged. A new request is made on the next show attempt, when
                // the ad is found idle.
                if(activity != null){
                    if(homeInterstitialAd != null) {
                        logEvent("HOme Interstitial Failed" + i + " in "
                                + homeInterstitialAd.getMediationAdapterClassName());
                    }
                }
            }
        });
        loadInterstitial();
    }

    /**
     * Returns true only when the pending path runs or a loaded home ad is shown. It returns false
     * when ads are purchased, when the user is first-time, or when no ad is loaded; in that last
     * case it starts a load if the ad is idle. Unlike showInterstitial, it checks the pending flag
     * first and calls the fallback before looking at the SDK ad.
     */
    public boolean tryShowInterstitial(){
        if(AppPreferences.getInstance().isAdsPurchased(activity)){
            return false;
        }
        if(!shouldShowAds()){
            return false;
        }
        //chk for pending ads and show
        if(showPendingInterstitial){
            showPendingInterstitial();
            return true;
        }
        requestInterstitialFallback();

        if(homeInterstitialAd != null && homeInterstitialAd.isLoaded()){
            homeInterstitialAd.show();
            return true;
        }
        if(homeInterstitialAd != null && !homeInterstitialAd.isLoaded() && !homeInterstitialAd.isLoading()){
            loadInterstitial();
        }
        return false;
    }

    /**
     * The guard prevents a second request while one is already in flight or an ad is already
     * waiting. That makes it harmless for the close listener and both show methods to call this
     * method.
     */
    private void loadInterstitial() {
        if(homeInterstitialAd != null && !homeInterstitialAd.isLoaded() && !homeInterstitialAd.isLoading()){
            logEvent("HOme Interstitial Requesting New Ad.");
            homeInterstitialAd.loadAd(AdManager2.this.buildAdRequest(2));
        }
    }

    /**
     * Skips the request only when an ad is already loaded. The request uses type 3, so it carries
     * the rewarded-adapter network extras.
     */
    private void loadRewardedVideo() {
        if(rewardedVideoAd != null && !rewardedVideoAd.isLoaded()){
            logEvent("RewardedVideoAd Requesting New Ad.");
            logEvent("RewardedAd id: "+AppPreferences.getInstance().getRewardedAdId());
            rewardedVideoAd.loadAd(AppPreferences.getInstance().getRewardedAdId(), AdManager2.this.buildAdRequest(3));
        }
    }

    private void onRewardPending() {

    }

    private void onRewardPendingShown(){

    }
    /**
     * When the pending flag is clear and a video is loaded, the video is shown. When no video is
     * loaded, the listener is told it is unavailable and a new load is requested. When
     * rewardedVideoAd is null, as it is when ads are purchased, nothing happens and the listener
     * is not called.
     */
    public void showRewardedVideo(){
        if(showPendingReward){
            showPendingReward = false;
            onRewardPendingShown();
        } else {
            onRewardPending();
            if(rewardedVideoAd != null){
                if(rewardedVideoAd.isLoaded()){
                    rewardedVideoAd.show();
                }else {
                    if(rewardListener != null){
                        rewardListener.onRewardUnavailable();
                    }
                    loadRewardedVideo();
                }
            }
        }
    }

    /**
     * Reports the current state to the new listener immediately, so the caller can update its UI
     * without waiting for the next SDK event. The listener must not be null, because it is called
     * directly. If no video is ready, including when rewardedVideoAd is null, it receives
     * onRewardUnavailable.
     */
    public void setRewardListener(RewardedAdListener listener){
        this.rewardListener = listener;
        if(rewardedVideoAd != null && rewardedVideoAd.isLoaded()){
            listener.onRewardLoaded();
        }else {
            listener.onRewardUnavailable();
            loadRewardedVideo();
        }
    }

    /**
     * Holds only one listener, and each call to setCloseListener replaces the previous one. It is
     * called only when the home interstitial closes.
     */
    private AdCloseListener closeListener;
    public void setCloseListener(AdCloseListener listener){
        this.closeListener = listener;
    }

    /**
     * Shows a toast only in debug mode and only while an activity is still attached. In release
     * builds, every logEvent call does nothing.
     */
    private void logEvent (String event){
        if(activity != null){
            if(AppPreferences.getInstance().isDebugMode()){
                if(activity  != null){
                    ToastManager.getInstance().showToast(event);
                }
            }
        }
    }

    /**
     * Type 3 attaches an extras bundle for the MVToAdmobRewardVideoAdapter class, carrying userId
     * and the app package name. Types 1 and 2, and any other value, fall through the switch and
     * produce a plain request.
     */
    public AdRequest buildAdRequest(int type) {

        AdRequest.Builder builder = new AdRequest.Builder();
        switch (type){
            case 3: //reward
                builder.addNetworkExtrasBundle(MVToAdmobRewardVideoAdapter.class,
                        new MobvistaExtrasBuilder()
                                .setUserId(userId)
                                .setPackageName("com.jaldarix.ludo")
                                .build()
                        );
                break;
        }

        AdRequest request = builder.build();
        return request;
    }

    /**
     * Destroys any previous rectangle, then creates a medium-rectangle AdView with the
     * exit-rectangle unit id and requests an ad. It pauses the view right after the request, so
     * the ad stays idle until a caller runs resumeRectangleAd.
     */
    private void loadRectangleAd() {
        if(rectangleAdView != null){
            rectangleAdView.destroy();
            rectangleAdView = null;
        }
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / activity.getResources().getDisplayMetrics().density;

        rectangleAdView = new AdView(activity);
        rectangleAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        rectangleAdView.setAdUnitId(AppPreferences.getInstance().getExitRectangularAdId());


        rectangleAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                logEvent("Exit rectangular ad Closed");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                logEvent("Exit rectangular ad Failed"+i);
            }

            @Override
            public void onAdLeftApplication() {
                logEvent("Exit rectangular ad onAdLeftApplication");
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                logEvent("Exit rectangular ad Opened");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                logEvent("Exit rectangular ad Loaded");
                if(rectangleAdView != null){
                    logEvent("Exit rectangular ad id: "+rectangleAdView.getAdUnitId());
                }
            }
        });
        logEvent("Exit rectangular ad Requested");
        // The listener is attached before this request, so the logged events include the first
        // load result.
        rectangleAdView.loadAd(AdManager2.this.buildAdRequest(1));

        pauseRectangleAd();
    }

    public AdView getRectangleAdView() {
        return rectangleAdView;
    }

    public void pauseRectangleAd() {
        if (rectangleAdView != null) {
            rectangleAdView.pause();
        }
    }

    public void resumeRectangleAd() {
        if (rectangleAdView != null) {
            rectangleAdView.resume();
        }
    }

    /**
     * The native, rectangle, banner and rewarded ads are destroyed through the SDK. The two
     * interstitials are only dereferenced. The rewarded video is destroyed last through
     * destroyRewardedVideo, which needs the activity.
     */
    private void destroyAds(){
        destroyLeftNativeAds();
        destroyRightNativeAds();
        if(rectangleAdView != null){
            rectangleAdView.destroy();
            rectangleAdView = null;
        }
        if(smartBannerView != null) {
            smartBannerView.destroy();
            smartBannerView = null;
        }

        if(homeInterstitialAd != null){
            homeInterstitialAd = null;
        }
        if(exitInterstitialAd != null){
            exitInterstitialAd = null;
        }
        destroyRewardedVideo();
    }

    /**
     * Passes the activity to the SDK. It must therefore run before release clears the activity,
     * and the order in release guarantees that.
     */
    public void destroyRewardedVideo(){
        if(rewardedVideoAd != null){
            rewardedVideoAd.destroy(activity);
        }
    }

    /**
     * The order matters here: destroyAds needs the activity, so the activity is cleared only
     * afterwards. Clearing the instance makes the next getInstance call build a new manager.
     */
    public void release() {
        destroyAds();
        activity = null;
        instance = null;
    }

    /**
     * Resumes the banner and the rewarded video. The rectangle ad is not included and is managed
     * separately through resumeRectangleAd. Any exception is swallowed, so a lifecycle call never
     * fails.
     */
    public void onResume() {
        try {
            if(smartBannerView != null){
                smartBannerView.resume();
            }
            if(rewardedVideoAd != null){
                rewardedVideoAd.resume(activity);
            }
        } catch (Exception e) { }

    }

    /**
     * Mirrors onResume. hideSmartBanner also calls this method, so hiding the banner pauses the
     * rewarded video as well.
     */
    public void onPause() {
        try {
            if(smartBannerView != null){
                smartBannerView.pause();
            }
            if(rewardedVideoAd != null){
                rewardedVideoAd.pause(activity);
            }
        } catch (Exception e) { }
    }



    /**
     * onRewardUnavailable comes from showRewardedVideo and setRewardListener when no video is
     * loaded. onRewardLoaded comes from the SDK load callback or directly from setRewardListener.
     */
    public interface RewardedAdListener {
        void onRewarded2(RewardItem rewardItem);

        void onRewardUnavailable();

        void onRewardStarted();

        void onRewardLoaded();
    }

    public interface AdCloseListener {
        void onInterstitialClosed();
    }

    /**
     * Destroys and nulls both left formats, so hasLeftNativeAd returns false until a new ad loads.
     */
    private void destroyLeftNativeAds() {
        if(leftAppInstallAd != null){
            leftAppInstallAd.destroy();
            leftAppInstallAd = null;
        }
        if(leftContentAd != null) {
            leftContentAd.destroy();
            leftContentAd = null;
        }
    }
    private void destroyRightNativeAds() {
        if(rightAppInstallAd != null){
            rightAppInstallAd.destroy();
            rightAppInstallAd = null;
        }
        if(rightContentAd != null) {
            rightContentAd.destroy();
            rightContentAd = null;
        }
    }

    /**
     * True when either left format is present. showLeftNativeAd does nothing when this returns
     * false.
     */
    public boolean hasLeftNativeAd(){
        return ((leftAppInstallAd != null) || (leftContentAd != null));
    }

    public boolean hasRightNativeAd(){
        return (rightAppInstallAd != null || rightContentAd != null);
    }

    /**
     * Prefers the app-install icon. If the app-install ad has no icon but a content ad is set, the
     * content ad's logo is used instead. The result is null when neither ad is set or the chosen
     * ad supplies no image.
     */
    public Drawable getLeftIconDrawable(){
        Drawable drawable = null;
        if(leftAppInstallAd != null && leftAppInstallAd.getIcon() != null){
            drawable = leftAppInstallAd.getIcon().getDrawable();
        }else if(leftContentAd != null){
            NativeAd.Image image = leftContentAd.getLogo();
            if(image != null){
                drawable = image.getDrawable();
            }
        }
        return drawable;
    }

    public Drawable getRightIconDrawable(){
        Drawable drawable = null;
        if(rightAppInstallAd != null && rightAppInstallAd.getIcon() != null){
            drawable = rightAppInstallAd.getIcon().getDrawable();
        }else if(rightContentAd != null){
            NativeAd.Image image = rightContentAd.getLogo();
            if(image != null){
                drawable = image.getDrawable();
            }
        }
        return drawable;
    }

    /**
     * The app-install ad wins when both formats are loaded, and nothing happens when neither is
     * loaded. The chosen ad is bound into its own layout, wrapped in a centered ad_holder, and
     * shown in a dialog with ad type 1.
     */
    public void showRightNativeAd () {
        if(rightAppInstallAd != null){
            NativeAppInstallAdView adView = (NativeAppInstallAdView)activity.getLayoutInflater().inflate(R.layout.ad_app_install_home, null);
            ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(layoutParams1);
            populateAppInstallAd(rightAppInstallAd,  adView);

            LinearLayout adHolder = (LinearLayout)LayoutInflater.from(activity)
                    .inflate(R.layout.ad_holder, null);

            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = Gravity.CENTER;
            adHolder.setLayoutParams(layoutParams2);
            adHolder.addView(adView);
            adView.setVisibility(View.VISIBLE);
            showRightNativeDialog(adHolder, 1);
        }else if(rightContentAd != null){
            NativeContentAdView adView = (NativeContentAdView)activity.getLayoutInflater().inflate(R.layout.ad_content_home, null);
            ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(layoutParams1);
            populateContentAd(rightContentAd,  adView);
            LinearLayout adHolder = (LinearLayout)LayoutInflater.from(activity)
                    .inflate(R.layout.ad_holder, null);

            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = Gravity.CENTER;
            adHolder.setLayoutParams(layoutParams2);
            adView.setVisibility(View.VISIBLE);
            adHolder.addView(adView);
            showRightNativeDialog(adHolder, 1);
        }

    }

    /**
     * Mirrors showRightNativeAd for the left slot. A fresh view and holder are inflated on every
     * call, so the dialog never reuses views from an earlier showing.
     */
    public void showLeftNativeAd () {
        if(leftAppInstallAd != null){
            NativeAppInstallAdView adView = (NativeAppInstallAdView)activity.getLayoutInflater().inflate(R.layout.ad_app_install_home, null);
            ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(layoutParams1);
            populateAppInstallAd(leftAppInstallAd,  adView);

            LinearLayout adHolder = (LinearLayout)LayoutInflater.from(activity)
                    .inflate(R.layout.ad_holder, null);

            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = Gravity.CENTER;
            adHolder.setLayoutParams(layoutParams2);
            adHolder.addView(adView);
            adView.setVisibility(View.VISIBLE);
            showLeftNativeDialog(adHolder, 1);
        }else if(leftContentAd != null){
            NativeContentAdView adView = (NativeContentAdView)activity.getLayoutInflater().inflate(R.layout.ad_content_home, null);
            ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(layoutParams1);
            populateContentAd(leftContentAd,  adView);
            LinearLayout adHolder = (LinearLayout)LayoutInflater.from(activity)
                    .inflate(R.layout.ad_holder, null);

            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = Gravity.CENTER;
            adHolder.setLayoutParams(layoutParams2);
            adView.setVisibility(View.VISIBLE);
            adHolder.addView(adView);
            showLeftNativeDialog(adHolder, 1);
        }
    }


    /**
     * One AdLoader accepts both native formats, with videos starting muted and only a single image
     * requested. On load, it stores the ad, makes the ad_outer_right container visible, and shows
     * the ad icon in home_ads_right, or the ad_normal drawable when there is no icon. A failed
     * load is only logged.
     */
    private void loadRightNativeAds (){//Load native ads here
        if(activity != null){
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();
            final String adId = AppPreferences.getInstance().getHomeRightAdId();
            AdLoader adLoader = new AdLoader.Builder(activity, adId)
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                            // Loads can finish after release, so the callback does nothing once
                            // the activity is cleared.
                            if (activity != null){
                                rightAppInstallAd = appInstallAd;
                                ImageView imageView = activity.findViewById(R.id.home_ads_right);
                                Drawable drawable = getRightIconDrawable();
                                if(imageView != null){
                                    RelativeLayout relativeLayout = activity.findViewById(R.id.ad_outer_right);
                                    if(relativeLayout.getVisibility() == View.INVISIBLE){
                                        relativeLayout.setVisibility(View.VISIBLE);
                                    }
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    if(drawable != null){
                                        // The app-install icon is converted to a bitmap before it
                                        // is set, whereas the content-ad branch sets its drawable
                                        // directly.
                                        imageView.setImageBitmap(AppUtils.drawableToBitmap(drawable));
                                    }else {
                                        imageView.setImageResource(R.drawable.ad_normal);
                                    }
                                }
                                logEvent("Home NativeAppInstallAd Right Loaded");
                                logEvent("Home NativeAppInstallAdRight id: " + adId);
                            }
                        }
                    }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd contentAd) {
                            if (activity != null){
                                rightContentAd = contentAd;
                                ImageView imageView = activity.findViewById(R.id.home_ads_right);
                                Drawable drawable = getRightIconDrawable();
                                if(imageView != null){
                                    RelativeLayout relativeLayout = activity.findViewById(R.id.ad_outer_right);
                                    if(relativeLayout.getVisibility() == View.INVISIBLE){
                                        relativeLayout.setVisibility(View.VISIBLE);
                                    }
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    if(drawable != null){
                                        imageView.setImageDrawable(drawable);
                                    }else {
                                        imageView.setImageResource(R.drawable.ad_normal);
                                    }
                                }
                                logEvent("Home NativeContentAd Right Loaded");
                                logEvent("Home NativeAppInstallAdRight id: " + adId);
                            }
                        }
                    }).withAdListener(new AdListener(){
                        @Override
                        public void onAdFailedToLoad(int i) {
                            logEvent("Home NativeAdvanceAd Right Failed " + i);
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder()
                            .setVideoOptions(videoOptions)
                            .setRequestMultipleImages(false)
                            .build())
                    .build();
            logEvent("Home NativeAdvanceAd Right Requested");
            // The loader keeps the listeners registered above; this call only starts the plain
            // type-1 request.
            adLoader.loadAd(buildAdRequest(1));
        }
    }

    /**
     * Mirrors loadRightNativeAds, using the left unit id, the home_ads image and the ad_outer
     * container.
     */
    private void loadLeftNativeAds (){//Load native ads here
        if(activity != null){
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();
            final String adId = AppPreferences.getInstance().getHomeLeftAdId();
            AdLoader adLoader = new AdLoader.Builder(activity, adId)
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                            if (activity != null){
                                leftAppInstallAd = appInstallAd;
                                ImageView imageView = activity.findViewById(R.id.home_ads);
                                Drawable drawable = getLeftIconDrawable();
                                if(imageView != null){
                                    RelativeLayout relativeLayout = activity.findViewById(R.id.ad_outer);
                                    if(relativeLayout.getVisibility() == View.INVISIBLE){
                                        relativeLayout.setVisibility(View.VISIBLE);
                                    }
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    if(drawable != null){
                                        imageView.setImageBitmap(AppUtils.drawableToBitmap(drawable));
                                    }else {
                                        imageView.setImageResource(R.drawable.ad_normal);
                                    }
                                }
                                logEvent("Home NativeAppInstallAd Loaded");
                                logEvent("Home NativeContentAd id: " + adId);
                            }
                        }
                    }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd contentAd) {
                            if (activity != null){
                                leftContentAd = contentAd;
                                ImageView imageView = activity.findViewById(R.id.home_ads);
                                Drawable drawable = getLeftIconDrawable();
                                if(imageView != null){
                                    RelativeLayout relativeLayout = activity.findViewById(R.id.ad_outer);
                                    if(relativeLayout.getVisibility() == View.INVISIBLE){
                                        relativeLayout.setVisibility(View.VISIBLE);
                                    }
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    if(drawable != null){
                                        imageView.setImageDrawable(drawable);
                                    }else {
                                        imageView.setImageResource(R.drawable.ad_normal);
                                    }
                                }
                                logEvent("Home NativeContentAd Loaded");
                                logEvent("Home NativeContentAd id: " + adId);
                            }
                        }
                    }).withAdListener(new AdListener(){
                        @Override
                        public void onAdFailedToLoad(int i) {
                            logEvent("Home NativeAdvanceAd Failed " + i);
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder()
                            .setVideoOptions(videoOptions)
                            .setRequestMultipleImages(false)
                            .build())
                    .build();
            logEvent("Home NativeAdvanceAd Requested");
            adLoader.loadAd(buildAdRequest(1));
        }
    }

    /**
     * Assigns every asset view to the NativeAppInstallAdView, fills each one from the ad, and then
     * calls setNativeAd last. Precondition: the layout must contain each id used here with a
     * matching view type, because the casts and text calls are not null-checked.
     */
    private void populateAppInstallAd(NativeAppInstallAd nativeAppInstallAd,
                                      NativeAppInstallAdView adView) {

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

        // Assumes the RatingBar's progress drawable is a LayerDrawable with at least three layers.
        // Layer 2, the filled stars, is tinted with the given color, while layers 0 and 1 are
        // tinted gray.
        RatingBar r = (RatingBar) adView.getStarRatingView();
        LayerDrawable stars = (LayerDrawable) r.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.parseColor("#fab701"), PorterDuff.Mode.SRC_ATOP); //rating color
        stars.getDrawable(1).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

        adView.setMediaView ((MediaView) adView.findViewById(R.id.appinstall_media));

        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());

        // The icon is optional; when it is missing, the icon view keeps whatever the layout gave
        // it.
        if (nativeAppInstallAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAppInstallAd.getIcon().getDrawable());
        }

        // Missing ratings hide the bar with INVISIBLE rather than GONE, so the layout keeps its
        // space.
        if (nativeAppInstallAd.getStarRating() == null){
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView() ).setRating( nativeAppInstallAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Binds the content-ad views and fills their text. Only the first image is shown, which
     * matches the single-image option set in the loaders. An empty image list leaves the image
     * view as inflated.
     */
    private void populateContentAd(NativeContentAd nativeContentAd,
                                   NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView((Button) adView.findViewById(R.id.call_to_action));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

        List<NativeAd.Image> images = nativeContentAd.getImages();

        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        adView.setNativeAd(nativeContentAd);
    }

    /**
     * Starts the ButtonAnimator on the call-to-action button and shows a non-cancelable dialog, so
     * Back is handled only by the key listener. For ad type 1, pressing Back destroys the left
     * ads, requests new ones, stops the animation and hides ad_outer before dismissing. Any
     * failure while showing is printed and leaves no dialog open.
     */
    private void showLeftNativeDialog(View contentView, final int adType) {
        if (activity != null){
            try {

                final Button btn_learn_more = contentView.findViewById(R.id.call_to_action);
                final ButtonAnimator animator = new ButtonAnimator(btn_learn_more);

                animator.start(100L);
                final Dialog dialog = new Dialog(activity, R.style.CustomDialog2);

                dialog.setCancelable(false);
                dialog.setContentView(contentView);

                dialog.setOnKeyListener(new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {//Back was pressed - dismiss
                            if (activity != null) {
                                try {
                                    // Hiding ad_outer here is undone by the next native load
                                    // callback, which makes the container visible again.
                                    if(adType == 1){
                                        destroyLeftNativeAds();
                                        loadLeftNativeAds();

                                        if(animator != null){
                                            animator.stop();
                                        }
                                        if(activity != null){
                                            View outerView = activity.findViewById(R.id.ad_outer);
                                            if(outerView != null){
                                                activity.findViewById(R.id.ad_outer).setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }
                                } catch (Exception e) { }
                            }
                            arg0.dismiss();
                        }
                        // Returning false leaves the key event unconsumed; the dialog is already
                        // closed by the explicit dismiss.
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
     * Mirrors showLeftNativeDialog for the right slot. On Back it destroys and reloads the right
     * ads and hides ad_outer_right.
     */
    private void showRightNativeDialog(View contentView, final int adType) {
        if (activity != null){
            try {

                final Button btn_learn_more = contentView.findViewById(R.id.call_to_action);
                final ButtonAnimator animator = new ButtonAnimator(btn_learn_more);

                animator.start(100L);
                final Dialog dialog = new Dialog(activity, R.style.CustomDialog2);

                dialog.setCancelable(false);
                dialog.setContentView(contentView);

                dialog.setOnKeyListener(new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {//Back was pressed - dismiss
                            if (activity != null) {
                                try {
                                    if(adType == 1){
                                        destroyRightNativeAds();
                                        loadRightNativeAds();

                                        if(animator != null){
                                            animator.stop();
                                        }
                                        if(activity != null){
                                            View outerView = activity.findViewById(R.id.ad_outer_right);
                                            if(outerView != null){
                                                activity.findViewById(R.id.ad_outer_right).setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }

                                } catch (Exception e) { }
                            }
                            arg0.dismiss();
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


}
