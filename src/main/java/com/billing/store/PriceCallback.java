package com.billing.store;

import java.util.HashMap;

/**
 * Store prices by sku; holds only the skus the store knows.
 */
public interface PriceCallback {
    void onPricesLoaded(HashMap<String, String> skuWithPrices);
}
