/*
 * Runs the SDK against two projectors on loopback addresses: Room A without a PIN and Room B with
 * PIN 1234, each at its own resolution. Every test first finds both with one broadcast search,
 * then checks the reported fields, a volume command through IEU_PJC, or a frame sent through
 * IEU_ITS to both. Between tests the shared IEU_ITS drops its devices and both projectors stop.
 */
package com.zenrolor.ieulite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.zenrolor.projector.ProjectorStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The SDK against two projector stand-ins on loopback, through the SDK's own calls and the stand-in library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IEU_ProjectorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ProjectorStandIn roomA, roomB;

    @Before
    public void startProjectors() throws Exception {
        // The fifth argument is the PIN, null for none; the last is the file the frame test reads
        // back as the received frame.
        roomA = new ProjectorStandIn("Room A", "00163e000002", 1280, 800, null, "127.0.0.2", "DEVICE_STS_AVAILABLE",
                0, new File(folder.getRoot(), "a.jpg"));
        roomB = new ProjectorStandIn("Room B", "00163e000003", 1920, 1080, "1234", "127.0.0.3",
                "DEVICE_EXT_STS_MC", 0, new File(folder.getRoot(), "b.jpg"));
        roomA.start();
        roomB.start();
        IEULiteSDK.sharedSDK().startup(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopProjectors() {
        // IEU_ITS is a shared object, so devices prepared here would otherwise stay for the next
        // test.
        IEU_ITS.sharedITS().removeAllDevices();
        roomA.stop();
        roomB.stop();
    }

    /**
     * Each round runs what is queued on Robolectric's main looper, which does not run on its own
     * while the test thread waits, then checks; 500 rounds of 20 ms give up after about ten
     * seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** One broadcast search, stopped once both projectors are found; returns them in address order. */
    private static IEU_Device[] searchBoth() throws InterruptedException {
        AtomicInteger starts = new AtomicInteger(), finishes = new AtomicInteger();
        IEU_SearchDev search = IEU_SearchDev.sharedSearchDevice();
        // Devices found by an earlier test are dropped, so only this search's results count.
        search.clearFoundDevices();
        search.startSearchByBroadcast(new IEU_SearchDevDelegate() {
            public void didStartSearchDevices(IEU_SearchDev sender) { starts.incrementAndGet(); }
            public void didFinishSearchDevices(IEU_SearchDev sender) { finishes.incrementAndGet(); }
            public void didUpdateSearchDevices(IEU_SearchDev sender) { }
        });
        IEU_Device[] both = new IEU_Device[2];
        waitFor(() -> {
            // Devices may arrive in any order, so they are put in place by address.
            for (IEU_Device d : search.foundDevices()) {
                if (d.ipV4AddrStr().equals("127.0.0.2")) both[0] = d;
                if (d.ipV4AddrStr().equals("127.0.0.3")) both[1] = d;
            }
            return both[0] != null && both[1] != null;
        });
        search.stopSearchDevice();
        // Waiting until every start has its finish keeps one search from running into the next.
        waitFor(() -> starts.get() > 0 && starts.get() == finishes.get());
        return both;
    }

    @Test
    public void oneBroadcastSearchFindsBothProjectors() throws Exception {
        IEU_Device[] found = searchBoth();

        assertEquals("Room A", found[0].name());
        assertEquals("1920x1080", found[1].strResolution());
        assertTrue(found[0].isAvailable() && found[1].isAvailable());
        assertTrue(found[1].isAvailablePIN() && found[1].isEqualToPIN("1234"));
    }

    @Test
    public void setVolumeChangesTheProjectorsVolumeAndComesBackOnce() throws Exception {
        IEU_Device device = searchBoth()[0];
        // Only Room A is prepared before the command is sent.
        IEU_ITS.sharedITS().prepareAllDevices(new IEU_Device[]{device});
        List<IEU_PJCResult> results = new CopyOnWriteArrayList<>();

        assertTrue(device.send_SetVolume(results::add, 7));
        // Waiting also for the PJC to stop lets a second callback, if any, arrive before the count
        // is checked.
        waitFor(() -> !results.isEmpty() && !IEU_PJC.sharedPJC().isRunning());

        assertEquals(1, results.size());
        assertEquals(IEU_PJCResult.FuncId.PJC_FNC_SET_VOLUME, results.get(0).functionId());
        assertEquals(1, results.get(0).errorId());
        // The projector's own volume and the device's value both show 7.
        assertEquals(7, roomA.volume());
        assertEquals(7, device.volume());
    }

    @Test
    public void aFrameSentReachesEveryConnectedProjectorAtItsSize() throws Exception {
        IEU_Device[] both = searchBoth();
        List<String> events = new ArrayList<>();
        IEU_ITS its = IEU_ITS.sharedITS();
        // A proxy logs every delegate call as its name and argument list, for example
        // didEndPrepareAllDevices[ITS_PREPARE_STATUS_SUCCESS]; a call without arguments logs null
        // after the name.
        its.setDelegate((IEU_ITSDelegate) Proxy.newProxyInstance(IEU_ITSDelegate.class.getClassLoader(),
                new Class<?>[]{IEU_ITSDelegate.class}, (proxy, method, args) -> {
                    events.add(method.getName() + Arrays.toString(args));
                    return true;
                }));
        its.prepareAllDevices(both);
        waitFor(() -> events.contains("didEndPrepareAllDevices[ITS_PREPARE_STATUS_SUCCESS]"));
        // Connecting waits until the prepare has reported success.
        assertTrue(its.connectToAllProjectors());
        waitFor(() -> its.connectedProjectors().length == 2);
        Bitmap frame = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        IEU_Capture.sharedCapture().setBitmap(frame, null);

        assertTrue(its.sendImage());
        waitFor(() -> roomA.framesReceived() == 1 && roomB.framesReceived() == 1);

        for (ProjectorStandIn p : new ProjectorStandIn[]{roomA, roomB}) {
            BufferedImage received = ImageIO.read(p.frameFile());
            // Both projectors receive the frame at 640x400, not at their own 1280x800 or
            // 1920x1080.
            assertEquals(640, received.getWidth());
            assertEquals(400, received.getHeight());
        }
        assertTrue(events.contains("didDeviceResumed1st[1]"));
    }
}
