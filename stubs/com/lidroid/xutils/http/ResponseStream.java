/*
 * Stand-in for xUtils' response stream: the answer's body as an InputStream, or read whole as text.
 */
package com.lidroid.xutils.http;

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
            return in.readAllBytes();
        }
    }

    /**
     * Always decodes as UTF-8, whereas xUtils decodes with the charset it was given for the
     * response.
     */
    public String readString() throws IOException {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }
}
