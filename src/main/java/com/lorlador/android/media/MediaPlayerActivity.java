/*
 * Runs the now-playing screen for a background MediaPlayerService and mirrors its state in the
 * views. On create it starts the service if needed and binds to it. When the connection arrives it
 * registers itself as the service's client, hands over any tracks or album from the launching
 * intent, and syncs the play, shuffle and repeat controls. The service then drives the screen
 * through the IMediaPlayerServiceClient callbacks, which update the title, cover, times and seek
 * bar on the UI thread. mService is set only once the connection completes, so every control that
 * calls the service depends on that step having happened first.
 */
package com.lorlador.android.media;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.activities.NDSherlockFragmentActivity;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.MusicPlayList;
import com.lorlador.android.utils.LogUtil;

import java.util.ArrayList;

/**
 * Acts as the service's client and as the shared click listener for the previous, next, shuffle
 * and repeat buttons; play/pause has its own listener.
 */
public class MediaPlayerActivity extends NDSherlockFragmentActivity implements IMediaPlayerServiceClient,
        View.OnClickListener {
    /**
     * The intent extras name either an ordered track list plus a start index, or an album given by
     * name, artist and path; the connection code checks the track list first.
     */
    public static final String EXTRA_MUSICS = "extra_musics";

    public static final String EXTRA_TRACK_NUMBER = "extra_track_number";

    public static final String EXTRA_MUSIC_ALBUM = "extra_music_album";

    public static final String EXTRA_MUSIC_ARTIST = "extra_music_artist";

    public static final String EXTRA_MUSIC_ALBUMPATH = "extra_music_album_path";

    private static final String TAG = MediaPlayerActivity.class.getSimpleName();

    private ToggleButton mPlayPause;

    private Button mNext;

    private Button mPrevious;

    private Button mRepeat;

    private Button mShuffle;

    private SeekBar mSeekBar;

    private TextView mProgress;

    private TextView mDuration;

    private TextView mTitle;

    private ImageView mCover;

    /**
     * Set from the service on each play/pause click; it is not filled in at creation.
     */
    private StatefulMediaPlayer mMediaPlayer;

    private ProgressDialog mProgressDialog;

    /**
     * True between onServiceConnected and an unbind or a disconnect; it guards play/pause clicks
     * and keeps the service from being unbound twice.
     */
    private boolean mBound;

    private MediaPlayerService mService;

    private LorladorDatabase mDb;

    private LorladorRESTApi mApi;

    /**
     * Gates showing the progress dialog, so a dialog is never opened while the screen is paused.
     */
    private boolean mActivityVisible = false;

    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player_screen);

        // The argument is the item this screen passes to the shared navigation drawer.
        createNavigationDrawer(3);

        mActionBar = getSupportActionBar();

        mTitle = (TextView) findViewById(R.id.music_player_title);

        mCover = (ImageView) findViewById(R.id.music_player_album_art);

        mPlayPause = (ToggleButton) findViewById(R.id.music_player_play_pause);

        mNext = (Button) findViewById(R.id.music_player_next);
        mNext.setOnClickListener(this);

        mPrevious = (Button) findViewById(R.id.music_player_previous);
        mPrevious.setOnClickListener(this);

        mShuffle = (Button) findViewById(R.id.music_player_shuffle);
        mShuffle.setOnClickListener(this);

        mRepeat = (Button) findViewById(R.id.music_player_repeat);
        mRepeat.setOnClickListener(this);

        mSeekBar = (SeekBar) findViewById(R.id.music_playback_seek_bar);

        mProgress = (TextView) findViewById(R.id.music_player_progress);

        mDuration = (TextView) findViewById(R.id.music_player_duration);

        mApi = ((LorladorApplication) getApplication()).getLorladorAPI();

        mDb = LorladorDatabase.getInstance(this);
        // Binding starts here and is only asynchronous, so the views below are set up before
        // mService exists.
        bindToService();

        mProgressDialog = new ProgressDialog(this);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initializeButtons();
        /*
         * Set UP the up arrow.
         */
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setLogo(R.drawable.white_house);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Activity is visible when it is resumed.
        mActivityVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Activity is not visible when it is paused.
        mActivityVisible = false;
    }

    @Override
    public void onDestroy() {

        // shutdownActivity may have unbound already, and a second unbind throws.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

        /*
         * Dismiss the dialog to prevent window leak.
         */
        dismissProgressDialog();

        super.onDestroy();
    }

    /**
     * Dismiss progress dialog. It is as safe way to check whether the dialog is showing.
     */
    private void dismissProgressDialog() {
        // Checking isShowing first means calling this when no dialog was ever shown does nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Button OnClickListener implementation
     */

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            // Each branch calls mService directly, so these buttons rely on the service connection
            // having completed.
            case R.id.music_player_previous:
                LogUtil.d(TAG, "Play previous song");
                mService.changeSong(MusicPlayList.SHIFT_PREVIOUS_SONG);
                break;
            case R.id.music_player_next:
                LogUtil.d(TAG, "Play next song");
                mService.changeSong(MusicPlayList.SHIFT_NEXT_SONG);
                break;
            case R.id.music_player_shuffle:
                // Each click steps to the next mode, and the icon arrays are indexed by the mode.
                MusicPlayList playList = mService.getMediaPlayer().getPlayList();
                playList.setShuffleMode((playList.getShuffleMode() + 1) % MusicPlayList.SHUFFLE_ICONS.length);
                mShuffle.setBackgroundResource(MusicPlayList.SHUFFLE_ICONS[playList.getShuffleMode()]);
                // The current track keeps playing, at its place in the new order.
                mNext.setEnabled(mService.hasNext());
                mPrevious.setEnabled(mService.hasPrevious());
                break;
            case R.id.music_player_repeat:
                playList = mService.getMediaPlayer().getPlayList();
                // Same wrap-around cycling as shuffle: the last finish action steps back to 0, and
                // its icon is shown from the same index.
                playList.setFinishAction((playList.getFinishAction() + 1) % MusicPlayList.FINISH_ICONS.length);
                mRepeat.setBackgroundResource(MusicPlayList.FINISH_ICONS[playList.getFinishAction()]);
                break;
            default:
                break;
        }
    }

    /**
     * Class for interacting with the main interface of the service
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Bind the service to this client (to get callbacks and access to
            // the mediaplayer itself.)
            LogUtil.d(TAG, "service connected");
            // Binded Media player service.
            MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) serviceBinder;
            // The binder cast holds only because this connection is used solely with
            // MediaPlayerService.
            mService = binder.getService();

            // From here on the service sends its playback callbacks to this activity.
            mService.setClient(MediaPlayerActivity.this);

            mBound = true;

            Intent intent = getIntent();
            // The extra is removed once used, so a later onServiceConnected with this same intent
            // does not enqueue the tracks again.
            if (intent.hasExtra(EXTRA_MUSICS)) {
                ArrayList<FileMetaData> musics = intent.getParcelableArrayListExtra(EXTRA_MUSICS);

                // Sanity check, the music should not be null.
                if (musics != null) {
                    // Check whether the incoming one is playing????
                    if (mService.getCurrentMusic() != null
                            && mService.getCurrentMusic().equals(musics.get(0))) {

                        // The incoming list starts with the track already loaded, so it is added
                        // only when the player is EMPTY; otherwise playback carries on unchanged
                        // and the extra stays.
                        if (mService.getCurrentMusic().equals(musics.get(0))) {
                            StatefulMediaPlayer mp = mService.getMediaPlayer();
                            LogUtil.d(TAG, "Media player state: " + mp.getState());
                            // If player is in Empty state, then there is no
                            // music in the play list.
                            if (mp.getState() == StatefulMediaPlayer.MPStates.EMPTY) {
                                mService.addMusic(musics);
                                intent.removeExtra(EXTRA_MUSICS);
                            }
                        }
                    }

                    else {
                        LogUtil.d(TAG, "The incoming music is: " + musics.get(0));
                        LogUtil.d(TAG, "Current music is: " + mService.getCurrentMusic());
                        // Meaning the user has clicked on another song.
                        mService.addMusic(musics);
                        intent.removeExtra(EXTRA_MUSICS);
                    }
                }
            } else if (intent.hasExtra(EXTRA_MUSIC_ALBUM)) {
                String album = intent.getStringExtra(EXTRA_MUSIC_ALBUM);
                String artist = intent.getStringExtra(EXTRA_MUSIC_ARTIST);
                String albumpath = intent.getStringExtra(EXTRA_MUSIC_ALBUMPATH);

                // Only the album name is required here; artist and path are passed on even when
                // null.
                if (album != null) {
                    mService.addAlbum(album, artist, albumpath);
                    intent.removeExtra(EXTRA_MUSIC_ALBUM);
                }

            }

            boolean mediaPlaying = mService.getMediaPlayer().isPlaying();

            // The toggle, shuffle icon and repeat icon are re-synced with the service on every
            // connect, because the service keeps its state while this screen comes and goes.
            mPlayPause.setChecked(mediaPlaying);

            MusicPlayList playList = mService.getMediaPlayer().getPlayList();
            mShuffle.setBackgroundResource(MusicPlayList.SHUFFLE_ICONS[playList.getShuffleMode()]);
            mRepeat.setBackgroundResource(MusicPlayList.FINISH_ICONS[playList.getFinishAction()]);
            
            // Any progress dialog still on screen is dismissed now that the service state has been
            // read.
            dismissProgressDialog();

            if (mService.getMediaPlayer().isPlaying() || mService.getMediaPlayer().isPaused()) {

                // Views are filled from the current track (offset 0 from the playlist's
                // position) only when the player is playing or paused.
                FileMetaData music = mService.getMediaPlayer().getPlayList().getMusic(0);

                if (music != null) {
                    int duration = mService.getMediaPlayer().getDuration();
                    setupViews(music, duration);
                }
            }

            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, so onProgressChanged(int, int) setting the bar from
                    // playback does not loop back into seekTo. The bar is a 0–100 percentage: at
                    // progress 25 on a 240000 ms track this seeks to 240000 * 25 / 100 = 60000 ms.
                    if (fromUser) {
                        StatefulMediaPlayer mediaPlayer = mService.getMediaPlayer();
                        if (progress == 0) {
                            mediaPlayer.seekTo(0);
                        } else if (progress > 0) {
                            mediaPlayer.seekTo(mediaPlayer.getDuration() * progress / 100);
                        }
                    }
                }
            });

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    public void bindToService() {
        Intent intent = new Intent(MediaPlayerActivity.this, MediaPlayerService.class);

        // Starting the service before binding keeps it running after this activity unbinds, so
        // playback outlives the screen until stopService is called in shutdownActivity.
        if (MediaPlayerServiceRunning()) {
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            startService(intent);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void initializeButtons() {

        final ToggleButton playPauseButton = (ToggleButton) findViewById(R.id.music_player_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ToggleButton flips its checked state before onClick runs, so isChecked() is the
                // state the user now wants. While unbound, a click changes only the button's look.
                if (mBound) {
                    mMediaPlayer = mService.getMediaPlayer();

                    // If user wants to pause
                    if (!playPauseButton.isChecked()) {
                        // If player is started, then pause it.
                        if (mMediaPlayer.isStarted()) {
                            mService.pauseMediaPlayer();
                        }
                    }
                    // If user wants to play/resume
                    else if (playPauseButton.isChecked()) {
                        // If player is prepared or paused, then start/resume it
                        if (mMediaPlayer.isPrepared() || mMediaPlayer.isPaused()) {
                            mService.startMediaPlayer();
                        }
                    }
                }
            }
        });

    }

    private boolean MediaPlayerServiceRunning() {

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service for MediaPlayerService by its full class name; a false
        // result makes bindToService start it first.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.lorlador.android.media.MediaPlayerService".equals(service.service
                    .getClassName())) {
                return true;
            }
        }
        return false;

    }

    @Override
    public void onInitializePlayerSuccess() {
        // Marks the toggle as playing once the service reports the player ready.
        mProgressDialog.dismiss();
        ((ToggleButton) findViewById(R.id.music_player_play_pause)).setChecked(true);
    }

    @Override
    public void onInitializePlayerStart(final String message) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The dialog is built on the UI thread, since the service may call this from
                // another thread.
                mProgressDialog.setMessage(message);

                mProgressDialog.getWindow().setGravity(Gravity.TOP);

                // Not cancelable, so the back key cannot cancel it, but cancel() in onError still
                // fires this listener, which resets the player and unchecks the toggle.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mService.resetMediaPlayer();
                        ((ToggleButton) findViewById(R.id.music_player_play_pause))
                                .setChecked(false);
                    }
                });
                if (mActivityVisible) {
                    mProgressDialog.show();
                }
            }
        });
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onError(int what, int extra) {
        LogUtil.d(TAG, "There is error: " + what + ", extra: " + extra);

        // Cancelling rather than dismissing runs the dialog's cancel listener, so an error also
        // resets the player.
        mProgressDialog.cancel();
    }

    @Override
    public void onComplete() {
        // Only the screen closes when the service reports completion; the service itself keeps
        // running.
        finish();
    }

    public void shutdownActivity() {
        // Unbinding before stopService lets the stop take effect, because a bound service would
        // keep running; mBound is cleared so onDestroy will not unbind again.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

        Intent intent = new Intent(MediaPlayerActivity.this, MediaPlayerService.class);
        stopService(intent);
        finish();
    }

    @Override
    public void onMusicChanged(final FileMetaData music, final int duration) {

        // The Thread here is only a Runnable: its run executes on the UI thread and no new thread
        // is started.
        runOnUiThread(new Thread() {
            public void run() {
                setupViews(music, duration);

            }
        });
    }

    /**
     * Fills the title, action-bar album, cover, duration, elapsed time and prev/next enabled state
     * for the given track. It is called both from the connection and from onMusicChanged.
     */
    private void setupViews(final FileMetaData music, final int duration) {

        LogUtil.d(TAG, "mTitle: " + mTitle + ", music: " + music);
        mTitle.setText(music.mName);

        mActionBar.setTitle(music.mAlbum);

        // Wait until the cover view is measured, then load the album art at that size.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Polls once a second until layout gives the cover a width, then reads the album
                // from the database off the UI thread. A null album leaves the cover as it is, and
                // the loop exits after the first measured pass.
                while (true) {
                    if (mCover.getMeasuredWidth() != 0) {
                        final Album album = mDb.getAlbum(music.mAlbum);
                        final int coverWidth = mCover.getMeasuredWidth();
                        final int coverHeight = mCover.getMeasuredHeight();
                        if (album != null) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // id() sets the request defaults this AQuery version
                                    // leaves null, without which image() throws.
                                    AQuery aq = new AQuery(MediaPlayerActivity.this).id(mCover);
                                    // Requests a thumbnail sized to the measured view with the
                                    // stored access token, caching in memory and on file.
                                    // ic_now_playing serves both as the fallback resource and as
                                    // the preset bitmap shown while loading.
                                    aq.image(
                                            LorladorRESTApi.getThumbnailUrl(
                                                    album,
                                                    new ApplicationPreferences(
                                                            getApplicationContext())
                                                            .getAccessToken(), coverWidth,
                                                    coverHeight),
                                            true,
                                            true,
                                            0,
                                            R.drawable.ic_now_playing,
                                            BitmapFactory.decodeResource(getResources(),
                                                    R.drawable.ic_now_playing), 0);
                                }
                            });
                        }

                        return;
                    } else {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }).start();

        mDuration.setText(getTimeString(duration));

        // Elapsed time is written only for a paused or playing player; in other states the
        // previous text stays.
        if (mService.getMediaPlayer().isPaused() || mService.getMediaPlayer().isPlaying()) {

            int progress = mService.getMediaPlayer().getCurrentPosition();

            mProgress.setText(getTimeString(progress));
        }

        /*
         * Enable/Disable the prev/next buttons if we are at the last/beginning.
         */

        if (mService.hasNext()) {
            mNext.setEnabled(true);
        } else {
            mNext.setEnabled(false);
        }

        if (mService.hasPrevious()) {
            mPrevious.setEnabled(true);
        } else {
            mPrevious.setEnabled(false);
        }
    }

    private String getTimeString(long milliseconds) {

        StringBuffer buf = new StringBuffer();

        // Hours are dropped by the modulo: 3725000 ms (1 h 2 min 5 s) gives 125000 after %
        // 3600000, so 2 minutes and 5 seconds, shown as "02:05".
        int minutes = (int) ((milliseconds % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((milliseconds % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        buf.append(String.format("%02d", minutes)).append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

    @Override
    public void onProgressChanged(final int progress, int duration) {
        // The bar is set on the calling thread, while the elapsed text is posted to the UI thread.
        mSeekBar.setProgress(getProgressPercentage(progress, duration));

        runOnUiThread(new Thread() {
            public void run() {

                mProgress.setText(getTimeString(progress));

            }
        });

    }

    public int getProgressPercentage(long currentDuration, long totalDuration) {
        Double percentage = (double) 0;

        // Both times are cut to whole seconds before dividing: 95500 of 240000 ms gives 95 / 240 =
        // 39.58 %, returned as 39. A total under one second makes totalSeconds 0, so 0/0 gives NaN
        // and returns 0, while a positive current over 0 gives Infinity and returns
        // Integer.MAX_VALUE.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        percentage = (((double) currentSeconds / totalSeconds) * 100);

        // truncate percentage to an integer
        return percentage.intValue();
    }

}
