package app.firmware;

import com.tallavia.prodigiupdater.UpdateActivity;

/**
 * Lets the update service continue from a resume handler, for running on another thread or
 * handler.
 */
public class ResumeUpdateTask implements Runnable {
    public final UpdateActivity.UpdateResumeHandler owner;

    public ResumeUpdateTask(UpdateActivity.UpdateResumeHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.activity.serviceConnection.client.updateService.resumeUpdate();
    }
}
