/*
 * Shows a book that has no sound yet, in one of two states: a request-to-make state, or a
 * making-in-progress state with a progress bar and remaining time. onCreate takes the current book
 * from the application and picks the state from its extra's requesting flag, or finishes when
 * there is no book. Tapping "want" either opens the login screen or runs notifyMakeBook.
 * notifyMakeBook asks the server to make the book, adds it to the user's shelf and stores the
 * request time, then switches the screen to the making state.
 */
package com.elvimex.playbook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.data.IBookDataManager;
import com.elvimex.playbook.data.IUserManager;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.util.CallBack;
import com.elvimex.playbook.util.DialogManager;
import com.elvimex.playbook.util.ViewUtil;
import com.elvimex.playbook.wxapi.WXEntryActivity;

/**
 * @ClassName: WantListenerActivity
 * @Description: 想听声音界面
 */
public class WantListenerActivity extends BaseActivity {
    /**
     * Intent extra key, set to true when the login or record screen is opened from here.
     */
    public final static String FROM_WANT_LISTENER = "from_Want_Listener";// 用于登录页流转回来

    @InjectView(R.id.title)
    protected TextView mTitle;
    @InjectView(R.id.image)
    protected ImageView mImage;
    @InjectView(R.id.want_listener_tips)
    protected TextView mTips;
    @InjectView(R.id.want_listener)
    protected TextView mWant;
    @InjectView(R.id.making_btn)
    protected View mMakingLayout;
    @InjectView(R.id.making_progress)
    protected ProgressBar mProgress;
    @InjectView(R.id.making_time)
    protected TextView mTime;
    @InjectView(R.id.record)
    protected View mRecord;

    /**
     * These manager and book fields are filled from the application in onCreate, before
     * super.onCreate runs.
     */
    private IUserManager mUserManager;
    private IBookDataManager mDataManager;
    private BookInfo mBookInfo;
    // 缩放比例
    private float dip;
    /**
     * Created on the first make request and reused for later ones.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BookApplication application = BookApplication.getInstance();
        mBookInfo = application.getCurrBook();
        mUserManager = application.getUserManager();
        mDataManager = application.getBookManager();
        if (mBookInfo != null) {
            mBookInfo.unRegisterAll();
        }
        super.onCreate(savedInstanceState);
        // Screen density, used to turn dp sizes into pixels; for example, 100 dp at density 2.0
        // gives 200 px.
        dip = getResources().getDisplayMetrics().density;
        setContentView(R.layout.want_listener_layout);
        ButterKnife.inject(this);
        // With no current book the screen closes without being filled, since both show methods
        // dereference mBookInfo.
        if (mBookInfo == null) {
            finish();
        } else if (mBookInfo.getExtra().isRequesting()) {
            showMaking();
        } else {
            showWanting();
        }
    }

    /**
     * 请求制作
     */
    private void showWanting() {
        mMakingLayout.setVisibility(View.GONE);
        mWant.setVisibility(View.VISIBLE);
        // The record button appears only when the book has page texts, a user exists and the local
        // user's getBookStoreOwner is 1.
        boolean canShowRecord = mBookInfo.getPageTexts() != null
                && mUserManager.isUserExistence() && mUserManager.getLocalUser().getBookStoreOwner() == 1;
        mRecord.setVisibility(canShowRecord ? View.VISIBLE : View.GONE);
        // A non-empty cover URL means a known book: a grey 100×160 dp placeholder is shown while
        // the cover loads asynchronously.
        if (mBookInfo.getCoverUrl() != null && mBookInfo.getCoverUrl().length() > 0) {
            mImage.getLayoutParams().width = (int) (100 * dip);
            mImage.getLayoutParams().height = (int) (160 * dip);
            mImage.setImageDrawable(new ColorDrawable(0xFFF1F1F1));
            mDataManager.getBookCover(mBookInfo.getCoverUrl(), new CallBack<Bitmap>() {

                @Override
                public void doCallBack(Bitmap value) {
                    // A null bitmap leaves the grey placeholder in place.
                    if (value != null) {
                        BitmapDrawable drawable = new BitmapDrawable(mImage.getResources(), value);
                        ViewUtil.scaleFixHeightImage(mImage, drawable);
                    }
                }
            });
            mTitle.setText(mBookInfo.getName());
            mTips.setText(R.string.want_no_sound_tips);
        } else {
            // Without a cover URL, a generic 100×120 dp book image and the unknown-book texts are
            // shown.
            mTitle.setText(R.string.want_unknown_title);
            mImage.getLayoutParams().width = (int) (100 * dip);
            mImage.getLayoutParams().height = (int) (120 * dip);
            mImage.setImageResource(R.drawable.img_book);
            mTips.setText(R.string.want_unknown_tip);
        }
    }

