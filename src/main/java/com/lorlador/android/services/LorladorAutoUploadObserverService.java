/*
 * Keeps two MediaStore observers registered while the service lives. They turn new camera photos
 * and videos into pending-upload rows in LorladorDatabase and then start LorladorUploadService.
 * onCreate reads the saved preferences and the access token to decide whether to observe at all or
 * to stop at once. It also fixes mUploadSince, the DATE_ADDED cutoff that every query here filters
 * on. When that cutoff is 0, a background thread also sweeps the existing media once. After that,
 * each change to either table re-queries that table and queues its newest matching row.
 */
package com.lorlador.android.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.utils.LogUtil;

/**
 * Started service that, while "connect_camera" is on and an access token exists, watches the
 * external MediaStore image and video tables. It queues camera files in the database and starts
 * LorladorUploadService.
 */
public class LorladorAutoUploadObserverService extends Service {

    private static final String TAG = LorladorAutoUploadObserverService.class.getSimpleName();

    private LorladorDatabase mDb;
    private ContentObserver mImageObserver;
    private ContentObserver mVideoObserver;
    private ApplicationPreferences mPrefs;

    /**
     * DATE_ADDED cutoff shared by the sweep and by both observer queries; only rows with a larger
     * DATE_ADDED are returned. onCreate writes it back to "upload_start_time", so later starts
     * read the same value.
     */
    private long mUploadSince;

    /**
     * Only starts the service; the checks live in onCreate. If "connect_camera" is off or no
     * access token is stored, the service is still created and then stops itself.
     */
    public static void startObserving(Context context) {
        Intent observer = new Intent(context, LorladorAutoUploadObserverService.class);
        context.startService(observer);
    }

