package app.firmware;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import app.update.UpdateManager;
import app.update.UpdateStatus;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.UpdateActivity;
import com.tallavia.prodigiupdater.UpdateCheckActivity;

/**
 * Maps each update status to a notification, and for some statuses also opens an activity.
 */
public class UpdateNotifier extends app.update.UpdateNotifier {
    public static final String TAG;

    @Override
    public void onStatusChanged(Context context, UpdateStatus updateStatus) {
        Intent intent;
        CommonActivity current;
        // cases are UpdateStatus ordinals
        switch (updateStatus.ordinal()) {
            case 0:
            case 7:
            case 8:
            case 22:
            case 23:
                ((NotificationManager) context.getSystemService("notification")).cancel(-376295340);
                return;
            case 2:
            case 4:
                Log.e(TAG, "Unsupported status " + updateStatus);
                return;
            case 3:
            case 5:
            case 6:
                Log.i(TAG, "Sending update notification");
                intent = new Intent(context, UpdateCheckActivity.class);
                // Intent.FLAG_ACTIVITY_NEW_TASK, needed to start an activity from a non-activity
                // context.
                intent.addFlags(268435456);
                intent.putExtra("updateStatus", UpdateStatus.getCurrent().ordinal());
                intent.putExtra("updatePackages", UpdateStatus.getInfos());
                intent.putExtra("updatePreApproved", true);
                showNotification(context, UpdateManager.getStatusText(), true, intent);
                current = CommonActivity.instance;
                // Only when no activity is ready is the check screen opened at once, without
                // pre-approval, as well as the notification.
                if (current == null || current.state != CommonActivity.ActivityState.READY) {
                    Intent intent2 = new Intent(intent);
                    intent2.putExtra("updatePreApproved", false);
                    // Adds FLAG_ACTIVITY_CLEAR_TOP to the copy only; the notification intent keeps
                    // its own flags.
                    intent2.addFlags(67108864);
                    context.startActivity(intent2);
                    return;
                }
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                intent = new Intent(context, UpdateActivity.class);
                // NEW_TASK plus CLEAR_TOP.
                intent.addFlags(335544320);
                showNotification(context, UpdateManager.getStatusText(), false, intent);
                return;
            case 14:
            case 15:
                intent = new Intent(context, UpdateActivity.class);
                intent.addFlags(268435456);
                showNotification(context, UpdateManager.getStatusText(), true, intent);
                // -1 is PackageManager.PERMISSION_DENIED.
                int permCheck = context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES");
                if (permCheck == -1 || updateStatus == UpdateStatus.UPDATE_REQUIRES_TABLET_UPDATER) {
                    // Acquiring and releasing at once only wakes the screen; nothing stays held,
                    // so nothing is leaked.
                    PowerManager.WakeLock wl = ((PowerManager) CommonApplication.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(805306394, TAG);
                    wl.acquire();
                    wl.release();
                }
                current = CommonActivity.instance;
                if (current == null || current.state != CommonActivity.ActivityState.READY) {
                    context.startActivity(intent);
                    return;
                }
                return;
            case 16:
                intent = new Intent(context, UpdateActivity.class);
                intent.addFlags(335544320);
                showNotification(context, UpdateManager.getStatusText(), true, intent);
                return;
            case 18:
            case 19:
                ((NotificationManager) context.getSystemService("notification")).cancel(-376295340);
                return;
            case 24:
            case 25:
            case 27:
            case 28:
                Log.i(TAG, "Sending error notification");
                intent = new Intent(context, UpdateCheckActivity.class);
                intent.addFlags(335544320);
                showNotification(context, UpdateManager.getStatusText(), true, intent);
                return;
            default:
                return;
        }
    }
    static {
        // Logging tag; used as given.
        String className = "c.c.c.m";
        TAG = className;
    }
}
