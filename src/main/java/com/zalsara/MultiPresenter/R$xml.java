package com.zalsara.MultiPresenter;

/**
 * XML resources use type byte 0x12. IDs from different classes differ in that byte even when the
 * entry index is the same.
 */
public final class R$xml {
    public static final int file_paths = 0x7f120000;
    /**
     * The standalone_badge variants are consecutive entries 1 to 5, ordered by name, so the
     * gravity suffixes come before offset.
     */
    public static final int standalone_badge = 0x7f120001;
    public static final int standalone_badge_gravity_bottom_end = 0x7f120002;
    public static final int standalone_badge_gravity_bottom_start = 0x7f120003;
    public static final int standalone_badge_gravity_top_start = 0x7f120004;
    public static final int standalone_badge_offset = 0x7f120005;

    private R$xml() {
    }
}
