/*
 * Searches the server's books by free text or by ISBN through one signed GET, and parses the JSON
 * array it gets back into a list of books.
 */
package com.elvimex.playbook.search;

import android.content.Context;
import android.net.Uri;

import com.elvimex.playbook.api.HttpMethod;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.util.GsonHelper;
import com.elvimex.playbook.util.HttpHelper;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

/**
 * Finds books on the server by title or by ISBN. Throws on transport errors and refused requests.
 */
public class BookSearch {

    public static List<BookInfo> searchBooks(Context context, UserInfo user, String query) throws Exception {
        // Uri.encode escapes spaces and reserved characters, so the whole query stays inside q.
        // The signature is computed over this encoded path.
        return search(user, "/api/books/search?q=" + Uri.encode(query));
    }

    public static List<BookInfo> searchIsbn(Context context, UserInfo user, String isbn) throws Exception {
        return search(user, "/api/books/isbn/" + Uri.encode(isbn));
    }

    private static List<BookInfo> search(UserInfo user, String part) throws Exception {
        // The same part string is both appended to the server and signed, so the hash covers
        // exactly the path that is sent.
        String json = HttpHelper.requestGetString(UserInfoApi.getServer() + part,
                UserInfoApi.getHeaders(user, part, HttpMethod.GET));
        // A null answer becomes an IOException, so callers never receive null.
        if (json == null) {
            throw new IOException("search refused");
        }
        // TypeToken keeps the generic type, so Gson builds a List of BookInfo.
        return GsonHelper.getGson().fromJson(json, new TypeToken<List<BookInfo>>() {
        }.getType());
    }
}
