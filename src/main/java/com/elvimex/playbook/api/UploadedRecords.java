package com.elvimex.playbook.api;

import java.util.List;

/**
 * The JSON of /api/audios/published: the recordings the user has published, one per book.
 */
public class UploadedRecords {
    public List<Record> audios;

    public static class Record {
        public Book book;
        public int created_at;
        public int modified_at;
        public int publish_level;
        public int have_intro_page;
        public int have_ending_page;
        public List<String> file_keys;
        public List<String> urls;
    }

    public static class Book {
        public int id;
        public String cover;
        public String title;
        public List<String> text;
    }
}
