/*
 * File helpers that read and write whole UTF-8 text files, copy streams and files, and walk folder
 * trees to size or delete them. Reads and writes go through one 8 KB copy loop, and every stream
 * handed in is closed.
 */
package com.elvimex.playbook.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small file helpers: whole text files in UTF-8, stream and file copies, sizes and deletes.
 */
public class FileUtil {

    public static String openStringFile(String path) throws IOException {
        return openStringFile(new File(path));
    }

    public static String openStringFile(File file) throws IOException {
        // readAll closes the FileInputStream, even when reading fails.
        return new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
    }

    public static void saveStringFile(String path, String text) throws IOException {
        saveStringFile(new File(path), text);
    }

    public static void saveStringFile(File file, String text) throws IOException {
        // Missing parent folders are created first. If that fails, FileOutputStream below throws.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // An existing file is truncated and overwritten, not appended to.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes the stream to the path and closes it.
     */
    public static void saveFile(String path, InputStream in) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The caller's stream is closed here, on success or on failure.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            copy(input, out);
        }
    }

    public static void copyFile(File from, File to) throws IOException {
        // The FileInputStream opened here is closed by saveFile. Parent folders of to are created
        // as needed.
        saveFile(to.getAbsolutePath(), new FileInputStream(from));
    }

    /**
     * Bytes of every file below the folder.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        // listFiles gives null for a plain file or an unreadable folder, so such a path counts as
        // 0 bytes.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getFolderSize(f) : f.length();
            }
        }
        return size;
    }

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void deleteFilePath(File file) {
        // Children go first, because File.delete fails on a non-empty folder. For a plain file,
        // listFiles is null and only the delete below runs.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFilePath(f);
            }
        }
        file.delete();
    }

    static byte[] readAll(InputStream in) throws IOException {
        // The whole stream is held in memory, which suits small files.
        try (InputStream input = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(input, out);
            return out.toByteArray();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Copies until end of stream. It neither flushes nor closes; callers own both streams.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
