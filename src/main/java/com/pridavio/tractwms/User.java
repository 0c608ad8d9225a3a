/*
 * Holds one user record and converts it between JSON, the users table and ContentValues. get reads
 * the first row without any filter, so the table is treated as holding a single user, and delete
 * removes every row. insert adds a row or replaces a conflicting one, while store only updates the
 * row whose user_id equals id. The two permission flags are stored as 1 or 0 and read back as true
 * for any non-zero value.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;

import org.json.JSONObject;

/*
 * wrapper class around the user
 */
class User implements DBType {
    static final String TABLE_NAME = "users";

    private static final String FIELD_ID = "user_id";
    private static final String FIELD_NAME = "user_name";
    private static final String FIELD_TOKEN = "user_token";
    private static final String FIELD_DEPOT = "user_depot";
    private static final String FIELD_ALLOW_VOICE = "user_allow_voice";
    private static final String FIELD_ALLOW_SCANNER = "user_allow_scanner";

    private static final String LOG_TAG = "User";

    String id;
    String name;
    String token;
    int depot;
    boolean allow_voice;
    boolean allow_scanner;

    User(JSONObject jsonObject) {
        initFromJSONObject(jsonObject);
    }

    @Override
    public void initFromJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) return;
        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            String key = it.next();
            switch (key) {
                case FIELD_ID: id = jsonObject.optString(key); break;
                case FIELD_NAME: name = jsonObject.optString(key); break;
                case FIELD_TOKEN: token = jsonObject.optString(key); break;
                case FIELD_DEPOT: depot = jsonObject.optInt(key); break;
                // optInt yields 0 when the value cannot be read as a number, so 1 or "1" gives
                // true, while 0 or a non-numeric value gives false.
                case FIELD_ALLOW_VOICE: allow_voice = (jsonObject.optInt(key) != 0); break;
                case FIELD_ALLOW_SCANNER: allow_scanner = (jsonObject.optInt(key) != 0); break;
            }
        }
    }

    /**
     * Reads the cursor's current row, which must include all six columns. getInt reads a NULL flag
     * as 0, which gives false.
     */
    User(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(FIELD_ID));
        name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
        token = cursor.getString(cursor.getColumnIndex(FIELD_TOKEN));
        depot = cursor.getInt(cursor.getColumnIndex(FIELD_DEPOT));
        allow_voice = (cursor.getInt(cursor.getColumnIndex(FIELD_ALLOW_VOICE)) != 0);
        allow_scanner = (cursor.getInt(cursor.getColumnIndex(FIELD_ALLOW_SCANNER)) != 0);
    }

    /**
     * Returns null when the table is empty. When it holds several rows, whichever row comes first
     * is used.
     */
    static User get() {
        User user = null;
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null
        );
        if (cursor.moveToFirst()) {
            user = new User(cursor);
        }
        cursor.close();
        return user;
    }

    void insert() {
        SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
        insert(db);
    }

    private ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_ID, id);
        values.put(FIELD_NAME, name);
        values.put(FIELD_TOKEN, token);
        values.put(FIELD_DEPOT, depot);
        values.put(FIELD_ALLOW_VOICE, (allow_voice ? 1 : 0));
        values.put(FIELD_ALLOW_SCANNER, (allow_scanner ? 1 : 0));
        return values;
    }

    @Override
    public void insert(SQLiteDatabase db) {
        db.insertWithOnConflict(TABLE_NAME, null, getValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    void delete() {
        SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
        delete(db);
    }

    private void delete(SQLiteDatabase db) {
        // The null where clause deletes every row in the table, not only the row with this user's
        // id.
        db.delete(TABLE_NAME, null, null);
    }

    void store() {
        SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
        store(db);
    }

    private void store(SQLiteDatabase db) {
        // Only the row with a matching user_id changes. If no row matches, nothing is written,
        // because this does not insert.
        db.update(TABLE_NAME, getValues(), FIELD_ID+"=?", new String[] { id });
    }

}
