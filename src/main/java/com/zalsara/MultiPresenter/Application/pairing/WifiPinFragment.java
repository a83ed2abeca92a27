/*
 * Lets the user type a four-digit PIN on a number pad and uses it to find and connect to a
 * matching device. When no device on the current network matches, it switches Wi-Fi networks
 * through SearchManager. The receiver reacts to SearchManager broadcasts and to system
 * connectivity changes. The boolean flags it shares with the key handlers keep search,
 * network-change and recovery state between those asynchronous events. A complete PIN leads to
 * tryConnect, either after a 100 ms delay or when the running search reports it has finished
 * everything. resetConnection is the common exit for failures and cancels.
 */
package com.zalsara.MultiPresenter.Application.pairing;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrolor.ieulite.IEU_Device;
import com.zenrolor.ieulite.IEU_EasyConnection;
import com.zalsara.MultiPresenter.AppCommon.MP_NumberPad;
import com.zalsara.MultiPresenter.AppCommon.base.BaseActivity;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.Application.tabs.fragments.ControlFragment;
import com.zalsara.MultiPresenter.Application.device.pin.DeviceSelectBaseFragment;
import com.zalsara.MultiPresenter.Common.DialogTracker;
import com.zalsara.MultiPresenter.Logger;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.ProjectorManager;
import com.zalsara.MultiPresenter.manager.SearchManager;

import java.util.ArrayList;

public class WifiPinFragment extends DeviceSelectBaseFragment {

    public static String TAG = WifiPinFragment.class.getName();

    private WifiManager wifiManager;
    /**
     * pinDigits and pinIndicators run in parallel: slot i shows digit i and its selected marker,
     * and onViewCreated fills both arrays.
     */
    private TextView[] pinDigits = new TextView[4];
    private View[] pinIndicators = new View[4];
    /**
     * Number of digits entered so far, which is also the next slot to fill; it stays between 0 and
     * 4.
     */
    private int pinIndex = 0;

    // True once a device search has finished; false again when a new one starts.
    private boolean searchFinished;
    // Whether is switching wifi network
    private boolean changingNetwork;
    // Set when the connection is reset; cleared once a full PIN has been entered.
    private boolean pinIgnored;
    // Network is changed and waiting to get a list of devices.
    private boolean networkChanged;
    // Whether the network is recovering
    private boolean recoveringNetwork;

    /**
     * Posts the delayed tryConnect from addDigit; tryConnect removes any pending post itself.
     */
    private Handler handler = new Handler();
    /**
     * Wi-Fi network id seen when the last search started. It begins at -1, so the first non-forced
     * updateNetwork call with a real id starts a search.
     */
    private int lastNetworkId = -1;

