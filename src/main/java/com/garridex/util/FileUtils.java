/*
 * Streams an input into a file in 8 KB chunks until the input reports end of stream, overwriting
 * whatever the file held.
 */
package com.garridex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * Writes what is left of the stream to the file, replacing its contents. The stream stays open.
     */
    public static void writeAll(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Closing in finally releases the file even when a read or write throws, but the
            // partly written file is left behind in that case.
            out.close();
        }
    }
}
