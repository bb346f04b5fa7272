/*
 * Callback with one method for a String response and one for an Exception.
 */
package com.jaldarix.ludo.util;

public interface ResponseListener {
    void onResponse(String response);

    void onError(Exception e);
}
