/*
 * Defines the app's local SQLite schema, its version steps and the one shared instance the app
 * opens it through. Each nested class holds a table name, its column names and a column list that
 * is pasted straight after CREATE TABLE plus the name. A new database gets every current table at
 * once in createTables. An existing one at version 2 or above is moved forward by running rows of
 * changes in order, while anything older is dropped and rebuilt. logout and deleteAllInfo empty
 * tables but keep them, whereas wipe drops every table and recreates them.
 */
package com.pridavio.tractwms;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

/**
 * getWritableDatabase, close and clear used below come from BaseDB.
 */
class DB extends BaseDB {

	/**
	 * Raising this needs one new row appended to changes, because onUpgrade reads rows up to index
	 * databaseVersion - 1 - minUpgradeVersion (13 - 1 - 2 = 10, the last of the eleven rows).
	 */
	private final static int databaseVersion = 13;
	/**
	 * Versions below this have no row in changes, so onUpgrade rebuilds them from scratch.
	 */
	private final static int minUpgradeVersion = 2;
	
	/*
	 *	Changes are stored between <minUpgradeVersion> and <databaseVersion>,
	 * where each index is the old version minus <minUpgradeVersion>.
	 */
	private final static String changes[][] = {
		{ "CREATE TABLE " + OrderInfo.backupTableName + OrderInfo.createTable },			//  2 ==> 3
		{ "ALTER TABLE " + Lines.tableName + " ADD COLUMN " +
				Lines.blockspercase + " INTEGER" },											//  3 ==> 4
		{ 
			"DROP TABLE IF EXISTS " + LineInfo.tableName,
			"CREATE TABLE " + LineInfo.tableName + LineInfo.createTable,
			"DROP TABLE IF EXISTS " + LineInfo.backupTableName,
			"CREATE TABLE " + LineInfo.backupTableName + LineInfo.createTable,
			"DROP TABLE IF EXISTS " + BatchInfo.tableName,
			"CREATE TABLE " + BatchInfo.tableName + BatchInfo.createTable_pre_8,
			"DROP TABLE IF EXISTS " + BatchInfo.backupTableName,
			"CREATE TABLE " + BatchInfo.backupTableName + BatchInfo.createTable_pre_8,
		},																					//  4 ==> 5
		{ "CREATE TABLE " + Messages.tableName + Messages.createTable,
		},																					//  5 ==> 6
		{ "ALTER TABLE " + Lines.tableName + " ADD COLUMN " +
				Lines.weightvariance + " REAL" },											//  6 ==> 7
		{ 
			"ALTER TABLE " + BatchInfo.tableName + " ADD COLUMN " +
					BatchInfo.bbf_changed_stamp + " INTEGER",
			"ALTER TABLE " + BatchInfo.backupTableName + " ADD COLUMN " +
					BatchInfo.bbf_changed_stamp + " INTEGER",
		},																					//  7 ==> 8
		{
			"ALTER TABLE " + Lines.tableName + " ADD COLUMN " +
					Lines.brand + " TEXT",
		},																					//  8 ==> 9
		{
			"ALTER TABLE " + BatchInfo.tableName + " ADD COLUMN " +
					BatchInfo.prodcode + " TEXT",
			"ALTER TABLE " + Lines.tableName + " ADD COLUMN " +
					Lines.force_prodcode + " INTEGER",
		},																					//  9 ==> 10
		{
			"ALTER TABLE " + BatchInfo.backupTableName + " ADD COLUMN " +
					BatchInfo.prodcode + " TEXT",
		},																					// 10 ==> 11
		{
			"CREATE TABLE " + PendingNotes.tableName + PendingNotes.createTable,
		},																					// 11 ==> 12
		{
			"CREATE TABLE " + Barcodes.tableName + "_new" + Barcodes.createTable,
			"INSERT INTO " + Barcodes.tableName + "_new SELECT * FROM " + Barcodes.tableName,
			"DROP TABLE IF EXISTS " + Barcodes.tableName,
			"ALTER TABLE " + Barcodes.tableName + "_new RENAME TO " + Barcodes.tableName
		},																					// 12 ==> 13
	};
	
	/**
	 * Stays null until open is first called; open replaces it.
	 */
	static DB sharedInstance;
	
