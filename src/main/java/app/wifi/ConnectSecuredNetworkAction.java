/*
 * Menu action for networks already saved on the device: it reconnects from the stored
 * configuration without asking for credentials, with the item receiving the outcome callbacks.
 */
package app.wifi;

import app.menu2.ItemAction;

public class ConnectSecuredNetworkAction implements ItemAction {

    public final WifiNetworkItem item;

    /**Constructs a new ConnectSecuredNetworkAction
     * @param item The associated wifi item
     * */
    public ConnectSecuredNetworkAction(final WifiNetworkItem item) {
        this.item = item;
    }

    @Override
    public void run() {
        item.wifiConnector.connectToSavedNetwork(item.ssid,
                null,
                item);
        item.activity.showAccessibleDialog(false);
    }
}
