/*
 * Fetches a document through the cache utility in the background, then opens it with an app that
 * handles its MIME type. The download listener writes the local path into mFilePath, which
 * onPostExecute reads on the UI thread. A non-null path leads to an ACTION_VIEW intent on a file
 * URI, and if an app starts, the document is added to the recent list.
 */
package com.lorlador.android.tasks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.services.LorladorUpdateRecentService;
import com.lorlador.android.utils.LorladorCacheUtil;

import java.io.File;

public class DownloadDocumentTask extends AsyncTask<Void, Void, Void> {
    
    private FragmentActivity mActivity;
    
    private FileMetaData mDocument;
    
    private String mFilePath;
    
    private String mAccessToken;
    
    private DialogFragment mDialog;
    
    public DownloadDocumentTask(FragmentActivity activity, FileMetaData document,
            String accessToken, DialogFragment dialog) {
        mActivity = activity;
        mDocument = document;
        mAccessToken = accessToken;
        // mDialog stays null when no dialog is given, and onPostExecute checks for that before
        // dismissing.
        if (dialog != null) {
            mDialog = dialog;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        LorladorCacheUtil cacheUtil = LorladorCacheUtil.getInstance(mActivity);
        cacheUtil.getDocument(mActivity, mDocument, mAccessToken, new LorladorCacheUtil.FileDownloadListener() {
            
            @Override
            public void onFileReady(String filePath) {
                mFilePath = filePath;
            }
        });
        return null;
    }
    
    @Override
    protected void onPostExecute(Void arg) {
        if (mDialog != null) {
            mDialog.dismissAllowingStateLoss();
        }
        // mFilePath is non-null only if onFileReady was called before doInBackground returned;
        // otherwise nothing is opened.
        if (mFilePath != null) {
            Intent documentIntent = new Intent(Intent.ACTION_VIEW);
            File f = new File(mFilePath);
            Uri uri = Uri.fromFile(f);
            documentIntent.setDataAndType(uri, mDocument.mMime);
            try {
                mActivity.startActivity(documentIntent);
                // The document is recorded as recent only after startActivity succeeded, so a
                // missing viewer leaves the recent list unchanged.
                LorladorUpdateRecentService.addFile(mActivity, mDocument, -1L);
            } catch (ActivityNotFoundException e) {
                // No installed app can open this document
            }
        }
        
        // Clearing both references means the finished task no longer holds the activity or the
        // dialog.
        mActivity = null;
        mDialog = null;
    }
    

}
