/*
 * Starts AlwaysOnService under Robolectric with settings written to shared preferences, then
 * inspects the views recorded by the window manager's shadow. The blue-light tests expect the tint
 * overlay in that level's color at level 2 and no view at level 0. They also expect the overlay
 * again when the service starts after being destroyed. The rapid-toggle tests expect a two-finger
 * gesture on the bar to start an activity in the listed package, and to do so even with exam mode
 * set in the imported preferences.
 */
package com.tallavia.prodigi.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import app.overlay.battery.BlueLightFilter;
import app.overlay.battery.RapidToggleBar;
import app.preferences.SettingsManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AlwaysOnServiceTest {

    private Context context;

    @Before
    public void setUp() {
        // Both are process-wide singletons; each test runs in a fresh application.
        AlwaysOnService.started = false;
        BlueLightFilter.instance = null;
        RapidToggleBar.instance = null;
        // Starting at index 0 makes the swipe open the first entry of the toggle list, which here
        // is the only one.
        RapidToggleBar.nextAppIndex = 0;
        SettingsManager.instance = null;
        context = RuntimeEnvironment.getApplication();
    }

    private WindowManagerImpl startWithFilterLevel(int level) {
        // The level is written before the service starts, because the service reads it when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("listBlueLightFilterPref", level).commit();
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(AlwaysOnService.class).create().startCommand(0, 1);
        return (WindowManagerImpl) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Test
    public void filterSettingOnAddsTheTintOverlay() {
        WindowManagerImpl windowManager = startWithFilterLevel(2);

        BlueLightFilter filter = BlueLightFilter.getInstance();
        // The window manager's shadow records every view added to it, and that record is how the
        // overlay's presence is checked.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(filter.overlayLayout));
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, filter.layoutParams.type);
        // levelColors maps a filter level to the overlay's background color, so level 2 here must
        // match the level stored in preferences.
        assertEquals((int) BlueLightFilter.levelColors.get(2),
                ((android.graphics.drawable.ColorDrawable) filter.overlayLayout.getBackground()).getColor());
    }

    @Test
    public void filterSettingOffAddsNoOverlay() {
        WindowManagerImpl windowManager = startWithFilterLevel(0);

        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().isEmpty());
    }

    @Test
    public void aServiceStartedAgainAfterItStoppedRestoresTheOverlay() {
        startWithFilterLevel(2);
        // A new service instance that is created and then destroyed stands for the service
        // stopping between the two starts.
        Robolectric.buildService(AlwaysOnService.class).create().destroy();

        WindowManagerImpl windowManager = startWithFilterLevel(2);

        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(BlueLightFilter.getInstance().overlayLayout));
    }

    private static MotionEvent fingers(int action, int count, float x) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Each pointer sits 20 pixels to the right of the one before it, starting at x, and y
            // stays at 0.
            coords[i].x = x + 20 * i;
        }
        // Down time and event time are both 5000. The values after the coordinates are meta state,
        // button state, x and y precision of 1, device id, edge flags, source and flags.
        return MotionEvent.obtain(5000, 5000, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Puts this app in the toggle list, starts the service and swipes two fingers across the bar, the second lifting first. */
    private Intent swipeTwoFingers() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("rapidToggleList", context.getPackageName()).commit();
        Robolectric.buildService(AlwaysOnService.class).create().startCommand(0, 1);
        View bar = RapidToggleBar.instance.overlayLayout;
        bar.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1, 0));
        // ACTION_POINTER_UP with pointer index 1 shifted into the action means the second of two
        // fingers lifts, at x 220, while the first moves from 0 to 200.
        bar.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200));
        // The activity is started through the application context, so the application's shadow is
        // where it shows up.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void twoFingerSwipeOpensTheNextToggleApp() {
        assertEquals(context.getPackageName(), swipeTwoFingers().getComponent().getPackageName());
    }

    @Test
    public void examModeWithExitToAndroidEnabledStillLetsTheSwipeOpenTheApp() {
        context.getSharedPreferences("imported", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("examModePref", true).putBoolean("examModeExitToAndroidPref", false).commit();
        // Building the settings instance after the imported values are written means it is created
        // with exam mode already present.
        SettingsManager.getInstance();

        assertEquals(context.getPackageName(), swipeTwoFingers().getComponent().getPackageName());
    }
}
