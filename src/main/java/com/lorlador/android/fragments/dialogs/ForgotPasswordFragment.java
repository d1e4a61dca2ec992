package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.R;
import com.lorlador.android.tasks.ForgotPasswordTask;

/**
 * Progress dialog shown while ForgotPasswordTask asks for a password reset. The task dismisses it
 * and shows the server's reply.
 */
public class ForgotPasswordFragment extends DialogFragment {

    private static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    public static ForgotPasswordFragment newInstance(String email) {
        Bundle args = new Bundle();
        args.putString("email", email);

        ForgotPasswordFragment f = new ForgotPasswordFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We don't want to reload the dialog upon orientation change.
        setRetainInstance(true);
        setCancelable(false);

        String email = getArguments().getString("email");

        new ForgotPasswordTask(getActivity(), email, this).execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.forgot_password_progress));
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
