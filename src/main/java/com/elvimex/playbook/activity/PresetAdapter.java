/*
 * Binds preset books into grid cells that show a cover, a name, a check tag and a hidden progress
 * bar. Covers load from each book's asset cover path and are cached by that path behind soft
 * references. The garbage collector may clear them under memory pressure, and they are loaded
 * again on the next bind.
 */
package com.elvimex.playbook.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvimex.playbook.R;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.PresetBookInfo;
import com.elvimex.playbook.util.ViewUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * preset 图书适配器
 */
public class PresetAdapter extends ArrayAdapter<PresetBookInfo> {

	private LayoutInflater mInflater;
	/**
	 * Keyed by cover path; an entry stays in the map even after its drawable is cleared.
	 */
	private Map<String, SoftReference<Drawable>> drawableMap = new HashMap<String, SoftReference<Drawable>>();

	public PresetAdapter(Context ctx, List<PresetBookInfo> objects) {
		super(ctx, 0, objects);
		mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.grid_book_item, parent, false);
		}
		ImageView img = (ImageView) view.findViewById(R.id.book_image);
		TextView name = (TextView) view.findViewById(R.id.book_name);

		PresetBookInfo book = getItem(position);

		// A missing entry or a cleared reference both make getView load the cover again itself.
		SoftReference<Drawable> cache = drawableMap.get(book.getAssetCover());
		// 使用软引用缓存
		if (cache == null || cache.get() == null) {
			cache = new SoftReference<Drawable>(ViewUtil.loadImageFromUrl(getContext(), book.getAssetCover()));
			drawableMap.put(book.getAssetCover(), cache);
		}
		ViewUtil.scaleFixWidthImage(img, cache.get());
		name.setText(book.getName());

		View checkTag = view.findViewById(R.id.book_checked_tag);
		// The check tag shows only for books whose checked value equals CAN_PAGE_LISTEN.
		checkTag.setVisibility(book.getChecked() == BookInfo.CAN_PAGE_LISTEN ? View.VISIBLE : View.GONE);

		View bar = view.findViewById(R.id.progress);
		// The grid item layout has a progress view, and this adapter always hides it.
		bar.setVisibility(View.GONE);

		return view;
	}
}
