/*
 * Asks for a folder name and starts a background task that creates the folder under a given
 * parent. newInstance stores the absolute parent path and the Lorlador path as arguments, and
 * onCreate copies them into fields once for the retained instance. onCreateDialog builds the name
 * field and the buttons, and the confirm listener reads those fields when the user accepts.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.tasks.CreateFolderTask;
import com.lorlador.android.views.FileNameInputFilter;

public class CreateFolderFragment extends DialogFragment {

	private EditText mFolderNameEditText;
	private String mAbsoluteParentPath;
	private String mLorladorPath;
	private String mFolderName;

	public static CreateFolderFragment newInstance(String absoluteParentPath,
			String lorladorPath) {
		final CreateFolderFragment fragment = new CreateFolderFragment();

		Bundle args = new Bundle();
		args.putString("absolute_parent_path", absoluteParentPath);
		args.putString("lorlador_path", lorladorPath);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We don't want to reload the dialog upon orientation change.
		setRetainInstance(true);

		Bundle args = getArguments();

		// Read once here rather than in onCreateDialog; since the instance is retained, these
		// fields survive rotation while the dialog is rebuilt.
		mAbsoluteParentPath = args.getString("absolute_parent_path");
		mLorladorPath = args.getString("lorlador_path");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_create_folder_dialog, null);

		// Reassigned each time the dialog is built, so the click listener always reads the field
		// of the dialog currently shown.
		mFolderNameEditText = (EditText) view
				.findViewById(R.id.create_folder_name);

		final FileNameInputFilter filter = new FileNameInputFilter(getActivity()
				.getApplicationContext());
		// Filters run in array order: FileNameInputFilter sees each edit first, then the length
		// filter caps the name at 64 characters.
		mFolderNameEditText.setFilters(new InputFilter[] { filter,
				new InputFilter.LengthFilter(64) });


		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.create_folder_title))
				.setView(view)
				.setPositiveButton(R.string.create_folder_positive,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
                            	
                            	String folderName = mFolderNameEditText.getText().toString();
                            	// Whitespace-only names are rejected: "   " trims to "" and shows
                            	// the toast without starting the task, while " a " passes and is
                            	// sent as typed.
                            	if(folderName.trim().equals("")){
                            		Toast.makeText(getActivity(), 
                            				R.string.folder_name_cant_be_empty, Toast.LENGTH_SHORT).show();
                            	}else{
									CreateFolderTask createFolder = new CreateFolderTask(
											getActivity(),
											((LorladorApplication)getActivity().getApplication()).getLorladorAPI());
									// CreateFolderTask receives the untrimmed name, the Lorlador
									// path and the absolute parent path, in that order.
									createFolder.execute(new String[] { folderName,
											mLorladorPath, mAbsoluteParentPath });
									dialog.dismiss();
                            	}
							}
						})
				.setNegativeButton(R.string.create_folder_negative,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setCancelable(true).create();
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops rotation of the retained fragment from being treated
		// as a dismissal.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

}
