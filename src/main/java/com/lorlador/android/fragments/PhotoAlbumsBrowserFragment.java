/*
 * Shows all photo albums as a grid from the local database and opens the tapped album in
 * PhotoAlbumActivity. onCreate registers one receiver for the album-list progress and finish
 * actions and one for favorites, then requests the album list. onActivityCreated binds
 * pull-to-refresh and starts PhotoAlbumLoader, and each of those broadcasts restarts the loader
 * through reload(). The inherited mReloading flag starts true, so until a finish broadcast arrives
 * loads swap in without animation and the spinner stays on.
 */
package com.lorlador.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.activities.PhotoAlbumActivity;
import com.lorlador.android.activities.PhotoAlbumsBrowserActivity;
import com.lorlador.android.adapters.GridViewPhotoAdapter;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class PhotoAlbumsBrowserFragment extends BaseLorladorContextMenuFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, PullToRefreshAttacher.OnRefreshListener {
    private static final String TAG = PhotoAlbumsBrowserFragment.class.getSimpleName();
    private static final int PHOTO_ALBUMS_LOADER = 1;
    private PullToRefreshAttacher mPullToRefreshAttacher;
    private PhotoAlbumsRefreshReceiver mReceiver;
    private GridViewPhotoAdapter mAdapter;
    private IntentFilter mFilter;
    private FileModificationReceiver mFileModificationReceiver;
    private FileModificationReceiver.OnFilesFavoritedListener mFilesFavoritedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // E.g. the first local load sees true, so it does not animate and keeps the spinner; a
        // finish broadcast sets false and reloads, and that load animates and stops the spinner.
        mReloading = true;

        mReceiver = new PhotoAlbumsRefreshReceiver();

        mFilter = new IntentFilter();
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_PROGRESS");
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH");
        // Unregistered in onDestroy together with the file receiver.
        getActivity().registerReceiver(mReceiver, mFilter);

        /* Register the receiver for file modification events */
        mFileModificationReceiver = new FileModificationReceiver();
        // Only favorites are listened for; file deletes do not reload this grid.
        mFilesFavoritedListener = new FileModificationReceiver.OnFilesFavoritedListener(){
            @Override
            public void onFilesFavorited() {
                reload();
            }
        };
        mFileModificationReceiver.setFilesFavoritedListener(mFilesFavoritedListener);
        getActivity().registerReceiver(mFileModificationReceiver,
                mFileModificationReceiver.getIntentFilter());

        // Non-forced album request; onRefreshStarted sends the forced one.
        networkRefresh(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both receivers registered in onCreate; unregistering one that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(mReceiver);
        getActivity().unregisterReceiver(mFileModificationReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_albums_browser, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inherited field that must be set before onActivityCreated hands it to the attacher.
        mItemsView = (GridView)view.findViewById(R.id.photo_albums_browser_grid);

        // Empty until onLoadFinished supplies the album cursor.
        mAdapter = new GridViewPhotoAdapter(getActivity(), null, 0, 1);
        mItemsView.setAdapter(mAdapter);

        mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlurryAgent.logEvent("photos_viewAlbum");
                // The cast needs the adapter to have tagged each cell view with its Album; it is
                // sent under "file_metadata", the key PhotoAlbumFragment reads from its arguments.
                Album album = (Album)view.getTag();
                Intent viewAlbum = new Intent(getActivity(), PhotoAlbumActivity.class);
                viewAlbum.putExtra("file_metadata", album);
                getActivity().startActivity(viewAlbum);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Host must be PhotoAlbumsBrowserActivity, or the cast throws ClassCastException.
        mPullToRefreshAttacher = ((PhotoAlbumsBrowserActivity) getSherlockActivity()).getPullToRefreshAttacher();
        mPullToRefreshAttacher.setRefreshableView(mItemsView, this);

        // After the attacher is set, because onCreateLoader calls setRefreshing on it.
        getLoaderManager().initLoader(PHOTO_ALBUMS_LOADER, null, this);
    }

    public void networkRefresh(boolean forceRefresh) {
        // forceRefresh is true only from onRefreshStarted.
        ContentRequestUtil.getInstance(getSherlockActivity(), ((LorladorApplication) getSherlockActivity().getApplication()).getLorladorAPI()).getPhotoAlbums(forceRefresh);
    }

    @Override
    public void onRefreshStarted(View view) {
        networkRefresh(true);
    }

    private void reload() {
        // Discards the current loader, so onCreateLoader runs again and getPhotoAlbums is queried
        // afresh.
        getLoaderManager().restartLoader(PHOTO_ALBUMS_LOADER, null, this);
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch(id) {
        case PHOTO_ALBUMS_LOADER:
            loader = new PhotoAlbumLoader(getActivity());
            break;
        }

        if(loader != null) {
            // Spinner goes on for each new loader and off only in onLoadFinished with mReloading
            // false.
            mPullToRefreshAttacher.setRefreshing(true);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(mAdapter != null) {
            // Animates only when no refresh is in progress.
            mAdapter.changeCursorWithAnimation(cursor, !mReloading);
        }

        // Reloading is finished set it back to normal.
        if(!mReloading) {
            mPullToRefreshAttacher.setRefreshing(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(mAdapter != null) {
            // Drops the adapter's reference to the cursor being released.
            mAdapter.changeCursor(null);
        }
    }

    private class PhotoAlbumsRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The finish action, the only other one in the filter, clears the flag before the
            // reload.
            if(intent.getAction().equals("com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_PROGRESS")) {
                mReloading = true;
            } else {
                mReloading = false;
            }

            // Logs the flag on each refresh broadcast, just before the reload.
            LogUtil.d(TAG,"Still refreshing? " + mReloading);
            reload();
        }
    }

    /**
     * Static, so it holds only the database and no reference to the fragment.
     */
    private static class PhotoAlbumLoader extends AsyncLoader<Cursor> {
        private LorladorDatabase mDb;

        public PhotoAlbumLoader(Context context) {
            super(context);
            mDb = LorladorDatabase.getInstance(context);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = mDb.getPhotoAlbums();
            return c;
        }
    }
}
