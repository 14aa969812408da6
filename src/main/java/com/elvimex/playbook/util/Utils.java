package com.elvimex.playbook.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes that name cached files, and reading of file:///android_asset/ URLs.
 */
public class Utils {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    public static String md5(String text) {
        try {
            // The UTF-8 bytes are hashed, giving 32 lowercase hex characters.
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is wrapped as unchecked rather than
            // declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hex SHA-1 of the file's bytes, or null when it can't be read.
     */
    public static String createSHA1(File file) {
        // The file is streamed in 8 KB chunks, so large files are not held in memory.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return hex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            // Any read failure gives null rather than throwing.
            e.printStackTrace();
            return null;
        }
    }

    public static String loadFile(String url, Context context) throws IOException {
        // The whole asset is read into memory and decoded as UTF-8.
        return new String(FileUtil.readAll(open(url, context)), StandardCharsets.UTF_8);
    }

    /**
     * Opens an asset URL, file:///android_asset/ followed by the asset's path.
     */
    public static InputStream open(String url, Context context) throws IOException {
        return context.getAssets().open(url.substring(ASSET_PREFIX.length()));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives 0 to 255, so each byte is exactly two digits; -1 becomes 255, written
            // ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
