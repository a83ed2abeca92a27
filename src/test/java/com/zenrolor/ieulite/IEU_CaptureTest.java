/*
 * Exercises the shared IEU_Capture: a bitmap source with a delegate, a pointer laid over the frame
 * at its hot spot, and an RGBA buffer with padded rows, each checked pixel by pixel in what
 * frameForSending() returns.
 */
package com.zenrolor.ieulite;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IEU_CaptureTest {

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void pointerIsDrawnAtItsHotSpotWhileShown() {
        final List<String> calls = new ArrayList<String>();
        Bitmap source = filled(20, 20, Color.BLUE);
        IEU_Capture capture = IEU_Capture.sharedCapture();
        capture.setBitmap(source, new IEU_CaptureDelegate() {
            public boolean willCapture(IEU_Capture c) { calls.add("will"); return true; }
            public boolean didCapture(IEU_Capture c) { calls.add("did"); return false; }
        });
        // A 4x4 pointer with hot spot (2,2) moved to (10,10) covers x and y from 8 through 11,
        // which the asserts at (8,8), (11,11) and (12,12) bracket.
        capture.setPointer(filled(4, 4, Color.RED), new Point(2, 2));
        capture.movePointer(new Point(10, 10));
        capture.showPointer();

        Bitmap frame = capture.frameForSending();
        // Building one frame calls willCapture, then didCapture, once each.
        assertEquals("[will, did]", calls.toString());
        assertEquals(Color.RED, frame.getPixel(8, 8));
        assertEquals(Color.RED, frame.getPixel(11, 11));
        assertEquals(Color.BLUE, frame.getPixel(12, 12));
        // The source stays blue under the pointer, so the pointer goes into the frame, not into
        // the bitmap that was set.
        assertEquals(Color.BLUE, source.getPixel(10, 10));

        capture.hidePointer();
        assertEquals(Color.BLUE, capture.frameForSending().getPixel(10, 10));
        // With no pointer bitmap, showing the pointer draws nothing.
        capture.setPointer(null, new Point());
        capture.showPointer();
        assertEquals(Color.BLUE, capture.frameForSending().getPixel(10, 10));
    }

    @Test
    public void directBufferRowsAreReadByStrideAndCopied() {
        // 2x2 RGBA frame with rows padded to 12 bytes: red, green / blue, white
        byte[][] rows = {{-1, 0, 0, -1, 0, -1, 0, -1}, {0, 0, -1, -1, -1, -1, -1, -1}};
        ByteBuffer buffer = ByteBuffer.allocate(24);
        // Row 1 starts at byte 12, the stride, so bytes 8 to 11 are padding the capture must skip.
        buffer.put(rows[0]).position(12);
        buffer.put(rows[1]).rewind();
        IEU_Capture capture = IEU_Capture.sharedCapture();
        // Clears a pointer that an earlier test left on the shared capture, so it cannot cover the
        // 2x2 frame.
        capture.setPointer(null, new Point());
        capture.setDirectBuffer(buffer, 2, 2, 12, null);
        // The frame must not follow later writes to the buffer: pixel (0,0) stays red.
        buffer.put(0, (byte) 0);

        Bitmap frame = capture.frameForSending();
        assertEquals(Color.RED, frame.getPixel(0, 0));
        assertEquals(Color.GREEN, frame.getPixel(1, 0));
        assertEquals(Color.BLUE, frame.getPixel(0, 1));
        assertEquals(Color.WHITE, frame.getPixel(1, 1));
    }
}
