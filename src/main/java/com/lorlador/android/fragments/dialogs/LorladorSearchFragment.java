package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.R;
import com.lorlador.android.tasks.LorladorSearchTask;

/**
 * Progress dialog shown while LorladorSearchTask looks up the file of a clicked search suggestion.
 * The task dismisses it and opens the file, or shows NoResultsFoundFragment.
 */
public class LorladorSearchFragment extends DialogFragment {

    private static final String TAG = LorladorSearchFragment.class.getSimpleName();

    /**
     * @param uri the content URI of the suggestion, answered by the search provider
     * @return LorladorSearchFragment
     */
    public static LorladorSearchFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable("search_uri", uri);

        LorladorSearchFragment f = new LorladorSearchFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We don't want to reload the dialog upon orientation change.
        setRetainInstance(true);
        setCancelable(false);

        Uri uri = getArguments().getParcelable("search_uri");

        new LorladorSearchTask(this).execute(uri);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.search_dialog_message));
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
