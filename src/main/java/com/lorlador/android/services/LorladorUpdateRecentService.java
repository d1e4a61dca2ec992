/*
 * Records a file in the recent-files table on the service's background thread. addFile packs the
 * file metadata and a last known position into an intent; onHandleIntent unpacks them and
 * addToRecent writes the row with a category derived from the MIME type. A file flagged as
 * favorite gets a second row under the "favorites" category. The database handle is fetched once
 * in onCreate and reused for every intent this instance handles.
 */
package com.lorlador.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.utils.LogUtil;

public class LorladorUpdateRecentService extends IntentService {

    private static final String TAG = LorladorUpdateRecentService.class
            .getSimpleName();

    private LorladorDatabase mDb;

    public LorladorUpdateRecentService() {
        super(LorladorUpdateRecentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service has its base context only from here on.
        mDb = LorladorDatabase.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FileMetaData file = intent.getParcelableExtra("file_metadata");
        // A start intent without the position extra records -1.
        long lastKnownPosition = intent.getLongExtra("last_known_position", -1);
        addToRecent(file, lastKnownPosition);
    }

    /**
     * mMime must be non-null. Substrings are tested in order, so "image/png" gives "photos" and
     * "audio/mpeg" gives "music". A MIME type matching none of them keeps whatever mCategory the
     * object already carried.
     */
    private void addToRecent(FileMetaData file, long lastKnownPosition) {
        // Each file should be inserted into the recent table with its specific type
        if (file.mMime.contains("image")) {
            file.mCategory = "photos";
        } else if (file.mMime.contains("audio")) {
            file.mCategory = "music";
        } else if (file.mMime.contains("video")) {
            file.mCategory = "videos";
        } else if (file.mMime.contains("application")) {
            file.mCategory = "documents";
        }
        mDb.insertRecent(file, lastKnownPosition);
        // if the file is favorite, insert also into favorites
        if (file.mIsFavorite) {
            // The same object is reused, so the first insert must happen before its category is
            // overwritten here.
            file.mCategory = "favorites";
            mDb.insertRecent(file, lastKnownPosition);
        }
    }

    public static void addFile(Context context, FileMetaData file, long lastKnownPosition) {
        LogUtil.d(TAG, "Insert recent file: " + file);
        Intent insert = new Intent(context, LorladorUpdateRecentService.class);
        insert.putExtra("file_metadata", file);
        insert.putExtra("last_known_position", lastKnownPosition);
        context.startService(insert);
    }

}
