/*
 * Wraps a native projector-streaming engine behind a lazily created singleton, keeping a Java list
 * of registered IEU_Device objects alongside native per-device handles. Preparing devices binds
 * the current Wi-Fi network, clears the previous registration, asks native code for a handle per
 * device, stores it as a device attribute, registers a derived handle with IEU_PJC and then starts
 * native preparation. Per-device queries read that stored handle and pass it to a matching native
 * method, so a device must be registered before it is queried. Settings persist through
 * IEU_Preferences with static fallbacks, and restoreSettings replays them into the native layer
 * after init. Native code reports events by calling the notify methods with enum constant names,
 * which become tasks posted to the SDK's main handler and dispatched to the delegate.
 */
package com.zenrolor.ieulite;

import android.os.Build;

import java.util.ArrayList;

public class IEU_ITS {
    /**
     * Native code reports states as strings that getDeviceState turns back into these constants
     * with valueOf, so names must match exactly; an unknown name throws IllegalArgumentException.
     * Declaration order also matters: connectedProjectors compares ordinals and counts only states
     * strictly between ITS_STATE_CONNECTED_TOP and ITS_STATE_CONNECTED_BTM, which today are
     * ITS_STATE_SUSPENDED and ITS_STATE_TRANSFER, so inserting or moving constants changes that
     * result.
     */
    public enum ITS_State {
        ITS_STATE_UNKNOWN,
        ITS_STATE_DISABLED,
        ITS_STATE_DISCONNECTED,
        ITS_STATE_RECONNECTING,
        ITS_STATE_ZERO,
        ITS_STATE_WAIT_INFO,
        ITS_STATE_WAIT_RUN,
        ITS_STATE_REDY_RUN,
        ITS_STATE_WAIT_PJ_READY,
        ITS_STATE_REDY_PJ_READY,
        ITS_STATE_CONNECTING,
        ITS_STATE_CONNECTED_TOP,
        ITS_STATE_SUSPENDED,
        ITS_STATE_TRANSFER,
        ITS_STATE_CONNECTED_BTM
    }

    /**
     * connectionState only ever produces DISCONNECTED or WIRELESS; no code path here returns
     * WIRED.
     */
    public enum ITS_ConnectionState {
        ITS_CONNECTION_STATE_DISCONNECTED,
        ITS_CONNECTION_STATE_WIRED,
        ITS_CONNECTION_STATE_WIRELESS
    }

    /**
     * Built from the string native code passes to notifyEndPrepareDevices via valueOf, so constant
     * names must match those strings exactly.
     */
    public enum ITS_PrepareStatus {
        ITS_PREPARE_STATUS_ERR_NOT_READY_CONNECTING,
        ITS_PREPARE_STATUS_ERR_CANNOT_CONNECT,
        ITS_PREPARE_STATUS_ERR_USB_STANDBY,
        ITS_PREPARE_STATUS_CANCELLED_CONNECTING,
        ITS_PREPARE_STATUS_ALT_SOME_FAILED,
        ITS_PREPARE_STATUS_REQUIRE_PASSWORD,
        ITS_PREPARE_STATUS_FATAL,
        ITS_PREPARE_STATUS_SUCCESS
    }

    /**
     * Preference keys shared with setDefaultValue callers; each has a static fallback below that
     * is used only while no value has been saved under the key.
     */
    static final String KEY_ENABLED_INTERRUPT = "its.enabledInterrupt";
    static final String KEY_ENABLE_MULTI_CONNECTION = "its.enableMultiConnection";
    static final String KEY_INITIAL_MUTE = "its.initialMute";

    private static final String KEY_USER_NAME = "its.userName";

    /**
     * Attribute name under which the native handle is stored on each registered IEU_Device;
     * removeAllDevices deletes it again.
     */
    private static final String KEY_DEVICE_HANDLE = "ITS_HANDLE";
    private static final boolean ENABLE_INTERRUPT_DEFAULT = true;
    private static final boolean ENABLE_MULTI_CONNECTION_DEFAULT = false;
    private static final boolean INITIAL_MUTE_DEFAULT = false;
    /**
     * Created on first call to sharedITS and then reused for the life of the process.
     */
    private static IEU_ITS sharedInstance;
    /**
     * Fallbacks returned by the getters when nothing is saved yet; setDefaultValue changes them,
     * but any saved preference still wins.
     */
    private static boolean enabledInterruptValue = ENABLE_INTERRUPT_DEFAULT;
    private static boolean enabledMultiConnectionValue = ENABLE_MULTI_CONNECTION_DEFAULT;
    private static boolean initialMuteValue = INITIAL_MUTE_DEFAULT;
    private IEU_ITSDelegate delegate = null;
    /**
     * Registered devices in registration order; their positions are the indexes used by
     * projectorAtIndex and stateOfProjectorAtIndex. The capacity of 10 is only an initial size,
     * not a limit.
     */
    private ArrayList<IEU_Device> devices = null;

