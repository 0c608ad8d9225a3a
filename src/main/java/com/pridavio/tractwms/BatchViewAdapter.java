/*
 * Shows one editable row per batch of a stock line, from a cursor over BatchInfo rows. Each bind
 * builds a fresh BatchInfo from the cursor and fills the row's fields. While mBinding is set, the
 * text watchers only check their fields. Once binding ends, the watchers copy each edit into that
 * BatchInfo, save it and tell the enclosing ActivityLine through onBatchesChanged. The BBF date
 * comes from a date picker and is checked against the line's allowed range and existing BBF before
 * it is stored. The minus button passes the batch id to the activity's btnDelBatch.
 */
package com.pridavio.tractwms;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

class BatchViewAdapter extends CursorRecyclerAdapter<BatchViewAdapter.BatchHolder> {
    private static final String LOG_TAG = "BatchViewAdapter";

    BatchViewAdapter(Cursor curs) {
        super(curs);
    }

    @Override
    public BatchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View v = li.inflate(R.layout.recycle_batch_cell, parent, false);
        return new BatchHolder(v);
    }

    @Override
    public void onBindViewHolderCursor(BatchHolder holder, Cursor cursor) {
        BatchInfo batchinfo = new BatchInfo(cursor);
        // The cursor's row count goes to the holder so it can hide the delete button when only one
        // batch is left.
        holder.bindBatch(batchinfo, cursor.getCount());
    }

    static class BatchHolder extends RecyclerView.ViewHolder {
        private static final String LOG_TAG = "BatchHolder";

        private TextView mLabCases, mLabBlocks, mLabStoreBay, mLabProdCode;
        private EditText mValCases, mValBlocks, mValStore, mValBay, mValProdCode;
        private TextView mValBBF, mBtnMinus;

        /**
         * Replaced on every bind, so a recycled holder's watchers always change and save the batch
         * currently shown.
         */
        private BatchInfo mBatchInfo;
        private boolean mBinding;
        
        /**
         * The text watchers fire on any text change, including the setText calls in bindBatch.
         * While binding they only check the fields; the row is neither saved nor the activity
         * notified.
         */
        private TextWatcher mValCasesChanged = new AfterTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String strCases = editable.toString();
                // Empty or unparsable text is passed on as the parsed result; the field is marked
                // by checkLimits, but the value is stored on the batch whether or not it is in
                // range.
                Double cases = Utils.string2double(strCases);
                UtilsView.checkLimits(mValCases, cases, ActivityLine.CASES_MIN, ActivityLine.CASES_MAX);
                mBatchInfo.cases = cases;
                storeAndNotifyActivity();
            }
        };

        private TextWatcher mValBlocksChanged = new AfterTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String strBlocks = editable.toString();
                // Utils.ifnull turns the parsed Integer into an int before the limit check.
                int blocks = Utils.ifnull(Utils.string2int(strBlocks));
                UtilsView.checkLimits(mValBlocks, blocks, ActivityLine.BLOCKS_MIN, ActivityLine.BLOCKS_MAX);
                mBatchInfo.blocks = blocks;
                storeAndNotifyActivity();
            }
        };

        private TextWatcher mValStoreChanged = new AfterTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String cs = editable.toString();
                Depot depot = LoginService.get().getDepot();
                // The store is looked up by depot number and code; the border shows whether it
                // exists, and the bay is checked again because whether a bay is valid depends on
                // the store.
                Coldstore coldstore = Coldstore.get(depot.num, cs);
                UtilsView.setViewBorder(mValStore, (coldstore != null));
                maybeValidateBay(depot, coldstore, mValBay.getText().toString());
                mBatchInfo.store = cs;
                storeAndNotifyActivity();
            }
        };

        private TextWatcher mValBayChanged = new AfterTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String bay = mValBay.getText().toString();
                Depot depot = LoginService.get().getDepot();
                // The store used here is the one already set on the batch by the store watcher.
                Coldstore coldstore = Coldstore.get(depot.num, mBatchInfo.store);
                maybeValidateBay(depot, coldstore, editable.toString());
                mBatchInfo.bay = bay;
                storeAndNotifyActivity();
            }
        };

        private TextWatcher mValProdcodeChanged = new AfterTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String prodcode = mValProdCode.getText().toString();
                mBatchInfo.prodcode = prodcode;
                // A product code edit is saved but does not notify the activity.
                if (!mBinding) {
                    mBatchInfo.insertOrReplace();
                }
            }
        };

        BatchHolder(View itemView) {
            super(itemView);
            mLabCases = itemView.findViewById(R.id.labCases);
            mLabBlocks = itemView.findViewById(R.id.labBlocks);
            mLabStoreBay = itemView.findViewById(R.id.labStoreBay);
            mLabProdCode = itemView.findViewById(R.id.labProdCode);
            mValCases = itemView.findViewById(R.id.valCases);
            mValBlocks = itemView.findViewById(R.id.valBlocks);
            mValStore = itemView.findViewById(R.id.valStore);
            mValBay = itemView.findViewById(R.id.valBay);
            mValProdCode = itemView.findViewById(R.id.valProdCode);
            mValBBF = itemView.findViewById(R.id.valBBF);
            mBtnMinus = itemView.findViewById(R.id.btnMinus);

            // Kept so the picker's listener can call setBBF on this holder.
            final BatchHolder batchHolder = this;
            mValBBF.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(LOG_TAG, "btnBBF");
                    String bbf_text = mValBBF.getText().toString(); // may be "YYYY-MM-DD" or full shebang
                    if (bbf_text.equals(BatchInfo.BBF_UNSET)) {
                        // With no date set yet, start the picker at the Line's existing bbf
                        bbf_text = Line.get(mBatchInfo.stockcode).existing_bbf;
                    }
                    // The picker opens on the date from the label, or on the line's existing BBF
                    // when the label shows the placeholder.
                    Calendar calendar = Utils.string2calendar(bbf_text);
                    DatePickerDialog dpd = new DatePickerDialog(
                            view.getContext(), R.style.LLSDatePickerStyle,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    // Only take the date while the picker is showing
                                    if (view.isShown()) {
                                        batchHolder.setBBF(year, month, dayOfMonth);
                                    }
                                }
                            },
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    dpd.show();

                }
            });

            // Cases input goes through QuantityFilter and is capped at 8 characters.
            mValCases.setFilters(new InputFilter[]{new QuantityFilter(), new InputFilter.LengthFilter(8)});
            mValCases.addTextChangedListener(mValCasesChanged);
            mValBlocks.addTextChangedListener(mValBlocksChanged);
            mValStore.addTextChangedListener(mValStoreChanged);
            mValBay.addTextChangedListener(mValBayChanged);
            mValProdCode.addTextChangedListener(mValProdcodeChanged);
            mBtnMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityLine activity = getActivity();
                    if (activity != null) {
                        // The tag holds the batch id set in bindBatch, so the activity knows which
                        // batch to delete.
                        activity.btnDelBatch((Integer) mBtnMinus.getTag());
                    }
                }
            });
        }

        /**
         * Bays are checked only when the store is known and its validate_bays flag is on; in every
         * other case the bay border is marked valid.
         */
        private void maybeValidateBay(Depot depot, Coldstore coldstore, String cbay) {
            if (coldstore == null || !coldstore.validate_bays) {
                UtilsView.setViewBorder(mValBay, true);
                return;
            }
            Bay bay = Bay.get(depot.num, coldstore.code, cbay);
            UtilsView.setViewBorder(mValBay, (bay != null));
        }

        private ActivityLine getActivity() {
            // Gets the ActivityLine that this holder's views belong to, or null
            Context ctx = mValCases.getContext();
            // The view's context may be wrapped, so the chain of base contexts is followed until
            // an ActivityLine turns up or a context is not a wrapper.
            while(ctx instanceof ContextWrapper) {
                if (ctx instanceof ActivityLine) {
                    return (ActivityLine) ctx;
                }
                ctx = ((ContextWrapper) ctx).getBaseContext();
            }
            return null;
        }

        private void storeAndNotifyActivity() {
            // If a view is changed, save it, then let the Activity know, so it can refresh the resultview
            if (mBinding) {
                return;
            }
            mBatchInfo.insertOrReplace();
            ActivityLine activity = getActivity();
            if (activity != null) {
                activity.onBatchesChanged();
            }
        }

        /**
         * Every setText below fires a watcher, which is why mBinding is raised before them and
         * cleared only at the end.
         */
        void bindBatch(BatchInfo bi, int count) {
            mBatchInfo = bi;
            mBinding = true;

            // A few things we calc beforehand
            int pos = getAdapterPosition();
            // Rows alternate colours by position: row 0 uses index 0, row 1 uses index 1, and row
            // 2 goes back to index 0.
            itemView.setBackgroundColor(AppWappie.backgroundColors[0][pos % 2]);
            Line line = Line.get(bi.stockcode);
            int prodcode_visibility = (line.force_prodcode? View.VISIBLE : View.GONE);
            mLabProdCode.setVisibility(prodcode_visibility);
            mValProdCode.setVisibility(prodcode_visibility);
            if (prodcode_visibility == View.VISIBLE) {
                mValProdCode.setText(bi.prodcode);
            }

            // Column labels show only in the first row, acting as a header for the list.
            int headrow_visibility = (pos == 0? View.VISIBLE : View.GONE);

            if (headrow_visibility == View.VISIBLE) {
                // A by-weight line labels the quantity column as weight instead of cases.
                mLabCases.setText(bi.by_weight? R.string.labWeight : R.string.labCases);
            }

            mLabCases.setVisibility(headrow_visibility);
            mLabBlocks.setVisibility(bi.by_block ? headrow_visibility : View.GONE);
            mLabStoreBay.setVisibility(headrow_visibility);
            // With a count of 1 the button is INVISIBLE, so it still takes up its space while the
            // last batch cannot be deleted from here.
            mBtnMinus.setVisibility(count < 2? View.INVISIBLE : View.VISIBLE);

            mValCases.setHint(bi.by_weight ? R.string.labWeight : R.string.labCases);
            mValBlocks.setVisibility(bi.by_block? View.VISIBLE : View.GONE);
            mValCases.setText(bi.cases == null ? "" : Utils.fmtNum(bi.cases));
            // Zero blocks shows as empty text, so the field displays its hint.
            mValBlocks.setText(bi.blocks != 0? String.valueOf(bi.blocks) : "");
            mValStore.setText(bi.store);
            mValBay.setText(bi.bay);
            mValBBF.setText(maybeNullBBF(bi.bbf));
            // The border is marked valid only when a BBF is set.
            UtilsView.setViewBorder(mValBBF, (bi.bbf != null));
            mBtnMinus.setTag(bi.id);
            mBinding = false;
        }

        /**
         * month is zero-based, as the DatePicker gives it and Calendar.set expects it; only the
         * date part is used later.
         */
        void setBBF(int year, int month, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, dayOfMonth);
            setBBF(calendar);
        }

        void setBBF(Calendar calendar) {
            // yyyy-MM-dd strings have fixed-width fields, so string comparison follows date order,
            // e.g. month "05" sorts before "06".
            String bbf = Utils.date2string(calendar.getTime(), "yyyy-MM-dd");
            Line line = Line.get(mBatchInfo.stockcode);
            ActivityLine activity = getActivity();
            String msg = null;
            if (line.min_normal_bbf != null && bbf.compareTo(line.min_normal_bbf) < 0) {
                msg = activity.getString(R.string.activityLine_Too_Early, bbf, line.min_normal_bbf);
            } else if (line.max_normal_bbf != null && bbf.compareTo(line.max_normal_bbf) > 0) {
                msg = activity.getString(R.string.activityLine_Too_Late, bbf, line.max_normal_bbf);
            }
            if (msg != null) {
                // A rejected date is not stored, so the label goes back to the batch's current BBF
                // or the placeholder.
                mValBBF.setText(maybeNullBBF(mBatchInfo.bbf));
                new AlertDialog.Builder(mValBBF.getContext())
                        .setTitle(R.string.error)
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok, null)
                        .create().show();
            } else if (line.existing_bbf != null && bbf.compareTo(TextUtils.substring(line.existing_bbf, 0, 10)) < 0) {
                // Date earlier than the Line's existing bbf: ask for confirmation
                msg = activity.getString(R.string.activityLine_Early_Date, bbf, TextUtils.substring(line.existing_bbf, 0, 10));
                new AlertDialog.Builder(mValBBF.getContext())
                        .setTitle(R.string.warning)
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Confirming stores the earlier date anyway.
                                setBBF(bbf);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancelling keeps the stored BBF and only restores the label.
                                mValBBF.setText(maybeNullBBF(mBatchInfo.bbf));
                            }
                        })
                        .create().show();
            } else {
                // A date within range and not before the existing BBF is stored without asking.
                setBBF(bbf);
            }
        }

        void setBBF(String bbf) {
            mBatchInfo.bbf = bbf;
            // Records when the BBF was set, separately from last_changed_stamp, which
            // insertOrReplace sets.
            mBatchInfo.bbf_changed_stamp = System.currentTimeMillis();
            mValBBF.setText(bbf);
            UtilsView.setViewBorder(mValBBF, true);
            storeAndNotifyActivity();
        }

        private String maybeNullBBF(String bbf) {
            // A null BBF is shown as the placeholder that the click handler recognises.
            return (bbf == null? BatchInfo.BBF_UNSET : bbf);
        }
    }
}
