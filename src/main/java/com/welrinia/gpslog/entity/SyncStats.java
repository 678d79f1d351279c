/*
 * Serializable value holder for one sync's outcome: account names, profile flag, image size limit,
 * spike and missing-image counts, and the sync date.
 */
package com.welrinia.gpslog.entity;

import java.io.Serializable;
import java.util.Date;

public class SyncStats implements Serializable {

    private static final long serialVersionUID = 5254160746697882811L;

    public boolean hasProfile;
    public int maxSyncImageSize;
    public int lastSyncDownloadedSpikesCount;
    public int lastSyncUploadedSpikesCount;
    public int stillMissingImagesCount;

    public String username;
    public String realName;
    public String defaultFeed;

    public Date lastSyncDate;
}
