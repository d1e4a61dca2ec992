/*
 * Shows one album: its cover, name and artist come from the Album parcel in the fragment
 * arguments, and its track list is loaded from the local database by AlbumLoader through the
 * fragment's LoaderManager. onCreate must run first, because the views, the loader and the play
 * button all read mAlbum. The loader starts in onActivityCreated and is restarted by refresh().
 * Each finished load swaps its cursor into MusicTrackAdapter, hides the activity's progress
 * spinner and tells MusicAlbumViewActivity whether any track is a favorite. Tapping Play starts
 * MediaPlayerActivity with the whole album, and tapping a track starts it with a one-track list.
 */
package com.lorlador.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.activities.MusicAlbumViewActivity;
import com.lorlador.android.adapters.MusicTrackAdapter;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.media.MediaPlayerActivity;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorCacheUtil;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;
import com.fennenia.android.QuickAction;

import java.util.ArrayList;

public class MusicAlbumFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = MusicAlbumFragment.class.getSimpleName();

	/**
	 * Loader id; onCreateLoader builds a loader only for this id and returns null for any other.
	 */
	private static final int MUSIC_ALBUM_LOADER = 0x01;

	/**
	 * Built with this fragment and handed to MusicTrackAdapter in onViewCreated, so the adapter's
	 * rows report their actions through it.
	 */
	private QuickAction.LorladorQuickActionItemClickListener mActionItemClickListener = new QuickAction.LorladorQuickActionItemClickListener(
			this);

	private int mThumbnailWidth;
	private int mThumbnailHeight;

	private ImageView mCover;
	private TextView mAlbumName;
	private TextView mAlbumArtist;
	private Button mPlay;
	private ListView mTrackList;

	private MusicTrackAdapter mAdapter;

	private Album mAlbum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The key "file_metadata" is the same one under which MusicArtistsFragment sends the Album
		// extra; if no arguments are set, getArguments() returns null and this line throws.
		mAlbum = getArguments().getParcelable("file_metadata");

		// getDimension returns pixels as a float and the cast drops the fraction, so 120.75
		// becomes 120.
		mThumbnailWidth = (int) getActivity().getResources().getDimension(R.dimen.album_image_width);
		mThumbnailHeight = (int) getActivity().getResources().getDimension(R.dimen.album_image_height);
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
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music_album, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mCover = (ImageView) view.findViewById(R.id.music_album_cover);
		mAlbumName = (TextView) view.findViewById(R.id.music_album_name);
		mAlbumArtist = (TextView) view.findViewById(R.id.music_album_artist);

		mPlay = (Button) view.findViewById(R.id.music_album_play);
		mPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("music_playAlbum");
				// The album is identified by name, artist and path, unlike the track click below,
				// which sends a list of FileMetaData.
				Intent musicPlayer = new Intent(getActivity(), MediaPlayerActivity.class);
				musicPlayer.putExtra("extra_music_album", mAlbum.mName);
				musicPlayer.putExtra("extra_music_artist", mAlbum.mArtist);
				musicPlayer.putExtra("extra_music_album_path", mAlbum.mPath);
				startActivity(musicPlayer);
			}
		});

		mTrackList = (ListView) view.findViewById(R.id.music_album_list);

		mAdapter = new MusicTrackAdapter(getActivity(), null, 0, mActionItemClickListener);

		mTrackList.setAdapter(mAdapter);
		mTrackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FlurryAgent.logEvent("music_playAlbumTrack");
				// The row's tag is cast to FileMetaData, so every row the adapter binds must carry
				// one.
				FileMetaData music = (FileMetaData) view.getTag();
				LogUtil.d(TAG, "User selected " + music.mName);
				// A single-element list, so the player receives only the tapped track under
				// "extra_musics".
				ArrayList<FileMetaData> musics = new ArrayList<FileMetaData>();
				musics.add(music);
				Intent musicPlayer = new Intent(getActivity(), MediaPlayerActivity.class);
				musicPlayer.putParcelableArrayListExtra("extra_musics", musics);
				startActivity(musicPlayer);
			}

		});

		mAlbumName.setText(mAlbum.mName);
		mAlbumArtist.setText(mAlbum.mArtist);

		// The cover is fetched through the cache utility with the application's API object, sized
		// to the thumbnail dimensions from onCreate and center-cropped.
		LorladorCacheUtil.getInstance(getActivity()).loadThumbnail(
				((LorladorApplication) getActivity().getApplication()).getLorladorAPI(), mAlbum, mThumbnailWidth,
				mThumbnailHeight, mCover, ImageView.ScaleType.CENTER_CROP);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Started here, after onViewCreated has built mAdapter, so the first result has an adapter
		// to fill.
		getLoaderManager().initLoader(MUSIC_ALBUM_LOADER, null, this);

	}

	/**
	 * Reads the flag carried in the arguments' Album, not the per-track result of the last load.
	 */
	public boolean isAlbumFavorite() {
		return mAlbum.mIsFavorite;
	}

	/**
	 * restartLoader discards the current AlbumLoader and builds a new one, so its favorite flag
	 * starts from false again.
	 */
	public void refresh() {
		getLoaderManager().restartLoader(MUSIC_ALBUM_LOADER, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Loader<Cursor> loader = null;

		switch (id) {
		case MUSIC_ALBUM_LOADER:
			loader = new AlbumLoader(getActivity(), mAlbum.mName, mAlbum.mArtist, mAlbum.mPath);
			break;
		}

		// The spinner is shown only when a loader was built; onLoadFinished turns it off.
		if (loader != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mAdapter != null) {
			mAdapter.swapCursor(cursor);
		}

		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);

		// The cast holds because AlbumLoader is the only loader this fragment creates. The
		// activity is told on every load whether any track is a favorite.
		((MusicAlbumViewActivity) getSherlockActivity()).updateFavorite(((AlbumLoader) loader).isAnyTrackFavorite());

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter stops reading data the loader is releasing.
		if (mAdapter != null) {
			mAdapter.swapCursor(null);
		}
	}

	/**
	 * Loads the album's tracks on a background thread and, in the same pass, records whether any
	 * of them is a favorite.
	 */
	private static class AlbumLoader extends AsyncLoader<Cursor> {
		private LorladorDatabase mDb;
		private String mAlbumName;
		private String mArtistName;
		/**
		 * Written in loadInBackground and read by onLoadFinished once the load has returned.
		 */
		private boolean mAnyTrackFavorite;
		private String mAlbumPath;

		public AlbumLoader(Context context, String albumName, String artistName, String albumPath) {
			super(context);
			mDb = LorladorDatabase.getInstance(context);
			mAlbumName = albumName;
			mArtistName = artistName;
			mAnyTrackFavorite = false;
			mAlbumPath = albumPath;
		}

		@Override
		public Cursor loadInBackground() {
			LogUtil.d(TAG, "Running AyncTaskLoader in background - album name: " + mAlbumName);
			Cursor c = mDb.getTracks(mAlbumName, mArtistName, mAlbumPath);
			// Flag the album once any of its tracks is marked as favorite (column 8)
			while (c.moveToNext()) {
				// The scan stops at the first favorite, or runs past the end when there is none,
				// and leaves the cursor there. This is harmless because CursorAdapter moves to
				// each row's position itself when binding.
				int favorite = c.getInt(8);
				if (favorite == 1) {
					mAnyTrackFavorite = true;
					break;
				}

			}
			return c;
		}

		public boolean isAnyTrackFavorite() {
			return mAnyTrackFavorite;
		}

	}

}
