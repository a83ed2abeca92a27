/*
 * Top-level settings menu with four cells, each of which opens another settings screen through
 * navigateTo. The output cell also shows the name of the stored standby image type as detail text.
 * That text is refreshed on every resume, so it reflects a choice made in DisplayModeFragment once
 * the user navigates back.
 */
package com.zalsara.MultiPresenter.Application.Contents.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;

/**
 * This is the fragment that lists all the settings the user can touch.
 */
public class SettingsMenuFragment extends BaseFragment {
    public static String settingsMenuTag = SettingsMenuFragment.class.getName();

    /**
     * Assigned in onViewCreated. refreshOutputModeText uses outputModeCell, so it relies on the
     * view being created before onResume runs.
     */
    private MP_SettingCell imageCell;
    private MP_SettingCell connectionCell;
    private MP_SettingCell outputModeCell;
    private MP_SettingCell informationCell;

    public static SettingsMenuFragment newInstance() {
        return new SettingsMenuFragment();
    }

    /**
     * Opened by informationCell, whose title comes from R.string.StrId_laserCap.
     */
    private void openInformation() {
        navigateTo(SettingsFragment.newInstance());
    }

    private void openImageQualitySettings() {
        navigateTo(ImageQualityFragment.newInstance());
    }

    private void openConnectionSettings() {
        navigateTo(ConnectionSettingsFragment.newInstance());
    }

    private void openDisplayModeSettings() {
        navigateTo(DisplayModeFragment.newInstance());
    }

    /**
     * Maps the stored type to the same string resources that DisplayModeFragment uses for its cell
     * titles; for example, 3 shows standby_photo. A value outside 0 to 3 matches no case and
     * leaves the previous detail text in place.
     */
    private void refreshOutputModeText() {
        int type = AppPreferences.getInstance().getStandbyImageType(getActivity());
        switch (type) {
            case 0:
                outputModeCell.setDetailText(getString(R.string.standby_logo));
                break;
            case 1:
                outputModeCell.setDetailText(getString(R.string.standby_blue));
                break;
            case 2:
                outputModeCell.setDetailText(getString(R.string.standby_dark));
                break;
            case 3:
                outputModeCell.setDetailText(getString(R.string.standby_photo));
                break;
        }
    }

    /*
    Life Cycle
     */

    @Override
    public String getFragmentTag() {
        return settingsMenuTag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_menu, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on each resume because the screens opened from here set their own
        // titles through the same setTitle call.
        setTitle(getString(R.string.str_navi_settings));

        //Update the text showing the currently selected mode.
        refreshOutputModeText();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageCell = view.findViewById(R.id.Cell_Image);
        connectionCell = view.findViewById(R.id.Cell_Connection);
        outputModeCell = view.findViewById(R.id.Cell_Output);
        informationCell = view.findViewById(R.id.Cell_LaserCap);

        imageCell.setTitleText(getString(R.string.settings_image));
        imageCell.setAccessory(MP_SettingCell.Accessory.None);
        // The click listeners only navigate; no setting is changed from this screen.
        imageCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageQualitySettings();
            }
        });

        connectionCell.setTitleText(getString(R.string.title_settings_connection));
        connectionCell.setAccessory(MP_SettingCell.Accessory.None);
        connectionCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConnectionSettings();
            }
        });

        outputModeCell.setTitleText(getString(R.string.title_settings_output));
        // Only the output cell uses the Detail accessory, which carries the text set by
        // refreshOutputModeText. The other three cells use None.
        outputModeCell.setAccessory(MP_SettingCell.Accessory.Detail);
        outputModeCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDisplayModeSettings();
            }
        });

        informationCell.setTitleText(getString(R.string.StrId_laserCap));
        informationCell.setAccessory(MP_SettingCell.Accessory.None);
        informationCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInformation();
            }
        });
    }
}
