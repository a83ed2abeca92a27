/*
 * Checks CustomScrollView panning: a 400 by 400 view holding a 1000 by 600 child is dragged, then
 * scrolled by code. The scroll limits come from the child size minus the view size, 600 on x and
 * 200 on y, and the listener is expected to receive the clamped position.
 */
package com.zalsara.MultiPresenter.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pan of a zoomed media page (MP_MediaContainerView) rests on CustomScrollView. */
@RunWith(RobolectricTestRunner.class)
public class CustomScrollViewTest {

    @Test
    public void aDragPansTheChildOnBothAxesWithinItsSizeAndReportsThePosition() {
        Context context = RuntimeEnvironment.getApplication();
        CustomScrollView view = new CustomScrollView(context, null);
        view.addView(new View(context), new FrameLayout.LayoutParams(1000, 600));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        int[] reported = new int[2];
        view.setOnCustomScrollChangeListener((v, x, y) -> { reported[0] = x; reported[1] = y; });

        // The drag goes from (350,350) to (50,50), a shift of 300 on each axis. The x scroll takes
        // all 300 (limit 600), while y stops at its limit of 200.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 350, 350, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 50, 50, 0));
        assertTrue(view.canScroll());
        // canScroll is true only while the finger is down, and turns false on ACTION_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 50, 50, 0));

        assertFalse(view.canScroll());
        assertEquals(300, view.getScrollX());
        assertEquals(200, view.getScrollY());
        assertArrayEquals(new int[]{300, 200}, reported);
        // Clamped to (600, 0): 900 is past the x limit and -50 is below zero, and the listener
        // receives the clamped values.
        view.scrollTo(900, -50);
        assertArrayEquals(new int[]{600, 0}, reported);
    }
}
