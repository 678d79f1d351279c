/*
 * Gson-mapped record of one image belonging to an entry: the entry's UUID, the image's position
 * and its file name.
 */
package com.welrinia.gpslog.entity;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.cybemex.common.util.JsonHelper;

import java.lang.reflect.Type;
import java.util.List;

public class ImageMeta {

	@SerializedName("spike_uuid") public String entryUUID;
	@SerializedName("image_order") public int ImageOrder;
	@SerializedName("filename") public String fileName;
	
	public static List<ImageMeta> fromJsonToList(String jsonStr) {
        // The anonymous TypeToken keeps the List element type at run time, so Gson builds
        // ImageMeta objects rather than maps.
        Type type = new TypeToken<List<ImageMeta>>() {} .getType();
        return JsonHelper.fromJson(jsonStr, type);
	}
}
