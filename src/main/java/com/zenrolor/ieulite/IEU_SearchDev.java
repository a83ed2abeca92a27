/*
 * Runs device discovery over the local network through native search routines and keeps three
 * device lists: devices found in the current search, user favorites, and a connection history
 * trimmed to ten entries whenever devices are added. Favorites, history, the search port and the
 * search switches are stored through IEU_Preferences. Callers take the single instance from
 * sharedSearchDevice and call initialize with an application context. They then start a search by
 * broadcast, connection list, favorites, history, address range, saved selection or unicast,
 * passing a delegate. Each reported device is tagged with status, localized status text,
 * capabilities, type, LAN type and PIN data, deduplicated by MAC and IP, used to refresh matching
 * favorite and history entries, and announced to the delegate on the SDK main handler.
 */
package com.zenrolor.ieulite;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Nearly all state is static and shared by the one instance that sharedSearchDevice hands out;
 * only searchPort belongs to the instance.
 */
public class IEU_SearchDev {

    static final String PORT_KEY = "search.network.port";
    static final String BROADCAST_KEY = "search.network.useBroadcast";
    static final String CONNECTION_LIST_KEY = "search.network.useConnectionList";
    static final String PREV_PROJECTOR_KEY = "search.network.searchPrevProjector";
    static final String STATUS_KEY = "SEARCH_STATUS";
    static final String STATUS_STR_KEY = "SEARCH_STATUS_STR";
    static final String LAST_CONNECTED_KEY = "SEARCH_LAST_CONNECTED_DATE";
    /**
     * Easy-connection LAN types are this flag ORed with a variant code. For example, 0x0080 |
     * 0x0002 gives 0x0082 for the SSID type, so a test of the 0x80 bit selects all of them at
     * once.
     */
    private static final int LAN_TYPE_EASY_FLAG = 0x0080;
    private static final int LAN_TYPE_RESERVED_1 = LAN_TYPE_EASY_FLAG | 0x0001;
    private static final int EASY_CONNECTION_SSID_TYPE = LAN_TYPE_EASY_FLAG | 0x0002;
    private static final int EASY_CONNECTION_PIN_TYPE = LAN_TYPE_EASY_FLAG | 0x0003;
    private static final int EASY_CONNECTION_FIXED_PIN_TYPE = LAN_TYPE_EASY_FLAG | 0x0004;
    /**
     * Created on the first call to sharedSearchDevice and then reused for every later call and
     * every posted delegate callback.
     */
    private static IEU_SearchDev sharedInstance = null;
    /**
     * The defaults are used only when no stored preference exists for the key. The setDefaultValue
     * overloads change them, so they must run before the first sharedSearchDevice call to affect
     * the constructor's load.
     */
    private static int defaultPortValue = 5320;
    private static boolean defaultUseBroadcast = true;
    private static boolean defaultUseConnectionList = true;
    private static boolean defaultSearchPrevProjector = true;
    /**
     * Only one delegate exists for all search modes. Each start method replaces it before
     * starting, so a later search redirects the callbacks of an earlier one that is still running.
     */
    private static IEU_SearchDevDelegate delegate = null;
    /**
     * Stays null until initialize runs, so ipAddressFromNic and the one-argument isValidIpAddress
     * need initialize to have been called first.
     */
    private static Context context = null;
    /**
     * Holds the devices of the current search in discovery order, one entry per MAC and IP pair.
     * clearFoundDevices empties it.
     */
    private static ArrayList<IEU_Device> foundDeviceList = null;
    private static ArrayList<IEU_Device> favoriteDeviceList = null;
    private static ArrayList<IEU_Device> historyDeviceList = null;
    /**
     * Rebuilt by startSearchByConnectionList from the connection groups that allow searching. It
     * starts empty, so the count accessor returns 0 before the first such search.
     */
    private static String[] connectionListAddresses = null;
    /**
     * Holds the size of foundDeviceList when foundDevices last ran. isUpdatedFoundDevices compares
     * against it to tell whether new devices arrived since then.
     */
    private static int lastFoundCount = 0;
    /**
     * Set to the default here and replaced by the stored port in initialize. savePort writes only
     * the preference, so a new port takes effect at the next initialize.
     */
    private int searchPort;

    private IEU_SearchDev() {
        // Each setting is loaded, falling back to its default, and written straight back, so every
        // key is stored after the first construction.
        searchPort = defaultPortValue;
        savePort(loadInt(PORT_KEY, searchPort));
        setUsingBroadcast(loadBoolean(BROADCAST_KEY, defaultUseBroadcast));
        setUsingConnectionList(loadBoolean(CONNECTION_LIST_KEY, defaultUseConnectionList));
        setSearchingPrevProjector(loadBoolean(PREV_PROJECTOR_KEY, defaultSearchPrevProjector));
        // The lists must exist before loadFavorites and loadHistory run, because those methods
        // append to them.
        foundDeviceList = new ArrayList<IEU_Device>(10);
        favoriteDeviceList = new ArrayList<IEU_Device>(0);
        loadFavorites();
        historyDeviceList = new ArrayList<IEU_Device>(0);
        loadHistory();
        connectionListAddresses = new String[0];
    }

    /**
     * Reads an int preference and returns defaultValue when nothing is stored under key.
     */
    private int loadInt(String key, int defaultValue) {

        IEU_Preferences pref = IEU_Preferences.getInstance();
        int value = pref.loadData(key, defaultValue);

        return value;
    }

    private static String formatIpAddress(int ipAddress) {

        return String.format(Locale.getDefault(), "%d.%d.%d.%d",
                (ipAddress >> 0) & 0xff, (ipAddress >> 8) & 0xff,
                (ipAddress >> 16) & 0xff, (ipAddress >> 24) & 0xff);
    }

    /**
     * Stores the raw discovery fields as device attributes under this class's keys. A null
     * securePin leaves SECURE_PIN_KEY unset, which getSecurePin, requiresPin and authenticatePin
     * treat as a device without a PIN.
     */
    private void setDeviceFields(IEU_Device device, byte[] encPriority,
                                 int caps, int devType, int lanType, byte[] securePin) {

        device.putAttribute(encPriority, ENC_PRIORITY_KEY);
        device.putAttribute(caps, CAPS_KEY);
        device.putAttribute(devType, DEVICE_TYPE_KEY);
        device.putAttribute(lanType, LAN_TYPE_KEY);
        if (securePin != null)
            device.putAttribute(securePin, SECURE_PIN_KEY);
    }

    /**
     * Each constant holds eleven status strings in one fixed order. INDEX holds the status keys
     * reported with a device, and every other constant holds the text for the language code it
     * carries, so a key's position in INDEX selects the same position in the chosen language.
     */
    enum DeviceStatusText {
        INDEX(null,
                "DEVICE_STS_AVAILABLE", "DEVICE_STS_IN_USE", "DEVICE_STS_STANDBY", "DEVICE_STS_NOT_FOUND",
                "DEVICE_STS_SRC_SIG", "DEVICE_EXT_STS_IDLE", "DEVICE_EXT_STS_SC", "DEVICE_EXT_STS_SC_INT",
                "DEVICE_EXT_STS_MC", "DEVICE_EXT_STS_MC_MAX", "DEVICE_EXT_STS_APP"),

