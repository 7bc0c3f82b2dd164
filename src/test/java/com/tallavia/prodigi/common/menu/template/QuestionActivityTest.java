/*
 * Opens QuestionActivity with a question given as a string resource and checks both answers: the
 * settings_yes option finishes with result 102, and the settings_no option finishes with 101. The
 * first test turns speech on through SpeechStandIn and follows what is spoken as the D-pad moves
 * between options. The second test clicks the row it finds by label, so it does not depend on the
 * order of the options.
 */
package com.tallavia.prodigi.common.menu.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import app.menu2.BaseMenuItem;

import com.tallavia.prodigiupdater.R;

import app.preferences.SettingsManager;
import ttsstandin.TtsStandInService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest {

    private QuestionActivity ask() {
        // The settings instance is static, so it is cleared here; otherwise speech turned on in
        // another test would carry into this one.
        SettingsManager.instance = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class)
                .putExtra("QuestionInt", R.string.table_of_content);
        QuestionActivity activity = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void press(QuestionActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row showing the given option's label. */
    private int row(QuestionActivity activity, int label) {
        for (int i = 0; i < activity.menuNavigator.currentMenu.getItems().size(); i++) {
            BaseMenuItem item = (BaseMenuItem) activity.menuNavigator.currentMenu.getItems().get(i);
            if (item.title.display.equals(activity.getString(label))) {
                // List positions count header views before the menu items, so the header count is
                // added to the item index; for example, with one header, item 1 sits at row 2.
                return activity.menuNavigator.menuView.listView.getHeaderCount() + i;
            }
        }
        throw new AssertionError("option not shown");
    }

    @Test
    public void installOptionReturns102() {
        QuestionActivity activity = ask();
        assertEquals(activity.getString(R.string.table_of_content),
                activity.menuNavigator.menuView.titleView.getText().toString());
        TtsStandInService tts = SpeechStandIn.bind();
        activity.onChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // On a change, the screen speaks the question first, then the number of items, then the
        // focused option, which starts on settings_no.
        assertEquals(Arrays.asList(activity.getString(R.string.table_of_content), "Two items",
                activity.getString(R.string.settings_no)), tts.spokenTexts);

        // In speech mode the down key moves the focus to the other option, which is spoken, and
        // enter activates it.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // The last spoken text shows which option the focus moved to.
        assertEquals(activity.getString(R.string.settings_yes), tts.spokenTexts.get(tts.spokenTexts.size() - 1));
        press(activity, KeyEvent.KEYCODE_ENTER);

        assertEquals(102, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void abortOptionReturns101() {
        QuestionActivity activity = ask();

        // performItemClick takes a list position, so it needs the header-adjusted row rather than
        // the item index.
        activity.menuNavigator.menuView.listView.performItemClick(null, row(activity, R.string.settings_no), 0);

        assertEquals(101, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
