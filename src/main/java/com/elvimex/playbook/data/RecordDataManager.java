/*
 * Keeps two lists of recorded books, drafts and finished records, each cached in memory and saved
 * as JSON in the app's private "record" directory, while the audio itself lives in a record
 * directory under external storage. Each list is read from its file on first access, falls back to
 * an empty list, and is replaced in memory by every persist call. Finished records are fetched
 * from the server in the background and saved on the main thread. Recording and duration checks
 * share one AudioRecorder created on first use. Downloads attach audio already on disk, named by
 * its SHA-1, and fetch the rest through a DownloadTask that cancelDownload can stop.
 */
package com.elvimex.playbook.data;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.api.AudioRecordApi;
import com.elvimex.playbook.api.DownloadTask;
import com.elvimex.playbook.api.IFile;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.RecordBook;
import com.elvimex.playbook.model.RecordPage;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.recorder.AudioRecorder;
import com.elvimex.playbook.util.CallBack;
import com.elvimex.playbook.util.FileUtil;
import com.elvimex.playbook.util.GsonHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * data manage of record book
 */
public class RecordDataManager implements IRecordDataManager {

    private static final String RECORD_DIR = "/record";
    private static final String RECORD_DRAFT_DATA = "/record_draft.data";
    private static final String RECORD_FINISH_DATA = "/record_finish.data";


    /**
     * Null until the first getter call; the getters return these same instances, so callers that
     * change a returned list change the cache.
     */
    private List<RecordBook> mAllRecordDrafts;
    private List<RecordBook> mAllFinishedRecords;

    private String mDraftFile;
    private String mFinishedFile;


    private AudioRecorder mAudioRecorder;
    /**
     * Stays null when getExternalFilesDir returns null; recording then does nothing, clearing
     * keeps the drafts and downloads report failure.
     */
    private String mRecordDir;

    /**
     * Only the newest download task is kept, so cancelDownload reaches just that one.
     */
    private DownloadTask mTask;


