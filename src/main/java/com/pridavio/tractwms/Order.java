/*
 * Holds one order and converts between three forms: a JSON object whose keys carry an "order_"
 * prefix, a row of the orders table left-joined to its lock, and a row written back to that table.
 * get and getAllCursor read through the join, so lock_user_id and lock_time are filled only when a
 * matching ORDER lock exists. JSON parsing never sets the lock fields, and insert never writes
 * them. buildQuantity formats the case and pallet counts for display.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

class Order extends DBThing implements DBType {
	private static final String LOG_TAG = "Order";
	int orderno;
	String supcode;
	private String rocomments;
	String order_date;
	private String order_fullname;
	private String order_username;
	String expected_date;
	int lines;
	double totcases;
	private double pallets;
	private double plus_cases;
	private double weight;
	private int dispqty;
	private int depot;
	String lock_user_id;
	private String lock_time;
	private static final String JSON_KEY_ORDERNO = "order_orderno";
	/**
	 * Appended after "orders LEFT JOIN"; it matches locks whose lock_thing is ORDER and whose
	 * lock_thing_id equals the order's _id.
	 */
	private static final String[] joinTables = { "locks ON locks.lock_thing='ORDER' AND locks.lock_thing_id=orders._id" };
	private static final String[] baseColumns = { "orders.*",
			"locks.lock_user_id", "locks.lock_time" };

	Order(JSONObject o) {
		initFromJSONObject(o);
	}

	/**
	 * Copies only the keys it knows, so unknown keys are skipped and absent keys leave fields
	 * unchanged. A partial object therefore updates only what it carries, and null input does
	 * nothing. A value that cannot be read as a number becomes 0 through optInt and NaN through
	 * optDouble.
	 */
	@Override
	public void initFromJSONObject(JSONObject o) {
		if (o == null)
			return;
		Iterator<String> i = o.keys();
		while (i.hasNext()) {
			String k = i.next();

			switch (k) {
			case JSON_KEY_ORDERNO:
				orderno = o.optInt(k);
				break;
			case "order_supcode":
				supcode = o.optString(k);
				break;
			case "order_rocomments":
				rocomments = o.optString(k);
				break;
			case "order_order_date":
				order_date = o.optString(k);
				break;
			case "order_order_fullname":
				order_fullname = o.optString(k);
				break;
			case "order_order_username":
				order_username = o.optString(k);
				break;
			case "order_expected_date":
				expected_date = o.optString(k);
				break;
			case "order_lines":
				lines = o.optInt(k);
				break;
			case "order_totcases":
				totcases = o.optDouble(k);
				break;
			case "order_pallets":
				pallets = o.optDouble(k);
				break;
			case "order_plus_cases":
				plus_cases = o.optDouble(k);
				break;
			case "order_weight":
				weight = o.optDouble(k);
				break;
			case "order_dispqty":
				dispqty = o.optInt(k);
				break;
			case "order_depot":
				depot = o.optInt(k);
				break;
			}
		}
	}

	/**
	 * Reads the current row of a cursor from get or getAllCursor; the order number comes from _id
	 * because insert stores it there. When no lock row joined, the lock columns may be null.
	 */
	Order(Cursor cursor) {
		orderno = cursor.getInt(cursor.getColumnIndex("_id"));
		supcode = cursor.getString(cursor.getColumnIndex("order_supcode"));
		rocomments = cursor.getString(cursor
				.getColumnIndex("order_rocomments"));
		order_date = cursor
				.getString(cursor.getColumnIndex("order_order_date"));
		order_fullname = cursor.getString(cursor
				.getColumnIndex("order_order_fullname"));
		order_username = cursor.getString(cursor
				.getColumnIndex("order_order_username"));
		expected_date = cursor.getString(cursor
				.getColumnIndex("order_expected_date"));
		lines = cursor.getInt(cursor.getColumnIndex("order_lines"));
		totcases = cursor.getDouble(cursor.getColumnIndex("order_totcases"));
		pallets = cursor.getDouble(cursor.getColumnIndex("order_pallets"));
		plus_cases = cursor.getDouble(cursor.getColumnIndex("order_plus_cases"));
		weight = cursor.getDouble(cursor.getColumnIndex("order_weight"));
		dispqty = cursor.getInt(cursor.getColumnIndex("order_dispqty"));
		depot = cursor.getInt(cursor.getColumnIndex("order_depot"));
		lock_user_id = maybeNullString(cursor, "lock_user_id");
		lock_time = maybeNullString(cursor, "lock_time");
	}

	/**
	 * Returns the order with that number and its lock, or null when no row matches; the cursor is
	 * closed before returning.
	 */
	static Order get(int orderno) {
		SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
		Cursor cursor = db.query("orders" + " LEFT JOIN "
				+ TextUtils.join(" LEFT JOIN ", joinTables), baseColumns,
				"orders._id=?", new String[] { String.valueOf(orderno) }, null,
				null, null);
		Order order = cursor.moveToFirst() ? new Order(cursor) : null;
		cursor.close();
		return order;
	}

	/**
	 * Unlike get, this returns the open cursor over one depot's orders, sorted by orderBy; the
	 * caller owns it and must close it.
	 */
	static Cursor getAllCursor(SQLiteDatabase db, int depot, String orderBy) {
		return db.query("orders" + " LEFT JOIN "
				+ TextUtils.join(" LEFT JOIN ", joinTables), baseColumns,
				"orders.order_depot=?", new String[] { String.valueOf(depot) },
				null, null, orderBy);
	}

	void insert() {
		insert(DB.sharedInstance.getWritableDatabase());
	}

	@Override
	public void insert(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();

		cv.put("_id", orderno);
		cv.put("order_supcode", supcode);
		cv.put("order_rocomments", rocomments);
		cv.put("order_order_date", order_date);
		cv.put("order_order_fullname", order_fullname);
		cv.put("order_order_username", order_username);
		cv.put("order_expected_date", expected_date);
		cv.put("order_lines", lines);
		cv.put("order_totcases", totcases);
		cv.put("order_pallets", pallets);
		cv.put("order_plus_cases", plus_cases);
		cv.put("order_weight", weight);
		cv.put("order_dispqty", dispqty);
		cv.put("order_depot", depot);

		db.insertWithOnConflict("orders", null, cv,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Joins the non-zero parts with a space. Totcases 12 with pallets 0 gives only the Cases part,
	 * and both zero give an empty string. A NaN from optDouble also fails the > 0 test and is left
	 * out.
	 */
	String buildQuantity() {
		ArrayList<String> quantity = new ArrayList<String>();
		if (totcases > 0)
			quantity.add("Cases: " + Utils.fmtNum(totcases));
		if (pallets > 0)
			quantity.add("Pallets: " + Utils.fmtNum(pallets));
		return TextUtils.join(" ", quantity);
	}

}
