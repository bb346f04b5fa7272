/*
 * Mutable holder for one shop card, with a getter and a setter for each field and no validation or
 * logic of its own. Fields that are never set keep the Java defaults: null for strings, 0 for ints
 * and false for consumable.
 */
package com.telsalix.model;

/**
 * One shop card: the store sku it sells, its image and price, and whether buying it is consumed.
 * Field names are the keys of the server's shopDetail entries.
 */
public class ShopItem {
    private String skuId;
    private String encryptedSkuId;
    private int cardId;
    private String itemType;
    /**
     * Exposed through isConsumable, the boolean getter form, rather than through a get-prefixed
     * method.
     */
    private boolean consumable;
    private String imageUrl;
    /**
     * Held as a String, so the price is carried exactly as it was set and is never parsed into a
     * number here.
     */
    private String itemPrice;
    /**
     * Stays 0 until setQuantity is called. No range is enforced, so negative values are accepted
     * as they are.
     */
    private int quantity;

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getEncryptedSkuId() {
        return encryptedSkuId;
    }

    public void setEncryptedSkuId(String encryptedSkuId) {
        this.encryptedSkuId = encryptedSkuId;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public void setConsumable(boolean consumable) {
        this.consumable = consumable;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(String itemPrice) {
        this.itemPrice = itemPrice;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
