/*
 * Uploads the signed-in account's queued files one at a time in a background service while holding
 * a partial wake lock. startUploadService checks the access token and the network rules, acquires
 * the shared static lock and sends the start intent; when the network forbids uploading it only
 * posts a pending notice if an upload is waiting. upload() walks the database cursor, reports
 * progress through mListener as notifications and broadcasts, and marks each file complete. Its
 * finally block either schedules a back-off retry alarm or posts a completion notice. The lock is
 * released in stopUploadService and onDestroy.
 */
package com.lorlador.android.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.PowerManager;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.exceptions.SessionExpiredWithoutPasswordException;
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NetworkUtil;
import com.lorlador.android.utils.NotificationUtil;
import com.lorlador.android.utils.RequestCacheUtil;

import java.io.File;
import java.util.Calendar;

public class LorladorUploadService extends CustomIntentService {

    private static final String TAG = LorladorUploadService.class.getSimpleName();
    private static final String LOCK_NAME = LorladorUploadService.class.getName();
    /**
     * One lock is shared by every caller and instance. It is volatile and created only inside the
     * synchronized getLock.
     */
    private static volatile PowerManager.WakeLock sWakeLock = null;
    private ApplicationPreferences mPrefs;
    private LorladorDatabase mDb;
    private LorladorRESTApi mApi;
    /**
     * Reset at the start of each upload() run and read in its finally block to choose between the
     * retry and completion notices.
     */
    private boolean mNeedToScheduleRetry = false;
    /**
     * Read by mListener so each progress broadcast carries how many rows are still left.
     */
    private int mRemainingCount = 0;
    /**
     * Fixed once per run so every progress notification of that run carries the same time.
     */
    private long mTimestamp;

    public LorladorUploadService() {
        super(LorladorUploadService.class.getSimpleName());
    }

