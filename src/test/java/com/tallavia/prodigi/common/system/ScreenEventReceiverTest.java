/*
 * Checks that the system screen-off and screen-on broadcasts reach the open screen as onSleep and
 * onWakeUp calls. CountingScreen is a one-item StaticMenuActivity that only counts these two
 * calls. The main looper is idled after each broadcast so the delivery runs before the counts are
 * read.
 */
package com.tallavia.prodigi.common.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.menu2.CenteredMenuItem;
import app.menu2.SubmenuItem;
import app.speech.verbosity.LocalizedString;

import com.tallavia.prodigi.common.menu.StaticMenuActivity;
import com.tallavia.prodigiupdater.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenEventReceiverTest {

    /** A one-item screen that counts the wake and sleep calls it gets. */
    public static class CountingScreen extends StaticMenuActivity {
        int wakeUps;
        int sleeps;

        @Override
        public void setupContent(Bundle savedInstanceState) {
            SubmenuItem root = new SubmenuItem(R.string.settings_battery);
            root.addChild(new CenteredMenuItem(new LocalizedString("label")));
            // registerMenu hands the root to the navigator, which gives the screen a menu to show.
            menuNavigator.registerMenu(root);
        }

        @Override
        public void onWakeUp(int transition) {
            wakeUps++;
        }

        @Override
        public void onSleep() {
            sleeps++;
        }
    }

    @Test
    public void screenOffAndOnReachTheCurrentScreen() {
        CountingScreen screen = Robolectric.buildActivity(CountingScreen.class).setup().get();

        screen.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.sleeps);
        assertEquals(0, screen.wakeUps);

        screen.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen-on is sent after screen-off, so a wake-up follows a sleep just as it does on a
        // device.
        assertEquals(1, screen.wakeUps);
    }
}
