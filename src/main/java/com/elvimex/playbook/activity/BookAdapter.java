/*
 * Grid adapter that binds each book to a recycled cell showing its cover, title, a tag for
 * listenable books and a countdown ring while a making request is pending. Covers come first from
 * a soft-reference cache keyed by cover path, then from the file at that path, and last from the
 * asynchronous loader, whose callback finds the target image through its tag under the root view.
 * Once a request outlives its timeout, the book is marked made and a new-message dialog opens at
 * most once until that dialog's callback runs.
 */
package com.elvimex.playbook.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvimex.playbook.R;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.util.AsyncImageLoader;
import com.elvimex.playbook.util.DialogManager;
import com.elvimex.playbook.util.ViewUtil;
import com.elvimex.playbook.view.CircleProgressText;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class BookAdapter extends BaseAdapter {

	private List<BookInfo> mBooks;
	private AsyncImageLoader mImageLoader;
	private LayoutInflater mInflate;
	private Context mContext;
	/**
	 * Decoded covers keyed by cover file path; soft references let the garbage collector free them
	 * under memory pressure, so each lookup must check get() as well as the entry.
	 */
	private HashMap<String, SoftReference<Drawable>> drawableMap;
	/**
	 * View searched by tag when an asynchronous cover arrives; BookFragment passes its GridView.
	 */
	private View mRootView;
	/**
	 * Set when this adapter opens the timeout dialog and cleared by the dialog's callback, so
	 * repeated getView calls for expired books open it only once.
	 */
	private boolean isShowingDialog;
	/**
	 * Marker drawn left of the title of a book whose request has expired, loaded once here rather
	 * than per cell.
	 */
	private Drawable mTipsDrawable;

	public BookAdapter(Context context, View rootView, List<BookInfo> objects) {
		mContext = context;
		mInflate = LayoutInflater.from(context);
		mRootView = rootView;
		mBooks = objects;
		drawableMap = new HashMap<String, SoftReference<Drawable>>();
		mTipsDrawable = context.getResources().getDrawable(R.drawable.notify_book_point);
	}

	/**
	 * Keeps the given list reference and redraws; a null list gives zero items.
	 */
	public void setBooks(List<BookInfo> books) {
		mBooks = books;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mBooks != null ? mBooks.size() : 0;
	}

	@Override
	public BookInfo getItem(int position) {
		// Relies on getCount having returned a positive size, which needs mBooks to be non-null.
		return mBooks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every part of the cell is rebound on each call, since convertView may still show another
	 * book's title colour, progress ring or title marker.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflate.inflate(R.layout.grid_book_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.book_image);
		TextView name = (TextView) convertView.findViewById(R.id.book_name);
		View tag = convertView.findViewById(R.id.book_checked_tag);
		CircleProgressText progressTime = (CircleProgressText) convertView.findViewById(R.id.progress);

		// Height, placeholder and tag are reset because a recycled view keeps
		// the previous book's size, image and pending cover load.
		image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		image.setImageResource(R.drawable.book_cover_null_bg);
		image.setTag(null);
		BookInfo book = getItem(position);
		// A null or empty name falls back to the localized unknown-title string.
		if (book.getName() != null && book.getName().length() > 0) {
			name.setText(book.getName());
		} else {
			name.setText(mContext.getResources().getString(R.string.making_unknown_book_title));
		}

		int checkedType = book.getChecked();
		tag.setVisibility(checkedType == BookInfo.CAN_PAGE_LISTEN ? View.VISIBLE : View.GONE);

		String coverUrl = book.getCoverUrl();
		// The cover URL only gates the lookup; the cached and the read image both come from the
		// local cover path.
		if (coverUrl != null && coverUrl.length() > 0) {
			SoftReference<Drawable> drawable = drawableMap.get(book.getCoverPath());
			// The file is read again when there is no entry or the soft reference was cleared; a
			// failed read leaves the reference empty or null, and a null decode is cached but
			// fails the next check, so either case falls through to the asynchronous loader.
			if (drawable == null || drawable.get() == null) {
				try (FileInputStream in = new FileInputStream(book.getCoverPath())) {
					drawable = new SoftReference<Drawable>(Drawable.createFromStream(in, "src"));
					drawableMap.put(book.getCoverPath(), drawable);
				} catch (IOException e) {
				}
			}

			if (drawable != null && drawable.get() != null) {
				ViewUtil.scaleFixWidthImage(image, drawable.get());
			} else {
				// Tagging the view with the book lets the callback find it later; if the cell is
				// rebound to another book its tag changes, findViewWithTag misses and the late
				// image is dropped.
				image.setTag(book);
				// Created once, on the first cover that needs it, from the image's context.
				if (mImageLoader == null)
					mImageLoader = new AsyncImageLoader(image.getContext());
				Drawable cachedImage = mImageLoader.loadDrawable(book, image.getLayoutParams().width,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable, Object tag) {
								ImageView imageViewByTag = (ImageView) mRootView.findViewWithTag(tag);
								if (imageViewByTag != null && imageDrawable != null) {
									ViewUtil.scaleFixWidthImage(imageViewByTag, imageDrawable);
								}
							}
						});
				// A non-null return means the loader already had the image, so it is applied now
				// instead of waiting for the callback.
				if (cachedImage != null) {
					ViewUtil.scaleFixWidthImage(image, cachedImage);
				}
			}
		}

		if (book.getExtra().isRequesting()) {
			// three days, in seconds
			int total = BookInfo.MAKING_TIME_OUT;
			progressTime.setMax(total);
			int endTime = (int) (System.currentTimeMillis() / 1000);
			int startTime = book.getExtra().getRequestSince();
			// Seconds elapsed since the request, with both values in whole epoch seconds.
			int time = endTime - startTime;

			if (time <= total) {
				progressTime.setVisibility(View.VISIBLE);
				// The ring never shows less than a tenth of the total: with a total of 1000, an
				// elapsed 40 shows 100, while 300 shows 300.
				progressTime.setProgress(time * 1f / total > 0.1f ? time : (int) (total * 0.1f));
				progressTime.setText(getFormatTime(total - time));
				name.setCompoundDrawables(null, null, null, null);
				name.setTextColor(0xff999999);
			} else {
				// Opens the dialog only if this adapter hasn't already, the book was not yet made
				// and no other dialog is up.
				if (!isShowingDialog && book.getMakeType() != BookInfo.MAKE_TYPE_MADE
						&& !DialogManager.isDialogShowing()) {
					DialogManager.showNewMessageDialog(mContext, new Runnable() {
						@Override
						public void run() {
							isShowingDialog = false;
						}
					});
					isShowingDialog = true;
				}
				// Marking the model made means later binds of this book skip the dialog.
				book.setMakeType(BookInfo.MAKE_TYPE_MADE);
				progressTime.setVisibility(View.GONE);
				name.setCompoundDrawablesWithIntrinsicBounds(mTipsDrawable, null, null, null);
				name.setTextColor(0xffff553a);
			}
		} else {
			progressTime.setVisibility(View.GONE);
			name.setTextColor(0xff462005);
			name.setCompoundDrawables(null, null, null, null);
		}

		return convertView;
	}

	/**
	 * Whole hours in the remaining seconds, never below one: 7200 gives 2, and 1800 gives 1 rather
	 * than 0.
	 */
	private String getFormatTime(final int second) {
		int hh = second / 3600;
		if (hh <= 0)
			hh = 1;
		return mContext.getString(R.string.making_book_hour_f, hh);
	}

}
