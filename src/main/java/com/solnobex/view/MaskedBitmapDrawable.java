/*
 * Bitmap drawable that can cut a triangular notch or tab out of one edge when drawn. The image is
 * drawn into an offscreen layer, then a path built by getPath is painted over it in CLEAR mode,
 * making those pixels transparent before the layer is merged back. Masking happens only when a
 * direction and a nonzero gravity are both given; otherwise it draws as a plain
 * SafeBitmapDrawable. Every constructor passes the image source to the superclass and stores the
 * resources, gravity and direction the path needs.
 */
package com.solnobex.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;

import com.solnobex.R;
import com.cybemex.common.util.ImageHelper;
import com.cybemex.common.util.SafeBitmapDrawable;

import java.io.File;

public class MaskedBitmapDrawable extends SafeBitmapDrawable {
    /**
     * Gravity constant naming the masked edge; zero turns masking off.
     */
    private int mGravity;
    private Resources mRes;
    /**
     * In cuts a triangle into the edge; Out clears the edge strip except a triangle, leaving an
     * arrow-shaped tab.
     */
    private Direction mDirection;

    public MaskedBitmapDrawable(Resources res, String tag, File file, int maskGravity, Direction direction) {
        this(res, tag, file, -1, maskGravity, direction);
    }

    public MaskedBitmapDrawable(Resources res, String tag, File file, int density, int maskGravity, Direction direction) {
        super(res, tag, file, density);
        mRes = res;
        mGravity = maskGravity;
        mDirection = direction;
    }

    public MaskedBitmapDrawable(Resources res, String tag, File file, int maxWidth, int maxHeight, ImageHelper.ResizeMode resizeMode, int maskGravity,
            Direction direction) {
        this(res, tag, file, maxWidth, maxHeight, resizeMode, -1, maskGravity, direction);
    }

    public MaskedBitmapDrawable(Resources res, String tag, File file, int maxWidth, int maxHeight, ImageHelper.ResizeMode resizeMode,
            int density, int maskGravity, Direction direction) {
        super(res, tag, file, maxWidth, maxHeight, resizeMode, density);
        mRes = res;
        mGravity = maskGravity;
        mDirection = direction;
    }

    public MaskedBitmapDrawable(Resources res, String tag, byte[] data, int maskGravity, Direction direction) {
        this(res, tag, data, -1, maskGravity, direction);
    }

    public MaskedBitmapDrawable(Resources res, String tag, byte[] data, int density, int maskGravity, Direction direction) {
        super(res, tag, data, density);
        mRes = res;
        mGravity = maskGravity;
        mDirection = direction;
    }

    public MaskedBitmapDrawable(Resources res, String tag, byte[] data, int maxWidth, int maxHeight, ImageHelper.ResizeMode resizeMode, int maskGravity,
            Direction direction) {
        this(res, tag, data, maxWidth, maxHeight, resizeMode, -1, maskGravity, direction);
    }

    public MaskedBitmapDrawable(Resources res, String tag, byte[] data, int maxWidth, int maxHeight, ImageHelper.ResizeMode resizeMode, int density,
            int maskGravity, Direction direction) {
        super(res, tag, data, maxWidth, maxHeight, resizeMode, density);
        mRes = res;
        mGravity = maskGravity;
        mDirection = direction;
    }

    public MaskedBitmapDrawable(Resources res, int id, int maskGravity, Direction direction) {
        super(res, id);
        mRes = res;
        mGravity = maskGravity;
        mDirection = direction;
    }

