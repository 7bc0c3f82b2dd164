package com.tallavia.prodigi.common.wifiLocation;

import android.content.Intent;
import android.provider.Settings;

import app.support.StateMachine;

import com.tallavia.prodigiupdater.R;

/**
 * Opens the location settings (request 2) the first time; when location is still off on the way
 * back, says that it cannot be turned on and finishes.
 */
class LocationResultStateHandler implements StateMachine.State
{
    final EnableWifiLocationActivity activity;

    boolean firstAttempt = true;

    LocationResultStateHandler(EnableWifiLocationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onEnter()
    {
        // A second entry means location was still off on return from the settings, so the screen
        // ends rather than reopening them.
        if (!firstAttempt)
        {
            EnableWifiLocationActivity.showInfoAndFinish(activity, R.string.location_cant_enable);
            return;
        }
        firstAttempt = false;
        EnableWifiLocationActivity.showMessage(activity, R.string.location_please_enable);
        // Request code 2 keeps this result apart from the wifi settings' request 1.
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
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
