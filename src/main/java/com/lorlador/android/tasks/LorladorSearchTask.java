/*
 * Resolves a content URI to a single file through the dialog's activity, then opens that file or
 * shows a "no results" dialog. doInBackground reads one row into a FileMetaData, using the column
 * order of PROJECTION. onPostExecute asks the utility for an intent that matches the file's MIME
 * type and starts it if one is returned.
 */
package com.lorlador.android.tasks;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.fragments.dialogs.NoResultsFoundFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;

public class LorladorSearchTask extends AsyncTask<Uri, Void, FileMetaData> {
    private static final String TAG = LorladorSearchTask.class.getSimpleName();
    /**
     * The cursor is read by index, so this order must match the getString calls: name 0, id 1,
     * path 2, mime 3, size 4, album 5.
     */
    private static final String[] PROJECTION = new String[]{"name", "id",
	    "path", "mime", "size", "album"};

    private DialogFragment mDialog;

    public LorladorSearchTask(DialogFragment dialog) {
	this.mDialog = dialog;
    }

    @Override
    protected FileMetaData doInBackground(Uri... params) {
	FileMetaData fileMetaData = null;
	
	Cursor cursor = mDialog.getActivity().getContentResolver()
		.query(params[0], PROJECTION, null, null, null);

	// Only an exact single match produces a file. Zero rows or several rows both return null,
	// which leads to the no-results dialog.
	if (cursor.getCount() == 1) {
	    cursor.moveToFirst();
	    fileMetaData = new FileMetaData();
	    fileMetaData.mName = cursor.getString(0);
	    fileMetaData.mServerId = cursor.getString(1);
	    fileMetaData.mPath = cursor.getString(2);
	    fileMetaData.mMime = cursor.getString(3);
	    fileMetaData.mSize = cursor.getString(4);
	    fileMetaData.mAlbum = cursor.getString(5);
	}
	
	cursor.close();

	return fileMetaData;
    }

    @Override
    protected void onPostExecute(FileMetaData fileMetaData) {
	LogUtil.d(TAG, "Finished executing search");
	if (mDialog != null) {
	    mDialog.dismissAllowingStateLoss();
	}

	if (fileMetaData != null) {
	    Intent intent = LorladorUtil.getIntentForMime(mDialog.getActivity(), fileMetaData,
		    null);
	    if (intent != null) {
		mDialog.getActivity().startActivity(intent);
	    }
	} else {
	    mDialog.getFragmentManager()
		    .beginTransaction();
	    NoResultsFoundFragment fragment = NoResultsFoundFragment
		    .newInstance();
	    fragment.show(mDialog.getFragmentManager(), null);
	}
    }

}
