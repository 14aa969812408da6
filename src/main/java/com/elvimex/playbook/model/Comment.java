package com.elvimex.playbook.model;

/**
 * One reader's comment on a book.
 */
public class Comment {
    private String author;
    private String content;

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }
}
