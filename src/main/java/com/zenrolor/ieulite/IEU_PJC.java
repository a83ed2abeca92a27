/*
 * Keeps a singleton bridge between app code and a native projector-control layer. It holds the
 * listening port, a list of registered devices and a FIFO queue of waiting delegates. Each device
 * is tied to an opaque native handle stored as a device attribute under one key. Each asynchronous
 * request queues its delegate and then calls a native sender. Each completion report comes back
 * through notifyComplete, which pops the oldest delegate and posts an IEU_PJCResult to the SDK
 * handler. So results reach delegates in the order the requests were queued. Synchronous accessors
 * read values for a handle directly.
 */
package com.zenrolor.ieulite;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class IEU_PJC {
	/**
	 * Maps a locale's language to the name string passed to the native info requests.
	 */
	enum Language {
		ENGLISH(Locale.ENGLISH, "ENGLISH"),
		JAPANESE(Locale.JAPANESE, "JAPANESE"),
		CHINESE(Locale.CHINESE, "CHINESE");
		
		Locale  locale;
		String  name;
		
		Language (Locale locale, String name) {
			this.locale = locale;
			this.name = name;
		}
		
		static String defaultName() {
			return nameForLocale(Locale.getDefault());
		}
		
		/**
		 * Compares only the language code, so region and script are ignored, and falls back to
		 * ENGLISH when nothing matches. Example: ja_JP gives "ja", which matches JAPANESE and
		 * returns "JAPANESE"; fr_FR matches nothing and returns "ENGLISH".
		 */
		static String nameForLocale(Locale locale) {
			Language ret = ENGLISH;
			Language[] langs = Language.values();
			for(int i=0; i<langs.length; i++) {
				if (true == locale.getLanguage().equals(langs[i].locale.getLanguage())) {
					ret = langs[i];
					break;
				}
			}
			return ret.name;
		}	
	}	
	
	// Lazy initialize
	private static IEU_PJC	instance = null;
	/**
	 * Waiting delegates, oldest first; addDelegate appends and takeDelegate removes index 0.
	 */
	private ArrayList<IEU_PJCDelegate>	delegates = null;
	private ArrayList<IEU_Device>       devices = null;
	// private data
	private static final String		handleKey = "PJC_HANDLE";
	private static final int        fixedPort = 7142;
	static final String   portKey = "pjc.network.port";
	/**
	 * Used only when no port is stored under portKey.
	 */
	private static int defaultPortValue = fixedPort;
	private int							currentPort = fixedPort;

	// Life cycle
	private IEU_PJC() {
		// Writes the loaded value straight back, so a stored port exists after the first
		// construction. From then on defaultPortValue no longer matters. The call reads
		// IEU_Preferences, so that class needs a context set through its initialize beforehand.
		savePort(loadPort());
		delegates = new ArrayList<IEU_PJCDelegate>(10);
		devices = new ArrayList<IEU_Device>(10);
	}
	
	// Shared instance 
	public static IEU_PJC sharedPJC() {
		if (null==instance) {
			instance = new IEU_PJC();
		}
		
		return instance;
	}
	
	/**
	 * Only portKey is recognised; any other key returns false and changes nothing. It takes effect
	 * only before the first sharedPJC call stores a port. Example: on a fresh install,
	 * setDefaultValue(portKey, 8000) followed by sharedPJC stores 8000; calling it afterwards
	 * leaves the stored 7142.
	 */
	public static boolean setDefaultValue(String key, int value) {
		boolean ret = false;
		if (true == portKey.equals(key)) {
			defaultPortValue = value;
			ret = true;
		}
		return ret;
	}
	
	// Helpers
	private int loadIntPref(String key, int defaultValue) {
		return IEU_Preferences.getInstance().loadData(key, defaultValue);
	}
	
	private void saveIntPref(String key, int value) {
		IEU_Preferences.getInstance().saveData(key, value);
	}
	
	private boolean loadBoolPref(String key, boolean defaultValue) {
		return IEU_Preferences.getInstance().loadData(key, defaultValue);
	}
	
	private void saveBoolPref(String key, boolean value) {
		IEU_Preferences.getInstance().saveData(key, value);
	}
	
	private void setCurrentPort(int port) {
		this.currentPort = port;
	}
	
	/**
	 * loadPort():
	 * @return Stored port value, or the default port if none is stored.
	 */
	public int loadPort() {
		return loadIntPref(portKey, defaultPortValue);
	}
	
	/**
	 * savePort():
	 *
	 * @return always true.
	 * @param port: Set port for PJC module
	 */
	public boolean savePort(int port) {
		saveIntPref(portKey, port);
		return true;
	}
	
	/**
	 * Returns the fallback port, which may differ from the stored or the active port.
	 */
	public int defaultPort() {
		return defaultPortValue;
	}
	
	/**
	 * Holds the port captured by the last start; savePort does not change it until the next start.
	 */
	public int port() {
		return currentPort;
	}

	public void deleteResult(byte[] byteHandle) {
		deleteResultLowLevel(byteHandle);
		
	}
	
	/**
	 * Check whether device is registered to SDK or not.
	 * 
	 * @param device
	 * @return true if registered, false is not registered.
	 */
	boolean isDeviceRegistered(IEU_Device device) {
		boolean ret = false;
		byte[] byteHandle = this.getHandle(device);
		if (byteHandle != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Start IEU PJC SDK on the stored port.
	 */
	boolean start() {
		// Re-reads the stored port so a savePort made since the last start takes effect here.
		currentPort = loadPort();
		init(currentPort);
		return true;
	}
	
	/**
	 * Stop IEU PJC SDK.
	 */
	boolean stop() {
		release();
		return true;
	}
	
	/**
	 * Add IEU_PJCDelegate into internal delegate list, and the delegate is removed from the list when called back.
	 * If the delegate is null, the runtime shall take no action.
	 * 
	 * @param delegate instance of IEU_PJCDelegate.
	 */
	private synchronized boolean addDelegate(IEU_PJCDelegate delegate) {
		boolean ret = false;
		if (delegate != null) {
			ret = delegates.add(delegate);
		}
		return ret;
	}
	
	/**
	 * Called once per completion. On an empty list remove(0) throws IndexOutOfBoundsException.
	 */
	private synchronized IEU_PJCDelegate takeDelegate() {
		IEU_PJCDelegate ret = delegates.remove(0);
		return ret;
	}

	// True while any delegate is waiting for a result.
	public boolean isRunning() {
		boolean ret = false;
		if (delegates.size() > 0) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Registering device to PJC module to who has the handle for PJC.
	 * @param device  Device will be registered to PJC module.
	 * @return true: successful, false: refused by invalid handle etc..
	 */
	boolean registerHandle(IEU_Device device, byte[] byteHandle) {
		boolean ret = false;
		if (byteHandle != null) {
			device.putAttribute(byteHandle, handleKey);
			devices.add(device);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Unregister device from PJC module.
	 * 
	 * @param device  Device has been unregistered from PJC module
	 */
	byte[] unregisterDevice(IEU_Device device) {
		byte[] ret = (byte[])device.removeAttribute(handleKey);
		devices.remove(device);
		return ret;
	}
	
	/**
	 * The request pattern used by every sender below: look up the handle, queue the delegate, then
	 * pass the queue result as isAsync.
	 */
	boolean powerOn(IEU_PJCDelegate delegate, IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_PowerOnLowLevel(this.addDelegate(delegate), byteHandle);
		return ret;
	}	
	
	boolean powerOff(IEU_PJCDelegate delegate, IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_PowerOffLowLevel(this.addDelegate(delegate), byteHandle);
		return ret;
	}
	
	/**
	 * Takes no delegate, so no result is queued for notifyComplete.
	 */
	boolean powerOffSync(IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_PowerOffSyncLowLevel(byteHandle);
		return ret;
	}
	
	boolean getBasicInfo(IEU_PJCDelegate delegate, IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_GetBasicInfoLowLevel(this.addDelegate(delegate) , byteHandle);
		return ret;
	}
	
	boolean muteSound(IEU_PJCDelegate delegate, IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_MuteSoundLowLevel(this.addDelegate(delegate), byteHandle);
		return ret;
	}
	
	boolean resumeSound(IEU_PJCDelegate delegate, IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_ResumeSoundLowLevel(this.addDelegate(delegate), byteHandle);
		return ret;
	}
	
	boolean mutePicture(IEU_PJCDelegate delegate, IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_MutePictureLowLevel(this.addDelegate(delegate), byteHandle);
		return ret;
	}
	
	boolean freezePicture(IEU_PJCDelegate delegate, IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_FreezePictureLowLevel(this.addDelegate(delegate), byteHandle);
		return ret;
	}	
	
	boolean resumePicture(IEU_PJCDelegate delegate, IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_ResumePictureLowLevel(this.addDelegate(delegate), byteHandle);
		return ret;
	}	
	
	boolean getResolution(IEU_PJCDelegate delegate, IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_GetResolutionLowLevel(this.addDelegate(delegate), byteHandle);
		return ret;
	}	
	
	String deviceName(IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		String ret = deviceNameLowLevel(byteHandle);
		return ret;
	}
	
	/**
	 * Devices without a handle are skipped. If none remain, no delegate is queued and false is
	 * returned without a native call. Example: three devices, one unregistered, sends two handles.
	 */
	public boolean send_GetDevicesInfo(IEU_PJCDelegate delegate, IEU_Device[] pdevices, Locale locale) {
		boolean ret = false;
		int count = pdevices.length;
		ArrayList<byte[]> byteHandles = new ArrayList<byte[]>(10);
		for(int i=0; i<count; i++) {
			byte[] byteHandle = this.getHandle(pdevices[i]);
			if (byteHandle != null) {
				Log.d("send_GetDevicesInfo", "byteHandle.length = "+byteHandle.length);
				byteHandles.add(byteHandle);
			}
		}
		
		count = byteHandles.size();
		if(count > 0) {
			ret = send_GetDevicesInfoLowLevel(this.addDelegate(delegate), byteHandles, Language.nameForLocale(locale));
		}
		return ret;
	}
	
	boolean send_GetDeviceInfo(IEU_PJCDelegate delegate, IEU_Device device, Locale locale) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_GetDeviceInfoLowLevel(this.addDelegate(delegate), byteHandle, Language.nameForLocale(locale));
		return ret;
	}
	
	boolean incVolume(IEU_PJCDelegate delegate, IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_IncVolumeLowLevel(this.addDelegate(delegate), byteHandle);
		return ret;
	}	
	
	boolean decVolume(IEU_PJCDelegate delegate, IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_DecVolumeLowLevel(this.addDelegate(delegate), byteHandle);
		return ret;
	}	
	
	boolean setVolume(IEU_PJCDelegate delegate, IEU_Device device, int volumeValue) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_SetVolumeLowLevel(this.addDelegate(delegate), byteHandle, volumeValue);
		return ret;
	}	
	
	boolean getVolume(IEU_PJCDelegate delegate, IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_GetVolumeLowLevel(this.addDelegate(delegate), byteHandle);
		return ret;
	}	
	
	/**
	 * Copies into a new array, so later list changes do not alter the returned snapshot.
	 */
	public IEU_Device[] devices() {
		int count = devices.size();
		IEU_Device[] ret = new IEU_Device[count];
		for(int i=0; i<count; i++) {
			ret[i] = devices.get(i);
		}
		return ret;
	}
	
	/**
	 * Removes all devices from SDK internal list
	 * 
	 * @return true if the process was success, false if there was no device
	 */
	public boolean removeAllDevices() {
		boolean ret = false;
		int count = devices.size();
		if (count > 0) {
			Object[] byteHandles = new Object[count];
			for(int i=0; i<count; i++) {
				IEU_Device device = devices.get(i);
				byte[] byteHandle = getHandle(device);
				byteHandles[i] = byteHandle;
				device.removeAttribute(handleKey);
			}
			devices.clear();
			ret = removeAllDevicesLowLevel(byteHandles);
		}
		return ret;
	}
	
	/**
	 * The native call returns a handle for the IPv4 address string, or null on failure; only a
	 * non-null handle registers the device.
	 */
	public boolean addDevice_IPv4(IEU_Device device) {
		boolean ret = false;
		byte byteHandle[] = addDevice_IPv4LowLevel(device.ipV4AddrStr());
		if (byteHandle != null) {
			device.putBytesAttribute(handleKey, byteHandle);
			devices.add(device);
			ret = true;
		}
		return ret;
	}
	
	byte[] getHandle(IEU_Device device) {
		return device.getBytesAttribute(handleKey);
	}
		
	/**
	 * Converts a completion report into an IEU_PJCResult. valueOf throws IllegalArgumentException
	 * if funcIdString names no FuncId constant. The result is posted to the SDK handler, so the
	 * delegate callback runs on that handler's thread rather than the reporting one.
	 */
	private void notifyComplete(byte[] byteHandle, String funcIdString, int errorId, int result) {
		IEU_PJCResult.FuncId funcId = IEU_PJCResult.FuncId.valueOf(funcIdString);
		
		// Post result to app module.
		IEU_PJCResult pjcResult = new IEU_PJCResult(takeDelegate(), byteHandle, funcId, errorId, result);
		IEULiteSDK.sharedSDK().mainHandler().post(pjcResult);
	}
	
	// LOWVEL MODULE
	private native void init(int port);	

	private native byte[] addDevice_IPv4LowLevel(String deviceIPV4Str);

	private native void release();

	private native boolean removeAllDevicesLowLevel(Object[] byteHandles);
	
	private native String deviceNameLowLevel(byte[] byteHandle);
	// resolution
	private native IEU_Resolution send_GetResolutionSyncLowLevel(byte[] byteHandle);
	// sender
	private native boolean send_PowerOnLowLevel(boolean isAsync, byte[] byteHandle);
	private native boolean send_PowerOffLowLevel(boolean isAsync, byte[] byteHandle);
	private native boolean send_PowerOffSyncLowLevel(byte[] byteHandle);
	private native boolean send_GetBasicInfoLowLevel(boolean isAsync, byte[] byteHandle);
	private native boolean send_GetDeviceInfoLowLevel(boolean isAsync, byte[] byteHandle, String language);
	private native boolean send_GetDevicesInfoLowLevel(boolean isAsync, ArrayList<byte[]> byteHandles, String language);
	private native boolean send_GetResolutionLowLevel(boolean isAsync, byte[] byteHandle);
	private native boolean send_MuteSoundLowLevel(boolean isAsync, byte[] byteHandle);
	private native boolean send_ResumeSoundLowLevel(boolean isAsync, byte[] byteHandle);	
	private native boolean send_MutePictureLowLevel(boolean isAsync, byte[] byteHandle);
	private native boolean send_FreezePictureLowLevel(boolean isAsync, byte[] byteHandle);
	private native boolean send_ResumePictureLowLevel(boolean isAsync, byte[] byteHandle);
	private native boolean send_IncVolumeLowLevel(boolean isAsync, byte[] byteHandle);
	private native boolean send_DecVolumeLowLevel(boolean isAsync, byte[] byteHandle);
	private native boolean send_SetVolumeLowLevel(boolean isAsync, byte[] byteHandle, int volume);	
	private native boolean send_GetVolumeLowLevel(boolean isAsync, byte[] byteHandle);	
	
	private native void deleteResultLowLevel(byte[] byteHandle);	
	


	/**
	 * The accessors below read values synchronously for a device's handle; no delegate is
	 * involved.
	 */
	private native int sourceTypeAtIndexLowLevel(byte[] byteHandle, int index);	
	int sourceTypeAt(IEU_Device device, int index) {
		byte[] byteHandle = this.getHandle(device);
		return sourceTypeAtIndexLowLevel(byteHandle, index);
	}

	private native String sourceNameAtIndexLowLevel(byte[] byteHandle, int index);	
	String sourceNameAt(IEU_Device device, int index) {
		byte[] byteHandle = this.getHandle(device);
		return sourceNameAtIndexLowLevel(byteHandle, index);
	}

	private native int selectedSourceTypeLowLevel(byte[] byteHandle);	
	int selectedSourceType(IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		return selectedSourceTypeLowLevel(byteHandle);
	}		
	
	private native String selectedSourceNameLowLevel(byte[] byteHandle);	
	String selectedSourceName(IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		return selectedSourceNameLowLevel(byteHandle);
	}	

	private native int countOfSourcesLowLevel(byte[] byteHandle);	
	int countOfSources(IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		return countOfSourcesLowLevel(byteHandle);
	}	
	
	/**
	 * Blocking counterpart of getResolution that returns the resolution directly instead of
	 * through a delegate.
	 */
	IEU_Resolution getResolutionSync(IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		return send_GetResolutionSyncLowLevel(byteHandle);
	}
	
	private native int volumeLowLevel(byte[] byteHandle);	
	int volume(IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		return volumeLowLevel(byteHandle);
	}	

	private native String[] sourcesLowLevel(byte[] byteHandle);	
	String[] sources(IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		return sourcesLowLevel(byteHandle);
	}	

	private native int indexOfSelectedSourceLowLevel(byte[] byteHandle);	
	int indexOfSelectedSource(IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		return indexOfSelectedSourceLowLevel(byteHandle);
	}	

	private native int minimumVolumeLowLevel(byte[] byteHandle);	
	int minimumVolume(IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		return minimumVolumeLowLevel(byteHandle);
	}	

	private native int maximumVolumeLowLevel(byte[] byteHandle);	
	int maximumVolume(IEU_Device device) {
		byte[] byteHandle = this.getHandle(device);
		return maximumVolumeLowLevel(byteHandle);
	}	
	
	/**
	 * Same queue-then-send pattern as the other async requests, with the chosen source index
	 * passed through.
	 */
	boolean selectSource(IEU_PJCDelegate delegate, IEU_Device device, int indexOfSource) {
		byte[] byteHandle = this.getHandle(device);
		boolean ret = send_SelectSourceLowLevel(this.addDelegate(delegate), byteHandle, indexOfSource);
		return ret;
	}
	
	
	
	private native boolean send_SelectSourceLowLevel(boolean isAsync, byte[] byteHandle, int indexOfSource);	
}
