/*
 * Signs a user in on a background thread and reports the result to the sign-in dialog that started
 * the task. A social sign-in sends the auth code with the device name. A plain sign-in sets the
 * device name on the given fields and authenticates. Either way, the profile is then loaded into
 * the application preferences. doInBackground returns an error message, and mLoginSuccess records
 * whether the sign-in call returned true.
 */
package com.lorlador.android.tasks;

import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.exceptions.NetworkUnavailableExeption;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.exceptions.SessionExpiredWithoutPasswordException;
import com.lorlador.android.fragments.dialogs.LorladorSignInFragment;
import com.lorlador.android.utils.LorladorUtil;

public class LorladorSignInTask extends AsyncTask<AuthenticationFields, Void, String> {

    private static final String TAG = LorladorSignInTask.class.getSimpleName();
    
    private DialogFragment mDialog;
    
    private boolean mLoginSuccess = false;
    
    /**
     * Decides whether doInBackground uses the auth-code path or the credentials path.
     */
    private boolean mSocialAuth = false;
	
    public LorladorSignInTask(DialogFragment dialog, boolean socialAuth) {
    	mDialog = dialog;
    	mSocialAuth = socialAuth;
    }
    
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(AuthenticationFields... params) {
		String errorMessage = null;
		LorladorRESTApi api = ((LorladorApplication) mDialog.getActivity().getApplication()).getLorladorAPI();
		ApplicationPreferences prefs = new ApplicationPreferences(mDialog.getActivity());
		
		try {
	    	if(mSocialAuth) {
	    		mLoginSuccess = api.deviceName(params[0].mAuthCode, LorladorUtil.getDeviceName());
	    	} else {
		    	params[0].mDeviceName = LorladorUtil.getDeviceName();
		    	mLoginSuccess = api.authenticate(params[0]);
	    	}
	    	// getProfile runs after the sign-in call, so a session-expired exception here leaves
	    	// mLoginSuccess as already set. For example, if authenticate returns true and
	    	// getProfile then reports an expired session, mLoginSuccess stays true. If the sign-in
	    	// call itself throws, mLoginSuccess stays false.
	    	api.getProfile(prefs);
	    } catch (SessionExpiredException e) {
	    	try {
	    		// Retries once with credentials rebuilt from the stored preferences. This retry
	    		// does not change mLoginSuccess, and any failure other than the no-password case
	    		// is only printed.
	    		api.authenticate(LorladorRESTApi.createAuthenticationObject(prefs));
	    		api.getProfile(prefs);
    	    } catch (SessionExpiredWithoutPasswordException e1) {
        		LorladorUtil.logout(mDialog.getActivity(), mDialog.getString(R.string.sign_in_because_session_expired));
    	    } catch (Exception e1) {
	    		e1.printStackTrace();
	    	}
	    	
	    } catch (SessionExpiredWithoutPasswordException e) {
    		LorladorUtil.logout(mDialog.getActivity(), mDialog.getString(R.string.sign_in_because_session_expired));
	    } catch (RequestErrorException e) {
	    	e.printStackTrace();
	    	errorMessage = e.getMessage();
	    } catch (NetworkUnavailableExeption e) {
	    	e.printStackTrace();
	    	errorMessage = mDialog.getString(R.string.general_network_error);
	    } catch (Exception e) {
	    	// These exceptions leave errorMessage null, so loginFailed can receive null.
	    	e.printStackTrace();
	    }
		
		return errorMessage;
    }
    
    @Override
    protected void onPostExecute(String errorMessage) {
    	if (mDialog != null) {
    		mDialog.dismissAllowingStateLoss();
	    }
    	
    	// The outcome follows mLoginSuccess, not errorMessage. mDialog must be a
    	// LorladorSignInFragment.
    	if (mLoginSuccess) {
            ((LorladorSignInFragment)mDialog).loginSuccess();
        }
        else {
            ((LorladorSignInFragment)mDialog).loginFailed(errorMessage);
        }
    }
    
}
