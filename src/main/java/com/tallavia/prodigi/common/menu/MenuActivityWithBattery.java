/*
 * Builds a content page and, when a battery is reported present, puts a battery indicator first on
 * it, then keeps that indicator's title current from power-state callbacks. setupContent creates
 * the page through the subclass and fills it through setupBatteryPages, which clears it, adds the
 * indicator and then calls the subclass's setupPages. It then registers the page and anchors on
 * the first content row. Power and focus-reset callbacks update the indicator, and they scroll
 * back to it only while the battery page is the navigator's current menu.
 */
package com.tallavia.prodigi.common.menu;

import android.os.Bundle;

import app.menu.MenuNavigator;
import app.menu2.ArrowMenuItem;
import app.menu2.BatteryMenuItem;
import app.menu2.MenuContainer;

import com.tallavia.prodigi.common.system.BatteryEventReceiver;

/**
 * An Activity that has support for battery percentage and charging status updates.
 */
public abstract class MenuActivityWithBattery extends StaticMenuActivity {

    public BatteryMenuItem batteryIndicator;
    public MenuContainer batteryRootPage;

    /**
     * Null until setupContent assigns it; setupBatteryPages dereferences it, so that method must
     * not run earlier.
     */
    public ArrowMenuItem contentPage;

    @Override
    public boolean onPowerStateChanged(final int percent, final boolean charging, final boolean docked) {
        if (batteryIndicator != null) {
            batteryIndicator.updateBatteryTitle(percent, charging);

            // Returns true only when the visible page was scrolled back to the indicator;
            // updateKeepScreenOn runs on both paths.
            if (menuNavigator.currentMenu == batteryRootPage) {
                MenuNavigator.SCROLL_ACTION.performAction(menuNavigator, batteryIndicator, 0);
                updateKeepScreenOn();
                return true;
            }
        }
        updateKeepScreenOn();
        return false;
    }

    @Override
    public void onResetFocus() {
        if (batteryIndicator != null) {
            batteryIndicator.resetBattery();
            if (menuNavigator.currentMenu == batteryRootPage) {
                MenuNavigator.SCROLL_ACTION.performAction(menuNavigator, batteryIndicator, 0);
            }
        }
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        // Create the content page
        contentPage = createContentPage();

        setupBatteryPages();

        menuNavigator.registerMenu(contentPage);
        // Index 1 skips the battery indicator at index 0 when one was added, so the anchor lands
        // on the first subclass item either way.
        int startingIndex = BatteryEventReceiver.getState().present ? 1 : 0;

        menuNavigator.setAnchorOnScreen(contentPage, contentPage.getItems().get(startingIndex), startingIndex);
    }

    public void setupBatteryPages() {
        // Clearing first lets this method run again, as BatteryItemHandler does, without
        // duplicating the indicator or the subclass's items.
        contentPage.clearChildren();
        if (BatteryEventReceiver.getState().present) {
            // Add the battery indicator to the content page
            batteryRootPage = contentPage;
            batteryIndicator = new BatteryMenuItem();
            contentPage.addChild(batteryIndicator);

            // Set initial battery level if known
            BatteryEventReceiver.BatteryState battery = BatteryEventReceiver.getState();
            // A level of -1 leaves the default title until the first onPowerStateChanged call
            // supplies one.
            if (battery.level != -1) {
                batteryIndicator.updateBatteryTitle(battery.level, battery.chargingState == BatteryEventReceiver.ChargingState.CHARGING);
            }
        }

        setupPages();
    }

    public abstract void setupPages();

    public abstract ArrowMenuItem createContentPage();
}
