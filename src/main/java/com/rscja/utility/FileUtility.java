/*
 * Writes bytes or text to a file and reports success as a boolean.
 */
package com.rscja.utility;

import java.io.File;
import java.io.FileOutputStream;

/**
 * File writes that report failure by their result instead of throwing.
 */
public class FileUtility {

    /**
     * Appends or overwrites. Returns false when the file cannot be written.
     */
    public static boolean WriteFile(File file, byte[] data, boolean append) {
        // try-with-resources closes the stream whether or not the write succeeds. Any exception,
        // such as a missing directory or a denied permission, becomes false.
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean WriteFile(File file, String data, boolean append) {
        // Text is encoded with the platform's default charset. A null string throws
        // NullPointerException here, because this line is outside the try.
        return WriteFile(file, data.getBytes(), append);
    }
}
