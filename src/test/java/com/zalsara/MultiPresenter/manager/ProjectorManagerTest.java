/*
 * Tests the connecting and lost-device state of the ProjectorManager singleton against one
 * projector on 127.0.0.2. Each test finds the projector by unicast search, hands it to
 * prepareDevices, and polls with waitFor, which idles the main looper so posted broadcasts arrive.
 * A receiver registered in setUp collects the manager's local broadcasts into received, which
 * got() searches. Because the SDK and the manager outlive each test, setUp clears registered
 * devices and tearDown disconnects before stopping the projector.
 */
package com.zalsara.MultiPresenter.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrolor.ieulite.IEULiteSDK;
import com.zenrolor.ieulite.IEU_Device;
import com.zenrolor.ieulite.IEU_ITS;
import com.zenrolor.ieulite.IEU_SearchDev;
import com.zenrolor.ieulite.IEU_SearchDevDelegate;
import com.zenrolor.projector.ProjectorStandIn;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ProjectorManager's connection state, which the main screen reads, against a projector stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProjectorManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ProjectorStandIn projector;
    /**
     * The same singleton for every test; only the reference is per instance.
     */
    private final ProjectorManager manager = ProjectorManager.getInstance();
    /**
     * got() iterates over a snapshot, so an intent added by the receiver during that iteration
     * does not break it.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        projector = standIn();
        Application app = RuntimeEnvironment.getApplication();
        // The SDK is started before the manager is initialised with the same application.
        IEULiteSDK.sharedSDK().startup(app);
        manager.init(app);
        // the SDK outlives earlier tests of this JVM: start with no projector registered
        IEU_ITS.sharedITS().removeAllDevices();
        // Only these four actions are recorded, which are the ones the tests check.
        IntentFilter filter = new IntentFilter("MP_IEUManagerDidStartConnectToAllProjectors");
        filter.addAction("MP_IEUManagerDidEndConnectFailed");
        filter.addAction("MP_IEUManagerDidLostAllDevices");
        filter.addAction("kMP_IEUManagerDidDeviceResumed1st");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
        }, filter);
    }

    @After
    public void tearDown() {
        // Disconnects before the projector stops, so that teardown does not itself leave lost
        // devices behind.
        manager.disconnectAll();
        projector.stop();
    }

    /**
     * Also used to bring a projector back on the same address after one was stopped.
     */
    private ProjectorStandIn standIn() throws Exception {
        ProjectorStandIn p = new ProjectorStandIn("Room A", "00163e000002", 1280, 800, null, "127.0.0.2",
                "DEVICE_STS_AVAILABLE", 0, new File(folder.getRoot(), "a.jpg"));
        p.start();
        return p;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms sleep, about ten seconds plus idle time, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * True if the action arrived at any time since setUp, not only since the last check.
     */
    private boolean got(String action) {
        for (Intent i : received) {
            if (i.getAction().equals(action)) return true;
        }
        return false;
    }

    private List<IEU_Device> connectOne() throws Exception {
        IEU_SearchDev search = IEU_SearchDev.sharedSearchDevice();
        // Cleared first, so the found list holds only what this unicast search returns.
        search.clearFoundDevices();
        // The delegate methods are empty because the test polls foundDevices instead.
        search.startSearchByUnicast("127.0.0.2", new IEU_SearchDevDelegate() {
            public void didStartSearchDevices(IEU_SearchDev sender) { }
            public void didFinishSearchDevices(IEU_SearchDev sender) { }
            public void didUpdateSearchDevices(IEU_SearchDev sender) { }
        });
        waitFor(() -> search.foundDevices().length > 0);
        search.stopSearchDevice();
        List<IEU_Device> devices = Collections.singletonList(search.foundDevices()[0]);

        // Connecting is already true when prepareDevices returns, before any answer arrives.
        assertTrue(manager.prepareDevices(devices));
        assertTrue(manager.isConnecting());
        // Waits for both the connected state and the first-resume broadcast, so later checks see a
        // finished connect.
        waitFor(() -> manager.hasConnectedProjectors() && got("kMP_IEUManagerDidDeviceResumed1st"));
        return devices;
    }

    @Test
    public void connectingLastsFromPrepareUntilTheProjectorIsConnected() throws Exception {
        connectOne();

        assertFalse(manager.isConnecting());
        assertTrue(got("MP_IEUManagerDidStartConnectToAllProjectors"));
    }

    @Test
    public void cancelReconnectStopsTheReconnectAndForgetsTheLostDevices() throws Exception {
        connectOne();
        projector.stop();
        waitFor(() -> got("MP_IEUManagerDidLostAllDevices"));
        assertTrue(manager.hasLostDevices());
        // A new projector on the same address gives the reconnect a live target, so it is the
        // cancel that ends it, not a failure.
        projector = standIn();

        // Preparing the lost devices starts the reconnect that is cancelled on the next line.
        assertTrue(manager.prepareDevices(manager.getLostDevices()));
        manager.cancelReconnect();

        // Both flags are already clear right after cancelReconnect, before the failure broadcast
        // arrives.
        assertFalse(manager.isConnecting());
        assertFalse(manager.hasLostDevices());
        waitFor(() -> got("MP_IEUManagerDidEndConnectFailed"));
        // Taken as the most recent intent; its status extra tells a cancel apart from other
        // failure causes.
        Intent failed = received.get(received.size() - 1);
        assertEquals(IEU_ITS.ITS_PrepareStatus.ITS_PREPARE_STATUS_CANCELLED_CONNECTING, failed.getSerializableExtra("status"));
        assertFalse(manager.hasConnectedProjectors());
    }
}
