package app.update;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.common.observe.ListenerRegistry;

import com.tallavia.prodigiupdater.R;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Enumeration holding the update status
 */
public enum UpdateStatus {
    /**
     * NOT_CHECKED shares the "checking" message with CHECKING, so the log line and any UI built
     * from messageId cannot tell the two apart.
     */
    NOT_CHECKED(R.string.status_checking_update),
    CHECKING(R.string.status_checking_update),
    FOUND_USB(R.string.status_update_available_usb),
    FOUND_INTERNAL_SD(R.string.status_update_available_internal_sd),
    FOUND_EXTERNAL_SD(R.string.status_update_available_external_sd),
    FOUND_REMOTE_SYSTEM(R.string.status_update_available_remote),
    /**
     * The message is picked once, when the enum class is initialised, from
     * DeviceCheck.IS_SUPPORTED_DEVICE; a later change to that flag does not change this constant.
     */
    FOUND_REMOTE_APPS(DeviceCheck.IS_SUPPORTED_DEVICE?R.string.status_keysoft_updates_available: R.string.status_update_available_remote), //DO NOT MODIFY
    FOUND_REMOTE_DOWNGRADE(R.string.status_update_available_remote),
    UP_TO_DATE(R.string.status_no_update),
    DOWNLOADING_UPDATE(R.string.status_downloading_update),
    COPYING_UPDATE(R.string.status_copying),
    DOWNLOADING_VOICE(R.string.status_downloading_voice_generic),
    COPYING_VOICE(R.string.status_copying_voice),
    EXTRACTING_VOICE(R.string.status_extracting_voice),
    UPDATE_READY(R.string.status_update_ready),
    /**
     * Uses the same message as UPDATE_READY, but isBusy() does not count this status as busy.
     */
    UPDATE_REQUIRES_TABLET_UPDATER(R.string.status_update_ready),
    INSTALLING(R.string.status_installing),
    UNINSTALLING(R.string.status_uninstalling),
    INSTALL_SUCCESS(R.string.status_install_success),
    INSTALL_CANCELLED(R.string.status_install_cancelled),
    INSTALL_PENDING(R.string.status_update_pending),
    INSTALLING_ICATCH(R.string.status_installing),
    ERROR_MEMORY_FULL(R.string.update_missing_space),
    ERROR_NO_SERVER(R.string.status_no_server),
    ERROR_LOST_SERVER(R.string.status_lost_server),
    ERROR_GENERIC_FAILURE(R.string.status_update_failed),
    ERROR_INSTALL_PACKAGE_FAILURE(R.string.status_update_install_package_error_code),
    ERROR_COPY(R.string.status_copy_failed),
    ERROR_INTEGRITY_CHECK_FAILED(R.string.status_integrity_check_failed),
    ERROR_EXTERNAL_SD_CARD_WRITE(R.string.update_external_sd_card_write_error);

    public static final String LOG_TAG = UpdateStatus.class.getName();

    /**
     * String resource id of the message associated to this status
     */
    public final int messageId;
    /**
     * Created lazily by getHolder(); reading this field directly can see null before the first
     * getHolder() call.
     */
    public static StatusHolder holder;

    private UpdateStatus(int messageId) {
        this.messageId = messageId;
    }

    /**
     * ERROR_NO_SERVER and ERROR_EXTERNAL_SD_CARD_WRITE are not listed here, so they report false.
     */
    public boolean isFailure() {
        switch (this) {
        case INSTALL_CANCELLED:
        case ERROR_MEMORY_FULL:
        case ERROR_LOST_SERVER:
        case ERROR_GENERIC_FAILURE:
        case ERROR_INSTALL_PACKAGE_FAILURE:
        case ERROR_COPY:
        case ERROR_INTEGRITY_CHECK_FAILED:
            return true;
        default:
            return false;
        }
    }

    /**
     * Interface for classes reacting to status changes
     */
    public interface StatusListener {
        /**
         * Callback triggered when the status changed
         * @param ctx current context
         * @param status the new status
         */
        void onStatusChanged(Context ctx, UpdateStatus status);
    }

    /**
     * Current update status and valid listeners to be notified on status change
     */
    public static class StatusHolder extends ListenerRegistry<StatusListener,Context> {
        /**
         * Current update status
         */
        public UpdateStatus status = UpdateStatus.NOT_CHECKED;

        /**
         * List of available updates, if any
         */
        public final ArrayList<UpdateInfo> infos = new ArrayList<UpdateInfo>();

        /**
         * Current background task
         */
        public UpdateNotifier currentTask;

        /**
         * optional bundle
         */
        public Bundle extras;

