/*
 * Shows one text field, prefilled with the current user name and cut to 32 characters, that saves
 * when the keyboard's Done action is pressed with non-empty text. Focus is removed in onPause and
 * given back in onResume, and a focus listener hides the soft keyboard whenever the field loses
 * focus.
 */
package com.zalsara.MultiPresenter.Application.tabs.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.manager.ProjectorManager;

/**
 * Edits the user name held by ProjectorManager. Saving writes it through setUserName and pops
 * this page.
 */
public class NameEditFragment extends BaseFragment {
    public static String TAG = NameEditFragment.class.getName();
    private EditText nameEdit;
    /**
     * Reached only from the Done action after the empty check; the text is stored exactly as
     * typed, with no trimming.
     */
    private void saveName() {
        String name = nameEdit.getText().toString();
        ProjectorManager.getInstance().setUserName(name);
        popFragment();
    }

    public static NameEditFragment newInstance() {
        NameEditFragment fragment = new NameEditFragment();
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.name_edit_fragment, container, false);
    }

    /**
     * Dropping focusability here takes focus away, which lets the focus listener hide the soft
     * keyboard before the page leaves. onResume gives it back.
     */
    @Override public void onPause() {
        super.onPause();
        nameEdit.setFocusable(false);
    }

    @Override public void onResume() {
        super.onResume();
        // setFocusableInTouchMode(true) also makes the view focusable again, which undoes onPause.
        nameEdit.setFocusableInTouchMode(true);
        setTitle(getString(R.string.MP_UserName));
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameEdit = view.findViewById(R.id.nameEdit);
        nameEdit.setText(ProjectorManager.getInstance().getUserName());
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning true on empty text consumes the action, so nothing is saved and the
                // keyboard stays. After a save it returns false, so the default Done handling
                // still runs.
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                    if (textView.getText().length() <= 0) {
                        return true;
                    }
                    saveName();
                }
                return false;
            }
        });
        // This replaces any filters from the layout. LengthFilter cuts longer input, e.g. a pasted
        // 40-character name keeps its first 32.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(32);
        nameEdit.setFilters(FilterArray);

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // HIDE_NOT_ALWAYS asks the keyboard to close unless the user opened it
                    // explicitly; the window token ties the request to this field's window.
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }
}
