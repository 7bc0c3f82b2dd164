/*
 * Opens InfoDialogActivity with a message and a follow-up intent, then checks that the title shows
 * the message. It turns speech on through SpeechStandIn and checks that the message and then "OK"
 * are spoken. Finally it clicks the first list row and expects the follow-up intent to start and
 * the activity to finish.
 */
package com.tallavia.prodigi.common.menu.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.preferences.SettingsManager;

import java.util.Arrays;

import org.junit.Test;
import ttsstandin.TtsStandInService;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoDialogActivityTest {

    @Test
    public void okShowsMessageThenStartsFollowUpAndFinishes() {
        // The settings instance is static, so clearing it keeps a speech setting saved by an
        // earlier test out of this one.
        SettingsManager.instance = null;
        Intent next = new Intent("com.tallavia.prodigiupdater.NEXT");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoDialogActivity.class)
                .putExtra("MessageString", "Update installed")
                .putExtra("intent_extra", next);
        InfoDialogActivity activity = Robolectric.buildActivity(InfoDialogActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Update installed", activity.menuNavigator.menuView.titleView.getText().toString());
        // Speech turned on by a settings import: the screen re-shows its message and speaks it.
        TtsStandInService tts = SpeechStandIn.bind();
        activity.onChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Update installed", "OK"), tts.spokenTexts);

        ListView list = activity.menuNavigator.menuView.listView;
        // Clicks position 0 with no view; OK is the only option spoken above, so it is the row
        // being clicked.
        list.performItemClick(null, 0, 0);

        // Only the action is compared, because the started intent need not be the same object as
        // the one placed in the extras.
        assertEquals(next.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