    private IEU_ITS() {
        devices = new ArrayList<IEU_Device>(10);
    }

    public static IEU_ITS sharedITS() {
        if (sharedInstance == null) {
            sharedInstance = new IEU_ITS();
        }
        return sharedInstance;
    }

    /**
     * Changes only the in-memory fallback for one known key and returns false, changing nothing,
     * for any other key. Example: after setDefaultValue(KEY_INITIAL_MUTE, true), initialMute()
     * returns true only if no value was saved earlier with setInitialMute.
     */
    public static boolean setDefaultValue(String key, boolean value) {
        boolean isAvailableKey = true;
        if (true == KEY_ENABLED_INTERRUPT.equals(key)) {
            enabledInterruptValue = value;
        } else if (true == KEY_ENABLE_MULTI_CONNECTION.equals(key)) {
            enabledMultiConnectionValue = value;
        } else if (true == KEY_INITIAL_MUTE.equals(key)) {
            initialMuteValue = value;
        } else {
            isAvailableKey = false;
        }
        return isAvailableKey;
    }

    private void setPort(int port) {
        setPortLowLevel(port);
    }

    private void saveStringPreference(String key, String value) {
        IEU_Preferences.getInstance().saveData(key, value);
    }

    private String loadStringPreference(String key, String ifnull) {
        return IEU_Preferences.getInstance().loadData(key, ifnull);
    }

    private boolean loadBooleanPreference(String key, boolean defaultValue) {
        return IEU_Preferences.getInstance().loadData(key, defaultValue);
    }

    private boolean loadBooleanPreferenceOrDefault(String key, boolean defaultValue) {
        return loadBooleanPreference(key, defaultValue);
    }


    private void saveBooleanPreference(String key, boolean value) {
        IEU_Preferences.getInstance().saveData(key, value);
    }

    // Called from native code
    private boolean notifyAllWithStatus(String event, boolean status) {
        // The event string must equal an ITSNotification constant name or valueOf throws. Posting
        // runs delegate callbacks through the handler from mainHandler() rather than on the
        // calling thread, and the method returns true however the event is later handled.
        ITSNotification cmd = ITSNotification.valueOf(event);
        // The boolean constructor marks the task as a bool kind, so only didInterrupted,
        // didPowerOnDevices and didAllDevicesRunningAll reach the delegate; any other event name
        // is dropped by dispatchBoolEvent's default case.
        ITSNotificationTask task = new ITSNotificationTask(delegate, cmd, status);
        IEULiteSDK.sharedSDK().mainHandler().post(task);
        return true;
    }

    // Called from native code
    private boolean notifyAllWithPjIndex(String event, int pjIndex) {
        ITSNotification cmd = ITSNotification.valueOf(event);
        // Uses the single-int constructor, so dispatchIntEvent receives pjIndex and forwards it
        // for the device events such as didDeviceJoined; events it does not list are ignored.
        ITSNotificationTask task = new ITSNotificationTask(delegate, cmd, pjIndex);
        IEULiteSDK.sharedSDK().mainHandler().post(task);
        return true;
    }

    // Called from native code
    private boolean notifyAllWithValue(String event, int val) {
        ITSNotification cmd = ITSNotification.valueOf(event);
        // Passes 0 as the first value and val as the second, because dispatchIntPairEvent forwards
        // only the second. Example: notifyAllWithValue("didChangedConnectionQuality", 3) ends in
        // delegate.didChangedConnectionQuality(3).
        ITSNotificationTask task = new ITSNotificationTask(delegate, cmd, 0, val);
        IEULiteSDK.sharedSDK().mainHandler().post(task);
        return true;
    }

