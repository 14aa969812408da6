/*
 * Declares user operations: checking for a local or logged-in user, loading an anonymous user,
 * saving profile data, and loading or adding the user's books, either through success and error
 * callbacks or synchronously with a thrown exception.
 */
package com.elvimex.playbook.data;

import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.util.CallBack;

import java.util.List;

public interface IUserManager {

    boolean isUserExistence();

    boolean isUserLogined();

    List<BookInfo> getCacheBooks();

    void loadAnonymousUser(CallBack<UserInfo> onUserLoadedCallBack);

    UserInfo getLocalUser();

    List<BookInfo> loadUserBooks(CallBack<List<BookInfo>> callBack, CallBack<String> exceptionCallBack);

    List<BookInfo> loadUserBooksSync() throws Exception;

    void saveUserInfo(UserInfo userInfo);

    void addBook(BookInfo bookInfo, CallBack<Boolean> callBack);

    void updateUserProfile(CallBack<UserInfo> callBack);

    void userLogout();
}
