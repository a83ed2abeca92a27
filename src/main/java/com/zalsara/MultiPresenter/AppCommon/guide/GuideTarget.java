/*
 * Holds one guide step, set once in the constructor: the view to highlight, the tooltip text, the
 * horizontal alignment, whether the tooltip goes above, the arrow offset and the margin.
 * GuideOverlay reads these values and passes the computed bounds back through onBoundsComputed.
 */
package com.zalsara.MultiPresenter.AppCommon.guide;

import android.graphics.Rect;
import android.view.View;

public class GuideTarget {

    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    private View view;

    private String text;

    private Alignment alignment;

    private boolean above;

    /**
     * Arrow offset in dp from the tooltip's left edge; -1 centers the arrow instead.
     */
    private int arrowOffset;

    /**
     * Distance in dp by which GuideOverlay pulls the tooltip back over the highlighted area.
     */
    private int margin;

    public GuideTarget(View view, String text, Alignment align, boolean above, int arrowOffset, int margin) {
        this.view = view;
        this.text = text;
        this.alignment = align;
        this.above = above;
        this.arrowOffset = arrowOffset;
        this.margin = margin;
    }

    public int getArrowOffset() {
        return arrowOffset;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public View getView() {
        return view;
    }

    public String getText() {
        return text;
    }

    public int getMargin() {
        return margin;
    }

    public boolean isAbove() {
        return above;
    }

    // Receives the target's bounds inside the overlay; does nothing by default.
    public void onBoundsComputed(Rect bounds) {
    }
}
