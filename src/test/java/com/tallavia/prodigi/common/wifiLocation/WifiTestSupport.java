/*
 * Static helpers for the wifi tests that read and seed Robolectric's WifiManager and
 * ConnectivityManager shadows through CommonApplication.context. save and configured both wrap the
 * SSID in double quotes, the form WifiConfiguration.SSID uses for plain names, so configured finds
 * what save added. setWifiConnected and setConnectedSsid change only shadow state, which the code
 * under test sees on its next read. resetConnector is meant to run after each test.
 */
package com.tallavia.prodigi.common.wifiLocation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tallavia.prodigi.common.application.CommonApplication;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import app.wifi.WifiConnector;

/** Fills Robolectric's wifi and connectivity shadows for the wifi tests. */
final class WifiTestSupport {

    private WifiTestSupport() {
    }

    static WifiManager wifiManager() {
        return (WifiManager) CommonApplication.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Builds a ScanResult by setting its public fields directly. level is the signal strength in
     * dBm as Android reports it, and capabilities is the raw security string.
     */
    static ScanResult scan(String ssid, int level, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        result.capabilities = capabilities;
        return result;
    }

    /**
     * Returns the network id that addNetwork assigns.
     */
    static int save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        return wifiManager().addNetwork(config);
    }

    static void setWifiConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) CommonApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        // The active network is set only when connected. When disconnected, any earlier active
        // info is left as it was.
        if (connected) {
            shadowOf(cm).setActiveNetworkInfo(info);
        }
    }

    /**
     * The SSID is stored as given, without the quotes that save adds.
     */
    static void setConnectedSsid(String ssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifiManager()).setConnectionInfo(info);
    }

    /**
     * Returns the first configured network whose quoted SSID matches, or null when none matches.
     */
    static WifiConfiguration configured(String ssid) {
        for (WifiConfiguration config : wifiManager().getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /** The connector is a process-wide singleton: drop it (and its timers) between tests. */
    static void resetConnector() {
        WifiConnector connector = WifiConnector.instance;
        // Timers are cancelled only if an instance exists; the static field is cleared either way.
        if (connector != null) {
            connector.cancelTimer(connector.scanTimeout);
            connector.cancelTimer(connector.connectTimeout);
            connector.cancelTimer(connector.enableTimeout);
        }
        WifiConnector.instance = null;
    }
}
