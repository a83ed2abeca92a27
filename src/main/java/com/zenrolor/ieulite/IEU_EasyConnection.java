package com.zenrolor.ieulite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IEU_EasyConnection {

	/* Models */
	private static final String MODEL_TE510BAL		= "PC-TE510BAL";
	private static final String MODEL_TE508BAW		= "PC-TE508BAW";

	/* Error cause ID */
	public static final String EASY_CONNECTION_E_WIFI_SWITCH			= "ERROR_WIFI_SWITCH";
	public static final String EASY_CONNECTION_E_NOT_FOUND_SSID			= "ERROR_NOT_FOUND_SSID";
	public static final String EASY_CONNECTION_E_NOT_MATCH_PINCODE		= "ERROR_NOT_MATCH_PINCODE";
	public static final String EASY_CONNECTION_E_CANNOT_CHANGE_PROFILE	= "ERROR_CANNOT_CHANGE_PROFILE";
	public static final String EASY_CONNECTION_E_CANNOT_CHANGE_NETWORK	= "ERROR_CANNOT_CHANGE_NETWORK";
	public static final String EASY_CONNECTION_E_NOT_MATCH_SECURITY_KEY	= "ERROR_NOT_MATCH_SECURITY_KEY";

	/* Results */
	private static final String RESULT_SUCCESS				= "SUCCESS";

	/* SSID Type */
	/* These strings must match values which are returned from checkSSIDLowLevel() */
	private static final String SSID_TYPE_NG				= "EC_SSID_TYPE_NG";
	private static final String SSID_TYPE_STATIC			= "EC_SSID_TYPE_STATIC";
	private static final String SSID_TYPE_DYNAMIC_SIMPLE	= "EC_SSID_TYPE_DYNAMIC_SIMPLE";
	private static final String SSID_TYPE_DYNAMIC_ONETIME	= "EC_SSID_TYPE_DYNAMIC_ONETIME";

	/* Tuning parameters */
	private static final String PREFS_DATA_KEY		= "easycon.data";
	private static final int RETRY_COUNT			= 3;

	private static final float LEVEL_WEIGHT_1A		= 1.0f;
	private static final float LEVEL_WEIGHT_5		= 5.0f;
	private static final float LEVEL_WEIGHT_1B		= 1.0f;
	private static final float LEVEL_WEIGHT_10		= 10.0f;
	private static final float LEVEL_WEIGHT_1C		= 1.0f;

	/* Preference Keys */
	static final String USING_EASY_CON_KEY = "easycon.useEasyCon";

	/* Constraint */
	private static Context appContext = null;
	private static final boolean ENABLED = true;
	private static final int MIN_PASSWORD_LENGTH = 8;
	private static final int MAX_PASSWORD_LENGTH = 63;

	private static boolean defaultUsingEasyCon = ENABLED;

	private static IEU_EasyConnection sharedInstance;

	static boolean changeCancelled = false;
	private static String pendingPassword = null;
	PinChangeTask changeTask;
	ReconnectTask reconnectTask;
	private IEU_EasyConnectionDelegate delegate = null;
	private WifiManager wifiManager = null;
	private String lastSSID = "";
	private int lastNetworkId = -1;
	private List<ScanResult> scanResults = null;
	private SavedNetworkState savedState = new SavedNetworkState();/*
																	 * Save original
																	 * connected
																	 * network
																	 */
	private ScanResultReceiver scanReceiver = null;

	/**
	 * The loaded value is written back, so a stored value exists from the first construction on.
	 * After that, changes through setDefaultValue no longer affect isUsingEasyCon.
	 */
	private IEU_EasyConnection() {

		setUsingEasyCon(loadBooleanPreference(USING_EASY_CON_KEY,
				defaultUsingEasyCon));
	}

	/**
	 * Only USING_EASY_CON_KEY is accepted. Any other key leaves the defaults unchanged and returns
	 * false.
	 */
	public static boolean setDefaultValue(String key, boolean newDefaultValue) {

		boolean ret = false;
		if (true == USING_EASY_CON_KEY.equals(key)) {
			defaultUsingEasyCon = newDefaultValue;
			ret = true;
		}
		return ret;
	}

	public static IEU_EasyConnection sharedEasyConnection() {

		if (sharedInstance == null) {

			sharedInstance = new IEU_EasyConnection();
		}

		return sharedInstance;
	}

	/**
	 * Return type of the SSID name
	 *
	 * @param ssid
	 *            SSID name
	 *
	 * @return Returns type of the SSID name
	 */
	private String getSsidType(String ssid) {

		// Android reports SSIDs in double quotes. The native check is given the bare name.
		return checkSSIDLowLevel(ssid.replace("\"", ""));
	}

	/**
	 * Load integer value of key from stored preferences about EasyConnection<br
	 * /> It returns <code>defaultValue</code> if there is no stored integer
	 * value to <code>key</code>.
	 *
	 * @param key
	 *            Key corresponding to value to restore
	 * @param defaultValue
	 *            If there is no stored integer value to <code>key</code>,
	 *            return <code>defaultValue</code>
	 *
	 * @return Returns stored integer value corresponding to <code>key</code>,
	 *         returns <code>defaultValue</code> if there is no value
	 */
	private int loadIntPreference(String key, int defaultValue) {

		IEU_Preferences prefs = IEU_Preferences.getInstance();

		return prefs.loadData(key, defaultValue);
	}

	/**
	 * Load boolean value of key from stored preferences about EasyConnection
	 * <br />
	 * It returns <code>defaultValue</code> if there is no stored boolean value
	 * to <code>key</code>.
	 *
	 * @param key
	 *            Key corresponding to value to restore
	 * @param defaultValue
	 *            If there is no stored boolean value to <code>key</code> return
	 *            <code>defaultValue</code>
	 *
	 * @return Returns stored boolean value corresponding to <code>key</code>,
	 *         returns <code>defaultValue</code> if there is no value
	 */
	private boolean loadBooleanPreference(String key, boolean defaultValue) {

		IEU_Preferences prefs = IEU_Preferences.getInstance();

		return prefs.loadData(key, defaultValue);
	}

	/**
	 * Save integer value with key in preference of EasyConnection
	 *
	 * @param key
	 *            Key corresponding to value to save
	 * @param value
	 *            Value to save
	 */
	private void saveIntPreference(String key, int value) {

		IEU_Preferences prefs = IEU_Preferences.getInstance();
		prefs.saveData(key, value);
	}

	/**
	 * Save boolean value with key in preference of EasyConnection
	 *
	 * @param key
	 *            Key corresponding to value to save
	 * @param value
	 *            Value to save
	 */
	private void saveBooleanPreference(String key, boolean value) {

		IEU_Preferences prefs = IEU_Preferences.getInstance();
		prefs.saveData(key, value);
	}

	/**
	 * Check the state of the network for up to thirty seconds<br />
	 * Return <code>true</code> if the specified SSID is complete DHCP
	 * negotiation, return <code>false</code> if it gets disconnected or the
	 * DHCP negotiation does not complete in time
	 *
	 * @param networkId
	 *            Network id which want to connect
	 * @param ssid
	 *            SSID which want to connect
	 * @return Returns <code>true</code> if the specified SSID is complete DHCP
	 *         negotiation, Returns <code>false</code> if it gets disconnected,
	 *         the DHCP negotiation does not complete in time or the task is
	 *         cancelled
	 */
	private boolean waitForConnection(int networkId, String ssid) {

		String SSID = ssid.replace("\"", "");

		/*
		 * try to wait for complete connection during 600 * 50msec = 30 second
		 */

		for (int i = 0; i < 600; i++) {

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// The task was cancelled: stop waiting and switching networks
				return false;
			}

			SupplicantState state = null;

			if (wifiManager.getConnectionInfo() != null) {
				state = wifiManager.getConnectionInfo().getSupplicantState();
			}

			if (state != null) {

				if (true == SSID
						.equals(wifiManager.getConnectionInfo().getSSID()
								.replace("\"", ""))) {

					if (SupplicantState.COMPLETED.equals(state)
							&& wifiManager.getConnectionInfo().getIpAddress() != 0) {
						return true;
					}

					if (SupplicantState.DISCONNECTED.equals(state)) {
						return false;
					}

				} else {

					/*
					 * These models use disconnect API instead of
					 * disableNetwork API
					 */
					String model = Build.MODEL;
					if (model.equals(MODEL_TE510BAL) || model.equals(MODEL_TE508BAW)) {
						wifiManager.disconnect();
					} else {
						wifiManager.disableNetwork(wifiManager.getConnectionInfo()
								.getNetworkId());
					}
					wifiManager.enableNetwork(networkId, true);
				}
			}
		}
		return false;
	}

	private void clearScanResults() {

		if (scanResults != null) {
			scanResults.clear();
		}

		scanResults = null;
	}

	private void startScan() {

		appContext.registerReceiver(scanReceiver, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		wifiManager.startScan();
	}

	private void enableAllNetworks() {

		String TAG = "MultiPresenter";

		if (wifiManager != null) {

			List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();

			for (WifiConfiguration network : networks) {

				Log.d(TAG, "Try to Enable netowrk :" + network.SSID
						+ ", networkId : " + network.networkId + ", status : "
						+ network.status);
				if (true == wifiManager.enableNetwork(network.networkId, false)) {
					Log.d(TAG, "Success to Enable :" + network.SSID
							+ ", networkId : " + network.networkId + ", status : "
							+ network.status);
				} else {
					Log.d(TAG, "Failed to Enable :" + network.SSID
							+ ", networkId : " + network.networkId + ", status : "
							+ network.status);
				}
			}
		}
	}

	private void removeAllNetworks() {

		String TAG = "MultiPresenter";

		if (wifiManager != null) {

			List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();

			for (WifiConfiguration network : networks) {

				Log.d(TAG, "Try to Remove netowrk :" + network.SSID
						+ ", networkId : " + network.networkId);
				if (true == wifiManager.removeNetwork(network.networkId)) {
					Log.d(TAG, "Success to Remove :" + network.SSID
							+ ", networkId : " + network.networkId + ", status : "
							+ network.status);
				} else {
					Log.d(TAG, "Failed to Remove :" + network.SSID
							+ ", networkId : " + network.networkId + ", status : "
							+ network.status);
				}
			}
		}
	}

	/**
	 * Return list of EasyConnection wireless networks<br />
	 * Networks are sorted by
	 * {@link IEU_WirelessNetwork.DescendingComparator}.<br />
	 * <br />
	 * If there are no scan results, it returns <code>null</code>.
	 *
	 * @return Returns list of EasyConnection wireless networks.<br />
	 *         Returns <code>null</code> if there are no scan results.
	 */
	private List<IEU_WirelessNetwork> listEasyConNetworks() {

		List<IEU_WirelessNetwork> newScanResults = new ArrayList<IEU_WirelessNetwork>();
		if (scanResults == null) {

			return null;
		}

		IEU_WirelessNetwork network = null;
		synchronized (this) {

			for (ScanResult result : scanResults) {
				network = toWirelessNetwork(result);
				if (true == network.isEasyCon()) {
					newScanResults.add(network);
				}
			}
			Collections.sort(newScanResults, new IEU_WirelessNetwork.DescendingComparator());
		}

		return newScanResults;
	}

	/**
	 * Generate a network configuration <code>android.net.wifi.WifiConfiguration</code>
	 * for secured network.
	 *
	 * @param network Wireless network
	 * @param password Password
	 *
	 * @return Returns network configuration for connecting with secured network
	 */
	private WifiConfiguration buildSecuredConfiguration(IEU_WirelessNetwork network, String password) {
		WifiConfiguration config = new WifiConfiguration();
		
		/* ssid */
		config.SSID = "\"" + network.ssid() + "\"";
		
		/* Key type */
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		
		/* Protocols */
		config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		/* Pair ciphers */
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		
		/* Group ciphers */
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		
		/* key */
		config.preSharedKey = "\"" + password + "\""; // Need to append \" to store as ASCII string
		
		return config;
	}

	/**
	 * Generate a network configuration <code>android.net.wifi.WifiConfiguration</code>
	 * for open network
	 *
	 * @param network Wireless network
	 *
	 * @return Returns network configuration for connecting with open network
	 */
	private WifiConfiguration buildOpenConfiguration(IEU_WirelessNetwork network) {
		WifiConfiguration config = new WifiConfiguration();
		
		/* ssid */
		config.SSID = "\"" + network.ssid() + "\"";
		
		/* Key type */
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		
		return config;
	}

	private void clearPendingPassword() {

		pendingPassword = null;
	}

	private boolean hasPendingPassword() {

		return pendingPassword != null;
	}

	private IEU_WirelessNetwork toWirelessNetwork(ScanResult scanResult) {

		if (scanResult == null
				|| scanResult.SSID == null) {

			return null;
		}

		IEU_WirelessNetwork network = null;

		String type = getSsidType(scanResult.SSID);

		// Names of type NG and names of no known type are built the same way. Only static names
		// get both flags set.
		if (SSID_TYPE_NG.equals(type)) {
			network = new IEU_WirelessNetwork(scanResult, false, false);
		}
		else if (SSID_TYPE_STATIC.equals(type)) {
			network = new IEU_WirelessNetwork(scanResult, true, true);
		}
		else if (SSID_TYPE_DYNAMIC_SIMPLE.equals(type)
				|| SSID_TYPE_DYNAMIC_ONETIME.equals(type)) {
			network = new IEU_WirelessNetwork(scanResult, true, false);
		}
		else { /* Normal WiFi */
			network = new IEU_WirelessNetwork(scanResult, false, false);
		}

		return network;
	}

	/**
	 * Return network id of the configured network which has the SSID of
	 * <code>network</code>
	 *
	 * @param network Wireless network
	 *
	 * @return Returns network id, or -1 if it is not configured
	 */
	private int findConfiguredNetworkId(IEU_WirelessNetwork network) {

		if (wifiManager != null) {
			List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
			for (WifiConfiguration conf : configs) {
				// Configured SSIDs are stored quoted, so the scan name is quoted before comparing.
				// For example, the scan name AP1 is compared as "AP1".
				if (("\"" + network.ssid() + "\"").equals(conf.SSID)) {
					return conf.networkId;
				}
			}
		}

		return -1;
	}

	/**
	 * Every configured entry with this SSID is switched to in turn. The id of the last one is
	 * returned, or -1 if none match.
	 */
	private int enableConfiguredNetwork(IEU_WirelessNetwork network) {
		int networkId = -1;
		
		if (wifiManager != null) {
			WifiConfiguration config = null;
			
			List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
			for (WifiConfiguration conf : configs) {
				if (("\"" + network.ssid() + "\"").equals(conf.SSID)) {
					config = conf;
					
					networkId = config.networkId;

					wifiManager.disconnect();
					wifiManager.enableNetwork(conf.networkId, true);
					wifiManager.reconnect();
				}
			}
		}
		
		return networkId;
	}

	/**
	 * Returns false when the id is -1 or not configured. In both cases every configured network is
	 * still disabled, except when the id is -1.
	 */
	private boolean enableOnlyNetwork(int networkId) {
		boolean result = false;
		
		if (wifiManager != null && networkId != -1) {
			List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
			for (WifiConfiguration conf : configs) {
				if (networkId == conf.networkId) {
					/* Enable the specified network, the others are disabled one by one */
					result = wifiManager.enableNetwork(networkId, false);
				}
				else {
					wifiManager.disableNetwork(conf.networkId);
				}
			}
		}
		
		return result;
	}

	private void resetSavedState() {

		if (savedState != null) {
			synchronized (savedState) {
				savedState.clear();
			}
		} else {
			savedState = new SavedNetworkState();
		}
	}

	private void saveCurrentConnection() {

		if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
			lastNetworkId = wifiManager.getConnectionInfo().getNetworkId();
			lastSSID = currentSSID();
		}
	}

	int toSignalLevel(int rssi) {
		return convertRSSItoSignalLevelLowLevel(rssi);
	}

	private void storeCurrentState() {

		synchronized (savedState) {
			savedState.set(wifiManager.getConnectionInfo().getNetworkId(),
					wifiManager.getConnectionInfo().getSSID());
		}
	}

	private native String createSecurityKeyForDynamicPINLowLevel(String ssid, int pin);

	private native int convertRSSItoSignalLevelLowLevel(int rssi);

	private native boolean isMatchPINofStaticSSIDLowLevel(String ssid, int pin);

	private native String checkSSIDLowLevel(String ssid);

	private native byte[] connectedWiFiQRLowLevel(int width, String ssid, int pin);

	private native void init();

	private native void release();

	/**
	 * Returns null for a null PIN or a PIN that is not a number.
	 */
	String createSecurityKey(String ssidRaw, String pin) {

		if (null == pin) {
			return null;
		}

		int pinInt;
		try {
			pinInt = Integer.parseInt(pin);
		} catch (NumberFormatException e) {
			return null;
		}

		String sPass = createSecurityKeyForDynamicPINLowLevel(ssidRaw.replace("\"", ""), pinInt);
		return sPass;
	}

	/**
	 * A null or non-numeric PIN matches no SSID.
	 */
	private boolean matchPinForStaticSsid(String ssidRaw, String pin) {
		int pinInt;
		try {
			pinInt = Integer.parseInt(pin);
		} catch (NumberFormatException e) {
			return false;
		}
		boolean ret = isMatchPINofStaticSSIDLowLevel(ssidRaw.replace("\"", ""), pinInt);
		return ret;
	}

	/**
	 * Must run before the other methods that use wifiManager, appContext or the receiver. They
	 * stay null until this is called. init() is also called before any other native method.
	 */
	boolean startListening(Context context) {

		appContext = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		scanReceiver = new ScanResultReceiver();

		init();

		/* Look for EasyConnection nework ASAP when USING_EASY_CON_KEY is ENABLED */
		if (true == isUsingEasyCon()) {

			clearScanResults();
			startScan();
		}
		return true;
	}

	boolean stopListening() {

		release();
		try {
			appContext.unregisterReceiver(scanReceiver);
		} catch (IllegalArgumentException e) {
			// No scan is pending: the receiver removed itself with its result, or none was started
		}

		return true;
	}

	public boolean available() {

		return enabled();
	}

	/**
	 * Return WirelessNetwork of connected WiFi
	 *
	 * @return Returns WirelessNetwork of connected WiFi
	 */
	public IEU_WirelessNetwork connectedWirelessNetwork() {

		IEU_WirelessNetwork network = null;
		// The last scan entry whose SSID matches the connected SSID wins. Returns null before any
		// scan has arrived.
		if (wifiManager != null && scanResults != null) {
			/* Suppose that connected network can be found in scanned */
			for (ScanResult result : scanResults) {
				String scanSsid = result.SSID.replace("\"", "");
				String currentSsid = wifiManager.getConnectionInfo().getSSID()
						.replace("\"", "");
				if (currentSsid.equals(scanSsid)) {
					network = toWirelessNetwork(result);
				}
			}
		}
		return network;
	}

	/**
	 * Return name of connected SSID
	 *
	 * @return Returns name of connected SSID
	 */
	public String currentSSID() {

		if (wifiManager != null && wifiManager.getConnectionInfo() != null) {

			return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
		}

		return "";
	}

	/**
	 * Return signal level of connected WiFi
	 * @return signal level of connected WiFi. Return 0 if there is no
	 *         connection information.
	 */
	public int currentSignalLevel() {

		if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
			int rssi = wifiManager.getConnectionInfo().getRssi();
			return toSignalLevel(rssi);
		}
		return 0;
	}

	/**
	 * Return Wi-Fi state of the device<br />
	 *
	 * @return Returns <code>true</code> if the Wi-Fi state of the device is
	 *         enabled. Returns <code>false</code> if the Wi-Fi state of the
	 *         device is disabled.
	 */
	public boolean enabled() {

		boolean enabled = false;
		if (wifiManager != null) {
			enabled = wifiManager.isWifiEnabled();
		}
		return enabled;
	}

	/**
	 * Check whether network is available to reconnect or not<br />
	 *
	 * @return Returns <code>true</code> if network profile is stored. Returns
	 *         <code>false</code> if network profile is not stored
	 */
	public boolean isAvailableToReconnectNetwork() {

		boolean available = false;
		if (savedState != null) {
			synchronized (savedState) {
				available = savedState.hasNetwork();
			}
		}
		return available;
	}

	/**
	 * Check Wi-Fi state if it is EasyConnection<br />
	 * Returns true if connected SSID is identified as EasyConnection.
	 *
	 * @return Returns <code>true</code> if the connected SSID is identified as
	 *         EasyConnection. Returns <code>false</code> if the connected SSID
	 *         is not identified as EasyConnection.
	 */
	public boolean isEasyConnection() {

		boolean isEC = false;

		if (wifiManager != null) {

			String type = getSsidType(wifiManager.getConnectionInfo().getSSID());

			if (true == (SSID_TYPE_DYNAMIC_SIMPLE.equals(type)
					|| SSID_TYPE_DYNAMIC_ONETIME.equals(type)
					|| SSID_TYPE_STATIC.equals(type))) {

				isEC = true;
			}
		}

		return isEC;
	}

	/**
	 * Return stored value for USING_EASY_CON_KEY<br />
	 *
	 * @return Returns <code>true</code> if EasyConnection is used.
	 *         Returns <code>false</code> if it is not used.
	 */
	public boolean isUsingEasyCon() {

		return loadBooleanPreference(USING_EASY_CON_KEY, defaultUsingEasyCon);
	}
	
	/**
	 * Set boolean value for USING_EASY_CON_KEY
	 *
	 * @param enabled
	 *            Boolean value for USING_EASY_CON_KEY. 
	 */
	public void setUsingEasyCon(boolean enabled) {

		saveBooleanPreference(USING_EASY_CON_KEY, enabled);
	}

	/**
	 * Turn Wi-Fi off
	 *
	 * @return Returns result of disabling Wi-Fi, <code>false</code> if
	 *         Wi-Fi is not available
	 */
	public boolean powerOff() {

		boolean off = false;
		if (wifiManager != null) {
			off = wifiManager.setWifiEnabled(false);
		}
		return off;
	}

	/**
	 * Turn Wi-Fi on
	 *
	 * @return Returns result of enabling Wi-Fi, <code>false</code> if
	 *         Wi-Fi is not available
	 */
	public boolean powerOn() {

		boolean on = false;
		if (wifiManager != null) {
			on = wifiManager.setWifiEnabled(true);
		}
		return on;
	}

	/**
	 * Return state of WiFi is available
	 *
	 * @return Returns Wi-Fi state if it is enabled
	 */
	public boolean powerSupplied() {

		return enabled();
	}

	/**
	 * Recover the WiFi network which was connected before changing the
	 * network.<br />
	 * If recovery is successful, <code>didRecoverNetwork</code> of the
	 * delegate is called, if failed to recover,
	 * <code>didFailToRecoverNetwork</code> of the delegate is called.
	 *
	 * @return Always returns <code>true</code>.
	 */
	public boolean recoverNetwork() {

		// lastNetworkId is set in PinChangeTask.onPreExecute. A value of -1 means no change was
		// ever started or no network was connected then.
		if (-1 == lastNetworkId) {
			/*
			 * There is no WiFi network to recover
			 */
			return true;
		}

		new RecoverTask().execute();
		return true;
	}

	/**
	 * Set the connection delegate that will receive notification that changing
	 * network status.
	 *
	 * @param delegate
	 *            Interface for receiving response callback for change network
	 *            ProjectorConnection.
	 */
	public void setDelegate(IEU_EasyConnectionDelegate delegate) {

		this.delegate = delegate;
	}

	/**
	 * Set WPA Password<br />
	 *
	 * @param password Password to store
	 *
	 * @return Returns true if password is between 8~63 characters
	 */
	public boolean setPassword(String password) {
		
		// WPA passphrases are 8 to 63 characters. For example, 7 characters are rejected and 63
		// are accepted. A null password throws NullPointerException.
		if (MIN_PASSWORD_LENGTH <= password.length()
				&& MAX_PASSWORD_LENGTH >= password.length()) {
			pendingPassword = password;
			
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * changeNetworkWithPIN<br />
	 * @param pin:Pin code
	 * @return This method always returns <code>true</code>
	 */
	public boolean changeNetworkWithPIN(String pin) {

		changeCancelled = false;
		if (true == isUsingEasyCon()) {

			// Clearing the results first makes the task wait for this scan. Otherwise it would act
			// on a list left over from an earlier scan.
			clearScanResults();
			startScan();
			changeTask = new PinChangeTask();
			changeTask.execute(pin);
		}
		return true;
	}

	/**
	 * start reconnecting network<br />
	 * This method start thread to connect AP that you connected before.<br />
	 * This method always returns true.
	 */
	public boolean reconnectNetwork() {

		if (true == isAvailableToReconnectNetwork()) {

			reconnectTask = new ReconnectTask();
			reconnectTask.execute();
		}
		return true;
	}

	/**
	 * cancelToChangeNetwork<br />
	 * This method cancel changing network. It dosen't call
	 * didChangeNetwork().
	 * 
	 * @return This method always returns <code>true</code>
	 */
	public boolean cancelToChangeNetwork() {

		// Sets the static flag and cancels both tasks under one lock. changeNetworkWithPIN clears
		// the flag when a new change starts.
		synchronized (sharedInstance) {

			changeCancelled = true;

			if (null != changeTask) {
				changeTask.cancel(true);
			}

			if (null != reconnectTask) {
				reconnectTask.cancel(true);
			}
		}
		return true;
	}

	/**
	 * cancelToReconnectNetwork<br />
	 * This method clears the stored network to reconnect.
	 * 
	 * @return This method always returns <code>true</code>
	 */
	public boolean cancelToReconnectNetwork() {
		resetSavedState();
		return true;
	}

	/**
	 * Get QR code of the WiFi of the connected projector.
	 *
	 * @param width Width of QR code
	 *
	 * @return Returns bitmap of QR code, or <code>null</code> if it can't be
	 *         created
	 */
	public Bitmap connectedWiFiQR(int width) {

		IEU_Device devices[] = IEU_ITS.sharedITS().connectedProjectors();
		// Only the first connected projector is used. A PIN that is not a number throws
		// NumberFormatException at parseInt.
		if (devices.length > 0) {
			IEU_ConnectionInfo info = devices[0].connectionInfo();
			String ssid = info.ssid();
			String pinCode = info.pinCode();
			if (null == ssid
					|| ssid.isEmpty()
					|| null == pinCode
					|| pinCode.isEmpty()) {
				return null;
			}
			int pinCodeInt = Integer.parseInt(pinCode);
			byte[] qrByteArray = connectedWiFiQRLowLevel(width, ssid, pinCodeInt);

			if (null != qrByteArray) {
				Bitmap qr = BitmapFactory.decodeByteArray(qrByteArray, 0, qrByteArray.length);
				return qr;
			} else {
				return null;
			}
		}

		return null;
	}

	/*
	 * Save original connected network
	 *
	 */
	private class SavedNetworkState {

		private int networkId = -1;
		private String ssid = "";

		/**
		 * Clear saved data
		 */
		void clear() {
			networkId = -1;
			ssid = "";
		}

		/**
		 * Save current network state
		 *
		 * @param networkId
		 *            Current WiFi network id
		 * @param ssid
		 *            Current WiFi ssid
		 */
		void set(int networkId, String ssid) {
			this.networkId = networkId;
			this.ssid = ssid;
		}

		/**
		 * Check whether network state is available or not
		 *
		 * @return Returns <code>true</code> if WiFi network is available,
		 *         returns <code>false</code> if WiFi network is not available
		 */
		boolean hasNetwork() {
			return -1 != networkId;
		}

		/**
		 * Return network id
		 *
		 * @return Returns network id
		 */
		int getNetworkId() {
			return networkId;
		}

		/**
		 * Return ssid
		 *
		 * @return Returns ssid
		 */
		String getSsid() {
			return ssid;
		}
	}

	private class ScanResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			
			// Each scan replaces the previous list; results are not merged.
			scanResults = wifiManager.getScanResults();
			// The receiver removes itself after the first result. startScan registers it again, so
			// there is one registration per scan.
			appContext.unregisterReceiver(scanReceiver);
		}
	}
	
	/**
	 * Reconnects to the saved Wifi network
	 *
	 */
	private class ReconnectTask extends AsyncTask<Object, Object, Boolean> {

		private boolean changedFlag = false;

		protected Boolean reconnectInBackground(Object... parameters) {

			boolean result = true;
			int networkId;
			String ssid;

			// The saved network is read under the lock, and the wait of up to 30 s runs without
			// it, so resetSavedState and reads of the saved network on the UI thread do not block.
			synchronized (savedState) {
				networkId = savedState.getNetworkId();
				ssid = savedState.getSsid();
			}

			if (isCancelled()
					|| false == wifiManager.enableNetwork(networkId, true)) {

				result = false;

			} else {
				if (false == waitForConnection(networkId, ssid)) {
					result = false;
				}
			}

			return Boolean.valueOf(result);
		}

		protected void handleReconnectResult(Boolean result) {
			super.onPostExecute(result);

			// The identity comparison works because reconnectInBackground returns Boolean.valueOf,
			// which yields the cached Boolean.TRUE.
			if (Boolean.TRUE == result) {

				if (delegate != null) {

					delegate.didChangeNetwork();
				}
			} else {

				if (delegate != null) {

					delegate.didFailToChangeNetwork(EASY_CONNECTION_E_CANNOT_CHANGE_NETWORK);
				}
			}

			changedFlag = false;
		}

		@Override
		protected Boolean doInBackground(Object[] parameters) {

			return reconnectInBackground(parameters);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			handleReconnectResult(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (delegate != null) {
				delegate.didCancelToChangeNetwork(changedFlag);
			}

			changedFlag = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (delegate != null) {
				delegate.willChangeNetwork();
			}

			changedFlag = false;
		}
	}

	/**
	 * Change network with PIN<br />
	 * Following the PIN, connect to the EasyConnection network
	 */
	private class PinChangeTask extends AsyncTask<String, String, String> {

		private boolean pinFlag = false;

		protected String changeNetworkInBackground(String... pins) {

			String pin = pins[0];

			// Polls every 100 ms until a fresh scan arrives, the task is cancelled or Wi-Fi is
			// switched off. There is no time limit, so only those three conditions end the wait.
			while (null == scanResults
					&& false == isCancelled()
					&& true == powerSupplied()) {

				/* Wait while powered and no scan results have arrived */
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					//Ignore
				}
			}

			// Cancellation is checked before the Wi-Fi state, so a cancel while Wi-Fi is off
			// reports CANNOT_CHANGE_NETWORK.
			if (true == isCancelled()) {

				return EASY_CONNECTION_E_CANNOT_CHANGE_NETWORK;

			} else if (false == powerSupplied()) {

				return EASY_CONNECTION_E_WIFI_SWITCH;

			} else {

				List<IEU_WirelessNetwork> results = listEasyConNetworks();

				// Covers a scan that found no EasyConnection SSIDs at all, as well as no results.
				if (null == results
						|| 0 >= results.size()) {

					return EASY_CONNECTION_E_NOT_FOUND_SSID;

				} else {

					/* Static SSID whose PIN matches */
					for (IEU_WirelessNetwork result : results) {

						if (true == isCancelled()) {

							return EASY_CONNECTION_E_CANNOT_CHANGE_NETWORK;
						}

						// Static-PIN networks are tried before any dynamic one. The first static
						// network whose PIN matches ends the whole search, by success here or by
						// an error at the end of this branch. Dynamic networks are then never
						// tried.
						if (true == result.staticPin
								&& true == matchPinForStaticSsid(result.ssid(), pin)) {

							pinFlag = true;
							// The flag is set before connecting, so a cancel from here on reports
							// that a matching network was found.
							int networkId = enableConfiguredNetwork(result);

							if (-1 != networkId
									&& true == waitForConnection(networkId, result.ssid())) {

								// Storing the joined network makes it the target of
								// reconnectNetwork.
								synchronized (savedState) {
									savedState.set(networkId, result.ssid());
									return RESULT_SUCCESS;
								}
							}

							/* Add network as open network */
							if (false == result.isSecured()) {

								WifiConfiguration config = buildOpenConfiguration(result);
								if (null != config) {

									// Repeats until connected or cancelled. Each failed profile is
									// removed before the next attempt, so failed tries do not pile
									// up. The id is cleared first, so a cancel before any attempt
									// leaves the user's configured profile in place.
									networkId = -1;
									while (false == isCancelled()) {

										networkId = wifiManager.addNetwork(config);
										if (-1 != networkId) {

											wifiManager.disconnect();
											wifiManager.enableNetwork(networkId, true);
											wifiManager.reconnect();

											// config.SSID is quoted. waitForConnection strips
											// quotes, so the comparison still matches.
											if (true == waitForConnection(networkId, config.SSID)) {

												wifiManager.saveConfiguration();
												synchronized (savedState) {
													savedState.set(networkId, config.SSID);
													return RESULT_SUCCESS;
												}
											}

											wifiManager.removeNetwork(networkId);
										}
									}

									wifiManager.removeNetwork(networkId);
								}
							}

							/*
							 * Secured network requires password for
							 * connecting
							 */
							if (false == hasPendingPassword()) {

								publishProgress(result.ssid());
							}

							while (false == isCancelled()) {

								if (true == hasPendingPassword()) {

									WifiConfiguration securedConfig = buildSecuredConfiguration(result, pendingPassword);

									if (null != securedConfig) {

										networkId = wifiManager.addNetwork(securedConfig);

										if (-1 == networkId) {

											return EASY_CONNECTION_E_CANNOT_CHANGE_PROFILE;
										}

										/* Change the network */
										wifiManager.disconnect();
										wifiManager.enableNetwork(networkId, true);
										wifiManager.reconnect();

										if (true == waitForConnection(networkId, securedConfig.SSID)) {

											wifiManager.saveConfiguration();
											synchronized (savedState) {
												savedState.set(networkId, securedConfig.SSID);
												return RESULT_SUCCESS;
											}
										}

										/* Failed, ask for password again */
										wifiManager.removeNetwork(networkId);
										clearPendingPassword();
										publishProgress(result.ssid());
									}
								}
							}

							// Reached only when the password loop ends by cancellation.
							return EASY_CONNECTION_E_CANNOT_CHANGE_NETWORK;
						}
					}

					/* Dynamic SSID with security key created from PIN */
					for (IEU_WirelessNetwork result : results) {

						if (true == isCancelled()) {

							return EASY_CONNECTION_E_CANNOT_CHANGE_NETWORK;
						}

						if (false == result.staticPin) {

							// The key is derived from the SSID and the PIN. A PIN that is not a
							// number gives no key.
							String securityKey = createSecurityKey(result.ssid(), pin);
							if (null != securityKey) {

								WifiConfiguration securedConfig = buildSecuredConfiguration(result, securityKey);
								if (null != securedConfig) {

									int networkId = wifiManager.addNetwork(securedConfig);

									if (-1 == networkId) {

										return EASY_CONNECTION_E_CANNOT_CHANGE_PROFILE;
									}

									pinFlag = true;
									wifiManager.disconnect();
									wifiManager.enableNetwork(networkId, true);
									wifiManager.reconnect();

									if (true == waitForConnection(networkId, securedConfig.SSID)) {

										wifiManager.saveConfiguration();
										synchronized (savedState) {
											savedState.set(networkId, securedConfig.SSID);
											return RESULT_SUCCESS;
										}
									}

									// The profile is removed when the derived key does not
									// connect. The next dynamic SSID is then tried.
									wifiManager.removeNetwork(networkId);
								}
							}
						}
					}

					// No static SSID matched the PIN and no dynamic SSID accepted a key built from
					// it.
					return EASY_CONNECTION_E_NOT_MATCH_PINCODE;
				}
			}
		}

		protected void handleChangeResult(String errorReason) {
			super.onPostExecute(errorReason);

			clearPendingPassword();

			if (true == RESULT_SUCCESS.equals(errorReason)) {

				if (delegate != null) {

					delegate.didChangeNetwork();
				}

			} else {

				if (delegate != null) {

					delegate.didFailToChangeNetwork(errorReason);
				}
			}

			pinFlag = false;
		}

		/*
		 * Request for user which need for password.
		 */
		protected void requestPasswordEntry(String... ssids) {
			super.onProgressUpdate(ssids);

			String ssid = ssids[0];

			/* Remove previous password */
			clearPendingPassword();

			if (delegate != null) {

				delegate.requestToEnterPassword(ssid);
			}
		}

		@Override
		protected String doInBackground(String... pins) {

			return changeNetworkInBackground(pins);
		}

		@Override
		protected void onPostExecute(String errorReason) {

			handleChangeResult(errorReason);
		}

		@Override
		protected void onProgressUpdate(String... ssids) {

			requestPasswordEntry(ssids);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (delegate != null) {

				// pinFlag tells the delegate whether the task had already acted on a matching
				// network when it was cancelled.
				delegate.didCancelToChangeNetwork(pinFlag);
			}
			pinFlag = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (delegate != null) {

				delegate.willChangeNetwork();
			}

			// The network connected now is saved as the recovery target before the reconnect
			// target is cleared. savedState is set again only after a successful change.
			clearPendingPassword();
			saveCurrentConnection();
			resetSavedState();

			pinFlag = false;
		}
	}

	/*
	 * recover network to original connected network
	 * 
	 */
	private class RecoverTask extends AsyncTask<Object, Object, Boolean> {

		protected Boolean recoverInBackground(Object... paramter) {

			// enableNetwork with true also disables the other configured networks, so the device
			// is pushed back to the saved network.
			boolean result = wifiManager.enableNetwork(lastNetworkId, true)
					&& waitForConnection(lastNetworkId, lastSSID);

			return Boolean.valueOf(result);
		}

		protected void handleRecoverResult(Boolean result) {

			super.onPostExecute(result);

			if (delegate == null) {

				return;
			}

			if (true == result.booleanValue()) {

				delegate.didRecoverNetwork();
			} else {

				delegate.didFailToRecoverNetwork(lastSSID);
			}
		}

		@Override
		protected Boolean doInBackground(Object[] parameter) {

			return recoverInBackground(parameter);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			handleRecoverResult(result);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			if (delegate != null) {

				delegate.willRecoverNetwork();
			}

			// After a recovery, reconnectNetwork has no target until another change succeeds.
			resetSavedState();
		}
	}
}
