package com.lorlador.android.datamodels;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

import junit.framework.Assert;

/**
 * This represents the play queue.
 */
public class MusicPlayList {
	private static final String TAG = MusicPlayList.class.getSimpleName();
	
	public static final int MEDIA_STATE_PLAY = 1;
	public static final int MEDIA_STATE_PAUSE = 2;
	public static final int MEDIA_STATE_STOP = 4;
	
	/**
	 * Indexed by the FINISH_* values, so those constants must remain 0, 1 and 2.
	 */
	public static final int FINISH_ICONS[] = {
		R.drawable.ic_mp_repeat_off_btn,
		R.drawable.ic_mp_repeat_all_btn,
		R.drawable.ic_mp_repeat_once_btn
	};
	public static final int FINISH_STOP = 0;
    public static final int FINISH_REPEAT = 1;
    public static final int FINISH_REPEAT_CURRENT = 2;
    
    /**
     * Indexed by the SHUFFLE_* values, which must remain 0 and 1.
     */
    public static final int SHUFFLE_ICONS[] = {
    	R.drawable.ic_mp_shuffle_off_btn,
    	R.drawable.ic_mp_shuffle_on_btn
    };
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_SONGS = 1;
    
    public static final int SHIFT_NEXT_SONG = 1;
    public static final int SHIFT_PREVIOUS_SONG = -1;
    
    private int mState;
    private ArrayList<FileMetaData> mMusics;
    private ArrayList<FileMetaData> mShuffledMusics;
    private int mCurrentPos;
    private int mShuffleMode;
	private int mFinishAction;
    
    public MusicPlayList() {
    	mMusics = new ArrayList<FileMetaData>();
    	mShuffledMusics = new ArrayList<FileMetaData>();
    }
    
    public int getShuffleMode() {
    	return mShuffleMode;
    }
    
    public int getFinishAction() {
		return mFinishAction;
	}

	/**
	 * Drops any old shuffled order. It is rebuilt only when shuffling is on and the queue is
	 * non-empty; otherwise mShuffledMusics stays null. Turning shuffling off moves the position
	 * back to the current track's place in the queue.
	 */
	public void setShuffleMode(int shuffleMode) {
		if (shuffleMode != mShuffleMode) {
			synchronized (this) {
				if (shuffleMode == SHUFFLE_NONE && mShuffledMusics != null) {
					mCurrentPos = mMusics.indexOf(mShuffledMusics.get(mCurrentPos));
				}
				mShuffledMusics = null;
				mShuffleMode = shuffleMode;
				if (shuffleMode != SHUFFLE_NONE && !mMusics.isEmpty()) {
					shuffleAll();
				}
			}
		}		
	}

	public void setFinishAction(int finishAction) {
		mFinishAction = finishAction;
	}
    
    public void setState(int state) {
    	mState = state;
    }
    
    /**
     * dir must be -1, 0 or +1. Returns null without moving when the queue is empty or the step
     * leaves 0..size-1. For example, at position 2 of 3 tracks, +1 returns null and the position
     * stays 2. With shuffling on, the position is in the shuffled order.
     */
    public FileMetaData getMusic(int dir) {
    	Assert.assertTrue(dir >= SHIFT_PREVIOUS_SONG && dir <= SHIFT_NEXT_SONG);
    	ArrayList<FileMetaData> files = null;
    	FileMetaData music = null;
    	synchronized (this) {
    		files = mShuffleMode == SHUFFLE_NONE ? mMusics : mShuffledMusics;
    		int newPos = mCurrentPos + dir;
			int len = files.size();
    		if (len == 0) {
    			return null;
    		}
			if (newPos < 0) {
				return null;
    		}
    		if (newPos >= len) {
    			return null;
    		}
    		mCurrentPos = newPos;
    		music = files.get(mCurrentPos);
    	}    	
    	return music;
    }
    
    /**
     * Same bounds test as getMusic, but the position is not moved.
     */
    public boolean hasMusic(int dir) {
    	int len = mMusics.size();
    	int posNext = mCurrentPos + dir;
		return 0 <= posNext && posNext < len;
    }

	public void clearQueue() {
		synchronized (this) {
			mMusics.clear();
			mCurrentPos=0;
		}
	}
	
	/**
	 * The lock must already be held, and mMusics must be non-empty with mCurrentPos in range, or
	 * remove throws. The current track is kept first and the rest are shuffled, and the position
	 * moves to it. For example, [A,B,C,D] at position 2 gives C, then A, B, D in random order,
	 * at position 0.
	 */
	private FileMetaData shuffleAll() {
		ArrayList<FileMetaData> source = new ArrayList<FileMetaData>(mMusics);
        FileMetaData music = source.remove(mCurrentPos);
        Collections.shuffle(source);
        source.add(0, music);
        mShuffledMusics = source;
        mCurrentPos = 0;
        return mShuffledMusics.get(0);
	}

	/**
	 * True only when the finish action is FINISH_STOP and the position is the last index. An empty
	 * queue gives false, because its last index is -1.
	 */
	public boolean isEndOfQueue() {
		synchronized (this) {
			return !(mFinishAction != MusicPlayList.FINISH_STOP || mCurrentPos != mMusics.size() - 1);
		}
	}

	public int getPosition() {
		return mCurrentPos;
	}

	public int getLength() {
		return mMusics.size();
	}

	public void resetCurrentPosition() {
		mCurrentPos = 0;		
	}

	/**
	 * Replaces the whole queue and rewinds to position 0, shuffling it again when shuffling is on.
	 * A null list leaves the queue unchanged.
	 */
	public void addMusics(ArrayList<FileMetaData> filesList) {
		if(filesList != null) {			
			// The same lock as getMusic and clearQueue, held until the new order is in place.
			synchronized (this) {
				LogUtil.d(TAG, "Clear current List");
				mMusics.clear();
				mCurrentPos = 0;
				mMusics.addAll(filesList);
				if (mShuffleMode != SHUFFLE_NONE && !mMusics.isEmpty()) {
					shuffleAll();
				}
			}
			
			LogUtil.d(TAG, "Added " + mMusics.size() + " to the list");
			LogUtil.d(TAG, "Done adding");
		}
		
	}
}
