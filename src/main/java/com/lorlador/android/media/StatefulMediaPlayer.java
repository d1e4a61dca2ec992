/*
 * Keeps a record of the MediaPlayer's state in an MPStates field and updates it in overridden
 * lifecycle calls, so callers can ask whether the player is empty, paused, stopped and so on. It
 * also owns the MusicPlayList that the service reads tracks from. setStreamMusic or setMusic load
 * a data source and set CREATED; the caller then runs prepareAsync, and PREPARED is set by the
 * service's onPrepared callback.
 */
package com.lorlador.android.media;

import android.content.Context;
import android.media.MediaPlayer;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.Favorite;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.datamodels.MusicPlayList;
import com.lorlador.android.utils.LogUtil;

import java.io.IOException;

/**
 * StatefulMediaPlayer wraps the MediaPlayer class to provide a representation
 * of the player's state so it can operate based on the current State of the
 * state machine. It also wraps a MusicPlayList to add some state functionality
 */
public class StatefulMediaPlayer extends MediaPlayer {
	private static final String TAG = StatefulMediaPlayer.class.getSimpleName();

	/**
	 * The FINISH_, SHIFT_ and SHUFFLE groups reuse the values 0, 1 and 2, so a value means
	 * something only within its own group.
	 */
	public static final int FINISH_STOP = 0;
	public static final int SHIFT_PREVIOUS = 0;
	public static final int FINISH_REPEAT_CURRENT = 1;
	public static final int SHIFT_NEXT = 1;
	public static final int SHUFFL_ALL = 1;
	public static final int SHUFFLE_NONE = 0;
	public static final int FINISH_REPEAT_ALL = 2;
	private ApplicationPreferences mPrefs;
	// Load a new object when created.
	private MusicPlayList mPlayList = new MusicPlayList();
	private static final Object sPlayListLock = new Object();

	/**
	 * State machine states
	 */
	public enum MPStates {
		EMPTY, CREATED, PREPARED, STARTED, PAUSED, STOPPED, ERROR;
	}

	private int mShuffleMode = SHUFFLE_NONE;
	private int mFinishAction = FINISH_STOP;

	private MPStates mState;

	public StatefulMediaPlayer(Context context) {
		super();
		mPrefs = new ApplicationPreferences(context);
		// CREATED is set even though no data source is loaded yet, so the first setStreamMusic
		// sees a non-empty player and calls reset, which makes the state EMPTY.
		setState(MPStates.CREATED);
	}

	public MusicPlayList getPlayList() {
		return mPlayList;
	}

	public void setStreamMusic(FileMetaData music) throws Exception {
		try {
			// Any state but idle needs a reset before a new data source: playing, paused,
			// preparing, stopped, completed or failed. reset() is valid in each of them, stop() is not.
			if (!isEmpty()) {
				LogUtil.d(TAG, "Stop and reset the media player");
				if (isPlaying() || isPaused()) {
					stop();
				}
				reset();
			}

			// A Favorite plays from its local path; any other track is streamed from a URL built
			// with the stored access token.
			if (music instanceof Favorite) {
				setDataSource(((Favorite) music).mLocalPath);
			} else {

				String musicURI = LorladorRESTApi.fileUrlBuilderUtil(music, mPrefs.getAccessToken());
				LogUtil.d(TAG, "Music url created");

				setDataSource(musicURI);
			}

			setState(MPStates.CREATED);

		} catch (Exception e) {
			LogUtil.e(TAG, "setDataSource failed");
			setState(MPStates.ERROR);
			// The state is left at ERROR and the failure is rethrown, wrapped in a new Exception,
			// so initializePlayer can report it.
			throw new Exception(e);
		}
	}

	public void setMusic(String path) {

		stop();
		reset();
		try {

			setDataSource(path);
			setState(MPStates.CREATED);
		} catch (Exception e) {
			// The exception is not rethrown; only the ERROR state shows that loading failed.
			LogUtil.e(TAG, "setDataSource failed");
			setState(MPStates.ERROR);

		}
	}

	public void resetCurrentPosition() {
		mPlayList.resetCurrentPosition();
	}

	@Override
	public void reset() {
		super.reset();
		// Sets EMPTY directly, so isEmpty is true until a new data source is set.
		mState = MPStates.EMPTY;
	}

	@Override
	public void start() {
		super.start();
		setState(MPStates.STARTED);
	}

	@Override
	public void pause() {
		super.pause();
		setState(MPStates.PAUSED);
	}

	@Override
	public void stop() {
		super.stop();
		setState(MPStates.STOPPED);
	}

	@Override
	public void release() {
		super.release();
		// After release the state reads EMPTY, the same as after reset.
		setState(MPStates.EMPTY);
	}

	@Override
	public void prepare() throws IOException, IllegalStateException {
		super.prepare();
		setState(MPStates.PREPARED);
	}

	@Override
	public void prepareAsync() throws IllegalStateException {
		super.prepareAsync();
		LogUtil.d(TAG, "The thread that's calling perpareAysnc - " + Thread.currentThread().getId());
		// The player is prepared only once the OnPreparedListener is called.
	}

	public MPStates getState() {
		return mState;
	}

	public void setState(MPStates state) {
		mState = state;
	}

	public boolean isCreated() {
		return mState == MPStates.CREATED;
	}

	public boolean isEmpty() {
		return mState == MPStates.EMPTY;
	}

	public boolean isStopped() {
		return mState == MPStates.STOPPED;
	}

	public boolean isStarted() {
		// This is true either when the state is STARTED or when the underlying player reports that
		// it is playing.
		return mState == MPStates.STARTED || isPlaying();
	}

	public boolean isPaused() {
		return mState == MPStates.PAUSED;
	}

	public boolean isPrepared() {
		return mState == MPStates.PREPARED;
	}

}
