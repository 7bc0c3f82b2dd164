package com.tallavia.prodigi.common.menu.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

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
        TtsStandInService tts = SpeechStandIn.bind();
        Intent next = new Intent("com.tallavia.prodigiupdater.NEXT");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoDialogActivity.class)
                .putExtra("MessageString", "Update installed")
                .putExtra("intent_extra", next);
        InfoDialogActivity activity = Robolectric.buildActivity(InfoDialogActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Update installed", activity.menuController2.menuView.titleView.getText().toString());
        System.out.println("SPOKEN " + tts.spokenTexts);

        ListView list = activity.menuController2.menuView.listView;
        list.performItemClick(null, 0, 0);

        assertEquals(next.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
