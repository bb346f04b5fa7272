/*
 * Shows one campaign in one container as an MRAID view and turns the view's callbacks into
 * BannerCallback events for its listener. showBanner creates a fresh controller and MRAIDView and
 * adds the view to the container; setListener should be called first, because events that arrive
 * without a listener are dropped by the null checks. Load results become bannerLoaded or
 * bannerLoadFailed, while expand, resize and info pop-up callbacks raise the listener's expanded
 * count and close callbacks lower it. Callbacks that take a script function string are forwarded
 * to the controller, and the feedback callback submits a FeedbackData request and then tears the
 * view down.
 */
package com.tellalin.sdk.banners;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tellalin.nexagemraid.MRAIDView;
import com.tellalin.nexagemraid.a.c;
import com.tellalin.nexagemraid.b_2;
import com.tellalin.nexagemraid.c_2;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.FeedbackData;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.SubmitFeedbackTask;
import com.tellalin.sdk.utils.TellalinStorage;

import java.util.Arrays;

public class MraidBannerHelper implements b_2, c_2 {

    /**
     * Null until setListener is called; every event checks it, so a helper without a listener
     * still shows the banner but reports nothing.
     */
    private BannerCallback listener;
    private MRAIDView mraidView;
    private com.tellalin.nexagemraid.b.a mraidController;
    private AdCampaign adCampaign = null;

    @Override
    public void a() {
        mraidController.a();
    }

    @Override
    public void a(double x, double y) {

    }

    @Override
    public void a(Context mContext, String eventType, String storeitemId, String offerIds) {
        // When the stored advertising id is empty, nothing is sent, and the view stays in place
        // without the listener being told.
        String advertisingId = TellalinStorage.getStore(mContext).getAdId();

        if (advertisingId.length() == 0) {
            Logger.d("Unable to get " + "advertisingId" + ","
                    + "will not call submitFeedback api");
            return;
        }

        FeedbackData feedbackData = new FeedbackData();
        feedbackData.setStoreItemId(storeitemId);
        feedbackData.setEventType(eventType);
        feedbackData.setOfferIds(offerIds);
        if (adCampaign != null)
            feedbackData.setOfferId(adCampaign.getOfferId());
        feedbackData.setStatus("0");
        new SubmitFeedbackTask(mContext.getApplicationContext(), feedbackData).execute();
        // After submitting, the listener is told the banner is no longer expanded, and the view is
        // released so this helper holds none.
        if (listener != null)
            listener.bannerExpandedOrResized(false);
        if (mraidView != null) {
            mraidView.e();
            mraidView.removeAllViews();
            mraidView.b();
            mraidView = null;
        }
    }

    @Override
    public void a(View v) {
        // The tag must be a String: a null tag makes the switch throw, and any tag other than the
        // info button is ignored.
        String tag = (String) v.getTag();
        switch (tag) {
            case "tellalin_tag_trigger_info_button":
                if (mraidView != null) {
                    // Each branch pairs a pop-up visibility change with a counter change, so
                    // opening and then closing the pop-up leaves the unit's count where it
                    // started.
                    if (!mraidView.g()) {
                        if (listener != null)
                            listener.bannerExpandedOrResized(true);
                        mraidView.a("tellalin_tag_info_pop_up", View.VISIBLE);
                    } else {
                        if (listener != null)
                            listener.bannerExpandedOrResized(false);
                        mraidView.a("tellalin_tag_info_pop_up", View.GONE);
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void a(MRAIDView mraidView) {
        Logger.i("banner loaded!");
        if (listener != null)
            listener.bannerLoaded();
    }

    @Override
    public void a(MRAIDView mraidView, String errorMessage) {
        Logger.i("banner load failed and error message is: " + errorMessage);
        if (listener != null)
            listener.bannerLoadFailed(errorMessage);
    }

    public void setListener(BannerCallback listener) {
        this.listener = listener;
    }

    public void showBanner(AdCampaign adCampaign,
                           final ViewGroup adContainer) {
        this.applyLogLevel();
        this.adCampaign = adCampaign;
        // Reached only if showBanner is called twice on one helper; BannerUnit creates a new
        // helper per container, so here the view is normally still null.
        if (mraidView != null) {
            Logger.e("[MRAIDHelper] Destroying again which suppose to be done earlier");
            mraidView.removeAllViews();
            mraidView.getWebView().destroy();
            mraidView = null;
        }
        // The same feature list is given to both the controller and the view.
        String[] features = new String[]{"calendar", "inlineVideo", "sms", "storePicture", "tel"};

        Context context = adContainer.getContext();
        mraidController = new com.tellalin.nexagemraid.b.a(context,
                new c(context, Arrays.asList(features)));
        mraidView = new MRAIDView(context, adCampaign, null,
                false, features, this, this);
        // The view takes the container's own layout params, so it is sized like the container it
        // sits in.
        mraidView.setLayoutParams(adContainer.getLayoutParams());
        adContainer.addView(mraidView);
    }

    @Override
    public void a(String scriptFunction) {
        mraidController.a(scriptFunction);
    }

    @Override
    public boolean a(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
        // Every resize request is approved and counted as expanded, which pauses the unit's
        // refreshes until a matching close.
        Logger.i("banner should resize or not: " + "YES" + "!");
        if (listener != null)
            listener.bannerExpandedOrResized(true);
        return true;
    }

    public void applyLogLevel() {
        // Sets the MRAID library to verbose logging when the SDK logger is on, and to errors only
        // otherwise.
        com.tellalin.nexagemraid.a.b.a(Logger.getShouldLog() ? com.tellalin.nexagemraid.a.b.a.verbose : com.tellalin.nexagemraid.a.b.a.error);
    }

    @Override
    public void b(double x, double y) {

    }

    @Override
    public void b(MRAIDView mraidView) {
        Logger.i("banner expanded!");
        if (listener != null)
            listener.bannerExpandedOrResized(true);
    }

    @Override
    public void b(String scriptFunction) {
        mraidController.b(scriptFunction);
    }

    @Override
    public void c(double x, double y) {

    }

    @Override
    public void c(MRAIDView mraidView) {
        Logger.i("banner closed!");
        if (listener != null)
            listener.bannerExpandedOrResized(false);
    }

    @Override
    public void c(String scriptFunction) {
        mraidController.c(scriptFunction);
    }

    @Override
    public void d(double x, double y) {

    }

    @Override
    public void d(String scriptFunction) {
        mraidController.d(scriptFunction);
    }

    @Override
    public void e(String scriptFunction) {
        mraidController.e(scriptFunction);
    }

    @Override
    public void f(String scriptFunction) {
        mraidController.f(scriptFunction);
    }

    @Override
    public void g(String scriptFunction) {
        mraidController.g(scriptFunction);
    }

    @Override
    public void h(String scriptFunction) {
        mraidController.h(scriptFunction);
    }

    @Override
    public void i(String scriptFunction) {
        // Forwarded to the two-argument controller call with a null second argument.
        mraidController.a(scriptFunction, null);
    }

    /**
     * BannerUnit implements this; the flag is true for expand, resize or pop-up opening and false
     * for close, and the unit counts up or down on it.
     */
    public interface BannerCallback {

        void bannerExpandedOrResized(boolean flag);

        void bannerLoadFailed(String errorMessage);

        void bannerLoaded();
    }
}
