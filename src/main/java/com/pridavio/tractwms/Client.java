/*
 * Keeps a client's named settings in memory, each holding either a string or an integer, loaded
 * from the SQLite fields table or merged in from JSON. Every write through update() or set() also
 * flags the key in changed. store() upserts only the flagged keys and then clears the flags, so
 * callers change values first and call store() to persist them.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

class Client {

    /**
     * Maps each key to its single value; after set(key, (String) null) a key can hold neither a
     * string nor an integer.
     */
    private HashMap<String, ClientFieldValue> keys = new HashMap<>();
    /**
     * Holds the keys written since the last store(); only the key set matters, and the true values
     * are never read.
     */
    private HashMap<String, Boolean> changed = new HashMap<>();

    Client() {
        // Load field values from SQLite DB
        Cursor cursor =
                DB.sharedInstance.getReadableDatabase().query("fields",
                        new String[]{"key", "strVal", "intVal"}, null, null,
                        null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String key = cursor.getString(0);
                // The string column wins when both columns are set, and rows with neither value
                // are skipped, so a key stored with both null is gone after the next load.
                if (!cursor.isNull(1)) {
                    keys.put(key, new ClientFieldValue(cursor.getString(1)));
                }
                else if (!cursor.isNull(2)) {
                    keys.put(key, new ClientFieldValue(cursor.getInt(2)));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    Client(JSONObject json) {
        update(json);
    }

    void update(JSONObject json) {
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object val = json.opt(key);
            if (val instanceof String) {
                keys.put(key, new ClientFieldValue((String) val));
                changed.put(key, true);
            }
            else if (val instanceof Integer) {
                keys.put(key, new ClientFieldValue((Integer) val));
                changed.put(key, true);
            }
            else if (val instanceof Boolean) {
                // Booleans become 1 or 0; other JSON types such as doubles or nested objects are
                // ignored.
                keys.put(key, new ClientFieldValue((Boolean) val ? 1 : 0));
                changed.put(key, true);
            }
        }
    }

    String get(String key) {
        ClientFieldValue cfv = keys.get(key);
        return (cfv != null) ? cfv.strVal : null;
    }

    /**
     * Returns null for an unknown key and also when the key holds the other type, e.g. getInt on a
     * field that holds a string.
     */
    Integer getInt(String key) {
        ClientFieldValue cfv = keys.get(key);
        return (cfv != null) ? cfv.intVal : null;
    }

    void set(String key, String value) {
        keys.put(key, new ClientFieldValue(value));
        changed.put(key, true);
    }

    void set(String key, Integer value) {
        keys.put(key, new ClientFieldValue(value));
        changed.put(key, true);
    }

    /**
     * Values that are neither String nor Integer are ignored without error and leave the key
     * unflagged.
     */
    void set(String key, Object value) {
        if (value instanceof String) {
            keys.put(key, new ClientFieldValue((String) value));
            changed.put(key, true);
        }
        else if (value instanceof Integer) {
            keys.put(key, new ClientFieldValue((Integer) value));
            changed.put(key, true);
        }
    }

    void store() {
        SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
        for (String key: changed.keySet()) {
            ContentValues values = new ContentValues();
            values.put("key", key);
            ClientFieldValue cfv = keys.get(key);
            if (cfv != null) {
                values.put("strVal", cfv.strVal);
                values.put("intVal", cfv.intVal);
            }
            // CONFLICT_REPLACE overwrites an existing row that clashes on a unique column, so a
            // key already stored is replaced rather than duplicated, provided the table keeps key
            // unique.
            db.insertWithOnConflict("fields", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        changed.clear();
    }


    /**
     * Each constructor sets exactly one of the two values and always leaves the other null.
     */
    private class ClientFieldValue {
        String strVal;
        Integer intVal;

        ClientFieldValue(String str) {
            intVal = null;
            strVal = str;
        }

        ClientFieldValue(Integer i) {
            intVal = i;
            strVal = null;
        }
    }
}
