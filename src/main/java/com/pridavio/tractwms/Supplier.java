/*
 * Holds one supplier record and converts it between JSON, the local suppliers table and display
 * text. OrdersService.import_array builds instances from JSON elements and calls insert(db), and
 * get(code) reads one row back by code for display. Each FIELD_ constant serves both as the JSON
 * key and as the column name, so the two sides match by construction.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class Supplier implements DBType {
    static final String TABLE_NAME = "suppliers";

    private static final String FIELD_CODE = "supplier_code";
    private static final String FIELD_NAME = "supplier_name";
    private static final String FIELD_PHONE = "supplier_telephone";
    private static final String FIELD_ADD1 = "supplier_add1";
    private static final String FIELD_ADD2 = "supplier_add2";
    private static final String FIELD_ADD3 = "supplier_add3";
    private static final String FIELD_ADD4 = "supplier_add4";
    private static final String FIELD_POSTCODE = "supplier_postcode";

    static final String LOG_TAG = "Supplier";

    String code;
    String name;
    String phone;
    String add1;
    String add2;
    String add3;
    String add4;
    String postcode;

    Supplier(JSONObject jsonObject) {
        initFromJSONObject(jsonObject);
    }

    @Override
    public void initFromJSONObject(JSONObject jsonObject) {
        // Only keys present in the JSON are set; unknown keys are ignored and absent ones, or
        // ones sent as null, stay null.
        if (null == jsonObject) return;
        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            String key = it.next();
            if (jsonObject.isNull(key)) continue;
            switch (key) {
                // optString returns non-string values in string form, so a numeric code 42 is
                // stored as "42".
                case FIELD_CODE: code = jsonObject.optString(key); break;
                case FIELD_NAME: name = jsonObject.optString(key); break;
                case FIELD_PHONE: phone = jsonObject.optString(key); break;
                case FIELD_ADD1: add1 = jsonObject.optString(key); break;
                case FIELD_ADD2: add2 = jsonObject.optString(key); break;
                case FIELD_ADD3: add3 = jsonObject.optString(key); break;
                case FIELD_ADD4: add4 = jsonObject.optString(key); break;
                case FIELD_POSTCODE: postcode = jsonObject.optString(key); break;
            }
        }
    }

    /**
     * Reads the cursor's current row. The cursor must contain all eight columns, as the full-row
     * query in get does, or getColumnIndex returns -1 and the read fails.
     */
    Supplier(Cursor cursor) {
        code = cursor.getString(cursor.getColumnIndex(FIELD_CODE));
        name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
        phone = cursor.getString(cursor.getColumnIndex(FIELD_PHONE));
        add1 = cursor.getString(cursor.getColumnIndex(FIELD_ADD1));
        add2 = cursor.getString(cursor.getColumnIndex(FIELD_ADD2));
        add3 = cursor.getString(cursor.getColumnIndex(FIELD_ADD3));
        add4 = cursor.getString(cursor.getColumnIndex(FIELD_ADD4));
        postcode = cursor.getString(cursor.getColumnIndex(FIELD_POSTCODE));
    }

    /**
     * Returns null when no row has this code. When several rows match, only the first is used.
     */
    static Supplier get(String code) {
        Supplier supplier = null;
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                FIELD_CODE+"=?",
                new String[] { code },
                null,
                null,
                null
        );
        if (cursor.moveToFirst()) {
            supplier = new Supplier(cursor);
        }
        // Closing here is possible because the Supplier already holds its own strings read from
        // the row.
        cursor.close();
        return supplier;
    }

    void insert() {
        SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
        insert(db);
    }

    @Override
    public void insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(FIELD_CODE, code);
        values.put(FIELD_NAME, name);
        values.put(FIELD_PHONE, phone);
        values.put(FIELD_ADD1, add1);
        values.put(FIELD_ADD2, add2);
        values.put(FIELD_ADD3, add3);
        values.put(FIELD_ADD4, add4);
        values.put(FIELD_POSTCODE, postcode);
        // CONFLICT_REPLACE makes a row that breaks a uniqueness constraint replace the existing
        // row instead of failing the insert.
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Null and empty parts are skipped. With add1 "A", add2 null and postcode "P" the result is
     * "A\nP", and with every part empty it is "".
     */
    String buildAddress() {
        List<String> output = new ArrayList<>();
        String[] components = { add1, add2, add3, add4, postcode };
        for (String component : components) {
            if (component != null && !component.isEmpty())
                output.add(component);
        }
        return TextUtils.join("\n", output);
    }
}
