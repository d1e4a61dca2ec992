/*
 * Receives media playback events: player setup start and success, buffering percent, current
 * position against duration, completion, errors as two ints, and a change of track with its file
 * and position.
 */
package com.lorlador.android.media;

import android.media.MediaPlayer;

import com.lorlador.android.api.datamodels.FileMetaData;

/**
 * Interface to respond to media play events
 *
 */
public interface IMediaPlayerServiceClient {
	
	public void onInitializePlayerSuccess();
	
	public void onInitializePlayerStart(String info);
	
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent);

	public void onProgressChanged(int current, int duration);

	public void onComplete();

	public void onError(int what, int extra);

	public void onMusicChanged(FileMetaData file, int position);

}
