/*
 * Hosts one piece of media in a scroll view with a drawing overlay, and turns pinch, double-tap
 * and scroll gestures into a zoom factor and a pan offset. The zoom is lastZoomScale times the
 * live pinchScale. The offset lives in transX/transY as a distance from the centered scroll
 * position, divided by previewScale. updateLayout turns that state into the container size, the
 * paint view's scale and shift, the scroll position and the padding, and it runs again after every
 * gesture step. The scroll listener writes user panning back through clamp. bindViews must have
 * run, as it does from onFinishInflate, before setLayoutMetrics or updateLayout is called.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalsara.MultiPresenter.Common.CustomScrollView;
import com.zalsara.MultiPresenter.Common.ScrollChangeListener;
import com.zalsara.MultiPresenter.R;

import java.util.HashMap;

public class MP_MediaContainerView extends RelativeLayout {
    // UI
    private ViewGroup contentContainer;
    private CustomScrollView scrollView;
    private View contentView;
    private MP_PaintView paintView;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Zero means centered: getTransX adds the half-overflow back to turn this offset into a scroll
     * position.
     */
    private float transX = 0;    // px (プレビュー時縮小前)
    private float transY = 0;
    private float lastZoomScale = 1f;
    /**
     * Cumulative factor of the pinch in progress; onScaleEnd folds it into lastZoomScale and
     * resets it to 1.
     */
    private float pinchScale = 1f;

    // 基底スケール
    private float baseScale = 1f;
    private float previewScale = 1f;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int contentWidth = 0;
    private int contentHeight = 0;

    private boolean canZoom = false;
    /**
     * With the default of 1, getZoomScale clamps every product to 1, so pinching changes nothing
     * until setMaxZoomScale raises it.
     */
    private float maxZoomScale = 1f;

    public interface ContainerEventListener {
        public void onLayoutChanged();
        public void onTap();
        public void onScrolled();
    }

    private ContainerEventListener listener;
    private boolean pinching;
    /**
     * Anchor of the current pinch, captured in onScaleBegin so each onScale computes from the same
     * start instead of compounding earlier steps.
     */
    private float startZoomScale;
    private float startTransX;
    private float startTransY;
    private float focusX;
    private float focusY;

    /**
     * Example: lastZoomScale 2, pinchScale 3 and maxZoomScale 4 give 6, clamped to 4; a product of
     * 0.5 is raised to 1.
     */
    protected float getZoomScale() {
        if (!canZoom) return 1f;

        float scale = lastZoomScale * pinchScale;
        if (scale < 1f) scale = 1f;
        if (scale > maxZoomScale) scale = maxZoomScale;

        return scale;
    }

    protected float getTransX() {
        // Example: transX 0, zoom 2, contentWidth 1000, viewWidth 800 and previewScale 1 give 600,
        // the centered scroll x; updateLayout multiplies the result by previewScale to get pixels.
        return (transX * previewScale + (getZoomScale() * contentWidth - viewWidth) / 2f) / previewScale;
    }

    protected float getTransY() {
        return (transY * previewScale + (getZoomScale() * contentHeight - viewHeight) / 2f) / previewScale;
    }

    // スクロール可能範囲に合わせる
    private void clamp(float newX, float newY) {
        if(getPaddingX() <= 0) {
            float limit = (getZoomScale() * contentWidth - viewWidth) / 2f;

            transX = newX - limit;
            transX = transX < -limit ? -limit : transX > limit ? limit : transX;

            transX = transX / previewScale;
        }
        else {
            transX = 0;
        }

        if(getPaddingY() <= 0) {
            float limitY = (getZoomScale() * contentHeight - viewHeight) / 2f;

            transY = newY - limitY;
            transY = transY < -limitY ? -limitY : transY > limitY ? limitY : transY;

            transY = transY / previewScale;
        }
        else {
            transY = 0;
        }
    }

    public MP_MediaContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    public HashMap getTransform() {
        HashMap map = new HashMap();
        map.put("deltaX", transX);
        map.put("deltaY", transY);
        map.put("lastZoomScale", lastZoomScale);
        return map;
    }

    protected int getPaddingX() {
        float scaledWidth = contentWidth * getZoomScale();

        // Half the free space, divided by previewScale. Example: view 800, content 600, zoom 1 and
        // preview 1 give 100 on each side; a negative result becomes 0.
        int paddingX = (int) ((viewWidth - scaledWidth) / previewScale) / 2;
        return (paddingX <= 0) ? 0 : paddingX;
    }

    protected int getPaddingY() {
        float scaledHeight = contentHeight * getZoomScale();

        int paddingY = (int) ((viewHeight - scaledHeight) / previewScale) / 2;
        return (paddingY <= 0) ? 0 : paddingY;
    }

    public boolean isScrolling() {
        return scrollView.canScroll();
    }

    public void bindViews() {
        contentContainer = findViewById(R.id.content_container);
        scrollView = findViewById(R.id.scroll_view);
        paintView = findViewById(R.id.paint_view);

        scrollView.setOnCustomScrollChangeListener(scrollListener);
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // updateLayout's scrollTo may run before the scroll view has laid out the new size
                // and padding, so the same position is applied again after layout, then cleared so
                // later layouts do not repeat it.
                if(pendingScrollX != 0 || pendingScrollY != 0) {
                    scrollView.scrollTo(pendingScrollX, pendingScrollY);
                    pendingScrollX = 0;
                    pendingScrollY = 0;
                }
            }
        });
    }

    public void clearPaint() {
        paintView.release();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void setContentView(View view) {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 places the media behind any children the container already holds.
        contentContainer.addView(view, 0, params);

        this.contentView = view;
    }

    public View getContentView() {
        return contentView;
    }

    public MP_PaintView getPaintView() {
        return paintView;
    }

    public void setLayoutMetrics(float baseScale, int viewWidth, int viewHeight, float previewScale, int contentWidth, int contentHeight) {
        this.baseScale = baseScale;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.previewScale = previewScale;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;

        updateLayout();
    }

    private int pendingScrollX, pendingScrollY;
    /**
     * Recomputes every derived view property from the stored metrics and transform; call it after
     * changing any of them.
     */
    public void updateLayout() {
        float scaledWidth = contentWidth * getZoomScale();
        float scaledHeight = contentHeight * getZoomScale();

        // コンテナのレイアウトサイズ設定
        contentContainer.setLayoutParams(new FrameLayout.LayoutParams((int) scaledWidth, (int) scaledHeight));
        if(contentView != null) contentView.setLayoutParams(new LayoutParams((int) scaledWidth, (int) scaledHeight));

        // キャンバスサイズ設定
        paintView.setLayoutParams(new LayoutParams(contentWidth, contentHeight));

        // スケーリング
        paintView.setScaleX(getZoomScale());
        paintView.setScaleY(getZoomScale());

        paintView.setTranslationX((scaledWidth - contentWidth) / 2f);
        paintView.setTranslationY((scaledHeight - contentHeight) / 2f);

        // Kept in fields so the layout listener in bindViews can apply the position again.
        pendingScrollX = (int) (getTransX() * previewScale);
        pendingScrollY = (int) (getTransY() * previewScale);

        scrollView.scrollTo(pendingScrollX, pendingScrollY);

        // スクロールView、余白（px）
        int paddingX = (int) (getPaddingX() * previewScale);
        int paddingY = (int) (getPaddingY() * previewScale);
        scrollView.setPadding(paddingX, paddingY, paddingX, paddingY);

        paintView.setZoomScale(getZoomScale());
        paintView.setPreviewScale(previewScale);
        paintView.setBaseScale(baseScale);

        if(listener != null) listener.onLayoutChanged();
    }

    public void setOnEventListener(ContainerEventListener listener) {
        this.listener = listener;
    }

    // タッチイベント設定とフェイルセーフ
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Both detectors see every event before the children do. Returning true keeps this view
        // receiving the rest of the gesture whatever the children consume.
        this.scaleDetector.onTouchEvent(e);
        this.gestureDetector.onTouchEvent(e);
        super.dispatchTouchEvent(e);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While a pinch runs, the scroll view and the paint view stop getting moves, so they
        // neither pan nor draw.
        return (pinching);
    }

    /**
     * Picks the scroll position that keeps the content under (cx, cy) at the same screen spot.
     * Example: startX 0, preview 1, dx 100, scaleFactor 2, content and view 1000 and newScale 2
     * give newX = 200 + 500 - 100 = 600, and clamp stores 100.
     */
    private void zoomAbout(float cx, float cy, float startZoom, float startX, float startY) {
        float newScale = getZoomScale();

        // 変化倍率
        float scaleFactor = newScale / startZoom;

        // 中心からのオフセットを基準に変換
        float dx = cx - getWidth() / 2;
        float dy = cy - getHeight() / 2;

        // 倍率変化に応じて中心からのオフセットをスケーリングし、補正
        // Xを変形中心を基準に補正
        // Yを変形中心を基準に補正
        float newX = (startX * previewScale + dx) * scaleFactor + (((newScale * contentWidth - viewWidth) / 2f)) - dx;
        float newY = (startY * previewScale + dy) * scaleFactor + (((newScale * contentHeight - viewHeight) / 2f)) - dy;
        clamp(newX, newY);

        updateLayout();
    }

    /**
     * Enabling does not relayout; disabling resets to scale 1 and relayouts at once.
     */
    public void setCanZoom(boolean enabled) {
        canZoom = enabled;
        if(!enabled) {
            resetTransform();
            updateLayout();
        }
    }

    public void setMaxZoomScale(float scale) {
        maxZoomScale = scale;
    }

    /**
     * Values must be boxed Floats, as getTransform stores them, and a null map only resets.
     * Nothing is laid out here, so updateLayout must follow.
     */
    public void setTransform(HashMap map) {
        resetTransform();
        if (map != null) {
            transX = (float) map.get("deltaX");
            transY = (float) map.get("deltaY");
            lastZoomScale = (float) map.get("lastZoomScale");
        }
    }

    public void resetTransform() {
        transX = 0;
        transY = 0;
        lastZoomScale = 1f;
        pinchScale = 1f;
    }

    // 画像/動画のスクロールのパンに伴う処理
    private ScrollChangeListener scrollListener = new ScrollChangeListener() {
        @Override
        public void onScrollChanged(View view, int x, int y) {
            // Records the user's panning so the next relayout or zoom starts from where the user
            // scrolled.
            clamp(x, y);
        }
    };

    // スクロール/ズームに伴う処理
    private ScaleGestureDetector.OnScaleGestureListener scaleListener =  new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false from onScale makes the detector keep measuring from the span at
            // gesture start, so getScaleFactor stays the total factor of the pinch, the way
            // pinchScale is used.
            if (!canZoom) return false;

            pinchScale = detector.getScaleFactor();
            zoomAbout(focusX, focusY, startZoomScale, startTransX, startTransY);
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!canZoom) return true;

            pinching = true;

            pinchScale = 1f;

            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            startZoomScale = getZoomScale();
            startTransX = transX;
            startTransY = transY;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (!canZoom) return;

            pinching = false;
            // Commits the pinch into the stored zoom with the same 1 to maxZoomScale bounds as
            // getZoomScale.
            lastZoomScale *= pinchScale;
            if (lastZoomScale < 1f) lastZoomScale = 1f;
            if (lastZoomScale > maxZoomScale) lastZoomScale = maxZoomScale;

            pinchScale = 1f;
            focusX = 0;
            focusY = 0;
            startZoomScale = getZoomScale();
            startTransX = 0;
            startTransY = 0;
        }
    };

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(listener != null) listener.onTap();
            return true;
        }

        // スクロールコントロール
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // 拡大,縮小時の処理
            if (pinching) {
                // Two-finger panning during a pinch moves the anchor, so zoomAbout pans as well as
                // zooms.
                startTransX += distanceX / getZoomScale() * startZoomScale;
                startTransY += distanceY / getZoomScale() * startZoomScale;
            }

            if(listener != null) listener.onScrolled();

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // onDoubleTapEvent fires for the down, move and up events of the second tap; acting
            // only on the up runs the toggle once.
            if(e.getAction() != MotionEvent.ACTION_UP) return true;

            if (canZoom) {
                float lastScale = getZoomScale();
                float x = e.getX();
                float y = e.getY();

                // Toggles between 1 and 2 around the tap point; 2 is still clamped by
                // maxZoomScale. endStroke drops any stroke that the taps started in the paint
                // view.
                if(lastScale == 1) {
                    lastZoomScale = 2f;
                }
                else {
                    lastZoomScale = 1;
                }
                zoomAbout(x, y, lastScale, transX, transY);
                paintView.endStroke();
            }
            return true;
        }
    };
}
