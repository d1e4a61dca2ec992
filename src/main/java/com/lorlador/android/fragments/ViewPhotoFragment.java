/*
 * Shows photos full screen in a swipeable pager, either a single photo passed in the arguments or
 * every photo of an album read from the database. In album mode onViewCreated starts
 * LoadAlbumTask, which queries the album's cursor off the main thread and only then builds the
 * pager adapter and jumps to the saved position. The adapter turns cursor rows into FileMetaData
 * pages and loads each image through AQuery. Whenever the pager's primary page changes to a new
 * file, it updates the title, the recent-files list and a per-position favorite map. The hosting
 * activity reads the current file and favorite state and calls updateFavoriteState to toggle it.
 */
package com.lorlador.android.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.ViewPhotoActivity;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.services.LorladorUpdateRecentService;
import com.lorlador.android.utils.ImageUtil;
import com.lorlador.android.views.LorladorViewPager;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.TouchView.TouchImageView;

public class ViewPhotoFragment extends SherlockFragment {
	@SuppressWarnings("unused")
	private static final String TAG = ViewPhotoFragment.class.getSimpleName();
	private LorladorViewPager mViewPager;

	/**
	 * Opened by LoadAlbumTask and closed in onDestroy; null in single-photo mode.
	 */
	private Cursor mAlbumCursor;
	private Album mAlbum;

	private LoadAlbumTask mLoadAlbumTask;
	private ApplicationPreferences mPrefs;

	private LayoutInflater mInflater;
	private ViewPhotoPagerAdapter mAdapter;

	private LorladorDatabase mDb;

	private int mWidth;
	private int mHeight;
	/**
	 * Page index used as the key into mFavoriteArray; saved across instance state.
	 */
	private int mCurrentPosition = 0;
	private FileMetaData mPrimaryFile;

	/**
	 * Favorite state per page position as seen in this session, seeded from the file's flag the
	 * first time the page becomes primary.
	 */
	private SparseBooleanArray mFavoriteArray = new SparseBooleanArray();
	
	public static ViewPhotoFragment newInstance(String action, Album album,
			int position, FileMetaData metadata) {
		ViewPhotoFragment fragment = new ViewPhotoFragment();

		Bundle args = new Bundle();
		args.putString("view_action", action);
		args.putParcelable("extra_album_name", album);
		// A negative position leaves the key out, so album mode then starts at page 0.
		if (position > -1) {
			args.putInt("extra_photo_position", position);
		}
		if (metadata != null) {
			args.putParcelable("file_metadata", metadata);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the cursor and adapter across configuration changes instead
		// of reloading the album.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_view_photo, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mPrefs = new ApplicationPreferences(getSherlockActivity());
		mInflater = getSherlockActivity().getLayoutInflater();

		mDb = LorladorDatabase.getInstance(getSherlockActivity());

		DisplayMetrics metrics = new DisplayMetrics();
		getSherlockActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;

		Bundle args = getArguments();
		String action = args.getString("view_action");

		mViewPager = (LorladorViewPager) view
				.findViewById(R.id.view_photo_viewpager);
		// Only the album action takes the album path; any other action, including none, shows the
		// one photo from "file_metadata".
		if (action == null
				|| !action.equals("com.lorlador.android.activities.ACTION_VIEW_ALBUM")) {
			mAdapter = new ViewPhotoPagerAdapter(action);
			mViewPager.setAdapter(mAdapter);
		} else {
			mCurrentPosition = args.getInt("extra_photo_position", 0);

			mAlbum = args.getParcelable("extra_album_name");

			// A saved position from a recreated view overrides the position passed in the
			// arguments.
			if (savedInstanceState != null) {
				mCurrentPosition = savedInstanceState.getInt(
						"extra_photo_position", 0);
			}

			mViewPager
					.setPageMargin((int) ImageUtil.dipToPixel(getResources(), 5));
			mViewPager.setOnPageChangeListener(mPageChangeListener);

			mLoadAlbumTask = new LoadAlbumTask();
			mLoadAlbumTask.execute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("extra_photo_position", mCurrentPosition);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAlbumCursor != null) {
			mAlbumCursor.close();
		}
	}

	/**
	 * Get the primary metadata item from the View Pager
	 */
	public FileMetaData getPrimaryItem() {
		return mPrimaryFile;
	}
	
	/**
	 * Update the favorite state of the primary metadata item
	 */
	public void updateFavoriteState() {
		mAdapter.updateFavoriteState();
		((ViewPhotoActivity) getSherlockActivity()).updateCurrentItemInfo();
	}

	/**
	 * Determines if the current file is favorited
	 * @return	favorite state
	 */
	public boolean isCurrentFavorite() {
		// SparseBooleanArray returns false for a position with no entry.
		Boolean favorite = mFavoriteArray.get(mCurrentPosition);
		return favorite != null ? favorite : false;
	}

	private ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);