	/*
	 *	There is only one writable instance of the database open at once. 
	 */
	DB(Context context) {
		// Every instance passes the same name and version to BaseDB, so they all refer to one
		// database.
		super(context, "wappie", databaseVersion);
	}
	
	static void open(Context context) {
		// Closing first means calling open again never leaves an earlier instance open alongside
		// the new one.
		closeIfOpen();
		sharedInstance = new DB(context);
	}
	
	private static void closeIfOpen() {
		if (sharedInstance != null) {
			sharedInstance.close();
			// Clearing the field after close keeps later callers from reaching a closed instance
			// through it.
			sharedInstance = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database gets the latest layout directly and runs none of the changes rows.
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		// Fields and PendingNotes are created here but neither logout nor deleteAllInfo empties
		// them.
		db.execSQL("CREATE TABLE " + Fields.tableName + Fields.createTable);
		db.execSQL("CREATE TABLE " + Users.tableName + Users.createTable);
		db.execSQL("CREATE TABLE " + Depots.tableName + Depots.createTable);
		db.execSQL("CREATE TABLE " + Suppliers.tableName + Suppliers.createTable);
		db.execSQL("CREATE TABLE " + Coldstores.tableName + Coldstores.createTable);
		db.execSQL("CREATE TABLE " + Bays.tableName + Bays.createTable);
		db.execSQL("CREATE TABLE " + Orders.tableName + Orders.createTable);
		db.execSQL("CREATE TABLE " + Locks.tableName + Locks.createTable);
		db.execSQL("CREATE TABLE " + Barcodes.tableName + Barcodes.createTable);
		db.execSQL("CREATE TABLE " + Lines.tableName + Lines.createTable);
		db.execSQL("CREATE TABLE " + OrderInfo.tableName + OrderInfo.createTable);
		db.execSQL("CREATE TABLE " + OrderInfo.backupTableName + OrderInfo.createTable);
		db.execSQL("CREATE TABLE " + LineInfo.tableName + LineInfo.createTable);
		db.execSQL("CREATE TABLE " + LineInfo.backupTableName + LineInfo.createTable);
		// A fresh batch table has prodcode and bbf_changed_stamp in the middle, while a migrated
		// one has them appended at the end by ALTER TABLE. Rows must therefore be read by column
		// name, not position.
		db.execSQL("CREATE TABLE " + BatchInfo.tableName + BatchInfo.createTable);
		db.execSQL("CREATE TABLE " + BatchInfo.backupTableName + BatchInfo.createTable);
		db.execSQL("CREATE TABLE " + Messages.tableName + Messages.createTable);
		db.execSQL("CREATE TABLE " + PendingNotes.tableName + PendingNotes.createTable);
	}

	private void deleteTables(SQLiteDatabase db) {
		// Lists every table in sqlite_master except names starting with android or sqlite, so
		// Android's metadata table and SQLite's own tables such as sqlite_sequence are left in
		// place.
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null);
		if (cursor == null) {
			return;
		}

		// An empty database yields no rows, so nothing is dropped.
		if (cursor.moveToFirst()) {
			do {
				// Drops whatever the query found, including tables that createTables does not
				// define.
				db.execSQL("DROP TABLE IF EXISTS " + cursor.getString(0));
			} while (cursor.moveToNext());
		}

		cursor.close();
	}

	/**
	 * All stored data is lost, Fields and PendingNotes included, and the current schema is then
	 * rebuilt.
	 */
	void wipe(SQLiteDatabase db) {
		deleteTables(db);
		createTables(db);
	}

	/**
	 * Deletes rows from the session tables but keeps their definitions, then empties the info
	 * tables through deleteAllInfo; Fields and PendingNotes keep their rows.
	 */
	void logout() {
		SQLiteDatabase db = getWritableDatabase();
		clear(db, Users.tableName);
		clear(db, Depots.tableName);
		clear(db, Suppliers.tableName);
		clear(db, Coldstores.tableName);
		clear(db, Bays.tableName);
		clear(db, Orders.tableName);
		clear(db, Locks.tableName);
		clear(db, Barcodes.tableName);
		clear(db, Lines.tableName);
		clear(db, Messages.tableName);
		deleteAllInfo();
		// VACUUM rebuilds the file to return the space freed by the deletes. SQLite refuses it
		// inside an open transaction, so logout must not be called from within one.
		db.execSQL("VACUUM");
	}

