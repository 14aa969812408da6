/*
 * Holds the current user, cached in mUser and saved as JSON in the app's private "user" directory,
 * and the user's book list fetched from the server. getLocalUser reads the saved user on first use
 * and starts a background profile refresh; that refresh and loadAnonymousUser fetch from the
 * server in AsyncTasks and save what they get. Books come through loadUserBooksSync, which makes
 * sure a user exists, fetches the list, downloads missing covers and merges it with local data
 * through the book data manager. Saving, logout and the refresh's check-and-save lock the same
 * instance, so a refresh cannot overwrite a user that changed meanwhile.
 */
package com.elvimex.playbook.data;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.util.CallBack;
import com.elvimex.playbook.util.FileUtil;
import com.elvimex.playbook.util.GsonHelper;
import com.elvimex.playbook.util.HttpHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserManager implements IUserManager {

    private static final String USER_FILE = "/user_info.info";


    private IBookDataManager mDataManager;
    private UserInfo mUser;
    /**
     * Set only by a successful loadUserBooksSync; null before that and emptied on logout.
     */
    private List<BookInfo> mBooks;


    private File mUserFile;

    public UserManager(Context context, IBookDataManager dataManager) {
        mDataManager = dataManager;
        mUserFile = new File(context.getDir("user", Context.MODE_PRIVATE).getAbsolutePath() + USER_FILE);
    }


    @Override
    public boolean isUserExistence() {
        // Reading the user may start a profile refresh as a side effect.
        UserInfo localUser = getLocalUser();
        return localUser != null;
    }

    @Override
    public boolean isUserLogined() {
        UserInfo localUser = getLocalUser();
        return localUser != null && localUser.isLogined();
    }


    /**
     * save user info
     *
     * @param user user info
     */
    @Override
    public synchronized void saveUserInfo(UserInfo user) {
        try {
            Gson gson = GsonHelper.getGson();
            String json = gson.toJson(user);

            FileUtil.saveStringFile(mUserFile, json);
            // Set only after the file write succeeds; on an IOException the cached user stays as
            // it was.
            mUser = user;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void userLogout() {
        // Clears cached and stored books, the saved user file and the record drafts, then the
        // cached user, all under the instance lock so a running refresh sees the change.
        if (mBooks != null) {
            mBooks.clear();
        }
        mDataManager.clearAllBooks();
        mUserFile.delete();
        BookApplication.getInstance().getRecordManager().clearAllRecordDraft();
        mUser = null;
    }

    @Override
    public UserInfo getLocalUser() {
        if (mUser != null) {
            return mUser;
        } else if (mUserFile.exists()) {
            try {
                String json = FileUtil.openStringFile(mUserFile);
                Gson gson = GsonHelper.getGson();
                UserInfo info = gson.fromJson(json, UserInfo.class);
                // A saved user without a user type counts as absent: null is returned, though the
                // file stays.
                if (info.getUserType() == null) {
                    mUser = null;
                } else {
                    mUser = info;
                    // mUser is set first so the refresh below captures this user as the one to
                    // update.
                    updateUserProfile(null);
                    return mUser;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void updateUserProfile(final CallBack<UserInfo> callBack) {
        // The user at the time of the call: a logout or another sign-in while the refresh runs
        // keeps its own user, and the refresh is dropped.
        final UserInfo user = mUser;

        new AsyncTask<Void, String, UserInfo>() {

            @Override
            protected UserInfo doInBackground(Void... params) {
                try {
                    // With no user at call time, an anonymous user is fetched first and then
                    // updated.
                    UserInfo refreshed = user != null ? user : UserInfoApi.loadAnonymousUser();
                    refreshed = UserInfoApi.updateUserInfo(refreshed);
                    // saveUserInfo takes the same lock again, which Java allows, so the check and
                    // the save cannot be split by a logout.
                    synchronized (UserManager.this) {
                        if (mUser != user) {
                            return null;
                        }
                        saveUserInfo(refreshed);
                    }
                    return refreshed;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(UserInfo o) {
                if (callBack != null) {
                    callBack.doCallBack(o);
                }
            }
        }.execute();

    }

    @Override
    public void loadAnonymousUser(final CallBack<UserInfo> callBack) {
        new AsyncTask<String, String, UserInfo>() {
            @Override
            protected UserInfo doInBackground(String... params) {
                try {
                    return UserInfoApi.loadAnonymousUser();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(UserInfo o) {
                if (o != null) {
                    // Runs on the main thread; mUser is set even if saving to file then fails.
                    mUser = o;

                    saveUserInfo(o);
                }
                callBack.doCallBack(o);
            }
        }.execute();
    }


    @Override
    public List<BookInfo> getCacheBooks() {
        return mBooks;
    }

    @Override
    public List<BookInfo> loadUserBooksSync() throws Exception {
        // isUserExistence goes through getLocalUser, which may start a profile refresh. A new
        // anonymous user is saved, so the next start finds it and its books.
        if (!isUserExistence()) {
            saveUserInfo(UserInfoApi.loadAnonymousUser());
        }


        // Fetches page 1 with a page size of 1,000.
        List<BookInfo> netBooks = UserInfoApi.getUserBooks(mUser, 1, 1000);
        // A null or empty server list returns null and leaves mBooks unchanged.
        if (netBooks != null && netBooks.size() > 0) {
            List<BookInfo> books = new ArrayList<>();

            for (BookInfo netBook : netBooks) {
                BookInfo book = mDataManager.convertBook(netBook);
                books.add(book);
                // Covers download one after another; an IOException from any of them aborts the
                // whole load.
                loadBookCover(netBook);
            }

            mBooks = mDataManager.loadOldData(books);
            // Sorted by BookInfo's own ordering after merging with stored data.
            Collections.sort(mBooks);
            return mBooks;
        }

        return null;
    }


    private void loadBookCover(BookInfo bookInfo) throws IOException {
        String url = bookInfo.getCoverUrl();
        // Downloads only when a cover URL exists and no cached cover file is present; a null
        // stream saves nothing.
        if (url != null && url.length() > 0) {
            File cacheCover = new File(bookInfo.getCoverPath());
            if (!cacheCover.exists()) {
                InputStream inputStream = HttpHelper.getInputStreamFromURL(bookInfo.getCoverUrl());
                if (inputStream != null) {
                    FileUtil.saveFile(bookInfo.getCoverPath(), inputStream);
                }
            }
        }
    }

    @Override
    public List<BookInfo> loadUserBooks(final CallBack<List<BookInfo>> callBack,
                                        final CallBack<String> errorCallBack) {
        new AsyncTask<Void, String, List<BookInfo>>() {
            @Override
            protected List<BookInfo> doInBackground(Void... params) {
                List<BookInfo> userBooks = null;
                try {
                    userBooks = loadUserBooksSync();
                } catch (Exception e) {
                    // The message reaches errorCallBack on the main thread, and callBack still
                    // runs afterwards with null.
                    publishProgress(e.getMessage());
                    e.printStackTrace();
                }
                return userBooks;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (errorCallBack != null) {
                    errorCallBack.doCallBack(values[0]);
                }
            }

            @Override
            protected void onPostExecute(List<BookInfo> userBooks) {
                if (userBooks != null) {
                    mDataManager.persistBookInfos(userBooks);
                }


                if (callBack != null) {
                    callBack.doCallBack(userBooks);
                }
            }
        }.execute();
        // Returns the stored books at once, before the background load finishes.
        return mDataManager.loadAllBooks();
    }

    @Override
    public void addBook(final BookInfo bookInfo, final CallBack<Boolean> callBack) {
        // A new book is added on the server, its last-read time is set in seconds (12,345 ms gives
        // 12), pushed to the server and stored; false on refusal or error.
        if (!mDataManager.loadAllBooks().contains(bookInfo)) {
            new AsyncTask<BookInfo, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(BookInfo... params) {
                    BookInfo bookInfo = params[0];
                    try {
                        if (UserInfoApi.addBook(mUser, bookInfo)) {
                            bookInfo.getExtra().setDateLastRead((int) (System.currentTimeMillis() / 1000));
                            UserInfoApi.updateBookExtra(mUser, bookInfo);
                            mDataManager.persistBookInfo(bookInfo);
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    if (callBack != null) {
                        callBack.doCallBack(aBoolean);
                    }
                }
            }.execute(bookInfo);
        } else {
            // A book already present is moved to the front of the stored list and saved, with no
            // server call and a true result.
            mDataManager.loadAllBooks().remove(bookInfo);
            mDataManager.loadAllBooks().add(0, bookInfo);
            mDataManager.persistBookInfo(bookInfo);
            if (callBack != null) {
                callBack.doCallBack(true);
            }
        }
    }
}
