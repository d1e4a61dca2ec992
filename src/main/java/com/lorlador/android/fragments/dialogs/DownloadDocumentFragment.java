/*
 * Shows an indeterminate progress dialog titled for a document download, with the file's name as
 * its message, while DownloadDocumentTask runs. The file arrives as an argument. It is read in
 * startTask, which the base class calls from onCreate.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.tasks.DownloadDocumentTask;

/**
 * Progress dialog shown while DownloadDocumentTask fetches a document. The task dismisses it and
 * opens the document with a viewer app.
 */
public class DownloadDocumentFragment extends ProgressTaskDialogFragment {

    private static final String TAG = DownloadDocumentFragment.class.getSimpleName();

    private FileMetaData mFile;

    public static DownloadDocumentFragment newInstance(FileMetaData file) {
        Bundle args = new Bundle();
        args.putParcelable("file_metadata", file);

        DownloadDocumentFragment f = new DownloadDocumentFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    protected void startTask() {
        // Set here because the base class calls startTask in onCreate, before onCreateDialog calls
        // setUpDialog, which reads mFile.mName.
        mFile = getArguments().getParcelable("file_metadata");

        ApplicationPreferences prefs = new ApplicationPreferences(getActivity());
        // The stored access token goes to the task along with this fragment, which the task uses
        // to dismiss the dialog.
        new DownloadDocumentTask(getActivity(), mFile, prefs.getAccessToken(), this).execute();
    }

    @Override
    protected void setUpDialog(ProgressDialog dialog) {
        dialog.setTitle(R.string.download_document_progress);
        dialog.setMessage(mFile.mName);
    }
}
