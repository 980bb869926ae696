/*
 * Reads and writes small UTF-8 text files in the app's private storage through the Context's
 * openFileInput and openFileOutput. It also lends its stream reader to HttpRequest in the same
 * package. Both public methods close their stream on every path, including when an IOException is
 * thrown.
 */
package com.torronor.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件操作：读写应用私有目录下的文本文件
 */
public class FileHelper {

    private final Context mContext;

    public FileHelper(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * 读取文件内容，文件不存在时抛出 IOException
     */
    public String read(String filename) throws IOException {
        try (FileInputStream input = mContext.openFileInput(filename)) {
            return readText(input);
        }
    }

    /**
     * 读出输入流的全部内容（UTF-8）
     */
    static String readText(InputStream input) throws IOException {
        // All bytes are collected first and decoded once at the end, so a multi-byte UTF-8
        // character split across two 1024-byte reads still decodes correctly.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // read returns -1 at the end of the stream, which ends the loop. The stream is not closed
        // here, so the caller owns it.
        while ((len = input.read(buffer)) > 0) {
            output.write(buffer, 0, len);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * 写入文件内容，覆盖原有内容
     */
    public void save(String filename, String filecontent) throws IOException {
        // MODE_PRIVATE replaces earlier content rather than appending, and creates the file when
        // it is missing.
        try (FileOutputStream output = mContext.openFileOutput(filename, Context.MODE_PRIVATE)) {
            output.write(filecontent.getBytes(StandardCharsets.UTF_8));
        }
    }
}
