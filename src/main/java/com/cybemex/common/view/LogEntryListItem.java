/*
 * Supplies the values a list row shows for one log entry; BaseLogEntryViewBinder reads all of them
 * but getStaticMap.
 */
package com.cybemex.common.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface LogEntryListItem {
    Drawable getIconDrawable(Resources r);
    int getIconRes();
    String getTitle();
    String getSubTitle();
    String getTimeLabel();
    String getTimeString();
    int getTimeColorRes();
    Bitmap getStaticMap(Integer zoom, String size);
}
