/*
 * Drives ListNetworksActivity against shadowed scan results and saved configurations from
 * WifiTestSupport. It checks the order of detected networks and how open and WPA joins are
 * configured and enabled, including a password and a manual proxy. It also checks that a proxy
 * without a port fails and that a screen stopped by the crash flag can still be destroyed.
 * Finally, it checks which dialog follows supplicant states for a wrong password and a good join.
 */
package com.tallavia.prodigi.common.wifiLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.tallavia.prodigiupdater.R;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.menu2.ActionMenuItem;
import app.menu2.MenuItem;
import app.menu2.SingleActionGroup;
import app.wifi.WifiNetworkItem;
import app.wifi.proxy.ProxyConfig;

@RunWith(RobolectricTestRunner.class)
public class ListNetworksActivityTest {

    @After
    public void tearDown() {
        // The connector's state outlives each activity, so it is reset after every test.
        WifiTestSupport.resetConnector();
    }

    private ListNetworksActivity start() {
        return Robolectric.buildActivity(ListNetworksActivity.class).setup().get();
    }

    /**
     * Throwing instead of returning null makes a missing network fail the test at the lookup.
     */
    private static WifiNetworkItem network(ListNetworksActivity activity, String ssid) {
        for (MenuItem item : activity.detectedNetworksCategory.getItems()) {
            if (item instanceof WifiNetworkItem && ((WifiNetworkItem) item).ssid.equals(ssid)) {
                return (WifiNetworkItem) item;
            }
        }
        throw new AssertionError("no item for " + ssid);
    }

    @Test
    public void listsSavedFirstThenStrongestEachSsidOnce() {
        WifiTestSupport.save("Saved");
        // Home is scanned twice, at -40 and -85, and must be listed once; the scan without an SSID
        // is not listed. Saved leads despite its -80 signal, and then Home at -40 comes ahead of
        // Cafe at -70.
        shadowOf(WifiTestSupport.wifiManager()).setScanResults(Arrays.asList(
                WifiTestSupport.scan("Cafe", -70, "[ESS]"),
                WifiTestSupport.scan("Home", -40, "[WPA2-PSK-CCMP][ESS]"),
                WifiTestSupport.scan("Saved", -80, "[WPA2-PSK-CCMP][ESS]"),
                WifiTestSupport.scan("Home", -85, "[WPA2-PSK-CCMP][ESS]"),
                WifiTestSupport.scan("", -30, "[ESS]")));

        ListNetworksActivity activity = start();

        List<MenuItem> items = activity.detectedNetworksCategory.getItems();
        // The first two rows are the state item and the scan action, so networks start at index 2.
        assertSame(activity.stateReceiver, items.get(0));
        assertSame(activity.scanItem, items.get(1));
        List<String> ssids = new ArrayList<>();
        for (MenuItem item : items.subList(2, items.size())) {
            ssids.add(((WifiNetworkItem) item).ssid);
        }
        assertEquals(Arrays.asList("Saved", "Home", "Cafe"), ssids);
    }

    @Test
    public void connectsOpenNetwork() {
        shadowOf(WifiTestSupport.wifiManager()).setScanResults(Arrays.asList(
                WifiTestSupport.scan("Cafe", -50, "[ESS]")));
        ListNetworksActivity activity = start();

        ActionMenuItem connect = (ActionMenuItem) network(activity, "Cafe").getItems().get(0);
        connect.activate(false);

        WifiConfiguration config = WifiTestSupport.configured("Cafe");
        assertNotNull(config);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // getLastEnabledNetwork().first is the id of the network enabled last, so the new
        // configuration must be the one that was enabled.
        assertEquals(config.networkId, (int) shadowOf(WifiTestSupport.wifiManager()).getLastEnabledNetwork().first);
    }

