/*
 * Turns the five modification broadcast actions into calls on up to three listener objects, one
 * per kind of change. A screen creates the receiver, sets the listeners it cares about and
 * registers it with the filter from getIntentFilter, which holds exactly the actions onReceive
 * compares against. The listeners are plain fields shared by the setters and onReceive, so the
 * listeners set when a broadcast arrives are the ones called.
 */
package com.lorlador.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hears the broadcasts sent when a file is deleted (DeleteTask), files are
 * favorited or unfavorited (LorladorFavoriteService, LorladorDownloader) or a folder
 * is created (CreateFolderTask), and passes each to the listener set for it. A
 * listener that is not set is skipped. Register it with getIntentFilter().
 */
public class FileModificationReceiver extends BroadcastReceiver {

    public static final String ACTION_DELETE_SUCCESS = "com.lorlador.android.ACTION_DELETE_SUCCESS";
    public static final String ACTION_DELETE_FAILED = "com.lorlador.android.ACTION_DELETE_FAILED";
    public static final String ACTION_REFRESH_FAVORITES = "com.lorlador.android.ACTION_REFRESH_FAVORITES";
    public static final String ACTION_FOLDER_CREATE_SUCCESS = "com.lorlador.android.ACTION_FOLDER_CREATE_SUCCESS";
    public static final String ACTION_FOLDER_CREATE_FAILED = "com.lorlador.android.ACTION_FOLDER_CREATE_FAILED";

    private OnFileDeleteListener mFileDeleteListener;
    private OnFilesFavoritedListener mFilesFavoritedListener;
    private OnFolderCreatedListener mFolderCreatedListener;

    /**
     * Builds a new filter on every call; it must list every action onReceive handles, or that
     * action never reaches this receiver.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DELETE_SUCCESS);
        filter.addAction(ACTION_DELETE_FAILED);
        filter.addAction(ACTION_REFRESH_FAVORITES);
        filter.addAction(ACTION_FOLDER_CREATE_SUCCESS);
        filter.addAction(ACTION_FOLDER_CREATE_FAILED);
        return filter;
    }

    /**
     * Keeps one listener per kind of change: a later call replaces the earlier one, and null turns
     * that kind of notice off.
     */
    public void setFileDeleteListener(OnFileDeleteListener listener) {
        mFileDeleteListener = listener;
    }

    public void setFilesFavoritedListener(OnFilesFavoritedListener listener) {
        mFilesFavoritedListener = listener;
    }

    public void setFolderCreatedListener(OnFolderCreatedListener listener) {
        mFolderCreatedListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions outside the five constants fall through every branch and are ignored, as is an
        // action whose listener is null.
        String action = intent.getAction();

        if (ACTION_DELETE_SUCCESS.equals(action)) {
            if (mFileDeleteListener != null) {
                mFileDeleteListener.onFileDeletedSuccess();
            }
        } else if (ACTION_DELETE_FAILED.equals(action)) {
            if (mFileDeleteListener != null) {
                mFileDeleteListener.onFileDeletedFailed();
            }
        } else if (ACTION_REFRESH_FAVORITES.equals(action)) {
            if (mFilesFavoritedListener != null) {
                mFilesFavoritedListener.onFilesFavorited();
            }
        } else if (ACTION_FOLDER_CREATE_SUCCESS.equals(action)) {
            if (mFolderCreatedListener != null) {
                mFolderCreatedListener.onFolderCreatedSuccess();
            }
        } else if (ACTION_FOLDER_CREATE_FAILED.equals(action)) {
            if (mFolderCreatedListener != null) {
                mFolderCreatedListener.onFolderCreatedFailed();
            }
        }
    }

    /**
     * Delete success and delete failure share one listener, so a screen handles both or neither.
     */
    public interface OnFileDeleteListener {
        public void onFileDeletedSuccess();

        public void onFileDeletedFailed();
    }

    public interface OnFilesFavoritedListener {
        public void onFilesFavorited();
    }

    /**
     * Like the delete listener, one object gets both the success and the failure of folder
     * creation.
     */
    public interface OnFolderCreatedListener {
        public void onFolderCreatedSuccess();

        public void onFolderCreatedFailed();
    }
}
