package com.lorlador.android.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.FileMetaData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LorladorCacheUtil {
    /**
     * Class Name Tag, used for logging.
     */
    private static final String TAG = LorladorCacheUtil.class.getSimpleName();

    /**
     * Mutex object used for synchronization.
     */
    private static Object sLock = new Object();

    /**
     * Lazy instance of LorladorCacheUtil used for In-memory cases.
     */
    private static LorladorCacheUtil sInstance;

    /**
     * Disk cache object for holding files on disk cache.
     */
    private static DiskLruImageCache sDiskCache;

    /**
     * Memory cache for all Bitmaps
     */
    private static LruCache<String, Bitmap> sMemoryCache;

    /**
     * Executor service for running asynchronous tasks.
     */
    private ExecutorService mExecutor;

    /**
     * Hidden Constructor.
     * @param memCacheSize : Size of the memCache.
     */
    private LorladorCacheUtil(final int memCacheSize) {
        // Because sizeOf returns bytes, the limit passed in is a byte budget, not an entry count.
        sMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {

            // getByteCount exists from API level 12; the annotation records that requirement for
            // lint.
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number
                // of items.
                return bitmap.getByteCount();
            }
        };

        // Loads and prefetches share these five threads, so at most five thumbnails are fetched at
        // once; further tasks wait in the pool's unbounded queue.
        mExecutor = Executors.newFixedThreadPool(5);
    }

    /**
     * getInstance returns a lazy instance of the LorladorCacheUtil.
     * @param context : The context from which you want this instance.
     * @return Lazy instance of LorladorCacheUtil.
     */
    public static LorladorCacheUtil getInstance(final Context context) {
        // The lock makes concurrent first calls build exactly one instance and one disk cache. The
        // static caches are only assigned on that first call, and later calls ignore their
        // context.
        synchronized (sLock) {
            // If the instance is null, create a new instance.
            if (sInstance == null) {
                // Get memory class of this device, exceeding this amount will
                // throw an OutOfMemory exception.
                final int memClass = ((ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE))
                        .getMemoryClass();

                // Use 1/6th of the available memory for this memory cache.
                final int cacheSize = 1024 * 1024 * memClass / 6;

                // Sized in bytes. A memory class of 48 MB gives 50,331,648 / 6 = 8,388,608 bytes.
                sInstance = new LorladorCacheUtil(cacheSize);
                sDiskCache = new DiskLruImageCache(context, null);
            }

            // Return the instance.
            return sInstance;
        }
    }

    /**
     * Returns the cache directory for the given name, on external storage when
     * it is writable, otherwise in the internal cache.
     * @param context
     *            Application context.
     * @param uniqueName : Name of the directory inside the cache.
     * @return cache directory for the given name.
     */
    public static File getDiskCacheDir(final Context context,
            final String uniqueName) {
        final File eCacheDir = context.getExternalCacheDir();
        final File iCacheDir = context.getCacheDir();

        String ePath = null;
        String iPath = null;
        if (eCacheDir != null) {
            ePath = eCacheDir.getPath();
        }
        if (iCacheDir != null) {
            iPath = iCacheDir.getPath();
        }

        // Source File
        final String cachePath = StorageUtil.externalStorageWritable()
                && ePath != null ? ePath : iPath;

        // The external directory is used only when storage is writable and the directory exists.
        // The leading slash in names like "/lorlador/file/" doubles the separator, which File
        // normalizes.
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * loadThumbnail method fires off an async task that takes the thumbnail
     * from cache or loads it, and then puts it in the imageview.
     *
     * @param restApi
     * @param metaData
     * @param x
     * @param y
     * @param imageView
     * @param scaleType
     */
    public void loadThumbnail(final LorladorRESTApi restApi,
            final FileMetaData metaData, final int x, final int y,
            final ImageView imageView, final ImageView.ScaleType scaleType) {
        // Push this new task into the executor
        mExecutor.submit(new PhotoLoader(restApi, new PhotoToLoad(metaData, x,
                y, imageView, scaleType)));
    }

    /**
     * prefetchThumbnail method is used to start fetching thumbnails in
     * background but not put them in imageview directly.
     *
     * @param restApi
     * @param metaData
     * @param x
     * @param y
     */
    public void prefetchThumbnail(final LorladorRESTApi restApi,
            final FileMetaData metaData, final int x, final int y) {
        // The key joins server id and requested size, so each size is cached separately, for
        // example "abc_100_100". PhotoLoader and PhotoPrefetch build the same format, and they
        // must stay in step.
        final String key = metaData.mServerId + "_" + x + "_" + y;
        final Bitmap bmp = getBitmapFromCache(key);
        // Runs the memory and disk lookup on the caller's thread and queues a task only when both
        // miss.
        if (bmp == null) {
            mExecutor.submit(new PhotoPrefetch(restApi, new PhotoToLoad(
                    metaData, x, y)));
        }
    }

    public interface FileDownloadListener {
        public void onFileReady(String pathname);
    }

    /**
     * Downloads the file into the file cache when needed and reports its
     * local path to the listener.
     */
    public void getDocument(final Context context,
            final FileMetaData fileMetaData, final String oauth,
            final FileDownloadListener listener) {
        final File fileCachePath = getDiskCacheDir(context,
                "/lorlador/file/");

        // Creates the whole directory chain on first use.
        if (!fileCachePath.exists()) {
            fileCachePath.mkdirs();
        }

        final File tmpFile = new File(fileCachePath, fileMetaData.mName);

        // A name from metadata that would land outside the cache directory stops the call here,
        // and the listener is never called.
        if (!isInsideDirectory(fileCachePath, tmpFile)) {
            LogUtil.e(TAG, "Invalid file name: " + fileMetaData.mName);
            return;
        }

        // Stays false only when a needed download does not complete.
        boolean ready = true;
        if (!tmpFile.exists()
                || tmpFile.length() != Long.valueOf(fileMetaData.mSize)) {
            ready = false;

            BufferedInputStream in = null;
            BufferedOutputStream bos = null;
            FileOutputStream fos = null;
            InputStream is = null;

            final String url = LorladorRESTApi.fileUrlBuilderUtil(fileMetaData,
                    oauth);
            try {
                final HttpURLConnection urlConnection = (HttpURLConnection) new URL(
                        url).openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // Any response other than 200 writes nothing to the file.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    is = urlConnection.getInputStream();

                    in = new BufferedInputStream(is);

                    fos = new FileOutputStream(tmpFile);

                    bos = new BufferedOutputStream(fos);

                    final byte[] data = new byte[1024];
                    int count = 0;
                    // read returns -1 at end of stream. Data is copied in 1 KiB chunks.
                    while ((count = in.read(data, 0, 1024)) >= 0) {
                        bos.write(data, 0, count);
                    }
                    bos.flush();
                    ready = true;
                }

            } catch (final Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        if (bos != null) {
                            // The buffered stream is closed before the file stream, so its pending
                            // bytes reach the file.
                            bos.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        is.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached when the file was already present, after a download, and also after a non-200
        // response or an exception. Those two and a rejected name skip the callback.
        final String filePath = tmpFile.getAbsolutePath();
        if (listener != null && ready) {
            listener.onFileReady(filePath);
        }
    }

    /**
     * Compares canonical paths, so names with ".." or links that resolve outside the directory are
     * rejected. If a canonical path cannot be resolved, the file counts as outside.
     */
    private static boolean isInsideDirectory(final File dir, final File file) {
        try {
            // The trailing separator stops a sibling such as "/cache/lorlador/file2" from matching
            // the prefix of "/cache/lorlador/file". A name "../x" resolves to "/cache/lorlador/x",
            // which lacks "/cache/lorlador/file/".
            final String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Deletes only direct entries; a non-empty subdirectory stays because File.delete cannot
     * remove it.
     */
    public void clearAllDocuments(final Context context) {
        final File fileCachePath = getDiskCacheDir(context,
                "/lorlador/file/");
        if (fileCachePath != null && fileCachePath.listFiles() != null) {
            for (final File f : fileCachePath.listFiles()) {
                f.delete();
            }
        }
    }

    public String fileExists(final Context context,
            final FileMetaData fileMetaData) {
        String result = null;
        // Looks up the disk cache by file name. Returns a path under "/lorlador/" on a hit,
        // otherwise null.
        if (sDiskCache.getFile(fileMetaData.mName)) {
            result = getDiskCacheDir(context, "/lorlador/")
                    .getAbsolutePath()
                    + File.separator
                    + fileMetaData.mName;
        }
        return result;
    }

    /**
     * PhotoLoader is a runnable inner class that runs as an async task.
     */
    private class PhotoLoader implements Runnable {
        private LorladorRESTApi mApi;
        private PhotoToLoad mPhoto;

        /**
         * Constructor.
         *
         * @param api
         * @param photo
         */
        public PhotoLoader(final LorladorRESTApi api, final PhotoToLoad photo) {
            mApi = api;
            mPhoto = photo;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Same key format as prefetchThumbnail.
            final String key = mPhoto.mMetaData.mServerId + "_" + mPhoto.mX
                    + "_" + mPhoto.mY;
            Bitmap bmp = getBitmapFromCache(key);
            if (bmp == null)
                bmp = mApi.getThumbnail(mPhoto.mMetaData, mPhoto.mX, mPhoto.mY);
            // A null thumbnail from the API leaves the view untouched.
            if (bmp != null) {
                // Place in cache
                addBitmapToCache(key, bmp);

                // Attach Image to ImageView
                final Activity act = (Activity) mPhoto.mImageView.getContext();
                act.runOnUiThread(new PhotoToDisplay(mPhoto.mImageView, bmp,
                        mPhoto.mScaleType));
            }
        }
    }

    /**
     * PhotoPrefetch is a runnable async task that only puts stuff in cache.
     */
    private class PhotoPrefetch implements Runnable {
        private LorladorRESTApi mApi;
        private PhotoToLoad mPhoto;

        /**
         * Constructor.
         *
         * @param api
         * @param photo
         */
        public PhotoPrefetch(final LorladorRESTApi api, final PhotoToLoad photo) {
            mApi = api;
            mPhoto = photo;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            final String key = mPhoto.mMetaData.mServerId + "_" + mPhoto.mX
                    + "_" + mPhoto.mY;
            Bitmap bmp = getBitmapFromCache(key);
            if (bmp == null)
                bmp = mApi.getThumbnail(mPhoto.mMetaData, mPhoto.mX, mPhoto.mY);
            if (bmp != null) {
                addBitmapToCache(key, bmp);
            }
        }

    }

    /**
     * PhotoToLoad class represents a bitmap object in on screen.
     */
    private class PhotoToLoad {
        public FileMetaData mMetaData;
        public int mX;
        public int mY;
        public ImageView mImageView;
        public ImageView.ScaleType mScaleType;

        /**
         * @param metaData
         * @param x
         * @param y
         */
        public PhotoToLoad(final FileMetaData metaData, final int x, final int y) {
            mMetaData = metaData;
            mX = x;
            mY = y;
        }

        /**
         * @param metaData
         * @param x
         * @param y
         * @param imageView
         * @param scaleType
         */
        public PhotoToLoad(final FileMetaData metaData, final int x,
                final int y, final ImageView imageView,
                final ImageView.ScaleType scaleType) {
            mMetaData = metaData;
            mX = x;
            mY = y;
            mImageView = imageView;
            mScaleType = scaleType;
        }
    }

    /**
     * PhotoToDisplay is a runnable inner class that attaches the image to the
     * UI.
     */
    private class PhotoToDisplay implements Runnable {
        private Bitmap mBitmap;
        private ImageView mImageView;
        private ImageView.ScaleType mScaleType;

        public PhotoToDisplay(final ImageView iv, final Bitmap bmp,
                final ImageView.ScaleType scaleType) {
            mImageView = iv;
            mBitmap = bmp;
            mScaleType = scaleType;
        }

        @Override
        public void run() {
            // Runs on the UI thread; the scale type is applied before the bitmap is set.
            mImageView.setScaleType(mScaleType);
            mImageView.setImageBitmap(mBitmap);
            mImageView.setVisibility(ImageView.VISIBLE);
        }
    }

    /**
     * Memory entries use the raw key, disk entries the MD5 hex of it. Each cache is written only
     * when it lacks the entry.
     */
    private void addBitmapToCache(final String key, final Bitmap bitmap) {
        if (getBitmapFromCache(key) == null) {
            sMemoryCache.put(key, bitmap);
        }
        final String hashedKey = md5(key);
        if (!sDiskCache.containsKey(hashedKey)) {
            sDiskCache.put(hashedKey, bitmap);
        }
    }

    /**
     * Checks memory first, then disk under the hashed key. A disk hit is not copied into memory
     * here.
     */
    private Bitmap getBitmapFromCache(String key) {
        Bitmap cachedBmp = sMemoryCache.get(key);
        if (cachedBmp == null) {
            key = md5(key);
            cachedBmp = sDiskCache.getBitmap(key);
        }
        return cachedBmp;
    }

    /**
     * Returns the digest as lowercase hex, or "" when MD5 is unavailable.
     */
    private String md5(final String s) {
        try {
            // Create MD5 Hash
            final MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            final byte messageDigest[] = digest.digest();

            // Create Hex String
            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF treats the byte as unsigned, so -1 becomes "ff" rather than
                // "ffffffff", and two digits keep 10 as "0a".
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            }
            return hexString.toString();

        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