	/**
	 * Empties both the live and the _save copy of the order, line and batch tables. It fetches its
	 * own writable database, so it works on its own as well as from logout.
	 */
	void deleteAllInfo() {
		SQLiteDatabase db = getWritableDatabase();
		clear(db, OrderInfo.tableName);
		clear(db, OrderInfo.backupTableName);
		clear(db, LineInfo.tableName);
		clear(db, LineInfo.backupTableName);
		clear(db, BatchInfo.tableName);
		clear(db, BatchInfo.backupTableName);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An equal or lower stored version leaves the schema unchanged. newVersion is never read,
		// since the loop below always stops at databaseVersion.
		if (oldVersion >= databaseVersion) return;

		/* 
		 * If old version is too low, rebuild the database.
		 */
		if (oldVersion < minUpgradeVersion) {
			// Rebuilding drops every table with its data before the current schema is created.
			Toast.makeText(AppWappie.getAppContext(), R.string.database_rebuilding, Toast.LENGTH_SHORT).show();
			deleteTables(db);
			createTables(db);
			return;
		}
	
		/* 
		 * Apply upgrades.
		 */
		Toast.makeText(AppWappie.getAppContext(), R.string.database_upgrading, Toast.LENGTH_SHORT).show();

		// Example: oldVersion 5 gives i = 5..12 and change sets 3..10, that is 5 ==> 6 through 12
		// ==> 13. oldVersion 2 runs all eleven rows.
		for (int i = oldVersion; i < databaseVersion; ++i) {
			// Statements in a row run in array order, which the 12 ==> 13 Barcodes rebuild needs:
			// create the new table, copy, drop the old one, then rename. A failing statement makes
			// execSQL throw SQLException, so the remaining statements do not run.
			int changeSet = i - minUpgradeVersion;
			// An empty change set would only advance the version.
			for(int sql = 0; sql < changes[changeSet].length; ++sql) {
				db.execSQL(changes[changeSet][sql]);
			}
		}
	}

	/*
	 * Tables.
	 */
	static class Table {
	}

	/**
	 * Key/value table: each key is unique and can carry a text value, an integer value, or both.
	 */
	static class Fields {
		static final String tableName = "fields";
		static final String key = "key";
		static final String strVal = "strVal";
		static final String intVal = "intVal";
		static final String createTable = "(" + 
				key + " TEXT NOT NULL "
				+ " PRIMARY KEY,"
				+ strVal + " TEXT,"
				+ intVal + " INTEGER)";
	}

	/**
	 * Column names carry a user_ prefix that allow_voice and allow_scanner lack as constants. The
	 * two flags are INTEGER because SQLite has no boolean type.
	 */
	static class Users {
		static final String tableName = "users";
		static final String user_id = "user_id";
		static final String user_name = "user_name";
		static final String user_token = "user_token";
		static final String user_depot = "user_depot";
		static final String allow_voice = "user_allow_voice";
		static final String allow_scanner = "user_allow_scanner";
		static final String createTable = "("
				+ user_id + " TEXT NOT NULL "
				+ " PRIMARY KEY,"
				+ user_name + " TEXT,"
				+ user_token + " TEXT,"
				+ user_depot  + " INTEGER,"
				+ allow_voice + " INTEGER,"
				+ allow_scanner + " INTEGER)";
	}

	static class Depots {
		static final String tableName = "depots";
		static final String num = "depot_num";
		static final String name = "depot_name";
		static final String createTable = "("
				+ num + " INTEGER NOT NULL "
				+ " PRIMARY KEY,"
				+ name + " TEXT)";
	}

	static abstract class Suppliers extends Table {
		static final String tableName = "suppliers";
		static final String code = "supplier_code";
		static final String name = "supplier_name";
		static final String phone = "supplier_telephone";
		static final String add1 = "supplier_add1";
		static final String add2 = "supplier_add2";
		static final String add3 = "supplier_add3";
		static final String add4 = "supplier_add4";
		static final String postcode = "supplier_postcode";
		static final String createTable = " ("
				+ code + " TEXT NOT NULL "
				+ " PRIMARY KEY,"
				+ name + " TEXT,"
				+ phone + " TEXT,"
				+ add1 + " TEXT,"
				+ add2 + " TEXT,"
				+ add3 + " TEXT,"
				+ add4 + " TEXT,"
				+ postcode + " TEXT)";
	}

