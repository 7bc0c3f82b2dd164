/*
 * Process-wide singleton that drives the device's Wi-Fi through WifiManager: it enables the radio,
 * picks a saved network, adds new ones and connects with optional proxy settings. Connection
 * attempts share mutable state (connectCallback, targetSsid, ready and the three timers), which
 * the wifiReceiver broadcast receiver and the timeout tasks read and clear. Every outcome report
 * clears connectCallback, so later events for the same attempt are ignored. Scan broadcasts split
 * results into camera and other lists, and startConnection picks among saved networks using
 * otherScanResults, so it relies on a scan having already arrived. The connect paths register
 * wifiReceiver for the broadcasts they wait on.
 */
package app.wifi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import app.speech.verbosity.LocalizedString;
import app.wifi.proxy.ProxyConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;

public class WifiConnector {

	/**
	 * toString of a Class yields "class " followed by the qualified name.
	 */
	public static final String TAG = WifiConnector.class.toString();

	/**
	 * Created lazily by getInstance under the class lock; it is public, so code can also read or
	 * replace it directly.
	 */
	public static WifiConnector instance;

	public final WifiManager wifiManager;
	/**
	 * A cancelled java.util.Timer cannot schedule again, so each timer is cancelled and then
	 * replaced with a new one rather than reused.
	 */
	public Timer scanTimeout;
	public Timer connectTimeout;
	public Timer enableTimeout;
	/**
	 * Receives list-level events: onRefresh once Wi-Fi is connected, and onScanFinished when
	 * enabling, association or the choice of a saved network fails.
	 */
	public WifiListCallbacks listener;
	/**
	 * Outcome target for the current connection attempt; null means none is pending, and the
	 * receiver then ignores supplicant events.
	 */
	public NetworkItemListener connectCallback;
	/**
	 * One-shot listener, consumed either by the scan-results broadcast or by ScanTimeoutTask.
	 */
	public ScanListener scanCallback;
	/**
	 * Only its SSID is read, in the connectivity branch of wifiReceiver; with or without it that
	 * branch refreshes or rescans the same way, and it only adds a log when a camera is connected.
	 */
	public WifiConfiguration pendingConfig = new WifiConfiguration();
	public WifiConfiguration previousConfig = new WifiConfiguration();
	/**
	 * Refilled on every scan-results broadcast: SSIDs containing the camera marker go here, and
	 * every other result, null SSIDs included, goes to otherScanResults.
	 */
	public final List<ScanResult> cameraScanResults = new ArrayList<>();
	public final List<ScanResult> otherScanResults = new ArrayList<>();
	public final List<ScanResult> scanResults = new ArrayList<>();
	/**
	 * Quoted SSID of the network being joined, so it can be compared with WifiInfo.getSSID, which
	 * returns the quoted form; null when no attempt is pending.
	 */
	public String targetSsid;
	/**
	 * Cleared while an enable or connect is in progress; the connectivity branch of wifiReceiver
	 * refreshes the listener only while this is false, so clearing it re-arms that single refresh.
	 */
	public boolean ready = true;
	public boolean cameraConnected;

	@SuppressLint("WifiManagerLeak")
	public WifiConnector() {

		this.wifiManager = (WifiManager) CommonApplication.context.getSystemService(Context.WIFI_SERVICE);
	}

	public static WifiConnector getInstance() {

		// The whole check-and-create runs under the class lock, so concurrent first callers share
		// one instance.
		synchronized (WifiConnector.class) {
			if (instance == null) {
				instance = new WifiConnector();
			}
			return instance;
		}
	}

	public static boolean isWifiNetworkConnected() {

		final ConnectivityManager connManager = (ConnectivityManager) CommonApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifiInfo = connManager == null ? null : connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Same as wifiInfo != null && wifiInfo.isConnected(); false as well when the connectivity
		// service is unavailable.
		return !(wifiInfo == null || !wifiInfo.isConnected());
	}

