/*
 * Runs the logout utility on a background thread with no message, then closes the optional dialog.
 */
package com.lorlador.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.utils.LorladorUtil;

public class LogOutTask extends AsyncTask<Void, Void, Void> {
	
	private Activity mActivity;
	
	private LorladorRESTApi mApi;
	
	private DialogFragment mDialog;
	
	public LogOutTask(Activity activity, LorladorRESTApi api, DialogFragment dialog) {
		mApi = api;
		mActivity = activity;
		if(dialog != null) {
			mDialog = dialog;
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		LorladorUtil.logout(mActivity, null);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// The dialog is dismissed only while it is visible; a hidden or absent dialog is left
		// alone.
		if(mDialog != null && mDialog.isVisible()) {
			mDialog.dismiss();
		}
	}

}
