/*
 * Callback receiving the array of shop items once they are loaded.
 */
package com.telsalix.callback;

import com.telsalix.model.ShopItem;

public interface ItemsCallback {

    public void onItemsLoaded(ShopItem[] items);
}
