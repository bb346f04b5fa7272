/*
 * Callback that delivers a loaded player profile, or reports that none exists.
 */
package com.jaldarix.ludo.util;

import com.jaldarix.ludo.data.PlayerProfile;

public interface ProfileCallback
{
    void onProfileLoaded(PlayerProfile profile);
    void onNoProfile();
}
