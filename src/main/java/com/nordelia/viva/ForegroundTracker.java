/*
 * Counts activity lifecycle events in static counters so any code can ask whether the app is in
 * the foreground without holding a tracker instance. The counters move only once an instance is
 * registered with the Application as its lifecycle callbacks. isInForeground compares the resume
 * and pause totals, and it logs that answer when debug logging is enabled.
 */
package com.nordelia.viva;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.nordelia.viva.logging.VivaLog;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Static and never reset, so every instance adds to the same totals; resumedCount minus
     * pausedCount is the number of activities resumed and not yet paused.
     */
    private static int resumedCount = 0;
    private static int pausedCount = 0;
    private static int startedCount = 0;
    private static int stoppedCount = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumedCount;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++pausedCount;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++startedCount;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stoppedCount;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public static boolean isInForeground() {
        if (VivaLog.isEnabled(Log.DEBUG))
        {
            VivaLog.logDebug("application in foreground: " + (resumedCount > pausedCount));
        }

        // With 2 resumes and 1 pause, 2 > 1 gives true; once the remaining activity pauses, 2 > 2
        // gives false.
        return (resumedCount > pausedCount);
    }
}
