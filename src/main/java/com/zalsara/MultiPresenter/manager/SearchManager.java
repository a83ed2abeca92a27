/*
 * Wraps the shared IEU_SearchDev and IEU_EasyConnection singletons for the app and relays their
 * delegate callbacks as local broadcasts. init(Context) must run first because it sets the
 * broadcaster and registers this object as the easy connection delegate. The search delegate,
 * however, is passed on each start call. The class counts how many searches are running, using the
 * start and finish callbacks, and keeps its own list of selected devices. Every change to that
 * list through its methods sends a "MP_SearchManagerDidChangeSelect" broadcast.
 */
package com.zalsara.MultiPresenter.manager;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalsara.MultiPresenter.Logger;
import com.zenrolor.ieulite.IEU_Device;
import com.zenrolor.ieulite.IEU_EasyConnection;
import com.zenrolor.ieulite.IEU_EasyConnectionDelegate;
import com.zenrolor.ieulite.IEU_SearchDev;
import com.zenrolor.ieulite.IEU_SearchDevDelegate;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchManager implements IEU_SearchDevDelegate, IEU_EasyConnectionDelegate {
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static SearchManager instance = null;
	/**
	 * Raised by didStartSearchDevices and lowered by didFinishSearchDevices, never below 0. It
	 * changes only through those callbacks, not when stopSearch is called.
	 */
	private int searchingCount;
	private ArrayList<IEU_Device> selectedDevices;
	private String unicastAddress;
	private LocalBroadcastManager broadcaster;
	
	private SearchManager() {
		selectedDevices = new ArrayList<IEU_Device>();
	}
	
	public static SearchManager getInstance() {
		if (instance == null) {
			instance = new SearchManager();
		}
		
		return instance;
	}

	/**
	 * Sends the change broadcast even when the list was already empty.
	 */
	public boolean clearSelection() {
		selectedDevices.clear();
		broadcaster.sendBroadcast(new Intent("MP_SearchManagerDidChangeSelect"));
		return true;
	}
	
	public boolean removeSelectedDevice(IEU_Device dev) {
		if (selectedDevices.contains(dev)) {
			selectedDevices.remove(dev);
			broadcaster.sendBroadcast(new Intent("MP_SearchManagerDidChangeSelect"));
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean addDevicesToHistory(IEU_Device[] devs) {
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();
		return searchDev.addDeviceToHistory(devs);
	}
	
	public boolean cancelChangeNetwork() {
		IEU_EasyConnection easyConn = IEU_EasyConnection.sharedEasyConnection();
		return easyConn.cancelToChangeNetwork();		
	}
	
	/**
	 * Found devices are cleared before the network change starts, so results from before the
	 * switch are not kept.
	 */
	public boolean changeNetworkWithPin(String str) {
		Logger.logFormat("changeNetworkWithPIN:%s", str);
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();
		searchDev.clearFoundDevices();
		
		IEU_EasyConnection easyConn = IEU_EasyConnection.sharedEasyConnection();
		return easyConn.changeNetworkWithPIN(str);	
	}
	
	public void clearFoundDevices() {
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();
		searchDev.clearFoundDevices();
	}
	
	//did cancel change network
	@Override
	public void didCancelToChangeNetwork(boolean needToRecover) {
		Logger.logFormat("didCancelToChangeNetwork %s", needToRecover);
		Intent intent = new Intent("MP_SearchManagerDidCancelToChangeNetwork");
		intent.putExtra("MP_SearchManagerCancelToChangeNetworkChangedKey", needToRecover);
		broadcaster.sendBroadcast(intent);
	}
	
	//did change network
	@Override
	public void didChangeNetwork() {
		Logger.log("didChangeNetwork");
		broadcaster.sendBroadcast(new Intent("MP_SearchManagerDidChangeNetwork"));
	}
	
	//did fail to change network
	@Override
	public void didFailToChangeNetwork(String errorCode) {
		Logger.logFormat("didFailToChangeNetwork:%s", errorCode);
		Intent intent = new Intent("MP_SearchManagerDidFailToChangeNetwork");
		intent.putExtra("MP_SearchManagerFailToChangeNetworkErrCodeKey", errorCode);
		broadcaster.sendBroadcast(intent);
	}
	
	//did fail to recover network
	@Override
	public void didFailToRecoverNetwork(String originSSID) {
		Logger.logFormat("didFailToRecoverNetwork %s", originSSID);
		Intent intent = new Intent("MP_SearchManagerDidFailToRecoverNetwork");
		intent.putExtra("MP_SearchManagerFailToRecoverOriginalSSIDKey", originSSID);
		broadcaster.sendBroadcast(intent);
	}
	
	//did finish
	@Override
	public void didFinishSearchDevices(IEU_SearchDev searchDev) {
		Logger.log("didFinishSearchDevices");
		
		// Example: startSelectSearch starts broadcast, favorites and history searches, and the
		// count reaches 3. The first two finishes bring it to 2 and then 1 and send only the
		// per-search broadcast. The third finish brings it to 0 and also sends the all-finished
		// broadcast.
		searchingCount = Math.max(0, searchingCount-1);
		
		broadcaster.sendBroadcast(new Intent("MP_SearchManagerDidFinishSearchDevices"));

		if(!isSearching()) {
			broadcaster.sendBroadcast(new Intent("MP_SearchManagerDidFinishAllSearchDevices"));
		}
	}
	
	//did recover network
	@Override
	public void didRecoverNetwork() {
		Logger.log("didRecoverNetwork");
		
		Intent intent = new Intent("MP_SearchManagerDidRecoverNetwork");
		broadcaster.sendBroadcast(intent);
	}
	
	//start
	@Override
	public void didStartSearchDevices(IEU_SearchDev searchDev) {

		Logger.log("didStartSearchDevices");
		searchingCount++;
		broadcaster.sendBroadcast(new Intent("MP_SearchManagerDidStartSearchDevices"));
	}
	
	//update
	@Override
	public void didUpdateSearchDevices(IEU_SearchDev searchDev) {
		Logger.log("didUpdateSearchDevices");
		
		// This checks the shared search instance's update flag, not the searchDev argument, and
		// broadcasts only when the found list has changed.
		if (searchDev == null) return;
		
		if (IEU_SearchDev.sharedSearchDevice().isUpdatedFoundDevices()) {
			broadcaster.sendBroadcast(new Intent("MP_SearchManagerDidUpdateFoundDevices"));
		}
	}
	
	/**
	 * Copies the library's array into a new list, so a null result becomes an empty list. The
	 * other find methods work the same way.
	 */
	public ArrayList<IEU_Device> findDevicesWithPin(String str) {
		ArrayList<IEU_Device> ret = new ArrayList<IEU_Device>();
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();

		IEU_Device[] devs = searchDev.foundDevicesWithPIN(str);
		if (devs != null) {
			ret.addAll(Arrays.asList(devs));
		}
		
		return ret;		
	}
	
	
	public ArrayList<IEU_Device> findDevices() {
		ArrayList<IEU_Device> ret = new ArrayList<IEU_Device>();
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();

		IEU_Device[] devs = searchDev.foundDevices();
		if (devs != null) {
			ret.addAll(Arrays.asList(devs));
		}
		
		return ret;
	}
	
	public ArrayList<IEU_Device> findFavoriteDevices() {
		ArrayList<IEU_Device> ret = new ArrayList<IEU_Device>();
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();
		
		IEU_Device[] devs = searchDev.foundDevicesWithFavorites();
		if (devs != null) {
			ret.addAll(Arrays.asList(devs));
		}
		
		return ret;
	}

	public ArrayList<IEU_Device> findHistoryDevices() {
		ArrayList<IEU_Device> ret = new ArrayList<IEU_Device>();
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();

		IEU_Device[] devs = searchDev.foundDevicesWithHistory();
		if (devs != null) {
			ret.addAll(Arrays.asList(devs));
		}
		
		return ret;
	}
	
	public boolean isSearching() {
		return searchingCount > 0;
	}
	
	public boolean isSelected(IEU_Device dev) {
		return selectedDevices.contains(dev);
	}
	
	public boolean isBroadcastEnabled() {
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();
		return searchDev.isUsingBroadcast();
	}
	
	public boolean isConnectionListEnabled() {
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();
		return searchDev.isUsingConnectionList();
	}
	
	public boolean isValidIpAddress(String IPAddress) {
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();
		return searchDev.isValidIpAddress(IPAddress);
	}
	
	public String getUnicastAddress() {
		return unicastAddress;
	}
	
	public boolean recoverNetwork() {
		IEU_EasyConnection easyConn = IEU_EasyConnection.sharedEasyConnection();
		return easyConn.recoverNetwork();		
	}
	
	public boolean selectDevice(IEU_Device dev) {
		// Uses equals-based contains, so a device already in the list is not added again and no
		// broadcast is sent.
		if (!selectedDevices.contains(dev)) {
			selectedDevices.add(dev);
			broadcaster.sendBroadcast(new Intent("MP_SearchManagerDidChangeSelect"));
		}
		
		return true;
	}

	/**
	 * Returns the live list. Changes made to it directly do not send the change broadcast.
	 */
	public ArrayList<IEU_Device> getSelectedDevices() {
		return selectedDevices;
	}
	
	public boolean setPassword(String str) {
		IEU_EasyConnection easyConn = IEU_EasyConnection.sharedEasyConnection();
		return easyConn.setPassword(str);		
	}

	@Override
	public void requestToEnterPassword(String SSID) {
		Logger.logFormat("requestToEnterPassword:%s", SSID);
		Intent intent = new Intent("MP_SearchManagerRequestToEnterPassword");
		intent.putExtra("kMP_SearchManagerRequestToEnterPasswordSSIDKey", SSID);
		broadcaster.sendBroadcast(intent);
	}
	
	public void init(Context context) {		
		// This runs before any callback that broadcasts, because broadcaster is null until it is
		// set here.
		this.broadcaster = LocalBroadcastManager.getInstance(context);
		IEU_EasyConnection easyConn = IEU_EasyConnection.sharedEasyConnection();
		easyConn.setDelegate(this);
	}
	
	
	//start search
	public boolean startSearchByFavorites() {
		// Any running search is stopped, the selection is cleared and found devices are dropped
		// before the favorites search starts. startSearchByHistory and startSelectSearch follow
		// the same sequence.
		if (this.isSearching()) {
			this.stopSearch();
		}
		
		this.clearSelection();
		
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();
		searchDev.clearFoundDevices();
		return searchDev.startSearchByFavoriteDevices(this);
	}
	
	public boolean startSearchByHistory() {
		if (this.isSearching()) {
			this.stopSearch();
		}

		this.clearSelection();

		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();
		searchDev.clearFoundDevices();

		return searchDev.startSearchByHistoryDevices(this);
	}
	
	/**
	 * Unlike the favorites and history starts, this neither stops a running search nor clears the
	 * selection or found devices. It returns true whatever the library does.
	 */
	public boolean startSearchByBroadcast() {
		Logger.log("startSearchByBroadcast");
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();
		searchDev.startSearchByBroadcast(this);
		return true;
	}

	//will change network
	@Override
	public void willChangeNetwork() {
		Logger.log("willChangeNetwork");
		broadcaster.sendBroadcast(new Intent("MP_SearchManagerWillChangeNetwork"));
	}
	
	//will recover network
	@Override
	public void willRecoverNetwork() {
		Logger.log("willRecoverNetwork");
		Intent intent = new Intent("MP_SearchManagerWillRecoverNetwork");
		broadcaster.sendBroadcast(intent);
	}
	
	public boolean startSearchByUnicast(String str) {
		Logger.log("startSearchByUnicastWithAddress");
		// The address is saved before the search starts so getUnicastAddress can report it. Like
		// the broadcast start, this does not reset earlier results.
		this.unicastAddress = str;
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();
		searchDev.startSearchByUnicast(str, this);
		return true;
	}
	
	public boolean startSelectSearch() {
		Logger.log("startSelectSearch");
		if (isSearching()) {
			this.stopSearch();
		}
		
		this.clearSelection();
		
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();
		searchDev.clearFoundDevices();
		// Broadcast and connection list searches start only when the library reports them enabled.
		// Favorites and history searches always start, so between two and four searches can run at
		// once.
		if(this.isBroadcastEnabled()) {
			searchDev.startSearchByBroadcast(this);
		}
		searchDev.startSearchByFavoriteDevices(this);
		searchDev.startSearchByHistoryDevices(this);
		if(this.isConnectionListEnabled()) {
			searchDev.startSearchByConnectionList(this);
		}
		
		return true;
	}
	
	/**
	 * Asks the library to stop. The running count drops only as finish callbacks arrive.
	 */
	public boolean stopSearch() {
		IEU_SearchDev searchDev = IEU_SearchDev.sharedSearchDevice();		
		searchDev.stopSearchDevice();		
		
		return true;
	}
}
