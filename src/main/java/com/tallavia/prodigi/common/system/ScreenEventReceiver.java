/*
 * Tracks whether the screen is on from screen broadcasts and forwards sleep and wake events to the
 * current CommonActivity. Wake-ups are forwarded only while at least one activity is resumed, but
 * sleep is always forwarded.
 */
package com.tallavia.prodigi.common.system;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.application.TransitionActivity;

public class ScreenEventReceiver extends BroadcastReceiver {
    public final String tag;

    public boolean screenOn = true;

    public ScreenEventReceiver(Application application) {
        tag = ScreenEventReceiver.class.getName() + "(" + application.getClass().getSimpleName() + ")";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than ACTION_SCREEN_ON, such as ACTION_SCREEN_OFF, sets screenOn to
        // false.
        this.screenOn = intent.getAction().equals(Intent.ACTION_SCREEN_ON);

        Activity currentActivity = CommonActivity.instance;

        // screenOn is updated before this early return, so the flag stays current even when no
        // activity exists.
        if (currentActivity == null) {
            return;
        }

        CommonApplication application = (CommonApplication) currentActivity.getApplication();

        if (this.screenOn) {
            // A screen-on broadcast with no resumed activity, for example while the app is in the
            // background, is only recorded and causes no wake-up.
            if (application.lifecycleCallbacks.resumedCount > 0) {
                Log.i(tag, "Waking up");
                // The instance is read again rather than reusing currentActivity because only
                // TransitionActivity exposes onWakeUp and onSleep.
                TransitionActivity transitionActivity = CommonActivity.instance;
                if (transitionActivity != null) {
                    transitionActivity.onWakeUp(1);
                }
            }
        } else {
            // Sleep is not gated on the resumed count.
            Log.i(tag, "Going to sleep");
            TransitionActivity transitionActivity = CommonActivity.instance;
            if (transitionActivity != null) {
                transitionActivity.onSleep();
            }
        }

    }

}
