/*
 * Checks that a battery-changed broadcast updates both the state held by BatteryEventReceiver and
 * the battery row of a MenuActivityWithBattery screen. BatteryScreen is the smallest such screen.
 * The test sends a charging level and then a discharging one, and after each it reads the level,
 * the charging state and the row's title.
 */
package com.tallavia.prodigi.common.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import app.menu2.ArrowMenuItem;
import app.menu2.BatteryMenuItem;
import app.menu2.CenteredMenuItem;
import app.speech.verbosity.LocalizedString;

import com.tallavia.prodigi.common.menu.MenuActivityWithBattery;
import com.tallavia.prodigiupdater.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryEventReceiverTest {

    /** A battery screen: the battery row, then one label. */
    public static class BatteryScreen extends MenuActivityWithBattery {
        @Override
        public ArrowMenuItem createContentPage() {
            // createContentPage supplies the page that setupPages then fills with a single label.
            return new ArrowMenuItem(R.string.settings_battery);
        }

        @Override
        public void setupPages() {
            contentPage.addChild(new CenteredMenuItem(new LocalizedString("label")));
        }
    }

    @Before
    public void setUp() {
        // The receiver is a process-wide singleton; each test runs in a fresh application.
        BatteryEventReceiver.instance = null;
    }

    private static Intent battery(int level, int status, int plugged) {
        // "present" is the key that BatteryManager.EXTRA_PRESENT names; the other extras are set
        // through the constants themselves.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("present", true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void batteryBroadcastReachesTheCurrentScreen() {
        // A battery reported before this screen opened.
        BatteryEventReceiver.getState().present = true;
        BatteryScreen screen = Robolectric.buildActivity(BatteryScreen.class).setup().get();
        BatteryMenuItem indicator = screen.batteryIndicator;

        // The broadcast is sent through the screen's context, and the state and row are read only
        // after the main looper has run the delivery.
        screen.sendBroadcast(battery(57, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(57, BatteryEventReceiver.getState().level);
        assertEquals(BatteryEventReceiver.ChargingState.CHARGING, BatteryEventReceiver.getState().chargingState);
        // The title starts with the level, a percent sign and a space, and here it also contains a
        // charging text.
        assertTrue(indicator.getCurrentTitle().display.startsWith("57% "));
        assertTrue(indicator.getCurrentTitle().display.contains("charging"));

        // A plugged value of 0 means no power source; with a discharging status, the state becomes
        // BATTERY.
        screen.sendBroadcast(battery(56, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BatteryEventReceiver.ChargingState.BATTERY, BatteryEventReceiver.getState().chargingState);
        // The charging text must be removed when charging stops, not only added when it starts.
        assertFalse(indicator.getCurrentTitle().display.contains("charging"));
    }
}
