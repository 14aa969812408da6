/*
 * Lets the user pick preset books to add to the shelf from a grid, with all of them selected at
 * first. onAttach parses the bundled books.json into mPreBook, gives each book a numbered cover
 * asset and copies the list into mAddBooks, whose null slots mark deselected books. Taps toggle
 * slots and update the count label. The add button runs a background task that looks up each
 * selected ISBN, converts the first hit and copies the bundled cover to the book's cover path. It
 * sends the batch through UserInfoApi.addBook and, when that returns true, persists it merged with
 * the shelf; onPullBooks gets the result.
 */
package com.elvimex.playbook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvimex.playbook.R;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.data.IBookDataManager;
import com.elvimex.playbook.data.IUserManager;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.PresetBookInfo;
import com.elvimex.playbook.search.BookSearch;
import com.elvimex.playbook.util.DialogManager;
import com.elvimex.playbook.util.FileUtil;
import com.elvimex.playbook.util.GsonHelper;
import com.elvimex.playbook.util.Utils;
import com.elvimex.playbook.util.ViewUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 控制缺省绘本的显示
 */
public class PresetFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Host activity contract; onAttach casts the activity and takes both managers from it.
	 */
	public static interface OnPresetClickListener {

		IBookDataManager getBookDataManager();

		IUserManager getUserManager();

		void onCancel();

		void onPullBooks(List<BookInfo> books);
	}

	private OnPresetClickListener mListener;

	private IBookDataManager mDataManager;

	private IUserManager mUserManager;

	/**
	 * Parallel to mPreBook by position; a null slot means the book is not selected.
	 */
	private PresetBookInfo[] mAddBooks;

	private Dialog mProgress;

	private TextView mPullBooks; // 添加绘本

	private List<PresetBookInfo> mPreBook; // 所有的绘本信息

	/**
	 * Count of non-null slots in mAddBooks, kept in step by onItemClick.
	 */
	private int mAddSize; // 被选中的绘本数量

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (OnPresetClickListener) activity;
			mDataManager = mListener.getBookDataManager();
			mUserManager = mListener.getUserManager();
			try {
				// An IOException is only printed, which leaves mPreBook and mAddBooks null.
				String jsonData = Utils.loadFile("file:///android_asset/preset/books.json", activity);
				Gson gson = GsonHelper.getGson();
				Type listType = new TypeToken<List<PresetBookInfo>>() {
				}.getType();
				mPreBook = gson.fromJson(jsonData, listType);
				for (int i = 0; i < mPreBook.size(); i++) {
					PresetBookInfo book = mPreBook.get(i);
					// Covers are matched by list order: the first book gets 1.jpg, the second
					// 2.jpg, and so on.
					book.setAssetCover("file:///android_asset/preset/covers/" + (i + 1) + ".jpg");
				}

				mAddSize = mPreBook.size();
				// Every book starts selected, so the count equals the list size.
				mAddBooks = new PresetBookInfo[mAddSize];
				mAddBooks = mPreBook.toArray(mAddBooks);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPresetClickListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.preset_layout, container, false);

		GridView grid = (GridView) layout.findViewById(R.id.book_grid);
		// A grid cell is reused for other books as it scrolls, so each bind dims it by the
		// selection of the book it now shows.
		PresetAdapter adapter = new PresetAdapter(getActivity(), mPreBook) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ViewUtil.setViewAlpha(view, mAddBooks[position] != null ? 1.0f : 0.3f);
				return view;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);

		mPullBooks = (TextView) layout.findViewById(R.id.add_books);
		mPullBooks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					convertLoad();
				}
			}
		});
		// The label starts with the full count, e.g. 12 for 12 preset books.
		mPullBooks.setText(getString(R.string.preset_add_f, mAddSize));

		layout.findViewById(R.id.add_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Cancel reloads the data before popping the fragment and notifying the host.
				mDataManager.initDatas(); // 重新读数据库
				getFragmentManager().popBackStack();
				if (mListener != null) {
					mListener.onCancel();
				}
			}
		});

		return layout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 跟整个book书籍对应
		PresetBookInfo pBook = mPreBook.get(position);

		// Selection is kept per book in mAddBooks: every book starts selected, so the first tap
		// deselects it. A deselected slot becomes null and its view dims to 0.3 alpha.
		boolean checked = mAddBooks[position] != null;
		if (checked) {
			mAddBooks[position] = null;
			ViewUtil.setViewAlpha(view, 0.3f);
			mAddSize--;
		} else {
			mAddBooks[position] = pBook;
			ViewUtil.setViewAlpha(view, 1.0f);
			mAddSize++;
		}

		// With zero selected the label switches to the other string, which is still given the
		// count.
		if (mAddSize > 0) {
			mPullBooks.setText(getString(R.string.preset_add_f, mAddSize));
		} else {
			mPullBooks.setText(getString(R.string.preset_add_continue, mAddSize));
		}

	}

	/**
	 * 添加绘本
	 */
	private void convertLoad() {

		// Stays shown until onPostExecute dismisses it.
		mProgress = new Dialog(getContext(), R.style.nullBgDialog);
		mProgress.setContentView(R.layout.progress_layout);
		mProgress.show();

		new AsyncTask<Void, String, List<BookInfo>>() {

			@Override
			protected List<BookInfo> doInBackground(Void... params) {

				List<BookInfo> books = new ArrayList<BookInfo>();

				// The same reload the cancel path does, here on the worker thread before
				// conversion.
				mDataManager.initDatas(); // 重新读数据库
				// A failed lookup or cover copy for one book is printed and skipped, and the loop
				// goes on with the rest.
				for (PresetBookInfo netBook : mAddBooks) {
					if (netBook == null) {
						continue;
					}
					try {
						// 映射到绘本的书籍信息
						List<BookInfo> netBooks = BookSearch.searchIsbn(getContext(), mUserManager.getLocalUser(),
								netBook.getIsbn());
						// Only the first search result is used; a null or empty result adds
						// nothing.
						if (netBooks != null && netBooks.size() > 0) {
							BookInfo book = mDataManager.convertBook(netBooks.get(0));
							books.add(book);

							String coverPath = book.getCoverPath();
							FileUtil.saveFile(coverPath, Utils.open(netBook.getAssetCover(), getActivity()));// 读取本地的存放到数据盒子中
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// If addBook returns false, books is still returned, but nothing is persisted
				// locally.
				try {
					// 将新抓取到的书籍存取

					if (UserInfoApi.addBook(mUserManager.getLocalUser(), books.toArray(new BookInfo[books.size()]))) { // 持久化

						// 合并新旧书籍数据
						List<BookInfo> shelfBooks = mDataManager.loadAllBooks();
						if (shelfBooks != null && shelfBooks.size() > 0) {
							// In the persisted list the new books come first and the shelf books
							// follow.
							books.addAll(shelfBooks);
						}

						mDataManager.persistBookInfos(books);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Shows the network error dialog on the UI thread; books becomes null, so
					// onPullBooks receives null.
					publishProgress(e.getMessage());
					books = null;
				}

				return books;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				DialogManager.showNetWorkErrorDialog(getContext(), null);
			}

			@Override
			protected void onPostExecute(List<BookInfo> books) {
				mProgress.dismiss();
				// Receives null when the save step threw.
				mListener.onPullBooks(books);
			}

		}.execute();
	}
}
