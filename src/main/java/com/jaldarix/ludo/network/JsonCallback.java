package com.jaldarix.ludo.network;

import org.json.JSONObject;

/**
 * Gets the JSON object of a successful ApiClient.requestJson call, or a failure signal with no
 * details.
 */
public interface JsonCallback {
    void onSuccess(JSONObject response);
    void onFailure();
}