    // Called from native code
    private boolean notifyEndPrepareDevices(String status) {
        ITSNotificationTask task;
        // Always tagged as didEndPrepareAllDevices regardless of caller, so the delegate receives
        // the preparation result started by prepareAllDevices or prepareDevice; status must match
        // an ITS_PrepareStatus name.
        task = new ITSNotificationTask(delegate, ITSNotification.didEndPrepareAllDevices, ITS_PrepareStatus.valueOf(status));
        IEULiteSDK.sharedSDK().mainHandler().post(task);
        return true;
    }

    /**
     * Returns an empty string when native code gives no address. Otherwise formats the first six
     * bytes as lowercase hex pairs; Java's %x treats a byte as unsigned, so a byte of -1 prints as
     * "ff". An array shorter than six bytes would throw ArrayIndexOutOfBoundsException.
     */
    private String getHwAddressString() {
        String macAddress = "";
        byte[] mac = getHWAddressLowLevel();
        if (mac != null) {
            macAddress = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                    mac[0],
                    mac[1],
                    mac[2],
                    mac[3],
                    mac[4],
                    mac[5]);
        }
        return macAddress;
    }

    /**
     * Returns false and leaves the list unchanged when native code returns no handle. On success
     * the handle is stored on the device before the PJC handle is derived from it, and the device
     * is added to the list even if IEU_PJC rejects the derived handle, so a false result does not
     * always mean the device is unregistered.
     */
    private boolean registerDevice(IEU_Device device) {
        boolean status = false;
        byte[] handle = null;
        handle = addDevice_IPv4LowLevel(device.ipV4AddrStr(), device.horResolution(), device.verResolution());
        if (handle != null) {
            device.putAttribute(handle, KEY_DEVICE_HANDLE);
            byte[] pjcHandle = null;
            pjcHandle = pjcHandleFromITSLowLowLevel(handle);
            status = IEU_PJC.sharedPJC().registerHandle(device, pjcHandle);
            devices.add(device);
        }
        return status;
    }

    /**
     * Returns whatever was stored by registerDevice; for a device that was never registered or was
     * removed, this is whatever getBytesAttribute yields for a missing key.
     */
    private byte[] getDeviceHandle(IEU_Device device) {
        byte[] handle;
        handle = device.getBytesAttribute(KEY_DEVICE_HANDLE);
        return handle;
    }

    /**
     * Asks native code for the state name of the device's handle and maps it to ITS_State; this is
     * also the per-device check that connectedProjectors repeats for every device.
     */
    ITS_State getDeviceState(IEU_Device device) {
        byte[] handle;
        handle = getDeviceHandle(device);
        String stateString = stateLowLevel(handle);
        return ITS_State.valueOf(stateString);
    }

    /**
     * Calls native init first, then pushes each persisted setting (or its fallback) back into the
     * native layer. The setters also save the value again, so this rewrites the same preferences
     * it just read.
     */
    boolean restoreSettings() {
        init();
        setEnabledInterruptPresentation(enabledInterruptPresentation());
        setEnabledMultiConnection(enabledMultiConnection());
        setMutePicture(initialMute());
        setUserName(userName());
        return true;
    }

    boolean sendUserName(IEU_Device device, String userName) {
        return sendUserNameLowLevel(getDeviceHandle(device), userName);
    }

    boolean sendMutePicture(IEU_Device device, boolean isMuted) {
        return sendMutePictureLowLevel(getDeviceHandle(device), isMuted);
    }

    int getHorView(IEU_Device device) {
        return horViewLowLevel(getDeviceHandle(device));
    }

    /**
     * Releases the native engine; restoreSettings runs init again before native calls are used
     * afterwards.
     */
    boolean shutdown() {
        release();
        return true;
    }

    boolean sendEnabledAudio(IEU_Device device, boolean bEnabled) {
        return sendEnabledAudioLowLevel(getDeviceHandle(device), bEnabled);
    }

    int getVerView(IEU_Device device) {
        return verViewLowLevel(getDeviceHandle(device));
    }

    public boolean changeScreenAttributes() {
        return changeScreenAttributesLowLevel();
    }

    public boolean connectToAllProjectors() {
        // Applies the saved initial-mute choice just before connecting, which is the only point
        // besides restoreSettings where setInitialMute's value takes effect.
        setMutePicture(initialMute());
        return connectToAllProjectorsLowLevel();
    }

    /**
     * Unlike projectors, returns an empty array rather than null when nothing is registered or
     * nothing qualifies. Example: a device in ITS_STATE_SUSPENDED (ordinal 12) is kept because it
     * is above CONNECTED_TOP (11) and below CONNECTED_BTM (14), while one in
     * ITS_STATE_CONNECTED_TOP itself is not.
     */
    public IEU_Device[] connectedProjectors() {
        IEU_Device[] copiedDevices = new IEU_Device[0];
        if (devices.size() > 0) {
            ArrayList<IEU_Device> connectedList = new ArrayList<IEU_Device>(0);
            for (IEU_Device each : devices) {
                ITS_State s = getDeviceState(each);
                if ((s.compareTo(ITS_State.ITS_STATE_CONNECTED_TOP) > 0)
                        && (s.compareTo(ITS_State.ITS_STATE_CONNECTED_BTM) < 0)) {
                    connectedList.add(each);
                }
            }
            copiedDevices = connectedList.toArray(new IEU_Device[0]);
        }
        return copiedDevices;
    }

    /**
     * Based only on the native connected count, so any count above zero reports WIRELESS and zero
     * reports DISCONNECTED.
     */
    public ITS_ConnectionState connectionState() {
        ITS_ConnectionState st = ITS_ConnectionState.ITS_CONNECTION_STATE_DISCONNECTED;
        int itsConnectionCount = countOfConnectedProjectors();
        if (itsConnectionCount > 0) {
            st = ITS_ConnectionState.ITS_CONNECTION_STATE_WIRELESS;
        }
        return st;
    }

    public int countOfConnectedProjectors() {
        return countOfConnectedProjectorsLowLevel();
    }

    public int countOfEnabledProjectors() {
        return countOfEnabledProjectorsLowLevel();
    }

    public int countOfProjectors() {
        return countOfProjectorsLowLevel();
    }

    /**
     * The enum has no toString override, so the native side receives the constant's name.
     */
    public int countOfProjectorsWithState(ITS_State state) {
        return countOfProjectorsWithStateLowLevel(state.toString());
    }

    boolean isMultiConnection(IEU_Device device) {
        return isMultiConnectionLowLevel(getDeviceHandle(device));
    }

    public int defaultImageQuality() {
        return defaultImageQualityLowLevel();
    }

    public int defaultPort() {
        return defaultPortLowLevel();
    }

    public boolean defaultScalingUp() {
        return defaultScalingUpLowLevel();
    }

    public boolean disconnectAllProjectors() {
        // Cancels any pending network reconnect first so the easy-connection logic does not bring
        // the link back while projectors are being disconnected.
        IEU_EasyConnection.sharedEasyConnection().cancelToReconnectNetwork();
        return disconnectAllProjectorsLowLevel();
    }

    boolean isAvailableToChangePresenter(IEU_Device device) {
        return isAvailableToChangePresenterLowLevel(getDeviceHandle(device));
    }

    /**
     * The getters for interrupt, multi-connection and initial mute read the saved preference,
     * falling back to the static value set through setDefaultValue.
     */
    public boolean enabledInterruptPresentation() {
        return loadBooleanPreferenceOrDefault(KEY_ENABLED_INTERRUPT, enabledInterruptValue);
    }

    public boolean enabledMultiConnection() {
        return loadBooleanPreferenceOrDefault(KEY_ENABLE_MULTI_CONNECTION, enabledMultiConnectionValue);
    }

    boolean isAvailableToMaximize(IEU_Device device) {
        return isAvailableToMaximizeLowLevel(getDeviceHandle(device));
    }

    public boolean forceUpdateImage() {
        return forceUpdateImageLowLevel();
    }

    boolean isAvailableToMinimize(IEU_Device device) {
        return isAvailableToMinimizeLowLevel(getDeviceHandle(device));
    }

    public IEU_Resolution getResolution() {
        return getResolutionLowLevel();
    }

    boolean isAvailableToControlProjector(IEU_Device device) {
        return isAvailableToControlProjectorLowLevel(getDeviceHandle(device));
    }

    boolean isAvailableToScroll(IEU_Device device) {
        return isAvailableToScrollLowLevel(getDeviceHandle(device));
    }

    public int imageQuality() {
        return imageQualityLowLevel();
    }

    public boolean initialMute() {
        return loadBooleanPreferenceOrDefault(KEY_INITIAL_MUTE, initialMuteValue);
    }

    boolean isAvailableToSetViewMode(IEU_Device device) {
        return isAvailableToSetViewModeLowLevel(getDeviceHandle(device));
    }

    boolean isAvailableToSetPos(IEU_Device device) {
        return isAvailableToSetPosLowLevel(getDeviceHandle(device));
    }

    boolean isAvailableToMutePicture(IEU_Device device) {
        return isAvailableToMutePictureLowLevel(getDeviceHandle(device));
    }

    public int loadPort() {
        return loadPortLowLevel();
    }

    boolean isAvailableToChangeEnabledInterrupt(IEU_Device device) {
        return isAvailableToChangeEnabledInterruptLowLevel(getDeviceHandle(device));
    }

    public int maxCaptureRate() {
        return maxCaptureRateLowLevel();
    }

    public int maxCaptureRateDefault() {
        return maxCaptureRateDefaultLowLevel();
    }

    public int maxCountOfProjectors() {
        return maxCountOfProjectorsLowLevel();
    }

    public boolean mutePicture() {
        return mutePictureLowLevel();
    }

    boolean isAvailableToSendAudio(IEU_Device device) {
        return isAvailableToSendAudioLowLevel(getDeviceHandle(device));
    }

    boolean isAvailableToShowConnectionInfo(IEU_Device device) {
        return isAvailableToShowConnectionInfoLowLevel(getDeviceHandle(device));
    }

    boolean isAvailableToHideConnectionInfo(IEU_Device device) {
        return isAvailableToHideConnectionInfoLowLevel(getDeviceHandle(device));
    }

    public boolean pauseAllSendingImage() {
        return pauseAllSendingImageLowLevel();
    }

    public boolean prepareAllDevices(IEU_Device[] devlist) {
        boolean status = false;
        // Binds the current network before any native registration so the handles are created on
        // that network. removeAllDevices then clears every earlier registration, so the list
        // afterwards holds only devlist.
        WifiHelper.getInstance().bindCurrentNetwork();
        removeAllDevices();
        for (int i = 0; i < devlist.length; i++) {
            // Individual registration failures are ignored; a device without a handle is simply
            // not added, and preparation still runs for the rest.
            registerDevice(devlist[i]);
        }
        // The return value only reports whether native preparation started; the final
        // ITS_PrepareStatus reaches the delegate through notifyEndPrepareDevices.
        status = prepareAllDevicesLowLevel();
        return status;
    }

    /**
     * Same sequence as prepareAllDevices for a single device; any previously registered devices
     * are dropped first.
     */
    public boolean prepareDevice(IEU_Device device) {
        boolean status = false;
        WifiHelper.getInstance().bindCurrentNetwork();
        removeAllDevices();
        registerDevice(device);
        status = prepareAllDevicesLowLevel();
        return status;
    }

    /**
     * Returns null for an index at or beyond the list size; a negative index reaches ArrayList.get
     * and throws IndexOutOfBoundsException.
     */
    public IEU_Device projectorAtIndex(int index) {
        IEU_Device result = null;
        if (index < devices.size()) {
            result = devices.get(index);
        }
        return result;
    }

    /**
     * Returns null, not an empty array, when no device is registered; otherwise a new array in
     * registration order.
     */
    public IEU_Device[] projectors() {
        IEU_Device[] ieudevices = null;
        int devcount = devices.size();
        if (devcount > 0) {
            ieudevices = new IEU_Device[devcount];
            for (int i = 0; i < devcount; i++) {
                ieudevices[i] = devices.get(i);
            }
        }
        return ieudevices;
    }

    boolean sendRequestToChangePresenter(IEU_Device device) {
        return sendRequestToChangePresenterLowLevel(getDeviceHandle(device));
    }

    boolean sendRequestToMaximize(IEU_Device device) {
        return sendRequestToMaximizeLowLevel(getDeviceHandle(device));
    }

    /**
     * Each device loses its stored handle and is unregistered from IEU_PJC before the list is
     * cleared, so no device keeps a handle that the native removal below invalidates.
     */
    public boolean removeAllDevices() {
        for (int i = 0; i < devices.size(); i++) {
            IEU_Device device = devices.get(i);
            device.removeAttribute(KEY_DEVICE_HANDLE);
            IEU_PJC.sharedPJC().unregisterDevice(device);
        }
        devices.clear();
        return removeAllDevicesLowLevel();
    }

    boolean sendRequestToMinimize(IEU_Device device) {
        return sendRequestToMinimizeLowLevel(getDeviceHandle(device));
    }

    public boolean savePort(int port) {
        return savePortLowLevel(port);
    }

    public boolean savePreferences() {
        return savePreferencesLowLevel();
    }

    public boolean scalingUp() {
        return scalingUpLowLevel();
    }

    public boolean sendImage() {
        return sendImageLowLevel();
    }

    public void setDelegate(IEU_ITSDelegate newDelegate) {
        delegate = newDelegate;
    }

    public boolean setEnabledInterruptPresentation(boolean isEnabled) {
        saveBooleanPreference(KEY_ENABLED_INTERRUPT, isEnabled);
        return setEnabledInterruptPresentationLowLevel(isEnabled);
    }

    public void setEnabledMultiConnection(boolean isEnabled) {
        saveBooleanPreference(KEY_ENABLE_MULTI_CONNECTION, isEnabled);
        setEnabledMultiConnectionLowLevel(isEnabled);
    }

    public boolean setImageQuality(int qua) {
        return setImageQualityLowLevel(qua);
    }

    /**
     * Only saves the choice; it is applied later by connectToAllProjectors or restoreSettings
     * through setMutePicture.
     */
    public boolean setInitialMute(boolean isEnabled) {
        saveBooleanPreference(KEY_INITIAL_MUTE, isEnabled);
        return true;
    }

    public boolean setMaxCaptureRate(int rate) {
        return setMaxCaptureRateLowLevel(rate);
    }

    public void setMutePicture(boolean isMuted) {
        setMutePictureLowLevel(isMuted);
    }

    public void setPassword(String ecrpass) {
        setPasswordLowLevel(ecrpass);
    }

    public boolean setScalingUp(boolean scal) {
        return setScalingUpLowLevel(scal);
    }

    /**
     * Saves the name first so userName() and restoreSettings see it, then passes it to native
     * code.
     */
    public void setUserName(String userName) {
        saveStringPreference(KEY_USER_NAME, userName);
        setUserNameLowLevel(userName);
    }

    /**
     * Expects a valid index: projectorAtIndex returns null past the end, and getDeviceHandle then
     * calls a method on that null device.
     */
    public ITS_State stateOfProjectorAtIndex(int index) {
        return getDeviceState(projectorAtIndex(index));
    }

    /**
     * Both stop methods call the same native function and behave identically.
     */
    public boolean stopPrepareDevices() {
        return stopPrepareProjectorsLowLevel();
    }

    public boolean stopPrepareProjectors() {
        return stopPrepareProjectorsLowLevel();
    }

    boolean sendShowConnectionInfo(IEU_Device device) {
        return sendShowConnectionInfoLowLevel(getDeviceHandle(device));
    }

    boolean sendHideConnectionInfo(IEU_Device device) {
        return sendHideConnectionInfoLowLevel(getDeviceHandle(device));
    }

    /**
     * Falls back to the device model name from Build.MODEL when no user name has been saved.
     */
    public String userName() {
        return loadStringPreference(KEY_USER_NAME, Build.MODEL);
    }

    boolean disconnectProjector(IEU_Device device) {
        return disconnectProjectorLowLevel(getDeviceHandle(device));
    }

    /**
     * Derives from an ITS device handle the handle that registerDevice gives to IEU_PJC.
     */
    private native byte[] pjcHandleFromITSLowLowLevel(byte[] handle);

    /**
     * Returns the new native device handle, or null when the device could not be added;
     * registerDevice relies on that null check.
     */
    private native byte[] addDevice_IPv4LowLevel(String ipv4, int resx, int resy);

    private native boolean changeScreenAttributesLowLevel();

    private native boolean connectToAllProjectorsLowLevel();

    private native int countOfConnectedProjectorsLowLevel();

    private native int countOfEnabledProjectorsLowLevel();

    private native int countOfProjectorsLowLevel();

    private native int countOfProjectorsWithStateLowLevel(String st);

    private native int defaultImageQualityLowLevel();

    private native int defaultPortLowLevel();

    private native boolean defaultScalingUpLowLevel();

    private native boolean disconnectAllProjectorsLowLevel();

    private native boolean disconnectProjectorLowLevel(byte[] handle);

    private native boolean forceUpdateImageLowLevel();

    private native boolean getInternalInfoDiffTimeLowLevel(int ver, int hor, int serial, int date);

    private native byte[] getHWAddressLowLevel();

    private native IEU_Resolution getResolutionLowLevel();

    /**
     * Native setup run by restoreSettings before any setting is replayed; release below is its
     * counterpart, called by shutdown.
     */
    private native void init();

    private native boolean isAvailableToChangeEnabledInterruptLowLevel(byte[] handle);

    private native boolean isAvailableToChangePresenterLowLevel(byte[] handle);

    private native boolean isAvailableToControlProjectorLowLevel(byte[] handle);

    private native boolean isAvailableToHideConnectionInfoLowLevel(byte[] handle);

    private native boolean isAvailableToMaximizeLowLevel(byte[] handle);

    private native boolean isAvailableToMinimizeLowLevel(byte[] handle);

    private native boolean isAvailableToMutePictureLowLevel(byte[] handle);

    private native boolean isAvailableToScrollLowLevel(byte[] handle);

    private native boolean isAvailableToSendAudioLowLevel(byte[] handle);

    private native boolean isAvailableToSetPosLowLevel(byte[] handle);

    private native boolean isAvailableToSetViewModeLowLevel(byte[] handle);

    private native boolean isAvailableToShowConnectionInfoLowLevel(byte[] handle);

    private native boolean isMultiConnectionLowLevel(byte[] handle);

    private native int loadPortLowLevel();

    private native int maxCaptureRateDefaultLowLevel();

    private native int maxCaptureRateLowLevel();

    private native int maxCountOfProjectorsLowLevel();

    private native boolean mutePictureLowLevel();

    private native boolean pauseAllSendingImageLowLevel();

    private native boolean prepareAllDevicesLowLevel();

    private native void release();

    private native boolean removeAllDevicesLowLevel();

    private native boolean savePortLowLevel(int port);

    private native boolean savePreferencesLowLevel();

    private native boolean scalingUpLowLevel();

    private native boolean sendEnabledAudioLowLevel(byte[] handle, boolean isAudioEnabled);

    private native boolean sendHideConnectionInfoLowLevel(byte[] handle);

    private native boolean sendImageLowLevel();

    private native boolean sendMutePictureLowLevel(byte[] handle, boolean status);

    private native boolean sendRequestToChangePresenterLowLevel(byte[] handle);

    private native boolean sendRequestToMaximizeLowLevel(byte[] handle);

    private native boolean sendRequestToMinimizeLowLevel(byte[] handle);

    private native boolean sendShowConnectionInfoLowLevel(byte[] handle);

    private native boolean sendUserNameLowLevel(byte[] handle, String name);

    private native boolean setEnabledInterruptPresentationLowLevel(boolean isEnabled);

    private native boolean setEnabledMultiConnectionLowLevel(boolean isEnabled);

    private native boolean setImageQualityLowLevel(int qua);

    private native boolean setMaxCaptureRateLowLevel(int rate);

    private native boolean setMutePictureLowLevel(boolean isMuted);

    private native boolean setPasswordLowLevel(String ecrpass);

    private native void setPortLowLevel(int port);

    private native boolean setScalingUpLowLevel(boolean scal);

    private native boolean setUserNameLowLevel(String uname);

    private native boolean stopPrepareProjectorsLowLevel();

    private native int verViewLowLevel(byte[] handle);

    private native int horViewLowLevel(byte[] handle);

    /**
     * Returns an ITS_State constant name that getDeviceState converts with valueOf.
     */
    private native String stateLowLevel(byte[] handle);

    private native int imageQualityLowLevel();

    /**
     * Native code names events by these constant names through the notify methods. Each dispatch
     * method handles only its own subset and ignores the rest through its default case, and every
     * dispatch does nothing when the delegate is null.
     */
    enum ITSNotification {
        didEndPrepareAllDevices,
        didInterrupted,
        didPowerOnDevices,
        didAllDevicesRunningAll,
        didDeviceJoined,
        didDeviceSuspended,
        didDeviceResumed,
        didDeviceResumed1st,
        didDeviceDisconnected,
        didDeviceDisconnectedAll,
        didDevicesPowerOff,
        didLostAllDevices,
        didDisplayChanged,
        didViewChanged,
        didCapsChanged,
        didChangedConnectionQuality;

        static void dispatchBoolEvent(IEU_ITSDelegate delegate, ITSNotification event, boolean status) {
            if (delegate != null) {
                switch (event) {
                    case didInterrupted:
                        delegate.didInterrupted(status);
                        break;
                    case didPowerOnDevices:
                        delegate.didPowerOnDevices(status);
                        break;
                    case didAllDevicesRunningAll:
                        delegate.didAllDevicesRunningAll(status);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * val1 is accepted but not used; notifyAllWithValue always sends 0 there and the real
         * value as val2.
         */
        static void dispatchIntPairEvent(IEU_ITSDelegate delegate, ITSNotification event, int val1, int val2) {
            if (delegate != null) {
                switch (event) {
                    case didChangedConnectionQuality:
                        delegate.didChangedConnectionQuality(val2);
                        break;
                    default:
                        break;
                }
            }
        }

        static void dispatchPrepareStatusEvent(IEU_ITSDelegate delegate, ITSNotification event, ITS_PrepareStatus status) {
            if (delegate != null) {
                switch (event) {
                    case didEndPrepareAllDevices:
                        delegate.didEndPrepareAllDevices(status);
                        break;
                    default:
                        break;
                }
            }
        }

        static void dispatchIntEvent(IEU_ITSDelegate delegate, ITSNotification event, int val1) {
            if (delegate != null) {
                switch (event) {
                    case didDeviceJoined:
                        delegate.didDeviceJoined(val1);
                        break;
                    case didDeviceSuspended:
                        delegate.didDeviceSuspended(val1);
                        break;
                    case didDeviceResumed:
                        delegate.didDeviceResumed(val1);
                        break;
                    case didDeviceResumed1st:
                        delegate.didDeviceResumed1st(val1);
                        break;
                    case didDeviceDisconnected:
                        delegate.didDeviceDisconnected(val1);
                        break;
                    case didDeviceDisconnectedAll:
                        delegate.didDeviceDisconnectedAll(val1);
                        break;
                    case didDevicesPowerOff:
                        delegate.didDevicesPowerOff(val1);
                        break;
                    case didLostAllDevices:
                        delegate.didLostAllDevices(val1);
                        break;
                    case didDisplayChanged:
                        delegate.didDisplayChanged(val1);
                        break;
                    case didViewChanged:
                        delegate.didViewChanged(val1);
                        break;
                    case didCapsChanged:
                        delegate.didCapsChanged(val1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Carries one native event to the main handler. The delegate is captured when the task is
     * created, so calling setDelegate after posting does not redirect tasks already queued, and
     * the boolean results of delegate methods are discarded.
     */
    private class ITSNotificationTask implements Runnable {
        /**
         * Kind codes pick which payload field is valid and which dispatch method run uses; their
         * numeric values only need to be distinct.
         */
        private static final int KIND_BOOL = 0;
        private static final int KIND_INT = 2;
        private static final int KIND_INT_PAIR = 3;
        private static final int KIND_STATUS = 1;
        /**
         * Shadows the outer class's delegate field on purpose: run uses this captured value, not
         * the current one.
         */
        IEU_ITSDelegate delegate = null;
        ITSNotification event;
        ITS_PrepareStatus status;
        boolean boolValue;
        private int kind;
        private int intValue;
        private int secondIntValue;

        ITSNotificationTask(IEU_ITSDelegate delegate, ITSNotification event, int val) {
            kind = KIND_INT;
            this.delegate = delegate;
            this.event = event;
            this.intValue = val;
        }

        ITSNotificationTask(IEU_ITSDelegate delegate, ITSNotification event, int val1, int val2) {
            kind = KIND_INT_PAIR;
            this.delegate = delegate;
            this.event = event;
            this.intValue = val1;
            this.secondIntValue = val2;
        }

        ITSNotificationTask(IEU_ITSDelegate delegate, ITSNotification event, ITS_PrepareStatus status) {
            kind = KIND_STATUS;
            this.delegate = delegate;
            this.event = event;
            this.status = status;
        }

        ITSNotificationTask(IEU_ITSDelegate delegate, ITSNotification event, boolean status) {
            kind = KIND_BOOL;
            this.delegate = delegate;
            this.event = event;
            this.boolValue = status;
        }

        @Override
        public void run() {
            // Each constructor sets exactly one kind, so one of these branches always runs, using
            // only the fields that constructor filled.
            switch (kind) {
                case KIND_STATUS:
                    ITSNotification.dispatchPrepareStatusEvent(delegate, event, status);
                    break;
                case KIND_BOOL:
                    ITSNotification.dispatchBoolEvent(delegate, event, boolValue);
                    break;
                case KIND_INT:
                    ITSNotification.dispatchIntEvent(delegate, event, intValue);
                    break;
                case KIND_INT_PAIR:
                    ITSNotification.dispatchIntPairEvent(delegate, event, intValue, secondIntValue);
                    break;
            }
        }
    }
}
