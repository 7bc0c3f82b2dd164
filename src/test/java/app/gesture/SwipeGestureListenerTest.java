/*
 * Drives the touch handling of menu screens with synthetic multi-finger MotionEvents and the main
 * looper clock. Five fingers held for the long-press timeout start the home launcher. Dropping to
 * three fingers before the timeout starts nothing. A screen that has just suppressed taps ignores
 * a tap made right away but counts one made later, which the TapCountingMenu subclass makes
 * visible.
 */
package app.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.menu.MenuNavigatorTest.TwoLevelMenuActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeGestureListenerTest {

    /** A menu screen that counts the single taps it is given. */
    public static class TapCountingMenu extends TwoLevelMenuActivity {
        /**
         * Raised by onSingleTap, so a test can see whether a tap reached the screen.
         */
        int taps;

        @Override
        public void onSingleTap(MotionEvent e) {
            taps++;
        }
    }

    /**
     * Builds one event with count finger pointers whose ids run from 0 to count-1. They are spread
     * 50 px apart on one row (x = 100, 150, 200, and so on, all at y = 200), and every event is
     * stamped with the current uptime.
     */
    private static MotionEvent fingers(int count, int action) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 50 * i;
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after the coords are metaState 0, buttonState 0, xPrecision 1, yPrecision
        // 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static MotionEvent fingerDown(int count) {
        // Packs the index of the newest pointer into the action. For example, count 3 gives
        // ACTION_POINTER_DOWN with pointer index 2 shifted by ACTION_POINTER_INDEX_SHIFT.
        return fingers(count, MotionEvent.ACTION_POINTER_DOWN | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
    }

    @Test
    public void fiveFingerLongPressExitsToTheLauncher() {
        TwoLevelMenuActivity activity = Robolectric.buildActivity(TwoLevelMenuActivity.class).setup().get();
        activity.dispatchTouchEvent(fingers(1, MotionEvent.ACTION_DOWN));
        // Adds fingers one at a time, so the handler sees 2, 3, 4 and then 5 pointers down.
        for (int count = 2; count <= 5; count++) {
            activity.dispatchTouchEvent(fingerDown(count));
        }

        // Advancing by exactly LONG_PRESS_TIMEOUT is enough for the five-finger long press to
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TouchGestureHandler.LONG_PRESS_TIMEOUT));

        // The exit shows up as a started MAIN intent in the home category.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void liftingBackToThreeFingersCancelsTheLongPress() {
        TwoLevelMenuActivity activity = Robolectric.buildActivity(TwoLevelMenuActivity.class).setup().get();
        activity.dispatchTouchEvent(fingers(1, MotionEvent.ACTION_DOWN));
        for (int count = 2; count <= 4; count++) {
            activity.dispatchTouchEvent(fingerDown(count));
        }
        // Lifts pointer index 3 out of a four-finger event, leaving three fingers down before the
        // timeout runs out.
        activity.dispatchTouchEvent(fingers(4, MotionEvent.ACTION_POINTER_UP | (3 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TouchGestureHandler.LONG_PRESS_TIMEOUT));

        // No activity was started, so the pending long press was dropped.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** One finger down and up, then the wait until the tap is confirmed as single. */
    private static void tap(TapCountingMenu activity) {
        activity.dispatchTouchEvent(fingers(1, MotionEvent.ACTION_DOWN));
        activity.dispatchTouchEvent(fingers(1, MotionEvent.ACTION_UP));
        // The extra 50 ms beyond getDoubleTapTimeout keeps the wait clear of the boundary, so no
        // second tap can still be expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    @Test
    public void aTapWhileTapsAreSuppressedReachesNoScreen() {
        TapCountingMenu activity = Robolectric.buildActivity(TapCountingMenu.class).setup().get();
        // suppressTaps is called right before the tap, so the tap falls inside the suppressed
        // window.
        activity.getInputHelper().suppressTaps();
        tap(activity);
        assertEquals(0, activity.taps);

        // Past the 500 ms, a tap reaches the screen again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(activity);
        assertEquals(1, activity.taps);
    }
}
