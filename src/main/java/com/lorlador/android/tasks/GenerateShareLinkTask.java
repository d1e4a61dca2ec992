/*
 * Asks the server for a share link to one file, then lets the user send that link as plain text
 * through another app. onPostExecute builds one ACTION_SEND intent for each installed text-sharing
 * app, skipping this app's own package, and wraps them in a chooser. Any API failure leaves the
 * link null, so only the dialog is dismissed.
 */
package com.lorlador.android.tasks;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.exceptions.RequestErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GenerateShareLinkTask extends AsyncTask<Void, Void, String> {

    @SuppressWarnings("unused")
    private static final String TAG = GenerateShareLinkTask.class.getSimpleName();

    private FragmentActivity mActivity;

    private FileMetaData mFile;
    
    private DialogFragment mDialog;
    
    private LorladorRESTApi mApi;
    
    public GenerateShareLinkTask(FragmentActivity activity, LorladorRESTApi api,
            FileMetaData file, DialogFragment dialog) {
        mApi = api;
        mActivity = activity;
        mFile = file;
        if (dialog != null) {
            mDialog = dialog;
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        
        String link = null;
        
        try {
            // Both exception types are only printed; the user gets no message.
            link = mApi.shareFiles(mFile);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RequestErrorException e) {
            e.printStackTrace();
        }
        
        return link;
    }

    @Override
    protected void onPostExecute(String link) {
        
        if (mDialog != null) {
            mDialog.dismissAllowingStateLoss();
        }
        if (link != null) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The query lists every activity that accepts a plain-text ACTION_SEND, and it is used
            // only to get their package names.
            List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()){
                for (ResolveInfo resolveInfo : resInfo) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    
                    // Offer every share target except this app itself
                    if(!packageName.equals("com.lorlador.android")) {
                        // Each target gets its own intent, pinned to its package and carrying the
                        // link in EXTRA_TEXT. This way the chooser offers only the packages the
                        // filter kept.
                        Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        targetedShareIntent.setType("text/plain");

                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, link);
                        targetedShareIntent.setPackage(packageName);
                        targetedShareIntents.add(targetedShareIntent);
                    }
                    
                }
            }

            if (!targetedShareIntents.isEmpty()) {
                // The first intent becomes the chooser's base, and the rest go in
                // EXTRA_INITIAL_INTENTS. For example, if apps A and B and this app match, the list
                // is [A, B]: A is removed as the base and B becomes an initial intent. If only
                // this app matched, the list is empty and no chooser opens.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), 
                        mActivity.getString(R.string.dialog_select_app));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                mActivity.startActivity(chooserIntent);
            }
        }
        
        mActivity = null;
        mDialog = null;
    }
}
