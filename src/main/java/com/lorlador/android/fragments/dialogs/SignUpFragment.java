package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.R;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.tasks.SignUpTask;

/**
 * Progress dialog shown while SignUpTask creates the account. The task dismisses it and finishes
 * the activity with its result.
 */
public class SignUpFragment extends DialogFragment {

    private static final String TAG = SignUpFragment.class.getSimpleName();

    public static SignUpFragment newInstance(AuthenticationFields auth) {
        Bundle args = new Bundle();
        args.putParcelable("auth_fields", auth);

        SignUpFragment f = new SignUpFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We don't want to reload the dialog upon orientation change.
        setRetainInstance(true);
        setCancelable(false);

        AuthenticationFields auth = getArguments().getParcelable("auth_fields");

        new SignUpTask(getActivity(), auth, null, this).execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.sign_up_progress));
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
