/*
 * Bridges the projector library's shared objects (IEU_ITS, IEU_PJC, IEU_Capture) to the app.
 * Commands go from here to connected projectors, and the library's delegate callbacks come back
 * here and become LocalBroadcastManager intents for the UI. init must run first, because it sets
 * the broadcaster and registers this object as the ITS delegate. A connect runs prepareDevices,
 * then didEndPrepareAllDevices calls connectToAllProjectors, then didDeviceResumed1st records the
 * result. The UiState getters derive button states from the first projector's availability flags,
 * while connecting, multiConnected, connectionQuality and lostDevices carry state between
 * callbacks.
 */
package com.zalsara.MultiPresenter.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalsara.MultiPresenter.Logger;
import com.zenrolor.ieulite.IEU_Capture;
import com.zenrolor.ieulite.IEU_Device;
import com.zenrolor.ieulite.IEU_DeviceCapability;
import com.zenrolor.ieulite.IEU_ITS;
import com.zenrolor.ieulite.IEU_ITSDelegate;
import com.zenrolor.ieulite.IEU_PJC;
import com.zenrolor.ieulite.IEU_PJCDelegate;
import com.zenrolor.ieulite.IEU_PJCResult;
import com.zenrolor.ieulite.IEU_Resolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ProjectorManager implements IEU_ITSDelegate, IEU_PJCDelegate {


    /**
     * ================================================================================
     *  Statics
     * ================================================================================
     */

    private static ProjectorManager instance = null ;
    private ProjectorManager() {
    }
    /**
     * Created lazily on the first call and then reused for the rest of the process.
     */
    public static ProjectorManager getInstance() {
        if( instance == null ) {
            instance = new ProjectorManager();
        }
        return instance;
    }

    /**
     * As the getters use it: NONE when nothing is connected or the feature does not apply, DISABLE
     * when it applies but the first projector cannot change it now, and OFF and ON for its two
     * current states.
     */
    public static enum UiState{
        MP_UI_STATE_NONE,
        MP_UI_STATE_DISABLE,
        MP_UI_STATE_OFF,
        MP_UI_STATE_ON
    }


    /**
     * ================================================================================
     *  Instances
     * ================================================================================
     */

    private LocalBroadcastManager broadcaster;
    /**
     * Set only in didDeviceResumed1st, to true when more than one projector is connected at that
     * moment.
     */
    private boolean multiConnected;
    /**
     * Holds the last value from didChangedConnectionQuality, or 10 right after a connect to all
     * projectors has started.
     */
    private int connectionQuality;
    /**
     * Filled by handleDevicesLost. It is emptied by didDeviceResumed, clearLostDevices and
     * cancelReconnect.
     */
    private ArrayList<IEU_Device> lostDevices = new ArrayList<>();
    /**
     * Set when prepareDevices starts a connect. It is cleared when the projectors are connected,
     * when the attempt fails or is cancelled, and when everything is disconnected or lost.
     */
    private boolean connecting;



    // 先頭のプロジェクタがマルチ接続中か。
    public boolean isMultiConnection() {
        // The array is checked for null and for emptiness before index 0 is read.
        if( IEU_ITS.sharedITS().connectedProjectors() != null && IEU_ITS.sharedITS().connectedProjectors().length != 0) {
            return IEU_ITS.sharedITS().projectorAtIndex(0).isMultiConnection();
        }
        return false;
    }

    public boolean isInitialMute(){
        return IEU_ITS.sharedITS().initialMute();
    }


    // PJC
    public  boolean isPjcRunning() {
        return IEU_PJC.sharedPJC().isRunning();
    }

    /**
     * ================================================================================
     *  queries
     * ================================================================================
     */

    public boolean isMultiConnected() {return multiConnected;}
    public boolean isConnecting() {return connecting;}
    /**
     * Returns the live list rather than a copy, so it changes when the manager clears or refills
     * it.
     */
    public List<IEU_Device> getLostDevices() { return lostDevices;}
    public int getMaxProjectorCount() { return IEU_ITS.sharedITS().maxCountOfProjectors();}

    
    // 値の設定
    public void setInitialMute(boolean ini){
        IEU_ITS.sharedITS().setInitialMute(ini);
    }


    public void movePointer(Point point){
        IEU_Capture.sharedCapture().movePointer(point);
    }

    public boolean sendMutePicture(IEU_Device aDevice) {
        // containsDevice matches by IPv4 address, so any device object that carries a connected
        // projector's address is accepted. Every per-device send below uses the same guard.
        if( aDevice != null && containsDevice(aDevice)) {
            return aDevice.send_MutePicture(this);
        }
        return false;
    }

    public boolean sendMuteSound(IEU_Device aDevice) {
        if( aDevice != null && containsDevice(aDevice)) {
            return aDevice.send_MuteSound(this);
        }
        return false;
    }

    public ProjectorManager.UiState getPictureMuteState() {

        // Picture mute is reported only in multi-connection mode. When the first projector may
        // mute, ON and OFF come from the library's global mutePicture flag, not from the device
        // itself.
        if(hasConnectedProjectors() &&  isMultiConnection()) {
            IEU_Device device = getFirstProjector();
            if(device != null && device.isAvailableToMutePicture()) {
                if( IEU_ITS.sharedITS().mutePicture()) {
                    return ProjectorManager.UiState.MP_UI_STATE_ON;
                }
                else {
                    return ProjectorManager.UiState.MP_UI_STATE_OFF;
                }
            }
            else {
                return ProjectorManager.UiState.MP_UI_STATE_DISABLE;
            }
        }
        return ProjectorManager.UiState.MP_UI_STATE_NONE;
    }

    public boolean sendPowerOff(IEU_Device aDevice) {
        if( aDevice != null && containsDevice(aDevice)) {
            return aDevice.send_PowerOff(this);
        }
        return false;
    }

    public boolean sendResumePicture(IEU_Device aDevice) {
        if( aDevice != null && containsDevice(aDevice)) {
            return aDevice.send_ResumePicture(this);
        }
        return false;
    }

    public boolean sendResumeSound(IEU_Device aDevice) {
        if( aDevice != null && containsDevice(aDevice)) {
            return aDevice.send_ResumeSound(this);
        }
        return false;
    }

    public boolean sendSelectSource(int aSelectInputNum, IEU_Device aDevice) {
        if( aDevice != null && containsDevice(aDevice)) {
            return aDevice.send_SelectSource(this, aSelectInputNum);
        }
        return false;
    }

    public  boolean toggleConnectionInfo() {
        boolean sent = false;
        IEU_Device device = getFirstProjector();
        if( device != null ) {
            // ON means showing is available, so ON sends show and OFF sends hide. NONE and DISABLE
            // send nothing and return false. The UI is told to refresh only when a command was
            // actually sent.
            if( getConnectionInfoState() == ProjectorManager.UiState.MP_UI_STATE_ON ) {
                sent = device.send_ShowConnectionInfo();
            }
            else if( getConnectionInfoState() == ProjectorManager.UiState.MP_UI_STATE_OFF ) {
                sent = device.send_HideConnectionInfo();
            }

            if(sent) {
                broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateControlUI"));
            }
        }

        return sent;
    }

    public boolean toggleInterruptPresentation() {
        // Requests the opposite of ON: from OFF, DISABLE or NONE it enables interruption, and from
        // ON it disables it. The UI refresh follows only if the library reports a change.
        boolean changed = IEU_ITS.sharedITS().setEnabledInterruptPresentation(getInterruptState() != UiState.MP_UI_STATE_ON);
        if( changed ) {
            broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateControlUI"));
        }
        return changed;
    }


    public  boolean toggleMutePicture() {
        IEU_Device tDevice = getFirstProjector();

        boolean sent = false;

        if( tDevice != null) {
            // Mutes unless the state is ON, so from OFF, DISABLE or NONE the request is to mute.
            sent = tDevice.send_MutePicture(getPictureMuteState() != UiState.MP_UI_STATE_ON);
        }

        if(sent) {
            broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateControlUI"));
        }

        return sent;
    }

    public  boolean toggleMinimize() {
        boolean sent = false;
        IEU_Device tDevice = getFirstProjector();

        if( tDevice != null ) {
            // Minimize takes precedence over maximize. When neither is available, the projector is
            // asked to change presenter instead.
            if( tDevice.isAvailableToMinimize()) {
                sent = tDevice.send_RequestToChangeMinimize();
            }
            else if( tDevice.isAvailableToMaximize()) {
                sent = tDevice.send_RequestToMaximize();
            }
            else {
                sent = tDevice.send_RequestToChangePresenter();
            }

            if(sent) {
                broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateControlUI"));
            }
        }
        return sent;
    }

    public  boolean toggleMaximize() {
        boolean sent = false;
        IEU_Device tDevice = getFirstProjector();

        if( tDevice != null ) {
            // Minimize is not considered here, so this falls back to a presenter change whenever
            // maximize is unavailable.
            if( tDevice.isAvailableToMaximize()) {
                sent = tDevice.send_RequestToMaximize();
            }
            else {
                sent = tDevice.send_RequestToChangePresenter();
            }

            if(sent) {
                broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateControlUI"));
            }
        }
        return sent;
    }

    public boolean unmutePicture() {
        IEU_Device tDevice = getFirstProjector();

        boolean sent = false;

        if( tDevice != null) {
            // Always sends mute false, whatever the current state.
            sent = tDevice.send_MutePicture(false);
        }
        if( sent ) {
            broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateControlUI"));
        }
        return sent;
    }

    public void setPointer(Bitmap aPointerImage, Point aHotPoint){
        IEU_Capture.sharedCapture().setPointer(aPointerImage, aHotPoint);
    }


    public void showPointer(){
        IEU_Capture.sharedCapture().showPointer();
    }


    public void hidePointer(){
        IEU_Capture.sharedCapture().hidePointer();
    }


    public void setUserName(String aUserName){
        // Names longer than 32 characters, and names equal to the current one, are ignored. A new
        // name is stored in the library first and then sent to every connected projector.
        if(aUserName != null && aUserName.length() <= 32 && !aUserName.equals(getUserName())) {
            IEU_ITS.sharedITS().setUserName(aUserName);
            if(hasConnectedProjectors()) {
                IEU_Device tDevices[] = IEU_ITS.sharedITS().connectedProjectors();
                if(tDevices != null ) {
                    for( IEU_Device tDevice : tDevices ) {
                        tDevice.send_UserName(aUserName);
                    }
                }
            }
        }
    }


    /**
     * Must run before any method that broadcasts, because broadcaster stays null until this point.
     */
    public void init(Context context) {
        // setup broadcaster
        broadcaster = LocalBroadcastManager.getInstance(context);
        // setup projector module
        IEU_ITS.sharedITS().setDelegate(this);
        IEU_ITS.sharedITS().setEnabledMultiConnection(true );
    }


    public boolean prepareDevices(List<IEU_Device> devices) {
        if( devices != null && devices.size() > 0) {
            // connecting takes the library's result, so it is true only if preparation started. A
            // null or empty list returns false and leaves connecting unchanged.
            connecting = IEU_ITS.sharedITS().prepareAllDevices(devices.toArray(new IEU_Device[0]));
            return connecting;
        }
        else {
            return false;
        }
    }


    public UiState getMultiConnectionState() {

        if( !hasConnectedProjectors() || !isMultiConnection() ) {
            return UiState.MP_UI_STATE_NONE;
        }

        // The label is ON when either interrupt or presenter control is ON or OFF. For example,
        // interrupt DISABLE with presenter OFF gives ON, while both DISABLE gives DISABLE.
        boolean isEnabled = getInterruptState() == UiState.MP_UI_STATE_ON || getInterruptState() == UiState.MP_UI_STATE_OFF;
        isEnabled = isEnabled || (getPresenterUiState() == UiState.MP_UI_STATE_ON || getPresenterUiState() == UiState.MP_UI_STATE_OFF);

        // 接続中のラベル状態を返却。
        if (!isEnabled) {
            return UiState.MP_UI_STATE_DISABLE;
        }
        else {
            return UiState.MP_UI_STATE_ON;
        }
    }


    public boolean requestDeviceInfo() {
        // Asks about every known projector from projectors(), using the default locale. A true
        // result only means the request was sent; the answer arrives later in didReceivePjcResult.
        if( hasConnectedProjectors() &&  IEU_ITS.sharedITS().projectors() != null) {
            IEU_PJC.sharedPJC().send_GetDevicesInfo(this, IEU_ITS.sharedITS().projectors(), Locale.getDefault());
            return true;
        }
        return false;
    }


    public boolean sendSetVolume(int volume, IEU_Device aDevice) {

        if( aDevice != null && containsDevice(aDevice)) {
            return aDevice.send_SetVolume(this,volume);
        }
        return false;
    }


    public void clearLostDevices() {
        lostDevices.clear();
    }


    /**
     * Gives up the reconnect of the lost devices: a connect still being prepared is stopped and
     * the lost devices are forgotten.
     */
    public void cancelReconnect() {
        if (connecting) {
            IEU_ITS.sharedITS().stopPrepareDevices();
            connecting = false;
        }
        clearLostDevices();
    }


    public String getUserName() { return IEU_ITS.sharedITS().userName(); }


    public void resetPointer(){
        // Clears the image with a hot point at the origin, then hides the pointer.
        setPointer(null, new Point());
        hidePointer();
    }


// ITSDelegate methods -----------------------------------------------

    @Override
    public boolean didAllDevicesRunningAll(boolean success) {
        Logger.logFormat("didAllDevicesRunningAll");
        broadcaster.sendBroadcast(new Intent("MP_IEUManagerDidAllDevicesRunningAll"));
        return false;
    }


    @Override
    public boolean didCapsChanged(int aPjIndex) {
        Logger.logFormat("didCapsChanged : aPjIndex = %d",aPjIndex);
        broadcaster.sendBroadcast(new Intent("MP_IEUManagerDidDeviceChangedCaps"));
        return true;
    }


    @Override
    public boolean didChangedConnectionQuality(int quality) {
        Logger.logFormat("didChangedConnectionQuality : quality = %d",quality);
        // Stored so that receivers of the broadcast can read the new value through
        // getConnectionQuality.
        connectionQuality = quality;
        broadcaster.sendBroadcast(new Intent("MP_IEUManagerDidDeviceChangedConnectionQuality"));
        return true;
    }


    @Override
    public boolean didDeviceDisconnected(int aPjIndex) {

        Logger.logFormat("didDeviceResumed1st : aPjIndex = %d",aPjIndex);

        // The all-disconnected intent goes out only when no enabled projector remains, but the
        // four UI refreshes are sent in every case.
        if(!hasEnabledProjectors()) {
            // プロジェクタがすべて切断された場合、切断済みを通知。
            broadcaster.sendBroadcast(new Intent("MP_IEUManagerDidDisConnectToAllProjectors"));
        }
        broadcastUiUpdates();

        return true;
    }


    @Override
    public boolean didDeviceDisconnectedAll(int aPjIndex) {
        Logger.logFormat("didDeviceDisconnectedAll");
        return true;
    }


    @Override
    public boolean didDeviceJoined(int aPjIndex) {
        Logger.logFormat("didDeviceJoined");

        return false;
    }


    @Override
    public boolean didDeviceResumed(int aPjIndex) {
        Logger.logFormat("didDeviceResumed : aPjIndex = %d",aPjIndex);
        // A resumed device ends any pending loss, so the lost list is emptied.
        lostDevices.clear();
        broadcaster.sendBroadcast(new Intent("MP_IEUManagerDidDeviceResumed"));

        return true;
    }


    @Override
    public boolean didDeviceResumed1st(int aPjIndex) {
        Logger.logFormat("didDeviceResumed1st : aPjIndex = %d",aPjIndex);

        IEU_Device tDevices[] = IEU_ITS.sharedITS().connectedProjectors();

        // The connected projectors are added to the search history before device info is
        // requested.
        SearchManager.getInstance().addDevicesToHistory(tDevices);

        // 機器情報を要求。
        requestDeviceInfo();


        // The connect started by prepareDevices ends here, so connecting is cleared.
        // multiConnected becomes true only with two or more connected projectors.
        multiConnected = getConnectedCount() > 1;
        connecting = false;

        // 状態変更。
        broadcaster.sendBroadcast(new Intent("kMP_IEUManagerDidDeviceResumed1st"));

        return true;
    }


    @Override
    public boolean didDeviceSuspended(int aPjIndex) {
        Logger.logFormat("didDeviceSuspended");
        return false;
    }


    @Override
    public boolean didDevicesPowerOff(int aPjIndex) {
        Logger.logFormat("didDevicesPowerOff : aPjIndex = %d",aPjIndex);
        Logger.logFormat("didDevicesPowerOff : EnabledProjectors = %d",IEU_ITS.sharedITS().countOfEnabledProjectors());
        // A power-off that leaves no enabled projector is handled as a loss with poweroff set to
        // true, which lets receivers tell it apart from didLostAllDevices.
        if(!hasEnabledProjectors()) {
            // プロジェクタがすべて切断された場合、ロスト処理をする。
            handleDevicesLost(aPjIndex, true);
        }
        broadcastUiUpdates();
        return true;
    }


    @Override
    public boolean didDisplayChanged(int aPjIndex) {
        return true;
    }


    @Override
    public boolean didEndPrepareAllDevices(IEU_ITS.ITS_PrepareStatus its_prepareStatus) {
        Logger.logFormat("didEndPrepareAllDevices : its_prepareStatus = %d", its_prepareStatus.ordinal());
        switch(its_prepareStatus) {
            // There is no break: a partial failure broadcasts the failure with its status, then
            // falls into SUCCESS to connect the rest. connecting stays true and is cleared later
            // by didDeviceResumed1st or a loss.
            case ITS_PREPARE_STATUS_ALT_SOME_FAILED: {
                Intent intent = new Intent("MP_IEUManagerDidEndConnectFailed");
                intent.putExtra("status", its_prepareStatus);
                broadcaster.sendBroadcast(intent);
            }
            // 一部失敗でも接続処理へ続く。
            case ITS_PREPARE_STATUS_SUCCESS: {
                // If the connect call returns false, nothing is broadcast and connecting stays
                // set.
                if (IEU_ITS.sharedITS().connectToAllProjectors()) {
                    // 繋ぎに行ったのでとりあえず品質を10で設定
                    connectionQuality = 10;
                    broadcaster.sendBroadcast(new Intent("MP_IEUManagerDidStartConnectToAllProjectors"));
                }
                break;
            }
            // Each of these ends the attempt: connecting is cleared and the status enum is
            // attached as the status extra.
            case ITS_PREPARE_STATUS_ERR_NOT_READY_CONNECTING:
            case ITS_PREPARE_STATUS_ERR_CANNOT_CONNECT:
            case ITS_PREPARE_STATUS_ERR_USB_STANDBY:
            case ITS_PREPARE_STATUS_CANCELLED_CONNECTING:
            case ITS_PREPARE_STATUS_REQUIRE_PASSWORD:
            case ITS_PREPARE_STATUS_FATAL: {
                connecting = false;
                Intent intent = new Intent("MP_IEUManagerDidEndConnectFailed");
                intent.putExtra("status", its_prepareStatus);
                broadcaster.sendBroadcast(intent);
                break;
            }
            // Any other status changes nothing and leaves connecting as it was.
            default:
                break;
        }

        return true;
    }


    @Override
    public boolean didInterrupted(boolean active) {
        Logger.logFormat("didInterrupted");
        // Unlike didDeviceDisconnected, an interruption that leaves no enabled projector also
        // clears the library's device list.
        if(!hasEnabledProjectors()) {
            // プロジェクタがすべて切断された場合、切断済みを通知。
            IEU_ITS.sharedITS().removeAllDevices();
            broadcaster.sendBroadcast(new Intent("MP_IEUManagerDidDisConnectToAllProjectors"));
        }
        broadcastUiUpdates();

        return true;

    }


    @Override
    public boolean didLostAllDevices(int errorID) {
        // A library-reported loss passes poweroff as false. errorID arrives in the aPjIndex
        // parameter and is only logged there.
        return handleDevicesLost(errorID, false);
    }

    @Override
    public boolean didPowerOnDevices(boolean aCancelled) {
        Logger.logFormat("didPowerOnDevices");
        broadcaster.sendBroadcast(new Intent("MP_IEUManagerDidPowerOnDevices"));

        return true;
    }


    @Override
    public boolean didReceivePjcResult(IEU_PJCResult aResult) {
        // Only results whose errorId is 1 trigger the list and sound refreshes chosen by function
        // ordinal. The control UI refresh is sent for every result.
        if( 1 == aResult.errorId()) {
            // 関数IDの序数で通知先を判定。
            switch (aResult.functionId().ordinal()) {
                case 8:
                case 9:
                {
                    broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateDevicesList"));
                    broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateSourcesList"));
                    broadcaster.sendBroadcast(new Intent("kMP_IEUManagerNeedUpdateSoundUI"));
                }
                break;
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                {
                    broadcaster.sendBroadcast(new Intent("kMP_IEUManagerNeedUpdateSoundUI"));
                }
                break;
                case 16:
                {
                    broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateSourcesList"));
                }
                break;
                default:
                    break;
            }
        }
        broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateControlUI"));
        return true;
    }


    @Override
    public boolean didViewChanged(int aPjIndex) {
        Logger.logFormat("didViewChanged : aPjIndex = %d",aPjIndex);
        broadcaster.sendBroadcast(new Intent("MP_IEUManagerDidDeviceChangedView"));
        return true;
    }


    public IEU_Device getProjector(int index) {
        IEU_Device[] devices = IEU_ITS.sharedITS().connectedProjectors();
        // Indexes connectedProjectors(), whereas getFirstProjector uses projectorAtIndex. An index
        // past the end gives null.
        if( devices != null && devices.length > index ) {
            return devices[index];
        }
        return null;
    }


    public UiState getConnectionInfoState() {
        if( !hasConnectedProjectors() ||  !isMultiConnection() ) {
            return UiState.MP_UI_STATE_NONE;
        }
        else {
            IEU_Device tDevice = getFirstProjector();
            // Without the CONNECTIONINFO capability the state is NONE rather than DISABLE. Show
            // takes precedence over hide when both are available.
            if( tDevice != null
                    && tDevice.isEnabledCapability(IEU_DeviceCapability.CONNECTIONINFO)) {
                if( tDevice.isAvailableToShowConnectionInfo()) {
                    return UiState.MP_UI_STATE_ON;
                }
                else if( tDevice.isAvailableToHideConnectionInfo()){
                    return UiState.MP_UI_STATE_OFF;
                }
                else {
                    return UiState.MP_UI_STATE_DISABLE;
                }
            }
            else {
                return UiState.MP_UI_STATE_NONE;
            }
        }
    }


    public int getConnectionQuality() {
        return connectionQuality;
    }


    public int getConnectedCount() {
        // A null array from the library counts as zero.
        if(IEU_ITS.sharedITS().connectedProjectors() != null ) {
            return IEU_ITS.sharedITS().connectedProjectors().length;
        }
        else {
            return 0;
        }
    }


    // getFirstProjector
    public IEU_Device getFirstProjector() {

        if( IEU_ITS.sharedITS().connectedProjectors() != null && IEU_ITS.sharedITS().connectedProjectors().length != 0 ) {
            return IEU_ITS.sharedITS().projectorAtIndex(0);
        }
        else {
            return null;
        }
    }


    public boolean sendDecVolume(IEU_Device aDevice) {

        if( aDevice != null && containsDevice(aDevice)) {
            return aDevice.send_DecVolume(this);
        }
        return false;
    }


    public IEU_Resolution getResolution() {

        // Each dimension falls back on its own: a null size gives 1280 x 800, and 1920 x 0 gives
        // 1920 x 800.
        IEU_Resolution size = IEU_ITS.sharedITS().getResolution();

        int w = size != null ? size.width() : -1;
        int h = size != null ? size.height() : - 1;

        if(w <= 0) {
            w = 1280;
        }
        if(h <= 0) {
            h = 800;
        }

        return new IEU_Resolution(w, h);
    }


    /**
     * Sending is paused before the disconnect commands, and the device list is removed after them.
     * The method always returns true and does not touch lostDevices.
     */
    public boolean disconnectAll() {
        // 中断コマンド送信
        IEU_ITS.sharedITS().pauseAllSendingImage();

        // すべての切断コマンド送信
        IEU_ITS.sharedITS().disconnectAllProjectors();


        // デバイスリストをクリアする。
        IEU_ITS.sharedITS().removeAllDevices();
        connecting = false;

        // 切断済みを通知。
        broadcaster.sendBroadcast(new Intent("MP_IEUManagerDidDisConnectToAllProjectors"));

        broadcastUiUpdates();


        return true;
    }


    public boolean disconnectDevice(IEU_Device aDevice) {

        if( aDevice != null && containsDevice(aDevice)) {
            return aDevice.disconnectProjector();
        }

        return false;
    }


    public boolean sendFreezePicture(IEU_Device aDevice) {
        if( aDevice != null && containsDevice(aDevice)) {
            return aDevice.send_FreezePicture(this);
        }
        return false;
    }


    public UiState getPresenterUiState() {
        if( !hasConnectedProjectors() ||  !isMultiConnection() ) {
            return UiState.MP_UI_STATE_NONE;
        }
        else {
            IEU_Device tDevice = getFirstProjector();
            if( tDevice != null
                    && (tDevice.isAvailableToChangePresenter()
                    || tDevice.isAvailableToMaximize()
                    || tDevice.isAvailableToMinimize()) ) {
                // ON when minimize is available, OFF when only maximize or a presenter change is
                // available, and DISABLE when none of these are.
                if( tDevice.isAvailableToMinimize()) {
                    return UiState.MP_UI_STATE_ON;
                }
                else {
                    return UiState.MP_UI_STATE_OFF;
                }
            }
            else {
                return UiState.MP_UI_STATE_DISABLE;
            }
        }
    }


    public boolean sendIncVolume(IEU_Device aDevice) {

        if( aDevice != null && containsDevice(aDevice)) {
            return aDevice.send_IncVolume(this);
        }
        return false;
    }


    public int indexOfDevice(IEU_Device aDevice) {
        int index = -1;

        IEU_Device[] tDevices = IEU_ITS.sharedITS().connectedProjectors();

        if(aDevice != null && tDevices != null  ) {
            for( int itr = 0; itr < tDevices.length; itr++ ) {
                // Compares references, unlike containsDevice, which compares IPv4 addresses.
                if( tDevices[itr] == aDevice ) {
                    index = itr;
                    break;
                }
            }
        }
        return index;
    }


    public UiState getInterruptState() {
        if( !hasConnectedProjectors() ) {
            return UiState.MP_UI_STATE_NONE;
        }
        else {
            IEU_Device tDevice = getFirstProjector();
            // In single connection the device's interrupt flag is not consulted, and ON or OFF
            // comes straight from the library's global setting.
            if( (tDevice != null
                    && tDevice.isAvailableToChangeEnabledInterrupt())
                    || (!isMultiConnection())) {
                if( IEU_ITS.sharedITS().enabledInterruptPresentation()) {
                    return UiState.MP_UI_STATE_ON;
                }
                else {
                    return UiState.MP_UI_STATE_OFF;
                }
            }
            else {
                return UiState.MP_UI_STATE_DISABLE;
            }
        }
    }


    public boolean hasConnectedProjectors() {
        // Connected count gates the UI state getters, while hasEnabledProjectors below drives the
        // disconnect and loss handling.
        return IEU_ITS.sharedITS().countOfConnectedProjectors() > 0;
    }


    public boolean containsDevice(IEU_Device aDevice) {

        IEU_Device[] tDevices = IEU_ITS.sharedITS().connectedProjectors();
        boolean contained = false;

        if( tDevices != null) {
            for( int itr = 0; itr < tDevices.length; itr++ ) {
                // aDevice is dereferenced here, so callers check it for null first, as every send
                // method does.
                if( tDevices[itr].ipV4AddrStr().equals(aDevice.ipV4AddrStr())) {
                    contained = true;
                    break;
                }
            }
        }

        return contained;
    }


    public boolean hasEnabledProjectors() {
        return IEU_ITS.sharedITS().countOfEnabledProjectors() > 0;
    }


    public boolean canControlProjector(IEU_Device aDevice) {
        // Control is refused while a PJC request runs. In single connection aDevice is ignored and
        // may be null; in multi connection it must allow projector control.
        boolean processable = hasConnectedProjectors() && !IEU_PJC.sharedPJC().isRunning();
        boolean isSingle = !isMultiConnection();

        if( !isSingle ) {
            processable = processable && ( aDevice != null && aDevice.isAvailableToControlProjector() ) ;
        }

        return processable;
    }


    public boolean hasLostDevices() {return lostDevices.size() > 0;}


    private void broadcastUiUpdates(){
        // Sent in this fixed order: devices list, sources list, sound UI, then control UI.
        broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateDevicesList"));
        broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateSourcesList"));
        broadcaster.sendBroadcast(new Intent("kMP_IEUManagerNeedUpdateSoundUI"));
        broadcaster.sendBroadcast(new Intent("MP_IEUManagerNeedUpdateControlUI"));

    }


    /**
     * Handles the loss of every projector: it ends any pending connect, keeps a copy of the
     * projectors in lostDevices, clears the library's device list, and broadcasts the
     * all-disconnected and lost-all notices before the UI refreshes.
     */
    public boolean handleDevicesLost(int aPjIndex, boolean apoweroff) {
        Logger.logFormat("didLostAllDevices : aPjIndex = %d",aPjIndex);
        connecting = false;
        lostDevices.clear();
        // The projectors are copied into lostDevices before removeAllDevices, so hasLostDevices and
        // getLostDevices can still report them afterwards.
        IEU_Device tDevices[] = IEU_ITS.sharedITS().projectors();
        // A null projector array leaves lostDevices empty after the clear above.
        if(tDevices != null) {
            lostDevices.addAll(Arrays.asList(tDevices));
        }

        // デバイスリストをクリアする。
        IEU_ITS.sharedITS().removeAllDevices();

        // 切断済みを通知。
        broadcaster.sendBroadcast(new Intent("MP_IEUManagerDidDisConnectToAllProjectors"));

        // 全機器喪失を通知。
        Intent mp_IEUManagerDidLostAllDevices = new Intent("MP_IEUManagerDidLostAllDevices");
        // poweroff is true when called from didDevicesPowerOff and false when called from
        // didLostAllDevices.
        mp_IEUManagerDidLostAllDevices.putExtra("poweroff", apoweroff);
        broadcaster.sendBroadcast(mp_IEUManagerDidLostAllDevices);

        broadcastUiUpdates();

        return true;
    }




}