        /**
         * Each listener gets the status current at the time of notification, not a snapshot of
         * when the change happened.
         */
        @Override
        public void notifyListener(StatusListener listener, Context context) {
            listener.onStatusChanged(context, this.status);
        }

        /**
         * Set available application updates and update the status accordingly
         * @param ctx a valid context
         * @param info the available updates
         * @param res the update status
         */
        public void setAvailableUpdates(Context ctx, Collection<UpdateInfo> info, UpdateStatus res) {
            // Replaces the list rather than merging, so an empty collection leaves no updates
            // available.
            infos.clear();
            infos.addAll(info);
            // Goes through UpdateManager so the status is tied to the application update type; the
            // holder's own status is not set here.
            UpdateManager.getInstance().setStatusForType(ctx, res, UpdateManager.APPLICATION_UPDATE);
        }

        /**
         * Set current update status
         * @param ctx a valid context
         * @param newStatus the new status
         */
        public void setStatus(Context ctx,UpdateStatus newStatus) {
            updateStatus(ctx, newStatus, null);
        }

        /**
         * Set current update status
         * @param ctx a valid context
         * @param newStatus the new status
         * @param bundle extras bundle
         */
        public void updateStatus(Context ctx, UpdateStatus newStatus, Bundle bundle) {
            // The bundle is compared by reference, so a new Bundle with equal contents still
            // counts as a change and notifies listeners again.
            if (this.status == newStatus && this.extras == bundle) {
                return;
            }
            // ctx must be non-null, since the status message is resolved before anything is
            // stored.
            Log.i(LOG_TAG, ctx.getString(newStatus.messageId));
            this.status = newStatus;
            this.extras = bundle;
            // Terminal and idle statuses drop the update list so getFirstInfo() returns null
            // afterwards; the FOUND_*, download and install statuses keep it.
            switch (newStatus) {
            case NOT_CHECKED:
            case CHECKING:
            case UP_TO_DATE:
            case INSTALL_SUCCESS:
            case INSTALL_CANCELLED:
            case ERROR_MEMORY_FULL:
            case ERROR_LOST_SERVER:
            case ERROR_GENERIC_FAILURE:
            case ERROR_INSTALL_PACKAGE_FAILURE:
            case ERROR_COPY:
            case ERROR_INTEGRITY_CHECK_FAILED:
                infos.clear();
                break;
            default:
                break;
            }
            // Listeners are notified after the fields and list are updated, so they see a
            // consistent state.
            notifyListeners(ctx);
        }

        /**
         * Sets an individual update info
         * @param ctx valid context
         * @param info the update info
         * @param newStatus the update status
         */
        public void setAvailableUpdate(Context ctx, UpdateInfo info, UpdateStatus newStatus) {
            // A system update always replaces every entry with this single one.
            infos.clear();
            infos.add(info);
            UpdateManager.getInstance().setStatusForType(ctx, newStatus, UpdateManager.SYSTEM_UPDATE);
        }
    }

    /**
     * Get first update info
     * @return update info
     */
    public static UpdateInfo getFirstInfo() {
        // Returns null when the list is empty instead of throwing.
        return hasInfos() ? getHolder().infos.get(0) : null;
    }

    /**
     * Get list of update infos
     * @return update info
     */
    public static ArrayList<UpdateInfo> getInfos() {
        // Returns the live list, not a copy; changes made by callers affect the holder.
        return getHolder().infos;
    }

    /**
     * True if any updates available
     * @return boolean
     */
    public static boolean hasInfos() {
        return getHolder().infos.size() > 0;
    }

    /**
     * Get current update status
     * @return status
     */
    public static UpdateStatus getCurrent() {
        return getHolder().status;
    }

    /**
     * Get status holder
     * @return UpdateStatusHolder
     */
    public static StatusHolder getHolder() {
        // Locking on the enum class makes sure concurrent first calls share one holder.
        synchronized (UpdateStatus.class) {
            if (holder == null) {
                holder = new StatusHolder();
            }
            return holder;
        }
    }

    /**
     * @return true if KeyUpdater is busy (downloading an update for example)
     */
    public static boolean isBusy() {
        // UPDATE_READY counts as busy because an install is pending shutdown or a signal.
        switch (UpdateStatus.getCurrent()) {
            case DOWNLOADING_UPDATE:
            case COPYING_UPDATE:
            case DOWNLOADING_VOICE:
            case COPYING_VOICE:
            case EXTRACTING_VOICE:
            case UPDATE_READY:
            case INSTALLING:
            case UNINSTALLING:
            case INSTALLING_ICATCH:
                return true;
            default:
                return false;
        }
    }
}
