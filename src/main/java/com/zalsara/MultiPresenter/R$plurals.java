package com.zalsara.MultiPresenter;

/**
 * Plurals use type byte 0x0c + 1 = 0x0d, so these IDs never collide with the mipmap IDs above.
 */
public final class R$plurals {
    /**
     * Entry index 0 is the only plural.
     */
    public static final int mtrl_badge_content_description = 0x7f0d0000;

    private R$plurals() {
    }
}
