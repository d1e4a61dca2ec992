/*
 * Deletes from disk each file path that LorladorDatabase lists for deletion, then records each one
 * as deleted in the database. startDeleteService queues an intent, and IntentService runs
 * onHandleIntent for it on a worker thread, one intent at a time.
 */
package com.lorlador.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lorlador.android.data.LorladorDatabase;

import java.io.File;

public class LorladorDeleteService extends IntentService {

    private static final String TAG = LorladorDeleteService.class.getSimpleName();
    private LorladorDatabase mDb;

    public static void startDeleteService(Context context) {
        Intent delete = new Intent(context, LorladorDeleteService.class);
        context.startService(delete);
    }

    public LorladorDeleteService() {
        super(LorladorDeleteService.class.getSimpleName());

    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDb = LorladorDatabase.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get list of files to delete
        Cursor c = mDb.getFileToDelete();
        if(c != null) {
            while (c.moveToNext()) {
                // Column 0 of the cursor holds the file path; rows with a null path are skipped
                // entirely.
                String path = c.getString(0);
                if(path != null) {
                    File file = new File(path);
                    if(file.exists()) {
                        // The database is updated below whether or not the file existed and
                        // whether or not delete() succeeded, so a file already gone is still
                        // marked as deleted.
                        file.delete();
                    }

                    // Update database
                    mDb.favoriteFileDeleted(path);
                }
            }
            c.close();
        }
    }
}
