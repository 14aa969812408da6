/*
 * Screen listing comments on one book, titled with the book's name and closed by its back button,
 * which pops the fragment back stack. The book travels as JSON in the arguments so it survives the
 * fragment being rebuilt.
 */
package com.elvimex.playbook.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvimex.playbook.R;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.util.GsonHelper;

public class BookCommentFragment extends Fragment implements View.OnClickListener {

	private View mBack;
	private BookInfo mBookInfo;
	private BookCommentAdapter mAdapter;

	/**
	 * The framework creates the fragment again with this constructor; the book comes back from
	 * the arguments.
	 */
	public BookCommentFragment() {
	}

	/**
	 * Keeps the book for immediate use and also stores its Gson JSON under "book" for recreation.
	 */
	public BookCommentFragment(BookInfo info) {
		mBookInfo = info;
		Bundle args = new Bundle();
		args.putString("book", GsonHelper.getGson().toJson(info));
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.book_comment, container, false);
		TextView title = (TextView) view.findViewById(R.id.title);
		// The field is empty only after recreation through the empty constructor; the book is then
		// parsed from the saved JSON.
		if (mBookInfo == null) {
			mBookInfo = GsonHelper.getGson().fromJson(getArguments().getString("book"), BookInfo.class);
		}
		String titleS = getResources().getString(R.string.comment_title_f, mBookInfo.getName());
		title.setText(titleS);
		mBack = view.findViewById(R.id.back);
		mBack.setOnClickListener(this);

		ListView listView = (ListView) view.findViewById(R.id.comment_list);
		listView.setAdapter(mAdapter);
		return view;
	}

	@Override
	public void onClick(View v) {
		getFragmentManager().popBackStack();
	}

}
