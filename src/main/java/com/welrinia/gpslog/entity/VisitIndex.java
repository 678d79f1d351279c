/*
 * Names the Visit_Index table and its columns; the default sort puts the highest DateIndex first.
 */
package com.welrinia.gpslog.entity;

import android.provider.BaseColumns;

public interface VisitIndex extends BaseColumns {

    public static final String TABLE_NAME = "Visit_Index";
    public static final String _ENTRY_ID = "EntryId";
    public static final String _DATE_INDEX = "DateIndex";
    public static final String DEFAULT_SORT_ORDER = _DATE_INDEX + " " + "DESC";
}
