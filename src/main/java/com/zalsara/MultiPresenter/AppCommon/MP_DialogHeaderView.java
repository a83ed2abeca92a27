/*
 * Wraps a header bar for dialogs: after inflation it finds a title, a cancel control and a done
 * control with their labels, and forwards taps on the two controls to a DialogHeaderListener.
 * Setters change the label texts, the title and control visibility, and they rely on the lookups
 * in onFinishInflate having run.
 */
package com.zalsara.MultiPresenter.AppCommon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.zalsara.MultiPresenter.R;

public class MP_DialogHeaderView extends AppBarLayout {
    public interface DialogHeaderListener {
        void onCancel();
        void onDone();
    }

    private TextView titleView;
    private View cancelButton;
    private TextView cancelLabel;
    private View doneButton;
    private TextView doneLabel;

    /**
     * Starts as a no-op listener, so taps before any registration do nothing; passing null to
     * setOnItemClickListener also makes taps do nothing, because of the null checks in the click
     * handlers.
     */
    private DialogHeaderListener listener = new DefaultDialogHeaderListener();

    public MP_DialogHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated children must include all five ids, since the click setup below calls
        // methods on the two button views.
        titleView       = findViewById(R.id.mp_dialog_header_title);
        cancelButton    = findViewById(R.id.mp_dialog_header_cancel_button);
        cancelLabel     = findViewById(R.id.mp_dialog_header_cancel_label);
        doneButton      = findViewById(R.id.mp_dialog_header_done_button);
        doneLabel       = findViewById(R.id.mp_dialog_header_done_label);

        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onCancel();
            }
        });

        doneButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onDone();
            }
        });
    }

    public void setCancelButtonTitle(String value) {
        cancelLabel.setText(value);
    }

    public void setDoneButtonTitle(String value) {
        doneLabel.setText(value);
    }

    /**
     * true hides with GONE, so the hidden control also gives up its layout space; false shows it
     * again.
     */
    public void setHiddenCancelButton(boolean value) {
        cancelButton.setVisibility(value ? GONE : VISIBLE);
    }

    public void setHiddenDoneButton(boolean value) {
        doneButton.setVisibility(value ? GONE : VISIBLE);
    }

    public void setOnItemClickListener(DialogHeaderListener listener) {
        this.listener = listener;
    }

    public void setTitle(String value) {
        titleView.setText(value);
    }

    public static class DefaultDialogHeaderListener implements DialogHeaderListener {

        @Override
        public void onCancel() {}

        @Override
        public void onDone() {}
    }
}
