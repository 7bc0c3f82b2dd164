/*
 * Runnable that passes its stored int to the update-check activity's showStatusResource when run,
 * so a status can be shown later.
 */
package app.firmware;

import com.tallavia.prodigiupdater.UpdateCheckActivity;

public class ShowUpdateCheckResultTask implements Runnable {
    public final UpdateCheckActivity activity;
    public final int progress;

    public ShowUpdateCheckResultTask(UpdateCheckActivity activity, int progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        this.activity.showStatusResource(this.progress);
    }
}
