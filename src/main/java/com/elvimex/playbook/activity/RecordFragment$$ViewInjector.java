/*
 * Binds RecordFragment's views from the inflated source and wires its clicks. The finish view is
 * stored and forwards the clicked view to onFinishClicked. The content container and the progress
 * text are stored, and the back view only forwards to onBackClicked. reset clears the three stored
 * fields, but the click listeners stay on the views.
 */
package com.elvimex.playbook.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.elvimex.playbook.R;

public class RecordFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final RecordFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.finish, "field 'mFinish' and method 'onFinishClicked'");
    target.mFinish = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onFinishClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.content, "field 'mContentView'");
    target.mContentView = (ViewGroup) view;
    // The lookup is optional, so mProgressText is null when the layout has no progress_text view.
    view = finder.findOptionalView(source, R.id.progress_text);
    target.mProgressText = (TextView) view;
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onBackClicked();
        }
      });
  }

  public static void reset(RecordFragment target) {
    target.mFinish = null;
    target.mContentView = null;
    target.mProgressText = null;
  }
}