	public static boolean isCameraSsid(final String ssid) {

		// Substring match, so the marker may appear anywhere and quoted SSIDs from WifiInfo still
		// match; callers must pass a non-null SSID.
		return ssid.contains("PIXPRO-");
	}

	public static boolean isCameraConnected(final WifiManager wifiManager) {

		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		final String ssid = wifiInfo.getSSID();
		Log.i(TAG, "Currently Connected to: " + ssid);
		return ssid != null && isCameraSsid(wifiInfo.getSSID());
	}

	public static boolean isWifiUnavailable(final WifiManager wifiManager) {

		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// getNetworkId is -1 when the device is not associated with any configured network.
		return wifiInfo == null || wifiInfo.getNetworkId() == -1;
	}

	public final void disconnectCamera() {

		disconnectCurrent();
	}

	public final void cancelTimer(final Timer timer) {

		// A null timer is ignored, so fields that were never assigned can be passed; purge drops
		// cancelled tasks from the timer's queue.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}

	/**
	 * Returns true when an asynchronous connect or enable has started and its result will come
	 * through wifiReceiver. Returns false when nothing started: either the device is already on a
	 * non-camera network, or no saved network appeared in the last scan.
	 */
	public final boolean startConnection() {

		if (wifiManager.isWifiEnabled()) {
			if (isWifiNetworkConnected()) {
				// Being on a camera network does not count as connected: control falls through and
				// switches to a saved non-camera network.
				if (!isConnectedToCamera()) {
					Log.i(TAG, "Wi-Fi already enabled and connected");
					// listener must be set before this call, as on every path that reports to it
					// here.
					listener.onRefresh();
					this.ready = true;
					return false;
				}
			}
			Log.w(TAG, "Wi-Fi enabled but not connected");
			this.ready = false;
			final List<WifiConfiguration> savedNetworks = wifiManager.getConfiguredNetworks();
			WifiConfiguration selectedSavedNetwork = null;
			if (savedNetworks != null) {
				String greatestSignalSsid = null;
				// Selects among saved, non-camera networks that appear in otherScanResults. The
				// first candidate is taken outright; each later one is compared by level with the
				// current pick and is kept only when the SSID of the stronger of the two equals
				// its own configured SSID string, otherwise continue skips it.
				for (final WifiConfiguration wifiNetwork : savedNetworks) {
					Log.i(TAG,new StringBuilder("Wifi Config Saved : <").append(wifiNetwork.SSID).append(">").toString());
					if (wifiNetwork.SSID == null) { // saved network with no ssid to connect
						continue;
					}
					if (isCameraSsid(wifiNetwork.SSID)) { // skip camera network
						continue;
					}

					// Saved networks missing from the last scan's non-camera results are skipped;
					// if no scan has arrived yet, every saved network is skipped.
					final ScanResult scanResult = findScanResult(wifiNetwork.SSID, otherScanResults);
					if (scanResult == null) {
						continue;
					}

					if (greatestSignalSsid != null) {
						final String wifiNetworkSsid = wifiNetwork.SSID;
						String signalStrengthSsid = "";
				    	int signalStrengthValue = -1;
						// Both lookups strip quotes, so quoted configured SSIDs still find their
						// unquoted scan entries.
						final ScanResult savedNetworkScanResult = findScanResult(greatestSignalSsid, otherScanResults);
						final ScanResult currentNetworkScanResult = findScanResult(wifiNetworkSsid, otherScanResults);
						if (currentNetworkScanResult != null && savedNetworkScanResult != null) {
							// Strictly greater, so on equal levels the current pick's name is the
							// one kept.
							if (currentNetworkScanResult.level > savedNetworkScanResult.level){
								signalStrengthSsid = currentNetworkScanResult.SSID;
								signalStrengthValue = currentNetworkScanResult.level;
							} else {
								signalStrengthSsid = savedNetworkScanResult.SSID;
								signalStrengthValue = savedNetworkScanResult.level;
							}
						} 
						Log.i(TAG, "Greatest Signal SSID: <"+signalStrengthSsid+">wifiNetwork.level : <"+signalStrengthValue+">");
						if (!wifiNetworkSsid.equals(signalStrengthSsid)) {
							continue;
						}
					}
					greatestSignalSsid = wifiNetwork.SSID;
					selectedSavedNetwork = wifiNetwork;
				}
			}

			if (selectedSavedNetwork != null) {
				Log.w(TAG, new StringBuilder("Connecting to WIFI: ").append(selectedSavedNetwork.SSID).toString());
				// Only CONNECTIVITY_ACTION is watched here and connectCallback is not set, so the
				// outcome comes back as a listener refresh once the network connects while ready
				// is false.
				final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				CommonApplication.context.registerReceiver(this.wifiReceiver, filter);
				// disconnectFirst disables the current network before the switch.
				connectToNetworkId(selectedSavedNetwork.networkId, true);
				return true;
			}
			else {
				// With no usable saved network the listener is told the scan finished, so it can
				// stop waiting.
				listener.onScanFinished();
				return false;
			}
		}
		else {
			// Wi-Fi is off: the receiver is registered before EnableWifiTask is queued, so the
			// first connectivity and supplicant events after the radio comes on are not missed.
			final IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			CommonApplication.context.registerReceiver(this.wifiReceiver, filter);
			CommonApplication.executorService.execute(new EnableWifiTask(this));
			return true;
		}
	}

	/**
	 * Finds the saved configuration whose SSID equals the quoted form of ssid, optionally applies
	 * proxy settings through hidden WifiConfiguration methods, then reconnects to it. The outcome
	 * reaches callback through wifiReceiver, through ConnectTimeoutTask after 15 seconds, or
	 * directly here on failure.
	 */
	public void connectToSavedNetwork(final String ssid, final ProxyConfig config, final NetworkItemListener callback) {

		this.connectCallback = callback;
		// For example, Home becomes "Home" with its quotes, the form that saved configurations and
		// WifiInfo.getSSID use.
		this.targetSsid = "\"" + ssid + "\"";

		final List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (final WifiConfiguration conf : configs) {
				if (conf.SSID == null) {
					continue;
				}
				if (!conf.SSID.equals(this.targetSsid)) {
					continue;
				}
				// setHttpProxy and setProxySettings are not public API, so they are found by
				// reflection and made accessible; this happens only when a proxy mode other than
				// NONE is requested.
				if (config != null && config.mode != ProxyConfig.ProxyMode.NONE) {
					try { 
							Class<?> proxyInfoClass = Class.forName("android.net.ProxyInfo");
							Class<?>[] setHttpProxyParams = new Class[1];
							setHttpProxyParams[0] = proxyInfoClass;
							Class<?> wifiConfigurationClass = Class.forName("android.net.wifi.WifiConfiguration");
							Method setHttpProxy = wifiConfigurationClass.getDeclaredMethod("setHttpProxy", setHttpProxyParams);
							setHttpProxy.setAccessible(true);


							Class<?> ipConfigurationClass = Class.forName("android.net.IpConfiguration");
							// setProxySettings takes the enum type of
							// IpConfiguration.proxySettings, so that type is read from the field
							// rather than named.
							Field f = ipConfigurationClass.getField("proxySettings");
							Class<?> innerClass = f.getType();
							Class<?>[] setProxySettingsParams = new Class[1];
							setProxySettingsParams[0] = innerClass;
							Method setProxySettings = wifiConfigurationClass.getDeclaredMethod("setProxySettings", setProxySettingsParams);
							setProxySettings.setAccessible(true);

							// direct proxy when a host is set, otherwise a PAC file URL
							Object[] httpProxyArgs = new Object[1];
							if (!TextUtils.isEmpty(config.hostname)) {
								// Integer.parseInt throws on a missing or non-numeric port, which
								// the outer catch turns into a failed attempt.
								httpProxyArgs[0] = ProxyInfo.buildDirectProxy(config.hostname, Integer.parseInt(config.port) );
							} else if (!TextUtils.isEmpty(config.exclusionList)) {
								httpProxyArgs[0] = ProxyInfo.buildPacProxy(Uri.parse(config.exclusionList));
							} else {
								// With neither a hostname nor exclusionList, null is passed to
								// setHttpProxy.
								httpProxyArgs[0] = null;
							}

							try {
								// Failures of the invoke itself are only logged, so the attempt
								// continues without the proxy being set.
								setHttpProxy.invoke(conf, httpProxyArgs);
							} catch (IllegalAccessException e) {	e.printStackTrace();
							} catch (InvocationTargetException e) {	e.printStackTrace();
							}

							// mark the proxy settings as static
							Object[] value = new Object[1];
							// valueOf throws if the enum has no STATIC constant, which also ends
							// in the outer catch.
							value[0] = Enum.valueOf((Class<Enum>) innerClass, "STATIC");
							try {
								setProxySettings.invoke(conf, value);
							} catch (IllegalAccessException e) {	e.printStackTrace();
							} catch (InvocationTargetException e) {	e.printStackTrace();
							}

							// push the modified config to the access point
							wifiManager.updateNetwork(conf);
							// This first disconnect and reconnect applies the updated
							// configuration; the shared path below then disconnects and enables
							// the network again.
							wifiManager.disconnect();
							wifiManager.reconnect();

						}
					catch (Exception e) {
						// Any reflection or lookup failure ends the attempt before the receiver is
						// registered or the timer started.
						this.connectCallback.onConnectionFailed();
						this.connectCallback = null;
						this.targetSsid = null;
						this.ready = false;
						return;
					}
				}
				// enableNetwork with disableOthers set to true leaves this as the only network the
				// supplicant may join.
				wifiManager.disconnect();
				wifiManager.enableNetwork(conf.networkId, true);
				// reconnect reports only whether the request was accepted; whether the link comes
				// up arrives later as supplicant broadcasts.
				if (wifiManager.reconnect()) {
					Log.i(TAG, "Connecting to configured network...");
					// Registered only after reconnect is accepted, for the connection-change and
					// state-change events that settle the attempt.
					final IntentFilter filter = new IntentFilter();
					filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
					filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
					CommonApplication.context.registerReceiver(this.wifiReceiver, filter);
					Log.i(TAG, "Start network connection timer...");
					this.cancelTimer(this.connectTimeout);
					this.connectTimeout = new Timer();
					// wifiReceiver cancels this timer when it reports success, authentication
					// failure or a lost connection.
					this.connectTimeout.schedule(new ConnectTimeoutTask(this), 15000);
				}
				else {
					Log.w(TAG, "The reconnect operation failed");
					this.connectCallback.onConnectionFailed();
					this.connectCallback = null;
					this.targetSsid = null;
					this.ready = false;
				}
				// The first matching configuration ends the search; later ones with the same SSID
				// are not tried.
				return;
			}
		}
		// Reached when no saved configuration has the quoted SSID, or when the configured list is
		// unavailable.
		Log.w(TAG, "The network is not found in the configured list");
		this.connectCallback.onConnectionFailed();
		this.connectCallback = null;
		this.targetSsid = null;
		this.ready = false;
	}

