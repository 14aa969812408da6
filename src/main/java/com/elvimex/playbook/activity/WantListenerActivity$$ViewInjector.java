/*
 * Binds the views of the want-listener layout to WantListenerActivity's fields and wires their
 * click handlers, then clears those fields again in reset. inject looks up each required view by
 * id from source through the ButterKnife finder, casts it to the field's type, and for clickable
 * views installs a listener that forwards to the activity method. The description string names the
 * field and method so that a missing view can be reported. inject must run after the layout is
 * set.
 */
package com.elvimex.playbook.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.elvimex.playbook.R;

public class WantListenerActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final WantListenerActivity target, Object source) {
        View view;
        // The title view is both the mTitle field and a back button, so it gets a cast and a
        // listener.
        view = finder.findRequiredView(source, R.id.title, "field 'mTitle' and method 'onBackClicked'");
        target.mTitle = (TextView) view;
        // The debouncing listener filters out rapid repeat clicks, so a double tap does not run
        // the handler twice.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(View p0) {
                        target.onBackClicked(p0);
                    }
                });
        target.mImage = (ImageView) finder.findRequiredView(source, R.id.image, "field 'mImage'");
        view = finder.findRequiredView(source, R.id.want_listener_tips, "field 'mTips'");
        target.mTips = (TextView) view;
        view = finder.findRequiredView(source, R.id.want_listener, "field 'mWant' and method 'onWantListenerClick'");
        target.mWant = (TextView) view;
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(View p0) {
                        target.onWantListenerClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.making_btn, "field 'mMakingLayout'");
        // The field is declared as a plain View, so no cast is needed.
        target.mMakingLayout = view;
        target.mProgress = (ProgressBar) finder.findRequiredView(source, R.id.making_progress, "field 'mProgress'");
        view = finder.findRequiredView(source, R.id.making_time, "field 'mTime'");
        target.mTime = (TextView) view;
        view = finder.findRequiredView(source, R.id.record, "field 'mRecord' and method 'onRecordClicked'");
        target.mRecord = view;
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(View p0) {
                        // onRecordClicked takes no argument, so the clicked view is not passed on.
                        target.onRecordClicked();
                    }
                });
        // The back view has no field, only a listener, and shares its handler with the title.
        view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(View p0) {
                        target.onBackClicked(p0);
                    }
                });
    }

    /**
     * Nulls each field that inject set; the listeners stay attached to the views themselves.
     */
    public static void reset(WantListenerActivity target) {
        target.mTitle = null;
        target.mImage = null;
        target.mTips = null;
        target.mWant = null;
        target.mMakingLayout = null;
        target.mProgress = null;
        target.mTime = null;
        target.mRecord = null;
    }
}
