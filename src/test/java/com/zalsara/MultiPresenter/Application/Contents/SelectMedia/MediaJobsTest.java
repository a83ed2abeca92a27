package com.zalsara.MultiPresenter.Application.Contents.SelectMedia;

import static com.zalsara.MultiPresenter.Application.Contents.SelectMedia.MediaSupport.frame;
import static com.zalsara.MultiPresenter.Application.Contents.SelectMedia.MediaSupport.has;
import static com.zalsara.MultiPresenter.Application.Contents.SelectMedia.MediaSupport.near;
import static com.zalsara.MultiPresenter.Application.Contents.SelectMedia.MediaSupport.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsara.MultiPresenter.Application.MP_MainActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zalsara.MultiPresenter.AppCommon.guide.GuideOverlay;
import com.zalsara.MultiPresenter.Application.capture.ImageCaptureManager;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.start.AppStart;
import com.zalsara.MultiPresenter.stubs.LegacyMediaStore;
import com.zenrolor.projector.ProjectorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The media jobs from the app's start, with a projector stand-in connected; what the projector receives is checked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {
    /**
     * Opaque colour of the test photos; it is only ever compared through near, so the colour drift
     * from JPEG frames still matches.
     */
    private static final int GREEN = 0xFF00C000;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ProjectorStandIn projector;

    @Before
    public void start() throws Exception {
        projector = MediaSupport.startProjector(folder.getRoot());
    }

    @After
    public void stop() {
        MediaSupport.stop(projector);
    }

    /** A finger from (x0,y0) to (x1,y1) in the view's coordinates, in the given number of moves. */
    private static void drag(View view, float x0, float y0, float x1, float y1, int moves) {
        // One base time serves as the down time of every event; moves come 10 ms apart and the up
        // at t+120, so the up is last for up to 11 moves. Example: with moves = 10 from 0.1w to
        // 0.9w, move 5 lands at 0.5w.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= moves; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / moves, y0 + (y1 - y0) * i / moves, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        // The touches only queue work on the main looper; stepping it 100 ms lets the view act on
        // them before the caller checks.
        AppStart.step(100);
    }

    private static boolean hasGuide(View view) {
        // An overlay counts only while shown; a hidden one returns false here, but the loop below
        // still goes on to search its siblings.
        if (view instanceof GuideOverlay) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasGuide(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** A 400x200 green photo in storage, the app connected, the photo opened in the viewer. */
    private static Activity openGreenPhoto() throws Exception {
        // A 2:1 photo fitted to the 1280x800 frame becomes 1280x640 in rows 80 to 720, so both
        // (640,400) and (100,400) fall on green.
        MediaSupport.writeImage(new File(MediaSupport.storage(), "green.png"), 400, 200, GREEN);
        Activity activity = MediaSupport.startConnected();
        MediaSupport.openPhoto(activity, "green.png");
        return activity;
    }

    @Test
    public void selectMediaShowsTheTilesAndTheGuideAndOpensFiles() throws Exception {
        // Permissions and mounted storage must be in place before the app starts and reads them.
        MediaSupport.storage();
        Activity activity = MediaSupport.startConnected();
        MP_SelectMediaButton mirroring = activity.findViewById(R.id.contents_mirroring_dedicated);

        assertEquals("Screen Mirroring", ((android.widget.TextView) mirroring.findViewById(R.id.button_title)).getText());
        assertFalse(((android.widget.Switch) mirroring.findViewById(R.id.button_switch)).isChecked());
        assertTrue("guide shown on the first connect", hasGuide(activity.getWindow().getDecorView()));

        // The Files tile leads to the file browser.
        AppStart.click(activity.findViewById(R.id.contents_multishare_file));
        assertEquals("FileBrowserFragment", AppStart.screen(activity));
    }

    @Test
    public void filesListFoldersImagesAndPdfsAndDeleteTheCheckedOnes() throws Exception {
        File root = new File(MediaSupport.storage(), "Talk");
        new File(root, "Docs").mkdirs();
        File photo = MediaSupport.writeImage(new File(root, "photo.png"), 40, 20, GREEN);
        File notes = new File(root, "notes.txt");
        notes.createNewFile();
        File slides = new File(root, "slides.pdf");
        slides.createNewFile();
        Activity activity = MediaSupport.startConnected();
        AppStart.click(activity.findViewById(R.id.contents_multishare_file));
        MediaSupport.tapFile(activity, "Talk");
        ListView list = activity.findViewById(R.id.listView);
        // folders first, then images and PDFs; other files are not listed
        assertTrue(MediaSupport.waitFor(() -> list.getChildCount() == 3));
        // Docs is a folder, so it sorts above photo.png and slides.pdf, and the count of 3 leaves
        // notes.txt out.
        assertEquals("Docs", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());

        // Select switches the list into ticking rows, so the tap that follows ticks photo.png
        // instead of opening it, and Remove deletes only the ticked file.
        AppStart.click(activity.findViewById(R.id.btnSelect));
        MediaSupport.tapFile(activity, "photo.png");
        assertTrue(activity.findViewById(R.id.btnRemove).performClick());
        assertFalse(photo.exists());
        // the folder is read again; a tap on the last row shown before the list is told of the new rows
        Thread.sleep(500);
        // Position 2 held slides.pdf before the deletion and no longer exists once the list is
        // read again; the assertions after it show that this tap removes neither remaining file
        // and the list still settles at two rows.
        list.performItemClick(list.getChildAt(2), 2, 2);

        assertTrue(slides.exists() && notes.exists());
        assertTrue(MediaSupport.waitFor(() -> list.getChildCount() == 2));
    }

    @Test
    public void penStrokesReachTheProjectorAndUndoRedoClear() throws Exception {
        Activity activity = openGreenPhoto();
        // Waiting for the photo first makes the later checks compare against the photo and not the
        // standby image.
        frame(projector, f -> near(f.getRGB(640, 400), GREEN));

        AppStart.click(tool(activity, R.id.pen_button));
        View paint = activity.findViewById(R.id.paint_view);
        // A level stroke across the middle of the paint view; on the 1280x800 frame it is looked
        // for in the band y 380 to 420, while y 300 must stay green.
        drag(paint, paint.getWidth() * 0.1f, paint.getHeight() / 2f, paint.getWidth() * 0.9f, paint.getHeight() / 2f, 10);
        // palette colour 1 (red) at half alpha over the green photo
        frame(projector, f -> has(f, 0, 380, 1280, 420, 0xFF806000) && near(f.getRGB(640, 300), GREEN));

        // Undo removes the stroke from the next frame and redo brings it back; each step is
        // checked on the projector, not on the phone.
        AppStart.click(tool(activity, R.id.undo_button));
        frame(projector, f -> !has(f, 0, 380, 1280, 420, 0xFF806000));
        AppStart.click(tool(activity, R.id.redo_button));
        frame(projector, f -> has(f, 0, 380, 1280, 420, 0xFF806000));
        // Leaving the viewer with back ends the drawing, so the frame after it carries no stroke.
        AppStart.click(activity.findViewById(R.id.back_button));
        frame(projector, f -> !has(f, 0, 380, 1280, 420, 0xFF806000));
    }

    /** Whether the first pointer's colour fills just the square of that size and top left corner (JPEG blurs its edges). */
    private static boolean pointerAt(BufferedImage frame, int left, int top, int size) {
        // The box starts empty, with x0,y0 at the frame size and x1,y1 at -1, so a frame with no
        // pointer colour fails every bound; x1 and y1 are exclusive.
        int x0 = frame.getWidth(), y0 = frame.getHeight(), x1 = -1, y1 = -1;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (near(frame.getRGB(x, y), 0xFF6A3993)) {
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x + 1);
                    y1 = Math.max(y1, y + 1);
                }
            }
        }
        // Each edge may be 3 px off. Example: size 64 at left 616 means a box from x 616 to 680.
        return Math.abs(x0 - left) <= 3 && Math.abs(y0 - top) <= 3 && Math.abs(x1 - left - size) <= 3
                && Math.abs(y1 - top - size) <= 3;
    }

    @Test
    public void pointerIsDrawnIntoTheProjectorFrameAtItsHotSpotSizedBySliderAndFollowsTheDrag() throws Exception {
        Activity activity = openGreenPhoto();

        AppStart.click(tool(activity, R.id.pointer_button));
        // the pointer goes out with the next image the capture manager sends (the stand-in library sends no other way)
        ImageCaptureManager.getInstance().refreshStandby();
        // the first pointer at the default size (slider 0): 64 px, its hot spot (24,24) on the centre of the 1280x800 frame
        frame(projector, f -> pointerAt(f, 616, 376, 64));
        // The expected sizes, 64, 128 and 96 px for slider 0, 100 and 50, follow 64 + 0.64 ×
        // progress; the hot spot scales with them, e.g. 640 − 24 × 96/64 = 604, within the 3 px
        // allowed of the 603 asserted.
        SeekBar size = activity.findViewById(R.id.pointer_size_bar);
        size.setProgress(100);
        // A slider change is not sent by itself; another refreshStandby puts the resized pointer
        // into the next frame.
        ImageCaptureManager.getInstance().refreshStandby();
        frame(projector, f -> pointerAt(f, 591, 351, 128));
        size.setProgress(50);
        ImageCaptureManager.getInstance().refreshStandby();
        frame(projector, f -> pointerAt(f, 603, 363, 96));

        // A 40 px drag of the pointer's view in one move; the left edge expected on the frame
        // moves from 603 to 763, 160 px.
        drag(((ViewGroup) activity.findViewById(R.id.pointer_view)).getChildAt(0), 10, 10, 50, 10, 1);
        ImageCaptureManager.getInstance().refreshStandby();
        frame(projector, f -> pointerAt(f, 763, 363, 96));

        // a second tap in the list before it has laid out again after the first
        RecyclerView pointers = activity.findViewById(R.id.pointer_list);
        // The two clicks run with no looper step between them; after the step, only the item
        // tapped last has to be selected.
        pointers.getChildAt(1).performClick();
        pointers.getChildAt(2).performClick();
        AppStart.step(100);
        assertTrue(pointers.getChildAt(2).findViewById(R.id.pointer_item_image).isSelected());
    }
    @Test
    public void optionPanelRotatesThePhotoAndSavesAScreenshotToTheGallery() throws Exception {
        Activity activity = openGreenPhoto();
        // Before the turn, the unrotated photo fills x 100 on the middle row.
        frame(projector, f -> near(f.getRGB(100, 400), GREEN));

        AppStart.click(tool(activity, R.id.option_button));
        // For the quarter turn the scale is min(1280/200, 800/400) = 2, so the photo spans x 440
        // to 840 and x 100 falls on the black border.
        AppStart.click(activity.findViewById(R.id.close_button));
        // turned a quarter: 200x400, fitted into 1280x800 as 400x800 in the middle
        frame(projector, f -> near(f.getRGB(100, 400), 0xFF000000) && near(f.getRGB(640, 400), GREEN));

        // the host's MediaStore as the app (legacy storage) sees it: it takes an image by its file path
        LegacyMediaStore.install();
        // The capture button asks first; the positive button of the dialog it shows confirms the
        // save.
        AppStart.click(activity.findViewById(R.id.capture_button));
        AppStart.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The screenshot is looked for as a JPEG in the MultiPresenter folder of external storage,
        // and exactly one must be there.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "MultiPresenter").listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, saved.length);
        // The gallery row must carry the saved file's own path and the JPEG MIME type, which the
        // legacy store takes from the insert.
        Cursor gallery = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE}, null, null, null);
        assertEquals(1, gallery.getCount());
        gallery.moveToFirst();
        assertEquals(saved[0].getPath(), gallery.getString(0));
        assertEquals("image/jpeg", gallery.getString(1));
        gallery.close();
        // The saved image is the full 1280-wide projector picture, with the rotated photo's black
        // border at x 100.
        Bitmap shot = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(1280, shot.getWidth());
        assertTrue(near(shot.getPixel(640, 400), GREEN) && near(shot.getPixel(100, 400), 0xFF000000));
    }

    @Test
    public void standbyImageIsSentWhileNothingIsShownAndFollowsTheDisplayMode() throws Exception {
        Activity activity = MediaSupport.startConnected();
        // standard: the standby artwork on its blue ground
        frame(projector, f -> near(f.getRGB(100, 400), 0xFF1E64B4));

        // Network cast, then Output, then a display mode; Blue fills the whole frame and Logo
        // leaves the centre black.
        AppStart.click(activity.findViewById(R.id.contents_network_cast));
        AppStart.click(activity.findViewById(R.id.Cell_Output));
        AppStart.click(activity.findViewById(R.id.Cell_Blue));
        frame(projector, f -> near(f.getRGB(100, 400), 0xFF0000FF) && near(f.getRGB(640, 400), 0xFF0000FF));
        AppStart.click(activity.findViewById(R.id.Cell_Logo));
        frame(projector, f -> near(f.getRGB(640, 400), 0xFF000000));

        // a photo whose file does not decode: the standard image again
        LegacyMediaStore.install();
        // A file whose bytes are text and not an image, registered in the store by its path so
        // that it shows up as a photo.
        File broken = new File(MediaSupport.storage(), "broken.png");
        Files.write(broken.toPath(), "not an image".getBytes());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, broken.getPath());
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        AppStart.click(activity.findViewById(R.id.Cell_Photo));
        ListView albums = activity.findViewById(R.id.list_view);
        // The broken file forms the only album, holding one photo.
        assertTrue(MediaSupport.waitFor(() -> albums.getChildCount() == 1));
        tapFirstPhoto(activity, albums, 1);
        frame(projector, f -> near(f.getRGB(100, 400), 0xFF1E64B4));
    }

    @Test
    public void webOpensAddressesAndSearchesAndKeepsBookmarks() throws Exception {
        MP_MainActivity activity = (MP_MainActivity) MediaSupport.startConnected();
        // Opens the web picker directly instead of through the tiles.
        activity.showWebPicker();
        AppStart.step(500);
        EditText search = activity.findViewById(R.id.searchInput);
        // Text with a scheme is loaded as the address it is, as the last loaded URL shows.
        search.setText("http://127.0.0.1/page");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.step(500);
        assertEquals("WebPageFragment", AppStart.screen(activity));
        WebView web = activity.findViewById(R.id.ID_WEBVIEW);
        assertEquals("http://127.0.0.1/page", shadowOf(web).getLastLoadedUrl());
        // the host's WebView hands each resource to the page's client: a file one passes on, an HTTP one's socket is closed
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A file resource gets null, which leaves it to the WebView.
        assertNull(client.shouldInterceptRequest(web, request("file:///android_asset/logo.png")));
        // Port 0 lets the system choose a free port; the backlog of 1 and the loopback address are
        // enough for the single connection the client makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            FutureTask<Boolean> closed = new FutureTask<>(() -> {
                try (Socket socket = server.accept()) {
                    // The reply goes out before the request is read; reading to -1 only returns
                    // once the client has closed its side, and after 5 s the read throws, so get
                    // fails the test instead of hanging.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nlogo".getBytes());
                    socket.setSoTimeout(5000);
                    while (socket.getInputStream().read() != -1) { }  // the request, then the end of the stream
                    return true;
                }
            });
            new Thread(closed).start();
            // The HTTP resource also gets null; that the client closed its socket is shown only by
            // the future.
            assertNull(client.shouldInterceptRequest(web, request("http://127.0.0.1:" + server.getLocalPort() + "/logo.png")));
            assertTrue("connection closed", closed.get());
        }
        // the page as drawn goes to the projector at the size it is shown
        View content = activity.findViewById(R.id.media_content);
        // lastFrameSize is compared as "WxH" text with the size of the view showing the page.
        assertTrue(MediaSupport.waitFor(() -> projector.lastFrameSize().equals(content.getWidth() + "x" + content.getHeight())));

        // bookmark it under a name
        AppStart.click(activity.findViewById(R.id.bookmarkButton));
        // The bookmark dialog is the top dialog fragment; its name field takes the title.
        Dialog dialog = AppStart.topDialog(activity).getDialog();
        ((EditText) dialog.findViewById(R.id.filenameEditText)).setText("Page");
        AppStart.click(dialog.findViewById(R.id.mp_dialog_header_done_button));
        // Back leaves the page for the web list, where the new bookmark shows.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppStart.step(500);
        RecyclerView list = activity.findViewById(R.id.mediaList);
        assertTrue(MediaSupport.waitFor(() -> list.getChildCount() == 1));
        // The row's subtitle shows the bookmarked address.
        assertEquals("http://127.0.0.1/page", ((TextView) list.getChildAt(0).findViewById(R.id.subtitle)).getText().toString());

        // edit: rename it
        AppStart.click(activity.findViewById(R.id.editButton));
        // In edit mode a tap on a row opens the dialog with its address filled in, instead of
        // loading the page.
        AppStart.click(list.getChildAt(0));
        dialog = AppStart.topDialog(activity).getDialog();
        assertEquals("http://127.0.0.1/page", ((EditText) dialog.findViewById(R.id.urlEditText)).getText().toString());
        ((EditText) dialog.findViewById(R.id.filenameEditText)).setText("Renamed");
        AppStart.click(dialog.findViewById(R.id.mp_dialog_header_done_button));
        assertTrue(MediaSupport.waitFor(() -> list.getChildCount() == 1
                && "Renamed".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.title)).getText())));

        // tick it and finish editing: it is deleted
        AppStart.click(list.getChildAt(0).findViewById(R.id.cellSelectButton));
        // The tick shows as the check icon's selected state.
        assertTrue(list.getChildAt(0).findViewById(R.id.checkIcon).isSelected());
        // A second tap on edit ends editing, and the ticked bookmark is deleted then.
        AppStart.click(activity.findViewById(R.id.editButton));
        assertTrue(MediaSupport.waitFor(() -> list.getChildCount() == 0));

        // words, not an address: a search page
        search.setText("projector");
        // Plain words are turned into a search address and not loaded as given.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.step(500);
        assertEquals("https://www.google.com/search?q=projector",
                shadowOf((WebView) activity.findViewById(R.id.ID_WEBVIEW)).getLastLoadedUrl());
    }

    /** A resource request as the host's WebView makes it; the page's client reads only its URL. */
    private static WebResourceRequest request(String url) {
        // Every method of the proxy answers with the parsed Uri, so only getUrl gives a value of
        // the right type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /** A photo as a camera app leaves it in the host's MediaStore (which names the album after the top folder). */
    private static void addPhoto(String name, long taken, int color) throws Exception {
        // The default folder is Pictures, so these photos share one album.
        addPhoto("Pictures", name, taken, color);
    }

    private static void addPhoto(String folder, String name, long taken, int color) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder + "/");
        // The bucket id comes from the folder name's hash, so photos in one folder share an album
        // and a new folder makes a new one.
        values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(folder.hashCode()));
        // The taken time orders the photos; in the grid test 2000 comes before 1000, newest first.
        values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The insert returns the row's URI, and the image bytes are then written through the
        // resolver to that row.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The same 400x200 solid picture that writeImage makes, here kept by the store.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The first album of the list, then the first of its photos, once the grid shows them all. */
    private static void tapFirstPhoto(Activity activity, ListView albums, int photos) {
        // Position and id 0 stand for the first album; the grid fills later, so the wait on the
        // photo count comes before the photo tap.
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        AppStart.step(500);
        GridView grid = activity.findViewById(R.id.gridview);
        assertTrue(MediaSupport.waitFor(() -> grid.getChildCount() == photos));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppStart.step(500);
    }

    @Test
    public void photosGoFromAlbumsToTheGridToTheViewerAndItsStrip() throws Exception {
        MediaSupport.storage();
        // one.png is the newer photo (2000 after 1000), so it is first in the grid and is the one
        // tapped.
        addPhoto("one.png", 2000, GREEN);
        addPhoto("two.png", 1000, 0xFF0000FF);
        MP_MainActivity activity = (MP_MainActivity) MediaSupport.startConnected();
        activity.showPhotoAlbums();
        AppStart.step(500);
        ListView albums = activity.findViewById(R.id.list_view);
        assertTrue(MediaSupport.waitFor(() -> albums.getChildCount() == 1));
        assertEquals("Pictures", ((TextView) albums.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // The album row counts both photos.
        assertEquals("2", ((TextView) albums.getChildAt(0).findViewById(R.id.photo_count)).getText().toString());

        tapFirstPhoto(activity, albums, 2);
        assertEquals("PhotoFragment", AppStart.screen(activity));
        // the newest photo, the one tapped, on the projector, and on the phone above the strip
        frame(projector, f -> near(f.getRGB(640, 400), GREEN));
        View pager = activity.findViewById(R.id.media_pager);
        // The pager's place in the window locates its centre on the screenshot written below.
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        File screen = folder.newFile("screen.png");
        AppStart.writePng(activity, screen);
        assertTrue("photo shown on the phone",
                near(ImageIO.read(screen).getRGB(at[0] + pager.getWidth() / 2, at[1] + pager.getHeight() / 2), GREEN));
        View strip = activity.findViewById(R.id.photoSelector);
        int[] stripAt = new int[2];
        strip.getLocationInWindow(stripAt);
        // The strip's top must be below the photo's centre.
        assertTrue("strip below the photo", stripAt[1] > at[1] + pager.getHeight() / 2);

        // the strip: the other end is the other photo
        long t = SystemClock.uptimeMillis();
        // A tap near the right end of the strip (width − 2, y 5), down and up 50 ms apart.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, strip.getWidth() - 2, 5, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, strip.getWidth() - 2, 5, 0));
        frame(projector, f -> near(f.getRGB(640, 400), 0xFF0000FF));

        // back to the first photo, whose full picture starts loading after 500 ms, and on to the second before
        // it arrives: for 400 ms, short of the second one's own load, the late picture does not go out
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 2, 5, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 2, 5, 0));
        // 500 ms of looper time after the tap back to the first photo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, strip.getWidth() - 2, 5, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, strip.getWidth() - 2, 5, 0));
        // Four rounds give 400 ms of looper time while 1.2 s of wall time lets background loads
        // finish.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Thread.sleep(1000);
        // Reads the last frame as it stands instead of waiting, so a late green frame sent after
        // the blue one would fail here.
        assertTrue(near(ImageIO.read(projector.frameFile()).getRGB(640, 400), 0xFF0000FF));
    }

    /** The user leaves the app, as for the home screen, and comes back. */
    private static void leaveAndReturn() {
        // Reads the controller AppStart keeps in its static field "controller", through
        // reflection.
        ActivityController<?> controller = ReflectionHelpers.getStaticField(AppStart.class, "controller");
        // pause then stop, then start then resume: the lifecycle order of leaving and coming back.
        controller.pause().stop();
        controller.start().resume();
    }

    @Test
    public void albumsAndPhotosLoadAgainWhenTheUserComesBack() throws Exception {
        MediaSupport.storage();
        addPhoto("one.png", 2000, GREEN);
        MP_MainActivity activity = (MP_MainActivity) MediaSupport.startConnected();
        // left while the albums are still loading
        activity.showPhotoAlbums();
        // Running the pending transaction now puts the albums screen in place, so it is left with
        // its load under way.
        activity.getFragmentManager().executePendingTransactions();
        leaveAndReturn();
        ListView albums = activity.findViewById(R.id.list_view);
        assertTrue(MediaSupport.waitFor(() -> albums.getChildCount() == 1));

        // left for the camera app, back with a photo in a new album: the list loads again, and until the main
        // thread takes the result its adapter holds what the list was told of (a layout throws otherwise)
        addPhoto("DCIM", "two.png", 1000, GREEN);
        // The camera photo went into a new folder, DCIM, so the reload has two albums.
        leaveAndReturn();
        Thread.sleep(1000);
        // The adapter count must match what the list was last told of, even before the reload's
        // result reaches the main thread.
        assertEquals(albums.getCount(), albums.getAdapter().getCount());
        assertTrue(MediaSupport.waitFor(() -> albums.getChildCount() == 2));

        // the same for the photos of an album
        String album = ((TextView) albums.getChildAt(0).findViewById(R.id.name)).getText().toString();
        // three.png is added under the first album's name as its folder, so it joins that album.
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        AppStart.step(500);
        GridView grid = activity.findViewById(R.id.gridview);
        assertTrue(MediaSupport.waitFor(() -> grid.getChildCount() == 1));
        addPhoto(album, "three.png", 500, GREEN);
        leaveAndReturn();
        Thread.sleep(1000);
        // The same check as for albums: the grid's count and its adapter's stay equal until the
        // reload is taken.
        assertEquals(grid.getCount(), grid.getAdapter().getCount());
        assertTrue(MediaSupport.waitFor(() -> grid.getChildCount() == 2));
    }
}
