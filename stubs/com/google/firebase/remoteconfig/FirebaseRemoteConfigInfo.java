// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo (firebase-config).
package com.google.firebase.remoteconfig;

/**
 * Lacks the SDK's fetch time and status.
 */
public class FirebaseRemoteConfigInfo {
    private final FirebaseRemoteConfigSettings configSettings;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings configSettings) {
        this.configSettings = configSettings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }
}
