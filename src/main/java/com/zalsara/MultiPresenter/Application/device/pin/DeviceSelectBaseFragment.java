package com.zalsara.MultiPresenter.Application.device.pin;

import android.app.Activity;

import com.zenrolor.ieulite.IEU_Device;
import com.zalsara.MultiPresenter.AppCommon.base.BaseActivity;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.Application.tabs.fragments.MessageDialogFragment;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.ProjectorManager;
import com.zalsara.MultiPresenter.manager.SearchManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for device-picking screens. The device waiting for PIN entry is passed through the
 * "select_device" extra: the PIN dialog reads it in its onCreate, and onDialogResult removes it
 * afterwards.
 */
public abstract class DeviceSelectBaseFragment extends BaseFragment {
    protected int panelHeight;

    private boolean editMode;

    /**
     * Selects device
     * Whether a device is available by PIN or not will be judged internally.
     */
    protected void selectDevice(IEU_Device device) {
        // A device with a PIN is handed on only after the PIN dialog reports a match; see
        // onDialogResult.
        if (device.isAvailablePIN()) {
            putExtra("select_device", device);
            showDialog(PinEntryDialog.newInstance());
        } else {
            connectDevice(device);
        }
    }

    /**
     * Passes a single device to the projector manager.
     */
    protected void connectDevice(IEU_Device device) {
        List<IEU_Device> devices = new ArrayList<>();
        devices.add(device);

        // The disconnect item and keep-screen-on are turned on only when prepareDevices accepts
        // the list.
        if (ProjectorManager.getInstance().prepareDevices(devices)) {
            showLoadingDialog(getString(R.string.MP_Connecting), true);
            ((BaseActivity)getActivity()).keepScreenOn();
        }
    }

    protected boolean isEditMode() {
        return editMode;
    }

    public void onReset() { };

    public void onCancelled() { };

    public void clearSelection() {
        SearchManager.getInstance().clearSelection();
    }

    protected void toggleSelection(IEU_Device device) {
        // A selected device can always be deselected. A new one is added only while the selection
        // is below the projector manager's maximum; at the limit the tap does nothing.
        if (SearchManager.getInstance().isSelected(device)) {
            SearchManager.getInstance().removeSelectedDevice(device);
        } else if (ProjectorManager.getInstance().getMaxProjectorCount() > SearchManager.getInstance().getSelectedDevices().size()) {
            if (device.isAvailablePIN()) {
                putExtra("select_device", device);
                showDialog(PinEntryDialog.newInstance());
            } else {
                SearchManager.getInstance().selectDevice(device);
            }
        }
    }

    /**
     * Sets the height in pixels that the host gives the panel.
     */
    public void setPanelHeight(int height) {
        panelHeight = height;
    }

    /**
     * Sets edit mode: while it is on, a device whose PIN was accepted is only added to the
     * selection; otherwise it is connected right away.
     */
    public void setEditMode(boolean flag) {
        editMode = flag;
    }

    @Override
    public void onDialogResult(BaseDialogFragment dialog, int resultCode) {
        super.onDialogResult(dialog, resultCode);

        if (dialog.getDialogTag().equals(PinEntryDialog.tag)) {
            // the PIN dialog reports 0 when the entered PIN matched
            if (resultCode == 0) {
                IEU_Device device = (IEU_Device)getExtra("select_device");

                // Edit mode only adds the device to the selection; otherwise it is connected at
                // once, as described on the setter.
                if (editMode) {
                    SearchManager.getInstance().selectDevice(device);
                } else {
                    connectDevice(device);
                }
            }

            // Removed on both a match and a cancel, so a later dialog result cannot pick up an old
            // device.
            removeExtra("select_device");
        } else if (dialog.getDialogTag().equals(MessageDialogFragment.TAG)) {
            if (resultCode == Activity.RESULT_OK) {
                onReset();
            }
        }
    }
}
