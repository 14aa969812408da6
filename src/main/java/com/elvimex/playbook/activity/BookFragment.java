/*
 * Bookshelf screen: a grid of the user's books, a user icon and an add button that opens a
 * scan-or-search popup. The host activity must implement OnBookAddClickListener, which supplies
 * the data and user managers in onAttach and receives scan, search, delete and user-icon events.
 * onUserChanged loads the book list, creates the adapter on first use and refreshes the icon; a
 * callback from the user manager may later deliver another list, which is checked for books whose
 * making request has finished before the grid is updated. Tapping a book opens either the player
 * or a waiting screen depending on its making state.
 */
package com.elvimex.playbook.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.data.IBookDataManager;
import com.elvimex.playbook.data.IUserManager;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.util.CallBack;
import com.elvimex.playbook.util.DialogManager;
import com.elvimex.playbook.util.ViewUtil;
import com.elvimex.playbook.view.QuickAction;

import java.util.List;

public class BookFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private BookAdapter mAdapter;
	private GridView mGridView;
	/**
	 * Last list handed to the adapter; incoming lists are compared with it by reference to choose
	 * between swapping the list and only redrawing.
	 */
	private List<BookInfo> mBooks;
	private QuickAction mQuickAction;
	private LayoutInflater mInflater;
	private IBookDataManager mDataManager;
	private IUserManager mUserManager;
	private UserInfo mUserInfo;
	private OnBookAddClickListener mOnAddClicked;
	private View mMask;
	private ImageView mUserIcon;
	/**
	 * Screen density, used to turn dp into pixels: 16dp at density 2.0 is 32 pixels.
	 */
	private float dip;

	/**
	 * Fails fast with a clearer message if the host activity does not implement the listener; the
	 * managers are taken from it here, before onCreateView needs them.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mOnAddClicked = (OnBookAddClickListener) activity;
			mDataManager = mOnAddClicked.getBookDataManager();
			mUserManager = mOnAddClicked.getUserManager();
			dip = activity.getResources().getDisplayMetrics().density;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBookAddClickListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View rootView = inflater.inflate(R.layout.activity_main, container, false);
		mGridView = (GridView) rootView.findViewById(R.id.book_grid);
		mGridView.setEmptyView(rootView.findViewById(R.id.shelf_empty));
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		mUserIcon = (ImageView) rootView.findViewById(R.id.user_info);

		// The adapter is made inside onUserChanged, so it can be attached to the grid only after
		// that call.
		if (mUserManager != null) {
			mUserInfo = mUserManager.getLocalUser();
			onUserChanged();
			mGridView.setAdapter(mAdapter);
		}

		View add = rootView.findViewById(R.id.add_books);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddType(v);
			}
		});

		rootView.findViewById(R.id.user_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnAddClicked.onUserClicked();
			}
		});

		mMask = rootView.findViewById(R.id.bg_mask);
		mMask.setVisibility(View.GONE);
		return rootView;
	}

	/**
	 * Hands the list to the adapter, which keeps the reference and redraws.
	 */
	private synchronized void notifyDataChange(List<BookInfo> books) {
		mAdapter.setBooks(books);
	}

	public void onUserChanged() {
		if (mUserManager != null) {
			// The returned list is used right away; the callback may later bring another list,
			// which is first scanned for finished requests and only swapped in when it is a
			// different object.
			List<BookInfo> books = mUserManager.loadUserBooks(new CallBack<List<BookInfo>>() {
				@Override
				public void doCallBack(List<BookInfo> books) {
					if (books != null) {
						checkHasBookChanged(books);
						if (mBooks != books) {
							notifyDataChange(books);
						}
						mBooks = books;
					}
				}
			}, null);

			// The grid doubles as the adapter's root view for finding cells by tag.
			if (mAdapter == null) {
				mBooks = books;
				mAdapter = new BookAdapter(getActivity(), mGridView, books);
			} else if (mBooks != books) {
				mBooks = books;
				notifyDataChange(books);
			} else {
				mAdapter.notifyDataSetChanged();
			}

			if (mUserManager.isUserLogined()) {
				// Logged in: narrower side padding and a default icon, then the head image is
				// fetched and cropped to a circle when it arrives.
				mUserIcon.setPadding((int) (16 * dip), 0, (int) (10 * dip), 0);
				mUserIcon.setImageResource(R.drawable.ic_user_small);
				mDataManager.getBookCover(mUserManager.getLocalUser().getHeadImgUrl(), new CallBack<Bitmap>() {
					@Override
					public void doCallBack(Bitmap value) {
						if (value != null) {
							Bitmap bitmap = ViewUtil.getCircleBitmap(value, 0, 0);
							mUserIcon.setImageBitmap(bitmap);
						}
					}
				});
			} else {
				int padding = (int) (16 * dip);
				mUserIcon.setPadding(padding, padding, padding, padding);
				mUserIcon.setImageResource(R.drawable.ic_login);
			}
		}
	}

	/**
	 * Runs only once the adapter exists; reloads all books, then redraws the user area when the
	 * stored user is missing or no longer equal to the local user.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mDataManager != null && mUserManager != null && mAdapter != null) {
			List<BookInfo> books = mDataManager.loadAllBooks();
			if (mBooks != books) {
				mBooks = books;
				notifyDataChange(books);
			} else {
				mAdapter.notifyDataSetChanged();
			}
			if (mUserManager != null) {
				UserInfo userInfo = mUserManager.getLocalUser();
				if (mUserInfo == null || !mUserInfo.equals(userInfo)) {
					mUserInfo = userInfo;
					// A logged-out user only gets the login icon; the book list is not reloaded
					// through onUserChanged.
					if (mUserManager.isUserLogined()) {
						onUserChanged();
					} else {
						int padding = (int) (16 * dip);
						mUserIcon.setPadding(padding, padding, padding, padding);
						mUserIcon.setImageResource(R.drawable.ic_login);
					}
				}
			}
		}
	}

	/**
	 * Host contract: scan and search come from the add popup, delete from the long-press dialog,
	 * user clicks from the icon, and the two managers are read in onAttach.
	 */
	public interface OnBookAddClickListener {
		void onScanClicked();

		void onSearchClicked();

		void onDeleteBook(BookInfo book);

		IBookDataManager getBookDataManager();

		IUserManager getUserManager();

		void onUserClicked();
	}

	/**
	 * The popup is rebuilt on every tap; both entries dismiss it before calling the host.
	 */
	@SuppressLint("InflateParams")
	private void showAddType(View v) {
		View contentView = mInflater.inflate(R.layout.quickaction_layout, null);

		contentView.findViewById(R.id.book_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				mOnAddClicked.onScanClicked();
			}
		});

		contentView.findViewById(R.id.book_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.dismiss();
				mOnAddClicked.onSearchClicked();
			}
		});

		// Overriding dismiss fades the mask out however the popup closes, not only after a menu
		// choice.
		mQuickAction = new QuickAction(getActivity(), R.style.PopupAnimation, contentView) {
			@Override
			public void dismiss() {
				super.dismiss();
				mMask.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
				mMask.setVisibility(View.GONE);
			}
		};

		mQuickAction.show(v);

		mMask.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
		mMask.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The chosen book is stored in the application as the current book for the next screen.
		BookInfo book = (BookInfo) parent.getAdapter().getItem(position);
		((BookApplication) getActivity().getApplication()).setCurrBook(book);
		boolean showMaking = book.getMakeType() == BookInfo.MAKE_TYPE_MAKING;
		// A request that has timed out counts as made, and the model is updated to match.
		if (showMaking && book.getExtra().isRequestTimeOut()) {
			book.setMakeType(BookInfo.MAKE_TYPE_MADE);
			showMaking = false;
		}
		// Opens the player when the book isn't making and either has a request or a non-negative
		// checked value, passing its make type as makingState; otherwise opens the waiting screen.
		if (!showMaking && (book.getExtra().isRequesting() || book.getChecked() >= 0)) {
			Intent intent = new Intent(getActivity(), PlayActivity.class);
			intent.putExtra("makingState", book.getMakeType());
			getActivity().startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), WantListenerActivity.class);
			getActivity().startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final BookInfo book = (BookInfo) parent.getAdapter().getItem(position);
		DialogManager.showDeleteBookDialog(getContext(), book, new Runnable() {
			@Override
			public void run() {
				mOnAddClicked.onDeleteBook(book);
			}
		}, null);
		// Returning true consumes the press so no item click follows.
		return true;
	}

	/**
	 * Each previously requesting book is matched by equality in the new list: if the match is not
	 * yet made and its checked value changed or its request timed out, it is marked made,
	 * otherwise making. With no earlier list only timeouts count. One new-message dialog covers
	 * the whole pass and is skipped while another dialog shows.
	 */
	private void checkHasBookChanged(List<BookInfo> newBooks) {
		if (newBooks != null) {
			boolean isShowNews = false;
			if (mBooks != null) {
				for (BookInfo bookInfo : mBooks) {
					if (bookInfo.getExtra().isRequesting()) {
						int index = newBooks.indexOf(bookInfo);
						if (index >= 0) {
							BookInfo newBook = newBooks.get(index);
							if (newBook.getMakeType() != BookInfo.MAKE_TYPE_MADE) {
								if (newBook.getChecked() != bookInfo.getChecked()
										|| newBook.getExtra().isRequestTimeOut()) {
									newBook.setMakeType(BookInfo.MAKE_TYPE_MADE);
									isShowNews = true;
								} else {
									newBook.setMakeType(BookInfo.MAKE_TYPE_MAKING);
								}
							}
						}
					}
				}
			} else {
				for (BookInfo bookInfo : newBooks) {
					if (bookInfo.getExtra().isRequesting() && bookInfo.getMakeType() != BookInfo.MAKE_TYPE_MADE
							&& bookInfo.getExtra().isRequestTimeOut()) {
						bookInfo.setMakeType(BookInfo.MAKE_TYPE_MADE);
						isShowNews = true;
					}

				}
			}
			if (isShowNews && !DialogManager.isDialogShowing()) {
				DialogManager.showNewMessageDialog(getContext(), null);
			}
		}
	}

}
