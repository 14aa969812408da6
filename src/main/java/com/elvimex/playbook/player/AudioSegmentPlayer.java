/*
 * Plays a page's narration by cutting byte ranges out of one or more segment sound files and
 * playing them one after another on the MediaPlayer obtained from BookApplication. playNewPage
 * waits 400 ms and then calls play, which queues one PlayHolder per segment that covers the page.
 * pollToPlay takes the head of the queue and prepareSoundFile loads that range. onPrepared starts
 * it, and onCompletion takes the next piece until the queue is empty, then plays the flip sound.
 * Audio focus changes pause or resume playback, and all delayed work goes through one Handler.
 */
package com.elvimex.playbook.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.model.AudioSegment;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AudioSegmentPlayer implements IPagePlayer, AudioManager.OnAudioFocusChangeListener
		, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener {

	private MediaPlayer mPlayer;
	private List<AudioSegment> mSegments;
	private SoundPool mEndPlayer;
	private int mFlipSound;
	private int mDebugSound;
	private AudioManager mAudioManager;
	/**
	 * Set only when a transient focus loss paused playback; a later focus gain resumes only while
	 * this is true.
	 */
	private boolean isInterrupted;
	private Activity mActivity;

	private boolean isDebuging;
	/**
	 * When true, the next completion plays the debug sound and waits 1500 ms before the next
	 * queued piece, then clears itself.
	 */
	private boolean isDebugPlaying;

	private int mCurrPageIndex;
	/**
	 * Pieces still to play for the current page, in segment order; play clears it so pieces of an
	 * earlier page never follow a page change.
	 */
	private LinkedList<PlayHolder> mHolders;

	public AudioSegmentPlayer(Activity activity, List<AudioSegment> segments) {
		mActivity = activity;
		mEndPlayer = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mFlipSound = mEndPlayer.load(mActivity, R.raw.flip, 1);
		mSegments = segments;
		mPlayer = BookApplication.getInstance().getMediaPlayer();
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnSeekCompleteListener(this);
		mHolders = new LinkedList<PlayHolder>();
		mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Created without a Looper argument, so it binds to the constructing thread's looper, and
	 * every delayed start and status post runs there.
	 */
	Handler mHandler = new Handler();

	private Runnable postPlay = new Runnable() {
		public void run() {
			play();
		}
	};

	@Override
	public void playNewPage(int pageIndex) {
		mCurrPageIndex = pageIndex;
		// Dropping the pending start first means fast flips collapse into one: three page changes
		// within 400 ms play only the last page.
		mHandler.removeCallbacks(postPlay);
		mHandler.postDelayed(postPlay, 400);
	}

	private void play() {
		mHolders.clear();
		mPlayer.pause();
		requestFocus();
		float totalPlaySec = 0f;
		final List<AudioSegment> curPageSegments = getSegments(mCurrPageIndex);
		for(AudioSegment segment : curPageSegments) {
			// Markers are indexed relative to the segment's first page: page 5 in a segment
			// starting at page 3 reads markers 2 and 3 as start and end.
			float start = segment.getVoiceMarker().get(mCurrPageIndex - segment.getStartPage());
			float end = segment.getVoiceMarker().get(mCurrPageIndex - segment.getStartPage() + 1);
			float sectionLen = end - start;
			totalPlaySec += sectionLen;
			PlayHolder holder = new PlayHolder();
			holder.filePath = segment.getSoundFile();
			holder.startSec = start;
			holder.endSec = end;
			// Offsets are looked up by the exact marker values, so each marker must have a
			// matching entry.
			holder.startOffset = segment.getPageOffsets().get(start);
			holder.endOffset = segment.getPageOffsets().get(end);
			mHolders.add(holder);
		}
		pollToPlay();
	}
	
	/**
	 * Keeps segments whose inclusive range holds the page, in list order, and skips null ranges;
	 * an empty result queues nothing, so nothing plays and no flip sound follows.
	 */
	private List<AudioSegment> getSegments(int page) {
		List<AudioSegment> segments = new ArrayList<AudioSegment>();
		for(AudioSegment a : mSegments) {
			int[] range = a.getRange();
			if(null == range) {
				continue;
			}
			if(range[0] <= page && page <= range[1]) {
				segments.add(a);
			}
		}
		return segments;
	}
	
	/**
	 * Returns false only on an empty queue, which onCompletion treats as the end of the page.
	 */
	private boolean pollToPlay() {
		final PlayHolder pollHolder = mHolders.poll();
		if(null != pollHolder) {
			prepareSoundFile(pollHolder.filePath, pollHolder.startOffset, pollHolder.endOffset);
			return true;
		}
		return false;
	}
	
	private void prepareSoundFile(String filePath, long startOffset, long endOffset) {
		try (FileInputStream fis = new FileInputStream(filePath)) {
			// Reset returns the player to idle, the only state that accepts a new data source;
			// start is left to onPrepared.
			mPlayer.reset();
			// a negative end offset means the whole file is played
			if(endOffset < 0) {
				mPlayer.setDataSource(fis.getFD());
			} else {
				// The length is endOffset - startOffset, so offsets 1000 and 5000 play 4000 bytes
				// starting at byte 1000.
				mPlayer.setDataSource(fis.getFD(), startOffset, endOffset - startOffset);
			}
			mPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void playContinue(int pageIndex) {
		if(mPlayer.getCurrentPosition() < mPlayer.getDuration()) {
			requestFocus();
			mPlayer.start();
		} else {
			playNewPage(pageIndex);
		}
	}

	@Override
	public void pause() {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	@Override
	public void destroy() {
		// A page start, debug step or status post still pending must not reach the player after
		// this.
		mHandler.removeCallbacksAndMessages(null);
		// Reset and clearing the listeners stop the player and keep its callbacks from reaching
		// this object.
		mPlayer.reset();
		mPlayer.setOnCompletionListener(null);
		mPlayer.setOnPreparedListener(null);
		mPlayer.setOnSeekCompleteListener(null);
		mEndPlayer.release();
		abandonAudioFocus();
	}
	
	public void abandonAudioFocus() {
		mAudioManager.abandonAudioFocus(this);
	}

	@Override
	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	@Override
	public boolean isInterrupted() {
		return isInterrupted;
	}

	@Override
	public void onPlayStatusChanged(boolean playing) {
	}
	
	private boolean requestFocus() {
		int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			if (mPlayer != null && mPlayer.isPlaying()) {
				pause();
				isInterrupted = true;
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (isInterrupted && mPlayer != null) {
				playContinue(mCurrPageIndex);
			}
			isInterrupted = false;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			mAudioManager.abandonAudioFocus(this);
			if (mPlayer != null && mPlayer.isPlaying()) {
				pause();
				isInterrupted = false;
			}
		}
		mHandler.post(postRunnable);
	}
	
	private Runnable postRunnable = new Runnable() {

		@Override
		public void run() {
			// Empty here, so the status post has no effect unless a subclass overrides the
			// callback.
			onPlayStatusChanged(isPlaying());
		}
	};

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (isDebugPlaying) {
			isDebugPlaying = false;
			mEndPlayer.play(mDebugSound, 1, 1, 1, 0, 1f);
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					pollToPlay();
				}
			}, 1500);
		} else {
			if(!pollToPlay()) {
				mEndPlayer.play(mFlipSound, 1, 1, 1, 0, 1f);
				mHandler.post(postRunnable);
			}
		}
	}

	public boolean isDebuging() {
		return isDebuging;
	}

	public void setDebuging(boolean isDebuging) {
		this.isDebuging = isDebuging;
		// mDebugSound stays 0 until the first load, so the scan sound is loaded at most once.
		if (isDebuging && mDebugSound <= 0) {
			mDebugSound = mEndPlayer.load(mActivity, R.raw.scan, 1);
		}
	}
	
	/**
	 * One range to play; only the path and byte offsets reach the player.
	 */
	class PlayHolder {
		String filePath;
		long startOffset;
		long endOffset;
		float startSec;
		float endSec;
	}
}
