/*
 * Downloads files one after another in a background AsyncTask, reporting byte progress and a final
 * success or error to a DownLoadResultCallBack on the main thread. doInBackground walks the IFile
 * arguments in order, calls downloadFile for each and stops at the first error string. Subclasses
 * can hook onBackgroundFinishOne, or override doInBackground and reuse downloadFile. A null result
 * means success, and cancellation suppresses the final callback.
 */
package com.elvimex.playbook.api;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载后台任务
 * 
 */
public class DownloadTask extends AsyncTask<IFile, Long, String> {
	private DownLoadResultCallBack mCallBack;

	public interface DownLoadResultCallBack {

		void onSuccess();

		void onFailure(String errMsg);

		// 下载进度回调，返回总大小，已下载，正在下载总共的文件，正在下载的文件
		void onLoading(long total, long current, long count, long now);
	}

	public DownloadTask(DownLoadResultCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	protected String doInBackground(IFile... files) {
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				IFile file = files[i];
				String error = downloadFile(file.getUrl(), file.getFile(), files.length, i);
				if (error != null)
					return error;
				// Runs on the background thread after each successful file, with its index.
				onBackgroundFinishOne(file, i);
			}
		}
		return null;
	}

	protected void onBackgroundFinishOne(IFile file, int index){

	}
	/**
	 * 开始下载
	 * 
	 * @param url
	 *            下载地址
	 * @param fileName
	 *            保存的文件名
	 * @param count
	 *            下载队列中的文件总数
	 * @param now
	 *            下载队列中的当前下标
	 * @return null 为成功，其他为错误消息
	 */
	protected String downloadFile(String url, String fileName, long count, long now) {
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			// 打开连接
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.connect();
			// 正常情况下响应码为 HTTP_OK。
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "Server returned HTTP " + connection.getResponseCode() + " "
						+ connection.getResponseMessage();

			// 文件大小
			long fileLength = connection.getContentLength();
			// 输入、输出流
			input = connection.getInputStream();
			// Data is written to a .tmp file and renamed at the end, so a partial download never
			// sits under the final name.
			output = new FileOutputStream(fileName + ".tmp");

			byte data[] = new byte[4096];
			long total = 0;
			int read;
			while ((read = input.read(data)) != -1) {
				// 取消当前异步任务
				if (isCancelled()) {
					input.close();
					// On cancel, null is returned and the .tmp file is left behind; the output
					// stream is closed in finally.
					return null;
				}
				total += read;
				// 发布当前的进度消息处理方法
				if (fileLength > 0) // 只有总大小可知时才分现实当前进度
				{
					// Progress is published only when the content length is known, as length,
					// bytes so far, file count and index.
					publishProgress(fileLength, total, count, now);
				}
				output.write(data, 0, read);
			}
			// 下载完成的文件，把临时文件名重命名
			new File(fileName + ".tmp").renameTo(new File(fileName));
		} catch (Exception e) {
			// Any exception becomes its toString text, which is reported as the failure message.
			return e.toString();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	// 下载完成后，调该方法
	protected final void onPostExecute(String result) {
		// When the task was cancelled, neither onSuccess nor onFailure fires.
		if (!isCancelled()) {
			if (result == null) {
				mCallBack.onSuccess();// 成功
			} else {
				mCallBack.onFailure(result);
			}
		}
	}

	// 更新进度条
	protected final void onProgressUpdate(Long... values) {
		// The values are unpacked in the order publishProgress sent them.
		mCallBack.onLoading(values[0], values[1], values[2], values[3]);
	}
}
