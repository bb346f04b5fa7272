package com.android.billingclient.api;

import org.json.JSONException;

/**
 * Test-only switch of the billing stand-in: puts products in its catalogue and lets purchases be
 * paid. Main code has no access to this.
 */
public final class BillingTestHook {
    private BillingTestHook() {
    }

    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    public static void addProduct(String sku, String price) throws JSONException {
        synchronized (BillingClient.catalogue) {
            BillingClient.catalogue.put(sku, new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + price + "\"}"));
        }
    }

    public static boolean owns(String sku) {
        synchronized (BillingClient.catalogue) {
            return BillingClient.owned.containsKey(sku);
        }
    }

    public static void reset() {
        synchronized (BillingClient.catalogue) {
            BillingClient.paid = false;
            BillingClient.catalogue.clear();
            BillingClient.owned.clear();
        }
    }
}