    /**
     * Stopping the service runs onDestroy, which unregisters both observers.
     */
    public static void stopObserving(Context context) {
        Intent observer = new Intent(context, LorladorAutoUploadObserverService.class);
        context.stopService(observer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "Observer service has been started");
        mPrefs = new ApplicationPreferences(this);
        boolean cameraConnected = mPrefs.getBoolean("connect_camera", false);
        boolean uploadExisting = mPrefs.getBoolean("upload_existing", false);
        String accessToken = mPrefs.getAccessToken();
        // Both the camera switch and a stored token are required. Otherwise nothing is registered
        // and the service stops itself, leaving both observer fields null for onDestroy.
        if (cameraConnected && accessToken != null) {
            mDb = LorladorDatabase.getInstance(getApplicationContext());
            mUploadSince = mPrefs.getLong("upload_start_time", -1L);
            LogUtil.d(TAG,
                      "Upload since: " + mUploadSince + ", upload existing? " + uploadExisting);
            // A missing start time (-1) together with "upload_existing" becomes 0, so the cutoff
            // admits every row and the sweep below runs. Example: first start with upload_existing
            // on goes -1 -> 0 -> saved as 0 -> queueExistingForUpload().
            if (mUploadSince == -1L && uploadExisting) {
                mUploadSince = 0;
            }
            // A stored 0 is read back unchanged, so the sweep below runs again each time the
            // service is created.
            mPrefs.setLong("upload_start_time", mUploadSince);

            // Observers are registered before the sweep starts, so media added while the sweep is
            // running also reach the change path.
            registerObservers();
            if (mUploadSince == 0L) {
                queueExistingForUpload();
            }
        } else {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; recreation runs
        // onCreate again, which re-reads the preferences and registers the observers again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "Stop observing files");
        // Unregistering stops the content resolver from calling into this destroyed instance.
        unregisterObservers();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound; it is controlled only through
        // startObserving and stopObserving.
        return null;
    }

    private void queueExistingForUpload() {
        // Runs the sweep on its own thread, so the MediaStore queries and database writes stay off
        // the main thread that onCreate runs on. count sums the rows returned by both queries.
        new Thread() {
            private int count = 0;

            public void run() {
                LogUtil.d(TAG, "Queue existing photos/videos for upload");

                // Selection combines the DATE_ADDED cutoff with LIKE tests on the _data path,
                // sorted newest first; the null projection returns every column.
                Cursor imageCursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Images.Media.DATE_ADDED + " > " + mUploadSince +
                        " AND _data LIKE '%DCIM/%' OR _data LIKE '%Camera/%'", null, MediaStore.Images.Media.DATE_ADDED + " DESC");

                // Queue for upload
                if (imageCursor != null) {
                    while (imageCursor.moveToNext()) {
                        int localPathIndex = imageCursor.getColumnIndexOrThrow(
                                MediaStore.Images.Media.DATA);
                        int titleIndex = imageCursor.getColumnIndexOrThrow(
                                MediaStore.Images.Media.TITLE);

                        String filePath = imageCursor.getString(localPathIndex);
                        String fileName = imageCursor.getString(titleIndex);
                        // TITLE can be null; DISPLAY_NAME is then used as the file name.
                        if (fileName == null) {
                            int displayNameIndex = imageCursor.getColumnIndexOrThrow(
                                    MediaStore.Images.Media.DISPLAY_NAME);
                            fileName = imageCursor.getString(displayNameIndex);
                        }
                        if (filePath != null) {
                            mDb.isPendingUpload(fileName, filePath, null, mPrefs.getEmail(), true);
                        }
                    }
                    // getCount adds every returned row, including rows skipped for a null path, so
                    // a non-zero count only means that a query matched something.
                    count += imageCursor.getCount();
                    imageCursor.close();
                }

                // Videos use the same cutoff but only the DCIM/ path test.
                Cursor videoCursor = getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Video.Media.DATE_ADDED + " > " + mUploadSince +
                        " AND _data LIKE '%DCIM/%'", null, MediaStore.Video.Media.DATE_ADDED + " DESC");

                // Queue for upload
                if (videoCursor != null) {
                    while (videoCursor.moveToNext()) {
                        int localPathIndex = videoCursor.getColumnIndexOrThrow(
                                MediaStore.Video.Media.DATA);
                        int titleIndex = videoCursor.getColumnIndexOrThrow(
                                MediaStore.Video.Media.TITLE);

                        String filePath = videoCursor.getString(localPathIndex);
                        String fileName = videoCursor.getString(titleIndex);
                        if (fileName == null) {
                            int displayNameIndex = videoCursor.getColumnIndexOrThrow(
                                    MediaStore.Video.Media.DISPLAY_NAME);
                            fileName = videoCursor.getString(displayNameIndex);
                        }
                        mDb.isPendingUpload(fileName, filePath, null, mPrefs.getEmail(), true);
                    }
                    count += videoCursor.getCount();
                    videoCursor.close();
                }

                // The upload service is started only if either query returned rows. The Thread
                // handed to post serves only as a Runnable: the Handler runs its run() on the main
                // looper, and no new thread is started.
                if (count > 0) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Thread() {
                        public void run() {
                            LorladorUploadService.startUploadService(getApplicationContext());
                        }
                    });
                    LogUtil.d(TAG, "Queue existing photos/videos for upload, " +
                                          "count = " + Integer.toString(count));
                }
            }
        }.start();
    }

    private void registerObservers() {
        LogUtil.d(TAG, "Registering for observer");

        // With a null Handler, onChange is not posted to a looper; it is called directly on the
        // thread that delivers the notification.
        mImageObserver = new ContentObserver(null) {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onChange(boolean selfChange) {
                // The one-argument callback forwards to the two-argument one. The Uri is ignored,
                // because queueForUpload re-queries the whole table whichever row changed.
                this.onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                queueForUpload(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
        };

        mVideoObserver = new ContentObserver(null) {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onChange(boolean selfChange) {
                this.onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Same handling as the image observer, against the video table.
                queueForUpload(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            }
        };

        // With true, changes reported on a row's URI in the table also reach this observer.
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, mImageObserver);
        getContentResolver().registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true, mVideoObserver);
    }

    private void unregisterObservers() {
        // The null checks cover the case where onCreate stopped the service before registering any
        // observer.
        if (mImageObserver != null)
            getContentResolver().unregisterContentObserver(mImageObserver);
        if (mVideoObserver != null)
            getContentResolver().unregisterContentObserver(mVideoObserver);
    }

    private void queueForUpload(Uri uri) {
        LogUtil.d(TAG, "Queue file after: " + mUploadSince);

        // The Images column constants are used for both tables; DATE_ADDED, DATA and TITLE come
        // from the shared MediaColumns, so they name the same columns in MediaStore.Video.
        Cursor cursor = getContentResolver().query(
                uri, null,
                MediaStore.Images.Media.DATE_ADDED + " > " + mUploadSince
                + " AND _data LIKE '%DCIM/%'",
                null, MediaStore.Images.Media.DATE_ADDED + " DESC");

        // Queue for upload
        if (cursor != null) {
            // Only the first row is read, which under DATE_ADDED DESC is the newest matching file.
            // Repeated notifications can therefore hand the same row to isPendingUpload more than
            // once.
            if (cursor.moveToNext()) {
                int localPathIndex = cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.DATA);
                String filePath = cursor.getString(localPathIndex);
                int titleIndex = cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.TITLE);
                String fileName = cursor.getString(titleIndex);
                mDb.isPendingUpload(fileName, filePath, null, mPrefs.getEmail(), true);
            }
            cursor.close();
            // Starts the upload service whenever the query returned a cursor, even one with no
            // rows.
            LorladorUploadService.startUploadService(getApplicationContext());
        }
    }
}
