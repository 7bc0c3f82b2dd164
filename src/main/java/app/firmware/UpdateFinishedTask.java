package app.firmware;

import com.tallavia.prodigiupdater.UpdateActivity;

/**
 * Refreshes the virtual buttons once the update finishes.
 */
public class UpdateFinishedTask implements Runnable
{
    final public UpdateActivity.FinishCallback activity;

    public UpdateFinishedTask(final UpdateActivity.FinishCallback activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.outer.virtualButtonView.refresh();
    }
}
