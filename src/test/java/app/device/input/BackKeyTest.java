/*
 * Checks the back key on a menu screen opened for key navigation. A short press leaves a submenu
 * for the root and keeps the screen open. A press held for the long-press delay finishes the
 * activity without stepping back a level first.
 */
package app.device.input;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import app.menu.MenuNavigatorTest.TwoLevelMenuActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

    /**
     * Both events carry the same fixed down time and event time, so a hold is produced only by
     * advancing the main looper clock between down and up.
     */
    private static void key(TwoLevelMenuActivity activity, int action) {
        activity.dispatchKeyEvent(new KeyEvent(1000, 1000, action, KeyEvent.KEYCODE_BACK, 0));
    }

    @Test
    public void backKeyGoesBackOnceAndHeldClosesTheScreenFromASubmenu() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwoLevelMenuActivity.class)
                .putExtra("startInTouchMode", false);
        TwoLevelMenuActivity activity = Robolectric.buildActivity(TwoLevelMenuActivity.class, intent).setup().get();
        // Runs work posted during setup before the root menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Object root = activity.menuNavigator.currentMenu;
        activity.menuNavigator.moveDown();
        activity.menuNavigator.onActivate();
        assertNotSame(root, activity.menuNavigator.currentMenu);

        key(activity, KeyEvent.ACTION_DOWN);
        key(activity, KeyEvent.ACTION_UP);
        assertSame(root, activity.menuNavigator.currentMenu);
        assertFalse(activity.isFinishing());

        // Enters the submenu again, since after the back step the submenu entry is still selected,
        // so the long press starts below the root.
        activity.menuNavigator.onActivate();
        key(activity, KeyEvent.ACTION_DOWN);
        // Advancing by getLongPressDelay lets the long-press action fire before the key is
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.getLongPressDelay()));
        key(activity, KeyEvent.ACTION_UP);
        // The navigator is still in the submenu, so the held press finished the screen instead of
        // stepping back to the root.
        assertNotSame(root, activity.menuNavigator.currentMenu);
        assertTrue(activity.isFinishing());
    }
}
