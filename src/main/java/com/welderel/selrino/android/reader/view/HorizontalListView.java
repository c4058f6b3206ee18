/*
 * Lays out adapter views in a horizontal row whose scroll offset, mCurrentX, is kept between 0 and
 * the content width minus the view width. Touches go to a GestureDetector: drags move the offset,
 * flings drive a Scroller stepped by mScrollRunnable, and taps and long presses map an x
 * coordinate to a position. Every change ends in requestLayout, and onLayout does the real work.
 * It measures the first item once for the shared width, applies any pending scroll target,
 * recycles children that left the window and fetches those that entered.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.welderel.selrino.android.reader.activity.MagazinReaderActivity;
import com.welderel.selrino.android.reader.adapter.HorizontalBaseAdapter;

import java.util.LinkedList;

/**
 * The reader's horizontal strip of pages, images, bookmarks or search results: an AdapterView
 * whose items, all as wide as the first one, are laid out side by side and scrolled by drag and
 * fling. Only the visible items are views; the others wait in a recycle bin.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /** What the strip currently lists. */
    public enum AdapterType {
        SEARCH, PAGE, IMAGEBOARD, BOOKMARK
    }

    /** Position to bring into view on the next layout; -1 for none. */
    public int mScrollToPosition = -1;

    private ListAdapter mAdapter;
    private final LinkedList<View> mRecycleBin = new LinkedList<View>();
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    /**
     * Pixel distance from the left edge of item 0 to the strip's left edge.
     */
    private int mCurrentX;
    /**
     * Adapter position of child 0; the children hold consecutive positions.
     */
    private int mFirstPosition;
    private boolean mDataChanged;
    /**
     * Width shared by all items; 0 until measured, and reset when the adapter is replaced or
     * invalidated.
     */
    private int mItemWidth;
    private boolean mJumpToStartActive;
    private boolean mJumpToStartShown;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The item width is kept, but on the next layout every child goes to the bin and is
            // rebound.
            mDataChanged = true;
            updateEmptyStatus();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidation also forgets the item width and drops recycled views, so the first item
            // is measured again.
            mItemWidth = 0;
            mDataChanged = true;
            mRecycleBin.clear();
            updateEmptyStatus();
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // The bin is emptied because its views came from the old adapter, and scrolling returns to
        // the start.
        mRecycleBin.clear();
        removeAllViewsInLayout();
        mScroller.forceFinished(true);
        mCurrentX = 0;
        mItemWidth = 0;
        mFirstPosition = 0;
        updateEmptyStatus();
        requestLayout();
    }

    /**
     * Shows the empty view in place of the strip while the adapter is empty.
     */
    private void updateEmptyStatus() {
        boolean empty = mAdapter == null || mAdapter.isEmpty();
        if (getEmptyView() != null) {
            getEmptyView().setVisibility(empty ? View.VISIBLE : View.GONE);
            setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        scrollToPosition(position, false);
    }

    /**
     * Highlights the item in the adapter and brings it into view.
     */
    public void setItemHighlighted(int position, boolean animate) {
        if (mAdapter instanceof HorizontalBaseAdapter && position >= 0 && position < mAdapter.getCount()) {
            ((HorizontalBaseAdapter) mAdapter).setItemHighlighted(position);
            ((HorizontalBaseAdapter) mAdapter).notifyDataSetChanged();
            scrollToPosition(position, animate);
        }
    }

    /**
     * While active, the reader's jump-to-start image shows whenever the strip is scrolled away from
     * its start.
     */
    public void setJumpToStartActive(boolean active) {
        mJumpToStartActive = active;
        mJumpToStartShown = false;
        updateJumpToStart();
    }

    /**
     * Scrolls so that the item stands in the middle of the strip, or as near as the ends allow.
     */
    public void scrollToPosition(int position, boolean animate) {
        // Before the item width is known, the target is stored and applied by onLayout.
        if (mItemWidth == 0) {
            mScrollToPosition = position;
            requestLayout();
            return;
        }
        // Centres the item. With items 100 wide in a strip 500 wide, position 7 gives 700 minus
        // 200 = 500, which clamp then limits to the content end.
        int target = clamp(position * mItemWidth - (getWidth() - mItemWidth) / 2);
        mScroller.forceFinished(true);
        if (animate) {
            mScroller.startScroll(mCurrentX, 0, target - mCurrentX, 0);
            post(mScrollRunnable);
        } else {
            mCurrentX = target;
            requestLayout();
        }
    }

    private int clamp(int x) {
        // The largest offset is count times width minus view width: 10 items of 100 in a 350 view
        // give 650. When the items do not fill the view this is negative and the result is 0.
        int max = mAdapter == null ? 0 : mAdapter.getCount() * mItemWidth - getWidth();
        return Math.max(0, Math.min(x, max));
    }

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // While the scroller runs, each step copies its position and reposts itself. When it
            // stops, the image loading that a fling paused is switched back on and a layout is
            // requested.
            if (mScroller.computeScrollOffset()) {
                mCurrentX = clamp(mScroller.getCurrX());
                requestLayout();
                post(this);
            } else if (mAdapter instanceof HorizontalBaseAdapter) {
                ((HorizontalBaseAdapter) mAdapter).setShouldLoadImage(true);
                requestLayout();
            }
        }
    };

    private View obtainView(int position, int index) {
        // Reuses the oldest recycled view. poll gives null on an empty bin, which the ListAdapter
        // contract treats as a request for a new view.
        View child = mAdapter.getView(position, mRecycleBin.poll(), this);
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // Index 0 prepends and -1 appends. Adding in layout avoids another layout request.
        addViewInLayout(child, index, params, true);
        // A fixed layout width is applied exactly; otherwise the child may take at most the
        // strip's width. The height always fills the strip.
        int width = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        child.measure(width, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        return child;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mDataChanged) {
            for (int i = 0; i < getChildCount(); i++) {
                mRecycleBin.add(getChildAt(i));
            }
            removeAllViewsInLayout();
            mDataChanged = false;
        }
        if (mAdapter == null || mAdapter.isEmpty() || getWidth() == 0) {
            return;
        }
        if (mItemWidth == 0) {
            // The first item alone sets the width for all items; it is measured and then parked in
            // the bin. Math.max keeps the width at least 1, so the divisions below never divide by
            // zero.
            View first = obtainView(0, 0);
            mItemWidth = Math.max(1, first.getMeasuredWidth());
            removeViewInLayout(first);
            mRecycleBin.add(first);
        }
        if (mScrollToPosition >= 0) {
            mCurrentX = clamp(mScrollToPosition * mItemWidth - (getWidth() - mItemWidth) / 2);
            mScrollToPosition = -1;
        }
        mCurrentX = clamp(mCurrentX);
        int count = mAdapter.getCount();
        // With offset 250, view width 500 and items 100 wide, first is 2 and last is (250 + 499) /
        // 100 = 7.
        int first = Math.min(mCurrentX / mItemWidth, count - 1);
        int last = Math.min(count - 1, (mCurrentX + getWidth() - 1) / mItemWidth);
        // Children stay bound to their positions while they remain visible; only the ones that
        // scroll out are recycled and only the ones that scroll in are made.
        while (getChildCount() > 0 && (mFirstPosition < first || mFirstPosition > last)) {
            // Drops children from the front. If the old first position lies past last, this
            // removes every child.
            mRecycleBin.add(getChildAt(0));
            removeViewInLayout(getChildAt(0));
            mFirstPosition++;
        }
        while (getChildCount() > 0 && mFirstPosition + getChildCount() - 1 > last) {
            View child = getChildAt(getChildCount() - 1);
            mRecycleBin.add(child);
            removeViewInLayout(child);
        }
        // An empty row restarts at first, for example after a data change or a jump past all the
        // old children.
        if (getChildCount() == 0) {
            mFirstPosition = first;
        }
        while (mFirstPosition > first) {
            mFirstPosition--;
            obtainView(mFirstPosition, 0);
        }
        while (mFirstPosition + getChildCount() - 1 < last) {
            obtainView(mFirstPosition + getChildCount(), -1);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are placed by position alone: item i sits at i times width minus the
            // offset.
            int childLeft = (mFirstPosition + i) * mItemWidth - mCurrentX;
            child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        updateJumpToStart();
    }

    private void updateJumpToStart() {
        // Only a MagazinReaderActivity host has the image; in any other host this does nothing.
        if (!(getContext() instanceof MagazinReaderActivity)) {
            return;
        }
        boolean show = mJumpToStartActive && mCurrentX > 0;
        if (show && !mJumpToStartShown) {
            ((MagazinReaderActivity) getContext()).slideInJumpToStartImage();
        } else if (!show && mJumpToStartShown) {
            ((MagazinReaderActivity) getContext()).slideOutJumpToStartImage();
        }
        mJumpToStartShown = show;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The non-short-circuit | lets both the detector and the children see every event.
        return mGestureDetector.onTouchEvent(event) | super.dispatchTouchEvent(event);
    }

    private int positionAt(float x) {
        // x 30 at offset 250 with width 100 gives position 2.
        return mItemWidth == 0 ? -1 : (int) ((x + mCurrentX) / mItemWidth);
    }

    private View childAt(int position) {
        // Gives null when the position has no child, since getChildAt returns null for an index
        // outside the children.
        return getChildAt(position - mFirstPosition);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is positive when the finger moves left, which increases the offset.
            mCurrentX = clamp(mCurrentX + (int) distanceX);
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mAdapter instanceof HorizontalBaseAdapter) {
                ((HorizontalBaseAdapter) mAdapter).setShouldLoadImage(false);
            }
            // The velocity is negated because a leftward fling has negative velocity but must
            // increase the offset. clamp(Integer.MAX_VALUE) is the largest valid offset.
            mScroller.fling(mCurrentX, 0, (int) -velocityX, 0, 0, clamp(Integer.MAX_VALUE), 0, 0);
            post(mScrollRunnable);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int position = positionAt(e.getX());
            View child = childAt(position);
            // A tap past the last item or on a position with no child is ignored.
            if (child != null && position < mAdapter.getCount()) {
                performItemClick(child, position, mAdapter.getItemId(position));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int position = positionAt(e.getX());
            View child = childAt(position);
            if (child != null && position < mAdapter.getCount() && getOnItemLongClickListener() != null) {
                getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, child, position,
                        mAdapter.getItemId(position));
            }
        }
    }
}
