/*
 * Binds RecordPageManager's four required views from the given source: the pager, the record
 * button, the tip text and the page indicator. Each view is cast to its field's type. A missing id
 * makes findRequiredView fail rather than leave a null field. reset sets all four fields back to
 * null.
 */
package com.elvimex.playbook.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.elvimex.playbook.R;
import com.elvimex.playbook.view.PageIndicatorView;

public class RecordPageManager$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, RecordPageManager target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager_view, "field 'mPager'");
    target.mPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.record, "field 'mRecorder'");
    target.mRecorder = view;
    view = finder.findRequiredView(source, R.id.record_tip, "field 'mRecordTip'");
    target.mRecordTip = (TextView) view;
    view = finder.findRequiredView(source, R.id.pager_indicator, "field 'mIndicator'");
    target.mIndicator = (PageIndicatorView) view;
  }

  public static void reset(RecordPageManager target) {
    target.mPager = null;
    target.mRecorder = null;
    target.mRecordTip = null;
    target.mIndicator = null;
  }
}
