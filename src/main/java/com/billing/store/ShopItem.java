/*
 * Copies the SDK item's values once, at construction. After that, only the price can change,
 * through setItemPrice.
 */
package com.billing.store;

/**
 * One limited-sale card, taken from the shop SDK's item of the limited-sale config.
 */
public class ShopItem {
    private final String skuId;
    private final String imageUrl;
    private final boolean consumable;
    private String itemPrice;

    public ShopItem(com.telsalix.model.ShopItem item) {
        this.skuId = item.getSkuId();
        this.imageUrl = item.getImageUrl();
        this.consumable = item.isConsumable();
        this.itemPrice = item.getItemPrice();
    }

    public String getSkuId() {
        return skuId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    /**
     * Lets a fresher store price, such as one from LimitedBillingHelper.queryPrices, replace the
     * SDK's price.
     */
    public void setItemPrice(String itemPrice) {
        this.itemPrice = itemPrice;
    }
}