        ENGLISH("en",
                "Available", "Busy", "Standby", "Search failed",
                "Busy for another input", "Idle", "Busy, Prohibit interruption", "Available, Accepting interruption",
                "Available, Accepting connections", "Busy, Maximum connections", "Busy, Another application"),

        JAPANESE("ja",
                "使用可能", "使用中", "スタンバイ", "検索失敗",
                "別入力使用中", "未使用", "使用中・割込禁止", "使用中・割込許可",
                "使用中・接続受付中", "使用中・接続上限", "使用中・別アプリケーション"),

        FRENCH("fr",
                "Disponible", "Occupé", "Veille", "Échec de la recherche",
                "Occupé pour une autre entrée", "Inactif", "Occupé, Interdit les interruptions", "Disponible, Accepte les interruptions",
                "Disponible, Accepte les connexions", "Occupé, Connexions maximales", "Occupé, Autre application"),

        GERMAN("de",
                "Verfügbar", "Beschäftigt", "Standby", "Suche fehlgeschlagen",
                "Beschäftigt für eine andere Eingabe", "Leerlauf", "Beschäftigt, Unterbrechung verboten", "Verfügbar, akzeptiert Unterbrechung",
                "Verfügbar, akzeptiert Verbindungen", "Beschäftigt, maximale Verbindungen", "Beschäftigt, andere Anwendung"),

        ITALIAN("it",
                "Disponibile", "Occupato", "Standby", "Ricerca non riuscita",
                "Occupato per un altro ingresso", "Inattivo", "Occupato, vieta interruzione", "Disponibile, accettazione interruzione",
                "Disponibile, accettazione connessioni", "Occupato, numero massimo di connessioni", "Occupato, un’altra applicazione"),

        KOREAN("ko",
                "사용 가능", "사용 중", "대기", "검색 실패",
                "다른 입력에 사용 중", "유휴", "사용 중, 중단 금지", "사용 가능, 중단 승인 중",
                "사용 가능, 연결 승인 중", "사용 중, 최대 연결", "사용 중, 다른 응용 프로그램"),

        Portuguese("pt",
                "Disponível", "Ocupado", "Espera", "Pesquisa falhou",
                "Ocupado para uma outra entrada", "Inativo", "Ocupado, proibir interrupção", "Disponível, aceitando interrupção",
                "Disponíveis, aceitando conexões", "Ocupado, máximo de conexões", "Ocupado, outra aplicação"),

        RUSSIAN("ru",
                "Доступный", "Занят", "Ожидание", "Не удалось выполнить поиск",
                "Занят для другого входа", "Простой", "Занят, Запретить прерывание", "Доступно, Допуская прерывание",
                "Доступно, Допуская подключения", "Занят, Максимальное число подключений", "Занят, Другое приложение"),

        SWEDISH("sv",
                "Tillgänglig", "Upptagen", "Standby", "Sökning misslyckades",
                "Upptagen för en annan ingång", "Inaktiv", "Upptagen, förbjud avbrott", "Tillgänglig, acceptera avbrott",
                "Tillgänglig, acceptera anslutningar", "Upptagen, maximalt antal anslutningar", "Upptagen, annan applikation"),

        SPANISH("es",
                "Disponible", "Ocupado", "Espera", "Falló la búsqueda",
                "Ocupado por otra entrada", "Inactivo", "Ocupado, Prohibir interrupción", "Disponible, Aceptando interrupción",
                "Disponible, Aceptando conexiones", "Ocupado, Número máximo de conexiones", "Ocupado, Otra aplicación"),

        SIMPLIFIED_CHINESE("zh",
                "可用", "繁忙", "待机", "搜索失败",
                "忙于另一输入", "闲置", "繁忙、禁止中断", "可用、正在接收中断",
                "可用、正在接收连接", "繁忙、最大连接数", "繁忙、另一应用"),
        ;

        /**
         * Filled by the constructor at positions 0 to 10. Positions must match across constants,
         * since localize maps by index.
         */
        String[] texts = new String[11];
        String languageCode;

        DeviceStatusText(String languageCode,
                         String available, String busy, String standby, String searchFailed,
                         String busyOtherInput, String idle, String busyNoInterrupt, String availableAcceptInterrupt,
                         String availableAcceptConnections, String busyMaxConnections, String busyOtherApp) {
            this.languageCode = languageCode;
            texts[0] = available;
            texts[1] = busy;
            texts[2] = standby;
            texts[3] = searchFailed;

            texts[4] = busyOtherInput;
            texts[5] = idle;
            texts[6] = busyNoInterrupt;
            texts[7] = availableAcceptInterrupt;

            texts[8] = availableAcceptConnections;
            texts[9] = busyMaxConnections;
            texts[10] = busyOtherApp;
        }

        /**
         * Localizes for the JVM default locale at the time of the call.
         */
        static String localize(String status) {

            return localize(Locale.getDefault(), status);
        }

