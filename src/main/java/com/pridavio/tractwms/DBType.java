/*
 * Contract for a record that fills itself from JSON and inserts itself into a database.
 */
package com.pridavio.tractwms;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

interface DBType {
	public void initFromJSONObject (JSONObject jsonObject);
	public void insert (SQLiteDatabase db);
}
