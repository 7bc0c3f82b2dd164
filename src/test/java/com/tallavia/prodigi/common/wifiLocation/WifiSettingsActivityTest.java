/*
 * Checks under Robolectric two things on the Wi-Fi settings screen. Its status control switches
 * the WifiManager off and on. In quick-config mode the screen finishes with RESULT_OK only after
 * the connection moves from the first SSID to another one. tearDown drops the shared WifiConnector
 * after each test.
 */
package com.tallavia.prodigi.common.wifiLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingsActivityTest {

    @After
    public void tearDown() {
        WifiTestSupport.resetConnector();
    }

    @Test
    public void toggleSwitchesWifiOffAndOn() {
        WifiManager wifi = WifiTestSupport.wifiManager();
        // Wi-Fi starts enabled, so the first toggle is expected to turn it off and the second to
        // turn it back on. Each step checks both the manager and the control's own state.
        wifi.setWifiEnabled(true);
        WifiSettingsActivity activity = Robolectric.buildActivity(WifiSettingsActivity.class).setup().get();

        activity.wifiStatus.toggle(true);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(activity.wifiStatus.isWifiEnabled());

        activity.wifiStatus.toggle(true);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(activity.wifiStatus.isWifiEnabled());
    }

    @Test
    public void quickConfigReturnsOkOnceConnectedToANetworkThatIsNotTheCamera() {
        // Wi-Fi is reported connected before the activity is built, and the quick-config extra
        // selects the path under test.
        WifiTestSupport.setWifiConnected(true);
        Intent intent = new Intent("com.tallavia.prodigiupdater.WIFI_SETTINGS").putExtra("extra_quick_config", true);
        WifiSettingsActivity activity = Robolectric.buildActivity(WifiSettingsActivity.class, intent).setup().get();

        // The same request code 2001 and RESULT_OK are delivered twice, and only the connection
        // info changes between the calls. The first call must leave the activity running and the
        // second must finish it.
        WifiTestSupport.setConnectedSsid("PIXPRO-SP360", 3);
        activity.onActivityResult(2001, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());

        WifiTestSupport.setConnectedSsid("Home", 4);
        activity.onActivityResult(2001, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        // The shadow reads the result code the activity set before it finished.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