			mCurrentPosition = position;
		}
	};

	private class ViewPhotoPagerAdapter extends PagerAdapter {

		private String mAction;
		private String mAccessToken;

		public ViewPhotoPagerAdapter(String action) {
			mAction = action;

			mAccessToken = mPrefs.getAccessToken();
		}

		@Override
		public int getCount() {
			// Album mode has one page per cursor row; every other mode has exactly one page.
			if (mAction.equals("com.lorlador.android.activities.ACTION_VIEW_ALBUM"))
				return mAlbumCursor.getCount();
			else
				return 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the page view itself as the key object.
			return view.equals(obj);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mInflater.inflate(R.layout.fragment_view_photo_page,
					null);
			AQuery query = new AQuery(view);

			FileMetaData photo;
			if (mAction.equals("com.lorlador.android.activities.ACTION_VIEW_ALBUM")) {
				// Indexes 1 to 9 must match the column order of the cursor from getPhotos. Columns
				// 0 and 8 are not read.
				mAlbumCursor.moveToPosition(position);

				photo = new FileMetaData();
				photo.mName = mAlbumCursor.getString(1);
				photo.mArtist = mAlbumCursor.getString(2);
				photo.mServerId = mAlbumCursor.getString(3);
				photo.mPath = mAlbumCursor.getString(4);
				photo.mMime = mAlbumCursor.getString(5);
				photo.mSize = mAlbumCursor.getString(6);
				photo.mIsFavorite = mAlbumCursor.getInt(7) != 0;
				photo.mFileType = mAlbumCursor.getInt(9);
			} else {
				photo = getArguments().getParcelable(
						"file_metadata");
			}

			view.setTag(photo);

			// Adjust the max width and height to be at most 2048
			int requestWidth = mWidth * 2 > 2048 ? 2048 : mWidth * 2;
			int requestHeight = mHeight * 2 > 2048 ? 2048 : mHeight * 2;

			query.id(R.id.view_photo_image)
					.progress(R.id.view_photo_progress)
					.image(LorladorRESTApi.getThumbnailUrl(photo, mAccessToken,
							requestWidth, requestHeight), true, true, 0,
							R.drawable.ic_photo_view_no_image);

			container.addView(view, 0);
			return view;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);

			// The container is cast to the gallery pager; the previous page's zoom is reset before
			// the new page becomes the current touch view.
			GalleryViewPager galleryContainer = (GalleryViewPager) container;
			if (galleryContainer.mCurrentView != null) {
				galleryContainer.mCurrentView.resetScale();
			}

			galleryContainer.mCurrentView = (TouchImageView) ((View) object)
					.findViewById(R.id.view_photo_image);
			
			FileMetaData currentFile = (FileMetaData) ((View) object).getTag();
			// Side effects run only when the primary file actually changes, since the pager calls
			// this repeatedly for the same page.
			if (mPrimaryFile == null || !mPrimaryFile.equals(currentFile)) {
				mPrimaryFile = currentFile;
				
				// Keyed by this page's position: the pager calls this before onPageSelected moves
				// mCurrentPosition.
				LorladorUpdateRecentService.addFile(getSherlockActivity(), mPrimaryFile, position);
				getSherlockActivity().getSupportActionBar().setTitle(mPrimaryFile.mName);
				// A state set in this session wins over the file's loaded flag when returning to the
				// page. In single-photo mode the key is always 0.
				mFavoriteArray.put(position, mFavoriteArray.get(position, currentFile.mIsFavorite));
				((ViewPhotoActivity) getSherlockActivity()).updateCurrentItemInfo();
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((View) obj);
		}

		/**
		 * Update the favorite state of the primary metadata item
		 */
		public void updateFavoriteState() {
			// Toggles the state: only a recorded false becomes a favorite; a recorded true, or no
			// entry, takes the unfavorite branch.
			Boolean favorite = mFavoriteArray.get(mCurrentPosition);
			
			if (favorite != null && !favorite) {
				mFavoriteArray.put(mCurrentPosition, true);
				LorladorFavoriteService.favoriteService(
						getSherlockActivity(), mPrimaryFile);
				
				mPrimaryFile.mIsFavorite = true;
				// Re-adds the file to recents so the stored copy carries the new favorite flag.
				LorladorUpdateRecentService.addFile(getSherlockActivity(), mPrimaryFile, mCurrentPosition);
			} else {
				mFavoriteArray.put(mCurrentPosition, false);
				LorladorFavoriteService.unfavoriteService(
						getSherlockActivity(), mPrimaryFile);

				mPrimaryFile.mIsFavorite = false;
			}
		}
	}

	private class LoadAlbumTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread; the cursor must exist before the adapter is built,
			// because getCount and instantiateItem read it.
			mAlbumCursor = mDb.getPhotos(mAlbum);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the main thread, so the adapter is attached and the saved page
			// selected only after the query finishes.
			mAdapter = new ViewPhotoPagerAdapter(getArguments().getString(
					"view_action"));
			mViewPager.setAdapter(mAdapter);
			mViewPager.setCurrentItem(mCurrentPosition);
		}
	}
}
