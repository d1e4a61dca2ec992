/*
 * Creates a new account on a background thread, then finishes the hosting activity with a result
 * code for the outcome. The profile is loaded into the preferences only when the API reports that
 * the account was created. mErrorMessage and mSignUpSuccess carry the outcome to onPostExecute,
 * which checks the error first. For example, if newAccount returns true but getProfile throws an
 * IOException, the failure code is still set.
 */
package com.lorlador.android.tasks;

import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.LorladorResultCode;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.exceptions.SessionExpiredWithoutPasswordException;
import com.lorlador.android.utils.LorladorUtil;

import java.io.IOException;

public class SignUpTask extends AsyncTask<Void, Void, Void> {

    private FragmentActivity mActivity;
    
    private AuthenticationFields mAuth;
    
    private DialogFragment mDialog;
    
    private String mErrorMessage = null;
    
    private boolean mSignUpSuccess = false;
    
    public SignUpTask(FragmentActivity activity, AuthenticationFields auth,
            String accessToken, DialogFragment dialog) {
        mActivity = activity;
        mAuth = auth;
        if (dialog != null) {
            mDialog = dialog;
        }
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        LorladorRESTApi api = ((LorladorApplication) mActivity.getApplication()).getLorladorAPI();
        ApplicationPreferences prefs = new ApplicationPreferences(mActivity);
        try {
            mSignUpSuccess = api.newAccount(mAuth);
            if(mSignUpSuccess) {
                api.getProfile(prefs);
            }
        } catch (SessionExpiredException e) {
            // A session-expired error re-authenticates from the stored preferences and reloads the
            // profile. This path sets no error message and leaves mSignUpSuccess unchanged.
            try {
                api.authenticate(LorladorRESTApi.createAuthenticationObject(prefs));
                api.getProfile(prefs);
            } catch (SessionExpiredWithoutPasswordException e1) {
                LorladorUtil.logout(mActivity, mActivity.getString(R.string.sign_in_because_session_expired));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (SessionExpiredWithoutPasswordException e) {
            LorladorUtil.logout(mActivity, mActivity.getString(R.string.sign_in_because_session_expired));
        } catch (IOException e) {
            // Network failures get a generic localized text, and any other exception passes its
            // own message. If that message is null, onPostExecute falls through to the success
            // check.
            e.printStackTrace();
            mErrorMessage = mActivity.getString(R.string.general_network_error);
        } catch (Exception e) {
            e.printStackTrace();
            mErrorMessage = e.getMessage();
        }
        
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        if (mDialog != null) {
            mDialog.dismissAllowingStateLoss();
        }
        
        // If newAccount returns false without an error, the activity stays open.
        if (mErrorMessage != null) {
            // Both branches set a result code before finish, so the result tells the caller
            // whether sign-up succeeded.
            Toast.makeText(mActivity.getApplicationContext(), mErrorMessage, Toast.LENGTH_LONG)
                    .show();
            mActivity.setResult(LorladorResultCode.RESULT_LORLADOR_SIGN_UP_FAILED);
            mActivity.finish();
        } else if (mSignUpSuccess) {
            mActivity.setResult(LorladorResultCode.RESULT_LORLADOR_SIGN_UP_SUCCESS);
            mActivity.finish();
        }

    }
}
