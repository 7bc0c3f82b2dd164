/*
 * Starts EnableWifiLocationActivity with a WIFI_LOCATION_REQUEST extra while location is off. The
 * activity asks for the location settings screen for a result and stays open. Once location is on,
 * a result from that screen, even a canceled one, makes it finish with RESULT_OK.
 */
package com.tallavia.prodigi.common.wifiLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.tallavia.prodigi.common.application.CommonApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EnableWifiLocationActivityTest {

    @After
    public void tearDown() {
        WifiTestSupport.resetConnector();
    }

    @Test
    public void asksForLocationAndFinishesOnceItIsOn() {
        WifiTestSupport.setWifiConnected(true);
        // The location manager's shadow controls whether location is reported as enabled.
        LocationManager location = (LocationManager) CommonApplication.context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);

        Intent request = new Intent().putExtra("WIFI_LOCATION_REQUEST", true);
        EnableWifiLocationActivity activity = Robolectric.buildActivity(EnableWifiLocationActivity.class, request).setup().get();

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // receiveResult below finds the pending request by the intent that was started, so that
        // request must carry code 2.
        assertEquals(2, settings.requestCode);
        assertFalse(activity.isFinishing());

        shadowOf(location).setLocationEnabled(true);
        // The settings screen reports canceled, yet the activity finishes with RESULT_OK, so it
        // goes by the location setting rather than the returned code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
