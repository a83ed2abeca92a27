/*
 * Web view that keeps a bitmap snapshot of its rendered content, taken after a draw only while the
 * user is neither touching nor scrolling, and hands it out through getImage. A scroll marks the
 * view as busy, and a 20 ms debounce on a private handler clears that flag and takes a snapshot
 * once scrolling stops. Touches set their own flag, and an optional listener is called after every
 * draw.
 */
package com.zalsara.MultiPresenter.Common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {
    /**
     * Guards against starting a second capture while one is already in progress.
     */
    private boolean capturing;
    private Bitmap cachedImage;

    private OnDrawListener drawListener;

    private boolean touching;
    private boolean scrolling;

    private Handler handler = new Handler();

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Snapshots the current content only while the view is idle (not scrolling or touched).
    private void cacheDrawing() {
        if (capturing) {
            return;
        }

        if (scrolling) {
            return;
        }

        if (touching) {
            return;
        }

        try {
            capturing = true;

            // The drawing cache is switched on only around the copy, so the view does not keep
            // maintaining a cache between snapshots.
            setDrawingCacheEnabled(true);

            if (getDrawingCache() != null) {
                cachedImage = Bitmap.createBitmap(getDrawingCache());
            }

            setDrawingCacheEnabled(false);

            capturing = false;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public Bitmap getImage() {
        return cachedImage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        cacheDrawing();

        if (drawListener != null) {
            drawListener.onDraw(this, canvas);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        scrolling = true;

        // Each scroll change cancels the pending reset and posts it again, so scrolling stays true
        // until 20 ms pass with no further scroll change.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrolling = false;

                cacheDrawing();
            }
        }, 20);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Asks ancestors not to intercept this gesture, so the web view receives all of its move
        // events.
        this.requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
        }

        return super.onTouchEvent(event);
    }

    public void setOnDrawListener(OnDrawListener listener) {
        drawListener = listener;
    }
    
}