    public RecordDataManager(Context context) {
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
            mRecordDir = externalDir.getAbsolutePath() + RECORD_DIR;
            new File(mRecordDir).mkdirs();
        }
        // getDir creates the private directory if needed, so both data files share one existing
        // folder.
        mDraftFile = context.getDir("record", Context.MODE_PRIVATE).getAbsolutePath() + RECORD_DRAFT_DATA;
        mFinishedFile = context.getDir("record", Context.MODE_PRIVATE).getAbsolutePath() + RECORD_FINISH_DATA;
    }


    @Override
    public List<RecordBook> getLocalRecordDrafts() {
        // Loaded once; later changes to the file are not re-read while the cache is set.
        if (mAllRecordDrafts == null) {
            File data = new File(mDraftFile);
            if (data.exists()) {
                try {
                    String draft = FileUtil.openStringFile(data);
                    Gson gson = GsonHelper.getGson();
                    Type listType = new TypeToken<ArrayList<RecordBook>>() {
                    }.getType();
                    mAllRecordDrafts = gson.fromJson(draft, listType);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Covers a missing file, a read error and an empty file (for which Gson returns null),
            // so callers never get null.
            if (mAllRecordDrafts == null) {
                mAllRecordDrafts = new ArrayList<>();
            }
        }

        return mAllRecordDrafts;
    }

    @Override
    public void persistRecordDraft(RecordBook recordBook) {
        // Loads the cache first; contains relies on RecordBook equality, so a book already listed
        // is not added twice, but the whole list is still rewritten.
        if (getLocalRecordDrafts() != null) {
            if (!mAllRecordDrafts.contains(recordBook)) {
                mAllRecordDrafts.add(recordBook);
            }
            persistRecordDrafts(mAllRecordDrafts);
        }
    }

    @Override
    public void persistRecordDrafts(List<RecordBook> drafts) {
        Gson gson = GsonHelper.getGson();
        String data = gson.toJson(drafts);
        try {
            // A failed write is only logged; the cache below is replaced anyway, so memory and
            // file can differ until the next successful save.
            FileUtil.saveStringFile(mDraftFile, data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mAllRecordDrafts = drafts;
    }

    @Override
    public void deleteRecordBook(BookInfo bookInfo) {
        // Both caches are loaded before looping so the loops never see null.
        getLocalRecordDrafts();
        for (RecordBook recordBook : mAllRecordDrafts) {
            if (bookInfo.getId() == recordBook.getBookId()) {
                deleteRecordAudio(recordBook);
                // Removing while iterating is safe only because the loop breaks straight after;
                // only the first book with a matching id is removed from each list.
                mAllRecordDrafts.remove(recordBook);
                persistRecordDrafts(mAllRecordDrafts);
                break;
            }
        }
        getFinishedRecords();
        for (RecordBook recordBook : mAllFinishedRecords) {
            if (bookInfo.getId() == recordBook.getBookId()) {
                deleteRecordAudio(recordBook);
                mAllFinishedRecords.remove(recordBook);
                persistFinishedRecords(mAllFinishedRecords);
                break;
            }
        }
    }


    private void deleteRecordAudio(RecordBook recordBook) {
        // Deletes every audio path of every page; a failed delete is ignored and the book is still
        // removed from its list.
        for (RecordPage page : recordBook.getRecordPages()) {
            List<String> paths = page.getRecordPaths();
            if (paths != null) {
                for (String path : paths) {
                    File file = new File(path);
                    file.delete();
                }
            }
        }
    }

    @Override
    public void clearAllRecordDraft() {
        getLocalRecordDrafts();
        // The whole record directory is deleted, including files downloaded for finished books,
        // but only the draft list is emptied.
        if (mRecordDir != null) {
            File dir = new File(mRecordDir);
            FileUtil.deleteFilePath(dir);
            mAllRecordDrafts.clear();
            persistRecordDrafts(mAllRecordDrafts);
        }
    }

    @Override
    public void loadFinishedRecords(final CallBack<List<RecordBook>> callBack) {
        new AsyncTask<Void, Void, List<RecordBook>>() {
            @Override
            protected List<RecordBook> doInBackground(Void... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                List<RecordBook> books = null;
                try {
                    books = AudioRecordApi.getUserRecordedBooks(userInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return books;
            }

            @Override
            protected void onPostExecute(List<RecordBook> recordBooks) {
                // On a network failure, recordBooks is null and the saved list stays; a later
                // getFinishedRecords reads it back.
                if (recordBooks != null) {
                    persistFinishedRecords(recordBooks);
                }
                mAllFinishedRecords = recordBooks;


                if (callBack != null) {
                    // Receives null when the server call failed.
                    callBack.doCallBack(recordBooks);
                }

            }
        }.execute();
    }

    @Override
    public List<RecordBook> getFinishedRecords() {
        if (mAllFinishedRecords == null) {
            File data = new File(mFinishedFile);
            if (data.exists()) {
                try {
                    String finish = FileUtil.openStringFile(data);
                    Gson gson = GsonHelper.getGson();
                    Type listType = new TypeToken<ArrayList<RecordBook>>() {
                    }.getType();
                    mAllFinishedRecords = gson.fromJson(finish, listType);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mAllFinishedRecords == null) {
                mAllFinishedRecords = new ArrayList<>();
            }
        }

        return mAllFinishedRecords;
    }


    /**
     * Same write-then-replace rule as persistRecordDrafts: the cache changes even if saving fails.
     */
    private void persistFinishedRecords(List<RecordBook> recordBooks) {
        Gson gson = GsonHelper.getGson();
        String data = gson.toJson(recordBooks);
        try {
            FileUtil.saveStringFile(mFinishedFile, data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mAllFinishedRecords = recordBooks;
    }

    @Override
    public String getLocalRecordPath() {
        return mRecordDir;
    }


    @Override
    public void startRecord(RecordPage recordPage, CallBack<Float> micStatusUpdate, CallBack<Long> countDown
    ) {
        // Without a record directory no recorder starts and neither callback is fed.
        if (mRecordDir != null) {
            if (mAudioRecorder == null) {
                mAudioRecorder = new AudioRecorder();
            }
            // Recreated each time because clearAllRecordDraft may have deleted the directory.
            new File(mRecordDir).mkdirs();
            mAudioRecorder.startRecord(mRecordDir, micStatusUpdate, countDown);

        }
    }

    @Override
    public boolean stopRecord(RecordPage recordPage) {
        if (mAudioRecorder != null) {
            mAudioRecorder.stopRecord();
            long duration = mAudioRecorder.getDuration();
            // Clips of 400 ms or less are not added and false is returned; a 1,200 ms clip is
            // added as 2 seconds.
            if (duration > 400) {
                recordPage.addRecord(mAudioRecorder.getSaveFile(), getSecond(duration), true);
                return true;
            }
        }
        return false;
    }

    private int getSecond(long duration) {
        // Rounds up to whole seconds: 1,000 ms gives 1, 1,001 ms gives 2.
        return (int) Math.ceil((double) duration / 1000);
    }

    @Override
    public void downloadRecordBook(RecordBook recordBook, DownloadTask.DownLoadResultCallBack callBack) {
        // Without an external record directory there is nowhere to keep the recordings.
        if (mRecordDir == null) {
            callBack.onFailure(null);
            return;
        }
        List<RecordPage> recordPages = recordBook.getRecordPages();
        List<RecordPageFile> downloadFiles = new ArrayList<>();
        // The recorder is needed here only to measure the length of audio files.
        if (mAudioRecorder == null) {
            mAudioRecorder = new AudioRecorder();
        }

        for (RecordPage recordPage : recordPages) {
            String fileSha1 = recordPage.getFileSha1();
            // Pages without a SHA-1 are skipped entirely; with one, the audio is expected at
            // record directory + separator + SHA-1.
            if (fileSha1 != null) {
                File file = new File(mRecordDir + File.separator + fileSha1);
                if (file.exists()) {
                    // For a file already on disk, any earlier record for this path is removed
                    // before it is added again with a freshly measured length.
                    if (recordPage.getRecordSize() > 0) {
                        recordPage.removeRecord(file.getAbsolutePath());
                    }
                    int seconds = getSecond(mAudioRecorder.getAudioDuration(file));
                    recordPage.addRecord(file.getAbsolutePath(), seconds,false);
                } else {
                    RecordPageFile recordFile = new RecordPageFile();
                    recordFile.recordPage = recordPage;
                    recordFile.file = file;
                    downloadFiles.add(recordFile);
                }
            }
        }


        // Only files missing from disk are downloaded; if none are missing, success is reported at
        // once on the calling thread.
        if (downloadFiles.size() > 0) {
            new File(mRecordDir).mkdirs();

            mTask = new DownloadTask(callBack) {
                @Override
                protected void onBackgroundFinishOne(IFile file, int index) {
                    // Each finished download is measured and attached to its page the same way as
                    // files found on disk.
                    RecordPageFile recordPageFile = (RecordPageFile) file;
                    int duration = mAudioRecorder.getAudioDuration(recordPageFile.file);
                    recordPageFile.recordPage.addRecord(file.getFile(), getSecond(duration), false);
                }
            };
            mTask.execute(downloadFiles.toArray(new RecordPageFile[downloadFiles.size()]));
        } else {
            callBack.onSuccess();
        }

    }

    @Override
    public void cancelDownload() {
        if (mTask != null) {
            if (!mTask.isCancelled()) {
                mTask.cancel(true);
            }
        }
    }


    /**
     * Pairs a target file with its page so each finished download can be attached to the right
     * page; the URL comes from the page's audio URL.
     */
    class RecordPageFile implements IFile {
        File file;
        RecordPage recordPage;

        @Override
        public String getFile() {
            return file.getAbsolutePath();
        }

        @Override
        public String getUrl() {
            return recordPage.getAudioUrl();
        }
    }

}
