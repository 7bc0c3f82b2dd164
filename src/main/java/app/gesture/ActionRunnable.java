/*
 * Runs an action gesture when its delayed post fires: it calls onActivate only if the
 * action-gesture setting is on, then clears the shared handler queue.
 */
package app.gesture;

import app.preferences.SettingsManager;

public class ActionRunnable implements Runnable {
    public final PendingGesture gesture;

    public ActionRunnable(PendingGesture gesture) {
        this.gesture = gesture;
    }

    @Override
    public void run() {
        if (SettingsManager.getInstance().actionGesture.getValue())
            gesture.callbacks.onActivate();
        gesture.cancelPending();
    }
}
