/*
 * Delivers one result map; AuthManager passes null when a friend lookup fails.
 */
package com.jaldarix.ludo.util;

import java.util.Map;

public interface ResultCallback {

    void onResult(Map<String, Object> resultMap);
}
