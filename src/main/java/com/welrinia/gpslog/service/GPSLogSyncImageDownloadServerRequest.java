package com.welrinia.gpslog.service;

import android.content.Context;

import com.cybemex.common.util.http.ServerReplyBinary;
import com.cybemex.common.util.http.ServerRequest;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.entity.DownloadImage;
import com.welrinia.gpslog.entity.SyncInfo;

/**
 * Fetches one synced image by file name. The reply is binary, and the URL is built from the
 * configured server URL.
 */
public class GPSLogSyncImageDownloadServerRequest extends ServerRequest {
    public DownloadImage downloadImage;

    public GPSLogSyncImageDownloadServerRequest(Context context, DownloadImage downloadImage) {
        super(context, ServerReplyBinary.class);
        this.downloadImage = downloadImage;
        Configuration conf = Configuration.getInstance();
        url = String.format(conf.getServerUrl() + "get_image?ImageName=%s&for_sync=true", downloadImage.fileName);
        passSecurityCheck = true;
        // SyncUUID is loaded from the stored SyncInfo each time a request is built.
        addArgument("SyncUUID", SyncInfo.load(context).syncUUID);
    }
}
