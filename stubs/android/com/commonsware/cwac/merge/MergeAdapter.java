// Replacement for the cwac MergeAdapter: one list adapter made of added adapters and single views, in
// the order they were added. Count, items, ids, view types and enabled state go through to the part
// a position falls in; a single view is its own (disabled, never recycled) item. Data-set changes of
// the parts are passed on.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    /** Each part is a ListAdapter or a View. */
    private final List<Object> mParts = new ArrayList<Object>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        mParts.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        mParts.add(view);
        notifyDataSetChanged();
    }

    private static int size(Object part) {
        return part instanceof ListAdapter ? ((ListAdapter) part).getCount() : 1;
    }

    /** The index of the part holding a position; the position within it goes to local[0]. */
    private int partFor(int position, int[] local) {
        for (int i = 0; i < mParts.size(); i++) {
            int size = size(mParts.get(i));
            if (position < size) {
                local[0] = position;
                return i;
            }
            position -= size;
        }
        throw new IndexOutOfBoundsException("No position " + position + " in MergeAdapter");
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object part : mParts) {
            count += size(part);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] local = new int[1];
        Object part = mParts.get(partFor(position, local));
        return part instanceof ListAdapter ? ((ListAdapter) part).getItem(local[0]) : part;
    }

    @Override
    public long getItemId(int position) {
        int[] local = new int[1];
        Object part = mParts.get(partFor(position, local));
        return part instanceof ListAdapter ? ((ListAdapter) part).getItemId(local[0]) : -1;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Object part : mParts) {
            if (part instanceof ListAdapter) {
                count += ((ListAdapter) part).getViewTypeCount();
            }
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int[] local = new int[1];
        int index = partFor(position, local);
        Object part = mParts.get(index);
        if (!(part instanceof ListAdapter)) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int type = ((ListAdapter) part).getItemViewType(local[0]);
        if (type < 0) {
            return type;
        }
        for (int i = 0; i < index; i++) {
            if (mParts.get(i) instanceof ListAdapter) {
                type += ((ListAdapter) mParts.get(i)).getViewTypeCount();
            }
        }
        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = new int[1];
        Object part = mParts.get(partFor(position, local));
        return part instanceof ListAdapter && ((ListAdapter) part).isEnabled(local[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = new int[1];
        Object part = mParts.get(partFor(position, local));
        return part instanceof ListAdapter ? ((ListAdapter) part).getView(local[0], convertView, parent) : (View) part;
    }
}