	/**
	 * The calls' results are not checked, so callers learn the outcome only from broadcasts.
	 */
	public final void connectToNetworkId (int networkId,boolean disconnectFirst) {
		if (disconnectFirst) disconnectCurrent();
		wifiManager.disconnect();
		wifiManager.enableNetwork(networkId, true);
		wifiManager.reconnect();
	}

	/**
	 * Builds a fresh configuration for the chosen security type, removes any saved configuration
	 * with the same SSID, adds the new one, and joins it through connectToSavedNetwork, which sets
	 * the callback again and starts the timeout. ident is used only for EAP, and pass is not used
	 * for NONE.
	 */
	public void connectNewNetwork(final String ssid, final String pass, String ident,
			final SecurityType secType, final ProxyConfig proxy, final NetworkItemListener callback) {

        final WifiConfiguration conf = new WifiConfiguration();

        conf.SSID = String.format("\"%s\"", ssid);

        this.connectCallback = callback;

        switch (secType) {
        case NONE:
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        break;

        case WPA:
        // A quoted preSharedKey marks an ASCII passphrase rather than a hex key.
        conf.preSharedKey = "\"" + pass + "\"";
        break;

        case WEP:
        // The quoted key goes in slot 0, which is also set as the transmit key.
        conf.wepKeys[0] = "\"" + pass + "\"";
        conf.wepTxKeyIndex = 0;
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        break;

        case EAP:
        // PEAP with Phase2 NONE and both WPA_EAP and IEEE8021X allowed as key management.
        conf.enterpriseConfig.setIdentity(ident);
        conf.enterpriseConfig.setPassword(pass);
        conf.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
        conf.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
        conf.enterpriseConfig.setCaCertificate(null);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        break;

        // Only connectCallback and ready are cleared, because targetSsid has not been set on this
        // path.
        default:
        Log.e(TAG, "Missing security type: " + secType);
        this.connectCallback.onConnectionFailed();
		this.connectCallback = null;
		this.ready = false;
		return;
        }

        // Matches on the quoted SSID, the stored form; a failed removal does not stop addNetwork.
        removeNetworksBySsid (conf.SSID); // remove currently saved network with the same SSID

        // addNetwork returns -1 when the configuration is rejected, and this is reported to the
        // callback as an authentication failure.
        final int netId = this.wifiManager.addNetwork(conf);
        if (netId == -1) {
			Log.w(TAG, "Error in the network conf adding to the configured network list");
			this.connectCallback.onAuthenticationFailed();
			this.connectCallback = null;
			this.ready = false;
			return;
		}
		else{
			// The network is looked up again by quoted SSID rather than by netId, so the
			// configuration just added is the one found.
			connectToSavedNetwork(ssid,proxy,callback);
		}
    }

