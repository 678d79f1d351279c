/*
 * Lays out photos as a grid. Row 0 holds a single main photo or, when the list is empty, a wide
 * pair of add-photo buttons, and each later row holds up to three equal cells. The add-photo group
 * always sits in the slot after the last photo; mAddPhotoGroupIndex tracks that slot, while
 * mPhotoViews records each photo's row and column. appendPhoto and removePhoto shift views slot by
 * slot using the next/previous slot helpers, then pad short rows with blank placeholder views.
 * toggleMode moves rows 1 and up between this view and a gallery layout found through the parent
 * hierarchy, and getRowView looks in whichever one holds them for the current mode.
 */
package com.solnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solnobex.R;
import com.solnobex.entity.LogEntryResources;
import com.cybemex.common.util.ViewHelper;
import com.welrinia.gpslog.entity.LogEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoListView extends LinearLayout {

    public static final int DISPLAY_MODE = 0;

    public static final int EDIT_MODE = 1;

    /**
     * Cells per row for rows 1 and up; row 0 only ever uses column 0, since getNextImageViewIndex
     * goes from (0,0) straight to (1,0).
     */
    private static final int COLUMN_NUM = 3;

    private Context mContext;

    private ArrayList<File> mImageFiles;

    private LogEntry mLogEntry;

    private LogEntryResources mLogEntryRes;

    private int mMode;

    /**
     * Given to each photo when appendPhoto creates it; photos already in the list keep the
     * listener they were created with, so set this before appending.
     */
    private View.OnClickListener mPhotoListener;

    private ImageButton mBtnTakePhoto;

    /**
     * Kept so updateAddImageGroup can resize the camera button in place; the button holds this
     * same object.
     */
    private LayoutParams mBtnTakePhotoLayout;

    private ImageButton mBtnPickFromGallery;

    /**
     * Kept so updateAddImageGroup can resize the gallery button in place; the button holds this
     * same object.
     */
    private LayoutParams mBtnPickFromGalleryLayout;

    private LinearLayout mFirstRow;

    /**
     * Single container for the two add buttons, moved to whichever slot follows the last photo.
     */
    private LinearLayout mAddPhotoGroup;

    /**
     * Blank views that pad the add group's row out to three cells; removePhoto also uses the first
     * one as a temporary filler while shifting views.
     */
    private View mPositionHolder1;

    private View mPositionHolder2;

    /**
     * Row and column of the add-photo group; (0,0) means the list has no photos, because
     * appendPhoto always moves the group to (1,0) or later.
     */
    private int[] mAddPhotoGroupIndex = new int[] {
            0, 0
    };

    /**
     * Each photo's current [row, column]; removePhoto reads the removed photo's slot here and
     * rewrites the slot of every photo it shifts.
     */
    private HashMap<SpikeImageView, int[]> mPhotoViews = new HashMap<SpikeImageView, int[]>();

    private LinearLayout.LayoutParams mRowLayoutParams;

    private LinearLayout.LayoutParams mFirstAddImageGroupLayoutParams;

    private LinearLayout.LayoutParams mFirstPhotoLayoutParams;

    private LinearLayout.LayoutParams mRestPhotoLayoutParams;

    public PhotoListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mRowLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // One row params object is shared by every row, and its 2 px bottom margin spaces the rows
        // apart.
        mRowLayoutParams.bottomMargin = 2;
        // The add group in row 0 gets a fixed height from resources, while a photo in row 0 wraps
        // its content.
        mFirstAddImageGroupLayoutParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        mContext.getResources().getDimensionPixelSize(
                                R.dimen.spike_detail_first_photo_button_height));
        mFirstAddImageGroupLayoutParams.gravity = Gravity.CENTER;
        mFirstPhotoLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mFirstPhotoLayoutParams.gravity = Gravity.CENTER;

        // Photos, the add group and the placeholders all share these params in rows 1 and up. The
        // equal weight of 1 on every cell shares the row width among them.
        mRestPhotoLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                mContext.getResources().getDimensionPixelSize(R.dimen.spike_detail_rest_photo_height));
        mRestPhotoLayoutParams.gravity = Gravity.CENTER;
        mRestPhotoLayoutParams.weight = 1.0f;

        setOrientation(LinearLayout.VERTICAL);

        mBtnTakePhoto = new ImageButton(getContext());
        // Both buttons share one listener from setAddImageListener, so each gets a distinct id
        // that the listener can check.
        mBtnTakePhoto.setId(R.drawable.btn_camera_big);
        mBtnTakePhoto.setBackgroundColor(getResources().getColor(R.color.btn_add_photo_bg));
        mBtnTakePhoto.setScaleType(ImageView.ScaleType.CENTER);
        // Sized 0 by 0 here; updateAddImageGroup sets the real size, weight and margins.
        mBtnTakePhotoLayout = new LayoutParams(0, 0);
        mBtnTakePhoto.setLayoutParams(mBtnTakePhotoLayout);
        mBtnPickFromGallery = new ImageButton(getContext());
        mBtnPickFromGallery.setId(R.drawable.btn_gallery_big);
        mBtnPickFromGallery.setBackgroundColor(getResources().getColor(R.color.btn_add_photo_bg));
        mBtnPickFromGallery.setScaleType(ImageView.ScaleType.CENTER);
        mBtnPickFromGalleryLayout = new LayoutParams(0, 0);
        mBtnPickFromGallery.setLayoutParams(mBtnPickFromGalleryLayout);
        mAddPhotoGroup = new LinearLayout(getContext());
        mAddPhotoGroup.addView(mBtnTakePhoto);
        mAddPhotoGroup.addView(mBtnPickFromGallery);
        mFirstRow = new LinearLayout(mContext);
        mFirstRow.setGravity(Gravity.CENTER);
        // mFirstRow becomes child 0 of this view, which matches getRowView(0), since that call
        // always looks in this view.
        addView(mFirstRow, mRowLayoutParams);
        mFirstRow.addView(mAddPhotoGroup, mFirstAddImageGroupLayoutParams);

        // The placeholders are created once here and then moved between rows by
        // adjustPositionHolder and removePhoto.
        mPositionHolder1 = new View(mContext);
        mPositionHolder1.setLayoutParams(mRestPhotoLayoutParams);
        mPositionHolder2 = new View(mContext);
        mPositionHolder2.setLayoutParams(mRestPhotoLayoutParams);
    }

    /**
     * Must be called before appendPhoto, because every photo gets its image URL through
     * mLogEntryRes.
     */
    public void setLogEntry(LogEntry logEntry) {
        mLogEntry = logEntry;
        mLogEntryRes = new LogEntryResources(getResources(), mLogEntry);
    }

    /**
     * Keeps the caller's list itself. removePhoto removes files from it, but appendPhoto never
     * adds to it.
     */
    public void setImageFiles(ArrayList<File> imageFiles) {
        mImageFiles = imageFiles;
    }

    public void setAddImageListener(View.OnClickListener listener) {
        mBtnTakePhoto.setOnClickListener(listener);
        mBtnPickFromGallery.setOnClickListener(listener);
    }

    public void setPhotoListener(View.OnClickListener listener) {
        mPhotoListener = listener;
    }

    /**
     * Assumes this view sits two levels below a container that holds a LinearLayout with id
     * group_photoListGallery; in display mode rows 1 and up live there.
     */
    private LinearLayout getGalleryLayout() {
        ViewGroup scrollView  = (ViewGroup) getParent().getParent();
        return (LinearLayout)scrollView.findViewById(R.id.group_photoListGallery);
    }

    /**
     * Assumes the parent holds a FrameLayout with id group_map, whose top margin toggleMode
     * changes.
     */
    private FrameLayout getMapLayout() {
        ViewGroup rootLayout = (ViewGroup)getParent();
        return (FrameLayout)rootLayout.findViewById(R.id.group_map);
    }

    /**
     * Returns the row at index from this view, or from the gallery in display mode when the index
     * is past 0. If the row does not exist, a new empty row is inserted at that index. Callers
     * only ask for an existing row or the one just after the last, because addView rejects an
     * index past the child count.
     */
    private LinearLayout getRowView(int index) {
        LinearLayout rowView;

        LinearLayout baseLayout = mMode == PhotoListView.DISPLAY_MODE && index != 0 ? getGalleryLayout() : this;

        if (baseLayout.getChildCount() >= index + 1) {
            rowView = (LinearLayout) baseLayout.getChildAt(index);
        } else {
            rowView = new LinearLayout(mContext);
            baseLayout.addView(rowView, index, mRowLayoutParams);
        }

        return rowView;
    }

    /**
     * Records the add group's new slot and reshapes the group by mutating the buttons' params. In
     * row 0 the buttons sit side by side with big icons and split the width 6:4; in other rows
     * they stack with small icons and split the cell height evenly.
     */
    private void updateAddImageGroup(int row, int column) {
        mAddPhotoGroupIndex[0] = row;
        mAddPhotoGroupIndex[1] = column;

        if (row == 0) {
            mAddPhotoGroup.setOrientation(LinearLayout.HORIZONTAL);
            mBtnTakePhoto.setImageResource(R.drawable.btn_camera_big);
            mBtnPickFromGallery.setImageResource(R.drawable.btn_gallery_big);
            mBtnTakePhotoLayout.width = 0;
            mBtnTakePhotoLayout.height = LayoutParams.MATCH_PARENT;
            mBtnPickFromGalleryLayout.width = 0;
            mBtnPickFromGalleryLayout.height = LayoutParams.MATCH_PARENT;
            mBtnTakePhotoLayout.weight = 6.0f;
            mBtnPickFromGalleryLayout.weight = 4.0f;
            mBtnTakePhotoLayout.leftMargin = 5;
            mBtnTakePhotoLayout.rightMargin = 5;
            mBtnTakePhotoLayout.bottomMargin = 0;
            mBtnPickFromGalleryLayout.rightMargin = 5;
        } else {
            mAddPhotoGroup.setOrientation(LinearLayout.VERTICAL);
            mBtnTakePhoto.setImageResource(R.drawable.btn_camera_small);
            mBtnPickFromGallery.setImageResource(R.drawable.btn_gallery_small);
            mBtnTakePhotoLayout.width = LayoutParams.MATCH_PARENT;
            mBtnTakePhotoLayout.height = 0;
            mBtnPickFromGalleryLayout.width = LayoutParams.MATCH_PARENT;
            mBtnPickFromGalleryLayout.height = 0;
            mBtnTakePhotoLayout.weight = 1.0f;
            mBtnPickFromGalleryLayout.weight = 1.0f;
            mBtnTakePhotoLayout.leftMargin = 0;
            mBtnTakePhotoLayout.rightMargin = 0;
            mBtnTakePhotoLayout.bottomMargin = 2;
            mBtnPickFromGalleryLayout.rightMargin = 0;
        }
    }

    /**
     * Returns the slot after (row, column). (0,0) goes to (1,0), the last column wraps to column 0
     * of the next row, and any other slot advances one column. For example, (1,2) gives (2,0) and
     * (2,1) gives (2,2).
     */
    private int[] getNextImageViewIndex(int row, int column) {
        int nextRow = row;
        int nextColumn = column;

        if (row == 0 && column == 0) {
            nextRow = row + 1;
            nextColumn = 0;
        } else if (column >= (COLUMN_NUM - 1)) {
            nextRow = row + 1;
            nextColumn = 0;
        } else {
            nextColumn = column + 1;
        }

        return new int[] {
                nextRow, nextColumn
        };
    }

    /**
     * Inverse of getNextImageViewIndex for slots past (0,0). Column 0 steps back to the previous
     * row's last column, except in row 1, which steps back to (0,0). For example, (2,0) gives
     * (1,2) and (1,0) gives (0,0).
     */
    private int[] getPreviousImageViewIndex(int row, int column) {
        int previousRow = row;
        int previousColumn = column;

        if (column == 0) {
            previousRow = row - 1;

            if (row == 1) {
                previousColumn = 0;
            } else {
                previousColumn = COLUMN_NUM - 1;
            }
        } else {
            previousColumn = column - 1;
        }

        return new int[] {
                previousRow, previousColumn
        };
    }

    /**
     * Pads the add group's row to three cells. With the group alone at column 0, both placeholders
     * follow it; with one photo before it, only the second placeholder is added; a full row gets
     * none. For example, the group at (2,1) leaves the row as photo, group, placeholder. Row 0 is
     * never padded.
     */
    private void adjustPositionHolder(int addGroupRow) {
        ViewHelper.removeViewFromParent(mPositionHolder1);
        ViewHelper.removeViewFromParent(mPositionHolder2);

        if (addGroupRow != 0) {
            LinearLayout rowView = getRowView(addGroupRow);

            if (rowView.getChildCount() == 1) {
                rowView.addView(mPositionHolder1, 1);
                rowView.addView(mPositionHolder2, 2);
            } else if (rowView.getChildCount() == 2) {
                rowView.addView(mPositionHolder2, 2);
            }
        }
    }

    /**
     * Returns the child at that slot, or null when the row is shorter; asking for an absent row
     * creates it through getRowView.
     */
    private View getImageViewAt(int row, int column) {
        return getRowView(row).getChildAt(column);
    }

    /**
     * Puts a new photo in the add group's slot and moves the group to the slot after it. Example:
     * with the group at (1,1) and a placeholder at (1,2), the photo goes to (1,1), the placeholder
     * is removed, and the group moves to (1,2), which fills the row.
     */
    public void appendPhoto(File imageFile) {
        SpikeImageView imageView = new SpikeImageView(mContext);
        imageView.setPhotoListViewGroup(this);
        // The file tag is how removePhoto later finds which file to drop, and how a photo is
        // reloaded when it becomes the main image.
        imageView.setTag(imageFile);
        imageView.setOnClickListener(mPhotoListener);
        // Applied before setImage while mMainImage is still false, so this call only sets the
        // remove button's visibility.
        imageView.toggleMode(mMode);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The photo is the main image only when it takes slot (0,0).
        imageView.setImage(imageFile, mLogEntryRes, mAddPhotoGroupIndex[0] == 0, mMode);

        // The group is detached first so the photo can take its old index.
        ViewHelper.removeViewFromParent(mAddPhotoGroup);

        int row = mAddPhotoGroupIndex[0];
        int column = mAddPhotoGroupIndex[1];
        LinearLayout.LayoutParams layoutParams = row == 0 ? mFirstPhotoLayoutParams : mRestPhotoLayoutParams;
        getRowView(row).addView(imageView, column, layoutParams);
        mPhotoViews.put(imageView, new int[] { row, column });

        int[] nextPosIndex = getNextImageViewIndex(row, column);
        int nextRow = nextPosIndex[0];
        int nextColumn = nextPosIndex[1];
        // Clears whatever holds the next slot: a placeholder, or null when that slot starts a new
        // row. This lets the group take that index.
        View oldView = getImageViewAt(nextRow, nextColumn);
        ViewHelper.removeViewFromParent(oldView);
        updateAddImageGroup(nextRow, nextColumn);
        getRowView(nextRow)
                .addView(mAddPhotoGroup, nextColumn, mRestPhotoLayoutParams);

        adjustPositionHolder(nextRow);
    }

    /**
     * Shifts every view after the removed photo back one slot, ending with the add group, then
     * detaches the photo. imageView must have been added by appendPhoto and not yet removed, and
     * setImageFiles must have been called.
     */
    public void removePhoto(SpikeImageView imageView) {
        int[] removedViewIndex = mPhotoViews.get(imageView);
        int row = removedViewIndex[0];
        int column = removedViewIndex[1];
        int nextRow;
        int nextColumn;
        int previousRow;
        int previousColumn;
        View view;

        // Each pass moves the view in the slot after (row, column) into (row, column) itself. The
        // removed photo stays attached during the loop and is pushed right by each insert, so the
        // later indexes in its row stay valid. Example: removing A from row 1 [A,B,C], with D and
        // the group on row 2, moves B, C and D back; then the group moves from (2,1) to (2,0) and
        // the loop stops.
        do {
            int[] nextViewIndex = getNextImageViewIndex(row, column);
            nextRow = nextViewIndex[0];
            nextColumn = nextViewIndex[1];
            int[] previousViewIndex = getPreviousImageViewIndex(nextRow, nextColumn);
            previousRow = previousViewIndex[0];
            previousColumn = previousViewIndex[1];
            view = getImageViewAt(nextRow, nextColumn);
            // remove current next view
            ViewHelper.removeViewFromParent(view);

            // drop position holder if necessary
            if (nextColumn == 0) {
                // Pulling a row's first cell back shifts the rest of that row left by one, so a
                // placeholder refills column 0 and keeps the next cell at its expected index.
                ViewHelper.removeViewFromParent(mPositionHolder1);
                getRowView(nextRow).addView(mPositionHolder1, nextColumn, mRestPhotoLayoutParams);
            }

            // move next list 1 position ahead
            LayoutParams layoutParam = previousRow != 0 ? mRestPhotoLayoutParams
                    : view == mAddPhotoGroup ? mFirstAddImageGroupLayoutParams : mFirstPhotoLayoutParams;
            // A view landing in row 0 gets the row-0 params, either the add group's fixed-height
            // ones or the photo ones; all other rows share the rest params.
            getRowView(previousRow).addView(view, previousColumn, layoutParam);
            if (view instanceof SpikeImageView) {
                SpikeImageView movedImageView = (SpikeImageView) view;
                mPhotoViews.put(movedImageView, new int[] {
                        previousRow, previousColumn
                });
                // A photo moved into (0,0) becomes the main image and is reloaded with the main
                // bounds and main URL.
                if (previousRow == 0) {
                    File imageFile = (File) movedImageView.getTag();
                    movedImageView.setImage(imageFile, mLogEntryRes, true, mMode);
                }
            }

            // update row and column so we may keep moving forward
            row = nextRow;
            column = nextColumn;
        } while (row != mAddPhotoGroupIndex[0] || column != mAddPhotoGroupIndex[1]);

        // The loop ends once the add group has moved, since its old slot is the last occupied one.
        // The loop condition reads the old mAddPhotoGroupIndex, which is changed only here, to the
        // group's new slot.
        updateAddImageGroup(previousRow, previousColumn);
        ViewHelper.removeViewFromParent(imageView);
        // ArrayList.remove drops the first equal file from the caller's list.
        mImageFiles.remove(imageView.getTag());
        mPhotoViews.remove(imageView);

        // Re-pads the row the group now sits in; this first clears the filler placeholder left by
        // the loop.
        adjustPositionHolder(previousRow);
    }

    /**
     * Applies the mode to every photo, then moves rows 1 and up: display mode moves them into the
     * gallery layout and edit mode moves them back. getRowView relies on this placement matching
     * mMode.
     */
    public void toggleMode(int mode) {
        mMode = mode;
        for (SpikeImageView imageView : mPhotoViews.keySet()) {
            imageView.toggleMode(mode);
        }

        boolean editMode = mode == PhotoListView.EDIT_MODE;
        // Column 0 means the group starts its own row or sits in row 0. In display mode the group
        // and placeholders are then GONE so that row collapses; in a partly filled row they are
        // only INVISIBLE, so the photos keep their cell widths.
        boolean isLastLine = mAddPhotoGroupIndex[1] == 0;

        mAddPhotoGroup.setVisibility(editMode ? View.VISIBLE : isLastLine ? View.GONE : View.INVISIBLE);
        mPositionHolder1.setVisibility(editMode ? View.VISIBLE : isLastLine ? View.GONE : View.INVISIBLE);
        mPositionHolder2.setVisibility(editMode ? View.VISIBLE : isLastLine ? View.GONE : View.INVISIBLE);

        LinearLayout source = mMode == PhotoListView.DISPLAY_MODE ? this : getGalleryLayout();
        LinearLayout dest = mMode == PhotoListView.DISPLAY_MODE ? getGalleryLayout() : this;

        while (true) {
            // Always taking index 1 leaves the source's first child in place: row 0 of this view,
            // or the gallery's first child.
            LinearLayout row = (LinearLayout) source.getChildAt(1);
            // no more rows left to move
            if (row == null) {
                break;
            }
            ViewHelper.removeViewFromParent(row);
            dest.addView(row, mRowLayoutParams);
        }

        // Assumes the map's params are RelativeLayout params. Display mode pulls the map up by the
        // mask height plus 2 px, and edit mode leaves a 5 px gap.
        RelativeLayout.LayoutParams mapLayoutParam = (RelativeLayout.LayoutParams) getMapLayout().getLayoutParams();
        if (mMode == PhotoListView.DISPLAY_MODE) {
            mapLayoutParam.topMargin = ((-1) * getResources().getDimensionPixelOffset(R.dimen.mask_height_vertical)) - 2;
        } else {
            mapLayoutParam.topMargin = 5;
        }
    }

    /**
     * Detaches all photos and placeholders and returns the add group to (0,0) in its wide form.
     * Row containers, mMode and the caller's file list are left as they are.
     */
    public void reset() {
        for (View imageView : mPhotoViews.keySet()) {
            ViewHelper.removeViewFromParent(imageView);
        }

        ViewHelper.removeViewFromParent(mPositionHolder1);
        ViewHelper.removeViewFromParent(mPositionHolder2);

        mPhotoViews.clear();

        ViewHelper.removeViewFromParent(mAddPhotoGroup);
        updateAddImageGroup(0, 0);

        mFirstRow.addView(mAddPhotoGroup, mFirstAddImageGroupLayoutParams);
    }

}
