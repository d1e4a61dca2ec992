/*
 * Holds the single current result in mData and keeps it in step with the loader lifecycle.
 * onStartLoading redelivers the result and forces a load when needed, and deliverResult swaps in a
 * new result before closing the old one. onCanceled and onReset close results that will never be
 * shown.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base for the app's background loaders. A subclass supplies only
 * loadInBackground(); this class keeps the last result, delivers it again when
 * the loader restarts, and loads on start when there is no result yet or the
 * content changed. A Cursor result is closed once it is replaced or the loader
 * is reset, as CursorLoader does.
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<D> {

    private D mData;

    public AsyncLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            // A result that arrives after a reset is not wanted any more.
            releaseResources(data);
            return;
        }

        D oldData = mData;
        mData = data;

        // While the loader is stopped the result is only stored; onStartLoading delivers it on the
        // next start.
        if (isStarted()) {
            super.deliverResult(data);
        }

        // The old result is closed only after the new one was handed on, so the consumer has
        // already switched away; the identity check keeps onStartLoading's redelivery of mData
        // from closing the cursor it just delivered.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(D data) {
        super.onCanceled(data);
        // A load cancelled by onStopLoading still produced a result that nobody receives, so its
        // cursor is closed here.
        releaseResources(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
    }

    private void releaseResources(D data) {
        if (data instanceof Cursor && !((Cursor) data).isClosed()) {
            ((Cursor) data).close();
        }
    }
}
