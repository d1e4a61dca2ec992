/*
 * Builds a debug bundle on a button press and offers it through a send intent. The background task
 * empties the debug cache directory, then writes four files into it: a copy of the app database
 * named by the user's email and a timestamp, a listing of image and video media under DCIM paths,
 * a recursive listing of the app's cache tree, and a dump of the current logcat output. These four
 * are zipped into one file, whose path is sent as the stream of an ACTION_SEND intent.
 * mDatabaseFileName is shared with onDestroy, which deletes the database copy when the activity
 * goes away.
 */
package com.lorlador.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.utils.LorladorCacheUtil;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.CompressUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

/**
 * To give us a place to do debugging...
 */
public class UserSecretMenu extends Activity {

    /**
     * Fixed names inside the debug directory; each run writes them afresh because the directory is
     * emptied first.
     */
    private String mContentProviderFileName = "contentprovider";
    /**
     * Set by the task to the email, a hyphen and the current millisecond clock value, and read by
     * onDestroy; it stays null until a task has run.
     */
    private String mDatabaseFileName;
    private String mZipFileName = "debug";
    private String mCacheFiles = "cacheFiles";
    private String mLogFile = "logfile";

    private class GenerateDatabaseInfoTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(UserSecretMenu.this, "Debug", "Processing...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApplicationPreferences pref = new ApplicationPreferences(getApplicationContext());
            // Accessing the Database
            File file = getDatabasePath("lorlador.db");
            File cacheDir;
            Calendar c = Calendar.getInstance();
            mDatabaseFileName = pref.getEmail() + "-" + c.getTimeInMillis();

            // clean the dir
            cacheDir = LorladorCacheUtil.getDiskCacheDir(UserSecretMenu.this.getApplicationContext(), "/lorlador/debug/");
            // Deletes each direct child so files from a previous run are not zipped again; a
            // missing directory is created instead, so the writes below have a target.
            if (cacheDir.exists()) {
                String[] children = cacheDir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(cacheDir, children[i]).delete();
                }
            } else {
                cacheDir.mkdirs();
            }

            // Saving the Database FIle
            File copy = new File(LorladorCacheUtil.getDiskCacheDir(getApplicationContext(), "/lorlador/debug/"),
                    mDatabaseFileName);
            try {
                // A failed copy is only printed, and the zip step still lists this path.
                LorladorUtil.copyFile(file.getAbsolutePath(), copy.getAbsolutePath());
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Accessing Content Provider
            FileWriter writer = null;
            File reportFile = new File(LorladorCacheUtil.getDiskCacheDir(UserSecretMenu.this.getApplicationContext(),
                    "/lorlador/debug/"), mContentProviderFileName);
            int totalCols = 0;
            int count = 0;
            try {
                writer = new FileWriter(reportFile);
                // Selects path, date added, name and title of images whose path contains DCIM/,
                // newest first; each row becomes #n followed by one tab-indented name: value line
                // per column, so the second image gives #2 and four lines.
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE },
                        MediaStore.Images.Media.DATA + " LIKE '%" + "DCIM/%'", null, MediaStore.Images.Media.DATE_ADDED
                                + " DESC");

                writer.append("Images\n\n");
                totalCols = cursor.getColumnCount();
                while (cursor.moveToNext()) {
                    count++;
                    writer.append("#" + count);
                    for (int column = 0; column < totalCols; column++) {
                        writer.append("\t" + cursor.getColumnName(column) + ": " + cursor.getString(column) + "\n");
                        writer.flush();
                    }
                }
                cursor.close();

                cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED,
                        MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.TITLE },
                        MediaStore.Video.Media.DATA + " LIKE '%" + "DCIM/%'", null, MediaStore.Video.Media.DATE_ADDED
                                + " DESC");

                writer.append("Video\n\n");
                // The counter restarts so video rows are numbered from #1 again.
                count = 0;
                totalCols = cursor.getColumnCount();
                while (cursor.moveToNext()) {
                    count++;
                    writer.append("#" + count);
                    for (int column = 0; column < totalCols; column++) {
                        writer.append("\t" + cursor.getColumnName(column) + ": " + cursor.getString(column) + "\n");
                        writer.flush();
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                // Keep whatever was written so far
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            }

            // Saving the CacheFolder
            cacheDir = LorladorCacheUtil.getDiskCacheDir(UserSecretMenu.this.getApplicationContext(), "/lorlador/");
            // Lists the whole /lorlador/ cache tree, which includes the debug directory itself.
            File listCacheFilesInfo = new File(LorladorCacheUtil.getDiskCacheDir(
                    UserSecretMenu.this.getApplicationContext(), "/lorlador/debug/"), mCacheFiles);
            try {
                writer = new FileWriter(listCacheFilesInfo);
                // Writes one line per entry below the cache root, recursing into subdirectories.
                listFiles(cacheDir.getAbsolutePath(), writer);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            }

            // Saving current logfile
            File logFiles = new File(LorladorCacheUtil.getDiskCacheDir(UserSecretMenu.this.getApplicationContext(),
                    "/lorlador/debug/"), mLogFile);
            Process process = null;
            try {
                // logcat -d dumps the current log buffer and exits, so the read loop ends at end
                // of stream instead of waiting for new lines.
                process = Runtime.getRuntime().exec("logcat -d");
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line;
                writer = new FileWriter(logFiles);
                while ((line = bufferedReader.readLine()) != null) {
                    writer.append(line + "\n");
                }
                writer.close();
            } catch (IOException e) {
            } finally {
                // On a failed read too, the log file is closed and the process, with its output
                // stream, is ended.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
                if (process != null) {
                    process.destroy();
                }
            }

            // Zip It up
            String[] files = { //
                    copy.getAbsolutePath(), //
                    reportFile.getAbsolutePath(), //
                    listCacheFilesInfo.getAbsolutePath(), //
                    logFiles.getAbsolutePath() //
            };

            File myZipFile = new File(LorladorCacheUtil.getDiskCacheDir(UserSecretMenu.this.getApplicationContext(),
                    "/lorlador/debug/"), mZipFileName);

            // Archives the four paths in the order listed into the file named debug in the same
            // directory.
            new CompressUtil(files, myZipFile.getAbsolutePath()).zip();

            // Send the file
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/*");
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + myZipFile.getAbsolutePath()));
            startActivity(emailIntent);

            return null;
        }

        /**
         * Depth-first: a directory's contents are written before its own Dir: line, so for a/b.txt
         * the output is File: .../a/b.txt and then Dir: .../a.
         */
        public void listFiles(String directoryName, FileWriter fw) throws IOException {
            File directory = new File(directoryName);

            // get all the files from a directory
            File[] fList = directory.listFiles();
            for (File file : fList) {
                if (file.isDirectory()) {
                    listFiles(file.getAbsolutePath(), fw);
                    fw.append("Dir: " + file.getAbsoluteFile() + "\n");
                } else {
                    fw.append("File: " + file.getAbsoluteFile() + "\n");
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the zip has been written and the send intent started.
            pd.dismiss();
        }

    }

    private Button mGenerateDatabaseInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_secret_menu);
        mGenerateDatabaseInfo = (Button)findViewById(R.id.user_secret_menu_generate_database_info);

        mGenerateDatabaseInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each click starts a new task that rebuilds every debug file from scratch.
                GenerateDatabaseInfoTask task = new GenerateDatabaseInfoTask();
                task.execute();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the database copy is removed here; the zip and the other debug files stay until the
        // next run empties the directory.
        if (mDatabaseFileName != null) {
            File file = new File(LorladorCacheUtil.getDiskCacheDir(getApplicationContext(), "/lorlador/debug/"),
                    mDatabaseFileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
