/*
 * Runnable that switches Wi-Fi on for the connector and is run on the shared executor. When the
 * radio accepts the request, any earlier enable timer is replaced by a 30-second one. If the
 * connector's receiver does not cancel that timer first, the list listener is told the scan
 * finished. If enabling is refused, the listener is told at once.
 */
package app.wifi;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class EnableWifiTask implements Runnable{

	public final WifiConnector connector;
	
	public EnableWifiTask(final WifiConnector conn) {
		
		this.connector = conn;
	}

	@Override
	public void run() {
		
		// enable/disable flag
        this.connector.ready = false;
        
        if (this.connector.wifiManager.setWifiEnabled(true)) {
			Log.i(WifiConnector.TAG, "Enabling Wi-Fi...");
			// Cancel first so that an earlier enable timer cannot fire as well.
			this.connector.cancelTimer(this.connector.enableTimeout);
			this.connector.enableTimeout = new Timer();
			this.connector.enableTimeout.schedule(new TimerTask() {

				@Override
				public void run() {
					Log.w(WifiConnector.TAG, "Wi-fi connection timeout");
					final WifiListCallbacks l = EnableWifiTask.this.connector.listener;
					if (l != null) {
						l.onScanFinished();
					}
				}
			}, 30000);
		}
		else {
			Log.w(WifiConnector.TAG, "Wi-fi could not be enabled!");
			final WifiListCallbacks l = this.connector.listener;
			if (l != null) {
				l.onScanFinished();
			}
		}
	}
}