    /**
     * One receiver handles both the local SearchManager broadcasts and the system connectivity
     * broadcast, because onResume registers it in both places.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("MP_SearchManagerDidStartSearchDevices")) {
                searchFinished = false;
            }
            if (intent.getAction().equals("MP_SearchManagerDidFinishSearchDevices")) {
                searchFinished = true;
            }
            if (intent.getAction().equals("MP_SearchManagerDidUpdateFoundDevices")) {
                Logger.log("kMP_SearchManagerDidUpdateFoundDevices");
                // Stop searching once a device with the entered PIN has been found.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Acts only after a network switch and with all four digits entered; a
                        // single matching device is enough to stop the search early.
                        if (getPin().length() == 4 && networkChanged) {
                            if (SearchManager.getInstance().findDevicesWithPin(getPin()).size() > 0) {
                                SearchManager.getInstance().stopSearch();
                            }
                        }
                    }
                });
            }
            if (intent.getAction().equals("MP_SearchManagerDidFinishAllSearchDevices")) {
                Logger.log("kMP_SearchManagerDidFinishAllSearchDevices");
                // pinIgnored is true after a reset and false once four digits are entered. So a
                // finishing search triggers a connect attempt only for a PIN typed since the last
                // reset.
                if (!pinIgnored) {
                    tryConnect();
                }
            }
            if (intent.getAction().equals("MP_SearchManagerWillChangeNetwork")) {
                Logger.log("kMP_SearchManagerWillChangeNetwork");
                changingNetwork = true;
            }
            if (intent.getAction().equals("MP_SearchManagerDidChangeNetwork")) {
                Logger.log("kMP_SearchManagerDidChangeNetwork");
                changingNetwork = false;
                // networkChanged marks that the broadcast search started next runs on the new
                // network; the update handler above checks it.
                networkChanged = true;

                // Devices from the old network are dropped before searching again, so
                // findDevicesWithPin only sees devices found since the switch.
                SearchManager.getInstance().clearFoundDevices();
                SearchManager.getInstance().startSearchByBroadcast();
            }
            if (intent.getAction().equals("MP_SearchManagerDidFailToChangeNetwork")) {
                Logger.logFormat("kMP_SearchManagerDidFailToChangeNetwork");
                changingNetwork = false;
                dismissLoading();
                // The error is shown only while the PIN is still live; after a reset the failure
                // passes silently.
                if (!pinIgnored) {
                    String errCode = intent.getStringExtra("MP_SearchManagerFailToChangeNetworkErrCodeKey");
                    showError(buildErrorMessage(errCode));
                }
                // changingNetwork is already false here, so resetConnection clears the PIN and
                // forces a new search instead of cancelling again.
                resetConnection();
            }
            if (intent.getAction().equals("MP_SearchManagerDidCancelToChangeNetwork")) {
                Logger.logFormat("kMP_SearchManagerDidCancelToChangeNetwork");
                // This local variable shadows the field. It says whether the network had already
                // switched before the cancel: if so, the original network is restored first and
                // the recover broadcasts finish the reset.
                boolean networkChanged = intent.getBooleanExtra("MP_SearchManagerCancelToChangeNetworkChangedKey", false);
                changingNetwork = false;
                if (networkChanged) {
                    SearchManager.getInstance().recoverNetwork();
                } else {
                    dismissLoading();
                    resetConnection();
                }
            }
            if (intent.getAction().equals("MP_SearchManagerRequestToEnterPassword")) {
                Logger.logFormat("kMP_SearchManagerRequestToEnterPassword");
                dismissLoading();
                String ssid = intent.getStringExtra("kMP_SearchManagerRequestToEnterPasswordSSIDKey");
                // Loading is dismissed first so the password dialog is not covered; its result
                // comes back through onDialogResult.
                showDialog(PasswordDialog.newInstance(ssid));
            }
            if (intent.getAction().equals("MP_SearchManagerWillRecoverNetwork")) {
                Logger.logFormat("kMP_SearchManagerWillRecoverNetwork");
                recoveringNetwork = true;
            }
            if (intent.getAction().equals("MP_SearchManagerDidRecoverNetwork")) {
                Logger.logFormat("kMP_SearchManagerDidRecoverNetwork");
                recoveringNetwork = false;
                dismissLoading();
                resetConnection();
            }
            if (intent.getAction().equals("MP_SearchManagerDidFailToRecoverNetwork")) {
                Logger.logFormat("kMP_SearchManagerDidFailToRecoverNetwork");
                recoveringNetwork = false;
                String ssid = intent.getStringExtra("MP_SearchManagerFailToRecoverOriginalSSIDKey");
                dismissLoading();
                // The reset runs before the error, so the PIN is cleared and a new search starts.
                // The message names the original SSID from the broadcast.
                resetConnection();
                String orgSSIDMessage = String.format(getString(R.string.mp_alert_network_changed_msg), ssid);
                showError(orgSSIDMessage);
            }
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                Logger.logFormat("CONNECTIVITY_ACTION");
                // While the PIN is incomplete, a connectivity change restarts the search only if
                // the Wi-Fi network id actually changed. With four digits entered the change is
                // only logged, so a switch started for that PIN does not restart the search.
                if (getPin().length() < 4){
                    updateNetwork(false);
                }else{
                    Logger.logFormat("PINCode has been input.");
                }
            }
        }

    };

    /**
     * Cancelling the base fragment's operation also resets the PIN and search state here.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
        resetConnection();
    }

    private boolean isPinIncomplete() {
        return pinIndex < pinDigits.length;
    }

    /**
     * Marks the current PIN as ignored, so late broadcasts neither connect nor show errors. If a
     * network change is in flight, it is cancelled and a loading dialog covers the wait until the
     * cancel broadcast arrives. Otherwise the PIN is cleared and a search is forced.
     */
    private void resetConnection() {
        pinIgnored = true;
        networkChanged = false;
        if (changingNetwork) {
            SearchManager.getInstance().cancelChangeNetwork();
            showLoadingDialog(getString(R.string.default_loading_msg), false);
        } else {
            clearPin();
            updateNetwork(true);
        }
    }

