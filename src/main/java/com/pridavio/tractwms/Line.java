/*
 * Holds one stock line: product details, storage place, weight and block rules, and pallet layout.
 * initFromJSONObject fills it from server JSON with od_-prefixed keys. insert stores it in the
 * "lines" table keyed by stock code, and get and getAll read it back joined with line_info, which
 * adds a saved stamp and totals of cases and blocks. The fmt methods show a quantity either as
 * weight, optionally with blocks and whole cases, or as cases with a pallet, layer and case
 * breakdown.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

class Line extends DBThing implements DBType
{
    static final String LOG_TAG = "Line";

    int     stockcode;
    String  brand;
    String  supplierscode;
    double  quantity;
    String  store;
    String  bay;
    boolean byweight;
    boolean byblock;
    double  blockweight;
    double  weightvariance;
    double  blockvariance;
    int     blockspercase;
    boolean force_bbf;
    boolean force_prodcode;
    String  existing_bbf;
    String  min_normal_bbf;
    String  max_normal_bbf;
    String  products_name;
    String  products_description;
    String  products_unit;
    String  products_case;
    double  products_weight;
    int     units_per_case;
    int     cases_per_layer;
    int     cases_per_pallet;
    String  product_class;
    String  product_group;

    /**
     * Boxed types, so they can hold no value; the LEFT JOIN gives NULL in these columns for a line
     * that has no line_info row.
     */
    Integer info_saved_stamp;
    Double  info_total_cases;
    Integer info_total_blocks;

    /**
     * Every column of lines, plus the three line_info columns that the cursor constructor reads
     * into the info fields.
     */
    private static final String[] baseColumns = new String[]{
            "lines.*",
            "last_changed_stamp", "total_cases", "total_blocks" };

    static final String JSON_KEY_STOCKCODE = "od_stockcode";

    Line(JSONObject JSON)
    {
        initFromJSONObject(JSON);
    }

    /**
     * Reads only the keys listed below and ignores the rest; a missing key leaves its field
     * unchanged. Flags arrive as numbers, so 1 gives true and 0 gives false. A numeric value that
     * can't be read as a number gives NaN for double fields and 0 for int fields.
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
                case "od_brand":
                    brand = JSON.optString(key);
                    break;
                case "od_supplierscode":
                    supplierscode = JSON.optString(key);
                    break;
                case "od_quantity":
                    quantity = JSON.optDouble(key);
                    break;
                case "od_store":
                    store = JSON.optString(key);
                    break;
                case "od_bay":
                    bay = JSON.optString(key);
                    break;
                case "od_byweight":
                    byweight = JSON.optInt(key) != 0;
                    break;
                case "od_byblock":
                    byblock = JSON.optInt(key) != 0;
                    break;
                case "od_blockweight":
                    blockweight = JSON.optDouble(key);
                    break;
                case "od_weightvariance":
                    weightvariance = JSON.optDouble(key);
                    break;
                case "od_blockvariance":
                    blockvariance = JSON.optDouble(key);
                    break;
                case "od_blockspercase":
                    blockspercase = JSON.optInt(key);
                    break;
                case "od_force_bbf":
                    force_bbf = JSON.optInt(key) != 0;
                    break;
                case "od_force_production_code":
                    force_prodcode = JSON.optInt(key) != 0;
                    break;
                case "od_existing_bbf":
                    existing_bbf = JSON.optString(key);
                    break;
                case "od_min_normal_bbf":
                    min_normal_bbf = JSON.optString(key);
                    break;
                case "od_max_normal_bbf":
                    max_normal_bbf = JSON.optString(key);
                    break;
                case "od_products_name":
                    products_name = JSON.optString(key);
                    break;
                case "od_products_description":
                    products_description = JSON.optString(key);
                    break;
                case "od_products_unit":
                    products_unit = JSON.optString(key);
                    break;
                case "od_products_case":
                    products_case = JSON.optString(key);
                    break;
                case "od_products_weight":
                    products_weight = JSON.optDouble(key);
                    break;
                case "od_units_per_case":
                    units_per_case = JSON.optInt(key);
                    break;
                case "od_cases_per_layer":
                    cases_per_layer = JSON.optInt(key);
                    break;
                case "od_cases_per_pallet":
                    cases_per_pallet = JSON.optInt(key);
                    break;
                case "od_product_class":
                    product_class = JSON.optString(key);
                    break;
                case "od_product_group":
                    product_group = JSON.optString(key);
                    break;
                // The stock code goes into the field that insert writes to _id, the key that get
                // looks up.
                case Line.JSON_KEY_STOCKCODE:
                    stockcode = JSON.optInt(key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The row must come from a query that selects baseColumns, because the info columns are read
     * along with the line columns. The stock code is read back from _id.
     */
    Line(Cursor cursor)
    {
        stockcode = cursor.getInt(cursor.getColumnIndex("_id"));
        brand = cursor.getString(cursor.getColumnIndex("od_brand"));
        supplierscode = cursor.getString(cursor.getColumnIndex("od_supplierscode"));
        quantity = cursor.getDouble(cursor.getColumnIndex("od_quantity"));
        store = cursor.getString(cursor.getColumnIndex("od_store"));
        bay = cursor.getString(cursor.getColumnIndex("od_bay"));
        byweight = cursor.getInt(cursor.getColumnIndex("od_byweight")) != 0;
        byblock = cursor.getInt(cursor.getColumnIndex("od_byblock")) != 0;
        blockweight = cursor.getDouble(cursor.getColumnIndex("od_blockweight"));
        weightvariance = cursor.getDouble(cursor.getColumnIndex("od_weightvariance"));
        blockvariance = cursor.getDouble(cursor.getColumnIndex("od_blockvariance"));
        blockspercase = cursor.getInt(cursor.getColumnIndex("od_blockspercase"));
        force_bbf = cursor.getInt(cursor.getColumnIndex("od_force_bbf")) != 0;
        force_prodcode = cursor.getInt(cursor.getColumnIndex("od_force_production_code")) != 0;
        existing_bbf = cursor.getString(cursor.getColumnIndex("od_existing_bbf"));
        min_normal_bbf = cursor.getString(cursor.getColumnIndex("od_min_normal_bbf"));
        max_normal_bbf = cursor.getString(cursor.getColumnIndex("od_max_normal_bbf"));
        products_name = cursor.getString(cursor.getColumnIndex("od_products_name"));
        products_description = cursor.getString(cursor.getColumnIndex("od_products_description"));
        products_unit = cursor.getString(cursor.getColumnIndex("od_products_unit"));
        products_case = cursor.getString(cursor.getColumnIndex("od_products_case"));
        products_weight = cursor.getDouble(cursor.getColumnIndex("od_products_weight"));
        units_per_case = cursor.getInt(cursor.getColumnIndex("od_units_per_case"));
        cases_per_layer = cursor.getInt(cursor.getColumnIndex("od_cases_per_layer"));
        cases_per_pallet = cursor.getInt(cursor.getColumnIndex("od_cases_per_pallet"));
        product_class = cursor.getString(cursor.getColumnIndex("od_product_class"));
        product_group = cursor.getString(cursor.getColumnIndex("od_product_group"));

        info_saved_stamp = maybeNullInt(cursor, "last_changed_stamp");
        info_total_cases = maybeNullDouble(cursor, "total_cases");
        info_total_blocks = maybeNullInt(cursor, "total_blocks");
    }

    /**
     * Each entry is added after a LEFT JOIN, so every line is kept even when it has no matching
     * row in the joined table.
     */
    private static final String[] joinTables = new String[]
    {
        "line_info ON line_info.stockcode=lines._id"
    };

    /**
     * The caller owns the returned cursor and must close it; a null orderBy leaves the order to
     * SQLite.
     */
    static Cursor getAllCursor(String orderBy)
    {
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        String tableName = "lines LEFT JOIN " + TextUtils.join(" LEFT JOIN ", joinTables);
        // Grouping by _id turns several line_info rows for one line into a single result row.
        String groupBy = "_id";

        return db.query(tableName, baseColumns, null, null, groupBy, null, orderBy);
    }

    static ArrayList<Line> getAll(String orderBy)
    {
        ArrayList<Line> list = new ArrayList<>();
        Cursor cursor = getAllCursor(orderBy);

        if (cursor.moveToFirst())
        {
            do
            {
                list.add(new Line(cursor));
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * Looks up one line by stock code and returns the first joined row, or null when no such line
     * exists.
     */
    static Line get(int stockcode)
    {
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        String tableName = "lines LEFT JOIN " + TextUtils.join(" LEFT JOIN ", joinTables);
        String condition = "lines._id=?";
        String[] params = { String.valueOf(stockcode) };

        Line line = null;
        Cursor cursor = db.query(tableName, baseColumns, condition, params,
                                 null, null, null);

        if (cursor.moveToFirst())
            line = new Line(cursor);

        cursor.close();

        return line;
    }

    void insert()
    {
        insert(DB.sharedInstance.getWritableDatabase());
    }

    /**
     * Flags are stored as 1 or 0 to match the != 0 reads in the cursor constructor.
     * CONFLICT_REPLACE lets a line downloaded again overwrite its stored row. The info fields are
     * not written here.
     */
    @Override
    public void insert(SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put("_id", stockcode);
        values.put("od_brand", brand);
        values.put("od_supplierscode", supplierscode);
        values.put("od_quantity", quantity);
        values.put("od_store", store);
        values.put("od_bay", bay);
        values.put("od_byweight", byweight ? 1 : 0);
        values.put("od_byblock", byblock ? 1 : 0);
        values.put("od_blockweight", blockweight);
        values.put("od_weightvariance", weightvariance);
        values.put("od_blockvariance", blockvariance);
        values.put("od_blockspercase", blockspercase);
        values.put("od_force_bbf", force_bbf ? 1 : 0);
        values.put("od_force_production_code", force_prodcode ? 1 : 0);
        values.put("od_existing_bbf", existing_bbf);
        values.put("od_min_normal_bbf", min_normal_bbf);
        values.put("od_max_normal_bbf", max_normal_bbf);
        values.put("od_products_name", products_name);
        values.put("od_products_description", products_description);
        values.put("od_products_unit", products_unit);
        values.put("od_products_case", products_case);
        values.put("od_products_weight", products_weight);
        values.put("od_units_per_case", units_per_case);
        values.put("od_cases_per_layer", cases_per_layer);
        values.put("od_cases_per_pallet", cases_per_pallet);
        values.put("od_product_class", product_class);
        values.put("od_product_group", product_group);

        db.insertWithOnConflict("lines", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Works out whole blocks only for lines sold both by weight and by block with a positive block
     * weight. Example: 25 kg at 10 kg per block gives floor(2.5) = 2 blocks. In every other case
     * blocks stays null and no blocks are shown.
     */
    String fmtQuantity()
    {
        Integer blocks = null;

        if (byweight && byblock && (blockweight > 0.0))
            blocks = (int)Math.floor(quantity / blockweight);

        return fmtQuantity(quantity, blocks);
    }

    /**
     * Returns null for a null quantity. Otherwise, lines sold by weight are shown as weight and
     * all others as cases.
     */
    String fmtQuantity(Double quantity, Integer blocks)
    {
        String toRet = null;

        if (quantity != null)
        {
            toRet = byweight ? fmtWeight(quantity, blocks) : fmtCases(quantity);
        }

        return toRet;
    }

    /**
     * With blocks, the text grows to the left. Example: 2 blocks put "2 Blocks, " before the
     * weight, and with 2 blocks per case "1 Cases, " goes in front of that. The case count uses
     * integer division, so 3 blocks at 2 per case also shows 1 case.
     */
    String fmtWeight(Double weight, Integer blocks)
    {
        String  toRet = Utils.fmtNum(weight) + " kg";

        if (byblock && (blocks != null))
        {
            toRet = blocks + " Blocks, " + toRet;

            if (blockspercase > 0)
                toRet = Utils.fmtNum((double)(blocks / blockspercase)) + " Cases, " + toRet;
        }

        return toRet;
    }

    /**
     * Turns blocks into fractional cases before the breakdown, so 10 blocks at 4 per case are
     * broken down as 2.5 cases. Returns null for lines not sold by block or with no blocks per
     * case.
     */
    String fmtPLC(int blocks)
    {
        if (byblock && (blockspercase > 0))
            return fmtPLC((double)blocks / blockspercase);

        return null;
    }

    /**
     * The breakdown is added in brackets only when fmtPLC returns one.
     */
    String fmtCases(double cases)
    {
        String  toRet = Utils.fmtNum(cases) + " cases";
        String  plc = fmtPLC(cases);

        if (plc != null)
            toRet += " (" + plc + ")";

        return toRet;
    }

    /**
     * Takes off whole pallets first, then whole layers, and leaves loose cases. Example: with 40
     * cases per pallet and 8 per layer, 93 cases give 2 pallets (13 left), 1 layer (5 left) and 5
     * loose cases, marked P, L and C. A step whose size is zero is skipped, but a zero count is
     * still listed: 5 cases give 0 P, 0 L and 5 C. Exactly 80 cases give only the pallet part.
     * Loose cases appear only after a pallet or layer part, and the result is null when no part
     * was added, as for zero cases.
     */
    String fmtPLC(double cases)
    {
        ArrayList<String> parts = new ArrayList<>();
        double count;
        double rem = cases;

        if ((rem > 0) && (cases_per_pallet > 0))
        {
            count = Math.floor(rem / cases_per_pallet);
            parts.add(Utils.fmtNum(count) + " P");
            rem -= cases_per_pallet * count;
        }

        if ((rem > 0) && (cases_per_layer > 0))
        {
            count = Math.floor(rem / cases_per_layer);
            parts.add(Utils.fmtNum(count) + " L");
            rem -= cases_per_layer * count;
        }

        if (!parts.isEmpty() && (rem > 0))
            parts.add(Utils.fmtNum(rem) + " C");

        return parts.isEmpty() ? null : TextUtils.join(", ", parts);
    }
}
