/*
 * Opens a file from its server URL in another app while showing a blocking progress dialog.
 * newInstance puts the file metadata in the arguments. onCreate reads it back, builds the URL with
 * the stored access token, widens the MIME type and starts a viewer activity if one resolves.
 * onCreateDialog then shows an indeterminate, non-cancelable dialog with the file name.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;

public class ApplicationSelectionFragment extends DialogFragment {

    private static final String TAG = ApplicationSelectionFragment.class
            .getSimpleName();
    private FileMetaData mFile;

    public static ApplicationSelectionFragment newInstance(FileMetaData file) {
        Bundle args = new Bundle();
        args.putParcelable("file_metadata", file);

        ApplicationSelectionFragment f = new ApplicationSelectionFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We don't want to reload the dialog upon orientation change.
        setRetainInstance(true);

        mFile = getArguments().getParcelable("file_metadata");

        ApplicationPreferences prefs = new ApplicationPreferences(getActivity());

        String fileUrl = LorladorRESTApi.fileUrlBuilderUtil(mFile,
                prefs.getAccessToken());

        // Without a MIME type or a URL no intent is sent, but the progress dialog is still
        // created.
        if ((mFile.mMime == null) || (fileUrl == null)) {
            return;
        }

        Intent openFile = new Intent(Intent.ACTION_VIEW);
        String fileMime = mFile.mMime;
        String mime = null;

        if (fileMime.startsWith("audio")) {
            mime = "audio/*";
        } else if (fileMime.startsWith("video")) {
            mime = "video/*";
        } else if (fileMime.startsWith("image")) {
            mime = "image/*";
        }

        openFile.setDataAndType(Uri.parse(fileUrl), mime);

        if (LorladorUtil.isIntentSafe(getActivity(), openFile)) {
            getActivity().startActivity(openFile);
        } else {
            LogUtil.d(TAG, "No application can handle that intent: "
                    + openFile);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.dialog_generate_share_link);
        dialog.setMessage(mFile.mName);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
