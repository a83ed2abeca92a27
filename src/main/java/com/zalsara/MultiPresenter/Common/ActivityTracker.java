/*
 * Derives app-wide lifecycle state from activity callbacks by counting paired events. The app
 * counts as alive while more activities have been created than destroyed, and as in the foreground
 * while more have been started than stopped. Each change in either state calls one of the empty
 * hook methods, which subclasses override, and the most recently started activity is kept for
 * callers.
 */
package com.zalsara.MultiPresenter.Common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private int createdCount;
    private int destroyedCount;
    private boolean alive;

    private int startedCount;
    private int stoppedCount;
    private boolean foreground;

    private int resumedCount;
    private int pausedCount;

    private Activity currentActivity;

    /**
     * A hook fires only on a transition. For example, 2 created and 1 destroyed stays alive with
     * no call, and a second destroy makes 2 against 2, which calls onAppDead once.
     */
    private void updateAlive() {
        boolean aliveTemp = createdCount > destroyedCount;

        if (aliveTemp != alive) {
            alive = aliveTemp;

            if (alive) {
                onAppAlive();
            }
            else {
                onAppDead();
            }
        }
    }

    private void updateForeground() {
        boolean foregroundTemp = startedCount > stoppedCount;

        if (foregroundTemp != foreground) {
            foreground = foregroundTemp;

            if (foreground) {
                onAppForeground();
            }
            else {
                onAppBackground();
            }
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isInForeground() {
        return foreground;
    }

    public void onAppAlive() {
    }

    public void onAppBackground() {
    }

    public void onAppDead() {
    }

    public void onAppForeground() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdCount++;

        updateAlive();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        destroyedCount++;

        updateAlive();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pausedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Set on start but never cleared on stop, so after the app goes to the background this
        // still returns the last activity that was started.
        currentActivity = activity;

        startedCount++;

        updateForeground();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stoppedCount++;

        updateForeground();
    }

}
