/*
 * A ScrollView that reports scroll direction and vertical edge hits to one optional listener.
 * onScrollChanged tells the listener whether the vertical offset grew. onOverScrolled reports top
 * or bottom when the vertical over-scroll was clamped. Both notify the listener before calling the
 * superclass.
 */
package com.syteza.theme.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ThemeScrollView extends ScrollView {
    private static final String CLASS = ThemeScrollView.class.getSimpleName();
    private OnScrollChangeListener mScrollListener;

    public ThemeScrollView(Context context) {
        super(context);
    }

    public ThemeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ThemeScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener l) {
        mScrollListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // True whenever the new offset exceeds the old one, e.g. t=120 after oldt=100, so it marks
        // a downward move, not arrival at the end.
        boolean isAtBottom = (t > oldt);
        if (mScrollListener != null) {
            mScrollListener.onScrollChange(isAtBottom);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (clampedY) {
            // When clamped, a scrollY of 0 means the top; any other clamped value is reported as
            // the bottom.
            boolean isAtTop = (scrollY == 0);
            boolean isAtBottom = !isAtTop;
            if (mScrollListener != null) {
               mScrollListener.onReachEdge(isAtTop, isAtBottom);
            }
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    public interface OnScrollChangeListener {
        void onScrollChange(boolean atBottom);
        void onReachEdge(boolean atTop, boolean atBottom);
    }
}