    private void tryConnect() {
        // Drops the pending 100 ms call from addDigit, so a broadcast-triggered call and the
        // delayed one do not both run.
        handler.removeCallbacksAndMessages(null);
        String pin = getPin();
        // Does nothing unless exactly four digits are present, for example after the user deleted
        // a digit while waiting.
        if (pin.length() != 4)
            return;

        dismissLoading();

        ArrayList<IEU_Device> devices = SearchManager.getInstance().findDevicesWithPin(pin);

        String status;

        // Example: two devices with PIN 1234 open PinCodeDialog, with the list in the
        // found_devices extra. One device goes straight to ProjectorManager. None falls through to
        // the network-switch path.
        if (devices.size() > 0) {
            if (devices.size() > 1) {
                putExtra("found_devices", devices);
                showDialog(PinCodeDialog.newInstance(pin));
                return;
            } else {
                // Try to connect to the found device
                if (!ProjectorManager.getInstance().prepareDevices(devices)) {
                    // When preparation fails, no loading dialog is shown and the PIN stays as
                    // entered.
                    return;
                }
                status = getString(R.string.device_connecting);
            }
        } else {

            // Without easy connection no network switch is attempted, so a miss is reported as a
            // PIN mismatch and the state is reset.
            if (!IEU_EasyConnection.sharedEasyConnection().isUsingEasyCon()) {
                showError(buildErrorMessage("ERROR_NOT_MATCH_PINCODE"));
                resetConnection();
                return;
            }

            // Coarse location is required before switching networks. The request uses code 106,
            // and onRequestPermissionsResult calls this method again once the permission is
            // granted.
            int permissionLocation = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
                FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        106);
                return;
            }

