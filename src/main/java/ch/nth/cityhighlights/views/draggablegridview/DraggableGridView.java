/*
 * Lays out its children in equal cells, left to right and then top to bottom, taking the column
 * count from the first child's width, and turns touches into taps, long presses and drags.
 * trackTouch records every gesture from both the intercept and the touch callback and arms a
 * delayed runnable; when the long press fires it either starts a drag or calls the secondary
 * listener. While a child is dragged the grid intercepts all events, moves the child by
 * translation and draws it on top. drop then reorders the children and requests a new layout.
 */
package ch.nth.cityhighlights.views.draggablegridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Grid of child views (added with addView). A tap reports the child through the item click
 * listener; with drag enabled a long press picks a child up, and dropping it on another cell moves
 * it there and tells the OnRearrangeListener the old and new index. With drag disabled a long press
 * goes to the secondary long click listener.
 */
public class DraggableGridView extends ViewGroup {

    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnRearrangeListener mOnRearrangeListener;
    private View.OnLongClickListener mSecondaryLongClickListener;
    private boolean mDragEnabled = false;

    /**
     * Starts at 1 so onLayout and indexAt never divide by zero before the first measure.
     */
    private int mColumns = 1;
    /**
     * Written by onMeasure and read by onLayout and indexAt; they stay zero until measured, and
     * indexAt returns -1 while they are.
     */
    private int mCellWidth;
    private int mCellHeight;

