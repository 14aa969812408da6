/*
 * Finds four views by id in source and assigns each, cast to its field type, to the matching
 * PopupRecorder field. findRequiredView is given the field name to use in its error when an id is
 * absent. reset sets the same four fields back to null.
 */
package com.elvimex.playbook.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.elvimex.playbook.R;

public class PopupRecorder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.elvimex.playbook.view.PopupRecorder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.popup_text_tip, "field 'mTip'");
    target.mTip = (TextView) view;
    view = finder.findRequiredView(source, R.id.record_tip_icon, "field 'mTipIcon'");
    target.mTipIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.record_volume_left, "field 'mLeftVolume'");
    target.mLeftVolume = (ImageView) view;
    view = finder.findRequiredView(source, R.id.record_volume_right, "field 'mRightVolume'");
    target.mRightVolume = (ImageView) view;
  }

  public static void reset(com.elvimex.playbook.view.PopupRecorder target) {
    target.mTip = null;
    target.mTipIcon = null;
    target.mLeftVolume = null;
    target.mRightVolume = null;
  }
}
