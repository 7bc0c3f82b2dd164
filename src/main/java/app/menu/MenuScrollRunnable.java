/*
 * Deferred smooth scroll of a menu list by a pixel delta.
 */
package app.menu;

import com.tallavia.prodigi.common.menu.MenuListView;

public class MenuScrollRunnable implements Runnable {
    public final MenuListView listView;
    public final int delta;
    public MenuScrollRunnable(MenuListView listView, int delta) {
        this.listView = listView;
        this.delta = delta;
    }


    public void run() {
        // Duration grows with distance: the absolute value of delta times PANNING_FACTOR,
        // truncated to int, so up and down scrolls of equal size take the same time.
        listView.smoothScrollBy(delta, (int) Math.abs(delta * MenuListView.PANNING_FACTOR));
    }
}