    @Override
    public void draw(Canvas canvas) {
        int saveCount = 0;
        // The separate layer confines the CLEAR to this drawable's pixels; drawn straight onto the
        // canvas it would also erase whatever lies beneath.
        if (mDirection != null && mGravity != 0) {
            saveCount = canvas.saveLayer(null, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        }
        super.draw(canvas);

        if (mDirection != null && mGravity != 0) {
            // The paint is the one the bitmap is drawn with, so the mode is reset to null
            // afterwards or the next draw of the bitmap would clear itself.
            getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            getPaint().setAntiAlias(true);
            canvas.drawPath(getPath(), getPaint());
            getPaint().setXfermode(null);
            // Restoring the saved count merges the layer, now with the masked area transparent,
            // back onto the canvas.
            canvas.restoreToCount(saveCount);
        }
    }

    public Path getPath() {
        // Rounded half sizes; a width of 101 gives a horizontal center of 51.
        int horizontalCenter = Math.round(getBounds().width() / 2.0f);
        int verticalCenter = Math.round(getBounds().height() / 2.0f);
        int maskWidth = 0;
        int maskHeight = 0;

        // Left and right masks use the horizontal dimension pair, bottom and any other gravity the
        // vertical pair.
        if (Gravity.isHorizontal(mGravity)) {
            maskWidth = mRes.getDimensionPixelSize(R.dimen.mask_width_horizontal);
            maskHeight = mRes.getDimensionPixelSize(R.dimen.mask_height_horizontal);
        } else {
            maskWidth = mRes.getDimensionPixelSize(R.dimen.mask_width_vertical);
            maskHeight = mRes.getDimensionPixelSize(R.dimen.mask_height_vertical);
        }

        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        // Coordinates are measured from (0, 0) using only the bounds' width and height.
        path.reset();
        // Only the exact LEFT, RIGHT and BOTTOM values build a path; any other value, TOP
        // included, leaves it empty so nothing is cleared.
        if (mGravity == Gravity.LEFT) {
            if (mDirection == Direction.In) {
                // Example with height 100 and a mask 10 wide and 20 high: the triangle (0,40),
                // (10,50), (0,60) is cut into the left edge.
                path.moveTo(0 /* x */, verticalCenter - maskHeight / 2 /* y */);
                path.lineTo(maskWidth /* x */, verticalCenter /* y */);
                path.lineTo(0 /* x */, verticalCenter + maskHeight / 2/* y */);
                path.lineTo(0 /* x */, verticalCenter - maskHeight / 2/* y */);
                path.close();
            } else {
                // After reset the path starts at (0,0); with the same numbers it clears the strip
                // from x 0 to 10 except the triangle (10,40), (0,50), (10,60), which remains as a
                // tab pointing left.
                path.lineTo(maskWidth /* x */, 0 /* y */);
                path.lineTo(maskWidth /* x */, verticalCenter - maskHeight / 2 /* y */);
                path.lineTo(0 /* x */, verticalCenter /* y */);
                path.lineTo(maskWidth /* x */, verticalCenter + maskHeight / 2 /* y */);
                path.lineTo(maskWidth /* x */, getBounds().height() /* y */);
                path.lineTo(0 /* x */, getBounds().height() /* y */);
                path.lineTo(0 /* x */, 0 /* y */);
                path.close();
            }
        } else if (mGravity == Gravity.RIGHT) {
            if (mDirection == Direction.In) {
                // Mirror of the left notch, measured back from the right edge.
                path.moveTo(getBounds().width() /* x */, verticalCenter - maskHeight / 2 /* y */);
                path.lineTo(getBounds().width() - maskWidth /* x */, verticalCenter /* y */);
                path.lineTo(getBounds().width() /* x */, verticalCenter + maskHeight / 2/* y */);
                path.lineTo(getBounds().width() /* x */, verticalCenter - maskHeight / 2/* y */);
                path.close();
            } else {
                // Clears the right strip except a tab whose tip touches the right edge at the
                // vertical center.
                path.moveTo(getBounds().width() /* x */, 0 /* y */);
                path.lineTo(getBounds().width() - maskWidth /* x */, 0 /* y */);
                path.lineTo(getBounds().width() - maskWidth /* x */, verticalCenter - maskHeight / 2 /* y */);
                path.lineTo(getBounds().width() /* x */, verticalCenter /* y */);
                path.lineTo(getBounds().width() - maskWidth /* x */, verticalCenter + maskHeight / 2 /* y */);
                path.lineTo(getBounds().width() - maskWidth /* x */, getBounds().height() /* y */);
                path.lineTo(getBounds().width() /* x */, getBounds().height() /* y */);
                path.lineTo(getBounds().width() /* x */, 0 /* y */);
                path.close();
            }
        } else if (mGravity == Gravity.BOTTOM) {
            if (mDirection == Direction.In) {
                // A triangle rising maskHeight from the bottom edge around the horizontal center.
                path.moveTo(horizontalCenter - maskWidth / 2 /* x */, getBounds().height() /* y */);
                path.lineTo(horizontalCenter /* x */, getBounds().height() - maskHeight /* y */);
                path.lineTo(horizontalCenter + maskWidth / 2 /* x */, getBounds().height() /* y */);
                path.lineTo(horizontalCenter - maskWidth / 2 /* x */, getBounds().height() /* y */);
                path.close();
            } else {
                // Clears a band maskHeight tall along the bottom except a tab pointing down to the
                // bottom edge at the center.
                path.moveTo(0 /* x */, getBounds().height() /* y */);
                path.lineTo(0 /* x */, getBounds().height() - maskHeight /* y */);
                path.lineTo(horizontalCenter - maskWidth / 2 /* x */, getBounds().height() - maskHeight  /* y */);
                path.lineTo(horizontalCenter /* x */, getBounds().height() /* y */);
                path.lineTo(horizontalCenter + maskWidth / 2 /* x */, getBounds().height() - maskHeight  /* y */);
                path.lineTo(getBounds().width() /* x */, getBounds().height() - maskHeight  /* y */);
                path.lineTo(getBounds().width() /* x */, getBounds().height() /* y */);
                path.lineTo(0 /* x */, getBounds().height() /* y */);
                path.close();
            }
        } else if (mGravity == Gravity.TOP) {
        }
        return path;
    }

    public static enum Direction {
        /**
         * Only In is tested by name; Out takes the clearing-strip branch.
         */
        In, Out
    }
}
