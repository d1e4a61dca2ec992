/*
 * Plays the tracks of a playlist held by a StatefulMediaPlayer and reports loading, progress,
 * buffering, errors and completion to one client given through setClient. addAlbum and addMusic
 * queue tracks on a worker thread, then post MESSAGE_PLAY to a handler thread. handleMessage loads
 * the current track through changeSong and initializePlayer, which prepares asynchronously, and
 * onPrepared starts playback. onCompletion uses the playlist's finish action to replay, advance,
 * loop or stop. Phone ringing and the pause/play broadcasts share mPlayingBeforeInterrupt, so they
 * resume only playback they paused themselves. setClient must be called before playback starts,
 * because every report goes to mClient.
 */
package com.lorlador.android.media;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.MusicPlayList;
import com.lorlador.android.services.LorladorUpdateRecentService;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;

import java.util.ArrayList;

/**
 * The MediaPlayerService wraps the StatefulMediaPlayer and controls the logic
 * of playing songs. It handles starting and making sure the MediaPlayer is in a
 * stable state.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, Handler.Callback {
	private static final String TAG = MediaPlayerService.class.getSimpleName();

	/**
	 * Returned by onBind; a bound client calls getService on it to reach this instance directly.
	 */
	private final Binder mBinder = new MediaPlayerBinder();
	private StatefulMediaPlayer mMediaPlayer;
	private IMediaPlayerServiceClient mClient;
	/**
	 * Set only when a ring or the pause action paused a playing track, and cleared when it is
	 * resumed, so a play action or end of call never starts a track the user paused some other
	 * way.
	 */
	private boolean mPlayingBeforeInterrupt = false;
	private Looper mLooper;
	/**
	 * Bound to the background looper made in onCreate; it runs both MESSAGE_PLAY and the progress
	 * task, so those two never run at the same time.
	 */
	private Handler mHandler;
	public static final int MESSAGE_PLAY = 0;
	private TelephonyManager mTelephonyManager;
	private IntentFilter mFilter;
	private PlayerActionReceiver mPlayerActionReceiver;

	/**
	 * Pauses music playback on CALL_STATE_RINGING and resumes it on
	 * CALL_STATE_IDLE if it was playing before the interruption.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				if (mMediaPlayer.isPlaying()) {
					mPlayingBeforeInterrupt = true;
					pauseMediaPlayer();
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// CALL_STATE_OFFHOOK is ignored, so a track paused on ringing stays paused through
				// the call and resumes only when the line goes idle.
				if (mPlayingBeforeInterrupt) {
					startMediaPlayer();
					mPlayingBeforeInterrupt = false;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	/**
	 * Reports position and duration in milliseconds to the client, then reposts itself one second
	 * later until stopUpdateProgress removes it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			int currentDuration = mMediaPlayer.getCurrentPosition();
			int totalDuration = mMediaPlayer.getDuration();
			mClient.onProgressChanged(currentDuration, totalDuration);
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public boolean handleMessage(Message msg) {
		int messageId = msg.what;
		LogUtil.d(TAG, "Receiving message: " + messageId);
		switch (messageId) {
		case MESSAGE_PLAY:
			// Shift 0 selects the same track that getCurrentMusic returns, so the queued playlist
			// starts from its current position.
			changeSong(0);
			break;
		default:
			break;
		}
		// Returning false lets Handler also run its own handleMessage, which does nothing for a
		// plain Handler.
		return false;
	}

	public StatefulMediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	/**
	 * The result comes later: prepareAsync ends in onPrepared, which starts playback, or in
	 * onError.
	 */
	public void initializePlayer(FileMetaData music) {
		LogUtil.d(TAG, "Initializing player");
		mClient.onInitializePlayerStart("Loading...");

		try {
			String localPath = null;
			if (music.mIsFavorite) {
				LorladorDatabase db = LorladorDatabase.getInstance(getApplicationContext());
				// A favorite with no stored local path gets null here and is streamed like any
				// other track.
				localPath = db.getFavoriteLocalPath(music);
			}

			if (localPath != null) {
				mMediaPlayer.setMusic(localPath);
			} else {
				mMediaPlayer.setStreamMusic(music);
			}
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			LogUtil.d(TAG, e.getMessage());
			e.printStackTrace();
			// The client was told loading started, so it is told of the failure as well.
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d(TAG, "onCreate");

		// Registering this service routes buffering, info, prepared and completion events into the
		// callbacks below.
		mMediaPlayer = new StatefulMediaPlayer(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);

		// HandlerThread is because we're receiving messages in the service
		// from our activity.
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		// The looper must exist before the Handler is built on it; onDestroy quits it.
		mLooper = thread.getLooper();
		// Set the callback of the handler.
		mHandler = new Handler(mLooper, this);

		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		/* Register the BroadcastReceiver for Media Player actions */
		mPlayerActionReceiver = new PlayerActionReceiver();
		mFilter = new IntentFilter();
		mFilter.addAction("com.lorlador.android.ACTION_MEDIA_PLAYER_PAUSE");
		mFilter.addAction("com.lorlador.android.ACTION_MEDIA_PLAYER_PLAY");
		// Unregistered in onDestroy; only the two pause and play actions are delivered.
		registerReceiver(mPlayerActionReceiver, mFilter);

	}

	@Override
	public void onDestroy() {
		// Quitting the looper discards any pending progress posts and MESSAGE_PLAY messages.
		mLooper.quit();
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		mMediaPlayer.stop();
		mMediaPlayer.release();

		unregisterReceiver(mPlayerActionReceiver);

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class MediaPlayerBinder extends Binder {
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer player, int percent) {
		mClient.onBufferingUpdate(player, percent);
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		LogUtil.e(TAG, "ERROR WITH media player");
		// After reset the state is EMPTY, so the next setStreamMusic skips its own stop and reset;
		// returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		mMediaPlayer.reset();
		mClient.onError(what, extra);
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		LogUtil.d(TAG, "Player is ready to play");
		// prepareAsync leaves the state unchanged, so PREPARED is recorded only here.
		mMediaPlayer.setState(StatefulMediaPlayer.MPStates.PREPARED);
		mClient.onInitializePlayerSuccess();

		// Position 0 is the track that was just prepared.
		FileMetaData music = mMediaPlayer.getPlayList().getMusic(0);
		mClient.onMusicChanged(music, mMediaPlayer.getDuration());
		startMediaPlayer();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		LogUtil.d(TAG, " music is complete we should check what to do next!!!");
		MusicPlayList playlist = mMediaPlayer.getPlayList();

		int repeatMode = playlist.getFinishAction();

		// The playlist's finish action is one of MusicPlayList's FINISH_* values.
		if (repeatMode == MusicPlayList.FINISH_REPEAT_CURRENT) {

			// Replay the current song.
			startMediaPlayer();

		} else {
			// Shift the music list by 1
			if (!(playlist.getPosition() == playlist.getLength() - 1)) {

				// For example, with 5 tracks at position 2 this moves to position 3; at position 4
				// the else branch runs.
				resetMediaPlayer();
				changeSong(MusicPlayList.SHIFT_NEXT_SONG);
			} else {
				// Return to the start of the list, and play it again with repeat all
				resetMediaPlayer();
				mMediaPlayer.resetCurrentPosition();

				// Any other finish action leaves the player reset with the playlist back at its
				// start and tells the client playback is complete.
				if (repeatMode == MusicPlayList.FINISH_REPEAT) {
					changeSong(0);
				} else {
					mClient.onComplete();
				}
			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	public void pauseMediaPlayer() {
		Log.d(TAG, "pauseMediaPlayer() called");

		// Playback stops, progress reports stop, and the foreground notification is replaced by
		// one with the paused text.
		mMediaPlayer.pause();
		stopUpdateProgress();
		stopForeground(true);
		Context context = getApplicationContext();
		FileMetaData music = mMediaPlayer.getPlayList().getMusic(0);
		music.mFileType = 1000;
		NotificationUtil.showNotification(context, NotificationUtil.NOTIFICATION_MUSIC_PLAYING,
				context.getString(R.string.notification_media_paused), music.mName, true, true,
				System.currentTimeMillis());
	}

	public void changeSong(int shift) {
		MusicPlayList list = mMediaPlayer.getPlayList();
		// getMusic returns null when there is no track at that shift; the player and progress
		// reports are then left unchanged.
		FileMetaData music = list.getMusic(shift);

		if (music != null) {
			stopUpdateProgress();
			initializePlayer(music);
		}

	}

	public boolean hasNext() {
		return mMediaPlayer.getPlayList().hasMusic(StatefulMediaPlayer.SHIFT_NEXT);
	}

	public boolean hasPrevious() {
		return mMediaPlayer.getPlayList().hasMusic(MusicPlayList.SHIFT_PREVIOUS_SONG);
	}

	public void setClient(IMediaPlayerServiceClient client) {
		mClient = client;
	}

	public void startMediaPlayer() {
		Context context = getApplicationContext();
		FileMetaData music = mMediaPlayer.getPlayList().getMusic(0);
		music.mFileType = 1000;
		// The playing notification is posted before start, so it is shown even if playback then
		// fails.
		NotificationUtil.showNotification(context, NotificationUtil.NOTIFICATION_MUSIC_PLAYING,
				context.getString(R.string.notification_media_playing), music.mName, true, false,
				System.currentTimeMillis());
		Log.d(TAG, "startMediaPlayer() called");
		mMediaPlayer.start();
		updateProgress();
		// Records the started track as recently played, passing -1L.
		LorladorUpdateRecentService.addFile(getApplicationContext(), music, -1L);
	}

	private void updateProgress() {
		// The first progress report comes one second after start, not at once.
		mHandler.postDelayed(mUpdateTimeTask, 1000);
	}

	private void stopUpdateProgress() {
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	public void releaseMediaPlayer() {

		stopUpdateProgress();
		stopForeground(true);
		mMediaPlayer.stop();
		mMediaPlayer.release();
	}

	public void stopMediaPlayer() {
		stopUpdateProgress();
		stopForeground(true);
		mMediaPlayer.stop();
	}

	/**
	 * Unlike stopMediaPlayer, this also removes the playing notification and returns the player to
	 * EMPTY.
	 */
	public void resetMediaPlayer() {
		stopUpdateProgress();
		stopForeground(true);
		mMediaPlayer.reset();
		NotificationUtil.dismissNotification(this, NotificationUtil.NOTIFICATION_MUSIC_PLAYING);
	}

	public FileMetaData getCurrentMusic() {
		return mMediaPlayer.getPlayList().getMusic(0);
	}

	/**
	 * The database query runs off the calling thread; the new tracks are then played on the
	 * handler thread through MESSAGE_PLAY.
	 */
	public void addAlbum(final String album, final String artist, final String albumPath) {
		mClient.onInitializePlayerStart("Loading...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				LorladorDatabase db = LorladorDatabase.getInstance(getApplicationContext());
				ArrayList<FileMetaData> tracks = db.getTracksAsList(album, artist, albumPath);
				mMediaPlayer.getPlayList().addMusics(tracks);
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PLAY));
			}
		}).start();

	}

	public void addMusic(final ArrayList<FileMetaData> musics) {
		mClient.onInitializePlayerStart("Loading...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				mMediaPlayer.getPlayList().addMusics(musics);
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PLAY));
			}
		}).start();
	}

	private class PlayerActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("com.lorlador.android.ACTION_MEDIA_PLAYER_PLAY")) {
				// A play action without a prior pause action or ring does nothing.
				if (mPlayingBeforeInterrupt) {
					startMediaPlayer();
					mPlayingBeforeInterrupt = false;
				}
			} else if (action.equals("com.lorlador.android.ACTION_MEDIA_PLAYER_PAUSE")) {

				// Pause and remember to resume on the play action
				if (mMediaPlayer.isPlaying()) {

					mPlayingBeforeInterrupt = true;
					pauseMediaPlayer();
				}
			}

		}
	}

}
