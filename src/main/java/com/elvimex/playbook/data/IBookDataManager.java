/*
 * Declares the storage contract for the book shelf: loading, caching and saving the book list,
 * cover and sound caches, download control, and local path setup for fetched books. The constants
 * are suffixes, each beginning with a slash, that are appended to an absolute directory path.
 */
package com.elvimex.playbook.data;

import android.graphics.Bitmap;

import com.elvimex.playbook.api.DownloadTask;
import com.elvimex.playbook.model.AudioInfo;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.util.CallBack;

import java.io.File;
import java.util.List;

public interface IBookDataManager {

    public final static String BOOKS_DATA = "/books.data";

    public final static String COVER_DIR = "/covers/";

    public final static String SOUND_DIR = "/sounds/";

    public final static String CRASH_LOG = "/error.log";

    boolean isFirstStart();

    void initDatas();

    List<BookInfo> loadAllBooks();

    BookInfo getBookInfo(int id);

    void persistBookInfo(BookInfo bookInfo);

    List<BookInfo> search(String title);

    void persistBookInfos(List<BookInfo> bookInfos);

    void getBookCover(String coverUrl, CallBack<Bitmap> onLoadedCallBack);

    boolean isSoundFileExistence(String path);

    void getSoundFile(AudioInfo audioInfo, DownloadTask.DownLoadResultCallBack downLoadResultCallBack);

    boolean isNeedToDownloadFile(AudioInfo audioInfo);

    void cancelDownload();

    /**
     * Fills in local cover and audio paths, which the sound and deletion methods read.
     */
    BookInfo convertBook(BookInfo book);

    File getRootFileDir();

    List<BookInfo> loadOldData(List<BookInfo> books);

    void clearAllBooks();

    void removeBook(BookInfo bookInfo);

    void copyFileToSound(String url, File segment);
}
