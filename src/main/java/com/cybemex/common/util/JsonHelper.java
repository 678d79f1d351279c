/*
 * Creates and caches one Gson per root class, configured from that class's optional FIELDS_NAMING
 * map and SKIP_FIELDS collection, which are read by reflection. fromJson and toJson pick the root
 * from the class or from the element type of a generic type, then delegate to that Gson.
 * wrapBracket edits JSON text so that a key's single value becomes a one-element array before
 * parsing.
 */
package com.cybemex.common.util;

import android.util.Base64;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Gson with the wire conventions: @SerializedName names; for the fields of an entity class that
 * declares public static FIELDS_NAMING (local name to wire name) and SKIP_FIELDS, those names and
 * exclusions; fields marked {@link SkipJson} left out; byte[] as Base64; dates as
 * "yyyy-MM-dd'T'HH:mm:ss.SSSZ"; nulls omitted.
 */
public class JsonHelper {

	/**
	 * Z writes the numeric zone offset, such as +0200.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * The field is neither written nor read as JSON, nor copied by BaseEntity.fillEmptyFields.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface SkipJson {
	}

	/**
	 * Holds one Gson per root class. It is accessed only inside the synchronized getGson.
	 */
	private static final Map<Class<?>, Gson> sGsons = new HashMap<Class<?>, Gson>();

	private static final TypeAdapter<byte[]> BASE64_ADAPTER = new TypeAdapter<byte[]>() {
		@Override
		public void write(JsonWriter out, byte[] value) throws IOException {
			// NO_WRAP keeps the Base64 text on one line inside the JSON string. nullSafe writes
			// and reads JSON null for a null array.
			out.value(Base64.encodeToString(value, Base64.NO_WRAP));
		}

		@Override
		public byte[] read(JsonReader in) throws IOException {
			return Base64.decode(in.nextString(), Base64.DEFAULT);
		}
	}.nullSafe();

	/**
	 * One Gson per root class, applying that class's FIELDS_NAMING and SKIP_FIELDS to the fields
	 * it declares or inherits.
	 */
	private static synchronized Gson getGson(final Class<?> root) {
		Gson gson = sGsons.get(root);
		if (gson != null) {
			return gson;
		}
		// A root class without these public static fields gets null here, and then no renaming or
		// skipping.
		final Map<?, ?> naming = (Map<?, ?>) getStaticField(root, "FIELDS_NAMING");
		final Collection<?> skips = (Collection<?>) getStaticField(root, "SKIP_FIELDS");

		gson = new GsonBuilder()
				.setFieldNamingStrategy(new FieldNamingStrategy() {
					@Override
					public String translateName(Field f) {
						// Only fields declared in the root or one of its superclasses are renamed,
						// so a nested type's field of the same name keeps its own name. With
						// Order's FIELDS_NAMING {"id":"order_id"}, Order.id becomes order_id while
						// id in a nested item stays id.
						if (naming != null && f.getDeclaringClass().isAssignableFrom(root)
								&& naming.containsKey(f.getName())) {
							// The map's values must be strings, or this cast fails.
							return (String) naming.get(f.getName());
						}
						return FieldNamingPolicy.IDENTITY.translateName(f);
					}
				})
				.setExclusionStrategies(new ExclusionStrategy() {
					@Override
					public boolean shouldSkipField(FieldAttributes f) {
						return f.getAnnotation(SkipJson.class) != null
								|| (skips != null && f.getDeclaringClass().isAssignableFrom(root)
										&& skips.contains(f.getName()));
					}

					@Override
					public boolean shouldSkipClass(Class<?> c) {
						return false;
					}
				})
				.registerTypeAdapter(byte[].class, BASE64_ADAPTER)
				.setDateFormat(DATE_FORMAT)
				.create();
		// The Gson is built once, so FIELDS_NAMING and SKIP_FIELDS are read only on the first use
		// of each root.
		sGsons.put(root, gson);
		return gson;
	}

	private static Object getStaticField(Class<?> c, String name) {
		try {
			// getField also finds public fields inherited from superclasses. Any failure gives
			// null.
			return c.getField(name).get(null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The class whose naming applies: the type itself, or the element type of a List<X>.
	 */
	private static Class<?> rootOf(Type type) {
		if (type instanceof ParameterizedType) {
			// The first type argument that is a plain class wins. List<Order> gives Order. A type
			// without one, such as List<List<Order>>, falls back to the raw type.
			for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
				if (arg instanceof Class) {
					return (Class<?>) arg;
				}
			}
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		// Other types, such as wildcards or generic arrays, use Object, which has no naming map.
		return type instanceof Class ? (Class<?>) type : Object.class;
	}

	public static <T> T fromJson(String json, Class<T> cls) {
		return getGson(cls).fromJson(json, cls);
	}

	public static <T> T fromJson(String json, Type type) {
		return getGson(rootOf(type)).fromJson(json, type);
	}

	/**
	 * src is a list of elementClass; the result is a JSON array.
	 */
	public static String toJson(Object src, Class<?> elementClass) {
		// elementClass only chooses the naming and skip rules. src itself is serialized by its
		// runtime type.
		return getGson(elementClass).toJson(src);
	}

	public static boolean isEmptyJSONObject(JSONObject o) {
		return o == null || o.length() == 0;
	}

	/**
	 * Turns the value of key in the json object (or in each object of a json array) into a JSON
	 * array unless it already is one. Without such a key the text comes back unchanged.
	 */
	public static String wrapBracket(String json, String key) {
		// The substring test avoids a parse when the key cannot be present. When the name appears
		// only inside a value, the text is still parsed and re-serialized unchanged in content.
		if (Utils.isEmptyString(json) || !json.contains("\"" + key + "\"")) {
			return json;
		}
		JsonElement root = JsonParser.parseString(json);
		wrap(root, key);
		return root.toString();
	}

	private static void wrap(JsonElement e, String key) {
		// Arrays are searched through, but object values are not. So only objects at the top level
		// or inside top-level arrays are changed. With key "items", {"items":{"a":1}} becomes
		// {"items":[{"a":1}]}, and an explicit null becomes [null].
		if (e.isJsonArray()) {
			for (JsonElement child : e.getAsJsonArray()) {
				wrap(child, key);
			}
		} else if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			JsonElement value = o.get(key);
			if (value != null && !value.isJsonArray()) {
				JsonArray array = new JsonArray();
				array.add(value);
				o.add(key, array);
			}
		}
	}
}
