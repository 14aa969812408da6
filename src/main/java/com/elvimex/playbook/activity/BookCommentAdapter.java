/*
 * List adapter that fills a recycled comment row with the author and text of the comment at each
 * position.
 */
package com.elvimex.playbook.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvimex.playbook.R;
import com.elvimex.playbook.model.Comment;

import java.util.List;

public class BookCommentAdapter extends ArrayAdapter<Comment> {

	private LayoutInflater mInflater;

	public BookCommentAdapter(Context context, List<Comment> objects) {
		// The resource id 0 is never used because getView always inflates book_comment_item
		// itself.
		super(context, 0, objects);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.book_comment_item, parent, false);
		}
		TextView author = (TextView) convertView.findViewById(R.id.comment_author);
		TextView content = (TextView) convertView.findViewById(R.id.comment_content);
		Comment comment = getItem(position);
		author.setText(comment.getAuthor());
		content.setText(comment.getContent());
		return convertView;
	}
}
