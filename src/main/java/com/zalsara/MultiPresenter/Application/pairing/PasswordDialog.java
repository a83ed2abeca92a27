/*
 * Collects a network password for the SSID passed to newInstance and shows it in a header-style
 * dialog with cancel and done buttons. Done hands a password of at least 8 characters to
 * SearchManager and closes with result 0. Cancel tells SearchManager to abandon the network change
 * and closes with -1. Shorter input shows an alert and leaves the dialog open. The input field
 * caps entry at 63 characters, so accepted lengths run from 8 to 63.
 */
package com.zalsara.MultiPresenter.Application.pairing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsara.MultiPresenter.AppCommon.MP_DialogHeaderView;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.Common.DialogTracker;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.SearchManager;

public class PasswordDialog extends BaseDialogFragment {

    /**
     * The host compares this value with getDialogTag() to tell which dialog produced a result.
     */
    public static String TAG = PasswordDialog.class.getName();

    private EditText passwordField;

    /**
     * The pending network change is cancelled before closing, and result -1 marks the refusal for
     * the host.
     */
    private void cancelPassword() {
        SearchManager.getInstance().cancelChangeNetwork();
        setResultCode(-1);
        dismiss();
    }

    private void submitPassword() {
        String password = passwordField.getText().toString();
        // Example: "abc12345" has 8 characters and is accepted; "abc1234" has 7, so the error
        // alert appears and the dialog stays open for another try.
        if (password.length() >= 8) {
            SearchManager.getInstance().setPassword(password);
            setResultCode(0);
            dismiss();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.base_AlertDialogStyle);
            builder.setTitle("");
            builder.setMessage(getString(R.string.error_incorrect_password));
            builder.setPositiveButton(getString(R.string.mp_common_ok), null);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            DialogTracker.getInstance().show(dialog);
        }
    }

    public static PasswordDialog newInstance(String ssid) {
        PasswordDialog dialog = new PasswordDialog();
        Bundle argument = dialog.getArguments();
        // The SSID is kept in the arguments so onConfigureDialog can read it back, including after
        // the fragment is recreated.
        argument.putString("ssid", ssid);
        return dialog;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_password, null);
    }

    @Override
    public void onConfigureDialog(Dialog dialog) {
        super.onConfigureDialog(dialog);

        MP_DialogHeaderView header = dialog.findViewById(R.id.header);
        header.setTitle(getString(R.string.btn_input_password));
        header.setCancelButtonTitle(getString(R.string.list_cancel));
        header.setDoneButtonTitle(getString(R.string.alert_yes));
        header.setOnItemClickListener(new MP_DialogHeaderView.DefaultDialogHeaderListener() {

            @Override
            public void onCancel() {
                cancelPassword();
            }

            @Override
            public void onDone() {
                submitPassword();
            }
        });

        TextView msgLbl = dialog.findViewById(R.id.msgLbl);
        passwordField = dialog.findViewById(R.id.txtPassword);
        String ssid = getArguments().getString("ssid");
        // The message resource is a format string, and the SSID fills its placeholder.
        String message = String.format(getString(R.string.msg_enter_password), ssid);
        msgLbl.setText(message);

        // Limits typing to 63 characters; with the 8-character minimum in submitPassword this
        // bounds the accepted passwords.
        InputFilter lengthFilters[] = new InputFilter[1];
        lengthFilters[0] = new InputFilter.LengthFilter(63);
        passwordField.setFilters(lengthFilters);

    }
}
