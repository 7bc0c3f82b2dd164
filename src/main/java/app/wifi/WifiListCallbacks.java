package app.wifi;

/**
 * Callback interface for WifiList to inform different WiFi connection states.
 */
public interface WifiListCallbacks {
    /**
     * Wifi is enabled and will start scanning.
     */
    void onRefresh();

    /**
     * The WiFi scanning has finished.
     */
    void onScanFinished();
}
