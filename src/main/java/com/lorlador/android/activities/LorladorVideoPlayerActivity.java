package com.lorlador.android.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;

import com.actionbarsherlock.app.ActionBar;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.LorladorExtras;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.exceptions.VideoTranscodingException;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.fragments.dialogs.NoLocalVideoPlayerErrorFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.views.LorladorVideoView;

import java.io.File;
import java.io.IOException;

/**
 * This class implements the video player feature, it handles playing of local
 * and transcoded streams
 * 
 */
public class LorladorVideoPlayerActivity extends NDSherlockFragmentActivity
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, View.OnTouchListener {
	private static final String TAG = LorladorVideoPlayerActivity.class
			.getSimpleName();

	/**
	 * stores the {@link LorladorVideoView} that plays the video in this activity
	 */
	private LorladorVideoView mVideoView;
	/**
	 * stores the <code>FileMetaData</code> of the video file in this activity
	 */
	private FileMetaData mVideo;
	/**
	 * stores the {@link ApplicationPreferences} instance for this activity
	 */
	private ApplicationPreferences mPrefs;
	/**
	 * stores the {@link ProgressDialog} shown while the video is being
	 * prepared
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * stores the {@link BroadcastReceiver} for receiving screen off
	 * broadcasts
	 */
	private VideoPlayerReceiver mReceiver;
	/**
	 * stores the {@link IntentFilter} used to register the
	 * {@link BroadcastReceiver}
	 */
	private IntentFilter mFilter;
	/**
	 * stores the task used to check if the file the user requested is available
	 * locally, and otherwise to fetch the url of a transcoded stream
	 */
	private CheckForFavoriteTask mCheckFavoriteTask;
	/**
	 * stores the action bar to control hiding and revealing when the user
	 * touches on the screen
	 */
	private ActionBar mActionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags and the overlay feature must be set before setContentView, or requesting
		// the feature throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_video_player_screen);
		createNavigationDrawer(4);
		mActionBar = getSupportActionBar();

		Intent intent = getIntent();
		// The video arrives as a Parcelable FileMetaData.
		if (intent.hasExtra(LorladorExtras.EXTRA_FILE_METADATA)) {
			mVideo = intent.getParcelableExtra(LorladorExtras.EXTRA_FILE_METADATA);
			mPrefs = new ApplicationPreferences(this);
			LogUtil.d(TAG, "video file: " + mVideo);

		} else {
			// Nothing to play. Android then calls onDestroy alone, before any view is found.
			finish();
			return;
		}

		// The dialog's cancel listener uses mCheckFavoriteTask, which is assigned below. It can
		// only fire after onCreate returns.
		showProgressDialog();

		mVideoView = (LorladorVideoView) findViewById(R.id.video_playback_video_view);
		// Listeners are attached before onPostExecute sets a path, so the prepared and error
		// callbacks are not missed.
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnTouchListener(this);

		mCheckFavoriteTask = new CheckForFavoriteTask();
		mCheckFavoriteTask.execute();

		// This asks the app's music player to pause. onDestroy sends the matching play action.
		Intent stopMusic = new Intent(
				"com.lorlador.android.ACTION_MEDIA_PLAYER_PAUSE");
		sendBroadcast(stopMusic);

		// This must follow findViewById because it sizes mVideoView.
		setVideoDimensions(getResources().getConfiguration().orientation);

		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(mVideo.mName);
		mActionBar.setLogo(R.drawable.white_house);
		// The bar starts hidden, and a touch toggles it.
		mActionBar.hide();
		// The receiver is registered in onResume and unregistered in onPause. These calls must
		// stay paired, or unregisterReceiver throws.
		mReceiver = new VideoPlayerReceiver();
		mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setVideoDimensions(newConfig.orientation);
	}

	/**
	 * sets the width and height of the video from the width of the current
	 * {@link DisplayMetrics} of the device, using a 16 X 9 aspect ratio, so
	 * the height will be width*9/16
	 * 
	 * @param orientation
	 *            the orientation of the device, with value of
	 *            <code>Configuration.ORIENTATION_LANDSCAPE</code>,
	 *            <code>Configuration.ORIENTATION_PORTRAIT</code>
	 */
	private void setVideoDimensions(int orientation) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int width = metrics.widthPixels;
			// Integer division truncates. For example, 1080 px wide gives 1080*9/16 = 607.
			int height = width * 9 / 16;
			mVideoView.setDimensions(width, height);
			mVideoView.getHolder().setFixedSize(width, height);

		} else {
			int width = metrics.widthPixels;
			int height = width * 9 / 16;
			mVideoView.setDimensions(width, height);
			mVideoView.getHolder().setFixedSize(width, height);
		}
	}

	/**
	 * hide the progress dialog that displays while the video is being
	 * prepared
	 */
	public void dismissProgressDialog() {
		// This can safely be called repeatedly. The error path in onPostExecute calls it twice.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * shows the progress dialog while the video player prepares the video;
	 * cancelling it stops the preparation and closes the player
	 */
	public void showProgressDialog() {
		mProgressDialog = ProgressDialog.show(this, mVideo.mName,
				getString(R.string.video_progress_dialog_loading));
		mProgressDialog.setCancelable(true);
		// Back cancels loading, but a touch outside the dialog does not.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// This interrupts the background check, and onCancelled then finishes as well.
				mCheckFavoriteTask.cancel(true);
				mVideoView.stopPlayback();
				finish();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		mVideoView.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		Intent playMusic = new Intent(
				"com.lorlador.android.ACTION_MEDIA_PLAYER_PLAY");
		sendBroadcast(playMusic);
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(mReceiver, mFilter);
	}

	/**
	 * Playback starts only once preparation completes, whether the source is local or streamed.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		dismissProgressDialog();
		mVideoView.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes the MediaPlayer go on to call its OnCompletionListener.
		boolean errorHandled = false;
		dismissProgressDialog();
		// TODO: handle error
		LogUtil.d(TAG, "There is an errrrrrrrrrrrrrrrrrrrrror");
		return errorHandled;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			toggleActionBar();
		}
		// Returning false leaves the touch unconsumed, so the view still handles it.
		return false;
	}

	private static final int MESSAGE_HIDE_BAR = 1000;

	/**
	 * toggles action bar visibility; a shown action bar is hidden again after
	 * three seconds
	 */
	private void toggleActionBar() {
		// Clearing any pending hide first stops an older timer from hiding a freshly shown bar
		// early.
		mHandler.removeMessages(MESSAGE_HIDE_BAR);
		LogUtil.d("Actionbar", "action bar is showing? " + mActionBar.isShowing());
		if (!mActionBar.isShowing()) {
			mActionBar.show();
			// A shown bar hides itself after 3000 ms unless another touch resets the timer.
			mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_BAR, 3000);
		} else {
			mActionBar.hide();
		}
	}

	/**
	 * This handler is created on the UI thread, so handleMessage runs there and may touch the
	 * action bar.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mActionBar.hide();
		}
	};

	/**
	 * checks if the video file is available locally, otherwise fetches the url
	 * of its transcoded stream
	 * 
	 */
	private class CheckForFavoriteTask extends AsyncTask<Void, Void, Void> {
		private String mErrorMessage = null;
		private String mLocalPath = null;
		private String mRemotePath = null;
		private String mLocalMimeType = null;
		private boolean mIsTranscode = false;

		private boolean mFileIsLocal = true;

		@Override
		protected Void doInBackground(Void... params) {
			mLocalPath = null;

			LorladorDatabase.getInstance(getApplicationContext());
			File localFile = LorladorUtil.checkLocalPathForVideoFile(
					getApplicationContext(), mVideo);
			if (localFile != null) {
				mLocalPath = localFile.getAbsolutePath();
			}

			if (mLocalPath == null) {
				mFileIsLocal = false;
			}

			// If the file is local and some app can open its file URI, no transcode URL is
			// fetched.
			if (mFileIsLocal) {
				Intent action = new Intent(Intent.ACTION_VIEW);
				action.setDataAndType(Uri.parse("file://" + mLocalPath), mVideo.mMime);
				if (LorladorUtil.isIntentSafe(LorladorVideoPlayerActivity.this, action)) {
					return null;
				}

			}

			LorladorRESTApi api = ((LorladorApplication) getApplication())
					.getLorladorAPI();
			try {
				mRemotePath = api.getVideoTranscodeUrl(mVideo);

				// This is reached only when a URL was obtained without an exception.
				mIsTranscode = true;

			} catch (IOException e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
				// On failure mRemotePath stays null, and onPostExecute takes the error branch.
				mErrorMessage = getString(R.string.general_network_error);
			} catch (VideoTranscodingException e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
				mErrorMessage = getString(R.string.video_transcode_error,
						mVideo.mName);
			}
			return null;
		}

		/**
		 * After cancel(true), this runs instead of onPostExecute.
		 */
		@Override
		protected void onCancelled(Void result) {
			dismissProgressDialog();
			finish();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mErrorMessage != null) {

				dismissProgressDialog();
				ErrorAlertDialogFragment dialog = ErrorAlertDialogFragment.newInstance("Video", mErrorMessage, true);
				// This allows state loss because the task may finish after the activity has saved
				// its state.
				getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
			} else {
				LogUtil.d(TAG, "video local path: " + mLocalPath);
				LogUtil.d(TAG, "video trancode path: " + mRemotePath);
				// The handler check is repeated on the UI thread. If a player exists, playback is
				// handed off and this activity closes.
				if (mFileIsLocal) {
					Intent action = new Intent(Intent.ACTION_VIEW);
					action.setDataAndType(Uri.parse("file://" + mLocalPath), mVideo.mMime);
					if (LorladorUtil.isIntentSafe(
							LorladorVideoPlayerActivity.this, action)) {
						startActivity(action);
						finish();
					} else {
						// No app can open the local file. The user may stream the transcode URL,
						// which was fetched because the same check failed in the background.
						NoLocalVideoPlayerErrorFragment.NoLocalVideoPlayerHandler handler = new NoLocalVideoPlayerErrorFragment.NoLocalVideoPlayerHandler() {

							@Override
							public void stream() {
								mVideoView.setVideoPath(mRemotePath);
							}

							@Override
							public void cancel() {

							}
						};

						FragmentManager fm = getSupportFragmentManager();
						NoLocalVideoPlayerErrorFragment fragment = NoLocalVideoPlayerErrorFragment
								.newInstance(handler, true);
						fm.beginTransaction().add(fragment, null)
								.commitAllowingStateLoss();

					}

				} else {
					mVideoView.setVideoPath(mRemotePath);
				}

				// Transcoded streams get a controller without fast-forward and rewind buttons.
				if (!mIsTranscode) {
					mVideoView.setMediaController(new MediaController(
							LorladorVideoPlayerActivity.this));
				} else {
					mVideoView
							.setMediaController(new MediaController(
									LorladorVideoPlayerActivity.this, false));
				}
			}

			dismissProgressDialog();
		}

	}

	private class VideoPlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Playback pauses when the screen turns off. It does not resume on its own.
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				mVideoView.pause();
			}
		}
	}
}
