/*
 * A menu item whose title follows the supplicant state. Its receiver maps each supplicant state
 * broadcast to DISCONNECTED, CONNECTING or CONNECTED and retitles the item to match. When the
 * navigator is showing this item's parent menu, it also reruns the item's action with this item.
 * The receiver must be registered for SUPPLICANT_STATE_CHANGED_ACTION, and state stays null until
 * the first event.
 */
package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.tallavia.prodigiupdater.R;

import app.menu.MenuNavigator;
import app.menu2.CenteredMenuItem;
import app.speech.verbosity.LocalizedString;

public class WifiStateTracker extends CenteredMenuItem {

	public ConnectionState state;
	public final MenuNavigator navigator;
	public static final String TAG = WifiStateTracker.class.toString();
    public enum ConnectionState {
		DISCONNECTED, CONNECTING, CONNECTED
	}

	public WifiStateTracker(MenuNavigator navigator, LocalizedString title) {
		super(title);
        this.navigator = navigator;
	}

	public final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

	        	// DISCONNECTED and INACTIVE count as disconnected and COMPLETED as connected;
	        	// every other state, such as ASSOCIATING or FOUR_WAY_HANDSHAKE, counts as
	        	// connecting.
	        	switch (state) {
					case DISCONNECTED:
					case INACTIVE:
						WifiStateTracker.this.state = ConnectionState.DISCONNECTED;
						break;
					case COMPLETED:
						WifiStateTracker.this.state = ConnectionState.CONNECTED;
						break;
					default:
						WifiStateTracker.this.state = ConnectionState.CONNECTING;
						break;
				}
				Log.i(TAG, new StringBuilder("New Wifi status: ").append(WifiStateTracker.this.state).toString());
				switch (WifiStateTracker.this.state) {
					case CONNECTED:
						// The connected title comes from WifiConnector and shows the SSID without
						// its quotes.
						WifiStateTracker.this.title = WifiConnector.getInstance().getConnectionStatus();
						break;
					case DISCONNECTED:
						WifiStateTracker.this.setTitleRes(R.string.settings_wifi_disconnected);
						break;
					case CONNECTING:
						WifiStateTracker.this.setTitleRes(R.string.wifi_connecting);
						break;
				}
				// The action is rerun, with 0 as its last argument, only while the navigator's
				// current menu equals this item's parent.
				if (WifiStateTracker.this.navigator.currentMenu.equals(WifiStateTracker.this.getParent())) {
					WifiStateTracker.this.getAction().performAction(WifiStateTracker.this.navigator, WifiStateTracker.this, 0);
				}	
			}
		}
	};
}
