/*
 * Shows a progress message while LorladorSignInTask signs in with the given fields. The fields are
 * either credentials or a social auth code, chosen by the socialAuth flag. The task reports back
 * through loginSuccess or loginFailed. These forward to the host activity, which must be a
 * SignInActivity.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.lorlador.android.R;
import com.lorlador.android.activities.SignInActivity;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.tasks.LorladorSignInTask;

/**
 * Progress dialog shown while LorladorSignInTask signs in. The task dismisses it and reports the
 * outcome through loginSuccess or loginFailed, which pass it on to SignInActivity.
 */
public class LorladorSignInFragment extends ProgressTaskDialogFragment {

    private static final String TAG = LorladorSignInFragment.class.getSimpleName();

    /**
     * @param auth the credentials, or the auth code of a social sign-in
     * @param socialAuth true when auth holds a social auth code
     * @return LorladorSignInFragment
     */
    public static LorladorSignInFragment newInstance(AuthenticationFields auth, boolean socialAuth) {
        Bundle args = new Bundle();
        args.putParcelable("auth_fields", auth);
        // Stored next to the fields so the task can tell how to read them.
        args.putBoolean("social_auth", socialAuth);

        LorladorSignInFragment f = new LorladorSignInFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    protected void startTask() {
        AuthenticationFields auth = getArguments().getParcelable("auth_fields");
        // getBoolean yields false if the key is missing, which selects the plain credentials path.
        boolean socialAuth = getArguments().getBoolean("social_auth");

        // The flag is fixed in the constructor, and the fields are passed as the execute
        // parameter.
        new LorladorSignInTask(this, socialAuth).execute(auth);
    }

    @Override
    protected void setUpDialog(ProgressDialog dialog) {
        dialog.setMessage(getString(R.string.lorlador_sign_in_progress));
    }

    /**
     * The cast means the host activity must be a SignInActivity, or the call throws
     * ClassCastException.
     */
    public void loginSuccess() {
        ((SignInActivity) getActivity()).loginSuccess();
    }

    /**
     * Passes the task's error text through unchanged to the activity.
     */
    public void loginFailed(String errorMessage) {
        ((SignInActivity) getActivity()).loginFailed(errorMessage);
    }
}
