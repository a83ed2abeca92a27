package com.zalsara.MultiPresenter.Application.Contents.SelectMedia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.FileBrowser.FileBrowserFragment;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.ProjectorManager;
import com.zalsara.MultiPresenter.manager.SearchManager;
import com.zalsara.MultiPresenter.start.AppStart;
import com.zenrolor.ieulite.IEU_Device;
import com.zenrolor.ieulite.IEU_ITS;
import com.zenrolor.projector.ProjectorStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/** Starts a projector stand-in and the app, connects them as the connect screen does, and reads what the projector got. */
public final class MediaSupport {
    /** An address of its own, so other test runs on this host with projectors on 127.0.0.2/3 do not collide. */
    static final String ADDRESS = "127.0.0.42";

    /**
     * Static helpers only; no instances.
     */
    private MediaSupport() { }

    static ProjectorStandIn startProjector(File folder) throws Exception {
        ProjectorStandIn projector = new ProjectorStandIn("Room A", "00163e000002", 1280, 800, null, ADDRESS,
                "DEVICE_STS_AVAILABLE", 0, new File(folder, "frame.jpg"));
        projector.start();
        return projector;
    }

    /** The user leaves the app; the projector is forgotten by the SDK and its stand-in stops. */
    public static void stop(ProjectorStandIn projector) {
        AppStart.leave();
        IEU_ITS.sharedITS().removeAllDevices();
        projector.stop();
    }

    /** {@link #startConnected(String)} with the projector of {@link #startProjector(File)}. */
    static Activity startConnected() {
        return startConnected(ADDRESS);
    }

    /** A first start to the connect screen, then the projector found at that address connected; ends on the select-media screen. */
    public static Activity startConnected(String address) {
        // The connect screen has to be up before the search is polled.
        Activity activity = AppStart.startToConnectScreen();
        // Devices found at the address are gathered across polls with no duplicates; the wait ends
        // as soon as one is there.
        List<IEU_Device> found = new ArrayList<>();
        assertTrue("projector found", waitFor(() -> {
            for (IEU_Device d : SearchManager.getInstance().findDevices()) {
                if (address.equals(d.ipV4AddrStr()) && !found.contains(d)) found.add(d);
            }
            return !found.isEmpty();
        }));
        // prepareDevices with the found list is the step that starts the connection.
        assertTrue(ProjectorManager.getInstance().prepareDevices(found));
        // Both conditions must hold: a projector connected and the app moved on to the
        // select-media screen.
        assertTrue("connected", waitFor(() -> ProjectorManager.getInstance().hasConnectedProjectors()
                && "SelectMediaFragment".equals(AppStart.screen(activity))));
        return activity;
    }

    /** Steps the main looper 100 ms at a time while the stand-ins' threads work, for at most 10 s of wall time. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppStart.step(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checked once more after the loop, so a condition that turns true at the deadline still
        // counts.
        return condition.getAsBoolean();
    }

    /** Storage permitted and mounted, as on a device where the user allowed access. */
    static File storage() {
        // Camera is granted as well as storage read and write.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the browser's root is fixed when its class loads, which may be in an earlier test of this run
        File root = new File(FileBrowserFragment.externalRoot);
        // mkdirs makes sure the root exists, since tests write files into it before the app looks.
        root.mkdirs();
        return root;
    }

    public static File writeImage(File file, int width, int height, int color) throws Exception {
        // PNG keeps the colour exactly in the file; only the projector's JPEG frames drift.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The row of the file list that shows the given name. */
    static void tapFile(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.listView);
        // The list fills after the folder is read, so the row is waited for before it is tapped.
        assertTrue(waitFor(() -> rowOf(list, name) >= 0));
        int row = rowOf(list, name);
        list.performItemClick(list.getChildAt(row), row, row);
        AppStart.step(500);
    }

    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txtName);
            // Rows without a name view are skipped; only the laid-out children are searched, and
            // -1 means no row is shown with that name.
            if (text != null && name.contentEquals(text.getText())) return i;
        }
        return -1;
    }

    /** Files tile, then the named image: the photo viewer showing it. */
    static void openPhoto(Activity activity, String name) {
        AppStart.click(activity.findViewById(R.id.contents_multishare_file));
        tapFile(activity, name);
    }

    /** A tool's button in the media toolbar: media_button, undo_button, redo_button, pointer_button, pen_button, option_button. */
    static View tool(Activity activity, int containerId) {
        // Each tool is a container in the toolbar, and its clickable part is the child with id
        // button.
        return activity.findViewById(R.id.toolbar).findViewById(containerId).findViewById(R.id.button);
    }

    /** Waits until the projector's last frame passes the check, and returns it. */
    static BufferedImage frame(ProjectorStandIn projector, Predicate<BufferedImage> check) throws Exception {
        // A one-element array so the lambda can hand back the frame it last read.
        BufferedImage[] last = new BufferedImage[1];
        boolean ok = waitFor(() -> {
            try {
                // No frame before the first one arrives; a read that throws, for example while the
                // file is being written, counts as no frame yet.
                last[0] = projector.framesReceived() > 0 ? ImageIO.read(projector.frameFile()) : null;
            } catch (Exception e) {
                last[0] = null;
            }
            return last[0] != null && check.test(last[0]);
        });
        assertTrue("projector frame as expected", ok);
        return last[0];
    }

    /** Whether some pixel in the rectangle is close to the colour (JPEG keeps colours only roughly). */
    static boolean has(BufferedImage image, int x0, int y0, int x1, int y1, int rgb) {
        // x1 and y1 are exclusive; true on the first close pixel.
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (near(image.getRGB(x, y), rgb)) return true;
            }
        }
        return false;
    }

    public static boolean near(int a, int b) {
        // Alpha is ignored and each of red, green and blue must differ by less than 40. Example:
        // 0xFF00C000 against 0xFF10B010 differs by 16, 16 and 16, so it matches.
        return Math.abs(((a >> 16) & 255) - ((b >> 16) & 255)) < 40 && Math.abs(((a >> 8) & 255) - ((b >> 8) & 255)) < 40
                && Math.abs((a & 255) - (b & 255)) < 40;
    }
}
