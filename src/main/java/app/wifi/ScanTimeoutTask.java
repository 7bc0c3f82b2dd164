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
		final ScanListener sl =  this.connector.scanCallback;
		sl.onFail();
		this.connector.scanCallback = null;
	}
}
