package com.jaldarix.ludo.network;

/**
 * onResult receives either a raw JSONObject or an ApiPayload, depending on ApiClient's parse
 * setting, and onError receives a message.
 */
public interface ResultCallback {
    void onResult(Object payload);
    void onError(String error);
}
