/*
 * Exercises MenuNavigator through a small menu screen opened for key navigation. open() builds
 * each screen with startInTouchMode false and idles the looper, so every test starts on the root
 * menu with index 0 selected. The tests cover moving the selection, opening a submenu and going
 * back, running an action item, restoring saved state, the volume banner, the list's accessibility
 * events and banner modes, and closing with back at the root. TwoLevelMenuActivity is also reused
 * by the back-key and gesture tests.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import app.device.input.VolumeController;
import app.menu2.ActionMenuItem;
import app.menu2.ItemAction;
import app.menu2.SubmenuItem;
import app.menu2.VolumeMenuItem;

import com.tallavia.prodigi.common.menu.MenuListView;
import com.tallavia.prodigi.common.menu.StaticMenuActivity;
import com.tallavia.prodigiupdater.R;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityManager;

@RunWith(RobolectricTestRunner.class)
public class MenuNavigatorTest {

    /** A menu screen: an action item, a submenu holding one more action item, and the volume. */
    public static class TwoLevelMenuActivity extends StaticMenuActivity {
        /**
         * Kept so tests can compare navigator.currentMenu with the menus built here.
         */
        SubmenuItem root;
        SubmenuItem submenu;
        /**
         * Counts how often the first item's handler has run.
         */
        int actionRuns;

        @Override
        public void setupContent(Bundle savedInstanceState) {
            // Children are added at index 0 (action), 1 (submenu) and 2 (volume), and the move and
            // activate tests depend on that order.
            root = new SubmenuItem(R.string.settings_battery);
            ActionMenuItem action = new ActionMenuItem(R.string.settings_volume);
            action.handler = new ItemAction() {
                @Override
                public void run() {
                    actionRuns++;
                }
            };
            root.addChild(action);
            submenu = new SubmenuItem(R.string.settings_mode);
            submenu.addChild(new ActionMenuItem(R.string.settings_viewMode_capture));
            root.addChild(submenu);
            root.addChild(new VolumeMenuItem());
            // The registered root is the menu the navigator shows first, as the tests assert.
            menuNavigator.registerMenu(root);
        }
    }

    /** Opened by keys, as a screen started with "startInTouchMode" false. */
    private static TwoLevelMenuActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwoLevelMenuActivity.class)
                .putExtra("startInTouchMode", false);
        TwoLevelMenuActivity activity = Robolectric.buildActivity(TwoLevelMenuActivity.class, intent).setup().get();
        // Lets work posted during setup run before a test reads the navigator.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void menuMovesOpensSubmenuAndGoesBack() {
        TwoLevelMenuActivity activity = open();
        MenuNavigator navigator = activity.menuNavigator;
        assertSame(activity.root, navigator.currentMenu);
        assertEquals(0, navigator.getSelectedIndex());

        // moveDown returns true when the selection moved, here from index 0 to 1.
        assertTrue(navigator.moveDown());
        assertSame(activity.submenu, navigator.getCurrentItem());

        navigator.onActivate();
        assertSame(activity.submenu, navigator.currentMenu);

        // Back from the submenu returns to the root with the submenu entry still selected, and the
        // screen stays open.
        activity.onBackPressed();
        assertSame(activity.root, navigator.currentMenu);
        assertSame(activity.submenu, navigator.getCurrentItem());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void activatingAnActionItemRunsItsHandler() {
        TwoLevelMenuActivity activity = open();

        // Index 0 is selected, which is the action item, so activating it runs its handler once
        // and the navigator stays on the root.
        activity.menuNavigator.onActivate();

        assertEquals(1, activity.actionRuns);
        assertSame(activity.root, activity.menuNavigator.currentMenu);
    }

    @Test
    public void moveStopsAtTheEndsOfTheMenu() {
        MenuNavigator navigator = open().menuNavigator;

        // At index 0 moveUp fails. Two moves reach index 2, the last of three items, and a third
        // moveDown fails and leaves the selection at 2.
        assertFalse(navigator.moveUp());
        assertTrue(navigator.moveDown());
        assertTrue(navigator.moveDown());
        assertFalse(navigator.moveDown());
        assertEquals(2, navigator.getSelectedIndex());
    }

    @Test
    public void volumeItemOpensTheBannerWhoseUpButtonRaisesTheMusicVolume() {
        TwoLevelMenuActivity activity = open();
        AudioManager audio = VolumeController.getInstance().audioManager;
        // Starts the music stream at 5, so one press of each banner button can be checked as 6 and
        // then back to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MenuNavigator navigator = activity.menuNavigator;
        // Two moves select index 2, the volume item.
        navigator.moveDown();
        navigator.moveDown();

        navigator.onActivate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(navigator.bannerView.expanded);
        // Opening the banner leaves the volume itself unchanged at 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The up and down buttons are looked up by view id and handed to the click handler.
        activity.onButtonBannerClicked(activity.findViewById(R.id.imageview_button_up));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onButtonBannerClicked(activity.findViewById(R.id.imageview_button_down));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void restoringAMenuKeyBeyondTheRegisteredMenusShowsTheFirstMenu() {
        TwoLevelMenuActivity activity = open();
        MenuNavigator navigator = activity.menuNavigator;
        navigator.moveDown();
        navigator.onActivate();
        Bundle saved = new Bundle();
        // Key 5 is beyond any registered menu, so although the submenu is open, restoring this
        // state shows the root.
        saved.putInt("selectedMenuKey", 5);

        navigator.restoreState(saved);

        assertSame(activity.root, navigator.currentMenu);
    }

    @Test
    public void theListDropsItsContentChangeEventsAndLeavesNoFooterBehind() {
        MenuListView list = open().menuNavigator.menuView.listView;
        ShadowAccessibilityManager accessibility = shadowOf(
                (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE));
        // Enabled so the shadow would record any event the list does send.
        accessibility.setEnabled(true);

        // A content-changed event sent by the list reaches no one, even after the looper is idled.
        list.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(accessibility.getSentAccessibilityEvents().isEmpty());

        // Switching through both button banner modes and back to REGULAR must leave no footer
        // views on the list.
        list.setBannerMode(MenuListView.BannerMode.BUTTON_BANNER);
        list.setBannerMode(MenuListView.BannerMode.TWO_LINE_TITLE_BUTTON_BANNER);
        list.setBannerMode(MenuListView.BannerMode.REGULAR);
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void backAtTheRootMenuClosesTheScreen() {
        TwoLevelMenuActivity activity = open();

        // At the root there is no menu to go back to, so back finishes the activity.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }
}
