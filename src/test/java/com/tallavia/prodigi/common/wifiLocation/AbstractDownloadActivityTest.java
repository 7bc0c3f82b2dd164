/*
 * Checks which callback AbstractDownloadActivity.connectToWifi ends in: onRefresh when WiFi is on
 * and connected, and onScanFinished when WiFi is on but not connected. DownloadActivity only
 * counts those two callbacks. A third test gives WifiConnector a pending network that differs from
 * the connected SSID and checks that a connectivity broadcast then does not refresh.
 * WifiTestSupport sets up the shadowed WiFi state.
 */
package com.tallavia.prodigi.common.wifiLocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.wifi.WifiConnector;

@RunWith(RobolectricTestRunner.class)
public class AbstractDownloadActivityTest {

    /** The smallest download screen: counts the callbacks connectToWifi() hands on. */
    public static class DownloadActivity extends AbstractDownloadActivity {
        int refreshed;
        int scanFinished;

        @Override
        public void onRefresh() {
            refreshed++;
        }

        @Override
        public void onScanFinished() {
            scanFinished++;
        }
    }

    @After
    public void tearDown() {
        // The connector is reached through WifiConnector.getInstance() rather than the activity,
        // so it is reset after every test.
        WifiTestSupport.resetConnector();
    }

    @Test
    public void connectToWifiEndsInOnRefreshWhenConnected() {
        WifiTestSupport.wifiManager().setWifiEnabled(true);
        WifiTestSupport.setWifiConnected(true);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();

        activity.connectToWifi();
        // Idling runs the work connectToWifi posts before the counts are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.refreshed);
        assertEquals(0, activity.scanFinished);
    }

    @Test
    public void connectToWifiEndsInOnScanFinishedWithoutANetwork() {
        WifiTestSupport.wifiManager().setWifiEnabled(true);
        WifiTestSupport.setWifiConnected(false);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();

        activity.connectToWifi();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, activity.refreshed);
        assertEquals(1, activity.scanFinished);
    }

    @Test
    public void aConnectivityChangeOnTheCameraWithAPendingNetworkIsNotTakenForInternet() {
        WifiTestSupport.wifiManager().setWifiEnabled(true);
        WifiTestSupport.setWifiConnected(true);
        WifiTestSupport.setConnectedSsid("PIXPRO-SP360", 1);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        activity.connectToWifi();
        // The SSID is written in quotes, the form WifiConfiguration uses for text names, and the
        // pending network differs from the one connected.
        WifiConnector.getInstance().pendingConfig.SSID = "\"Home\"";

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Because the connected network is not the pending one, the change must not be read as
        // internet being available.
        assertEquals(0, activity.refreshed);
    }
}
