package com.lorlador.android.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.services.LorladorUploader;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;

/**
 * Dialog fragment that asks the user to confirm removing the file passed to
 * {@link ConfirmRemoveAfileUploadDialog#newInstance(FileToUpload)} from the
 * upload queue.
 */
public class ConfirmRemoveAfileUploadDialog extends DialogFragment {

	private static final String TAG = ConfirmRemoveAfileUploadDialog.class
			.getSimpleName();

	/**
	 * Factory method for ConfirmRemoveAfileUploadDialog objects
	 * 
	 * @param f
	 *            Uploading item
	 * 
	 * @return Instance of ConfirmRemoveAfileUploadDialog
	 */
	public static ConfirmRemoveAfileUploadDialog newInstance(FileToUpload f) {
		Bundle args = new Bundle();
		args.putParcelable("remove_upload_a_file", f);

		ConfirmRemoveAfileUploadDialog dlg = new ConfirmRemoveAfileUploadDialog();
		dlg.setArguments(args);

		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We don't want to reload the dialog upon orientation change.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());

		Bundle args = getArguments();
		// Reads the item stored under "remove_upload_a_file" by newInstance.
		final FileToUpload file = args
				.getParcelable("remove_upload_a_file");

		alertDialogBuilder
				.setTitle(getString(R.string.remove_a_file_upload_title));

		final String msg = getString(R.string.confirm_remove_a_file_upload,
				file.mName);
		// set dialog message
		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.confirm_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								LorladorDatabase db = LorladorDatabase
										.getInstance(getActivity());
								ApplicationPreferences prefs = new ApplicationPreferences(
										getActivity());

								// Cancels the live upload first, then removes the queue entry
								// stored under the current account's email.
								LorladorUploader.getInstance(
										getActivity().getApplication())
										.cancelUploadFile(file);

								db.removeFileFromUpload(file, prefs.getEmail(),
										false);

								LogUtil.d(TAG,
										"Cancel upload notified-----------");

								// The target gets RESULT_OK with the "file_name" extra.
								// The upload notification is dismissed only when a target
								// fragment is set.
								if (getTargetFragment() != null) {
									Intent data = new Intent();
									data.putExtra("file_name",
											file.mName);

									getTargetFragment().onActivityResult(
											getTargetRequestCode(),
											Activity.RESULT_OK, data);

									NotificationUtil.dismissNotification(
											getActivity(),
											NotificationUtil.NOTIFICATION_UPLOAD);
								}
							}
						})
				.setNegativeButton(getString(R.string.confirm_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// The cancel result carries the activity's own intent as its data,
								// not a fresh one.
								if (getTargetFragment() != null)
									getTargetFragment().onActivityResult(
											getTargetRequestCode(),
											Activity.RESULT_CANCELED,
											getActivity().getIntent());

								dialog.dismiss();
							}
						});

		return alertDialogBuilder.create();
	}

	/**
	 * This method is called when the fragment is no longer in use
	 */
	@Override
	public void onDestroyView() {

		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);

		// This runs on every view teardown, so the target also gets RESULT_CANCELED after a "Yes"
		// that already sent RESULT_OK. Targets must handle both results arriving.
		if (getTargetFragment() != null)
			getTargetFragment().onActivityResult(getTargetRequestCode(),
					Activity.RESULT_CANCELED, getActivity().getIntent());

		super.onDestroyView();
	}
}
