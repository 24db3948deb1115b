/*
 * Whole-file and stream I/O in UTF-8. The read methods rethrow IOException as
 * UncheckedIOException, writeFileFromBytesByStream reports failure as false, and close swallows
 * errors for each non-null argument.
 */
package com.dc.angry.utils.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public final class FileIOUtils {

    private FileIOUtils() {
    }

    /**
     * Loads the whole file into memory at once; readFile2List does the same and then splits the
     * text into lines.
     */
    public static String readFile2String(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<String> readFile2List(File f) {
        try {
            return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Overwrites any existing file. A missing parent folder makes FileOutputStream throw, and that
     * is reported as false.
     */
    public static boolean writeFileFromBytesByStream(String filePath, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static byte[] readInputStreamToBytes(InputStream is) {
        // Binding the stream as a resource closes the caller's stream when done, even on error, so
        // callers must not use it afterwards.
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in chunks of up to 8192 bytes. A 20000-byte stream might arrive as 8192, 8192
            // and 3616 bytes before -1, though read may return fewer bytes per call.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Null elements are skipped, but passing a null array itself throws in the loop.
     */
    public static void close(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c == null) continue;
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
