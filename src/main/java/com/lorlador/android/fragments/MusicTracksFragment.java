/*
 * Shows every music track from the local database as one list page, and plays a track when its row
 * is tapped. The base class loads the rows and binds them through MusicTrackAdapter. The adapter
 * receives a quick action listener that is tied to this fragment. A tap builds a one-item play
 * list and starts MediaPlayerActivity with it.
 */
package com.lorlador.android.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.fennenia.android.QuickAction;
import com.lorlador.android.R;
import com.lorlador.android.adapters.MusicTrackAdapter;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.media.MediaPlayerActivity;

import java.util.ArrayList;

/**
 * Lists every music track from the local database, in the rows MusicAlbumFragment uses for an
 * album's tracks. MusicBrowserActivity fetches the music list from the server and reloads this
 * page as it arrives. A tap plays the track, a long press shows its context menu.
 */
public class MusicTracksFragment extends MusicListFragment {

    private static final String TAG = MusicTracksFragment.class.getSimpleName();

    /** Must not clash with the other music pages' loader ids. */
    private static final int MUSIC_TRACKS_LOADER = 0x05;

    /**
     * Built once per fragment with the fragment itself, then handed to the adapter so that every
     * row's quick action items report back here.
     */
    private QuickAction.LorladorQuickActionItemClickListener mActionItemClickListener = new QuickAction.LorladorQuickActionItemClickListener(
            this);

    public MusicTracksFragment() {
        // Passes the tracks page's own loader id, layout and list id to the base class.
        super(MUSIC_TRACKS_LOADER, R.layout.fragment_music_tracks, R.id.music_tracks_list);
    }

    @Override
    protected CursorAdapter createAdapter() {
        // The adapter starts with a null cursor, and the base class swaps the query result in
        // later.
        return new MusicTrackAdapter(getActivity(), null, 0, mActionItemClickListener);
    }

    /**
     * getAllTracks selects the same columns as getTracks, which MusicTrackAdapter binds.
     */
    @Override
    protected Cursor query(LorladorDatabase db) {
        return db.getAllTracks();
    }

    @Override
    protected void onRowClick(View row) {
        // The player gets only this track, as when a track of an album is tapped.
        FileMetaData music = (FileMetaData) row.getTag();
        // A list is built even for a single track, because the player takes its tracks as a
        // parcelable list.
        ArrayList<FileMetaData> musics = new ArrayList<FileMetaData>();
        musics.add(music);
        Intent musicPlayer = new Intent(getActivity(), MediaPlayerActivity.class);
        // putParcelableArrayListExtra only accepts lists of Parcelable items, so FileMetaData must
        // stay Parcelable.
        musicPlayer.putParcelableArrayListExtra("extra_musics", musics);
        startActivity(musicPlayer);
    }
}
