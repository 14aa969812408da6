/*
 * Lists paragraph strings and marks the one at the index given at construction with a visible play
 * icon and a highlight color, while every other row hides the icon and uses a second color.
 */
package com.elvimex.playbook.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvimex.playbook.R;

import java.util.List;

/**
 * 朗读列表适配器
 */
public class PlayListAdapter extends ArrayAdapter<String> {

	private LayoutInflater mInflate;
	private int mIndex;

	/**
	 * Resource id 0 is passed because getView inflates its own row layout.
	 */
	public PlayListAdapter(Context ctx, List<String> data, int index) {
		super(ctx, 0, data);

		mInflate = LayoutInflater.from(ctx);
		mIndex = index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflate.inflate(R.layout.play_list_item, parent, false);
		}
		View icon = view.findViewById(R.id.play_icon);
		TextView txt = (TextView) view.findViewById(R.id.paragraph);

		// Both branches set the icon and the color, since a recycled row may carry the other
		// state.
		if (position == mIndex) {
			icon.setVisibility(View.VISIBLE);
			txt.setTextColor(0xffff553a);
		} else {
			icon.setVisibility(View.INVISIBLE);
			txt.setTextColor(0xff755a32);
		}

		txt.setText(getItem(position));
		return view;
	}
}
