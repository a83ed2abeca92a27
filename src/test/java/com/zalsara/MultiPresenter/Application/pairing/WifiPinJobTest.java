/*
 * Pairs by PIN over Wi-Fi using Robolectric's Wi-Fi shadows. The device starts on Office with
 * network id 5, and the projector Hall D has its own secured network whose SSID is derived from
 * its name and PIN. scan answers a Wi-Fi scan only when a receiver is waiting, and always with
 * just that network. enterPin waits until two seconds pass with no search running, then types the
 * PIN. The tests cover a password that joins the network and connects, a cancelled password, a
 * cancel while joining a saved open network, and an invalid PIN passed straight to the SDK.
 */
package com.zalsara.MultiPresenter.Application.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalsara.MultiPresenter.Application.tabs.ConnectScreen;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.ProjectorManager;
import com.zalsara.MultiPresenter.manager.SearchManager;
import com.zalsara.MultiPresenter.start.AppStart;
import com.zenrolor.ieulite.IEU_EasyConnection;
import com.zenrolor.projector.ProjectorStandIn;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * J13: the PIN tab pairs by Wi-Fi. The projector Hall D (PIN 5678) is reachable only on its own network, a secured
 * EasyConnection network whose name carries the PIN's tag; Robolectric's Wi-Fi shadows stand in for the networks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiPinJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ConnectScreen app;
    private ProjectorStandIn roomD;
    private WifiManager wifi;
    private String ssid;
    private ScanResult network;

    @Before
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE);
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Office with id 5 is the network the recovery tests expect the app to enable again.
        join("Office", 5);
        byte[] tag = MessageDigest.getInstance("SHA-256").digest("HallD:5678".getBytes(StandardCharsets.UTF_8));
        // The SSID ends with the first two bytes of the SHA-256 digest of "HallD:5678", written as
        // four lowercase hex digits.
        ssid = String.format("ECN-S-HallD-%02x%02x", tag[0], tag[1]);
        network = new ScanResult();
        network.SSID = ssid;
        network.BSSID = "02:00:00:00:00:54";
        // WPA2-PSK makes the network secured, so the app asks for a password. The
        // saved-open-network test changes this to [ESS].
        network.capabilities = "[WPA2-PSK-CCMP][ESS]";
        network.level = -40;
        network.frequency = 2412;
        roomD = new ProjectorStandIn("Hall D", "00163e0000a4", 1280, 800, "5678", "127.0.0.54", "DEVICE_STS_AVAILABLE",
                0, new File(folder.getRoot(), "d.jpg"));
        // Hall D is not started here. It starts only once the phone has enabled its network, so
        // only that network reaches it.
        app = new ConnectScreen(folder.getRoot());
        // Answers any scan the app asked for at start-up, so a late scan result cannot reach the
        // PIN tab.
        ConnectScreen.waitFor("the scan at start ended", () -> !scan());
        app.click(R.id.wifiTabView);
    }

    @After
    public void stop() {
        IEU_EasyConnection.sharedEasyConnection().cancelToChangeNetwork();
        roomD.stop();
        if (app != null) app.stop();
    }

    /** The device is on that network. */
    private void join(String name, int networkId) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The same address is used on every network, so only the SSID and network id tell the
        // networks apart.
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.20"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** A Wi-Fi scan that someone waits for ends, finding the projector's network (a list of its own, as on a device). */
    private boolean scan() {
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Returns false when no receiver waits for results. A fresh mutable list holding only the
        // projector's network is set before the broadcast.
        if (shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scanned).isEmpty()) return false;
        shadowOf(wifi).setScanResults(new ArrayList<>(Collections.singletonList(network)));
        RuntimeEnvironment.getApplication().sendBroadcast(scanned);
        return true;
    }

    /** Types the PIN, once the searches of the PIN tab are over. */
    private void enterPin() {
        long[] idleSince = {System.currentTimeMillis()};
        ConnectScreen.waitFor("searches over", () -> {
            // Each poll that sees a search running restarts the clock, so the PIN is typed only
            // after 2000 ms with no search running.
            if (SearchManager.getInstance().isSearching()) idleSince[0] = System.currentTimeMillis();
            return System.currentTimeMillis() - idleSince[0] > 2000;
        });
        ConnectScreen.type(app.activity.findViewById(R.id.numberPad), "5678");
    }

    /** Types the PIN and waits for the password request. */
    private Dialog enterPinUntilPasswordAsked() {
        enterPin();
        ConnectScreen.waitFor("password asked", () -> {
            // The app may ask for several scans before the password dialog, so each poll answers
            // one.
            scan();
            return "PasswordDialog".equals(app.screen());
        });
        Dialog dialog = app.dialog();
        assertTrue(((TextView) dialog.findViewById(R.id.msgLbl)).getText().toString().contains(ssid));
        return dialog;
    }

    @Test
    public void pinChangesToTheProjectorNetworkWithItsPasswordAndConnects() throws Exception {
        Dialog dialog = enterPinUntilPasswordAsked();
        EditText password = dialog.findViewById(R.id.txtPassword);
        // A password of five characters must be refused with an alert. The longer one is accepted.
        password.setText("short");
        ConnectScreen.click(dialog.findViewById(R.id.mp_dialog_header_done_button));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        password.setText("projector-key");
        ConnectScreen.click(dialog.findViewById(R.id.mp_dialog_header_done_button));

        // The phone joins the projector's network once it is enabled; the projector is reachable there.
        ConnectScreen.waitFor("network changed", () -> {
            for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
                // The quoted SSID must match a configured network and that network must be the one
                // last enabled. Only then does Hall D start and the device join it.
                if (("\"" + ssid + "\"").equals(c.SSID) && shadowOf(wifi).getLastEnabledNetwork() != null
                        && shadowOf(wifi).getLastEnabledNetwork().first == c.networkId) {
                    try {
                        roomD.start();
                        join(ssid, c.networkId);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    return true;
                }
            }
            return false;
        });
        ConnectScreen.waitFor("connected to Hall D", () -> ProjectorManager.getInstance().getConnectedCount() == 1
                && "127.0.0.54".equals(ProjectorManager.getInstance().getProjector(0).ipV4AddrStr())
                && "SelectMediaFragment".equals(app.screen()));

        // Back on the office network, a reconnect to the projector's network waits; the saved network, which the
        // app's lost-projector dialogs read, can be read meanwhile at once.
        join("Office", 5);
        // While on Office the reconnect waits, yet isAvailableToReconnectNetwork must answer in
        // under a second.
        IEU_EasyConnection.sharedEasyConnection().reconnectNetwork();
        Thread.sleep(500);
        long start = System.currentTimeMillis();
        assertTrue(IEU_EasyConnection.sharedEasyConnection().isAvailableToReconnectNetwork());
        assertTrue(System.currentTimeMillis() - start < 1000);
        // Back on the projector's network, the reconnect ends before the next task.
        join(ssid, shadowOf(wifi).getLastEnabledNetwork().first);
        CountDownLatch over = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one after another, so the latch counts down only after
        // the reconnect task is done, within 5 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(over::countDown);
        assertTrue(over.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancelledPasswordRecoversTheNetwork() {
        Dialog dialog = enterPinUntilPasswordAsked();
        // Cancelling the password must clear the PIN and enable Office, id 5, again.
        ConnectScreen.click(dialog.findViewById(R.id.mp_dialog_header_cancel_button));
        ConnectScreen.waitFor("back to an empty PIN", () -> app.dialog() == null
                && ((TextView) app.activity.findViewById(R.id.pin0)).getText().length() == 0);
        assertEquals("Office", wifi.getConnectionInfo().getSSID().replace("\"", ""));
        assertEquals(5, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void cancelWhileJoiningASavedOpenNetworkKeepsItsProfile() {
        network.capabilities = "[ESS]";
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + ssid + "\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // The open network is saved before the PIN is typed, so the app finds an existing profile
        // for it.
        int savedId = wifi.addNetwork(saved);
        // The phone switches to the saved network but does not get through joining it.
        WifiInfo info = wifi.getConnectionInfo();
        // ASSOCIATING never completes, so joining the saved network stalls until it is cancelled.
        shadowOf(info).setSupplicantState(SupplicantState.ASSOCIATING);
        shadowOf(wifi).setConnectionInfo(info);
        enterPin();
        ConnectScreen.waitFor("saved network tried", () -> {
            scan();
            return shadowOf(wifi).getLastEnabledNetwork() != null
                    && shadowOf(wifi).getLastEnabledNetwork().first == savedId;
        });
        // The loading dialog's OK only hides it; the change is cancelled as the app's dialogs do.
        SearchManager.getInstance().cancelChangeNetwork();
        ConnectScreen.waitFor("network recovered", () -> {
            // Recovery shows up as network 5 being enabled. The test then joins Office as the
            // system would.
            if (shadowOf(wifi).getLastEnabledNetwork().first != 5) return false;
            try {
                join("Office", 5);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return true;
        });
        ConnectScreen.waitFor("back to an empty PIN", () -> app.dialog() == null
                && ((TextView) app.activity.findViewById(R.id.pin0)).getText().length() == 0);
        // The cancel must not remove the saved network's profile.
        assertTrue(wifi.getConfiguredNetworks().stream().anyMatch(c -> c.networkId == savedId));
    }

    @Test
    public void pinThatIsNoNumberIsRefusedAndRecoveryNeedsNoListener() throws Exception {
        // A one-element array lets the receiver write a value the lambda below can read.
        String[] failure = {null};
        LocalBroadcastManager.getInstance(app.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failure[0] = intent.getStringExtra("MP_SearchManagerFailToChangeNetworkErrCodeKey");
            }
        }, new IntentFilter("MP_SearchManagerDidFailToChangeNetwork"));
        // The SDK is given a PIN that is no number (the PIN tab passes only four digits).
        IEU_EasyConnection easyConnection = IEU_EasyConnection.sharedEasyConnection();
        // The empty PIN goes straight to the SDK, past the PIN tab, and must fail with
        // EASY_CONNECTION_E_NOT_MATCH_PINCODE.
        easyConnection.changeNetworkWithPIN("");
        ConnectScreen.waitFor("PIN refused", () -> {
            scan();
            return failure[0] != null;
        });
        assertEquals(IEU_EasyConnection.EASY_CONNECTION_E_NOT_MATCH_PINCODE, failure[0]);

        // Recovering the network with no listener set ends without a crash.
        easyConnection.setDelegate(null);
        try {
            easyConnection.recoverNetwork();
            ConnectScreen.waitFor("recovery tried", () -> shadowOf(wifi).getLastEnabledNetwork() != null);
            // The sleep and step let any remaining work run, so a failure with no delegate set
            // would surface inside this test.
            Thread.sleep(500);
            AppStart.step(500);
        } finally {
            // The delegate is restored in finally so the search manager gets the SDK's events
            // again even if the wait fails.
            easyConnection.setDelegate(SearchManager.getInstance());
        }
    }
}
