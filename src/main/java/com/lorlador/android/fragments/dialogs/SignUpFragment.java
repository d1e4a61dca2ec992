/*
 * Shows a progress message while SignUpTask creates an account from the given fields, which are
 * read from the arguments in startTask.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.lorlador.android.R;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.tasks.SignUpTask;

/**
 * Progress dialog shown while SignUpTask creates the account. The task dismisses it and finishes
 * the activity with its result.
 */
public class SignUpFragment extends ProgressTaskDialogFragment {

    private static final String TAG = SignUpFragment.class.getSimpleName();

    public static SignUpFragment newInstance(AuthenticationFields auth) {
        Bundle args = new Bundle();
        args.putParcelable("auth_fields", auth);

        SignUpFragment f = new SignUpFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    protected void startTask() {
        // The fields are stored as a parcelable argument, so they are the ones passed to
        // newInstance.
        AuthenticationFields auth = getArguments().getParcelable("auth_fields");

        // The fragment is passed last so the task can dismiss this dialog when it completes.
        new SignUpTask(getActivity(), auth, null, this).execute();
    }

    @Override
    protected void setUpDialog(ProgressDialog dialog) {
        dialog.setMessage(getString(R.string.sign_up_progress));
    }
}
