/*
 * Deletes one file or folder on the server and then from the local database, behind a progress
 * dialog that cannot be cancelled. doInBackground returns true only when both the API call and the
 * local delete finish without throwing. onPostExecute turns that flag into a toast and a
 * broadcast. The broadcast carries the same FileMetaData under "file_metadata", so receivers can
 * tell which entry was affected.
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
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

public class DeleteTask extends AsyncTask<Void,Void,Boolean>{

    private static final String TAG = DeleteTask.class.getSimpleName();
    
    private FileMetaData mFile;

    private Context mContext;
    
    private LorladorRESTApi mApi;

    private ProgressDialog mProgressDialog;

    private LorladorDatabase mDb;

    public DeleteTask(Context context, LorladorRESTApi api, FileMetaData file) {
        // The analytics event is logged when the task is constructed, whether or not it is ever
        // executed.
        FlurryAgent.logEvent("deleteFile");
        mContext = context;
        mApi = api;
        mFile = file;
        mDb = LorladorDatabase.getInstance(context);
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.delete_confirmation_title), 
                mContext.getString(R.string.delete_file_process), true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean isSuccess = false;
        // The server delete runs first, so the local row is removed only after the server call has
        // returned normally.
        try {
            LogUtil.d(TAG, "Deleting file: " + mFile);
            mApi.delete(mFile);
            mDb.deleteFile(mFile);
            isSuccess = true;
        } catch (Exception e) {
            // Any exception marks the entry as failed in the database, including one thrown by the
            // local deleteFile after the server delete succeeded.
            mDb.deleteFailed(mFile);
            LogUtil.e(TAG, "Failed to delete: " + e.getMessage());
            e.printStackTrace();
        }
        return isSuccess;
    }
	
    @Override
    protected void onPostExecute(Boolean result) {
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
        String message = null;
        String action = null;
        if(result) {
            action = "com.lorlador.android.ACTION_DELETE_SUCCESS";
            message = mContext.getString(R.string.delete_file_success, mFile.mName);
        } else {
            action = "com.lorlador.android.ACTION_DELETE_FAILED";
            // Type 0 gets the file-failure text, and any other type value gets the folder-failure
            // text.
            if(mFile.mType == 0) {
                message = mContext.getString(R.string.delete_file_failed, mFile.mName);
            }
            else {
                message = mContext.getString(R.string.delete_folder_failed, mFile.mName);
            }
        }
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        Intent intent = new Intent(action);
        intent.putExtra("file_metadata", mFile);
        mContext.sendBroadcast(intent);
    }

}
