/*
 * Posts JSON requests to named server entries and copies the arrays in each reply into local
 * tables. Each get method builds an optional request object and calls downloadTable with an entry
 * name and a list of TableSpecs. When the reply arrives, downloadTable looks up each spec's array
 * key and passes the array to import_array. import_array replaces that table's rows with objects
 * built reflectively from the array elements. unlockOrder posts without importing anything, and a
 * single lazily created instance is shared through get.
 */
package com.pridavio.tractwms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;

/*
 * singleton class whose job is to upload JSON requests and retrieve JSON replies from the server
 * composes the requests and parses the replies
 */
class OrdersService {
    private static final String JSON_KEY_ORDERS = "orders";
    static final String JSON_KEY_SUPPLIERS = "suppliers";
    private static final String JSON_KEY_ORDERDETAIL = "order_detail";
    private static final String JSON_KEY_BARCODES = "barcodes";
    private static final String JSON_KEY_LOCKS = "locks";
    static final String JSON_KEY_DEPOTS = "depots";
    static final String JSON_KEY_COLDSTORES = "coldstores";
    static final String JSON_KEY_BAYS = "bays";

    private static final String JSON_KEY_ORDERNO = "orderno";

    private static final String TAG = "OrdersService";

    /**
     * Created by the first call to get; get has no locking.
     */
    private static OrdersService mOrdersService = null;

    private OrdersService() {}

    /**
     * Returns without calling completion when no depot is set. Otherwise six tables are emptied
     * before the request is sent, so they stay empty until the download has been imported, and
     * also after a failed download.
     */
    void getOrders(Context context, DownloadTask.OnCompletion completion) {
        Depot depot = LoginService.get().getDepot();
        if (depot == null) return;
        DB.sharedInstance.clear("orders");
        DB.sharedInstance.clear("lines");
        DB.sharedInstance.clear("locks");
        DB.sharedInstance.clear("order_info");
        DB.sharedInstance.clear("line_info");
        DB.sharedInstance.clear("batch_info");
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("depot", depot.num);
        }
        catch (Exception e) {};
        // Sends {"depot": n}. The reply's "orders" and "locks" arrays fill the tables of the same
        // names.
        downloadTable(context, "orders", jsonRequest,
                context.getString(R.string.update_order_data),
                new TableSpec[] {
                        new TableSpec("orders", Order.class, JSON_KEY_ORDERS),
                        new TableSpec("locks", Lock.class, JSON_KEY_LOCKS)
                    },
                completion
            );
    }

    /**
     * Sends no request body, and only the reply's "suppliers" array is imported, into
     * Supplier.TABLE_NAME.
     */
    void getSuppliers(Context context, DownloadTask.OnCompletion completion) {
        downloadTable(context, "order_detail", null,
                context.getString(R.string.update_suppliers_data),
                new TableSpec[] {
                        new TableSpec(Supplier.TABLE_NAME, Supplier.class, JSON_KEY_SUPPLIERS)
                    },
                completion
        );
    }

    /**
     * Sends {"orderno": n}. The reply's "order_detail" array fills the lines table and its
     * "barcodes" array fills barcodes. A failure building the request is only logged, and the post
     * still goes ahead.
     */
    void getOrderDetail(Context context, int orderno, DownloadTask.OnCompletion completion) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.putOpt(JSON_KEY_ORDERNO, orderno);
        }
        catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }
        downloadTable(context, "order_detail", jsonRequest,
                context.getString(R.string.update_order_details_data),
                new TableSpec[] {
                        new TableSpec("lines", Line.class, JSON_KEY_ORDERDETAIL),
                        new TableSpec("barcodes", Barcode.class, JSON_KEY_BARCODES)
                    },
                completion
        );
    }

    /**
     * Sends no request body and refreshes only the locks table from the reply's "locks" array.
     */
    void getLocks(Context context, int orderno, DownloadTask.OnCompletion completion) {
        downloadTable(context, "locks", null,
                context.getString(R.string.update_locks_data),
                new TableSpec[] {
                        new TableSpec("locks", Lock.class, JSON_KEY_LOCKS)
                    },
                completion
        );
    }

    void unlockOrder(Context context, int orderno, DownloadTask.OnCompletion completion) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.putOpt(JSON_KEY_ORDERNO, orderno);
        }
        catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }
        // A null response handler means nothing from the reply is imported. Only completion learns
        // the outcome.
        DownloadJSON.get().postJSON(
                    context,
                    "unlock",
                    jsonRequest,
                    context.getString(R.string.unlock_order),
                    context.getString(R.string.unlocking),
                    null,
                    completion
        );
    }

    /**
     * Pairs a local table with the DBType class used to build its rows and the JSON key of the
     * array that holds them.
     */
    static class TableSpec {
        final String mTableName;
        final Class<? extends DBType> mDbType;
        final String mJsonArrayKey;
        TableSpec(String tableName, Class<? extends DBType> dbType,
                  String jsonArrayKey) {
            mTableName = tableName;
            mDbType = dbType;
            mJsonArrayKey = jsonArrayKey;
        }
    }

    /**
     * The progress text is always R.string.updating, while taskname varies per call.
     */
    private void downloadTable(Context context, String entry, JSONObject jsonRequest,
                               String taskname, TableSpec[] tableSpecs,
                               DownloadTask.OnCompletion completion) {
        DownloadJSON.get().postJSON(context, entry, jsonRequest,
                taskname, context.getString(R.string.updating),
                new DownloadTask.OnConnection() {
                    @Override
                    public void processResponse(UploadResult uploadResult) {
                        JSONObject jsonContent = uploadResult.getJSONContent();
                        // Specs are imported in array order, each in its own transaction. A
                        // failure in a later table leaves an earlier table's import in place.
                        for (TableSpec tableSpec : tableSpecs) {
                            JSONArray array =
                                    jsonContent.optJSONArray(tableSpec.mJsonArrayKey);
                            import_array(tableSpec.mTableName, tableSpec.mDbType, array);
                        }
                    }
                },
                completion
        );
    }

    /**
     * A null array, for example when the reply lacks the spec's key, leaves the table as it was.
     * Otherwise the table is cleared before the transaction begins.
     */
    static void import_array(String table, Class<? extends DBType> DBClass, JSONArray array) {
        if (null == array) return;
        DB.sharedInstance.clear(table);
        SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
        db.beginTransaction();
        try {
            // any failure abandons the whole import
            for (int i = 0; i < array.length(); i++) {
                JSONObject element = array.optJSONObject(i);
                // Elements that are not JSON objects, such as numbers or nulls, are skipped
                // without aborting the import.
                if (null == element) continue;
                // Every DBType class used here must declare a constructor taking a JSONObject.
                // getDeclaredConstructor also finds package-private ones such as
                // Supplier(JSONObject).
                Constructor<? extends DBType>
                        constructor =
                        DBClass.getDeclaredConstructor(JSONObject.class);
                DBType dbObject =
                        constructor.newInstance(element);
                dbObject.insert(db);
            }
            // Reached only when every element was inserted. Without this call, endTransaction
            // rolls the inserts back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            FirebaseCrashlytics.getInstance().log(e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates the instance on first use; every later call returns the same one.
     */
    static OrdersService get() {
        if (null == mOrdersService)
            mOrdersService = new OrdersService();
        return mOrdersService;
    }

}
