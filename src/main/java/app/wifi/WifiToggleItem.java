package app.wifi;

import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import app.menu2.BaseMenuItem;
import app.menu2.MenuType;
import app.speech.verbosity.LocalizedString;

import java.util.Timer;

/**
 * Menu item that turns wifi on and off
 */
public class WifiToggleItem extends BaseMenuItem {

    /**
     * Handed to WifiConnector each time enabling starts a scan.
     */
    public final ScanListener scanListener;
    public final WifiConnector wifiHelper = WifiConnector.getInstance();
    /**
     * Local state shown in the title; it is set from the system when constructed and then changed
     * only by toggleScan.
     */
    public boolean enabled;

    /**
     * Constructor, saves a local scan listener to be set in WifiConnector when starting wifi scan
     *
     * @param scanListener listener handed to WifiConnector when a scan starts
     */
    public WifiToggleItem(final ScanListener scanListener) {
        super(R.string.settings_wifi, null);
        this.enabled = this.wifiHelper.wifiManager.isWifiEnabled();
        this.scanListener = scanListener;
    }

    @Override
    public MenuType getType() {
        return MenuType.ITEM;
    }

    @Override
    public LocalizedString getCurrentTitle() {
        return new LocalizedString(CommonApplication
                .context
                .getString(isWifiEnabled() ? R.string.settings_wifi_on : R.string.settings_wifi_off));
    }

    @Override
    public boolean toggle(final boolean forward) {
        toggleScan();
        return true;
    }

    @Override
    public boolean activate(final boolean fromTouch) {
        toggleScan();
        return true;
    }

    public boolean isWifiEnabled() {
        return this.enabled;
    }

    /**
     * Off: the flag is cleared first, and if the system refuses to disable, it is set back and the
     * method returns early. On: enables Wi-Fi, listens for scan results, and
     * starts a 10-second scan timeout.
     */
    public final void toggleScan() {
        if (this.enabled) {
            this.enabled = false;
            if (wifiHelper.wifiManager.isWifiEnabled()) {
                Log.i(WifiConnector.TAG, "Disabling wi-fi...");
                if (!wifiHelper.wifiManager.setWifiEnabled(false)) {
                    Log.w(WifiConnector.TAG, "Wi-fi could not be disabled!");
                    this.enabled = true;
                    return;
                }
                Log.i(WifiConnector.TAG, "Wi-fi disabled");
            }
            wifiHelper.ready = false;
        } else {
            this.enabled = true;
            wifiHelper.scanCallback = this.scanListener;
            Log.i(WifiConnector.TAG, "Enabling Wi-Fi to scan...");
            // The result is not checked; the scan start and its timeout go ahead whether or not
            // enabling succeeds.
            wifiHelper.wifiManager.setWifiEnabled(true);
            final IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // A receiver is registered on every enable.
            CommonApplication.context.registerReceiver(wifiHelper.wifiReceiver, filter);
            if (!wifiHelper.wifiManager.startScan()) {
                Log.i(WifiConnector.TAG, "Fail to start scan...");
            }
            // stop any pending scan timeout before scheduling a new one
            wifiHelper.cancelTimer(wifiHelper.scanTimeout);
            wifiHelper.scanTimeout = new Timer();
            // 10000 ms means a scan with no results is ended by ScanTimeoutTask after 10 seconds.
            wifiHelper.scanTimeout.schedule(new ScanTimeoutTask(wifiHelper), 10000L);
        }
    }
}
