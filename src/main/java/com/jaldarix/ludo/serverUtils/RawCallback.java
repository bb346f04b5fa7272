/*
 * Receives a server reply as raw JSON text, bypassing parsing.
 */
package com.jaldarix.ludo.serverUtils;

public interface RawCallback {
    public void onRaw(String response);
}
