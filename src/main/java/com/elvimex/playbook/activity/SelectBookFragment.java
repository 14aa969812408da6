/*
 * Lists a fixed set of books passed in as JSON and lets the user open one. onCreate parses the
 * "Books" argument into mBooks, and onViewCreated attaches a SearchItemAdapter to the bound list.
 * A tap resolves the book against the local library and picks PlayActivity or WantListenerActivity
 * with the same rules as SearchFragment.
 */
package com.elvimex.playbook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.data.Books;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.util.GsonHelper;

import java.util.List;

public class SelectBookFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @InjectView(R.id.search_list)
    protected ListView mSelectList;
    private List<BookInfo> mBooks;
    private SearchItemAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry a JSON string under "Books" that parses into a Books object.
        String allBook = getArguments().getString("Books");
        Gson gson = GsonHelper.getGson();
        Books books = gson.fromJson(allBook, Books.class);
        mBooks = books.getBooks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_books_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on mSelectList already being bound. With no books, the list gets neither an
        // adapter nor a click listener.
        if (mBooks != null) {
            mAdapter = new SearchItemAdapter(mSelectList, mBooks);
            mSelectList.setAdapter(mAdapter);
            mSelectList.setOnItemClickListener(this);
        }
    }

    @OnClick(R.id.back)
    public void onBackClick(View v) {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Prefers the stored local instance found by indexOf, and converts the listed book only
        // when none matches.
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
        // PlayActivity opens only when the book is not being made and is either requesting or has
        // checked >= 0; a timed-out MAKING book counts as MADE for this test.
        if (!showMaking && (netBook.getExtra().isRequesting() || netBook.getChecked() >= 0)) {
            Intent intent = new Intent(getActivity(), PlayActivity.class);
            intent.putExtra("makingState", netBook.getMakeType());
            getActivity().startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), WantListenerActivity.class);
            getActivity().startActivity(intent);
        }
    }
}
