/*
 * Stand-in for the xUtils HTTP client (not served by any registry): the members HttpHelper calls,
 * written from its calls, on HttpURLConnection.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.OtherUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends each request through HttpURLConnection and returns a stream for every status, the error
 * body from 400 up, whereas xUtils' sendSync throws HttpException for a status of 300 or more.
 */
public class HttpUtils {

    private static final Map<String, Object[]> sCache = new LinkedHashMap<>();

    private final int mTimeout;
    private final String mUserAgent;
    private int mCacheSize = 100;
    private long mCacheExpiry = 60 * 1000;

    public HttpUtils() {
        this(15000, null);
    }

    public HttpUtils(int connTimeout, String userAgent) {
        mTimeout = connTimeout;
        mUserAgent = userAgent != null && userAgent.length() > 0 ? userAgent : OtherUtils.getUserAgent(null);
    }

    /**
     * How many GET answers are kept; 0 keeps none.
     */
    public HttpUtils configHttpCacheSize(int size) {
        mCacheSize = size;
        return this;
    }

    /**
     * How long, in milliseconds, a kept GET answer is served; 0 serves none.
     */
    public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
        mCacheExpiry = expiry;
        return this;
    }

    /**
     * Sends the request and returns the answer's body, the error body for a failed status.
     */
    public ResponseStream sendSync(HttpRequest.HttpMethod method, String url, RequestParams params)
            throws IOException {
        boolean cacheable = method == HttpRequest.HttpMethod.GET && mCacheSize > 0 && mCacheExpiry > 0;
        synchronized (sCache) {
            Object[] hit = sCache.get(url);
            if (cacheable && hit != null && (Long) hit[0] > System.currentTimeMillis()) {
                return new ResponseStream(new ByteArrayInputStream((byte[]) hit[1]));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(mTimeout);
        connection.setReadTimeout(mTimeout);
        connection.setRequestMethod(method.name());
        connection.setRequestProperty("User-Agent", mUserAgent);
        if (params != null) {
            for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int code = connection.getResponseCode();
        InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (body == null) {
            body = new ByteArrayInputStream(new byte[0]);
        }
        ResponseStream response = new ResponseStream(body);
        if (cacheable && code == 200) {
            byte[] bytes = response.readBytes();
            synchronized (sCache) {
                if (sCache.size() >= mCacheSize) {
                    sCache.remove(sCache.keySet().iterator().next());
                }
                sCache.put(url, new Object[]{System.currentTimeMillis() + mCacheExpiry, bytes});
            }
            return new ResponseStream(new ByteArrayInputStream(bytes));
        }
        return response;
    }
}
