/*
 * Orders scan results by signal level, strongest first, by comparing the second result's level
 * against the first's.
 */
package app.wifi;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class ScanLevelComparator implements Comparator<ScanResult> {

	public ScanLevelComparator(final WifiConnector connector) {}
	
	@Override
	public int compare(final ScanResult scanResult1, final ScanResult scanResult2) {
			
		return Integer.compare(scanResult2.level,scanResult1.level);
	}
}
