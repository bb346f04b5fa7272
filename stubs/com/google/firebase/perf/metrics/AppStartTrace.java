// Stand-in for com.google.firebase.perf.metrics.AppStartTrace (firebase-perf): the SDK's app-start timing
// hooks, which its build plugin inserts into activities. Nothing is measured.
package com.google.firebase.perf.metrics;

public class AppStartTrace {
    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
