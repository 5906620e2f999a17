// Stands in for Firebase Performance's AppStartTrace (not available here): activities report
// their lifecycle times to it; nothing is measured or uploaded.
package com.google.firebase.perf.metrics;

public class AppStartTrace {
    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
