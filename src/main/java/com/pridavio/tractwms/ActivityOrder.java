/*
 * One order being received: its supplier, expected date and quantity, the details entered on the
 * device (delivery sheet number, chilled and frozen temperatures, kept in its OrderInfo) and its
 * lines, each opening ActivityLine. Complete opens ActivityCompletion, and a successful upload
 * there closes this screen. Back releases the order's lock; an UNLOCK directive closes it.
 */
package com.pridavio.tractwms;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class ActivityOrder extends CommonMenuActivity {

    private static final String LOG_TAG = "ActivityOrder";

    static final String ARG_ORDERNO = "orderNo";
    static final int MENU_ITEM_COMPLETE = 99990;

    private int mOrderNo;
    private OrderInfo mOrderInfo;
    private LineViewAdapter mLineAdapter;
    private EditText mValDeliverySheetNo, mValChilledTemp, mValFrozenTemp;

    /**
     * Stores the details as they are typed; an empty or unreadable temperature is stored as null.
     */
    private TextWatcher mInfoChanged = new AfterTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            mOrderInfo.delivery_sheet_no = mValDeliverySheetNo.getText().toString();
            mOrderInfo.chilled_temp = Utils.string2int(mValChilledTemp.getText().toString());
            mOrderInfo.frozen_temp = Utils.string2int(mValFrozenTemp.getText().toString());
            mOrderInfo.insertOrReplace();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFinishOn.add(WappieMessagingService.Directive.UNLOCK);
        setContentView(R.layout.activity_order);

        mOrderNo = getIntent().getIntExtra(ARG_ORDERNO, -1);
        Order order = Order.get(mOrderNo);
        setTitle(String.valueOf(mOrderNo));

        Supplier supplier = Supplier.get(order.supcode);
        ((TextView) findViewById(R.id.valOrderNo)).setText(String.valueOf(order.orderno));
        ((TextView) findViewById(R.id.valSupName)).setText(supplier != null ? supplier.name : order.supcode);
        ((TextView) findViewById(R.id.valSupAddress)).setText(supplier != null ? supplier.buildAddress() : "");
        ((TextView) findViewById(R.id.valExpectedDate)).setText(order.expected_date);
        ((TextView) findViewById(R.id.valQuantity)).setText(order.buildQuantity());

        // An order opened for the first time gets a stored info record, which
        // ActivityCompletion needs.
        if ((mOrderInfo = OrderInfo.get(mOrderNo)) == null) {
            mOrderInfo = new OrderInfo(mOrderNo);
            mOrderInfo.insertOrReplace();
        }

        mValDeliverySheetNo = findViewById(R.id.valDeliverySheetNo);
        mValChilledTemp = findViewById(R.id.valChilledTemp);
        mValFrozenTemp = findViewById(R.id.valFrozenTemp);
        mValDeliverySheetNo.setText(mOrderInfo.delivery_sheet_no);
        mValChilledTemp.setText(mOrderInfo.chilled_temp == null ? "" : String.valueOf(mOrderInfo.chilled_temp));
        mValFrozenTemp.setText(mOrderInfo.frozen_temp == null ? "" : String.valueOf(mOrderInfo.frozen_temp));
        // Added after the fields are filled, so only the user's edits are stored.
        for (EditText field : new EditText[] { mValDeliverySheetNo, mValChilledTemp, mValFrozenTemp }) {
            field.addTextChangedListener(mInfoChanged);
        }

        mLineAdapter = new LineViewAdapter(null);
        createRecyclerView(R.id.listLines, mLineAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isFinishing()) {
            return;
        }

        // Lines show as completed once ActivityLine has saved them.
        mLineAdapter.changeCursor(Line.getAllCursor("_id"));
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        MenuItem complete = menu.add(Menu.NONE, MENU_ITEM_COMPLETE, MENU_ITEM_COMPLETE, R.string.complete);
        complete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_ITEM_COMPLETE) {
            return super.onOptionsItemSelected(item);
        }

        Intent intent = new Intent(this, ActivityCompletion.class);
        intent.putExtra(ActivityCompletion.ARG_ORDERNO, mOrderNo);
        startActivityForResult(intent, ActivityCompletion.REQUEST_SAVE);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Uploaded: the server has released the lock and the order is done.
        if (requestCode == ActivityCompletion.REQUEST_SAVE && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        OrdersService.get().unlockOrder(this, mOrderNo, null);
        super.onBackPressed();
    }
}
