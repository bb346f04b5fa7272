// Stand-in for the Google Play Billing Library SkuDetails (parsed from the product's JSON).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers only sku, type and price; the library also exposes title, description and price details.
 */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getType() {
        return parsedJson.optString("type");
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }
}
