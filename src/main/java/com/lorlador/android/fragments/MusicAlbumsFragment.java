package com.lorlador.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorlador.android.R;
import com.lorlador.android.activities.MusicAlbumViewActivity;
import com.lorlador.android.activities.MusicBrowserActivity;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.utils.AsyncLoader;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Lists every music album from the local database. MusicBrowserActivity fetches the albums from
 * the server and reloads this page as they arrive. A tap opens the album, a long press shows its
 * context menu.
 */
public class MusicAlbumsFragment extends BaseMusicFragment implements PullToRefreshAttacher.OnRefreshListener {

    private static final String TAG = MusicAlbumsFragment.class.getSimpleName();

    /**
     * Registered on the hosting activity's LoaderManager, like MusicArtistsFragment's loaders, so
     * it must not clash with their ids 0x02 and 0x03.
     */
    private static final int MUSIC_ALBUMS_LOADER = 0x04;

    private ListView mAlbumsList;
    private MusicArtistsFragment.ArtistAlbumsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_albums, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAlbumsList = (ListView) view.findViewById(R.id.music_albums_list);
        mAdapter = new MusicArtistsFragment.ArtistAlbumsAdapter(getActivity(), null, 0);
        mAlbumsList.setAdapter(mAdapter);
        mAlbumsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Album album = (Album) view.getTag();
                Intent viewAlbum = new Intent(getActivity(), MusicAlbumViewActivity.class);
                // The same key MusicAlbumFragment reads its Album from.
                viewAlbum.putExtra("file_metadata", album);
                getActivity().startActivity(viewAlbum);
            }

        });
        registerForContextMenu(mAlbumsList);

        attachPullToRefreshAttacher();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getSherlockActivity().getSupportLoaderManager().initLoader(MUSIC_ALBUMS_LOADER, null, this);
    }

    @Override
    public void reload() {
        getSherlockActivity().getSupportLoaderManager().restartLoader(MUSIC_ALBUMS_LOADER, null, this);
    }

    @Override
    public void attachPullToRefreshAttacher() {
        ((MusicBrowserActivity) getSherlockActivity()).getPullToRefreshAttacher().setRefreshableView(mAlbumsList, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
        case MUSIC_ALBUMS_LOADER:
            loader = new MusicAlbumsLoader(getActivity());
            break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mAdapter != null) {
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    private static class MusicAlbumsLoader extends AsyncLoader<Cursor> {
        private LorladorDatabase mDb;

        public MusicAlbumsLoader(Context context) {
            super(context);
            mDb = LorladorDatabase.getInstance(context);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = mDb.getAllMusicAlbums();
            return c;
        }
    }
}
