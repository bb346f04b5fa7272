/*
 * Callback receiving a map of string keys to string values.
 */
package com.telsalix.model;

import java.util.HashMap;

public interface MapListener {
    public void onMapReceived(HashMap<String, String> map);
}
