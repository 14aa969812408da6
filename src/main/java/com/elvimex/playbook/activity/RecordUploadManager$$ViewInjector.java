/*
 * Binds the four progress and tip views of a RecordUploadManager by id from a source view, and
 * clears them again.
 */
package com.elvimex.playbook.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.elvimex.playbook.R;

public class RecordUploadManager$$ViewInjector {
  /**
   * Each lookup fails with the quoted field description if the id is absent from the source, and
   * each cast relies on the layout declaring the matching widget type.
   */
  public static void inject(ButterKnife.Finder finder, final RecordUploadManager target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.upload_tip1, "field 'mTip1'");
    target.mTip1 = (TextView) view;
    view = finder.findRequiredView(source, R.id.upload_tip2, "field 'mTip2'");
    target.mTip2 = (TextView) view;
    view = finder.findRequiredView(source, R.id.uploading_progress, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.uploading_progress_text, "field 'mUploadText'");
    target.mUploadText = (TextView) view;
  }

  /**
   * Drops the view references so the manager stops holding views after its layout is gone.
   */
  public static void reset(RecordUploadManager target) {
    target.mTip1 = null;
    target.mTip2 = null;
    target.mProgressBar = null;
    target.mUploadText = null;
  }
}
