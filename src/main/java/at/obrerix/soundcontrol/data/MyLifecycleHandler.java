/*
 * Keeps one static count, raised in onActivityStarted and lowered in onActivityStopped, which
 * isApplicationInForeground compares against zero. The remaining lifecycle callbacks do nothing.
 */
package at.obrerix.soundcontrol.data;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the started activities of the app, so the app knows whether any of its screens is in the
 * foreground.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so it outlives activities and test runs; JobTestBase resets it to 0 by reflection
     * before each test.
     */
    private static int startedActivities;

    public static boolean isApplicationInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // When moving from one screen to another, the new one starts before the old one stops. The
        // count goes 1, 2, 1 and never reads 0 in between.
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
