/*
 * Shows a read-only information dialog for one connected projector, with its name, IP address,
 * connection code, SSID and security key. onCreate finds the device by address among
 * ProjectorManager's connected projectors, and onConfigureDialog then fills one row per field from
 * its connectionInfo. A row is hidden when its value is null, and the header's cancel button,
 * which just dismisses, is its only action.
 */
package com.zalsara.MultiPresenter.Application.tabs.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrolor.ieulite.IEU_Device;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.AppCommon.MP_DialogHeaderView;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.manager.ProjectorManager;

public class DeviceInfoDialog extends BaseDialogFragment {
    public static String TAG = DeviceInfoDialog.class.getName();
    /**
     * Set only in onCreate and stays null when no connected projector has the stored address.
     */
    private IEU_Device device;

    private void closeDialog() {
        dismiss();
    }

    /**
     * The device's address travels in the arguments, so it survives re-creation. onCreate resolves
     * it to the connected device with that address, whatever its index is then.
     */
    public static DeviceInfoDialog newInstance(IEU_Device device) {
        DeviceInfoDialog fragment = new DeviceInfoDialog();
        Bundle args = new Bundle();
        args.putString("deviceAddress", device.ipV4AddrStr());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_info_dialog, null, false);
        return view;
    }

    @Override
    public void onConfigureDialog(Dialog dialog) {
        super.onConfigureDialog(dialog);

        // Done is hidden, so Cancel is the only button in the header.
        MP_DialogHeaderView headerView = dialog.findViewById(R.id.dialogHeaderView);
        headerView.setTitle(getString(R.string.MP_Information));
        headerView.setCancelButtonTitle(getString(R.string.MP_Cancel));
        headerView.setHiddenDoneButton(true);
        headerView.setOnItemClickListener(new MP_DialogHeaderView.DefaultDialogHeaderListener() {
            @Override
            public void onCancel() {
                closeDialog();
            }
        });

        // Each row has its own labelText and valueText, so lookups are scoped to the row view. A
        // row is GONE when its value is null, e.g. a device with no SSID shows no SSID row; the
        // text is still set, and TextView shows null as empty.
        View nameInfoItem = dialog.findViewById(R.id.nameInfoItem);
        nameInfoItem.setVisibility(device.connectionInfo().name() != null ? View.VISIBLE : View.GONE);
        TextView label = nameInfoItem.findViewById(R.id.labelText);
        label.setText(getString(R.string.MP_DeviceName));
        TextView value = nameInfoItem.findViewById(R.id.valueText);
        value.setText(device.connectionInfo().name());


        View ipInfoItem = dialog.findViewById(R.id.ipInfoItem);
        ipInfoItem.setVisibility(device.connectionInfo().ipV4AddrStr() != null ? View.VISIBLE : View.GONE);
        label = ipInfoItem.findViewById(R.id.labelText);
        label.setText(getString(R.string.MP_IPAddress));
        value = ipInfoItem.findViewById(R.id.valueText);
        value.setText(device.connectionInfo().ipV4AddrStr());


        View pinInfoItem = dialog.findViewById(R.id.pinInfoItem);
        pinInfoItem.setVisibility(device.connectionInfo().pinCode() != null ? View.VISIBLE : View.GONE);
        label = pinInfoItem.findViewById(R.id.labelText);
        label.setText(getString(R.string.MP_ConnectionCode));
        value = pinInfoItem.findViewById(R.id.valueText);
        value.setText(device.connectionInfo().pinCode());

        View ssidInfoItem = dialog.findViewById(R.id.ssidInfoItem);
        ssidInfoItem.setVisibility(device.connectionInfo().ssid() != null ? View.VISIBLE : View.GONE);
        label = ssidInfoItem.findViewById(R.id.labelText);
        label.setText(getString(R.string.MP_SSID));
        value = ssidInfoItem.findViewById(R.id.valueText);
        value.setText(device.connectionInfo().ssid());

        View securityKeyInfoItem = dialog.findViewById(R.id.securityKeyInfoItem);
        securityKeyInfoItem.setVisibility(device.connectionInfo().securityKey() != null ? View.VISIBLE : View.GONE);
        label = securityKeyInfoItem.findViewById(R.id.labelText);
        label.setText(getString(R.string.MP_SecurityKey));
        value = securityKeyInfoItem.findViewById(R.id.valueText);
        value.setText(device.connectionInfo().securityKey());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String address = getArguments().getString("deviceAddress");
        // The loop has no break, so if two connected projectors share the address, the last one
        // wins.
        for (int i = 0; i < ProjectorManager.getInstance().getConnectedCount(); i++) {
            if (ProjectorManager.getInstance().getProjector(i).ipV4AddrStr().equals(address)) {
                device = ProjectorManager.getInstance().getProjector(i);
            }
        }
        // A device no longer connected has nothing to show, so the dialog closes unshown.
        if (device == null) {
            setShowsDialog(false);
            dismiss();
        }
    }
}
