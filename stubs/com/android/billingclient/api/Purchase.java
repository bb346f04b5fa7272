// Stand-in for the Google Play Billing Library Purchase (parsed from the purchase JSON).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    /**
     * Not in the library: bad JSON gives an empty object, so each getter returns an empty string.
     */
    Purchase(String jsonPurchaseInfo, String signature, boolean unchecked) {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o;
        try {
            o = new JSONObject(jsonPurchaseInfo);
        } catch (JSONException e) {
            o = new JSONObject();
        }
        this.parsedJson = o;
    }

    public String getOrderId() {
        return parsedJson.optString("orderId");
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPurchaseToken() {
        return parsedJson.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchaseList;
        private final int responseCode;

        PurchasesResult(List<Purchase> purchaseList, int responseCode) {
            this.purchaseList = purchaseList;
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchaseList;
        }
    }
}
