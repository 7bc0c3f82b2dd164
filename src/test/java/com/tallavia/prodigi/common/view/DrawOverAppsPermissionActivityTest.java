/*
 * Checks two things about DrawOverAppsPermissionActivity. First, five seconds after it starts, it
 * opens the system screen for granting this package the draw-over-other-apps permission. Second,
 * its dialog shows the message again after a layout state without text.
 */
package com.tallavia.prodigi.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawOverAppsPermissionActivityTest {

    @Test
    public void opensTheOverlayPermissionScreenForThisPackageAfterFiveSeconds() {
        DrawOverAppsPermissionActivity activity =
                Robolectric.buildActivity(DrawOverAppsPermissionActivity.class).setup().get();

        // Idling four seconds runs only the tasks due by then. peek leaves the started intent
        // queued for the check that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", intent.getAction());
        assertEquals("package:com.tallavia.prodigiupdater", intent.getDataString());
    }

    @Test
    public void theMessageShowsAgainAfterAStateWithoutText() {
        DrawOverAppsPermissionActivity activity =
                Robolectric.buildActivity(DrawOverAppsPermissionActivity.class).setup().get();

        // The first call is a state without text, and the second must make messageView visible
        // again.
        activity.dialog.updateLayout(false, false);
        activity.dialog.updateLayout(true, true);

        assertEquals(View.VISIBLE, activity.dialog.messageView.getVisibility());
    }
}
