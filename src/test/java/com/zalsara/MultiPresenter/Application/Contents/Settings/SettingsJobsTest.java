/*
 * Runs the app from its connect screen through the settings screens, the update check, the Wi-Fi
 * QR screen, files sent from other apps and the first-use guides. Several checks change objects
 * that outlive a test (the ITS image quality, the search device's broadcast flag, the
 * VersionChecker singleton, the http proxy system properties), so each test puts them back, inside
 * try/finally where a failure could skip it. Helpers at the end find a showing GuideOverlay by
 * walking a window's views, hand a new intent to the running activity, and poll until the latest
 * AlertDialog shows a given message.
 */
package com.zalsara.MultiPresenter.Application.Contents.Settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsara.MultiPresenter.AppCommon.guide.GuideOverlay;
import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.MediaSupport;
import com.zalsara.MultiPresenter.Application.menu.MenuId;
import com.zalsara.MultiPresenter.Application.tabs.ConnectScreen;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.manager.ProjectorManager;
import com.zalsara.MultiPresenter.manager.VersionChecker;
import com.zalsara.MultiPresenter.start.AppStart;
import com.zalsara.MultiPresenter.stubs.LegacyMediaStore;
import com.zalsara.MultiPresenter.stubs.UpdateServer;
import com.zenrolor.ieulite.IEU_ITS;
import com.zenrolor.ieulite.IEU_SearchDev;
import com.zenrolor.projector.ProjectorStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Gives files for the projector's output, the shared photo and the opened PDF, list and text
     * files; deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** J33: from the drawer's Settings row: standby image, image quality, connection settings, about, links, help. */
    @Test
    public void settingsScreensChangeWhatTheyShow() {
        Activity activity = AppStart.startToConnectScreen();
        ConnectScreen.menu(activity, MenuId.Settings);
        assertEquals("SettingsMenuFragment", AppStart.screen(activity));

        AppStart.click(activity.findViewById(R.id.Cell_Output));
        AppStart.click(activity.findViewById(R.id.Cell_Logo));
        // Choosing the Logo cell stores standby image type 2 in the app preferences.
        assertEquals(2, AppPreferences.getInstance().getStandbyImageType(activity));
        ConnectScreen.back(activity);
        assertEquals("Black screen",
                ((TextView) activity.findViewById(R.id.Cell_Output).findViewById(R.id.detailView)).getText().toString());

        AppStart.click(activity.findViewById(R.id.Cell_Image));
        // Read before the change so the value can be restored at the end of this block.
        int quality = IEU_ITS.sharedITS().imageQuality();
        SeekBar qualitySeek = activity.findViewById(R.id.qualitySeek);
        qualitySeek.setProgress(40);
        // The seek bar writes straight into the shared ITS setting, and the value view shows the
        // same number.
        assertEquals(40, IEU_ITS.sharedITS().imageQuality());
        assertEquals("40", ((TextView) activity.findViewById(R.id.valueView)).getText().toString());
        qualitySeek.setProgress(quality);  // the SDK outlives this test
        ConnectScreen.back(activity);

        AppStart.click(activity.findViewById(R.id.Cell_Connection));
        boolean broadcast = IEU_SearchDev.sharedSearchDevice().isUsingBroadcast();
        View broadcastSwitch = activity.findViewById(R.id.Cell_Broadcast).findViewById(R.id.toggleSwitch);
        broadcastSwitch.performClick();
        assertEquals(!broadcast, IEU_SearchDev.sharedSearchDevice().isUsingBroadcast());
        broadcastSwitch.performClick();  // back as it was: the search device outlives this test
        assertEquals(broadcast, IEU_SearchDev.sharedSearchDevice().isUsingBroadcast());
        ConnectScreen.back(activity);

        // The Cell_LaserCap row leads to the screen holding the about, website, support and
        // advanced cells used below and in the update test.
        AppStart.click(activity.findViewById(R.id.Cell_LaserCap));
        AppStart.click(activity.findViewById(R.id.aboutCell));
        assertEquals("AboutFragment", AppStart.screen(activity));
        assertTrue(((TextView) activity.findViewById(R.id.libraryTextsView)).getText().toString()
                .contains("Independent JPEG Group"));
        ConnectScreen.back(activity);

        AppStart.click(activity.findViewById(R.id.websiteCell));
        assertEquals(activity.getString(R.string.launch_website),
                shadowOf(activity).getNextStartedActivity().getDataString());
        AppStart.click(activity.findViewById(R.id.supportCell));
        // The support row shows the welcome slides again.
        assertTrue(AppStart.topDialog(activity) instanceof WelcomeDialogFragment);
    }

    /** J4: a .wdl build checks at launch and offers the update (offline: the not-connected dialog); a manual check
     * from settings finds the app up to date; with no server it fails. */
    @Test
    public void updateCheckAtLaunchAndFromSettings() throws Exception {
        // Saved so the finally block can put the proxy properties back after the update server has
        // acted as the HTTP proxy.
        String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
        // the checker is a static singleton: a check that an earlier test of this JVM left running never ends here
        ReflectionHelpers.setField(VersionChecker.getInstance(), "checking", false);
        // Storage permissions are granted up front so no permission request comes between launch
        // and the update alert.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server first reports 1.0.1, so the check at launch finds a newer version and offers
        // it.
        UpdateServer server = new UpdateServer("1.0.1", 0);
        server.useAsHttpProxy();
        try {
            Activity activity = AppStart.startToConnectScreen();
            waitForAlert(activity, R.string.ME_UPDATE_ALERT);
            // With no active network, accepting the update offer leads to the not-connected alert
            // instead of a download.
            shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForAlert(activity, R.string.ME_NOT_CONNECTED);

            // The server now reports 1.0.0, so the manual check from settings finds nothing newer.
            server.setVersion("1.0.0");
            ConnectScreen.menu(activity, MenuId.Settings);
            AppStart.click(activity.findViewById(R.id.Cell_LaserCap));
            AppStart.click(activity.findViewById(R.id.advancedCell));
            // The advanced cell opens a dialog fragment; its Button_B starts a check and its
            // ViewOverlay covers it while checking.
            Dialog updateCheck = AppStart.topDialog(activity).getDialog();
            View checkNow = updateCheck.findViewById(R.id.Button_B);
            AppStart.click(checkNow);
            waitForAlert(activity, R.string.ME_UP_TO_DATE);
            // The overlay is hidden once the check has ended.
            assertEquals(View.GONE, updateCheck.findViewById(R.id.ViewOverlay).getVisibility());

            // With the server closed, the same button gives the cannot-connect alert.
            server.close();
            AppStart.click(checkNow);
            waitForAlert(activity, R.string.ME_NOT_CONNECT_ALERT);
        } finally {
            server.close();
            // Properties that were unset before are cleared, not set to null (see restore).
            restore("http.proxyHost", host);
            restore("http.proxyPort", port);
        }
    }

    /** J34: connected by PIN to an EasyConnection projector, the drawer's QR row shows the network's Wi-Fi QR code. */
    @Test
    public void wifiQrOfTheConnectedNetwork() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID is set with quotes, as WifiInfo reports a UTF-8 SSID.
        shadowOf(wifi).setSSID("\"Meeting room\"");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ProjectorStandIn projector = new ProjectorStandIn("Room QR", "00163e000034", 1280, 800, "5678", "127.0.0.34",
                "DEVICE_STS_AVAILABLE", 0x83, folder.newFile("qr.jpg"));
        projector.start();
        try {
            Activity activity = AppStart.startToConnectScreen();
            AppStart.click(activity.findViewById(R.id.selectTabView));
            ListView list = activity.findViewById(R.id.device_list);
            // Waits for device search to list the projector before tapping its row, since the list
            // fills as replies arrive.
            ConnectScreen.waitFor("127.0.0.34 listed", () -> ConnectScreen.row(list, "127.0.0.34") >= 0);
            ConnectScreen.tapRow(list, "127.0.0.34");
            ConnectScreen.type(AppStart.topDialog(activity).getDialog().findViewById(R.id.numpapd), "5678");
            // Polls until the PIN connection is made; only then does the QR menu row show the
            // connected network's code.
            ConnectScreen.waitFor("connected", ProjectorManager.getInstance()::hasConnectedProjectors);

            ConnectScreen.menu(activity, MenuId.QRCode);
            assertEquals("WifiQrFragment", AppStart.screen(activity));
            Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrView)).getDrawable()).getBitmap();
            // The QR bitmap is made at the qr_image_size dimension, in pixels.
            assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.qr_image_size), qr.getWidth());
        } finally {
            ProjectorManager.getInstance().disconnectAll();
            // Must run before projector.stop so the app does not keep polling a projector that is
            // gone.
            AppStart.step(500);  // the app takes the disconnect in and stops its header refresh timer
            projector.stop();
        }
    }

    /** J3: files opened from other apps while the app runs: image, PDF, connection list (.ncp), anything else. */
    @Test
    public void openedFilesGoToTheirScreens() throws Exception {
        // Storage has to read as mounted for the app to accept files opened from outside.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LegacyMediaStore.install();
        Activity activity = AppStart.startToConnectScreen();
        // An 8x8 PNG is enough for the photo screen to open.
        File photo = MediaSupport.writeImage(folder.newFile("photo.png"), 8, 8, 0);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
        // ACTION_SEND carries its file in the ClipData, not in the intent's data URI.
        send.setClipData(ClipData.newRawUri("", Uri.fromFile(photo)));
        open(activity, send);
        assertEquals("PhotoFragment", AppStart.screen(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());  // not "no file": the photo is in its album

        // The PDF viewer opens for an ACTION_VIEW file URI even though this file is empty.
        open(activity, new Intent(Intent.ACTION_VIEW, Uri.fromFile(folder.newFile("slides.pdf"))));
        assertEquals("PdfPageFragment", AppStart.screen(activity));

        File list = folder.newFile("rooms.ncp");
        // Two group lines in the tab-separated list format, after the "#NCP 1" header.
        Files.write(list.toPath(), "#NCP 1\nG\t0\t(root)\nG\t1\tFloor 1\n".getBytes(StandardCharsets.UTF_8));
        open(activity, new Intent(Intent.ACTION_VIEW, Uri.fromFile(list)));
        assertEquals("ImportSourceFragment", AppStart.screen(activity));
        // The list opened is offered for import; imported, its groups show.
        waitForAlert(activity, R.string.mp_string_import_confirm);
        AppStart.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // After the import the connection tab is selected, where the imported groups are listed.
        assertTrue(activity.findViewById(R.id.selectConnectionTab).isSelected());

        open(activity, new Intent(Intent.ACTION_VIEW, Uri.fromFile(folder.newFile("notes.txt"))));
        // A .txt file gets the not-supported alert and no screen of its own.
        waitForAlert(activity, R.string.MYMEDIA_ERROR_NOTSUPPORTED);

        // from a provider whose stream has only its first part ready at once: the whole file is taken
        byte[] content = "#NCP 1\nG\t0\t(root)\n".getBytes(StandardCharsets.UTF_8);
        // A content URI has no file path, so the app has to read it through the ContentResolver.
        Uri shared = Uri.parse("content://com.example.files/document/floor.ncp");
        // SequenceInputStream reads from one part per call, so the first read returns just the
        // first 7 bytes; an app that stopped after a single read would save "#NCP 1\n" alone.
        shadowOf(activity.getContentResolver()).registerInputStream(shared, new SequenceInputStream(
                new ByteArrayInputStream(content, 0, 7), new ByteArrayInputStream(content, 7, content.length - 7)));
        open(activity, new Intent(Intent.ACTION_VIEW, shared));
        assertEquals("ImportSourceFragment", AppStart.screen(activity));
        // The bytes are copied into the app storage dir under the URI's last path segment, and
        // must match the source exactly.
        assertArrayEquals(content, Files.readAllBytes(new File(AppUtils.getAppStorageDir(activity), "floor.ncp").toPath()));
    }

    /** J35: on first use the PIN, select and IP address guides show; a touch closes each, and it does not come back. */
    @Test
    public void guidesShowOnceOnFirstUse() {
        Activity activity = AppStart.startToConnectScreen();
        // Gives the PIN guide time to appear after the connect screen shows.
        AppStart.step(1000);
        assertEquals(GuideOverlay.GuideType.PIN_CODE, touch(guide(activity)));
        AppStart.click(activity.findViewById(R.id.selectTabView));
        assertEquals(GuideOverlay.GuideType.SELECT_DEVICE, touch(guide(activity)));
        AppStart.click(activity.findViewById(R.id.wifiTabView));
        // Leaving the select tab and coming back does not bring its guide back once it has been
        // closed.
        AppStart.click(activity.findViewById(R.id.selectTabView));
        assertNull(guide(activity));

        AppStart.click(activity.findViewById(R.id.manual_entry_button));
        Dialog dialog = AppStart.topDialog(activity).getDialog();
        // The IP address guide is inside the manual-entry dialog's own window, so it is searched
        // from that window's decor view.
        assertEquals(GuideOverlay.GuideType.IP_ADDRESS, touch(find(dialog.getWindow().getDecorView())));
        dialog.cancel();
        // Lets the cancelled dialog go away before it is opened again.
        AppStart.step(500);
        AppStart.click(activity.findViewById(R.id.manual_entry_button));
        // The reopened dialog shows no guide, since this guide was already closed once.
        assertNull(find(AppStart.topDialog(activity).getDialog().getWindow().getDecorView()));
    }

    /** A tap on the guide, as a user makes it; returns the type of the guide that was shown. */
    private static GuideOverlay.GuideType touch(GuideOverlay guide) {
        // A single ACTION_DOWN is dispatched with no ACTION_UP, so the guide closes on the down
        // event.
        guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppStart.step(500);
        assertTrue(!guide.isShowing());
        // The type is read after the guide has hidden, so it tells which guide the tap closed.
        return guide.getGuideType();
    }

    /**
     * Searches only the activity's window; guides in dialogs are in other windows and need find on
     * the dialog's decor view.
     */
    private static GuideOverlay guide(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first, returns the first GuideOverlay that is showing; hidden overlays are passed
     * over, so null means none is on screen.
     */
    private static GuideOverlay find(View view) {
        if (view instanceof GuideOverlay && ((GuideOverlay) view).isShowing()) return (GuideOverlay) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GuideOverlay found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Another app's intent reaching the running (singleTask) activity: paused, given the intent, resumed with its screens. */
    private static void open(Activity activity, Intent intent) {
        // The activity is paused, given the intent through onNewIntent and resumed, so the intent
        // reaches the running instance instead of a new one.
        AppStart.controller().pause().newIntent(intent).resume();
        // Gives the app time to route the intent to its screen.
        AppStart.step(1000);
    }

    private static void waitForAlert(Activity activity, int message) {
        String text = activity.getString(message);
        // Polls until the latest alert shows this text, since the alerts come from background work
        // such as the update check.
        ConnectScreen.waitFor(text, () -> isLatestAlert(text));
    }

    private static boolean isLatestAlert(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog is null until an AlertDialog has been shown; a dismissed one no
        // longer counts.
        return dialog != null && dialog.isShowing() && text.equals(shadowOf(dialog).getMessage().toString());
    }

    private static void restore(String key, String value) {
        // A null value means the property was unset, and System.setProperty rejects a null value.
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }
}
