// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK): records that the kits were started; nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static volatile boolean initialized;

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        initialized = true;
        for (Kit kit : kits) {
            Log.d("Fabric", "started " + kit.getClass().getSimpleName());
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