    private final int mTouchSlop;
    private float mDownX, mDownY;
    /**
     * Index of the cell under the last ACTION_DOWN, or -1 when the touch missed every child.
     */
    private int mDownIndex = -1;
    /**
     * Index of the child being dragged, or -1; while it is set the grid intercepts every touch.
     */
    private int mDragIndex = -1;
    /**
     * Set once the finger leaves the touch slop; a moved gesture never counts as a tap.
     */
    private boolean mMoved = false;
    /**
     * Set when the long press fires, so the ACTION_UP that follows is not also reported as a tap.
     */
    private boolean mLongPressed = false;

    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Children can be added or removed during the long press timeout, so the index is
            // checked again here.
            if (mDownIndex < 0 || mDownIndex >= getChildCount()) {
                return;
            }
            mLongPressed = true;
            if (mDragEnabled) {
                mDragIndex = mDownIndex;
                View child = getChildAt(mDragIndex);
                child.setAlpha(0.7f);
                invalidate();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture while the child
                    // follows the finger.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            } else if (mSecondaryLongClickListener != null) {
                mSecondaryLongClickListener.onLongClick(getChildAt(mDownIndex));
            }
        }
    };

    public DraggableGridView(Context context) {
        this(context, null);
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Without this getChildDrawingOrder is not consulted, and the dragged child could be drawn
        // under its neighbours.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnRearrangeListener(OnRearrangeListener listener) {
        mOnRearrangeListener = listener;
    }

    public void setSecondaryLongClickListener(View.OnLongClickListener listener) {
        mSecondaryLongClickListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // the dragged child is drawn last, above the others
        if (mDragIndex < 0 || mDragIndex >= childCount) {
            return i;
        }
        if (i == childCount - 1) {
            return mDragIndex;
        }
        // Shifts the later children up by one to fill the gap; with 4 children and mDragIndex 1
        // the order is 0, 2, 3, 1.
        return i >= mDragIndex ? i + 1 : i;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        mColumns = 1;
        if (count > 0 && width > 0) {
            View first = getChildAt(0);
            LayoutParams lp = first.getLayoutParams();
            // Only an explicit pixel width counts; MATCH_PARENT and WRAP_CONTENT are negative, so
            // they fall through to measuring the child.
            int wanted = (lp != null && lp.width > 0) ? lp.width : 0;
            if (wanted == 0) {
                first.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                wanted = first.getMeasuredWidth();
            }
            if (wanted > 0) {
                // For example, 1000 px of width and a 300 px child give 3 columns; a child wider
                // than the grid still gives 1.
                mColumns = Math.max(1, width / wanted);
            }
        }
        // Cells share the width evenly, so the 3 columns above are 333 px each and the one
        // remaining pixel stays unused.
        mCellWidth = Math.max(0, width / mColumns);
        mCellHeight = 0;
        // The first pass finds the tallest child at the cell width; the second pass forces every
        // child to that height so all rows line up.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mCellHeight = Math.max(mCellHeight, child.getMeasuredHeight());
        }
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY));
        }
        // Rounds up: 7 children in 3 columns need 3 rows.
        int rows = (count + mColumns - 1) / mColumns;
        int height = rows * mCellHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Child i sits in column i % mColumns and row i / mColumns; with 3 columns, child 4 is
            // in column 1, row 1.
            int left = getPaddingLeft() + (i % mColumns) * mCellWidth;
            int top = getPaddingTop() + (i / mColumns) * mCellHeight;
            getChildAt(i).layout(left, top, left + mCellWidth, top + mCellHeight);
        }
    }

    private int indexAt(float x, float y) {
        if (mCellWidth <= 0 || mCellHeight <= 0) {
            return -1;
        }
        int col = (int) ((x - getPaddingLeft()) / mCellWidth);
        int row = (int) ((y - getPaddingTop()) / mCellHeight);
        // The padding is checked separately because the int cast truncates toward zero, so a point
        // just left of or above the padding would otherwise map to column or row 0.
        if (x < getPaddingLeft() || y < getPaddingTop() || col >= mColumns) {
            return -1;
        }
        int index = row * mColumns + col;
        // A spot in the last row past the final child is not a cell.
        return index < getChildCount() ? index : -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        // Once a drag has started, returning true takes the events away from the child, so
        // onTouchEvent gets the rest of the gesture.
        return mDragIndex >= 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        if (mDragIndex >= 0) {
            View child = getChildAt(mDragIndex);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // The offset is taken from the down point; the child's layout position is
                    // unchanged, so it follows the finger from its own cell.
                    child.setTranslationX(ev.getX() - mDownX);
                    child.setTranslationY(ev.getY() - mDownY);
                    break;
                case MotionEvent.ACTION_UP:
                    // Dropping outside any cell gives -1, which only snaps the child back.
                    drop(indexAt(ev.getX(), ev.getY()));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    drop(-1);
                    break;
                default:
                    break;
            }
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !mMoved && !mLongPressed
                && mDownIndex >= 0 && mOnItemClickListener != null) {
            // There is no AdapterView, so the parent is null and the position doubles as the id.
            mOnItemClickListener.onItemClick(null, getChildAt(mDownIndex), mDownIndex, mDownIndex);
        }
        // Claiming every event keeps the rest of the gesture coming here after ACTION_DOWN.
        return true;
    }

    private void trackTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mMoved = false;
                mLongPressed = false;
                mDownIndex = indexAt(mDownX, mDownY);
                // The same event can pass through both onInterceptTouchEvent and onTouchEvent, so
                // any earlier post is removed before posting again.
                removeCallbacks(mLongPressRunnable);
                if (mDownIndex >= 0) {
                    postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mMoved = true;
                    if (!mLongPressed) {
                        // Leaving the slop before the timeout cancels the long press, so a swipe
                        // never starts a drag.
                        removeCallbacks(mLongPressRunnable);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPressRunnable);
                break;
            default:
                break;
        }
    }

    private void drop(int newIndex) {
        int oldIndex = mDragIndex;
        // Cleared first, so the drawing order returns to normal and later touches are no longer
        // intercepted.
        mDragIndex = -1;
        View child = getChildAt(oldIndex);
        child.setTranslationX(0);
        child.setTranslationY(0);
        child.setAlpha(1f);
        // Removing and then inserting shifts the children in between: moving index 1 to 3 among 5
        // puts the former 2 and 3 at 1 and 2.
        if (newIndex >= 0 && newIndex != oldIndex) {
            removeViewAt(oldIndex);
            addView(child, newIndex);
            if (mOnRearrangeListener != null) {
                mOnRearrangeListener.onRearrange(oldIndex, newIndex);
            }
        }
        // Places each child in the cell for its index, including the moved one.
        requestLayout();
    }
}
