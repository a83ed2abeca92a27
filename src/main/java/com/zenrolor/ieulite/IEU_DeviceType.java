/*
 * Maps integer codes to device types.
 */
package com.zenrolor.ieulite;

public enum IEU_DeviceType {
    UNKNOWN(0),
    PROJECTOR(1),
    DISPLAY(2),
    MPSTICK(3);

    int value;

    IEU_DeviceType(int value) {
        this.value = value;
    }

    /**
     * Searches the constants linearly. For example, 2 gives DISPLAY, and an unmatched code such as
     * 7 gives UNKNOWN.
     */
    static IEU_DeviceType fromValue(int value) {
        IEU_DeviceType type = UNKNOWN;

        IEU_DeviceType[] types = IEU_DeviceType.values();
        for(int i = 0; i < types.length; i++) {
            if(types[i].value == value) {
                type = types[i];
                break;
            }
        }
        return type;
    }
}
