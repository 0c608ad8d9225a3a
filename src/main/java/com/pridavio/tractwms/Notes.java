/*
 * Keeps a local log of timestamped notes in the pendingnotes table. add writes each note to the
 * Android log and stores it with the current time; toJSON reads every stored note back, oldest
 * first, as a JSON array; clear empties the table.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class Notes {
	private static final String LOG_TAG = "Notes";

	static void add(String note) {
		Log.i(LOG_TAG, note);

		SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("stamp", System.currentTimeMillis());
		cv.put("note", note);

		// replaceOrThrow throws instead of returning an error code when the row cannot be written.
		db.replaceOrThrow("pendingnotes", null, cv);
	}

	static void clear() {
		DB.sharedInstance.clear("pendingnotes");
	}

	static JSONArray toJSON() throws JSONException {
		SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
		JSONArray result = new JSONArray();
		// Each row becomes an object with a long "stamp" and a string "note"; an empty table gives
		// an empty array.
		Cursor cursor = db.query("pendingnotes", new String[] { "stamp", "note" },
				null, null, null, null, "stamp");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					JSONObject o = new JSONObject();
					o.put("stamp", cursor.getLong(0));
					o.put("note", cursor.getString(1));
					result.put(o);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return result;
	}
}
