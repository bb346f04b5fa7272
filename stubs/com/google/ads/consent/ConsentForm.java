// Stand-in for the Google Mobile Ads Consent SDK: the consent form. It loads at once and, when
// shown, reports itself opened and closed with the stored consent status.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private boolean loaded;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onConsentFormLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            if (listener != null) {
                listener.onConsentFormError("Consent form is not ready to be displayed.");
            }
            return;
        }
        if (listener != null) {
            // No dialog shows: opened and closed fire at once inside show, passing the unchanged
            // stored status.
            listener.onConsentFormOpened();
            listener.onConsentFormClosed(ConsentInformation.getInstance(context).getConsentStatus(), false);
        }
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;

        /**
         * The URL is ignored here; the real form links to it.
         */
        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
