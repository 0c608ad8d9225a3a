package com.pridavio.tractwms;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The open helper under DB, with the table helpers its callers share.
 */
abstract class BaseDB extends SQLiteOpenHelper {

    BaseDB(Context context, String name, int version) {
        super(context, name, null, version);
    }

    void clear(String table) {
        clear(getWritableDatabase(), table);
    }

    /**
     * Deletes every row and keeps the table.
     */
    void clear(SQLiteDatabase db, String table) {
        db.delete(table, null, null);
    }

    int getCount(String table, String column, int value) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table,
                column + "=?", new String[] { String.valueOf(value) });
    }
}
