/*
 * Represents one cold store row, identified by its depot number and code, with flags and hold
 * location fields. It is filled either from a server JSON object whose keys carry a cs_ prefix or
 * from a cursor over the coldstores table. get() looks a row up and insert() writes it back as an
 * upsert. Boolean flags travel as 0/1 integers both in JSON and in the table.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;

import org.json.JSONObject;

class Coldstore implements DBType {
    final static String LOG_TAG = "Coldstore";

    int depot;
    String code;
    String storename;
    boolean live;
    boolean stockman;
    boolean public_;
    boolean validate_bays;
    String storetype;
    String holdstore;
    String holdbay;

    Coldstore(JSONObject coldstore) {
        initFromJSONObject(coldstore);
    }

    /**
     * Only the known cs_ keys are read, and unknown keys are ignored. Missing keys leave the
     * current field values untouched, so calling this again on an existing object acts as a
     * partial update. A null argument changes nothing.
     */
    @Override
    public void initFromJSONObject(JSONObject coldstore) {
        if (coldstore == null)
            return;
        Iterator<String> iterator = coldstore.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            switch (key) {
                case "cs_depot": {
                    depot = coldstore.optInt(key);
                    break;
                }
                case "cs_code": {
                    code = coldstore.optString(key);
                    break;
                }
                case "cs_storename": {
                    storename = coldstore.optString(key);
                    break;
                }
                case "cs_live": {
                    // Any nonzero number means true; optInt gives 0 for a value it cannot read as
                    // a number, so such a value reads as false.
                    live = coldstore.optInt(key) != 0;
                    break;
                }
                case "cs_stockman": {
                    stockman = coldstore.optInt(key) != 0;
                    break;
                }
                case "cs_public": {
                    public_ = coldstore.optInt(key) != 0;
                    break;
                }
                case "cs_validate_bays": {
                    validate_bays = coldstore.optInt(key) != 0;
                    break;
                }
                case "cs_storetype": {
                    storetype = coldstore.optString(key);
                    break;
                }
                case "cs_holdstore": {
                    holdstore = coldstore.optString(key);
                    break;
                }
                case "cs_holdbay": {
                    holdbay = coldstore.optString(key);
                    break;
                }
            }
        }
    }

    /**
     * Reads the row the cursor currently points at. Every cs_ column must be in the projection,
     * because a missing one gives index -1 and the read fails.
     */
    Coldstore(Cursor row) {
        depot = row.getInt(row.getColumnIndex("cs_depot"));
        code = row.getString(row.getColumnIndex("cs_code"));
        storename = row.getString(row.getColumnIndex("cs_storename"));
        live = row.getInt(row.getColumnIndex("cs_live")) != 0;
        stockman = row.getInt(row.getColumnIndex("cs_stockman")) != 0;
        public_ = row.getInt(row.getColumnIndex("cs_public")) != 0;
        validate_bays = row.getInt(row.getColumnIndex("cs_validate_bays")) != 0;
        storetype = row.getString(row.getColumnIndex("cs_storetype"));
        holdstore = row.getString(row.getColumnIndex("cs_holdstore"));
        holdbay = row.getString(row.getColumnIndex("cs_holdbay"));
    }

    /**
     * Returns the first row matching both depot and code, or null when none does; the depot is
     * bound as its decimal text, so depot 12 becomes "12".
     */
    static Coldstore get(int depot, String code) {
        Coldstore coldstore = null;
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        Cursor cursor =
                db.query("coldstores",
                        null, "cs_depot=? AND cs_code=?",
                        new String[]{String.valueOf(depot), code}, null,
                        null, null);
        if (cursor.moveToFirst()) {
            coldstore = new Coldstore(cursor);
        }
        cursor.close();
        return coldstore;
    }

    /**
     * Writes through the shared writable database; the overload below lets the caller supply its
     * own database handle.
     */
    void insert() {
        insert(DB.sharedInstance.getWritableDatabase());
    }

    @Override
    public void insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("cs_depot", depot);
        values.put("cs_code", code);
        values.put("cs_storename", storename);
        values.put("cs_live", live ? 1 : 0);
        values.put("cs_stockman", stockman ? 1 : 0);
        values.put("cs_public", public_ ? 1 : 0);
        values.put("cs_validate_bays", validate_bays ? 1 : 0);
        values.put("cs_storetype", storetype);
        values.put("cs_holdstore", holdstore);
        values.put("cs_holdbay", holdbay);

        // CONFLICT_REPLACE overwrites a row that clashes on a unique column, so inserting a store
        // that is already present replaces it instead of failing.
        db.insertWithOnConflict("coldstores", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
