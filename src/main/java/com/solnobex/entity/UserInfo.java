/*
 * Holds a user's profile as parsed by Gson and persists it with Java serialization to UserInfo.dat
 * in the cache directory. load reads that file back, or falls back to a skeleton built from the
 * default shared preferences when the file is empty, and save overwrites the same file. The avatar
 * and flag helpers build URLs keyed by username and cache File paths keyed by the user id. They
 * serve this instance and, through the static overloads, a LogEntry's author.
 */
package com.solnobex.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnobex.Configuration;
import com.google.gson.annotations.SerializedName;
import com.cybemex.common.util.SerializationHelper;
import com.cybemex.common.util.Utils;
import com.welrinia.gpslog.entity.LogEntry;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class UserInfo implements Serializable {
	/**
	 * Changing this ID makes previously saved UserInfo.dat files fail to deserialize.
	 */
	private static final long serialVersionUID = 4615331894583790321L;
	public static final String PRIVACY_OPTION_PRIVATE = "private";
	public static final String PRIVACY_OPTION_FRIENDS = "friends";
	public static final String DATA_FILE_NAME = "UserInfo.dat";
	public boolean following;
	public String id;
	public String username;
	@SerializedName("real_name")
	public String realName;
	@SerializedName("following_count")
	public int followingCount;
	@SerializedName("followers_count")
	public int followersCount;
	@SerializedName("spike_count")
	public int spikeCount;
	public double rtw;
	@SerializedName("sync_uuid")
	public String syncUUID;
	@SerializedName("max_privacy_level")
	public String maxPrivacyLevel;
	@SerializedName("flag_colors")
	public Map<String, String> flagColors;
	@SerializedName("flag_timestamp")
	public Date flagTimestamp;
	
	public String getAvatarUrl() {
		Configuration conf = Configuration.getInstance();
		
		return String.format("%s%s/avatar?cdn=1", conf.getExternalImageAPIServerUrl(), username);
	}
	
	public File getAvatarCacheFile() {
		Configuration conf = Configuration.getInstance();

		return new File(conf.getAvatarDir(), id);
	}
	
	public boolean hasPrivacyPrivate(){
		// Comparing from the constant side returns false rather than throwing when maxPrivacyLevel
		// is null, as it is in the preferences fallback from load.
		return PRIVACY_OPTION_PRIVATE.equals(maxPrivacyLevel);
	}
	
	public static String getAvatarUrl(LogEntry logEntry) {
		Configuration conf = Configuration.getInstance();
		
		return String.format("%s%s/avatar?cdn=1", conf.getExternalImageAPIServerUrl(), logEntry.username);
	}
	
	public static File getAvatarCacheFile(LogEntry logEntry) {
		Configuration conf = Configuration.getInstance();

		// The cache name is the decimal user id, so userId 42 gives a file named 42 in the avatar
		// directory.
		return new File(conf.getAvatarDir(), Long.toString(logEntry.userId));
	}
	
	public static String getFlagUrl(LogEntry logEntry) {
		Configuration conf = Configuration.getInstance();
		
		return String.format("%s%s/flag_pole?cdn=1", conf.getExternalImageAPIServerUrl(), logEntry.username);
	}
	
	public static File getFlagCacheFile(LogEntry logEntry) {
		Configuration conf = Configuration.getInstance();

		return new File(conf.getFlagDir(), Long.toString(logEntry.userId));
	}
	
	public static UserInfo load(Context context) {
		Configuration conf = Configuration.getInstance();
		UserInfo userInfo;
		File saveFile = new File(conf.getCacheDir(), DATA_FILE_NAME);
		// Without a saved file only id and username are restored, both defaulting to "0"; numeric
		// fields stay 0, following stays false and the other object fields stay null.
		if (Utils.isEmptyFile(saveFile)) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			userInfo = new UserInfo();
			userInfo.id = pref.getString("pref_user_id", "0");
			userInfo.username = pref.getString("pref_username", "0");
		} else {
			userInfo = (UserInfo)SerializationHelper.deserialize(Utils.fileToBytes(saveFile));
		}	
		
		return userInfo;
	}
	
	public void save() {
		Configuration conf = Configuration.getInstance();
		File saveFile = new File(conf.getCacheDir(), DATA_FILE_NAME);
		Utils.bytesToFile(SerializationHelper.serialize(this), saveFile);
		
	}
}