	/**
	 * Uses disableNetwork rather than disconnect, so the supplicant does not rejoin this network
	 * on its own until it is enabled again; the saved configuration stays.
	 */
	public final void disconnectCurrent() {
		WifiInfo currentWifi = this.wifiManager.getConnectionInfo();
        if (currentWifi != null) {
            Log.i(TAG,new StringBuilder("Disconnect From Current Wifi ").append(currentWifi.getSSID()).toString());
            this.wifiManager.disableNetwork(currentWifi.getNetworkId());
        }
	}

	/**
	 * ssid must be in the stored form, usually quoted. Returns false if any matching removal
	 * failed, and true otherwise, including when nothing matched or no list is available.
	 * saveConfiguration runs after each successful removal.
	 */
	public boolean removeNetworksBySsid(final String ssid) {

		boolean removed = true;
		final List<WifiConfiguration> configs = this.wifiManager.getConfiguredNetworks();
		if (configs == null) {
			return removed;
		}
		for (WifiConfiguration conf : configs) {
			if(Objects.equals(ssid, conf.SSID)) {
				final boolean isRemoved = this.wifiManager.removeNetwork(conf.networkId);
				if (isRemoved) {
					this.wifiManager.saveConfiguration();
				}
				else {
					removed = false;
				}
			}
		}
		return removed;
	}

