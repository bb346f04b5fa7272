/*
 * Wraps the Play billing client for in-app items: reading owned purchases with optional store
 * prices into a SkuStore, and starting a purchase whose result comes back through
 * onPurchasesUpdated. The constructor starts the connection and setupDone turns true only when it
 * succeeds, so calls made before that throw. flagStartAsync and flagEndAsync form a one-at-a-time
 * lock: a second operation started before the first ends throws MyIllegalStateException. Each path
 * that reports to a listener ends the lock first, so a listener may start the next operation.
 */
package com.telsalix.billing.utill;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;

import java.util.List;

/**
 * In-app billing for the shop: store prices for skus, owned purchases and the purchase flow,
 * through the Play billing client. One asynchronous operation runs at a time.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Created and connected in the constructor; the connection result arrives later on its
     * listener.
     */
    BillingClient billingClient;
    boolean setupDone = false;
    boolean asyncInProgress = false;
    /**
     * Name of the running operation, only used in the message when a second one is refused.
     */
    String asyncOperation = "";
    String purchasingItemType;
    /**
     * Remembered so onPurchasesUpdated can pick this sku out of the updated purchases.
     */
    String purchasingSku;
    OnPurchaseFinishedListener purchaseListener;

    public interface SkuQueryListener {
        void onQueryFinished(BillingResult result, SkuStore store);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    public BillingHelper(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Any code other than 0 leaves setup marked as not done.
                setupDone = responseCode == BILLING_RESPONSE_RESULT_OK;
            }

            @Override
            public void onBillingServiceDisconnected() {
                setupDone = false;
            }
        });
    }

    /**
     * Reads the owned purchases and, when querySkuDetails is set, the store details of skus into a
     * SkuStore. The store is null when the query failed.
     */
    public void querySkuDetails(boolean querySkuDetails, List<String> skus, final SkuQueryListener listener) throws MyIllegalStateException {
        checkSetupDone("querySkuDetails");
        flagStartAsync("refresh inventory");
        final SkuStore store = new SkuStore();
        // Synchronous call, so an error here is reported before this method returns.
        com.android.billingclient.api.Purchase.PurchasesResult owned = billingClient.queryPurchases(ITEM_TYPE_INAPP);
        if (owned.getResponseCode() != BILLING_RESPONSE_RESULT_OK) {
            flagEndAsync();
            listener.onQueryFinished(new BillingResult(owned.getResponseCode(), "Error refreshing inventory (querying owned items)."), null);
            return;
        }
        try {
            for (com.android.billingclient.api.Purchase p : owned.getPurchasesList()) {
                store.addPurchase(new Purchase(ITEM_TYPE_INAPP, p.getOriginalJson(), p.getSignature()));
            }
        } catch (JSONException e) {
            flagEndAsync();
            listener.onQueryFinished(new BillingResult(BillingClient.BillingResponse.ERROR, "Error parsing JSON response while refreshing inventory."), null);
            return;
        }
        if (!querySkuDetails || skus == null || skus.isEmpty()) {
            flagEndAsync();
            listener.onQueryFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), store);
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(ITEM_TYPE_INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<com.android.billingclient.api.SkuDetails> list) {
                // The lock is released before any outcome is reported, including a JSON error.
                flagEndAsync();
                if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                    listener.onQueryFinished(new BillingResult(responseCode, "Error refreshing inventory (querying prices of items)."), null);
                    return;
                }
                try {
                    if (list != null) {
                        for (com.android.billingclient.api.SkuDetails d : list) {
                            store.addSkuDetails(new SkuDetails(d.getSku(), d.getOriginalJson()));
                        }
                    }
                } catch (JSONException e) {
                    listener.onQueryFinished(new BillingResult(BillingClient.BillingResponse.ERROR, "Error parsing JSON response while refreshing inventory."), null);
                    return;
                }
                listener.onQueryFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), store);
            }
        });
    }

    /**
     * Starts the store's purchase screen for sku. The outcome goes to listener; only a purchase the
     * store reports as made for this sku counts as success.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseFinishedListener listener) throws MyIllegalStateException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        purchasingItemType = ITEM_TYPE_INAPP;
        purchasingSku = sku;
        purchaseListener = listener;
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(ITEM_TYPE_INAPP).build();
        int response = billingClient.launchBillingFlow(act, params);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            flagEndAsync();
            purchaseListener = null;
            if (listener != null) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<com.android.billingclient.api.Purchase> purchases) {
        // The listener is taken and cleared before calling it, so a later update with no pending
        // purchase is ignored apart from releasing the lock.
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();
        if (listener == null) {
            return;
        }
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(responseCode, responseCode == BillingClient.BillingResponse.USER_CANCELED ? "User canceled." : "Problem purchashing item."), null);
            return;
        }
        if (purchases != null) {
            // The first purchase whose sku matches is reported; others in the list are passed
            // over.
            for (com.android.billingclient.api.Purchase p : purchases) {
                if (p.getSku().equals(purchasingSku)) {
                    try {
                        listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchasingItemType, p.getOriginalJson(), p.getSignature()));
                    } catch (JSONException e) {
                        listener.onPurchaseFinished(new BillingResult(BillingClient.BillingResponse.ERROR, "Failed to parse purchase data."), null);
                    }
                    return;
                }
            }
        }
        // Reached when the response is OK but no purchase has the requested sku, or the list is
        // null.
        listener.onPurchaseFinished(new BillingResult(BillingClient.BillingResponse.ERROR, "Purchase data not found."), null);
    }

    /**
     * Ends the running asynchronous operation so that a new one may start.
     */
    public void endAsyncOperation() {
        flagEndAsync();
    }

    void checkSetupDone(String operation) throws MyIllegalStateException {
        if (!setupDone) {
            throw new MyIllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
        }
    }

    void flagStartAsync(String operation) throws MyIllegalStateException {
        if (asyncInProgress) {
            throw new MyIllegalStateException("Can't start async operation (" + operation + ") because another async operation(" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * The code is used as an index into the list, whose entries run in order from 0: 7 gives
     * "7:Item Already Owned", while 9 or -1 gives "9:Unknown" or "-1:Unknown".
     */
    public static String getResponseDesc(int code) {
        String[] msgs = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        if (code < 0 || code >= msgs.length) {
            return code + ":Unknown";
        }
        return msgs[code];
    }
}
