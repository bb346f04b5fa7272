/*
 * Parses the store's purchase JSON once, at construction, into order id, sku, purchase time and
 * token. The raw JSON and the signature are kept unchanged beside those fields.
 */
package com.telsalix.billing.utill;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reported it: item type, the store's purchase JSON and its signature.
 */
public class Purchase {
    String itemType;
    String orderId;
    String sku;
    long purchaseTime;
    String token;
    String originalJson;
    String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException here, so no Purchase is created from unparseable
        // input. Absent keys do not throw, because every field is read with an opt* call.
        JSONObject o = new JSONObject(originalJson);
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        // The "token" key wins when it is present; otherwise the value of "purchaseToken" is used.
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