            // A switch already in progress is left alone; its broadcasts drive the next step.
            if (changingNetwork) {
                return;
            }
            // A false return means no switch was started, so no loading dialog is shown.
            if (!SearchManager.getInstance().changeNetworkWithPin(pin)) {
                return;
            }
            status = getString(R.string.wifi_connecting);
        }
        // The loading dialog stays until a broadcast, a dialog result or a reset dismisses it, and
        // the screen is kept on meanwhile.
        showLoadingDialog(status, true);
        ((BaseActivity) getActivity()).keepScreenOn();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 106) {
            // Only a single granted result counts. A denial or an empty result array shows the
            // error and resets.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                tryConnect();
            } else {
                showError(getString(R.string.mp_alert_msg_not_permitted_location));
                resetConnection();
            }
        }
    }

    /**
     * Clears the text and marker of each bound slot. The null check lets this run before
     * onViewCreated has filled the arrays.
     */
    private void clearPin() {
        for (int i = 0; i < pinDigits.length; i++) {
            if (pinDigits[i] != null) {
                pinDigits[i].setText(null);
                pinIndicators[i].setSelected(false);
            }
        }
        pinIndex = 0;
    }

    /**
     * errCode is dereferenced, so callers pass a non-null code. Each known code gives two lines: a
     * shared first line from the not-found-SSID format filled with the search button title, then a
     * code-specific line. ERROR_NOT_MATCH_SECURITY_KEY reuses the cannot-change text, and any
     * other code gets the generic search failure.
     */
    private String buildErrorMessage(String errCode) {
        String message;
        if (errCode.equals("ERROR_WIFI_SWITCH")) {
            message = String.format(getString(R.string.error_msg_not_found_ssid), getString(R.string.mp_home_pinsetting_search_button_title)) + "\n"
                    + getString(R.string.error_msg_wifi_switch);
        } else if (errCode.equals("ERROR_NOT_FOUND_SSID")) {
            message = String.format(getString(R.string.error_msg_not_found_ssid), getString(R.string.mp_home_pinsetting_search_button_title)) + "\n"
                    + getString(R.string.error_msg_not_found_ssid_pin);
        } else if (errCode.equals("ERROR_NOT_MATCH_PINCODE")) {
            message = String.format(getString(R.string.error_msg_not_found_ssid), getString(R.string.mp_home_pinsetting_search_button_title)) + "\n"
                    + getString(R.string.error_msg_not_match_pincode);
        } else if (errCode.equals("ERROR_CANNOT_CHANGE_NETWORK")) {
            message = String.format(getString(R.string.error_msg_not_found_ssid), getString(R.string.mp_home_pinsetting_search_button_title)) + "\n"
                    + getString(R.string.error_msg_cannot_change);
        } else if (errCode.equals("ERROR_CANNOT_CHANGE_PROFILE")) {
            message = String.format(getString(R.string.error_msg_not_found_ssid), getString(R.string.mp_home_pinsetting_search_button_title)) + "\n"
                    + getString(R.string.error_msg_cannot_change_profile);
        } else if (errCode.equals("ERROR_NOT_MATCH_SECURITY_KEY")) {
            message = String.format(getString(R.string.error_msg_not_found_ssid), getString(R.string.mp_home_pinsetting_search_button_title)) + "\n"
                    + getString(R.string.error_msg_cannot_change);
        } else {
            message = getString(R.string.mp_search_fail_error);
        }
        return message;
    }

    private void deleteLastDigit() {
        // With pinIndex 0 the decrement gives -1, which is clamped back to 0, so deleting on an
        // empty PIN just clears slot 0 again. With pinIndex 3, slot 2 is cleared and becomes the
        // next slot to fill.
        if (--pinIndex < 0) {
            pinIndex = 0;
        }
        pinDigits[pinIndex].setText(null);
        pinIndicators[pinIndex].setSelected(false);
    }

    /**
     * Concatenates the four slots. Cleared slots hold empty text, so the length equals the number
     * of filled digits, for example "12" after two presses.
     */
    private String getPin() {
        StringBuilder sb = new StringBuilder();
        for (TextView tv : pinDigits) {
            sb.append(tv.getText());
        }
        return sb.toString();
    }

    /**
     * Callers check isPinIncomplete first, since pinIndex 4 would index past the arrays.
     */
    private void addDigit(int digit) {
        pinDigits[pinIndex].setText(String.valueOf(digit));
        pinIndicators[pinIndex].setSelected(true);
        pinIndex++;
        // The fourth digit makes the PIN live again. If a search is still running, the loading
        // dialog waits for the finish-all broadcast to call tryConnect; otherwise tryConnect runs
        // after 100 ms.
        if (pinIndex >= pinDigits.length) {
            pinIgnored = false;
            if (SearchManager.getInstance().isSearching()) {
                showLoadingDialog(getResources().getString(R.string.mp_loading_text_complete_search), true);
            } else {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        tryConnect();
                    }
                }, 100);
            }
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    public static WifiPinFragment newInstance() {
        WifiPinFragment fragment = new WifiPinFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the application context; updateNetwork uses it to read the current network
        // id.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        searchFinished = false;
        networkChanged = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pin, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clearPin();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters from both sources, matching the two registrations in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(networkReceiver);
        getActivity().unregisterReceiver(networkReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("MP_SearchManagerDidStartSearchDevices");
        filter.addAction("MP_SearchManagerDidUpdateFoundDevices");
        filter.addAction("MP_SearchManagerDidFinishSearchDevices");
        filter.addAction("MP_SearchManagerDidFinishAllSearchDevices");
        filter.addAction("MP_SearchManagerWillChangeNetwork");
        filter.addAction("MP_SearchManagerDidChangeNetwork");
        filter.addAction("MP_SearchManagerDidFailToChangeNetwork");
        filter.addAction("MP_SearchManagerDidCancelToChangeNetwork");
        filter.addAction("MP_SearchManagerRequestToEnterPassword");
        filter.addAction("MP_SearchManagerWillRecoverNetwork");
        filter.addAction("MP_SearchManagerDidRecoverNetwork");
        filter.addAction("MP_SearchManagerDidFailToRecoverNetwork");
        // SearchManager actions go through the local broadcast manager. Connectivity changes are
        // system broadcasts, so they need the activity registration below.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(networkReceiver, filter);
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkReceiver, filter);

        // Resuming before any search has finished forces a new search; after a finished one, the
        // existing results are kept.
        if (!searchFinished) {
            updateNetwork(true);
        }
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        pinDigits[0] = root.findViewById(R.id.pin0);
        pinDigits[1] = root.findViewById(R.id.pin1);
        pinDigits[2] = root.findViewById(R.id.pin2);
        pinDigits[3] = root.findViewById(R.id.pin3);
        pinIndicators[0] = root.findViewById(R.id.pinIndicator0);
        pinIndicators[1] = root.findViewById(R.id.pinIndicator1);
        pinIndicators[2] = root.findViewById(R.id.pinIndicator2);
        pinIndicators[3] = root.findViewById(R.id.pinIndicator3);

        MP_NumberPad numberPad = root.findViewById(R.id.numberPad);
        numberPad.setup(false);
        numberPad.setOnPadKeyListener(new MP_NumberPad.PadKeyListener() {

            @Override
            public void onKeyPressed(int key) {
                // Keys 0 to 9 are digits, 10 clears and 11 deletes. Digits beyond the fourth are
                // ignored.
                if (key < 10) {
                    // 0 ~ 9
                    if (isPinIncomplete()) {
                        addDigit(key);
                    }
                } else if (key == 10) {
                    // Clear all digits
                    clearPin();
                } else if (key == 11) {
                    // Delete the last digit
                    deleteLastDigit();
                }

            }
        });

        // Starts with empty slots and pinIndex 0.
        clearPin();

        root.findViewById(R.id.link_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof ControlFragment) {
                    ((ControlFragment) parentFragment).showTutorial(true);
                }
            }
        });
    }

    @Override
    public void onDialogResult(BaseDialogFragment dialog, int resultCode) {
        super.onDialogResult(dialog, resultCode);
        // Dialogs are told apart by tag. A submitted password (result 0) shows loading while the
        // switch continues; a cancelled one needs nothing here.
        if (dialog.getDialogTag().equals(PasswordDialog.TAG)) {
            if (resultCode == 0) {
                showLoadingDialog(getString(R.string.wifi_connecting), true);
            }
        } else if (dialog.getDialogTag().equals(PinCodeDialog.TAG)) {
            // Result 0 means the user picked one of several matching devices, read from
            // select_device; any other result abandons the PIN. Both extras are removed
            // afterwards, so the next round starts without them.
            if (resultCode == 0) {
                IEU_Device device = (IEU_Device) getExtra("select_device");
                connectDevice(device);
            } else {
                dismissLoading();
                resetConnection();
            }
            removeExtra("select_device");
            removeExtra("found_devices");
        }
    }

    private void showError(String message) {
        // Skipped when detached, because broadcasts and delayed calls can arrive without an
        // activity to build the alert on.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.base_AlertDialogStyle);
            builder.setTitle("");
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.mp_common_ok), null);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            DialogTracker.getInstance().show(dialog);
        }
    }

    // Restarts the search when forced or when the Wi-Fi network has changed.
    private void updateNetwork(boolean force) {
        // getNetworkId gives -1 when not connected. Example: with lastNetworkId 3 and the current
        // id 7, a search starts and 7 is stored; a later non-forced call still on 7 does nothing.
        WifiInfo info = wifiManager.getConnectionInfo();
        int netId = info.getNetworkId();
        if (force || netId != lastNetworkId) {
            SearchManager.getInstance().startSelectSearch();
            lastNetworkId = netId;
        }
    }
}
