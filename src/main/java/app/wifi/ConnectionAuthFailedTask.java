/*
 * Runnable posted to the UI thread when authentication fails: it hides the keyboard, closes any
 * open dialogs, then shows a one-button failure notice whose OK reopens password entry.
 */
package app.wifi;

import app.menu2.ItemAction;
import app.menu2.SingleActionGroup;

import com.tallavia.prodigiupdater.R;

public class ConnectionAuthFailedTask implements Runnable {
    public final WifiNetworkItem item;

    /**Constructs a new ConnectionAuthFailedTask
     * @param item The associated wifi item
     * */
    public ConnectionAuthFailedTask(final WifiNetworkItem item) {
        this.item = item;
    }

    @Override
    public void run() {
        item.activity.hideKeyboard();
        item.activity.dismissDialogs();

        final SingleActionGroup failedDialog = new SingleActionGroup(
                R.string.settings_wifi_authentication_failed,
                R.string.settings_ok);

        // Each press builds a new entry form (its constructor registers it with the navigator) and
        // parents it to the network list.
        failedDialog.actionItem.handler = new ItemAction() {
            @Override
            public void run() {
                final WifiNetworkItem.PasswordEntryItem passwordItem = item.new PasswordEntryItem();
                passwordItem.setParent(item.listItem);
                item.navigator.showMenu(passwordItem, true);
            }
        };
        item.navigator.registerMenu(failedDialog);
        item.navigator.showMenu(failedDialog, true);
    }
}
