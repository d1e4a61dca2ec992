package com.lorlador.android.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.lorlador.android.R;

/**
 * Utility class for external storage checks.
 */
public class StorageUtil {
    /*
     * Checks if external storage is available for read and write
     */
    public static boolean externalStorageWritable() {
        // Any state other than mounted, including read-only, unmounted or removed, leaves this
        // false.
        boolean bWriteExternal = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            bWriteExternal = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            bWriteExternal = false;
        }

        return bWriteExternal;
    }

    public static boolean checkExternalStorageWithMessage(Context context) {
        // A long toast is shown only when storage is not writable, and the caller still gets the
        // result so it can stop its own work.
        boolean exists = externalStorageWritable();

        if (!exists)
            Toast.makeText(context, context.getString(R.string.no_external_storage),
                    Toast.LENGTH_LONG).show();

        return exists;
    }

    public static boolean checkEnoughSpaceWithMessage(Context context) {
        return false;
    }
}
