package com.tallavia.prodigi.common.wifiLocation;

import android.content.Intent;

import app.support.StateMachine;

import com.tallavia.prodigiupdater.R;

/**
 * Opens the wifi settings (request 1) the first time; when wifi is still not connected on the way
 * back, says that it cannot connect and finishes.
 */
class WifiStateHandler implements StateMachine.State
{
    final EnableWifiLocationActivity activity;

    boolean firstAttempt = true;

    WifiStateHandler(EnableWifiLocationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onEnter()
    {
        // A second entry means wifi was still not connected on return from the settings, so the
        // screen ends rather than reopening them.
        if (!firstAttempt)
        {
            EnableWifiLocationActivity.showInfoAndFinish(activity, R.string.wifi_cant_connect);
            return;
        }
        firstAttempt = false;
        EnableWifiLocationActivity.showMessage(activity, R.string.wifi_please_configure);
        Intent intent = new Intent("com.tallavia.prodigiupdater.WIFI_SETTINGS");
        intent.putExtra("extra_quick_config", true);
        // Request code 1 keeps this result apart from the location settings' request 2.
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void onEvent(int eventId)
    {
    }

    @Override
    public void onExit()
    {
    }
}
