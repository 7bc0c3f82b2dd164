package app.update.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the attributes of a {@link VoiceInstallTask} instance according to the result of the
 * installation of the voice package
 */
public class InstallResultReceiver extends BroadcastReceiver {

    public final VoiceInstallTask waiter;

    /**
     * Create a new InstallResultReceiver
     * @param waiter instance to update
     */
    public InstallResultReceiver(VoiceInstallTask waiter) {
        this.waiter = waiter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handles one result only, then unregisters itself.
        waiter.service.unregisterReceiver(this);
        // A missing "success" extra is read as a failed reinitialisation.
        waiter.reinitSucceeded = intent.getBooleanExtra(
                "success", false);
        synchronized (waiter) {
            // Notifies the waiter after reinitSucceeded is set, so the woken task sees the result.
            waiter.notify();
        }
    }
}
