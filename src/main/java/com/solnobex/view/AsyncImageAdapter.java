package com.solnobex.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.ImageView;

import com.cybemex.common.sync.APIRequestManager;
import com.cybemex.common.sync.RequestExecutor;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.SafeBitmapDrawable;
import com.cybemex.common.util.Utils;
import com.welrinia.gpslog.service.ImageDownloadExecutor;

import java.io.File;

/*
 * Helper class to all of the boilerplate code required to download and set an ImageView's bitmap.
 * Holds onto references of various parameters before generating a Drawable with the configured parameters.
 *  AsyncImage supports the following features:
 *  1 - Set the bitmap from an existing file on disk.
 *  2 - Download the bitmap from a URL, showing a loading image while it is downloading.
 */
public class AsyncImageAdapter implements RequestExecutor.RequestCallback<Pair<String, File>> {
    /**
     * Cache file checked before the image file passed to setImage; reset() clears it, so it must
     * be set again before every setImage call.
     */
    private File mDownloadFile;
    private File mLoadingImageFile;
    private int mLoadingResId;
    private int mFailedResId;
    private int mBoundWidth;
    private int mBoundHeight;
    private ImageHelper.ResizeMode mResizeMode = ImageHelper.ResizeMode.Fill;
    private int mMaskGravity;
    private MaskedBitmapDrawable.Direction mMaskDirection;
    private boolean mMaskLoadingImage;
    private OnImageLoadListener mOnImageLoadListener;

    private ImageView mImageView;
    private ImageView.ScaleType mMainScaleType;
    public static final int DENSITY_DEFAULT = -1;
    public static final int DENSITY_MEDIUM = 0;
    public static final int DENSITY_HIGH = 1;
    public static final int DENSITY_XHIGH = 2;
    private int mDensity = DENSITY_DEFAULT;

    public void setDownloadFile(File downloadFile) {
        mDownloadFile = downloadFile;
    }

    /*
     * Set the default loading image file
     */
    public void setLoadingImage(File file) {
        mLoadingImageFile = file;
    }

    /*
     * Set the default loading image Resource ID
     */
    public void setLoadingImageRes(int resId) {
        mLoadingResId = resId;
    }

    /*
     * Set the error image Resource ID
     * Error image will be set when the bitmap file is not found or download failed.
     */
    public void setFailedImageRes(int resId) {
        mFailedResId = resId;
    }

    public void setBoundWidth(int boundWidth) {
        mBoundWidth = boundWidth;
    }

    public void setBoundHeight(int boundHeight) {
        mBoundHeight = boundHeight;
    }

    public AsyncImageAdapter(ImageView imageView) {
        mImageView = imageView;
    }

    public void setResizeMode(ImageHelper.ResizeMode resizeMode) {
        mResizeMode = resizeMode;
    }

    public void setOnImageLoadListener(OnImageLoadListener listener) {
        mOnImageLoadListener = listener;
    }

    /*
     * Gravity of the mask applied to the image; 0 means no mask
     */
    public void setMaskGravity(int gravity) {
        mMaskGravity = gravity;
    }

    public void setMaskDirection(MaskedBitmapDrawable.Direction direction) {
        mMaskDirection = direction;
    }

    /*
     * Whether to apply mask to the loading image
     * Use for loading small bitmaps for better performance
     */
    public void setMaskLoadingImage(boolean maskLoadingImage) {
        mMaskLoadingImage = maskLoadingImage;
    }

    public void setDensity(int density) {
        mDensity = density;
    }

    public void setImage(String imageName, File imageFile, String imageUrl) {
        setImage(imageName, null, imageFile, imageUrl);
    }

