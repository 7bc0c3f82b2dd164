package app.update.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Installs the update when shutdown is triggered
 */
public class ShutdownReceiver extends BroadcastReceiver {

    /**
     * The task resumed when ACTION_SHUTDOWN arrives.
     */
    public final RecoveryInstallTask task;

    /**
     * Create a new receiver
     * @param task the task that carries the update
     */
    public ShutdownReceiver(RecoveryInstallTask task) {
        this.task = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(task.TAG, "Installing update on shutdown");
        // Unblocks execute(), which then unregisters this receiver and installs the package.
        task.resumeUpdate();
    }
}