        /**
         * Two steps. First the language is chosen by comparing locale.getLanguage() with each
         * code, falling back to ENGLISH. Then the status key's index in INDEX picks the text. For
         * example, locale "fr" with "DEVICE_STS_IN_USE" finds index 1 and returns "Occupé".
         */
        static String localize(Locale locale, String status) {

            String result = "";
            DeviceStatusText language = ENGLISH;
            DeviceStatusText[] allValues = DeviceStatusText.values();
            // Starts at 1 to skip INDEX, whose language code is null; the first constant with an
            // equal code wins.
            for (int i = 1; i < allValues.length; i++) {
                if (true == locale.getLanguage().equals(allValues[i].languageCode)) {
                    language = allValues[i];
                    break;
                }
            }

            // A status that is not among the INDEX keys matches nothing, so the result stays the
            // empty string.
            for (int i = 0; i < INDEX.texts.length; i++) {
                if (true == INDEX.texts[i].equals(status)) {
                    result = language.texts[i];
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Reads a boolean preference and returns defaultValue when nothing is stored under key.
     */
    private boolean loadBoolean(String key, boolean defaultValue) {

        IEU_Preferences pref = IEU_Preferences.getInstance();
        boolean value = pref.loadData(key, defaultValue);
        return value;
    }

    private void setSearchPort(int port) {

        searchPort = port;
    }

    private void saveInt(String key, int value) {
        IEU_Preferences pref = IEU_Preferences.getInstance();
        pref.saveData(key, value);
    }

    private void saveBoolean(String key, boolean value) {
        IEU_Preferences pref = IEU_Preferences.getInstance();
        pref.saveData(key, value);
    }

    private String[] collectConnectionListAddresses() {

        String[] addresses = null;
        ArrayList<String> list = new ArrayList<String>(0);
        HashMap<String, String> map = new HashMap<String, String>();
        IEU_ConnectionList connList = IEU_ConnectionList.sharedConnectionList();
        IEU_ConnectionGroup[] groups = connList.allConnectionGroups();
        for (int i = 0; i < groups.length; i++) {
            IEU_ConnectionGroup group = groups[i];
            if (true == group.enabledSearch()) {
                IEU_ConnectionItem[] items = group.connectionItems();
                for (int j = 0; j < items.length; j++) {
                    IEU_ConnectionItem item = items[j];
                    // The map is used only as a seen-set, so the list keeps insertion order while
                    // lookups stay constant time.
                    if (null == map.get(item.ipv4AddrStr())) {
                        map.put(item.ipv4AddrStr(), item.ipv4AddrStr());
                        list.add(item.ipv4AddrStr());
                    }
                }
            }
        }

        addresses = list.toArray(new String[0]);
        return addresses;
    }

    private static final String FAVORITE_DEVICES_KEY = "search.favoriteDevices";
    private static final String HISTORY_DEVICES_KEY = "search.historyDevices";
    private static final int MAX_HISTORY_SIZE = 10;

    /**
     * Restores favorites from a serialized DeviceSnapshot array. With no stored value, the list
     * stays empty.
     */
    private void loadFavorites() {
        IEU_Preferences pref = IEU_Preferences.getInstance();
        String serialized = pref.loadData(FAVORITE_DEVICES_KEY, null);
        if (null != serialized) {
            try {
                DeviceSnapshot[] devs = (DeviceSnapshot[]) pref.deserialize(serialized);
                for (int i = 0; i < devs.length; i++) {
                    IEU_Device dev = devs[i].toDevice();
                    favoriteDeviceList.add(dev);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites the whole stored favorites list from the in-memory list. Every favorite change
     * calls this, so storage matches memory after each change.
     */
    private void saveFavorites() {
        DeviceSnapshot[] devs = new DeviceSnapshot[favoriteDeviceList.size()];
        for (int i = 0; i < favoriteDeviceList.size(); i++) {
            devs[i] = new DeviceSnapshot(favoriteDeviceList.get(i));
        }
        IEU_Preferences pref = IEU_Preferences.getInstance();
        String serialized = pref.serialize(devs);
        pref.saveData(FAVORITE_DEVICES_KEY, serialized);
    }

    /**
     * Restores history the same way loadFavorites restores favorites, under its own key. Order is
     * kept as saved, which is newest first after addDeviceToHistory sorted it.
     */
    private void loadHistory() {
        IEU_Preferences pref = IEU_Preferences.getInstance();
        String serialized = pref.loadData(HISTORY_DEVICES_KEY, null);
        if (null != serialized) {
            try {
                DeviceSnapshot[] devs = (DeviceSnapshot[]) pref.deserialize(serialized);
                for (int i = 0; i < devs.length; i++) {
                    IEU_Device dev = devs[i].toDevice();
                    historyDeviceList.add(dev);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The three count accessors pair with the index accessors below. An index must lie between 0
     * and the matching count minus 1, or the array or list access throws.
     */
    private int getCountOfConnectionList() {

        return connectionListAddresses.length;
    }

    private int getCountOfFavorites() {

        return favoriteDeviceList.size();
    }

    private int getCountOfHistory() {

        return historyDeviceList.size();
    }

    /**
     * Returns an address collected by the last startSearchByConnectionList call.
     */
    private String getIpAddressAtIndexOfConnectionList(int index) {

        return connectionListAddresses[index];
    }

    private String getIpAddressAtIndexOfFavorites(int index) {

        return favoriteDeviceList.get(index).ipV4AddrStr();
    }

    private String getIpAddressAtIndexOfHistory(int index) {

        return historyDeviceList.get(index).ipV4AddrStr();
    }

    /**
     * Rewrites the whole stored history from the in-memory list, in its current order.
     */
    private void saveHistory() {
        DeviceSnapshot[] devs = new DeviceSnapshot[historyDeviceList.size()];
        for (int i = 0; i < historyDeviceList.size(); i++) {
            devs[i] = new DeviceSnapshot(historyDeviceList.get(i));
        }
        IEU_Preferences pref = IEU_Preferences.getInstance();
        String serialized = pref.serialize(devs);
        pref.saveData(HISTORY_DEVICES_KEY, serialized);
    }

    private int getSearchPort() {

        return searchPort;
    }

    /**
     * Native setup, run by initialize after the context and search port are in place.
     */
    private native void init();

    /**
     * Decides availability natively from the numeric status and the device's PIN availability
     * flag; isDeviceAvailable feeds it.
     */
    private native boolean isAvailableLowLevel(int status, boolean availablePIN);

    /**
     * Compares a numeric PIN with the device's secure PIN bytes natively; authenticatePin supplies
     * both.
     */
    private native boolean isEqualToPINLowLevel(byte[] securePin, int pin);

    /**
     * Builds a device from a discovery report, attaches status, localized status text and the raw
     * fields, then adds it only if no found device shares both its MAC and IP. A new device first
     * refreshes any favorite or history entry with the same MAC and name, so those lists pick up
     * its current address.
     */
    private void notifyFindSearchDevices(String devModel, String ipAddress, String subnetMask,
                                         String macAddress, int horizontalResolution, int verticalResolution,
                                         int status, String statusText, byte[] encPriority, int caps,
                                         int devType, int lanType, byte[] securePin) {

        IEU_Device dev = new IEU_Device(devModel, ipAddress, subnetMask, macAddress, horizontalResolution, verticalResolution);
        dev.putAttribute(status, STATUS_KEY);
        // The text is localized in the default locale when the device is found; a later locale
        // change does not alter this stored string.
        String statusStrInDeviceLanguage = DeviceStatusText.localize(statusText);
        dev.putAttribute(statusStrInDeviceLanguage, STATUS_STR_KEY);
        setDeviceFields(dev, encPriority, caps, devType, lanType, securePin);

        int i = 0;
        // Ends with i equal to the list size when there is no match, which the following test uses
        // to detect a new device.
        while (i < foundDeviceList.size()) {
            if (true == foundDeviceList.get(i).hasSameMacAddressAndIp(dev)) {
                break;
            }
            i++;
        }

        // Repeats return without a callback, so the delegate is notified once per new device.
        if (i == foundDeviceList.size()) {
            updateFavorite(dev);
            updateHistory(dev);
            foundDeviceList.add(dev);
            // The callback runs later on the SDK main handler, reading the static delegate at that
            // time.
            IEULiteSDK.sharedSDK().mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    delegate.didUpdateSearchDevices(sharedInstance);
                }
            });
        }
    }

    /**
     * Works like notifyFindSearchDevices but drops any device whose MAC and name match no
     * favorite, so a favorites search reports only favorites.
     */
    private void notifyFindSearchDevicesWithFavorites(String devModel, String ipAddress, String subnetMask,
                                                      String macAddress, int horizontalResolution, int verticalResolution,
                                                      int status, String statusText, byte[] encPriority, int caps,
                                                      int devType, int lanType, byte[] securePin) {

        IEU_Device dev = new IEU_Device(devModel, ipAddress, subnetMask, macAddress, horizontalResolution, verticalResolution);
        dev.putAttribute(status, STATUS_KEY);
        String statusStrInDeviceLanguage = DeviceStatusText.localize(statusText);
        dev.putAttribute(statusStrInDeviceLanguage, STATUS_STR_KEY);
        setDeviceFields(dev, encPriority, caps, devType, lanType, securePin);

        if (true == isFavorite(dev)) {
            int i = 0;
            while (i < foundDeviceList.size()) {
                if (true == foundDeviceList.get(i).hasSameMacAddressAndIp(dev)) {
                    break;
                }
                i++;
            }

            if (i == foundDeviceList.size()) {
                updateFavorite(dev);
                updateHistory(dev);
                foundDeviceList.add(dev);
                IEULiteSDK.sharedSDK().mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.didUpdateSearchDevices(sharedInstance);
                    }
                });
            }
        }
    }

    /**
     * Works like notifyFindSearchDevices but drops any device whose MAC and name match no history
     * entry.
     */
    private void notifyFindSearchDevicesWithHistory(String devModel, String ipAddress, String subnetMask,
                                                    String macAddress, int horizontalResolution, int verticalResolution,
                                                    int status, String statusText, byte[] encPriority, int caps,
                                                    int devType, int lanType, byte[] securePin) {

        IEU_Device dev = new IEU_Device(devModel, ipAddress, subnetMask, macAddress, horizontalResolution, verticalResolution);
        dev.putAttribute(status, STATUS_KEY);
        String statusStrInDeviceLanguage = DeviceStatusText.localize(statusText);
        dev.putAttribute(statusStrInDeviceLanguage, STATUS_STR_KEY);
        setDeviceFields(dev, encPriority, caps, devType, lanType, securePin);
        if (true == isInHistory(dev)) {
            int i = 0;
            while (i < foundDeviceList.size()) {
                if (true == foundDeviceList.get(i).hasSameMacAddressAndIp(dev)) {
                    break;
                }
                i++;
            }

            if (i == foundDeviceList.size()) {
                updateFavorite(dev);
                updateHistory(dev);
                foundDeviceList.add(dev);
                IEULiteSDK.sharedSDK().mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.didUpdateSearchDevices(sharedInstance);
                    }
                });
            }
        }
    }

    /**
     * Posts the finish callback to the main handler. Since the handler runs posted tasks in order,
     * it follows any update callbacks posted before it.
     */
    private void notifyFinishSearchDevices() {
        IEULiteSDK.sharedSDK().mainHandler().post(new Runnable() {
            @Override
            public void run() {
                delegate.didFinishSearchDevices(sharedInstance);
            }
        });
    }

    /**
     * Posts the start callback to the main handler, reaching whichever delegate is set when it
     * runs.
     */
    private void notifyStartSearchDevices() {
        IEULiteSDK.sharedSDK().mainHandler().post(new Runnable() {
            @Override
            public void run() {
                delegate.didStartSearchDevices(sharedInstance);
            }
        });
    }

    /**
     * Native teardown, run through releaseSearch.
     */
    private native void release();

    private static final String SELECTED_NIC_KEY = "search.network.selectedNic";
    private static final String SELECTED_DEVICES_KEY = "search.network.selectedDevices";
    /**
     * Stored value that selectedDevices reads as a count of zero when nothing has been selected.
     */
    private static final String ZERO_STRING = "0";
    private static final String SEPARATOR = ";";

    /**
     * Accepts only PORT_KEY and returns false for any other key, leaving the defaults as they
     * were.
     */
    public static boolean setDefaultValue(String key, int value) {

        boolean result = false;
        if (true == PORT_KEY.equals(key)) {
            defaultPortValue = value;
            result = true;
        }

        return result;
    }

    /**
     * Returns the first found device with the same MAC and name as dev, or null. It is used to
     * swap stored favorite or history entries for their live counterparts.
     */
    IEU_Device findMatchingDevice(IEU_Device dev) {

        IEU_Device result = null;
        for (int i = 0; i < foundDeviceList.size(); i++) {
            if (true == foundDeviceList.get(i).hasSameMacAddressAndName(dev)) {
                result = foundDeviceList.get(i);
                break;
            }
        }

        return result;
    }

    /**
     * Sets one of the three boolean defaults. An unknown key changes nothing and returns false.
     */
    public static boolean setDefaultValue(String key, boolean value) {

        boolean result = false;
        if (true == BROADCAST_KEY.equals(key)) {
            defaultUseBroadcast = value;
            result = true;
        } else if (true == CONNECTION_LIST_KEY.equals(key)) {
            defaultUseConnectionList = value;
            result = true;
        } else if (true == PREV_PROJECTOR_KEY.equals(key)) {
            defaultSearchPrevProjector = value;
            result = true;
        }

        return result;
    }

    /**
     * Lazily creates the singleton. The constructor reads preferences but does not set context, so
     * initialize is still needed afterwards.
     */
    public static IEU_SearchDev sharedSearchDevice() {
        if (null == sharedInstance)
            sharedInstance = new IEU_SearchDev();
        return sharedInstance;
    }

    private static final int ZERO_VALUE = 0;
    private static final int ONE_VALUE = 1;

    /**
     * Native search starters: each takes the local interface address to search from and the port,
     * plus any target addresses. Their boolean result is passed back only by the start methods
     * that call them once.
     */
    private native boolean startSearchByBroadcastLowLevel(String ipAddress, int port);

    private native boolean startSearchByConnectionListLowLevel(String ipAddress, int port);

    private native boolean startSearchByFavoriteDevicesLowLevel(String ipAddress, int port);

    private native boolean startSearchByHistoryDevicesLowLevel(String ipAddress, int port);

    private native boolean startSearchByRangeLowLevel(String ipAddress,
                                                      String startRangeIpAddress, String endRangeIpAddress,
                                                      int port);

    private native boolean startSearchBySelectedDevicesLowLevel(String ipAddress,
                                                                String[] selectedDevices, int port);

    private native boolean startSearchByUnicastLowLevel(String ipAddress, String destIpAddress, int port);

    /**
     * Native stop of the running search, used directly and by clearFoundDevices.
     */
    private native boolean stopSearchDeviceLowLevel();

    /**
     * Runs native release and always returns true.
     */
    boolean releaseSearch() {

        release();

        return true;
    }

    /**
     * Stores the context, replaces searchPort with the stored port, and only then runs native
     * init. A port saved with savePort therefore applies from this call on.
     */
    boolean initialize(Context appContext) {
        context = appContext;
        searchPort = loadPort();
        init();

        return true;
    }

    /**
     * Reads the capability bits stored at discovery. dev must carry CAPS_KEY, which copyDevice
     * does not set.
     */
    boolean hasCapability(IEU_Device dev, IEU_DeviceCapability capability) {

        Integer caps = (Integer) dev.getAttribute(CAPS_KEY);
        return capability.isSetIn(caps);
    }

    /**
     * Delegates the comparison to the device, as used by foundDevicesWithPIN.
     */
    boolean matchesPin(IEU_Device device, String pin) {
        return device.isEqualToPIN(pin);
    }

    /**
     * For each device, adds a stripped copy stamped with the current time, replacing any entry
     * with the same MAC and name in place. The list is then sorted newest first, cut to
     * MAX_HISTORY_SIZE and saved. Always returns true.
     */
    public boolean addDeviceToHistory(IEU_Device[] devices) {

        for (int i = 0; i < devices.length; i++) {
            IEU_Device dev = copyDevice(devices[i]);
            // The timestamp is what the sort below orders by, so a device just added comes first.
            dev.putAttribute(new Date(), LAST_CONNECTED_KEY);

            int j = 0;
            while (j < historyDeviceList.size()) {
                if (true == historyDeviceList.get(j).hasSameMacAddressAndName(dev)) {
                    historyDeviceList.remove(j);
                    historyDeviceList.add(j, dev);
                    break;
                }
                j++;
            }

            if (j == historyDeviceList.size()) {
                historyDeviceList.add(dev);
            }

            // Sorting before trimming means the oldest entries are the ones dropped. For example,
            // ten entries plus one new device make eleven, and the least recently connected is
            // removed.
            Collections.sort(historyDeviceList, new IEU_Device.DescendingLastConnectedComparator());
            while (historyDeviceList.size() > MAX_HISTORY_SIZE) {
                historyDeviceList.remove(historyDeviceList.size() - 1);
            }
            // Saved once per device, so storage reflects every device processed so far even if a
            // later one throws.
            saveHistory();
        }

        return true;
    }

    /**
     * Unboxes the status attribute. Copies hold 0 here, since copyDevice stores 0.
     */
    int getDeviceStatus(IEU_Device dev) {

        return (Integer) dev.getAttribute(STATUS_KEY);
    }

    /**
     * Attribute keys under which discovery data and the accepted PIN are stored on each device.
     */
    private static final String ENC_PRIORITY_KEY = "SEARCH_ENC_PRIO";
    private static final String CAPS_KEY = "SEARCH_CAPS";
    private static final String DEVICE_TYPE_KEY = "SEARCH_DEVTYPE";
    private static final String LAN_TYPE_KEY = "SEARCH_LANTYPE";
    private static final String SECURE_PIN_KEY = "SEARCH_SECURE_PIN";
    private static final String PIN_CODE_KEY = "SEARCH_PIN_CODE";

    /**
     * Works only for devices that carry a secure PIN. The numeric PIN is checked natively, and on
     * success the PIN string is stored on the device for createConnectionInfo. A device without a
     * secure PIN returns false.
     */
    boolean authenticatePin(IEU_Device dev, String pin) {
        byte[] securePin = getSecurePin(dev);
        boolean result = false;
        if (null != securePin) {
            // pin must be decimal digits that fit an int; otherwise parseInt throws
            // NumberFormatException.
            int pinValue = Integer.parseInt(pin);
            result = isEqualToPINLowLevel(securePin, pinValue);
            if (true == result) {
                // Only a PIN that passed the check is stored, so PIN_CODE_KEY stays unset after a
                // failed attempt.
                dev.putAttribute(pin, PIN_CODE_KEY);
            }
        }

        return result;
    }

    /**
     * Returns the text localized at discovery time. Copies hold the empty string set by
     * copyDevice.
     */
    String getStatusString(IEU_Device dev) {

        String statusStrInDeviceLanguage = (String) dev.getAttribute(STATUS_STR_KEY);
        return statusStrInDeviceLanguage;
    }

    /**
     * Stops the running search before clearing, then resets lastFoundCount so
     * isUpdatedFoundDevices reports false until a new device arrives.
     */
    public boolean clearFoundDevices() {
        stopSearchDevice();
        foundDeviceList.clear();
        lastFoundCount = 0;

        return true;
    }

    /**
     * Combines the stored numeric status with the device's PIN availability and leaves the
     * decision to native code.
     */
    boolean isDeviceAvailable(IEU_Device dev) {
        boolean isAvailablePIN = dev.isAvailablePIN();
        return isAvailableLowLevel(getDeviceStatus(dev), isAvailablePIN);
    }

    /**
     * Returns the default port, not the stored or active one.
     */
    public int defaultPort() {
        return defaultPortValue;
    }

    /**
     * Keeps only name, address, mask, MAC and resolution. Status becomes 0 and its text empty, and
     * no other discovery attribute is carried over, which is the form favorites and history store.
     */
    IEU_Device copyDevice(IEU_Device dev) {

        IEU_Device copiedDev = new IEU_Device(dev.name(), dev.ipV4AddrStr(), dev.ipV4MaskStr(), dev.macAddress(), dev.horResolution(), dev.verResolution());
        copiedDev.putAttribute(0, STATUS_KEY);
        copiedDev.putAttribute("", STATUS_STR_KEY);

        return copiedDev;
    }

    /**
     * Stores a stripped copy, replacing any favorite with the same MAC and name in place or
     * appending one, then saves. It always returns true.
     */
    boolean addFavorite(IEU_Device dev) {
        IEU_Device filteredDev = copyDevice(dev);
        int i = 0;
        while (i < favoriteDeviceList.size()) {
            if (true == favoriteDeviceList.get(i).hasSameMacAddressAndName(filteredDev)) {
                favoriteDeviceList.remove(i);
                favoriteDeviceList.add(i, filteredDev);
                break;
            }
            i++;
        }

        if (i == favoriteDeviceList.size()) {
            favoriteDeviceList.add(filteredDev);
        }

        saveFavorites();


        return true;
    }

    /**
     * Returns a new array holding the same device objects, and records the current count for
     * isUpdatedFoundDevices.
     */
    public IEU_Device[] foundDevices() {

        IEU_Device[] copyOfDeviceList = new IEU_Device[foundDeviceList.size()];
        lastFoundCount = foundDeviceList.size();
        for (int i = 0; i < copyOfDeviceList.length; i++) {
            copyOfDeviceList[i] = foundDeviceList.get(i);
        }

        return copyOfDeviceList;
    }

    /**
     * Returns one entry per favorite, in favorite order. Each entry is the live found device when
     * one has the same MAC and name, otherwise the stored copy with status 0.
     */
    public IEU_Device[] foundDevicesWithFavorites() {

        IEU_Device[] copyOfDeviceList = new IEU_Device[favoriteDeviceList.size()];
        for (int i = 0; i < favoriteDeviceList.size(); i++) {
            IEU_Device matchingDev = findMatchingDevice(favoriteDeviceList.get(i));
            if (null == matchingDev) {
                copyOfDeviceList[i] = favoriteDeviceList.get(i);
            } else {
                copyOfDeviceList[i] = matchingDev;
            }
        }

        return copyOfDeviceList;
    }

    /**
     * Works like foundDevicesWithFavorites, over the history list.
     */
    public IEU_Device[] foundDevicesWithHistory() {

        IEU_Device[] copyOfDeviceList = new IEU_Device[historyDeviceList.size()];
        for (int i = 0; i < historyDeviceList.size(); i++) {
            IEU_Device matchingDev = findMatchingDevice(historyDeviceList.get(i));
            if (null == matchingDev) {
                copyOfDeviceList[i] = historyDeviceList.get(i);
            } else {
                // The live device has no connection date of its own, so it takes the history
                // entry's date; this writes onto the object held in foundDeviceList.
                matchingDev.putAttribute(historyDeviceList.get(i).lastConnectedDate(), LAST_CONNECTED_KEY);
                copyOfDeviceList[i] = matchingDev;
            }
        }

        return copyOfDeviceList;
    }

    /**
     * Returns the found devices whose PIN matches pin, in discovery order. An empty found list
     * gives an empty array.
     */
    public IEU_Device[] foundDevicesWithPIN(String pin) {

        int length = foundDeviceList.size();
        IEU_Device[] result = new IEU_Device[0];

        if (length > 0) {
            ArrayList<IEU_Device> foundList = new ArrayList<IEU_Device>(0);

            for (int i = 0; i < length; i++) {
                IEU_Device dev = foundDeviceList.get(i);
                if (true == matchesPin(dev, pin))
                    foundList.add(dev);
            }

            result = foundList.toArray(new IEU_Device[0]);
        }

        return result;
    }

    /**
     * Refreshes an existing favorite only; it never adds one. An available device replaces the
     * entry with the same MAC and name by a fresh copy, so a changed IP address is picked up.
     * Always returns true.
     */
    boolean updateFavorite(IEU_Device dev) {
        if (true == dev.isAvailable()) {
            int i = 0;
            while (i < favoriteDeviceList.size()) {
                if (true == favoriteDeviceList.get(i).hasSameMacAddressAndName(dev)) {
                    IEU_Device copiedDev = copyDevice(dev);
                    favoriteDeviceList.remove(i);
                    favoriteDeviceList.add(i, copiedDev);
                    break;
                }
                i++;
            }

            // i stops below the size only when a match was replaced, so storage is written only
            // when something changed.
            if (i < favoriteDeviceList.size()) {
                saveFavorites();
            }
        }

        return true;
    }

    /**
     * Removes the first favorite with the same MAC and name and saves. Returns false, writing
     * nothing, when none matches.
     */
    boolean removeFavorite(IEU_Device dev) {
        boolean result = false;
        int i = 0;
        while (i < favoriteDeviceList.size()) {
            if (true == favoriteDeviceList.get(i).hasSameMacAddressAndName(dev)) {
                favoriteDeviceList.remove(i);
                saveFavorites();
                result = true;
                break;
            }
            i++;
        }

        return result;
    }

    /**
     * Membership by MAC and name, not by IP, so a favorite still matches after its address
     * changes.
     */
    boolean isFavorite(IEU_Device dev) {
        boolean result = false;
        for (int i = 0; i < favoriteDeviceList.size(); i++) {
            if (true == favoriteDeviceList.get(i).hasSameMacAddressAndName(dev)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Reads the address of the current Wi-Fi connection from WifiManager and formats it with
     * formatIpAddress; context must already be set by initialize.
     */
    public String ipAddressFromNic(String selectedNic) {
        String result = "";

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        result = formatIpAddress(wm.getConnectionInfo().getIpAddress());

        return result;
    }

    /**
     * True when devices were added or cleared since the last foundDevices call.
     */
    public boolean isUpdatedFoundDevices() {

        return lastFoundCount != foundDeviceList.size();
    }

    /**
     * Reads the stored switch each time, so setUsingBroadcast takes effect at once.
     */
    public boolean isUsingBroadcast() {

        return loadBoolean(BROADCAST_KEY, defaultUseBroadcast);
    }

    public boolean isUsingConnectionList() {

        return loadBoolean(CONNECTION_LIST_KEY, defaultUseConnectionList);
    }

    public boolean isValidIpAddress(String ipAddress) {

        int[] octets = {0, 0, 0, 0};
        boolean match = false;
        boolean result = false;
        // split drops trailing empty parts, so "1.2.3." gives three parts and fails the length
        // test, while "1..2.3" keeps an empty part that fails the pattern.
        String[] subAddresses = ipAddress.split("\\.");
        if (4 == subAddresses.length) {
            for (int i = 0; i < subAddresses.length; i++) {
                String subAddress = subAddresses[i];
                // Past its leading zeros a part has at most three digits, so a part too long for an
                // int, such as "99999999999", fails here instead of in parseInt.
                match = subAddress.matches("^0*[0-9]{1,3}$");
                if (false == match)
                    break;
                octets[i] = Integer.parseInt(subAddress);
                if (octets[i] < 0 || 255 < octets[i]) {
                    match = false;
                    break;
                }
            }
        }

        if (true == match) {
            String convertedIpAddress = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                    octets[0], octets[1], octets[2], octets[3]);
            // The own-address lookup happens only for addresses that pass these checks.
            if ((true != convertedIpAddress.equals("0.0.0.0")) && (true != convertedIpAddress.equals("255.255.255.255")) && (true != convertedIpAddress.equals("127.0.0.1"))) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                String currentIpAddress = formatIpAddress(wm.getConnectionInfo().getIpAddress());
                if (false == convertedIpAddress.equals(currentIpAddress))
                    result = true;
            }
        }

        return result;
    }

    /**
     * Same parsing and rules as the one-argument form, but the own address comes from
     * ipAddressFromNic(nicName) and is compared first.
     */
    public boolean isValidIpAddress(String nicName, String ipAddress) {

        int[] octets = {0, 0, 0, 0};
        boolean match = false;
        boolean result = false;
        String[] subAddresses = ipAddress.split("\\.");
        if (4 == subAddresses.length) {
            for (int i = 0; i < subAddresses.length; i++) {
                String subAddress = subAddresses[i];
                match = subAddress.matches("^0*[0-9]{1,3}$");
                if (false == match)
                    break;
                octets[i] = Integer.parseInt(subAddress);
                if (octets[i] < 0 || 255 < octets[i]) {
                    match = false;
                    break;
                }
            }
        }

        if (true == match) {

            String convertedIpAddress = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                    octets[0], octets[1], octets[2], octets[3]);
            if ((true != convertedIpAddress.equals(ipAddressFromNic(nicName))) && (true != convertedIpAddress.equals("0.0.0.0")) && (true != convertedIpAddress.equals("255.255.255.255")) && (true != convertedIpAddress.equals("127.0.0.1")))
                result = true;
        }

        return result;
    }

    /**
     * True as soon as any interface other than loopback reports up. A SocketException is printed
     * and the result is false.
     */
    public boolean isValidNic() {
        boolean result = false;

        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                if (true == ni.isUp() && false == ni.isLoopback()) {
                    result = true;
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Refreshes an existing history entry for an available device. The replacement copy keeps the
     * entry's connection date, so the order set by addDeviceToHistory stays valid. Always returns
     * true.
     */
    boolean updateHistory(IEU_Device dev) {
        if (true == dev.isAvailable()) {
            int i = 0;
            while (i < historyDeviceList.size()) {
                if (true == historyDeviceList.get(i).hasSameMacAddressAndName(dev)) {
                    IEU_Device copiedDev = copyDevice(dev);
                    copiedDev.putAttribute(historyDeviceList.get(i).lastConnectedDate(), LAST_CONNECTED_KEY);

                    historyDeviceList.remove(i);
                    historyDeviceList.add(i, copiedDev);
                    break;
                }
                i++;
            }

            if (i < historyDeviceList.size()) {
                saveHistory();
            }
        }

        return true;
    }

    /**
     * History membership by MAC and name, matching how entries were added.
     */
    boolean isInHistory(IEU_Device dev) {
        boolean result = false;
        for (int i = 0; i < historyDeviceList.size(); i++) {
            if (true == historyDeviceList.get(i).hasSameMacAddressAndName(dev)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Null for devices never stamped by addDeviceToHistory or updateHistory.
     */
    Date getLastConnectedDate(IEU_Device dev) {

        return (Date) dev.getAttribute(LAST_CONNECTED_KEY);
    }

    /**
     * Stored port, or the default when none is stored; searchPort may differ until initialize runs
     * again.
     */
    public int loadPort() {
        return loadInt(PORT_KEY, defaultPortValue);
    }

    /**
     * Maps the stored numeric type; dev must carry DEVICE_TYPE_KEY, which copyDevice does not set.
     */
    IEU_DeviceType getDeviceType(IEU_Device dev) {

        Integer type = (Integer) dev.getAttribute(DEVICE_TYPE_KEY);
        return IEU_DeviceType.fromValue(type);
    }

    /**
     * Null when discovery reported no secure PIN.
     */
    byte[] getSecurePin(IEU_Device dev) {

        return (byte[]) dev.getAttribute(SECURE_PIN_KEY);
    }

    /**
     * True only when the device has secure PIN bytes and also enables the PIN authentication
     * capability.
     */
    boolean requiresPin(IEU_Device dev) {
        boolean result = false;
        byte[] securePin = getSecurePin(dev);
        if (null != securePin) {
            result = dev.isEnabledCapability(IEU_DeviceCapability.PIN_AUTHENTICATION);
        }

        return result;
    }

    /**
     * Builds connection details from the device name, address and any PIN accepted by
     * authenticatePin. dev must carry LAN_TYPE_KEY, which copyDevice does not set, since unboxing
     * a missing value throws.
     */
    IEU_ConnectionInfo createConnectionInfo(IEU_Device dev) {

        int lanType = (Integer) dev.getAttribute(LAN_TYPE_KEY);
        String ssid = null;
        String pinCode = (String) dev.getAttribute(PIN_CODE_KEY);
        String key = null;

        // Easy connection LAN types carry the 0x80 flag
        if ((lanType != ONE_VALUE) && (LAN_TYPE_EASY_FLAG == (lanType & LAN_TYPE_EASY_FLAG))) {
            // 0x82 adds the current SSID, 0x83 adds the SSID plus a key derived from that SSID and
            // the stored PIN, and 0x84 adds the SSID with a fixed key. Any other flagged value,
            // and every unflagged one, leaves SSID and key null.
            switch (lanType) {
                case EASY_CONNECTION_SSID_TYPE:
                    ssid = IEU_EasyConnection.sharedEasyConnection().currentSSID();
                    break;
                case EASY_CONNECTION_PIN_TYPE:
                    ssid = IEU_EasyConnection.sharedEasyConnection().currentSSID();
                    key = IEU_EasyConnection.sharedEasyConnection().createSecurityKey(ssid, pinCode);
                    break;
                case EASY_CONNECTION_FIXED_PIN_TYPE:
                    ssid = IEU_EasyConnection.sharedEasyConnection().currentSSID();
                    key = "********";
                    break;
                default:
                    break;
            }
        }

        // pinCode is null unless authenticatePin succeeded on this same device object.
        IEU_ConnectionInfo connInfo = new IEU_ConnectionInfo(dev.name(), dev.ipV4AddrStr(), pinCode, ssid, key);

        return connInfo;
    }

    /**
     * Writes only the stored port and always returns true; the active searchPort changes at the
     * next initialize.
     */
    public boolean savePort(int port) {
        saveInt(PORT_KEY, port);
        return true;
    }

    /**
     * Reads the stored switch each time.
     */
    public boolean searchingPrevProjector() {

        return loadBoolean(PREV_PROJECTOR_KEY, defaultSearchPrevProjector);
    }
    public IEU_Device[] selectedDevices() {
        IEU_Device[] devices = new IEU_Device[0];

        IEU_Preferences pref = IEU_Preferences.getInstance();
        String savedLoadString = pref.loadData(SELECTED_DEVICES_KEY, ZERO_STRING);
        String[] entries = savedLoadString.split(SEPARATOR);
        if (entries.length > ZERO_VALUE) {
            // The nothing-selected value "0" passes this test with a count of zero and yields an
            // empty array.
            if (entries.length == 1 + Integer.parseInt(entries[0])) {
                devices = new IEU_Device[Integer.valueOf(entries[0])];
                for (int i = 0; i < entries.length - 1; i++) {
                    // Only the address comes from storage; the name, mask, MAC and resolution are
                    // fixed values.
                    devices[i] = new IEU_Device("selectedDevices", entries[i + 1], "255.255.255.0", "00:00:00:00:00:00", 1280, 800);
                }
            }
        }

        return devices;
    }

    /**
     * Stored at once and read back by searchingPrevProjector.
     */
    public void setSearchingPrevProjector(boolean savePrevProjector) {

        saveBoolean(PREV_PROJECTOR_KEY, savePrevProjector);
    }

    /**
     * Stores a one-device selection; null leaves the stored selection as it was.
     */
    public void setSelectedDevice(IEU_Device selectedDevice) {

        if (null != selectedDevice) {
            ArrayList<IEU_Device> selectedDevices = new ArrayList<IEU_Device>();
            selectedDevices.add(selectedDevice);
            setSelectedDevices(selectedDevices);
        }
    }

    /**
     * Writes the count followed by each address, so two devices give "2;addressA;addressB". An
     * empty list writes "0", and null writes nothing.
     */
    public void setSelectedDevices(ArrayList<IEU_Device> selectedDevices) {

        if (null != selectedDevices) {
            String value = Integer.toString(selectedDevices.size());
            for (int i = 0; i < selectedDevices.size(); i++) {
                value = value.concat(SEPARATOR + selectedDevices.get(i).ipV4AddrStr());
            }
            IEU_Preferences pref = IEU_Preferences.getInstance();
            pref.saveData(SELECTED_DEVICES_KEY, value);
        }
    }

    /**
     * Stored at once and read back by isUsingBroadcast.
     */
    public void setUsingBroadcast(final boolean useBroadcast) {

        saveBoolean(BROADCAST_KEY, useBroadcast);
    }

    public void setUsingConnectionList(boolean useConnectionList) {

        saveBoolean(CONNECTION_LIST_KEY, useConnectionList);
    }

    /**
     * Starts a broadcast search from each enabled network port. The per-port results are not
     * checked, so it returns true even when no port is enabled.
     */
    public boolean startSearchByBroadcast(final IEU_SearchDevDelegate aDelegate) {
        WifiHelper.getInstance().bindCurrentNetwork();

        delegate = aDelegate;
        List<AX_NetworkPorts.AX_NetworkPort> networkPortList = null;
        networkPortList = AX_NetworkPorts.sharedNetworkPorts().current().ports();
        for (AX_NetworkPorts.AX_NetworkPort port : networkPortList) {
            if (true == port.isEnabled()) {
                startSearchByBroadcastLowLevel(port.ipAddress(), searchPort);
            }
        }

        return true;
    }

    /**
     * Starts a broadcast search from one given local address and returns the native result.
     */
    public boolean startSearchByBroadcast(String ipAddress, final IEU_SearchDevDelegate aDelegate) {
        WifiHelper.getInstance().bindCurrentNetwork();

        delegate = aDelegate;
        boolean result = startSearchByBroadcastLowLevel(ipAddress, searchPort);

        return result;
    }

    /**
     * Returns true if the search started on at least one enabled port, and false when no port is
     * enabled.
     */
    public boolean startSearchByConnectionList(final IEU_SearchDevDelegate aDelegate) {
        WifiHelper.getInstance().bindCurrentNetwork();

        delegate = aDelegate;
        boolean result = false;
        List<AX_NetworkPorts.AX_NetworkPort> networkPortList = null;
        networkPortList = AX_NetworkPorts.sharedNetworkPorts().current().ports();
        for (AX_NetworkPorts.AX_NetworkPort port : networkPortList) {
            if (true == port.isEnabled()) {
                // Recollected for each enabled port, so each start sees the connection list as it
                // is at that moment.
                connectionListAddresses = collectConnectionListAddresses();
                result |= startSearchByConnectionListLowLevel(port.ipAddress(), searchPort);
            }
        }

        return result;
    }

    /**
     * Starts the favorites search from each enabled port; like the broadcast form, it returns true
     * regardless of the native results.
     */
    public boolean startSearchByFavoriteDevices(final IEU_SearchDevDelegate aDelegate) {
        WifiHelper.getInstance().bindCurrentNetwork();

        delegate = aDelegate;
        List<AX_NetworkPorts.AX_NetworkPort> networkPortList = null;
        networkPortList = AX_NetworkPorts.sharedNetworkPorts().current().ports();
        for (AX_NetworkPorts.AX_NetworkPort port : networkPortList) {
            if (true == port.isEnabled()) {
                startSearchByFavoriteDevicesLowLevel(port.ipAddress(), searchPort);
            }
        }

        return true;
    }

    /**
     * Starts the history search from each enabled port; it returns true regardless of the native
     * results.
     */
    public boolean startSearchByHistoryDevices(final IEU_SearchDevDelegate aDelegate) {
        WifiHelper.getInstance().bindCurrentNetwork();

        delegate = aDelegate;
        List<AX_NetworkPorts.AX_NetworkPort> networkPortList = null;
        networkPortList = AX_NetworkPorts.sharedNetworkPorts().current().ports();
        for (AX_NetworkPorts.AX_NetworkPort port : networkPortList) {
            if (true == port.isEnabled()) {
                startSearchByHistoryDevicesLowLevel(port.ipAddress(), searchPort);
            }
        }

        return true;
    }

    /**
     * Passes the range bounds to native code unchanged and returns its result.
     */
    public boolean startSearchByRange(String ipAddress, String startRangeAddress,
                                      String endRangeAddress, final IEU_SearchDevDelegate aDelegate) {
        WifiHelper.getInstance().bindCurrentNetwork();

        delegate = aDelegate;
        boolean result = startSearchByRangeLowLevel(ipAddress, startRangeAddress, endRangeAddress, searchPort);

        return result;
    }

    /**
     * Searches the addresses saved by setSelectedDevices. With no saved selection, no search
     * starts and it returns false.
     */
    public boolean startSearchBySelectedDevices(String ipAddress, final IEU_SearchDevDelegate aDelegate) {
        WifiHelper.getInstance().bindCurrentNetwork();

        delegate = aDelegate;
        boolean result = false;
        IEU_Device[] selectedDevices = selectedDevices();
        if (selectedDevices.length > ZERO_VALUE) {
            String[] ips = new String[selectedDevices.length];

            for (int i = 0; i < ips.length; i++) {
                ips[i] = selectedDevices[i].ipV4AddrStr();
            }

            result = startSearchBySelectedDevicesLowLevel(ipAddress, ips, searchPort);
        }

        return result;
    }

    /**
     * Probes one destination from each enabled port and returns true regardless of the native
     * results.
     */
    public boolean startSearchByUnicast(String destIpAddress, final IEU_SearchDevDelegate aDelegate) {

        WifiHelper.getInstance().bindCurrentNetwork();

        delegate = aDelegate;
        List<AX_NetworkPorts.AX_NetworkPort> networkPortList = null;
        networkPortList = AX_NetworkPorts.sharedNetworkPorts().current().ports();
        for (AX_NetworkPorts.AX_NetworkPort port : networkPortList) {
            if (true == port.isEnabled()) {
                startSearchByUnicastLowLevel(port.ipAddress(), destIpAddress, searchPort);
            }
        }

        return true;
    }

    /**
     * Probes one destination from one given local address and returns the native result.
     */
    public boolean startSearchByUnicast(String ipAddress, String destIpAddress, final IEU_SearchDevDelegate aDelegate) {
        WifiHelper.getInstance().bindCurrentNetwork();

        delegate = aDelegate;
        boolean result = startSearchByUnicastLowLevel(ipAddress, destIpAddress, searchPort);

        return result;
    }

    /**
     * Returns the native stop result.
     */
    public boolean stopSearchDevice() {
        return stopSearchDeviceLowLevel();
    }

    public String subNetMaskFromNic(String selectedNic) {
        String result = "0.0.0.0";
        short subNetBits = 0;

        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(selectedNic);
            List<InterfaceAddress> list = networkInterface.getInterfaceAddresses();
            for (Iterator<InterfaceAddress> it = list.iterator(); it.hasNext(); ) {
                InterfaceAddress interfaceAddress = it.next();
                if (interfaceAddress.getAddress() instanceof Inet4Address) {
                    // Any later IPv4 address overwrites this value.
                    subNetBits = interfaceAddress.getNetworkPrefixLength();
                }
            }

            // A shift by 32 would leave all bits set, so no prefix gives the empty mask.
            @SuppressWarnings("PointlessBitwiseExpression") int mask = (0 == subNetBits) ? 0 : (0xffffffff << (32 - subNetBits)) & ~0;
            result = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                    (mask >> 24) & 0xff, (mask >> 16) & 0xff, (mask >> 8) & 0xff, (mask >> 0) & 0xff);
        } catch (SocketException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Same value as isUsingBroadcast, read from the same preference.
     */
    @Deprecated
    public boolean usingBroadcast() {

        return loadBoolean(BROADCAST_KEY, defaultUseBroadcast);
    }

}