	static abstract class Coldstores extends Table {
		static final String tableName = "coldstores";
		static final String depot = "cs_depot";
		static final String code = "cs_code";
		static final String storename = "cs_storename";
		static final String live = "cs_live";
		static final String stockman = "cs_stockman";
		/**
		 * The trailing underscore avoids the Java keyword; the column itself is cs_public.
		 */
		static final String public_ = "cs_public";
		static final String validate_bays = "cs_validate_bays";
		static final String storetype = "cs_storetype";
		static final String holdstore = "cs_holdstore";
		static final String holdbay = "cs_holdbay";
		/**
		 * The two-column key lets the same store code appear once per depot.
		 */
		static final String createTable = " ("
				+ depot +  " INTEGER NOT NULL ,"
				+ code +  " TEXT NOT NULL ,"
				+ storename + " TEXT,"
				+ live + " INTEGER,"
				+ stockman + " INTEGER,"
				+ public_ + " INTEGER,"
				+ validate_bays + " INTEGER,"
				+ storetype + " TEXT,"
				+ holdstore + " TEXT,"
				+ holdbay + " TEXT,"
				+ " PRIMARY KEY(" + depot + "," + code + "))";
	}

	static abstract class Bays extends Table {
		static final String tableName = "bays";
		static final String depot = "bay_depot";
		static final String store = "bay_store";
		static final String bay = "bay_bay";
		static final String sortpos = "bay_sortpos";
		/**
		 * Each depot, store and bay triple is one row. sortpos becomes 0 when an insert omits it.
		 */
		static final String createTable = " ("
				+ depot +  " INTEGER NOT NULL ,"
				+ store +  " TEXT NOT NULL ,"
				+ bay +  " TEXT NOT NULL ,"
				+ sortpos +  " INTEGER NOT NULL  DEFAULT 0,"
				+ " PRIMARY KEY(" + depot + "," + store + "," + bay +"))";
	}

	static abstract class Orders extends Table {
		static final String tableName = "orders";
		/**
		 * The order number lives in a column named _id, so queries must use this constant rather
		 * than the word orderno.
		 */
		static final String orderno = "_id";
		static final String supcode = "order_supcode";
		static final String rocomments = "order_rocomments";
		static final String order_date = "order_order_date";
		static final String order_fullname = "order_order_fullname";
		static final String order_username = "order_order_username";
		static final String expected_date = "order_expected_date";
		static final String lines = "order_lines";
		static final String totcases = "order_totcases";
		static final String pallets = "order_pallets";
		static final String plus_cases = "order_plus_cases";
		static final String weight = "order_weight";
		static final String dispqty = "order_dispqty";
		static final String depot = "order_depot";
		static final String createTable = " ("
				+ orderno + " INTEGER NOT NULL "
				+ " PRIMARY KEY,"
				+ supcode + " TEXT,"
				+ rocomments + " TEXT,"
				+ order_date + " TEXT,"
				+ order_fullname + " TEXT,"
				+ order_username + " TEXT,"
				+ expected_date + " TEXT,"
				+ lines + " INTEGER,"
				+ totcases + " REAL,"
				+ pallets + " REAL,"
				+ plus_cases + " REAL,"
				+ weight + " REAL,"
				+ dispqty + " INTEGER,"
				+ depot + " INTEGER)";
	}

	static class Locks {
		static final String tableName = "locks";
		static final String thing = "lock_thing";
		static final String thing_id = "lock_thing_id";
		static final String user_id = "lock_user_id";
		static final String time = "lock_time";
		/**
		 * The key on thing plus thing_id allows only one lock row per item.
		 */
		static final String createTable = "(" + 
				thing + " TEXT NOT NULL ,"
				+ thing_id + " TEXT NOT NULL ,"
				+ user_id + " TEXT,"
				+ time + " TEXT,"
				+ " PRIMARY KEY(" + thing + "," + thing_id + "))";
	}

	static class Barcodes {
		static final String tableName = "barcodes";
		static final String stockcode = "bc_stockcode";
		static final String type = "bc_type";
		static final String barcode = "bc_barcode";
		/**
		 * Only barcode is the key, so each barcode maps to one stockcode while a stockcode may
		 * have several barcodes. The 12 ==> 13 step copies old rows into this layout with SELECT
		 * *, which needs the old table to have these three columns in this order and no repeated
		 * barcode.
		 */
		static final String createTable = "(" + 
				stockcode + " INTEGER NOT NULL ,"
				+ type + " TEXT NOT NULL ,"
				+ barcode + " TEXT NOT NULL "
				+ " PRIMARY KEY)";
	}

