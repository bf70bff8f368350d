// Stand-in for the logging class of the maker's shared Android library com.jalderia.android.common,
// written from its callers in this app.
package com.jalderia.android.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to android.util.Log and appends each line (time, level, tag, message and any stack trace)
 * to the log file in the app's files folder. Before CommonBridge.init has run, only
 * android.util.Log is written.
 */
public class IslLog {
    private static final String LOG_FILE_NAME = "log.txt";
    private static final Object sFileLock = new Object();

    private IslLog() {
    }

    public static File getLogFile(Context ctx) {
        return new File(ctx.getFilesDir(), LOG_FILE_NAME);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        append("V", tag, msg, null);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        append("D", tag, msg, null);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        append("I", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        append("W", tag, msg, null);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        append("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        append("E", tag, msg, tr);
    }

    /**
     * The file is opened for each line, so deleting it (as the log screen does) simply starts a
     * new one.
     */
    private static void append(String level, String tag, String msg, Throwable tr) {
        Context context = CommonBridge.getContext();
        if (context == null) {
            return;
        }
        StringBuilder line = new StringBuilder()
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(level).append('/').append(tag).append(": ").append(msg).append('\n');
        if (tr != null) {
            line.append(Log.getStackTraceString(tr)).append('\n');
        }
        synchronized (sFileLock) {
            try (OutputStream out = new FileOutputStream(getLogFile(context), true)) {
                out.write(line.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w("IslLog", "Cannot write the log file: " + e.getMessage());
            }
        }
    }
}
