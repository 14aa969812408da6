/*
 * Binds the book list of a SelectBookFragment and routes clicks on the back view to its
 * onBackClick.
 */
package com.elvimex.playbook.activity;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.elvimex.playbook.R;

public class SelectBookFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SelectBookFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.search_list, "field 'mSelectList'");
    target.mSelectList = (ListView) view;
    // The wrapping listener filters rapid repeated clicks before calling onBackClick.
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onBackClick(
          p0
        );
      }
    });
  }

  /**
   * Clears only the list field; the back view keeps its click listener.
   */
  public static void reset(SelectBookFragment target) {
    target.mSelectList = null;
  }
}
