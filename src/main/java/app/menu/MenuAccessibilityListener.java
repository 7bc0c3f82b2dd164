/*
 * Forwards down and up button presses to the menu navigator for the item and position held in its
 * public fields. It does nothing while no item is set.
 */
package app.menu;

import app.menu2.MenuItem;
import app.ui.events.ActivityCallbacks;

public class MenuAccessibilityListener extends ActivityCallbacks.NoOpActivityCallbacks {
    public MenuItem item;
    public int position;
    public final MenuNavigator controller;
    public MenuAccessibilityListener(MenuNavigator controller) {
        this.controller = controller;
    }

    @Override
    public void handleDownButton(int value) {
        if (this.item != null) {
            // Down runs performAction and up runs performItemAction; neither uses the button
            // value.
            controller.performAction(this.item, this.position, false);
        }

    }

    @Override
    public void handleUpButton(int value) {
        if (this.item != null){
            controller.performItemAction(this.item, this.position, false);
        }
    }
}
