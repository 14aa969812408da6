/*
 * Shows the player's paragraph list, opened with pageTexts and pageIndex arguments and a
 * PlayFragment as its target fragment. It clears the fullscreen flag the player set and scrolls
 * the current paragraph toward the middle once the list is laid out. A tap pops this fragment off
 * the back stack and tells the player to scroll to that paragraph; the close button only pops the
 * back stack.
 */
package com.elvimex.playbook.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvimex.playbook.R;

import java.util.List;

/**
 * 朗读列表
 */
public class PlayListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private PlayFragment mPlayPager;
	private List<String> mPageTexts;
	private int mIndex;
	private PlayListAdapter mAdapter;
	private ListView mListView;
	private int mSelectedIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPageTexts = getArguments().getStringArrayList("pageTexts");
		mIndex = getArguments().getInt("pageIndex");

		// The target fragment must be a PlayFragment, or the cast throws.
		mPlayPager = (PlayFragment) getTargetFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		View layout = inflater.inflate(R.layout.play_list_layout, container, false);

		mListView = (ListView) layout.findViewById(R.id.paragraph_list);

		// The adapter is kept when the view is recreated.
		if (mAdapter == null) {
			mAdapter = new PlayListAdapter(getActivity(), mPageTexts, mIndex);
		}
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Posted so that the first and last visible positions come from a laid-out list.
		mListView.post(new Runnable() {
			@Override
			public void run() {
				// 某屏中的item条数,用于防止跳转滑动到底的情况
				int visibleSize = mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition();

				// 已经在正中间了就不再调用
				if (mListView.getSelectedItemPosition() != mSelectedIndex) {
					// Puts the current row near the middle: index 10 with 6 visible rows selects
					// 7, while index 1 gives -2, which is clamped to 0.
					mSelectedIndex = mIndex - visibleSize / 2;
					mSelectedIndex = mSelectedIndex > 0 ? mSelectedIndex : 0;
					mListView.setSelection(mSelectedIndex);
				}
			}
		});

		layout.findViewById(R.id.close).setOnClickListener(this);

		return layout;
	}

	@Override
	public void onClick(View v) {
		getFragmentManager().popBackStack();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getFragmentManager().popBackStack();
		// position equals the paragraph index, since the adapter holds pageTexts in order.
		mPlayPager.scrollToParagraph(position);
	}
}
