/*
 * Stand-in for xUtils' response stream: the answer's body as an InputStream, or read whole as text.
 */
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ResponseStream extends InputStream {

    private final InputStream mBody;

    public ResponseStream(InputStream body) {
        mBody = body;
    }

    @Override
    public int read() throws IOException {
        return mBody.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return mBody.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        mBody.close();
    }

    public byte[] readBytes() throws IOException {
        try (InputStream in = mBody) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public String readString() throws IOException {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }
}
