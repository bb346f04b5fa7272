// Part of the Firebase stand-ins (no class of the SDK): the application the stand-ins' process-wide state
// (databases, signed-in user, apps, config) belongs to. Under Robolectric each test gets a new
// application, as a new process would, so that state starts afresh for each test.
package com.google.firebase;

public final class ProcessScope {
    private ProcessScope() {
    }

    /** The running application (android.app.ActivityThread.currentApplication()), or null. */
    public static Object application() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
