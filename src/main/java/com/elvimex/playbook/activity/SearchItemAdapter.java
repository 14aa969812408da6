/*
 * Renders BookInfo rows for a list view: title, author, a cover image and a status label. Rows are
 * recycled through a ViewHolder stored as the row's tag. Each cover ImageView is tagged with its
 * book's id. When an image arrives later, the callback finds the view by that id under the root
 * view, so a row since reused for another book is not given the wrong cover. Until then a flat
 * grey placeholder fills the cover.
 */
package com.elvimex.playbook.activity;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvimex.playbook.R;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.util.AsyncImageLoader;
import com.elvimex.playbook.util.ViewUtil;

import java.util.List;

public class SearchItemAdapter extends ArrayAdapter<BookInfo> {
	private LayoutInflater mInflate;
	private AsyncImageLoader mImageLoader;
    private final ColorDrawable mDefaultDrawable;
    private View mRootView;
	
	public SearchItemAdapter(View rootView, List<BookInfo> objects) {
		// Resource 0 is passed because getView inflates its own row layout.
		super(rootView.getContext(), 0, objects);
        mRootView = rootView;
		mInflate = LayoutInflater.from(rootView.getContext());
		mImageLoader = new AsyncImageLoader(rootView.getContext());
        mDefaultDrawable = new ColorDrawable(0xfff0f0f0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder;
		// A fresh row is inflated and its child views cached only when there is no view to
		// recycle.
		if (convertView == null) {
			v = mInflate.inflate(R.layout.search_item, parent, false);
			holder = new ViewHolder();
			holder.cover = (ImageView) v.findViewById(R.id.book_cover);
			holder.title = (TextView) v.findViewById(R.id.book_title);
			holder.author = (TextView) v.findViewById(R.id.book_author);
            holder.tag = (TextView) v.findViewById(R.id.book_tag);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		BookInfo book = getItem(position);
		holder.title.setText(book.getName());
		holder.author.setText(book.getAuthor());

		holder.cover.setTag(book.getId());
		// The cover's laid-out width is the width the loader is asked to fit.
		int needW = holder.cover.getLayoutParams().width;
		Drawable draw = mImageLoader.loadDrawable(book, needW,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, Object tag) {
						BookInfo bookInfo = (BookInfo) tag;
                        // Looks the cover up by book id at delivery time. When no view under the
                        // root carries that id any more, the image is dropped.
                        ImageView view = (ImageView) mRootView.findViewWithTag(bookInfo.getId());
                        if (view != null && imageDrawable != null) {
                            ViewUtil.scaleFixWidthImage(view, imageDrawable);
                        }
					}
				});
		// A drawable returned at once is shown now; otherwise the placeholder fills the full
		// height until the callback runs.
		if (draw != null) {
            ViewUtil.scaleFixWidthImage(holder.cover, draw);
		} else {
            holder.cover.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.cover.setImageDrawable(mDefaultDrawable);
		}
        // Checked books (checked >= 1) get the checked label. Otherwise, books with audio show no
        // label, and books without audio get the no-sound label and a grey title.
        if (book.getChecked() >= 1) {
            holder.tag.setVisibility(View.VISIBLE);
            holder.tag.setBackgroundResource(R.drawable.checked_text_bg);
            holder.tag.setText(R.string.book_checked);
            holder.title.setTextColor(0xff462005);
        } else {
            if (book.getAudios() != null && book.getAudios().size() > 0) {
                holder.tag.setVisibility(View.GONE);
                holder.title.setTextColor(0xff462005);
            } else {
                holder.tag.setVisibility(View.VISIBLE);
                holder.tag.setBackgroundResource(R.drawable.no_sound_text_bg);
                holder.tag.setText(R.string.book_no_sound);
                holder.title.setTextColor(0xffa6a6a6);
            }
        }
		return v;
	}
	
	class ViewHolder {
		ImageView cover;
		TextView title;
		TextView author;
        TextView tag;
	}
	

}
