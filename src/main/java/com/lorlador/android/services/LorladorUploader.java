/*
 * Runs file uploads one at a time on a single worker thread, with one task per file keyed by name,
 * source path and destination path joined together. uploadFile records the request in the
 * database, and getFilesToUploadFromDB re-reads the pending rows for the current account. Both
 * pass through addFileToUploadQueue, which skips a key already held in sRunningThreads and
 * otherwise submits an UploadFile and stores its FutureTask under that key. Each task holds a
 * shared partial wake lock from construction, uploads through the REST API, updates the database,
 * notifications and broadcasts, then removes its key and releases the lock once no key is left.
 * getInstance(Application) must run before the no-argument getInstance, which returns null until
 * then.
 */
package com.lorlador.android.services;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NetworkUtil;
import com.lorlador.android.utils.NotificationUtil;
import com.lorlador.android.utils.RequestCacheUtil;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LorladorUploader {

	private static final String TAG = LorladorUploader.class.getSimpleName();
	private static final String LOCK_NAME = LorladorUploader.class.getName();
	/**
	 * Volatile so the double-checked locking in getInstance never publishes a half-built instance
	 * to another thread.
	 */
	private static volatile LorladorUploader sInstance;
	private ApplicationPreferences mPrefs;
	private LorladorDatabase mDb;
	private ThreadPoolExecutor mExecutor;
	private LorladorRESTApi mApi;
	private Application mApplication;
	
	/**
	 * One lock is shared by every task and is not reference counted, so a single release frees it
	 * however many times acquire was called.
	 */
	private volatile static PowerManager.WakeLock sWakeLock = null;
	private FileToUpload mCurrentFile;
	/**
	 * Maps each upload key to its FutureTask from submit until the task finishes or is cancelled,
	 * so it counts queued tasks as well as running ones. It also serves as the monitor for
	 * de-duplication and for the wake-lock release decision.
	 */
	private static final HashMap<String, FutureTask> sRunningThreads = new HashMap<String, FutureTask>();
	/**
	 * Core and maximum size are both 1, so uploads never overlap and later tasks wait in
	 * mWorksQueue.
	 */
	private final int POOL_SIZE = 1; 
	private final long KEEP_ALIVE_TIME = 10;
	
	/**
	 * The queue is unbounded, so ThreadPoolExecutor calls the rejection handler only after the
	 * executor has been shut down.
	 */
	BlockingQueue<Runnable> mWorksQueue = new LinkedBlockingQueue<Runnable>();
	RejectedExecutionHandler mExecutionHandler = new MyRejectedExecutionHandelerImpl();
	
	public class MyRejectedExecutionHandelerImpl implements RejectedExecutionHandler{

		@Override
		public void rejectedExecution(Runnable runnable, ThreadPoolExecutor pool) {
			// The rejected task is only logged and is not run.
			System.out.println(runnable.toString() + " : I've been rejected to upload ! ");			
		}
	}
	private LorladorUploader(Application application){
		mCurrentFile = new FileToUpload();
		this.mApplication = application;
		mDb = LorladorDatabase.getInstance(application.getApplicationContext());
		mPrefs = new ApplicationPreferences(application.getApplicationContext());
		// The application must be a LorladorApplication or this cast throws.
		mApi = ((LorladorApplication)application).getLorladorAPI();
		// With allowCoreThreadTimeOut(false) on the next line, the keep-alive time has no effect
		// on the single core thread, which stays alive while idle.
		mExecutor =new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                mWorksQueue, mExecutionHandler);
		mExecutor.allowCoreThreadTimeOut(false);
	}
	
	/**
	 * Static and synchronized, so every instance and task shares the one lazily created lock.
	 */
	private synchronized static PowerManager.WakeLock getLock(Context context) {
		if (sWakeLock == null) {
			// creating new lock
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					LOCK_NAME);
			sWakeLock.setReferenceCounted(false);
		}

		return sWakeLock;
	}
	
	public static LorladorUploader getInstance(Application application){
		if (sInstance == null) {
			synchronized (LorladorUploader.class) {
				if (sInstance == null) {
					sInstance = new LorladorUploader(application);
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * Returns null until getInstance(Application) has created the instance.
	 */
	public static LorladorUploader getInstance(){
		return sInstance;
	}
	
	public int getUploadThreadsCount(){
		synchronized (sRunningThreads) {
			return sRunningThreads.size();
		}
	}
	
	/**
	 * This method will remove file from upload queue.
	 */
	public void cancelUploadFile(FileToUpload file){
		LogUtil.d(TAG, " ---------upload cancel called.................");
		// Must be built exactly as in addFileToUploadQueue and run. For example, name "a.jpg",
		// source "/sd/a.jpg" and destination "/docs" give "a.jpg/sd/a.jpg/docs". There is no
		// separator, so different triples can produce the same key.
		final String key = file.mName + file.mSourcePath + file.mDestinationPath;
		synchronized (sRunningThreads) {
			if (sRunningThreads.size() > 0 && sRunningThreads.get(key) != null) {
				FutureTask futureTask = sRunningThreads.get(key);
				// cancel(true) interrupts the worker if the task is running, which the run loop
				// checks. remove takes the task out of the queue if it has not started yet.
				futureTask.cancel(true);
				mExecutor.remove(futureTask);
				sRunningThreads.remove(key);
				sRunningThreads.notify();
			}else{
				LogUtil.d(TAG, "no upload running thread to delete...."
								+ "poolsize: " + sRunningThreads.size()
								+ " filename: " + file.mName
								+" source: "+ file.mSourcePath
								+" destination: "+file.mDestinationPath);
			} 
		}
		
	}
	/**
	 * This will add file to upload queue.
	 */
	private void addFileToUploadQueue(FileToUpload file){
		final String key = file.mName + file.mSourcePath + file.mDestinationPath;
		
		// The check, the submit and the put hold the lock together, so a task that ends at once
		// cannot remove its key before it is put.
		synchronized (sRunningThreads) {
			// An existing key means the same file is already queued or uploading, so the call does
			// nothing.
			if (sRunningThreads.containsKey(key)) {
	            return;	 
	        }
		
		    UploadFile uploadFile = new UploadFile(file, mApplication.getApplicationContext(), mPrefs,
					mApi);
		    // The cast holds because ThreadPoolExecutor.submit wraps the Runnable in a FutureTask.
		    @SuppressWarnings("unchecked")
			FutureTask futureTask = (FutureTask) mExecutor.submit(uploadFile);

		    sRunningThreads.put(key, futureTask);
		    LogUtil.d(TAG," ---------add upload thread pool count:....." + sRunningThreads.size());
		}
	}
	
	public void uploadFile(final String name, final String localPath,
			final String destPath, final String account, final boolean bAutoUpload, final String absolutepath) {
		
		// A request with a null name or path is dropped before anything is written to the
		// database.
		if (name == null || localPath == null || destPath == null) {
			return;
		}

		// The database row is written before queuing, so the request is recorded even when the key
		// is already queued, and getFilesToUploadFromDB can queue it again later.
		mDb.queueForUpload(name, localPath, destPath, account, bAutoUpload, absolutepath);
		FileToUpload ftu = new FileToUpload();
		ftu.mName = name;
		ftu.mSourcePath = localPath;
		ftu.mDestinationPath = destPath;
		
		addFileToUploadQueue(ftu);
	}

	public void getFilesToUploadFromDB() {
		final String accountName = mPrefs.getEmail();
		// Columns 0, 1 and 2 are read as name, source path and destination path. Rows whose key is
		// already queued are skipped by addFileToUploadQueue.
		final Cursor c = mDb.getUploadCursorForAccount(accountName, false);
		FileToUpload ftu;
		while (c.moveToNext()) {
			ftu = new FileToUpload();
			ftu.mName = c.getString(0);
			ftu.mSourcePath = c.getString(1);
			ftu.mDestinationPath = c.getString(2);
			addFileToUploadQueue(ftu);
		}
		c.close();
	}
	
	public FileToUpload getCurrentUploadingFile() {
		// Returns the object last reported through a progress update, with mProgressPercent set
		// from that update. Until the first update it is the empty FileToUpload created in the
		// constructor.
		return mCurrentFile;
	}

	public class UploadFile implements Runnable {

		private FileToUpload mFileToUpload;
		private Context mContext;
		private ApplicationPreferences mPrefs;
		/**
		 * Fixed at construction and passed to every progress notification for this file, so those
		 * notifications keep the same time.
		 */
		private long mTimestamp;
		/**
		 * Together with mUploaded, this decides which outcome the finally block reports.
		 */
		private boolean mNeedToScheduleRetry = false;
		private boolean mUploaded = false;
		private LorladorRESTApi mApi;

		private UploadProgressListener mProgressListener = new UploadProgressListener() {

			@Override
			public void uploadCanceled() {
				LogUtil.d(TAG, "Upload cancelled: " + mFileToUpload.mName);
			}

			@Override
			public void onProgressUpdate(FileToUpload progressFileToUpload,
					int progress) {
				if (progressFileToUpload != null) {
					final String title = mContext
							.getString(R.string.notification_uploading_title);
					NotificationUtil.showNotificationWithProgress(mContext,
							NotificationUtil.NOTIFICATION_UPLOAD, title,
							progressFileToUpload.mName,
							progress, true,
							false, mTimestamp);

					final Intent intent = new Intent();
					intent.setAction("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS");
					intent.putExtra("upload_percentage_done", progress);
					intent.putExtra("upload_filetoupload",
							progressFileToUpload);
					mContext.sendBroadcast(intent);
					// The percentage is written into the reported object itself, so when run
					// passes mFileToUpload, that object carries the progress value.
					synchronized (mCurrentFile) {
						mCurrentFile = progressFileToUpload;
						mCurrentFile.mProgressPercent = progress;
					}
				}
				LogUtil.d(TAG, "Upload progress: " + progress);
			}
		};

		public UploadFile(FileToUpload fileToUpload, Context context,
				ApplicationPreferences prefs, LorladorRESTApi api) {
			mFileToUpload = fileToUpload;
			mContext = context;
			mPrefs = prefs;
			mTimestamp = Calendar.getInstance().getTimeInMillis();
			mApi = api;

			// The lock is taken on the thread that queues the task, so the device stays awake
			// while the task waits in the queue.
			final PowerManager.WakeLock wl = getLock(context);
			if (!wl.isHeld()) {
				wl.acquire();
			}
		}

		public void run() {
			try {
				// With no stored email the loop is skipped, both flags stay false, and the finally
				// block only dismisses the upload notification.
				if (mPrefs.getEmail() != null) {
					// Stops on interrupt or when the current network is not allowed; a completed
					// upload, a missing file, a failure, session expiry without password or a
					// failed re-authentication breaks out early.
					while (!Thread.currentThread().isInterrupted() && NetworkUtil.shouldUploadWithCurrentNetwork(mContext)) {
						try {
							// Each attempt restarts the progress bar at 0.
							mProgressListener.onProgressUpdate(mFileToUpload, 0);
							File fileToUpload = new File(mFileToUpload.mSourcePath);
							if (fileToUpload.exists()) {									
								LogUtil.d(TAG, "File needs to be uploaded: " + fileToUpload.getAbsolutePath());
								// get this files size
								LogUtil.d(TAG, "File size: " + fileToUpload.length());
								long size = fileToUpload.length();
								if (size < 0) {
									continue;
								}
								// Show the notification
								NotificationUtil.showNotification(mContext, NotificationUtil.NOTIFICATION_UPLOAD,
										mContext.getString(R.string.notification_uploading_title),
										mContext.getString(R.string.notification_uploading_file, mFileToUpload.mName),
										true, false, mTimestamp);
								// Blocks until the upload finishes; failures arrive as the
								// exceptions caught below.
								mApi.upload(mFileToUpload, size, mProgressListener);
								// Completion is recorded in the database before the 100% progress
								// update and the refresh broadcast.
								mDb.uploadComplete(mFileToUpload.mName, mFileToUpload.mSourcePath,
										mFileToUpload.mDestinationPath, mPrefs.getEmail(), false, System.currentTimeMillis());
								mProgressListener.onProgressUpdate(mFileToUpload, 100);

								refresh();
								LogUtil.d(TAG, "The destination path of the uploaded file is: " + mFileToUpload.mDestinationPath);
								// The cache entry is keyed "directory" plus the destination path,
								// for example "directory/docs".
								if(mFileToUpload.mDestinationPath != null)
									RequestCacheUtil.removeCache("directory" + mFileToUpload.mDestinationPath);
								mUploaded = true;
								break;
							} else {
								LogUtil.d(TAG, "File doesn't exists any more, will be removed");
								// A source file that is gone is dropped from the database with no
								// retry, so the finally block dismisses the notification.
								mDb.removeFileFromUpload(mFileToUpload, mPrefs.getEmail(), false);
								break;
							}
						} catch (RequestErrorException re) {
							re.printStackTrace();
							// A request error ends the attempt and marks it for a retry alarm.
							mNeedToScheduleRetry = true;
							LogUtil.d(TAG, "-----RequestErrorException");
							break;
						} catch (SessionExpiredWithoutPasswordException exc) {
							// With no password stored, no retry is scheduled and the notification
							// is dismissed.
							mNeedToScheduleRetry = false;
							LogUtil.d(TAG, "-----SessionExpiredWithoutPasswordException");
							break;
						} catch (SessionExpiredException ex) {
							try {
								final boolean isSuccess = mApi
										.authenticate(LorladorRESTApi.createAuthenticationObject(mPrefs));
								// If re-authentication succeeds, the loop does not break, and the
								// upload is tried again within this same task.
								if (isSuccess) {
									mNeedToScheduleRetry = true;
								} else {
									mNeedToScheduleRetry = false;
								}
								LorladorDatabase.getInstance(mContext)
										.removePendingUpload(
												mContext.getString(R.string.session_expired_pending_download_title),
												mContext.getString(R.string.session_expired_pending_download_message),
												false);
								LogUtil.d(TAG, "-----SessionExpiredException");
								if (!isSuccess) {
									break;
								}
							} catch (Exception excp) {
								excp.printStackTrace();
								mNeedToScheduleRetry = true;
								LogUtil.d(TAG, "-----SessionExpiredException----Exception");
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							LogUtil.d(TAG, "-----Exception message: "+e.getMessage());
							// An exception with this exact message is treated as a cancellation,
							// so no retry is scheduled.
							if("Thread Interrupted".equals(e.getMessage())){
								break;
							}
							mNeedToScheduleRetry = true;
							break;
						}
					}// end while
				}//end if email check

			} finally {
				// need to schedule a retry of upload
				if (Thread.currentThread().isInterrupted()) {
					LogUtil.d(TAG, "Upload thread has been interrupted!!!!!!");
				} else { 
					if (mNeedToScheduleRetry) {
						NotificationUtil.showNotification(
								mContext,
								NotificationUtil.NOTIFICATION_UPLOAD,
								mContext.getString(R.string.notificaiton_upload_retry_title),
								mContext.getString(R.string.notification_upload_retry_msg),
								false, true, Calendar.getInstance().getTimeInMillis());
						// The retry runs later through an alarm with back-off, not by re-queuing
						// this task.
						ServiceRetryReceiver
								.setRetryUploadAlarmWithBackOff(mContext, false);
						LogUtil.d(TAG, "need schedule to retry");
					} else if (mUploaded) {
						NotificationUtil.showNotification(
								mContext,
								NotificationUtil.NOTIFICATION_UPLOAD,
								mContext.getString(R.string.notification_upload_complete_title),
								mContext.getString(R.string.notification_upload_completed,mFileToUpload.mName),
								false, true, Calendar.getInstance().getTimeInMillis());
						// A success resets the retry timer, so the next failure starts the
						// back-off again.
						mPrefs.resetUploadRetryTimer();
						LogUtil.d(TAG, "upload completed --- " + mFileToUpload.mName);
					} else {
						// Not uploaded and no retry: the progress notification goes away.
						NotificationUtil.dismissNotification(mContext, NotificationUtil.NOTIFICATION_UPLOAD);
					}
				}
			}// end finally
			synchronized (sRunningThreads) {			
				final String key = mFileToUpload.mName + mFileToUpload.mSourcePath + mFileToUpload.mDestinationPath;
				// Removing the key first lets the isEmpty check below see whether any other upload
				// is still queued or running.
				sRunningThreads.remove(key);
				// This cleanup sits after the finally block, so it runs only when run returns
				// normally; the key is removed before the lock is released, and the lock is
				// released only when no other upload is queued or running.
				final PowerManager.WakeLock wl = getLock(mContext);
				if (wl.isHeld() && sRunningThreads.isEmpty()) {
					wl.release();
				}
			}
		}// end run

		private void refresh() {
			// Tells receivers of this action that the upload list has changed.
			Intent intent = new Intent(
					"com.lorlador.android.ACTION_REFRESH_UPLOADS");
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Implemented inside UploadFile to turn upload progress into notifications, broadcasts and
	 * mCurrentFile updates.
	 */
	public interface UploadProgressListener {
		public void onProgressUpdate(FileToUpload fileToUpload, int progress);
		public void uploadCanceled();
	}

}
