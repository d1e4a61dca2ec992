/*
 * Shows the user's videos in a grid, fed from the local database and kept in step with server
 * refreshes. onCreate registers two receivers and asks the server for the "videos" list.
 * onActivityCreated attaches pull-to-refresh and starts the loader, which reads the database on a
 * background thread. Refresh broadcasts, deletions and favorites all restart that loader, and
 * mReloading decides whether the grid animates and when the refresh indicator stops. Tapping a
 * cell records the video as recent and opens the player.
 */
package com.lorlador.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.activities.LorladorVideoPlayerActivity;
import com.lorlador.android.activities.VideosBrowserActivity;
import com.lorlador.android.adapters.GridViewPhotoAdapter;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.services.LorladorUpdateRecentService;
import com.lorlador.android.utils.ContentRequestUtil;
import com.flurry.android.FlurryAgent;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class VideosBrowserFragment extends BaseLorladorContextMenuFragment
		implements LoaderManager.LoaderCallbacks<Cursor>,
		PullToRefreshAttacher.OnRefreshListener {
	private static final String TAG = VideosBrowserFragment.class
			.getSimpleName();
	/**
	 * Loader id; onCreateLoader only builds a loader for this id and returns null for any other.
	 */
	private static final int VIDEOS_LOADER = 1;

	private GridViewPhotoAdapter mAdapter;
	private PullToRefreshAttacher mPullToRefreshAttacher;

	private VideosRefreshReceiver mReceiver;
	private IntentFilter mFilter;

	private FileModificationReceiver mFileModificationReceiver;
	private FileModificationReceiver.OnFileDeleteListener mFileDeletedListener;
	private FileModificationReceiver.OnFilesFavoritedListener mFileFavoritedListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts true so that loads finishing before the refresh-finish broadcast neither animate
		// nor stop the refresh indicator.
		mReloading = true;

		mReceiver = new VideosRefreshReceiver();
		mFilter = new IntentFilter();
		mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_VIDEOS_PROGRESS");
		mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_VIDEOS_FINISH");
		// Progress and finish broadcasts from the refresh service reach VideosRefreshReceiver,
		// which reloads the grid for both.
		getActivity().registerReceiver(mReceiver, mFilter);

		mFileModificationReceiver = new FileModificationReceiver();

		// Favoriting or deleting a file, whether the delete succeeds or fails, re-reads the videos
		// from the database so the grid matches it.
		mFileFavoritedListener = new FileModificationReceiver.OnFilesFavoritedListener() {
			public void onFilesFavorited() {
				reload();
			}
		};
		
		mFileDeletedListener = new FileModificationReceiver.OnFileDeleteListener() {
			public void onFileDeletedSuccess() {
				reload();
			}

			public void onFileDeletedFailed() {
				reload();
			}
		};
		
		mFileModificationReceiver.setFileDeleteListener(mFileDeletedListener);
		mFileModificationReceiver.setFilesFavoritedListener(mFileFavoritedListener);

		// Register the file modification receiver
		getActivity().registerReceiver(mFileModificationReceiver, mFileModificationReceiver.getIntentFilter());
		
		// Runs a non-forced network refresh; onRefreshStarted passes true instead.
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
		// Unregisters both receivers registered in onCreate, so they stop calling reload() once
		// the fragment is gone.
		getActivity().unregisterReceiver(mReceiver);
		getActivity().unregisterReceiver(mFileModificationReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_videos_browser,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mItemsView = (GridView) view.findViewById(R.id.video_grid);

		// The adapter starts with no cursor; onLoadFinished supplies it.
		mAdapter = new GridViewPhotoAdapter(getActivity(), null, 0, 4);

		mItemsView.setAdapter(mAdapter);
		mItemsView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						FlurryAgent.logEvent("videos_viewVideo");

						// The clicked cell's tag is cast to the video's metadata, which is passed
						// to the recent-files service and to the player.
						FileMetaData video = (FileMetaData) view.getTag();
						LorladorUpdateRecentService.addFile(getActivity(), video, -1L);
						
						Intent viewVideo = new Intent(getActivity(),
								LorladorVideoPlayerActivity.class);
						viewVideo.putExtra("file_metadata",
								video);
						getActivity().startActivity(viewVideo);
					}
				});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPullToRefreshAttacher = ((VideosBrowserActivity) getSherlockActivity())
				.getPullToRefreshAttacher();
		// onCreateLoader uses mPullToRefreshAttacher, so it must be set before initLoader runs
		// below.
		mPullToRefreshAttacher.setRefreshableView(mItemsView, this);

		// forceLoad is needed because VideosLoader does not start loading on its own when the
		// loader starts.
		getLoaderManager().initLoader(VIDEOS_LOADER, null, this).forceLoad();
	}

	/**
	 * restartLoader drops the old loader and builds a new one, so every reload re-queries the
	 * database and turns the refresh indicator back on.
	 */
	private void reload() {
		getLoaderManager().restartLoader(VIDEOS_LOADER, null, this)
				.forceLoad();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
		case VIDEOS_LOADER:
			loader = new VideosLoader(getActivity());
			break;
		}
		if (loader != null) {
			mPullToRefreshAttacher.setRefreshing(true);
		}
		return loader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Animates the cursor swap only after the refresh has finished.
		if (mAdapter != null)
			mAdapter.changeCursorWithAnimation(cursor, !mReloading);
		
		// The indicator stays on during progress updates and is turned off only by a load that
		// follows the finish broadcast.
		if (!mReloading) {
			mPullToRefreshAttacher.setRefreshing(false);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		if (mAdapter != null) {
			// Detaches the old cursor so the adapter no longer reads it after the loader resets.
			mAdapter.changeCursor(null);
		}
	}

	/**
	 * Static, so the loader holds no reference to the fragment; it keeps only the database
	 * instance.
	 */
	private static class VideosLoader extends AsyncTaskLoader<Cursor> {
		private LorladorDatabase mDb;

		public VideosLoader(Context context) {
			super(context);

			mDb = LorladorDatabase.getInstance(context);
		}

		@Override
		public Cursor loadInBackground() {
			Cursor c = mDb.getVideos();
			return c;
		}
	}

	/**
	 * Refresh the Videos Tab
	 */
	public void onRefreshStarted(View view) {
		networkRefresh(true);
	}
	
	/**
	 * When force is false the request helper may skip the server fetch; on completion the service
	 * broadcasts the actions that VideosRefreshReceiver handles.
	 */
	public void networkRefresh(boolean force) {
		ContentRequestUtil.getInstance(getSherlockActivity(),
				((LorladorApplication) getSherlockActivity().getApplication())
						.getLorladorAPI()).getList(force,
				"videos", null, null);
	}

	private class VideosRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action other than progress, in practice the finish action, clears mReloading
			// before the reload.
			if (intent.getAction().equals(
					"com.lorlador.android.services.ACTION_REFRESH_VIDEOS_PROGRESS")) {
				mReloading = true;
			} else {
				mReloading = false;
			}
			reload();
		}
	}
}
