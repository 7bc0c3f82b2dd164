/*
 * Counts the app's activities through the lifecycle callbacks and ties the screen receiver's
 * registration to whether any activity exists. Each created activity is forced to a landscape
 * orientation chosen once per tracker from an accessibility flag. The first creation registers the
 * receiver with that activity, and destroying the last one unregisters it. The started and resumed
 * counts follow start/stop and resume/pause, but nothing here reads them.
 */
package app.ui.events;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.tallavia.prodigi.common.application.CommonApplication;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    // Used to count of how many activities are currently started and created.
    public int startedCount = 0;
    public int createdCount = 0;
    public int resumedCount = 0;
    public final CommonApplication application;
    public final String tag;

    /**
     * Evaluated when the tracker is constructed, so a later change to reverseLandscape has no
     * effect on the activities this tracker orients.
     */
    public final int orientation = AccessibilityFlags.reverseLandscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

    public ActivityLifecycleTracker(CommonApplication application) {
        this.application = application;
        this.tag = String.format("%s (%s)", ActivityLifecycleTracker.class.getName(), application.getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activity.setRequestedOrientation(this.orientation);
        this.createdCount++;

        // Testing for exactly 1 after the increment registers the receiver only when the count
        // goes from zero to one. A second activity raises the count to 2 and skips this step.
        if (this.createdCount == 1) {
            this.application.registerScreenReceiver(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.createdCount--;

        if (this.createdCount == 0) {
            this.application.unregisterScreenReceiver();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.startedCount--;
    }

    @Override public void onActivityResumed(Activity activity) {
        this.resumedCount++;
    }
    @Override public void onActivityPaused(Activity activity) {
        this.resumedCount--;
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
