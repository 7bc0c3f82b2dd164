package app.update.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sets the attributes of a {@link VoiceInstallTask} instance according to the result of the
 * voice extraction process
 */
public class UriResultReceiver extends BroadcastReceiver {

    public final VoiceInstallTask waiter;
    public final Uri uri;

    /**
     * Create a new UriResultReceiver
     * @param waiter VoiceInstallTask to update
     * @param uri uri to revoke permission from
     */
    public UriResultReceiver(VoiceInstallTask waiter, Uri uri) {
        this.waiter = waiter;
        this.uri = uri;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregisters itself on the first result, so only one broadcast is handled for each
        // extraction.
        waiter.service.unregisterReceiver(this);
        waiter.service.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A missing "success" extra counts as failure. The field is set before notify so the woken
        // task reads the result.
        waiter.extractSucceeded = intent.getBooleanExtra("success", false);
        synchronized (waiter) {
            // Wakes a task blocked on the waiter's monitor. The task holds the monitor from
            // registering this receiver until it waits, so the signal is not lost.
            waiter.notify();
        }
    }
}
