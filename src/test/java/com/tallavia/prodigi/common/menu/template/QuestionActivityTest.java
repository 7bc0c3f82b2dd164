package com.tallavia.prodigi.common.menu.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.menu2.BaseMenuItem;

import com.tallavia.prodigiupdater.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest {

    private QuestionActivity ask() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class)
                .putExtra("QuestionInt", R.string.table_of_content);
        QuestionActivity activity = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The row showing the given option's label. */
    private int row(QuestionActivity activity, int label) {
        for (int i = 0; i < activity.menuController2.currentMenu.getItems().size(); i++) {
            BaseMenuItem item = (BaseMenuItem) activity.menuController2.currentMenu.getItems().get(i);
            if (item.title.display.equals(activity.getString(label))) {
                return i;
            }
        }
        throw new AssertionError("option not shown");
    }

    @Test
    public void installOptionReturns102() {
        QuestionActivity activity = ask();
        assertEquals(activity.getString(R.string.table_of_content),
                activity.menuController2.menuView.titleView.getText().toString());

        activity.menuController2.menuView.listView.performItemClick(null, row(activity, R.string.settings_yes), 0);

        assertEquals(102, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void abortOptionReturns101() {
        QuestionActivity activity = ask();

        activity.menuController2.menuView.listView.performItemClick(null, row(activity, R.string.settings_no), 0);

        assertEquals(101, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
