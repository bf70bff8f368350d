/*
 * getId returns one identifier per installation: on the first call it writes a random UUID to a
 * file in the app's files directory if none exists, then reads the file back and caches the text
 * in a static field for every later call.
 */
package com.jalderia.islgroop.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random id for this installation of the app. It is made on first use and kept in a private
 * file, so it stays the same until the app's data is cleared.
 */
public class Installation {
    private static final String FILE_NAME = "INSTALLATION";
    /**
     * Cached id, guarded by the class lock that the synchronized getId holds.
     */
    private static String sId;

    private Installation() {
    }

    public static synchronized String getId(Context context) {
        if (sId == null) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            try {
                if (!file.exists()) {
                    // A file that already exists is kept, and a fresh id is read back from disk,
                    // so the returned value is always the stored one.
                    write(file, UUID.randomUUID().toString());
                }
                sId = read(file);
            } catch (IOException e) {
                // sId stays null on failure, so the next call tries the file again.
                throw new RuntimeException("Cannot read or write the installation id", e);
            }
        }
        return sId;
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length; the loop is needed because read may return
            // fewer bytes than asked, and it stops early at end of stream.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // trim drops surrounding whitespace such as a trailing newline.
            return new String(bytes, 0, read, StandardCharsets.UTF_8).trim();
        }
    }

    private static void write(File file, String id) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(id.getBytes(StandardCharsets.UTF_8));
        }
    }
}
