/*
 * Starts EnableWifiActivity with a WIFI_REQUEST extra and checks its two outcomes. When WiFi is
 * connected, it finishes at once. Otherwise, after five seconds on the main looper, it starts the
 * app's WiFi settings action with extra_quick_config set and finishes.
 */
package com.tallavia.prodigi.common.wifiLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EnableWifiActivityTest {

    @After
    public void tearDown() {
        WifiTestSupport.resetConnector();
    }

    private static EnableWifiActivity start() {
        Intent intent = new Intent().putExtra("WIFI_REQUEST", true);
        return Robolectric.buildActivity(EnableWifiActivity.class, intent).setup().get();
    }

    @Test
    public void finishesAtOnceWhenWifiConnected() {
        WifiTestSupport.setWifiConnected(true);
        assertTrue(start().isFinishing());
    }

    @Test
    public void opensWifiSettingsWhenNotConnected() {
        WifiTestSupport.setWifiConnected(false);
        EnableWifiActivity activity = start();

        // Five seconds of looper time are run, so a delayed start happens before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tallavia.prodigiupdater.WIFI_SETTINGS", next.getAction());
        assertTrue(next.getBooleanExtra("extra_quick_config", false));
        assertTrue(activity.isFinishing());
    }
}
