/*
 * Loads photo bitmaps for PhotoItem entries, bounded by the longer side of the device's real
 * screen size, capped at 4096 px. Loading is either synchronous through loadBitmap or on an
 * AsyncTask that hands the result to a BitmapCallback. loadBitmap picks the source (a MediaStore
 * thumbnail, a sampled decode of the MediaStore path, or the item's own file path) and then passes
 * the result through rotateBitmap. scaleItemSize divides an item's stored dimensions by a sample
 * size computed against the same bound. The Context captured by the constructor is reused by the
 * background task through the outer instance.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Photo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.zalsara.MultiPresenter.Application.AppUtils;

public class ImageLoader {

    private Context context;
    /**
     * Longer side of the real display in pixels, clamped to 4096, used as both the width and the
     * height bound.
     */
    private int maxSize;

    public ImageLoader(Context context) {

        this.context = context;
        // get max size of device screen, limited to 4096
        WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display dis = wmgr.getDefaultDisplay();

        Point p = new Point();
        // getRealSize reports the whole physical display rather than the area left to the app
        // window.
        dis.getRealSize(p);

        maxSize = Math.max(p.x, p.y);
        if (maxSize > 4096) maxSize = 4096;
    }

    /**
     * Fills an otherwise empty Options with the item's known bounds, so the sample size is
     * computed without decoding anything. The item's dimensions are then divided in place using
     * integer division: for example, 4000x3000 with a sample size of 2 becomes 2000x1500.
     */
    public void scaleItemSize(PhotoItem item) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = item.width;
        options.outHeight = item.height;
        options.inSampleSize = AppUtils.calculateInSampleSize(options, maxSize, maxSize);
        item.width = item.width / options.inSampleSize;
        item.height = item.height / options.inSampleSize;
    }

    /**
     * Runs on the calling thread. When the item is not in the media store, thumbnailType is
     * ignored and a sampled decode is always done.
     */
    public Bitmap loadBitmap(PhotoItem item, int rotation, int thumbnailType) {

        Bitmap bitmap;
        ContentResolver cr = context.getContentResolver();
        // MediaStore items are resolved by mediaId. Any nonzero thumbnailType returns that
        // thumbnail kind, and 0 means a sampled full decode. Items not in the media store are decoded
        // from item.filePath.
        if (item.inMediaStore) {
            if (thumbnailType != 0) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, item.mediaId, thumbnailType, null);
            } else {
                Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.mediaId);
                bitmap = AppUtils.decodeSampledBitmap(AppUtils.getPathFromUri(context, imageUri), maxSize, maxSize);
            }
        } else {
            bitmap = AppUtils.decodeSampledBitmap(item.filePath, maxSize, maxSize);
        }
        return rotateBitmap(bitmap, rotation);
    }

    public void loadBitmapAsync(PhotoItem item, int rotation, int thumbnailType, BitmapCallback callback) {

        new LoadBitmapTask(context, item, rotation, thumbnailType, callback)
                .execute();
    }

    /**
     * Rotation is in degrees, and 0 returns the same instance untouched. A nonzero rotation builds
     * a new bitmap without filtering and does not recycle the input. A null bitmap is returned as
     * null.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int rotation) {

        if (rotation != 0) {
            Matrix rotMatrix = new Matrix();
            rotMatrix.postRotate(rotation);
            if (bitmap != null) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotMatrix, false);
            }
        }
        return bitmap;
    }

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * A non-static inner class, so doInBackground calls the outer loadBitmap with the outer
     * context and maxSize off the UI thread.
     */
    private class LoadBitmapTask extends AsyncTask<String, Bitmap, Bitmap> {
        PhotoItem item;
        int rotation;
        int kind;
        BitmapCallback callback;


        public LoadBitmapTask(Context context, PhotoItem item, int rotation, int kind, BitmapCallback callback) {
            this.item = item;
            this.rotation = rotation;
            this.kind = kind;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(item, rotation, kind);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread and passes the result on even when it is null.
            if(callback != null) callback.onBitmapReady(bitmap);
        }
    }
}
