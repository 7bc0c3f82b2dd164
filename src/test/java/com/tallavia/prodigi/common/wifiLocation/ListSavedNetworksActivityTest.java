/*
 * Checks under Robolectric that forgetting a saved Wi-Fi network from the saved-networks screen
 * removes it from the WifiManager's configured list and from the screen's saved category. tearDown
 * clears the shared WifiConnector so its timers and state do not carry into other tests.
 */
package com.tallavia.prodigi.common.wifiLocation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.wifi.ForgetNetworkDialog;

@RunWith(RobolectricTestRunner.class)
public class ListSavedNetworksActivityTest {

    @After
    public void tearDown() {
        WifiTestSupport.resetConnector();
    }

    @Test
    public void forgetRemovesSavedNetwork() {
        // The network is saved before the activity is built, so that setup can list it as the
        // first saved item.
        WifiTestSupport.save("Home");
        ListSavedNetworksActivity activity =
                Robolectric.buildActivity(ListSavedNetworksActivity.class).setup().get();
        assertNotNull(WifiTestSupport.configured("Home"));

        ListSavedNetworksActivity.SavedNetworkItem saved =
                (ListSavedNetworksActivity.SavedNetworkItem) activity.savedNetworksCategory.getItems().get(0);
        // The first child of the saved-network item is the forget dialog; activating its first
        // option is what triggers the removal checked below.
        ForgetNetworkDialog forget = (ForgetNetworkDialog) saved.getItems().get(0);
        forget.firstOption.activate(false);

        assertNull(WifiTestSupport.configured("Home"));
        assertTrue(activity.savedNetworksCategory.getItems().isEmpty());
    }
}
