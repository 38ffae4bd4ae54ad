/*
 * Lays an adapter's views out as pages of col x row cells and pages through them by dragging.
 * Every data change makes populate rebuild all children and reclamp the current page. Measure
 * sizes each child to one cell, and layout puts child i on page i / (col*row), filling that page's
 * cells row by row. A drag scrolls with the finger, and on release or cancel the Scroller, driven
 * by computeScroll, snaps to the nearest page, which is reported to the single listener.
 */
package com.syteza.theme.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Shows an adapter's views in a grid of col x row cells per page. Pages sit side by side, one
 * view width plus the page gap apart, and a horizontal drag moves to the next or previous page.
 */
public class DraggableGridViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageSelected(int page);
    }

    private int mColCount = 1;
    private int mRowCount = 1;
    private int mPageGap;
    /**
     * With no children getPageCount is 0, so setCurrentPage clamps any page to max(0, min(page,
     * -1)) = 0.
     */
    private int mCurrentPage;
    private ListAdapter mAdapter;
    private OnPageChangeListener mListener;
    private final Scroller mScroller;
    private final int mTouchSlop;
    /**
     * Finger x and scroll x at the start of the drag; each move is measured from these.
     */
    private float mDownX;
    private int mDownScrollX;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public DraggableGridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setColCount(int colCount) {
        mColCount = colCount;
        requestLayout();
    }

    public void setRowCount(int rowCount) {
        mRowCount = rowCount;
        requestLayout();
    }

    public void setPageGap(int pageGap) {
        mPageGap = pageGap;
        requestLayout();
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // The old adapter is unregistered, so it no longer triggers populate.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public int getPageCount() {
        int perPage = mColCount * mRowCount;
        // Ceiling division: 7 children with 2x2 cells give (7 + 3) / 4 = 2 pages, and no children
        // give 0.
        return (getChildCount() + perPage - 1) / perPage;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int page) {
        // Clamped to the existing pages. For example, page 5 with 2 pages becomes 1.
        page = Math.max(0, Math.min(page, getPageCount() - 1));
        // Stops any snap animation, so computeScroll does not overwrite the new position.
        mScroller.forceFinished(true);
        // Before the first layout getWidth is 0. onLayout scrolls again when the size changes.
        scrollTo(page * getPageWidth(), 0);
        selectPage(page);
    }

    private void populate() {
        // Every child is recreated from the adapter, and getView gets no convert view to reuse.
        removeAllViews();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                addView(mAdapter.getView(i, null, this));
            }
        }
        // Reclamps the current page for the new count. selectPage reports only a page change, so
        // the next line notifies anyway, letting listeners resize for the new count.
        setCurrentPage(mCurrentPage);
        if (mListener != null) {
            mListener.onPageSelected(mCurrentPage);
        }
    }

    private int getPageWidth() {
        // Page stride. For example, width 1080 with gap 40 puts page 2 at scrollX 2240.
        return getWidth() + mPageGap;
    }

    private void selectPage(int page) {
        if (page != mCurrentPage) {
            mCurrentPage = page;
            if (mListener != null) {
                mListener.onPageSelected(page);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Integer division, so any leftover pixels stay empty at the right and bottom.
        int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / mColCount;
        int cellHeight = (height - getPaddingTop() - getPaddingBottom()) / mRowCount;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int perPage = mColCount * mRowCount;
        int pageWidth = (r - l) + mPageGap;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int cell = i % perPage;
            // For example, with 2x2 cells child 5 is on page 1, cell 1, so its left is one page
            // width plus left padding plus one cell width, at the top row.
            int left = (i / perPage) * pageWidth + getPaddingLeft()
                    + (cell % mColCount) * child.getMeasuredWidth();
            int top = getPaddingTop() + (cell / mColCount) * child.getMeasuredHeight();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        // The scroll is realigned only when the size changes, because the page stride changes with
        // the width.
        if (changed) {
            scrollTo(mCurrentPage * pageWidth, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down only records the start and returns false, so children still get taps. A later
        // horizontal move past the slop takes the gesture; vertical moves never do.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDrag(ev);
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - mDownX) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scroll position of the last page. With no pages, max keeps it at 0.
        int maxScroll = Math.max(0, (getPageCount() - 1) * getPageWidth());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                break;
            // MOVE and UP both follow the finger. UP then falls through to the snap below, and
            // CANCEL snaps without that final scroll.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The scroll moves against the finger. For example, a down at 500 with scroll 0
                // followed by a move to 300 scrolls to 200.
                int x = mDownScrollX - (int) (ev.getX() - mDownX);
                scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
                if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    break;
                }
                // the page nearest to where the drag ended
            case MotionEvent.ACTION_CANCEL:
                // For example, scroll 700 with page width 1120 gives 0.625, which rounds to page
                // 1.
                int page = Math.round(getScrollX() / (float) getPageWidth());
                page = Math.max(0, Math.min(page, getPageCount() - 1));
                // Animates the remaining distance, and computeScroll applies each step.
                mScroller.startScroll(getScrollX(), 0, page * getPageWidth() - getScrollX(), 0);
                selectPage(page);
                invalidate();
                break;
        }
        // Consumes every event, so the rest of the gesture keeps coming here.
        return true;
    }

    private void startDrag(MotionEvent ev) {
        mScroller.forceFinished(true);
        mDownX = ev.getX();
        mDownScrollX = getScrollX();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            // Asks for another frame until the Scroller reports it has finished.
            postInvalidateOnAnimation();
        }
    }
}
