/*
 * Each position is resolved by walking the pieces in order and subtracting each piece's count
 * until the position falls inside one, which then answers the call. Change events from any added
 * adapter are forwarded through the shared observer as this adapter's own. View type numbers of
 * the pieces are laid one after another, so two pieces never share a type number and recycled
 * views go back to the piece that made them.
 */
package com.mivavan.rambooster.privacy.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows added views and adapters one after another in a single list. An added view is one row
 * that cannot be clicked.
 */
public class MergeAdapter extends BaseAdapter {

    /**
     * The order pieces are added in is the order of the rows; views and adapters may be mixed.
     */
    private final ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();

    /**
     * One observer serves every added adapter; addView registers none, since a ViewAdapter's
     * single row never changes.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
    }

    public void addView(View view) {
        pieces.add(new ViewAdapter(view));
    }

    @Override
    public int getCount() {
        // Counts are summed on every call rather than cached, so a piece whose data changes is
        // reflected at once.
        int total = 0;
        for (ListAdapter piece : pieces) {
            total += piece.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        // With pieces of 1, 3 and 2 rows, position 2 passes the first (2 - 1 = 1) and lands at
        // index 1 of the second; a position past the total returns null.
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.getItem(position);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.getItemId(position);
            }
            position -= size;
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // The result is at least 1, because ListView rejects a view type count below 1, as when no
        // piece is added.
        int total = 0;
        for (ListAdapter piece : pieces) {
            total += piece.getViewTypeCount();
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                int type = piece.getItemViewType(position);
                // Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted; others are
                // shifted by the earlier pieces' type counts, so with pieces of 1 and 2 types, the
                // second piece's type 1 becomes 2.
                return type < 0 ? type : typeOffset + type;
            }
            position -= size;
            typeOffset += piece.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because added views are rows that cannot be clicked, so ListView has to ask
        // isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.isEnabled(position);
            }
            position -= size;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.getView(position, convertView, parent);
            }
            position -= size;
        }
        return null;
    }

    private static class ViewAdapter extends BaseAdapter {

        private final View view;

        ViewAdapter(View view) {
            this.view = view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return view;
        }

        @Override
        public long getItemId(int position) {
            // Only position 0 reaches this piece, so its single row always has id 0.
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The same View instance is returned whatever convertView is, so it can appear in only
            // one list at a time.
            return view;
        }
    }
}
