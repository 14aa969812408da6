/*
 * Keeps the book shelf and its media on device storage: a JSON list of BookInfo in an app-private
 * directory, plus cover images and audio under the external files directory, each file named by
 * the MD5 of its URL. loadAllBooks reads the list once into mAllBooks, and every later lookup,
 * edit and save goes through that list. The first load also starts a background trim of audio
 * beyond 150 MiB. convertBook must run on a book before its audio is checked, fetched or deleted,
 * since it fills in the local paths those methods read.
 */
package com.elvimex.playbook.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvimex.playbook.api.DownloadAudioSegmentsTask;
import com.elvimex.playbook.api.DownloadFile;
import com.elvimex.playbook.api.DownloadTask;
import com.elvimex.playbook.model.AudioInfo;
import com.elvimex.playbook.model.AudioSegment;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.util.CallBack;
import com.elvimex.playbook.util.FileUtil;
import com.elvimex.playbook.util.GsonHelper;
import com.elvimex.playbook.util.HttpHelper;
import com.elvimex.playbook.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookDataManager implements IBookDataManager {

    /**
     * 150 * 1024 * 1024 = 157,286,400 bytes; deleteOldData does nothing while the sounds folder is
     * below this.
     */
    private static final long MAX_SIZE = 150 * 1024 * 1024;

    /**
     * External files root; covers and sounds live beneath it at COVER_DIR and SOUND_DIR.
     */
    private File mDataDir;

    /**
     * Full path of the JSON list, kept in the private "books" directory rather than under
     * mDataDir.
     */
    private String mBooksDataFile;

    /**
     * Null until isFirstStart computes it; initDatas then sets it to false.
     */
    private Boolean mIsFirstStart;

    /**
     * Shelf cache, filled by loadAllBooks and replaced by persistBookInfos; the trim thread reads
     * it too.
     */
    private List<BookInfo> mAllBooks;

    private Map<Integer, BookInfo> bookInfoMap;

    /**
     * Only the latest task from getSoundFile is kept, so cancelDownload can reach only that one.
     */
    private DownloadTask mDownloadTask;

    public BookDataManager(Context context) {
        mDataDir = context.getExternalFilesDir(null);
        // BOOKS_DATA begins with a slash, so the concatenation names a file inside that directory.
        mBooksDataFile = context.getDir("books", Context.MODE_PRIVATE).getAbsolutePath() + BOOKS_DATA;
    }

    @Override
    public boolean isFirstStart() {
        // A first start means neither the covers nor the sounds directory exists; the answer is
        // cached, so folders removed later are not noticed.
        if (mIsFirstStart == null) {
            File covers = new File(mDataDir.getAbsolutePath() + COVER_DIR);
            mIsFirstStart = !covers.exists();
            if (mIsFirstStart) {
                File sounds = new File(mDataDir.getAbsolutePath() + SOUND_DIR);
                mIsFirstStart = !sounds.exists();
            }
        }
        return mIsFirstStart;
    }

    @Override
    public void initDatas() {
        File covers = new File(mDataDir.getAbsolutePath() + COVER_DIR);
        // mkdirs leaves existing folders as they are, so repeat calls change nothing.
        covers.mkdirs();

        File sounds = new File(mDataDir.getAbsolutePath() + SOUND_DIR);
        sounds.mkdirs();

        mIsFirstStart = false;
    }

    @Override
    public List<BookInfo> loadAllBooks() {
        // The file is read only on the first call; later calls return the same list object, so a
        // change made through it is seen by every caller.
        if (mAllBooks == null) {
            try {
                String json = FileUtil.openStringFile(mBooksDataFile);
                Gson gson = GsonHelper.getGson();
                Type listType = new TypeToken<ArrayList<BookInfo>>(){}.getType();
                mAllBooks = gson.fromJson(json, listType);
            } catch (Exception e) {
                //Do nothing, just recreate.
            }

            // A missing or unreadable file, or a parse that yields null, leaves an empty shelf
            // instead of an error.
            if (mAllBooks == null) {
                mAllBooks = new ArrayList<>();
            }
            // Started after mAllBooks is set so the thread sees the loaded books; it runs once per
            // cache fill.
            deleteOldData();
        }

        return mAllBooks;
    }

    /**
     * Runs on its own thread. It sorts a copy of the list by BookInfo's natural order, leaving the
     * shelf's list and its order to the main thread, and deletes audio book by book from the end
     * until freed bytes exceed the overflow. Example: 160 MiB used gives
     * deleteTotal = 10 MiB, and it stops after the first book that pushes the running total past
     * that. Book entries stay in the list; only their files go.
     */
    private void deleteOldData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File sounds = new File(mDataDir.getAbsolutePath() + SOUND_DIR);
                if (!sounds.exists()) {
                    return;
                }

                long total = FileUtil.getFolderSize(sounds);
                if (total < MAX_SIZE || mAllBooks == null) {
                    return;
                }

                List<BookInfo> books = new ArrayList<>(mAllBooks);
                Collections.sort(books);
                long deleteTotal = total - MAX_SIZE;
                long currentTotal = 0;
                for (int i=books.size()-1; i > 0; i--) {
                    BookInfo bookInfo = books.get(i);
                    // A file that is already gone adds 0, since File.length() returns 0 for it.
                    currentTotal += deleteBookAudios(bookInfo);
                    if (currentTotal > deleteTotal) {
                        return;
                    }
                }
            }
        }).start();
    }

    /**
     * Deletes the local audio files that a book's AudioInfo entries point to and returns the bytes
     * they held, measured before each delete. Types other than 0 and 1 are skipped. The paths come
     * from convertBook.
     */
    private int deleteBookAudios(BookInfo bookInfo) {
        List<AudioInfo> audioInfos = bookInfo.getAudios();
        if (audioInfos == null) {
            return 0;
        }
        int deleteSize = 0;
        for (AudioInfo audioInfo : audioInfos) {
            // type 0: audio split into segments, type 1: list of whole audio files
            int audioType = audioInfo.getType();
            if (audioType == 0) {
                List<AudioSegment> segments = audioInfo.getSegments();
                if (segments != null) {
                    for (AudioSegment segment : segments) {
                        File audioFile = new File(segment.getSoundFile());
                        deleteSize += audioFile.length();
                        audioFile.delete();
                    }
                }
            } else if (audioType == 1) {
                List<String> localFiles = audioInfo.getLocateFiles();
                if (localFiles != null) {
                    for (String localFilePath : localFiles) {
                        File audioFile = new File(localFilePath);
                        deleteSize += audioFile.length();
                        audioFile.delete();
                    }
                }
            }
        }
        return deleteSize;
    }

    @Override
    public BookInfo getBookInfo(int id) {
        // Linear scan by id: with repeated ids the first match wins, and null comes back when none
        // match.
        List<BookInfo> books = loadAllBooks();
        if (books != null) {
            for (BookInfo b : books) {
                if (b.getId() == id) {
                    return b;
                }
            }
        }
        return null;
    }

    @Override
    public void persistBookInfo(BookInfo bookInfo) {
        List<BookInfo> books = loadAllBooks();
        if (books != null) {
            // A book not already present (by equals) goes to the front, so the newest additions
            // come first. The whole list is rewritten either way, which also saves edits to a book
            // already on the shelf.
            if (!books.contains(bookInfo)) {
                mAllBooks.add(0, bookInfo);
            }
            persistBookInfos(mAllBooks);
        }
    }

    @Override
    public List<BookInfo> search(String title) {
        return null;
    }

    @Override
    public void persistBookInfos(List<BookInfo> books) {
        Gson gson = GsonHelper.getGson();
        String json = gson.toJson(books);
        try {
            // The first save creates the media folders, so isFirstStart answers false from then
            // on.
            if (isFirstStart()) {
                initDatas();
            }
            FileUtil.saveStringFile(mBooksDataFile, json);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The cache takes the passed list even when the write throws, so memory and file can
        // differ until the next successful save.
        mAllBooks = books;
    }

    @Override
    public void getBookCover(final String coverUrl, final CallBack<Bitmap> onLoadedCallBack) {
        // A null or empty URL is answered with null at once, on the caller's thread.
        if (coverUrl == null || coverUrl.length() <= 0) {
            onLoadedCallBack.doCallBack(null);
            return;
        }

        String localPath = getLocalImagePath(coverUrl);
        File file = new File(localPath);
        // A cached cover is decoded on the calling thread and delivered at once; only a miss goes
        // through ImageLoader, whose onPostExecute runs on the main thread.
        if (file.exists()) {
            Bitmap bitmap = loadLocalBitmap(localPath);
            onLoadedCallBack.doCallBack(bitmap);
            return;
        }

        ImageLoader imageLoader = new ImageLoader() {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                onLoadedCallBack.doCallBack(bitmap);
            }
        };
        imageLoader.execute(coverUrl);
    }

    /**
     * The same URL always maps to the same file name, matching the cover path that convertBook
     * stores.
     */
    private String getLocalImagePath(String coverUrl) {
        String name = Utils.md5(coverUrl);
        return mDataDir.getAbsolutePath() + COVER_DIR + name;
    }

    /**
     * Same naming as convertBook and copyFileToSound, so all three agree on one file per URL.
     */
    private String getLocalSoundPath(String soundUrl) {
        String name = Utils.md5(soundUrl);
        return mDataDir.getAbsolutePath() + SOUND_DIR + name;
    }

    private Bitmap loadLocalBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Default options decode at full size; decodeFile returns null when the file cannot be
        // decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Only the loader whose createNewFile succeeds downloads. If the file already exists, or the
     * stream is null, it returns a null bitmap; a download that fails removes its file, so a later
     * load fetches the cover again.
     */
    class ImageLoader extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            String coverUrl = params[0];
            Bitmap bitmap = null;
            String localPath = getLocalImagePath(coverUrl);
            File file = new File(localPath);
            try {
                // createNewFile checks and creates in one step and returns false if the file
                // exists, so two loaders for one URL never both write it.
                boolean createSuccess = file.createNewFile();
                if (createSuccess) {
                    InputStream is = HttpHelper.getInputStreamFromURL(coverUrl);
                    if (is != null) {
                        FileUtil.saveFile(localPath, is);
                        bitmap = loadLocalBitmap(localPath);
                    } else {
                        file.delete();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
            return bitmap;
        }
    }

    @Override
    public boolean isSoundFileExistence(String soundUrl) {
        // The argument is hashed as a URL, so this tells whether the file for that URL is cached.
        String localPath = getLocalSoundPath(soundUrl);
        File file = new File(localPath);
        return file.exists();
    }

    @Override
    public void getSoundFile(AudioInfo audioInfo, DownloadTask.DownLoadResultCallBack downLoadResultCallBack) {
        // Type 1 fetches whole files by URL; every other type is treated as segmented.
        if (audioInfo.getType() == 1) {
            List<DownloadFile> downloadFiles = getRecordFiles(audioInfo);
            if (downloadFiles.size() <= 0) { //所有文件已存在
                downLoadResultCallBack.onSuccess();
            } else {
                // The folder is recreated if missing before the task writes into it.
                File sounds = new File(mDataDir.getAbsolutePath() + SOUND_DIR);
                if (!sounds.exists()) {
                    sounds.mkdirs();
                }
                mDownloadTask = new DownloadTask(downLoadResultCallBack);
                // When nothing is missing, onSuccess fires synchronously on the caller's thread
                // and no task is stored.
                mDownloadTask.execute(downloadFiles.toArray(new DownloadFile[downloadFiles.size()]));
            }
        } else {
            Map<String, AudioSegment> segmentMap = getNotExistenceSegments(audioInfo);
            if (segmentMap.size() <= 0) {
                downLoadResultCallBack.onSuccess();
            } else {
                File sounds = new File(mDataDir.getAbsolutePath() + SOUND_DIR);
                if (!sounds.exists()) {
                    sounds.mkdirs();
                }
                // DownloadAudioSegmentsTask gets its work from the map at construction, so execute
                // takes no arguments.
                mDownloadTask = new DownloadAudioSegmentsTask(segmentMap, downLoadResultCallBack);
                mDownloadTask.execute();
            }
        }
    }

    /**
     * Keys are local paths, so segments sharing a soundFile collapse into one entry and are
     * fetched once. A segment counts as missing if its file is absent, or if it has a voice marker
     * but no page offsets, even with the file present. getSegments must not return null here.
     */
    private Map<String, AudioSegment> getNotExistenceSegments(AudioInfo audioInfo) {
        List<AudioSegment> segments = audioInfo.getSegments();
        Map<String, AudioSegment> segmentMap = new HashMap<>();

        for (AudioSegment segment : segments) {
            String localUrl = segment.getSoundFile();
            if ((segment.getVoiceMarker() != null && segment.getPageOffsets() == null)
                    || !new File(localUrl).exists()) {
                segmentMap.put(localUrl, segment);
            }
        }
        return segmentMap;
    }

    /**
     * Pairs localFiles[i] with urls[i], which line up because convertBook builds the paths from
     * the URLs in order. Example: urls [a, b] with only b's file present gives one
     * DownloadFile(path of a, a).
     */
    private List<DownloadFile> getRecordFiles(AudioInfo audioInfo) {
        List<DownloadFile> downloadFiles = new ArrayList<>();
        List<String> localFiles = audioInfo.getLocateFiles();
        List<String> urls = audioInfo.getUrls();
        for (int i=0; i<localFiles.size(); i++) {
            File file = new File(localFiles.get(i));
            if (!file.exists()) {
                downloadFiles.add(new DownloadFile(file.getAbsolutePath(), urls.get(i)));
            }
        }
        return downloadFiles;
    }

    @Override
    public boolean isNeedToDownloadFile(AudioInfo audioInfo) {
        // Uses the same tests as getSoundFile, so true here means getSoundFile will start a task
        // rather than report success at once.
        boolean needDownload = true;
        if (audioInfo.getType() == 1) {
            List<DownloadFile> files = getRecordFiles(audioInfo);
            needDownload = (files.size() > 0);
        } else {
            needDownload = (getNotExistenceSegments(audioInfo).size() > 0);
        }
        return needDownload;
    }

    @Override
    public void cancelDownload() {
        if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
            // cancel(true) may interrupt the task's running thread.
            mDownloadTask.cancel(true);
        }
    }

    @Override
    public BookInfo convertBook(BookInfo book) {
        String cover = book.getCoverUrl();
        // Cover and source paths are set only when a cover URL exists; the book is changed in
        // place and returned.
        if (cover != null && cover.length() > 0) {
            book.setCoverPath(mDataDir.getAbsolutePath() + COVER_DIR + Utils.md5(cover));
            book.setSourcePath(mDataDir.getAbsolutePath());
        }
        List<AudioInfo> audioInfos = book.getAudios();
        if (audioInfos != null) {
            for (AudioInfo audioInfo : audioInfos) {
                int audioType = audioInfo.getType();
                if (audioType == 0) {
                    List<AudioSegment> segments = audioInfo.getSegments();
                    if (segments != null) {
                        for (AudioSegment s : segments) {
                            String path = mDataDir.getAbsolutePath() + SOUND_DIR + Utils.md5(s.getUrl());
                            s.setSoundFile(path);
                        }
                    }
                } else if (audioType == 1) {
                    List<String> urls = audioInfo.getUrls();
                    if (urls != null) {
                        List<String> files = new ArrayList<>();
                        for (String url : urls) {
                            files.add(mDataDir.getAbsolutePath() + SOUND_DIR + Utils.md5(url));
                        }
                        // The local paths are rebuilt from urls in the same order, replacing any
                        // earlier list.
                        audioInfo.setLocateFiles(files);
                    }
                }
            }
        }
        return book;
    }

    @Override
    public File getRootFileDir() {
        return mDataDir;
    }

    @Override
    public List<BookInfo> loadOldData(List<BookInfo> updateBooks) {
        // Copies kept state from the stored book with the same id onto its fresh version: makeType
        // always, and page offsets only where audio and segment counts agree position by position
        // and the segment URL is unchanged. Example: stored book 7 has 2 audios of 3 segments
        // each; an update with 2 audios, the first of 4 segments, gets makeType, skips the first
        // audio and copies offsets for the second where URLs match.
        Map<Integer, BookInfo> bookMap = this.getBookMap();
        for (BookInfo updateBook : updateBooks) {
            BookInfo oldBook = bookMap.get(updateBook.getId());
            if (oldBook == null) {
                continue;
            }
            updateBook.setMakeType(oldBook.getMakeType());
            List<AudioInfo> updateAudios = updateBook.getAudios();
            List<AudioInfo> oldAudios = oldBook.getAudios();
            if (updateAudios == null || oldAudios == null
                    || updateAudios.size() != oldAudios.size()) {
                continue;
            }
            for (int i=0; i<updateAudios.size(); i++) {
                AudioInfo updateAudio = updateAudios.get(i);
                AudioInfo oldAudio = oldAudios.get(i);
                List<AudioSegment> updateSegments = updateAudio.getSegments();
                List<AudioSegment> oldSegments = oldAudio.getSegments();
                if (updateSegments == null || oldSegments == null
                        || updateSegments.size() != oldSegments.size()) {
                    continue;
                }
                for (int j=0; j<updateSegments.size(); j++) {
                    AudioSegment updateSegment = updateSegments.get(j);
                    AudioSegment oldSegment = oldSegments.get(j);
                    if (updateSegment.getUrl().equals(oldSegment.getUrl())) {
                        updateSegment.setPageOffsets(oldSegment.getPageOffsets());
                    }
                }
            }
        }
        return updateBooks;
    }

    private Map<Integer, BookInfo> getBookMap() {
        // Built from mAllBooks, so loadAllBooks must have run first. The map is reused across
        // calls, cleared and refilled each time.
        if (bookInfoMap == null) {
            bookInfoMap = new HashMap<>();
        }
        bookInfoMap.clear();
        for (BookInfo bookInfo : mAllBooks) {
            bookInfoMap.put(bookInfo.getId(), bookInfo);
        }
        return bookInfoMap;
    }

    @Override
    public void clearAllBooks() {
        if (loadAllBooks() != null) {
            File soundFile = new File(mDataDir.getAbsolutePath() + SOUND_DIR);
            // listFiles is null when the folder is missing, so nothing is deleted then; only the
            // folder's direct entries are removed and the folders stay.
            File[] sounds = soundFile.listFiles();
            if (sounds != null) {
                for (File sound : sounds) {
                    sound.delete();
                }
            }

            File coverFile = new File(mDataDir.getAbsolutePath() + COVER_DIR);
            File[] covers = coverFile.listFiles();
            if (covers != null) {
                for (File cover : covers) {
                    cover.delete();
                }
            }

            // Cleared in place, so any caller holding the list from loadAllBooks sees it empty
            // too.
            mAllBooks.clear();
            persistBookInfos(mAllBooks);
        }
    }

    @Override
    public void removeBook(BookInfo bookInfo) {
        if (loadAllBooks() != null) {
            if (bookInfo.getCoverUrl() != null && bookInfo.getCoverUrl().length() > 0) {
                // Deleted by the stored coverPath from convertBook, so a cover file shared with
                // another book through the same URL goes too.
                File coverFile = new File(bookInfo.getCoverPath());
                coverFile.delete();
            }

            deleteBookAudios(bookInfo);

            // Removal is by equals; the audio files are deleted even when the book is not in the
            // list.
            mAllBooks.remove(bookInfo);
            persistBookInfos(mAllBooks);
        }
    }

    @Override
    public void copyFileToSound(String url, File segment) {
        String md5 = Utils.md5(url);
        // Named like getLocalSoundPath, so isSoundFileExistence and convertBook's paths find the
        // copy; a failed copy is printed and dropped.
        File soundFile = new File(mDataDir.getAbsolutePath() + SOUND_DIR + md5);
        try {
            FileUtil.copyFile(segment, soundFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
