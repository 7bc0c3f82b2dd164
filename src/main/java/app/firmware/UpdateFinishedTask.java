/*
 * Shows the activity's virtual button view. Because it touches a view, it must run on the UI
 * thread.
 */
package app.firmware;

import com.tallavia.prodigiupdater.UpdateActivity;

public class UpdateFinishedTask implements Runnable
{
    final public UpdateActivity activity;

    public UpdateFinishedTask(final UpdateActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.virtualButtonView.show();
    }
}