	public LocalizedString getConnectionStatus() {

		String connectionStatus;
		final WifiInfo info = wifiManager.getConnectionInfo();
		// Treated as disconnected when there is no SSID, the "<unknown ssid>" placeholder, or two
		// characters or fewer, which would leave nothing once the quotes are stripped.
		if (info == null || TextUtils.isEmpty(info.getSSID()) || info.getSSID().equals("<unknown ssid>") || info.getSSID().length() <= 2) {
			return CommonApplication.resourceHelper.getLocalized(R.string.settings_wifi_disconnected);
		}
		else {
			// The quotes are stripped, so "Home" with quotes yields the connected label, a space,
			// then Home.
			connectionStatus = CommonApplication.context.getString(R.string.settings_wifi_connected) + " " + info.getSSID().substring(1, info.getSSID().length() - 1);
		}
		return new LocalizedString(connectionStatus, connectionStatus);
	}

	/**
	 * Keeps the first configuration for each SSID and drops empty SSIDs; always returns a list,
	 * empty when none are available.
	 */
	public ArrayList<WifiConfiguration> getSavedNetworks() {

		final ArrayList<WifiConfiguration> savedNetworks = new ArrayList<>();
		final List<WifiConfiguration> wifiConfiguredNetworks = this.wifiManager.getConfiguredNetworks();
		if (wifiConfiguredNetworks != null && !wifiConfiguredNetworks.isEmpty()) {
			for (final WifiConfiguration config : wifiConfiguredNetworks) {
				if (!TextUtils.isEmpty(config.SSID)) {
					boolean inList = false;
					for (int i = 0; i < savedNetworks.size() && !inList; i++) {
						if (config.SSID.equals(savedNetworks.get(i).SSID)) {
							inList = true;
						}
					}
					if (!inList) {
						savedNetworks.add(config);
					}
				}
			}
		}
		return savedNetworks;
	}

