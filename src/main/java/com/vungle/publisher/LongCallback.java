/*
 * Callback that receives a single Long value, which may be null because the parameter is boxed.
 */
package com.vungle.publisher;

public interface LongCallback {

    void onValue(Long value);
}
