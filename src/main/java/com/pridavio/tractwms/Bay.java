/*
 * Holds one bay of a store in a depot, loaded from a JSON object or from a row of the bays table.
 * get looks a bay up by depot, store and bay code, and insert writes it back with
 * replace-on-conflict.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;

import org.json.JSONObject;

class Bay implements DBType {
    static final String LOG_TAG = "Bay";

    int depot;
    String bay;
    String store;
    int sortpos;

    Bay(JSONObject json) {
        initFromJSONObject(json);
    }

    @Override
    public void initFromJSONObject(JSONObject json) {
        if (json == null) {
            return;
        }
        // Only keys present in the JSON are read and unknown keys are skipped, so a missing key
        // leaves that field at its default.
        for (Iterator<String> iter = json.keys(); iter.hasNext();) {
            String key = iter.next();
            switch (key) {
                case "bay_depot":
                    depot = json.optInt(key);
                    break;
                case "bay_bay":
                    bay = json.optString(key);
                    break;
                case "bay_store":
                    store = json.optString(key);
                    break;
                case "bay_sortpos":
                    sortpos = json.optInt(key);
                    break;
            }
        }
    }

    Bay(Cursor c) {
        depot = c.getInt(c.getColumnIndex("bay_depot"));
        bay = c.getString(c.getColumnIndex("bay_bay"));
        store = c.getString(c.getColumnIndex("bay_store"));
        sortpos = c.getInt(c.getColumnIndex("bay_sortpos"));
    }

    /**
     * Returns null when no bay matches all three values; the batch view uses this to decide
     * whether a bay is valid.
     */
    static Bay get(int depot, String store, String bay) {
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        String[] where = {String.valueOf(depot), store, bay};
        Cursor c = db.query("bays", null, "bay_depot=? AND bay_store=? AND bay_bay=?", where, null, null, null);
        Bay obj = null;
        if (c.moveToFirst()) {
            obj = new Bay(c);
        }
        c.close();
        return obj;
    }

    void insert() {
        insert(DB.sharedInstance.getWritableDatabase());
    }

    @Override
    public void insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("bay_depot", depot);
        values.put("bay_bay", bay);
        values.put("bay_store", store);
        values.put("bay_sortpos", sortpos);
        // CONFLICT_REPLACE overwrites any existing row that the table's constraints treat as the
        // same bay, instead of failing.
        db.insertWithOnConflict("bays", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
