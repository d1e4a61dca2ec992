/*
 * Sends a password-reset request for one email address on a background thread and shows the
 * result. doInBackground returns the server's message and records any failure text in
 * mErrorMessage. onPostExecute checks the error first, so an error toast takes precedence over a
 * result. On success the current activity is finished and ForgotPasswordResultActivity is started,
 * with the message in the "message" extra.
 */
package com.lorlador.android.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.activities.ForgotPasswordResultActivity;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.exceptions.RequestErrorException;

import java.io.IOException;

public class ForgotPasswordTask extends AsyncTask<Void, Void, String> {
    
    private static final String TAG = ForgotPasswordTask.class.getSimpleName();
    
    private FragmentActivity mActivity;
    
    private String mEmail;
    
    private DialogFragment mDialog;
    
    private String mErrorMessage = null;
    
    public ForgotPasswordTask(FragmentActivity activity, String email, DialogFragment dialog) {
        mActivity = activity;
        mEmail = email;
        if (dialog != null) {
            mDialog = dialog;
        }
    }
    
    @Override
    protected String doInBackground(Void... params) {
        String message = null;
        
        try {
            LorladorApplication app = ((LorladorApplication) mActivity.getApplication());
            LorladorRESTApi api = app.getLorladorAPI();
            message = api.forgotPassword(mEmail);
        } catch (IOException e) {
            e.printStackTrace();
            // Network failures get a generic localized message, while request errors pass the
            // server's own text through.
            mErrorMessage = mActivity.getString(R.string.general_network_error);
        } catch (RequestErrorException e) {
            e.printStackTrace();
            mErrorMessage = e.getMessage();
        }
        
        return message;
    }
    
    @Override
    protected void onPostExecute(String result) {
        
        if (mDialog != null) {
            mDialog.dismissAllowingStateLoss();
        }
        
        // When both the error and the result are null, the dialog is dismissed and nothing else
        // changes on screen.
        if (mErrorMessage != null) {
            Toast.makeText(mActivity.getApplicationContext(), mErrorMessage, Toast.LENGTH_LONG)
                    .show();
        } else if (result != null) {
            Intent intent = new Intent(mActivity, ForgotPasswordResultActivity.class);
            intent.putExtra("message", result);
            mActivity.startActivity(intent);
            mActivity.finish();
        }
        
        // Clearing both references means the finished task no longer holds the activity or the
        // dialog.
        mActivity = null;
        mDialog = null;
    }
}
