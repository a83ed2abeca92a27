package com.zalsara.MultiPresenter.Application.tabs.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.R;

/**
 * Shows a message with a single OK button. The message and the cancelable flag travel in the
 * arguments bundle.
 */
public class MessageDialogFragment extends BaseDialogFragment
{
	public static String TAG = MessageDialogFragment.class.getName();

	private String message;


	private void dismissWithResult()
	{
		// The result code is set before dismiss() is called.
		setResultCode(Dialog.BUTTON_POSITIVE);
		dismiss();
	}

	/** Setup arguments for dialog message fragment */
	public static MessageDialogFragment newInstance(String message, boolean cancelable)
	{
		MessageDialogFragment frag = new MessageDialogFragment();

		Bundle args = new Bundle();
		// The keys "msg" and "cancelable" must match the ones read in onCreate.
		args.putString("msg", message);
		args.putBoolean("cancelable", cancelable);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public String getDialogTag()
	{
		return TAG;
	}

	@Override
	public View createView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_message_dialog, null);
	}

	@Override
	public void onConfigureDialog(Dialog dialog)
	{
		super.onConfigureDialog(dialog);

		// Find widgets in view
		Button okButton = dialog.findViewById(R.id.dialog_ok_button_bg);
		TextView messageLabel = dialog.findViewById(R.id.dialog_message);

		// When the dialog is not cancelable the OK button is disabled, so this listener cannot
		// fire.
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissWithResult();
			}
		});
		// Disable button if we don't allow dialog to be cancelled
		okButton.setEnabled(isCancelable());

		// Set the message to display
		messageLabel.setText(message);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// An instance built without newInstance has no arguments, so getArguments() returns null
		// and the reads below throw.
		super.onCreate(savedInstanceState);

		// Grab message from fragment arguments
		message = getArguments().getString("msg");
		// Grab flag to determine if message can be cancelled
		setCancelable(getArguments().getBoolean("cancelable"));
	}
}
