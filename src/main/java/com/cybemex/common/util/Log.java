/*
 * Static logging front end with two outputs. f appends timestamped lines to per-tag, per-day files
 * in the configured home directory. The v, d, i, w and e methods forward to Android logcat under
 * Configuration.TAG, filtered by LEVEL. listLogFiles finds log files in that directory, and
 * deleteOutDateLogFile uses it to prune them by the date embedded in each name, so pruning depends
 * on the naming f produces.
 */
package com.cybemex.common.util;

import com.cybemex.common.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class Log {

    /**
     * Minimum priority that reaches logcat, compared against Android's constants (VERBOSE < DEBUG
     * < INFO < WARN < ERROR); setting it to WARN, for example, silences v, d and i. It has no
     * effect on f.
     */
    public static int LEVEL = android.util.Log.VERBOSE;

    /**
     * Used both to format and to parse file-name dates; the pattern string is as long as its
     * output (10 characters), which deleteOutDateLogFile relies on when slicing names.
     */
    private static final String LOG_FILE_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Serializes appends from f so lines written from different threads do not interleave within a
     * file.
     */
    public static Object sLock = new Object();

    public static void f(String logTag, String msg, Object... args) {
        synchronized (sLock) {
            StringBuilder sb = new StringBuilder();
            // msg is always run through String.format here, even with no args, so a literal
            // percent sign must be written as %%.
            sb.append(Utils.formatDateTime(new Date())).append(" - ").append(String.format(msg, args)).append("\n");
            // The file name is logTag + "_" + date + ".log"; for example, tag "net" gives
            // net_yyyy-MM-dd.log, so a new file starts each day.
            Utils.appendStringToFile(sb.toString(), new File(Configuration.getInstance().getHomeDir(), logTag + "_"
                    + Utils.formatDate(new Date(), LOG_FILE_DATE_FORMAT) + ".log"));
        }
    }

    public static ArrayList<File> listLogFiles() {
        ArrayList<File> logFiles = new ArrayList<File>();
        for (File file : Configuration.getInstance().getHomeDir().listFiles()) {
            // Only the extension is checked, so any .log file in the home directory is returned,
            // not just those f wrote.
            if (!file.isDirectory() && "log".equals(Utils.getFileExtName(file))) {
                logFiles.add(file);
            }
        }

        return logFiles;
    }

    public static void deleteOutDateLogFile() {
        for (File file : listLogFiles()) {
            // Takes the text between the last 14 and the last 4 characters of the name; for
            // net_yyyy-MM-dd.log (18 characters) this is substring(4, 14).
            Date fileDate = Utils.parseDate(
                    file.getName().substring(file.getName().length() - LOG_FILE_DATE_FORMAT.length() - 4, file.getName().length() - 4),
                    LOG_FILE_DATE_FORMAT);

            // Three days is 259,200,000 ms, which still fits in int arithmetic; files whose name
            // date is older than that are deleted, and the delete result is ignored.
            if (System.currentTimeMillis() - fileDate.getTime() > 3 * 24 * 60 * 60 * 1000) {
                file.delete();
            }

        }
    }

    public static void v(String msg, Object... args) {
        if (LEVEL > android.util.Log.VERBOSE) {
            return;
        }
        // When args is empty according to Utils.isEmptyArray, the message is passed through
        // unformatted, so percent signs need no escaping; the same rule holds for every level
        // method below.
        android.util.Log.v(Configuration.TAG, Utils.isEmptyArray(args) ? msg : String.format(msg, args));
    }

    public static void v(String msg, Throwable tr, Object... args) {
        if (LEVEL > android.util.Log.VERBOSE) {
            return;
        }
        android.util.Log.v(Configuration.TAG, Utils.isEmptyArray(args) ? msg : String.format(msg, args), tr);
    }

    public static void d(String msg, Object... args) {
        if (LEVEL > android.util.Log.DEBUG) {
            return;
        }
        android.util.Log.d(Configuration.TAG, Utils.isEmptyArray(args) ? msg : String.format(msg, args));
    }

    public static void d(String msg, Throwable tr, Object... args) {
        if (LEVEL > android.util.Log.DEBUG) {
            return;
        }

        android.util.Log.d(Configuration.TAG, Utils.isEmptyArray(args) ? msg : String.format(msg, args), tr);
    }

    public static void i(String msg, Object... args) {
        if (LEVEL > android.util.Log.INFO) {
            return;
        }
        android.util.Log.i(Configuration.TAG, Utils.isEmptyArray(args) ? msg : String.format(msg, args));
    }

    public static void i(String msg, Throwable tr, Object... args) {
        if (LEVEL > android.util.Log.INFO) {
            return;
        }

        android.util.Log.i(Configuration.TAG, Utils.isEmptyArray(args) ? msg : String.format(msg, args), tr);
    }

    public static void w(String msg, Object... args) {
        if (LEVEL > android.util.Log.WARN) {
            return;
        }
        android.util.Log.w(Configuration.TAG, Utils.isEmptyArray(args) ? msg : String.format(msg, args));
    }

    /**
     * Logs only the throwable, with no message text.
     */
    public static void w(Throwable tr) {
        if (LEVEL > android.util.Log.WARN) {
            return;
        }

        android.util.Log.w(Configuration.TAG, tr);
    }

    public static void w(String msg, Throwable tr, Object... args) {
        if (LEVEL > android.util.Log.WARN) {
            return;
        }

        android.util.Log.w(Configuration.TAG, Utils.isEmptyArray(args) ? msg : String.format(msg, args), tr);
    }

    public static void e(String msg, Object... args) {
        if (LEVEL > android.util.Log.ERROR) {
            return;
        }

        android.util.Log.e(Configuration.TAG, Utils.isEmptyArray(args) ? msg : String.format(msg, args));
    }

    public static void e(String msg, Throwable tr, Object... args) {
        if (LEVEL > android.util.Log.ERROR) {
            return;
        }

        android.util.Log.e(Configuration.TAG, Utils.isEmptyArray(args) ? msg : String.format(msg, args), tr);
    }
}