	static abstract class Lines extends Table {
		static final String tableName = "lines";
		/**
		 * The stock code is stored in the _id column, unlike LineInfo and BatchInfo, which use a
		 * column named stockcode.
		 */
		static final String stockcode = "_id";
		static final String brand = "od_brand";
		static final String supplierscode = "od_supplierscode";
		static final String quantity = "od_quantity";
		static final String bay = "od_bay";
		static final String store = "od_store";
		static final String byweight = "od_byweight";
		static final String byblock = "od_byblock";
		static final String blockweight = "od_blockweight";
		static final String blockspercase = "od_blockspercase";
		static final String weightvariance = "od_weightvariance";
		static final String blockvariance = "od_blockvariance";
		static final String force_bbf = "od_force_bbf";
		/**
		 * The column name is od_force_production_code, longer than the constant's name.
		 */
		static final String force_prodcode = "od_force_production_code";
		static final String existing_bbf = "od_existing_bbf";
		static final String min_normal_bbf = "od_min_normal_bbf";
		static final String max_normal_bbf = "od_max_normal_bbf";
		static final String products_name = "od_products_name";
		static final String products_description = "od_products_description";
		static final String products_unit = "od_products_unit";
		static final String products_case = "od_products_case";
		static final String products_weight = "od_products_weight";
		static final String units_per_case = "od_units_per_case";
		static final String cases_per_layer = "od_cases_per_layer";
		static final String cases_per_pallet = "od_cases_per_pallet";
		static final String product_class = "od_product_class";
		static final String product_group = "od_product_group";
		/**
		 * In a migrated table, blockspercase, weightvariance, brand and force_prodcode sit at the
		 * end in that order because ALTER TABLE appends them.
		 */
		static final String createTable = " ("
				+ stockcode + " INTEGER NOT NULL "
				+ " PRIMARY KEY,"
				+ brand + " TEXT,"
				+ supplierscode + " TEXT,"
				+ quantity + " REAL,"
				+ store + " TEXT,"
				+ bay + " TEXT,"
				+ byweight + " INTEGER,"
				+ byblock + " INTEGER,"
				+ blockweight + " REAL,"
				+ weightvariance + " REAL,"
				+ blockvariance + " REAL,"
				+ blockspercase + " INTEGER,"
				+ force_bbf + " INTEGER,"
				+ force_prodcode + " INTEGER,"
				+ existing_bbf + " TEXT,"
				+ min_normal_bbf + " TEXT,"
				+ max_normal_bbf + " TEXT,"
				+ products_name + " TEXT,"
				+ products_description + " TEXT,"
				+ products_unit + " TEXT,"
				+ products_case + " TEXT,"
				+ products_weight + " REAL,"
				+ units_per_case + " INTEGER,"
				+ cases_per_layer + " INTEGER,"
				+ cases_per_pallet + " INTEGER,"
				+ product_class + " TEXT,"
				+ product_group + " TEXT)";
	}

	/**
	 * The _save copy, added by the 2 ==> 3 step, is built from the same createTable and emptied
	 * together with the live table by deleteAllInfo.
	 */
	static abstract class OrderInfo extends Table {
		static final String tableName = "order_info"; // or order_info_save (same basic structure for both)
		static final String backupTableName = "order_info_save";
		static final String order_no = "orderno";
		static final String delivery_sheet_no = "delivery_sheet_no";
		static final String chilled_temp = "chilled_temp";
		static final String frozen_temp = "frozen_temp";
		static final String notes = "notes";
		static final String missing_line_marker = "missing_line_marker";
		static final String uploaded_stamp = "uploaded_stamp";
		static final String last_changed_stamp = "last_changed_stamp";
		static final String createTable = " ("
				+ order_no + " INTEGER NOT NULL "
				+ " PRIMARY KEY,"
				+ delivery_sheet_no + " TEXT,"
				+ chilled_temp + " INTEGER,"
				+ frozen_temp + " INTEGER,"
				+ notes + " TEXT,"
				+ missing_line_marker + " TEXT,"
				+ uploaded_stamp + " INTEGER,"
				+ last_changed_stamp + " INTEGER)";
	}

