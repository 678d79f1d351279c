/*
 * Gathers diagnostic data into one zip for sending: dump clears or creates the dump folder, runs
 * each DumpHandler to copy files into it, packs the folder with CompressionHelper into dump.zip,
 * deletes the rest and returns the archive as a Uri list. The two handlers from getDumpHandlers
 * copy the app's log files plus a filtered logcat capture, and the shared preference files.
 * generateDebugString builds the text that goes with the dump, and it and dump both need a
 * Configuration instance.
 */
package com.cybemex.common.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.cybemex.R;
import com.cybemex.common.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DumpHelper {

    public static final String TAG_ACTIVITY_THREAD = "ActivityThread";
    public static final String TAG_ACTIVITY_RUNTIME = "AndroidRuntime";
    public static final String TAG_DALVIKVM = "dalvikvm";
    public static final String TAG_PROCESS = "Process";

    public static final String DEFAULT_DUMP_LOG_FILE_SIZE_KB = "512";

    /**
     * Fills the email_debug string with a new random UUID on each call, the build fingerprint, app
     * and device details, and the server URL.
     */
    public static String generateDebugString(Context context) {
        Configuration config = Configuration.getInstance();
        return context.getString(R.string.email_debug, UUID.randomUUID().toString(), Build.FINGERPRINT,
                config.getPackageName(), config.getVersionName(),
                DeviceHelper.getIMEICode(context),
                context.getString(R.string.app_locale),
                DeviceHelper.getAllowedLocationProviders(context),
                DeviceHelper.getDeviceResolutionString(context),
                config.getServerUrl());
    }

    public static ArrayList<Uri> dump(Context ctx, List<DumpHandler> dumpHandlers) {
        Configuration config = Configuration.getInstance();
        File dumpDir = config.getDumpDir();
        // A reference comparison: the temp folder is emptied only when getDumpDir returns that
        // same File object, otherwise the dump folder is just made to exist.
        if (dumpDir == config.getTempDir()) {
            config.clearTempFolder();
        } else if (!dumpDir.exists()) {
            dumpDir.mkdirs();
        }

        for (DumpHandler h : dumpHandlers) {
            try {
                h.dump(ctx, dumpDir);
            } catch (OutOfMemoryError e) {
                Log.e("Out of memory when dumping data. Try cause gc and load again", e);
                System.gc();
                try {
                    h.dump(ctx, dumpDir);
                } catch (OutOfMemoryError error) {
                    Log.e("Second tried failed, skipp dumping");
                }
            }
        }

        File compressed = new File(dumpDir, "dump.zip");

        CompressionHelper.packageFolders(new String[] {
            dumpDir.getAbsolutePath()
        }, compressed.getAbsolutePath());

        // After packing, only dump.zip is kept so the next dump starts from an almost empty
        // folder.
        File[] files = dumpDir.listFiles();
        for (File f : files) {
            if (!f.getName().equals("dump.zip")) {
                f.delete();
            }
        }

        return Utils.wrapByList(Uri.fromFile(compressed));
    }

    public static List<DumpHandler> getDumpHandlers() {
        List<DumpHandler> handlers = new ArrayList<DumpHandler>();
        handlers.add(new LogDumpHandler());
        handlers.add(new PrefDumpHandler());
        return handlers;
    }

    /**
     * Builds and runs a one-shot logcat command. For tags {"App"} and size 0 it runs "logcat -d -f
     * <output> -r 512 -v time App:V *:S" followed by the four system tags at error level: -d exits
     * after dumping, -r sets the rotation size in KB, and 0 falls back to 512.
     */
    public static File dumpLog(String[] tags, int fileSizeKB, File output) {
        List<String> cmd = new ArrayList<String>();
        cmd.add("logcat");
        cmd.add("-d");
        cmd.add("-f");
        cmd.add(output.getAbsolutePath());
        cmd.add("-r");
        cmd.add(fileSizeKB == 0 ? DEFAULT_DUMP_LOG_FILE_SIZE_KB : Integer.toString(fileSizeKB));
        cmd.add("-v");
        cmd.add("time");

        for (String tag : tags) {
            cmd.add(tag + ":V");
        }

        // Silence everything else except errors from these system tags
        cmd.add("*:S");

        cmd.add(TAG_ACTIVITY_THREAD + ":E");

        cmd.add(TAG_ACTIVITY_RUNTIME + ":E");

        cmd.add(TAG_DALVIKVM + ":E");

        cmd.add(TAG_PROCESS + ":E");

        try {
            // Any earlier capture is replaced rather than appended to.
            if (output.exists()) {
                output.delete();
            }

            output.createNewFile();
            Process p = Runtime.getRuntime().exec(cmd.toArray(new String[0]));
            // Blocks until logcat has finished writing, so the file is complete when returned.
            p.waitFor();
            p.destroy();

            return output;
        } catch (InterruptedException e) {
            String msg = "Process is terminated unexpectedly.";
            Log.e(msg, e);
            throw new UDeliveryException(msg, e);
        } catch (IOException e) {
            String msg = "Dump log failed.";
            Log.e(msg, e);
            throw new UDeliveryException(msg, e);
        }
    }

    public static interface DumpHandler {
        public List<File> dump(Context ctx, File dir);
    }

    public static class LogDumpHandler implements DumpHandler {
        @Override
        public List<File> dump(Context ctx, File dir) {
            // Returns each copied log file, then a fresh logcat capture for the app tag in
            // log.txt.
            Configuration config = Configuration.getInstance();
            List<File> files = new ArrayList<File>();

            // Copy log to dir
            for (File f : Log.listLogFiles()) {
                File dest = new File(dir, f.getName());
                Utils.copyFile(f, dest);
                files.add(dest);
            }

            // Dump
            File daily = new File(dir, "log.txt");
            daily.delete();
            dumpLog(new String[] {
                config.getAppTag()
            }, 0, daily);
            files.add(daily);

            return files;
        }
    }

    public static class PrefDumpHandler implements DumpHandler {
        @Override
        public List<File> dump(Context ctx, File dir) {
            // Every file in the app's shared_prefs folder is copied as it is.
            File src = new File(ctx.getApplicationInfo().dataDir + "/shared_prefs");

            List<File> files = new ArrayList<File>();
            // The folder is missing while the app has written no preferences yet.
            if (!src.isDirectory()) {
                return files;
            }
            for (File f : src.listFiles()) {
                File dump = new File(dir, f.getName());
                Utils.copyFile(f, dump);
                files.add(dump);
            }

            return files;
        }
    }

}
