/*
 * Manages the recording pager inside RecordFragment's content container, with one page per
 * RecordPage, a hold-to-record button, a recording list per page and playback. onCreateView must
 * run before onViewCreated, because injection fills the views that the pager setup and touch
 * listeners use. onViewCreated then starts the presenter, whose page data comes back through the
 * fragment's renderRecorder. The current page is observed, so added or removed recordings update
 * its list and the tips, and each change sets isChanged so that beforeBack persists the draft.
 * Finishing requires each content page to have a recording and no page to have more than one.
 */
package com.elvimex.playbook.activity;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.data.IRecordDataManager;
import com.elvimex.playbook.model.RecordBook;
import com.elvimex.playbook.model.RecordPage;
import com.elvimex.playbook.model.UpdateObserver;
import com.elvimex.playbook.presenter.RecordPagePresenter;
import com.elvimex.playbook.util.CallBack;
import com.elvimex.playbook.util.DialogManager;
import com.elvimex.playbook.view.PageIndicatorView;
import com.elvimex.playbook.view.PopupRecorder;

import java.io.File;
import java.util.List;

/**
 * 录音PagerView负责录音每页的管理
 */
public class RecordPageManager implements IRecordContainer, ViewPager.OnPageChangeListener,
        UpdateObserver<Boolean, String>, RecorderPageAdapter.RecorderPageListener {

    @InjectView(R.id.pager_indicator)
    protected PageIndicatorView mIndicator;
    @InjectView(R.id.pager_view)
    protected ViewPager mPager;
    @InjectView(R.id.record_tip)
    protected TextView mRecordTip;
    @InjectView(R.id.record)
    protected View mRecorder;

    private RecorderPageAdapter mAdapter;

    private RecordFragment mFragment;
    private RecordPagePresenter mPresenter;
    /**
     * The page being observed and recorded into; null until registerPageDataChange first runs.
     */
    private RecordPage mCurPage;
    private RecordBook mCurBook;

    private PopupRecorder mPopupView;

    /**
     * Set by any recording change and cleared after a persist or a successful upload; beforeBack
     * saves the draft only while it is true.
     */
    private boolean isChanged;

    private View mRootView;
    /**
     * Holder of the current page's view, read from that view's tag in registerPageDataChange.
     */
    private RecorderPageAdapter.ViewHolder mCurrViewHolder;

    /**
     * True from press to release of the record button; while it is true the pager swallows
     * touches.
     */
    private boolean isRecording;
    /**
     * Icon and path of the recording last started, used to reset the icon and to detect a second
     * tap on the same item.
     */
    private ImageView mCurrPlayIcon;
    private String mRecordPath;

    public RecordPageManager(RecordBook recordBook, RecordFragment fragment) {
        mCurBook = recordBook;
        mFragment = fragment;
    }

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container) {
        mRootView = inflater.inflate(R.layout.record_page_layout, container, false);
        container.addView(mRootView);
        ButterKnife.inject(this, mRootView);
    }

    @Override
    public View getContentView() {
        return mRootView;
    }

    public void onViewCreated() {
        initRecorderPager();
        initPresenter();
    }

    private void initRecorderPager() {
        // The side padding, with clipping off, lets neighboring pages show at the edges. At
        // density 2 the padding is 72px and the page margin is 40px.
        float density = mFragment.getResources().getDisplayMetrics().density;
        int padding = (int) (36 * density);
        mPager.setClipToPadding(false);
        mPager.setPadding(padding, 0, padding, 0);
        padding = (int) (20 * density);
        mPager.setPageMargin(padding);

        mAdapter = new RecorderPageAdapter(mFragment.getContext(), this);
        mPager.setAdapter(mAdapter);

        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);

        //监听录音事件
        mRecorder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch that arrives before renderRecorder's posted setup has run registers the
                // current page first. A page that already holds more than two recordings rejects
                // the touch with a toast.
                if (mCurPage == null) {
                    registerPageDataChange(mPager.getCurrentItem());
                    updateRecordState();
                } else if (mCurPage.getRecordSize() > 2) {
                    mFragment.showToast(R.string.record_toast_full_tip);
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isRecording = true;
                        startRecord();
                        mRecorder.setBackgroundResource(R.drawable.btn_record_pressed);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopRecord();
                        isRecording = false;
                        mRecorder.setBackgroundResource(R.drawable.btn_record_normal);
                        break;
                }
                // Every event is consumed so that the matching UP or CANCEL also reaches this
                // listener and stops the recording.
                return true;
            }
        });
        //录音时禁止滑动pager
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes pager touches while recording, which blocks swiping to
                // another page.
                return isRecording;
            }
        });
    }

    /**
     * The presenter is reused if it already exists; it is pointed at the fragment as its view and
     * given the book before initialize.
     */
    private void initPresenter() {
        if (mPresenter == null) {
            mPresenter = new RecordPagePresenter();
        }
        mPresenter.setView(mFragment);
        mPresenter.onRecordBookReceive(mCurBook);
        mPresenter.initialize();
    }

    private void startRecord() {
        if (mPopupView == null) {
            mPopupView = new PopupRecorder(mFragment.getContext());
        }
        mPopupView.show(mPager);
        // The first callback drives the popup's level meter from the rms value. The second shows
        // the remaining time and stops recording when it reaches zero. Clearing isRecording there
        // makes the later finger-up stopRecord do nothing.
        BookApplication.getInstance().getRecordManager().startRecord(mCurPage, new CallBack<Float>() {
            @Override
            public void doCallBack(Float rms) {
                mPopupView.updateDB(rms);
            }
        }, new CallBack<Long>() {
            @Override
            public void doCallBack(Long value) {
                mPopupView.updateCountDownTime(value);
                if (value <= 0) {
                    stopRecord();
                    isRecording = false;
                }
            }
        });
    }

    private void stopRecord() {
        // The guard makes each recording stop at most once, whether a countdown or a finger-up
        // comes first.
        if (isRecording) {
            boolean isGreaterOneSecond = BookApplication.getInstance().getRecordManager().stopRecord(mCurPage);
            if (mPopupView != null) {
                // When the record manager returns false, the popup shows a warning for 500 ms
                // before closing; otherwise it closes at once.
                if (!isGreaterOneSecond) {
                    mPopupView.showWarning();
                    mPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPopupView.dismiss();
                        }
                    }, 500);
                } else {
                    mPopupView.dismiss();
                }
            }
        }
    }

    /**
     * Saves the draft only if something changed, then stops playback and destroys the presenter.
     */
    public void beforeBack() {
        if (isChanged) {
            BookApplication.getInstance().getRecordManager().persistRecordDraft(mCurBook);
            isChanged = false;
        }
        stopPlayRecordState();
        mPresenter.destroy();
    }

    /**
     * Runs two checks in order: first for a content page with no recording, then for any page with
     * more than one. It jumps to the first failing page with a matching toast and returns false.
     * Otherwise it submits the book and returns true.
     */
    public boolean onFinishClicked(View v) {
        stopPlayRecordState();
        int position = checkEmptyRecordPage();
        if (position >= 0) {
            mPager.setCurrentItem(position);
            mFragment.showToast(R.string.record_toast_empty_tip);
        } else {
            position = checkMultiRecordsPage();
            if (position >= 0) {
                mPager.setCurrentItem(position);
                mFragment.showToast(R.string.record_multi_tip);
            } else {
                mPresenter.submitRecordPages(mCurBook);
                return true;
            }
        }
        return false;
    }

    public void renderRecorder(List<RecordPage> data) {
        mAdapter.updateItems(data);

        // Posted so that it runs after the adapter update has been handled, because
        // registerPageDataChange looks up the page's view by tag. It registers only if no page is
        // observed yet.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                if (mCurPage == null) {
                    registerPageDataChange(mPager.getCurrentItem());
                    updateRecordState();
                }
            }
        });
    }

    /**
     * Removes this book from the local draft list and persists the shortened list.
     */
    public void onUploadSuccess() {
        isChanged = false;
        IRecordDataManager recordDataManager = BookApplication.getInstance().getRecordManager();
        recordDataManager.getLocalRecordDrafts().remove(mCurBook);
        recordDataManager.persistRecordDrafts(recordDataManager.getLocalRecordDrafts());
    }

    /**
     * Intro and ending pages are skipped. Returns the first content page with no recordings, or
     * -1.
     */
    private int checkEmptyRecordPage() {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            RecordPage recordPage = mAdapter.getItem(i);
            if (!recordPage.isIntroPage() && !recordPage.isEndingPage() && recordPage.getRecordSize() <= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks every page, intro and ending included. Returns the first page with two or more
     * recordings, or -1.
     */
    private int checkMultiRecordsPage() {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            RecordPage recordPage = mAdapter.getItem(i);
            int size = recordPage.getRecordSize();
            if (size > 1) {
                return i;
            }
        }
        return -1;
    }

    // PageListener ==========================================
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        registerPageDataChange(position);
        updateRecordState();
        stopPlayRecordState();
    }

    /**
     * 0 recordings show the empty tip and the press tip; 1 or 2 show the has-recording tip; 3 or
     * more show the full tip. The list title switches to the multiple-recordings warning once
     * there are 2 or more.
     */
    private void updateRecordState() {
        int size = mCurPage.getRecordSize();

        mCurrViewHolder.listEmptyTip.setVisibility(size > 0 ? View.GONE : View.VISIBLE);

        int resId = R.string.record_press_tip;
        if (size > 2) {
            resId = R.string.record_full_tip;
        } else if (size > 0) {
            resId = R.string.record_press_has_tip;
        }
        mRecordTip.setText(resId);

        mCurrViewHolder.listTitle.setText(size > 1 ? R.string.record_multi_tip : R.string.record_tip);
    }

    /**
     * Drops the previous page's observers so that only one page reports changes. It then finds the
     * page view tagged with the RecordPage and reads its holder, which is stored under the
     * recorder_pager_item layout id.
     */
    private void registerPageDataChange(int position) {
        if (mCurPage != null) {
            mCurPage.unregisterAll();
        }
        mCurPage = mAdapter.getItem(position);
        mCurPage.registerObserver(this);
        View view = mPager.findViewWithTag(mCurPage);
        mCurrViewHolder = (RecorderPageAdapter.ViewHolder) view.getTag(R.layout.recorder_pager_item);
    }

    // UpdateObserver ==========================================
    @Override
    public void onDataChanged(Boolean isDel, String filePath) {
        // A deletion removes the row tagged with the file path. An addition looks up the duration
        // at the same index as the path in the page's lists and appends a row.
        if (isDel) {
            View view = mCurrViewHolder.recordList.findViewWithTag(filePath);
            mCurrViewHolder.recordList.removeView(view);
        } else {
            int index = mCurPage.getRecordPaths().indexOf(filePath);
            int duration = mCurPage.getRecordDurations().get(index);
            mAdapter.addRecordItemView(mCurrViewHolder, filePath, duration);
            updateRecordState();
        }
        isChanged = true;
    }

    // ListItemListener ====================================

    @Override
    public void onItemClicked(String filePath, ImageView view) {
        // Tapping the item that is currently playing stops it. Tapping any other item stops the
        // current playback, animates the new icon and plays it, and the icon resets when playback
        // completes.
        if (mPresenter.isPlayingRecord() && filePath.equals(mRecordPath)) {
            stopPlayRecordState();
        } else {
            stopPlayRecordState();
            mRecordPath = filePath;
            mCurrPlayIcon = view;
            mCurrPlayIcon.setImageResource(R.drawable.record_play_anim);
            mPresenter.playRecord(filePath, new Runnable() {
                @Override
                public void run() {
                    mCurrPlayIcon.setImageResource(R.drawable.ic_voice_1);
                }
            });
        }
    }

    /**
     * Stops playback and resets the last playing icon, if one was set.
     */
    private void stopPlayRecordState() {
        mPresenter.stopPlayRecord();
        if (mCurrPlayIcon != null) {
            mCurrPlayIcon.setImageResource(R.drawable.ic_voice_1);
        }
    }

    @Override
    public void onDeleteClicked(final String filePath) {
        DialogManager.showDeleteRecordDialog(mFragment.getContext(), new Runnable() {
            @Override
            public void run() {
                mCurPage.removeRecord(filePath);
                new File(filePath).delete();

                BookApplication.getInstance().getRecordManager().persistRecordDraft(mCurBook);
                updateRecordState();
            }
        }, null);
        stopPlayRecordState();
    }

}
