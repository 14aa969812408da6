package com.elvimex.playbook.api;

import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.util.GsonHelper;
import com.elvimex.playbook.util.HttpHelper;
import com.elvimex.playbook.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls of the user API. Each throws on transport errors; a refused request gives null or false,
 * except where a caller needs the result itself, which then throws.
 */
public class UserInfoApi {

    /**
     * System property that points the app at another server, such as one on this machine.
     */
    public static final String SERVER_PROPERTY = "playbook.server";

    public static String getServer() {
        return System.getProperty(SERVER_PROPERTY, "http://audio-books.example");
    }

    /**
     * Signs the request: the user's id, the time in seconds, and the MD5 of the method, the path
     * with its query (and body, where there is one), the time and the user's secret key.
     */
    public static Map<String, String> getHeaders(UserInfo user, String pathAndQuery, HttpMethod method) {
        Map<String, String> headers = new HashMap<>();
        if (user != null) {
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            headers.put("X-User-Id", String.valueOf(user.getId()));
            headers.put("X-Time", time);
            headers.put("X-Sign", Utils.md5(method.name() + pathAndQuery + time + user.getSecretKey()));
        }
        return headers;
    }

    public static UserInfo loadAnonymousUser() throws Exception {
        String json = HttpHelper.requestPost(getServer() + "/api/users/anonymous", null, null);
        return json != null ? GsonHelper.getGson().fromJson(json, UserInfo.class) : null;
    }

    /**
     * The user's profile with the counts of the shelf, secret key included.
     */
    public static UserInfo updateUserInfo(UserInfo user) throws Exception {
        String part = "/api/users/me";
        return toUser(HttpHelper.requestGetString(getServer() + part, getHeaders(user, part, HttpMethod.GET)));
    }

    public static UserInfo userLogin(String code) throws Exception {
        return toUser(HttpHelper.requestPost(getServer() + "/api/users/login?code=" + code, null, null));
    }

    /**
     * Binds the sign-in code to the local user, who keeps its id and books.
     */
    public static UserInfo bindUser(UserInfo user, String code) throws Exception {
        String part = "/api/users/bind?code=" + code;
        return toUser(HttpHelper.requestPost(getServer() + part, getHeaders(user, part, HttpMethod.POST), null));
    }

    public static List<BookInfo> getUserBooks(UserInfo user, int page, int pageSize) throws Exception {
        String part = "/api/users/me/books?page=" + page + "&page_size=" + pageSize;
        String json = HttpHelper.requestGetString(getServer() + part, getHeaders(user, part, HttpMethod.GET));
        return json != null ? toBooks(json) : null;
    }

    public static boolean addBook(UserInfo user, BookInfo... books) throws Exception {
        JSONArray ids = new JSONArray();
        for (BookInfo book : books) {
            ids.put(book.getId());
        }
        String body = new JSONObject().put("book_ids", ids).toString();
        return post("/api/users/me/books", user, body) != null;
    }

    public static boolean deleteBook(UserInfo user, BookInfo book) throws Exception {
        String part = "/api/users/me/books/" + book.getId();
        String json = HttpHelper.requestDelete(getServer() + part, getHeaders(user, part, HttpMethod.DELETE));
        return isOk(json);
    }

    public static boolean updateBookExtra(UserInfo user, BookInfo book) throws Exception {
        String body = GsonHelper.getGson().toJson(book.getExtra());
        return post("/api/users/me/books/" + book.getId() + "/extra", user, body) != null;
    }

    /**
     * Asks for the book to be made; returns the book as the server now has it.
     */
    public static BookInfo notifyMakeBook(UserInfo user, BookInfo book) throws Exception {
        String json = post("/api/books/" + book.getId() + "/make", user, null);
        if (json == null) {
            throw new IOException("make request refused");
        }
        return GsonHelper.getGson().fromJson(json, BookInfo.class);
    }

    /**
     * A signed POST; the signature covers the path and the body. Returns null unless the answer
     * is ok.
     */
    static String post(String part, UserInfo user, String body) throws Exception {
        String json = HttpHelper.requestPost(getServer() + part,
                getHeaders(user, body != null ? part + body : part, HttpMethod.POST), body);
        return isOk(json) ? json : null;
    }

    private static boolean isOk(String json) throws Exception {
        return json != null && new JSONObject(json).optString("result", "ok").equalsIgnoreCase("ok");
    }

    private static UserInfo toUser(String json) throws IOException {
        if (json == null) {
            throw new IOException("user request refused");
        }
        return GsonHelper.getGson().fromJson(json, UserInfo.class);
    }

    static ArrayList<BookInfo> toBooks(String json) {
        return GsonHelper.getGson().fromJson(json, new TypeToken<ArrayList<BookInfo>>() {
        }.getType());
    }
}