    /**
     * Creates the lock lazily. Because reference counting is off, one release frees it no matter
     * how many acquire calls came before, so repeated starts do not stack up holds.
     */
    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (sWakeLock == null) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            sWakeLock.setReferenceCounted(false);
        }
        return sWakeLock;
    }

    public static synchronized void startUploadService(final Context context) {
        final ApplicationPreferences pref = new ApplicationPreferences(context);
        if (pref.getAccessToken() != null) {
            if (NetworkUtil.shouldUploadWithCurrentNetwork(context)) {
                LogUtil.d(TAG, "Starting upload service");
                // Taken before startService so the device stays awake until the service is
                // running; onCreate then acquires only if the lock is not already held.
                getLock(context).acquire();
                Intent startUpload = new Intent(context, LorladorUploadService.class);
                startUpload.setAction("com.lorlador.android.ACTION_START_UPLOAD");
                context.startService(startUpload);
            } else {
                /**
                 * Display upload pending notification when the current
                 * network doesn't allow uploading.
                 */
                new Thread() {
                    @Override
                    public void run() {
                        // The database lookup runs on this new thread rather than the caller's.
                        LorladorDatabase db = LorladorDatabase.getInstance(context);
                        ApplicationPreferences pref = new ApplicationPreferences(context);
                        String email = pref.getEmail();
                        // The notice appears only when at least one upload is still pending for
                        // this account.
                        if (db.getNextPendingUploadForAccount(email, true) != null) {
                            String message;
                            // The Wi-Fi-only preference defaults to true. If it is set and Wi-Fi
                            // is down, the message says uploading resumes on Wi-Fi; otherwise it
                            // says uploading resumes on a network.
                            if (pref.getBoolean("upload_on_wifi", true)
                                    && !NetworkUtil.wifiAvailable(context)) {
                                message = context
                                        .getString(R.string.notification_upload_will_continue_wifi);
                            } else {
                                message = context
                                        .getString(R.string.notification_upload_will_continue_network);
                            }
                            // Every upload notification uses NOTIFICATION_AUTO_UPLOAD, so each
                            // replaces the one before it.
                            NotificationUtil.showNotification(context, NotificationUtil.NOTIFICATION_AUTO_UPLOAD,
                                    context.getString(R.string.notificaiton_upload_retry_title),
                                    message, false, true, Calendar.getInstance().getTimeInMillis());
                        }
                    }
                }.start();
            }
        } else {
            LogUtil.d(TAG, "No access token, see ya");
        }
    }

    public static void stopUploadService(Context context) {
        LogUtil.v(TAG, "STOP upload service----");
        Intent stopUpload = new Intent(context, LorladorUploadService.class);
        stopUpload.setAction("com.lorlador.android.ACTION_STOP_UPLOAD");
        context.stopService(stopUpload);

        // The lock is released only while held, mirroring onDestroy, so calling both does no harm.
        PowerManager.WakeLock lock = getLock(context);
        if (lock.isHeld()) {
            lock.release();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock is held for the whole life of the service, even if the start intent did not
        // come through startUploadService.
        PowerManager.WakeLock lock = getLock(this.getApplicationContext());
        if (!lock.isHeld()) {
            lock.acquire();
        }

        mPrefs = new ApplicationPreferences(getApplicationContext());
        mDb = LorladorDatabase.getInstance(getApplicationContext());
        mApi = ((LorladorApplication) getApplication()).getLorladorAPI();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Any action other than start or stop is ignored.
        if ("com.lorlador.android.ACTION_START_UPLOAD".equals(action)) {
            upload();
        } else if ("com.lorlador.android.ACTION_STOP_UPLOAD".equals(action)) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // This release pairs with the acquire in onCreate or startUploadService.
        PowerManager.WakeLock lock = getLock(this.getApplicationContext());
        if (lock.isHeld()) {
            lock.release();
        }

        LogUtil.d(TAG, "Upload OnDestroy! Lock is still held? " + lock.isHeld());
    }

    private void refresh() {
        // Lets any listening screen reload its upload list after each completed file.
        Intent refreshUpload = new Intent("com.lorlador.android.ACTION_REFRESH_UPLOADS");
        getApplicationContext().sendBroadcast(refreshUpload);
    }

    /**
     * totalCount is the number of rows when the run starts. Any row not uploaded makes totalCount
     * differ from uploadCount and sends the finally block to the retry branch. That includes a
     * missing file, an empty file, an error or an early exit, but not an ended session.
     */
    private void upload() {

        int totalCount = 0;
        int uploadCount = 0;
        FileToUpload fileToUpload = null;
        // The service instance handles every start request, so each run starts with no retry
        // asked and no session ended.
        mNeedToScheduleRetry = false;
        boolean sessionEnded = false;

        try {

            if (mPrefs.getEmail() != null) {

                // The cursor columns are read by position: 0 is the file name, 1 is the source
                // path on the device and 2 is the upload destination.
                Cursor files = mDb.getUploadCursorForAccount(mPrefs.getEmail(), true);
                // totalCount is fixed here. Later rows never change it, so it serves as the target
                // for the final comparison.
                totalCount = files.getCount();
                mRemainingCount = totalCount;

                mTimestamp = Calendar.getInstance().getTimeInMillis();

                // The conditions are checked before each row. An interrupt or a network that no
                // longer allows uploading stops the loop with rows left, so uploadCount stays
                // below totalCount.
                while (!Thread.currentThread().isInterrupted()
                        && NetworkUtil.shouldUploadWithCurrentNetwork(getApplicationContext())
                        && files.moveToNext()) {
                    // A new object is created for each row. After the loop, fileToUpload holds the
                    // last row read, which the single-file completion notice uses.
                    fileToUpload = new FileToUpload();
                    fileToUpload.mName = files.getString(0);
                    fileToUpload.mSourcePath = files.getString(1); // path from
                    // SD
                    fileToUpload.mDestinationPath = files.getString(2); // path
                    // where
                    // to
                    // upload

                    try {
                        // Notify the user that the file is pending upload
                        mListener.onProgressUpdate(fileToUpload, 0);

                        File f = new File(fileToUpload.mSourcePath);
                        /**
                         * Check if file still exists on SD card. If it doesn't
                         * no need to schedule a retry. We have to remove it
                         * from the DB.
                         */
                        if (f.exists()) {
                            LogUtil.d(TAG, "File needs to be uploaded: " + f.getAbsolutePath());
                            LogUtil.d(TAG, "File size: " + f.length());
                            /**
                             * An empty file is not uploaded; a retry is
                             * scheduled instead.
                             */
                            if (f.length() > 0) {

                                // Shows an indeterminate uploading notification for this file
                                // before the transfer begins.
                                NotificationUtil.showNotification(getApplicationContext(), NotificationUtil.NOTIFICATION_AUTO_UPLOAD,
                                        getString(R.string.notification_auto_uploading_title),
                                        getString(R.string.notification_uploading_file, fileToUpload.mName),
                                        true, false, mTimestamp);

                                // Progress is reported through mListener. The row is marked
                                // complete only if this call returns without throwing.
                                mApi.autoupload(fileToUpload, f.length(), mListener);
                                mDb.uploadComplete(fileToUpload.mName, fileToUpload.mSourcePath,
                                        fileToUpload.mDestinationPath, mPrefs.getEmail(), true,
                                        System.currentTimeMillis());
                                refresh();
                                uploadCount++;
                                // For example, with 5 rows, after the second success
                                // mRemainingCount is 3.
                                mRemainingCount = totalCount - uploadCount;
                                // Notify the user that the file is uploaded
                                mListener.onProgressUpdate(fileToUpload, 100);
                                /**
                                 * After every upload, remove the contents of
                                 * the cached directory request
                                 */
                                LogUtil.d(TAG, "The destination path of the uploaded file is: "
                                        + fileToUpload.mDestinationPath);
                                if (fileToUpload.mDestinationPath != null) {
                                    // Drops the cached listing of the destination folder, for
                                    // example the key "directory/Photos", so the next listing
                                    // shows the new file.
                                    String key = "directory"
                                            + fileToUpload.mDestinationPath;
                                    RequestCacheUtil.removeCache(key);
                                }
                            } else {
                                // The row stays in the queue for a later run.
                                mNeedToScheduleRetry = true;
                            }
                        } else {
                            LogUtil.d(TAG, "File doesn't exists any more, will be removed");
                            // The row is dropped from the queue instead of waiting for a retry.
                            mDb.removeFileFromUpload(fileToUpload, mPrefs.getEmail(), true);
                        }
                    } catch (RequestErrorException re) {
                        re.printStackTrace();
                        // A request error skips only this file; the loop moves on to the next row.
                        mNeedToScheduleRetry = true;
                    } catch (SessionExpiredWithoutPasswordException e1) {
                        mNeedToScheduleRetry = false;
                        sessionEnded = true;
                        // The account is reset and the loop exits, with no retry.
                        LorladorUtil.reset(getApplicationContext(), null);
                        break;
                    } catch (SessionExpiredException e) {
                        try {
                            // The service tries to sign in again with the saved credentials. A
                            // success asks for a retry, and a failure ends the session without
                            // one.
                            boolean result = mApi.authenticate(LorladorRESTApi
                                    .createAuthenticationObject(mPrefs));

                            if (result) {
                                mNeedToScheduleRetry = true;
                            } else {
                                mNeedToScheduleRetry = false;
                                sessionEnded = true;
                            }

                            // In both cases the pending uploads are cleared with a session-expired
                            // message, and the loop stops.
                            LorladorDatabase
                                    .getInstance(getApplicationContext())
                                    .removePendingUpload(
                                            getString(R.string.session_expired_pending_download_title),
                                            getString(R.string.session_expired_pending_download_message),
                                            true);
                            break;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            // If signing in again throws, the run stops and a retry is scheduled.
                            mNeedToScheduleRetry = true;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any other failure skips this file and leaves the rest of the loop
                        // running.
                        mNeedToScheduleRetry = true;
                    }
                }

                // Reached both when the loop runs out of rows and after a break.
                files.close();
            }

        } finally {
            // An interrupted run, or one whose session ended, shows no final notification and sets
            // no alarm.
            if (!Thread.currentThread().isInterrupted() && !sessionEnded) {
                // For example, with 3 rows where one file is empty, uploadCount is 2, so the retry
                // message reports 2 of 3 and a back-off alarm is set.
                if (mNeedToScheduleRetry || totalCount != uploadCount) {
                    NotificationUtil.showNotification(getApplicationContext(), NotificationUtil.NOTIFICATION_AUTO_UPLOAD,
                            getString(R.string.notificaiton_upload_retry_title),
                            getString(R.string.notification_upload_retry_message, uploadCount, totalCount),
                            false,
                            true, Calendar.getInstance().getTimeInMillis());
                    // The alarm restarts the upload later; resetUploadRetryTimer in the success
                    // branch clears that back-off.
                    ServiceRetryReceiver.setRetryUploadAlarmWithBackOff(getApplicationContext(),
                            true);
                } else {
                    /**
                     * Upload complete. If more than one file was uploaded,
                     * display the count in the notification. Otherwise display
                     * the name of the uploaded file.
                     */
                    if (uploadCount > 1) {
                        // For example, 4 of 4 uploaded gives a count message, 1 of 1 gives the
                        // file name, and 0 of 0 posts nothing but still resets the timer.
                        NotificationUtil.showNotification(getApplicationContext(), NotificationUtil.NOTIFICATION_AUTO_UPLOAD,
                                getString(R.string.notification_auto_upload_complete_title),
                                getString(R.string.notification_upload_multiple_completed,
                                        uploadCount), false, true, Calendar.getInstance()
                                        .getTimeInMillis());
                    } else if (uploadCount == 1) {
                        // Here totalCount equals uploadCount equals 1, so the last row read is the
                        // file that was uploaded.
                        NotificationUtil.showNotification(getApplicationContext(), NotificationUtil.NOTIFICATION_AUTO_UPLOAD,
                                getString(R.string.notification_auto_upload_complete_title),
                                getString(R.string.notification_upload_completed, fileToUpload.mName),
                                false, true, Calendar.getInstance().getTimeInMillis());
                    }
                    mPrefs.resetUploadRetryTimer();
                }
            }
        }
    }

    /**
     * Turns each progress report into both a progress notification and a broadcast. upload() calls
     * it directly with 0 and 100 around each transfer, and autoupload receives it for the values
     * in between.
     */
    private AutoUploadProgressListener mListener = new AutoUploadProgressListener() {

        @Override
        public void onProgressUpdate(FileToUpload file, int percentage) {
            // A null file produces no notification and no broadcast.
            if (file != null) {
                NotificationUtil.showNotificationWithProgress(getApplicationContext(), NotificationUtil.NOTIFICATION_AUTO_UPLOAD,
                        getString(R.string.notification_auto_uploading_title),
                        getString(R.string.notification_uploading_file, file.mName), percentage,
                        true, false, mTimestamp);

                LogUtil.d(TAG, "Upload progress: " + percentage);

                // The broadcast carries the percentage, the file and the remaining count for any
                // screen showing upload progress.
                Intent uploadprogress = new Intent();
                uploadprogress.setAction("com.lorlador.android.ACTION_AUTO_UPLOAD_IN_PROGRESS");
                uploadprogress.putExtra("upload_percentage_done", percentage);
                uploadprogress.putExtra("upload_filetoupload", file);
                uploadprogress.putExtra("upload_remaining", mRemainingCount);
                LorladorUploadService.this.getApplicationContext().sendBroadcast(uploadprogress);

            }

        }

        @Override
        public void uploadCanceled() {
        }
    };

    /**
     * Callback contract passed to autoupload for reporting per-file progress.
     */
    public interface AutoUploadProgressListener {
        public void onProgressUpdate(FileToUpload file, int percentage);

        public void uploadCanceled();
    }
}
