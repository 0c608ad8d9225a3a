/*
 * Keeps per-stock-code totals (cases, blocks and a change time) in SQLite, with a second table
 * holding a backup copy of each row. Reads return one row by stock code or every live row ordered
 * by stock code. Writes go through insertOrReplace, which replaces the existing row when the
 * insert hits a constraint conflict. backup() copies the current values into the backup table and
 * restore() copies them back to live. Both keep the stored stamp unchanged, and both also copy the
 * code's batch rows through BatchInfo.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class LineInfo extends DBThing {
    private final static String LOG_TAG = "LineInfo";
    int stockcode;
    double total_cases;
    int total_blocks;
    /**
     * Boxed so that a row with no recorded change time can be held as null. When insertOrReplace
     * sets it, it holds milliseconds since the epoch.
     */
    Long last_changed_stamp;

    LineInfo(int stockcode) {
        this.stockcode = stockcode;
    }

    LineInfo(Cursor c) {
        stockcode = c.getInt(c.getColumnIndex("stockcode"));
        total_cases = c.getDouble(c.getColumnIndex("total_cases"));
        total_blocks = c.getInt(c.getColumnIndex("total_blocks"));
        last_changed_stamp = maybeNullLong(c, "last_changed_stamp");
    }

    private static String getTableName(Variant variant) {
        // Every variant other than backup, live included, maps to the live table.
        return variant == Variant.backup ? "line_info_save" : "line_info";
    }

    static LineInfo get(int stockcode) {
        return get(stockcode, Variant.live);
    }

    /**
     * Returns null when no row matches. If several rows match, only the first is read. The cursor
     * is closed before returning.
     */
    static LineInfo get(int stockcode, Variant variant) {
        final SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        Cursor c = db.query(
                getTableName(variant),
                null,
                "stockcode=?",
                new String[]{String.valueOf(stockcode)},
                null,
                null,
                null);

        LineInfo ret = null;
        if (c.moveToFirst()) {
            ret = new LineInfo(c);
        }
        c.close();
        return ret;
    }

    /**
     * Always reads the live table, ordered by stockcode. The caller owns the returned cursor and
     * must close it.
     */
    static Cursor getAllCursor() {
        return DB.sharedInstance.getReadableDatabase().query(
                "line_info",
                null,
                null,
                null,
                null,
                null,
                "stockcode"
        );
    }

    /**
     * Returns an empty list, never null, when the table has no rows.
     */
    static ArrayList<LineInfo> getAll() {
        ArrayList<LineInfo> ret = new ArrayList<>();
        Cursor c = getAllCursor();
        if (c.moveToFirst()) {
            do {
                ret.add(new LineInfo(c));
            } while (c.moveToNext());
        }
        c.close();
        return ret;
    }

    JSONObject toJSON() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("stockcode", stockcode);
        ret.put("total_cases", total_cases);
        ret.put("total_blocks", total_blocks);
        // JSONObject.put with a null value adds no key, so a line that has never been saved has no
        // last_changed_stamp in its JSON.
        ret.put("last_changed_stamp", last_changed_stamp);
        return ret;
    }

    static void delete(int stockcode, Variant variant) {
        DB.sharedInstance.getWritableDatabase().delete(
                getTableName(variant),
                "stockcode=?",
                new String[]{String.valueOf(stockcode)});
    }

    /**
     * Deletes the target row first, so a missing source row leaves the target empty rather than
     * stale. The stamp is carried over as it is (false).
     */
    private static void copy(int stockcode, Variant from, Variant to) {
        delete(stockcode, to);
        LineInfo info = get(stockcode, from);
        if (info != null) {
            info.insertOrReplace(to, false);
        }
    }

    /**
     * Clears any earlier backup row for this code, then writes the current in-memory values with
     * their stamp untouched. The batches are backed up last.
     */
    void backup() {
        delete(stockcode, Variant.backup);
        insertOrReplace(Variant.backup, false);
        BatchInfo.backupAll(stockcode);
    }

    /**
     * If there is no backup row, copy still deletes the live row, so after restore the line has no
     * info.
     */
    static void restore(int stockcode) {
        copy(stockcode, Variant.backup, Variant.live);
        BatchInfo.restoreAll(stockcode);
    }

    /**
     * The normal save path: writes to the live table and sets the stamp to the current time.
     */
    void insertOrReplace() {
        insertOrReplace(DB.sharedInstance.getWritableDatabase());
    }

    private void insertOrReplace(Variant variant, boolean changeStamp) {
        insertOrReplace(DB.sharedInstance.getWritableDatabase(), variant, changeStamp);
    }

    @SuppressWarnings("unused")
    private void insertOrReplace(SQLiteDatabase db) {
        insertOrReplace(db, Variant.live);
    }

    private void insertOrReplace(SQLiteDatabase db, Variant variant) {
        insertOrReplace(db, variant, true);
    }

    /**
     * When changeStamp is true, this object's own field is updated too, so the caller sees the
     * saved time. When it is false, the stamp loaded by get() is written unchanged, so a backup
     * copy carries the same stamp as its live row.
     */
    private void insertOrReplace(SQLiteDatabase db, Variant variant, boolean changeStamp) {
        ContentValues values = new ContentValues();
        values.put("stockcode", stockcode);
        values.put("total_cases", total_cases);
        values.put("total_blocks", total_blocks);
        if (changeStamp) {
            last_changed_stamp = System.currentTimeMillis();
        }
        values.put("last_changed_stamp", last_changed_stamp);
        db.insertWithOnConflict(getTableName(variant), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
