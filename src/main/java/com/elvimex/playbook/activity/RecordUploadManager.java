/*
 * Shows the upload step of recording inside a container supplied by RecordFragment. onCreateView
 * must run first: it inflates the layout, attaches it and binds the four view fields that the
 * other methods write to. Progress reports then move a progress bar. Success swaps in finishing
 * texts and makes the progress text a button that closes the host activity, optionally opening
 * PlayActivity next.
 */
package com.elvimex.playbook.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.elvimex.playbook.R;

public class RecordUploadManager implements IRecordContainer {
    private View mRootView;
    private RecordFragment mFragment;

    @InjectView(R.id.upload_tip1)
    TextView mTip1;
    @InjectView(R.id.upload_tip2)
    TextView mTip2;

    @InjectView(R.id.uploading_progress)
    ProgressBar mProgressBar;
    @InjectView(R.id.uploading_progress_text)
    TextView mUploadText;

    public RecordUploadManager(RecordFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflating without attaching still uses the container's layout params, and the explicit
        // addView then attaches it exactly once.
        mRootView = inflater.inflate(R.layout.record_upload_layout, container, false);
        container.addView(mRootView);
        // Must follow the inflate, since the fields are looked up inside mRootView.
        ButterKnife.inject(this, mRootView);
    }

    @Override
    public View getContentView() {
        return mRootView;
    }

    /**
     * Both values are cast to int, so the bar shows their ratio: total 2000 and curr 500 draw it a
     * quarter full.
     */
    public void onUploading(long total, long curr) {
        mProgressBar.setMax((int) total);
        mProgressBar.setProgress((int) curr);
    }

    public void onUploadSuccess() {
        mUploadText.setText(R.string.continue_d);
        mTip1.setText(R.string.record_upload_finish_tip1);
        mTip2.setText(R.string.record_upload_finish_tip2);
        // Until success, clicking the progress text does nothing; from then on it acts as the
        // continue button.
        mUploadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish layout record
                BaseActivity activity = (BaseActivity) mFragment.getActivity();
                // The flag defaults to false when the launching intent did not carry it, which
                // takes the plain finish path.
                boolean fromWantListener = activity.getIntent().getBooleanExtra(WantListenerActivity.FROM_WANT_LISTENER, false);
                if (fromWantListener) {
                    activity.finish(false);
                    Intent intent = new Intent(activity, PlayActivity.class);
                    activity.startActivity(intent);
                } else {
                    activity.finish();
                }
            }
        });
    }
}
