/*
 * Runs when a scan finishes: clears the scan item's in-progress flag, rebuilds the network list,
 * and moves to the detected networks menu only when something was found.
 */
package app.wifi;

import com.tallavia.prodigi.common.wifiLocation.ListNetworksActivity;

public class RefreshNetworksTask implements Runnable {
    public final ListNetworksActivity.ScanItem scanItem;

    /**Constructs a new RefreshNetworksTask
     * @param scanItem The associated scan item
     * */
    public RefreshNetworksTask(final ListNetworksActivity.ScanItem scanItem) {
        this.scanItem = scanItem;
    }

    @Override
    public void run() {
        scanItem.scanStarted = false;
        scanItem.activity.refreshList();

        // With no detected networks the current menu stays on screen.
        if (!scanItem.activity.detectedNetworksCategory.getItems().isEmpty()) {
            scanItem.activity.menuNavigator.showMenu(scanItem.activity.detectedNetworksCategory, true);
        }
    }
}
