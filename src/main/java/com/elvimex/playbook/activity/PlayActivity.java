/*
 * Runs the playback flow for the application's current book, starting on a choice screen and
 * swapping in the player and page-list fragments on a back stack. The activity is the listener for
 * both fragments: it hands them the book, the selected audio and shelf membership, and forwards
 * add, delete and narrator choices to the user and book managers. It also observes the book's
 * extra data, and while the book is on the shelf each burst of changes triggers one upload,
 * persisted locally on success. On finish it adds the elapsed reading time, and it removes a book
 * that was never added.
 */
package com.elvimex.playbook.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.data.IBookDataManager;
import com.elvimex.playbook.data.IUserManager;
import com.elvimex.playbook.model.AudioInfo;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.UpdateObserver;
import com.elvimex.playbook.util.CallBack;
import com.elvimex.playbook.util.DialogManager;
import com.elvimex.playbook.util.GsonHelper;

import java.util.ArrayList;
import java.util.List;

public class PlayActivity extends BaseActivity implements PlayChoiceFragment.OnPlayChoiceClickListener, PlayFragment.PlayFragmentListener, UpdateObserver<String, Object> {

    /**
     * Whether the current book is in the list the data manager loads; it decides whether leaving
     * the player asks to add the book, whether finish removes it, and whether extra changes are
     * uploaded.
     */
    private boolean isBookContains;

    /**
     * Set by showPlayPager and read by the player fragment through isAutoPlay.
     */
    private boolean isAutoPlay;
    private PlayChoiceFragment mPlayChoice;
    private PlayFragment mPlayPager;

    private IBookDataManager mDataManager;
    private IUserManager mUserManager;
    /**
     * Wall-clock milliseconds when playback started; zero means there is no reading session for
     * finish to count.
     */
    private long mStartReadTime;

    private Handler mHandler = new Handler();
    /**
     * onDataChanged removes and re-posts this runnable 100 ms ahead, so a burst of changes ends in
     * a single upload.
     */
    private Runnable postData = new Runnable() {
        public void run() {
            updateBookExtra();
        }
    };


    private BookInfo mBookInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The book comes from the application first and is rebuilt from the JSON written in
        // onSaveInstanceState only when that is null and saved state exists.
        BookApplication application = (BookApplication) getApplication();
        mBookInfo = application.getCurrBook();
        mUserManager = application.getUserManager();
        mDataManager = application.getBookManager();
        if (mBookInfo == null && savedInstanceState != null) {
            String bookGson = savedInstanceState.getString("currentBook");
            Gson gson = GsonHelper.getGson();
            mBookInfo = gson.fromJson(bookGson, BookInfo.class);
            application.setCurrBook(mBookInfo);
        }

        if (mBookInfo != null) {
            // Observers left by an earlier instance are dropped before this activity registers, so
            // only this one reacts to extra changes.
            mBookInfo.getExtra().unregisterAll();
            mBookInfo.getExtra().registerObserver(this);
        }
        // mBookInfo is set before this call because fragments restored during super.onCreate
        // attach here and call getCurrBook right away.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fragment_root_layout);
        // If the manager returns null, isBookContains stays false and the book counts as not on
        // the shelf.
        List<BookInfo> allBooks = mDataManager.loadAllBooks();
        if (allBooks != null) {
            isBookContains = allBooks.contains(mBookInfo);
        }

