/*
 * Shows a retained alert telling the user that a search found no results, with a single OK button
 * that only dismisses it. Unlike the progress dialogs, it can be cancelled.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.R;

/**
 * Tells the user that a search found no file, with a single OK button.
 */
public class NoResultsFoundFragment extends DialogFragment {

    private static final String TAG = NoResultsFoundFragment.class.getSimpleName();

    public static NoResultsFoundFragment newInstance() {
        return new NoResultsFoundFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the alert stays up across a rotation instead of being recreated.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder's setCancelable(true) lets the back key close the alert, just as the OK
        // button does.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.search_no_results_fonud)
                .setNeutralButton(R.string.general_error_dialog_response_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only closes the alert, and nothing is reported to any other
                                // component.
                                dialog.dismiss();
                            }
                        })
                .setCancelable(true)
                .create();
    }

    @Override
    public void onDestroyView() {
        // Keeps the view teardown of a retained fragment, for example on rotation, from dismissing
        // the alert.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
