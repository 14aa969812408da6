/*
 * Adapts the play fragment's audio description into the list of media files an AutoPlayView plays
 * in sequence, and forwards every container callback to that view. When the audio type is 1 or
 * more, each located file is played whole. Otherwise each segment keeps its page-offset map and
 * voice markers. An anonymous AutoPlayView subclass then overrides choicePlayer to play only the
 * byte range between a segment's first and last markers, stretching the first segment to the file
 * start and the last to the file end.
 */
package com.elvimex.playbook.activity;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elvimex.playbook.model.AudioSegment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AutoPlayManager implements IPlayContainer
{
	private AutoPlayView mPlayView;

	public AutoPlayManager(final PlayFragment fragment)
	{
		// Type 1 or greater takes the plain file list; 0 or any negative type takes the segment
		// list.
		if ( fragment.mAudioInfo.getType() >= 1 )
		{
			mPlayView = new AutoPlayView(fragment, createMediaFiles(fragment.mAudioInfo.getLocateFiles()));
		}
		else
		{
			mPlayView = new AutoPlayView(fragment, createAudioSegmentFile(fragment.mAudioInfo.getSegments()))
			{
				protected void choicePlayer(int index)
				{
					mCurrSegment = getMediaFile(index);
					AudioSegmentFile mediaFile = (AudioSegmentFile) mCurrSegment;
					Map<Float, Long> map = mediaFile.pageOffsets;
					if ( map != null )
					{
						List<Float> list = mediaFile.voiceMarker;
						// The first and last markers must both be keys in the offset map, and the
						// marker list must be non-empty. For example, markers [1.0, 2.5] mapped to
						// 4000 and 9000 give bytes 4000 to 9000, which prepareSoundFile turns into
						// a length of 5000.
						long start = map.get(list.get(0));
						long end = map.get(list.get(list.size() - 1));
						if ( index == 0 )
						{
							start = 0;
						}
						if ( index == getMediaFilesCount() - 1 )
						{
							// The file length in bytes becomes the end offset, so the last segment
							// plays to the end of its file rather than stopping at its last
							// marker.
							end = new File(mCurrSegment.file).length();
						}
						prepareSoundFile(mCurrSegment, start, end);
					}
					else
					{
						// A segment without page offsets is played as a whole file.
						prepareSoundFile(mCurrSegment, 0, -1);
					}
				}
			};
		}
	}

	private List<AutoPlayView.MediaFile> createAudioSegmentFile(List<AudioSegment> segments)
	{
		List<AutoPlayView.MediaFile> list = new ArrayList<AutoPlayView.MediaFile>();
		for (AudioSegment seg : segments)
		{
			AudioSegmentFile media = new AudioSegmentFile();
			media.file = seg.getSoundFile();
			media.pageOffsets = seg.getPageOffsets();
			media.voiceMarker = seg.getVoiceMarker();
			list.add(media);
		}
		return list;
	}

	private List<AutoPlayView.MediaFile> createMediaFiles(List<String> files)
	{
		List<AutoPlayView.MediaFile> list = new ArrayList<AutoPlayView.MediaFile>();
		for (String sound : files)
		{
			AutoPlayView.MediaFile media = new AutoPlayView.MediaFile();
			media.file = sound;
			list.add(media);
		}
		return list;
	}

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		mPlayView.onCreateView(inflater, container);
	}

	@Override
	public void onPlayBtnClicked()
	{
		mPlayView.onPlayBtnClicked();
	}

	@Override
	public void onBackClicked()
	{
		mPlayView.onBackClicked();
	}

	@Override
	public void onMenuClicked()
	{
		mPlayView.onMenuClicked();
	}

	@Override
	public void onDestroy()
	{
		mPlayView.onDestroy();
	}

	/**
	 * These extra fields carry each segment's byte offsets into the overridden choicePlayer.
	 */
	public static class AudioSegmentFile extends AutoPlayView.MediaFile
	{
		Map<Float, Long> pageOffsets;
		List<Float> voiceMarker;
	}
}
