/*
 * Declares the recording side: startRecord reports volume and elapsed time through its two
 * callbacks, stopRecord takes the same page and returns a flag, finished records and drafts are
 * read, saved and cleared, and a recorded book downloads through the same DownloadTask callback as
 * book audio.
 */
package com.elvimex.playbook.data;

import com.elvimex.playbook.api.DownloadTask;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.RecordBook;
import com.elvimex.playbook.model.RecordPage;
import com.elvimex.playbook.util.CallBack;

import java.util.List;

public interface IRecordDataManager {

    void startRecord(RecordPage recordPage, CallBack<Float> volumeCallBack, CallBack<Long> recordTimerCallBack);

    boolean stopRecord(RecordPage recordPage);

    List<RecordBook> getFinishedRecords();

    void loadFinishedRecords(CallBack<List<RecordBook>> recordBooksCallBack);

    void deleteRecordBook(BookInfo recordBook);

    List<RecordBook> getLocalRecordDrafts();

    void persistRecordDrafts(List<RecordBook> recordBooks);

    void persistRecordDraft(RecordBook recordBook);

    void clearAllRecordDraft();

    void downloadRecordBook(RecordBook recordBook, DownloadTask.DownLoadResultCallBack downLoadResultCallBack);

    void cancelDownload();

    String getLocalRecordPath();
}
