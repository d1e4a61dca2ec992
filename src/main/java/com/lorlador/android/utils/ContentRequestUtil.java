/*
 * Schedules refreshes of remote content (file lists, folders, albums, recently added files and the
 * full index) and stores the results in LorladorDatabase. One shared instance owns a fixed pool of
 * six threads. Each public get method checks a RequestCacheUtil key, then either runs or queues a
 * Runnable, or broadcasts the matching finish action at once so listeners reload what the database
 * already holds. Each Runnable calls LorladorRESTApi with a data helper that takes items through
 * insertOrUpdate and then one insertOrUpdateComplete. The helpers write the items, mostly in
 * batches, stamped with a refresh time fixed when the helper is built, and then sweep by that
 * time. On success the Runnable records the request time, clears the key in a finally block and
 * broadcasts completion.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.content.Intent;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.exceptions.NetworkUnavailableExeption;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.exceptions.SessionExpiredWithoutPasswordException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ContentRequestUtil {

    private static final String TAG = ContentRequestUtil.class.getSimpleName();

    /**
     * The instance and its pool are static and volatile so that the double-checked creation in
     * getInstance publishes them fully to other threads; shutdownNow clears only the instance, and
     * the queue and executor fields keep the stopped pool until the next getInstance replaces
     * them.
     */
    private static volatile ContentRequestUtil sRequestUtil;
    /**
     * Unbounded queue feeding sExecutor; because it never fills, execute never rejects work while
     * the pool runs, and extra tasks wait for one of the six threads.
     */
    private static volatile BlockingQueue<Runnable> sWorksQueue;
    private static volatile ThreadPoolExecutor sExecutor;

    /**
     * Used for every broadcast and to open the database; the inner Runnables and helpers reach it
     * through the enclosing instance.
     */
    private Context mContext;
    private LorladorRESTApi mLorladorApi;

    /**
     * Progress interval for FileStructureInsertDataHelper, which writes each entry at once and
     * broadcasts progress after every 25.
     */
    private static final int BATCH_UPDATE_COUNT = 25;
    /**
     * Batch size for the list, album and everything helpers: items are held in memory and written
     * in one bulk insert per 50.
     */
    private static final int BATCH_CACHE_COUNT = 50;

    /**
     * Request names double as cache-key prefixes for RequestCacheUtil and select the REST type and
     * the broadcast actions in getType, getProgressAction and getFinishAction.
     */
    public static final String REQUEST_DOCUMENTS = "documents";
    public static final String REQUEST_VIDEOS = "videos";
    public static final String REQUEST_MUSIC = "music";
    public static final String REQUEST_PHOTOS = "photos";
    public static final String REQUEST_MUSIC_ALBUMS = "music_albums";
    public static final String REQUEST_PHOTO_ALBUMS = "photo_albums";
    public static final String REQUEST_EVERYTHING = "everything";
    public static final String REQUEST_LATEST = "latest";
    public static final String REQUEST_HIGHLIGHTS = "highlights";
    public static final String REQUEST_DIRECTORY = "directory";

    private ContentRequestUtil(Context context, LorladorRESTApi lorladorApi) {
        this.mContext = context;
        this.mLorladorApi = lorladorApi;
    }

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two threads that both saw null from
     * building two pools. The pool has six core and six maximum threads, so the 10 second
     * keep-alive, which applies only to threads beyond the core size, never shrinks it. Arguments
     * passed on later calls are ignored while an instance exists.
     */
    public static ContentRequestUtil getInstance(Context context, LorladorRESTApi lorladorApi) {
        if (sRequestUtil == null) {
            synchronized (ContentRequestUtil.class) {
                if (sRequestUtil == null) {
                    sWorksQueue = new LinkedBlockingQueue<Runnable>();
                    sExecutor = new ThreadPoolExecutor(6, 6, 10, TimeUnit.SECONDS, sWorksQueue);
                    sRequestUtil = new ContentRequestUtil(context, lorladorApi);
                }
            }
        }

        return sRequestUtil;
    }

    /**
     * Interrupts running tasks and drops queued ones, logging how many never started. Clearing
     * sRequestUtil under the class lock makes the next getInstance build a new queue, pool and
     * instance; until then, calls that queue work reach the stopped pool, whose execute throws
     * RejectedExecutionException.
     */
    public void shutdownNow() {

        synchronized (ContentRequestUtil.class) {
            List<Runnable> pendingRunnables = sExecutor.shutdownNow();

            LogUtil.d(TAG, "There are " + pendingRunnables.size() + " pending runnable");
            sRequestUtil = null;
        }

    }

    /**
     * Queues a fetch when forced, or when the key is not reported submitted and is reported
     * expired; category 2 with 10 files gives the key "latest210". Otherwise it sends the same
     * broadcast, with the category, that a finished fetch sends. Nothing here marks the key as
     * submitted.
     */
    public void getRecentlyAddedFiles(int category, int numFiles, boolean bForce) {

        if (bForce
                || (!RequestCacheUtil.requestSubmitted(REQUEST_LATEST + category + numFiles) && RequestCacheUtil
                .expired(REQUEST_LATEST + category + numFiles))) {
            sExecutor.execute(new RefreshRecentlyAddedFiles(mContext, category, numFiles));
        } else {
            Intent broadcast = new Intent("com.lorlador.android.ACTION_REFRESH_RECENTLY_ADDED_FILES");
            broadcast.putExtra("home_screen_category_index", category);
            mContext.sendBroadcast(broadcast);
        }
    }

    /**
     * Forced calls, or calls whose key is not submitted and has expired, queue RefreshPhotoAlbums;
     * otherwise the finish broadcast goes out at once so listeners reuse the stored albums. A
     * forced call queues even while a fetch for the same key is in flight.
     */
    public void getPhotoAlbums(boolean bForce) {
        if (bForce
                || (!RequestCacheUtil.requestSubmitted(REQUEST_PHOTO_ALBUMS) && RequestCacheUtil
                .expired(REQUEST_PHOTO_ALBUMS))) {
            sExecutor.execute(new RefreshPhotoAlbums());
        } else {
            Intent broadcast = new Intent(
                    "com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH");
            mContext.sendBroadcast(broadcast);
        }
    }

    /**
     * Same test as getPhotoAlbums, but the refresh runs on the calling thread, so this call blocks
     * until the fetch, the database writes and the finish broadcast are all done.
     */
    public void getPhotoAlbumsSynchronously(boolean bForce) {
        if (bForce
                || (!RequestCacheUtil.requestSubmitted(REQUEST_PHOTO_ALBUMS) && RequestCacheUtil
                .expired(REQUEST_PHOTO_ALBUMS))) {
            RefreshPhotoAlbums runnable = new RefreshPhotoAlbums();
            runnable.run();
        } else {
            Intent broadcast = new Intent(
                    "com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH");
            mContext.sendBroadcast(broadcast);
        }
    }

    /**
     * Music counterpart of getPhotoAlbums, keyed on REQUEST_MUSIC_ALBUMS and using its own finish
     * action.
     */
    public void getMusicAlbums(boolean bForce) {
        if (bForce
                || (!RequestCacheUtil.requestSubmitted(REQUEST_MUSIC_ALBUMS) && RequestCacheUtil
                .expired(REQUEST_MUSIC_ALBUMS))) {
            sExecutor.execute(new RefreshMusicAlbums());
        } else {
            Intent broadcast = new Intent(
                    "com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_FINISH");
            mContext.sendBroadcast(broadcast);
        }
    }

    /**
     * Blocking music-album refresh on the caller's thread; when the fetch is skipped, the else
     * branch still sends the finish broadcast, so a waiting listener gets one either way.
     */
    public void getMusicAlbumsSyncronously(boolean bForce) {
        if (bForce
                || (!RequestCacheUtil.requestSubmitted(REQUEST_MUSIC_ALBUMS) && RequestCacheUtil
                .expired(REQUEST_MUSIC_ALBUMS))) {
            RefreshMusicAlbums runnable = new RefreshMusicAlbums();
            runnable.run();
        } else {
            Intent broadcast = new Intent(
                    "com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_FINISH");
            mContext.sendBroadcast(broadcast);
        }
    }

    /**
     * Always queues, with no cache check, and tells RefreshDirectory not to save, so no cache key
     * is touched and no finish broadcast is sent.
     */
    public void getDirectoryForUndeletableFiles(String absoluteParentPath, String path) {
        sExecutor.execute(new RefreshDirectory(absoluteParentPath, path, false));
    }

    /**
     * With path "/a" the cache key is "directory/a"; the broadcast in the else branch carries
     * absoluteParentPath so listeners can tell which folder it is about.
     */
    public void getDirectory(boolean bForce, String absoluteParentPath, String path) {
        // The directory is also refetched when RequestCacheUtil reports an exception for the
        // absolute parent path, even if a request is pending. The cache key uses the Lorlador path,
        // while that check uses the absolute path.
        if (bForce
                || ((!RequestCacheUtil.requestSubmitted(REQUEST_DIRECTORY + path) && RequestCacheUtil
                .expired(REQUEST_DIRECTORY + path)) || RequestCacheUtil
                .isException(absoluteParentPath))) {
            sExecutor.execute(new RefreshDirectory(absoluteParentPath, path, true));
        } else {
            Intent broadcast = new Intent(
                    "com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
            broadcast.putExtra("absolute_parent_path", absoluteParentPath);
            mContext.sendBroadcast(broadcast);
        }
    }

    /**
     * Blocking form of getDirectory with the same three-part test; RefreshDirectory runs on the
     * caller's thread with saving on.
     */
    public void getDirectorySynchronously(boolean bForce, String absoluteParentPath, String path) {
        if (bForce
                || ((!RequestCacheUtil.requestSubmitted(REQUEST_DIRECTORY + path) && RequestCacheUtil
                .expired(REQUEST_DIRECTORY + path)) || RequestCacheUtil
                .isException(absoluteParentPath))) {
            RefreshDirectory runnable = new RefreshDirectory(absoluteParentPath, path, true);
            runnable.run();
        } else {
            Intent broadcast = new Intent(
                    "com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
            broadcast.putExtra("absolute_parent_path", absoluteParentPath);
            mContext.sendBroadcast(broadcast);
        }
    }

    /**
     * The cache key is request plus path, so "music" with "/x" gives "music/x"; the album name is
     * used only for the isException check.
     */
    public void getList(boolean bForce, String request, String path, String albumName) {
        String cacheRequestedPath = request + path;

        if (bForce
                || ((!RequestCacheUtil.requestSubmitted(cacheRequestedPath) && RequestCacheUtil
                .expired(cacheRequestedPath)) || RequestCacheUtil.isException(albumName))) {
            sExecutor.execute(new RefreshList(request, path, albumName));
        } else {
            Intent broadcast = new Intent(getFinishAction(request));
            mContext.sendBroadcast(broadcast);
        }

    }

    /**
     * Blocking form of getList: the fetch, the batched inserts, the sweep and the finish broadcast
     * all happen before it returns.
     */
    public void getListSynchronously(boolean bForce, String request, String path, String albumName) {
        String cacheRequestedPath = request + path;

        if (bForce
                || ((!RequestCacheUtil.requestSubmitted(cacheRequestedPath) && RequestCacheUtil
                .expired(cacheRequestedPath)) || RequestCacheUtil.isException(albumName))) {
            RefreshList runnable = new RefreshList(request, path, albumName);
            runnable.run();
        } else {
            Intent broadcast = new Intent(getFinishAction(request));
            mContext.sendBroadcast(broadcast);
        }

    }

    /**
     * Unlike the other get methods there is no force flag and no immediate broadcast; a refresh is
     * queued when the key is either not reported submitted or reported expired.
     */
    public void getEverything() {
        if (!RequestCacheUtil.requestSubmitted(REQUEST_EVERYTHING)
                || RequestCacheUtil.expired(REQUEST_EVERYTHING)) {
            sExecutor.execute(new RefreshEverything());
        }
    }

    /**
     * Gets the type of request for the LorladorRESTApi
     * <p/>
     * valid types are music, photos, videos and documents; anything else maps to documents
     *
     * @return the type of request
     */
    private String getType(String request) {
        String type = "/documents";

        if (request.equals(REQUEST_MUSIC)) {
            type = "/music";
        } else if (request.equals(REQUEST_PHOTOS)) {
            type = "/photos";
        } else if (request.equals(REQUEST_VIDEOS)) {
            type = "/videos";
        } else if (request.equals(REQUEST_DOCUMENTS)) {
            type = "/documents";
        }

        return type;
    }

    /**
     * The batching list and album helpers send these after each full batch; any request other than
     * the six listed yields null.
     */
    private String getProgressAction(String request) {
        String action = null;

        if (request.equals(REQUEST_DOCUMENTS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_PROGRESS";
        } else if (request.equals(REQUEST_MUSIC)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_MUSIC_PROGRESS";
        } else if (request.equals(REQUEST_PHOTOS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_PHOTOS_PROGRESS";
        } else if (request.equals(REQUEST_VIDEOS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_VIDEOS_PROGRESS";
        } else if (request.equals(REQUEST_MUSIC_ALBUMS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_PROGRESS";
        } else if (request.equals(REQUEST_PHOTO_ALBUMS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_PROGRESS";
        }

        return action;
    }

    /**
     * Sent when a list or album refresh ends, whatever its outcome, and by the get methods when
     * they skip a fetch; any request other than the six listed yields null.
     */
    private String getFinishAction(String request) {
        String action = null;

        if (request.equals(REQUEST_DOCUMENTS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_FINISH";
        } else if (request.equals(REQUEST_MUSIC)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_MUSIC_FINISH";
        } else if (request.equals(REQUEST_PHOTOS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH";
        } else if (request.equals(REQUEST_VIDEOS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_VIDEOS_FINISH";
        } else if (request.equals(REQUEST_MUSIC_ALBUMS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_FINISH";
        } else if (request.equals(REQUEST_PHOTO_ALBUMS)) {
            action = "com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH";
        }

        return action;
    }

    /**
     * Fetches one content list for a request and path into the database through
     * ListInsertDataHelper, then broadcasts the request's finish action.
     */
    private class RefreshList implements Runnable {
        private String mRequest;
        private String mPath;
        private String mAlbumName;

        public RefreshList(String request, String path, String albumName) {
            mRequest = request;
            mPath = path;
            mAlbumName = albumName;
        }

        @Override
        public void run() {
            // Must equal the key built in getList so that the request time and the removal below
            // match the key the cache test read.
            String cacheRequestedPath = mRequest + mPath;

            LorladorDatabase db = LorladorDatabase.getInstance(mContext);
            LogUtil.d("Debugging album stuff", "requested path: " + mPath + " and the album name is " + mAlbumName);
            Intent broadcast = null;
            // The helper fixes its refresh time here, before the fetch, and the retry below reuses
            // it, so every row written in this run carries the time later passed to
            // deleteContentAfter.
            ListInsertDataHelper listInsertDataHelper = new ListInsertDataHelper(mRequest, mPath, db);

            try {
                mLorladorApi.getList(getType(mRequest), mPath, listInsertDataHelper);
                // Recorded only when getList returns normally, so a failed fetch leaves the
                // earlier time in place.
                RequestCacheUtil.putRequestTime(cacheRequestedPath);
            } catch (InterruptedException interruptedException) {
                // Catching the exception clears the interrupt flag, so it is set again here for
                // the pool thread or synchronous caller to see; no request time is recorded.
                Thread.currentThread().interrupt();
            } catch (SessionExpiredWithoutPasswordException e1) {
                // This case is not retried here; the user is logged out with the session-expired
                // sign-in message.
                LorladorUtil.logout(mContext, mContext.getString(R.string.sign_in_because_session_expired));
            } catch (SessionExpiredException sessionExpiredException) {
                // One retry: authenticate with credentials built from ApplicationPreferences,
                // fetch again with the same helper, and on success record the time and remove the
                // pending download carrying the session-expired title and message. Any failure of
                // the retry other than the no-password case is only printed.
                try {
                    mLorladorApi.authenticate(LorladorRESTApi.createAuthenticationObject(new ApplicationPreferences(mContext)));
                    mLorladorApi.getList(getType(mRequest), mPath, listInsertDataHelper);
                    RequestCacheUtil.putRequestTime(cacheRequestedPath);
                    LorladorDatabase.getInstance(mContext).removePendingDownload(mContext.getString(R.string.session_expired_pending_download_title), mContext.getString(R.string.session_expired_pending_download_message));
                } catch (SessionExpiredWithoutPasswordException e2) {
                    LorladorUtil.logout(mContext, mContext.getString(R.string.sign_in_because_session_expired));
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            } catch (Exception generalException) {
                generalException.printStackTrace();
            } finally {
                // removeRequest runs on every exit path, including interruption and logout, so
                // whatever the outcome it pairs with the requestSubmitted check in getList.
                RequestCacheUtil.removeRequest(cacheRequestedPath);
            }

            broadcast = new Intent(getFinishAction(mRequest));
            mContext.sendBroadcast(broadcast);
        }

    }

    /**
     * Fetches one folder. With saving off it only calls getDirectoryForUndeletableFiles; with
     * saving on it writes entries through FileStructureInsertDataHelper, manages the cache key and
     * broadcasts completion with the absolute parent path.
     */
    private class RefreshDirectory implements Runnable {
        private String mAbsoluteParentPath;
        private String mLorladorPath;
        private boolean mbSaveToDB;

        public RefreshDirectory(String absoluteParentPath, String lorladorPath, boolean bSaveToDB) {
            mAbsoluteParentPath = absoluteParentPath;
            mLorladorPath = lorladorPath;
            mbSaveToDB = bSaveToDB;
        }

        @Override
        public void run() {
            // The non-saving branch records no request time, clears no key and sends no broadcast;
            // its session handling matches the saving branch except that it removes no pending
            // download.
            if (!mbSaveToDB) {
                try {
                    mLorladorApi.getDirectoryForUndeletableFiles(mLorladorPath, mContext);
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    interruptedException.printStackTrace();
                } catch (RequestErrorException e) {
                    e.printStackTrace();
                } catch (NetworkUnavailableExeption e) {
                    e.printStackTrace();
                } catch (SessionExpiredWithoutPasswordException e1) {
                    LorladorUtil.logout(mContext, mContext.getString(R.string.sign_in_because_session_expired));
                    e1.printStackTrace();
                } catch (SessionExpiredException sessionExpiredException) {
                    try {
                        mLorladorApi.authenticate(LorladorRESTApi.createAuthenticationObject(new ApplicationPreferences(mContext)));
                        mLorladorApi.getDirectoryForUndeletableFiles(mLorladorPath, mContext);
                    } catch (SessionExpiredWithoutPasswordException e1) {
                        LorladorUtil.logout(mContext, mContext.getString(R.string.sign_in_because_session_expired));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                LorladorDatabase db = LorladorDatabase.getInstance(mContext);
                FileStructureInsertDataHelper fileStructureInsertDataHelper = new FileStructureInsertDataHelper(
                        mAbsoluteParentPath, mLorladorPath, db);
                try {
                    // The helper writes each entry as soon as it receives it, so rows appear while
                    // the fetch is still running.
                    mLorladorApi.getDirectory(mLorladorPath, fileStructureInsertDataHelper);

                    RequestCacheUtil.putRequestTime(REQUEST_DIRECTORY + mLorladorPath);
                } catch (InterruptedException interruptedException) {
                    // Calls deleteFileStructureTable with null after an interrupted fetch, then
                    // sets the interrupt flag again; no request time is recorded, so the key keeps
                    // its earlier time.
                    db.deleteFileStructureTable(null);
                    Thread.currentThread().interrupt();
                } catch (SessionExpiredWithoutPasswordException e1) {
                    LorladorUtil.logout(mContext, mContext.getString(R.string.sign_in_because_session_expired));
                } catch (SessionExpiredException sessionExpiredException) {
                    try {
                        mLorladorApi.authenticate(LorladorRESTApi.createAuthenticationObject(new ApplicationPreferences(mContext)));
                        mLorladorApi.getDirectory(mLorladorPath, fileStructureInsertDataHelper);
                        RequestCacheUtil.putRequestTime(REQUEST_DIRECTORY + mLorladorPath);
                        LorladorDatabase.getInstance(mContext).removePendingDownload(mContext.getString(R.string.session_expired_pending_download_title), mContext.getString(R.string.session_expired_pending_download_message));
                    } catch (SessionExpiredWithoutPasswordException e2) {
                        LorladorUtil.logout(mContext, mContext.getString(R.string.sign_in_because_session_expired));
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                } catch (Exception generalException) {
                    generalException.printStackTrace();
                } finally {
                    // Uses the same "directory" plus path string as the cache test and
                    // putRequestTime, so all three must stay in step.
                    RequestCacheUtil.removeRequest(REQUEST_DIRECTORY + mLorladorPath);
                }

                // Sent after every saving run, even a failed or interrupted one, so listeners
                // waiting on this folder always get an answer.
                Intent broadcast = new Intent("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
                broadcast.putExtra("absolute_parent_path", mAbsoluteParentPath);
                mContext.sendBroadcast(broadcast);
            }
        }
    }

    /**
     * Fetches the newest files for one home-screen category and writes them to the recently-added
     * rows for that category.
     */
    private class RefreshRecentlyAddedFiles implements Runnable {
        int mHomeCategory;
        int mNfilesWanted;
        /**
         * Shadows the outer mContext; this task uses the context given to its constructor, which
         * getRecentlyAddedFiles passes from the outer instance.
         */
        Context mContext;

        public RefreshRecentlyAddedFiles(Context context, int category, int numFiles) {
            mHomeCategory = category;
            mNfilesWanted = numFiles;
            mContext = context;
        }

        @Override
        public void run() {
            try {
                ArrayList<FileMetaData> fullResponse = mLorladorApi.getRecentlyAddedList(mHomeCategory, mNfilesWanted);

                // Recorded before the null check, so a null response still updates the time while
                // writing and broadcasting nothing. This task never calls removeRequest.
                RequestCacheUtil.putRequestTime(REQUEST_LATEST + mHomeCategory + mNfilesWanted);

                if (fullResponse != null) {
                    // One timestamp serves both steps: rows are inserted with it, and
                    // deleteRecentlyAddedFilesAfter then runs for this category with the same
                    // value.
                    long timeStamp = System.currentTimeMillis();

                    LorladorDatabase db = LorladorDatabase.getInstance(mContext);
                    db.insertRecentlyaddedFiles(fullResponse, timeStamp);
                    db.deleteRecentlyAddedFilesAfter(mHomeCategory, timeStamp);

                    Intent broadcast = new Intent("com.lorlador.android.ACTION_REFRESH_RECENTLY_ADDED_FILES");
                    broadcast.putExtra("home_screen_category_index", mHomeCategory);
                    mContext.sendBroadcast(broadcast);

                }

            } catch (IOException e) {
                // Every failure, session expiry included, is only printed here, with no retry,
                // logout or broadcast.
                e.printStackTrace();
            } catch (NetworkUnavailableExeption nue) {
                nue.printStackTrace();
            } catch (RequestErrorException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SessionExpiredWithoutPasswordException e) {
                e.printStackTrace();
            } catch (SessionExpiredException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Rebuilds the everything table: the virtual table is recreated before the fetch, then filled
     * in batches by EverythingInsertDataHelper.
     */
    private class RefreshEverything implements Runnable {

        public RefreshEverything() {
        }

        @Override
        public void run() {
            LorladorDatabase db = LorladorDatabase.getInstance(mContext);
            // Recreated before the fetch starts, so if the fetch fails the table is left empty or
            // partly filled; this table gets no sweep by time.
            db.recreateEverythingVirtualTable();

            try {
                EverythingInsertDataHelper everythingInsertDataHelper = new EverythingInsertDataHelper(db);
                mLorladorApi.getEverything(everythingInsertDataHelper);

                // Unlike the other tasks, no finish broadcast is sent after this.
                RequestCacheUtil.putRequestTime(REQUEST_EVERYTHING);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                RequestCacheUtil.removeRequest(REQUEST_EVERYTHING);
            }
        }
    }

    /**
     * Refreshes photo albums with getAlbums("/photos"), batching them into the photo album table
     * and sweeping rows by the helper's refresh time.
     */
    private class RefreshPhotoAlbums implements Runnable {

        public RefreshPhotoAlbums() {
        }

        @Override
        public void run() {
            LorladorDatabase db = LorladorDatabase.getInstance(mContext);
            AlbumInsertDataHelper albumInsertDataHelper = new AlbumInsertDataHelper(
                    REQUEST_PHOTO_ALBUMS, db);

            try {
                mLorladorApi.getAlbums("/photos", albumInsertDataHelper);

                RequestCacheUtil.putRequestTime(REQUEST_PHOTO_ALBUMS);
            } catch (InterruptedException interruptedException) {
                // Calls deletePhotoAlbumsTable after an interrupted fetch, then sets the interrupt
                // flag again.
                db.deletePhotoAlbumsTable();
                Thread.currentThread().interrupt();
            } catch (SessionExpiredWithoutPasswordException e1) {
                LorladorUtil.logout(mContext, mContext.getString(R.string.sign_in_because_session_expired));
            } catch (SessionExpiredException sessionExpiredException) {
                // The same single re-authenticate-and-retry as RefreshList; the helper is reused,
                // so retried albums keep the first timestamp and join the batch already in memory.
                try {
                    mLorladorApi.authenticate(LorladorRESTApi.createAuthenticationObject(new ApplicationPreferences(mContext)));
                    mLorladorApi.getAlbums("/photos", albumInsertDataHelper);
                    RequestCacheUtil.putRequestTime(REQUEST_PHOTO_ALBUMS);
                    LorladorDatabase.getInstance(mContext).removePendingDownload(mContext.getString(R.string.session_expired_pending_download_title), mContext.getString(R.string.session_expired_pending_download_message));
                } catch (SessionExpiredWithoutPasswordException e2) {
                    LorladorUtil.logout(mContext, mContext.getString(R.string.sign_in_because_session_expired));
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            } catch (Exception generalException) {
                generalException.printStackTrace();
            } finally {
                RequestCacheUtil.removeRequest(REQUEST_PHOTO_ALBUMS);
            }

            Intent broadcast = new Intent(
                    "com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH");
            mContext.sendBroadcast(broadcast);
        }

    }

    /**
     * Music counterpart of RefreshPhotoAlbums, using "/music", REQUEST_MUSIC_ALBUMS and the music
     * album table.
     */
    private class RefreshMusicAlbums implements Runnable {

        public RefreshMusicAlbums() {
        }

        @Override
        public void run() {
            LorladorDatabase db = LorladorDatabase.getInstance(mContext);
            AlbumInsertDataHelper albumInsertDataHelper = new AlbumInsertDataHelper(
                    REQUEST_MUSIC_ALBUMS, db);

            try {
                mLorladorApi.getAlbums("/music", albumInsertDataHelper);
                RequestCacheUtil.putRequestTime(REQUEST_MUSIC_ALBUMS);
            } catch (InterruptedException interruptedException) {
                db.deleteMusicAlbumsTable();
                Thread.currentThread().interrupt();
            } catch (SessionExpiredWithoutPasswordException e1) {
                LorladorUtil.logout(mContext, mContext.getString(R.string.sign_in_because_session_expired));
            } catch (SessionExpiredException sessionExpiredException) {
                try {
                    mLorladorApi.authenticate(LorladorRESTApi.createAuthenticationObject(new ApplicationPreferences(mContext)));
                    mLorladorApi.getAlbums("/music", albumInsertDataHelper);
                    RequestCacheUtil.putRequestTime(REQUEST_MUSIC_ALBUMS);
                    LorladorDatabase.getInstance(mContext).removePendingDownload(mContext.getString(R.string.session_expired_pending_download_title), mContext.getString(R.string.session_expired_pending_download_message));
                } catch (SessionExpiredWithoutPasswordException e2) {
                    LorladorUtil.logout(mContext, mContext.getString(R.string.sign_in_because_session_expired));
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            } catch (Exception generalException) {
                generalException.printStackTrace();
            } finally {
                RequestCacheUtil.removeRequest(REQUEST_MUSIC_ALBUMS);
            }

            Intent broadcast = new Intent(
                    "com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_FINISH");
            mContext.sendBroadcast(broadcast);

        }

    }

    /**
     * Holds albums in memory and writes them 50 at a time to the music or photo table that
     * mRequest selects. With 120 albums, bulk inserts run at the 50th and 100th items, each
     * followed by a progress broadcast; the last 20 are written in insertOrUpdateComplete, which
     * then sweeps by the refresh time.
     */
    private class AlbumInsertDataHelper implements
            LorladorDatabase.LorladorDatabaseDataHelper {
        /**
         * Tracks mCache.size() and is reset together with the list after each bulk write.
         */
        private int mCacheCount = 0;
        private String mRequest;
        private LorladorDatabase mDb;
        private ArrayList<Album> mCache = new ArrayList<Album>(BATCH_CACHE_COUNT);
        /**
         * Taken when the helper is built, before any item arrives, and passed to every bulk insert
         * and to the final delete.
         */
        private long mRefreshTime;

        public AlbumInsertDataHelper(String request, LorladorDatabase db) {
            mRequest = request;
            mDb = db;
            mRefreshTime = System.currentTimeMillis();
        }

        @Override
        public void insertOrUpdate(FileMetaData data) {
            mCacheCount++;
            // Every item given to this helper must be an Album, or the cast throws
            // ClassCastException.
            mCache.add((Album) data);
            if (mCacheCount == BATCH_CACHE_COUNT) {
                if (mRequest.equals(REQUEST_MUSIC_ALBUMS)) {
                    mDb.bulkInsertMusicAlbum(mCache, mRefreshTime);
                } else if (mRequest.equals(REQUEST_PHOTO_ALBUMS)) {
                    mDb.bulkInsertPhotoAlbum(mCache, mRefreshTime);
                }
                mCacheCount = 0;
                mCache.clear();

                // Progress is announced once per full batch, not per item.
                Intent broadcast = new Intent(getProgressAction(mRequest));
                mContext.sendBroadcast(broadcast);
            }
        }

        @Override
        public void insertOrUpdateComplete() {
            // Writes what is left below one batch; an empty fetch skips this and goes straight to
            // the sweep.
            if (mCache.size() > 0) {
                if (mRequest.equals(REQUEST_MUSIC_ALBUMS)) {
                    mDb.bulkInsertMusicAlbum(mCache, mRefreshTime);
                } else if (mRequest.equals(REQUEST_PHOTO_ALBUMS)) {
                    mDb.bulkInsertPhotoAlbum(mCache, mRefreshTime);
                }

                mCacheCount = 0;
                mCache.clear();
            }

            // The sweep runs even when no items arrived, passing the time fixed at construction.
            if (mRequest.equals(REQUEST_MUSIC_ALBUMS)) {
                mDb.deleteMusicAlbumAfter(mRefreshTime);
            } else if (mRequest.equals(REQUEST_PHOTO_ALBUMS)) {
                mDb.deletePhotoAlbumAfter(mRefreshTime);
            }
        }

    }

    /**
     * Same batching as AlbumInsertDataHelper, but for plain files under one parent path, always
     * through bulkInsertFile; the sweep is scoped by request, parent path and refresh time.
     */
    private class ListInsertDataHelper implements LorladorDatabase.LorladorDatabaseDataHelper {
        private String mRequest;
        private LorladorDatabase mDb;
        private String mParentPath;
        private long mRefreshTime;

        // There is more caching than insert/update so that we can do batch
        // operations
        private int mCacheCount = 0;
        private ArrayList<FileMetaData> mCache = new ArrayList<FileMetaData>(BATCH_CACHE_COUNT);

        public ListInsertDataHelper(String request, String parentPath, LorladorDatabase db) {
            this.mRequest = request;
            this.mDb = db;
            // RefreshList passes its Lorlador path here, so the parent path is the path the list
            // was fetched for.
            mParentPath = parentPath;
            mRefreshTime = System.currentTimeMillis();
        }

        @Override
        public void insertOrUpdate(FileMetaData data) {
            mCache.add(data);
            mCacheCount++;

            if (mCacheCount == BATCH_CACHE_COUNT) {
                mDb.bulkInsertFile(mCache, mParentPath, mRefreshTime);
                mCacheCount = 0;
                mCache.clear();

                // The action depends on mRequest; for REQUEST_PHOTOS the photos progress action
                // goes out after every 50 files.
                Intent broadcast = new Intent(getProgressAction(mRequest));
                mContext.sendBroadcast(broadcast);
            }

        }

        @Override
        public void insertOrUpdateComplete() {
            if (mCache.size() > 0) {
                mDb.bulkInsertFile(mCache, mParentPath, mRefreshTime);
                mCacheCount = 0;
                mCache.clear();
            }

            // Runs after the remaining items are written, so those rows already carry mRefreshTime
            // when the sweep for this request and parent path uses it.
            mDb.deleteContentAfter(mRequest, mParentPath, mRefreshTime);
        }

    }

    /**
     * Batches items 50 at a time into the everything table, with no timestamp, no progress
     * broadcast and no sweep; RefreshEverything recreates the table beforehand instead.
     */
    private class EverythingInsertDataHelper implements LorladorDatabase.LorladorDatabaseDataHelper {
        private LorladorDatabase mDb;

        // There is more caching than insert/update so that we can do batch
        // operations
        private int mCacheCount = 0;
        private ArrayList<FileMetaData> mCache = new ArrayList<FileMetaData>(BATCH_CACHE_COUNT);

        public EverythingInsertDataHelper(LorladorDatabase db) {
            mDb = db;
        }

        @Override
        public void insertOrUpdate(FileMetaData data) {
            mCache.add(data);
            mCacheCount++;

            if (mCacheCount == BATCH_CACHE_COUNT) {
                mDb.bulkInsertEverything(mCache);
                mCacheCount = 0;
                mCache.clear();

            }
        }

        @Override
        public void insertOrUpdateComplete() {
            // Writes the last partial batch, for example the 7 items left after 3 full batches of
            // 50.
            if (mCache.size() > 0) {
                mDb.bulkInsertEverything(mCache);
                mCacheCount = 0;
                mCache.clear();
            }

        }

    }

    /**
     * Writes each folder entry right away through insertFileStructure instead of batching, and
     * broadcasts progress with the absolute parent path after every 25 entries. Entries past the
     * last multiple of 25 trigger no progress broadcast, only the finish broadcast
     * RefreshDirectory sends.
     */
    private class FileStructureInsertDataHelper implements LorladorDatabase.LorladorDatabaseDataHelper {
        private String mParentPath;
        private String mLorladorPath;
        private LorladorDatabase mDb;
        private long mRefreshTime;

        /**
         * Counts entries since the last progress broadcast and returns to 0 when it reaches 25.
         */
        private int mCount = 0;

        public FileStructureInsertDataHelper(String parentPath, String lorladorPath,
                                             LorladorDatabase db) {
            mParentPath = parentPath;
            mLorladorPath = lorladorPath;
            mDb = db;
            mRefreshTime = System.currentTimeMillis();
        }

        @Override
        public void insertOrUpdate(FileMetaData data) {
            mCount++;
            // Passes the absolute parent path, the shared refresh time, true and null; the
            // Lorlador path is used only by the final sweep.
            mDb.insertFileStructure(data, mParentPath, mRefreshTime, true, null);

            if (mCount == BATCH_UPDATE_COUNT) {
                Intent broadcast = new Intent(
                        "com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_PROGRESS");
                broadcast.putExtra("absolute_parent_path", mParentPath);
                mContext.sendBroadcast(broadcast);

                mCount = 0;
            }
        }

        @Override
        public void insertOrUpdateComplete() {
            // The sweep runs after all inserts, using the timestamp fixed at construction, and
            // covers this parent path and Lorlador path.
            mDb.deleteFileStructureAfter(mParentPath, mLorladorPath, mRefreshTime);
        }

    }

}
