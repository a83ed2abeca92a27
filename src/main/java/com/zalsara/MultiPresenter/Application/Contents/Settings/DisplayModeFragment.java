/*
 * Lets the user choose the standby image type, which AppPreferences stores as an int. Types 0, 1
 * and 2 are picked directly from check cells, while 3, the photo option, opens an album picker
 * instead. Choosing 0 to 2 stores the value, makes ImageCaptureManager rebuild and apply its
 * output, and calls refreshSelection. refreshSelection reads the stored value back to set the
 * checks and the preview. While the fragment is resumed, a local broadcast about a device change
 * also triggers refreshSelection after a one-second delay.
 */
package com.zalsara.MultiPresenter.Application.Contents.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Photo.AlbumListFragment;
import com.zalsara.MultiPresenter.Application.capture.ImageCaptureManager;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;

/**
 * Lets the user pick the standby image type.
 */
public class DisplayModeFragment extends BaseFragment {
    public static String displayModeTag = DisplayModeFragment.class.getName();

    /**
     * Cells for types 0, 1 and 2 and for the photo option. The title each cell gets in
     * onViewCreated is what the user sees, whatever its view id.
     */
    private MP_SettingCell mode0Cell;
    private MP_SettingCell mode1Cell;
    private MP_SettingCell mode2Cell;
    private MP_SettingCell photoCell;

    private ImageView previewImage;

    public static DisplayModeFragment newInstance() {
        return new DisplayModeFragment();
    }

    //When the connected device changes, refresh the selection after a short delay
    private BroadcastReceiver deviceChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("MP_IEUManagerDidDeviceChangedView")) {
                // LocalBroadcastManager delivers on the main thread, so this Handler is bound to
                // the main looper and refreshSelection runs there 1000 ms later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshSelection();
                    }
                }, 1000);
            }
        }
    };

    /**
     * Type 3 is not stored here; it opens AlbumListFragment with argument 12 and leaves the stored
     * type unchanged. For 0 to 2, the preference is written before the capture manager calls.
     * refreshSelection then reads that same stored value, so tapping mode1Cell leaves only that
     * cell checked.
     */
    private void selectMode(int mode) {
        if (mode == 3) {
            navigateTo(AlbumListFragment.newInstance(12));
        } else {
            AppPreferences.getInstance().setStandbyImageType(getActivity(), mode);
            ImageCaptureManager.getInstance().renderOutput();

            ImageCaptureManager.getInstance().applyStandbyBitmap();
            ImageCaptureManager.getInstance().refreshStandby();

            refreshSelection();
        }
    }

    /**
     * Updates the check marks and the preview to match the stored standby image type.
     */
    public void refreshSelection() {
        // Example: a stored 2 checks only mode2Cell and gives the photo cell its Detail accessory
        // with empty detail text. A stored 3 clears all three checks and shows the photo cell as a
        // checked Check cell.
        int selectedMode = AppPreferences.getInstance().getStandbyImageType(getActivity());
        mode0Cell.setChecked(selectedMode == 0);
        mode1Cell.setChecked(selectedMode == 1);
        mode2Cell.setChecked(selectedMode == 2);

        if (selectedMode == 3) {
            photoCell.setAccessory(MP_SettingCell.Accessory.Check);
            photoCell.setChecked(true);
        } else {
            photoCell.setAccessory(MP_SettingCell.Accessory.Detail);
            photoCell.setDetailText("");
        }

        //Update the image
        previewImage.setImageBitmap(ImageCaptureManager.getInstance().getOutputBitmap());
    }

    /*
    Life Cycle
     */

    @Override
    public String getFragmentTag() {
        return displayModeTag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_display_mode, container, false);
    }

    @Override
    public void onPause() {
        // The receiver is unregistered before super.onPause, mirroring onResume, where
        // registration comes after super.onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceChangedReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.title_settings_output));

        //Listen for device changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("MP_IEUManagerDidDeviceChangedView");
        // LocalBroadcastManager only delivers intents that are sent through it inside this app's
        // process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceChangedReceiver, filter);

        // Runs on every resume so the checks and preview reflect a stored value that changed while
        // this screen was hidden.
        refreshSelection();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mode0Cell = view.findViewById(R.id.Cell_Dark);
        mode1Cell = view.findViewById(R.id.Cell_Blue);
        mode2Cell = view.findViewById(R.id.Cell_Logo);
        photoCell = view.findViewById(R.id.Cell_Photo);
        previewImage = view.findViewById(R.id.NonWhiteImageView_Preview);

        mode0Cell.setTitleText(getString(R.string.standby_logo));
        mode0Cell.setAccessory(MP_SettingCell.Accessory.Check);
        mode0Cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMode(0);
            }
        });

        mode1Cell.setTitleText(getString(R.string.standby_blue));
        mode1Cell.setAccessory(MP_SettingCell.Accessory.Check);
        mode1Cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMode(1);
            }
        });

        mode2Cell.setTitleText(getString(R.string.standby_dark));
        mode2Cell.setAccessory(MP_SettingCell.Accessory.Check);
        mode2Cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMode(2);
            }
        });

        photoCell.setTitleText(getString(R.string.standby_photo));
        // The photo cell gets no accessory here. refreshSelection sets it to Check or Detail
        // depending on the stored type.
        photoCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMode(3);
            }
        });
    }
}
