/*
 * Lets the user search for books and open one. The query field shows a clear button while it holds
 * text, and a cancel button pops the fragment. The IME search action starts an AsyncTask that runs
 * BookSearch off the main thread behind a progress dialog. The result list goes to a
 * SearchItemAdapter, and a failure is reported in the list's empty text. The isNetWorkError flag
 * carries a failure from the task's progress callback to its completion callback. A tapped result
 * is matched against the locally loaded books and opens either PlayActivity or
 * WantListenerActivity.
 */
package com.elvimex.playbook.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.search.BookSearch;

import java.util.List;

public class SearchFragment extends Fragment implements View.OnClickListener,
        TextView.OnEditorActionListener, AdapterView.OnItemClickListener, TextWatcher {

    private View mRoot;
    private View mBoxClear;
    private View mCancel;
    private EditText mSearchText;
    private ListView mSearchList;
    private SearchItemAdapter mAdapter;
    private TextView mEmptyType;
    /**
     * Obtained in onCreate, which runs before onCreateView posts the keyboard request that uses
     * it.
     */
    private InputMethodManager mSoftInputMng;
    private Dialog mProgress;
    /**
     * Cleared when each search starts, set when the background call throws, and read on completion
     * so the network message is not replaced.
     */
    private boolean isNetWorkError;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSoftInputMng = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_books_layout, container, false);
        if (mRoot == root) {
            return mRoot;
        }
        mRoot = root;
        mSearchText = (EditText) root.findViewById(R.id.search_text);
        mSearchText.setOnEditorActionListener(this);
        mSearchText.addTextChangedListener(this);
        mBoxClear = root.findViewById(R.id.clear);
        mBoxClear.setOnClickListener(this);
        // Starts hidden; afterTextChanged shows it once the field holds text.
        mBoxClear.setVisibility(View.GONE);
        mCancel = root.findViewById(R.id.cancel);
        mCancel.setOnClickListener(this);
        mEmptyType = (TextView) root.findViewById(R.id.search_empty);
        mSearchList = (ListView) root.findViewById(R.id.search_list);
        // The ListView shows this text instead of itself whenever it has no adapter or an empty
        // one, including before the first search.
        mSearchList.setEmptyView(mEmptyType);
        mSearchList.setOnItemClickListener(this);
        // Deferred by 300 ms so the field is in its window when the keyboard is requested.
        mSearchText.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSoftInputMng.showSoftInput(mSearchText, 0);
            }
        }, 300);
        return mRoot;
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard before leaving the screen.
        if (v == mCancel) {
            if (mSoftInputMng.isActive(mSearchText)) {
                mSoftInputMng.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            }
            getFragmentManager().popBackStack();
        } else if (v == mBoxClear) {
            // Emptying the text also hides the clear button through afterTextChanged.
            mSearchText.setText("");
            mSearchText.requestFocus();
            mSoftInputMng.showSoftInput(mSearchText, 0);
        }
    }

    private void search(final String query) {
        isNetWorkError = false;
        if (mSoftInputMng.isActive(mSearchText)) {
            mSoftInputMng.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        }
        // Created on the first search and reused after that.
        if (mProgress == null) {
            mProgress = new Dialog(getContext(), R.style.nullBgDialog);
            mProgress.setContentView(R.layout.progress_layout);
        }
        mProgress.show();
        // The progress type is Exception, so publishProgress serves as the error channel from the
        // worker thread to the UI thread.
        new AsyncTask<String, Exception, List<BookInfo>>() {
            @Override
            protected List<BookInfo> doInBackground(String... strings) {
                List<BookInfo> books = null;
                try {
                    UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
                    // The local user from the application's user manager is passed with the query.
                    books = BookSearch.searchBooks(getContext(), user, strings[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception goes to the UI thread while books stays null. Because it is
                    // posted before doInBackground returns, onProgressUpdate runs before
                    // onPostExecute.
                    publishProgress(e);
                }
                return books;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                mSearchList.setVisibility(View.GONE);
                mEmptyType.setVisibility(View.VISIBLE);
                mEmptyType.setText(R.string.dialog_check_network);
                isNetWorkError = true;
            }

            @Override
            protected void onPostExecute(List<BookInfo> bookInfos) {
                // Without an error, the empty text becomes the no-results message; after an error,
                // the network message stays.
                if (!isNetWorkError) {
                    mEmptyType.setText(R.string.search_empty);
                    mEmptyType.requestFocus();
                }
                // A failed search (null) keeps the previous adapter, while an empty list installs
                // an empty adapter so the empty text shows.
                if (bookInfos != null) {
                    mAdapter = new SearchItemAdapter(mSearchList, bookInfos);
                    mSearchList.setAdapter(mAdapter);
                    mSearchList.requestFocus();
                }
                mProgress.dismiss();
            }
        }.execute(query);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is handled. An empty query is consumed with no search, and a
        // non-empty one returns false after searching.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String query = mSearchText.getText().toString();
            if (query.length() <= 0) {
                return true;
            }
            search(query);
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The result is looked up in the locally loaded books with indexOf. A match uses the
        // stored instance; otherwise convertBook produces the book to use.
        BookInfo netBook = mAdapter.getItem(position);
        BookApplication application = (BookApplication) getActivity().getApplication();
        int index = application.getBookManager().loadAllBooks().indexOf(netBook);
        if (index >= 0) {
            netBook = application.getBookManager().loadAllBooks().get(index);
        } else {
            netBook = application.getBookManager().convertBook(netBook);
        }
        application.setCurrBook(netBook);
        boolean showMaking = netBook.getMakeType() == BookInfo.MAKE_TYPE_MAKING;
        // a request that timed out is no longer shown as being made
        if (showMaking && netBook.getExtra().isRequestTimeOut()) {
            netBook.setMakeType(BookInfo.MAKE_TYPE_MADE);
            showMaking = false;
        }
        // A book still marked as being made goes to WantListenerActivity, as does one that is
        // neither requesting nor has checked >= 0. For example, a MAKING book whose request timed
        // out becomes MADE, and with checked 0 it opens PlayActivity with makingState MADE.
        if (!showMaking && (netBook.getExtra().isRequesting() || netBook.getChecked() >= 0)) {
            Intent intent = new Intent(getActivity(), PlayActivity.class);
            intent.putExtra("makingState", netBook.getMakeType());
            getActivity().startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), WantListenerActivity.class);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Shows the clear button only while the field holds at least one character.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s != null && s.length() > 0) {
            mBoxClear.setVisibility(View.VISIBLE);
        } else {
            mBoxClear.setVisibility(View.GONE);
        }
    }
}
