/*
 * Turns each update status change into notification and activity actions. onStatusChanged switches
 * on the status. Idle, up-to-date, several error and finished-install states cancel the
 * notification. Found updates and later errors post one that opens the check activity, while
 * download, copy, install and ready states post one that opens the update activity. When no READY
 * CommonActivity is showing, the found and ready cases also start their activity at once; USB and
 * external SD finds are only logged.
 */
package app.firmware;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;

import app.update.UpdateManager;
import app.update.UpdateStatus;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.UpdateActivity;
import com.tallavia.prodigiupdater.UpdateCheckActivity;

public class UpdateNotifier extends app.update.UpdateNotifier {
    /**
     * Serves as both the log tag and the wake lock tag.
     */
    public static final String TAG = "c.c.c.m";

    @Override
    public void onStatusChanged(Context context, UpdateStatus updateStatus) {
        Intent intent;
        CommonActivity current;
        switch (updateStatus) {
            // Nothing is pending in these states, so any update notification is cancelled by the
            // same fixed id that the install success and cancel cases use.
            case NOT_CHECKED:
            case FOUND_REMOTE_DOWNGRADE:
            case UP_TO_DATE:
            case ERROR_MEMORY_FULL:
            case ERROR_NO_SERVER:
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(-376295340);
                return;
            // These sources are not handled here; the status is logged as an error and nothing is
            // shown.
            case FOUND_USB:
            case FOUND_EXTERNAL_SD:
                Log.e(TAG, "Unsupported status " + updateStatus);
                return;
            case FOUND_INTERNAL_SD:
            case FOUND_REMOTE_SYSTEM:
            case FOUND_REMOTE_APPS:
                Log.i(TAG, "Sending update notification");
                intent = new Intent(context, UpdateCheckActivity.class);
                // needed to start an activity from a non-activity context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The check activity gets the current status as an ordinal plus the package infos,
                // and the notification's launch is marked as pre-approved.
                intent.putExtra("updateStatus", UpdateStatus.getCurrent().ordinal());
                intent.putExtra("updatePackages", UpdateStatus.getInfos());
                intent.putExtra("updatePreApproved", true);
                showNotification(context, UpdateManager.getStatusText(), true, intent);
                // If there is no activity instance or it is not READY, a copy of the intent is
                // started at once with pre-approval turned off and CLEAR_TOP added. Opening
                // directly therefore differs from tapping the notification.
                current = CommonActivity.instance;
                if (current == null || current.state != CommonActivity.ActivityState.READY) {
                    Intent intent2 = new Intent(intent);
                    intent2.putExtra("updatePreApproved", false);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent2);
                    return;
                }
                return;
            case DOWNLOADING_UPDATE:
            case COPYING_UPDATE:
            case DOWNLOADING_VOICE:
            case COPYING_VOICE:
            case EXTRACTING_VOICE:
                // Progress states post a notification with the third argument false, unlike every
                // other case that posts one.
                intent = new Intent(context, UpdateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                showNotification(context, UpdateManager.getStatusText(), false, intent);
                return;
            case UPDATE_READY:
            case UPDATE_REQUIRES_TABLET_UPDATER:
                intent = new Intent(context, UpdateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                showNotification(context, UpdateManager.getStatusText(), true, intent);
                // checkCallingOrSelfPermission reports PERMISSION_DENIED when neither the caller
                // nor this app holds INSTALL_PACKAGES. In that case, or when the tablet updater is
                // required, the screen is woken.
                int permCheck = context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES");
                if (permCheck == PackageManager.PERMISSION_DENIED || updateStatus == UpdateStatus.UPDATE_REQUIRES_TABLET_UPDATER) {
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
                    // ON_AFTER_RELEASE keeps it lit for a while after the immediate release.
                    PowerManager.WakeLock wl = ((PowerManager) CommonApplication.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
                    wl.acquire();
                    wl.release();
                }
                // The update activity is started directly only when no READY activity is showing;
                // otherwise the notification alone leads there.
                current = CommonActivity.instance;
                if (current == null || current.state != CommonActivity.ActivityState.READY) {
                    context.startActivity(intent);
                    return;
                }
                return;
            case INSTALLING:
                intent = new Intent(context, UpdateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                showNotification(context, UpdateManager.getStatusText(), true, intent);
                return;
            // A finished or cancelled install removes the notification with the same id as the
            // idle states.
            case INSTALL_SUCCESS:
            case INSTALL_CANCELLED:
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(-376295340);
                return;
            case ERROR_LOST_SERVER:
            case ERROR_GENERIC_FAILURE:
            case ERROR_COPY:
            case ERROR_INTEGRITY_CHECK_FAILED:
                // Error notifications open the check activity, with CLEAR_TOP so it replaces any
                // copy already above it.
                Log.i(TAG, "Sending error notification");
                intent = new Intent(context, UpdateCheckActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                showNotification(context, UpdateManager.getStatusText(), true, intent);
                return;
            // Any other status changes nothing.
            default:
                return;
        }
    }
}
