package com.lorlador.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

/**
 * Intent service used to favorite and unfavorite files and albums
 */
public class LorladorFavoriteService extends IntentService {

    private static final String TAG = LorladorFavoriteService.class
            .getSimpleName();

    private LorladorDatabase mDb;

    public LorladorFavoriteService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDb = LorladorDatabase.getInstance(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so a star followed by an
     * unstar for the same item is applied in the order sent. Actions other than these two are
     * ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.lorlador.android.ACTION_STARRED_FILE")) {
            // starredFile tells albums from files with instanceof, so an Album put in the extra
            // must come back as an Album here.
            FileMetaData file = intent.getParcelableExtra("file_metadata");
            starredFile(file);
        } else if (action.equals("com.lorlador.android.ACTION_UNSTARRED_FILE")) {
            FileMetaData file = intent.getParcelableExtra("file_metadata");
            unStarredFile(file);
        }

    }

    /**
     * Add a favorite object to the database and fetch list of contents if
     * necessary
     * 
     * @param file
     *            FileMetaData or Album object fetched from REST API
     */
    private void starredFile(FileMetaData file) {
        // The favorite is stored under the email of the signed-in account.
        ApplicationPreferences prefs = new ApplicationPreferences(this);
        LorladorRESTApi api = ((LorladorApplication) this.getApplication()).getLorladorAPI();
        String account = prefs.getEmail();
        // file is an album
        if (file instanceof Album) {
            // Only album types 2000 and 2001 are listed and stored. Any other album type writes
            // nothing, but the refresh broadcast and download check below still run.
            if (((Album) file).mAlbumType == 2000) {
                // The contents listing is fetched synchronously on this worker thread, so the
                // album row is written only after the fetch returns.
                ContentRequestUtil.getInstance(getApplicationContext(), api).getListSynchronously(
                        false, "photos", file.mPath, file.mName);
                mDb.favoritePhotoAlbum((Album) file, account);
            } else if (((Album) file).mAlbumType == 2001) {
                ContentRequestUtil.getInstance(getApplicationContext(), api).getListSynchronously(
                        false, "music", file.mPath, file.mName);
                mDb.favoriteMusicAlbum((Album) file, account);
            }
        } else { // is a file
            mDb.favoriteFile(file, account);
        }
        // refresh the view
        Intent refreshFavorites = new Intent("com.lorlador.android.ACTION_REFRESH_FAVORITES");
        sendBroadcast(refreshFavorites);
        //check if any files need to be downloaded
        LorladorDownloader downloader = LorladorDownloader.getInstance(getApplication());
        downloader.GetFilesToDownloadFromDB();
    }

    /**
     * Remove an object from Favorites database
     * 
     * @param file
     *            The object to remove
     */
    private void unStarredFile(FileMetaData file) {
        // Unlike starring, removal passes no account to the database.
        if (file instanceof Album) {
            if (((Album) file).mAlbumType == 2000) {
                mDb.unfavoritePhotoAlbum((Album) file);
            } else if (((Album) file).mAlbumType == 2001) {
                mDb.unfavoriteMusicAlbum((Album) file);
            }
        } else { // is a file
            mDb.unfavoriteFile(file);
        }
        // refresh the view
        Intent refreshFavorites = new Intent("com.lorlador.android.ACTION_REFRESH_FAVORITES");
        sendBroadcast(refreshFavorites);
        //Cancel the download of this file
        LorladorDownloader downloader = LorladorDownloader.getInstance(getApplication());
        // The download is cancelled only after the favorite row is gone, and the delete service is
        // started last.
        downloader.cancelDownloadFile(file);
        LorladorDeleteService.startDeleteService(getApplicationContext());
    }

    /**
     * Favorite a file or album
     * 
     * @param context
     *            Current context
     * @param file
     *            File metadata to favorite
     */
    public static void favoriteService(Context context, FileMetaData file) {
        // Only favoriting is logged as an analytics event. Unfavoriting is not.
        FlurryAgent.logEvent("favoriteFile");
        LogUtil.d(TAG, "Favorite file: " + file);
        Intent favorite = new Intent(context, LorladorFavoriteService.class);
        favorite.setAction("com.lorlador.android.ACTION_STARRED_FILE");
        favorite.putExtra("file_metadata", file);
        context.startService(favorite);
    }

    /**
     * Unfavorite a file or album
     * 
     * @param context
     *            Current context
     * @param file
     *            File metadata to unfavorite
     */
    public static void unfavoriteService(Context context, FileMetaData file) {
        LogUtil.d(TAG, "unFavorite file: " + file);
        Intent favorite = new Intent(context, LorladorFavoriteService.class);
        favorite.setAction("com.lorlador.android.ACTION_UNSTARRED_FILE");
        favorite.putExtra("file_metadata", file);
        context.startService(favorite);
    }

}
