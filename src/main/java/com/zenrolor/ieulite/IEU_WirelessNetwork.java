/*
 * Wraps one Wi-Fi scan result together with two caller-supplied flags. The SSID has its double
 * quotes stripped. A network counts as secured when its capabilities string contains WEP, WPA or
 * EAP. The flag is computed once in the constructor, after capabilities is assigned. Two
 * comparators order networks by signal level, so lists can be sorted weakest-first or
 * strongest-first.
 */
package com.zenrolor.ieulite;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class IEU_WirelessNetwork {
	String ssid = "";
	private int level = -1;
	private String capabilities = "";
	private boolean secured = false;
	
	boolean easyCon = false;
	boolean staticPin = false;
	
	IEU_WirelessNetwork(ScanResult scanResult, boolean easyCon, boolean staticPin) {
		this.easyCon = easyCon;
		this.staticPin = staticPin;
		// Removes every double quote, not just the surrounding pair.
		this.ssid = scanResult.SSID.replace("\"", "");
		this.capabilities = scanResult.capabilities;
		// Must follow the capabilities assignment, because the has* checks read that field.
		// Example: "[WPA2-PSK-CCMP][ESS]" contains "WPA", so the network is secured.
		this.secured = hasWep() || hasWpa() || hasEap();
		this.level = scanResult.level;
	}
	
	// helpers
	int getLevel() {
		return this.level;
	}
	
	boolean isSecured() {
		return this.secured;
	}
	
	boolean hasWep() {
		return this.capabilities.contains("WEP");
	}
	
	boolean hasWpa() {
		return this.capabilities.contains("WPA");
	}
	
	boolean hasEap() {
		return this.capabilities.contains("EAP");
	}
	
	public boolean isEasyCon() {
		return this.easyCon;
	}
	
	public boolean isStaticPIN() {
		return this.staticPin;
	}
	
	public String ssid() {
		return this.ssid;
	}
	
	/**
	 * Sorts weakest first; equal levels compare as 0.
	 */
	public static class AscendingComparator implements Comparator<IEU_WirelessNetwork> {

		@Override
		public int compare(IEU_WirelessNetwork wn1, IEU_WirelessNetwork wn2) {
			int ret = 0;
			
			if (wn1.getLevel() > wn2.getLevel()) {
				ret = 1;
			} else if (wn1.getLevel() < wn2.getLevel()) {
				ret = -1;
			}
			
			return ret;
		}
		
	}
	
	/**
	 * Sorts strongest first. Example: level -40 comes before -70, since -40 is greater.
	 */
	public static class DescendingComparator implements Comparator<IEU_WirelessNetwork> {

		@Override
		public int compare(IEU_WirelessNetwork wn1, IEU_WirelessNetwork wn2) {
			int ret = 0;
			
			if (wn1.getLevel() > wn2.getLevel()) {
				ret = -1;
			} else if (wn1.getLevel() < wn2.getLevel()) {
				ret = 1;
			}
			
			return ret;
		}
		
	}
}
