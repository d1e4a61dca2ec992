package com.lorlador.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.R;

/**
 * Non-cancelable error dialog with a single OK button. Title, message and finish flag live in the
 * arguments bundle, so they survive recreation.
 */
public class ErrorAlertDialogFragment extends DialogFragment {

	private static final String TAG = ErrorAlertDialogFragment.class.getSimpleName();

	public static final String ERROR_DIALOG_TITLE = "error_dialog_title";
	
	public static final String ERROR_DIALOG_MESSAGE = "error_dialog_message";
	
	public static final String ERROR_DIALOG_FINISH_ON_CLICK = "error_dialog_finish_on_click";
	
	/**
	 * Show general error dialog
	 * 
	 * @param title the dialog title
	 * @param message the dialog message
	 * @param finishOnOK if true, clicking OK finishes the activity instead of dismissing the dialog
	 * @return ErrorAlertDialogFragment
	 */
	public static ErrorAlertDialogFragment newInstance(String title, String message, boolean finishOnOK){
		ErrorAlertDialogFragment f = new ErrorAlertDialogFragment();
		Bundle bd = new Bundle();
		bd.putString(ERROR_DIALOG_TITLE, title);
		bd.putString(ERROR_DIALOG_MESSAGE, message);
		bd.putBoolean(ERROR_DIALOG_FINISH_ON_CLICK, finishOnOK);
		f.setArguments(bd);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes. onDestroyView checks this flag.
		setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		String title = getArguments().getString(ERROR_DIALOG_TITLE);
		String message = getArguments().getString(ERROR_DIALOG_MESSAGE);
		final boolean finishOnClick = getArguments().getBoolean(ERROR_DIALOG_FINISH_ON_CLICK);
		return new AlertDialog.Builder(getActivity())
		.setTitle(title)
		.setMessage(message)
		.setNeutralButton(R.string.general_error_dialog_response_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When true, OK ends the host activity. Otherwise only the dialog closes.
				if(finishOnClick){
					getActivity().finish();
				}else{
					dialog.dismiss();
				}
			}
		})
		.setCancelable(false)
		.create();
	}
	
    /**
     * Clears the dismiss message so the retained dialog is not dismissed
     * when its view is destroyed, e.g. on screen rotation.
     */
    @Override
    public void onDestroyView() {
        // Only a retained instance with an existing dialog clears the message. Otherwise the base
        // class handles dismissal as usual.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        
        super.onDestroyView();
    }
}
