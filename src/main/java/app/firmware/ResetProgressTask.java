/*
 * Runnable that sets the activity's status message to one built from the handler with -1 and
 * false, then refreshes the dialog layout with its second flag cleared.
 */
package app.firmware;

import com.tallavia.prodigiupdater.UpdateActivity;

public class ResetProgressTask implements Runnable {
    public final UpdateActivity.DownloadProgressHandler owner;

    public ResetProgressTask(UpdateActivity.DownloadProgressHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.activity.showStatusMessage(UpdateActivity.DownloadProgressHandler.buildStatus(this.owner, -1, false));
        this.owner.activity.dialog.updateLayout(true, false);
    }
}
