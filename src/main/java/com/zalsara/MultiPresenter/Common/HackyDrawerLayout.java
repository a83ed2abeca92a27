/*
 * Drawer layout that remembers whether a child has asked it not to intercept touches, so it can
 * set that request aside for gestures with more than one pointer and let the drawer act on them.
 */
package com.zalsara.MultiPresenter.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class HackyDrawerLayout extends DrawerLayout {
    private boolean disallowIntercept = false;

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Multi-touch events are dispatched with interception temporarily allowed again.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1 && disallowIntercept) {
            requestDisallowInterceptTouchEvent(false);

            boolean handled = super.dispatchTouchEvent(ev);

            // Restored after dispatch so the child's request still holds for later single-pointer
            // events.
            requestDisallowInterceptTouchEvent(true);
            return handled;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Stored before forwarding so that dispatchTouchEvent sees the child's latest request.
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
