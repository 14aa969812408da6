/*
 * Uploads the recordings of a book's pages, commits them to the server, then refreshes the local
 * book data; it also plays single recordings. submitRecordPages builds a CommitInfo and a list of
 * changed files. If any files changed, requestUploadUrls gets upload URLs in the background,
 * uploadFiles sends the files through UploadTask, and commitUpdate posts the commit. If nothing
 * changed, it goes straight to commitUpdate. After a successful commit, updateFinishedRecords,
 * updateAllBooks and updateBookExtra run in that order to sync audio URLs, book info and sound
 * files. mUploadingRecordBook and mCommitInfo carry state between these asynchronous steps, and
 * view must be set before submitting.
 */
package com.elvimex.playbook.presenter;

import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.activity.RecordPageView;
import com.elvimex.playbook.api.AudioRecordApi;
import com.elvimex.playbook.api.CommitInfo;
import com.elvimex.playbook.api.IFile;
import com.elvimex.playbook.api.UploadTask;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.data.IBookDataManager;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.RecordBook;
import com.elvimex.playbook.model.RecordPage;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.util.CallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordPagePresenter extends Presenter<RecordPageView> {

    /**
     * Set by requestUploadUrls, uploadFiles and commitUpdate, so it refers to whichever of those
     * steps ran last; destroy cancels it.
     */
    private AsyncTask mCurrentTask;
    /**
     * Book being submitted; later steps read its id and pages after the asynchronous steps finish,
     * so a new submission replaces it.
     */
    private RecordBook mUploadingRecordBook;
    /**
     * Commit payload built in submitRecordPages and read again by the upload success callback when
     * it starts commitUpdate.
     */
    private CommitInfo mCommitInfo;

    @Override
    public void initialize() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void destroy() {
        // Passing true lets the running background step be interrupted; a task that is already
        // cancelled is left alone.
        if (mCurrentTask != null && !mCurrentTask.isCancelled()) {
            mCurrentTask.cancel(true);
        }
    }

    public void onRecordBookReceive(RecordBook recordBook) {
        view.renderRecorder(recordBook.getRecordPages());
    }

    /**
     * Requires a non-empty page list, because the first and last pages are read unconditionally
     * and an empty list throws IndexOutOfBoundsException.
     */
    public synchronized void submitRecordPages(RecordBook recordBook) {
        view.showLoading();

        mUploadingRecordBook = recordBook;
        List<RecordPage> pages = recordBook.getRecordPages();

        List<UploadFile> uploadFiles = new ArrayList<>();
        mCommitInfo = new CommitInfo();
        mCommitInfo.book_id = recordBook.getBookId();

        // The first page may be an intro page and the last one an ending page
        RecordPage recordPage = pages.get(0);
        if (recordPage.isIntroPage()) {
            // Stores the page's record size, not a boolean, so an intro page without a recording
            // sends zero.
            mCommitInfo.have_intro_page = recordPage.getRecordSize();
        }
        // With a single page, this is the same page that was checked as the intro page above.
        recordPage = pages.get(pages.size() - 1);
        if (recordPage.isEndingPage()) {
            mCommitInfo.have_ending_page = recordPage.getRecordSize();
        }

        mCommitInfo.file_keys = new ArrayList<>();
        // Every page with a recording adds its file name to file_keys in page order, whether or
        // not it changed; only pages whose first record changed are queued for upload. For
        // example, three recorded pages where only the second changed give three file_keys and one
        // upload file.
        for (int i = 0; i < pages.size(); i++) {
            recordPage = pages.get(i);
            if (recordPage.getRecordSize() > 0) {
                String file =  recordPage.getRecordPaths().get(0);
                // Recordings saved by AudioRecorder are renamed to the SHA-1 of their content, so
                // the bare file name serves as the key.
                String fileSha1 = new File(file).getName();
                mCommitInfo.file_keys.add(fileSha1);
                if (recordPage.getRecordsChanged().get(0)) {
                    UploadFile uploadFile = new UploadFile();
                    uploadFile.uploadFile = file;
                    uploadFile.fileSha1 = fileSha1;

                    uploadFiles.add(uploadFile);
                }
            }
        }


        // When no recording changed, the URL request and upload are skipped and the commit is sent
        // directly.
        if (uploadFiles.size() > 0) {
            requestUploadUrls(uploadFiles);
        } else {
            commitUpdate(mCommitInfo);
        }

    }

    private void requestUploadUrls(List<UploadFile> uploadFiles) {
        // Sends all SHA-1 keys in one request and gets back the upload URLs; the result array is
        // passed to onPostExecute on the UI thread.
        mCurrentTask = new AsyncTask<UploadFile, Void, UploadFile[]>() {

            @Override
            protected UploadFile[] doInBackground(UploadFile... uploadFiles) {
                List<String> fileSha1s = new ArrayList<>();
                for (UploadFile uploadFile : uploadFiles) {
                    fileSha1s.add(uploadFile.fileSha1);
                }

                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    List<String> urls = AudioRecordApi.requestUpload(userInfo, fileSha1s);

                    // Assigns by position: urls.get(i) belongs to the file whose SHA-1 was sent at
                    // index i, so the server must return URLs in request order.
                    for (int i = 0; i < urls.size(); i++) {
                        uploadFiles[i].uploadUrl = urls.get(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A null result tells onPostExecute that the request failed.
                    uploadFiles = null;
                }

                return uploadFiles;
            }

            @Override
            protected void onPostExecute(UploadFile[] uploadFiles) {
                // The loading indicator is hidden in both branches; from here on, progress is
                // shown through onUploading.
                view.hideLoading();

                if (uploadFiles == null) {
                    view.onUploadError();
                } else {
                    uploadFiles(uploadFiles);
                }

            }
        }.execute(uploadFiles.toArray(new UploadFile[uploadFiles.size()]));
    }

    private void uploadFiles(UploadFile[] uploadFiles) {
        // UploadTask reports byte progress through onUploading; only onSuccess moves on to the
        // commit, using the CommitInfo built in submitRecordPages.
        mCurrentTask = new UploadTask(new UploadTask.UploadResultCallBack() {
            @Override
            public void onUploading(long total, long sent) {
                view.onUploading(total, sent);
            }

            @Override
            public void onSuccess() {
                commitUpdate(mCommitInfo);
            }

            @Override
            public void onFailure(String msg) {
                view.onUploadError();
            }
        }).execute(uploadFiles);
    }

    private void commitUpdate(CommitInfo commitInfo) {
        mCurrentTask = new AsyncTask<CommitInfo, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(CommitInfo... commitInfos) {
                Boolean isSuccess;

                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    CommitInfo commitInfo = commitInfos[0];
                    // publish_level is set to zero on every commit, overwriting any value already
                    // on the object.
                    commitInfo.publish_level = 0;

                    isSuccess = AudioRecordApi.commitUpdate(userInfo, commitInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including network errors, becomes false, so onPostExecute
                    // reports an upload error.
                    isSuccess = false;
                }

                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                if (isSuccess) {
                    // Shows full progress (100 of 100) before the follow-up refresh steps run.
                    view.onUploading(100, 100);
                    updateFinishedRecords();
                } else {
                    view.onUploadError();
                }
            }
        }.execute(commitInfo);
    }

    /**
     * Reloads the finished records and copies each page's audio URL onto the matching page of the
     * submitted book, matched first by book id and then by page index. It moves on to
     * updateAllBooks whether or not a matching book was found.
     */
    private void updateFinishedRecords() {
        BookApplication.getInstance().getRecordManager().loadFinishedRecords(new CallBack<List<RecordBook>>() {
            @Override
            public void doCallBack(List<RecordBook> value) {
                RecordBook uploadedBook = null;
                for (RecordBook recordBook : value) {
                    if (mUploadingRecordBook.getBookId() == recordBook.getBookId()) {
                        uploadedBook = recordBook;
                        break;
                    }
                }
                if (uploadedBook != null) {
                    List<RecordPage> uploadedPages = uploadedBook.getRecordPages();
                    List<RecordPage> currPages = mUploadingRecordBook.getRecordPages();
                    // Iterates over the reloaded pages, so the submitted book must have at least
                    // as many pages for currPages.get(i) to succeed.
                    for (int i = 0; i < uploadedPages.size(); i++) {
                        RecordPage page = uploadedPages.get(i);

                        currPages.get(i).setAudioUrl(page.getAudioUrl());
                    }
                }

                updateAllBooks();
            }
        });
    }

    /**
     * Removes the current book's stored data, then loads the user's books and passes the one whose
     * id equals the submitted book's id to updateBookExtra; if none matches, nothing further runs.
     */
    private void updateAllBooks() {
        deleteOldBookAudios();

        BookApplication.getInstance().getUserManager().loadUserBooks(new CallBack<List<BookInfo>>() {
            @Override
            public void doCallBack(List<BookInfo> bookInfos) {
                for (BookInfo bookInfo : bookInfos) {
                    if (bookInfo.getId() == mUploadingRecordBook.getBookId()) {
                        updateBookExtra(bookInfo);
                        break;
                    }
                }
            }
        }, null);
    }

    /**
     * Drops the old audio by removing the application's current book from the book manager, before
     * copyRecordAudios copies the new recordings in.
     */
    private void deleteOldBookAudios() {
        IBookDataManager dataManager = BookApplication.getInstance().getBookManager();
        dataManager.removeBook(BookApplication.getInstance().getCurrBook());
    }

    /**
     * All work runs on the background thread: it updates the book's extra info on the server,
     * stores it locally, makes it the current book and copies the recordings into sound storage.
     * Any exception there ends in an upload error.
     */
    private void updateBookExtra(BookInfo bookInfo) {
        new AsyncTask<BookInfo, Void, BookInfo>() {

            @Override
            protected BookInfo doInBackground(BookInfo... bookInfos) {
                BookInfo bookInfo = bookInfos[0];

                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    bookInfo.getExtra().setLastVoiceIndex(0);
                    // Milliseconds divided by 1000 give seconds since the epoch, which fit in an
                    // int.
                    bookInfo.getExtra().setDateLastRead((int) (System.currentTimeMillis() / 1000));
                    UserInfoApi.updateBookExtra(userInfo, bookInfo);
                    IBookDataManager dataManager = BookApplication.getInstance().getBookManager();
                    // Removing and then inserting at index 0 moves the book to the top; remove
                    // uses equals, so when no entry is equal the book is just added at the front.
                    dataManager.loadAllBooks().remove(bookInfo);
                    dataManager.loadAllBooks().add(0, bookInfo);
                    dataManager.persistBookInfo(bookInfo);

                    BookApplication.getInstance().setCurrBook(bookInfo);
                    copyRecordAudios();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A null result tells onPostExecute that the update failed.
                    return null;
                }

                return bookInfo;
            }

            @Override
            protected void onPostExecute(BookInfo bookInfo) {
                // A failed update is reported as an upload error, not as success.
                if (bookInfo == null) {
                    view.onUploadError();
                    return;
                }
                view.onUploadSuccess();
            }
        }.execute(bookInfo);
    }

    /**
     * For each page with a recording, copies its first record file into sound storage under the
     * audio URL that updateFinishedRecords set from the server.
     */
    private void copyRecordAudios() {
        IBookDataManager dataManager = BookApplication.getInstance().getBookManager();
        for (RecordPage recordPage : mUploadingRecordBook.getRecordPages()) {
            if (recordPage.getRecordSize() > 0) {
                File recordFile = new File(recordPage.getRecordPaths().get(0));
                dataManager.copyFileToSound(recordPage.getAudioUrl(), recordFile);
            }
        }
    }

    /**
     * Plays through the application's shared MediaPlayer, so a new playback replaces whatever it
     * was playing; endCallBack runs on completion, or at once if setup throws IOException.
     */
    public void playRecord(String recordFile, final Runnable endCallBack) {
        MediaPlayer player = BookApplication.getInstance().getMediaPlayer();

        try {
            // reset returns the shared player to the idle state, so setDataSource is allowed
            // whatever state the player was in before.
            player.reset();
            player.setDataSource(recordFile);
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    endCallBack.run();
                }
            });
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing plays, so the item shows as stopped again.
            endCallBack.run();
        }
    }

    public void stopPlayRecord() {
        MediaPlayer player = BookApplication.getInstance().getMediaPlayer();
        // stop is called only while the player is playing.
        if (player.isPlaying()) {
            player.stop();
        }
    }

    public boolean isPlayingRecord() {
        return BookApplication.getInstance().getMediaPlayer().isPlaying();
    }


     /**
      * Pairs a local file path with its SHA-1 key and the upload URL set in requestUploadUrls, and
      * exposes the path and URL through IFile to UploadTask.
      */
     class UploadFile implements IFile {
        String uploadFile;
        String uploadUrl;
        String fileSha1;

        @Override
        public String getFile() {
            return uploadFile;
        }

        @Override
        public String getUrl() {
            return uploadUrl;
        }
    }
}
