/*
 * Custom View that draws a horizontal strip of photo thumbnails from a PhotoDataSource and turns
 * touches into a photo index. Each draw asks the data source for the count and items again.
 * Thumbnails are fetched lazily through ImageLoader into a map keyed by PhotoItem, and the strip
 * redraws as each one arrives. The float value is the current index, shared by the frame drawing
 * and the touch handling: setValue changes it silently, while touches also report it through the
 * PhotoSelectorDelegate.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalsara.MultiPresenter.manager.IntCache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Photo strip: thumbnails of the data source's photos side by side with a frame around the
 * current one. Dragging across it reports the photo under the finger; releasing selects it.
 * With multi select off it shows the current photo only.
 */
public class MP_PhotoSelector extends View {
    /**
     * getCount and getItem are queried on every draw and touch, so the indices they accept must
     * match the count they report.
     */
    public interface PhotoDataSource {
        PhotoItem getItem(MP_PhotoSelector photoSelector, int index);
        int getCount(MP_PhotoSelector photoSelector);
        ArrayList<PhotoItem> getItems(MP_PhotoSelector photoSelector);
    }

    public interface PhotoSelectorDelegate {
        void onValueChanged(MP_PhotoSelector photoSelector);
        void onValueSelected(MP_PhotoSelector photoSelector);
    }

    private PhotoDataSource dataSource;
    private PhotoSelectorDelegate delegate;
    private boolean multiSelect;
    private float value;
    private ImageLoader imageLoader;
    /**
     * A key that is present with a null value means a load is already under way, which stops the
     * same item from being requested twice.
     */
    private HashMap<PhotoItem, Bitmap> thumbnails = new HashMap<>();
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint framePaint = new Paint();

    public MP_PhotoSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageLoader = new ImageLoader(context);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.WHITE);
    }

    public void setDataSource(PhotoDataSource dataSource) {
        this.dataSource = dataSource;
        refresh();
    }

    public void setDelegate(PhotoSelectorDelegate delegate) {
        this.delegate = delegate;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    /**
     * Moves the frame without telling the delegate.
     */
    public void setValue(int position) {
        value = position;
        invalidate();
    }

    public void setPhoto(int index) {
        setValue(index);
    }

    /**
     * Drops the thumbnails, so they are loaded again with the current rotation of each photo.
     */
    public void refresh() {
        thumbnails.clear();
        invalidate();
    }

    private int getCount() {
        return dataSource != null ? dataSource.getCount(this) : 0;
    }

    private int getSlotCount() {
        int count = getCount();
        // Gives one slot when multi select is off or before layout, when the height is still 0.
        // Otherwise it gives as many square slots as fit, capped by the photo count: a 600x100
        // strip with 20 photos shows 6 slots.
        if (!multiSelect || getHeight() == 0) return Math.min(count, 1);
        return Math.max(1, Math.min(count, getWidth() / getHeight()));
    }

    private int indexOfSlot(int slot, int slots) {
        // A single slot always shows the current photo.
        if (slots == 1) return (int) value;
        // The slots sample the list evenly from first to last. With 20 photos and 6 slots, slots 0
        // to 5 show indices 0, 3, 7, 11, 15 and 19.
        return slot * (getCount() - 1) / (slots - 1);
    }

    private Bitmap getThumbnail(PhotoItem item) {
        if (!thumbnails.containsKey(item)) {
            // The null placeholder is stored before the asynchronous request so that draws in the
            // meantime don't request the item again. The callback replaces it and redraws.
            thumbnails.put(item, null);
            // The value IntCache holds for the photo's file path is passed to the loader together
            // with the MINI_KIND thumbnail size.
            imageLoader.loadBitmapAsync(item, IntCache.getInstance().getInt(item.filePath), MediaStore.Images.Thumbnails.MINI_KIND, new ImageLoader.BitmapCallback() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    thumbnails.put(item, bitmap);
                    invalidate();
                }
            });
        }
        return thumbnails.get(item);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        int slots = getSlotCount();
        // Nothing is drawn without a data source or photos; the frame is skipped too.
        if (count == 0 || slots == 0) return;

        int slotWidth = getWidth() / slots;
        for (int slot = 0; slot < slots; slot++) {
            PhotoItem item = dataSource.getItem(this, indexOfSlot(slot, slots));
            Bitmap bitmap = item != null ? getThumbnail(item) : null;
            // A slot whose thumbnail is still loading (null) or has been recycled is left empty.
            if (bitmap != null && !bitmap.isRecycled())
                canvas.drawBitmap(bitmap, null, new Rect(slot * slotWidth, 0, (slot + 1) * slotWidth, getHeight()), paint);
        }

        // The frame sits where the current photo falls along the strip.
        int left = slots == 1 ? 0 : (int) (value * (getWidth() - slotWidth) / Math.max(1, count - 1));
        // With 20 photos on a 600 px strip of 6 slots (slot width 100), value 19 gives left = 19 *
        // 500 / 19 = 500, the last slot, and value 0 gives 0. Math.max keeps a single photo from
        // dividing by zero.
        canvas.drawRect(left, 0, left + slotWidth, getHeight(), framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getCount();
        if (count == 0 || getWidth() == 0) return false;

        // x is spread over all the photos, not over the slots shown: with 20 photos on a 600 px
        // strip, x = 450 gives index 15.
        int index = (int) (event.getX() * count / getWidth());
        // Clamping keeps a finger dragged past either end, such as a negative x, on the first or
        // last photo.
        value = Math.max(0, Math.min(count - 1, index));
        invalidate();

        // Every touch moves the value first. DOWN and MOVE then report a change and UP reports a
        // selection; other actions such as CANCEL only redraw.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (delegate != null) delegate.onValueChanged(this);
                return true;
            case MotionEvent.ACTION_UP:
                if (delegate != null) delegate.onValueSelected(this);
                return true;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
