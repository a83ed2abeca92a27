/*
 * Shows the chosen pointer image over a preview area and mirrors it to the projector through
 * ProjectorManager. The position is kept as an offset from the center in unscaled units, the ones
 * sent to ProjectorManager. Drags divide preview pixels by previewScale, and layout multiplies
 * them back. updateImage decodes and stretches the bitmap, passes it and its hot spot to the
 * projector, then calls updateLayout, which moves the projector pointer and places the on-screen
 * image. The setters only store values; the next updateImage or updateLayout applies them.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.PointerResources;
import com.zalsara.MultiPresenter.manager.ProjectorManager;

public class MP_PointerView extends RelativeLayout {
    private ImageView pointerImage;

    private PointerItem pointer;
    /**
     * Drives the stretch computed in updateImage. Its default of 0 is used until
     * setPointerBaseScale is called.
     */
    private float pointerBaseScale = 0.0f;
    /**
     * Stretch factors from updateImage, reused by updateLayout to place the hot spot.
     */
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    /**
     * Half the decoded bitmap size, taken before the matrix scaling.
     */
    private int imageCenterX = 0;
    private int imageCenterY = 0;
    private int touchDownX;
    private int touchDownY;
    /**
     * Offset from the preview center in unscaled units. These two values are what saveState and
     * restoreState keep.
     */
    private int offsetX;

    private int offsetY;
    private int previewWidth;
    private int previewHeight;
    /**
     * Preview pixels per unscaled unit. It is used as a divisor, so set it before the first drag
     * or layout.
     */
    private float previewScale;
    /**
     * Starts hidden, so nothing shows until setHiddenPointer(false) is followed by updateImage.
     */
    private boolean hidden = true;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true for DOWN is what makes the MOVE events reach this listener.
                    touchDownX = (int)event.getX();
                    touchDownY = (int)event.getY();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // The coordinates are relative to pointerImage, which updateLayout moves on
                    // each step. So dx is the finger's drift from its grab point inside the image,
                    // and it is added to the offset a little at a time.
                    float dx = event.getX() - touchDownX;
                    float dy = event.getY() - touchDownY;
                    // Converts to unscaled units. For example, with previewScale 0.5, a 10 px drag
                    // adds 20.
                    offsetX += (int) (dx / previewScale);
                    offsetY += (int) (dy / previewScale);

                    // Keeps the pointer inside the preview. With previewWidth 800 and previewScale
                    // 0.5, maxDX is 800, so offsetX stays within -800 to 800 and getPointerX
                    // within 0 to 1600.
                    int maxDX = (int) ((previewWidth /2)/ previewScale);
                    if (offsetX < -maxDX)
                        offsetX = -maxDX;
                    else if (offsetX > maxDX)
                        offsetX = maxDX;
                    int maxDY = (int) ((previewHeight /2)/ previewScale);
                    if (offsetY < -maxDY)
                        offsetY = -maxDY;
                    else if (offsetY > maxDY)
                        offsetY = maxDY;

                    updateLayout();
                    // Returns false for MOVE events. The offset and layout have already been
                    // updated.
                    return false;
            }
            return false;
        }
    };


    public MP_PointerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ポインタのX座標を取得する
     * @return ポインタのX座標
     */
    private int getPointerX() {
        // Center plus offset. With previewWidth 800, previewScale 0.5 and offsetX 0 the result is
        // 800, the middle of 0 to 1600.
        return offsetX + (int) ((previewWidth /2)/ previewScale);
    }

    /**
     * ポインタのY座標を取得する
     * @return ポインタのY座標
     */
    private int getPointerY() {
        return offsetY + (int) ((previewHeight /2)/ previewScale);
    }

    /**
     * ビューのオフセット値を０にする
     */
    public void resetOffset() {
        // Does not relayout. The next updateLayout or updateImage uses the zero offset.
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * ビューの状態を復元する
     * @param bundle バンドル
     */
    public void restoreState(Bundle bundle) {
        // A null bundle is ignored. The keys match those written by saveState.
        if (bundle != null) {
            offsetX = bundle.getInt("pointerX");
            offsetY = bundle.getInt("pointerY");
            updateImage();
        }
    }

    /**
     * ビューの状態の保存
     * @param bundle バンドル
     */
    public void saveState(Bundle bundle) {
        if (bundle != null) {
            bundle.putInt("pointerX", offsetX);
            bundle.putInt("pointerY", offsetY);
        }
    }

    /**
     * イメージ更新する
     */
    public void updateImage() {
        if (pointer != null && !hidden) {
            // Decodes the resource on every call, with the resource found by pointer name.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), PointerResources.getMipmapId(getContext(), pointer.name));
            int scale = 1;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int pointerWidth = pointer.width * scale;
            imageCenterX = bitmapWidth * scale / 2;
            imageCenterY = bitmapHeight * scale / 2;

            float stretch;
            // 横幅を基準にした拡大率を縦横に使う
            if (pointerWidth == 0)
                stretch = 1.0f + (((ProjectorManager.getInstance().getResolution().width() - imageCenterX) / (float) imageCenterX) * (pointerBaseScale / 2));
            else
                stretch = 1.0f + (((pointerWidth - imageCenterX) / (float) imageCenterX) * (pointerBaseScale - 1.0f));
            // Only the axes flagged as scalable take the stretch; the others stay at 1.
            scaleX = (pointer.scalableX) ? stretch : 1.0f;
            scaleY = (pointer.scalableY) ? stretch : 1.0f;

            Matrix matrix = new Matrix();
            // The matrix also halves the size, so a stretch of 2 keeps the decoded size.
            matrix.postScale(scaleX * scale / 2, scaleY * scale / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Hot spot in bitmap pixels, multiplied by the stretch factors.
            Point hotSpot = new Point((int)(scaleX * pointer.hotSpotX * scale), (int)(scaleY * pointer.hotSpotY * scale));

            // The bitmap and hot spot are handed over before the pointer is shown.
            ProjectorManager.getInstance().setPointer(bitmap, hotSpot);
            ProjectorManager.getInstance().showPointer();

            pointerImage.setImageBitmap(bitmap);
            pointerImage.setVisibility(View.VISIBLE);
            updateLayout();
        }
        else {
            // The hidden case and the no-pointer case both clear the projector pointer and the
            // preview image.
            ProjectorManager.getInstance().resetPointer();
            pointerImage.setImageBitmap(null);
            pointerImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Created in code and added as the only child this class adds. The touch listener makes it
        // draggable.
        pointerImage = new ImageView(getContext());
        pointerImage.setOnTouchListener(touchListener);
        pointerImage.setBackgroundResource(R.drawable.basic_background_picdetail);
        addView(pointerImage);
    }

    /**
     * ビューのレイアウトを更新する
     **/
    public void updateLayout() {

        // Does nothing while no pointer is set or the pointer is hidden.
        if (pointer != null && !hidden) {
            int px = getPointerX();
            int py = getPointerY();

            Point position = new Point(px, py);
            ProjectorManager.getInstance().movePointer(position);

            // 32 dp rounded to pixels. For example, density 2 gives 64 px.
            int padding = (int) ((32) * getResources().getDisplayMetrics().density + 0.5f);
            // width and height here are the right and bottom edges; the size becomes width minus
            // x. With px 800, previewScale 0.5, hotSpotX 0, scaleX 1, imageCenterX 32 and padding
            // 64, the right edge is 480, x is 336 and the width is 144.
            int width =  (int) (px * previewScale + (imageCenterX - pointer.hotSpotX * 1) * scaleX * previewScale) + padding;
            int height = (int) (py * previewScale + (imageCenterY - pointer.hotSpotY * 1) * scaleY * previewScale) + padding;
            int x = (int) (px * previewScale - pointer.hotSpotX * 1 * scaleX * previewScale) - padding;
            int y = (int) (py * previewScale - pointer.hotSpotY * 1 * scaleY * previewScale) - padding;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width - x, height - y);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            // When the box passes the right or bottom edge, the margin on that side becomes
            // negative by the overflow.
            if (layoutParams.leftMargin + layoutParams.width > previewWidth)
                layoutParams.rightMargin = previewWidth- layoutParams.leftMargin - layoutParams.width;
            if (layoutParams.topMargin + layoutParams.height > previewHeight)
                layoutParams.bottomMargin = previewHeight- layoutParams.topMargin - layoutParams.height;
            pointerImage.setLayoutParams(layoutParams);
            // The padding matches the margin enlargement, so the image stays where the hot spot
            // math placed it.
            pointerImage.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * ポインタ非表示
     *
     * @param hidden trueなら非表示、falseなら表示
     */
    public void setHiddenPointer(boolean hidden) {
        // Stores the flag only; updateImage applies it.
        this.hidden = hidden;
    }

    /**
     * ポインタを設定する
     *
     * @param pointer ポインタ
     */
    public void setPointer(PointerItem pointer) {
        this.pointer = pointer;
    }

    /**
     * Read only by updateImage, so call that afterwards for the change to show.
     */
    public void setPointerBaseScale(float scale) {
        this.pointerBaseScale = scale;
    }

    /**
     * プレビュー画面の比率を設定
     */
    public void setPreviewScale(float scale) {
        // Used both to scale drags and to place the image, so it must match the preview's size
        // ratio.
        this.previewScale = scale;
    }

    /**
     * プレビュー画面の縦のサイズを設定
     */
    public void setPreviewSizeH(int height) {
        // Half of this height, divided by previewScale, gives the vertical center and the drag
        // limit.
        this.previewHeight = height;
    }

    /**
     * プレビュー画面の横のサイズを設定
     */
    public void setPreviewSizeW(int width) {
        // Half of this width, divided by previewScale, gives the horizontal center and the drag
        // limit.
        previewWidth = width;
    }
}
