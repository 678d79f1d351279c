/*
 * Builds a WHERE clause in place by chaining calls; null or empty parts are skipped, and
 * wrapParenthesis groups everything appended so far.
 */
package com.cybemex.common.util.sql;

import com.cybemex.common.util.Utils;

public class WhereClause {

	StringBuilder sb;

	public WhereClause(String str) {
		sb = new StringBuilder(str);
	}

	public WhereClause appendAnd(String str) {
		if (!Utils.isEmptyString(str)) {
			sb.append(" AND ").append(str);
		}
		return this;
	}

	public WhereClause appendOr(String str) {
		if (!Utils.isEmptyString(str)) {
			sb.append(" OR ").append(str);
		}
		return this;
	}

	public WhereClause wrapParenthesis() {
		// For example, "a=1 OR b=2" becomes "(a=1 OR b=2)", ready for a following AND.
		sb.insert(0, "(").append(")");
		return this;
	}

	@Override
	public String toString() {
		return sb.toString();
	}

}
