package com.zalsara.MultiPresenter.Application.device.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsara.MultiPresenter.Application.tabs.ConnectScreen;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.SearchManager;
import com.zenrolor.ieulite.IEU_ConnectionGroup;
import com.zenrolor.ieulite.IEU_ConnectionList;
import com.zenrolor.ieulite.IEU_SearchDev;
import com.zenrolor.projector.ProjectorStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J21: an .ncp connection list imported from storage, its group chosen for the search, its projector found. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionListJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ConnectScreen app;
    private ProjectorStandIn roomE;

    @Before
    public void start() throws Exception {
        File lists = new File(Environment.getExternalStorageDirectory(), "Lists");
        lists.mkdirs();
        // A header, group 0 named (root), group 1 named Floor 1, then one tab-separated connection
        // line for Hall E that follows the groups.
        Files.write(new File(lists, "rooms.ncp").toPath(), ("#NCP 1\nG\t0\t(root)\nG\t1\tFloor 1\n"
                + "C\tHall E\t127.0.0.55\tby the stairs\n").getBytes(StandardCharsets.UTF_8));
        roomE = new ProjectorStandIn("Hall E", "00163e0000a5", 1280, 800, null, "127.0.0.55", "DEVICE_STS_AVAILABLE",
                0, new File(folder.getRoot(), "e.jpg"));
        roomE.start();
        // Read permission is granted before ConnectScreen starts the app, so the import screen can
        // list the file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app = new ConnectScreen(folder.getRoot());
    }

    @After
    public void stop() {
        // Restores the search defaults that importedListGroupIsSearched changes, so later tests
        // search by broadcast again.
        IEU_SearchDev.sharedSearchDevice().setUsingBroadcast(true);
        IEU_SearchDev.sharedSearchDevice().setUsingConnectionList(false);
        roomE.stop();
        if (app != null) app.stop();
    }

    /**
     * Gives the row index, or -1 when no row has that name. Every item is cast to
     * IEU_ConnectionGroup.
     */
    private static int groupRow(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((IEU_ConnectionGroup) list.getItemAtPosition(i)).name())) return i;
        }
        return -1;
    }

    /** Opens the import screen from the Select tab and imports the one .ncp file. */
    private void importTheFile() throws Exception {
        List<Runnable> scans = new ArrayList<>();
        // The import screen's AsyncTask work is collected here instead of running. Resetting to
        // null afterwards restores normal execution.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        app.click(R.id.selectTabView);
        ConnectScreen.click(app.activity.findViewById(R.id.scan_button));
        assertEquals("ImportSourceFragment", app.screen());
        ListView files = app.fragment(ImportFileFragment.class).getView().findViewById(R.id.listView);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The scan runs apart from the main thread; the list's adapter changes only when the list is told.
        Thread scan = new Thread(() -> scans.forEach(Runnable::run));
        scan.start();
        scan.join();
        // Right after the scan on its own thread, the list and its adapter must still report the
        // same count.
        assertEquals(files.getCount(), files.getAdapter().getCount());
        ConnectScreen.waitFor("file listed", () -> files.getCount() == 1);
        // Tapping the only file row asks for confirmation, and the positive button starts the
        // import.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        ConnectScreen.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void importedListGroupIsSearched() throws Exception {
        importTheFile();

        GroupListFragment groups = app.fragment(GroupListFragment.class);
        ListView list = groups.getView().findViewById(R.id.listView);
        int floor = groupRow(list, "Floor 1");
        assertTrue(floor >= 0);
        // The item button opens a dialog with the group's connections, where row 1 must show Hall
        // E's address.
        ConnectScreen.click(list.getAdapter().getView(floor, null, list).findViewById(R.id.item_button));
        ListView items = app.dialog().findViewById(R.id.listView);
        View row = items.getAdapter().getView(1, null, items);
        assertEquals("127.0.0.55", ((TextView) row.findViewById(R.id.ipAddrLabel)).getText().toString());
        ConnectScreen.click(app.dialog().findViewById(R.id.mp_dialog_header_cancel_button));

        ConnectScreen.click(groups.getView().findViewById(R.id.disableButton));
        // After disableButton, tapping the Floor 1 row must leave that group enabled for search.
        list.performItemClick(list.getAdapter().getView(floor, null, list), floor, floor);
        assertTrue(((IEU_ConnectionGroup) list.getItemAtPosition(floor)).enabledSearch());

        // Broadcast search is off and the connection list is on, so only the list can lead to Hall
        // E.
        IEU_SearchDev.sharedSearchDevice().setUsingBroadcast(false);
        IEU_SearchDev.sharedSearchDevice().setUsingConnectionList(true);
        app.back();
        ListView found = app.activity.findViewById(R.id.device_list);
        app.click(R.id.searchButton);
        // Hall E is known only from the connection list.
        ConnectScreen.waitFor("Hall E found", () -> ConnectScreen.row(found, "127.0.0.55") >= 0);
        // The SDK reports the connection-list search it starts.
        assertTrue(IEU_SearchDev.sharedSearchDevice().startSearchByConnectionList(SearchManager.getInstance()));
        // Waits for the search to end so stop does not tear the app down in the middle of it.
        ConnectScreen.waitFor("search over", () -> !SearchManager.getInstance().isSearching());
    }

    @Test
    public void listStartingWithAConnectionIsRefused() throws Exception {
        // A connection line with no group before it must make the import show the error and add no
        // connections.
        Files.write(new File(Environment.getExternalStorageDirectory(), "Lists/rooms.ncp").toPath(),
                "#NCP 1\nC\tHall E\t127.0.0.55\tby the stairs\n".getBytes(StandardCharsets.UTF_8));
        importTheFile();
        assertEquals(app.activity.getString(R.string.mp_string_import_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, IEU_ConnectionList.sharedConnectionList().countOfConnections());
    }
}
