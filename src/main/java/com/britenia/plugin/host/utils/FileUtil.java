/*
 * Static file-IO helpers: recursively clearing a directory's contents, closing a stream while
 * swallowing IOException, and reading a whole file as UTF-8 text. readFileAsString relies on
 * closeQuietly in its finally block, so streams are released even when the read fails part way.
 */
package com.britenia.plugin.host.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

/**
 * 文件IO相关的工具类。
 */
public class FileUtil {
    /**
     * 删除目录中的所有文件，不包括本身目录。
     *
     * @param dir 目录
     */
    public static void clearDir(File dir) {
        // Subdirectories are emptied recursively before their own delete, because File.delete only
        // removes empty directories. Failed deletions are not reported.
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isFile())
                    file.delete();
                else if (file.isDirectory()) {
                    clearDir(file);
                    file.delete();
                }
            }
        }
    }

    /**
     * 关闭流，加上try/catch。
     *
     * @param closeable 流
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Returns null for a null or missing file, or when an IOException occurs. Partial text is
     * dropped, since text is assigned only after the whole loop finishes.
     */
    public static String readFileAsString(File file) {
        String text = null;
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            InputStreamReader isr = null;
            StringWriter writer = null;
            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
                writer = new StringWriter();
                char[] buf = new char[1024];
                int len;
                // Only the len characters actually read are written. For example, a 2500-char file
                // arrives as chunks of 1024, 1024 and 452.
                while ((len = isr.read(buf)) != -1) {
                    writer.write(buf, 0, len);
                }
                text = writer.toString();
            } catch (IOException ignore) {
            } finally {
                closeQuietly(fis);
                closeQuietly(isr);
                closeQuietly(writer);
            }
        }
        return text;
    }

}
