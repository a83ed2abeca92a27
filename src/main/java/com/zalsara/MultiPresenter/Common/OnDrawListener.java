/*
 * Receives the view and the canvas it has just drawn on, so a listener can draw on top.
 */
package com.zalsara.MultiPresenter.Common;

import android.graphics.Canvas;
import android.view.View;

/**
 * Called by CustomWebView after each draw of its content.
 */
public interface OnDrawListener {
    void onDraw(View view, Canvas canvas);
}
