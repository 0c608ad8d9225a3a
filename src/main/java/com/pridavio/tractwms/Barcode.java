package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * A barcode of a product on an order's lines, loaded from server JSON into the barcodes table.
 */
class Barcode implements DBType {
    static final String LOG_TAG = "Barcode";

    int stockcode;
    String type;
    String barcode;

    Barcode(JSONObject json) {
        initFromJSONObject(json);
    }

    /**
     * Unknown keys are ignored; missing keys leave fields at their defaults.
     */
    @Override
    public void initFromJSONObject(JSONObject json) {
        if (json == null) {
            return;
        }
        for (Iterator<String> iter = json.keys(); iter.hasNext();) {
            String key = iter.next();
            switch (key) {
                case "bc_stockcode":
                    stockcode = json.optInt(key);
                    break;
                case "bc_type":
                    type = json.optString(key);
                    break;
                case "bc_barcode":
                    barcode = json.optString(key);
                    break;
            }
        }
    }

    @Override
    public void insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("bc_stockcode", stockcode);
        values.put("bc_type", type);
        values.put("bc_barcode", barcode);
        db.insertWithOnConflict("barcodes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
