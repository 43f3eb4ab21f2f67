// Replacement for PinnedHeaderListView: a ListView over a SectionedBaseAdapter that draws the header
// of the topmost visible section pinned over the list's top. Its OnItemClickListener reports clicks
// as section and position in section, or as a section click for a header row.
package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

    public abstract static class OnItemClickListener implements AdapterView.OnItemClickListener {

        public abstract void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

        public abstract void onSectionClick(AdapterView<?> adapterView, View view, int section, long id);

        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int rawPosition, long id) {
            ListAdapter adapter = (ListAdapter) adapterView.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                rawPosition -= ((HeaderViewListAdapter) adapter).getHeadersCount();
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (!(adapter instanceof SectionedBaseAdapter) || rawPosition < 0 || rawPosition >= adapter.getCount()) {
                return;
            }
            SectionedBaseAdapter sectioned = (SectionedBaseAdapter) adapter;
            int section = sectioned.getSectionForPosition(rawPosition);
            int position = sectioned.getPositionInSectionForPosition(rawPosition);
            if (position < 0) {
                onSectionClick(adapterView, view, section, id);
            } else {
                onItemClick(adapterView, view, section, position, id);
            }
        }
    }

    private View mPinnedHeader;
    private int mPinnedSection = -1;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mPinnedHeader = null;
        mPinnedSection = -1;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (!(adapter instanceof SectionedBaseAdapter) || getChildCount() == 0 || first < 0 || first >= adapter.getCount()) {
            return;
        }
        int section = ((SectionedBaseAdapter) adapter).getSectionForPosition(first);
        if (mPinnedHeader == null || section != mPinnedSection) {
            mPinnedHeader = ((SectionedBaseAdapter) adapter).getSectionHeaderView(section, mPinnedHeader, this);
            mPinnedSection = section;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mPinnedHeader.layout(0, 0, width, mPinnedHeader.getMeasuredHeight());
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        mPinnedHeader.draw(canvas);
        canvas.restore();
    }
}
