/*
 * Works only through the parent chain, without consuming anything. At down and move it asks the
 * parents not to intercept, and at up or cancel it allows interception again.
 */
package com.zalsara.MultiPresenter.Common;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps scrolling parents (scroll views, the drawer) from taking a touch sequence away from a list
 * while the finger is down. The list itself still handles every event.
 */
public class ListTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The request travels up through every ancestor, so outer scroll views and the
                // drawer all leave the gesture alone.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Returning false lets the view's own touch handling run after this listener.
        return false;
    }
}
