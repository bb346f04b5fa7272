/*
 * Reports completion through either a plain success call or an error message string.
 */
package com.jaldarix.ludo.util;

public interface CompletionCallback {
    void onComplete();
    void onError(String error);
}
