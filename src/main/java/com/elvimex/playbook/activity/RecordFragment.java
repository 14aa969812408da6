/*
 * Hosts the recording screen for the application's current book. On view creation it either
 * resumes a local draft, or loads finished records and then downloads the book's audio while
 * showing progress. After that it hands the content container to a RecordPageManager. The finish
 * button swaps that container to a RecordUploadManager, and an upload error swaps it back.
 * mCurrManager records which of the two fills mContentView, and back handling saves through the
 * page manager only while that manager is showing.
 */
package com.elvimex.playbook.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.api.DownloadTask;
import com.elvimex.playbook.data.IRecordDataManager;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.RecordBook;
import com.elvimex.playbook.model.RecordPage;
import com.elvimex.playbook.util.CallBack;
import com.elvimex.playbook.util.DialogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 录音Fragment
 */

public class RecordFragment extends BaseFragment implements RecordPageView {

  private LayoutInflater mInflater;
  @InjectView(R.id.finish)
  View mFinish;
  @InjectView(R.id.content)
  ViewGroup mContentView;
  @InjectView(R.id.progress_text)
  @Optional
  TextView mProgressText;

  private RecordPageManager recordPageManager;
  /**
   * The container currently shown in mContentView: either recordPageManager or uploadManager.
   */
  private IRecordContainer mCurrManager;
  /**
   * Created on the first successful finish click; onUploading and onUploadSuccess use it.
   */
  private RecordUploadManager uploadManager;

  /**
   * Read once in onCreate; when it is null, onViewCreated finishes the activity.
   */
  private BookInfo mCurrBook;

