/*
 * Callback interface with one method that receives a map of ids keyed by string.
 */
package com.jaldarix.ludo.util;

import java.util.Map;

public interface FriendsCallback {
    void onLoaded(Map<String, Object> ids);
}