    public void setImage(String imageName, String imageViewStackTag, File imageFile, String imageUrl) {
        // The tag records the image this view last asked for. onRequestComplete compares it with
        // the finished request's name, so a recycled view ignores a download meant for its
        // previous item.
        mImageView.setTag(imageName);

        // Lookup order: download cache, then the local image file, then a download from imageUrl,
        // then the failed image. With no URL and mFailedResId 0, the view keeps whatever drawable
        // it already had.
        if (!Utils.isEmptyFile(mDownloadFile)) { // Loading image from download cache
            setBitmap(imageName, mDownloadFile);
            Log.v("Found image %s from download cache %s)", imageFile, mDownloadFile);

        } else if (!Utils.isEmptyFile(imageFile)) { // Loading image file exists
            setBitmap(imageName, imageFile);
            Log.v("Found image file %s", imageFile);

        } else if (!Utils.isEmptyString(imageUrl)) { // Loading image doesnt exist locally only if URL not empty
            Log.v("Cannot find image file %s, initialize download process...", imageFile);

            // Set the temporary loading image before starting the request
            setLoadingImage();

            // A running executor for the same imageName is shared. This adapter is added as one
            // more callback, so several views asking for one image trigger one download.
            ImageDownloadExecutor executor = (ImageDownloadExecutor) APIRequestManager.getExecutor(imageName);
            if (executor != null) {
                Log.d("Reuse ImageDownloadExecutor " + executor.getId());
                executor.addRequestCallback(this);
            } else {
                // With no download file set, the download is written to imageFile, so the next
                // setImage finds it locally.
                executor = new ImageDownloadExecutor(mImageView.getContext(), this, imageUrl,
                        mDownloadFile != null ? mDownloadFile : imageFile, imageName, imageViewStackTag);
            }
            // Both new and reused executors are queued.
            APIRequestManager.queue(executor);
            if (mOnImageLoadListener != null) mOnImageLoadListener.onImageLoadStart();

        } else if (mFailedResId != 0) { // Image file not found and doesnt exist in download cache
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            setBitmap(mFailedResId);
            Log.v("Image file %s not found and no download requested.", imageFile);
        }
    }

    /**
     * Saves the current scale type so onRequestComplete can restore it after the loading image has
     * been shown with FIT_CENTER.
     */
    public void setLoadingImage() {
        mMainScaleType = mImageView.getScaleType();
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (!Utils.isEmptyFile(mLoadingImageFile)) { // Loading using existing bitmap file rather than resource ID
            setBitmap(mLoadingImageFile.getName(), mLoadingImageFile);
        } else { // Loading using resource ID of drawable
            // A resource loading image is masked only when mMaskLoadingImage is set. A loading
            // image file goes through setBitmap, so it is masked whenever a mask is configured.
            if (mMaskLoadingImage)
                setBitmap(mLoadingResId);
            else
                setBitmapWithoutMask(mLoadingResId);
        }
    }

    private void setBitmap(String bitmapFilePath, File file) {
        BitmapDrawable resultDrawable;

        // A mask needs both a direction and a nonzero gravity. Bounds apply only when both are
        // positive and a resize mode is set; otherwise the file is decoded without bounds.
        if (mMaskDirection != null && mMaskGravity != 0) { // Mask is required
            if (mBoundWidth > 0 && mBoundHeight > 0 && mResizeMode != null)
                resultDrawable = new MaskedBitmapDrawable(mImageView.getResources(),
                        bitmapFilePath, file, mBoundWidth, mBoundHeight, mResizeMode, getDensity(), mMaskGravity, mMaskDirection);
            else
                resultDrawable = new MaskedBitmapDrawable(mImageView.getResources(),
                        bitmapFilePath, file, getDensity(), mMaskGravity, mMaskDirection);

        } else { // No mask required
            if (mBoundWidth > 0 && mBoundHeight > 0 && mResizeMode != null)
                resultDrawable = new SafeBitmapDrawable(mImageView.getResources(),
                        bitmapFilePath, file, mBoundWidth, mBoundHeight, mResizeMode, getDensity());
            else
                resultDrawable = new SafeBitmapDrawable(mImageView.getResources(),
                        bitmapFilePath, file, getDensity());
        }
        mImageView.setImageDrawable(resultDrawable);
    }

    private void setBitmap(int bitmapResId) {
        SafeBitmapDrawable resultDrawable;
        if (mMaskDirection != null && mMaskGravity != 0)
            resultDrawable = new MaskedBitmapDrawable(mImageView.getResources(),
                    bitmapResId, mMaskGravity, mMaskDirection);
        else
            resultDrawable = new SafeBitmapDrawable(mImageView.getResources(),
                    bitmapResId);
        mImageView.setImageDrawable(resultDrawable);
    }

