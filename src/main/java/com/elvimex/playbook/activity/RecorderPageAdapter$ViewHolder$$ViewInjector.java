/*
 * Binds the five views of one recorder page holder by id. The two tip views stay plain Views
 * because only their visibility changes, while the record list is a ViewGroup so record rows can
 * be added to it.
 */
package com.elvimex.playbook.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.elvimex.playbook.R;

public class RecorderPageAdapter$ViewHolder$$ViewInjector {
  /**
   * Each lookup fails with the quoted field description when the id is missing, and the casts
   * assume the page layout's widget types.
   */
  public static void inject(ButterKnife.Finder finder, final RecorderPageAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager_text, "field 'pageText'");
    target.pageText = (TextView) view;
    view = finder.findRequiredView(source, R.id.can_empty_tip, "field 'canEmptyTip'");
    target.canEmptyTip = view;
    view = finder.findRequiredView(source, R.id.list_title, "field 'listTitle'");
    target.listTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.list_empty_tip, "field 'listEmptyTip'");
    target.listEmptyTip = view;
    view = finder.findRequiredView(source, R.id.record_list, "field 'recordList'");
    target.recordList = (ViewGroup) view;
  }

  /**
   * Clears every bound view so the holder no longer keeps the page views.
   */
  public static void reset(RecorderPageAdapter.ViewHolder target) {
    target.pageText = null;
    target.canEmptyTip = null;
    target.listTitle = null;
    target.listEmptyTip = null;
    target.recordList = null;
  }
}
