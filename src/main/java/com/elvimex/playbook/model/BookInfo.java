/*
 * Represents a book read from JSON: metadata, page texts, a list of audio versions and a lazily
 * created BookExtra holding reading state. Books sort by last-read time with the most recent
 * first. Equality and hashing depend only on the id and the runtime class, so two instances with
 * the same id match in sets and maps even when other fields differ. unRegisterAll forwards to the
 * extra's observer list when one exists.
 */
package com.elvimex.playbook.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.elvimex.playbook.util.Utils;

import java.util.ArrayList;

public class BookInfo implements Comparable<BookInfo> {

    public static final int MAKE_TYPE_MADE = 2;
    public static final int MAKE_TYPE_MAKING = 1;
    public static final int MAKE_TYPE_FINISHED = 0;
    /**
     * Three days in seconds, 3*24*60*60 = 259200, against which BookExtra measures request age.
     */
    public static final int MAKING_TIME_OUT = 3 * 24 * 60 * 60;

    public static final int CAN_AUTO_LISTEN = 0;
    public static final int CAN_PAGE_LISTEN = 1;

    /**
     * Checked values below zero: no sound could be found, or the book is no picture book.
     */
    public static final int NOT_MAKE_BOOK = -1;
    public static final int NOT_PICTURE_BOOK = -2;

    private int id;
    @SerializedName("age")
    private String suitAge;
    @SerializedName("modified_at")
    private int modifiedAt;
    private String name;
    private String intro;
    @SerializedName("cover")
    private String coverUrl;
    private String coverPath;
    private String sourcePath;
    @SerializedName("text")
    private ArrayList<String> pageTexts;
    private ArrayList<AudioInfo> audios;

    private String author;
    private String isbn;
    private int checked;

    /**
     * Holds one of the MAKE_TYPE_* values, and an unset field reads 0, which is
     * MAKE_TYPE_FINISHED.
     */
    private int makeType;

    public String getSuitAge() {
        return suitAge;
    }

    public void setSuitAge(String suitAge) {
        this.suitAge = suitAge;
    }

    public int getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(int modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public BookExtra getExtra() {
        // Creates an empty BookExtra on first access, so callers never receive null and a book
        // parsed without extra data still has state to update.
        if (extra == null) {
            extra = new BookExtra();
        }
        return extra;
    }

    public void setExtra(BookExtra extra) {
        this.extra = extra;
    }

    private BookExtra extra;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String title) {
        this.name = title;
    }


    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public ArrayList<AudioInfo> getAudios() {
        return audios;
    }

    public void setAudios(ArrayList<AudioInfo> audios) {
        this.audios = audios;
    }

    public String getCoverPath() {
        return coverPath;
    }

    /**
     * Derives the path once as the MD5 of the cover URL and caches it. An existing coverPath or a
     * null coverUrl leaves the field as it is, so the result can still be null.
     */
    public String createCoverPath(){
        if (coverPath == null && coverUrl != null){
            coverPath = Utils.md5(coverUrl);
        }
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public ArrayList<String> getPageTexts() {
        return pageTexts;
    }

    public void setPageTexts(ArrayList<String> pageTexts) {
        this.pageTexts = pageTexts;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public int getMakeType() {
        return makeType;
    }

    public void setMakeType(int makeType) {
        this.makeType = makeType;
    }

    @Override
    public int compareTo(@NonNull BookInfo another) {
        // Both calls may create an extra. A later last-read time returns -1, so d1 = 200 and d2 =
        // 100 give -1 and the more recently read book sorts first. Equal times compare as 0 even
        // for different books.
        int d1 = getExtra().getDateLastRead();
        int d2 = another.getExtra().getDateLastRead();
        if (d1 < d2) {
            return 1;
        } else if (d1 == d2) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact runtime class, so a PresetBookInfo never equals a plain BookInfo with
        // the same id.
        if (o == null || getClass() != o.getClass()) return false;

        BookInfo bookInfo = (BookInfo) o;

        return id == bookInfo.id;

    }

    @Override
    public int hashCode() {
        int result = id;
        // The result still depends on id alone, which matches equals.
        result = 31 * result;
        return result;
    }

    public void unRegisterAll() {
        // Skips creating an extra just to clear it.
        if (extra != null){
            extra.unregisterAll();
        }
    }
}
