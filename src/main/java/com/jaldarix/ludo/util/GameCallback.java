/*
 * Two-method callback: onResult receives a UserProfile, onFinished carries no data.
 */
package com.jaldarix.ludo.util;

import com.jaldarix.ludo.core.UserProfile;

public interface GameCallback {
    void onResult(UserProfile profile);
    void onFinished();
}
