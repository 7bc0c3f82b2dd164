/*
 * Posts the current update status as a system notification through the static showNotification.
 * The abstract class declares no listener methods itself, leaving the StatusListener callbacks to
 * subclasses.
 */
package app.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.tallavia.prodigiupdater.R;

public abstract class UpdateNotifier implements UpdateStatus.StatusListener {

    public static void showNotification(Context context, String appName,
            boolean flashNotification, Intent intent) {

        // This broadcast is sent when the user dismisses the notification.
        Intent cancelIntent = new Intent("com.tallavia.updateservice.NOTIFICATION_DISMISSED");
        // The body text is the string resource named by the current UpdateStatus, so it reflects
        // the status at the moment of the call.
        String value = context.getString(UpdateStatus.getCurrent().messageId);

        // Set up the notification
        Notification.Builder mBuilder =
                new Notification.Builder(context).setContentTitle(appName).setContentText(value)
                        .setSmallIcon(R.drawable.ic_launcher).setDeleteIntent(
                                PendingIntent.getBroadcast(context, 0, cancelIntent, 0));

        // Open the given activity when the notification is selected
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        // If needed, set the ticker
        if (flashNotification) {
            mBuilder.setTicker(appName + " " + value);
        }

        // Post the notification
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id makes each call replace the earlier notification instead of adding another
        // one.
        notificationManager
                .notify(-376295340, mBuilder.build());
    }

}
