/*
 * FrameLayout that pans its first child on both axes by touch, with flings run by an OverScroller.
 * Touch handling is split between onInterceptTouchEvent, which takes the gesture from the children
 * once it passes the touch slop, and onTouchEvent, which scrolls by the finger's movement and
 * starts a fling on release. Both share lastX, lastY and dragging. computeScroll advances a fling
 * frame by frame. Every position goes through the clamping scrollTo before the listener hears of
 * it.
 */
package com.zalsara.MultiPresenter.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Scrolls its one child on both axes: a drag pans it and a fling keeps it moving. The padding
 * centres a child smaller than the view. Like ScrollView, scrollTo stays inside the child's
 * current size.
 */
public class CustomScrollView extends FrameLayout {
    private OverScroller scroller;
    /**
     * Created on the first touch event and recycled at UP or CANCEL, so each tracker covers
     * exactly one gesture.
     */
    private VelocityTracker velocityTracker;
    /**
     * These three thresholds come from ViewConfiguration already scaled for the display density.
     */
    private int touchSlop;
    private int minimumVelocity;
    private int maximumVelocity;

    private float lastX;
    private float lastY;
    private boolean dragging;

    private ScrollChangeListener scrollChangeListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    private int getScrollRangeX() {
        if (getChildCount() == 0) return 0;
        // The amount by which the child plus its horizontal padding exceeds the view. A 1200 px
        // child with 20 px padding on each side in an 800 px view gives 440; a child that fits
        // gives 0.
        return Math.max(0, getChildAt(0).getWidth() + getPaddingLeft() + getPaddingRight() - getWidth());
    }

    private int getScrollRangeY() {
        if (getChildCount() == 0) return 0;
        return Math.max(0, getChildAt(0).getHeight() + getPaddingTop() + getPaddingBottom() - getHeight());
    }

    /**
     * True while a drag or a fling is still moving the content.
     */
    public boolean canScroll() {
        return dragging || !scroller.isFinished();
    }

    public void setOnCustomScrollChangeListener(ScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    @Override
    public void scrollTo(int x, int y) {
        // scrollBy and each fling step also end up here, so every position is kept within 0 to the
        // range on each axis.
        super.scrollTo(Math.max(0, Math.min(x, getScrollRangeX())), Math.max(0, Math.min(y, getScrollRangeY())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChanged(this, l, t);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // The fling was bounded to the range when it started, and the clamp in scrollTo still
            // applies if the child has changed size since.
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Asks for another frame, which calls computeScroll again until the scroller reports
            // it has finished.
            postInvalidateOnAnimation();
        }
    }

    // Takes the touch sequence from the children once it moves beyond the touch slop.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // A new touch stops a running fling.
                scroller.abortAnimation();
                break;

            case MotionEvent.ACTION_MOVE:
                // Moving past the slop on either axis starts the drag. The last position is reset
                // so that the first scroll step in onTouchEvent doesn't jump by the slop distance.
                if (Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop) {
                    dragging = true;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent instead of the
        // child.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE: {
                // The deltas are reversed: a finger moving left makes dx positive, which scrolls
                // toward higher x and so reveals content further right.
                float dx = lastX - event.getX();
                float dy = lastY - event.getY();
                // onTouchEvent is also reached when no child takes the touch, so the slop test is
                // repeated here.
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                }
                if (dragging) {
                    scrollBy((int) dx, (int) dy);
                    // Only the whole pixels actually scrolled are subtracted, so fractions carry
                    // over: a dx of 2.7 scrolls 2 and leaves 0.7 for the next move.
                    lastX -= (int) dx;
                    lastY -= (int) dy;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Velocity in pixels per second, capped at the system maximum.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity();
                    int velocityY = (int) velocityTracker.getYVelocity();
                    // A fling starts only if either axis beats the system minimum; a slow release
                    // just stops where it is.
                    if (Math.abs(velocityX) > minimumVelocity || Math.abs(velocityY) > minimumVelocity) {
                        // The velocity is negated just as the deltas are. The bounds are the
                        // current ranges, so the fling never overscrolls.
                        scroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY, 0, getScrollRangeX(), 0, getScrollRangeY());
                        postInvalidateOnAnimation();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // UP falls through to here, so both UP and CANCEL end the drag and release the
                // tracker.
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }
}
