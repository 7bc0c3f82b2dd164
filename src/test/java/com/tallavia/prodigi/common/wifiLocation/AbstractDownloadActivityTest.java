package com.tallavia.prodigi.common.wifiLocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        WifiTestSupport.resetConnector();
    }

    @Test
    public void connectToWifiEndsInOnRefreshWhenConnected() {
        WifiTestSupport.wifiManager().setWifiEnabled(true);
        WifiTestSupport.setWifiConnected(true);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();

        activity.connectToWifi();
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
}
