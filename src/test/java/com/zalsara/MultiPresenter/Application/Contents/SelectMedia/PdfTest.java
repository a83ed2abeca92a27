/*
 * Builds a small PDF on the fly, opens it through the file browser while a projector is connected,
 * and checks what reaches the projector's frames and the page label. The @Before and @After
 * methods start and stop the projector around each test, with its files kept in the per-test
 * temporary folder. writePdf lays out each page as a page object followed by its content stream,
 * then writes the cross-reference table from the byte offsets it recorded. The second test uses a
 * zero-byte file to reach the invalid-file dialog and its way back to the browser.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia;

import static com.zalsara.MultiPresenter.Application.Contents.SelectMedia.MediaSupport.frame;
import static com.zalsara.MultiPresenter.Application.Contents.SelectMedia.MediaSupport.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.start.AppStart;
import com.zalsara.MultiPresenter.stubs.PdfRendererStandIn;
import com.zenrolor.projector.ProjectorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The PDF viewer (J25) from the file browser, with a projector stand-in connected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PdfRendererStandIn.PdfDocument.class, PdfRendererStandIn.PdfPage.class})
public class PdfTest {
    // Per-test directory that the projector is started in; JUnit deletes it after each test.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // Shared by start and stop, so every test talks to the same projector that the @After method
    // shuts down.
    private ProjectorStandIn projector;

    @Before
    public void start() throws Exception {
        projector = MediaSupport.startProjector(folder.getRoot());
    }

    @After
    public void stop() {
        MediaSupport.stop(projector);
    }

    /** A PDF of 200x100 pages, each the given content stream. */
    private static void writePdf(File file, String... pages) throws Exception {
        // Index i holds PDF object number i + 1, so object 1 is the catalog and object 2 the page
        // tree.
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        // Reserves slot 2 for the Pages object, which can only be written once every page number
        // is known (see the set after the loop).
        objects.add(null);
        for (String content : pages) {
            // Objects are numbered from 1, so the next page takes size + 1 and its content stream
            // takes the number after it. For two pages the numbers are 3 and 4, then 5 and 6,
            // which gives the kids "3 0 R 5 0 R".
            int pageObject = objects.size() + 1;
            kids.append(pageObject).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents " + (pageObject + 1) + " 0 R >>");
            // /Length counts chars, which equals the byte count only because the file is written
            // as ISO-8859-1, one byte per char.
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.length + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // The offset is taken before the object is appended, so it points at its "n 0 obj"
            // line, and char length equals byte offset under ISO-8859-1.
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        // The entry count is one more than the objects because entry 0 is the required free-list
        // head "0000000000 65535 f".
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        // Each in-use entry is a 10-digit zero-padded byte offset, generation 00000 and "n", in
        // the same order as the object numbers.
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void pdfPagesGoToTheProjectorPageByPageWithSeekAndZoom() throws Exception {
        // The folder must sit under the app's storage so the file browser lists it and it can be
        // tapped by name.
        File dir = new File(MediaSupport.storage(), "Slides");
        dir.mkdirs();
        // page 1: red left half, blue right half; page 2: green
        writePdf(new File(dir, "deck.pdf"), "1 0 0 rg 0 0 100 100 re f 0 0 1 rg 100 0 100 100 re f",
                "0 1 0 rg 0 0 200 100 re f");
        Activity activity = MediaSupport.startConnected();
        AppStart.click(activity.findViewById(R.id.contents_multishare_file));
        MediaSupport.tapFile(activity, "Slides");
        MediaSupport.tapFile(activity, "deck.pdf");
        // The PDF viewer is open, rather than an error.
        assertEquals("PdfPageFragment", AppStart.screen(activity));

        // the 400x200 page fitted into the 1280x800 frame
        frame(projector, f -> near(f.getRGB(320, 400), 0xFFFF0000) && near(f.getRGB(960, 400), 0xFF0000FF)
                && near(f.getRGB(640, 40), 0xFF000000));
        // Label format is current page / page count.
        TextView label = activity.findViewById(R.id.txt_content);
        assertEquals("1/2", label.getText().toString());

        // a double tap on the left half zooms in about it: red fills the frame's middle
        View page = activity.findViewById(R.id.media_pager);
        // A quarter of the width is the middle of the page's red left half, so zooming about this
        // point keeps red in the centre.
        float x = page.getWidth() / 4f, y = page.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs 100 ms apart, each held 30 ms, make a double tap.
        for (long at : new long[]{t, t + 100}) {
            page.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Lets the app process the taps and send the zoomed page before the frame check.
        AppStart.step(200);
        frame(projector, f -> near(f.getRGB(640, 400), 0xFFFF0000));

        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(1);
        // Moving the seek bar to progress 1 shows the second page (zero-based), which is all
        // green, and the label becomes 2/2.
        frame(projector, f -> near(f.getRGB(640, 400), 0xFF00FF00));
        assertEquals("2/2", label.getText().toString());
    }

    @Test
    public void anEmptyPdfShowsTheErrorDialogWhoseOkGoesBackToTheFiles() throws Exception {
        File dir = new File(MediaSupport.storage(), "Broken");
        dir.mkdirs();
        // A zero-byte file has a .pdf name but no PDF content.
        assertTrue(new File(dir, "empty.pdf").createNewFile());
        Activity activity = MediaSupport.startConnected();
        AppStart.click(activity.findViewById(R.id.contents_multishare_file));
        MediaSupport.tapFile(activity, "Broken");
        MediaSupport.tapFile(activity, "empty.pdf");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's message must be the app's invalid-file string, not some other error.
        assertEquals(activity.getString(R.string.error_file_invalid), shadowOf(dialog).getMessage().toString());
        AppStart.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // OK returns to the folder listing instead of staying on a viewer screen.
        assertEquals("FileBrowserFragment", AppStart.screen(activity));
    }
}
