/*
 * Runs favorite-file downloads one at a time on a single-thread executor owned by a process-wide
 * singleton. Files arrive through downloadFile or GetFilesToDownloadFromDB and are wrapped in a
 * downloadfile task. Each task is tracked by name in runningThreads, which blocks duplicates, lets
 * cancelDownloadFile find the task, and tells the last task to finish that it should release the
 * shared wake lock. Each task downloads through DownloadUtil, records the result in
 * LorladorDatabase, and reports progress by notification and broadcast; on failure it schedules a
 * retry alarm. getInstance(Application) must run before the no-argument getInstance returns
 * anything.
 */
package com.lorlador.android.services;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.PowerManager;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.Favorite;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.exceptions.DownloadCancelledException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.exceptions.SessionExpiredWithoutPasswordException;
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LorladorDownloader {

    private static final String TAG = LorladorDownloader.class.getSimpleName();
    private static final String LOCK_NAME = LorladorDownloader.class.getName();

    private static volatile LorladorDownloader sInstance;
    /**
     * One partial wake lock shared by all tasks; getLock creates it lazily under the class lock.
     */
    private static volatile PowerManager.WakeLock sWakeLock = null;

    /**
     * Core and maximum pool size are both 1, so downloads run strictly one after another in
     * submission order. With allowCoreThreadTimeOut(false), KEEP_ALIVE_TIME never ends that
     * thread.
     */
    private final int POOL_SIZE = 1;
    private final long KEEP_ALIVE_TIME = 10;

    private Context mApplicationContext;
    private LorladorDatabase mDb;

    /**
     * Keyed by file name, so two files with the same name count as one. An entry exists from
     * submit until the task ends or is cancelled, and all access is synchronized on the map
     * itself.
     */
    private static final HashMap<String, FutureTask> runningThreads = new HashMap<String, FutureTask>();


    private synchronized static PowerManager.WakeLock getLock(Context context) {
        if (sWakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            // Not reference counted, so a single release() frees the lock however many tasks
            // acquired it. That is why a task releases it only once the map is empty.
            sWakeLock.setReferenceCounted(false);
        }

        return sWakeLock;
    }

    private LorladorDownloader(Application application) {
        mApplicationContext = application.getApplicationContext();
        mDb = LorladorDatabase.getInstance(application.getApplicationContext());
        // worksQueue and executionHandler are field initializers. These run before this
        // constructor body, so both are already set here even though they are declared further
        // down.
        executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                worksQueue, executionHandler);
        executor.allowCoreThreadTimeOut(false);
    }

    /**
     * Double-checked locking on the volatile sInstance; only the Application passed on the first
     * call is used.
     */
    public static LorladorDownloader getInstance(final Application application) {
        if (sInstance == null) {
            synchronized (LorladorDownloader.class) {
                if (sInstance == null) {
                    sInstance = new LorladorDownloader(application);
                }
            }
        }
        return sInstance;
    }

    // get at all time
    public static LorladorDownloader getInstance() {
        // Returns null until getInstance(Application) has created the instance.
        return sInstance;
    }

    /**
     * Counts queued and running tasks alike, since entries are added at submit time.
     */
    public int getDownloadThreadsCount() {
        synchronized (runningThreads) {
            return runningThreads.size();
        }
    }

    public void cancelDownloadFile(FileMetaData file) {
        LogUtil.d(TAG, " ---------cancel called.................");
        synchronized (runningThreads) {
            if (runningThreads.size() > 0 && runningThreads.get(file.mName) != null) {
                FutureTask ftsk = runningThreads.get(file.mName);
                // cancel(true) interrupts the task if it is running. remove() takes it out of the
                // work queue if it has not started, which works because submit queued this same
                // FutureTask.
                ftsk.cancel(true);
                executor.remove(ftsk);
                // Dropping the entry here lets the same name be queued again straight away.
                runningThreads.remove(file.mName);
                runningThreads.notify();
            } else {
                LogUtil.d(TAG, "no running thread to delete....");
            }
        }
    }

    /**
     * A name already in runningThreads is ignored, whether it is queued or running. The check,
     * the submit and the put hold the lock together, so a task that ends at once cannot remove
     * its entry before it is put.
     */
    private void addFavoriteToDownloadQueue(Favorite f) {
        // make sure the file is not queued or running already.
        synchronized (runningThreads) {
            if (runningThreads.containsKey(f.mName)) {
                // if this file is alredy in the queuee then just ignore it.
                return;
            }

            downloadfile df = this.new downloadfile(f, mApplicationContext);
            // submit wraps the Runnable in a FutureTask, so the cast holds; cancelDownloadFile
            // later cancels and removes that same object.
            FutureTask ft = (FutureTask) executor.submit(df);
            runningThreads.put(f.mName, ft);
            LogUtil.d(TAG, " ---------add thread pool count:....." + runningThreads.size());
        }
    }

    public void downloadFile(FileMetaData f) {
        // Only these metadata fields are copied; the task sets mLocalPath later from the download
        // result.
        Favorite file = new Favorite();
        file.mAlbum = f.mAlbum;
        file.mArtist = f.mArtist;
        file.mName = f.mName;
        file.mMime = f.mMime;
        file.mServerId = f.mServerId;
        file.mSize = f.mSize;
        file.mFileType = f.mFileType;

        addFavoriteToDownloadQueue(file);
    }


    public class downloadfile implements Runnable {

        private Favorite favorite;
        private Context mContext;
        /**
         * Set by a null local path, by an IOException or by either session exception; the finally
         * block reads it to choose the retry path.
         */
        private boolean mNeedToScheduleRetry = false;
        private ApplicationPreferences mPrefs;
        /**
         * Fixed at construction, so every progress notification of this task passes the same time
         * value.
         */
        private long mTimestamp;
        /**
         * Set only on DownloadCancelledException; it suppresses the completion notification.
         */
        private boolean mbCancelled = false;

        /**
         * Progress, retry and completion notifications all use NOTIFICATION_DOWNLOAD, so each one
         * replaces the last.
         */
        private DownloadProgressListener mProgressListener = new DownloadProgressListener() {

            @Override
            public void onProgressUpdate(FileMetaData file, int percentage) {
                if (file != null) {
                    // update UI now
                    NotificationUtil.showNotificationWithProgress(mContext, NotificationUtil.NOTIFICATION_DOWNLOAD,
                            mContext.getString(R.string.notification_downloading_title),
                            file.mName, percentage, true, false, mTimestamp);

                    // update download progress and file status.
                    Intent downloadprogress = new Intent();
                    // Receivers get the percentage and the file itself as extras.
                    downloadprogress.setAction("com.lorlador.android.ACTION_DOWNLOAD_IN_PROGRESS");
                    downloadprogress.putExtra("download_percentage_done", percentage);
                    downloadprogress.putExtra("download_filemetadata", file);
                    mContext.sendBroadcast(downloadprogress);
                }
                LogUtil.d(TAG, "Download progress: " + percentage);
            }

            @Override
            public void downloadCanceled() {
            }
        };

        /**
         * Runs on the thread that queues the task, inside the runningThreads lock. The wake lock
         * is therefore held from enqueue time, before the executor starts the download.
         */
        public downloadfile(Favorite f, Context context) {
            favorite = f;
            mContext = context;
            mPrefs = new ApplicationPreferences(context);
            mTimestamp = Calendar.getInstance().getTimeInMillis();

            PowerManager.WakeLock lock = getLock(context);

            if (!lock.isHeld()) {
                lock.acquire();
            }
        }

        private void refresh() {
            Intent refreshFavorites = new Intent("com.lorlador.android.ACTION_REFRESH_FAVORITES");
            mContext.sendBroadcast(refreshFavorites);
        }

        @Override
        public void run() {
            try {
                // Posts a 1% update first, so the notification and broadcast appear before any
                // data arrives; Favorite is accepted where FileMetaData is expected.
                mProgressListener.onProgressUpdate(favorite, 1);
                String localPath = DownloadUtil.downloadLorladorFile(mContext, favorite, mPrefs.getAccessToken(), mProgressListener);
                favorite.mLocalPath = localPath;
                // If the local path is null, nothing was stored, so a retry is scheduled as
                // for an IOException.
                if (localPath != null) {
                    // Records the stored favorite, then broadcasts a favorites refresh after the
                    // database write.
                    LorladorDatabase.getInstance(mContext).fileDownloaded(favorite);

                    refresh();

                    // Passes the new file and its MIME type to the media scanner; the completion
                    // callback does nothing.
                    MediaScannerConnection.scanFile(mContext,
                            new String[]{localPath}, new String[]{favorite.mMime},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                } else {
                    mNeedToScheduleRetry = true;
                }

            } catch (DownloadCancelledException dce) {
                dce.printStackTrace();
                LogUtil.d(TAG, "CANCEL EXception!");
                mbCancelled = true;
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException or an expired session schedules a retry; nothing was stored.
                mNeedToScheduleRetry = true;
                LogUtil.d(TAG, "IOException");
            } catch (SessionExpiredWithoutPasswordException e) {
                e.printStackTrace();
                mNeedToScheduleRetry = true;
            } catch (SessionExpiredException e) {
                e.printStackTrace();
                mNeedToScheduleRetry = true;
            } finally {
                // The outcome picks one notification: a retry message plus a back-off alarm, a
                // completion message plus a retry timer reset, or nothing after a cancel. For
                // example, an IOException shows the retry message and sets the alarm, while a
                // later successful run resets the timer.
                if (mNeedToScheduleRetry) {
                    NotificationUtil.showNotification(mContext, NotificationUtil.NOTIFICATION_DOWNLOAD,
                            mContext.getString(R.string.notification_download_retry_title),
                            mContext.getString(R.string.notification_download_file_retry_message, favorite.mName),
                            false, true, Calendar.getInstance().getTimeInMillis());

                    // Schedule for retry
                    ServiceRetryReceiver.setRetryDownloadAlarmWithBackOff(mContext);
                } else if(!mbCancelled) {
                    NotificationUtil.showNotification(mContext, NotificationUtil.NOTIFICATION_DOWNLOAD,
                            mContext.getString(R.string.notification_download_complete_title),
                            mContext.getString(R.string.notification_download_file_completed, favorite.mName),
                            false, true, Calendar.getInstance().getTimeInMillis());

                    mPrefs.resetDownloadRetryTimer();
                }
            }

            // the download task is over.
            synchronized (runningThreads) {
                // Example: with A running and B queued, A's removal leaves B in the map, so the
                // lock stays held; B's removal empties the map.
                runningThreads.remove(favorite.mName);

                PowerManager.WakeLock lock = getLock(mContext);

                // Releases the shared lock only when no other task is queued or running.
                if (lock.isHeld() && runningThreads.isEmpty()) {
                    lock.release();
                }
            }
        }
    }


    /**
     * Implemented by each task's mProgressListener, which is passed to DownloadUtil to report
     * percentages.
     */
    public interface DownloadProgressListener {
        public void onProgressUpdate(FileMetaData file, int percentage);

        public void downloadCanceled();
    }

    public class MyRejectedExecutionHandelerImpl implements RejectedExecutionHandler {

        /**
         * With the unbounded work queue, ThreadPoolExecutor rejects tasks only once it is shut
         * down; this handler prints the task and drops it.
         */
        public void rejectedExecution(Runnable runnable,
                                      ThreadPoolExecutor executor) {
            System.out.println(runnable.toString() + " : I've been rejected to download ! ");
        }

    }

    /**
     * Work queue and rejected execution handler used by the executor.
     */
    BlockingQueue<Runnable> worksQueue = new LinkedBlockingQueue<Runnable>();
    RejectedExecutionHandler executionHandler = new MyRejectedExecutionHandelerImpl();
    private ThreadPoolExecutor executor;

    /**
     * Reads columns 0-6 as album, artist, name, MIME type, server id, size and file type.
     * addFavoriteToDownloadQueue skips names that are still tracked, so repeated calls do not
     * submit the same name twice while it is queued or running.
     */
    public void GetFilesToDownloadFromDB() {
        // check the DB to get the list of files pending for download
        Cursor downloads = mDb.getFileToDownload();
        while (downloads.moveToNext()) {
            Favorite file = new Favorite();
            file.mAlbum = downloads.getString(0);
            file.mArtist = downloads.getString(1);
            file.mName = downloads.getString(2);
            file.mMime = downloads.getString(3);
            file.mServerId = downloads.getString(4);
            file.mSize = downloads.getString(5);
            file.mFileType = downloads.getInt(6);

            //add the file
            addFavoriteToDownloadQueue(file);

        }
        downloads.close();
    }
}
