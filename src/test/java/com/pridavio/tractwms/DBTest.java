package com.pridavio.tractwms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

public class DBTest extends AppTestBase {

    /** What each step from version i - 1 to i added, undone: UNDO[i - 3]. */
    private static final String[] UNDO = {
        "DROP TABLE order_info_save",
        "ALTER TABLE lines DROP COLUMN od_blockspercase",
        "DROP TABLE batch_info;CREATE TABLE batch_info (id INTEGER, old TEXT);DROP TABLE batch_info_save",
        "DROP TABLE messages",
        "ALTER TABLE lines DROP COLUMN od_weightvariance",
        "ALTER TABLE batch_info DROP COLUMN bbf_changed_stamp;ALTER TABLE batch_info_save DROP COLUMN bbf_changed_stamp",
        "ALTER TABLE lines DROP COLUMN od_brand",
        "ALTER TABLE batch_info DROP COLUMN prodcode;ALTER TABLE lines DROP COLUMN od_force_production_code",
        "ALTER TABLE batch_info_save DROP COLUMN prodcode",
        "DROP TABLE pendingnotes",
        "DROP TABLE barcodes;CREATE TABLE barcodes (bc_stockcode INTEGER, bc_type TEXT, bc_barcode TEXT)",
    };

    static Map<String, Set<String>> schema(SQLiteDatabase db) {
        Map<String, Set<String>> tables = new TreeMap<>();
        try (Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null)) {
            while (t.moveToNext()) {
                Set<String> columns = new TreeSet<>();
                try (Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null)) {
                    while (c.moveToNext()) columns.add(c.getString(1));
                }
                tables.put(t.getString(0), columns);
            }
        }
        return tables;
    }

    private static String value(SQLiteDatabase db, String sql) {
        return DatabaseUtils.stringForQuery(db, sql, null);
    }

    private static SQLiteDatabase currentSchema() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        Method create = DB.class.getDeclaredMethod("createTables", SQLiteDatabase.class);
        create.setAccessible(true);
        create.invoke(DB.sharedInstance, db);
        return db;
    }

    @Test
    public void freshInstallCreatesEveryTableWithItsColumns() throws Exception {
        SQLiteDatabase expected = SQLiteDatabase.create(null);
        for (Class<?> table : DB.class.getDeclaredClasses()) {
            for (Field f : table.getDeclaredFields()) {
                if (f.getName().endsWith("ableName")) {
                    expected.execSQL("CREATE TABLE " + f.get(null) + table.getDeclaredField("createTable").get(null));
                }
            }
        }
        assertEquals(18, schema(expected).size());
        assertEquals(schema(expected), schema(DB.sharedInstance.getReadableDatabase()));
        expected.close();
    }

    @Test
    public void upgradesEachOldVersionStepByStepAndRebuildsOlderOnes() throws Exception {
        Map<String, Set<String>> fresh = schema(DB.sharedInstance.getReadableDatabase());
        for (int v = 2; v <= 12; v++) {
            SQLiteDatabase db = currentSchema();
            for (int i = 13; i > v; i--) {
                for (String sql : UNDO[i - 3].split(";")) {
                    if (!sql.isEmpty()) db.execSQL(sql);
                }
            }
            db.execSQL("INSERT INTO orders (_id, order_supcode) VALUES (5001, 'SUP" + v + "')");
            db.execSQL("INSERT INTO lines (_id, od_quantity) VALUES (7, 2.5)");
            db.execSQL("INSERT INTO barcodes VALUES (7, 'EAN', '501')");
            DB.sharedInstance.onUpgrade(db, v, 13);
            assertEquals("from " + v, fresh, schema(db));
            assertEquals("SUP" + v, value(db, "SELECT order_supcode FROM orders WHERE _id=5001"));
            assertEquals("2.5", value(db, "SELECT od_quantity FROM lines WHERE _id=7"));
            assertEquals("7 EAN 501", value(db, "SELECT bc_stockcode||' '||bc_type||' '||bc_barcode FROM barcodes"));
            db.close();
        }

        SQLiteDatabase old = currentSchema();
        old.execSQL("CREATE TABLE junk (x)");
        old.execSQL("INSERT INTO orders (_id) VALUES (5001)");
        DB.sharedInstance.onUpgrade(old, 1, 13);
        assertEquals(fresh, schema(old));
        assertEquals("0", value(old, "SELECT COUNT(*) FROM orders"));
        old.close();

        SQLiteDatabase newer = SQLiteDatabase.create(null);
        newer.execSQL("CREATE TABLE junk (x)");
        DB.sharedInstance.onUpgrade(newer, 13, 13);
        DB.sharedInstance.onUpgrade(newer, 14, 13);
        assertEquals(Collections.singletonMap("junk", Collections.singleton("x")), schema(newer));
        newer.close();
    }

    @Test
    public void logoutClearsAllButFieldsAndPendingNotes() {
        SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
        Map<String, Set<String>> tables = schema(db);
        for (Map.Entry<String, Set<String>> table : tables.entrySet()) {
            ContentValues row = new ContentValues();
            for (String column : table.getValue()) row.put(column, 1);
            db.insertOrThrow(table.getKey(), null, row);
        }
        DB.sharedInstance.logout();
        for (String table : tables.keySet()) {
            boolean kept = table.equals("fields") || table.equals("pendingnotes");
            assertEquals(table, kept ? 1 : 0, DatabaseUtils.queryNumEntries(db, table));
        }
        assertTrue(tables.containsKey("pendingnotes"));
    }
}
