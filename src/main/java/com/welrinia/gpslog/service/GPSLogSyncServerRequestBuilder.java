/*
 * Assembles ServerRequest objects for each kind of sync call: uploading all entries as a
 * compressed attachment, uploading one entry, downloading changes since the last known version,
 * asking for missing images, and uploading or downloading an image. All but the image download
 * begin with addGeneralArguments for platform, build, device and SyncInfo identifiers, then add a
 * Message naming the call plus their own arguments. The first five are answered as
 * GPSLogServerReply. checkRequestType lets reply handlers tell which call a reply answers by
 * finding its Message value among the request's arguments.
 */
package com.welrinia.gpslog.service;

import android.content.Context;
import android.os.Build;

import com.cybemex.common.util.JsonHelper;
import com.cybemex.common.util.codec.DigestUtils;
import com.cybemex.common.util.http.Attachment;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerRequest;
import com.welrinia.gpslog.common.Configuration;
import com.welrinia.gpslog.common.R;
import com.welrinia.gpslog.entity.DownloadImage;
import com.welrinia.gpslog.entity.LogEntry;
import com.welrinia.gpslog.entity.SyncInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GPSLogSyncServerRequestBuilder {

    /**
     * SyncMode values go with SYNC_REQUEST_FROMIPHONE, while the SYNC_REQUEST values below are
     * Message values.
     */
    public static final String SYNC_MODE_ALL = "SyncActionModeAll";
    public static final String SYNC_MODE_UPLOAD_AND_DELETE = "SyncActionModeUploadAndDelete";
    @Deprecated
    public static final String SYNC_MODE_QUICK = "SyncActionModeQuick";
    public static final String SYNC_MODE_ONE_BY_ONE = "SyncActionModeOneByOne";
    public static final String SYNC_MODE_SINGLE = "SyncActionModeSingleEntry";
    public static final String SYNC_REQUEST_MISSINGIMAGES = "SYNC_MISSINGIMAGES";
    public static final String SYNC_REQUEST_UPLOADIMAGE = "SYNC_UPLOADIMAGE";
    public static final String SYNC_REQUEST_TOIPHONE = "SYNC_TOIPHONE";
    public static final String SYNC_REQUEST_FROMIPHONE = "SYNC_FROMIPHONE";


    /**
     * Matches any argument value, not only Message, and returns false when the reply or its
     * request is null. Example: a reply to buildInquireMissingImageRequest matches
     * SYNC_MISSINGIMAGES because that string is its Message.
     */
    public static boolean checkRequestType(ServerReply reply, String requestType) {
        return reply != null && reply.request != null ? reply.request.arguments.containsValue(requestType) : false;
    }

    /**
     * Create a request for upload all spikes
     *
     * @param context
     * @param uploaded whether upload and delete the logEntries from server.
     */
    public static ServerRequest buildUploadAllSpikesRequest(Context context, boolean uploaded) {
        Configuration conf = Configuration.getInstance();
        ServerRequest request = new ServerRequest(context, GPSLogServerReply.class);
        addGeneralArguments(request, context);
        // Uploads send SYNC_REQUEST_FROMIPHONE, and downloads send SYNC_REQUEST_TOIPHONE.
        request.addArgument("Message", SYNC_REQUEST_FROMIPHONE);
        // uploaded => SYNC_MODE_UPLOAD_AND_DELETE
        // !uploaded => SYNC_MODE_ALL - export all spikes
        request.addArgument("SyncMode", uploaded ? SYNC_MODE_UPLOAD_AND_DELETE : SYNC_MODE_ALL);

        // add attachment
        File attachedFile = LogEntry.getExportAttachmentFile(context);
        request.addArgument("LogEntries_MD5", DigestUtils.md5Hex(conf.getExportLogEntryDataFilePath()));
        // The part is named after the export file and sent with a gzip MIME type; the file itself
        // is attached through the file field.
        Attachment log = new Attachment(attachedFile.getName(), "application/x-gzip-compressed");
        log.file = attachedFile;
        request.addAttachment(log);
        return request;
    }

    /**
     * Create a request for upload one by one spike or single edit
     *
     * @param context
     * @param logEntryId
     * @param share    whether the single spike is shared to the public feed.
     */
    public static ServerRequest buildUploadSingleSpikesRequest(Context context, long logEntryId, boolean share, boolean createShortLink) {
        ServerRequest request = new ServerRequest(context, GPSLogServerReply.class);
        addGeneralArguments(request, context);
        request.addArgument("Message", SYNC_REQUEST_FROMIPHONE);
        // share = true => SYNC_MODE_SINGLE - share one single spike
        // share = false => ONE_BY_ONE - sync changed spike (one/more)
        request.addArgument("SyncMode", share ? SYNC_MODE_SINGLE : SYNC_MODE_ONE_BY_ONE);

        // add the LogEntry data, read from database
        LogEntry editLogEntry = LogEntry.getLogEntryByID(context, logEntryId);

        // The list always holds exactly one element, so a one-item JSON array is sent either way.
        // The full entry is serialized as LogEntry and the stripped map as HashMap.
        ArrayList<Object> logEntryList = new ArrayList<Object>(1);
        String jsonString;
        // locally modified entries are sent whole, others as stripped entries
        if (editLogEntry.localMod > 0) {
            editLogEntry.preJson();
            logEntryList.add(editLogEntry);
            jsonString = JsonHelper.toJson(logEntryList, LogEntry.class);

        } else {
            HashMap<String, Object> strippedLogEntry = LogEntry.getStrippedLogEntry(context, logEntryId);
            logEntryList.add(strippedLogEntry);
            jsonString = JsonHelper.toJson(logEntryList, HashMap.class);
        }
        request.addArgument("LogEntries", jsonString);

        // The digest is taken over the exact string sent as LogEntries, so both must come from the
        // same jsonString.
        request.addArgument("LogEntries_MD5", DigestUtils.md5Hex(jsonString));

        // createShortLink and share are independent, so either, both or neither may add arguments.
        if (createShortLink) {
            request.addArgument("CreateStory", "1");
            request.addArgument("SyncShortenLink", Boolean.toString(true));
        }
        if (share) {
            request.addArgument("SetFeed", "Public");
        }
        request.addArgument("ServiceIdentifier", "com.welrinia.gpslog.solnobex.public");
        return request;
    }

    /**
     * Loads SyncInfo on each call and sends its last sync version as a decimal string; no other
     * builder sends SyncLastVersion.
     */
    public static ServerRequest buildDownloadSpikesRequest(Context context) {
        SyncInfo syncInfo = SyncInfo.load(context);
        ServerRequest request = new ServerRequest(context, GPSLogServerReply.class);
        addGeneralArguments(request, context);
        request.addArgument("Message", SYNC_REQUEST_TOIPHONE);
        request.addArgument("SyncLastVersion", Long.toString(syncInfo.syncLastVersion));
        return request;
    }

    /**
     * Carries only the general arguments and the Message, with no entry data.
     */
    public static ServerRequest buildInquireMissingImageRequest(Context context) {
        ServerRequest request = new ServerRequest(context, GPSLogServerReply.class);
        addGeneralArguments(request, context);
        request.addArgument("Message", SYNC_REQUEST_MISSINGIMAGES);
        return request;
    }

    /**
     * Filename is read from the attachment, so the argument and the uploaded part name the same
     * file.
     */
    public static ServerRequest buildUploadImageRequest(Context context, String entryUUID, Attachment attachment) {
        ServerRequest request = new ServerRequest(context, GPSLogServerReply.class);
        addGeneralArguments(request, context);
        request.addArgument("Message", SYNC_REQUEST_UPLOADIMAGE);
        request.addArgument("EntryUUID", entryUUID);
        request.addArgument("Filename", attachment.fileName);
        request.addAttachment(attachment);
        return request;
    }

    /**
     * Unlike the other builders this skips addGeneralArguments. The image name travels in the URL,
     * and the reply body is written to downloadImage.getImageFile().
     */
    public static ServerRequest buildDownloadImageRequest(Context context, DownloadImage downloadImage) {
        ServerRequest request = new GPSLogSyncImageDownloadServerRequest(context, downloadImage);
        request.addArgument("SyncUUID", SyncInfo.load(context).syncUUID);
        request.downloadFile = downloadImage.getImageFile();
        return request;
    }

    /**
     * set general sync Arguments
     *
     * @param request
     * @param context
     */
    private static void addGeneralArguments(ServerRequest request, Context context) {
        // isLITE is "0" for the full version and "1" otherwise. SyncInfo is loaded once here to
        // supply SyncUUID, DBUUID and the creator code sent as UDID. Build.MODEL and
        // Build.MANUFACTURER are each sent under two names.
        Configuration conf = Configuration.getInstance();
        request.addArgument("platform", "Android");
        request.addArgument("OSVersion", Build.VERSION.RELEASE);
        request.addArgument("isLITE", conf.isFullVersion()?"0":"1");
        request.addArgument("app", "gpslog");
        request.addArgument("version", context.getString(R.string.build_version));
        request.addArgument("version_full", conf.getVersionName());
        request.addArgument("CustomData[SyncVersion]", Configuration.SYNC_API_VERSION);
        request.addArgument("URLScheme", "gpslog");
        request.addArgument("UserDeviceName", Build.MODEL);
        request.addArgument("CFBundleIdentifier", conf.getPackageName());
        SyncInfo syncInfo = SyncInfo.load(context);
        request.addArgument("make", Build.MANUFACTURER);
        request.addArgument("HardwareVersion", Build.MODEL);
        request.addArgument("SyncUUID", syncInfo.syncUUID);
        request.addArgument("DBUUID", syncInfo.dbUUID);
        request.addArgument("UDID", syncInfo.creatorUDID);
        request.addArgument("Build.MANUFACTURER", Build.MANUFACTURER);
        request.addArgument("Build.DISPLAY", Build.DISPLAY);
        request.addArgument("Device.Fingerprint", Build.FINGERPRINT);
    }
}
