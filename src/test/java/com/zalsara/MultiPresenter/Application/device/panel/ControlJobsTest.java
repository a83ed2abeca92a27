package com.zalsara.MultiPresenter.Application.device.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsara.MultiPresenter.Application.menu.MenuId;
import com.zalsara.MultiPresenter.Application.tabs.ConnectScreen;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.ProjectorManager;
import com.zenrolor.ieulite.IEU_ITS;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Projector control (J15 one projector, J17 to J20) on a projector stand-in connected from the connect screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ConnectScreen app;

    @Before
    public void start() throws Exception {
        app = new ConnectScreen(folder.getRoot());
    }

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /** The control tab of the main screen, once it shows the connected projector. */
    private void controlTab() {
        // Because it connects only when nothing is connected, calling connectBoth first keeps both
        // projectors.
        if (!ProjectorManager.getInstance().hasConnectedProjectors()) app.connect("127.0.0.52");
        app.click(R.id.main_menu_item_td_function);
        ConnectScreen.waitFor("controls enabled",
                () -> app.activity.findViewById(R.id.button_device_control_picture_1).isEnabled());
    }

    private void tap(int id) {
        View view = app.activity.findViewById(id);
        // Controls are disabled while a command to the projector is running.
        ConnectScreen.waitFor("enabled", view::isEnabled);
        ConnectScreen.click(view);
    }

    // J17
    @Test
    public void controlPanelCommandsReachTheProjector() {
        controlTab();
        tap(R.id.button_device_control_picture_1);
        ConnectScreen.waitFor("picture muted", app.roomA::pictureMuted);
        tap(R.id.button_device_control_picture_2);
        ConnectScreen.waitFor("frozen", app.roomA::frozen);
        tap(R.id.button_device_control_picture_3);
        ConnectScreen.waitFor("picture back", () -> !app.roomA.pictureMuted() && !app.roomA.frozen());
        tap(R.id.button_device_control_sound_1);
        ConnectScreen.waitFor("sound muted", app.roomA::soundMuted);
        tap(R.id.button_device_control_sound_2);
        ConnectScreen.waitFor("sound back", () -> !app.roomA.soundMuted());

        TextView volume = app.activity.findViewById(R.id.text_device_control_value_sound);
        tap(R.id.button_device_control_sound_4);
        ConnectScreen.waitFor("volume up shown", () -> app.roomA.volume() == 11 && "11".equals(volume.getText().toString()));
        tap(R.id.button_device_control_sound_3);
        ConnectScreen.waitFor("volume down", () -> app.roomA.volume() == 10);
        SeekBar seek = app.activity.findViewById(R.id.seek_device_control_sound);
        seek.setProgress(75);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        ConnectScreen.waitFor("volume set", () -> app.roomA.volume() == 15);
        tap(R.id.button_device_control_device_refresh);
        // Refresh reads the state back from the projector, so the label shows 15 afterwards.
        ConnectScreen.waitFor("refreshed", () -> "15".equals(volume.getText().toString()));

        tap(R.id.button_device_control_power_off);
        ConnectScreen.waitFor("powered off", () -> !app.roomA.power());
    }

    // J18
    @Test
    public void sourceSelectChangesTheProjectorSource() {
        controlTab();
        tap(R.id.row_device_control_source);
        assertEquals("SourceSelectFragment", app.screen());
        ListView sources = app.activity.findViewById(R.id.list_items);
        // The source list must hold five entries, with HDMI 1 at index 1.
        ConnectScreen.waitFor("sources listed", () -> sources.getCount() == 5);
        assertEquals("HDMI 1", sources.getItemAtPosition(1));
        sources.performItemClick(sources.getAdapter().getView(1, null, sources), 1, 1);
        ConnectScreen.waitFor("source changed", () -> "HDMI 1".equals(app.roomA.selectedSourceName()));
    }

    // J15 (one projector)
    @Test
    public void disconnectOneLeavesTheOther() {
        app.connectBoth();
        controlTab();
        tap(R.id.button_device_control_mute);
        ConnectScreen.waitFor("one left", () -> ProjectorManager.getInstance().getConnectedCount() == 1);
        assertEquals("127.0.0.53", ProjectorManager.getInstance().getProjector(0).ipV4AddrStr());
    }

    // J19
    @Test
    public void drawerPresenterControlsReachTheProjector() {
        app.connect("127.0.0.52");
        app.menu(MenuId.Mute);
        ConnectScreen.waitFor("picture muted", app.roomA::pictureMuted);
        // each row names what a tap on it does in the state shown
        assertTrue("not locked", IEU_ITS.sharedITS().enabledInterruptPresentation());
        assertEquals("Lock screen", app.menuTitle(MenuId.LockScreen));
        app.menu(MenuId.LockScreen);
        ConnectScreen.waitFor("locked", () -> !IEU_ITS.sharedITS().enabledInterruptPresentation()
                && "Unlock screen".equals(app.menuTitle(MenuId.LockScreen)));
        assertFalse("info hidden", app.roomA.infoShown());
        assertEquals("Show connection info", app.menuTitle(MenuId.ConnectionInfo));
        app.menu(MenuId.ConnectionInfo);
        ConnectScreen.waitFor("info shown", () -> app.roomA.infoShown()
                && "Hide connection info".equals(app.menuTitle(MenuId.ConnectionInfo)));
        // Kept so the wait below detects any change to the presenter's screen state after
        // FullScreen.
        ProjectorManager.UiState presenter = ProjectorManager.getInstance().getPresenterUiState();
        app.menu(MenuId.FullScreen);
        ConnectScreen.waitFor("screen changed", () -> ProjectorManager.getInstance().getPresenterUiState() != presenter);
    }

    // J20
    @Test
    public void webAdminOpensTheProjectorPage() {
        controlTab();
        tap(R.id.button_device_control_web_admin);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The page is opened at plain http on the projector's address.
        assertEquals("http://127.0.0.52", intent.getDataString());
    }
}
