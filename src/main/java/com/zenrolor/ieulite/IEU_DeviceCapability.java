/*
 * Lists device capabilities as bit flags, where each constant's value is the 1-based bit position
 * it occupies within a service bitmask.
 */
package com.zenrolor.ieulite;

public enum  IEU_DeviceCapability {

    /**
     * 画面調整
     */
    PICTURE                    (1),
    /**
     * 音声調整
     */
    SOUND                    (2),
    /**
     * 入力切り替え
     */
    SOURCE                    (3),
    /**
     * 電源切り替え
     */
    POWEROFF                  (5),
    /**
     * Server機能
     */
    SERVER                   (8),
    /**
     * 接続先情報
     */
    CONNECTIONINFO            (9),
    /**
     * PIN認証
     */
    PIN_AUTHENTICATION        (12);


    int value;

    IEU_DeviceCapability(int value) {
        this.value = value;
    }

    boolean isSetIn(int service) {
        // Tests bit value-1. For example, SOURCE (3) checks mask 4, and service 6 gives true.
        return (service & (1 << (value - 1))) != 0;
    }
}
