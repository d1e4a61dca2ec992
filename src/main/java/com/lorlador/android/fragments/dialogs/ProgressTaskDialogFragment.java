/*
 * Provides the base for the blocking progress dialogs that run a background task. onCreate retains
 * the fragment, makes it non-cancellable and starts the subclass's task, all before onCreateDialog
 * builds the dialog. So fields set in startTask are ready for setUpDialog. The task itself is
 * responsible for dismissing the dialog.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Progress dialog shown while the task the subclass starts runs. The task dismisses it when done.
 */
public abstract class ProgressTaskDialogFragment extends DialogFragment {

    private static final String TAG = ProgressTaskDialogFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained, so rotation neither restarts the task nor loses the task's dialog.
        setRetainInstance(true);
        // The task needs this fragment attached until it reports back.
        setCancelable(false);

        // Called last, after retain and cancelable are set. A retained fragment does not get
        // onCreate again on rotation, so the task starts only once.
        startTask();
    }

    /**
     * Starts the task that dismisses this dialog; called once, from onCreate.
     */
    protected abstract void startTask();

    /**
     * Sets the message, and the title if any, of the progress dialog.
     */
    protected abstract void setUpDialog(ProgressDialog dialog);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Runs before setIndeterminate and before the dialog is shown, so the subclass's title and
        // message appear from the start.
        setUpDialog(dialog);
        dialog.setIndeterminate(true);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message so that destroying the view of this retained fragment on
        // rotation does not dismiss the dialog the task will later close.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