        // On a fresh start the choice screen is added; after recreation the fragment manager has
        // already restored the fragments, so only the references are recovered, which avoids
        // adding a duplicate.
        if (savedInstanceState == null) {
            mPlayChoice = new PlayChoiceFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.simple_fragment, mPlayChoice)
                    .commit();
        } else {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof PlayChoiceFragment) {
                    mPlayChoice = (PlayChoiceFragment) fragment;
                } else if(fragment instanceof PlayFragment){
                    mPlayPager = (PlayFragment) fragment;
                }
            }
        }
        loadImage();
        checkShowMakingResultDialog();
    }


    @Override
    protected void onResume() {
        super.onResume();
        BookInfo bookInfo = BookApplication.getInstance().getCurrBook();
        // Another screen may have switched the application's current book; the reference check
        // moves the observer from the old book to the new one.
        if(mBookInfo != bookInfo){
            mBookInfo.getExtra().unregisterAll();
            mBookInfo = bookInfo;
            mBookInfo.getExtra().registerObserver(this);
        }
    }

    /**
     * Shows the result dialog when the intent carries a making state other than finished. usedTime
     * is modifiedAt minus requestSince, so 1500 and 1200 give 300. On confirm, a book found not to
     * be a picture book is removed and the activity closes; any other is marked finished, its
     * requesting flag cleared and the book persisted.
     */
    private void checkShowMakingResultDialog() {
        // A finished making state shows no result dialog.
        int makingState = getIntent().getIntExtra("makingState", BookInfo.MAKE_TYPE_FINISHED);
        if (makingState != BookInfo.MAKE_TYPE_FINISHED) {
            int usedTime = mBookInfo.getModifiedAt() - mBookInfo.getExtra().getRequestSince();
            DialogManager.showMakingResultDialog(this, mBookInfo.getChecked(), usedTime, new Runnable() {
                @Override
                public void run() {
                    if (mBookInfo.getChecked() == BookInfo.NOT_PICTURE_BOOK) {
                        mDataManager.removeBook(mBookInfo);
                        finish();
                    } else {
                        mBookInfo.setMakeType(BookInfo.MAKE_TYPE_FINISHED);
                        mBookInfo.getExtra().setRequesting(false);
                        mDataManager.persistBookInfo(mBookInfo);
                    }

                }
            });
        }
    }


    private void loadImage() {
        // The cover arrives through a callback and a null bitmap leaves the cover untouched; the
        // choice fragment keeps the drawable if its view does not exist yet.
        mDataManager.getBookCover(mBookInfo.getCoverUrl(), new CallBack<Bitmap>() {
            @Override
            public void doCallBack(Bitmap value) {
                if (value != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), value);
                    mPlayChoice.setImageCover(drawable);
                }
            }
        });
    }

    /**
     * Left_Right slides screens sideways; Bottom_in pushes up from the bottom and is used for the
     * page list.
     */
    enum  AnimateType{Left_Right, Bottom_in}

    private void addNewFragment(Fragment newFragment) {
        addNewFragment(newFragment, AnimateType.Left_Right);
    }

    /**
     * replace plus addToBackStack lets the back key return to the previous screen, and the last
     * two animations play on that return.
     */
    private void addNewFragment(Fragment newFragment, AnimateType animType) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animType == AnimateType.Bottom_in) {
            ft.setCustomAnimations(R.anim.push_bottom_in, R.anim.fade_out, R.anim.fade_in, R.anim.push_bottom_out);
        } else {
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
        }
        ft.replace(R.id.simple_fragment, newFragment);
        ft.addToBackStack(null);
        ft.commit();
    }


    @Override
    public void onPlayClicked() {
        // Only CAN_PAGE_LISTEN books ask the user for a play mode; every other checked state goes
        // straight to auto play.
        if (mBookInfo.getChecked() == BookInfo.CAN_PAGE_LISTEN) {
            showChoicePlayModel();
        } else {
            showPlayPager(true);
        }
    }

    @Override
    public void onRecordClicked() {
        Intent intent = new Intent(this, RecordActivity.class);
        startActivity(intent);
    }

    private void showChoicePlayModel() {
        // The first runnable starts manual paging (false), the second auto play (true).
        DialogManager.showChoicePlayModel(this, new Runnable() {
            @Override
            public void run() {
                showPlayPager(false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                showPlayPager(true);
            }
        });
    }

    /**
     * Every call counts one more read in the book's extra data and restarts the reading clock that
     * finish uses.
     */
    private void showPlayPager(boolean isAutoPlay) {
        this.isAutoPlay = isAutoPlay;
        mPlayPager = new PlayFragment();
        addNewFragment(mPlayPager);
        int readNum = mBookInfo.getExtra().getReadNum();
        mBookInfo.getExtra().setReadNum(++readNum);
        mStartReadTime = System.currentTimeMillis();
    }

    private void showNetWorkErrorDialog() {
        DialogManager.showNetWorkErrorDialog(this, new Runnable() {
            @Override
            public void run() {
                // Calling the superclass directly skips this class's onBackPressed, so the add
                // prompt is not shown again.
                PlayActivity.super.onBackPressed();
            }
        });
    }

    /**
     * The list targets the player fragment so a chosen page goes back to it; pageTexts must really
     * be an ArrayList for the cast to succeed.
     */
    private void showPlayList(List<String> pageTexts, int index) {
        PlayListFragment playListFragment = new PlayListFragment();
        playListFragment.setTargetFragment(mPlayPager, 0);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("pageTexts", (ArrayList) pageTexts);
        bundle.putInt("pageIndex", index);
        playListFragment.setArguments(bundle);
        addNewFragment(playListFragment, AnimateType.Bottom_in);
    }

    @Override
    public void onBackPressed() {
        // The prompt appears only when the book is not on the shelf and the player is the resumed
        // screen; the player is told first through onBeforeBackPressed.
        if (!isBookContains && mPlayPager != null && mPlayPager.isResumed()) {
            mPlayPager.onBeforeBackPressed();
            showWhetherAddDialog();
        } else {
            super.onBackPressed();
        }
    }


    public void showWhetherAddDialog() {
        // The three runnables leave as is, add the book and then leave, or remove the book and
        // then leave; all three use the superclass back action.
        DialogManager.showWhetherAddDialog(this, mBookInfo.getName(), new Runnable() {
            @Override
            public void run() {
                PlayActivity.super.onBackPressed();
            }
        }, new Runnable() {
            @Override
            public void run() {
                onAddBookClicked();
                PlayActivity.super.onBackPressed();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mDataManager.removeBook(mBookInfo);
                PlayActivity.super.onBackPressed();
            }
        });
    }

    @Override
    public boolean isBookContains() {
        // Recomputed from the manager on each call, so the cached flag follows additions and
        // deletions made elsewhere.
        isBookContains = mDataManager.loadAllBooks().contains(mBookInfo);
        return isBookContains;
    }

    @Override
    public void onMenuClicked(List<String> pageTexts, int index) {
        showPlayList(pageTexts, index);
    }

    @Override
    public void onDownloadError() {
        showNetWorkErrorDialog();
    }

    @Override
    public boolean isNeedToDownload() {
        return mDataManager.isNeedToDownloadFile(getCurrAudio());
    }


    @Override
    public BookInfo getCurrBook() {
        return mBookInfo;
    }

    @Override
    public AudioInfo getCurrAudio() {
        // lastVoiceIndex indexes the audio list directly; an empty list or out-of-range index
        // throws here, unlike getSoundAuthor, which checks for an empty list.
        return mBookInfo.getAudios().get(mBookInfo.getExtra().getLastVoiceIndex());
    }

    @Override
    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    @Override
    public String getSoundAuthor() {
        List<AudioInfo> audios = mBookInfo.getAudios();
        String currAuthor = null;
        if (audios != null && audios.size() > 0) {
            currAuthor = audios.get(mBookInfo.getExtra().getLastVoiceIndex()).getAnchor();
        }
        return currAuthor;
    }

    @Override
    public boolean isCanShowRecord() {
        // Recording is offered only to an existing local user whose getBookStoreOwner value is 1.
        return mUserManager.isUserExistence() && mUserManager.getLocalUser().getBookStoreOwner() == 1;
    }

    @Override
    public void onAddBookClicked() {
        // Adding is asynchronous; on success the book is flagged, its last-read date is stamped in
        // seconds, and the choice screen is refreshed with a toast only when that screen is
        // resumed.
        mUserManager.addBook(mBookInfo, new CallBack<Boolean>() {
            @Override
            public void doCallBack(Boolean value) {
                if (value) {
                    isBookContains = true;
                    mBookInfo.getExtra().setDateLastRead((int)(System.currentTimeMillis() / 1000));
                    if (mPlayChoice != null && mPlayChoice.isResumed()) {
                        mPlayChoice.updateAddOrDeleteBookBtn();
                        showToast();
                    }
                }
            }
        });
    }

    private void showToast() {
        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView text = new TextView(this);
        text.setText(R.string.dialog_already_add);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundResource(R.drawable.toast_bg);
        text.setTextColor(Color.WHITE);
        toast.setView(text);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onDeleteBookClicked() {
        // The server delete runs off the main thread; the local copy is removed only after the
        // server reports success, any exception counts as failure, and the activity closes only on
        // success.
        new AsyncTask<BookInfo, String, Boolean>() {
            @Override
            protected Boolean doInBackground(BookInfo... params) {
                boolean result = false;
                try {
                    result = UserInfoApi.deleteBook(mUserManager.getLocalUser(), mBookInfo);
                    if (result) {
                        mDataManager.removeBook(mBookInfo);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean) {
                    finish();
                }
            }
        }.execute();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The book is saved as JSON so onCreate can rebuild it when the application no longer
        // holds the current book.
        Gson gson = GsonHelper.getGson();
        String gsonString = gson.toJson(mBookInfo);
        outState.putString("currentBook", gsonString);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onSoundChoiceClicked() {
        DialogManager.showSoundChoiceDialog(this, mBookInfo, new CallBack<Integer>() {
            @Override
            public void doCallBack(Integer index) {
                // Stores the chosen audio index and shows that audio's narrator on the choice
                // screen.
                mBookInfo.getExtra().setLastVoiceIndex(index);
                mPlayChoice.setAuthor(mBookInfo.getAudios().get(index).getAnchor());
            }
        });
    }

    @Override
    public void finish() {
        // Counts time only if playback started: start 1,000,000 ms and finish 1,125,500 ms add 125
        // seconds. The book is then moved to the front of the list loadAllBooks returns.
        if (mStartReadTime > 0) {
            long currentTime = System.currentTimeMillis();
            int totalTime = mBookInfo.getExtra().getTotalReadTime();
            totalTime += (int) (currentTime - mStartReadTime) / 1000;
            mBookInfo.getExtra().setTotalReadTime(totalTime);
            mBookInfo.getExtra().setDateLastRead((int)(currentTime / 1000));
            mDataManager.loadAllBooks().remove(mBookInfo);
            mDataManager.loadAllBooks().add(0, mBookInfo);
        }
        mStartReadTime = 0;
        // A book never added to the shelf is removed from the data manager when the activity
        // closes.
        if (!isBookContains) {
            mDataManager.removeBook(mBookInfo);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        mBookInfo.unRegisterAll();
        super.onDestroy();
    }

    @Override
    public void onDataChanged(String key, Object value) {
        // Changes to books not on the shelf are never uploaded.
        if (isBookContains) {
            mHandler.removeCallbacks(postData);
            mHandler.postDelayed(postData, 100);
        }
    }

    /**
     * Uploads the extra data off the main thread and persists it locally only when the server
     * returns true; an exception counts as false.
     */
    private void updateBookExtra() {
        new AsyncTask<Void, String, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean b = false;
                try {
                    b = UserInfoApi.updateBookExtra(mUserManager.getLocalUser(), mBookInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return b;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (ok) {
                    mDataManager.persistBookInfo(mBookInfo);
                }
            }
        }.execute();
    }
}
