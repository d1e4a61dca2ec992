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

	/**
	 * Parameter order is extra then what, the reverse of MediaPlayer's (what, extra) error
	 * callback.
	 */
	public void onError(int extra, int what);

	public void onMusicChanged(FileMetaData file, int position);

}
