/*
 * Runnable that calls resumeUpdate on the update task of the service reached through the
 * activity's service connection.
 */
package app.firmware;

import com.tallavia.prodigiupdater.UpdateActivity;

public class ResumeUpdateTask implements Runnable {
    public final UpdateActivity owner;

    public ResumeUpdateTask(UpdateActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.serviceConnection.service.updateTask.resumeUpdate();
    }
}
