/*
 * Base class for dialogs shown by BaseActivity. It builds a transparent, full-window dialog whose
 * content comes from the createView hook, and it goes fullscreen in landscape while its window has
 * focus. When shown, the dialog registers in the activity's dialog list. On dismissal it passes
 * its result code, kept in its arguments bundle, to the activity's top fragment and then
 * unregisters; a cancel first sets that code to -1.
 */
package com.zalsara.MultiPresenter.AppCommon.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalsara.MultiPresenter.Commands;
import com.zalsara.MultiPresenter.Common.FragmentHost;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Becomes null once detached, which turns queryActivity and setResult into no-ops.
     */
    private FragmentHost listener;
    /**
     * A host that does not implement FragmentHost fails at attach time with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (FragmentHost) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public Object queryActivity(String key) {
        if (getListener() != null) {
            return getListener().query(Commands.GET_ACTIVITY_ARGUMENTS, key);
        }
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The casts assume a BaseActivity host. Without an activity, neither the result report nor
        // the removal happens.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).notifyDialogResult(this, getResultCode());
            ((BaseActivity) getActivity()).removeDialog(this);
        }
    }

    /**
     * Remembers whether its window has focus, because the fullscreen flag is changed only while
     * focused. It reapplies the orientation rule each time focus changes.
     */
    class FocusDialog extends Dialog {


        private boolean focused;

        public FocusDialog(Context context) {
            super(context);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            focused = hasFocus;
            updateFullscreen(this);
        }

        public boolean isFocused() {
            return focused;
        }
    }

    /**
     * Creates an arguments bundle up front, because the result code is stored in it.
     */
    public BaseDialogFragment() {
        setArguments(new Bundle());
    }

    /**
     * Landscape adds the fullscreen flag; any other orientation clears it.
     */
    private void updateFullscreen(FocusDialog dialog) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(dialog);
        } else {
            clearFullscreen(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        setResultCode(-1);
    }

    /**
     * Reads 0 when nothing was set, and -1 after a cancel.
     */
    public int getResultCode(){
        return getArguments().getInt("resultCode", 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The cast relies on the dialog coming from onCreateDialog below, which builds a
        // FocusDialog.
        updateFullscreen((FocusDialog) getDialog());
    }

    public FragmentHost getListener() {
        return listener;
    }

    /**
     * Steps run in this order: untitled window, optional content, transparent background,
     * full-size layout, subclass hook, then the fullscreen rule. The show listener adds the dialog
     * to the activity's list only once it is actually on screen.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FocusDialog dialog = new FocusDialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // createView returns null by default, leaving the dialog without content until a subclass
        // overrides it (the window takes no null view).
        View content = createView(getActivity().getLayoutInflater(), savedInstanceState);
        if (content != null) dialog.setContentView(content);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        onConfigureDialog(dialog);
        updateFullscreen(dialog);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).addDialog(BaseDialogFragment.this);
                }
            }
        });
        return dialog;
    }

    public void setResultCode(int resultCode) {
        getArguments().putInt("resultCode", resultCode);
    }

    public void onConfigureDialog(Dialog dialog) {}

    public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        return null;
    }

    public void setFullscreen(FocusDialog dialog) {
        if (dialog != null && dialog.isFocused()) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public abstract String getDialogTag();

    /**
     * Stores the value in the host's shared extras under key, where fragments can read it with
     * getExtra.
     */
    public void setResult(String key, Object value) {
        if (getListener() != null) {
            getListener().onEvent(Commands.PUT_ACTIVITY_ARGUMENTS, key, value);
        }
    }

    public void clearFullscreen(FocusDialog dialog) {

        if (dialog != null && dialog.isFocused()) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
