/*
 * Shows a status string resource on the update activity and refreshes its dialog layout.
 */
package app.firmware;

import com.tallavia.prodigiupdater.UpdateActivity;

public class ProgressUpdateTask implements Runnable
{
    final public UpdateActivity activity;
    /**
     * This value is passed as a resource id to showStatusResource, not as a percentage.
     */
    final public Integer progress;

    public ProgressUpdateTask(final UpdateActivity activity,
                              final Integer progress)
    {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run()
    {
        activity.showStatusResource(progress);
        activity.dialog.updateLayout(true, false);
    }
}
