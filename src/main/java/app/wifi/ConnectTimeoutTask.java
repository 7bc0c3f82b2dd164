/*
 * Fires when a connection attempt outlasts its timer: it reports failure to the connector's
 * pending callback, then clears that callback, the target SSID and the ready flag.
 */
package app.wifi;

import android.util.Log;

import java.util.TimerTask;

public class ConnectTimeoutTask extends TimerTask {
	
	public final WifiConnector connector;
	
	public ConnectTimeoutTask(final WifiConnector conn) {
		
		this.connector = conn;
	}

	@Override
	public void run() {
		
		Log.w(WifiConnector.TAG, "Network connection timeout");
		this.connector.connectCallback.onConnectionFailed();
		this.connector.connectCallback = null;
		this.connector.targetSsid = null;
		this.connector.ready = false;
	}
}
