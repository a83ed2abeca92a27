/*
 * Dialog that shows and changes whether automatic version checks are enabled, and can start a
 * check right away. Two left-check cells write the AppPreferences flag through
 * setAutoCheckEnabled, which then redraws both checks from the stored value. Pressing Button_B
 * shows a touch-blocking overlay and sends Commands.CHECK_VERSION to the listener. A local
 * broadcast announcing that the check has finished hides the overlay again. The receiver is
 * registered only between onResume and onPause, and onResume shows the overlay again if
 * VersionChecker is still checking.
 */
package com.zalsara.MultiPresenter.Application.Contents.Settings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalsara.MultiPresenter.AppCommon.MP_DialogHeaderView;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.Commands;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.manager.VersionChecker;

/**
 * This dialog lets the user turn automatic update checks on or off and check for updates now.
 */
public class UpdateCheckDialogFragment extends BaseDialogFragment{
    public static String updateCheckTag = UpdateCheckDialogFragment.class.getName();

    private MP_DialogHeaderView headerView;
    private MP_SettingCell disableCell;
    private MP_SettingCell enableCell;

    /**
     * Covers the dialog while a check runs. Its visibility is changed only through showOverlay and
     * hideOverlay.
     */
    private View overlayView;

    /**
     * Hides the overlay once the version check has finished, whatever its result.
     */
    private BroadcastReceiver versionCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideOverlay();
        }
    };

    private void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    public static UpdateCheckDialogFragment newInstance() {
        return new UpdateCheckDialogFragment();
    }

    private void showOverlay() {
        overlayView.setVisibility(View.VISIBLE);
    }

    /*
    LifeCycle
     */

    @Override
    public String getDialogTag() {
        return updateCheckTag;
    }

    @Override
    public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_update_checker, null, false);
    }

    @Override
    public void onConfigureDialog(Dialog dialog) {
        super.onConfigureDialog(dialog);

        headerView = dialog.findViewById(R.id.DialogHeaderView);
        headerView.setTitle(getString(R.string.title_check_update));
        headerView.setHiddenCancelButton(false);
        headerView.setCancelButtonTitle(getString(R.string.modal_close));
        headerView.setHiddenDoneButton(true);
        // The header shows only a close button, which dismisses the dialog just as Button_A does.
        headerView.setOnItemClickListener(new MP_DialogHeaderView.DefaultDialogHeaderListener() {
            @Override
            public void onCancel() {
                dismiss();
            }
        });

        disableCell = dialog.findViewById(R.id.Cell_CheckNo);
        disableCell.setTitleText(getString(R.string.modal_no));
        disableCell.setLeftCheckMode(true);
        disableCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAutoCheckEnabled(false);
            }
        });

        enableCell = dialog.findViewById(R.id.Cell_CheckYes);
        enableCell.setTitleText(getString(R.string.modal_yes));
        enableCell.setLeftCheckMode(true);
        enableCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAutoCheckEnabled(true);
            }
        });

        overlayView = dialog.findViewById(R.id.ViewOverlay);
        //Swallow touches while the overlay is shown
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the cells and buttons under a visible
                // overlay receive none.
                return true;
            }
        });

        dialog.findViewById(R.id.Button_B).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is shown before the command is sent, so the user cannot press again
                // or change the setting while the check runs. It stays until the finish broadcast
                // arrives or the dialog pauses.
                showOverlay();
                // getListener comes from BaseDialogFragment; this dialog does not run the check
                // itself.
                getListener().onEvent(Commands.CHECK_VERSION);
            }
        });

        dialog.findViewById(R.id.Button_A).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Sets the initial checks from the stored preference once both cells have been found.
        refreshCheckedState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hiding the overlay on pause pairs with onResume. A finish broadcast sent while the
        // dialog is paused is missed, so isChecking decides on return whether the overlay comes
        // back.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(versionCheckReceiver);

        hideOverlay();
    }

    @Override
    public void onResume() {
        super.onResume();

        //We are listening for the version checker.
        IntentFilter filter = new IntentFilter();
        filter.addAction("kMP_VersionCheckManagerDidCheckVersion");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(versionCheckReceiver, filter);

        if (VersionChecker.getInstance().isChecking()) {
            showOverlay();
        }
    }

    /*
    Public
     */

    public void setAutoCheckEnabled(boolean enabled) {
        // Stores the choice and then redraws both cells from the stored value rather than from the
        // argument.
        AppPreferences.getInstance().setVersionCheck(getActivity(), enabled);

        refreshCheckedState();
    }

    public void refreshCheckedState() {
        // Exactly one cell is checked: a stored true checks enableCell, and anything else checks
        // disableCell.
        if (AppPreferences.getInstance().isVersionCheck(getActivity())) {
            disableCell.setChecked(false);
            enableCell.setChecked(true);
        } else {
            disableCell.setChecked(true);
            enableCell.setChecked(false);
        }
    }
}
