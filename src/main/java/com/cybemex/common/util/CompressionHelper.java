/*
 * Offers static helpers for zip and gzip files: unpacking an archive into a folder, packing
 * folders into one archive, and gzipping a single file. packageFolders walks each source folder
 * through the recursive addFileToZip, which names each entry by its path relative to the source
 * folder, skips the archive being written, and copies a directory it cannot list into the temp
 * folder first. I/O failures are logged and rethrown as UDeliveryException, while bad arguments
 * raise IllegalArgumentException. No state is shared between calls.
 */
package com.cybemex.common.util;

import com.cybemex.common.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CompressionHelper {

    public static final String ZIP_EXTENSION = ".zip";

    /**
     * Builds a new SimpleDateFormat on every call, so no formatter instance is shared between
     * threads; the pattern gives date parts joined by dashes, then hours, minutes and seconds with
     * no separator.
     */
    public static String getTimestamp() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        Date now = new Date();
        return sdfDate.format(now);
    }

    /**
     * Returns the paths of the extracted files only; directory entries are created but left out of
     * the result. A missing zip or a directory path fails before any stream is opened.
     */
    public static String[] extractZipFile(String zipPath, String targetPath) {
        File zipF = new File(zipPath);

        if (!zipF.exists()) {
            throw new IllegalArgumentException("Cannot found zip file.");
        }

        if (zipF.isDirectory()) {
            throw new IllegalArgumentException("Incorrect zip file.");
        }

        File folder = new File(targetPath);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }

        final int BUFFER = 1024;
        ZipInputStream zipIn = null;
        OutputStream out = null;
        try {
            byte buffer[] = new byte[BUFFER];
            zipIn = new ZipInputStream(new FileInputStream(zipF));

            ZipEntry zipEntry = null;
            String filenameOutput;
            int nrBytesRead;

            ArrayList<String> files = new ArrayList<String>();
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                filenameOutput = zipEntry.getName();
                // Entry names keep their own subfolders, so an entry "a/b.txt" lands at
                // target/a/b.txt after its parent folders are made.
                File targetfile = new File(folder + "/" + filenameOutput);
                // Reject entries that would be written outside the target folder
                if (!targetfile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    // Thrown as an IOException so the catch below logs it and wraps it like any
                    // other read failure.
                    throw new IOException("Zip entry " + filenameOutput + " is outside of the target folder.");
                }
                if (zipEntry.isDirectory()) {
                    targetfile.mkdirs();
                    continue;
                }
                if (!targetfile.getParentFile().exists()) {
                    targetfile.getParentFile().mkdirs();
                }
                files.add(targetfile.toString());

                out = new FileOutputStream(targetfile);
                // Reads until the current entry is exhausted; the read returns -1 at the end of
                // each entry, not at the end of the archive.
                while (true) {
                    nrBytesRead = zipIn.read(buffer);
                    if (nrBytesRead <= 0) {
                        break;
                    }
                    out.write(buffer, 0, nrBytesRead);
                }
                out.flush();
                Utils.closeStream(out);
                zipIn.closeEntry();
            }
            return files.toArray(new String[0]);
        } catch (IOException ioe) {
            String msg = "Extract zip file " + zipPath + " failed.";
            Log.e(msg, ioe.getMessage());
            throw new UDeliveryException(msg, ioe);
        } finally {
            Utils.closeStream(out);
            Utils.closeStream(zipIn);
        }
    }

    /**
     * Every folder's contents go into the same archive, each named relative to its own folder, so
     * two folders holding the same relative file yield duplicate entry names.
     */
    static public File packageFolders(String[] srcFolders, String destZipFile) {

        ZipOutputStream zip = null;
        File destZipF = new File(destZipFile);
        try {
            // Either way the FileOutputStream below creates the file empty, so an old archive is
            // never appended to.
            if (!destZipF.exists()) {
                destZipF.createNewFile();
            } else {
                destZipF.delete();
            }

            zip = new ZipOutputStream(new FileOutputStream(destZipF));

            File folder;
            for (String srcFolder : srcFolders) {
                folder = new File(srcFolder);
                if (!folder.exists()) {
                    String msg = "Source folder " + srcFolder+ " doesn't exist.";
                    Log.e(msg);
                    throw new IllegalArgumentException(msg);
                }
                // The destination file is passed down so that an archive written inside a source
                // folder is not packed into itself.
                addFileToZip(srcFolder, folder, zip, null, destZipF);
            }

            return destZipF;
        } catch (IOException ioe) {
            String msg = "Create zip file " + destZipF + " failed.";
            Log.e(msg, ioe.getMessage());
            throw new UDeliveryException(msg, ioe);
        } finally {
            Utils.closeStream(zip);
        }
    }

    /**
     * absPath is the prefix cut from each file's path to form its entry name; originalFile is
     * non-null only below a directory that had to be copied to the temp folder, and then gives the
     * real location used in that name.
     */
    private static final void addFileToZip(String absPath, File source, ZipOutputStream zip,
            File originalFile, File destFile) throws IOException {

        // Compared by path, which stops the archive being read while it is written.
        if (source.equals(destFile)) {
            return;
        }

        if (source.isDirectory()) {
            File[] files = source.listFiles();
            // A null listing means the directory could not be read, so it is copied to the temp
            // folder and that copy is listed instead; remembering source keeps entry names
            // pointing at the real folder.
            if (files == null) {
                Log.d("List file " + source + " failed. Try root mode...");
                Utils.rootCopyFile(source, getTempDir());
                files = getTempDir().listFiles();
                Log.d("Copy to " + getTempDir() + " temporary for access.");
                originalFile = source;
            }
            // An empty directory adds nothing, so the archive holds no entry for it.
            if (files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    addFileToZip(absPath, files[i], zip, originalFile, destFile);
                    if (i == files.length - 1) {
                        if (source == originalFile) {
                            Log.d("Exit root mode...");
                            originalFile = null;
                        }
                    }
                }
            }
            return;
        }

        String fileNm = null;
        if (originalFile == null) {
            fileNm = source.getAbsolutePath();
        } else {
            // Rebuilds the path a file copied to the temp folder would have had in its real
            // folder.
            fileNm = new File(originalFile, source.getName()).getAbsolutePath();
        }

        Log.d("adding: " + fileNm);

        // With absPath "/data/d" and file "/data/d/a/b.txt" the entry name is "/a/b.txt"; the
        // leading separator stays because absPath has no trailing one.
        fileNm = fileNm.substring(absPath.length(), fileNm.length());

        byte[] buf = new byte[1024];
        int len;

        FileInputStream in = new FileInputStream(source);
        try {
            zip.putNextEntry(new ZipEntry(fileNm));
            while ((len = in.read(buf)) > 0) {
                zip.write(buf, 0, len);
            }
            zip.closeEntry();
        } finally {
            in.close();
        }
    }

    /**
     * Uses the configured temp folder, or a fixed folder on external storage, created on demand,
     * when no Configuration instance exists.
     */
    private static File getTempDir() {
        Configuration config = Configuration.getInstance();
        File tempDir = null;

        if (config != null) {
            tempDir = config.getTempDir();
        } else {
            tempDir = new File("/sdcard/temp/");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
        }

        return tempDir;
    }

    /**
     * Returns null rather than throwing for a null, missing or directory argument. The output sits
     * next to the source, named by Utils.getFileNameWithoutExt plus ".gzip", and an existing file
     * of that name is overwritten.
     */
    public static File compressByGZip(File srcFile) {
        if (srcFile == null || !srcFile.exists() || srcFile.isDirectory()) {
            return null;
        }

        GZIPOutputStream out = null;
        FileInputStream in = null;
        try {
            File destFile = new File(srcFile.getParentFile(), Utils.getFileNameWithoutExt(srcFile) + ".gzip");

            out = new GZIPOutputStream(new FileOutputStream(destFile));
            in = new FileInputStream(srcFile);

            byte[] buf = new byte[1024];
            int length;
            while ((length = in.read(buf)) > 0) {
                out.write(buf, 0, length);
            }

            // Writes the gzip trailer before the file is returned; the streams themselves are
            // closed in the finally block.
            out.finish();
            return destFile;
        } catch (IOException e) {
            String msg = "Compress zip file " + srcFile + " failed.";
            Log.e(msg, e.getMessage());
            throw new UDeliveryException(msg, e);
        } finally {
            Utils.closeStream(in);
            Utils.closeStream(out);
        }
    }

}