    /** Joins the WPA network "Home" with the password "secret" through a manual proxy on proxy.example. */
    private ListNetworksActivity connectHomeThroughProxy(String port) {
        shadowOf(WifiTestSupport.wifiManager()).setScanResults(Arrays.asList(
                WifiTestSupport.scan("Home", -50, "[WPA2-PSK-CCMP][ESS]")));
        ListNetworksActivity activity = start();

        WifiNetworkItem home = network(activity, "Home");
        // On a secured network, the first child is the password entry; pressing Done on it
        // connects using the proxy settings already on the network item.
        WifiNetworkItem.PasswordEntryItem entry = (WifiNetworkItem.PasswordEntryItem) home.getItems().get(0);
        // The proxy is set on the item before the password is submitted, because the configuration
        // is built when Done is pressed.
        home.proxyConfig.mode = ProxyConfig.ProxyMode.MANUAL;
        home.proxyConfig.hostname = "proxy.example";
        home.proxyConfig.port = port;
        entry.passwordField.setValue("secret");
        // IME_ACTION_DONE stands for the keyboard's Done key; a throwaway TextView is passed as
        // the source.
        entry.onEditorAction(new TextView(activity), EditorInfo.IME_ACTION_DONE, null);
        return activity;
    }

    @Test
    public void connectsSecuredNetworkWithPasswordAndProxy() {
        connectHomeThroughProxy("3128");

        WifiConfiguration config = WifiTestSupport.configured("Home");
        assertNotNull(config);
        // preSharedKey holds the password in quotes, the form WifiConfiguration uses for a text
        // passphrase.
        assertEquals("\"secret\"", config.preSharedKey);
        assertEquals("proxy.example", config.getHttpProxy().getHost());
        // The port string "3128" comes back as the integer 3128.
        assertEquals(3128, config.getHttpProxy().getPort());
        assertEquals(config.networkId, (int) shadowOf(WifiTestSupport.wifiManager()).getLastEnabledNetwork().first);
    }

    @Test
    public void aProxyWithoutPortFailsTheConnection() {
        ListNetworksActivity activity = connectHomeThroughProxy(null);

        assertEquals(activity.getString(R.string.settings_wifi_connection_failed), shownDialog(activity));
    }

    @Test
    public void aScreenStoppedByTheCrashCheckIsDestroyedCleanly() {
        // With CRASHED_APP set, the crash check stops the screen, and the test passes if destroy
        // then runs without throwing.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("CRASHED_APP", true).commit();

        Robolectric.buildActivity(ListNetworksActivity.class).create().destroy();
    }

    private static void supplicant(ListNetworksActivity activity, SupplicantState state) {
        activity.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
        // One second of looper time lets any delayed handling of the state change run before the
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String shownDialog(ListNetworksActivity activity) {
        // Dialogs are shown as a SingleActionGroup made the current menu, and its title text is
        // the message.
        return ((SingleActionGroup) activity.menuNavigator.currentMenu).getTitleText().display;
    }

    @Test
    public void announcesAuthenticationFailureAndSuccess() {
        shadowOf(WifiTestSupport.wifiManager()).setScanResults(Arrays.asList(
                WifiTestSupport.scan("Home", -50, "[WPA2-PSK-CCMP][ESS]"),
                WifiTestSupport.scan("Cafe", -60, "[ESS]")));
        ListNetworksActivity activity = start();

        WifiNetworkItem.PasswordEntryItem entry =
                (WifiNetworkItem.PasswordEntryItem) network(activity, "Home").getItems().get(0);
        entry.passwordField.setValue("wrong");
        entry.onEditorAction(new TextView(activity), EditorInfo.IME_ACTION_DONE, null);
        // The connection info names Home, so the supplicant states that follow are taken as
        // Home's.
        WifiTestSupport.setConnectedSsid("Home", 1);
        // A handshake followed by a disconnect is read as a wrong password, not as a plain loss of
        // connection.
        supplicant(activity, SupplicantState.FOUR_WAY_HANDSHAKE);
        supplicant(activity, SupplicantState.DISCONNECTED);
        assertEquals(activity.getString(R.string.settings_wifi_authentication_failed), shownDialog(activity));

        ((ActionMenuItem) network(activity, "Cafe").getItems().get(0)).activate(false);
        WifiTestSupport.setConnectedSsid("Cafe", 2);
        // Associated followed by completed is a successful join of the open network Cafe.
        supplicant(activity, SupplicantState.ASSOCIATED);
        supplicant(activity, SupplicantState.COMPLETED);
        assertEquals(activity.getString(R.string.settings_wifi_connection_succeed), shownDialog(activity));
    }
}
