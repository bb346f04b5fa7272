// Stand-in for the Google Play Billing Library (com.android.billingclient:billing 1.x) BillingClient.
// An in-memory store: it knows only the products added to its catalogue, and every purchase flow
// ends unpaid (USER_CANCELED), so nothing is ever owned. Only tests may switch it to paid, through
// the package-private static hooks below (set from test code in this package).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Test hook: when true a purchase flow completes as paid. Main code never sets it. */
    static boolean paid = false;
    /** The store's catalogue (sku -> details); empty unless a test adds products. */
    static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    /** Owned purchases by sku. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int orderCounter = 0;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the library's builder keeps it to bind the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /**
     * Ready at once, with setup reported synchronously; the library binds to the Play Store
     * service and reports setup later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers synchronously on the caller's thread from the static catalogue, where the library
     * queries Google Play and answers later.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
            return;
        }
        List<SkuDetails> list = new ArrayList<>();
        synchronized (catalogue) {
            for (String sku : params.getSkusList()) {
                SkuDetails details = catalogue.get(sku);
                if (details != null && details.getType().equals(params.getSkuType())) {
                    list.add(details);
                }
            }
        }
        responseListener.onSkuDetailsResponse(BillingResponse.OK, list);
    }

    /** Returns the launch result; the purchase outcome arrives at the PurchasesUpdatedListener. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        final int code;
        final List<Purchase> purchases;
        synchronized (catalogue) {
            if (!paid) {
                code = BillingResponse.USER_CANCELED;
                purchases = null;
            } else if (owned.containsKey(params.getSku())) {
                code = BillingResponse.ITEM_ALREADY_OWNED;
                purchases = null;
            } else {
                String json = "{\"orderId\":\"GPA.0000-" + (++orderCounter) + "\",\"productId\":\"" + params.getSku()
                        + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"token-"
                        + params.getSku() + "-" + orderCounter + "\"}";
                // The purchase gets an empty signature, unlike library purchases, which come
                // signed by Google Play.
                Purchase purchase = new Purchase(json, "", true);
                owned.put(params.getSku(), purchase);
                code = BillingResponse.OK;
                purchases = new ArrayList<>();
                purchases.add(purchase);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(code, purchases);
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null, BillingResponse.SERVICE_DISCONNECTED);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (catalogue) {
            for (Purchase p : owned.values()) {
                SkuDetails details = catalogue.get(p.getSku());
                if (details == null || details.getType().equals(skuType)) {
                    list.add(p);
                }
            }
        }
        return new Purchase.PurchasesResult(list, BillingResponse.OK);
    }

    /**
     * Consumes without checking isReady and answers synchronously on the caller's thread, unlike
     * the library's asynchronous answer.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        synchronized (catalogue) {
            for (Map.Entry<String, Purchase> e : owned.entrySet()) {
                if (e.getValue().getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(e.getKey());
                    code = BillingResponse.OK;
                    break;
                }
            }
        }
        consumeListener.onConsumeResponse(code, purchaseToken);
    }
}
