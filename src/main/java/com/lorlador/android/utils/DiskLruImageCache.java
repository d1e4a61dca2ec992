/*
 * Stores bitmaps and raw byte streams as single-value entries in a size-bounded disk LRU cache
 * keyed by string, and reads them back as bitmaps. The constructor opens the cache once, and every
 * other method goes through mDiskCache. When that is null, each method stores nothing and returns
 * null or false. Writes run edit, write entry 0, flush, then commit, and abort on a failed
 * compress or an IOException so a partial entry is not kept. Reads take a snapshot of entry 0 and
 * close it when finished.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskLruImageCache {

	private static final String TAG = DiskLruImageCache.class.getSimpleName();
	private DiskLruCache mDiskCache;
	/**
	 * PNG is lossless, so Bitmap.compress ignores the quality of 100 set below.
	 */
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
	/**
	 * 1024 * 1024 * 1000 = 1,048,576,000 bytes, which is below Integer.MAX_VALUE, so the product
	 * does not overflow; once entries exceed this, the least recently used ones are evicted.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 1000; // 1000MB
	private int mCompressQuality = 100;
	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;

	public DiskLruImageCache(Context context, String uniqueName) {
		try {
			// A null name falls back to "/lorlador/".
			if (uniqueName == null)
				uniqueName = "/lorlador/";
			final File diskCacheDir = LorladorCacheUtil.getDiskCacheDir(context, uniqueName);
			LogUtil.d(TAG, "File cache dir: " + diskCacheDir.getAbsolutePath());
			mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
			LogUtil.d(TAG, mDiskCache.getDirectory().getAbsolutePath());
		} catch (IOException e) {
			// If open fails, the error is only printed and mDiskCache stays null; the cache then
			// stores nothing, finds nothing and has no folder.
			e.printStackTrace();
		}
	}

	/**
	 * Returns what compress reports, and closes the entry stream in finally even if compress
	 * throws, so the file is complete before put decides to commit or abort.
	 */
	private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
		LogUtil.d(TAG, "Write bitmap to file");
		OutputStream out = null;
		try {
			// idx 0 is because in the constructor value count is set to 1
			out = new BufferedOutputStream(editor.newOutputStream(0));
			return bitmap.compress(mCompressFormat, mCompressQuality, out);
		} finally {
			if (out != null)
				out.close();
		}
	}

	public void put(String key, Bitmap data) {
		if (mDiskCache == null)
			return;
		DiskLruCache.Editor editor = null;
		try {
			// edit returns null while another editor is open for the same key, and the bitmap is
			// then dropped.
			editor = mDiskCache.edit(key);
			if (editor == null) {
				LogUtil.d(TAG, "Is this where we are failing?");
				return;
			}

			if (writeBitmapToFile(data, editor)) {
				mDiskCache.flush();
				editor.commit();
			} else {
				editor.abort();
			}
		} catch (IOException e) {
			try {
				if (editor != null)
					editor.abort();
			} catch (IOException ignored) {
			}
		}
	}

	public void put(String key, InputStream is) {
		if (mDiskCache == null)
			return;
		DiskLruCache.Editor editor = null;
		OutputStream os = null;
		try {
			editor = mDiskCache.edit(key);
			if (editor == null)
				return;
			// Copies in 1 KB chunks until read returns -1. The input stream is not closed here, so
			// the caller still owns it.
			byte[] buffer = new byte[1 * 1024];
			int bufferLength = 0;
			os = editor.newOutputStream(0);
			while ((bufferLength = is.read(buffer)) > 0)
				os.write(buffer, 0, bufferLength);

			mDiskCache.flush();
			editor.commit();
		} catch (IOException e) {
			try {
				if (editor != null)
					editor.abort();
			} catch (IOException ignored) {
			}
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports only whether the key is present. If mDiskCache is null, the NullPointerException is
	 * caught and false is returned.
	 */
	public boolean getFile(String key) {
		boolean success = false;
		try {
			if (mDiskCache.get(key) != null)
				success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns null when the key is missing, on an IOException, or when BitmapFactory cannot decode
	 * the bytes.
	 */
	public Bitmap getBitmap(String key) {
		Bitmap bitmap = null;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskCache == null ? null : mDiskCache.get(key);
			if (snapshot == null) {
				return null;
			}
			final InputStream in = snapshot.getInputStream(0);
			if (in != null) {
				final BufferedInputStream buffIn = new BufferedInputStream(in);

				// Decoding has to finish here, because the finally block closes the snapshot and
				// its input stream with it.
				bitmap = BitmapFactory.decodeStream(buffIn);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}

		return bitmap;

	}

	public boolean containsKey(String key) {
		boolean contained = false;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskCache == null ? null : mDiskCache.get(key);
			contained = snapshot != null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}

		return contained;

	}

	/**
	 * Removes every stored entry along with the cache's files.
	 */
	public void clearCache() {
		try {
			if (mDiskCache != null)
				mDiskCache.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public File getCacheFolder() {
		return mDiskCache == null ? null : mDiskCache.getDirectory();
	}
}
