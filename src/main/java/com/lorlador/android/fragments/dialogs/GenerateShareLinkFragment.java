package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.tasks.GenerateShareLinkTask;

/**
 * Progress dialog shown while GenerateShareLinkTask gets a share link for a file or album. The
 * task dismisses it and offers the link to the share targets.
 */
public class GenerateShareLinkFragment extends DialogFragment {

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We don't want to reload the dialog upon orientation change.
        setRetainInstance(true);
        setCancelable(false);

        mFile = getArguments().getParcelable("file_metadata");

        new GenerateShareLinkTask(getActivity(),
                ((LorladorApplication) getActivity().getApplication()).getLorladorAPI(), mFile, this).execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.dialog_generate_share_link);
        dialog.setMessage(mFile.mName);
        dialog.setIndeterminate(true);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
