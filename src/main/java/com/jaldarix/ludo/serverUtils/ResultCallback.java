/*
 * Reports a request outcome: the payload on success, or an error message.
 */
package com.jaldarix.ludo.serverUtils;

public interface ResultCallback {
    public void onSuccess(Object data);
    public void onError(String message);
}
