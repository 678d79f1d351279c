/*
 * Adds image data to an entity: two JPEG thumbnail sizes held as raw bytes, and a list of image
 * file names rather than full paths. updateThumbnail regenerates both thumbnails from the first
 * usable file, while setImageFiles and getImageIndex work by file name only. moveImageFilesToCache
 * moves the listed files from the home directory to the cache directory by name. Equality and deep
 * cloning extend the base versions with the file name list.
 */
package com.cybemex.common.entity;

import android.graphics.Bitmap;

import com.cybemex.common.Configuration;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.codec.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public abstract class BaseImageEntity extends BaseEntity {
    private static final long serialVersionUID = -4982737346605328200L;

    public static final String PHOTO_FILENAME_EXTENSION = ".jpg";

    protected byte[] mThumbnail;
    public String thumbnailDataMimeType;
    protected byte[] mThumbnail2x;
    public String thumbnailData2xMimeType;

    protected ArrayList<String> mImageFiles;

    {
        // Instance initializer, so every new object starts with an empty list; getImageCount
        // relies on the list being non-null.
        mImageFiles = new ArrayList<String>();
    }

    public Bitmap getThumbnail() {
        // Decodes through ImageHelper, keyed by the MD5 hex of the bytes so identical bytes give
        // the same key; null or zero-length data yields null.
        return null != mThumbnail && mThumbnail.length > 0 ? ImageHelper.loadBitmap(DigestUtils.md5Hex(mThumbnail), mThumbnail) : null;
    }

    public void setThumbnail(Bitmap image) {
        if (image == null) {
            mThumbnail = null;
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Re-encodes as JPEG at quality 65 and records the MIME type; the null branch clears only
        // the bytes and leaves thumbnailDataMimeType as it was.
        image.compress(Bitmap.CompressFormat.JPEG, 65, bos);
        mThumbnail = bos.toByteArray();

        thumbnailDataMimeType = "image/jpeg";
    }

    public byte[] getRawThumbnail() {
        return mThumbnail;
    }

    /**
     * Stores the bytes as given and does not touch thumbnailDataMimeType.
     */
    public void setRawThumbnail(byte[] rawBytes) {
        mThumbnail = rawBytes;
    }

    public Bitmap getThumbnail2x() {
        return null != mThumbnail2x && mThumbnail2x.length > 0 ? ImageHelper.loadBitmap(DigestUtils.md5Hex(mThumbnail2x), mThumbnail2x) : null;
    }

    public void setThumbnail2x(Bitmap image) {
        if (image == null) {
            mThumbnail2x = null;
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 65, bos);
        mThumbnail2x = bos.toByteArray();

        thumbnailData2xMimeType = "image/jpeg";
    }

    public byte[] getRawThumbnail2x() {
        return mThumbnail2x;
    }

    public void setRawThumbnail2x(byte[] rawBytes) {
        mThumbnail2x = rawBytes;
    }

    public abstract ArrayList<File> getDocumentedImageFiles();

    public ArrayList<String> getRawImageFiles() {
        return mImageFiles;
    }

    public void setImageFiles(ArrayList<File> imageFiles) {
        ArrayList<String> values = new ArrayList<String>();
        // Keeps only each file's name, so same-named files in different directories look alike.
        for (File imageFile : imageFiles) {
            values.add(imageFile.getName());
        }

        mImageFiles = values;
    }

    public int getImageIndex(File imageFile) {
        if (!Utils.isEmptyCollection(mImageFiles)) {
            for (int i = 0; i < mImageFiles.size(); i++) {
                // Matches by name only; -1 means the list is null or empty or no name matched.
                if (mImageFiles.get(i).equals(imageFile.getName())) {
                    return i;
                }
            }
            return -1;
        }

        return -1;
    }

    public int getImageCount() {
        return mImageFiles.size();
    }

    public void moveImageFilesToCache() {
        Configuration conf = Configuration.getInstance();
        for (String imageFileName : mImageFiles) {
            File imageFile = new File(conf.getHomeDir(), imageFileName);
            // Files that Utils.isEmptyFile reports as empty stay where they are; the name list
            // does not change either way.
            if (Utils.isEmptyFile(imageFile))
                continue;

            File cacheImageFile = new File(conf.getCacheDir(), imageFileName);
            imageFile.renameTo(cacheImageFile);
        }
    }

    public void updateThumbnail(ArrayList<File> imageFiles) {
        if (Utils.isEmptyCollection(imageFiles)) {
            setThumbnail(null);
            setThumbnail2x(null);
        } else {
            // thumbnails are built from the first non-empty image file
            for (File imageFile : imageFiles) {
                if (Utils.isEmptyFile(imageFile))
                    continue;

                // Both sizes come from the same file, loaded with Fill mode at the configured
                // dimensions.
                setThumbnail(ImageHelper.loadBitmap(imageFile.getName(), imageFile, Configuration.THUMBNAIL_WIDTH, Configuration.THUMBNAIL_HEIGHT, ImageHelper.ResizeMode.Fill));
                setThumbnail2x(ImageHelper.loadBitmap(imageFile.getName(), imageFile, Configuration.THUMBNAIL2X_WIDTH, Configuration.THUMBNAIL2X_HEIGHT, ImageHelper.ResizeMode.Fill));
                return;
            }
            // Reached when every file in a non-empty list was empty, so stale thumbnails are
            // cleared.
            setThumbnail(null);
            setThumbnail2x(null);
        }
    }

    public static String getPhotoFileName() {
        StringBuilder sb = new StringBuilder();
        // Current time in milliseconds divided by one million, then formatted by
        // Utils.formatDouble; for example, 1234567890123 ms gives 1234567.890123 before
        // formatting. Two calls in the same millisecond produce the same name.
        sb.append(Utils.formatDouble(new Date().getTime() / 1000000d)).append(PHOTO_FILENAME_EXTENSION);
        return sb.toString();
    }

    public static String getSignatureFileName() {
        StringBuilder sb = new StringBuilder();
        // Same time-based name as getPhotoFileName, with "_sign" placed before the extension.
        sb.append(Utils.formatDouble(new Date().getTime() / 1000000d)).append("_sign").append(PHOTO_FILENAME_EXTENSION);
        return sb.toString();
    }

    @Override
    public void avoidNull() {
        super.avoidNull();

        // Overrides whatever the base pass put in the 1x MIME type; thumbnailData2xMimeType keeps
        // the base result.
        thumbnailDataMimeType = "image/jpeg";
    }

    public boolean equalsImages(ArrayList<String> receivedImageFiles) {
        if (this.mImageFiles == null && receivedImageFiles == null) {
            return true;
        } else if (this.mImageFiles == null || receivedImageFiles == null) {
            return false;
        } else if (this.mImageFiles.size() == receivedImageFiles.size()) {
            // Equal only with the same names in the same order, so reordered names compare
            // unequal.
            for (int i = 0; i < this.mImageFiles.size(); i++) {
                if (!this.mImageFiles.get(i).equals(receivedImageFiles.get(i))) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BaseImageEntity)) return false;
        BaseImageEntity receivedLogEntry = (BaseImageEntity) obj;
        return super.equals(obj) &&
                equalsImages(receivedLogEntry.mImageFiles);
    }

    @Override
    protected <T extends BaseEntity> void deepClone(T clonedObj) {
        BaseImageEntity clonedEntity = (BaseImageEntity) clonedObj;

        // Gives the clone its own name list, so edits on one copy do not affect the other; the
        // thumbnail byte arrays stay shared after the shallow clone.
        clonedEntity.mImageFiles = new ArrayList<String>();
        for (String fileName : this.mImageFiles) {
            clonedEntity.mImageFiles.add(fileName);
        }
    }
}
