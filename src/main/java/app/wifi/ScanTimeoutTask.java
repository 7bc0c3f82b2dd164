/*
 * Fires when a scan outlasts its timer: it reports failure to the pending scan listener and clears
 * it, so a later results broadcast skips onSuccess.
 */
package app.wifi;

import android.util.Log;

import java.util.TimerTask;

public class ScanTimeoutTask extends TimerTask {
	
	public final WifiConnector connector;
	
	public ScanTimeoutTask(final WifiConnector conn) {
		
		this.connector = conn;
	}

	@Override
	public void run() {
		
		Log.w(WifiConnector.TAG, "Wi-fi scan timeout");
		this.connector.scanCallback.onFail();
		this.connector.scanCallback = null;
	}
}