	/**
	 * The 4 ==> 5 step drops and recreates both line tables, so rows stored before version 5 are
	 * discarded on upgrade.
	 */
	static abstract class LineInfo extends Table {
		static final String tableName = "line_info"; // or line_info_save
		static final String backupTableName = "line_info_save";
		static final String stockcode = "stockcode";
		static final String total_cases = "total_cases";
		static final String total_blocks = "total_blocks";
		static final String last_changed_stamp = "last_changed_stamp";
		static final String createTable = " ("
				+ stockcode + " INTEGER NOT NULL "
				+ " PRIMARY KEY,"
				+ total_cases + " REAL,"
				+ total_blocks + " INTEGER,"
				+ last_changed_stamp + " INTEGER)";
	}
	
	static abstract class BatchInfo extends Table {
		static final String tableName = "batch_info";
		static final String backupTableName = "batch_info_save";
		static final String id = "_id";
		static final String stockcode = "stockcode";
		static final String cases = "cases";
		static final String blocks = "blocks";
		static final String store = "store";
		static final String bay = "bay";
		static final String prodcode = "prodcode";
		static final String bbf = "bbf";
		static final String bbf_changed_stamp = "bbf_changed_stamp";
		static final String last_changed_stamp = "last_changed_stamp";
		/**
		 * Layout before version 8, used only when 4 ==> 5 recreates both batch tables. Later ALTER
		 * TABLE steps then add bbf_changed_stamp to both (7 ==> 8) and prodcode to the live table
		 * (9 ==> 10) and the backup (10 ==> 11) without duplicating columns.
		 */
		static final String createTable_pre_8 = " ("
				+ id + " INTEGER NOT NULL "
				+ " PRIMARY KEY,"
				+ stockcode + " INTEGER,"
				+ cases + " REAL,"
				+ blocks + " INTEGER,"
				+ store + " TEXT,"
				+ bay + " TEXT,"
				+ bbf + " TEXT,"
				+ last_changed_stamp + " INTEGER)";
		/**
		 * The layout createTables uses, which already holds both later columns.
		 */
		static final String createTable = " ("
				+ id + " INTEGER NOT NULL "
				+ " PRIMARY KEY,"
				+ stockcode + " INTEGER,"
				+ cases + " REAL,"
				+ blocks + " INTEGER,"
				+ store + " TEXT,"
				+ bay + " TEXT,"
				+ prodcode + " TEXT,"
				+ bbf + " TEXT,"
				+ bbf_changed_stamp + " INTEGER,"	/* Added version 8 */
				+ last_changed_stamp + " INTEGER)";
	}
	
	static abstract class Messages extends Table {
		static final String tableName = "messages";
		static final String _id = "_id";
		static final String id = "id";
		static final String msg_id = "msg_id";
		static final String response_type = "response_type";
		static final String sent = "sent";
		static final String read = "read";
		static final String replied = "replied";
		static final String uploaded = "uploaded";
		static final String title = "title";
		static final String body = "body";
		static final String reply = "reply";
		/**
		 * _id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out; id and
		 * msg_id are separate TEXT columns. The four status columns are NOT NULL with default 0,
		 * so inserts may omit them but cannot store NULL.
		 */
		static final String createTable = " (" +
				_id + " INTEGER PRIMARY KEY," +
				id + " TEXT," +
				msg_id + " TEXT," +
				response_type + " TEXT," +
				sent + " INTEGER NOT NULL  DEFAULT 0," +
				read + " INTEGER NOT NULL  DEFAULT 0," +
				replied + " INTEGER NOT NULL  DEFAULT 0," +
				uploaded + " INTEGER NOT NULL  DEFAULT 0," + 
				title + " TEXT," +
				body + " TEXT," + 
				reply + " TEXT)";
	}
	
	static abstract class PendingNotes extends Table {
		static final String tableName = "pendingnotes";
		static final String stamp = "stamp";
		static final String note = "note";
		/**
		 * There is no key or NOT NULL, so duplicate and empty rows are accepted; SQLite's hidden
		 * rowid is the only unique value.
		 */
		static final String createTable = " (" +
				stamp + " INTEGER," +
				note + " INTEGER)";
	}
}
