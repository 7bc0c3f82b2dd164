/*
 * Builds a menu of the chapter titles passed in the launching intent, each item keyed by its
 * paragraph string. Picking an item sets result code 28351 with its index under
 * headingPositionToRead and closes the screen. When the passed position matches an item, the menu
 * is anchored on that item and shown.
 */
package com.tallavia.prodigi.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.menu2.ArrowMenuItem;
import app.menu2.ItemAction;
import app.menu2.KeyedMenuItem;
import app.menu2.SubmenuItem;
import app.speech.verbosity.LocalizedString;

import com.tallavia.prodigi.common.menu.StaticMenuActivity;
import com.tallavia.prodigiupdater.R;

import java.util.ArrayList;

public class TableOfContentsActivity  extends StaticMenuActivity {
    public final String logTag = TableOfContentsActivity.class.getName();

    @Override
    public void setupContent(Bundle savedInstanceState) {

        SubmenuItem menu = new ArrowMenuItem(R.string.table_of_content);
        final ArrayList<String> chaptersTitle = getIntent().getStringArrayListExtra("chaptersTitle");
        final ArrayList<String> chaptersParagraphs = getIntent().getStringArrayListExtra("chaptersParagraphs");
        final int chaptersPosition = getIntent().getIntExtra("chaptersPosition", 0);

        KeyedMenuItem currentChapterItem = null;
        // The paragraph list is read at the same index, so both lists must be non-null and the
        // paragraph list at least as long as the title list.
        for (int position = 0; position < chaptersTitle.size(); position++) {
            String title = chaptersTitle.get(position);
            String paragraph = chaptersParagraphs.get(position);
            KeyedMenuItem keyedMenuItem = new KeyedMenuItem(new LocalizedString(title, title), paragraph);
            // The anonymous handler needs an effectively final copy of the loop index.
            final int finalPosition = position;
            keyedMenuItem.handler = new ItemAction() {
                @Override
                public void run() {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("headingPositionToRead", finalPosition);
                    setResult(28351, returnIntent);
                    Log.i(logTag, paragraph);
                    finish();
                }
            };
            menu.addChild(keyedMenuItem);
            if (position == chaptersPosition) {
                currentChapterItem = keyedMenuItem;
            }
        }

        menuNavigator.registerMenu(menu);

        // With chaptersPosition out of range, for example 5 with three titles, nothing is anchored
        // and showMenu is not called here.
        if (currentChapterItem != null) {
            menuNavigator.setAnchorOnScreen(menu, currentChapterItem, chaptersPosition);
            menuNavigator.showMenu(menu, true);
        }
    }
}
