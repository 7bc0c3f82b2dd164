/*
 * Remembers an item and its index for one menu, with -1 meaning no index is saved.
 */
package app.menu;

import app.menu2.MenuItem;

public class MenuItemState {

    public MenuItem item = null;

    public int index = -1;

    public MenuItemState() {
    }
}
