/*
 * Decodes bitmaps from files, byte arrays or resources, scales them and keeps them in one shared
 * LruCache. Every loadBitmap overload feeds a Decoder into load. load checks the cache, and when
 * it must resize it first reads only the image bounds to choose a power-of-two sample size. It
 * then decodes, resizes with resizeBitmap and stamps the density. Bitmaps handed out stay owned by
 * the cache, so evicting them, or calling recycleBitmapCaches, recycles bitmaps that callers may
 * still hold. The file helpers store JPEGs, read image sizes and map URIs to files.
 */
package com.cybemex.common.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap decoding, resizing and storing, with a memory cache whose evicted bitmaps are recycled
 * (SafeBitmapDrawable reloads them).
 */
public class ImageHelper {

	public enum ResizeMode {
		/** Inside destW x destH, aspect kept; never enlarged. */
		Fit,
		/** Covers destW x destH, aspect kept, centre cropped to exactly that size. */
		Fill,
		/** Width destW, height follows the aspect, at most destH. */
		WrapVertical
	}

	/**
	 * The limit is one eighth of the maximum heap, in bytes, because sizeOf counts bytes. For
	 * example, a 64 MB heap allows about 8 MB of pixels.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
			// Only evictions recycle, and evictAll counts as eviction. A put that replaces an
			// existing key leaves the old bitmap unrecycled.
			if (evicted) {
				oldValue.recycle();
			}
		}
	};

	/**
	 * The source is behind an interface so that load can decode it twice, once for the bounds and
	 * once for the pixels.
	 */
	private interface Decoder {
		Bitmap decode(BitmapFactory.Options options);
	}

	private static Decoder fileDecoder(final File file) {
		return new Decoder() {
			@Override
			public Bitmap decode(BitmapFactory.Options options) {
				return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			}
		};
	}

