/*
 * Drives TableOfContentsActivity with key events under Robolectric. The activity opens with three
 * chapter titles and paragraphs and a starting position of 1. The test moves down with the D-pad,
 * activates with Enter, and then checks the result and position the activity finishes with. Each
 * helper idles the main looper, so posted work runs before the next assertion.
 */
package com.tallavia.prodigi.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import app.menu2.BaseMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TableOfContentsActivityTest {

    private TableOfContentsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TableOfContentsActivity.class)
                .putStringArrayListExtra("chaptersTitle", new ArrayList<>(Arrays.asList("One", "Two", "Three")))
                .putStringArrayListExtra("chaptersParagraphs", new ArrayList<>(Arrays.asList("a", "b", "c")))
                .putExtra("chaptersPosition", 1);
        // setup() takes the activity through create, start and resume, and idling afterwards runs
        // any work posted during startup before the menu is read.
        TableOfContentsActivity activity = Robolectric.buildActivity(TableOfContentsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Sends a full press, down then up, so a handler that acts on either half of the key sees it;
     * idling then runs whatever the press posted.
     */
    private void press(TableOfContentsActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void movingToAChapterAndActivatingReturnsItsPosition() {
        TableOfContentsActivity activity = open();
        // The position 1 passed in the extras selects the second title, "Two", at start.
        assertEquals("Two", ((BaseMenuItem) activity.menuNavigator.getCurrentItem()).title.display);

        // Started in touch mode: the first key press only brings the selection back.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Three", ((BaseMenuItem) activity.menuNavigator.getCurrentItem()).title.display);
        press(activity, KeyEvent.KEYCODE_ENTER);

        assertEquals(28351, shadowOf(activity).getResultCode());
        // From "Two", two down presses, one of them used to leave touch mode, end on index 2, and
        // that index is returned under headingPositionToRead.
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("headingPositionToRead", -1));
        assertTrue(activity.isFinishing());
    }
}
