/*
 * Handles a tap on a battery-page menu item by rebuilding the battery pages of the running
 * activity. If the item belongs to the content page, it re-anchors on that item and shows the
 * page; otherwise it hands the tap to the navigator's refresh action.
 */
package com.tallavia.prodigi.common.menu;

import app.menu.MenuItemAction;
import app.menu.MenuNavigator;
import app.menu2.MenuItem;

import com.tallavia.prodigi.common.application.CommonActivity;

public final class BatteryItemHandler implements MenuItemAction {
    @Override
    public void performAction(MenuNavigator menu, MenuItem item, int index) {
        // The cast requires the current CommonActivity instance to be a MenuActivityWithBattery;
        // any other type throws ClassCastException.
        final MenuActivityWithBattery instance = (MenuActivityWithBattery) CommonActivity.instance;

        instance.setupBatteryPages();

        if (item.getParent() == instance.contentPage) {
            menu.setAnchor(instance.contentPage, item, index);
            menu.showMenu(instance.contentPage, true);
        } else {
            MenuNavigator.REFRESH_ACTION.performAction(menu, item, index);
        }
    }
}
