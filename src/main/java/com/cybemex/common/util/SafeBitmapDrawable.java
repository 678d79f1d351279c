/*
 * BitmapDrawable that remembers where its bitmap came from (a file, a byte array or a resource
 * id), plus any target size, resize mode and density, so it can rebuild the bitmap on demand.
 * Every constructor loads through ImageHelper under a cache tag. draw checks whether the bitmap is
 * missing or recycled, reloads it with the matching ImageHelper call, swaps it into the parent
 * class via reflection, and only then paints.
 */
package com.cybemex.common.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.lang.reflect.Method;

public class SafeBitmapDrawable extends BitmapDrawable {

    private Resources mRes;

    private String mCacheTag;

    private byte[] mBytes;

    private File mFile;

    /**
     * Zero means there is no resource source; draw tries the file first, then the bytes, then this
     * id.
     */
    private int mResId;

    /**
     * mWidth and mHeight stay 0 for the unsized constructors, which draw takes as the signal to
     * reload without resizing.
     */
    private int mWidth;

    private int mHeight;

    private int mDensity;

    private ImageHelper.ResizeMode mResizeMode;

    public SafeBitmapDrawable(Resources res, String cacheTag, File file) {
        // All the shorter constructors pass a density of -1 to ImageHelper when none is given.
        this(res, cacheTag, file, -1);
    }

    public SafeBitmapDrawable(Resources res, String cacheTag, File file, int density) {
        super(res, ImageHelper.loadBitmap(cacheTag, file, density));
        mRes = res;
        mCacheTag = cacheTag;
        mDensity = density;
        mFile = file;
    }

    public SafeBitmapDrawable(Resources res, String cacheTag, File file, int destW, int destH,
            ImageHelper.ResizeMode resizeMode) {
        this(res, cacheTag, file, destW, destH, resizeMode, -1);
    }

    public SafeBitmapDrawable(Resources res, String cacheTag, File file, int destW, int destH,
            ImageHelper.ResizeMode resizeMode, int density) {
        super(res, ImageHelper.loadBitmap(cacheTag, file, destW, destH, resizeMode, density));
        mRes = res;
        mCacheTag = cacheTag;
        mDensity = density;
        mFile = file;
        mWidth = destW;
        mHeight = destH;
        mResizeMode = resizeMode;
    }

    public SafeBitmapDrawable(Resources res, String cacheTag, byte[] data) {
        this(res, cacheTag, data, -1);
    }

    public SafeBitmapDrawable(Resources res, String cacheTag, byte[] data, int density) {
        super(res, ImageHelper.loadBitmap(cacheTag, data, density));
        mRes = res;
        mCacheTag = cacheTag;
        mDensity = density;
        mBytes = data;
    }

    public SafeBitmapDrawable(Resources res, String cacheTag, byte[] data, int destW, int destH,
            ImageHelper.ResizeMode resizeMode) {
        this(res, cacheTag, data, destW, destH, resizeMode, -1);
    }

    public SafeBitmapDrawable(Resources res, String cacheTag, byte[] data, int destW, int destH,
            ImageHelper.ResizeMode resizeMode, int density) {
        super(res, ImageHelper.loadBitmap(cacheTag, data, destW, destH, resizeMode, density));
        mRes = res;
        mCacheTag = cacheTag;
        mDensity = density;
        mBytes = data;
        mWidth = destW;
        mHeight = destH;
        mResizeMode = resizeMode;
    }

    public SafeBitmapDrawable(Resources res, int id) {
        super(res, ImageHelper.loadBitmap(res, id));
        // Resource bitmaps get a tag built from the id; for example, id 42 gives "res_42".
        mCacheTag = "res_" + id;
        mRes = res;
        mResId = id;
    }

    @Override
    public void draw(Canvas canvas) {
        if (getBitmap() == null || getBitmap().isRecycled()) {
            Log.d("Bitmap %s is recycled by LruCache. Reload it.", mCacheTag);

            Bitmap bitmap = null;
            if (mFile != null) {
                // If either dimension is 0, the unsized load is used, matching whichever
                // constructor created this drawable.
                if (mWidth == 0 || mHeight == 0) {
                    bitmap = ImageHelper.loadBitmap(mCacheTag, mFile, mDensity);
                } else {
                    bitmap = ImageHelper.loadBitmap(mCacheTag, mFile, mWidth, mHeight, mResizeMode, mDensity);
                }
            } else if (mBytes != null) {
                if (mWidth == 0 || mHeight == 0) {
                    bitmap = ImageHelper.loadBitmap(mCacheTag, mBytes, mDensity);
                } else {
                    bitmap = ImageHelper.loadBitmap(mCacheTag, mBytes, mWidth, mHeight, mResizeMode, mDensity);
                }
            } else if (mResId != 0) {
                bitmap = ImageHelper.loadBitmap(mRes, mResId);
            }

            // If no source yields a bitmap, nothing is drawn this frame; the next draw call tries
            // again.
            if (bitmap == null) {
                return;
            }

            // BitmapDrawable.setBitmap is not public, so it is invoked via reflection
            try {
                // super.getClass() still returns the runtime class, so getSuperclass() reaches
                // BitmapDrawable only when this object is exactly a SafeBitmapDrawable.
                Method method = super.getClass().getSuperclass().getDeclaredMethod("setBitmap", Bitmap.class);
                method.setAccessible(true);
                method.invoke(this, bitmap);
            } catch (Exception e) {
                Log.w("Cannot set bitmap View.", e);
                // If reflection fails, the drawable skips drawing rather than painting a recycled
                // bitmap.
                return;
            }
        }

        // Covers both paths, the bitmap that was valid from the start and the one just installed,
        // so the parent never draws a null or recycled bitmap.
        if (getBitmap() != null && !getBitmap().isRecycled()) {
            super.draw(canvas);
        }
    }
}
