/*
 * Static helpers that build SQL JOIN text by plain string concatenation and that carry query
 * options (row limit, hard delete, a server value) as query parameters on Android content URIs.
 */
package com.cybemex.common.util.sql;

import android.net.Uri;

public class SQLHelper {
	// JOIN Types
	public static final String JOIN_TYPE_INNER = "INNER JOIN";
	public static final String JOIN_TYPE_LEFT = "LEFT OUTER JOIN";

	// JOIN statement helpers
	public static String appendJoinTable(String localTable, String localKey, String foreignTable, String foreignKey,
			String joinType) {
		// For example, ("a", "id", "b", "a_id", JOIN_TYPE_INNER) gives "a INNER JOIN b ON a.id =
		// b.a_id".
		return localTable + " " + joinType + " " + foreignTable + " ON " + localTable + "." + localKey + " = "
				+ foreignTable + "." + foreignKey;
	}

	public static String appendJoinStatement(String joinStatment, String localTable, String localKey,
			String foreignTable, String foreignKey, String joinType) {
		// Appends one more join to an existing join string, so several tables can be chained onto
		// one statement.
		return joinStatment + " " + joinType + " " + foreignTable + " ON " + localTable + "." + localKey + " = "
				+ foreignTable + "." + foreignKey;
	}

	public static final String LIMIT = "limit";

	public static String getLimitCount(Uri uri) {
		// Returns null when the URI has no limit parameter; turning the text into a number is left
		// to the caller.
		return uri.getQueryParameter(LIMIT);
	}

	public static Uri appendLimitCount(Uri uri, int limitCount) {
		// appendQueryParameter adds rather than replaces, so calling this twice leaves two limit
		// entries, and getQueryParameter reads the first.
		return uri.buildUpon().appendQueryParameter(LIMIT, Integer.toString(limitCount)).build();
	}

	public static final String HARD = "hard";

	public static Boolean isHardDelete(Uri uri) {
		String param = uri.getQueryParameter(HARD);
		// parseBoolean gives false for a missing parameter and true only for "true" in any letter
		// case.
		return Boolean.parseBoolean(param);
	}

	public static Uri appendHardDelete(Uri uri) {
		return uri.buildUpon().appendQueryParameter(HARD, "true").build();
	}

	public static final String BY_SERVER = "by_server";

	public static String getByServerValue(Uri uri) {
		return uri.getQueryParameter(BY_SERVER);
	}
	
	public static Uri appendByServer(Uri uri, String value) {
        return uri.buildUpon().appendQueryParameter(BY_SERVER, value).build();
    }
}
