/*
 * Callback that receives an array of shop items once they are loaded.
 */
package com.elveza.listener;

import com.elveza.model.ShopItem;

public interface ItemsListener {
    void onItemsLoaded(ShopItem[] items);
}
