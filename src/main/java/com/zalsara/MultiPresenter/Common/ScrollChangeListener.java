/*
 * x and y are the view's new left and top scroll offsets, in pixels.
 */
package com.zalsara.MultiPresenter.Common;

import android.view.View;

/**
 * Called by CustomScrollView with its new scroll position whenever it changes.
 */
public interface ScrollChangeListener {
    void onScrollChanged(View view, int x, int y);
}
