package com.zalsara.MultiPresenter;

/**
 * Raw resources use type byte 0x0e. An ID here is read back as a byte stream, not as a decoded
 * image.
 */
public final class R$raw {
    /**
     * These are entries 0 to 2, in name order.
     */
    public static final int agreement = 0x7f0e0000;
    public static final int jpeglib_license = 0x7f0e0001;
    public static final int qrcode = 0x7f0e0002;

    private R$raw() {
    }
}