    /*
     * Set the resource bitmap without applying mask
     */
    private void setBitmapWithoutMask(int bitmapResId) {
        BitmapDrawable resultDrawable;
        resultDrawable = new SafeBitmapDrawable(mImageView.getResources(), bitmapResId);
        mImageView.setImageDrawable(resultDrawable);
    }

    /**
     * Translates DENSITY_* into DisplayMetrics values. Any other stored value yields -1, which is
     * passed to the drawables.
     */
    private int getDensity() {
        switch (mDensity) {
            case DENSITY_XHIGH:
                return DisplayMetrics.DENSITY_XHIGH;
            case DENSITY_HIGH:
                return DisplayMetrics.DENSITY_HIGH;
            case DENSITY_MEDIUM:
                return DisplayMetrics.DENSITY_MEDIUM;
            default:
                return DENSITY_DEFAULT;
        }
    }

    /**
     * Worked number: a density of 1.5 is (int)(1.5 * 160) = 240 dpi, stored as DENSITY_HIGH, which
     * getDensity then maps.
     */
    public void setDensityByDeviceScreen() {
        float density = mImageView.getResources().getDisplayMetrics().density;
        int dpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
        setDensity(dpi >= DisplayMetrics.DENSITY_XHIGH ? DENSITY_XHIGH
                : dpi >= DisplayMetrics.DENSITY_HIGH ? DENSITY_HIGH : DENSITY_MEDIUM);
    }

    /**
     * Clears only the per-request bounds and download file. Mask, loading and failed image
     * settings stay for the next setImage.
     */
    private void reset() {
        mBoundWidth = 0;
        mBoundHeight = 0;
        mDownloadFile = null;
    }

    @Override
    public void onRequestComplete(Pair<String, File> imageFileInfo) {
        // A result whose name no longer matches the view's tag is dropped, and its file stays on
        // disk.
        if (mImageView.getTag() != null &&
                mImageView.getTag().equals(imageFileInfo.first)) {

            // A file that does not decode as an image is deleted so it is not taken as a local
            // copy later. The view keeps the loading image and the listener is not called.
            if (ImageHelper.isValidImageFile(imageFileInfo.second)) {
                if (mMainScaleType != null)
                    mImageView.setScaleType(mMainScaleType);
                setBitmap(imageFileInfo.first, imageFileInfo.second);
                reset();

                if (mOnImageLoadListener != null) {
                    mOnImageLoadListener.onImageLoadFinished();
                }

            } else { // Invalid or corrupted image file, delete it.
                if (imageFileInfo.second != null)
                    imageFileInfo.second.delete();
            }
        }
    }

    @Override
    public void onRequestCancelled(Pair<String, File> requestedImageInfo) {
        reset();

        if (mOnImageLoadListener != null) {
            mOnImageLoadListener.onImageLoadCancel();
        }
    }

    @Override
    public void onRequestFailed(Pair<String, File> requestedImageInfo, String failedMessage) {
        // Failure and cancel do not check the view's tag; the failed image replaces whatever the
        // view shows now.
        Log.e("Falied to download image file %s.", failedMessage);

        if (mFailedResId != 0) {
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            setBitmap(mFailedResId);
        }
        reset();

        if (mOnImageLoadListener != null) {
            mOnImageLoadListener.onImageLoadFailed(failedMessage);
        }
    }

    @Override
    public Handler getMainHandler() {
        // View.getHandler() is null while the view is not attached to a window.
        return mImageView.getHandler();
    }

    @Override
    public void updateProgressText(String... args) {
    }

    @Override
    public void updateProgress(Integer... args) {
        if (mOnImageLoadListener == null) {
            return;
        }
        // args[0] is the total size and args[1] the progress, so the executor must send at least
        // two values.
        mOnImageLoadListener.onProgressUpdated(args[0], args[1]);
    }

    /**
     * Callbacks for one adapter's download: start, finish, failure, cancel and byte progress.
     */
    public interface OnImageLoadListener {
        void onImageLoadStart();

        void onImageLoadFinished();

        void onImageLoadFailed(String errMsg);

        void onImageLoadCancel();

        void onProgressUpdated(int max, int progress);
    }
}
