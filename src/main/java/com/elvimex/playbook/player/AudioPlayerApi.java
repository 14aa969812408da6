/*
 * Plays a millisecond range of one sound file through a MediaPlayer and reports the end of the
 * range to an AudioPlayerListener. setDataSource starts two threads. One tests seek accuracy and
 * prepares the whole file. The other decodes a CheapSoundFile, waits for the first, then publishes
 * the file and replays any range requested in the meantime. With accurate seeking, play prepares
 * only the range's bytes and the player's own completion ends the range; otherwise it seeks, and
 * onSeekComplete arms a Timer task that pauses at the range end.
 */
package com.elvimex.playbook.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;

import com.elvimex.playbook.player.soundfile.CheapSoundFile;
import com.elvimex.playbook.player.soundfile.CheapSoundFile.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerApi implements OnSeekCompleteListener,
		OnPreparedListener, OnErrorListener, OnAudioFocusChangeListener {

	private MediaPlayer mPlayer;
	/**
	 * play stores the range even before the sound file is ready, so the loader thread can replay
	 * it.
	 */
	private int mPlayStartMSec;
	private int mPlayEndMSec;
	/**
	 * When true, play uses the byte-slice path instead of seek-and-timer; it stays false until the
	 * prepare thread has run the test.
	 */
	private boolean mCanSeekAccurately;
	private CheapSoundFile mSoundFile;
	private AssetManager mAssetManager;
	/**
	 * Set when a range ends or stop runs; it blocks playContinue and makes the next seek-mode play
	 * prepare the whole file again.
	 */
	private boolean isCompleted;
	private boolean isAssetFile;
	private Activity mActivity;
	private AudioManager mAudioManager;
	private AudioPlayerListener mListener;
	private long mLoadingLastUpdateTime;
	private boolean mLoadingKeepGoing;
	private String mFileName;
	private Timer mTimer = new Timer(true);
	private RangeEndTask mTimerTask;
	/**
	 * Set only by a transient focus loss, so a regained focus resumes play only after that kind of
	 * loss.
	 */
	private boolean isInterrupted;
	/**
	 * True while the player holds just the range's bytes, so its completion, not the timer, ends
	 * the range.
	 */
	private boolean isPositionPlay;

	// The first run fires immediately and is skipped; the next one marks the end of the range.
	class RangeEndTask extends TimerTask {
		boolean isFirst = true;

		@Override
		public void run() {
			if (isFirst) {
				isFirst = false;
			} else {
				// pause cancels this task too, so it never runs a third time.
				pause();
				int currTime = mPlayer.getCurrentPosition();
				System.out.println("time delta " + (currTime - mPlayEndMSec));
				if (null != mListener) {
					mListener.onCompletion(AudioPlayerApi.this);
				}
				isCompleted = true;
			}
		}

	};

	/**
	 * Only one range timer is live at a time. The period is the time left to the range end, so the
	 * task's second run lands on it: position 4500 with end 10200 gives 5700 ms. The end must lie
	 * after the position, because Timer rejects a period of zero or less.
	 */
	private void startTimer() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		int begin = mPlayer.getCurrentPosition();
		int repeatTime = mPlayEndMSec - begin;
		mTimerTask = new RangeEndTask();
		mTimer.scheduleAtFixedRate(mTimerTask, 0, repeatTime);
	}

	public AudioPlayerApi(Activity activity) {
		mActivity = activity;
		mPlayer = new MediaPlayer();
		mAudioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setAudioPlayerListener(AudioPlayerListener listener) {
		mListener = listener;
	}

	public synchronized void pause() {
		if (null != mPlayer) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			}
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
	}

	/**
	 * Must be called before play; loading then continues in the background.
	 */
	public synchronized void setDataSource(String fileName,
			final String extension) {
		isAssetFile = false;
		mFileName = fileName;
		initDataSource(extension);
	}

	public synchronized void setDataSource(AssetManager assetManager,
			String assetfileName) {
		isAssetFile = true;
		mAssetManager = assetManager;
		mFileName = assetfileName;
		initDataSource(null);
	}

	private synchronized void initDataSource(final String extension) {

		prepareMediaPlayer();
		if (mPlayer != null) {
			mLoadingLastUpdateTime = System.currentTimeMillis();
			mLoadingKeepGoing = true;
			mCanSeekAccurately = false;
			// Two loaders run in parallel. This one probes seek accuracy and prepares the whole
			// file; the other decodes the sound file and waits for this one before play may use
			// the player.
			final Thread prepare = new Thread() {
				public void run() {
					mCanSeekAccurately = SeekTest.CanSeekAccurately(mActivity);
					preparePlayer(0, -1);
				};

			};
			prepare.start();
			final ProgressListener listener = new CheapSoundFile.ProgressListener() {
				// The timestamp moves only after more than 100 ms; the return value is
				// mLoadingKeepGoing, which is set true before the threads start.
				public boolean reportProgress(double fractionComplete) {
					long now = System.currentTimeMillis();
					if (now - mLoadingLastUpdateTime > 100) {
						mLoadingLastUpdateTime = now;
					}
					return mLoadingKeepGoing;
				}
			};
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						 long time = System.currentTimeMillis();
						 System.out.println("start analysis ....."+time);
						CheapSoundFile soundFile = createSoundFile(extension, listener);
						 System.out.println("end analysis ....." + (System.currentTimeMillis() - time));
						// Waits for the prepare thread, so play never uses a player still being
						// prepared or an unset mCanSeekAccurately.
						prepare.join();
						mSoundFile = soundFile;
						// A play call made before loading finished saved its range and returned
						// early; it is replayed here.
						if (mPlayEndMSec > 0) {
							play(mPlayStartMSec, mPlayEndMSec);
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (mListener != null) {
							mListener.onError(e.getMessage());
						}
					}
				}
			}).start();
		}
	}

	public void prepareMediaPlayer() {
		if (mPlayer != null) {
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnSeekCompleteListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
	}

	private CheapSoundFile createSoundFile(String extension,
			final ProgressListener listener) throws FileNotFoundException,
			IOException {
		return isAssetFile ? CheapSoundFile.createFromAssets(mAssetManager,
				mFileName, listener) : CheapSoundFile.create(new File(
				mFileName), extension, listener);
	}

	/**
	 * Apart from saving the range, nothing happens until the sound file is loaded or if audio
	 * focus is refused.
	 */
	public synchronized void play(int startMSec, int endMSec) {
		mPlayStartMSec = startMSec;
		mPlayEndMSec = endMSec;
		if (mSoundFile != null) {
			if (requestFocus()) {
				pause();
				long startByte = mSoundFile.secondsToOffset(mPlayStartMSec);
				long endByte = mSoundFile.secondsToOffset(mPlayEndMSec);
				isPositionPlay = false;
				// A negative offset from the sound file forces the seek path.
				if (mCanSeekAccurately && startByte >= 0 && endByte >= 0) {
					preparePlayer(startByte, endByte);
					isPositionPlay = true;
				}
				// Set anew on each play; when the slice or file ends it marks the range complete
				// and releases focus.
				mPlayer.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public synchronized void onCompletion(MediaPlayer mp) {
						pause();
						if (null != mListener) {
							mListener.onCompletion(AudioPlayerApi.this);
						}
						isCompleted = true;
						mAudioManager.abandonAudioFocus(AudioPlayerApi.this);
					}

				});
				if (isPositionPlay) {
					mPlayer.start();
				} else {
					// A stopped or finished player takes a seek only once prepared again.
					if (isCompleted) {
						preparePlayer(0, -1);
					}
					// Playback and the range timer start in onSeekComplete.
					mPlayer.seekTo(startMSec);
				}
				isCompleted = false;
			}
		}

	}

	/**
	 * reset makes setDataSource legal from any state, and endByte below zero means the whole file.
	 * For an asset the descriptor's start offset is added: startByte 1000, endByte 5000 and offset
	 * 200 give offset 1200 and length 4000. Errors reach the listener instead of being thrown.
	 */
	private void preparePlayer(long startByte, long endByte) {

		try {
			mPlayer.reset();
			if (isAssetFile) {

				// MediaPlayer allows closing the descriptor once setDataSource returns; it is
				// closed when that throws too.
				try (AssetFileDescriptor afd = mAssetManager.openFd(mFileName)) {
					long length = endByte < 0 ? afd.getDeclaredLength() : endByte;
					mPlayer.setDataSource(afd.getFileDescriptor(),
							startByte + afd.getStartOffset(), length - startByte);
				}
			} else {
				try (FileInputStream is = new FileInputStream(mFileName)) {
					if (endByte < 0) {
						mPlayer.setDataSource(is.getFD());
					} else {
						mPlayer.setDataSource(is.getFD(), startByte, endByte
								- startByte);
					}
				}
			}
			mPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			if (null != mListener) {
				mListener.onError(e.getMessage());
			}
		}
	}

	private boolean requestFocus() {
		int result = mAudioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * Resumes only if the range is not complete and the position is still before its end. In seek
	 * mode the timer is rearmed for the time left, e.g. 2200 ms when paused at 8000 with end
	 * 10200. A false result makes AudioPlayer restart the page.
	 */
	public boolean playContinue() {
		boolean isPlay = false;
		if (mPlayer != null && mSoundFile != null) {
			pause();
			if (!isCompleted) {
				if (mPlayer.getCurrentPosition() < mPlayEndMSec) {
					if (!isPositionPlay) {
						startTimer();
					}
					mPlayer.start();
					isPlay = true;
				}
			}
		}
		return isPlay;
	}

	public synchronized void stop() {
		if (null != mPlayer) {
			mPlayer.stop();
		}
		isCompleted = true;
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
	}

	/**
	 * After this, mPlayer is null and the Timer is cancelled, so isPlaying reports false and no
	 * range can be timed again.
	 */
	public void destroy() {
		if (null != mPlayer) {
			mPlayer.stop();
			mPlayer.reset();
			mPlayer.setOnPreparedListener(null);
			mPlayer.setOnSeekCompleteListener(null);
			mPlayer.setOnErrorListener(null);
			mPlayer.release();
			mPlayer = null;
		}
		mAudioManager.abandonAudioFocus(this);
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		 startTimer();
		mp.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (null != mListener) {
			mListener.onError("MediaPlay error what = " + what + " extra = "
					+ extra);
		}
		return false;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public boolean isInterrupted() {
		return isInterrupted;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			pause();
			if (null != mListener) {
				mListener.onInterrupted();
			}
			isInterrupted = true;
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (isInterrupted) {
				playContinue();
				if (null != mListener) {
					mListener.onResumePlay();
				}
			}
			isInterrupted = false;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			mAudioManager.abandonAudioFocus(this);
			pause();
			if (null != mListener) {
				mListener.onInterrupted();
			}
			isInterrupted = false;
		}
	}
}
