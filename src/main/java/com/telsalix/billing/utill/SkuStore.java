/*
 * Holds product details and purchases in two maps, keyed by product id and by purchase sku.
 */
package com.telsalix.billing.utill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkuStore
{
    Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    SkuStore()
    {

    }

    public SkuDetails getSkuDetails(String sku)
    {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return purchases.containsKey(sku);
    }

    /**
     * Scans purchases, not details, returning skus whose item type equals type; order follows the
     * HashMap and is unspecified, and no match gives an empty list.
     */
    List<String> getSkusByType(String type)
    {
        List<String> result = new ArrayList<String>();
        for (Purchase purchase : purchases.values()) {
            if (purchase.getItemType().equals(type))
                result.add(purchase.getSku());
        }
        return result;
    }

    /**
     * Keys by getProductId, not the sku given to SkuDetails; a repeated key replaces the earlier
     * entry, as in addPurchase.
     */
    void addSkuDetails(SkuDetails skuDetails) {
        this.skuDetails.put(skuDetails.getProductId(), skuDetails);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
