/*
 * Wraps the server's audio endpoints: requesting upload URLs for files by SHA-1 key, committing a
 * description of an upload, and fetching the user's published recordings. Each call builds a path,
 * gets signed headers from UserInfoApi.getHeaders for that path and HTTP method, and sends the
 * request to UserInfoApi.getServer() plus the path. convertUploadedRecords turns the
 * published-recordings reply into RecordBook objects, each with an intro page, one page per text
 * page and an ending page.
 */
package com.elvimex.playbook.api;

import com.google.gson.Gson;
import com.elvimex.playbook.model.RecordBook;
import com.elvimex.playbook.model.RecordPage;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.util.GsonHelper;
import com.elvimex.playbook.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioRecordApi {

    /**
     * Returns null when the user is null, the list is null or empty, or the reply is null;
     * otherwise it returns one URL per entry of the "urls" array. Keys a, b and c give the query
     * file_keys=a,b,c.
     */
    public static List<String> requestUpload(UserInfo user, List<String> fileSha1s) throws Exception {
        List<String> urls = null;
        if (user != null && fileSha1s != null && fileSha1s.size() > 0) {
            String part = "/api/audios/request_upload?file_keys=";
            part += fileSha1s.get(0);
            for (int i = 1; i < fileSha1s.size(); i++) {
                part += "," + fileSha1s.get(i);
            }
            String url = UserInfoApi.getServer() + part;
            // The headers are computed over the path including its query string.
            Map<String, String> headers = UserInfoApi.getHeaders(user, part, HttpMethod.POST);
            String json = HttpHelper.requestPost(url, headers, null);
            if (json != null) {
                JSONArray jsonUrls = new JSONObject(json).getJSONArray("urls");
                urls = new ArrayList<String>();
                for (int i = 0; i < jsonUrls.length(); i++) {
                    urls.add(jsonUrls.getString(i));
                }
            }
        }
        return urls;
    }

    /**
     * 通知服务器提交上传的文件信息
     *
     * @param user 当前用户
     * @param info 提交上传信息的对象，参见类 CommitInfo
     * @return true 更新成功； false 失败
     * @throws Exception
     */
    public static boolean commitUpdate(UserInfo user, CommitInfo info) throws Exception {
        String json = GsonHelper.getGson().toJson(info);
        // The headers are computed over the path followed by the JSON body, while the request URL
        // carries only the path.
        String part = "/api/audios/commit" + json;
        Map<String, String> headers = UserInfoApi.getHeaders(user, part, HttpMethod.POST);
        String url = UserInfoApi.getServer() + "/api/audios/commit";
        String response = HttpHelper.requestPost(url, headers, json);
        if (response != null) {
            // Returns true only when "result" equals "ok", ignoring case; a reply without "result"
            // makes getString throw.
            return new JSONObject(response).getString("result").equalsIgnoreCase("ok");
        }
        return false;
    }

    /**
     * Returns null when the user is null, the reply is null or parsing yields null.
     */
    public static List<RecordBook> getUserRecordedBooks(UserInfo user) throws Exception {
        List<RecordBook> recordBooks = null;
        if (user != null) {
            String part = "/api/audios/published";
            String url = UserInfoApi.getServer() + part;
            Map<String, String> headers = UserInfoApi.getHeaders(user, part, HttpMethod.GET);
            String json = HttpHelper.requestGetString(url, headers);
            if (json != null) {
                Gson gson = GsonHelper.getGson();
                UploadedRecords uploadedRecords = gson.fromJson(json, UploadedRecords.class);
                if (uploadedRecords != null) {
                    recordBooks = convertUploadedRecords(uploadedRecords);
                }
            }
        }
        return recordBooks;
    }

    /**
     * The urls and file_keys lists of a record hold an optional intro entry, one entry per text
     * page, then an optional ending entry. The intro and ending RecordPage objects are always
     * added; they get audio only when their flag is set.
     */
    public static List<RecordBook> convertUploadedRecords(UploadedRecords urs) {
        List<RecordBook> recordBooks = new ArrayList<RecordBook>();
        for (UploadedRecords.Record r : urs.audios) {
            RecordBook rb = new RecordBook();
            rb.setBookId(r.book.id);
            rb.setBookCover(r.book.cover);
            rb.setBookName(r.book.title);
            rb.setCreatedAt(r.created_at);
            rb.setModifiedAt(r.modified_at);
            rb.setPublishLevel(r.publish_level);
            List<RecordPage> pages = new ArrayList<RecordPage>();

            // 片头页
            RecordPage page = new RecordPage();
            page.setIsIntroPage(true);
            if (r.have_intro_page > 0) {
                page.setAudioUrl(r.urls.get(0));
                page.setFileSha1(r.file_keys.get(0));
            }
            pages.add(page);
            // 普通页
            int normalEnd = r.file_keys.size() - r.have_ending_page;
            for (int i = r.have_intro_page; i < normalEnd; i++) {
                RecordPage p = new RecordPage();
                p.setAudioUrl(r.urls.get(i));
                p.setFileSha1(r.file_keys.get(i));
                p.setPageText(r.book.text.get(i - r.have_intro_page));
                pages.add(p);
            }
            // 片尾页
            page = new RecordPage();
            page.setIsEndingPage(true);
            if (r.have_ending_page > 0) {
                // The ending audio is always the last key.
                int index = r.file_keys.size() - 1;
                page.setAudioUrl(r.urls.get(index));
                page.setFileSha1(r.file_keys.get(index));
            }
            pages.add(page);
            rb.setRecordPages(pages);
            recordBooks.add(rb);
        }
        return recordBooks;
    }
}
