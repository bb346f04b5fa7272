package com.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.billing.store.PriceCallback;
import com.billing.store.ShopItem;
import com.telsalix.BswElveZa;
import com.telsalix.billing.utill.BillingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's billing helper, plus the limited-sale offer: its items come from the shop SDK under
 * the limited-sale config id, its header image from what the SDK stored for that config, and
 * prices straight from the Play billing client.
 */
public class LimitedBillingHelper extends BillingHelper {
    private final Context context;
    private final String limitedConfigId;
    private final BswElveZa limitedShop;

    public LimitedBillingHelper(Context context, String apiKey, String limitedConfigId) {
        super(context);
        this.context = context.getApplicationContext();
        this.limitedConfigId = limitedConfigId;
        this.limitedShop = new BswElveZa(this.context, this, apiKey, limitedConfigId, null);
    }

    /**
     * Null while the limited-sale items are not loaded (a load is then started).
     */
    public ArrayList<ShopItem> getLimitedItems() {
        ArrayList<com.telsalix.model.ShopItem> details = limitedShop.getShopDetails();
        if (details == null) {
            return null;
        }
        ArrayList<ShopItem> items = new ArrayList<>();
        for (com.telsalix.model.ShopItem item : details) {
            items.add(new ShopItem(item));
        }
        return items;
    }

    public String getHeaderImageUrl() {
        return context.getSharedPreferences("com.telsalix.shop_store", Context.MODE_PRIVATE)
                .getString(limitedConfigId + "_header_link", null);
    }

    /**
     * Asks the billing client for the prices of skus of the given type; the callback gets an empty
     * map when the client is missing, not ready or fails.
     */
    public void queryPrices(List<String> skus, BillingClient billingClient, final PriceCallback callback, String skuType) {
        if (billingClient == null || !billingClient.isReady()) {
            callback.onPricesLoaded(new HashMap<String, String>());
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                HashMap<String, String> prices = new HashMap<>();
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        prices.put(details.getSku(), details.getPrice());
                    }
                }
                callback.onPricesLoaded(prices);
            }
        });
    }
}
