// Stand-in for the host's PDF renderer (android.graphics.pdf.PdfRenderer; Robolectric has no pdfium), as two Robolectric
// shadows: PdfDocument for the renderer, PdfPage for its pages. A test registers both with @Config(shadows = ...).
// Not part of the app.
package com.zalsara.MultiPresenter.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfRendererStandIn {
    /**
     * Stands in for the host's PDF renderer (Robolectric has no pdfium): it reads each page's MediaBox and its
     * filled rectangles ("r g b rg x y w h re f") and paints them as PdfRenderer would.
     */
    @Implements(PdfRenderer.class)
    public static class PdfDocument {
        @RealObject
        private PdfRenderer real;
        final List<int[]> sizes = new ArrayList<>();
        final List<List<float[]>> fills = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(input.getFileDescriptor());
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            String text = bytes.toString(StandardCharsets.ISO_8859_1.name());
            Matcher page = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\] /Contents (\\d+) 0 R").matcher(text);
            while (page.find()) {
                sizes.add(new int[]{Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
                Matcher stream = Pattern.compile("\\b" + page.group(3) + " 0 obj.*?stream\n(.*?)endstream", Pattern.DOTALL).matcher(text);
                List<float[]> rects = new ArrayList<>();
                if (stream.find()) {
                    Matcher fill = Pattern.compile("([\\d.]+) ([\\d.]+) ([\\d.]+) rg (\\d+) (\\d+) (\\d+) (\\d+) re f")
                            .matcher(stream.group(1));
                    while (fill.find()) {
                        float[] r = new float[7];
                        for (int i = 0; i < 7; i++) r[i] = Float.parseFloat(fill.group(i + 1));
                        rects.add(r);
                    }
                }
                fills.add(rects);
            }
        }

        @Implementation
        protected int getPageCount() {
            return sizes.size();
        }

        /**
         * There is no check on the index or on a page still open, where PdfRenderer throws
         * IllegalArgumentException and IllegalStateException for these.
         */
        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        /**
         * Does nothing, so the renderer stays usable, while PdfRenderer closes its file and throws
         * IllegalStateException on later calls.
         */
        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class PdfPage {
        private PdfDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getWidth() {
            return document.sizes.get(index)[0];
        }

        @Implementation
        protected int getHeight() {
            return document.sizes.get(index)[1];
        }

        /**
         * Clip and render mode are ignored and any bitmap config is taken, where PdfRenderer
         * throws IllegalArgumentException for a mode other than display or print and for a bitmap
         * that is not ARGB_8888.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
            // pdfium writes into the bitmap whether or not it is mutable; a canvas needs a mutable one
            Bitmap target = destination.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(target);
            if (transform != null) {
                canvas.concat(transform);
            } else {
                canvas.scale((float) destination.getWidth() / getWidth(), (float) destination.getHeight() / getHeight());
            }
            Paint paint = new Paint();
            for (float[] r : document.fills.get(index)) {
                paint.setColor(0xFF000000 | Math.round(r[0] * 255) << 16 | Math.round(r[1] * 255) << 8 | Math.round(r[2] * 255));
                // PDF y runs upwards
                canvas.drawRect(r[3], getHeight() - r[4] - r[6], r[3] + r[5], getHeight() - r[4], paint);
            }
            ByteBuffer pixels = ByteBuffer.allocate(target.getByteCount());
            target.copyPixelsToBuffer(pixels);
            pixels.rewind();
            destination.copyPixelsFromBuffer(pixels);
        }

        /**
         * Does nothing, where Page.close frees the page so that another can be opened.
         */
        @Implementation
        protected void close() {
        }
    }
}
