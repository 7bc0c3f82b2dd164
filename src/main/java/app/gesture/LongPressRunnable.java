/*
 * Handles a five-finger long press when its delayed post fires. Unless the exam restriction check
 * blocks it, it logs the press and exits to the launcher if exit is not disabled. Pending
 * callbacks are cleared in every case.
 */
package app.gesture;

import android.util.Log;

import app.preferences.SettingsManager;

import com.tallavia.prodigi.common.application.CommonActivity;

public class LongPressRunnable implements Runnable {

    public final PendingGesture gesture;

    public LongPressRunnable(PendingGesture gesture) {
        this.gesture = gesture;
    }

    @Override
    public void run() {
        if (!SettingsManager.getInstance().examMode.checkExamRestriction(true)) {
            CommonActivity activity = (CommonActivity) gesture.callbacks;
            Log.i(activity.tag, "Five finger long press");
            if (!SettingsManager.getInstance().disableExit.getValue()) {
                activity.exitToLauncher();
            }
        }
        gesture.cancelPending();
    }
}
