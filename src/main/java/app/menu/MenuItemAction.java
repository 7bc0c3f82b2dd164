/*
 * Callback run against the navigator for a menu item at a list position.
 */
package app.menu;

import app.menu2.MenuItem;

public interface MenuItemAction {
    void performAction(MenuNavigator navigator, MenuItem item, int position);
}
