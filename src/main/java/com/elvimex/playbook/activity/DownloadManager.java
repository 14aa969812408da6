/*
 * Download panel for the play screen: once its view is built it fetches the sound file of the
 * fragment's audio and shows percentage progress. On success the book is saved again if the data
 * manager still lists it; leaving through back or destroy cancels the transfer.
 */
package com.elvimex.playbook.activity;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.api.DownloadTask;
import com.elvimex.playbook.data.IBookDataManager;
import com.elvimex.playbook.model.AudioInfo;

public class DownloadManager implements IPlayContainer {

	private IBookDataManager mDataManager;
	private PlayFragment mPagerFragment;
	private TextView mProgressText;

	public DownloadManager(PlayFragment fragment) {
		mPagerFragment = fragment;
		mDataManager = BookApplication.getInstance().getBookManager();
	}

	private void startDownload(AudioInfo audioInfo) {
		mDataManager.getSoundFile(audioInfo, new DownloadTask.DownLoadResultCallBack() {
			@Override
			public void onSuccess() {
				// contains relies on BookInfo equality, so a book not on the shelf is not
				// persisted.
				if (mDataManager.loadAllBooks().contains(mPagerFragment.mBookInfo)) {
					mDataManager.persistBookInfo(mPagerFragment.mBookInfo);
				}
				onDownloadComplete();
			}

			@Override
			public void onLoading(long total, long current, long segmentSize, long downloadedCount) {
				float pace = 100f / segmentSize;
				float progress = 1f * current / total;
				// Progress across segments: with 4 segments, 1 done and half of the current one
				// loaded, (0.5 + 1) × 25 gives 37 percent.
				int value = (int) ((progress + downloadedCount) * pace);
				// The text changes only while the fragment is resumed.
				if (mPagerFragment.isResumed()) {
					mProgressText.setText(mPagerFragment.getString(R.string.downloading_format, value));
				}
			}

			@Override
			public void onFailure(String strMsg) {
				onDownloadError();
			}
		});
	}

	public void onDownloadError() {
	}

	public void onDownloadComplete() {
	}

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		// Attaching to the container lets the progress text be found through it.
		inflater.inflate(R.layout.download_layout, container, true);
		mProgressText = (TextView) container.findViewById(R.id.progress_text);
		startDownload(mPagerFragment.mAudioInfo);
	}

	@Override
	public void onPlayBtnClicked() {
		// Do nothing
	}

	@Override
	public void onBackClicked() {
		mDataManager.cancelDownload();
		mPagerFragment.getFragmentManager().popBackStack();
	}

	@Override
	public void onMenuClicked() {
		// Do nothing
	}

	@Override
	public void onDestroy() {
		mDataManager.cancelDownload();
	}

}
