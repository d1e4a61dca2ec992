package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.tasks.LogOutTask;

/**
 * Progress dialog shown while LogOutTask clears the account and goes to the sign-in screen.
 */
public class LogOutFragment extends DialogFragment {

    private static final String TAG = LogOutFragment.class.getSimpleName();

    public static LogOutFragment newInstance() {
        return new LogOutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We don't want to reload the dialog upon orientation change.
        setRetainInstance(true);
        setCancelable(false);

        new LogOutTask(getActivity(), ((LorladorApplication) getActivity().getApplication()).getLorladorAPI(),
                this).execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.log_out_progress));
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
