/*
 * Menu action that joins an open network through the item's connector, then shows the activity's
 * accessible dialog.
 */
package app.wifi;

import app.menu2.ItemAction;

public class ConnectOpenNetworkAction implements ItemAction {
    public final WifiNetworkItem item;

    /**Constructs a new ConnectOpenNetworkAction
     * @param item The associated wifi item
     * */
    public ConnectOpenNetworkAction(final WifiNetworkItem item) {
        this.item = item;
    }

    @Override
    public void run() {
        // Password and identity are empty and proxy is null; the item itself receives the
        // connection outcome callbacks.
        item.wifiConnector.connectNewNetwork(item.ssid,
                "",
                "",
                WifiConnector.SecurityType.NONE,
                null,
                item);
        item.activity.showAccessibleDialog(false);

    }
}
