/*
 * Turns the pen tool's enum choices into drawing values through a Context. A PenSize ordinal picks
 * a dimension resource for the stroke width, and a ColorOption ordinal picks a colour resource.
 * The enums and the two arrays line up only by position, so reordering or inserting in either one
 * silently changes every saved choice read back through them.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common;

import android.content.Context;

import com.zalsara.MultiPresenter.R;

/**
 * Pen tool modes, the five stroke sizes and the sixteen palette colours. Sizes and colours are
 * stored by ordinal in the preferences.
 */
public final class PenToolConstants {
    public enum PenMode { Pen, Eraser }

    public enum PenSize { Size1, Size2, Size3, Size4, Size5 }

    public enum ColorOption {
        Color01, Color02, Color03, Color04, Color05, Color06, Color07, Color08,
        Color09, Color10, Color11, Color12, Color13, Color14, Color15, Color16
    }

    /**
     * One entry per PenSize in declaration order, so Size3 (ordinal 2) reads pen_width_3.
     */
    private static final int[] WIDTHS = {
            R.dimen.pen_width_1, R.dimen.pen_width_2, R.dimen.pen_width_3, R.dimen.pen_width_4, R.dimen.pen_width_5
    };

    /**
     * Sixteen entries matching ColorOption by position, e.g. Color10 (ordinal 9) reads
     * pen_palette_10.
     */
    private static final int[] COLORS = {
            R.color.pen_palette_01, R.color.pen_palette_02, R.color.pen_palette_03, R.color.pen_palette_04,
            R.color.pen_palette_05, R.color.pen_palette_06, R.color.pen_palette_07, R.color.pen_palette_08,
            R.color.pen_palette_09, R.color.pen_palette_10, R.color.pen_palette_11, R.color.pen_palette_12,
            R.color.pen_palette_13, R.color.pen_palette_14, R.color.pen_palette_15, R.color.pen_palette_16
    };

    private PenToolConstants() {
    }

    /** Stroke width in screen pixels for the given size. */
    public static float getPenWidth(Context context, PenSize size) {
        // getDimension applies the screen density to the resource, so the same size gives more
        // pixels on a denser display. A null size throws here, because ordinal is called on it.
        return context.getResources().getDimension(WIDTHS[size.ordinal()]);
    }

    /** Any mode other than Pen (null included) erases, as the pen tool panel shows it. */
    public static boolean isEraser(PenMode mode) {
        return mode != PenMode.Pen;
    }

    /** Opaque colour of a palette entry; no choice yet (null) gives the first entry. */
    public static int getPaletteColor(Context context, ColorOption option) {
        return context.getResources().getColor(COLORS[option == null ? 0 : option.ordinal()]);
    }
}
