/*
 * Copies an IEU_Device's name, addresses, resolution and search state into plain fields, and
 * toDevice builds a new device from them.
 */
package com.zenrolor.ieulite;

import java.io.Serializable;
import java.util.Date;

/**
 * A serializable copy of an IEU_Device
 */
class DeviceSnapshot implements Serializable {

	/**
	 * A fixed serialVersionUID keeps Java serialization from computing one from the class's shape.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
    private String ipV4Addr;
    private String ipV4Mask;
    private String macAddress;
    private int horResolution;
    private int verResolution;
    private int searchState;
    private String searchStateStr;
    private Date lastConnectedDate;

    DeviceSnapshot(IEU_Device device) {
        name = device.name();
        ipV4Addr = device.ipV4AddrStr();
        ipV4Mask = device.ipV4MaskStr();
        macAddress = device.macAddress();
        horResolution = device.horResolution();
        verResolution = device.verResolution();

        searchState = device.searchState();
        searchStateStr = device.searchStateStr();
        lastConnectedDate = device.lastConnectedDate();
    }

    /**
     * The search state, its text and the last-connected date are not constructor arguments, so
     * they are put back as attributes under the IEU_SearchDev keys, with searchState boxed to
     * Integer.
     */
    IEU_Device toDevice() {
        IEU_Device device = new IEU_Device(name, ipV4Addr, ipV4Mask, macAddress, horResolution, verResolution);

        device.putAttribute(Integer.valueOf(searchState), IEU_SearchDev.STATUS_KEY);
        device.putAttribute(searchStateStr, IEU_SearchDev.STATUS_STR_KEY);
        device.putAttribute(lastConnectedDate, IEU_SearchDev.LAST_CONNECTED_KEY);

        return device;
    }
}
