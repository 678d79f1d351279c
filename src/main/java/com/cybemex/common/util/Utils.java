/*
 * Static helpers shared across the app: null-safe emptiness tests, file reading, writing, copying
 * and deleting, file-name and URI parsing, and date and number formatting. File operations log an
 * IOException and return instead of throwing. Encoding and parse failures are rethrown as the
 * unchecked UDeliveryException.
 */
package com.cybemex.common.util;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers: emptiness checks, files and streams, URIs, date and number formatting.
 */
public class Utils {

	/**
	 * Every string-to-bytes conversion and every URL decode here uses this charset.
	 */
	private static final String CHARSET = "UTF-8";

	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmptyCollection(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmptyArray(Object[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmptyMap(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	/**
	 * True when there is no usable local copy: null, missing or zero length.
	 */
	public static boolean isEmptyFile(File f) {
		return f == null || !f.exists() || f.length() == 0;
	}

	public static boolean isExistedFile(File f) {
		return f != null && f.exists();
	}

	public static boolean isEmptyDate(Date d) {
		// The epoch itself, a time of 0, also counts as empty.
		return d == null || d.getTime() == 0;
	}

	public static boolean isZero(double d) {
		return d == 0;
	}

	/**
	 * The year and day of year are compared in the default time zone. Neither date may be null.
	 */
	public static boolean isSameDate(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Null-safe; a failing close is only logged.
	 */
	public static void closeStream(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			Log.w("Failed to close stream.", e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// The streams are left open, and callers close them.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	public static void copyFile(File src, File dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			// On failure the destination may be left partly written, and the error is only logged.
			out = new FileOutputStream(dest);
			copy(in, out);
		} catch (IOException e) {
			Log.e("Failed to copy %s to %s.", e, src, dest);
		} finally {
			closeStream(in);
			closeStream(out);
		}
	}

	/**
	 * Copies the contents of an unreadable folder src into destDir through a root shell and makes
	 * the copies readable.
	 */
	public static void rootCopyFile(File src, File destDir) {
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("cp -r '" + src.getAbsolutePath() + "'/* '" + destDir.getAbsolutePath() + "'\n");
			os.writeBytes("chmod -R 777 '" + destDir.getAbsolutePath() + "'\n");
			// exit ends the su shell, which is what allows waitFor below to return.
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
		} catch (Exception e) {
			Log.e("Failed to copy %s in root mode.", e, src);
		} finally {
			closeStream(os);
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * Deletes dir and everything in it.
	 */
	public static void deleteFolder(File dir) {
		// listFiles gives null for a plain file or an unreadable folder. Then only dir.delete is
		// attempted. Children are removed first, because a folder must be empty before it can be
		// deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		dir.delete();
	}

	/**
	 * Deletes only the files in dir whose names match fileNameRegex; dir itself stays.
	 */
	public static void deleteFolder(File dir, String fileNameRegex) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// The regex must match the whole name, such as ".*\\.jpg". Subfolders are never
			// touched.
			if (f.isFile() && f.getName().matches(fileNameRegex)) {
				f.delete();
			}
		}
	}

	private static void writeBytes(byte[] data, File f, boolean append) {
		OutputStream out = null;
		try {
			// Missing parent folders are created first, so writing to a new path works.
			if (f.getParentFile() != null) f.getParentFile().mkdirs();
			out = new FileOutputStream(f, append);
			out.write(data);
		} catch (IOException e) {
			Log.e("Failed to write file %s.", e, f);
		} finally {
			closeStream(out);
		}
	}

	public static void appendStringToFile(String s, File f) {
		try {
			writeBytes(s.getBytes(CHARSET), f, true);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this wrap is not expected to run.
			throw new UDeliveryException(e);
		}
	}

	public static void stringToFile(String s, File f) {
		try {
			writeBytes(s.getBytes(CHARSET), f, false);
		} catch (UnsupportedEncodingException e) {
			throw new UDeliveryException(e);
		}
	}

	public static void bytesToFile(byte[] data, File f) {
		writeBytes(data, f, false);
	}

	public static byte[] fileToBytes(File f) {
		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			in = new FileInputStream(f);
			copy(in, out);
		} catch (IOException e) {
			Log.e("Failed to read file %s.", e, f);
		} finally {
			closeStream(in);
		}
		// A read failure returns the bytes read so far, possibly none, and never null.
		return out.toByteArray();
	}

	public static String fileToString(File f) {
		try {
			return new String(fileToBytes(f), CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new UDeliveryException(e);
		}
	}

	/**
	 * The extension without the dot, "" when there is none.
	 */
	public static String getFileExtName(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// Only the last dot counts, so "a.tar.gz" gives "gz" and ".hidden" gives "hidden".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String getFileNameWithoutExt(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static String getFileNameFromUrl(String url) {
		String path = Uri.parse(url).getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Same folder, suffix inserted before the last dot: "1.5.jpg" gives "1.5_thumb.jpg".
	 */
	public static File addSuffixToFileName(File f, String suffix) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// A name without a dot takes the suffix at its end, so "photo" becomes "photo_thumb".
		String newName = dot < 0 ? name + suffix : name.substring(0, dot) + suffix + name.substring(dot);
		return new File(f.getParentFile(), newName);
	}

	/**
	 * Reads the query itself, so it also works on opaque URIs such as "dialog:loginsuccess?a=b",
	 * where Uri.getQueryParameter throws. Null when the key is absent.
	 */
	public static String getQueryParameter(Uri uri, String key) {
		String s = uri.toString();
		int q = s.indexOf('?');
		if (q < 0) {
			return null;
		}
		// A fragment is cut off, and the first pair with a matching name wins. For
		// "dialog:x?a=b%20c&d", key a gives "b c" and key d gives "".
		int hash = s.indexOf('#', q);
		String query = hash < 0 ? s.substring(q + 1) : s.substring(q + 1, hash);
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			if (key.equals(name)) {
				try {
					// URLDecoder also turns '+' into a space.
					return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), CHARSET);
				} catch (UnsupportedEncodingException e) {
					throw new UDeliveryException(e);
				}
			}
		}
		return null;
	}

	/**
	 * Like ContentUris.parseId, but -1 when the last segment is not a number.
	 */
	public static long parseId(Uri uri) {
		try {
			// A missing last segment makes parseLong throw NumberFormatException too, so that case
			// also gives -1.
			return Long.parseLong(uri.getLastPathSegment());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static <T> ArrayList<T> wrapByList(T item) {
		ArrayList<T> list = new ArrayList<T>();
		list.add(item);
		return list;
	}

	/**
	 * Seconds.
	 */
	public static long getTimeWithoutMillisecond(Date d) {
		// A null date gives 0.
		return d == null ? 0 : d.getTime() / 1000;
	}

	public static long getTimeWithoutMillisecond(long millis) {
		return millis / 1000;
	}

	public static String formatDate(Date d) {
		// Uses the default locale and time zone, as do the two formatters below.
		return DateFormat.getDateInstance().format(d);
	}

	public static String formatTime(Date d) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
	}

	public static String formatDateTime(Date d) {
		return DateFormat.getDateTimeInstance().format(d);
	}

	public static String formatDate(Date d, String pattern) {
		// A new formatter is made on every call, so no formatter is shared between threads.
		return new SimpleDateFormat(pattern).format(d);
	}

	public static Date parseDate(String s, String pattern) {
		try {
			// Text that does not match the pattern is rethrown as an unchecked UDeliveryException.
			return new SimpleDateFormat(pattern).parse(s);
		} catch (ParseException e) {
			throw new UDeliveryException(e);
		}
	}

	public static String sinceNow(Context c, Date d) {
		// The result is relative to now with minute resolution, for example "5 minutes ago".
		return DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * Plain digits and '.', no grouping or exponent, whatever the locale; up to 6 decimals.
	 */
	public static String formatDouble(double d) {
		// 1234567.1234567 gives "1234567.123457", and 2.0 gives "2".
		DecimalFormat format = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
		return format.format(d);
	}

	public static String formatDouble(double d, int fractionDigits) {
		// formatDouble(2.5, 2) gives "2.50". The value is padded or rounded to exactly the given
		// number of digits.
		return String.format(Locale.US, "%." + fractionDigits + "f", d);
	}

	public static String formatGeosteps(double v) {
		// Rounds to a whole number with the locale's grouping, so 1234.6 gives "1,235" in a US
		// locale.
		NumberFormat format = NumberFormat.getIntegerInstance();
		return format.format(v);
	}
}
