/*
 * Parses a sync server's JSON reply into public fields, reading from mJson after the base class
 * init. init checks five independent top-level sections in turn: SingleSpikeData,
 * ServerVersionData, SyncData, ShareSyncArgs and EmbeddedReply. An absent or empty section leaves
 * its fields at their defaults, mostly null. Parsed LogEntry objects have postJson called before
 * they are exposed, and callers read the fields once init returns this.
 */
package com.welrinia.gpslog.service;

import com.google.gson.annotations.SerializedName;
import com.cybemex.common.util.JsonHelper;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;
import com.cybemex.common.util.http.ServerReply;
import com.cybemex.common.util.http.ServerReplyJson;
import com.cybemex.common.util.http.ServerRequest;
import com.welrinia.gpslog.entity.ImageMeta;
import com.welrinia.gpslog.entity.LogEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class GPSLogServerReply extends ServerReplyJson {
    public String defaultFeed;
    public Boolean hasProfile;
    public boolean hasSyncData;
    public boolean serverHasMoreSpikes;

    public List<LogEntry> importedLogEntries;
    public List<ImageMeta> missingImages;

    public Long syncVersion;
    public String shortLink;
    public String username;
    public String realName;
    public Integer maxSyncImageSize;

    public List<ServerVersionData> serverVersionDatas;
    public DialogContent resultDialog;
    public LogEntry sharedLogEntry;

    @Override
    public ServerReply init(ServerRequest request, HttpResponse httpResp, String jsonString) {
        // The base init runs first; every section below reads mJson.
        super.init(request, httpResp, jsonString);

        // get share data JSON String and parse to LogEntry
        String singleSpikeData = mJson.optString("SingleSpikeData");
        // org.json optString returns an empty string for a missing key, so an absent
        // SingleSpikeData is skipped here and sharedLogEntry stays null.
        if (!Utils.isEmptyString(singleSpikeData)) {
            Log.v("Replied Shared LogEntry JSON String :: " + singleSpikeData);

            String json = JsonHelper.wrapBracket(singleSpikeData, "VisitDates");

            sharedLogEntry = JsonHelper.fromJson(json, LogEntry.class);
            sharedLogEntry.postJson();
        }

        // ACK LogEntry: server versions keyed by entry uuid
        JSONObject serverVersionDataSectionJson = mJson.optJSONObject("ServerVersionData");
        // Each key of this object is an entry UUID whose value holds id and local_mod. The key is
        // written into uuid after parsing, so it wins over anything in the value. Example:
        // {"A1":{"id":7,"local_mod":2}} yields one item with uuid A1, serverVersion 7, localMod 2.
        if (!JsonHelper.isEmptyJSONObject(serverVersionDataSectionJson)) {
            Log.v("ACK LogEntries JSON String :: " + serverVersionDataSectionJson);
            serverVersionDatas = new ArrayList<GPSLogServerReply.ServerVersionData>();
            for (Iterator<String> iter = serverVersionDataSectionJson.keys(); iter.hasNext(); ) {
                // compose to a array <code>LogEntry.ServerVersionData</code>
                String key = iter.next();
                String serverVersionDataJson = serverVersionDataSectionJson.optString(key);

                ServerVersionData serverVersionData = JsonHelper.fromJson(serverVersionDataJson, ServerVersionData.class);
                serverVersionData.uuid = key;

                serverVersionDatas.add(serverVersionData);
            }
        }
        // Import LogEntries
        JSONObject syncDataSectionJson = mJson.optJSONObject("SyncData");
        if (!JsonHelper.isEmptyJSONObject(syncDataSectionJson)) {
            // Set for any non-empty SyncData, even when every key read below is missing.
            hasSyncData = true;
            // Defaults to false when the key is missing.
            serverHasMoreSpikes = syncDataSectionJson.optBoolean("ServerHasMoreSpikes", false);
            // The has checks keep a missing key as null rather than the opt default of 0, false or
            // empty string, so callers can tell "not sent" from a real zero or false. Example:
            // SyncData without MaxSyncImageSize leaves maxSyncImageSize null, not 0.
            syncVersion = syncDataSectionJson.has("CurrentSyncVersion") ? syncDataSectionJson.optLong("CurrentSyncVersion") : null;
            username = syncDataSectionJson.has("Username") ? syncDataSectionJson.optString("Username") : null;
            realName = syncDataSectionJson.has("RealName") ? syncDataSectionJson.optString("RealName") : null;
            hasProfile = syncDataSectionJson.has("HasProfile") ? syncDataSectionJson.optBoolean("HasProfile") : null;
            defaultFeed = syncDataSectionJson.has("default_feed") ? syncDataSectionJson.optString("default_feed") : null;
            maxSyncImageSize = syncDataSectionJson.has("MaxSyncImageSize") ? syncDataSectionJson.optInt("MaxSyncImageSize") : null;

            String importLogJsonString = syncDataSectionJson.optString("LogEntries");
            if (!Utils.isEmptyString(importLogJsonString)) {
                Log.v("Imported LogEntries JSON String :: " + importLogJsonString);
                String json = JsonHelper.wrapBracket(importLogJsonString, "VisitDates");
                importedLogEntries = LogEntry.fromJsonToList(json);
                for (LogEntry logEntry : importedLogEntries) {
                    logEntry.postJson();
                }
            }

            String imageInfoJsonString = syncDataSectionJson.optString("MissingImages");
            if (!Utils.isEmptyString(imageInfoJsonString)) {
                Log.d("Missing Images JSON String :: " + imageInfoJsonString);
                missingImages = ImageMeta.fromJsonToList(imageInfoJsonString);
            }
        }
        // Deal with share sync arguments: missing story images and short link
        JSONObject shareSyncArgsJson = mJson.optJSONObject("ShareSyncArgs");
        if (!JsonHelper.isEmptyJSONObject(shareSyncArgsJson)) {
            String imageInfoJsonString = shareSyncArgsJson.optString("StoryMissingImages");
            if (!Utils.isEmptyString(imageInfoJsonString)) {
                Log.d("Missing Images JSON String :: " + imageInfoJsonString);
                // When both SyncData and ShareSyncArgs list missing images, this later list
                // replaces the one parsed above.
                missingImages = ImageMeta.fromJsonToList(imageInfoJsonString);
            }
            // With no has check, a missing SpikeLink gives an empty string, not null.
            shortLink = shareSyncArgsJson.optString("SpikeLink");
        }
        // Dialog offering to open a URL

        JSONObject embeddedReplyJson = mJson.optJSONObject("EmbeddedReply");
        if (!JsonHelper.isEmptyJSONObject(embeddedReplyJson)) {
            String dialogJsonString = embeddedReplyJson.optString("OpenURLDialog");
            if (!Utils.isEmptyString(dialogJsonString)) {
                // resultDialog stays null unless EmbeddedReply holds a non-empty OpenURLDialog.
                this.resultDialog = JsonHelper.fromJson(dialogJsonString, DialogContent.class);
            }
        }

        return this;
    }

    /**
     * One acknowledged entry from ServerVersionData: JSON id maps to serverVersion and local_mod
     * to localMod.
     */
    public static class ServerVersionData {
        @SerializedName("id")
        public long serverVersion;

        @SerializedName("local_mod")
        public long localMod;

        public String uuid;

        /**
         * Starts false; init itself never sets it.
         */
        public boolean deleted = false;
    }

    /**
     * Filled by field name from the OpenURLDialog JSON.
     */
    public static class DialogContent {
        public String message;
        public String cancelTitle;
        public String actionTitle;
        public String url;
    }
}
