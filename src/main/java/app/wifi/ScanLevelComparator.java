package app.wifi;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class ScanLevelComparator implements Comparator {

	public ScanLevelComparator(final WifiConnector connector) {}
	
	@Override
	public int compare(final Object obj1, final Object obj2) {
			
		final ScanResult scanResult1 = (ScanResult)obj1;
		final ScanResult scanResult2 = (ScanResult)obj2;
		
		return Integer.compare(scanResult2.level,scanResult1.level);
	}
}
