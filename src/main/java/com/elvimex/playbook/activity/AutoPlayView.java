/*
 * Plays an ordered list of media files as one continuous track with a single seek bar and time
 * display. Construction starts a preparation pass: each onPrepared call records the current file's
 * duration and prepares the next file. After the last file, onPrepared sets the total length,
 * flags isPreparedAll, and returns to the first file. From then on onPrepared and onSeekComplete
 * start playback, and onCompletion moves to the next file or shows the end layout. Positions
 * across files are mapped by summing earlier files' durations. The views from onCreateView must
 * exist before the pass reaches its last file, because that step writes to them.
 */
package com.elvimex.playbook.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.util.CallBack;
import com.elvimex.playbook.util.ViewUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AutoPlayView implements IPlayContainer, SeekBar.OnSeekBarChangeListener, View.OnClickListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener
{
	private AudioManager mAudioManager;
	private MediaPlayer mPlayer;
	private PlayFragment mFragment;
	private SimpleDateFormat mFormat = new SimpleDateFormat("mm:ss", Locale.CHINA);
	private TextView mCurrTimeView;
	private TextView mTotalTimeView;
	private Handler mUpdateHandler;
	private View mEndLayout;
	private View mPlayLayout;
	private ImageView mBookCover;
	private SeekBar mSeekBar;
	private boolean isInterrupted;
	private ImageView mPlayBtn;
	private View mPlayAgain;
	private View mPlayOther;
	private boolean isPreparedAll;
	private List<MediaFile> mSegments;
	protected MediaFile mCurrSegment;

	public AutoPlayView(PlayFragment fragment, List<MediaFile> segments)
	{
		mFragment = fragment;
		mUpdateHandler = new Handler();
		// 媒体播放服务
		mAudioManager = (AudioManager) fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
		// The application's shared player is reused, and setting the listeners here routes its
		// callbacks to this view, replacing any listeners set earlier.
		mPlayer = ((BookApplication) fragment.getActivity().getApplication()).getMediaPlayer();
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnSeekCompleteListener(this);

		mSegments = segments;
		mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Preparing index 0 starts the duration-gathering pass that onPrepared continues.
		choicePlayer(0);
	}

	/**
	 * A negative end plays the whole file; otherwise only bytes start to end. If an IOException
	 * occurs it is only logged and the player stays unprepared. The stream is closed on both paths.
	 */
	protected void prepareSoundFile(MediaFile media, long start, long end)
	{
		try (FileInputStream fis = new FileInputStream(media.file))
		{
			mPlayer.reset();
			if ( end < 0 )
			{
				mPlayer.setDataSource(fis.getFD());
			}
			else
			{
				mPlayer.setDataSource(fis.getFD(), start, end - start);
			}
			// The player keeps its own reference to the descriptor, so the stream may be closed
			// once setDataSource returns.
			mPlayer.prepare();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * seekTo(0) starts playback indirectly, because onSeekComplete calls play.
	 */
	public void start()
	{
		mPlayer.seekTo(0);
	}

	@Override
	public void onClick(View v)
	{
		if ( v == mPlayBtn )
		{
			onPlayBtnClicked();
		}
		else if ( v == mPlayAgain )
		{
			mPlayLayout.setVisibility(View.VISIBLE);
			mEndLayout.setVisibility(View.GONE);
			mPlayBtn.setVisibility(View.VISIBLE);
			MediaFile segment = mSegments.get(0);
			// The first file is prepared again only if it is not already loaded; in either case
			// seeking to 0 restarts playback through onSeekComplete.
			if ( mCurrSegment != segment )
			{
				mCurrSegment = segment;
				choicePlayer(0);
			}
			mPlayer.seekTo(0);
		}
		else if ( v == mPlayOther )
		{
			mFragment.getActivity().finish();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only drags update the time text here; during playback updateRunner sets both the bar and
		// the text.
		if ( fromUser )
		{
			mCurrTimeView.setText(getFormatTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Pausing stops updateRunner, so the bar does not move under the user's finger while
		// dragging.
		pause();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		int progress = seekBar.getProgress();
		int time = 0;
		// The progress value covers all files. Files that end at or before it are passed through
		// onCompletion, which loads the next file. For example, with durations 60000 and 90000 and
		// progress 75000, file 1 is loaded and the player seeks to 75000 - 150000 + 90000 = 15000.
		// If progress equals the total, the last onCompletion shows the end layout instead.
		for (int i = 0; i < mSegments.size(); i++)
		{
			MediaFile seg = mSegments.get(i);
			time += seg.duration;
			if ( progress >= time )
			{
				mCurrSegment = seg;
				onCompletion(mPlayer);
			}
			else
			{
				if ( mCurrSegment != seg )
				{
					mCurrSegment = seg;
					choicePlayer(i);
				}
				mPlayer.seekTo(progress - time + seg.duration);
				break;
			}
		}
	}

	/**
	 * The base version loads the whole file; subclasses can override it to play a byte range.
	 */
	protected void choicePlayer(int index)
	{
		mCurrSegment = getMediaFile(index);
		prepareSoundFile(mCurrSegment, 0, -1);
	}

	public MediaFile getMediaFile(int index)
	{
		return mSegments.get(index);
	}

	public int getMediaFilesCount()
	{
		return mSegments.size();
	}

	public void onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		inflater.inflate(R.layout.play_auto, container, true);
		mPlayLayout = container.findViewById(R.id.auto_play_layout);
		mEndLayout = container.findViewById(R.id.play_end_layout);
		mBookCover = (ImageView) mPlayLayout.findViewById(R.id.book_cover);
		TextView audioAuthor = (TextView) mPlayLayout.findViewById(R.id.audio_author);
		audioAuthor.setText(String.format("%s — %s", mFragment.mAudioInfo.getAnchor(), mFragment.mBookInfo.getName()));
		mSeekBar = (SeekBar) mPlayLayout.findViewById(R.id.play_seek);
		mCurrTimeView = (TextView) mPlayLayout.findViewById(R.id.current_time);
		mTotalTimeView = (TextView) mPlayLayout.findViewById(R.id.total_time);
		mSeekBar.setOnSeekBarChangeListener(this);

		mPlayAgain = mEndLayout.findViewById(R.id.play_again);
		mPlayOther = mEndLayout.findViewById(R.id.play_other);
		mPlayAgain.setOnClickListener(this);
		mPlayOther.setOnClickListener(this);

		mPlayLayout.setVisibility(View.VISIBLE);
		mEndLayout.setVisibility(View.GONE);

		// 播放暂停按钮
		mPlayBtn = (ImageView) container.findViewById(R.id.play);
		mPlayBtn.setOnClickListener(this);
		loadImage();
	}

	private void loadImage()
	{
		BookApplication.getInstance().getBookManager().getBookCover(mFragment.mBookInfo.getCoverUrl(), new CallBack<Bitmap>()
		{

			@Override
			public void doCallBack(Bitmap bitmap)
			{
				// A null bitmap leaves the cover image unchanged.
				if ( bitmap != null )
				{
					BitmapDrawable drawable = new BitmapDrawable(mBookCover.getResources(), bitmap);
					ViewUtil.scaleFixHeightImage(mBookCover, drawable);
				}
			}
		});
	}

	public void onPlayBtnClicked()
	{
		// After onDestroy the player reference is null, so clicks on the button do nothing.
		if ( mPlayer != null )
		{
			if ( mPlayer.isPlaying() )
			{
				pause();
			}
			else
			{
				play();
			}
		}
	}

	private void pause()
	{
		mUpdateHandler.removeCallbacks(updateRunner);
		mPlayer.pause();
		mPlayBtn.setImageResource(R.drawable.play_selector);
	}

	private void play()
	{
		requestFocus();
		// Removing any pending runner before posting keeps a single once-per-second update loop
		// running. Playback starts whatever requestFocus returns.
		mUpdateHandler.removeCallbacks(updateRunner);
		mPlayer.start();
		mUpdateHandler.post(updateRunner);
		mPlayBtn.setImageResource(R.drawable.pause_selector);
	}

	private Runnable updateRunner = new Runnable()
	{

		@Override
		public void run()
		{
			// Adding the base time turns the position inside the current file into the overall
			// position. The runner posts itself again every second until pause or onDestroy
			// removes it.
			int time = mPlayer.getCurrentPosition();
			time += getBaseTime();
			mCurrTimeView.setText(getFormatTime(time));
			mSeekBar.setProgress(time);
			mUpdateHandler.postDelayed(updateRunner, 1000);
		}
	};

	/**
	 * This sums the durations of files before the current one; with durations 60000 and 90000 and
	 * the second file current, it returns 60000. If the current file is not in the list, it
	 * returns the total of all durations.
	 */
	private int getBaseTime()
	{
		int time = 0;
		for (MediaFile seg : mSegments)
		{
			if ( mCurrSegment == seg )
			{
				break;
			}
			time += seg.duration;
		}
		return time;
	}

	private boolean requestFocus()
	{
		int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public void onBackClicked()
	{
		onDestroy();
		mFragment.getFragmentManager().popBackStack();
	}

	public void onMenuClicked()
	{
	}

	public void onDestroy()
	{
		mUpdateHandler.removeCallbacks(updateRunner);
		// Stopping and resetting the shared player and dropping this reference makes later clicks
		// and focus changes skip the player.
		if ( mPlayer != null )
		{
			mPlayer.stop();
			mPlayer.reset();
			mPlayer.setOnPreparedListener(null);
			mPlayer.setOnSeekCompleteListener(null);
			mPlayer.setOnErrorListener(null);
			mPlayer = null;
		}
		mAudioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// A transient loss pauses playback and remembers it, so that regaining focus resumes it. A
		// permanent loss also pauses, but clears the flag, so focus coming back later does not
		// restart playback.
		if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT )
		{
			if ( mPlayer != null && mPlayer.isPlaying() )
			{
				pause();
				isInterrupted = true;
			}
		}
		else if ( focusChange == AudioManager.AUDIOFOCUS_GAIN )
		{
			if ( isInterrupted )
			{
				if ( mPlayer != null )
				{
					play();
				}
			}
			isInterrupted = false;
		}
		else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS )
		{
			mAudioManager.abandonAudioFocus(this);
			if ( mPlayer != null && mPlayer.isPlaying() )
			{
				pause();
				isInterrupted = false;
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		int index = mSegments.indexOf(mCurrSegment);
		// The next file's onPrepared starts it, because isPreparedAll is already true by then.
		// After the last file the end layout fades in, and the play button is hidden.
		if ( index < mSegments.size() - 1 )
		{
			choicePlayer(index + 1);
		}
		else
		{
			Animation anim = AnimationUtils.loadAnimation(mEndLayout.getContext(), R.anim.fade_in);
			mEndLayout.startAnimation(anim);
			mEndLayout.setVisibility(View.VISIBLE);
			anim = AnimationUtils.loadAnimation(mPlayLayout.getContext(), R.anim.fade_out);
			mPlayLayout.startAnimation(anim);
			mPlayLayout.setVisibility(View.GONE);
			mPlayBtn.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if ( isPreparedAll )
		{
			play();
		}
		else
		{
			// The position is read before the next file is prepared, so the time label shows the
			// last prepared file's current position.
			int time = mp.getCurrentPosition();
			mCurrSegment.duration = mp.getDuration();
			int index = mSegments.indexOf(mCurrSegment);
			if ( index < mSegments.size() - 1 )
			{
				choicePlayer(index + 1);
			}
			else
			{
				isPreparedAll = true;
				// For example, durations 60000, 90000 and 30000 give a seek-bar maximum of 180000
				// ms. With one file the current file is already the first and plays at once;
				// otherwise the first file is prepared again and its onPrepared plays it.
				int total = 0;
				for (MediaFile seg : mSegments)
				{
					total += seg.duration;
				}

				mCurrTimeView.setText(getFormatTime(time));
				mTotalTimeView.setText(getFormatTime(total));
				mSeekBar.setMax(total);
				MediaFile seg = mSegments.get(0);
				if ( mCurrSegment == seg )
				{
					play();
				}
				else
				{
					choicePlayer(0);
				}
			}
		}
	}

	/**
	 * Milliseconds are formatted in UTC with only minutes and seconds shown, so 3725000 ms reads
	 * 02:05 in any time zone.
	 */
	private String getFormatTime(int time)
	{
		Date date = new Date(time);
		return mFormat.format(date);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		// Every completed seek resumes playback, including seeks from start, from play-again and
		// from a finished drag.
		play();
	}

	public static class MediaFile
	{
		/**
		 * This holds the length in milliseconds, which stays 0 until the preparation pass reaches
		 * that file.
		 */
		int duration;
		String file;
	}
}
