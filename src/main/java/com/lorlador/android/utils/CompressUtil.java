/*
 * Streams each listed file through a 2048-byte buffer into one ZipOutputStream, one entry per
 * file. The paths and the target are fixed at construction, and FileOutputStream truncates the
 * target, so calling zip again rewrites the same zip from scratch.
 */
package com.lorlador.android.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a list of files into one zip file. Each file is stored under its own name,
 * without its directories.
 */
public class CompressUtil {
    private static final String TAG = CompressUtil.class.getSimpleName();
    private static final int BUFFER = 2048;

    private String[] mFiles;
    private String mZipFile;

    public CompressUtil(String[] files, String zipFile) {
        mFiles = files;
        mZipFile = zipFile;
    }

    /**
     * Writes the zip. Paths that do not exist are left out; a failure is logged and
     * leaves the zip incomplete.
     */
    public void zip() {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(mZipFile));
            byte[] data = new byte[BUFFER];

            for (String path : mFiles) {
                File file = new File(path);
                // isFile is also false for directories, so a folder in the list is skipped rather
                // than added.
                if (!file.isFile()) {
                    LogUtil.d(TAG, "Not zipping missing file: " + path);
                    continue;
                }

                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER);
                try {
                    // Only the base name is stored, so two paths ending in the same name give a
                    // duplicate entry; ZipOutputStream rejects it with a ZipException, which ends
                    // the loop like any other IOException.
                    out.putNextEntry(new ZipEntry(file.getName()));
                    int count;
                    while ((count = in.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                } finally {
                    // Each input is closed even when reading or writing fails, before the
                    // exception leaves the loop.
                    in.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    // Closing writes the zip's central directory; without that step the file
                    // cannot be read as a zip.
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
