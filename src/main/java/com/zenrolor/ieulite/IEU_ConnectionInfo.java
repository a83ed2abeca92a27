/*
 * Immutable value object. The package-private constructor means only SDK code builds one, and the
 * accessors return the five strings exactly as stored, nulls included.
 */
package com.zenrolor.ieulite;

/**
 * What a device needs to be connected to: its name and address, and for EasyConnection devices
 * the PIN, SSID and security key. Any value may be null.
 */
public class IEU_ConnectionInfo {
    private final String name;
    private final String ipV4AddrStr;
    private final String pinCode;
    private final String ssid;
    private final String securityKey;

    /**
     * The argument order is name, address, PIN, SSID, key. All five are Strings, so swapped
     * arguments still compile.
     */
    IEU_ConnectionInfo(String name, String ipV4AddrStr, String pinCode, String ssid, String securityKey) {
        this.name = name;
        this.ipV4AddrStr = ipV4AddrStr;
        this.pinCode = pinCode;
        this.ssid = ssid;
        this.securityKey = securityKey;
    }

    public String name() {
        return name;
    }

    public String ipV4AddrStr() {
        return ipV4AddrStr;
    }

    public String pinCode() {
        return pinCode;
    }

    public String ssid() {
        return ssid;
    }

    public String securityKey() {
        return securityKey;
    }
}
