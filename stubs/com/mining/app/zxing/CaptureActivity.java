/*
 * Stand-in for the camera barcode scanner (the camera is a device, not rebuilt here): the scanned
 * text is typed into a field on this screen. The code is then looked up as the scanner does and
 * answered as MainActivity reads it: one book becomes the current book (the shelf's copy where
 * there is one) with RESULT_OK and no data; several come back as "Books" JSON; none shows the
 * unknown-book dialog; text that is no ISBN shows the no-existence dialog.
 */
package com.mining.app.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.data.Books;
import com.elvimex.playbook.data.IBookDataManager;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.search.BookSearch;
import com.elvimex.playbook.util.DialogManager;
import com.elvimex.playbook.util.GsonHelper;

import java.util.List;

public class CaptureActivity extends Activity {

    private static final String ISBN = "(97[89])?\\d{9}[\\dXx]";

    private EditText mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mCode = new EditText(this);
        mCode.setSingleLine(true);
        layout.addView(mCode);
        Button scan = new Button(this);
        scan.setText(R.string.scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanned(mCode.getText().toString().trim());
            }
        });
        layout.addView(scan);
        setContentView(layout);
    }

    private final Runnable mClose = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    void onScanned(final String code) {
        if (!code.matches(ISBN)) {
            DialogManager.showNoExistenceDialog(this, mClose);
            return;
        }
        new AsyncTask<Void, Void, List<BookInfo>>() {
            @Override
            protected List<BookInfo> doInBackground(Void... params) {
                try {
                    return BookSearch.searchIsbn(CaptureActivity.this,
                            BookApplication.getInstance().getUserManager().getLocalUser(), code);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<BookInfo> books) {
                if (books == null) {
                    DialogManager.showNetWorkErrorDialog(CaptureActivity.this, mClose);
                } else if (books.isEmpty()) {
                    DialogManager.showUnKnownBookDialog(CaptureActivity.this, mClose);
                } else if (books.size() == 1) {
                    IBookDataManager manager = BookApplication.getInstance().getBookManager();
                    BookInfo book = books.get(0);
                    int index = manager.loadAllBooks().indexOf(book);
                    BookApplication.getInstance().setCurrBook(
                            index >= 0 ? manager.loadAllBooks().get(index) : manager.convertBook(book));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Intent data = new Intent();
                    data.putExtra("Books", GsonHelper.getGson().toJson(new Books(books)));
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }.execute();
    }
}
