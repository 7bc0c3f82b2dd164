/*
 * Deferred call that selects one list position, so the selection can be posted and applied later.
 */
package app.menu;

import com.tallavia.prodigi.common.menu.MenuListView;

public class MenuSelectionRunnable implements Runnable {
    public final MenuListView listView;
    public final int position;

    public MenuSelectionRunnable(MenuListView listView, int position) {
        this.listView = listView;
        this.position = position;
    }

    public void run() {
        this.listView.setSelection(this.position);
    }
}
