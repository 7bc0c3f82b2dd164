/*
 * Redraws the activity's current menu by showing it again through the navigator with the flag set
 * to true, and can be posted to run later.
 */
package app.menu;

import com.tallavia.prodigi.common.menu.AbstractMenuActivity;

public class MenuRefreshTask implements Runnable {

    public final AbstractMenuActivity activity;

    public MenuRefreshTask(AbstractMenuActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.menuNavigator.showMenu(activity.menuNavigator.currentMenu, true);
    }
}
