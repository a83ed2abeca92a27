/*
 * Singleton that holds the frame to send and composes it for sending. The app supplies a frame
 * with setBitmap or setDirectBuffer and drives the pointer with setPointer, showPointer,
 * hidePointer and movePointer. frameForSending copies the frame and draws the pointer onto the
 * copy, so the stored frame is never drawn on. Every method locks the instance, so a frame or
 * pointer change can't land partway through a send.
 */
package com.zenrolor.ieulite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import java.nio.ByteBuffer;

/**
 * Capture engine: holds the current frame (a bitmap, or a copy of a direct RGBA buffer) and the
 * pointer overlay. IEU_ITS.sendImage takes the frame through frameForSending.
 */
public class IEU_Capture {
    // Static singleton
    private static IEU_Capture instance = new IEU_Capture();

    private Bitmap sourceBitmap = null;
    private IEU_CaptureDelegate delegate = null;
    // Set while the delegate is told about a capture: a send started from didCapture reuses the frame
    private boolean capturing = false;

    private Bitmap pointerImage = null;
    private Point hotSpot = new Point();
    private Point position = new Point();
    private boolean pointerShown = false;

    private IEU_Capture() {
        // Prevents instantiating
    }

    public static IEU_Capture sharedCapture() {
        return IEU_Capture.instance;
    }

    /** The bitmap is captured at each send, between the delegate's willCapture and didCapture. */
    public synchronized boolean setBitmap(Bitmap bitmap, IEU_CaptureDelegate delegate) {
        // The bitmap is kept by reference, so whatever the caller later draws into it shows up in
        // the next send.
        sourceBitmap = bitmap;
        this.delegate = delegate;
        return true;
    }

    /** The buffer is only valid until IEU_ITS.sendImage returns, so its RGBA rows are copied now. */
    public synchronized boolean setDirectBuffer(ByteBuffer buffer, int width, int height, int rowStride, IEU_CaptureDelegate delegate) {
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each pixel is four bytes in R, G, B, A order. rowStride may exceed width * 4
                // when rows are padded: width 100 with stride 512 skips 112 bytes at the end of
                // each row.
                int offset = y * rowStride + x * 4;
                // The absolute gets leave the buffer's position unchanged. & 0xFF turns Java's
                // signed bytes into 0 to 255, and the alpha byte at offset + 3 goes first to argb.
                colors[y * width + x] = Color.argb(buffer.get(offset + 3) & 0xFF, buffer.get(offset) & 0xFF,
                        buffer.get(offset + 1) & 0xFF, buffer.get(offset + 2) & 0xFF);
            }
        }
        // The new bitmap owns its own pixels, so the buffer can be reused as soon as this returns.
        Bitmap frame = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        sourceBitmap = frame;
        this.delegate = delegate;
        return true;
    }

    /** A null image clears the pointer. The hot spot is in pointer-image pixels. */
    public synchronized void setPointer(Bitmap pointerImage, Point hotSpot) {
        this.pointerImage = pointerImage;
        // Stored as a copy, so later changes to the caller's Point don't move the hot spot. Even a
        // call that clears the pointer needs a non-null hotSpot, since the copy is made either
        // way.
        this.hotSpot = new Point(hotSpot);
    }

    public synchronized void showPointer() {
        pointerShown = true;
    }

    public synchronized void hidePointer() {
        pointerShown = false;
    }

    /** The position is in frame pixels; the pointer's hot spot is drawn there. */
    public synchronized void movePointer(Point position) {
        this.position = new Point(position);
    }

    /**
     * Returns a new ARGB_8888 copy of the current frame with the pointer drawn in while it is
     * shown, or null when there is no frame.
     */
    synchronized Bitmap frameForSending() {
        if (sourceBitmap == null) {
            return null;
        }
        Bitmap frame;
        // Java monitors are reentrant, so a send made from inside didCapture on the same thread
        // gets here with capturing set, takes the else branch, and causes no second
        // willCapture/didCapture pair.
        if (delegate != null && !capturing) {
            capturing = true;
            try {
                delegate.willCapture(this);
                // The copy is taken between the two callbacks, so whatever the delegate draws into
                // the bitmap in willCapture is included.
                frame = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                delegate.didCapture(this);
            } finally {
                // finally clears the flag even if a callback throws, so later sends still notify
                // the delegate.
                capturing = false;
            }
        } else {
            frame = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (pointerShown && pointerImage != null) {
            // Drawn so that the hot spot lands on position: a hot spot of (8,4) at position
            // (100,50) puts the image's top-left corner at (92,46). Any part outside the frame is
            // clipped.
            new Canvas(frame).drawBitmap(pointerImage, position.x - hotSpot.x, position.y - hotSpot.y, null);
        }
        return frame;
    }
}
