/*
 * Holds the editable details of one order in one of two tables chosen by Variant: backup uses
 * order_info_save, and every other variant uses order_info. get reads only the live table.
 * insertOrReplace writes a row and stamps last_changed_stamp with the current time, while backup
 * first deletes the saved row and then copies the current fields without touching the stamp.
 * toJSON builds the upload form, adding the order's supcode and the logged-in depot.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

class OrderInfo extends DBThing {
	private static final String LOG_TAG = "OrderInfo";
	int order_no;
	String delivery_sheet_no;
	/**
	 * Boxed types let a missing temperature stay null; toJSON then sends JSONObject.NULL for it.
	 */
	Integer chilled_temp;
	Integer frozen_temp;
	String notes;
	String missing_line_marker;
	Long uploaded_stamp;
	Long last_changed_stamp;
	private static final String JSON_KEY_DEPOT = "depot";
	private static final String JSON_KEY_SUPCODE = "supcode";

	OrderInfo(int orderno) {
		order_no = orderno;
	}

	private OrderInfo(Cursor cursor) {
		order_no = cursor.getInt(cursor.getColumnIndex("orderno"));
		delivery_sheet_no = cursor.getString(cursor
				.getColumnIndex("delivery_sheet_no"));
		chilled_temp = maybeNullInt(cursor, "chilled_temp");
		frozen_temp = maybeNullInt(cursor, "frozen_temp");
		notes = cursor.getString(cursor.getColumnIndex("notes"));
		missing_line_marker = cursor.getString(cursor
				.getColumnIndex("missing_line_marker"));
		uploaded_stamp = maybeNullLong(cursor, "uploaded_stamp");
		last_changed_stamp = maybeNullLong(cursor, "last_changed_stamp");
	}

	/**
	 * Any variant other than backup, including null, maps to the live table.
	 */
	private static String getTableName(Variant variant) {
		return variant == Variant.backup ? "order_info_save" : "order_info";
	}

	static OrderInfo get(int orderno) {
		Cursor cursor = DB.sharedInstance.getReadableDatabase().query(
				"order_info", null, "orderno=?",
				new String[] { String.valueOf(orderno) }, null, null, null);
		OrderInfo orderInfo = cursor.moveToFirst() ? new OrderInfo(cursor)
				: null;
		cursor.close();
		return orderInfo;
	}

	void delete(Variant variant) {
		delete(DB.sharedInstance.getWritableDatabase(), variant);
	}

	void delete(SQLiteDatabase db, Variant variant) {
		db.delete(getTableName(variant), "orderno=?",
				new String[] { String.valueOf(order_no) });
	}

	/**
	 * Deletes this order's saved row first, then writes the current fields. Passing false keeps
	 * last_changed_stamp at its live value rather than the time of the backup.
	 */
	void backup() {
		SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
		delete(db, Variant.backup);
		insertOrReplace(db, Variant.backup, false);
	}

	/**
	 * The supcode comes from the matching Order row, or is JSONObject.NULL if there is none;
	 * newlines in notes become spaces, and uploaded_stamp is not sent. org.json drops a key put
	 * with a null value, so a null delivery_sheet_no, missing_line_marker or last_changed_stamp
	 * leaves that key out.
	 */
	JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		Order order = Order.get(order_no);
		jo.put(JSON_KEY_SUPCODE, order == null ? JSONObject.NULL
				: order.supcode);
		jo.put("orderno", order_no);
		jo.put("delivery_sheet_no", delivery_sheet_no);
		jo.put("chilled_temp",
				(chilled_temp == null) ? JSONObject.NULL : chilled_temp);
		jo.put("frozen_temp",
				(frozen_temp == null) ? JSONObject.NULL : frozen_temp);
		jo.put("notes", notes.replaceAll("\n", " "));
		jo.put("missing_line_marker", missing_line_marker);
		jo.put("last_changed_stamp", last_changed_stamp);
		Depot depot = LoginService.get().getDepot();
		jo.put(JSON_KEY_DEPOT, depot == null ? JSONObject.NULL : depot.num);
		return jo;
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

	/**
	 * When setStamp is true, the field is overwritten with the current time before saving, so the
	 * object and the row share the new stamp.
	 */
	private void insertOrReplace(SQLiteDatabase db, Variant variant,
			boolean setStamp) {
		ContentValues cv = new ContentValues();
		cv.put("orderno", order_no);
		cv.put("delivery_sheet_no", delivery_sheet_no);
		cv.put("chilled_temp", chilled_temp);
		cv.put("frozen_temp", frozen_temp);
		cv.put("notes", notes);
		cv.put("missing_line_marker", missing_line_marker);
		cv.put("uploaded_stamp", uploaded_stamp);
		if (setStamp)
			last_changed_stamp = System.currentTimeMillis();
		cv.put("last_changed_stamp", last_changed_stamp);

		db.insertWithOnConflict(getTableName(variant), null, cv,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

}
