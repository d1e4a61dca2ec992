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

import com.fennenia.android.QuickAction;
import com.lorlador.android.R;
import com.lorlador.android.activities.MusicBrowserActivity;
import com.lorlador.android.adapters.MusicTrackAdapter;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.media.MediaPlayerActivity;
import com.lorlador.android.utils.AsyncLoader;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Lists every music track from the local database, in the rows MusicAlbumFragment uses for an
 * album's tracks. MusicBrowserActivity fetches the music list from the server and reloads this
 * page as it arrives. A tap plays the track, a long press shows its context menu.
 */
public class MusicTracksFragment extends BaseMusicFragment implements PullToRefreshAttacher.OnRefreshListener {

    private static final String TAG = MusicTracksFragment.class.getSimpleName();

    /**
     * Registered on the hosting activity's LoaderManager, so it must not clash with the other
     * music pages' loader ids.
     */
    private static final int MUSIC_TRACKS_LOADER = 0x05;

    private QuickAction.LorladorQuickActionItemClickListener mActionItemClickListener = new QuickAction.LorladorQuickActionItemClickListener(
            this);

    private ListView mTracksList;
    private MusicTrackAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_tracks, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTracksList = (ListView) view.findViewById(R.id.music_tracks_list);
        mAdapter = new MusicTrackAdapter(getActivity(), null, 0, mActionItemClickListener);
        mTracksList.setAdapter(mAdapter);
        mTracksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The player gets only this track, as when a track of an album is tapped.
                FileMetaData music = (FileMetaData) view.getTag();
                ArrayList<FileMetaData> musics = new ArrayList<FileMetaData>();
                musics.add(music);
                Intent musicPlayer = new Intent(getActivity(), MediaPlayerActivity.class);
                musicPlayer.putParcelableArrayListExtra("extra_musics", musics);
                startActivity(musicPlayer);
            }

        });
        registerForContextMenu(mTracksList);

        attachPullToRefreshAttacher();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getSherlockActivity().getSupportLoaderManager().initLoader(MUSIC_TRACKS_LOADER, null, this);
    }

    @Override
    public void reload() {
        getSherlockActivity().getSupportLoaderManager().restartLoader(MUSIC_TRACKS_LOADER, null, this);
    }

    @Override
    public void attachPullToRefreshAttacher() {
        ((MusicBrowserActivity) getSherlockActivity()).getPullToRefreshAttacher().setRefreshableView(mTracksList, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
        case MUSIC_TRACKS_LOADER:
            loader = new MusicTracksLoader(getActivity());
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

    /**
     * getAllTracks selects the same columns as getTracks, which MusicTrackAdapter binds.
     */
    private static class MusicTracksLoader extends AsyncLoader<Cursor> {
        private LorladorDatabase mDb;

        public MusicTracksLoader(Context context) {
            super(context);
            mDb = LorladorDatabase.getInstance(context);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = mDb.getAllTracks();
            return c;
        }
    }
}
