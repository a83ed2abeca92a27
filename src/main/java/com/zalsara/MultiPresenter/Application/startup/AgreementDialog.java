/*
 * Shows the usage agreement as a local HTML page in a web view inside a dialog that the user can
 * leave only through its accept button. The header's cancel and done buttons are hidden and the
 * dialog is made non-cancelable, so back presses and outside taps do not close it. Accepting
 * simply dismisses the dialog.
 */
package com.zalsara.MultiPresenter.Application.startup;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.zalsara.MultiPresenter.AppCommon.MP_DialogHeaderView;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.R;

public class AgreementDialog extends BaseDialogFragment {
    /**
     * Returned as the dialog tag so other code can recognise results that come from this dialog.
     */
    public static String className = AgreementDialog.class.getName();

    private void dismissDialog() {
        dismiss();
    }

    public static AgreementDialog newInstance() {
        return new AgreementDialog();
    }

    @Override
    public String getDialogTag() {
        return AgreementDialog.className;
    }

    @Override
    public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_agreement, null, false);
    }

    @Override
    public void onConfigureDialog(Dialog dialog) {
        super.onConfigureDialog(dialog);

        MP_DialogHeaderView dialogHeaderView = dialog.findViewById(R.id.dialogHeaderView);
        dialogHeaderView.setTitle(getString(R.string.agreement));
        dialogHeaderView.setHiddenCancelButton(true);
        dialogHeaderView.setHiddenDoneButton(true);

        WebView webView = dialog.findViewById(R.id.webView);
        Button acceptButton = dialog.findViewById(R.id.acceptButton);

        // Loads agreement.html, which is bundled as a raw resource in the app package, rather than
        // a page from the network.
        webView.loadUrl("file:///android_res/raw/agreement.html");
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Blocks dismissal by back press or outside touch, leaving the accept button as the only
        // way out.
        setCancelable(false);
    }
    
}
