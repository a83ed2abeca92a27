/*
 * Robolectric tests that drive the app's connect screen as a user would, through a fresh
 * ConnectScreen made in start(). That ConnectScreen starts the two ProjectorStandIn projectors and
 * brings the app past its first-run dialogs, and stop() disconnects and shuts everything down
 * after each test. Each test taps rows, clicks ids and types on number pads, then polls with
 * ConnectScreen.waitFor until the ProjectorManager singleton or the visible screen reaches the
 * expected state. Rows are always found by address, never by position. IEU_SearchDev and
 * ProjectorManager are process-wide singletons, so a test that changes one of them restores it in
 * a finally block.
 */
package com.zalsara.MultiPresenter.Application.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalsara.MultiPresenter.Application.menu.MenuId;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.start.AppStart;
import com.zalsara.MultiPresenter.manager.ProjectorManager;
import com.zenrolor.ieulite.IEU_Device;
import com.zenrolor.ieulite.IEU_SearchDev;

import java.net.ServerSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Search and connect from the connect screen (J6 to J16), with projector stand-ins on 127.0.0.52 and 127.0.0.53. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectJobsTest {
    /**
     * Gives each test a fresh directory for the image files the ConnectScreen projectors are built
     * with.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Made anew for every test and stopped after it, so no connection or projector carries over to
     * the next test.
     */
    private ConnectScreen app;

    @Before
    public void start() throws Exception {
        app = new ConnectScreen(folder.getRoot());
    }

    @After
    public void stop() {
        // Stays null when the ConnectScreen constructor threw; that constructor has already
        // stopped both projectors before rethrowing.
        if (app != null) app.stop();
    }

    /**
     * Builds a fresh row view from the adapter (no convertView) at the position of that address,
     * so the test reads exactly what the adapter binds; the address must already be listed.
     */
    private static View rowView(ListView list, String address) {
        return list.getAdapter().getView(ConnectScreen.row(list, address), null, list);
    }

    /**
     * The id must name a TextView inside the row, or the cast throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // J6
    @Test
    public void selectTabListsFoundProjectors() {
        // selectTab() returns only once both projectors are listed, so the row exists here.
        View row = rowView(app.selectTab(), "127.0.0.52");
        assertEquals("Hall A", text(row, R.id.name_text));
        assertEquals("Available", text(row, R.id.state_text));
    }

    // J7
    @Test
    public void ipAddressSearchFindsOneAndRefusesAnInvalidAddress() {
        // With broadcast off, the search asks only the typed address, which is why Hall A is
        // absent from the list at the end.
        IEU_SearchDev.sharedSearchDevice().setUsingBroadcast(false);
        try {
            app.click(R.id.selectTabView);
            ListView list = app.activity.findViewById(R.id.device_list);
            ConnectScreen.click(list.findViewById(R.id.manual_entry_button));
            Dialog dialog = app.dialog();
            // "1.2" is not a full address, so Done shows the error label and the dialog stays open
            // instead of searching.
            ConnectScreen.type(dialog.findViewById(R.id.ip_address_pad), "1.2");
            ConnectScreen.click(dialog.findViewById(R.id.mp_dialog_header_done_button));
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_label).getVisibility());
            assertEquals("IpAddressDialog", app.screen());
            // A part longer than the dialog takes (as a connection item may be given) is refused as well.
            assertFalse(IEU_SearchDev.sharedSearchDevice().isValidIpAddress("127.0.0.99999999999"));

            // Three back-spaces remove the three characters of "1.2", leaving the pad empty before
            // the full address is typed.
            for (int i = 0; i < 3; i++) dialog.findViewById(R.id.mp_number_back_space).performClick();
            ConnectScreen.type(dialog.findViewById(R.id.ip_address_pad), "127.0.0.53");
            ConnectScreen.click(dialog.findViewById(R.id.mp_dialog_header_done_button));
            // The search answers in real time, so the row is polled for rather than checked at
            // once.
            ConnectScreen.waitFor("Hall B found", () -> ConnectScreen.row(list, "127.0.0.53") >= 0);
            assertEquals(-1, ConnectScreen.row(list, "127.0.0.52"));
        } finally {
            // Restored even on failure, since later tests rely on the broadcast search listing
            // both projectors.
            IEU_SearchDev.sharedSearchDevice().setUsingBroadcast(true);
        }
    }

    // J8
    @Test
    public void favoriteAddedOnTheConnectedPanelIsListedAndRemoved() {
        // connect() returns on the connect screen again, where the connected panel lists the
        // projector.
        app.connect("127.0.0.52");
        ListView connected = app.activity.findViewById(R.id.project_list_listview);
        // Marks the connected projector as a favorite; disconnecting then brings the tabs back.
        ConnectScreen.click(rowView(connected, "127.0.0.52").findViewById(R.id.project_item_favorites_button));
        app.click(R.id.disconnectButton);

        app.click(R.id.favoriteTabView);
        ListView list = app.activity.findViewById(R.id.listView);
        ConnectScreen.waitFor("favorite listed", () -> ConnectScreen.row(list, "127.0.0.52") >= 0);
        // Only the projector marked here is listed, not every projector that was found.
        assertEquals(-1, ConnectScreen.row(list, "127.0.0.53"));
        // The row's item_button followed by searchButton takes the favorite out, as the final wait
        // confirms.
        ConnectScreen.click(rowView(list, "127.0.0.52").findViewById(R.id.item_button));
        app.click(R.id.searchButton);
        ConnectScreen.waitFor("favorite removed", () -> ConnectScreen.row(list, "127.0.0.52") == -1);
    }

    // J9
    @Test
    public void historyTabListsEarlierConnectionWithItsTime() {
        // A connect followed by a disconnect is enough to leave a history entry.
        app.connect("127.0.0.52");
        app.click(R.id.disconnectButton);

        app.click(R.id.historyTabView);
        ListView list = app.activity.findViewById(R.id.listView);
        ConnectScreen.waitFor("history listed", () -> ConnectScreen.row(list, "127.0.0.52") >= 0);
        // Connected today, so the time is shown rather than the date.
        assertTrue(text(rowView(list, "127.0.0.52"), R.id.dateText).matches("\\d\\d:\\d\\d"));
    }

    // J10
    @Test
    public void tapConnectsAndSendsFrames() {
        // Hall A has no PIN, so a single tap starts the connection directly.
        ConnectScreen.tapRow(app.selectTab(), "127.0.0.52");
        ConnectScreen.waitFor("select-media screen", () -> app.connected(app.roomA)
                && "SelectMediaFragment".equals(app.screen()));
        // Counted by the projector itself, so this shows the app is actually sending frames, not
        // only holding a session.
        ConnectScreen.waitFor("frames received", () -> app.roomA.framesReceived() > 0);
    }

    // J11
    @Test
    public void pinProjectorRefusesAWrongPinAndConnectsWithTheRightOne() {
        // Hall B has a PIN, so the tap opens the PIN dialog instead of connecting.
        ConnectScreen.tapRow(app.selectTab(), "127.0.0.53");
        assertEquals("PinEntryDialog", app.screen());
        Dialog dialog = app.dialog();
        // Four digits are enough to check the PIN with no Done press; the error shows straight
        // away and no connection is started.
        ConnectScreen.type(dialog.findViewById(R.id.numpapd), "0000");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.errorLabel).getVisibility());
        assertFalse(ProjectorManager.getInstance().isConnecting());

        // Typed into the same dialog, which stays open after the wrong entry.
        ConnectScreen.type(dialog.findViewById(R.id.numpapd), "1234");
        ConnectScreen.waitFor("connected", () -> app.connected(app.roomB) && "SelectMediaFragment".equals(app.screen()));
    }

    // J12
    @Test
    public void editModeConnectsTheSelectedProjectors() {
        // In edit mode, row taps select projectors instead of connecting them.
        ListView list = app.selectTab();
        app.click(R.id.editButton);
        ConnectScreen.tapRow(list, "127.0.0.52");
        ConnectScreen.tapRow(list, "127.0.0.53");
        // Selecting Hall B asks for its PIN at selection time.
        ConnectScreen.type(app.dialog().findViewById(R.id.numpapd), "1234");
        Button connect = app.activity.findViewById(R.id.connectButton);
        // The button label carries the selection count, two here, while nothing has connected yet.
        assertEquals("Connect(2)", connect.getText().toString());
        assertFalse(ProjectorManager.getInstance().hasConnectedProjectors());

        ConnectScreen.click(connect);
        // Both sessions start only once the Connect button is pressed.
        ConnectScreen.waitFor("both connected", () -> app.connected(app.roomA, app.roomB));
    }

    // J14
    @Test
    public void connectingCanBeCancelled() throws Exception {
        // Hall A's own projector is stopped so that the socket below takes its address and image
        // port.
        ListView list = app.selectTab();
        app.roomA.stop();
        // A projector that takes the session but never answers, so the connection stays in progress.
        try (ServerSocket silent = new ServerSocket()) {
            // Set before bind, so the port can be taken even while the stopped projector's last
            // connection still lingers on it.
            silent.setReuseAddress(true);
            // The bind is retried on every poll, because it fails until that old connection
            // releases the port.
            ConnectScreen.waitFor("image port free", () -> {
                try {
                    if (!silent.isBound()) silent.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.52"), 7143));
                } catch (java.io.IOException e) {
                    // still held by the stopped projector's last session
                }
                return silent.isBound();
            });
            // The connection stays in progress because nothing answers, so the app shows its
            // message dialog.
            ConnectScreen.tapRow(list, "127.0.0.52");
            assertEquals("MessageDialogFragment", app.screen());
            // The OK button of that dialog cancels the attempt; the wait confirms that connecting
            // ends with nothing connected.
            ConnectScreen.click(app.dialog().findViewById(R.id.dialog_ok_button_bg));
            ConnectScreen.waitFor("connecting ends", () -> !ProjectorManager.getInstance().isConnecting());
        }
        assertFalse(ProjectorManager.getInstance().hasConnectedProjectors());
    }

    // J14
    @Test
    public void failedConnectionAndLostProjectorShowTheirDialogs() throws Exception {
        ListView list = app.selectTab();
        // Hall B is stopped after both were listed, so only Hall A is connected below.
        app.roomB.stop();
        ConnectScreen.tapRow(list, "127.0.0.52");
        ConnectScreen.waitFor("connected", () -> app.connected(app.roomA));
        // Losing the only connected projector makes the app show an AlertDialog, which
        // ShadowAlertDialog records as the latest.
        app.roomA.stop();
        ConnectScreen.waitFor("lost dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(ProjectorManager.getInstance().hasConnectedProjectors());

        // the reconnect fails as well and is cancelled; a fresh connect later goes on to the select-media screen
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button tries to reconnect; Hall A is still down, so a different dialog
        // appears, told apart from the first by identity.
        ConnectScreen.click(lost.getButton(AlertDialog.BUTTON_POSITIVE));
        ConnectScreen.waitFor("reconnect failed dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != lost
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The negative button cancels the reconnect, after which Hall A is restarted and an
        // ordinary connect must succeed again.
        ConnectScreen.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        app.roomA.start();
        app.menu(MenuId.DisplayDevice);
        app.connect("127.0.0.52");
    }

    // J15
    @Test
    public void disconnectAllReturnsToTheTabs() {
        // connect() returns on the connect screen, where the disconnect button shows while a
        // projector is connected.
        app.connect("127.0.0.52");
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.disconnectButton).getVisibility());
        app.click(R.id.disconnectButton);
        ConnectScreen.waitFor("disconnected", () -> !ProjectorManager.getInstance().hasConnectedProjectors());
        // After disconnecting, the tabs are usable again and the device list is back.
        assertTrue(app.activity.findViewById(R.id.selectTabView).isEnabled());
        assertNotNull(app.activity.findViewById(R.id.device_list));
    }

    // J16
    @Test
    public void connectedPanelShowsInfoRenamesAndMutesAtStart() {
        // Checked before connecting, so the mute is applied when the session starts and the
        // projector reports a muted picture.
        Switch initialMute = app.activity.findViewById(R.id.autoConnectSwitch);
        initialMute.setChecked(true);
        app.connect("127.0.0.52");
        assertTrue(app.roomA.pictureMuted());

        ListView connected = app.activity.findViewById(R.id.project_list_listview);
        // Tapping a row of the connected panel opens the device info dialog instead of connecting.
        ConnectScreen.tapRow(connected, "127.0.0.52");
        assertEquals("DeviceInfoDialog", app.screen());
        View ip = app.dialog().findViewById(R.id.ipInfoItem);
        assertEquals("127.0.0.52", text(ip, R.id.valueText));
        ConnectScreen.click(app.dialog().findViewById(R.id.mp_dialog_header_cancel_button));

        // Opens the name editor that is checked after the app is left and resumed.
        app.click(R.id.deviceNameLayout);
        EditText name = app.activity.findViewById(R.id.nameEdit);
        // Left and come back to, the field takes focus again; an emptied name is not saved.
        AppStart.controller().pause().stop().restart().resume();
        // Runs the work posted by the lifecycle calls so the editor is showing again before the
        // focus check.
        AppStart.step(500);
        assertTrue(name.requestFocus());
        // An empty name submitted with Done is refused, so the stored user name stays non-empty.
        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(ProjectorManager.getInstance().getUserName().isEmpty());
        // A non-empty name is saved, and the app returns to the main tab screen.
        name.setText("Alice");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ConnectScreen.waitFor("renamed", () -> "Alice".equals(ProjectorManager.getInstance().getUserName())
                && "MainTabFragment".equals(app.screen()));
    }

    // J16
    @Test
    public void deviceInfoMadeAgainAfterAProjectorIsLostShowsItsOwnProjector() {
        // Returns on the connect screen with both projectors in the connected panel.
        app.connectBoth();
        ListView connected = app.activity.findViewById(R.id.project_list_listview);
        IEU_Device second = (IEU_Device) connected.getItemAtPosition(1);
        ConnectScreen.tapRow(connected, second.ipV4AddrStr());
        ("127.0.0.52".equals(second.ipV4AddrStr()) ? app.roomB : app.roomA).stop();
        // Waits until the lost projector has left the connected count before the activity is
        // recreated.
        ConnectScreen.waitFor("one projector left", () -> ProjectorManager.getInstance().getConnectedCount() == 1);

        // The activity is made again (a configuration change it does not handle itself) with the dialog open.
        Activity again = AppStart.controller().recreate().get();
        // Lets the recreated activity restore its fragments, including the open dialog.
        AppStart.step(500);
        assertEquals("DeviceInfoDialog", AppStart.screen(again));
        // Read from the new activity; the ConnectScreen still refers to the old one.
        View ip = AppStart.topDialog(again).getDialog().findViewById(R.id.ipInfoItem);
        assertEquals(second.ipV4AddrStr(), text(ip, R.id.valueText));
    }
}
