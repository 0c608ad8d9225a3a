/*
 * Binds rows of a cursor to list cells: each row becomes a Line, and its holder fills in the
 * product text, colours the cell by receipt status and shows the received totals. bindLine stores
 * the stock code as the view's tag, and a tap opens ActivityLine for that code. Working out
 * completion and the batch count queries BatchInfo on each bind.
 */
package com.pridavio.tractwms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class LineViewAdapter extends CursorRecyclerAdapter<LineViewAdapter.LineHolder> {
    private static final String LOG_TAG = "LineViewAdapter";

    LineViewAdapter(Cursor c) {
        super(c);
    }

    @Override
    public LineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recycle_line_cell, parent, false);
        return new LineHolder(view);
    }

    @Override
    public void onBindViewHolderCursor(LineHolder lineHolder, Cursor c) {
        // A fresh Line is built from the cursor row for every bind.
        lineHolder.bindLine(new Line(c));
    }

    static class LineHolder extends RecyclerView.ViewHolder {

        private static final String LOG_TAG = "LineHolder";

        private View mRoot;
        private TextView mValProductId;
        private TextView mValPickDesc;
        private TextView mValCaseDesc;
        private TextView mValSupCode;

        private View mGrpRcvd;
        private TextView mValBatchesRcvd;
        private TextView mValPLCRcvd;
        private TextView mValBlocksRcvd;
        private TextView mValQuantityRcvd;

        LineHolder(View view) {
            super(view);
            mRoot = view;
            mValProductId = view.findViewById(R.id.valProductId);
            mValPickDesc = view.findViewById(R.id.valPickDesc);
            mValCaseDesc = view.findViewById(R.id.valCaseDesc);
            mValSupCode = view.findViewById(R.id.valSupCode);

            mGrpRcvd = view.findViewById(R.id.grpRcvd);
            mValBatchesRcvd = view.findViewById(R.id.valBatchesRcvd);
            mValPLCRcvd = view.findViewById(R.id.valPLCRcvd);
            mValBlocksRcvd = view.findViewById(R.id.valBlocksRcvd);
            mValQuantityRcvd = view.findViewById(R.id.valQuantityRcvd);
            // The listener is set once per holder but reads the tag at click time, so a recycled
            // cell opens whichever line it now shows. The Integer cast relies on bindLine having
            // set the tag.
            mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int stockcode = (Integer) v.getTag();
                    Context ctx = v.getContext();
                    final Intent intent = new Intent(ctx, ActivityLine.class);
                    intent.putExtra(ActivityLine.ARG_PRODUCTID, stockcode);
                    ctx.startActivity(intent);
                }
            });
        }

        /**
         * A line is complete when its saved stamp and its total cases are both present and, if
         * there is exactly one batch, that batch has cases. With zero batches or with two or more,
         * the first two checks alone decide.
         */
        private boolean isLineCompleted(Line line) {
            if (line.info_saved_stamp != null && line.info_total_cases != null) {
                ArrayList<BatchInfo> batches = BatchInfo.getAll(line.stockcode);
                return batches.size() != 1 || batches.get(0).cases != null;
            }
            return false;
        }

        void bindLine(Line line) {
            mRoot.setTag(line.stockcode);

            // A true result guarantees info_total_cases is non-null, so the unboxing comparison
            // that follows cannot throw.
            boolean isComplete = isLineCompleted(line);
            // The boxed total is unboxed against the primitive quantity, so the values are
            // compared.
            boolean isAdjusted = isComplete && (line.info_total_cases != line.quantity);

            // The colour set index is 2 for adjusted, 1 for complete but not adjusted, and 0 for
            // incomplete.
            int[] bgColors;
            if (isAdjusted) {
                bgColors = AppWappie.backgroundColors[2];
            } else if (isComplete) {
                bgColors = AppWappie.backgroundColors[1];
            } else {
                bgColors = AppWappie.backgroundColors[0];
            }

            // Rows alternate between the two shades of the set by adapter position: position 4
            // uses index 0 and position 5 uses index 1.
            int bgColor = bgColors[getAdapterPosition() % 2];
            mRoot.setBackgroundColor(bgColor);

            mValProductId.setText(String.valueOf(line.stockcode));
            mValPickDesc.setText(line.products_name);
            mValCaseDesc.setText(line.products_case);

            // An empty supplier code removes the field entirely (GONE), so it takes no space.
            // supplierscode must be non-null.
            boolean vis = !line.supplierscode.isEmpty();
            mValSupCode.setVisibility(vis ? View.VISIBLE : View.GONE);
            if (vis) {
                mValSupCode.setText(line.supplierscode);
            }

            vis = isComplete;
            // Received figures are shown only for completed lines.
            mGrpRcvd.setVisibility(vis ? View.VISIBLE : View.GONE);

            if (vis) {
                int batches = BatchInfo.getCount(line.stockcode);
                vis = batches > 1;
                // INVISIBLE keeps the field's layout space even while it is hidden. The batch
                // count is shown only when there are more than one batch.
                mValBatchesRcvd.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
                if (vis) {
                    mValBatchesRcvd.setText(batches + " Batches ");
                }

                // The blocks field needs both a by-block line and a recorded block total.
                vis = line.byblock && line.info_total_blocks != null;
                mValBlocksRcvd.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
                if (vis) {
                    mValBlocksRcvd.setText(line.info_total_blocks + " Blocks");
                }

                // Shown for lines not sold by weight, and for weight lines that are also by block.
                // Weight lines format their block total and the others their case total. For
                // example, byweight true with byblock false hides it.
                vis = !line.byweight || line.byblock;
                mValPLCRcvd.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
                if (vis) {
                    String plc = line.byweight ? line.fmtPLC(line.info_total_blocks) : line.fmtPLC(line.info_total_cases);
                    mValPLCRcvd.setText(plc);
                }
                String quantUnit = line.byweight ? "Kg" : "Cases";

                // The quantity always shows the case total, labelled Kg for weight lines and Cases
                // otherwise.
                mValQuantityRcvd.setText(quantUnit + ": " + Utils.fmtNum(line.info_total_cases));
            }
        }
    }
}
