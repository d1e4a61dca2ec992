/*
 * Downloads a server file into external storage, resuming a partial download kept in a sibling
 * ".tmp" file. downloadLorladorFile picks the target folder through getFolderForFileType and
 * resolves both the final and temp names through resolveInside, so a name cannot leave that
 * folder. It then requests only the bytes past what the temp file already holds. Bytes stream into
 * the temp file while progress is reported at most every two seconds, and once the temp length
 * equals the size in the metadata the file is renamed to its final name. getFolderForMimeType maps
 * MIME prefixes to the same standard folders.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.os.Environment;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.exceptions.DownloadCancelledException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.exceptions.SessionExpiredWithoutPasswordException;
import com.lorlador.android.services.LorladorDownloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {
    private static final String TAG = DownloadUtil.class.getSimpleName();

    /**
     * Returns the absolute path of the finished file. It returns null when external storage is not
     * writable, or when the bytes received do not add up to file.mSize; in that case the temp file
     * is left for a later resume. A file already present under the final name is returned at once,
     * with no request made. Interrupting the calling thread cancels the download with
     * DownloadCancelledException and deletes the temp file.
     */
    public static String downloadLorladorFile(Context context, FileMetaData file, String accessToken,
            LorladorDownloader.DownloadProgressListener listener) throws IOException, DownloadCancelledException,
            SessionExpiredWithoutPasswordException, SessionExpiredException {
        String filePath = null;

        if (StorageUtil.externalStorageWritable()) {

            // Read only to tell the two session-expiry cases apart on a 401.
            ApplicationPreferences appPref = new ApplicationPreferences(context);

            String urlString = LorladorRESTApi.fileUrlBuilderUtil(file, accessToken);

            // Either a standard folder-type name or, for a cached document, an absolute path; the
            // next statement tells the two apart.
            String dir = getFolderForFileType(context, file);

            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            File tempDownloadFile = null;

            try {

                // An absolute dir is the folder holding a copy from the cache, taken as it is.
                File downloadDirectory = new File(dir).isAbsolute() ? new File(dir)
                        : Environment.getExternalStoragePublicDirectory(dir);
                File publicDirectory = resolveInside(downloadDirectory, file.mName);
                LogUtil.d(TAG, "Public directory: " + publicDirectory.getAbsolutePath());

                // The partial download lives beside the final file, e.g. report.pdf is built up as
                // report.pdf.tmp.
                tempDownloadFile = resolveInside(downloadDirectory, file.mName + ".tmp");
                
                if (publicDirectory.exists()) {
                    LogUtil.d(TAG, "File exists!!!!");
                    return publicDirectory.getAbsolutePath();
                }

                // length() is 0 when the temp file does not exist, so a fresh download and an
                // empty leftover both start from byte 0; e.g. a 4096-byte leftover gives offset
                // 4096.
                long offSet = tempDownloadFile.length();
                LogUtil.d(TAG, "File downloaded length: " + offSet);

                URL url = null;
                
                // Only a fresh start creates the folders and the empty temp file; a resume already
                // has both.
                if (offSet == 0) {
                    LogUtil.d(TAG, "Try to create directories!");
                    tempDownloadFile.getParentFile().mkdirs();
                    LogUtil.d(TAG, tempDownloadFile.getParentFile().getAbsolutePath() + " exists " + tempDownloadFile.getParentFile().exists());
                    tempDownloadFile.createNewFile();
                }
                
                url = new URL(urlString);
                LogUtil.d(TAG, "File url: " + urlString);
                
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Asks only for bytes from the offset onward, e.g. "bytes=4096-"; with offset 0
                // this covers the whole file.
                conn.setRequestProperty("Range", "bytes=" + offSet + "-");
                conn.setDoInput(true);
                // getResponseCode calls connect implicitly.
                int response = conn.getResponseCode();
                
                LogUtil.d(TAG, "The response code of download is" + response);
                // The stored password decides which exception the caller gets: one when a password
                // is on file, the other when none is.
                if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if (appPref.getPassword() != null) {
                        throw new SessionExpiredException();
                    } else {
                        throw new SessionExpiredWithoutPasswordException();
                    }
                }

                // A server that ignores the range answers 200 with the whole file, which then
                // replaces the partial data instead of following it.
                if (response == HttpURLConnection.HTTP_OK) {
                    offSet = 0;
                }

                bis = new BufferedInputStream(conn.getInputStream());
                // A ranged reply is appended after the existing bytes; a fresh start or a 200
                // reply truncates the temp file.
                if (offSet == 0){
                    fos = new FileOutputStream(tempDownloadFile);
                } else {
                	fos = new FileOutputStream(tempDownloadFile, true);
                }                
                bos = new BufferedOutputStream(fos);
                byte[] dataBuffer = new byte[1024];
                int readBytes = 0;
                // mSize is parsed as a decimal string, so a non-numeric size throws
                // NumberFormatException before any byte is read.
                BigInteger fileSize = new BigInteger(file.mSize);
                // Starts at the resumed offset, so progress covers the whole file and not just
                // this session's bytes.
                BigInteger dataReceived = BigInteger.valueOf(offSet);
                
                long lastProgressTime = System.currentTimeMillis();

                // The interrupt check runs before each write, so a cancelled download stops within
                // one 1024-byte chunk.
                while ((readBytes = bis.read(dataBuffer, 0, dataBuffer.length)) >= 0) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new DownloadCancelledException("Cancel download of "+file.mName, file);
                    }
                    bos.write(dataBuffer, 0, readBytes);
                    dataReceived = dataReceived.add(BigInteger.valueOf(readBytes));

                    if (listener != null) {
                        // Throttled to one update per two seconds; the first update comes two
                        // seconds after the transfer starts.
                        if (System.currentTimeMillis() - lastProgressTime > 2000) {
                            // Integer percentage of mSize, e.g. 512 of 2048 bytes gives 25; a
                            // value that rounds down to 0 is sent as 1, so a started download
                            // never shows 0.
                            int progress = dataReceived.multiply(BigInteger.valueOf(100L))
                                    .divide(fileSize).intValue();
                            if (progress == 0) {
                                progress = 1;
                            }
                            listener.onProgressUpdate(file, progress);
                            lastProgressTime = System.currentTimeMillis();
                        }
                    }
                }

                // Flushed before the size check below; otherwise buffered bytes would not yet be
                // in the file and its length would fall short.
                bos.flush();
                
                // An interrupt after the last read still cancels, even though all the bytes
                // arrived.
                if (Thread.currentThread().isInterrupted()) {
                    throw new DownloadCancelledException("Cancel download of " + file.mName, file);
                }
                
                LogUtil.d(TAG, "tempdownload file size: " + tempDownloadFile.length() + ", file size should be: " + fileSize);
                // Only an exact size match publishes the file; a shorter or longer temp file
                // leaves filePath null.
                if (new BigInteger(String.valueOf(tempDownloadFile.length())).compareTo(fileSize) == 0) {
                	tempDownloadFile.renameTo(publicDirectory);
                	filePath = publicDirectory.getAbsolutePath();
                }
                
            } finally {
                if (bos != null) {
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }

                // Thread.interrupted() both tests and clears the interrupt flag, so the partial
                // file is deleted only on cancellation and the flag is reset on the way out.
                if (Thread.interrupted() && tempDownloadFile != null) {
                    tempDownloadFile.delete();
                }

            }

        }
        return filePath;

    }

    /**
     * Maps the file's type code to a folder: 1000 is Music, 1001 Pictures, 1003 Movies, 1002
     * Downloads or a cache-copy path, and anything else Downloads. A type of 0 means unset and is
     * first derived from the MIME type, e.g. "image/png" yields 1001 and so Pictures.
     */
    public static String getFolderForFileType(Context context, FileMetaData file) {
        String dir = null;

        int fileType = file.mFileType;
        if (fileType == 0) {
            fileType = FileUtil.getFileTypeFromMime(file.mMime);
        }

        switch (fileType) {
            case 1000:
                dir = Environment.DIRECTORY_MUSIC;
                break;
            case 1001:
                dir = Environment.DIRECTORY_PICTURES;
                break;
            case 1002: {
                LorladorCacheUtil lorladorCache = LorladorCacheUtil.getInstance(context);
                String downloadedFile = lorladorCache.fileExists(context, file);
                String downloadFolder = Environment.DIRECTORY_DOWNLOADS;

                // When a cached copy exists, it is copied into the app's external files folder,
                // and that folder's absolute path is returned instead of a folder-type name. If
                // the copy fails, Downloads is used.
                if (downloadedFile != null) {
                    try {
                        File f = resolveInside(context.getExternalFilesDir(null), file.mName);
                        LorladorUtil.copyFile(downloadedFile, f.getAbsolutePath());
                        downloadFolder = f.getAbsoluteFile().getParent();
                    } catch (FileNotFoundException e) {
                        LogUtil.e(TAG, e.getMessage() + " in the specified directory.");
                        downloadFolder = Environment.DIRECTORY_DOWNLOADS;
                    } catch (IOException e) {
                        LogUtil.e(TAG, e.getMessage());
                        downloadFolder = Environment.DIRECTORY_DOWNLOADS;
                    }
                }
                dir = downloadFolder;
            }
                break;
            case 1003:
                dir = Environment.DIRECTORY_MOVIES;
                break;
            default:
                dir = Environment.DIRECTORY_DOWNLOADS;
        }

        return dir;

    }

    /**
     * Builds base/name and throws IOException unless its canonical path lies strictly inside base,
     * so names such as "../x" are refused, and so is an empty name. The separator is appended
     * before the prefix test so that base /sdcard/Music does not accept /sdcard/MusicOld/x. A null
     * base is checked against the current directory.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File target = new File(base, name);
        String basePath = (base != null ? base : new File("")).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Picks a folder by MIME prefix alone. mMime must be non-null, and anything that is not image,
     * audio or video goes to Downloads.
     */
    public static String getFolderForMimeType(Context context, FileMetaData file) {
        String dir = null;
        String mimeType = file.mMime;
        
        if (mimeType.startsWith("image")) {
            dir = Environment.DIRECTORY_PICTURES;
        } else if (mimeType.startsWith("audio")) {
            dir = Environment.DIRECTORY_MUSIC;
        } else if (mimeType.startsWith("video")) {
            dir = Environment.DIRECTORY_MOVIES;
        } else {
            dir = Environment.DIRECTORY_DOWNLOADS;
        }

        return dir;
    }

}