  /**
   * Cached record book, set either by getRecordDraft or by getRecordBook; once set, getRecordBook
   * returns it unchanged.
   */
  private RecordBook mCurrRecordBook;


  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mCurrBook = BookApplication.getInstance().getCurrBook();
  }

  /**
   * Returns the cached book if there is one. Otherwise it takes the first finished record whose
   * book id matches and resets its intro and ending texts from string resources. Failing that, it
   * builds a new book with an intro page, one page per book text and an ending page. For example,
   * 3 page texts give 5 pages, with the intro at index 0 and the ending at index 4.
   */
  public RecordBook getRecordBook() {
    if (mCurrRecordBook != null) {
      return mCurrRecordBook;
    }

    BookInfo bookInfo = mCurrBook;

    IRecordDataManager recordDataManager = BookApplication.getInstance().getRecordManager();
    List<RecordBook> recordBooks = recordDataManager.getFinishedRecords();
    if (recordBooks != null) {
      for (RecordBook recordBook : recordBooks) {
        if (recordBook.getBookId() == bookInfo.getId()) {
          mCurrRecordBook = recordBook;
          break;
        }
      }
    }
    if (mCurrRecordBook != null) {
      List<RecordPage> recordPages = mCurrRecordBook.getRecordPages();
      // Precondition: a matched finished record has at least one page, because the first and last
      // entries are read without a size check.
      RecordPage startPage = recordPages.get(0);
      if (startPage.isIntroPage()) {
        startPage.setPageText(getString(R.string.record_start_page));
      }
      RecordPage endingPage = recordPages.get(recordPages.size() - 1);
      if (endingPage.isEndingPage()) {
        endingPage.setPageText(getString(R.string.record_ending_page));
      }
      return mCurrRecordBook;
    }
    mCurrRecordBook = new RecordBook();

    mCurrRecordBook.setBookId(bookInfo.getId());
    List<RecordPage> recordPages = new ArrayList<>();
    RecordPage recordPage = new RecordPage();
    recordPage.setIsIntroPage(true);
    recordPage.setPageText(getString(R.string.record_start_page));
    recordPages.add(recordPage);
    for (String pageText : bookInfo.getPageTexts()) {
      recordPage = new RecordPage();
      recordPage.setPageText(pageText);
      recordPages.add(recordPage);
    }
    recordPage = new RecordPage();
    recordPage.setIsEndingPage(true);
    recordPage.setPageText(getString(R.string.record_ending_page));
    recordPages.add(recordPage);
    mCurrRecordBook.setRecordPages(recordPages);
    return mCurrRecordBook;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mInflater = inflater;
    return inflater.inflate(R.layout.record_root_layout, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The finish button stays hidden until initPagerView has built the pager.
    mFinish.setVisibility(View.GONE);
    if (mCurrBook == null) {
      getActivity().finish();
    } else {
      // On a match, getRecordDraft also caches the draft in mCurrRecordBook, so the later
      // getRecordBook call in initPagerView returns that draft.
      if (getRecordDraft() != null) {
        initPagerView();
      } else {
        showLoading();
        // The loaded list is not used directly; getRecordBook reads the finished records back from
        // the record manager once loading completes.
        BookApplication.getInstance().getRecordManager().loadFinishedRecords(new CallBack<List<RecordBook>>() {
          @Override
          public void doCallBack(List<RecordBook> value) {
            hideLoading();
            RecordBook recordBook = getRecordBook();
            initDownload(recordBook);
          }
        });
      }
      // The book is added to the user's shelf on both paths, with no callback.
      addBookShelf(mCurrBook);
    }
  }

  private void addBookShelf(BookInfo bookInfo) {
    BookApplication.getInstance().getUserManager().addBook(bookInfo, null);
  }

  /**
   * Stores the first draft whose book id matches in mCurrRecordBook. With no match, it returns the
   * existing cached value, which is null on a first call.
   */
  private RecordBook getRecordDraft() {
    IRecordDataManager recordDataManager = BookApplication.getInstance().getRecordManager();
    List<RecordBook> recordBooks = recordDataManager.getLocalRecordDrafts();
    for (RecordBook recordBook : recordBooks) {
      if (recordBook.getBookId() == mCurrBook.getId()) {
        mCurrRecordBook = recordBook;
        break;
      }
    }
    return mCurrRecordBook;
  }

  private void initDownload(RecordBook recordBook) {
    BookApplication.getInstance().getRecordManager().downloadRecordBook(recordBook, new DownloadTask.DownLoadResultCallBack() {
      @Override
      public void onLoading(long total, long count, long partSize, long downloaded) {
        // partSize counts the parts, downloaded counts the finished parts, and count/total is the
        // fraction of the current part. The 1f factor forces float division. For example, partSize
        // 4, downloaded 1, count 50 and total 100 give pace 25 and x 1.5, so progress is (int)37.5
        // = 37.
        float pace = 100f / partSize;
        float x = downloaded + 1f * count / total;
        int progress = (int) (x * pace);
        // The progress text is written only while the fragment is resumed.
        if (isResumed()) {
          mProgressText.setText(getString(R.string.downloading_format, progress));
        }
      }

      @Override
      public void onSuccess() {
        initPagerView();
      }

      @Override
      public void onFailure(String url) {
        // A failed download shows the network error dialog, and that dialog's action closes the
        // activity.
        DialogManager.showNetWorkErrorDialog(getContext(), new Runnable() {
          @Override
          public void run() {
            getActivity().finish();
          }
        });
      }
    });
  }

  /**
   * Builds a new page manager on each call. It clears the container and lets the manager inflate
   * and attach its own root view, then wires the pager and presenter before revealing the finish
   * button.
   */
  private void initPagerView() {
    recordPageManager = new RecordPageManager(getRecordBook(), this);
    mCurrManager = recordPageManager;
    mContentView.removeAllViews();
    recordPageManager.onCreateView(mInflater, mContentView);
    recordPageManager.onViewCreated();
    mFinish.setVisibility(View.VISIBLE);
  }

  /**
   * Intentionally empty; loading state is not shown.
   */
  @Override
  public void showLoading() {
  }

  @Override
  public void hideLoading() {
  }

  /**
   * Called by the presenter with the book's pages and handed to the pager adapter.
   */
  @Override
  public void renderRecorder(List<RecordPage> data) {
    recordPageManager.renderRecorder(data);
  }


  @Override
  public void onUploading(long total, long current) {
    uploadManager.onUploading(total, current);
  }

  /**
   * Shows a network toast. If the upload view is showing, it restores the page manager, reusing
   * its existing root view when it has one, and shows the finish button again.
   */
  @Override
  public void onUploadError() {
    showToast(R.string.dialog_check_network);
    if (mCurrManager != recordPageManager) {
      mCurrManager = recordPageManager;

      mContentView.removeAllViews();
      if (recordPageManager.getContentView() == null) {
        recordPageManager.onCreateView(mInflater, mContentView);
        recordPageManager.onViewCreated();
      } else {
        mContentView.addView(recordPageManager.getContentView());
      }

      mFinish.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onUploadSuccess() {
    // The page manager first clears the book's draft, then the upload view is notified.
    recordPageManager.onUploadSuccess();
    uploadManager.onUploadSuccess();
  }

  @Override
  public boolean onBackPressed() {
    // The draft is persisted and the presenter destroyed only while the pager is the active
    // container.
    if (mCurrManager != null && mCurrManager == recordPageManager) {
      recordPageManager.beforeBack();
    }
    return super.onBackPressed();
  }

  @OnClick(R.id.back)
  public void onBackClicked() {
    if (mCurrManager != null && mCurrManager == recordPageManager) {
      recordPageManager.beforeBack();
    }
    getActivity().finish();
  }

  @OnClick(R.id.finish)
  public void onFinishClicked(View v) {
    // The page manager validates every page and submits only when the check passes; on false it
    // has already moved the pager to the offending page.
    boolean canFinished = recordPageManager.onFinishClicked(v);
    if (canFinished) {
      if (uploadManager == null) {
        uploadManager = new RecordUploadManager(this);
      }
      // The upload view replaces the pager, reusing its root view after the first time. The finish
      // button hides because the upload view is now current.
      mContentView.removeAllViews();
      if (uploadManager.getContentView() != null) {
        mContentView.addView(uploadManager.getContentView());
      } else {
        uploadManager.onCreateView(mInflater, mContentView);
      }
      mCurrManager = uploadManager;
      mFinish.setVisibility(View.GONE);
    }
  }

  /**
   * Shows a short toast in the center of the screen, with white text on the toast_bg background,
   * instead of the default toast view.
   */
  public void showToast(int resId) {
    Toast toast = new Toast(getContext());
    toast.setGravity(Gravity.CENTER, 0, 0);
    TextView textView = new TextView(getContext());
    textView.setText(resId);
    textView.setGravity(Gravity.CENTER);
    textView.setTextColor(Color.WHITE);
    textView.setBackgroundResource(R.drawable.toast_bg);
    toast.setView(textView);
    toast.setDuration(Toast.LENGTH_SHORT);
    toast.show();
  }

  @Override
  public void onDestroy() {
    // Cancels any running download through the record manager before the fragment is torn down.
    BookApplication.getInstance().getRecordManager().cancelDownload();
    super.onDestroy();
  }
}
