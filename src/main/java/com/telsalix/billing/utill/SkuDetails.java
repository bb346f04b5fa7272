/*
 * Parses one product's JSON description into fields, keeping the raw string for toString.
 */
package com.telsalix.billing.utill;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an In-app billing item (either product or subscription) that can be purchased.
 */
public class SkuDetails
{

    String json;
    String sku;
    String productId;
    String price;
    String type;
    String title;
    String description;

    /**
     * optString never leaves a field null when a key is absent; only malformed JSON throws
     * JSONException. The sku argument is kept apart from the parsed productId.
     */
    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        JSONObject o = new JSONObject(this.json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");

    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Prints the unparsed JSON, so every key appears, parsed or not.
     */
    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }

}
