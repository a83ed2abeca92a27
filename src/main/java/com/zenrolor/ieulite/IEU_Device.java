/*
 * Represents one discovered device, keeping its name, IPv4 address and mask, MAC address and
 * resolution in a string-keyed attribute map that the getters read back. Other public methods pass
 * this device to one of three shared singletons (IEU_SearchDev, IEU_PJC or IEU_ITS), which hold
 * the search, control and connection state for it. The two nested comparators order devices by the
 * last-connected date that IEU_SearchDev reports for each one.
 */
package com.zenrolor.ieulite;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class IEU_Device {

    /**
     * Keys into mapAttributes. SELECTED is read by isSelected, but no method here stores it, so it
     * has to arrive through putAttribute or the map-copying constructor.
     */
    private static final String NAME_KEY = "NAME";
    private static final String IPV4_ADDR_KEY = "IPV4ADDR_STR";
    private static final String IPV4_MASK_KEY = "IPV4MASK_STR";
    private static final String MAC_ADDR_KEY = "MACADDR_STR";
    private static final String RESO_HOR_KEY = "RESO_HOR";
    private static final String RESO_VER_KEY = "RESO_VER";
    private static final String RESO_STR_KEY = "RESO_STR";
    private static final String SELECTED_KEY = "SELECTED";

    /**
     * Be a Comparator for sorting IEU_Device instances.
     *
     */
    static class AscendingLastConnectedComparator implements Comparator {

        /**
         * Fetches both dates from IEU_SearchDev on every comparison and returns -1, 0 or 1 instead
         * of subtracting, so a large millisecond gap cannot overflow an int. For example, lhs at
         * 2000 ms and rhs at 1000 ms gives 1, so lhs sorts after rhs and the oldest connection
         * comes first.
         */
        public int compareLastConnectedAscending(IEU_Device lhs, IEU_Device rhs) {
            long lhs_t = lhs.lastConnectedDate().getTime();
            long rhs_t = rhs.lastConnectedDate().getTime();

            int result = 0;
            if (lhs_t > rhs_t) {
                result = 1;
            } else if (lhs_t < rhs_t ) {
                result = -1;
            }

            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // This is a raw Comparator, so each element must be an IEU_Device or the cast throws
            // ClassCastException.
            return compareLastConnectedAscending((IEU_Device)o1, (IEU_Device)o2);
        }
    }

    /**
     * Be a Comparator for sorting IEU_Device instances.
     *
     */
    static class DescendingLastConnectedComparator implements Comparator {

        /**
         * The signs are reversed from the ascending comparator, so the most recent connection
         * comes first. For example, lhs at 2000 ms and rhs at 1000 ms gives -1, so lhs sorts
         * first.
         */
        public int compareLastConnectedDescending(IEU_Device lhs, IEU_Device rhs) {
            long lhs_t = lhs.lastConnectedDate().getTime();
            long rhs_t = rhs.lastConnectedDate().getTime();

            int result = 0;
            if (lhs_t > rhs_t) {
                result = -1;
            } else if (lhs_t < rhs_t ) {
                result = 1;
            }

            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareLastConnectedDescending((IEU_Device)o1, (IEU_Device)o2);
        }
    }



    /**
     * Holds every attribute of the device. Because it is public and putAttribute accepts any key,
     * it can hold entries beyond the fixed keys above.
     */
    public HashMap<String, Object> mapAttributes = null;

    /**
     * Default constructor
     */
    IEU_Device() {
        // Starts empty, so the String getters return null, and horResolution, verResolution and
        // isSelected throw NullPointerException on unboxing until those keys are stored.
        mapAttributes = new HashMap<String, Object>();
    }

    /**
     * Constructor
     * @param name 名前 例）"Name"
     * @param ipV4Addr IPアドレス例）"hoge.hoge.hoge.hoge"
     * @param ipV4Mask サブネットマスク例）"255.255.255.0"
     * @param macAddress MACアドレス機器のMACアドレスを取得し、0-9,句点除去,小文字化し指定してください　例）"112233445566"
     * @param horResolution  水平解像度 例）1920
     * @param verResolution  垂直解像度 例）1080
     */
    IEU_Device(String name, String ipV4Addr, String ipV4Mask, String macAddress,
               int horResolution, int verResolution) {

        // The map must exist before the setters below run, since each setter writes into it.
        mapAttributes = new HashMap<String, Object>();

        setName(name);
        setIpV4AddrStr(ipV4Addr);
        setIpV4MaskStr(ipV4Mask);
        setMacAddrStr(macAddress);
        // For example, 1920 and 1080 store both integers plus the string "1920x1080".
        setResolution(horResolution, verResolution);
    }

    IEU_Device(HashMap<String, Object> mapAttributes) {
        // Copies the entries into a new map, so later puts or removes on the caller's map do not
        // reach this device. The values themselves, such as byte arrays, are still shared.
        this.mapAttributes = new HashMap<String, Object>();
        this.mapAttributes.putAll(mapAttributes);
    }

    // <package only>
    /**
     * 指定されたデバイスとmacAddress, 名前が同一か判定
     * @param device
     * @return this デバイスが、指定されたデバイスとmacAddress, 名前が同一である
     */
    boolean hasSameMacAddressAndName(IEU_Device device) {
        // Uses name(), so the registered IEU_PJC name takes part when one exists, not only the
        // stored NAME.
        return (this.macAddress().equals(device.macAddress())
                    && this.name().equals(device.name()));
    }

    /**
     * 指定されたmacAddress, Ipのデバイスと同一か判定
     * @param device
     * @return this デバイスが、macAddress, ipで指定されたデバイスと同一である
     */
    boolean hasSameMacAddressAndIp(IEU_Device device) {
        // Compares only the stored MAC and IPv4 address strings, without consulting any singleton.
        return (this.macAddress().equals(device.macAddress())
                && this.ipV4AddrStr().equals(device.ipV4AddrStr()));
    }

    // MARK: - Private Functions

    /**
     * Private Function
     */
    private void setResolution(int hor, int ver) {
        // Stored as boxed Integers, which horResolution and verResolution unbox.
        mapAttributes.put(RESO_HOR_KEY, hor);
        mapAttributes.put(RESO_VER_KEY, ver);

        // The string is derived only here. Changing RESO_HOR or RESO_VER later through
        // putAttribute leaves RESO_STR unchanged.
        mapAttributes.put(RESO_STR_KEY, String.format("%dx%d", hor, ver));
    }

    /**
     * Private Function
     */
    private void setName(String name) {
        mapAttributes.put(NAME_KEY, name);
    }

    /**
     * Private Function
     */
    private void setIpV4AddrStr(String ipaddr) {
        mapAttributes.put(IPV4_ADDR_KEY, ipaddr);
    }

    /**
     * Private Function
     */
    private void setIpV4MaskStr(String ipmask) {
        mapAttributes.put(IPV4_MASK_KEY, ipmask);
    }

    /**
     * Private Function
     */
    private void setMacAddrStr(String addr) {
        mapAttributes.put(MAC_ADDR_KEY, addr);
    }

    /**
     * mapAttributesから指定Keyの値を取得します。
     * @param key Key情報
     * @return value mapAttributesのValue
     */
    Object getAttribute(String key) {
        // Returns null when the key is absent.
        return mapAttributes.get(key);

    }

    void putAttribute(Object object, String key) {
        // Takes the value before the key, the reverse of putBytesAttribute's argument order.
        mapAttributes.put(key, object);
    }

    void putBytesAttribute(String key, byte[] bytes) {
        // Attention : mapAttributes は constant じゃないので変更する余地あり。
        mapAttributes.put(key, bytes);
    }

    byte[] getBytesAttribute(String key) {
        // Returns null when the key is absent, and throws ClassCastException if the stored value
        // is not a byte[].
        return (byte[])getAttribute(key);
    }

    Object removeAttribute(String key) {
        // Returns the value that was removed, or null if there was none.
        return mapAttributes.remove(key);
    }

    // MARK: - Public Functions
    public boolean addFavorite() {
        // Favorites are kept by IEU_SearchDev, not in this object.
        return IEU_SearchDev.sharedSearchDevice().addFavorite(this);
    }

    public IEU_ConnectionInfo connectionInfo() {
        return IEU_SearchDev.sharedSearchDevice().createConnectionInfo(this);
    }

    public int countOfSources() {
        return IEU_PJC.sharedPJC().countOfSources(this);
    }

    public IEU_DeviceType deviceType() {
        return IEU_SearchDev.sharedSearchDevice().getDeviceType(this);
    }

    public boolean disconnectProjector() {
        return IEU_ITS.sharedITS().disconnectProjector(this);
    }

    public boolean equals(IEU_Device other) {
        // Compares MAC addresses only. It overloads equals(Object) rather than overriding it, so
        // HashSet and List.contains still compare by identity.
        return (this.macAddress().equals(other.macAddress()));
    }

    public int horResolution() {
        // Unboxes the stored Integer, which the six-argument constructor sets.
        return (int)mapAttributes.get(RESO_HOR_KEY);
    }

    public int horView() {
        return IEU_ITS.sharedITS().getHorView(this);
    }

    public int indexOfSelectedSource() {
        return IEU_PJC.sharedPJC().indexOfSelectedSource(this);
    }

    public String ipV4AddrStr() {
        return (String)mapAttributes.get(IPV4_ADDR_KEY);
    }

    public String ipV4MaskStr() {
        return (String)mapAttributes.get(IPV4_MASK_KEY);
    }

    public boolean isAvailable() {
        return IEU_SearchDev.sharedSearchDevice().isDeviceAvailable(this);
    }

    public boolean isAvailablePIN() {
        return IEU_SearchDev.sharedSearchDevice().requiresPin(this);
    }

    public boolean isAvailableToChangeEnabledInterrupt() {
        return IEU_ITS.sharedITS().isAvailableToChangeEnabledInterrupt(this);
    }

    public boolean isAvailableToChangePresenter() {
        return IEU_ITS.sharedITS().isAvailableToChangePresenter(this);
    }

    public boolean isAvailableToControlProjector() {
        return IEU_ITS.sharedITS().isAvailableToControlProjector(this);
    }

    public boolean isAvailableToHideConnectionInfo() {
        return IEU_ITS.sharedITS().isAvailableToHideConnectionInfo(this);
    }

    public boolean isAvailableToMaximize() {
        return IEU_ITS.sharedITS().isAvailableToMaximize(this);
    }

    public boolean isAvailableToMinimize() {
        return IEU_ITS.sharedITS().isAvailableToMinimize(this);
    }

    public boolean isAvailableToMutePicture() {
        return IEU_ITS.sharedITS().isAvailableToMutePicture(this);
    }

    public boolean isAvailableToScroll() {
        return IEU_ITS.sharedITS().isAvailableToScroll(this);
    }

    public boolean isAvailableToSendAudio() {
        return IEU_ITS.sharedITS().isAvailableToSendAudio(this);
    }

    public boolean isAvailableToSetPos() {
        return IEU_ITS.sharedITS().isAvailableToSetPos(this);
    }

    public boolean isAvailableToSetViewMode() {
        return IEU_ITS.sharedITS().isAvailableToSetViewMode(this);
    }

    public boolean isAvailableToShowConnectionInfo() {
        return IEU_ITS.sharedITS().isAvailableToShowConnectionInfo(this);
    }

    public boolean isEnabledCapability(IEU_DeviceCapability capability) {
        return IEU_SearchDev.sharedSearchDevice().hasCapability(this, capability);
    }

    public boolean isEqualToPIN(String pin) {
        return IEU_SearchDev.sharedSearchDevice().authenticatePin(this, pin);
    }

    public boolean isFavorite() {
        return IEU_SearchDev.sharedSearchDevice().isFavorite(this);
    }

    public boolean isMultiConnection() {
        return IEU_ITS.sharedITS().isMultiConnection(this);
    }

    public boolean isSelected() {
        // The SELECTED value must have been stored as a Boolean beforehand.
        return (boolean)mapAttributes.get(SELECTED_KEY);
    }

    public IEU_ITS.ITS_State itsState() {
        return IEU_ITS.sharedITS().getDeviceState(this);
    }

    public Date lastConnectedDate() {
        // Both comparators call this, so each comparison queries IEU_SearchDev again.
        return IEU_SearchDev.sharedSearchDevice().getLastConnectedDate(this);
    }

    public String macAddress() {
        return (String)mapAttributes.get(MAC_ADDR_KEY);
    }

    public int maximumVolume() {
        return IEU_PJC.sharedPJC().maximumVolume(this);
    }

    public int minimumVolume() {
        return IEU_PJC.sharedPJC().minimumVolume(this);
    }

    public String name() {
        // Prefers the name IEU_PJC holds for a registered device, and falls back to the stored
        // NAME when the device is unregistered or IEU_PJC returns "". For example, an unregistered
        // device built with "Name" returns "Name".
        String name = "";
        if(true == IEU_PJC.sharedPJC().isDeviceRegistered(this)){
            name = IEU_PJC.sharedPJC().deviceName(this);
        }
        if(true == name.equals("")) {
            name = (String)mapAttributes.get(NAME_KEY);
        }
        return name;
    }

    public boolean removeFavorite() {
        return IEU_SearchDev.sharedSearchDevice().removeFavorite(this);
    }

    public int searchState() { return IEU_SearchDev.sharedSearchDevice().getDeviceStatus(this); }

    public String searchStateStr() {
        return IEU_SearchDev.sharedSearchDevice().getStatusString(this);
    }

    public String selectedSourceName () {
        return IEU_PJC.sharedPJC().selectedSourceName(this);
    }

    public int selectedSourceType() {
        return IEU_PJC.sharedPJC().selectedSourceType(this);
    }

    public boolean send_DecVolume(IEU_PJCDelegate delegate) {
        // Methods that take an IEU_PJCDelegate hand it to IEU_PJC together with this device and
        // return its boolean result.
        return (IEU_PJC.sharedPJC().decVolume(delegate, this));
    }

    public boolean send_EnabledAudio(boolean enable) {
        return IEU_ITS.sharedITS().sendEnabledAudio(this, enable);
    }

    public boolean send_FreezePicture(IEU_PJCDelegate delegate) {
        return IEU_PJC.sharedPJC().freezePicture(delegate, this);
    }

    public boolean send_GetBasicInfo(IEU_PJCDelegate delegate) {
        return IEU_PJC.sharedPJC().getBasicInfo(delegate, this);
    }

    public boolean send_GetDeviceInfo(IEU_PJCDelegate delegate, Locale locale) {
        return IEU_PJC.sharedPJC().send_GetDeviceInfo(delegate, this, locale);
    }

    /**
     * This overload without a delegate calls getResolutionSync and returns the IEU_Resolution
     * directly. The delegate overload below returns only a boolean.
     */
    public IEU_Resolution send_GetResolution() {
        return IEU_PJC.sharedPJC().getResolutionSync(this);
    }

    public boolean send_GetResolution(IEU_PJCDelegate delegate) {
        return IEU_PJC.sharedPJC().getResolution(delegate, this);
    }

    public boolean send_GetVolume(IEU_PJCDelegate delegate) {
        return IEU_PJC.sharedPJC().getVolume(delegate, this);
    }

    public boolean send_HideConnectionInfo() {
        return IEU_ITS.sharedITS().sendHideConnectionInfo(this);
    }

    public boolean send_IncVolume(IEU_PJCDelegate delegate) {
        return IEU_PJC.sharedPJC().incVolume(delegate, this);
    }

    public boolean send_MutePicture(IEU_PJCDelegate delegate) {
        return IEU_PJC.sharedPJC().mutePicture(delegate, this);
    }

    /**
     * This boolean overload goes through IEU_ITS, while the delegate overload above goes through
     * IEU_PJC.
     */
    public boolean send_MutePicture(boolean sw) {
        return IEU_ITS.sharedITS().sendMutePicture(this, sw);
    }

    public boolean send_MuteSound(IEU_PJCDelegate delegate) {
        return IEU_PJC.sharedPJC().muteSound(delegate, this);
    }

    public boolean send_PowerOff() {
        // This overload without a delegate calls powerOffSync, while the next one passes a
        // delegate to powerOff.
        return IEU_PJC.sharedPJC().powerOffSync(this);
    }

    public boolean send_PowerOff(IEU_PJCDelegate delegate) {
        return IEU_PJC.sharedPJC().powerOff(delegate, this);
    }

    public boolean send_PowerOn(IEU_PJCDelegate delegate) {
        return IEU_PJC.sharedPJC().powerOn(delegate, this);
    }

    public boolean send_RequestToChangeMinimize() {
        return IEU_ITS.sharedITS().sendRequestToMinimize(this);
    }

    public boolean send_RequestToChangePresenter() {
        return IEU_ITS.sharedITS().sendRequestToChangePresenter(this);
    }

    public boolean send_RequestToMaximize() {
        return IEU_ITS.sharedITS().sendRequestToMaximize(this);
    }

    public boolean send_ResumePicture(IEU_PJCDelegate delegate) {
        return IEU_PJC.sharedPJC().resumePicture(delegate, this);
    }

    public boolean send_ResumeSound(IEU_PJCDelegate delegate) {
        return IEU_PJC.sharedPJC().resumeSound(delegate, this);
    }

    public boolean send_SelectSource(IEU_PJCDelegate delegate, int index) {
        return IEU_PJC.sharedPJC().selectSource(delegate, this, index);
    }

    public boolean send_SetVolume(IEU_PJCDelegate delegate, int dbVolume) {
        return IEU_PJC.sharedPJC().setVolume(delegate, this, dbVolume);
    }

    public boolean send_ShowConnectionInfo() {
        return IEU_ITS.sharedITS().sendShowConnectionInfo(this);
    }

    public boolean send_UserName(String userName) {
        return IEU_ITS.sharedITS().sendUserName(this, userName);
    }

    public void setTest(String test) {
        // The "TEST" literal has to match the one read back in test().
        mapAttributes.put("TEST", test);
    }

    public String sourceNameAtIndex(int index) {
        return IEU_PJC.sharedPJC().sourceNameAt(this, index);
    }

    public int sourceTypeAtIndex(int index) {
        return IEU_PJC.sharedPJC().sourceTypeAt(this, index);
    }

    /**
     * インプットポートリストを取得します。<br>
     * <br>
     * [説明]<br>
     * プロジェクタの入力源となる各入力ポート名を取得します。<br>
     * <br>
     * @return インプットポートリストnameリスト
     */
    public String[] sources() {
        return IEU_PJC.sharedPJC().sources(this);
    }

    public String strResolution() {
        // Set only by the six-argument constructor, or copied in with the map.
        return (String)mapAttributes.get(RESO_STR_KEY);
    }

    public String test() {
        return (String)mapAttributes.get("TEST");
    }

    public int verResolution() {
        return (int)mapAttributes.get(RESO_VER_KEY);
    }

    public int verView() {
        return IEU_ITS.sharedITS().getVerView(this);
    }

    public int volume() {
        return IEU_PJC.sharedPJC().volume(this);
    }
}
