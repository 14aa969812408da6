/*
 * Hosts the player screen for the book and audio that the attached activity supplies, and swaps
 * one of three play containers into a shared view group. onAttach reads the book, the audio and
 * the mode flags from the activity. onCreateView inflates the chrome once, then picks the
 * download, auto-play or paged container, which receives back and menu clicks through
 * mCurrPlayContainer. When a download completes, its callback clears the group's extra children
 * and switches to the mode the flags choose. Reading events go to Collection.sendData as maps of
 * action and book details.
 */
package com.elvimex.playbook.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.model.AudioInfo;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.util.Collection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayFragment extends Fragment implements View.OnClickListener {

	/**
	 * Callbacks the host activity must implement; onAttach casts the activity to this and reads
	 * the first four values once.
	 */
	public static interface PlayFragmentListener {
		BookInfo getCurrBook();

		AudioInfo getCurrAudio();

		boolean isNeedToDownload();

		boolean isAutoPlay();

		void onDownloadError();

		void onMenuClicked(List<String> texts, int index);
	}

	LayoutInflater mInflater;
	BookInfo mBookInfo;
	AudioInfo mAudioInfo;

	private PlayFragmentListener mMenuListener;

	/**
	 * The container that receives back and menu clicks and onDestroy; each init method sets it
	 * before that container's view is created.
	 */
	private IPlayContainer mCurrPlayContainer;
	private boolean needDownloadSoundFile;
	private boolean isAutoPlay;
	private DownloadManager mDownloadManager;// 下载
	private AutoPlayManager mAutoPlay;
	private PagePlayManager mPagePlay;
	private View mRoot;
	private View mBack;
	private View mMenu;
	private ViewGroup mContainer;
	private TextView mTitle;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host without the interface fails here, and the catch rethrows with the activity
			// named.
			mMenuListener = (PlayFragmentListener) activity;
			mBookInfo = mMenuListener.getCurrBook();
			mAudioInfo = mMenuListener.getCurrAudio();
			isAutoPlay = mMenuListener.isAutoPlay();
			needDownloadSoundFile = mMenuListener.isNeedToDownload();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement PlayFragmentListener");
		}
	}

	/**
	 * Builds the download container once and reuses it; its callbacks use mContainer and
	 * mInflater, so they rely on onCreateView having run first.
	 */
	private void initDownloadFile() {
		if (mDownloadManager == null) {

			mDownloadManager = new DownloadManager(this) {

				@Override
				public void onDownloadError() {
					if (mMenuListener != null) {
						mMenuListener.onDownloadError();
					}
				}

				@Override
				public void onDownloadComplete() {
					// Keeps child 0 of the play container and removes the rest, e.g. with 3
					// children, views 1 and 2 go before the play view is added.
					mContainer.removeViews(1, mContainer.getChildCount() - 1);

					needDownloadSoundFile = false;

					if (isAutoPlay) {
						initAutoPlay();
					} else {
						initPagePlay();
					}

					// mCurrPlayContainer now points at the container just chosen, so its view is
					// built into the cleared group.
					mCurrPlayContainer.onCreateView(mInflater, mContainer);
				}
			};
		}

		mCurrPlayContainer = mDownloadManager;
		inDownloadStatus();
	}

	private void initAutoPlay() {
		if (mAutoPlay == null) {
			mAutoPlay = new AutoPlayManager(this);
		}

		mCurrPlayContainer = mAutoPlay;
		inAutoPlayStatus();

		sendCollectionPlayType(isAutoPlay);
	}

	/**
	 * sendCollection(1) runs only when the paged container is first built, so page 1 is reported
	 * once.
	 */
	private void initPagePlay() {
		if (mPagePlay == null) {
			mPagePlay = new PagePlayManager(this, mMenuListener);

			sendCollection(1);
		}

		mCurrPlayContainer = mPagePlay;
		inPagePlayStatus();

		sendCollectionPlayType(isAutoPlay);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// On a later onCreateView the cached root is detached from its old parent and returned as
		// is, so no container is rebuilt and the mode is not chosen again.
		if (mRoot != null) {
			ViewGroup parent = (ViewGroup) mRoot.getParent();
			if (parent != null) {
				parent.removeView(mRoot);
			}
			return mRoot;
		}

		// Kept so the download callback can inflate the next container later.
		mInflater = inflater;

		mRoot = inflater.inflate(R.layout.play_root_layout, container, false);

		mBack = mRoot.findViewById(R.id.back);
		mBack.setOnClickListener(this);

		mMenu = mRoot.findViewById(R.id.menu);
		mMenu.setOnClickListener(this);

		mTitle = (TextView) mRoot.findViewById(R.id.title);
		mTitle.setText(mBookInfo.getName());
		mTitle.setOnClickListener(this);

		mContainer = (ViewGroup) mRoot.findViewById(R.id.play_container);
		// Download takes precedence over the play mode flag; each init method sets mMenu
		// visibility, so it must run after mMenu is found above.
		if (needDownloadSoundFile) {
			initDownloadFile();
			mDownloadManager.onCreateView(inflater, mContainer);
		} else if (isAutoPlay) {
			initAutoPlay();
			mAutoPlay.onCreateView(inflater, mContainer);
		} else {
			initPagePlay();
			mPagePlay.onCreateView(inflater, mContainer);
		}

		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void inDownloadStatus() {
		mMenu.setVisibility(View.INVISIBLE);
	}

	private void inAutoPlayStatus() {
		mMenu.setVisibility(View.INVISIBLE);
	}

	/**
	 * Only paged play shows the menu button.
	 */
	private void inPagePlayStatus() {
		mMenu.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// A title tap acts like back.
		if (v == mBack || v == mTitle) {
			mCurrPlayContainer.onBackClicked();
		} else if (v == mMenu) {
			mCurrPlayContainer.onMenuClicked();
		}
	}

	/**
	 * Jumps only in paged mode; does nothing if the paged container was never created.
	 */
	public void scrollToParagraph(int index) {
		if (mPagePlay != null) {
			mPagePlay.scrollToParagraph(index);
		}
	}

	/**
	 * Lets the current container run its onDestroy before the back press; onDestroy below calls it
	 * again later.
	 */
	public void onBeforeBackPressed() {
		if (mCurrPlayContainer != null) {
			mCurrPlayContainer.onDestroy();
		}
	}

	@Override
	public void onDestroy() {
		if (mCurrPlayContainer != null) {
			mCurrPlayContainer.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * A positive pageNum reports a page turn with its number; zero or negative reports that
	 * reading finished. Both carry the book name.
	 */
	public void sendCollection(int pageNum) {
		Map<String, Object> object = new HashMap<String, Object>();
		if (pageNum > 0) {
			object.put("action", "turnPage");
			object.put("pageNum", pageNum);

		} else {
			object.put("action", "finishRead");
		}
		object.put("bookName", mBookInfo.getName());
		Collection.sendData((BookApplication) getActivity().getApplication(), object);
	}

	/**
	 * Reports the start of reading with its mode; unlike sendCollection it carries no book name.
	 */
	public void sendCollectionPlayType(boolean isAutoPlay) {
		Map<String, Object> object = new HashMap<String, Object>();
		object.put("action", "beginRead");
		object.put("readMode", isAutoPlay ? "auto" : "paged");

		Collection.sendData((BookApplication) getActivity().getApplication(), object);
	}
}
