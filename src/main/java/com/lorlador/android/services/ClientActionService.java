/*
 * ActionClient and the service share the intent the picker passes in. ActionClient runs in the
 * picker's activity and either returns the chosen folder as the activity result or fills the
 * intent with upload extras and starts this service with it. onHandleIntent then reads those
 * extras on the worker thread. When no path list was given, it turns shared Uris into local paths,
 * and it queues each file with the signed-in email.
 */
package com.lorlador.android.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorResultCode;
import com.lorlador.android.activities.FileUploadActivity;
import com.lorlador.android.utils.LogUtil;

import java.util.ArrayList;

/**
 * Carries out what the user chose in the upload folder picker. The picker builds an
 * intent for this service and hands it, through FileStructureFragment's
 * setActionService, to an {@link ActionClient}:
 * <ul>
 * <li>when the picker was only asked for a location (Intent.ACTION_CHOOSER), the
 * chosen folder goes back to the caller as the activity result;</li>
 * <li>otherwise this service is started and queues every file for a manual upload
 * into the chosen folder through LorladorUploader, as the other upload screens do.</li>
 * </ul>
 */
public class ClientActionService extends IntentService {
    private static final String TAG = ClientActionService.class.getSimpleName();

    public static final String ACTION_UPLOAD_FILES = "com.lorlador.android.services.ACTION_UPLOAD_FILES";

    public ClientActionService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped, so only intents prepared by ActionClient.uploadFile do any
        // work.
        if (!ACTION_UPLOAD_FILES.equals(intent.getAction())) {
            return;
        }

        String destination = intent.getStringExtra("upload_destination");
        String absoluteParentPath = intent.getStringExtra("absolute_parent_path");
        ArrayList<String> files = intent.getStringArrayListExtra("files_to_be_uploaded");
        // Explicit paths win, and shared Uris are used only when no path list came; if neither
        // extra is present, getPaths(null) gives an empty list and nothing is queued.
        if (files == null) {
            files = getPaths(intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }

        String email = new ApplicationPreferences(getApplicationContext()).getEmail();
        for (String filePath : files) {
            // The name is the last path segment: "/sdcard/DCIM/a.jpg" gives "a.jpg".
            String[] filePathParts = filePath.split("/");
            // String.split drops trailing empty parts, so "/a/b/" gives "b" rather than an empty
            // name.
            String fileName = filePathParts[filePathParts.length - 1];
            LogUtil.d(TAG, "Queue " + filePath + " for upload to " + destination);
            LorladorUploader.getInstance(getApplication()).uploadFile(fileName, filePath,
                    destination, email, false, absoluteParentPath);
        }
    }

    /**
     * Local paths of shared files: a file Uri gives its path, a content Uri the path the
     * media store keeps for it. Uris with no local path are left out.
     */
    private ArrayList<String> getPaths(ArrayList<Uri> uris) {
        ArrayList<String> paths = new ArrayList<String>();
        if (uris == null) {
            return paths;
        }

        for (Uri uri : uris) {
            String path = null;
            if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
            } else if ("content".equals(uri.getScheme())) {
                // A null cursor or one with no rows leaves path null, so that Uri is skipped
                // below.
                Cursor c = getContentResolver().query(uri,
                        new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        path = c.getString(0);
                    }
                    // Closed whether or not a row was found.
                    c.close();
                }
            }

            if (path != null) {
                paths.add(path);
            } else {
                LogUtil.d(TAG, "No local file for " + uri);
            }
        }
        return paths;
    }

    /**
     * Sends the picker's choice, using an intent built for ClientActionService.
     */
    public static class ActionClient {
        private Activity mActivity;
        /**
         * uploadFile fills in and sends this same intent whichever way it goes, so the extras are
         * added to the caller's own object.
         */
        private Intent mIntent;
        private String mLorladorPath;

        /**
         * @param lorladorPath the server path of the chosen folder
         */
        public ActionClient(Activity activity, Intent intent, String lorladorPath) {
            mActivity = activity;
            mIntent = intent;
            mLorladorPath = lorladorPath;
        }

        /**
         * @param absoluteParentPath the chosen folder as shown to the user
         * @param files local paths to upload; when null, the files shared to
         *            FileUploadActivity are uploaded
         * @param useFilePicker true to return the folder to the caller instead of
         *            uploading
         */
        public void uploadFile(String absoluteParentPath, ArrayList<String> files, boolean useFilePicker) {
            if (useFilePicker) {
                mIntent.putExtra("destination_path", mLorladorPath);
                mIntent.putExtra("destination_parentpath", absoluteParentPath);
                // setResult only records the result, which reaches the caller when this activity
                // finishes; no upload is started in this case.
                mActivity.setResult(LorladorResultCode.RESULT_UPLOAD_DESTINATION, mIntent);
                return;
            }

            // Setting this action is what lets onHandleIntent accept the intent; the intent must
            // already target ClientActionService for startService to reach it.
            mIntent.setAction(ACTION_UPLOAD_FILES);
            mIntent.putExtra("upload_destination", mLorladorPath);
            mIntent.putExtra("absolute_parent_path", absoluteParentPath);
            if (files != null) {
                mIntent.putStringArrayListExtra("files_to_be_uploaded", files);
            } else if (mActivity instanceof FileUploadActivity) {
                mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        ((FileUploadActivity) mActivity).getFileUris());
            }
            mActivity.startService(mIntent);
        }
    }
}
