// Replacement for StickyGridHeadersGridView: a GridView that shows a StickyGridHeadersSimpleAdapter
// grouped by header id. Each group starts on a new row with its header in the first cell and the
// rest of that row left empty; the group's items follow and its last row is padded with empty cells.
// Headers are not kept sticky. Item clicks reach the item listener with the item's own adapter position.
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class StickyGridHeadersGridView extends GridView {

    private GroupedAdapter mGrouped;
    /** Set by GridView's constructor (through setNumColumns), so it takes no initializer. */
    private int mRequestedColumns;

    public StickyGridHeadersGridView(Context context) {
        super(context);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHeadersIgnorePadding(boolean ignorePadding) {
    }

    public void setAreHeadersSticky(boolean sticky) {
    }

    @Override
    public void setNumColumns(int numColumns) {
        mRequestedColumns = numColumns;
        super.setNumColumns(numColumns);
        if (mGrouped != null) {
            mGrouped.notifyDataSetChanged();
        }
    }

    /** Columns the groups are laid out in: the requested count, or for auto-fit the measured one. */
    int columns() {
        int columns = mRequestedColumns > 0 ? mRequestedColumns : getNumColumns();
        return columns > 0 ? columns : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mGrouped != null && mGrouped.mColumns != columns()) {
            mGrouped.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mGrouped != null) {
            mGrouped.detach();
            mGrouped = null;
        }
        if (adapter instanceof StickyGridHeadersSimpleAdapter) {
            mGrouped = new GroupedAdapter((StickyGridHeadersSimpleAdapter) adapter);
            adapter = mGrouped;
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mGrouped == null) {
                    listener.onItemClick(parent, view, position, id);
                    return;
                }
                int itemPosition = mGrouped.itemPosition(position);
                if (itemPosition >= 0) {
                    listener.onItemClick(parent, view, itemPosition, id);
                }
            }
        });
    }

    /** The wrapped adapter's cells: items, one header cell per group, and empty filler cells. */
    class GroupedAdapter extends BaseAdapter {

        private static final int HEADER = -1;
        private static final int FILLER = -2;

        private final StickyGridHeadersSimpleAdapter mAdapter;
        /** Per cell: the item's position, HEADER or FILLER. */
        private final List<Integer> mKinds = new ArrayList<Integer>();
        /** Per cell: the item position it stands for (for a header, its group's first item). */
        private final List<Integer> mRefs = new ArrayList<Integer>();
        int mColumns;

        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                rebuild();
                notifyDataSetInvalidated();
            }
        };

        GroupedAdapter(StickyGridHeadersSimpleAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);
            rebuild();
        }

        void detach() {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        private void rebuild() {
            mColumns = columns();
            mKinds.clear();
            mRefs.clear();
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (i == 0 || mAdapter.getHeaderId(i) != mAdapter.getHeaderId(i - 1)) {
                    fillRow(i - 1);
                    add(HEADER, i);
                    fillRow(i);
                }
                add(i, i);
            }
            fillRow(count - 1);
        }

        private void add(int kind, int ref) {
            mKinds.add(kind);
            mRefs.add(ref);
        }

        private void fillRow(int ref) {
            while (mKinds.size() % mColumns != 0) {
                add(FILLER, ref);
            }
        }

        /** The item position of a cell, or -1 for a header or filler cell. */
        int itemPosition(int cell) {
            return cell >= 0 && cell < mKinds.size() ? Math.max(mKinds.get(cell), -1) : -1;
        }

        @Override
        public void notifyDataSetChanged() {
            rebuild();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mKinds.size();
        }

        @Override
        public Object getItem(int position) {
            int item = itemPosition(position);
            return item >= 0 ? mAdapter.getItem(item) : null;
        }

        @Override
        public long getItemId(int position) {
            int item = itemPosition(position);
            return item >= 0 ? mAdapter.getItemId(item) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int item = itemPosition(position);
            return item >= 0 && mAdapter.isEnabled(item);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int kind = mKinds.get(position);
            if (kind == HEADER) {
                return mAdapter.getViewTypeCount();
            }
            if (kind == FILLER) {
                return mAdapter.getViewTypeCount() + 1;
            }
            return mAdapter.getItemViewType(kind);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int kind = mKinds.get(position);
            if (kind == HEADER) {
                return mAdapter.getHeaderView(mRefs.get(position), convertView, parent);
            }
            if (kind == FILLER) {
                View filler = convertView != null ? convertView : new View(parent.getContext());
                filler.setVisibility(View.INVISIBLE);
                return filler;
            }
            return mAdapter.getView(kind, convertView, parent);
        }
    }
}
