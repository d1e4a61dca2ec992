/*
 * Shows a progress message while ForgotPasswordTask sends a password reset request for the email
 * passed as an argument. The base class starts the task once, from onCreate.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.lorlador.android.R;
import com.lorlador.android.tasks.ForgotPasswordTask;

/**
 * Progress dialog shown while ForgotPasswordTask asks for a password reset. The task dismisses it
 * and shows the server's reply.
 */
public class ForgotPasswordFragment extends ProgressTaskDialogFragment {

    private static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    public static ForgotPasswordFragment newInstance(String email) {
        Bundle args = new Bundle();
        args.putString("email", email);

        ForgotPasswordFragment f = new ForgotPasswordFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    protected void startTask() {
        // Read from the arguments, so the task gets the email that was given to newInstance.
        String email = getArguments().getString("email");

        // The fragment is passed so the task can dismiss the dialog when it finishes.
        new ForgotPasswordTask(getActivity(), email, this).execute();
    }

    @Override
    protected void setUpDialog(ProgressDialog dialog) {
        dialog.setMessage(getString(R.string.forgot_password_progress));
    }
}
