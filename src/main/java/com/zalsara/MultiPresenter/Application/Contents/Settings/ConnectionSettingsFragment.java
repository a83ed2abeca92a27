/*
 * Shows three switch cells that mirror and change connection options held by two shared objects:
 * broadcast and connection-list use come from IEU_SearchDev, and easy connection comes from
 * IEU_EasyConnection. onViewCreated finds the cells and gives each a title, a switch accessory and
 * a change listener. It then copies the current shared values into the switches. Each listener
 * calls an apply method that pushes the switch state back to its shared object, so the shared
 * objects, not this fragment, hold the settings.
 */
package com.zalsara.MultiPresenter.Application.Contents.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.zenrolor.ieulite.IEU_EasyConnection;
import com.zenrolor.ieulite.IEU_SearchDev;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.R;

/**
 * This is the fragment that allows the user to adjust how he/she connects with other devices.
 */
public class ConnectionSettingsFragment extends BaseFragment{
    /**
     * The class name is used as the tag that getFragmentTag returns, so every instance reports the
     * same tag.
     */
    public static String connectionSettingsTag = ConnectionSettingsFragment.class.getName();

    /**
     * The cell fields are assigned in onViewCreated. The update and apply methods read them, so
     * those methods depend on the view already being created.
     */
    private MP_SettingCell broadcastCell;
    private MP_SettingCell connectionListCell;
    private MP_SettingCell easyConnectCell;

    public static ConnectionSettingsFragment newInstance() {
        return new ConnectionSettingsFragment();
    }

    /**
     * Reads the shared broadcast flag and sets the switch to it. It is called once at view
     * creation so the switch shows the stored value.
     */
    private void updateBroadcastSwitch() {
        boolean broadcasting = IEU_SearchDev.sharedSearchDevice().isUsingBroadcast();
        broadcastCell.setSwitchOn(broadcasting);
    }

    private void updateConnectionListSwitch() {
        boolean using = IEU_SearchDev.sharedSearchDevice().isUsingConnectionList();
        connectionListCell.setSwitchOn(using);
    }

    private void updateEasyConnectSwitch() {
        boolean using = IEU_EasyConnection.sharedEasyConnection().isUsingEasyCon();
        easyConnectCell.setSwitchOn(using);
    }

    /**
     * Writes to the shared object only when the switch differs from its current value. If setting
     * a switch from an update method fires the change listener, this comparison finds both values
     * equal and skips the setter, so loading the view writes nothing back.
     */
    private void applyBroadcastSetting() {
        boolean on = broadcastCell.isSwitchOn();
        if (on != IEU_SearchDev.sharedSearchDevice().isUsingBroadcast()) {
            IEU_SearchDev.sharedSearchDevice().setUsingBroadcast(on);
        }
    }

    private void applyConnectionListSetting() {
        boolean on = connectionListCell.isSwitchOn();
        if (on != IEU_SearchDev.sharedSearchDevice().isUsingConnectionList()) {
            IEU_SearchDev.sharedSearchDevice().setUsingConnectionList(on);
        }
    }

    private void applyEasyConnectSetting() {
        boolean on = easyConnectCell.isSwitchOn();
        if (on != IEU_EasyConnection.sharedEasyConnection().isUsingEasyCon()) {
            IEU_EasyConnection.sharedEasyConnection().setUsingEasyCon(on);
        }
    }

    /*
    LifeCycle
     */

    @Override
    public String getFragmentTag() {
        return connectionSettingsTag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection_settings, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.title_settings_connection));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        broadcastCell = view.findViewById(R.id.Cell_Broadcast);
        connectionListCell = view.findViewById(R.id.Cell_ConnectionList);
        easyConnectCell = view.findViewById(R.id.Cell_EasyConnection);

        broadcastCell.setTitleText(getString(R.string.StrId_optionbroadCast));
        broadcastCell.setAccessory(MP_SettingCell.Accessory.Switch);
        // Each toggle is applied at once. isChecked is not used because the apply method reads the
        // cell's own switch state.
        broadcastCell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyBroadcastSetting();
            }
        });

        connectionListCell.setTitleText(getString(R.string.StrId_optionreferDevices));
        connectionListCell.setAccessory(MP_SettingCell.Accessory.Switch);
        connectionListCell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyConnectionListSetting();
            }
        });

        easyConnectCell.setTitleText(getString(R.string.optionEasyConnection));
        easyConnectCell.setAccessory(MP_SettingCell.Accessory.Switch);
        easyConnectCell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyEasyConnectSetting();
            }
        });

        // These calls come after the listeners are attached, so the switches end up showing the
        // shared values whatever defaults the layout had.
        updateBroadcastSwitch();
        updateConnectionListSwitch();
        updateEasyConnectSwitch();
    }
}
