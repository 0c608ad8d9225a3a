package com.pridavio.tractwms;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a cursor; with no cursor the list is empty.
 */
abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;

    CursorRecyclerAdapter(Cursor cursor) {
        mCursor = cursor;
    }

    /**
     * Called with the cursor moved to the row being bound.
     */
    public abstract void onBindViewHolderCursor(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        mCursor.moveToPosition(position);
        onBindViewHolderCursor(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Swaps in the new cursor, redraws the list and closes the old cursor.
     */
    void changeCursor(Cursor cursor) {
        Cursor old = mCursor;
        mCursor = cursor;
        notifyDataSetChanged();
        if (old != null && old != cursor) {
            old.close();
        }
    }
}
