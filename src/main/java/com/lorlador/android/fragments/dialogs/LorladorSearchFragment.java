/*
 * Shows a progress message while LorladorSearchTask resolves the content URI of a chosen search
 * suggestion. The URI is passed as an argument and handed to the task in startTask.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;

import com.lorlador.android.R;
import com.lorlador.android.tasks.LorladorSearchTask;

/**
 * Progress dialog shown while LorladorSearchTask looks up the file of a clicked search suggestion.
 * The task dismisses it and opens the file, or shows NoResultsFoundFragment.
 */
public class LorladorSearchFragment extends ProgressTaskDialogFragment {

    private static final String TAG = LorladorSearchFragment.class.getSimpleName();

    /**
     * @param uri the content URI of the suggestion, answered by the search provider
     * @return LorladorSearchFragment
     */
    public static LorladorSearchFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        // Uri is Parcelable, so it survives in the arguments for as long as the fragment exists.
        args.putParcelable("search_uri", uri);

        LorladorSearchFragment f = new LorladorSearchFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    protected void startTask() {
        Uri uri = getArguments().getParcelable("search_uri");

        // The URI goes in through execute as the task's parameter, while the fragment goes in
        // through the constructor.
        new LorladorSearchTask(this).execute(uri);
    }

    @Override
    protected void setUpDialog(ProgressDialog dialog) {
        dialog.setMessage(getString(R.string.search_dialog_message));
    }
}
