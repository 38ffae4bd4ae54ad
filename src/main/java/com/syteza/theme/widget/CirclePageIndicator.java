/*
 * Draws one circle per page of the attached pager, the current page in the darker paint.
 * setViewPager makes this view the pager's page listener, so drags and data changes reach
 * onPageSelected. setCurrentItem works the other way: it moves the pager and reads back the page
 * the pager settled on. setViewPager must run before setCurrentItem.
 */
package com.syteza.theme.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of a DraggableGridViewPager, the current page's filled.
 */
public class CirclePageIndicator extends View
        implements DraggableGridViewPager.OnPageChangeListener {
    private DraggableGridViewPager mViewPager;
    private int mCurrentPage;
    /**
     * Plain pixel sizes, not scaled by density.
     */
    private float mRadius = 8f;
    private int mIndicatorSpace = 16;
    private final Paint mPaintCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaintCurrent.setColor(0xFF404040);
        mPaintPage.setColor(0xFFBDBDBD);
    }

    public void setViewPager(DraggableGridViewPager viewPager, int initialPosition) {
        mViewPager = viewPager;
        // The pager holds a single listener, so this replaces any earlier one.
        mViewPager.setOnPageChangeListener(this);
        setCurrentItem(initialPosition);
    }

    public void setCurrentItem(int item) {
        mViewPager.setCurrentPage(item);
        // Reads the page back because the pager clamps it. For example, item 7 with 3 pages
        // settles on page 2.
        mCurrentPage = mViewPager.getCurrentPage();
        invalidate();
    }

    public void setRadius(float radius) {
        mRadius = radius;
        requestLayout();
    }

    public void setIndicatorSpace(int indicatorSpace) {
        mIndicatorSpace = indicatorSpace;
        requestLayout();
    }

    @Override
    public void onPageSelected(int page) {
        mCurrentPage = page;
        // A relayout is needed because the pager also calls this after its adapter changes, when
        // the page count, and so the width, may differ.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        return mViewPager == null ? 0 : mViewPager.getPageCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Circles plus the gaps between them. For example, 3 pages with radius 8 and space 16 give
        // 48 + 32 = 80 px before padding.
        int width = getPaddingLeft() + getPaddingRight()
                + (int) Math.ceil(count * 2 * mRadius) + Math.max(0, count - 1) * mIndicatorSpace;
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * mRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        float rowWidth = count * 2 * mRadius + Math.max(0, count - 1) * mIndicatorSpace;
        // Centres the row in the full view width, and x starts at the first circle's centre.
        float x = (getWidth() - rowWidth) / 2 + mRadius;
        float y = getPaddingTop() + mRadius;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, mRadius, i == mCurrentPage ? mPaintCurrent : mPaintPage);
            x += 2 * mRadius + mIndicatorSpace;
        }
    }
}
