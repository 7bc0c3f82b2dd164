package com.tallavia.prodigi.common.wifiLocation;

import android.app.Activity;

import app.support.StateMachine;
import app.wifi.WifiConnector;

/**
 * First step: asks for wifi when no wifi network is connected, otherwise goes on to location (or
 * finishes when only wifi was requested).
 */
class StartStateHandler implements StateMachine.State
{
    final EnableWifiLocationActivity activity;

    StartStateHandler(EnableWifiLocationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onEnter()
    {
        // Wifi is checked first, so location is reached only once a network is connected.
        if (!WifiConnector.isWifiNetworkConnected())
        {
            // Event 2 leads to the wifi request, and event 1 to the location check.
            activity.stateMachine.dispatch(2);
        }
        else if (activity.wifiOnly)
        {
            // When only wifi was requested, location is never checked.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
        else
        {
            activity.stateMachine.dispatch(1);
        }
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
