/*
 * A TouchImageView counterpart of AsyncImageView: it owns an AsyncImageAdapter, fills it from the
 * same AsyncImageView styleable attributes, and forwards setImage to it. The adapter draws into
 * this view and uses its tag to decide whether a finished download still belongs here.
 */
package com.solnobex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.solnobex.R;
import com.cybemex.common.view.TouchImageView;

import java.io.File;

/**
 * This view provides an easy way to download and set a TouchImageView using a background
 * thread, through an AsyncImageAdapter.
 */
public class AsyncTouchImageView extends TouchImageView {
    private AsyncImageAdapter mAdapter;

    public AsyncImageAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Unlike AsyncImageView, the attribute parsing lives in this two-argument constructor, and the
     * defStyle form routes here.
     */
    public AsyncTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new AsyncImageAdapter(this);

        // Attributes: loading image, bound width, bound height, target density
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.AsyncImageView);
        mAdapter.setLoadingImageRes(array.getResourceId(R.styleable.AsyncImageView_loadingImage, 0));
        mAdapter.setBoundWidth(array.getDimensionPixelSize(R.styleable.AsyncImageView_maxX, 0));
        mAdapter.setBoundHeight(array.getDimensionPixelSize(R.styleable.AsyncImageView_maxY, 0));
        // An absent targetDensity yields 0, which the adapter treats as DENSITY_MEDIUM; a bound of
        // 0 on either axis leaves images unresized.
        mAdapter.setDensity(array.getInt(R.styleable.AsyncImageView_targetDensity, 0));
        array.recycle();
    }

    public AsyncTouchImageView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public AsyncTouchImageView(Context context) {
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
