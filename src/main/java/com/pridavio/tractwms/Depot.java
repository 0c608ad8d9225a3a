/*
 * Moves depot rows, each a number and a name, between server JSON, the local "depots" table and
 * Java objects. initFromJSONObject fills the fields from a response, insert writes them with
 * conflict replacement, and the static lookups read them back through DB.sharedInstance.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

class Depot implements DBType
{
    static final String LOG_TAG = "Depot";

    int     num;
    String  name;

    Depot(JSONObject JSON)
    {
        initFromJSONObject(JSON);
    }

    /**
     * Reads only the depot_num and depot_name keys and ignores all others. A missing key leaves
     * its field as it was, and a null object leaves both fields unset.
     */
    @Override
    public void initFromJSONObject(JSONObject JSON)
    {
        if (JSON == null)
            return;

        for (Iterator<String> iter = JSON.keys(); iter.hasNext();)
        {
            String  key = iter.next();

            switch (key)
            {
                case "depot_num":
                    num = JSON.optInt(key);
                    break;
                case "depot_name":
                    name = JSON.optString(key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the row the cursor is already on, so callers must position it first, and the query
     * must select both columns.
     */
    private Depot(Cursor cursor)
    {
        num = cursor.getInt(cursor.getColumnIndex("depot_num"));
        name = cursor.getString(cursor.getColumnIndex("depot_name"));
    }

    static Depot get(int num)
    {
        return getBy("depot_num", num);
    }

    static Depot getBy(String column, int num)
    {
        return getBy(column, String.valueOf(num));
    }

    /**
     * The column name goes into the SQL text, while the value is bound as a parameter. Returns the
     * first matching row, or null when nothing matches.
     */
    static Depot getBy(String column, String value)
    {
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        String tableName = "depots";
        String condition = column + "=?";
        String[] params = { value };

        Depot depot = null;
        Cursor cursor = db.query(tableName, null, condition, params,
                                 null, null, null);

        if (cursor.moveToFirst())
            depot = new Depot(cursor);

        cursor.close();

        return depot;
    }

    /**
     * Returns every depot sorted by name, or an empty list when the table has no rows.
     */
    static ArrayList<Depot> getAll()
    {
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        String tableName = "depots";
        String orderBy = "depot_name";

        ArrayList<Depot> list = new ArrayList<>();
        Cursor cursor = db.query(tableName, null, null, null, null, null, orderBy);

        if (cursor.moveToFirst())
        {
            do {
                list.add(new Depot(cursor));
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    void insert()
    {
        SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
        insert(db);
    }

    /**
     * CONFLICT_REPLACE makes a repeated insert overwrite the clashing row rather than fail, so
     * saving a downloaded depot again refreshes it.
     */
    @Override
    public void insert(SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put("depot_num", num);
        values.put("depot_name", name);

        db.insertWithOnConflict("depots", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
