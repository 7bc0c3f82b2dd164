/*
 * Runnable that logs a language-change message under the activity's tag and then recreates the
 * activity it was given.
 */
package app.ui.events;

import android.util.Log;

import com.tallavia.prodigi.common.application.CommonActivity;

public class RecreateRunnable implements Runnable {
    public final CommonActivity activity;

    public RecreateRunnable(CommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.i(activity.tag, "Language changed, recreating activity");
        this.activity.recreate();
    }
}
