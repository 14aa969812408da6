/*
 * Plays the audio for one book page, which may span several segments, each with its own
 * AudioPlayerApi. playNewPage schedules play on the shared handler. play collects the segments
 * whose page range covers the page, turns their voice markers into millisecond ranges and queues
 * one holder per segment. The first range starts at once, and each onCompletion from a player
 * starts the next. When the queue is empty a flip sound plays and onPlayStatusChanged is posted.
 * In debug mode a page longer than seven seconds is cut to a three-second opening clip and a
 * three-second closing clip, with a scan sound between them.
 */
package com.elvimex.playbook.player;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.elvimex.playbook.R;
import com.elvimex.playbook.model.AudioInfo;
import com.elvimex.playbook.model.AudioSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AudioPlayer implements AudioPlayerListener {
	private static final String TAG = AudioPlayer.class.getSimpleName();

	/**
	 * Static, so every instance posts to it; delayed steps are posted with this as token so each
	 * player can drop only its own.
	 */
	static Handler sHandler = new Handler();
	/**
	 * Ranges still to play on the current page; play refills it and onCompletion drains it from
	 * the head.
	 */
	private LinkedList<PlayerHolder> mHolders;
	private AudioPlayerApi mCurrPlayer;
	private int mCurrPageIndex;
	private int mPageSegs;
	/**
	 * One player per segment, made on first need and kept until destroy, so returning to a page
	 * reuses its player.
	 */
	private Map<AudioSegment, AudioPlayerApi> mPlayers;
	private List<AudioSegment> mSegments;
	private Activity mActivity;
	/**
	 * SoundPool limited to one stream, used for the page-end flip sound and the debug scan sound.
	 */
	private SoundPool mEndPlayer;
	private int mEndPlayTime;
	private int mFlipSound;

	private Runnable postPlay = new Runnable() {

		@Override
		public void run() {
			play();
		}
	};

	private Runnable postRunnable = new Runnable() {

		@Override
		public void run() {
			onPlayStatusChanged(isPlaying());
		}
	};

	class PlayerHolder {
		AudioPlayerApi player;
		int startMSec;
		int endMSec;
		AudioSegment segment;
	}

	/**
	 * Needs at least one segment: the first one's player is made here so mCurrPlayer is set before
	 * pause, isPlaying or playContinue can run.
	 */
	public AudioPlayer(Activity activity, AudioInfo audio) {
		mActivity = activity;
		mEndPlayer = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mFlipSound = mEndPlayer.load(mActivity, R.raw.flip, 1);
		mSegments = audio.getSegments();
		mPlayers = new HashMap<AudioSegment, AudioPlayerApi>();
		AudioSegment segment = mSegments.get(0);
		mCurrPlayer = createPlayer(segment);
		mPlayers.put(segment, mCurrPlayer);
		mHolders = new LinkedList<AudioPlayer.PlayerHolder>();
	}

	private AudioPlayerApi createPlayer(AudioSegment segment) {
		AudioPlayerApi player = new AudioPlayerApi(mActivity);
		player.setAudioPlayerListener(this);
		player.setDataSource(segment.getSoundFile(), segment.getSoundFileType());
		return player;
	}

	public void playNewPage(int pageIndex) {
		mCurrPageIndex = pageIndex;
		sHandler.removeCallbacks(postPlay);
		// A second call within 200 ms restarts the delay, so rapid page turns start only the last
		// page.
		sHandler.postDelayed(postPlay, 200);
	}

	private void play() {
		// A debug step of the page before would start a piece of this one.
		sHandler.removeCallbacksAndMessages(this);
		mHolders.clear();
		mCurrPlayer.pause();
		List<AudioSegment> segs = getSegments(mCurrPageIndex);
		float delta = 0;
		for (AudioSegment audioSegment : segs) {
			// Voice markers are indexed from the segment's start page, and entries i and i+1 bound
			// this page in seconds. E.g. markers [0, 4.5, 10.2] on the page after the start page
			// give 4500 to 10200 ms, and delta grows by 5.7.
			float startTime = audioSegment.getVoiceMarker().get(
					mCurrPageIndex - audioSegment.getStartPage());
			float endTime = audioSegment.getVoiceMarker().get(
					mCurrPageIndex - audioSegment.getStartPage() + 1);
			// delta is the page's total length across segments and is only used to decide whether
			// debug mode cuts it.
			delta += (endTime - startTime);
			AudioPlayerApi player = mPlayers.get(audioSegment);
			if (player == null) {
				player = createPlayer(audioSegment);
				mPlayers.put(audioSegment, player);
			}
			PlayerHolder holder = new PlayerHolder();
			holder.segment = audioSegment;
			holder.player = player;
			holder.startMSec = (int) (startTime * 1000);
			holder.endMSec = (int) (endTime * 1000);
			mHolders.add(holder);
		}
		if (isDebuging && delta > 7) {
			forDebugHolder();
			isDebugPlaying = true;
		}
		// Only the head starts now; the rest wait for onCompletion. If no segment covers the page,
		// nothing plays and the old player stays paused.
		PlayerHolder poll = mHolders.poll();

		if (poll != null) {
			mCurrPlayer = poll.player;
			mCurrPlayer.play(poll.startMSec, poll.endMSec);
		}
	}

	/**
	 * Keeps the first 3000 ms of the first range and the last 3000 ms of the last range, and drops
	 * the ranges between them.
	 */
	private void forDebugHolder() {
		int size = mHolders.size();
		if (size > 1) {
			PlayerHolder firstHolder = mHolders.getFirst();
			firstHolder.endMSec = firstHolder.startMSec + 3000;
			PlayerHolder lastHolder = mHolders.getLast();
			lastHolder.startMSec = lastHolder.endMSec - 3000;
			mHolders.clear();
			mHolders.add(firstHolder);
			mHolders.add(lastHolder);
		} else if (size == 1) {
			PlayerHolder poll = mHolders.poll();
			PlayerHolder firstHolder = new PlayerHolder();
			firstHolder.player = poll.player;
			firstHolder.segment = poll.segment;
			firstHolder.startMSec = poll.startMSec;
			firstHolder.endMSec = poll.startMSec + 3000;
			mHolders.add(firstHolder);
			PlayerHolder lastHolder = new PlayerHolder();
			lastHolder.player = poll.player;
			lastHolder.segment = poll.segment;
			lastHolder.startMSec = poll.endMSec - 3000;
			lastHolder.endMSec = poll.endMSec;
			mHolders.add(lastHolder);
		}
	}

	private List<AudioSegment> getSegments(int pageIndex) {
		List<AudioSegment> segs = new ArrayList<AudioSegment>();
		for (AudioSegment segment : mSegments) {
			int[] range = segment.getRange();
			// Both bounds are inclusive; segments without a range are skipped, and the order
			// follows the audio's segment list.
			if (range != null && range[0] <= pageIndex && pageIndex <= range[1]) {
				segs.add(segment);
			}
		}
		return segs;
	}

	/**
	 * If the current player cannot resume, because it has finished, has reached its end or has not
	 * loaded yet, the page restarts after the usual delay.
	 */
	public void playContinue(int pageIndex) {
		if (!mCurrPlayer.playContinue()) {
			playNewPage(pageIndex);
		}
	}

	public void pause() {
		if (mCurrPlayer.isPlaying()) {
			mCurrPlayer.pause();
		}
	}

	public void destroy() {
		// The handler is shared by every AudioPlayer, so only this one's steps are dropped.
		sHandler.removeCallbacks(postPlay);
		sHandler.removeCallbacks(postRunnable);
		sHandler.removeCallbacksAndMessages(this);
		for (AudioPlayerApi player : mPlayers.values()) {
			player.destroy();
		}
		mEndPlayer.release();
	}

	public boolean isPlaying() {
		return mCurrPlayer.isPlaying();
	}

	public boolean isInterrupted() {
		return mCurrPlayer.isInterrupted();
	}

	@Override
	public void onCompletion(AudioPlayerApi player) {
		// The opening debug clip has just ended: the scan sound plays, and the closing clip starts
		// 1.5 s later under the this token, so play or destroy can cancel it.
		if (isDebugPlaying) {
			isDebugPlaying = false;
			mEndPlayer.play(mDebugSound, 1.0f, 1.0f, 1, 0, 1.0f);
			sHandler.postAtTime(new Runnable() {
				
				@Override
				public void run() {
					PlayerHolder poll = mHolders.poll();
					if (poll != null) {
						mCurrPlayer = poll.player;
						mCurrPlayer.play(poll.startMSec, poll.endMSec);
					} 
				}
			}, this, SystemClock.uptimeMillis() + 1500);

		} else {
			// Chains straight to the next range, on the thread that reported completion.
			PlayerHolder poll = mHolders.poll();
			if (poll != null) {
				mCurrPlayer = poll.player;
				mCurrPlayer.play(poll.startMSec, poll.endMSec);
			} else {
				// The queue is empty, so the page is done.
				mEndPlayer.play(mFlipSound, 1.0f, 1.0f, 1, 0, 1.0f);
				sHandler.post(postRunnable);
			}
		}
	}

	/**
	 * Empty here; it is reached through postRunnable once a page has finished.
	 */
	public void onPlayStatusChanged(boolean isPlaying) {

	}

	@Override
	public void onError(String message) {
		Log.e(TAG, message);
	}

	/**
	 * Both focus events replay the current page from its first range through play.
	 */
	@Override
	public void onInterrupted() {
		sHandler.post(postPlay);
	}

	@Override
	public void onResumePlay() {
		sHandler.post(postPlay);
	}

	private boolean isDebugPlaying;
	private boolean isDebuging;
	private int mDebugSound;

	public boolean isDebuging() {
		return isDebuging;
	}

	public void setDebuging(boolean isDebug) {
		isDebuging = isDebug;
		// The scan sound loads only on the first enable, while mDebugSound is not yet positive.
		if (isDebuging && mDebugSound <= 0) {
			mDebugSound = mEndPlayer.load(mActivity, R.raw.scan, 1);
		}
	}
}
