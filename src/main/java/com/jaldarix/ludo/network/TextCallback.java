package com.jaldarix.ludo.network;

/**
 * Receives the whole JSON reply as a string, and once it is set ApiClient doesn't call
 * ResultCallback.
 */
public interface TextCallback {
    void onText(String payload);
}
