/*
 * Creates a folder on the server in the background, then reports the outcome with a centered toast
 * and a broadcast. A progress dialog that cannot be cancelled covers the screen until the task
 * finishes. doInBackground stores the three string parameters in fields, calls the API and, on a
 * "created" status, adds the returned folder to the local database. mResultMessage passes the
 * outcome from the background thread to onPostExecute: any text there means failure, and null
 * means success.
 */
package com.lorlador.android.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.LorladorResponse;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.exceptions.RequestErrorException;

import java.io.IOException;

public class CreateFolderTask extends AsyncTask<String,Void,Void>{
	
	private Context mContext;
	
	private ProgressDialog mProgressDialog;
	
	private String mResultMessage;
	
	private LorladorRESTApi mApi;
	
	private String mFolderName;

	private String mLorladorPath;
	
	private String mAbsoluteParentPath;
	
	public CreateFolderTask(Context context, LorladorRESTApi api) {
		mContext = context;
		mApi = api;
	}
	
	@Override
	protected void onPreExecute() {
		// The dialog is indeterminate, and both back-button and outside-touch cancelling are
		// turned off, so the user stays on this screen until onPostExecute dismisses it.
		mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.create_folder_title), 
				mContext.getString(R.string.create_folder_progress), true);
		mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected Void doInBackground(String... params) {
		//0 is the folder name, 1 the lorlador path for the api, 2 the absolute parent path
		mFolderName = params[0];
		mLorladorPath = params[1];
		mAbsoluteParentPath = params[2];
		try {
			LorladorResponse response = mApi.createFolder(mFolderName, mLorladorPath, mAbsoluteParentPath);
			String status = response.mStatus;
			// The first response item is cast to FileStructure and stored locally. A status other
			// than "created" or "exists" sets no message, so onPostExecute treats it as a success.
			if(status.equals("created")) {
				LorladorDatabase db = LorladorDatabase.getInstance(mContext);
				db.addFolder((FileStructure) response.mItems.get(0));
			} else if (status.equals("exists")) {
				mResultMessage = response.mErrorMessage;
			}
		} catch (IOException e) {
			mResultMessage = e.getMessage();
			e.printStackTrace();
		} catch (RequestErrorException e) {
			mResultMessage = e.getMessage();
			e.printStackTrace();		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
	    if (mProgressDialog != null && mProgressDialog.isShowing())
	    {
	        mProgressDialog.dismiss();
	    }
	    
	    String intentAction = "com.lorlador.android.ACTION_FOLDER_CREATE_FAILED";
	    // The failure action is the default and is replaced by the success action only when no
	    // message was set, as after a "created" response whose folder was stored.
	    if(mResultMessage== null) {
	    	mResultMessage = mContext.getString(R.string.create_folder_success, mFolderName);
	    	intentAction = "com.lorlador.android.ACTION_FOLDER_CREATE_SUCCESS";
	    }
		Toast toast = Toast.makeText(mContext, mResultMessage, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		Intent intent = new Intent(intentAction);
		mContext.sendBroadcast(intent);
	}
	
}
