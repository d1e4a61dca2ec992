/*
 * Shows one photo album as a grid read from the local database and keeps it current as the album
 * changes. onCreate takes the album from the fragment arguments, registers two broadcast receivers
 * and asks ContentRequestUtil for the album's list. onActivityCreated wires the pull-to-refresh
 * attacher and starts the loader; AlbumLoader then fetches the cursor off the main thread.
 * Refresh-progress, refresh-finish, favorite and successful-delete broadcasts all restart that
 * loader through reload(). The inherited mReloading flag, set by AlbumRefreshReceiver, decides
 * whether a finished load animates and whether the spinner stops.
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

import com.androidquery.AQuery;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.activities.PhotoAlbumActivity;
import com.lorlador.android.activities.ViewPhotoActivity;
import com.lorlador.android.adapters.GridViewPhotoAdapter;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.ContentRequestUtil;
import com.flurry.android.FlurryAgent;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class PhotoAlbumFragment extends BaseLorladorContextMenuFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, PullToRefreshAttacher.OnRefreshListener {

    /**
     * Simple class name, also exposed unchanged as FRAGMENT_TAG.
     */
    private static final String TAG = PhotoAlbumFragment.class.getSimpleName();
    public static final String FRAGMENT_TAG = TAG;
    /**
     * Loader id shared by initLoader, reload() and the switch in onCreateLoader; any other id
     * makes onCreateLoader return null.
     */
    private static final int PHOTO_ALBUM_LOADER = 1;
    private PullToRefreshAttacher mPullToRefreshAttacher;
    private GridViewPhotoAdapter mAdapter;
    private AQuery mAq;
    private Album mAlbum;
    private AlbumRefreshReceiver mReceiver;
    private IntentFilter mFilter;
    private FileModificationReceiver mFileModificationReceiver;
    private FileModificationReceiver.OnFilesFavoritedListener mFilesFavoritedListener;
    private FileModificationReceiver.OnFileDeleteListener mFileDeleteListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A parcelable album under "file_metadata" is required: networkRefresh, AlbumLoader and
        // the click handler all read mAlbum, and networkRefresh dereferences it at the end of this
        // method.
        mAlbum = getArguments().getParcelable("file_metadata");

        // Register the receiver for refresh progress
        mReceiver = new AlbumRefreshReceiver();

        mFilter = new IntentFilter();
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_PROGRESS");
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH");
        // Registered on the activity here and unregistered in onDestroy, so the two methods must
        // stay paired.
        getActivity().registerReceiver(mReceiver, mFilter);

        /* Register the receiver for file modification events */
        mFileModificationReceiver = new FileModificationReceiver();
        // A favorite can change the rows shown here, so the grid is queried again.
        mFilesFavoritedListener = new FileModificationReceiver.OnFilesFavoritedListener(){
            @Override
            public void onFilesFavorited() {
                reload();
            }
        };
        // Only a successful delete reloads; a failed one leaves the grid as it is.
        mFileDeleteListener = new FileModificationReceiver.OnFileDeleteListener() {
            @Override
            public void onFileDeletedSuccess() {
                reload();
            }

            @Override
            public void onFileDeletedFailed() {}
        };
        mFileModificationReceiver.setFilesFavoritedListener(mFilesFavoritedListener);
        mFileModificationReceiver.setFileDeleteListener(mFileDeleteListener);
        getActivity().registerReceiver(mFileModificationReceiver,
                mFileModificationReceiver.getIntentFilter());

        // Non-forced request at creation; pull-to-refresh later sends the forced one.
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
        // Removes both receivers registered in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two sets of calls must match.
        getActivity().unregisterReceiver(mReceiver);
        getActivity().unregisterReceiver(mFileModificationReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_album_browser, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mItemsView is inherited, and onActivityCreated hands it to the attacher, so it must be
        // set here first.
        mItemsView = (GridView)view.findViewById(R.id.photo_grid);

        // Starts with no cursor; the loader's cursor arrives in onLoadFinished.
        mAdapter = new GridViewPhotoAdapter(getActivity(), null, 0, 3);
        mItemsView.setAdapter(mAdapter);

        mAq = new AQuery(view);
        mAq.id(R.id.photo_grid).adapter(mAdapter);
        mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlurryAgent.logEvent("photos_viewPhoto");
                Intent viewPhoto = new Intent(getActivity(), ViewPhotoActivity.class);
                viewPhoto.setAction("com.lorlador.android.activities.ACTION_VIEW_ALBUM");
                // The album itself goes under "extra_album_name", together with the tapped grid
                // position.
                viewPhoto.putExtra("extra_album_name", mAlbum);
                viewPhoto.putExtra("extra_photo_position", position);
                getActivity().startActivity(viewPhoto);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the host is PhotoAlbumActivity; any other host makes this cast throw
        // ClassCastException.
        mPullToRefreshAttacher = ((PhotoAlbumActivity) getSherlockActivity()).getPullToRefreshAttacher();
        mPullToRefreshAttacher.setRefreshableView(mItemsView, this);

        // Comes after the attacher is set because onCreateLoader calls setRefreshing on it.
        getLoaderManager().initLoader(PHOTO_ALBUM_LOADER, null, this);
    }

    private void reload() {
        // restartLoader drops the current loader and calls onCreateLoader again, so each call
        // queries the database afresh and turns the spinner on.
        getLoaderManager().restartLoader(PHOTO_ALBUM_LOADER, null, this);
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch(id) {
        case PHOTO_ALBUM_LOADER:
            loader = new AlbumLoader(getActivity(), mAlbum);
            break;
        }

        if(loader != null) {
            // Turned on for every new loader; onLoadFinished turns it off only once mReloading is
            // false.
            mPullToRefreshAttacher.setRefreshing(true);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(mAdapter != null) {
            // While a refresh is still in progress the cursor is swapped without animation; only a
            // load finished with mReloading false animates.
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
            // Drops the adapter's reference to the cursor the loader is about to release.
            mAdapter.changeCursor(null);
        }
    }

    public void networkRefresh(boolean forceRefresh) {
        // Requests the "photos" list for this album by its path and name; forceRefresh is true
        // only from onRefreshStarted.
        ContentRequestUtil.getInstance(getSherlockActivity(),((LorladorApplication)getSherlockActivity().getApplication()).getLorladorAPI() ).getList(forceRefresh, "photos", mAlbum.mPath, mAlbum.mName);
    }

    /**
     * Static, so the loader keeps no reference to the fragment, only the database and the album.
     */
    private static class AlbumLoader extends AsyncLoader<Cursor> {
        private LorladorDatabase mDb;
        private Album mAlbum;

        public AlbumLoader(Context context, Album album) {
            super(context);

            mDb = LorladorDatabase.getInstance(context);
            mAlbum = album;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = mDb.getPhotos(mAlbum);

            return c;
        }
    }

    private class AlbumRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than progress, which with this filter means finish, clears the
            // flag; e.g. progress, progress, finish gives three reloads, and only the third stops
            // the spinner and animates.
            if(intent.getAction().equals("com.lorlador.android.services.ACTION_REFRESH_PHOTOS_PROGRESS")) {
                mReloading = true;
            } else {
                mReloading = false;
            }

            reload();
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // A user pull always forces the request.
        networkRefresh(true);
    }
}
