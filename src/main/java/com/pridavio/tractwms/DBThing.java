/*
 * Base for database row objects: a live/backup variant tag and column getters that turn missing or
 * NULL values into Java null.
 */
package com.pridavio.tractwms;

import android.database.Cursor;

class DBThing {
	static enum Variant { live, backup };
	
	/**
	 * Each getter returns null when the cursor lacks the column (index -1) or holds SQL NULL, and
	 * otherwise the boxed value.
	 */
	Long maybeNullLong(Cursor cur, String key) {
		int col = cur.getColumnIndex(key);
		return col >= 0 && !cur.isNull(col) ? cur.getLong(col) : null;
	}
	Integer maybeNullInt(Cursor cur, String key) {
		int col = cur.getColumnIndex(key);
		return col >= 0 && !cur.isNull(col) ? cur.getInt(col) : null;
	}
	Double maybeNullDouble(Cursor cur, String key) {
		int col = cur.getColumnIndex(key);
		return col >= 0 && !cur.isNull(col) ? cur.getDouble(col) : null;
	}
	String maybeNullString(Cursor cur, String key) {
		int col = cur.getColumnIndex(key);
		return col >= 0 && !cur.isNull(col) ? cur.getString(col) : null;
	}
}
