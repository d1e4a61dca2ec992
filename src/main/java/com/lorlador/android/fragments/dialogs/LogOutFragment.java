/*
 * Shows a progress message while LogOutTask runs with the application's API client. The base class
 * starts the task from onCreate.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.tasks.LogOutTask;

/**
 * Progress dialog shown while LogOutTask clears the account and goes to the sign-in screen.
 */
public class LogOutFragment extends ProgressTaskDialogFragment {

    private static final String TAG = LogOutFragment.class.getSimpleName();

    public static LogOutFragment newInstance() {
        // No arguments are needed, because the task gets everything from the activity and the
        // application.
        return new LogOutFragment();
    }

    @Override
    protected void startTask() {
        // The fragment is passed so the task can dismiss this dialog when it is done.
        new LogOutTask(getActivity(), ((LorladorApplication) getActivity().getApplication()).getLorladorAPI(),
                this).execute();
    }

    @Override
    protected void setUpDialog(ProgressDialog dialog) {
        dialog.setMessage(getString(R.string.log_out_progress));
    }
}
