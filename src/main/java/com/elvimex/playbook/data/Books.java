package com.elvimex.playbook.data;

import com.elvimex.playbook.model.BookInfo;

import java.util.List;

/**
 * The books a scan found, passed as JSON under the "Books" extra.
 */
public class Books {
    private List<BookInfo> books;

    public Books(List<BookInfo> books) {
        this.books = books;
    }

    public List<BookInfo> getBooks() {
        return books;
    }
}
