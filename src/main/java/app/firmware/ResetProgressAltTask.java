/*
 * Runnable that replaces the activity's status message with one built from the handler with -1 and
 * false, then refreshes the dialog layout with its second flag off.
 */
package app.firmware;

import com.tallavia.prodigiupdater.UpdateActivity;

public class ResetProgressAltTask implements Runnable {
    public final UpdateActivity.DownloadProgressHandler owner;

    public ResetProgressAltTask(UpdateActivity.DownloadProgressHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.activity.showStatusMessage(UpdateActivity.DownloadProgressHandler.buildStatus(this.owner, -1, false));
        this.owner.activity.dialog.updateLayout(true, false);
    }
}
