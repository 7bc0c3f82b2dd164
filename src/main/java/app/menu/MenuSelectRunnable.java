/*
 * Gives accessibility focus to a row of the current menu. It prefers the index saved for that menu
 * in menuStates and otherwise uses the top visible row. Adapter positions are converted to indexes
 * among the list's attached children before lookup.
 */
package app.menu;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

import com.tallavia.prodigi.common.menu.MenuView;

public class MenuSelectRunnable implements Runnable {
    public final MenuNavigator controller;

    public MenuSelectRunnable(MenuNavigator controller) {
        this.controller = controller;
    }


    public void run() {
        MenuItemState state = this.controller.menuStates.get(this.controller.currentMenu);
        int position;
        int offset;
        if (state != null && state.index != -1) {
            position = state.index;
            MenuView menuView = this.controller.menuView;
            // Index 0 is used as a child index directly; later indexes are shifted by the gap
            // between the top and first visible positions.
            if (position > 0) {
                offset = menuView.listView.getTopVisiblePosition() - menuView.listView.getFirstVisiblePosition();
            } else {
                offset = 0;
            }

            // getChildAt returns null for an index outside the attached children, so a row that is
            // not laid out is skipped.
            View child = menuView.listView.getChildAt(position + offset);
            if (child != null) {
                child.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            }

        } else {
            MenuView menuView = this.controller.menuView;
            position = menuView.listView.getTopVisiblePosition();
            ListView listView = menuView.listView;
            offset = listView.getFirstVisiblePosition();
            // Example: top visible 7 and first visible 5 give child index 2.
            View child = listView.getChildAt(position - offset);
            if (child != null) {
                child.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            }

        }
    }
}
