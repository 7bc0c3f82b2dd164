package com.tallavia.prodigi.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import app.overlay.battery.BlueLightFilter;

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
        context = RuntimeEnvironment.getApplication();
    }

    private WindowManagerImpl startWithFilterLevel(int level) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("listBlueLightFilterPref", level).commit();
        Robolectric.buildService(AlwaysOnService.class).create().startCommand(0, 1);
        return (WindowManagerImpl) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Test
    public void filterSettingOnAddsTheTintOverlay() {
        WindowManagerImpl windowManager = startWithFilterLevel(2);

        BlueLightFilter filter = BlueLightFilter.getInstance();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(filter.overlayLayout));
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, filter.layoutParams.type);
        assertEquals((int) BlueLightFilter.levelColors.get(2),
                ((android.graphics.drawable.ColorDrawable) filter.overlayLayout.getBackground()).getColor());
    }

    @Test
    public void filterSettingOffAddsNoOverlay() {
        WindowManagerImpl windowManager = startWithFilterLevel(0);

        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().isEmpty());
    }
}
