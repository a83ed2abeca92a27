/*
 * Records finger strokes as paths in content coordinates, with touch points divided by
 * previewScale times baseScale, and paints them into a bitmap the size of the view that it shows
 * as its image. Strokes form an undo list where only the first historyPos entries are drawn, and a
 * new stroke drops the redo tail. Each stroke keeps its pen and the three scales in force when it
 * was drawn, so redraw can rescale path and width after those scales change. The host container
 * sets the scales and the view size; onSizeChanged rebuilds the bitmap and repaints from history.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MP_PaintView  extends ImageView {
    private int penColor = Color.BLACK;
    private float penSize = 10;
    private boolean eraser = false;
    private float zoomScale = 1;
    private float previewScale = 1;
    private float baseScale = 1;

    /**
     * Start point of the current touch; it is not moved as the finger moves.
     */
    private float touchX, touchY;
    private boolean moved;
    private Path currentPath;

    private Bitmap bitmap;
    private ArrayList<Stroke> strokes = new ArrayList<>();
    /**
     * Number of active strokes, from 0 to strokes.size(); entries at or past it are the redo tail.
     */
    private int historyPos;

    /**
     * Set when setLayoutParams asks for a new width or height, cleared once onSizeChanged has
     * applied it.
     */
    private boolean resizePending;
    private boolean paintable = false;

    public boolean isResizePending() {
        return resizePending;
    }
    // Stroke定義
    class Stroke {
        public Path path;
        public int color;
        public float size;
        public float zoom;
        public float preview;
        public float base;
        public boolean eraser;
    }

    /**
     * Example: 5 strokes at historyPos 3 leaves 4 strokes and historyPos 4, because indexes 4 and
     * 3 are removed before the append.
     */
    private void pushStroke() {
        Stroke stroke = new Stroke();
        stroke.path = new Path(currentPath);
        stroke.color = penColor;
        stroke.size = penSize;
        stroke.zoom = zoomScale;
        stroke.preview = previewScale;
        stroke.base = baseScale;
        stroke.eraser = eraser;

        // 現在位置以降の履歴を削除
        for (int i = strokes.size() - 1; i >= historyPos; i--) {
            strokes.remove(i);
        }

        strokes.add(stroke);
        historyPos++;

        if(listener != null) listener.onHistoryChanged();
    }

    public interface PaintEventListener {
        public void onHistoryChanged();
        public void onRedrawn();
    }

    private PaintEventListener listener;

    /**
     * Width is size divided by scale, in bitmap pixels. CLEAR makes covered pixels transparent,
     * and SRC replaces pixels instead of blending.
     */
    private Paint createPaint(int color, float size, float scale, boolean eraser) {
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setAntiAlias(true);

        if(eraser) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            color = Color.TRANSPARENT;
        }
        else {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / scale);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        return paint;
    }

    public MP_PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean canUndo() {
        return historyPos > 0;
    }

    public boolean canRedo() {
        return historyPos < strokes.size();
    }

    public void endStroke() {
        currentPath = null;
    }

    /**
     * Even when already at 0 it still notifies and redraws.
     */
    public void undo() {
        historyPos--;
        if (historyPos < 0) {
            historyPos = 0;
        }

        if(listener != null) listener.onHistoryChanged();

        redraw();
    }

    public void redo() {
        historyPos++;
        if (historyPos > strokes.size()) {
            historyPos = strokes.size();
        }

        if(listener != null) listener.onHistoryChanged();

        redraw();
    }

    public void clearHistory() {
        strokes.clear();
        historyPos = 0;

        if(listener != null) listener.onHistoryChanged();

        redraw();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap is rebuilt to the new size and refilled from the stored strokes.
        resizePending = false;

        recreateBitmap();
    }

    private void recreateBitmap() {
        int w = getWidth();
        int h = getHeight();
        if (bitmap != null) bitmap.recycle();
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        redraw();
    }

    public void redraw() {
        // There is no bitmap before the first size change or after release, so nothing is drawn
        // then.
        if (bitmap == null) return;

        Canvas c = new Canvas(bitmap);

        // 背景透明
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Only the active strokes before historyPos are painted; the redo tail stays stored.
        for (int i = 0; i < strokes.size() && i <= historyPos - 1; i++) {
            Stroke s = strokes.get(i);

            Path scaledPath = new Path(s.path);
            Matrix m = new Matrix();
            m.postScale(previewScale * baseScale, previewScale * baseScale);
            scaledPath.transform(m);
            // Keeps a stroke's width fixed against the content. Example: drawn with size 10, zoom
            // 2, preview 0.5 and base 1, redrawn at preview 1 and base 1, scale is (2 / 2) / 1 =
            // 1, so the width doubles from 5 to 10 as the path scale doubles from 0.5 to 1.
            Paint p = createPaint(s.color, s.size, ((s.zoom / (previewScale / s.preview)) / (baseScale / s.base)), s.eraser);
            c.drawPath(scaledPath, p);
        }

        if (currentPath != null) {
            Path scaledPath = new Path(currentPath);
            Matrix m = new Matrix();
            m.postScale(previewScale * baseScale, previewScale * baseScale);
            scaledPath.transform(m);
            // The stroke in progress was drawn with the current scales, so the general ratio
            // reduces to zoomScale.
            Paint p = createPaint(penColor, penSize, zoomScale, eraser);
            c.drawPath(scaledPath, p);
        }

        setImageBitmap(bitmap);

        if(listener != null) listener.onRedrawn();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored unless setPaintable(true) was called; the default is false.
        if(!paintable) return false;

        // タッチ座標をスケール補正（1/(previewScale*baseScale)倍）
        float x = event.getX() / previewScale / baseScale;
        float y = event.getY() / previewScale / baseScale;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Stops ancestors from intercepting while one finger draws. Returning true
                // delivers the rest of the gesture here.
                getParent().requestDisallowInterceptTouchEvent(true);
                currentPath = new Path();
                currentPath.moveTo(x, y);
                touchX = x;
                touchY = y;
                moved = false;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = Math.abs(x - touchX);
                float dy = Math.abs(y - touchY);
                // Measured from the ACTION_DOWN point, which is never updated; either axis must move
                // more than 1 unit.
                if (dx > 1 || dy > 1) {
                    if (currentPath != null) {
                        currentPath.lineTo(x, y);
                    }
                    redraw();
                    invalidate();
                    moved = true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A touch that never moved past the threshold leaves no stroke.
                if (moved) {
                    if (currentPath != null) {
                        currentPath.lineTo(x, y);
                        pushStroke();
                    }
                    redraw();
                    invalidate();
                }
                currentPath = null;
                return false;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger lets ancestors intercept again so the container can pinch, and
                // keeps the part of the stroke already drawn.
                getParent().requestDisallowInterceptTouchEvent(false);
                if(moved && currentPath != null) pushStroke();
                currentPath = null;
                return false;
            }
        }
        return false;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Snapshot of the whole history, redo tail included. Paths are copied, so later drawing does
     * not alter it.
     */
    public HashMap getPaintData() {
        HashMap map = new HashMap();

        ArrayList<Map> list = new ArrayList<>();
        for (Stroke s : strokes) {
            Map sm = new HashMap();
            sm.put("path", new Path(s.path));   // 必要に応じてPathのclone
            sm.put("penColor", s.color);
            sm.put("penSize", s.size);
            sm.put("zoomScale", s.zoom);
            sm.put("previewScale", s.preview);
            sm.put("baseScale", s.base);
            sm.put("eraser", s.eraser);
            list.add(sm);
        }
        map.put("history", list);
        map.put("pos", historyPos);
        return map;
    }

    /**
     * Expects the shape getPaintData produces, with boxed Float, Integer and Boolean values; a
     * null map leaves an empty history.
     */
    public void setPaintData(HashMap drawMap) {
        clearHistory();

        if(drawMap != null) {
            ArrayList<Map> list = (ArrayList<Map>) drawMap.get("history");
            for (Map m : list) {
                Stroke s = new Stroke();
                s.path = new Path((Path) m.get("path")); // clone
                s.color = (int) m.get("penColor");
                s.size = ((float) m.get("penSize"));
                s.zoom = ((float) m.get("zoomScale"));
                s.preview = ((float) m.get("previewScale"));
                s.base = ((float) m.get("baseScale"));
                s.eraser = (boolean) m.get("eraser");
                strokes.add(s);
            }
            // The position is taken as stored, so it must lie between 0 and the restored stroke
            // count.
            historyPos = (int) drawMap.get("pos");
        }

        if(listener != null) listener.onHistoryChanged();

        redraw();
    }

    @Deprecated
    public void setPaintable(boolean paintable) {
        this.paintable = paintable;
    }

    public void setPenColor(int color) {
        penColor = color;
    }

    public void setPenSize(float size) {
        penSize = size;
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }

    public void setZoomScale(float scale) {
        zoomScale = scale;
    }

    public void setPreviewScale(float scale) {
        previewScale = scale;
    }

    public void setBaseScale(float scale) {
        baseScale = scale;
    }

    public void setOnPaintEventListener(PaintEventListener listener) {
        this.listener = listener;
    }

    /**
     * After this, redraw paints nothing until a size change creates a new bitmap.
     */
    public void release() {
        this.setImageDrawable(null);
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        System.gc();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        ViewGroup.LayoutParams oldParams = this.getLayoutParams();
        // Only a change of width or height marks a resize as pending; other parameter changes do
        // not.
        if (oldParams == null || oldParams.width != params.width || oldParams.height != params.height) {
            resizePending = true;
        }
        super.setLayoutParams(params);
    }
}
