package com.welrinia.gpslog.service;

import android.content.Context;

import com.cybemex.common.util.http.ServerReplyBinary;
import com.cybemex.common.util.http.ServerRequest;

import java.io.File;

/**
 * Request downloading binary data from a given URL into a file.
 */
public class ImageDownloadServerRequest extends ServerRequest {
    /**
     * Takes a complete URL, not one built from the server URL. The binary reply is written to
     * downloadFile.
     */
    public ImageDownloadServerRequest(Context context, String url, File downloadFile) {
        super(context, ServerReplyBinary.class);
        this.url = url;
        this.downloadFile = downloadFile;
        passSecurityCheck = true;
    }

}
