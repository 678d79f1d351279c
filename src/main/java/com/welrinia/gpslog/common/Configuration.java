/*
 * Holds the app-wide constants for image sizes and JPEG qualities, server addresses and URL format
 * strings, plus an abstract settings class built on the shared library's Configuration. Its
 * getters turn base-class directories into the content URI for log entries, the export file path
 * and four cache subdirectories, and each subdirectory is created on its first request. Every
 * server URL getter returns a production constant, and subclasses must supply isFullVersion.
 */
package com.welrinia.gpslog.common;

import android.net.Uri;

import com.welrinia.gpslog.entity.LogEntry;

import java.io.File;

public abstract class Configuration extends com.cybemex.common.Configuration {

    public static final boolean USE_CDN = true;

    public static final int CAPTURE_IMAGE_QUALITY = 95;
    public static final int DOCUMENTED_PHOTO_SIZE = 1024;

    public static final int EMAIL_ATTACHED_PIC_WIDTH = 320;
    public static final int EMAIL_ATTACHED_PIC_HEIGHT = 320;
    public static final int THUMBNAIL_WIDTH = 56;
    public static final int THUMBNAIL_HEIGHT = 56;
    public static final int THUMBNAIL2X_WIDTH = 112;
    public static final int THUMBNAIL2X_HEIGHT = 112;
    public static final int QUICK_SYNC_IMAGE_SIZE = 1000;
    public static final int THUMBNAIL_IMAGE_QUALITY = 65;
    public static final int EXPORT_IMAGE_JPEG_QUALITY_FULL = 95;
    public static final int EXPORT_IMAGE_JPEG_QUALITY_QUICK = 70;
    public static final int CONCURRENT_REQUEST_COUNT = 5;
    public static final int VIBRATE_LENGTH = 200;
    public static final String CONTACT_SUPPORT = "support@trackhub.example";
    public static final String CONTACT_MAJOR = "support@trackhub.example";
    public static final String PRIVACY_POLICY_URL = "http://trackhub.example/privacy";
    public static final int DATABASE_VERSION = 2;
    public static final int FEED_PAGE_COUNT = 20;
    public static final String API_SERVER_URL_SANDBOX = "http://sandbox.trackhub.example/";
    public static final String API_SERVER_URL_PRODUCTION = "https://api.trackhub.example/";
    public static final String IMAGE_API_SERVER_URL_SANDBOX = "http://sync.sandbox.trackhub.example/get_image";
    public static final String IMAGE_API_SERVER_URL_PRODUCTION = "https://gi-cdn.photocdn.example/";
    public static final String SERVER_URL_SANDBOX = "http://sandbox.trackhub.example/";
    public static final String SERVER_URL_PRODUCTION = "https://trackhub.example/";
    public static final String SYNC_SERVER_URL_SANDBOX = "http://sync.sandbox.trackhub.example/";
    public static final String SYNC_SERVER_URL_PRODUCTION = "https://sync.trackhub.example/";
    public static final String SYNC_API_VERSION = "2.1";
    public static final String EXTERNAL_IMAGE_API_SERVER_URL_PRODUCTION = "https://gs-cdn.photocdn.example/";
    public static final String AVATAR_API_FORMAT = "%s%s/avatar?cdn=1";
    public static final String FLAG_API_FORMAT = "%s%s/flag_pole?cdn=1";

    public static final String DOWNLOAD_IMAGE_MODE_FIT = "fit";
    /**
     * The sandbox external image endpoint reuses the plain sandbox web server URL instead of a
     * separate host.
     */
    public static final String EXTERNAL_IMAGE_API_SERVER_URL_SANDBOX = SERVER_URL_SANDBOX;
    public static final String DOWNLOAD_IMAGE_MODE_CROP = "crop";
    public static final String WEB_USER_COHORT = "user/myaccount#cohort";
    /**
     * Takes six %s arguments in order, and the fourth and fifth are joined by an "x".
     */
    public static final String IMAGE_API_FORMAT = "%s%s/%s/%sx%s/%s/75";
    /**
     * Takes five %s arguments; the first runs straight into "staticmap", so it must end with a
     * slash.
     */
    public static final String MAP_API_FORMAT = "%sstaticmap/road/%s,%s/9/%sx%s/?cdn=1";
    public static final int MAX_UPLOAD_SPIKES = 200;

    public enum LoginType {Off, User, Guest}

    /**
     * Public and mutable; it stays Off until other code sets it.
     */
    public LoginType loginType = LoginType.Off;

    @Override
    public int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    public Uri getLogEntryUri() {
        return Uri.parse("content://" + getPackageName() + "/" + LogEntry.class.getSimpleName());
    }

    public File getExportLogEntryDataFilePath() {
        // The file name inside the temp directory is fixed, so every export writes to the same
        // path.
        return new File(getTempDir(), "LogEntryData.json");
    }

    public abstract boolean isFullVersion();

    @Override
    public String getServerUrl() {
        // The base class's server URL is the sync server, not the web server that getWebServerUrl
        // returns.
        return SYNC_SERVER_URL_PRODUCTION;
    }

    public String getWebServerUrl() {
        return SERVER_URL_PRODUCTION;
    }

    public String getAPIServerUrl() {
        return API_SERVER_URL_PRODUCTION;
    }

    public String getImageAPIServerUrl() {
        return IMAGE_API_SERVER_URL_PRODUCTION;
    }

    public String getExternalImageAPIServerUrl() {
        return EXTERNAL_IMAGE_API_SERVER_URL_PRODUCTION;
    }

    public File getMapCacheDir() {
        // The directory is created on first use; if mkdirs fails, the same File is still returned
        // and callers get a directory that does not exist.
        File dir = new File(getCacheDir(), "map");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getAvatarDir() {
        File dir = new File(getCacheDir(), "avatar");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getFlagDir() {
        File dir = new File(getCacheDir(), "flag");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getPreviewDir() {
        File dir = new File(getCacheDir(), "preview");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

}
