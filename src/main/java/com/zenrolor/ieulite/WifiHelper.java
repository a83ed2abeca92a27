/*
 * Provides a lazily created singleton around the Wi-Fi and connectivity system services.
 * initialize stores the context and fetches both services, and nothing else assigns them. The
 * getters report the current SSID, IPv4 address and signal strength, falling back to an empty
 * string or 0 when the Wi-Fi service or its connection info is null. bindToNetworkNamed routes the
 * whole process's traffic through the network whose extra info matches an SSID. bindCurrentNetwork
 * chains the two to bind to the network Wi-Fi is connected to.
 */
package com.zenrolor.ieulite;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

class WifiHelper {
	// Set in initialize()
	private WifiManager wifiManager = null;
	private ConnectivityManager connectivityManager = null;
	
	// Static singleton
	private static WifiHelper  instance = null;
	
	// Application context
	private static Context context = null;
	
	private WifiHelper() {
		// Prevents instantiating
	}
	
	// helper
	static WifiHelper getInstance() {
		if (null==instance) {
			instance = new WifiHelper();
		}
		return instance;
	}

    /**
     * Older API used below level 23; it sets the default network for the whole process.
     */
    private void setProcessNetwork(final Network network) {
        ConnectivityManager.setProcessDefaultNetwork(network);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void bindProcessToNetwork(final Network network) {
        connectivityManager.bindProcessToNetwork(network);
    }

	/**
	 * Quotes are stripped on both sides, because connection SSIDs and extra info may carry them.
	 * The loop does not stop at a match, so if several networks match, the last one bound wins. A
	 * null SSID does nothing.
	 */
	void bindToNetworkNamed(String ssid) {
		if (ssid != null) {
			ssid = ssid.replace("\"", "");
			for (Network network : connectivityManager.getAllNetworks()) {
				NetworkInfo info = connectivityManager.getNetworkInfo(network);
				// A network that went away since the listing has no info.
				String extraInfo = (info != null) ? info.getExtraInfo() : null;
				if (extraInfo != null) {
					extraInfo = extraInfo.replace("\"", "");
					if (true == ssid.equals(extraInfo)) {
                        if ( Build.VERSION.SDK_INT < 23 ) {
                            setProcessNetwork(network);
                        } else {
                            bindProcessToNetwork(network);
                        }
					}
				}
			}
		}
	}
	
	// lower level
	boolean initialize(Context context) {
		WifiHelper.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager)WifiHelper.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return true;
	}
	
	boolean isReady() {
		return true;
	}
	
	String currentSsid() {
		String ret = "";
		if (wifiManager != null) {
			WifiInfo wi = wifiManager.getConnectionInfo();
			if (wi != null) {
				ret = wi.getSSID();
			}
		}
		return ret; 
	}
	
	/**
	 * getIpAddress packs the address lowest byte first. Example: 0x0100A8C0 gives 192.168.0.1.
	 */
	String currentIpAddress() {
		String ret = "";
		if (wifiManager != null) {
			WifiInfo wi = wifiManager.getConnectionInfo();
			if (wi != null) {
				int  i = wi.getIpAddress();
				ret = String.format("%d.%d.%d.%d", (i>>0)&0xff, (i>>8)&0xff, (i>>16)&0xff, (i>>24)&0xff);
			}
		}
		return ret; 
	}

	int currentRssi() {
		int ret = 0;
		if (wifiManager != null) {
			WifiInfo wi = wifiManager.getConnectionInfo();
			if (wi != null) {
				ret = wi.getRssi();
			}
		}
		return ret; 
	}
	
	/**
	 * currentSsid may return an empty string, which then matches only a network whose
	 * quote-stripped extra info is also empty.
	 */
	void bindCurrentNetwork() {
		bindToNetworkNamed(this.currentSsid());
	}
}
