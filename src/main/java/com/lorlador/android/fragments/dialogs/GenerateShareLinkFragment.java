/*
 * Shows a progress dialog titled for generating a share link, with the file's name as its message,
 * while GenerateShareLinkTask runs. The task gets the application's API client and the file, which
 * is read from the arguments in startTask before setUpDialog uses it.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.tasks.GenerateShareLinkTask;

/**
 * Progress dialog shown while GenerateShareLinkTask gets a share link for a file or album. The
 * task dismisses it and offers the link to the share targets.
 */
public class GenerateShareLinkFragment extends ProgressTaskDialogFragment {

    private static final String TAG = GenerateShareLinkFragment.class.getSimpleName();

    private FileMetaData mFile;

    /**
     * @param file the file, or an Album, to share
     * @return GenerateShareLinkFragment
     */
    public static GenerateShareLinkFragment newInstance(FileMetaData file) {
        Bundle args = new Bundle();
        args.putParcelable("file_metadata", file);

        GenerateShareLinkFragment f = new GenerateShareLinkFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    protected void startTask() {
        // Must be assigned before setUpDialog runs, which holds because the base onCreate calls
        // startTask before the dialog is created.
        mFile = getArguments().getParcelable("file_metadata");

        // The API client comes from the LorladorApplication instance, so the host's application
        // must be that class.
        new GenerateShareLinkTask(getActivity(),
                ((LorladorApplication) getActivity().getApplication()).getLorladorAPI(), mFile, this).execute();
    }

    @Override
    protected void setUpDialog(ProgressDialog dialog) {
        dialog.setTitle(R.string.dialog_generate_share_link);
        dialog.setMessage(mFile.mName);
    }
}
