/*
 * Streams a multipart request body through a byte-counting wrapper so an upload run by
 * LorladorUploadService can report percentage progress and cancellation to its auto-upload
 * listener. writeTo gives the library a CountingOutputStream carrying the file, its size and the
 * listener, and all parts pass through it. Before each write the current thread's interrupt flag
 * is tested; if it is set, uploadCanceled is called when a listener exists and an IOException ends
 * the write. Reports happen on the writing thread, more than two seconds apart.
 */
package com.lorlador.android.api;

import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.services.LorladorUploadService;
import com.lorlador.android.utils.LogUtil;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Same progress-reporting entity as CustomMultiPartEntity, but reporting to the auto-upload
 * listener of LorladorUploadService.
 */
public class CustomMultiPartEntityAutoUpload extends MultipartEntity {
    private static final String TAG = CustomMultiPartEntity.class.getSimpleName();

    /**
     * Null is allowed: callbacks are then skipped, but interruption still makes writes fail.
     */
    private final LorladorUploadService.AutoUploadProgressListener mListener;

    private final FileToUpload mFile;

    /**
     * The total the percentage is taken against; zero makes the first report throw
     * ArithmeticException.
     */
    private final long mFileSize;

    public CustomMultiPartEntityAutoUpload(final FileToUpload file, final long fileSize,
            final LorladorUploadService.AutoUploadProgressListener listener) {
        super();
        mFile = file;
        mFileSize = fileSize;
        mListener = listener;
    }

    public CustomMultiPartEntityAutoUpload(final HttpMultipartMode mode, final FileToUpload file,
            final long fileSize, final LorladorUploadService.AutoUploadProgressListener listener) {
        // Passing a null boundary lets MultipartEntity make one, with the charset fixed to UTF-8.
        super(mode, null, Charset.forName("UTF-8"));
        mFile = file;
        mFileSize = fileSize;
        mListener = listener;
    }

    public CustomMultiPartEntityAutoUpload(final HttpMultipartMode mode, final String boundary,
            final Charset charset,
            final FileToUpload file, final long fileSize,
            final LorladorUploadService.AutoUploadProgressListener listener) {
        super(mode, boundary, charset);
        mFile = file;
        mFileSize = fileSize;
        mListener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // Each call builds a new counting stream, so a rewritten body starts again at zero bytes
        // with a fresh timer.
        super.writeTo(new CountingOutputStream(outstream, mFile, mFileSize, mListener));
    }

    public static class CountingOutputStream extends FilterOutputStream {
        private final LorladorUploadService.AutoUploadProgressListener mListener;

        private long mTransferred;

        private final long mFileSize;

        private final FileToUpload mFileToUpload;

        /**
         * Set at construction and after each report, so reports are more than two seconds apart
         * and the first waits at least that long.
         */
        private long mProgressUpdateTimer;

        public CountingOutputStream(final OutputStream out, final FileToUpload file,
                final long fileSize, final LorladorUploadService.AutoUploadProgressListener listener) {
            super(out);
            mProgressUpdateTimer = System.currentTimeMillis();
            mFileToUpload = file;
            mFileSize = fileSize;
            mListener = listener;
            mTransferred = 0;
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            // Checked before writing, and isInterrupted does not clear the flag, so every later
            // write fails the same way.
            if (Thread.currentThread().isInterrupted()) {
                if (mListener != null) {
                    mListener.uploadCanceled();
                }
                throw new IOException("Thread Interrupted");
            }
            // Calling out.write directly, not super.write, keeps the block from being split into
            // write(int) calls that would each count and check again.
            out.write(b, off, len);
            mTransferred += len;
            // report progress at most every two seconds
            if (mListener != null
                    && (System.currentTimeMillis() - mProgressUpdateTimer) > 2000L) {
                LogUtil.d(TAG, "file transfered so far: " + mTransferred
                        + " out of total file size: " + mFileSize);
                // With mFileSize 2000 and 1500 bytes sent, 150000 / 2000 gives 75; a result of 0
                // is raised to 1 so a report never shows zero.
                int percentage = (int) ((mTransferred * 100) / mFileSize);
                mListener.onProgressUpdate(mFileToUpload, percentage == 0 ? 1 : percentage);
                mProgressUpdateTimer = System.currentTimeMillis();
            }
        }

        @Override
        public void write(final int b) throws IOException {
            if (Thread.currentThread().isInterrupted()) {
                if (mListener != null) {
                    mListener.uploadCanceled();
                }
                throw new IOException("Thread Interrupted");
            }
            // Same interrupt, count and throttle rules as the block write, applied one byte at a
            // time.
            out.write(b);
            mTransferred++;
            if (mListener != null
                    && (System.currentTimeMillis() - mProgressUpdateTimer) > 2000L) {
                LogUtil.d(TAG, "file transfered so far: " + mTransferred
                        + " out of total file size: " + mFileSize);
                int percentage = (int) ((mTransferred * 100) / mFileSize);
                mListener.onProgressUpdate(mFileToUpload, percentage == 0 ? 1 : percentage);
                mProgressUpdateTimer = System.currentTimeMillis();
            }
        }
    }

}
