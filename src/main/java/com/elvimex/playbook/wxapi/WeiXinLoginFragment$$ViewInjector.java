/*
 * Binds the login layout's login and back views to the fragment's click handlers; findRequiredView
 * fails if either id is absent, and reset has nothing to clear because no fields are injected.
 */
package com.elvimex.playbook.wxapi;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.elvimex.playbook.R;

public class WeiXinLoginFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WeiXinLoginFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.login, "method 'onLoginClicked'");
    // Debounced listeners ignore a click that follows too quickly, so a fast double tap does not
    // send two login requests.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onLoginClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClicked(p0);
        }
      });
  }

  public static void reset(WeiXinLoginFragment target) {
  }
}
