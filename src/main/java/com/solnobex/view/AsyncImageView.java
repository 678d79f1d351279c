/*
 * An ImageView that owns one AsyncImageAdapter, fills it from XML attributes when inflated, and
 * forwards setImage calls to it. The adapter draws into this view and uses its tag to decide
 * whether a finished download still belongs here, so the two live together.
 */
package com.solnobex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solnobex.R;

import java.io.File;

/**
 * This view provides an easy way to download and set an ImageView using a background
 * thread, through an AsyncImageAdapter.
 */
public class AsyncImageView extends ImageView {
    private AsyncImageAdapter mAdapter;

    public AsyncImageAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Delegates with a default style of 0, so inflation always runs the attribute parsing below.
     */
    public AsyncImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mAdapter = new AsyncImageAdapter(this);

        // Attributes: loading image, bound width, bound height, target density
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.AsyncImageView);
        mAdapter.setLoadingImageRes(array.getResourceId(R.styleable.AsyncImageView_loadingImage, 0));
        mAdapter.setBoundWidth(array.getDimensionPixelSize(R.styleable.AsyncImageView_maxX, 0));
        mAdapter.setBoundHeight(array.getDimensionPixelSize(R.styleable.AsyncImageView_maxY, 0));
        // A missing targetDensity reads as 0, which is the adapter's DENSITY_MEDIUM, whereas the
        // code-only constructor leaves DENSITY_DEFAULT.
        mAdapter.setDensity(array.getInt(R.styleable.AsyncImageView_targetDensity, 0));
        array.recycle();
    }

    public AsyncImageView(Context context) {
        super(context);
        mAdapter = new AsyncImageAdapter(this);
    }

    public void setImage(String imageName, File imageFile, String imageUrl) {
        getAdapter().setImage(imageName, imageFile, imageUrl);
    }

    public void setImage(String imageName, String imageViewStackTag, File imageFile, String imageUrl) {
        getAdapter().setImage(imageName, imageViewStackTag, imageFile, imageUrl);
    }
}
