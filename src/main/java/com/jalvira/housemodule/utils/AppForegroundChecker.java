/*
 * Reports whether any activity of the app is started by counting starts minus stops in one
 * registered lifecycle callback. Only the started and stopped callbacks do anything; the rest are
 * empty.
 */
package com.jalvira.housemodule.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities; the Application registers it.
 */
public class AppForegroundChecker implements Application.ActivityLifecycleCallbacks {

    /**
     * Set by register; until then isAppForeground returns false.
     */
    private static AppForegroundChecker current;

    private int startedCount;

    public static void register(Application application) {
        current = new AppForegroundChecker();
        application.registerActivityLifecycleCallbacks(current);
    }

    public static boolean isAppForeground() {
        // Example: A starts (1), B starts (2), A stops (1), so the app is still foreground; B
        // stops (0), so it is background.
        return current != null && current.startedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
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
