/*
 * Callback receiving friend profiles as BuddyInfo values keyed by string.
 */
package com.jaldarix.ludo.util;

import com.jaldarix.ludo.data.BuddyInfo;

import java.util.Map;

public interface ProfilesCallback {
    void onProfilesLoaded(Map<String, BuddyInfo> friendProfiles);
}
