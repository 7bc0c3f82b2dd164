/*
 * Runnable that passes its stored value to the download listener's activity as a status resource,
 * then refreshes the dialog layout with both flags set.
 */
package app.firmware;

import com.tallavia.prodigiupdater.UpdateActivity;

public class DownloadStatusTask implements Runnable {
    public final UpdateActivity.FirmwareDownloadListener owner;
    public final Integer progress;

    public DownloadStatusTask(UpdateActivity.FirmwareDownloadListener owner, Integer progress) {
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public void run() {
        this.owner.activity.showStatusResource(this.progress);
        this.owner.activity.dialog.updateLayout(true, true);
    }
}
