/*
 * Builds one child view per adapter item whenever the data changes, measures each to its natural
 * width, and lays them side by side, shifted left by mScrollOffset. Drags change the offset
 * directly and flings run a Scroller. Every move goes through requestLayout, so onLayout clamps
 * the offset to the content and places the children again. The observer, setAdapter and
 * onDataChanged set mDataChanged, which tells the next onLayout to rebuild the children. A tap is
 * mapped back to an item by hit-testing the children.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list that lays its items out in one row and scrolls them sideways. It is meant
 * for short lists: every item view is built and laid out, with no recycling while
 * scrolling. Touches are read in dispatchTouchEvent, so the list scrolls even when an
 * OnTouchListener set on it consumes the events.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private boolean mDataChanged = false;
    /**
     * Pixels the row is scrolled past its start. onLayout keeps it between 0 and
     * getMaxScrollOffset, though gestures may push it outside that range until the next layout.
     */
    private int mScrollOffset = 0;
    private Scroller mScroller;
    private GestureDetector mGesture;

    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            onDataChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, mOnGesture);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // Detaches the observer from the old adapter, so that adapter's changes no longer
            // rebuild this list.
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mScroller.forceFinished(true);
        mScrollOffset = 0;
        onDataChanged();
    }

    /**
     * AdapterView keeps its own count only for the platform lists, so the adapter is
     * asked directly.
     */
    @Override
    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * True when the list shows its first item at the left edge.
     */
    public boolean hasReachedStart() {
        return mScrollOffset <= 0;
    }

    private void onDataChanged() {
        mDataChanged = true;

        // Same rule as AdapterView for the empty view: it replaces the list while there are
        // no items.
        View emptyView = getEmptyView();
        if (emptyView != null) {
            boolean empty = getCount() == 0;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }

        int height = bottom - top;
        if (mDataChanged) {
            // The current children are passed back to the adapter as convertView for the same
            // position, so an adapter that reuses views can fill them instead of inflating new
            // ones.
            View[] oldViews = new View[getChildCount()];
            for (int i = 0; i < oldViews.length; i++) {
                oldViews[i] = getChildAt(i);
            }
            removeAllViewsInLayout();

            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                View convertView = i < oldViews.length ? oldViews[i] : null;
                View child = mAdapter.getView(i, convertView, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
                // Each child is measured no wider and no taller than the list, and its measured
                // width becomes its width in the row.
                child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
            mDataChanged = false;
        }

        // While a fling runs, this advances it and takes its current position as the offset.
        if (mScroller.computeScrollOffset()) {
            mScrollOffset = mScroller.getCurrX();
        }
        int maxOffset = getMaxScrollOffset();
        // Clamping also ends a fling, so a fling that runs past an edge stops there instead of
        // posting more layouts.
        if (mScrollOffset > maxOffset) {
            mScrollOffset = maxOffset;
            mScroller.forceFinished(true);
        }
        if (mScrollOffset < 0) {
            mScrollOffset = 0;
            mScroller.forceFinished(true);
        }

        int childLeft = -mScrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
            childLeft += childWidth;
        }

        // A fling goes on moving the items until the scroller stops.
        if (!mScroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    /**
     * Sums the children's measured widths, subtracts the list's width and never returns less than
     * zero. Three children 200 px wide in a 480 px list give 600 - 480 = 120.
     */
    private int getMaxScrollOffset() {
        int contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            contentWidth += getChildAt(i).getMeasuredWidth();
        }
        return Math.max(0, contentWidth - getWidth());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // The detector sees every event even when a child or touch listener already handled it,
        // and the event counts as handled if either did.
        handled |= mGesture.onTouchEvent(ev);
        return handled;
    }

    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops any fling. Returning true keeps the detector receiving the rest of the
            // gesture.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is positive when the finger moves left, which raises the offset and moves
            // the items left.
            mScrollOffset += (int) distanceX;
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The velocity is negated because a rightward swipe must lower the offset. The fling
            // is bounded to 0 through getMaxScrollOffset.
            mScroller.fling(mScrollOffset, 0, (int) -velocityX, 0, 0, getMaxScrollOffset(), 0, 0);
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                        && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                    // Child i is adapter item i, since onLayout adds one child per item in order.
                    // The tap's and the children's coordinates are both relative to this view.
                    performItemClick(child, i, mAdapter.getItemId(i));
                    return true;
                }
            }
            return false;
        }
    };
}
