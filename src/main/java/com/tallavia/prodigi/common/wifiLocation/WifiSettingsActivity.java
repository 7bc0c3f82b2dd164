/*
 * Top-level Wi-Fi settings screen with an on/off toggle and entries that open the
 * detected-networks and saved-networks lists, both disabled while Wi-Fi is off. onCreate builds
 * and registers settingsCategory, and onResume shows it each time the activity comes back to the
 * foreground. In quick-config mode, returning from either list with an active Wi-Fi connection
 * that is not the camera finishes this screen with RESULT_OK. Pressing back reports RESULT_OK only
 * when Wi-Fi is enabled. Scan outcomes arrive through ScanListener and are handed to the UI
 * thread.
 */
package com.tallavia.prodigi.common.wifiLocation;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import app.menu.MenuItemAction;
import app.menu.MenuNavigator;
import app.menu2.ArrowMenuItem;
import app.menu2.ExternalMenuItem;
import app.menu2.ItemAction;
import app.menu2.MenuItem;
import app.settings.prefs.PreferenceItemWrapper;
import app.wifi.ScanListener;
import app.wifi.WifiConnector;
import app.wifi.WifiSettingsRefreshTask;
import app.wifi.WifiSettingsReloadTask;
import app.wifi.WifiToggleItem;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.DynamicMenuActivity;
import com.tallavia.prodigiupdater.R;

public class WifiSettingsActivity extends DynamicMenuActivity implements ScanListener {
    public ArrowMenuItem settingsCategory;
    public WifiToggleItem wifiStatus;

    public boolean quickConfig;

    /**
     * Attached as the group of the toggle wrapper in onCreate; when run, it shows the accessible
     * dialog if Wi-Fi reads as enabled and otherwise shows the settings menu again.
     */
    public final MenuItemAction toggleListener;

    public WifiSettingsActivity() {
        quickConfig = false;
        toggleListener = new MenuItemAction() {
            @Override
            public void performAction(final MenuNavigator navigator, final MenuItem item, final int itemPosition) {
                if (wifiStatus.isWifiEnabled()) {
                    showAccessibleDialog(false);
                } else {
                    showSettingsItems(WifiSettingsActivity.this);
                }
            }
        };
    }

    public static void showSettingsItems(final WifiSettingsActivity activity) {
        activity.menuNavigator.showMenu(activity.settingsCategory, true);
    }

    @Override
    public void onSuccess() {
        // Both scan callbacks pass their work to runOnUiThread, so the menu changes run on the UI
        // thread whichever thread calls them.
        runOnUiThread(new WifiSettingsRefreshTask(this));
    }

    @Override
    public void onFail() {
        runOnUiThread(new WifiSettingsReloadTask(this));
    }

    public class DetectedNetworksEntry extends ExternalMenuItem {

        public DetectedNetworksEntry() {
            super(R.string.settings_detected_wifi_networks_sub_cat);

            handler = new ItemAction() {
                @Override
                public void run() {
                    // The current quickConfig value is forwarded so ListNetworksActivity builds
                    // its items in the same mode, and menu closure is not announced.
                    Intent intent = new Intent(WifiSettingsActivity.this, ListNetworksActivity.class);
                    intent.putExtra("AnnounceMenuClosure", false);
                    intent.putExtra("extra_quick_config", quickConfig);
                    // Both entries use request code 2001, and onActivityResult does not check it,
                    // so the quick-config check runs after either list closes.
                    startActivityForResult(intent, 2001);
                }
            };
        }

        @Override
        public boolean isEnabled() {
            return wifiStatus.isWifiEnabled();
        }
    }

    public class SavedNetworksEntry extends ExternalMenuItem {
        public SavedNetworksEntry() {
            super(R.string.settings_saved_wifi_networks_sub_cat);

            handler = new ItemAction() {
                @Override
                public void run() {
                    Intent intent = new Intent(WifiSettingsActivity.this, ListSavedNetworksActivity.class);
                    intent.putExtra("AnnounceMenuClosure", false);
                    startActivityForResult(intent, 2001);
                }
            };
        }

        @Override
        public boolean isEnabled() {
            // Also disabled when no network is saved, since the saved list would only show its
            // empty alert.
            return wifiStatus.isWifiEnabled() && !WifiConnector.getInstance().getSavedNetworks().isEmpty();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Outside quick-config mode, the result goes straight to the superclass.
        if (quickConfig) {
            // Check that the device is connected through Wi-Fi
            Context context = CommonApplication.context;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            boolean wifiConnected = false;
            // wifiConnected becomes true only when Wi-Fi is on and available, the Wi-Fi network
            // reports connected, and it is also the active network; a device with Wi-Fi connected
            // but mobile data active leaves it false.
            if (wifiManager != null && wifiManager.isWifiEnabled() && !WifiConnector.isWifiUnavailable(wifiManager)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wifiInfo != null && wifiInfo.isConnected()) {
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            wifiConnected = true;
                        }
                    }
                }
            }

            // Returning here skips super.onActivityResult, and the caller of this screen receives
            // RESULT_OK.
            if (wifiConnected && !WifiConnector.getInstance().isConnectedToCamera()) {
                setResult(RESULT_OK, new Intent());
                finish();
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        // The result is set before super.onBackPressed finishes the activity, so the caller learns
        // whether Wi-Fi was left on.
        if (wifiStatus.isWifiEnabled()) {
            setResult(RESULT_OK, resultIntent);
        } else {
            setResult(RESULT_CANCELED, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkAndMarkCrashed()) {
            return;
        }
        // From Android 6.0 (API 23) on, the launch activity of the app's own package is started
        // with extras asking it to handle only permissions and location services, while this
        // activity goes on building its menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Let the launcher activity handle the permissions and location services
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.tallavia.prodigiupdater");
            launchIntent.putExtra("extra_permission_only", true);
            launchIntent.putExtra("extra_need_location_services", true);
            startActivity(launchIntent);
        }

        settingsCategory = new ArrowMenuItem(R.string.settings_wifi_sub_cat);
        wifiStatus = new WifiToggleItem(this);
        PreferenceItemWrapper wifiToggle = new PreferenceItemWrapper(wifiStatus);
        wifiToggle.group = toggleListener;
        settingsCategory.addChild(wifiToggle);

        settingsCategory.addChild(new DetectedNetworksEntry());
        settingsCategory.addChild(new SavedNetworksEntry());

        menuNavigator.registerMenu(settingsCategory);

        // quickConfig stays false unless the extra is present; the entries read the field when
        // clicked, so setting it last is enough.
        if (getIntent().hasExtra("extra_quick_config")) {
            quickConfig = getIntent().getExtras().getBoolean("extra_quick_config");
        }
    }

    @Override
    public void onResume() {
        // The settings menu is shown again on every resume, including after a child list activity
        // closes.
        menuNavigator.showMenu(settingsCategory, true);
        super.onResume();
    }
}