	private static Decoder bytesDecoder(final byte[] data) {
		return new Decoder() {
			@Override
			public Bitmap decode(BitmapFactory.Options options) {
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
		};
	}

	/**
	 * The cache key is the tag plus the size, mode and density asked for, so that one source can
	 * be cached at several sizes.
	 */
	private static Bitmap load(String cacheTag, Decoder decoder, int destW, int destH, ResizeMode mode, int density) {
		// One source is cached separately for each size, mode and density. For example, tag "p"
		// with 200x100 in Fit mode and no density gives "p|200x100|Fit|-1".
		String key = cacheTag + "|" + destW + "x" + destH + "|" + mode + "|" + density;
		Bitmap bitmap = sCache.get(key);
		// A cached bitmap that has been recycled is decoded again and its entry is replaced.
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		if (mode != null && destW > 0 && destH > 0) {
			options.inJustDecodeBounds = true;
			decoder.decode(options);
			int sample = 1;
			// The sample doubles while the halved image still covers the target in both
			// dimensions. For a 4000x3000 source and a 500x400 target, sample 4 gives 1000x750.
			// Sample 8 would give a height of 375, which is less than 400, so the loop stops at 4.
			while (options.outWidth / (sample * 2) >= destW && options.outHeight / (sample * 2) >= destH) {
				sample *= 2;
			}
			// Fresh options clear inJustDecodeBounds, so this second decode returns real pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
		}
		try {
			bitmap = decoder.decode(options);
		} catch (OutOfMemoryError e) {
			Log.e("Out of memory decoding %s.", cacheTag);
			return null;
		}
		if (bitmap == null) {
			Log.w("Cannot decode bitmap %s.", cacheTag);
			return null;
		}
		if (mode != null && destW > 0 && destH > 0) {
			bitmap = resizeBitmap(bitmap, destW, destH, mode);
		}
		// The overloads pass -1 when no density is given, which keeps the density the decoder set.
		if (density > 0) {
			bitmap.setDensity(density);
		}
		sCache.put(key, bitmap);
		return bitmap;
	}

	public static Bitmap loadBitmap(String cacheTag, File file, int density) {
		return load(cacheTag, fileDecoder(file), 0, 0, null, density);
	}

	public static Bitmap loadBitmap(String cacheTag, File file, int destW, int destH, ResizeMode mode) {
		return load(cacheTag, fileDecoder(file), destW, destH, mode, -1);
	}

	public static Bitmap loadBitmap(String cacheTag, File file, int destW, int destH, ResizeMode mode, int density) {
		return load(cacheTag, fileDecoder(file), destW, destH, mode, density);
	}

	public static Bitmap loadBitmap(String cacheTag, byte[] data) {
		return load(cacheTag, bytesDecoder(data), 0, 0, null, -1);
	}

	public static Bitmap loadBitmap(String cacheTag, byte[] data, int density) {
		return load(cacheTag, bytesDecoder(data), 0, 0, null, density);
	}

	public static Bitmap loadBitmap(String cacheTag, byte[] data, int destW, int destH, ResizeMode mode, int density) {
		return load(cacheTag, bytesDecoder(data), destW, destH, mode, density);
	}

	/**
	 * The cache tag comes from the resource id. The bitmap keeps its decoded size and density.
	 */
	public static Bitmap loadBitmap(final Resources res, final int resId) {
		return load("res_" + resId, new Decoder() {
			@Override
			public Bitmap decode(BitmapFactory.Options options) {
				return BitmapFactory.decodeResource(res, resId, options);
			}
		}, 0, 0, null, -1);
	}

	/**
	 * Not cached.
	 */
	public static Bitmap loadBitmapFromFile(File f, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		try {
			return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		} catch (OutOfMemoryError e) {
			Log.e("Out of memory decoding %s.", f);
			return null;
		}
	}

	/**
	 * Scales b down, aspect kept, to at most maxPixels pixels; b itself when it is small enough.
	 */
	public static Bitmap shrinkBitmap(Bitmap b, int maxPixels) {
		if (b == null) {
			return null;
		}
		// The product is taken as a long so that very large images cannot overflow an int.
		long pixels = (long) b.getWidth() * b.getHeight();
		if (pixels <= maxPixels) {
			return b;
		}
		// The square root scales both sides equally. For example, 4000x3000 (12M pixels) with
		// maxPixels 3M gives a scale of 0.5 and a result of 2000x1500.
		double scale = Math.sqrt((double) maxPixels / pixels);
		return Bitmap.createScaledBitmap(b, Math.max(1, (int) (b.getWidth() * scale)),
				Math.max(1, (int) (b.getHeight() * scale)), true);
	}

	public static Bitmap resizeBitmap(Bitmap b, int destW, int destH, ResizeMode mode) {
		int w = b.getWidth();
		int h = b.getHeight();
		float scale;
		switch (mode) {
		case Fill:
			// The larger ratio makes the scaled image cover the whole target. The translation
			// centres it, so the overflow is cropped evenly. For example, 400x200 into 100x100
			// scales by 0.5 to 200x100 and shifts by -50 horizontally.
			scale = Math.max((float) destW / w, (float) destH / h);
			Bitmap result = Bitmap.createBitmap(destW, destH, Bitmap.Config.ARGB_8888);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate((destW - w * scale) / 2, (destH - h * scale) / 2);
			new Canvas(result).drawBitmap(b, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
			return result;
		case WrapVertical:
			scale = (float) destW / w;
			// The width ratio is used first and falls back to the height ratio when the result
			// would be too tall. For example, 400x200 into 100x40 first gives 100x50, which is too
			// tall, so the scale becomes 0.2 and the result is 80x40.
			if (h * scale > destH) {
				scale = (float) destH / h;
			}
			break;
		default:
			// Capping at 1 means Fit never enlarges. For example, 100x50 fitted into 400x400 stays
			// 100x50.
			scale = Math.min(1f, Math.min((float) destW / w, (float) destH / h));
			break;
		}
		// Sizes are rounded and kept at least 1 pixel, so a very thin image never yields a zero
		// dimension.
		return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
	}

	/**
	 * JPEG; on failure the file is left empty or missing, which callers check.
	 */
	public static void storeBitmapToFile(Bitmap b, File f, int quality) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// quality is the JPEG quality, from 0 to 100.
			b.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			Log.e("Failed to store bitmap to %s.", e, f);
		} finally {
			Utils.closeStream(out);
		}
	}

	/**
	 * first = width, second = height; null when the file does not decode.
	 */
	public static Pair<Integer, Integer> getImageSizeFromFile(File f) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		// Only the header is read. A non-positive size means the file could not be decoded.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		return new Pair<Integer, Integer>(options.outWidth, options.outHeight);
	}

	public static boolean isValidImageFile(File f) {
		return !Utils.isEmptyFile(f) && getImageSizeFromFile(f) != null;
	}

	/**
	 * The MediaStore DATA column of a content: URI, the path of a file: URI, else null.
	 */
	public static File getRealPathFromUri(ContentResolver cr, Uri uri) {
		// File URIs give their path directly, without a resolver query.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		Cursor c = cr.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			// The first row's DATA column is used. The cursor is closed on every path, including
			// the early returns.
			if (c.moveToFirst() && c.getString(0) != null) {
				return new File(c.getString(0));
			}
			return null;
		} finally {
			c.close();
		}
	}

	public static void recycleBitmapCaches() {
		// evictAll reports every entry as evicted, so every cached bitmap is recycled, including
		// any that callers still hold.
		sCache.evictAll();
	}
}