    /**
     * 制作中
     */
    private void showMaking() {
        mMakingLayout.setVisibility(View.VISIBLE);
        mWant.setVisibility(View.GONE);
        mRecord.setVisibility(View.GONE);
        mTitle.setText(mBookInfo.getName());
        mTips.setText(R.string.want_looking_tips);
        mImage.getLayoutParams().width = (int) (100 * dip);
        mImage.getLayoutParams().height = (int) (120 * dip);
        mImage.setImageResource(R.drawable.img_clock);
        // The bar counts seconds: its max is BookInfo.MAKING_TIME_OUT, and elapsed time is now
        // minus the stored request second.
        int max = BookInfo.MAKING_TIME_OUT;
        mProgress.setMax(max);
        int now = (int) (System.currentTimeMillis() / 1000);
        int since = mBookInfo.getExtra().getRequestSince();
        // Past the three days the bar is full and no time is left.
        int duration = Math.min(now - since, max);
        // The bar never shows less than 10% fill; for example, if max were 1000 and 50 seconds had
        // passed, 0.05 is not above 0.1, so it shows 100.
        mProgress.setProgress(duration * 1.0f / max > 0.1f ? duration : (int) (max * 0.1f));
        // Remaining seconds are max minus elapsed, so the text reaches zero once the time-out has
        // passed.
        mTime.setText(getFormatTime(max - duration));
    }

    /**
     * Hours are not capped at 24, minutes wrap at 60 and seconds are dropped; for example, 3725
     * seconds gives 1 hour 2 minutes.
     */
    private String getFormatTime(int duration) {
        int minute = (duration / 60) % 60;
        int hour = (duration / 3600);
        return getString(R.string.making_book_time_f, hour, minute);
    }

    @OnClick(R.id.want_listener)
    public void onWantListenerClick(View v) {
        if (mUserManager.isUserLogined()) { // 已经登录了，发送请求
            notifyMakeBook(mBookInfo);
        } else { // 尚未登录，跳转到登录页面
            // The extra lets the login screen know it was opened from this screen.
            Intent intent = new Intent(this, WXEntryActivity.class);
            intent.putExtra(FROM_WANT_LISTENER, true);
            startActivity(intent, false);
        }
    }

    /**
     * Shows a modal progress dialog, then runs the whole server chain on a background thread.
     */
    private void notifyMakeBook(BookInfo book) {
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.nullBgDialog);
            progressDialog.setContentView(R.layout.progress_layout);
        }
        progressDialog.show();
        new AsyncTask<BookInfo, String, BookInfo>() {
            @Override
            protected BookInfo doInBackground(BookInfo... params) {
                BookInfo book = params[0];
                try {
                    // The three-second sleep keeps the progress dialog up at least that long
                    // before the first request.
                    Thread.sleep(3000);
                    book = UserInfoApi.notifyMakeBook(mUserManager.getLocalUser(), book);
                    // The server's reply is passed through the data manager before it is added to
                    // the shelf.
                    book = mDataManager.convertBook(book);
                    // If addBook fails, the code falls through to return null, and onPostExecute
                    // only dismisses the dialog.
                    if (UserInfoApi.addBook(mUserManager.getLocalUser(), book)) {
                        // 书已经收藏到用户端了,需要把book的id设置到, 请求时间等等
                        int curSecond = (int) (System.currentTimeMillis() / 1000);
                        // The request second uses the same unit as the now value in showMaking,
                        // which reads it back.
                        book.getExtra().setRequesting(true);
                        book.getExtra().setRequestSince(curSecond);// 请求时间
                        book.getExtra().setDateLastRead(curSecond);// 第一次加入书架
                        // If updateBookExtra fails, the book is still returned and the making view
                        // shown, but the book is not moved or persisted.
                        if (UserInfoApi.updateBookExtra(mUserManager.getLocalUser(), book)) {
                            book.setMakeType(BookInfo.MAKE_TYPE_MAKING);
                            // 书已经成功加入书架, 将请求制作的book移到列表最前
                            mDataManager.loadAllBooks().remove(book);
                            mDataManager.loadAllBooks().add(0, book);
                            mDataManager.persistBookInfo(book);
                        }
                        return book;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in the chain is published as progress so that the error dialog
                    // opens on the main thread; the task then returns null.
                    publishProgress(e.getMessage());
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                DialogManager.showNetWorkErrorDialog(WantListenerActivity.this, null);
            }

            @Override
            protected void onPostExecute(BookInfo bookInfo) {
                // The dialog is dismissed whether or not the request succeeded.
                progressDialog.dismiss();
                if (bookInfo != null) { // 开始制作
                    // The making view reads the request time set on the returned book.
                    mBookInfo = bookInfo;
                    // The screen switches to the making view only when the start dialog runs this
                    // Runnable.
                    DialogManager.showStartMakingDialog(WantListenerActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            showMaking();
                        }
                    });
                }
            }
        }.execute(book);
    }

    @OnClick({
            R.id.title, R.id.back
    })
    public void onBackClicked(View v) {
        // Both the title and the back view simply close the screen.
        finish();
    }

    @OnClick(R.id.record)
    public void onRecordClicked() {
        // 跳转到发布录音页面
        Intent intent = new Intent(this, RecordActivity.class);
        // The record screen gets the same origin flag; this screen then closes.
        intent.putExtra(FROM_WANT_LISTENER, true);
        startActivity(intent);
        finish(false);
    }
}
