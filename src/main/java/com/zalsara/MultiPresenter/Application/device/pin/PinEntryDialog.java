/*
 * Collects a four-digit PIN from an on-screen number pad for the device the host activity holds
 * under "select_device", and reports whether it matches. Each digit key fills the next of four
 * digit labels and lights its indicator, and filling the fourth schedules checkPin 100 ms later. A
 * match sets result code 0 and dismisses, a mismatch clears the entry and shows the error label,
 * and cancel sets -1 and dismisses. enteredCount is the shared cursor into both view arrays and
 * stays within 0 to 4.
 */
package com.zalsara.MultiPresenter.Application.device.pin;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrolor.ieulite.IEU_Device;
import com.zalsara.MultiPresenter.AppCommon.MP_DialogHeaderView;
import com.zalsara.MultiPresenter.AppCommon.MP_NumberPad;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.R;

public class PinEntryDialog extends BaseDialogFragment {
    public static String tag = PinEntryDialog.class.getName();

    /**
     * Parallel arrays: slot i of each belongs to the i-th digit, and their length sets the PIN
     * length to four.
     */
    private TextView[] digitViews = new TextView[4];
    private View[] indicatorViews = new View[4];
    private TextView errorView;
    private IEU_Device device;

    /**
     * Number of digits entered, which is also the index of the next slot to fill.
     */
    private int enteredCount = 0;

    private boolean hasRoomForDigit() {
        return enteredCount < digitViews.length;
    }

    private void checkPin() {
        // Joins all four labels; this runs only after the fourth digit is entered.
        String pin = getEnteredPin();

        if (device.isEqualToPIN(pin)) {
            // 0 reports a matching PIN, -1 a cancelled entry
            setResultCode(0);
            dismiss();
        } else {
            // clearPin hides the error label, so the label is shown after it and stays visible for
            // the next attempt.
            clearPin();
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void clearPin() {
        for (int i = 0; i < digitViews.length; ++i) {
            // Null slots are skipped because the arrays are filled only in onConfigureDialog.
            if (digitViews[i] != null) {
                digitViews[i].setText(null);
                indicatorViews[i].setSelected(false);
            }
        }

        enteredCount = 0;
        errorView.setVisibility(View.INVISIBLE);
    }

    private void deleteDigit() {
        // Moves the cursor back to the last filled slot, clamped at 0, so delete on an empty entry
        // just empties slot 0 again. E.g. with 3 digits the count becomes 2 and slot 2 is cleared.
        --enteredCount;
        if (enteredCount < 0) {
            enteredCount = 0;
        }

        digitViews[enteredCount].setText(null);
        indicatorViews[enteredCount].setSelected(false);
        errorView.setVisibility(View.INVISIBLE);
    }

    private String getEnteredPin() {
        StringBuilder buffer = new StringBuilder();

        for (TextView digitView : digitViews) {
            // An empty label adds nothing, so the string has as many characters as there are
            // filled slots.
            buffer.append(digitView.getText());
        }

        return buffer.toString();
    }

    private void appendDigit(int digit) {
        // Callers must check hasRoomForDigit first, since enteredCount indexes the arrays
        // directly.
        digitViews[enteredCount].setText(String.valueOf(digit));
        indicatorViews[enteredCount].setSelected(true);
        enteredCount++;

        // The fourth digit triggers the check 100 ms later through a Handler on this thread, so
        // that digit and its indicator can be drawn before checkPin may clear them.
        if (enteredCount >= digitViews.length) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkPin();
                }
            }, 100);

        }

        errorView.setVisibility(View.INVISIBLE);
    }

    public static PinEntryDialog newInstance() {
        return new PinEntryDialog();
    }

    @Override
    public String getDialogTag() {
        return tag;
    }

    @Override
    public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_pin_entry, null, false);
    }

    @Override
    public void onConfigureDialog(Dialog dialog) {
        MP_DialogHeaderView headerView = dialog.findViewById(R.id.dialogHeaderView);
        headerView.setTitle(getString(R.string.mp_string_projector_pin));
        headerView.setHiddenDoneButton(true);
        headerView.setCancelButtonTitle(getString(R.string.mp_string_cancel));
        headerView.setOnItemClickListener(new MP_DialogHeaderView.DefaultDialogHeaderListener() {
            @Override
            public void onCancel() {
                setResultCode(-1);
                dismiss();
            }
        });

        digitViews[0] = dialog.findViewById(R.id.tf1Label);
        digitViews[1] = dialog.findViewById(R.id.tf2Label);
        digitViews[2] = dialog.findViewById(R.id.tf3Label);
        digitViews[3] = dialog.findViewById(R.id.tf4Label);

        indicatorViews[0] = dialog.findViewById(R.id.indicator1View);
        indicatorViews[1] = dialog.findViewById(R.id.indicator2View);
        indicatorViews[2] = dialog.findViewById(R.id.indicator3View);
        indicatorViews[3] = dialog.findViewById(R.id.indicator4View);

        errorView = dialog.findViewById(R.id.errorLabel);
        TextView nameView = dialog.findViewById(R.id.deviceNameLabel);
        TextView ipAddrView = dialog.findViewById(R.id.ipAddrLabel);

        MP_NumberPad pad = dialog.findViewById(R.id.numpapd);
        pad.setup(false);
        pad.setOnPadKeyListener(new MP_NumberPad.PadKeyListener() {
            @Override
            public void onKeyPressed(int key) {
                // Digits are dropped once all four slots are full; keys above 11 do nothing.
                if (key < 10) {
                    if (hasRoomForDigit()) {
                        appendDigit(key);
                    }
                } else if (key == 10) {
                    // clear
                    clearPin();
                } else if (key == 11) {
                    //delete
                    deleteDigit();
                }
            }
        });

        // Starts from an empty entry with the error hidden; errorView must be bound before this
        // call.
        clearPin();

        nameView.setText(device.name());
        ipAddrView.setText(device.ipV4AddrStr());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate so it is set before onConfigureDialog shows its name and address and
        // before checkPin compares against it.
        device = (IEU_Device)(queryActivity("select_device"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clearPin();
    }
}
