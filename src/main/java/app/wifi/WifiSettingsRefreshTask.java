/*
 * Rebuilds the Wi-Fi settings screen: closes any open dialogs first, then asks the activity class
 * to show its settings items again for this activity.
 */
package app.wifi;

import com.tallavia.prodigi.common.wifiLocation.WifiSettingsActivity;

public class WifiSettingsRefreshTask implements Runnable {
    public final WifiSettingsActivity activity;

    /**Constructs a new WifiSettingsRefreshTask
     * @param activity The associated activity
     * */
    public WifiSettingsRefreshTask(final WifiSettingsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        this.activity.dismissDialogs();
        WifiSettingsActivity.showSettingsItems(this.activity);
    }
}
