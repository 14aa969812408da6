/*
 * Uploads a batch of local files on a background thread, each with an HTTP PUT to its own URL, and
 * reports byte progress across the whole batch. doInBackground first sums the file sizes, then
 * streams each file in 4 KB chunks. It returns null on success or an error string, which
 * onPostExecute routes to onSuccess or onFailure on the main thread. Files go in the given order,
 * and the first failure stops the rest.
 */
package com.elvimex.playbook.api;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends each file with a PUT to its URL, in order; the first failure ends the task with its
 * message.
 */
public class UploadTask extends AsyncTask<IFile, Long, String> {

    public interface UploadResultCallBack {
        void onUploading(long total, long sent);

        void onSuccess();

        void onFailure(String msg);
    }

    private final UploadResultCallBack mCallBack;

    public UploadTask(UploadResultCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    protected String doInBackground(IFile... files) {
        // Progress counts against the whole batch: files of 3000 and 5000 bytes give a total of
        // 8000, and sent climbs from 0 to 8000 across both uploads.
        long total = 0;
        for (IFile file : files) {
            total += new File(file.getFile()).length();
        }
        long sent = 0;
        byte[] buffer = new byte[4096];
        for (IFile file : files) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(file.getUrl()).openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                try (InputStream in = new FileInputStream(file.getFile());
                     OutputStream out = connection.getOutputStream()) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked between chunks so a cancel stops mid-file. AsyncTask sends a
                        // cancelled task to onCancelled rather than onPostExecute, so neither
                        // onSuccess nor onFailure is called.
                        if (isCancelled()) {
                            return null;
                        }
                        out.write(buffer, 0, n);
                        sent += n;
                        publishProgress(total, sent);
                    }
                }
                // The response code is read only after try-with-resources has closed the output
                // stream, so the whole body has been sent. Any code other than 200 ends the batch,
                // and the later files are not sent.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode();
                }
            } catch (Exception e) {
                // Any exception, such as a bad URL, an unreadable file or a dropped connection,
                // becomes the failure text through toString.
                return e.toString();
            } finally {
                // Runs on every exit, including the early returns above, so each connection is
                // released.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // The order matches publishProgress(total, sent): index 0 is the batch total and index 1
        // is the bytes sent.
        mCallBack.onUploading(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(String error) {
        if (error == null) {
            mCallBack.onSuccess();
        } else {
            mCallBack.onFailure(error);
        }
    }
}
