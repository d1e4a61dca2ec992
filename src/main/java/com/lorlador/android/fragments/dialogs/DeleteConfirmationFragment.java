/*
 * Asks the user to confirm deleting a file, folder or album. On confirmation it updates the
 * clicked list row, hands the item to the local database and starts a background delete task.
 * newInstance passes the metadata through the arguments and the row view through a constructor
 * field, and onCreate reads the metadata back. onCreateDialog picks the message from the item's
 * type and wires the buttons, and onDestroyView drops the row reference.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.tasks.DeleteTask;

public class DeleteConfirmationFragment extends DialogFragment {

    private static final String TAG = DeleteConfirmationFragment.class
            .getSimpleName();
    /**
     * Read from the arguments in onCreate, so it is restored even after the system re-creates the
     * fragment.
     */
    private FileMetaData mFile;
    private View mView;

    public static DeleteConfirmationFragment newInstance(FileMetaData file,
            View view) {
        Bundle args = new Bundle();
        args.putParcelable("file_metadata", file);

        // A View can't be put in the arguments bundle, so it goes in a field. onDestroyView drops
        // it, so a rotation leaves it null.
        DeleteConfirmationFragment f = new DeleteConfirmationFragment(view);
        f.setArguments(args);

        return f;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, which is why the
     * row view only arrives through the other constructor and is missing after re-creation.
     */
    public DeleteConfirmationFragment() {
    }
    
    public DeleteConfirmationFragment(View view) {
        mView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We don't want to reload the dialog upon orientation change.
        setRetainInstance(true);

        mFile = getArguments().getParcelable("file_metadata");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message;

        // Type 0 is a plain file
        if (mFile.mType == 0) {
            message = getString(R.string.delete_confirmration_message_file,
                    mFile.mName);
        } else {
            // Any non-zero type is worded as an album when the metadata object is an Album, and as
            // a folder otherwise.
            if (mFile instanceof Album) {
                message = getString(
                        R.string.delete_confirmration_message_album,
                        mFile.mName);
            } else {
                message = getString(
                        R.string.delete_confirmration_message_folder,
                        mFile.mName);
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.delete_confirmation_title))
                .setMessage(message)
                .setPositiveButton(R.string.delete_confirmation_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {

                            	// Gives immediate feedback before the task runs. The tags must
                            	// match the row layout, and any view not found is skipped. The
                            	// row is gone after a rotation or a re-creation; then only the
                            	// task runs.
                            	if (mView != null) {
                                	// Stops the row from taking focus while the delete is pending.
                                	mView.setFocusable(false);
                                    TextView name = (TextView) mView.findViewWithTag("quickaction_item_name");
                                    TextView info = (TextView) mView.findViewWithTag("quickaction_item_info");
                                
                                    if(name != null){
                                    	name.setTextColor(0xFF888888);
                                    }
                                    if(info != null){
                                    	info.setTextColor(0xFF888888);
                                    	info.setText(getString(R.string.delete_file_process));
                                    }
                            	}
                                
                            	// db.deleting runs before the dialog closes and before the task
                            	// starts, so whatever it records is in place for the whole time
                            	// the task runs.
                            	LorladorDatabase db = LorladorDatabase.getInstance(getActivity());
                            	db.deleting(mFile);
                            	
                                dialog.dismiss();
                                // A new task is built on each confirmation with the application's
                                // API client and the same metadata that was passed to the
                                // database.
                                DeleteTask delete = new DeleteTask(
                                        getActivity(),
                                        ((LorladorApplication) getActivity()
                                                .getApplication())
                                                .getLorladorAPI(), mFile);
                                delete.execute();
                            }
                        })
                .setNegativeButton(R.string.delete_confirmation_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(true).create();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps rotation of the retained fragment from being treated
        // as a dismissal.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        // Also keeps the retained fragment, which outlives the activity on rotation, from holding
        // on to the old activity's view hierarchy.
        mView = null;
        super.onDestroyView();
    }
}
