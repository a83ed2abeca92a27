/*
 * Image view that learns the hardware canvas's maximum bitmap size when it draws and scales
 * oversized bitmaps down to that size before showing them. The limits stay -1 until a
 * hardware-accelerated draw records them, and a software canvas resets them to -1.
 * setScaledImageBitmap reads them and leaves a bitmap unscaled while they are unknown.
 */
package com.zalsara.MultiPresenter.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HWImageView extends ImageView {
    public int maxBitmapWidth = -1;
    public int maxBitmapHeight = -1;

    public HWImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxBitmapHeight() {
        return maxBitmapHeight;
    }

    public int getMaxBitmapWidth() {
        return maxBitmapWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!canvas.isHardwareAccelerated()) {
            if (maxBitmapWidth > 0 && maxBitmapHeight > 0) {
                maxBitmapHeight = maxBitmapWidth = -1;
            }

            return;
        }

        // The limits are recorded once, and later hardware draws keep the first values.
        if (maxBitmapWidth >= 0 && maxBitmapHeight >= 0) {
            return;
        }

        maxBitmapWidth = canvas.getMaximumBitmapWidth();
        maxBitmapHeight = canvas.getMaximumBitmapHeight();
    }

    public void setScaledImageBitmap(Bitmap bitmap) {
        // A null bitmap leaves the current image unchanged.
        if (bitmap != null) {
            int widthTemp = bitmap.getWidth();
            int heightTemp = bitmap.getHeight();

            if ((maxBitmapWidth != -1 && widthTemp > maxBitmapWidth) ||
                    (maxBitmapHeight != -1 && heightTemp > maxBitmapHeight)) {
                int width;
                int height;

                // Keeps the aspect ratio by fitting the longer side. For example, with a limit of
                // 4096, an 8192x2048 bitmap gets ratio 0.5 and becomes 4096x1024.
                if (widthTemp > heightTemp) {
                    width = maxBitmapWidth;
                    float ratio = (float) width / widthTemp;
                    height = (int) (heightTemp * ratio);
                } else {
                    height = maxBitmapHeight;
                    float ratio = (float) height / heightTemp;
                    width = (int) (widthTemp * ratio);
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }

            setImageBitmap(bitmap);
        }
    }
}
