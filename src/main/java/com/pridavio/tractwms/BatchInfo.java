/*
 * Stores and loads batch rows of a stock line in the batch_info table, or in batch_info_save when
 * the backup variant is chosen. Reads join the lines table so each BatchInfo also carries that
 * line's od_byweight and od_byblock flags. Writes go through insertOrReplace, which uses
 * replace-on-conflict and, unless told not to, stamps last_changed_stamp. backupAll and restoreAll
 * copy every row of one stockcode between the two tables by clearing the destination first and
 * then re-inserting each source row.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class BatchInfo extends DBThing {
    /**
     * Joining lines on stockcode provides the od_byweight and od_byblock columns that the Cursor
     * constructor reads, so every cursor handed to that constructor must come from a query that
     * uses this join.
     */
    private static final String[] joinTables = {
            "lines ON lines._id=batch_info.stockcode",
    };
    private static final String[] baseColumns = {
            "batch_info.*",
            "od_byweight",
            "od_byblock",
    };
    private static final String LOG_TAG = "BatchInfo";
    /**
     * Placeholder shown in the batch view while bbf is null; the view compares the label against
     * it to tell that no date is set yet.
     */
    static final String BBF_UNSET = "YYYY-MM-DD";

    Integer id;
    int stockcode;
    Double cases;
    int blocks;
    String store;
    String bay;
    String prodcode;
    String bbf;
    Long bbf_changed_stamp;
    private Long last_changed_stamp;
    boolean by_weight;
    boolean by_block;

    /**
     * A new batch has no id and null cases until its first insertOrReplace; its bbf starts from
     * the line's existing_bbf unless the line forces a fresh BBF entry.
     */
    BatchInfo(Line line) {
        stockcode = line.stockcode;
        store = line.store;
        bay = line.bay;
        prodcode = null;
        // Don't take note of existing bbf if we've specified to FORCE BBF
        bbf = (!line.force_bbf? line.existing_bbf : null);
    }

    BatchInfo(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        stockcode = cursor.getInt(cursor.getColumnIndex("stockcode"));
        cases = maybeNullDouble(cursor, "cases");
        blocks = cursor.getInt(cursor.getColumnIndex("blocks"));
        store = maybeNullString(cursor, "store");
        bay = maybeNullString(cursor, "bay");
        prodcode = maybeNullString(cursor, "prodcode");
        bbf = maybeNullString(cursor, "bbf");
        bbf_changed_stamp = maybeNullLong(cursor, "bbf_changed_stamp");
        last_changed_stamp = maybeNullLong(cursor, "last_changed_stamp");
        by_weight = cursor.getInt(cursor.getColumnIndex("od_byweight")) != 0;
        by_block = cursor.getInt(cursor.getColumnIndex("od_byblock")) != 0;
    }

    /**
     * Compares the row fields but not bbf_changed_stamp, last_changed_stamp or the two lines
     * flags; nulls match only nulls, and a null argument gives false.
     */
    boolean equals(BatchInfo bi) {
        return (bi != null
                && (id == null? bi.id == null : id.equals(bi.id))
                && stockcode == bi.stockcode
                && (cases == null? bi.cases == null : cases.equals(bi.cases))
                && blocks == bi.blocks
                && (store == null? bi.store == null : store.equals(bi.store))
                && (bay == null? bi.bay == null : bay.equals(bi.bay))
                && (prodcode == null? bi.prodcode == null : prodcode.equals(bi.prodcode))
                && (bbf == null? bi.bbf == null : bbf.equals(bi.bbf))
        );
    }

    private static String getTableName(Variant variant) {
        // Any variant other than backup maps to the live table.
        return variant == Variant.backup? "batch_info_save" : "batch_info";
    }

    static BatchInfo get(int id) {
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        String where = "batch_info._id=?";
        String[] args = {String.valueOf(id)};
        Cursor c = db.query(
                "batch_info LEFT JOIN " + TextUtils.join(" LEFT JOIN ", joinTables),
                baseColumns, where, args, null, null, null);
        BatchInfo obj = null;
        // Returns null when no row has this id.
        if (c.moveToFirst()) {
            obj = new BatchInfo(c);
        }
        c.close();
        return obj;
    }

    static Cursor getAllCursor(int stockcode) {
        return getAllCursor(stockcode, Variant.live);
    }

    static Cursor getAllCursor(int stockcode, Variant variant) {
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        String where = "batch_info.stockcode=?";
        String[] args = {String.valueOf(stockcode)};
        String order = "_id DESC";
        // Aliasing either table as batch_info lets the same where clause, the "batch_info.*"
        // column and the join work for both variants; rows come back highest _id first.
        String aliased = getTableName(variant) + " AS batch_info LEFT JOIN " + TextUtils.join(" LEFT JOIN ", joinTables);
        return db.query(aliased, baseColumns, where, args, null, null, order);
    }

    static ArrayList<BatchInfo> getAll(int stockcode) {
        return getAll(stockcode, Variant.live);
    }

    static ArrayList<BatchInfo> getAll(int stockcode, Variant variant) {
        ArrayList<BatchInfo> list = new ArrayList<>();
        Cursor c = getAllCursor(stockcode, variant);
        if (c.moveToFirst()) {
            do {
                // do/while after moveToFirst adds every row, and leaves the list empty when the
                // cursor has none.
                list.add(new BatchInfo(c));
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    static int getCount(int stockcode) {
        return getCount(stockcode, Variant.live);        
    }

    static int getCount(int stockcode, Variant variant) {
        return DB.sharedInstance.getCount(getTableName(variant), "stockcode", stockcode);
    }

    JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("stockcode", stockcode);
        // org.json drops a key whose value is null, so null cases, bbf or stamps are left out of
        // the object rather than written as null.
        obj.put("cases", cases);
        obj.put("blocks", blocks);
        obj.put("store", store);
        obj.put("bay", bay);
        if (prodcode != null) {
            obj.put("prodcode", prodcode);
        }
        obj.put("bbf", bbf);
        obj.put("bbf_changed_stamp", bbf_changed_stamp);
        obj.put("last_changed_stamp", last_changed_stamp);
        return obj;
    }

    private static void deleteAll(SQLiteDatabase db, int stockcode, Variant variant) {
        db.delete(getTableName(variant), "stockcode=?", new String[]{String.valueOf(stockcode)});
    }

    private static void copyAll(int stockcode, Variant source, Variant dest) {
        SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
        // Clearing the destination first means rows that exist only there do not survive the copy.
        deleteAll(db, stockcode, dest);
        for (BatchInfo bi : getAll(stockcode, source)) {
            // Passing false keeps each row's own last_changed_stamp, and each row keeps its _id,
            // so a restore brings back the same ids and stamps.
            bi.insertOrReplace(db, dest, false);
        }
    }

    static void backupAll(int stockcode) {
        copyAll(stockcode, Variant.live, Variant.backup);
    }

    static void restoreAll(int stockcode) {
        copyAll(stockcode, Variant.backup, Variant.live);
    }

    void insertOrReplace() {
        insertOrReplace(DB.sharedInstance.getWritableDatabase(), Variant.live);
    }

    void insertOrReplace(Variant variant) {
        insertOrReplace(DB.sharedInstance.getWritableDatabase(), variant);
    }

    private void insertOrReplace(SQLiteDatabase db, Variant variant) {
        insertOrReplace(db, variant, true);
    }

    private void insertOrReplace(SQLiteDatabase db, Variant variant, boolean update_stamp) {
        ContentValues values = new ContentValues();
        // A null id is written as a null _id, so the database picks the row id; a set id makes
        // CONFLICT_REPLACE overwrite the row with that id.
        values.put("_id", id);
        values.put("stockcode", stockcode);
        values.put("cases", cases);
        values.put("blocks", blocks);
        values.put("store", store);
        values.put("bay", bay);
        values.put("prodcode", prodcode);
        values.put("bbf", bbf);
        values.put("bbf_changed_stamp", bbf_changed_stamp);
        if (update_stamp) {
            last_changed_stamp = System.currentTimeMillis();
        }
        values.put("last_changed_stamp", last_changed_stamp);
        long rowInserted = db.insertWithOnConflict(getTableName(variant), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on failure, otherwise the row id, which a new batch
        // adopts so later saves replace the same row.
        if (id == null && rowInserted != -1) {
            id = (int) rowInserted;
        }
    }

    void delete() {
        // An unsaved batch has no row to delete.
        if (id == null) {
            return;
        }
        SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
        db.delete("batch_info", "_id=?", new String[]{id.toString()});
    }
}
