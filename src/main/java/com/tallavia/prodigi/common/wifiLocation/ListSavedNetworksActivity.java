/*
 * Lists the Wi-Fi networks saved on the device, each as a submenu whose only child is a dialog to
 * forget that network. setupContent fills savedNetworksCategory through reloadNetworks. When
 * nothing is saved, it falls back to an alert that finishes the activity. After a network is
 * forgotten, the list is reloaded and shown again, or the alert replaces it once the last network
 * is gone.
 */
package com.tallavia.prodigi.common.wifiLocation;

import android.net.wifi.WifiConfiguration;
import android.os.Bundle;

import app.menu2.ArrowMenuItem;
import app.menu2.ItemAction;
import app.menu2.SingleActionGroup;
import app.menu2.SubmenuItem;
import app.speech.verbosity.LocalizedString;
import app.wifi.ForgetNetworkDialog;
import app.wifi.NetworkCallback;
import app.wifi.WifiConnector;
import tts.client.TtsClientApi;
import tts.service.Interruptibility;

import com.tallavia.prodigi.common.menu.StaticMenuActivity;
import com.tallavia.prodigiupdater.R;

public class ListSavedNetworksActivity extends StaticMenuActivity {
    public static final int DEFAULT_VALUE = 0;

    public final ArrowMenuItem savedNetworksCategory;

    public final WifiConnector wifiController;

    public ListSavedNetworksActivity() {
        savedNetworksCategory = new ArrowMenuItem(R.string.settings_saved_wifi_networks_sub_cat);
        wifiController = WifiConnector.getInstance();
    }

    @Override
    public void setupContent(final Bundle savedInstanceState) {
        reloadNetworks();
        if (!savedNetworksCategory.getItems().isEmpty()) {
            menuNavigator.registerMenu(savedNetworksCategory);
        } else {
            showEmptyState();
        }
    }

    public final void reloadNetworks() {
        savedNetworksCategory.clearChildren();

        for (final WifiConfiguration wifiConfig : wifiController.getSavedNetworks()) {
            // Saved SSIDs include their quotes, so at least three characters are needed to leave a
            // non-empty name after the item strips them; "\"\"" is skipped.
            if (wifiConfig.SSID.length() > 2) {
                final SavedNetworkItem savedNetwork = new SavedNetworkItem(wifiConfig.SSID, wifiConfig);
                savedNetworksCategory.addChild(savedNetwork);
            }
        }
    }

    public final void showEmptyState() {
        // display a menu item with an alert label
        final SingleActionGroup group = new SingleActionGroup(R.string.empty_wifi, R.string.settings_ok);
        group.actionItem.handler = new ItemAction() {
            @Override
            public void run() {
                finish();
            }
        };
        menuNavigator.registerMenu(group);
        menuNavigator.showMenu(group, true);
    }

    @SuppressWarnings("WeakerAccess")
    public class SavedNetworkItem extends SubmenuItem implements NetworkCallback {
        public SavedNetworkItem(final String network, final WifiConfiguration configToForget) {
            // The display text drops the surrounding quotes, so "\"Home\"" shows as Home, while
            // the quoted SSID is passed as the second value.
            super(new LocalizedString(network.substring(1, network.length() - 1), network));
            // Add a forget item
            addChild(new ForgetNetworkDialog(configToForget, menuNavigator, this));
        }

        @Override
        public void speak(final TtsClientApi ttsApi, final boolean interrupt) {
            // Only the unquoted display text is spoken, and later speech may interrupt it.
            ttsApi.speak(getTitleText().display, interrupt, Interruptibility.INTERRUPTIBLE);
        }

        @Override
        public void onDismissed() {
            menuNavigator.showMenu(savedNetworksCategory, true);
        }

        @Override
        public void onDeleted() {
            // Rebuilding from getSavedNetworks picks up the removal, so the forgotten network
            // disappears from the list.
            reloadNetworks();
            if (savedNetworksCategory.getItems().isEmpty()) {
                showEmptyState();
            } else {
                menuNavigator.showMenu(savedNetworksCategory, true);
            }
        }
    }
}
