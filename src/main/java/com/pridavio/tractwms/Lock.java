/*
 * Holds one row of the locks table: a thing kind and id, plus the user and time as strings. It is
 * built from server JSON with lock_-prefixed keys or from a cursor row. get finds one lock by kind
 * and id, getAll lists them sorted, and insert writes one back with conflict-replace.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

class Lock implements DBType {
    static final String LOG_TAG = "Lock";
    private String thing;
    private String thing_id;
    private String user_id;
    private String time;

    Lock(JSONObject jsonobj) {
        initFromJSONObject(jsonobj);
    }

    @Override
    public void initFromJSONObject(JSONObject jsonobj) {
        // A null object leaves every field null. Keys other than the four lock_ keys are ignored,
        // and absent keys leave their fields null.
        if (jsonobj == null) return;
        Iterator<String> iter = jsonobj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            switch (key) {
                case "lock_thing":
                    thing = jsonobj.optString(key);
                    break;
                case "lock_thing_id":
                    thing_id = jsonobj.optString(key);
                    break;
                case "lock_user_id":
                    user_id = jsonobj.optString(key);
                    break;
                case "lock_time":
                    time = jsonobj.optString(key);
                    break;
            }
        }
    }

    private Lock(Cursor c) {
        thing = c.getString(c.getColumnIndex("lock_thing"));
        thing_id = c.getString(c.getColumnIndex("lock_thing_id"));
        user_id = c.getString(c.getColumnIndex("lock_user_id"));
        time = c.getString(c.getColumnIndex("lock_time"));
    }

    @SuppressWarnings("unused")
    static Lock get(String thing, int thing_id) {
        return get(thing, String.valueOf(thing_id));
    }

    /**
     * Returns null when nothing matches, and only the first row when several do.
     */
    static Lock get(String thing, String thing_id) {
        Cursor c = DB.sharedInstance.getReadableDatabase().query(
                "locks",
                null,
                "lock_thing=? AND lock_thing_id=?",
                new String[]{thing, thing_id},
                null,
                null,
                null
        );
        final Lock ret;
        if (c.moveToFirst()) {
            ret = new Lock(c);
        } else {
            ret = null;
        }
        c.close();
        return ret;
    }

    /**
     * Sorted by kind, then by id. The list is empty when there are no locks.
     */
    static ArrayList<Lock> getAll() {
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        ArrayList<Lock> ret = new ArrayList<>();
        Cursor c = db.query(
                "locks",
                null,
                null,
                null,
                null,
                null,
                "lock_thing,lock_thing_id"
        );
        if (c.moveToFirst()) {
            do {
                ret.add(new Lock(c));
            } while (c.moveToNext());
        }
        c.close();
        return ret;
    }

    void insert() {
        insert(DB.sharedInstance.getWritableDatabase());
    }

    @Override
    public void insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("lock_thing", thing);
        values.put("lock_thing_id", thing_id);
        values.put("lock_user_id", user_id);
        values.put("lock_time", time);
        // If the insert hits a constraint conflict, the old row is replaced, so storing a lock
        // again updates it instead of failing.
        db.insertWithOnConflict("locks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
