/*
 * Closes any open dialogs on the Wi-Fi settings activity, then redisplays its settings items
 * through the activity's static helper.
 */
package app.wifi;

import com.tallavia.prodigi.common.wifiLocation.WifiSettingsActivity;

public class WifiSettingsReloadTask implements Runnable {
    public final WifiSettingsActivity activity;

    /**Constructs a new WifiSettingsReloadTask
     * @param activity The associated activity
     * */
    public WifiSettingsReloadTask(final WifiSettingsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        this.activity.dismissDialogs();
        WifiSettingsActivity.showSettingsItems(this.activity);
    }
}
