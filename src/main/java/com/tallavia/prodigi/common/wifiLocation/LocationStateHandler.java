/*
 * State that inspects the system's location providers when the state machine enters it; it does
 * nothing on events or on exit.
 */
package com.tallavia.prodigi.common.wifiLocation;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import app.support.StateMachine;

/**
 * Finishes when location services are on, otherwise moves on to asking for them.
 */
class LocationStateHandler implements StateMachine.State
{
    final EnableWifiLocationActivity activity;

    LocationStateHandler(EnableWifiLocationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onEnter()
    {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being enabled is enough. A null manager counts as off and leads to event
        // 2.
        if (manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
        {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
        else
        {
            activity.stateMachine.dispatch(2);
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
