// Stand-in for the MuPDF reader view: renders nothing, but keeps the displayed page index; moving
// forwards/backwards (within the adapter's pages) tells the item-selected listener the new page.
package com.beldabex.epublish.mupdf;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public class MuPDFReaderView extends AdapterView<Adapter> {

    private Adapter mAdapter;
    private int mCurrent;

    public MuPDFReaderView(Context context) {
        super(context);
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mCurrent = 0;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        setDisplayedViewIndex(position);
    }

    public void setDisplayedViewIndex(int index) {
        if (mAdapter == null || index < 0 || index >= mAdapter.getCount() || index == mCurrent) {
            return;
        }
        mCurrent = index;
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null) {
            listener.onItemSelected(this, null, mCurrent, mCurrent);
        }
    }

    public void smartMoveForwards() {
        setDisplayedViewIndex(mCurrent + 1);
    }

    public void smartMoveBackwards() {
        setDisplayedViewIndex(mCurrent - 1);
    }
}