	/**
	 * key may be quoted: every double quote is removed before comparing, because ScanResult.SSID
	 * is unquoted. Returns the first match, or null when nothing matches or the list is null.
	 */
	public final ScanResult findScanResult(final String key, final List<ScanResult> scannedNetworks) {

		if (scannedNetworks != null) {
			for (final ScanResult scanResult : scannedNetworks) {
				String scanKey = key.replace("\"", "");
				if (scanResult.SSID == null) { 
					continue;
				}
				if (scanResult.SSID.equals(scanKey)) {
					Log.i(TAG, new StringBuilder("Found Wifi SSID : <").append(scanResult.SSID).append(">").toString());
					return scanResult;
				}
			}
		}
		return null;
	}

	public boolean isConnectedToCamera() {

		return isCameraConnected(wifiManager);
	}

	/**
	 * One receiver handles every connector broadcast, reading and clearing the shared attempt
	 * fields. lastState keeps the previous supplicant state between calls, so transitions are
	 * judged rather than single states.
	 */
	public final BroadcastReceiver wifiReceiver = new BroadcastReceiver()  {

		public SupplicantState lastState;

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.i(TAG,"Handling event: "+intent.getAction());
			// Once Wi-Fi is connected while ready is false, the enable timer is cancelled and the
			// listener refreshed once; otherwise a new scan is requested.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				if (listener != null)  {
	    			if (pendingConfig != null && pendingConfig.SSID != null) {
						if (isCameraConnected(wifiManager)) {
	    					Log.i(TAG, "Camera connected");
	    				}
	    				else if (isWifiNetworkConnected() && !ready) {
							Log.i(TAG, "Wi-Fi enabled");
							cancelTimer(enableTimeout);
							final WifiListCallbacks l = listener;
							if (l != null) {
								l.onRefresh();
								ready = true;
							}
						}
						else {
							Log.i(TAG, "Re-Start the scan");
							wifiManager.startScan();
						}
					}
	    			else {
	    				if (isWifiNetworkConnected() && !ready) {
							Log.i(TAG, "Wi-Fi enabled");
							cancelTimer(enableTimeout);
							final WifiListCallbacks l = listener;
							if (l != null) {
								l.onRefresh();
								ready = true;
							}
						}
						else {	            // Re-Start the scan
							Log.i(TAG, "Re-Start the scan");
				        	wifiManager.startScan();
						}
	    			}
					
			    }
		        else {
		        	Log.w(TAG, "No listener");
		        }	
			}
			else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
				// Read once into a local, because ScanTimeoutTask, running on its timer thread,
				// can clear the field.
				final ScanListener scanListener = scanCallback;
				if (scanListener != null) {
					cancelTimer(scanTimeout);
					Log.i(TAG, "Wi-Fi scan available");
					scanListener.onSuccess();
					scanCallback = null;
				}
				
				// Both lists are rebuilt on every results broadcast, whether or not a scan
				// listener was waiting.
				final List<ScanResult> wifiResults = wifiManager.getScanResults();
				cameraScanResults.clear();
				otherScanResults.clear();
				if (wifiResults != null && !wifiResults.isEmpty()) {
					for (final ScanResult scanResult : wifiResults) {
						final String ssid = scanResult.SSID;
						if (ssid != null && ssid.contains("PIXPRO-")) {
							cameraScanResults.add(scanResult);
						}
						else {
							otherScanResults.add(scanResult);
						}
					}
				}
			}
			else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				final SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				// ASSOCIATING followed by DISCONNECTED is taken as a failed association: the
				// listener is told the scan finished and ready is cleared.
				if ((lastState == SupplicantState.ASSOCIATING) && (state == SupplicantState.DISCONNECTED)) {
					final WifiListCallbacks l = listener;
					if (l != null)  {
						l.onScanFinished();
						ready = false;
					}
					Log.i(TAG, "SupplicantState ERROR_AUTHENTICATING");
				}

				if (connectCallback!=null) {
					// DISCONNECTED right after FOUR_WAY_HANDSHAKE on the target network is
					// reported as an authentication failure.
					if ((state == SupplicantState.DISCONNECTED) && (lastState == SupplicantState.FOUR_WAY_HANDSHAKE)) {
						if ((targetSsid!=null) && (targetSsid.equals(wifiManager.getConnectionInfo().getSSID()))) {
							Log.w(TAG, "Authentication failed");
							cancelTimer(connectTimeout);
							connectCallback.onAuthenticationFailed();
							connectCallback = null;
							targetSsid = null;
							ready = false;
						}
					}
					// && binds tighter than ||, so this reads as COMPLETED reached from
					// GROUP_HANDSHAKE, or COMPLETED reached from ASSOCIATED; either one, on the
					// target network, counts as success.
					if ((state == SupplicantState.COMPLETED) && (lastState == SupplicantState.GROUP_HANDSHAKE)
							|| (state == SupplicantState.COMPLETED) && (lastState == SupplicantState.ASSOCIATED)) {
						if ((targetSsid!=null) && (targetSsid.equals(wifiManager.getConnectionInfo().getSSID()))) {
							Log.w(TAG, "Connection succeed");
							cancelTimer(connectTimeout);
							connectCallback.onConnectionSucceeded();
							connectCallback = null;
							targetSsid = null;
							ready = true;
						}
					}

				}

				if ((state != null) && (lastState != null)) {

				Log.d(TAG, "State change");
				Log.d(TAG, lastState.toString());
				Log.d(TAG, state.toString());
				Log.d(TAG, String.valueOf(wifiManager.getConnectionInfo().getSSID()));
				Log.d(TAG, String.valueOf(targetSsid));
				}
				// Updated after every event, null states included, so the next event is compared
				// against this one.
				lastState = state;
			}
			else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction())) {
				// For the target network, EXTRA_SUPPLICANT_CONNECTED decides between success and a
				// lost connection; when the extra is absent it defaults to false, which counts as
				// lost.
				if (connectCallback!=null) {
					if ((targetSsid!=null) && (targetSsid.equals(wifiManager.getConnectionInfo().getSSID()))) {
						if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
							Log.i(TAG, "Network connected");
							cancelTimer(connectTimeout);
							connectCallback.onConnectionSucceeded();  
							connectCallback = null;
							targetSsid = null;
							ready = true;
						}
						else {
							Log.i(TAG, "Network connection was lost");
							cancelTimer(connectTimeout);
							connectCallback.onConnectionFailed();
							connectCallback = null;
							targetSsid = null;
							ready = false;
						}
					}
				}
			}
		}
	};

	/**
	 * Each level carries the string resource id of its label.
	 */
	public enum SignalLevel {
		EXCELLENT(R.string.settings_excellent_wifi_signal),
		GOOD(R.string.settings_good_wifi_signal),
		WEAK(R.string.settings_weak_wifi_signal);

		public final int stringResId;

		SignalLevel(int stringResId) {
			this.stringResId = stringResId;
		}
	}

	/**
	 * Chooses the configuration branch in connectNewNetwork.
	 */
	public enum SecurityType {
		WPA,
		WEP,
		EAP,
		NONE
	}
}
