/*
 * Builds a menu of the Wi-Fi networks the device can currently see, with saved networks before the
 * others, each SSID listed once, and a status row and scan button on top. onCreate creates the
 * WifiStateTracker, reads the quick-config flag, then calls refreshNetworks. refreshNetworks
 * rebuilds detectedNetworksCategory from the WifiManager's scan results and stores the filtered
 * results in the shared WifiConnector singleton. Pressing the scan item posts a delayed
 * RefreshNetworksTask, and refreshList rebuilds the list and re-registers its submenus with the
 * navigator. The supplicant-state receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.tallavia.prodigi.common.wifiLocation;

import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.menu2.ActionMenuItem;
import app.menu2.ArrowMenuItem;
import app.menu2.ItemAction;
import app.menu2.MenuContainer;
import app.menu2.MenuItem;
import app.menu2.MenuType;
import app.menu2.SingleActionGroup;
import app.speech.verbosity.LocalizedString;
import app.wifi.FinishActivityAction;
import app.wifi.RefreshNetworksTask;
import app.wifi.ScanLevelComparator;
import app.wifi.WifiConnector;
import app.wifi.WifiNetworkItem;
import app.wifi.WifiStateTracker;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.DynamicMenuActivity;
import com.tallavia.prodigiupdater.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class ListNetworksActivity extends DynamicMenuActivity {
    /**
     * Each pattern is used with find(), so it matches anywhere in ScanResult.capabilities; for
     * example "[WPA2-PSK-CCMP][ESS]" matches WPA_PATTERN.
     */
    public static final Pattern WPA_PATTERN = Pattern.compile("WPA");
    public static final Pattern WEP_PATTERN = Pattern.compile("WEP");
    public static final Pattern EAP_PATTERN = Pattern.compile("EAP");
    /**
     * Shared singleton whose scanResults list is overwritten on every refreshNetworks call.
     */
    public final WifiConnector wifiController;

    /**
     * Root menu of this activity; its children are rebuilt from scratch on every refresh.
     */
    public final ArrowMenuItem detectedNetworksCategory;

    /**
     * Created in onCreate before the first refresh, because refreshNetworks adds it as the first
     * child of the list; it stays null if onCreate returns early after a crash.
     */
    public WifiStateTracker stateReceiver;

    public final ScanItem scanItem;

    /**
     * Copied from the "extra_quick_config" intent extra in onCreate and passed to every
     * WifiNetworkItem built after that.
     */
    public boolean quickConfig;

    public ListNetworksActivity() {
        detectedNetworksCategory = new ArrowMenuItem(R.string.settings_detected_wifi_networks_sub_cat);
        scanItem = new ScanItem();
        quickConfig = false;
        wifiController = WifiConnector.getInstance();
    }

    public final void refreshNetworks() {
        // Clearing first stops repeated refreshes from appending a second copy of every entry.
        detectedNetworksCategory.clearChildren();

        List<ScanResult> allDetectedNetworks = new ArrayList<>();
        List<ScanResult> scanResults = wifiController.wifiManager.getScanResults();
        // Results with a null SSID are dropped here; results with an empty SSID are kept in this
        // list but skipped below.
        wifiController.scanResults.clear();
        for (ScanResult result : scanResults) {
            if (result.SSID != null) {
                wifiController.scanResults.add(result);
            }
        }

        if (!wifiController.scanResults.isEmpty()) {
            // The order after sorting decides which scan result stands for an SSID, because only
            // the first occurrence of each SSID is kept.
            Collections.sort(wifiController.scanResults, new ScanLevelComparator(wifiController));
            // Saved networks come first, then the other ones; each SSID is listed once
            List<ScanResult> otherNetworks = new ArrayList<>();
            for (ScanResult result : wifiController.scanResults) {
                if (TextUtils.isEmpty(result.SSID)) {
                    continue;
                }
                String ssid = result.SSID;
                boolean alreadyListed = false;
                // At this point allDetectedNetworks holds only saved networks; both lists are
                // searched so an SSID seen twice is listed once, whichever list it went into.
                for (int index = 0; index < allDetectedNetworks.size() && !alreadyListed; index++) {
                    if (allDetectedNetworks.get(index).SSID.equals(ssid)) {
                        alreadyListed = true;
                    }
                }
                for (int index = 0; index < otherNetworks.size() && !alreadyListed; index++) {
                    if (otherNetworks.get(index).SSID.equals(ssid)) {
                        alreadyListed = true;
                    }
                }
                if (!alreadyListed) {
                    boolean isSaved = false;
                    for (WifiConfiguration configuration : wifiController.wifiManager.getConfiguredNetworks()) {
                        if (TextUtils.isEmpty(configuration.SSID)) {
                            continue;
                        }
                        String savedSsid = configuration.SSID;
                        // Configured SSIDs are stored in quotes, so the first and last characters
                        // are stripped before comparing: "\"Home\"" becomes Home and matches a
                        // scan result whose SSID is Home.
                        if (savedSsid.substring(1, savedSsid.length() - 1).equals(result.SSID)) {
                            isSaved = true;
                            break;
                        }
                    }
                    if (isSaved) {
                        allDetectedNetworks.add(result);
                    } else {
                        otherNetworks.add(result);
                    }
                }
            }
            // Appending the unsaved networks after the saved ones gives the final order: saved
            // first, then the others, each group in sorted order.
            allDetectedNetworks.addAll(otherNetworks);
        } else {
            Log.i(WifiConnector.TAG, "allDetectedNetwork is empty");
        }

        if (!allDetectedNetworks.isEmpty()) {
            // The status row and scan button are added only when at least one network was found;
            // an empty scan shows the alert below instead.
            detectedNetworksCategory.addChild(stateReceiver);
            detectedNetworksCategory.addChild(scanItem);
            for (ScanResult result : allDetectedNetworks) {
                WifiNetworkItem networkItem = null;
                WifiConnector.SecurityType securityType;
                boolean securityTypeWasDetected = true;
                // EAP is tested before WPA because enterprise networks advertise both, as in
                // "[WPA2-EAP-CCMP]", and must be classed as EAP.
                if (EAP_PATTERN.matcher(result.capabilities).find()) {
                    securityType = WifiConnector.SecurityType.EAP;
                } else if (WPA_PATTERN.matcher(result.capabilities).find()) {
                    securityType = WifiConnector.SecurityType.WPA;
                } else if (WEP_PATTERN.matcher(result.capabilities).find()) {
                    securityType = WifiConnector.SecurityType.WEP;
                } else {
                    // Open networks, and any capability string with none of the three markers,
                    // land here with securityTypeWasDetected set to false.
                    securityType = WifiConnector.SecurityType.NONE;
                    securityTypeWasDetected = false;
                }

                networkItem = new WifiNetworkItem(result.SSID, result.level, securityType, securityTypeWasDetected, menuNavigator, this, detectedNetworksCategory, quickConfig);
                detectedNetworksCategory.addChild(networkItem);

                // If the navigator already keeps a state for this item, that state is reset so the
                // rebuilt entry starts fresh.
                if (menuNavigator.menuStates.get(networkItem) != null) {
                    menuNavigator.resetMenuState(networkItem);
                }
            }
        } else {
            // With no networks, the user gets an alert whose OK button finishes this activity
            // through FinishActivityAction.
            final SingleActionGroup group = new SingleActionGroup(R.string.empty_wifi, R.string.settings_ok);
            group.actionItem.handler = new FinishActivityAction(this);
            this.menuNavigator.registerMenu(group);
            this.menuNavigator.showMenu(group, true);
        }
    }

    /**
     * Rebuilds the list, then makes sure each submenu in it is known to the navigator: containers
     * that already have a kept state are reset, and the others are registered.
     */
    public void refreshList() {
        // Update the detected networks after a new scan
        refreshNetworks();

        menuNavigator.menuView.clearFocus();

        for (final MenuItem item : detectedNetworksCategory.getItems()) {
            if (item instanceof MenuContainer) {
                MenuContainer container = (MenuContainer) item;
                if (menuNavigator.menuStates.get(container) != null) {
                    menuNavigator.resetMenuState(container);
                } else {
                    menuNavigator.registerMenu(container);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the crash check returns true, setup stops here and stateReceiver stays null, which
        // is why onDestroy tests for null.
        if (checkAndMarkCrashed()) {
            return;
        }

        LocalizedString connectionStatus = WifiConnector.getInstance().getConnectionStatus();
        stateReceiver = new WifiStateTracker(menuNavigator, connectionStatus);
        // Add network entries
        quickConfig = getIntent().getBooleanExtra("extra_quick_config", false);
        // refreshNetworks may already have shown the empty-list alert, so the category is
        // registered and shown only when it received children.
        refreshNetworks();
        if (!detectedNetworksCategory.getItems().isEmpty()) {
            menuNavigator.registerMenu(detectedNetworksCategory);
            menuNavigator.showMenu(detectedNetworksCategory, true);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // The receiver gets supplicant state changes until onDestroy unregisters it.
        registerReceiver(stateReceiver.receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver.receiver);
        }
    }

    /**
     * Menu button that starts a rescan; once pressed, its title switches to the scanning text.
     */
    public class ScanItem extends ActionMenuItem {
        public boolean scanStarted;

        public ScanItem() {
            super(R.string.settings_wifi_scan);

            scanStarted = false;

            handler = new ItemAction() {
                @Override
                public void run() {
                    // While scanStarted stays true, further presses do nothing.
                    if (!scanStarted) {
                        scanStarted = true;
                        if (!getActivity().detectedNetworksCategory.getItems().isEmpty()) {
                            getActivity().menuNavigator.showMenu(getActivity().detectedNetworksCategory, true);
                        }
                        // The list is refreshed one second (1000 ms) later on the UI thread
                        // through RefreshNetworksTask, which receives this item.
                        CommonActivity.postDelayedToUiThread(new RefreshNetworksTask(ScanItem.this), 1000);
                    }

                }
            };
        }

        @Override
        public MenuType getType() {
            return MenuType.CENTERED_ITEM;
        }

        @Override
        public LocalizedString getTitleText() {
            if (scanStarted) {
                return CommonApplication.resourceHelper.getLocalized(R.string.settings_wifi_scanning);
            } else {
                return CommonApplication.resourceHelper.getLocalized(R.string.settings_wifi_scan);
            }
        }

        @Override
        public int getLayoutId() {
            return R.layout.menu_item_centered;
        }

        public final ListNetworksActivity activity = ListNetworksActivity.this;

        private ListNetworksActivity getActivity() {
            return ListNetworksActivity.this;
        }
    }
}
