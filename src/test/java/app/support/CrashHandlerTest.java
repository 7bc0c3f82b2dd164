/*
 * Checks the crash path of the common screens. A crash passed to the default uncaught handler sets
 * the CRASHED_APP preference. The next InfoDialogActivity opened then consumes that flag, skips
 * its menu, finishes and starts a chooser intent for the report. The previous default handler is
 * restored after each test.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.preferences.SettingsManager;

import com.tallavia.prodigi.common.menu.template.InfoDialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * Read when the test object is created, before any test replaces the handler, so
     * restoreHandler can put it back.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    private InfoDialogActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoDialogActivity.class)
                .putExtra("MessageString", "Hello");
        return Robolectric.buildActivity(InfoDialogActivity.class, intent).setup().get();
    }

    @Test
    public void crashIsFlaggedAndTheNextScreenOffersTheReportInsteadOfItsContent() {
        // Cleared so settings from an earlier test do not reach this one.
        SettingsManager.instance = null;
        // Stands for the system's handler, which would end the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        InfoDialogActivity first = open();
        // With no crash recorded, the first screen reports false.
        assertFalse(first.checkAndMarkCrashed());

        // The handler called here is whichever default is in place after the screen opened;
        // because calling it sets CRASHED_APP, the screen's setup must have installed it.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(first);
        assertTrue(preferences.getBoolean("CRASHED_APP", false));

        InfoDialogActivity next = open();

        assertTrue(next.checkAndMarkCrashed());
        assertNull(next.menuNavigator);
        assertTrue(next.isFinishing());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(next).getNextStartedActivity().getAction());
        // The flag is removed once the report has been offered, so it is offered only once.
        assertFalse(preferences.contains("CRASHED_APP"));
    }
}
