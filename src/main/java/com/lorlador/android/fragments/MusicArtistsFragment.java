/*
 * Lists artists from the local database and, when one is tapped, flips a ViewSwitcher to a second
 * list holding that artist's albums. Tapping an album opens MusicAlbumViewActivity with the Album
 * as its "file_metadata" extra. Both lists are filled through the activity's LoaderManager under
 * two loader ids, and onLoadFinished and onLoaderReset tell the results apart by loader class. The
 * artist name travels from the tapped row's tag into a Bundle argument, which onCreateLoader hands
 * to ArtistAlbumsLoader. Back presses step from the albums list back to the artists list, and
 * pull-to-refresh is passed on to MusicBrowserActivity.
 */
package com.lorlador.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorlador.android.R;
import com.lorlador.android.activities.MusicAlbumViewActivity;
import com.lorlador.android.activities.MusicBrowserActivity;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.views.FileIconView;
import com.flurry.android.FlurryAgent;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class MusicArtistsFragment extends BaseMusicFragment implements PullToRefreshAttacher.OnRefreshListener {

	private static final String TAG = MusicArtistsFragment.class.getSimpleName();

	/**
	 * These ids key loaders in the activity's LoaderManager rather than the fragment's, so they
	 * must not clash with other ids used by that manager.
	 */
	private static final int MUSIC_ARTISTS_LOADER = 0x02;
	private static final int MUSIC_ARTIST_ALBUMS_LOADER = 0x03;

	/**
	 * Bundle key that carries the tapped artist from the click handler to onCreateLoader.
	 */
	private static final String FRAGMENT_ARG_ARTIST = "artist";

	/**
	 * isAlbumListShown treats child 1 of this switcher as the albums list; showNext and
	 * showPrevious move between the two lists.
	 */
	private ViewSwitcher mViewSwitcher;
	private ListView mArtistsList;
	private MusicArtistsAdapter mArtistsAdapter;

	private ListView mArtistAlbumsList;
	private ArtistAlbumsAdapter mArtistAlbumsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music_artists_browser, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mViewSwitcher = (ViewSwitcher) view.findViewById(R.id.music_browser_artists_view_switcher);

		mArtistsList = (ListView) view.findViewById(R.id.music_browser_artists_list);
		mArtistsAdapter = new MusicArtistsAdapter(getActivity(), null, 0);
		mArtistsList.setAdapter(mArtistsAdapter);
		mArtistsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FlurryAgent.logEvent("music_viewAlbumByArtist");
				// The switch happens before the load, so the albums list can briefly show the
				// previous artist's cursor until the new one arrives.
				mViewSwitcher.showNext();

				// The tag is the raw artist string set in bindView, which can be null or blank
				// even when the row reads "Unknown Artist".
				String artist = (String) view.getTag();

				Bundle args = new Bundle();
				args.putString(FRAGMENT_ARG_ARTIST, artist);

				// initLoader on an id that already exists keeps the old loader and its old
				// arguments, so later taps need restartLoader to pass the new artist.
				Loader<Cursor> loader = getSherlockActivity().getSupportLoaderManager().getLoader(
						MUSIC_ARTIST_ALBUMS_LOADER);
				if (loader == null) {
					getSherlockActivity().getSupportLoaderManager().initLoader(MUSIC_ARTIST_ALBUMS_LOADER, args,
							MusicArtistsFragment.this);
				} else {
					getSherlockActivity().getSupportLoaderManager().restartLoader(MUSIC_ARTIST_ALBUMS_LOADER, args,
							MusicArtistsFragment.this);
				}

			}

		});
		// Only the artists list is registered for pull-to-refresh.
		attachPullToRefreshAttacher();

		mArtistAlbumsList = (ListView) view.findViewById(R.id.music_browser_artists_albums_list);
		mArtistAlbumsAdapter = new ArtistAlbumsAdapter(getActivity(), null, 0);
		mArtistAlbumsList.setAdapter(mArtistAlbumsAdapter);
		mArtistAlbumsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Album album = (Album) view.getTag();
				Intent viewAlbum = new Intent(getActivity(), MusicAlbumViewActivity.class);
				// MusicAlbumFragment reads its Album back from this same key in onCreate.
				viewAlbum.putExtra("file_metadata", album);
				getActivity().startActivity(viewAlbum);
			}

		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only the artists loader starts here; the albums loader waits for the first artist tap.
		getSherlockActivity().getSupportLoaderManager().initLoader(MUSIC_ARTISTS_LOADER, null, this);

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
	}

	@Override
	public void reload() {

		// Re-queries the artists only; an open albums list keeps its current cursor.
		getSherlockActivity().getSupportLoaderManager().restartLoader(MUSIC_ARTISTS_LOADER, null, this);
	}

	@Override
	public void attachPullToRefreshAttacher() {
		((MusicBrowserActivity) getSherlockActivity()).getPullToRefreshAttacher().setRefreshableView(mArtistsList, this);
	}

	@Override
	public void onRefreshStarted(View view) {
		((MusicBrowserActivity) getSherlockActivity()).networkRefresh(true);
	}

	@Override
	public boolean onBackPressed() {
		// Returns true when it has handled the press by flipping from albums back to artists, and
		// false when the artists list was already showing.
		boolean albumListShown = false;
		if (isAlbumListShown()) {
			mViewSwitcher.showPrevious();
			albumListShown = true;
		}
		return albumListShown;
	}

	private boolean isAlbumListShown() {
		// isShown is true only if the view and all its ancestors are visible and attached, so a
		// switcher child that is not displayed reads as not shown.
		View view = mViewSwitcher.getChildAt(1);
		return view != null && view.isShown();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
		case MUSIC_ARTISTS_LOADER:
			loader = new MusicArtistsLoader(getActivity());
			break;
		case MUSIC_ARTIST_ALBUMS_LOADER:
			// For this id, args is always set, because the click handler is the only place this
			// loader is created; the artists loader receives null.
			String artist = args.getString(FRAGMENT_ARG_ARTIST);
			loader = new ArtistAlbumsLoader(getActivity(), artist);

			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Dispatching by loader class rather than by id, since both loaders deliver a Cursor to
		// this one callback.
		if (loader instanceof MusicArtistsLoader) {
			if (mArtistsAdapter != null) {
				mArtistsAdapter.swapCursor(data);
			}
		} else if (loader instanceof ArtistAlbumsLoader) {
			if (mArtistAlbumsAdapter != null) {
				mArtistAlbumsAdapter.swapCursor(data);
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader instanceof MusicArtistsLoader) {
			mArtistsAdapter.swapCursor(null);
		} else if (loader instanceof ArtistAlbumsLoader) {
			mArtistAlbumsAdapter.swapCursor(null);
		}

	}

	/**
	 * Background query for the artist rows that MusicArtistsAdapter binds.
	 */
	private static class MusicArtistsLoader extends AsyncLoader<Cursor> {
		private LorladorDatabase mDb;

		public MusicArtistsLoader(Context context) {
			super(context);
			mDb = LorladorDatabase.getInstance(context);
		}

		@Override
		public Cursor loadInBackground() {
			Cursor c = mDb.getArtists();
			return c;
		}
	}

	/**
	 * Non-static because bindView calls the fragment's getString.
	 */
	private class MusicArtistsAdapter extends CursorAdapter {
		private LayoutInflater mInflater;

		public MusicArtistsAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			FileIconView icon = (FileIconView) view.findViewById(R.id.list_artist_item_album_cover);
			TextView name = (TextView) view.findViewById(R.id.list_artist_item_title);
			TextView info = (TextView) view.findViewById(R.id.list_artist_item_info);

			Album album = new Album();

			// Column 1 holds the artist and 2 the song count; columns 3 to 5 fill a bare Album
			// that is used only for the row icon.
			String artist = cursor.getString(1);
			int count = cursor.getInt(2);
			album.mMime = cursor.getString(3);
			album.mServerId = cursor.getString(4);
			album.mSize = cursor.getString(5);

			// A null or blank name displays as "Unknown Artist", but the tag below keeps the raw
			// value.
			if (artist == null || artist.trim().equals("")) {
				name.setText("Unknown Artist");
			} else {
				name.setText(artist);
			}

			// The plural string is used only when the count exceeds 1: 3 gives the plural, while 1
			// and also 0 give the singular.
			String detail = getString(R.string.artists_number_of_song_singular, count);
			if (count > 1) {
				detail = getString(R.string.artists_number_of_song_plural, count);
			}

			info.setText(detail);

			view.setTag(artist);

			icon.setFileMetaData(album);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated with no parent, so the row root's layout attributes are ignored and the
			// ListView supplies default params.
			final View view = mInflater.inflate(R.layout.list_artist_item, null);
			return view;
		}
	}

	/**
	 * Also the adapter of MusicAlbumsFragment's list of every album.
	 */
	static class ArtistAlbumsAdapter extends CursorAdapter {
		private LayoutInflater mInflater;

		public ArtistAlbumsAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Columns 1 to 8 map in order onto name, count, artist, mime, size, path, server id
			// and favorite.
			Album album = new Album();
			album.mName = cursor.getString(1);
			album.mCount = cursor.getInt(2);
			album.mArtist = cursor.getString(3);
			album.mMime = cursor.getString(4);
			album.mSize = cursor.getString(5);
			album.mPath = cursor.getString(6);
			album.mServerId = cursor.getString(7);
			// Only the value 1 marks a favorite; any other number counts as not favorite.
			album.mIsFavorite = cursor.getInt(8) == 1 ? true : false;
			album.mAlbumType = 2001;
			
			FileIconView icon = (FileIconView) view.findViewById(R.id.list_artist_item_album_cover);
			TextView name = (TextView) view.findViewById(R.id.list_artist_item_title);
			TextView info = (TextView) view.findViewById(R.id.list_artist_item_info);

			name.setText(album.mName);

			String detail = context.getString(R.string.artists_number_of_song_singular, album.mCount);
			if (album.mCount > 1) {
				detail = context.getString(R.string.artists_number_of_song_plural, album.mCount);
			}

			info.setText(detail);

			// The tag is the full Album, which the album click handler sends on to
			// MusicAlbumViewActivity.
			view.setTag(album);

			icon.setFileMetaData(album);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = mInflater.inflate(R.layout.list_artist_item, null);
			return view;
		}

	}

	/**
	 * Queries one artist's albums; the artist is null when the tapped row had none.
	 */
	private static class ArtistAlbumsLoader extends AsyncLoader<Cursor> {
		private LorladorDatabase mDb;
		private String mArtist;

		public ArtistAlbumsLoader(Context context, String artist) {
			super(context);
			mDb = LorladorDatabase.getInstance(context);
			mArtist = artist;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor c = mDb.getMusicAlbums(mArtist);
			return c;
		}
	}

}
