/*
 * Static helpers that send one HTTP request per call and return the response body as a string or a
 * stream. GET and POST with string results use a new Apache DefaultHttpClient each time and return
 * null unless the status is 200 and a body exists. The streamed GET, DELETE and PUT use a new
 * xUtils HttpUtils each time, with its cache size and expiry set to zero. Header maps are copied
 * onto each request key by key, and a null map adds no headers. Nothing is shared between calls
 * except the default timeout.
 */
package com.elvimex.playbook.util;

import android.text.TextUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.OtherUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpHelper {
	
	/**
	 * Default timeout in milliseconds, used by the overloads that take no timeout and by
	 * requestGet(url, header).
	 */
	private static final int TIME_OUT = 5000;

	/**
	 * Each shorter overload fills in the next missing argument and ends at the four-argument form:
	 * no headers, then TIME_OUT, then a null user agent.
	 */
	public static String requestGetString(String url) throws Exception {
		return requestGetString(url, null);
	}

	public static String requestGetString(String url, Map<String, String> header)
			throws Exception {
		return requestGetString(url, header, TIME_OUT);
	}

	public static String requestGetString(String url,
			Map<String, String> header, int timeOut) throws Exception {
		return requestGetString(url, header, timeOut, null);
	}

	public static String requestGetString(String url,
			Map<String, String> header, int timeOut, String userAgent)
			throws Exception {
		HttpGet httpGet = new HttpGet(url);
		if (header != null) {
			Iterator<String> it = header.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				httpGet.addHeader(key, header.get(key));
			}
		}

		// One value bounds three separate waits (getting a pooled connection, connecting, and each
		// socket read), so a whole call can take longer than timeOut.
		HttpParams httpParams = new BasicHttpParams();
		ConnManagerParams.setTimeout(httpParams, timeOut);
		HttpConnectionParams.setSoTimeout(httpParams, timeOut);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
		// isEmpty treats null and "" alike; both are replaced by the xUtils default user agent,
		// looked up with a null context.
		if (TextUtils.isEmpty(userAgent)) {
			userAgent = OtherUtils.getUserAgent(null);
		}
		HttpProtocolParams.setUserAgent(httpParams, userAgent);

		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		HttpResponse resp = client.execute(httpGet);
		int code = resp.getStatusLine().getStatusCode();
		HttpEntity entityResponse = resp.getEntity();
		String returnValue = null;
		// A status other than 200, such as 201 or 404, or a response with no entity, gives null,
		// and that response's body is not read.
		if (entityResponse != null && code == HttpStatus.SC_OK) {
			InputStream is = entityResponse.getContent();
			returnValue = convertStreamToString(is);
			is.close();
		}
		return returnValue;
	}

	public static InputStream requestGet(String url, Map<String, String> header)
			throws Exception {
		return requestGet(url, header, TIME_OUT, null);
	}

	/**
	 * The body is not read here: the xUtils ResponseStream is returned as an InputStream for the
	 * caller to read and close. userAgent is passed to HttpUtils as given, with no empty check as
	 * in requestGetString.
	 */
	public static InputStream requestGet(String url,
			Map<String, String> header, int timeOut, String userAgent)
			throws Exception {
		HttpUtils httpUtils = new HttpUtils(timeOut, userAgent);
		httpUtils.configHttpCacheSize(0);
		httpUtils.configCurrentHttpCacheExpiry(0L);
		// With a null header map, sendSync receives null params.
		RequestParams requestParams = null;
		if (header != null) {
			requestParams = new RequestParams();
			Iterator<String> it = header.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				requestParams.addHeader(key, header.get(key));
			}
		}
		ResponseStream responseStream = httpUtils.sendSync(HttpRequest.HttpMethod.GET, url,
				requestParams);
		return responseStream;
	}
	/**
	 * A body is sent only when jsonData is non-null, encoded as UTF-8 with Content-Type
	 * application/json. The client has default parameters, so TIME_OUT and a user agent are not
	 * set here. The result follows the same rule as requestGetString: null unless the status is
	 * 200 with a body.
	 */
	public static String requestPost(String url, Map<String, String> header ,String jsonData) throws Exception{
		HttpPost request = new HttpPost(url);
		if (header != null) {
			Iterator<String> it = header.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				request.addHeader(key, header.get(key));
			}
		}
		//content
		if(jsonData!=null){
			StringEntity entity = new StringEntity(jsonData, "UTF-8");
			entity.setContentType("application/json");
			request.setEntity(entity);
		}
		HttpResponse resp = new DefaultHttpClient().execute(request);
		int code = resp.getStatusLine().getStatusCode();
		HttpEntity entityResponse = resp.getEntity();
		String returnValue = null;
		if (entityResponse != null && code == HttpStatus.SC_OK) {
			InputStream is = entityResponse.getContent();
			returnValue = convertStreamToString(is);
			is.close();
		}
		return returnValue;
	}

	public static String requestDelete(String url, Map<String, String> header)
			throws Exception {
		// The no-argument HttpUtils uses the library's own timeout and user agent, not TIME_OUT,
		// and the whole body is read into a string.
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configHttpCacheSize(0);
		httpUtils.configCurrentHttpCacheExpiry(0L);
		RequestParams requestParams = null;
		if (header != null) {
			requestParams = new RequestParams();
			Iterator<String> it = header.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				requestParams.addHeader(key, header.get(key));
			}
		}
		ResponseStream responseStream = httpUtils.sendSync(HttpRequest.HttpMethod.DELETE,
				url, requestParams);
		return responseStream.readString();
	}

	/**
	 * Only the URL and headers are sent; this method takes no request body.
	 */
	public static String requestPut(String url, Map<String, String> header)
			throws Exception {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configHttpCacheSize(0);
		httpUtils.configCurrentHttpCacheExpiry(0L);
		RequestParams requestParams = null;
		if (header != null) {
			requestParams = new RequestParams();
			Iterator<String> it = header.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				requestParams.addHeader(key, header.get(key));
			}
		}
		ResponseStream responseStream = httpUtils.sendSync(HttpRequest.HttpMethod.PUT, url,
				requestParams);
		return responseStream.readString();
	}

	/**
	 * Reads line by line in the platform default charset and adds "\n" after every line, including
	 * the last, so "a\r\nb" becomes "a\nb\n" and an empty stream gives "". On an IOException the
	 * text read so far is returned. is is closed in every case.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * The stream is valid only while doCallBack runs, because the connection is disconnected once
	 * it returns. If the URL is malformed or connecting or reading fails, the stack trace is
	 * printed and the callback never runs.
	 */
	public static void openConnection(String urlString,CallBack<InputStream> callBack) {
		URL url;
		HttpURLConnection urlConnection;
		try {
			url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in=new BufferedInputStream(urlConnection.getInputStream());
			callBack.doCallBack(in);
			urlConnection.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static InputStream getInputStreamFromURL(String src) {
        URL myFileURL;
        HttpURLConnection conn;
        InputStream inputStream=null;
        try {
            // A malformed URL also ends in the catch below and returns null, because
            // MalformedURLException extends IOException.
            myFileURL = new URL(src);
            conn = (HttpURLConnection)myFileURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            inputStream = conn.getInputStream();
        } catch (IOException e) {
            // on failure null is returned
        }
        return inputStream;
    }
}
