/*
 * Binds rows of an order cursor to list cells and opens an order's detail screen when a cell is
 * tapped. For each row the adapter builds an Order and hands it to OrderHolder.bindOrder.
 * bindOrder fills the labels, colours the due date against today, and stores in the root view's
 * tag either the order number or 0 when the order has a lock user. The click listener reads that
 * tag back and ignores 0. For any other number it asks OrdersService for the order detail and
 * starts ActivityOrder only when that download succeeds.
 */
package com.pridavio.tractwms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

class OrderViewAdapter extends CursorRecyclerAdapter<OrderViewAdapter.OrderHolder> {
    private static final String TAG = "OrderViewAdapter";

    static class OrderHolder extends RecyclerView.ViewHolder {
        private static final String TAG = "OrderHolder";

        private View mRoot;
        private TextView mLabOrderNo;
        private TextView mLabDate;
        private TextView mLabTime;
        private TextView mLabSupCode;
        private TextView mLabSupName;
        private TextView mLabQuantity;
        private TextView mLabWarning;

        /**
         * A time part equal to this string is replaced by the localized "unconfirmed" text instead
         * of being shown as a clock time.
         */
        private static final String UNCONFIRMED_TIME = "00:00:00";

        OrderHolder(View itemView) {
            super(itemView);
            mRoot = itemView;
            mLabOrderNo = itemView.findViewById(R.id.labOrderNo);
            mLabDate = itemView.findViewById(R.id.labDate);
            mLabTime = itemView.findViewById(R.id.labTime);
            mLabSupCode = itemView.findViewById(R.id.labSupCode);
            mLabSupName = itemView.findViewById(R.id.labSupName);
            mLabQuantity = itemView.findViewById(R.id.labQuantity);
            mLabWarning = itemView.findViewById(R.id.labWarning);
            mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the Integer stored by bindOrder: the order number, or 0 for an
                    // order with a lock user.
                    int orderNo = (int) v.getTag();
                    if (orderNo == 0) return; // being dealt with
                    OrderHolder.this.getDetailAndGo(v.getContext(), orderNo);
                }
            });
        }

        /**
         * Downloads the order's lines and barcodes through OrdersService, then opens ActivityOrder
         * with the order number as an extra. On failure it shows a dialog whose retry button calls
         * this method again with the same context and number, so the user can retry as often as
         * they like. Cancel only closes the dialog.
         */
        void getDetailAndGo(Context context, final int orderNo) {
            OrdersService.get().getOrderDetail(context, orderNo,
                    new DownloadTask.OnCompletion() {
                        @Override
                        public void onTransferCompleted(DownloadTask.Result result) {
                            if (result.isOK()) {
                                Intent intent = new Intent(context, ActivityOrder.class);
                                intent.putExtra(ActivityOrder.ARG_ORDERNO, orderNo);
                                context.startActivity(intent);
                            }
                            else
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.download_failed)
                                        .setMessage(result.getError())
                                        .setPositiveButton(R.string.try_again,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        getDetailAndGo(context, orderNo);
                                                    }
                                                })
                                        .setNegativeButton(R.string.cancel, null)
                                        .create()
                                        .show();
                        }
                    });
        }

        void bindOrder(Order order) {
            // Alternates the row colour by position parity within the first row of
            // AppWappie.backgroundColors: position 4 takes index 0 and position 5 takes index 1.
            int bgColor = AppWappie.backgroundColors[0][getAdapterPosition()%2];
            mRoot.setBackgroundColor(bgColor);
            mLabOrderNo.setText(String.valueOf(order.orderno));
            // The limit of 2 keeps any further spaces in the time part, e.g. "2024-01-05 08:30:00"
            // gives "2024-01-05" and "08:30:00". A date with no time part shows no time.
            String tokens[] = order.expected_date.split(" ", 2);
            // Only the date part is parsed. When this returns null, neither the date label nor the
            // time label is set in this call.
            Calendar due = Utils.string2calendar(tokens[0]);
            if (due != null) {
                String sDate = Utils.date2string(due.getTime(), "yyyy-MM-dd");
                mLabDate.setText(sDate);
                // Today and the due date are compared as "yyyy-MM-dd" strings, so the time of day
                // is ignored. A due date on the current day turns yellow even late in the evening.
                Calendar today = Calendar.getInstance();
                String sToday = Utils.date2string(today.getTime(), "yyyy-MM-dd");
                if (null != sDate && sDate.equals(sToday)) {
                    mLabDate.setBackgroundColor(Color.YELLOW);
                }
                else if (due.before(today)) {
                    mLabDate.setBackgroundColor(Color.RED);
                }
                else {
                    // Colour 0 is fully transparent, and setting it also clears a yellow or red
                    // background left on a recycled cell.
                    mLabDate.setBackgroundColor(0);
                }
                if (tokens.length > 1 && tokens[1].equals(UNCONFIRMED_TIME)) {
                    tokens[1] = mRoot.getContext().getString(R.string.unconfirmed);
                }
                mLabTime.setText(tokens.length > 1 ? tokens[1] : "");
            }
            // A null code and an empty code both hide the code and name. INVISIBLE keeps their
            // space in the layout, unlike the warning label's GONE.
            boolean supcode_present = (null != order.supcode && !order.supcode.isEmpty());
            mLabSupCode.setVisibility(supcode_present ? View.VISIBLE: View.INVISIBLE);
            mLabSupName.setVisibility(supcode_present ? View.VISIBLE: View.INVISIBLE);
            if (supcode_present) {
                mLabSupCode.setText(order.supcode);
                // Looks up the supplier in the local suppliers table on every bind. "?" is shown
                // when no row has that code.
                Supplier supplier = Supplier.get(order.supcode);
                mLabSupName.setText((null != supplier) ? supplier.name : "?");
            }
            mLabQuantity.setText(order.buildQuantity());
            // Any non-null lock user id, even an empty one, marks the order as being dealt with.
            boolean being_dealt_with = (null != order.lock_user_id);
            mLabWarning.setVisibility(being_dealt_with ? View.VISIBLE : View.GONE);
            if (being_dealt_with) {
                mLabWarning.setText(mLabWarning.getContext()
                        .getString(R.string.order_being_dealt_with, order.lock_user_id));
            }
            // An order whose own number is 0 gets the same tag, so the click listener ignores it
            // too.
            mRoot.setTag(being_dealt_with ? 0 : order.orderno); // 0 marks an order being dealt with
        }
    }

    OrderViewAdapter(Cursor cursor) { super(cursor); }

    @Override
    public OrderViewAdapter.OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing attachToRoot as false lets RecyclerView attach the cell itself, while the parent
        // still supplies the layout parameters.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_order_cell, parent, false);
        return new OrderViewAdapter.OrderHolder(view);
    }

    @Override
    public void onBindViewHolderCursor(OrderHolder orderHolder, Cursor cursor) {
        // Builds a fresh Order from the cursor's current row on every bind.
        orderHolder.bindOrder(new Order(cursor));
    }
}
