/*
 * Shows one photo from the photo list as a frame holding an asynchronously loaded image and a
 * remove button at its left edge. setImage sets the loader's bounds, mask and placeholder for
 * either the main image or a gallery cell, then starts loading into a suffixed download file from
 * a URL supplied by LogEntryResources. toggleMode shows the remove button only in edit mode and
 * reloads a main image so its mask follows the mode. The remove button calls back into the owning
 * PhotoListView, which reorders the list.
 */
package com.solnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solnobex.R;
import com.solnobex.entity.LogEntryResources;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.Utils;

import java.io.File;

public class SpikeImageView extends FrameLayout {


    public static final int DISPLAY_MODE = 0;

    public static final int EDIT_MODE = 1;

    /**
     * These static params are shared by every instance, so changing one changes it for all of
     * them.
     */
    public static final FrameLayout.LayoutParams IMAGE_LAYOUT_PARAMS;

    public static final FrameLayout.LayoutParams REMOVE_BUTTON_LAYOUT_PARAMS;

    static {
        IMAGE_LAYOUT_PARAMS = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        IMAGE_LAYOUT_PARAMS.gravity = Gravity.CENTER;
        REMOVE_BUTTON_LAYOUT_PARAMS = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        REMOVE_BUTTON_LAYOUT_PARAMS.gravity = Gravity.LEFT;
    }

    private File mImageFile;

    private LogEntryResources mLogEntryRes;

    private AsyncImageView mImageView;

    private ImageView mRemovalButton;

    private PhotoListView mPhotoListViewGroup;
    private boolean mMainImage;


    public PhotoListView getmPhotoListViewGroup() {
        return mPhotoListViewGroup;
    }

    public void setPhotoListViewGroup(PhotoListView mPhotoListViewGroup) {
        this.mPhotoListViewGroup = mPhotoListViewGroup;
    }

    /**
     * Only the single-argument constructor creates the image and the remove button; this one and
     * the next do not.
     */
    public SpikeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SpikeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpikeImageView(Context context) {
        super(context);

        mImageView = new AsyncImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setLayoutParams(IMAGE_LAYOUT_PARAMS);
        mImageView.getAdapter().setLoadingImageRes(R.drawable.spike_photo_main);
        addView(mImageView);

        mRemovalButton = new ImageView(context);
        mRemovalButton.setImageResource(R.drawable.btn_remove);
        mRemovalButton.setLayoutParams(REMOVE_BUTTON_LAYOUT_PARAMS);
        mRemovalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View removalBtn) {
                removeSelf();
            }
        });
        addView(mRemovalButton);

        // Runs while mMainImage is still false, so it only hides the remove button.
        toggleMode(DISPLAY_MODE);
    }

    /**
     * Main images use the main width and height bounds and the main URL; other images use the
     * square gallery size and a per-file thumbnail URL. logEntryRes must be set, since the URL
     * comes from it.
     */
    public void setImage(File imageFile, LogEntryResources logEntryRes, boolean mainImage, int mode) {
        mImageFile = imageFile;
        mLogEntryRes = logEntryRes;
        mMainImage = mainImage;
        mImageView.getAdapter().setBoundWidth(mainImage ? getResources().getDimensionPixelSize(R.dimen.image_main_width)
                : getResources().getDimensionPixelSize(R.dimen.image_gallery_size));
        mImageView.getAdapter().setBoundHeight(mainImage ? getResources().getDimensionPixelSize(R.dimen.image_main_height)
                : getResources().getDimensionPixelSize(R.dimen.image_gallery_size));
        mImageView.getAdapter().setDensity(AsyncImageAdapter.DENSITY_XHIGH);
        // only scale to fit the screen size.
        if (mainImage) {
            mImageView.getAdapter().setResizeMode(ImageHelper.ResizeMode.WrapVertical);
            if (mode == DISPLAY_MODE) {
                // mask in display mode
                mImageView.getAdapter().setMaskGravity(Gravity.BOTTOM);
                mImageView.getAdapter().setMaskDirection(MaskedBitmapDrawable.Direction.Out);
                mImageView.getAdapter().setMaskLoadingImage(true);
            } else {
                // in edit mode no mask and display whole image
                mImageView.getAdapter().setMaskGravity(0);
            }
        }
        mImageView.getAdapter().setLoadingImageRes(mainImage ? R.drawable.spike_photo_main : R.drawable.spike_photo_gallery);
        // set download file to the thumbnail for file storage
        File downloadFile = Utils.addSuffixToFileName(mImageFile, "_thumb");
        mImageView.getAdapter().setDownloadFile(downloadFile);
        // The original file is passed along with the suffixed download file's name, and the URL
        // depends on mainImage.
        mImageView.setImage(downloadFile.getName(), "view_stack_spike", mImageFile,
                mainImage ? logEntryRes.getMainImageUrl() : logEntryRes.getThumbnailImageUrl(mImageFile));
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        mImageView.setScaleType(scaleType);
    }

    /**
     * Only main images reload, because their mask depends on the mode; gallery images just toggle
     * the button.
     */
    public void toggleMode(int mode) {
        mRemovalButton.setVisibility(mode == DISPLAY_MODE ? View.GONE : View.VISIBLE);
        if (mMainImage) {
            setImage(mImageFile, mLogEntryRes, mMainImage, mode);
        }
    }

    /**
     * Requires setPhotoListViewGroup to have been called first. The list shifts the later photos
     * back and detaches this view.
     */
    public void removeSelf() {
        mPhotoListViewGroup.removePhoto(this);
    }

}
