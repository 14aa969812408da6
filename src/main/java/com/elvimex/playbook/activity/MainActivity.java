/*
 * Shows the book screens as fragments in the content area and handles the clicks that BookFragment
 * and PresetFragment forward here. On a fresh launch, a first start with no user loads an
 * anonymous user behind a progress dialog and then shows PresetFragment or BookFragment. Any other
 * launch initialises the book data and shows BookFragment at once. Scanning opens CaptureActivity
 * for a result, which either carries a "Books" JSON string for SelectBookFragment or, with no
 * data, sends the app to a play screen chosen from the current book. Deleting a book calls the
 * network off the main thread and then returns to a fresh BookFragment.
 */
package com.elvimex.playbook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.data.IBookDataManager;
import com.elvimex.playbook.data.IUserManager;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.util.CallBack;
import com.elvimex.playbook.util.DialogManager;
import com.elvimex.playbook.wxapi.WXEntryActivity;
import com.mining.app.zxing.CaptureActivity;

import java.util.List;

public class MainActivity extends BaseActivity implements BookFragment.OnBookAddClickListener,PresetFragment.OnPresetClickListener {

    /**
     * Request code that onActivityResult matches to recognise the scan result.
     */
    private static final int SCANNING_REQUEST_CODE = 1;
    /**
     * Progress dialog shared by the first-start path and onDeleteBook; onDeleteBook builds one
     * only when this is still null, otherwise it reuses the existing one.
     */
    private Dialog mProgress;
    private IBookDataManager mDataManager;
    private IUserManager mUserManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The managers are set before super.onCreate, so they are already available if anything
        // reached from the base class's onCreate asks for them.
        mDataManager = BookApplication.getInstance().getBookManager();
        mUserManager = BookApplication.getInstance().getUserManager();
        super.onCreate(savedInstanceState);
        // Only a fresh launch adds a fragment; after recreation the fragment manager restores the
        // earlier one, and adding again would stack a second fragment.
        if( savedInstanceState == null ) {
            // The anonymous user is loaded only when this is the first start and no user exists;
            // every other case initialises the local data and lists the books.
            if( mDataManager.isFirstStart() && !mUserManager.isUserExistence()) {
                onUserNotExistence();
            } else {
                mDataManager.initDatas();
                final Fragment newFragment = new BookFragment();
                getSupportFragmentManager().beginTransaction().add(android.R.id.content,newFragment).commit();
            }
        }
    }

    private void onUserNotExistence(){
        mProgress = new Dialog(this, R.style.nullBgDialog);
        mProgress.setContentView(R.layout.progress_layout);
        mProgress.show();
        // The dialog is dismissed before either branch. A non-null user leads to PresetFragment
        // and a null one to BookFragment, added because the content area is still empty here.
        mUserManager.loadAnonymousUser(new CallBack<UserInfo>() {
            @Override
            public void doCallBack(UserInfo userInfo) {
                mProgress.dismiss();
                FragmentTransaction ft;
                if( userInfo != null) {
                    final Fragment newFragment = new PresetFragment();
                    ft = getSupportFragmentManager().beginTransaction();
                    ft.add(android.R.id.content, newFragment).commit();
                } else {
                    final Fragment newFragment = new BookFragment();
                    ft = getSupportFragmentManager().beginTransaction();
                    ft.add(android.R.id.content, newFragment).commit();
                }
            }
        });
    }

    /**
     * Replaces whatever is in the content area, with a fade. isStack decides whether Back returns
     * to the replaced fragment: showBooks passes false and the scan result passes true.
     */
    private void addNewFragment(Fragment newFragment,boolean isStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in,R.anim.fade_out);
        ft.replace(android.R.id.content,newFragment);
        if( isStack ) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    public void startSearch(Fragment newFragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The first pair animates going forward and the second pair animates popping back. The
        // transaction is always put on the back stack, so Back leaves the search screen.
        ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,R.anim.push_right_in,R.anim.push_right_out);
        ft.replace(android.R.id.content,newFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onUserClicked() {
        Intent intent = new Intent(this, WXEntryActivity.class);
        startActivity(intent,false);
    }

    @Override
    public void onScanClicked() {
        // Clears the current book before scanning; the no-data branch of onActivityResult reads
        // the book stored after this point.
        BookApplication.getInstance().setCurrBook(null);
        Intent intent = new Intent();
        intent.setClass(this, CaptureActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent,SCANNING_REQUEST_CODE);
    }

    @Override
    public void onSearchClicked() {
        final Fragment newFragment = new SearchFragment();
        startSearch(newFragment);
    }

    @Override
    public IBookDataManager getBookDataManager() {
        return mDataManager;
    }

    @Override
    public IUserManager getUserManager() {
        return mUserManager;
    }

    @Override
    public void onDeleteBook(final BookInfo bookInfo) {
        // The dialog is built lazily and then kept for later deletes.
        if( mProgress == null ) {
            mProgress = new Dialog(this, R.style.nullBgDialog);
            mProgress.setContentView(R.layout.progress_layout);
        }
        mProgress.show();
        new AsyncTask<BookInfo,String,Boolean>(){

            @Override
            protected Boolean doInBackground(BookInfo... params) {
                // On a true result the book is removed from local data and from the record
                // manager. On false nothing local changes. An exception's message is published so
                // that onProgressUpdate shows the network error dialog on the main thread.
                BookInfo book = params[0];
                try {
                    boolean result = UserInfoApi.deleteBook(mUserManager.getLocalUser(),book);
                    if( result ) {
                        mDataManager.removeBook(book);
                        BookApplication.getInstance().getRecordManager().deleteRecordBook(book);
                    }

                } catch (Exception e) {
                    publishProgress(e.getMessage());
                }
                return false;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                onNetWorkError();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Whatever the outcome, the list is rebuilt as a new BookFragment before the
                // dialog closes.
                showBooks();
                mProgress.dismiss();
            }
        }.execute(bookInfo);
    }

    @Override
    public void onPullBooks(List<BookInfo> books) {
        // A non-null list records "isPullBooks" in this activity's private preferences; a null
        // list still shows the books.
        if( books != null ) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("isPullBooks",true).apply();
        }
        showBooks();
    }

    private void showBooks(){
        // Replaces the current screen without the back stack, so Back does not return to the
        // replaced screen.
        final Fragment newFragment = new BookFragment();
        addNewFragment(newFragment, false);
    }

    @Override
    public void onCancel() {
        showBooks();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled, and only those carrying the scan request code.
        if (resultCode == RESULT_OK){
            if( requestCode == SCANNING_REQUEST_CODE ) {
                // When data is present, its "Books" JSON is handed to SelectBookFragment as an
                // argument, on the back stack. With no data, the current book decides the next
                // screen: getChecked of 0 or more opens PlayActivity, and a negative value, for
                // example -1, opens WantListenerActivity.
                if( data != null ) {
                    String json=data.getStringExtra("Books");
                    if( json != null ) {
                        SelectBookFragment selectBookFragment = new SelectBookFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("Books",json);
                        selectBookFragment.setArguments(bundle);
                        addNewFragment(selectBookFragment,true);
                    }
                } else {
                    BookInfo bookInfo = BookApplication.getInstance().getCurrBook();
                    if( bookInfo.getChecked() >=0 ) {
                        Intent intent = new Intent(this,PlayActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this,WantListenerActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    private void onNetWorkError() {
        // The runnable given to the dialog returns to the book list.
        DialogManager.showNetWorkErrorDialog(this, new Runnable() {
            @Override
            public void run() {
                showBooks();
            }
        });
    }

    @Override
    public void finish() {
        // Clears the BaseActivity flag before finishing, so this activity finishes with that flag
        // off.
        setIsNeedFinishAnimate(false);
        super.finish();
    }
}
