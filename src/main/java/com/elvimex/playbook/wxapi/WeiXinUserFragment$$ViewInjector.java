/*
 * Copies the profile layout's seven views into the fragment's fields and wires its back and logout
 * views to the fragment's handlers; reset nulls exactly those seven fields so the fragment holds
 * no references to the views afterwards.
 */
package com.elvimex.playbook.wxapi;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.elvimex.playbook.R;

public class WeiXinUserFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WeiXinUserFragment target, Object source) {
    View view;
    // Each lookup fails with the given description if the id is missing from the layout, and each
    // cast assumes the view type matches the field.
    view = finder.findRequiredView(source, R.id.user_nickname, "field 'mNickName'");
    target.mNickName = (TextView) view;
    view = finder.findRequiredView(source, R.id.user_image, "field 'mImage'");
    target.mImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.user_books, "field 'mBooks'");
    target.mBooks = (TextView) view;
    view = finder.findRequiredView(source, R.id.user_read_num, "field 'mReadNum'");
    target.mReadNum = (TextView) view;
    view = finder.findRequiredView(source, R.id.user_read_day, "field 'mReadDays'");
    target.mReadDays = (TextView) view;
    view = finder.findRequiredView(source, R.id.user_read_time, "field 'mReadTimes'");
    target.mReadTimes = (TextView) view;
    view = finder.findRequiredView(source, R.id.app_version, "field 'mVersion'");
    target.mVersion = (TextView) view;
    // The handlers take no view argument, so the clicked view p0 is dropped.
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.logout, "method 'onLogout'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onLogout();
        }
      });
  }

  /**
   * Only fields are cleared here; the click listeners belong to the views and are not touched.
   */
  public static void reset(WeiXinUserFragment target) {
    target.mNickName = null;
    target.mImage = null;
    target.mBooks = null;
    target.mReadNum = null;
    target.mReadDays = null;
    target.mReadTimes = null;
    target.mVersion = null;
  }
}
