/*
 * Groups the recorded pages made for one book with that book's cover, name, publish level and
 * timestamps. Two instances are equal exactly when bookId matches and they share a class, so a set
 * keeps one record book per book id whatever its pages hold.
 */
package com.elvimex.playbook.model;

import java.util.List;

public class RecordBook {
    private int bookId;
    private String bookCover;
    private String bookName;
    private int modifiedAt;
    private int publishLevel;
    private int createdAt;
    private List<RecordPage> recordPages;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getBookCover() {
        return bookCover;
    }

    public void setBookCover(String bookCover) {
        this.bookCover = bookCover;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public int getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(int modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public int getPublishLevel() {
        return publishLevel;
    }

    public void setPublishLevel(int publishLevel) {
        this.publishLevel = publishLevel;
    }

    public List<RecordPage> getRecordPages() {
        return recordPages;
    }

    public void setRecordPages(List<RecordPage> recordPages) {
        this.recordPages = recordPages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Checks the class before comparing bookId.
        if (o == null || getClass() != o.getClass()) return false;

        RecordBook that = (RecordBook) o;

        return bookId == that.bookId;

    }

    @Override
    public int hashCode() {
        // Returns bookId itself, so equal objects share a hash as equals requires.
        return bookId;
    }

    public int getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(int createdAt) {
        this.createdAt = createdAt;
    }
}
