package app.update;

import android.content.Context;
import android.os.Bundle;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

/**
 * Process-wide entry point of the update tasks: hands every status to the
 * {@link UpdateStatus.StatusHolder}, which notifies the listeners. The update type names which
 * kind of update the status belongs to.
 */
public class UpdateManager {

    public static final int SYSTEM_UPDATE = 0;
    public static final int APPLICATION_UPDATE = 1;
    public static final int VOICE_SELECTION = 2;

    /**
     * Created on first use. getInstance is synchronized, so two threads cannot each create a
     * manager.
     */
    private static UpdateManager instance;

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Starts an update of the given type; with a null status the current status is kept.
     */
    public void startUpdate(Context ctx, UpdateStatus status, int type) {
        // A null status leaves the holder as it is.
        if (status != null) {
            setStatus(ctx, status, null);
        }
    }

    /**
     * Sets the status found for an update type (called by the holder when it stores the updates).
     */
    public void setStatusForType(Context ctx, UpdateStatus status, int type) {
        setStatus(ctx, status, null);
    }

    /**
     * Reports the result of a finished update task.
     */
    public void finishUpdate(Context ctx, UpdateStatus status, Bundle extras) {
        setStatus(ctx, status, extras);
    }

    public void setStatus(Context ctx, UpdateStatus status, Bundle extras) {
        // Every path ends here. Only finishUpdate passes extras; the others pass null.
        UpdateStatus.getHolder().updateStatus(ctx, status, extras);
    }

    /**
     * @return the title of the update notifications
     */
    public static String getStatusText() {
        // Reads through the application's context, so no activity is needed.
        // CommonApplication.context must already be set.
        return CommonApplication.context.getString(R.string.prodigi_updater_app_name);
    }
}
