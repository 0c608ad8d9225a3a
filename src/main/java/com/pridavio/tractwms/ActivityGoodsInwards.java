/*
 * Lists the current depot's orders in a RecyclerView. They are sorted by a column chosen in a
 * spinner plus an optional descending checkbox, and both choices are kept in preferences. Each
 * resume registers for "locks" notifications and fetches the order list from the server again.
 * When that fetch succeeds or a lock change arrives, updateAll queries the local database again
 * and swaps the adapter's cursor. The observer is removed on pause, so lock changes are not
 * handled while the screen is hidden.
 */
package com.pridavio.tractwms;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.Observable;

public class ActivityGoodsInwards extends CommonMenuActivity {

    private static final String LOG_TAG = "ActivityGoodsInwards";

    private static final String SORTIX_KEY = "WGoodsInwardsSortIx";
    private static final String SORTDESC_KEY = "WGoodsInwardsSortDesc";
    /**
     * Index-aligned with the R.array.order_sorts spinner entries; a position or stored index past
     * the end of this array throws ArrayIndexOutOfBoundsException.
     */
    private static String[] SORTS = { "_id", "order_supcode", "order_expected_date" };

    /**
     * Joined as mSortBy + mSortDesc for the sort argument, for example "order_supcode DESC" when
     * sorting by order_supcode descending.
     */
    private String mSortBy = "_id";
    private String mSortDesc = "";

    private OrderViewAdapter mOrderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_inwards);

        setTitle(LoginService.get().getDepot().name + " Deliveries");

        createSpinner();

        // The adapter starts with no cursor; rows appear only after getOrders succeeds and
        // updateAll supplies one.
        mOrderAdapter = new OrderViewAdapter(null);
        createRecyclerView(R.id.listOrders, mOrderAdapter);
    }

    private void createSpinner() {
        Spinner spinSort = findViewById(R.id.spinner_sort);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.order_sorts, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinSort.setAdapter(adapter);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int pos = prefs.getInt(SORTIX_KEY, 0);
        mSortBy = SORTS[pos];
        // The stored index both picks the sort column and restores the spinner, so the first query
        // already uses the saved order.
        spinSort.setSelection(pos);

        CheckBox check = findViewById(R.id.check_desc);
        Boolean checked = prefs.getBoolean(SORTDESC_KEY, false);
        check.setChecked(checked);
        mSortDesc = checked ? " DESC" : "";

        spinSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                mSortBy = SORTS[pos];
                prefs.edit().putInt(SORTIX_KEY, pos).apply();
                updateAll();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Another interface callback
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the activity is finishing, for example after Cancel in the failure dialog, no
        // observer is registered and no fetch is started.
        if (isFinishing()) {
            return;
        }

        NotificationCenter.get().addObserver("locks", this);
        // Any pending UNLOCK directive is cleared here; the fetch that follows reloads the order
        // list.
        if (WappieMessagingService.isPending(WappieMessagingService.Directive.UNLOCK)) {
            WappieMessagingService.removePendingDirective(WappieMessagingService.Directive.UNLOCK);
        }

        // Fetch the Order List
        getOrders();
    }

    @Override
    public void onPause() {
        super.onPause();
        NotificationCenter.get().deleteObserver(this);
    }

    @Override
    public void update(Observable o, final Object arg) {
        super.update(o, arg);

        if (isFinishing()) {
            return;
        }

        // The switch matches on the notification name, and runOnUiThread makes the cursor swap on
        // the UI thread whichever thread delivered the notification.
        switch ((String) arg) {
            case "locks":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateAll();
                    }
                });
            default: break;
        }
    }

    /////////////////////// START DATA QUERY FUNCTIONS ////////////////////////////////

    // GET LIST OF ORDERS
    private void getOrders() {
        final ActivityGoodsInwards activity = this;
        OrdersService.get().getOrders(this, new DownloadTask.OnCompletion() {
            @Override
            public void onTransferCompleted(DownloadTask.Result result) {
                if (result.isOK()) {
                    updateAll();
                } else {
                    // On failure, Try Again calls getOrders again, which shows a new dialog if it
                    // fails once more, while Cancel finishes the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.update_failed).setMessage(result.getError())
                        .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getOrders();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                activity.finish();
                            }
                        });
                    builder.create().show();
                }
            }
        });
    }

    private void updateAll() {
        // Selects orders for the logged-in depot's number and sorts them by the current column and
        // direction.
        Cursor cursor = Order.getAllCursor(DB.sharedInstance.getReadableDatabase(), LoginService.get().getDepot().num,  mSortBy + mSortDesc);
        mOrderAdapter.changeCursor(cursor);
    }

    public void onCheckDescClicked(View view) {
        // Unlike the spinner, which writes SharedPreferences directly, this saves through
        // Utils.setPreference under the same key that createSpinner reads.
        boolean checked = ((CheckBox) view).isChecked();
        mSortDesc = checked ? " DESC" : "";
        Utils.setPreference(SORTDESC_KEY, checked);
        updateAll();
    }
}
