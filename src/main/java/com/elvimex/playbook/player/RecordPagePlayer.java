/*
 * Plays one whole recorded file per page, picked from mAudioFiles by page index, on the
 * MediaPlayer obtained from BookApplication. playNewPage pauses at once and then waits 400 ms
 * before play requests focus and prepares the file. onPrepared starts it. onCompletion plays the
 * flip sound and posts a status callback instead of moving to another file. Focus changes pause or
 * resume through the same Handler.
 */
package com.elvimex.playbook.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;

import java.io.IOException;
import java.util.List;

public class RecordPagePlayer implements IPagePlayer, AudioManager.OnAudioFocusChangeListener
		, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener {

	private MediaPlayer mPlayer;
	/**
	 * Index i holds the file for page i, so a page index past the end of the list throws inside
	 * play.
	 */
	private List<String> mAudioFiles;
	private SoundPool mEndPlayer;
	private int mFlipSound;
	private AudioManager mAudioManager;
	private boolean isInterrupted;

	private int mCurrPageIndex;

	public RecordPagePlayer(Context context, List<String> audioFiles) {

		mAudioFiles = audioFiles;
		mEndPlayer = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mFlipSound = mEndPlayer.load(context, R.raw.flip, 1);
		mPlayer = BookApplication.getInstance().getMediaPlayer();
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnSeekCompleteListener(this);

		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	Handler mHandler = new Handler();

	private Runnable postPlay = new Runnable() {
		public void run() {
			play();
		}
	};

	@Override
	public boolean isPlaying() {
		return null != mPlayer && mPlayer.isPlaying();
	}

	@Override
	public void playNewPage(int pageIndex) {
		mCurrPageIndex = pageIndex;
		// Pausing before the delay keeps the old page silent while the 400 ms wait runs; repeated
		// calls within it play only the last page.
		pause();
		mHandler.removeCallbacks(postPlay);
		mHandler.postDelayed(postPlay, 400);
	}

	private void play() {
		requestFocus();
		final String file = mAudioFiles.get(mCurrPageIndex);
		prepareSoundFile(file);
	}

	private void prepareSoundFile(String filePath) {
		try {
			// Reset is needed before a new data source can be set; playback itself starts in
			// onPrepared.
			mPlayer.reset();
			mPlayer.setDataSource(filePath);
			mPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void playContinue(int pageIndex) {
		// If the file has already played to its end, the page is started again from the beginning.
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
		// A page start or status post still pending must not reach the player after this.
		mHandler.removeCallbacksAndMessages(null);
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
			onPlayStatusChanged(isPlaying());
		}
	};

	@Override
	public void onCompletion(MediaPlayer mp) {
		mEndPlayer.play(mFlipSound, 1, 1, 1, 0, 1f);
		mHandler.post(postRunnable);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		mp.start();
	}
}
