/*
 * Receives a broadcast and does nothing with it, as onReceive has an empty body.
 */
package com.tallavia.updateservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
