package app.firmware;

import com.tallavia.prodigiupdater.UpdateActivity;

/**
 * Shows a progress status resource and the dialog. Runs on the thread it is posted to.
 */
public class ProgressUpdateTask implements Runnable
{
    final public UpdateActivity.ProgressCallback activity;
    final public Integer progress;

    public ProgressUpdateTask(final UpdateActivity.ProgressCallback activity,
                              final Integer progress)
    {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run()
    {
        activity.outer.showStatusResource(progress);
        activity.outer.dialog.show(true, false);
    }
}
