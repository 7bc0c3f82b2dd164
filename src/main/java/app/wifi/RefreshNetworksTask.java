package app.wifi;

import com.tallavia.prodigi.common.wifiLocation.ListNetworksActivity;

/**
 * Runs after a scan: clears the scan flag, rebuilds the list, and shows it only when at least one
 * network was found.
 */
public class RefreshNetworksTask implements Runnable {
    public final ListNetworksActivity.ScanItem holder;

    /**Constructs a new RefreshNetworksTask
     * @param holder The associated holder
     * */
    public RefreshNetworksTask(final ListNetworksActivity.ScanItem holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Cleared first so a new scan can be started while the list is being rebuilt.
        holder.scanStarted = false;
        holder.activity.refreshList();

        if (!holder.activity.detectedNetworksCategory.getItems().isEmpty()) {
            holder.activity.menuController2.showMenu(holder.activity.detectedNetworksCategory, true);
        }
    }
}
