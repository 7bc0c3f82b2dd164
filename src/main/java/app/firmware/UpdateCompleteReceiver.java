/*
 * Completes a firmware install when the ICATCH_UPDATE broadcast arrives. It tears down the
 * download listener's handler and receiver, deletes the update file, reports success only if no
 * installs remain, and then resumes the service's update task.
 */
package app.firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import app.update.UpdateManager;
import app.update.UpdateStatus;

import com.tallavia.prodigiupdater.UpdateActivity;

public class UpdateCompleteReceiver extends BroadcastReceiver
{
    final public UpdateActivity.FirmwareDownloadListener updateTask;

    public UpdateCompleteReceiver(final UpdateActivity.FirmwareDownloadListener updateTask)
    {
        super();
        this.updateTask = updateTask;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ("com.tallavia.prodigiupdater.ICATCH_UPDATE".equals(intent.getAction()))
        {
            Log.i(updateTask.activity.className, "Firmware update completed.");

            final Handler handler = updateTask.handler;
            if (handler != null)
            {
                // A null token removes every pending callback and message, so nothing queued on
                // that handler runs after completion.
                handler.removeCallbacksAndMessages(null);
                updateTask.handler = null;
            }

            final BroadcastReceiver receiver = updateTask.receiver;
            if (receiver != null)
            {
                updateTask.activity.unregisterReceiver(receiver);

                updateTask.receiver = null;
            }

            if (updateTask.updateFile.delete())
            {
                Log.i(updateTask.activity.className, "iCatch update file deleted");
            }

            // If installs are still pending, success is not reported here, and the resume call
            // below lets them continue.
            if (updateTask.activity.pendingInstalls.isEmpty())
            {
                UpdateManager.getInstance().finishUpdate(updateTask.activity, UpdateStatus.INSTALL_SUCCESS, null);
            }

            updateTask.activity.serviceConnection.service.
                    updateTask.resumeUpdate();
        }
    }
}
