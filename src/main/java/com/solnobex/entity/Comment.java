/*
 * Serializable, Gson-mapped author of a comment that also works out where its avatar is fetched
 * from and cached: the URL is keyed by authorName, while the cache file under the avatar directory
 * is named by authorId.
 */
package com.solnobex.entity;

import com.google.gson.annotations.SerializedName;
import com.welrinia.gpslog.common.Configuration;

import java.io.File;
import java.io.Serializable;

public class Comment implements Serializable {
	private static final long serialVersionUID = -18416606808320208L;
	@SerializedName("user_id")
	public String authorId;
	@SerializedName("author_name")
	public String authorName;
	public String message;
	
	public String getAvatarUrl() {
		Configuration conf = Configuration.getInstance();
		
		return String.format("%s%s/avatar?cdn=1", conf.getAPIServerUrl(), authorName);
	}
	
	public File getAvatarCacheFile() {
		Configuration conf = Configuration.getInstance();

		return new File(conf.getAvatarDir(), authorId);
	}
}
