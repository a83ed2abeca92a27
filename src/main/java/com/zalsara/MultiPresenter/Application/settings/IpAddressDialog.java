/*
 * Lets the user type an IP address on an on-screen number pad and start a unicast search for it.
 * Pad keys edit addressText, which is capped at 15 characters, and each edit hides the error
 * label. Done passes the text to SearchManager.isValidIpAddress. A valid address starts the search
 * and closes the dialog, and an invalid one shows the error. Cancel sets result code -1 and
 * dismisses. The field opens filled with SearchManager's current unicast address. A guide overlay
 * on the pad appears on resume until its preference marks it shown, and the guide button forces it
 * at any time.
 */
package com.zalsara.MultiPresenter.Application.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsara.MultiPresenter.AppCommon.MP_DialogHeaderView;
import com.zalsara.MultiPresenter.AppCommon.MP_NumberPad;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.AppCommon.guide.GuideOverlay;
import com.zalsara.MultiPresenter.AppCommon.guide.GuideTarget;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.manager.SearchManager;

import java.util.Arrays;
import java.util.List;

public class IpAddressDialog extends BaseDialogFragment  {

    /**
     * The class name, returned by getDialogTag.
     */
    public static String TAG = IpAddressDialog.class.getName();

    private ScrollView scrollView;
    private TextView addressText;
    private TextView errorLabel;

    private boolean hasRoomForDigit() {
        return addressText.length() < 15;
    }

    private void clearInput() {
        // Empties the field and hides any earlier error before the field is prefilled.
        addressText.setText(null);
        errorLabel.setVisibility(View.INVISIBLE);

    }

    private void deleteLastDigit() {
        String inputStr = addressText.getText().toString();
        // On empty text nothing is removed, and the field is set to the same empty string.
        if (inputStr.length() > 0) {
            inputStr = inputStr.substring(0, inputStr.length() - 1);
        }
        addressText.setText(inputStr);
        errorLabel.setVisibility(View.INVISIBLE);
    }

    private void appendDecimalPoint() {
        String inputStr = addressText.getText().toString();
        // The dot is appended wherever the cursor text ends, with no check on its position;
        // submitAddress judges the whole string through isValidIpAddress.
        addressText.setText(inputStr += ".");
        errorLabel.setVisibility(View.INVISIBLE);

    }

    private void appendDigit(int digit) {
        String inputStr = addressText.getText().toString();
        addressText.setText(inputStr + String.valueOf(digit));
        errorLabel.setVisibility(View.INVISIBLE);

    }

    public static IpAddressDialog newInstance() {
        IpAddressDialog dialog = new IpAddressDialog();
        return dialog;
    }


    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public View createView(LayoutInflater layoutInflater, Bundle savedInstanceState) {

        return layoutInflater.inflate(R.layout.dialog_enter_address, null, false);
    }

    /**
     * Only an address that passes isValidIpAddress starts the search and closes the dialog.
     * Otherwise the dialog stays open with the error label shown so the input can be corrected.
     */
    private void submitAddress() {
        String addressStr = addressText.getText().toString();


        if (addressStr != null && SearchManager.getInstance().isValidIpAddress(addressStr)) {
            SearchManager.getInstance().startSearchByUnicast(addressStr);
            this.dismiss();


        } else {
            errorLabel.setVisibility(View.VISIBLE);


        }
    }

    @Override
    public void onConfigureDialog(Dialog dialog) {
        MP_DialogHeaderView headerView = dialog.findViewById(R.id.dialog_header);
        headerView.setTitle( getString( R.string.settings_ip_address_label));
        headerView.setCancelButtonTitle( getString( R.string.cancel_text));
        headerView.setDoneButtonTitle(getString( R.string.done_status));
        headerView.setOnItemClickListener(new MP_DialogHeaderView.DefaultDialogHeaderListener() {
            @Override
            public void onCancel() {
                // -1 is set only on cancel. The Done path dismisses without setting a result code.
                setResultCode(-1);
                dismiss();

            }

            @Override
            public void onDone() {
                submitAddress();
            }

        });


        addressText = dialog.findViewById(R.id.ip_address_text);
        errorLabel = dialog.findViewById(R.id.error_label);
        scrollView = dialog.findViewById(R.id.scroll_view);
        MP_NumberPad pad = dialog.findViewById(R.id.ip_address_pad);
        pad.setup(true);
        // Keys 10 and above 12 match no branch and change nothing.
        pad.setOnPadKeyListener(new MP_NumberPad.PadKeyListener() {
            @Override
            public void onKeyPressed(int key) {
                // 0-9 are digits, 12 is the dot key, 11 is delete
                if (key < 10) {
                    if (hasRoomForDigit()) {
                        appendDigit(key);

                    }
                } else if (key == 12) {
                    if (hasRoomForDigit()) {
                        appendDecimalPoint();


                    }

                } else if (key == 11) {
                    deleteLastDigit();

                }
            }
        });
        // clearInput runs first to hide the error label. The setText after it then replaces the
        // emptied text with the current unicast address.
        clearInput();
        addressText.setText( SearchManager.getInstance().getUnicastAddress() );

        View guideButton = dialog.findViewById(R.id.guide_button);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGuideIfNeeded(true);
            }
        });

    }

    private void showGuideIfNeeded(boolean override) {
        // override is true only from the guide button, which shows the overlay even after the
        // preference says it was shown.
        if (!AppPreferences.getInstance().isUiGuideShown(getActivity(), GuideOverlay.GuideType.IP_ADDRESS) || override) {
            View padView = getDialog().findViewById(R.id.ip_address_pad);
            final List<GuideTarget> targets = Arrays.asList(
                    new GuideTarget(padView, getString(R.string.tutorial_ip_address_text), GuideTarget.Alignment.CENTER, false, -1, 20)
            );

            // The scroll view is reset to the top first, and the overlay is added 100 ms later on
            // the pad's handler. It goes into the dialog window's decor view, so it covers the
            // whole dialog.
            scrollView.scrollTo(0, 0);
            padView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup parent = (ViewGroup) getDialog().getWindow().getDecorView();
                    GuideOverlay overlay = new GuideOverlay(getActivity());
                    overlay.setTargetList(targets);
                    overlay.setGuideType(GuideOverlay.GuideType.IP_ADDRESS);


                    overlay.showIn(parent);
                }
            }, 100);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes false, so the guide appears here only while the preference says it has not been
        // shown.
        showGuideIfNeeded(false);
    }


}
