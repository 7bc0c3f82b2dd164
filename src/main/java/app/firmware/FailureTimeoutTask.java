/*
 * Runnable for a failed firmware download: it deletes the update file, logging only when deletion
 * succeeds, aborts the updater with a timeout reason, and then resumes the bound service's update
 * task.
 */
package app.firmware;

import android.util.Log;

import com.tallavia.prodigiupdater.UpdateActivity;

public class FailureTimeoutTask implements Runnable {
    public final FirmwareUpdater listener;
    public final UpdateActivity.FirmwareDownloadListener owner;

    public FailureTimeoutTask(UpdateActivity.FirmwareDownloadListener owner, FirmwareUpdater listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.owner.updateFile.delete()) {
            Log.i(this.owner.activity.className, "Firmware update file deleted after failure");
        }
        this.listener.abort("Timeout expired");
        // Resuming runs after the abort, so the update task continues without the aborted
        // download.
        this.owner.activity.serviceConnection.service.updateTask.resumeUpdate();
    }
}
