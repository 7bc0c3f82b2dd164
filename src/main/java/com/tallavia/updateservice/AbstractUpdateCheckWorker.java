package com.tallavia.updateservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.update.UpdateStatus;

/**
 * This class allows to check for updates in a background task using WorkManager.
 *
 */
public abstract class AbstractUpdateCheckWorker extends ListenableWorker {

    public AbstractUpdateCheckWorker(Context appContext,
                                     WorkerParameters params) {
        super(appContext, params);
    }

    public abstract boolean isUpdateCheckDone(Context context);

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Log.i(AbstractUpdateCheckWorker.class.getName(), "Automatic update check is starting...");

        final c.b.a.b.a.c_2<ListenableWorker.Result> completer =
                new c.b.a.b.a.c_2<>();

        // The future is completed by this listener, on failure, on found infos, or on up-to-date,
        // and below when the check is not done.
        final UpdateCheckListener listener = new UpdateCheckListener(completer);

        // Register the listener; it unregisters itself once the check has ended.
        UpdateStatus.getHolder().addListener(listener);

        // When the subclass reports the check not done, the listener is removed at once and the
        // returned future completes as a failure.
        if (!isUpdateCheckDone(getApplicationContext())) {
            UpdateStatus.getHolder().removeListener(listener);
            completer.o(new ListenableWorker.Result.Failure());
        }

        // Otherwise the future completes when the listener reports the end of the check.
        return completer;
    }

    /**
     * Completes the future with the result of the update check.
     */
    public static class UpdateCheckListener implements UpdateStatus.StatusListener {

        public final c.b.a.b.a.c_2<ListenableWorker.Result> completer;

        public UpdateCheckListener(c.b.a.b.a.c_2<ListenableWorker.Result> completer) {
            this.completer = completer;
        }

        @Override
        public void onStatusChanged(Context context, UpdateStatus newStatus) {
            if (newStatus.isFailure()) {
                Log.w(AbstractUpdateCheckWorker.class.getName(), "Work has ended, but a problem occurred.");
                unregisterListener();
                completer.o(new ListenableWorker.Result.Failure());
            }
            // If we have found infos, check for update is a success
            else if (UpdateStatus.hasInfos()) {
                Log.i(AbstractUpdateCheckWorker.class.getName(), "Work has ended, package found!");
                unregisterListener();
                completer.o(new ListenableWorker.Result.Success());
            } else if (newStatus == UpdateStatus.UP_TO_DATE) {
                Log.i(AbstractUpdateCheckWorker.class.getName(), "Work has ended, no package found.");
                unregisterListener();
                completer.o(new ListenableWorker.Result.Success());
            }
        }

        /**
         * Removal runs on a background task, not on the thread that delivers the status change.
         */
        public static class UnregisterTask extends AsyncTask<UpdateCheckListener, Object, Void> {
            @Override
            public Void doInBackground(UpdateCheckListener... updateCheckListeners) {
                UpdateCheckListener listener = updateCheckListeners[0];
                UpdateStatus.getHolder().removeListener(listener);
                return null;
            }
        }

        public final void unregisterListener() {
            new UnregisterTask().execute(this);
        }
    }
}
