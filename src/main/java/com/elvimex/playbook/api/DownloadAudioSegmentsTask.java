/*
 * Downloads each audio segment in a map keyed by local file path, replacing the base task's loop
 * over IFile arguments, which it ignores. For segments that carry voice markers it then parses the
 * downloaded sound file and records one byte offset per marker time in the segment's page-offset
 * map. It stops at the first download error and returns it; cancellation returns null.
 */
package com.elvimex.playbook.api;

import android.webkit.MimeTypeMap;

import com.elvimex.playbook.model.AudioSegment;
import com.elvimex.playbook.player.soundfile.CheapSoundFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DownloadAudioSegmentsTask extends DownloadTask {
	private Map<String, AudioSegment> mSegments;
	/**
	 * Used as the current index for progress reports; it is incremented even when a download
	 * fails.
	 */
	private int mDownloadedCount;

	public DownloadAudioSegmentsTask(Map<String, AudioSegment> segments,
			DownLoadResultCallBack callBack) {
		super(callBack);
		mSegments = segments;
	}

	@Override
	protected String doInBackground(IFile... files) {
		for (String localFile : mSegments.keySet()) {
			if (isCancelled()) {
				return null;
			}
			AudioSegment segment = mSegments.get(localFile);
			String error = downloadFile(segment.getUrl(), localFile, mSegments.size(), mDownloadedCount);
			mDownloadedCount++;
			if (error != null) {
				return error;
			}
			// 解析下载下来的声音文件的偏移量信息
			if (segment.getVoiceMarker() != null) {
				// Parsing happens only after the segment downloaded without error.
				parseSoundFile(segment);
			}
		}
		return null;
	}

	/**
	 * 获取音频文件的偏移量信息
	 * 
	 * @param segment
	 */
	private void parseSoundFile(AudioSegment segment) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(segment.getUrl());
		segment.setSoundFileType(extension);
		try {
			File soundFile = new File(segment.getSoundFile());
			CheapSoundFile sf = CheapSoundFile.create(soundFile, extension,
					new CheapSoundFile.ProgressListener() {
						public boolean reportProgress(double frac) {
							// Returning false stops parsing once the task is cancelled.
							return !isCancelled();
						}
					});
			if (sf != null) {
				// The map is created lazily, so offsets already in an existing map are kept and
				// overwritten per marker time.
				Map<Float, Long> offsets = segment.getPageOffsets();
				if (offsets == null) {
					segment.setPageOffsets(new HashMap<Float, Long>());
				}
				for (float time : segment.getVoiceMarker()) {
					long offset = sf.secondsToOffset((int) (time * 1000));
					segment.getPageOffsets().put(time, offset);
				}
			}
		} catch (IOException e) {
			// A parse failure is only printed, and the download still counts as successful.
			e.printStackTrace();
		}
	}

}
