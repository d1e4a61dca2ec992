/*
 * Shows every music album stored in the local database as one list page of the music browser, and
 * opens an album when a row is tapped. The base class runs query on its loader and feeds the
 * returned cursor to the adapter built by createAdapter. onRowClick then reads back the Album that
 * the adapter stored as the row's tag.
 */
package com.lorlador.android.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.lorlador.android.R;
import com.lorlador.android.activities.MusicAlbumViewActivity;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.data.LorladorDatabase;

/**
 * Lists every music album from the local database. MusicBrowserActivity fetches the albums from
 * the server and reloads this page as they arrive. A tap opens the album, a long press shows its
 * context menu.
 */
public class MusicAlbumsFragment extends MusicListFragment {

    private static final String TAG = MusicAlbumsFragment.class.getSimpleName();

    /** Must not clash with MusicArtistsFragment's loader ids 0x02 and 0x03. */
    private static final int MUSIC_ALBUMS_LOADER = 0x04;

    public MusicAlbumsFragment() {
        // The base class registers its loader under this id and inflates this layout, then looks
        // up the list inside it by this view id.
        super(MUSIC_ALBUMS_LOADER, R.layout.fragment_music_albums, R.id.music_albums_list);
    }

    @Override
    protected CursorAdapter createAdapter() {
        // Reuses the artist page's album adapter, so album rows look the same on both pages and
        // carry the Album tag that onRowClick casts.
        return new MusicArtistsFragment.ArtistAlbumsAdapter(getActivity(), null, 0);
    }

    @Override
    protected Cursor query(LorladorDatabase db) {
        return db.getAllMusicAlbums();
    }

    @Override
    protected void onRowClick(View row) {
        // The tag was set by the adapter when it bound the row, so a row from any other adapter
        // would fail this cast.
        Album album = (Album) row.getTag();
        Intent viewAlbum = new Intent(getActivity(), MusicAlbumViewActivity.class);
        // The same key MusicAlbumFragment reads its Album from.
        viewAlbum.putExtra("file_metadata", album);
        getActivity().startActivity(viewAlbum);
    }
}
