/*
 * Keeps its own copy of the current page, updated both by setCurrentItem and by the pager's
 * page-selected callback, and redraws from that copy. The number of dots is read again from the
 * pager's adapter on each draw. setViewPager has to come before setCurrentItem, because
 * setCurrentItem calls straight into the pager.
 */
package com.elvimex.playbook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots under a ViewPager, the current one filled with the accent colour. It listens
 * to the pager itself and forwards every page change to the listener it is given.
 */
public class PageIndicatorView extends View implements PageIndicator {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // Registering itself is what keeps mCurrentPage in step when the user swipes;
        // onPageSelected below updates it and then forwards the event.
        mViewPager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs a pager from setViewPager first: mViewPager is used without a null check.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one outside listener is kept; a later call replaces the earlier one, and null stops
        // forwarding.
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public int getCurrentItem() {
        return mCurrentPage;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until a pager with an adapter is attached there is nothing to count, so no dots are
        // drawn.
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        // Dot size and spacing come from the view's height, and the first centre is placed so the
        // row sits centred: a height of 60 gives radius 10 and centres 30 apart, so three dots on
        // a width of 200 start at x = (200 - 60) / 2 = 70, giving centres 70, 100 and 130.
        float radius = getHeight() / 6f;
        float gap = radius * 3;
        float x = (getWidth() - gap * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mCurrentPage ? 0xffff553a : 0xffd5d5d5);
            canvas.drawCircle(x + gap * i, getHeight() / 2f, radius, mPaint);
        }
    }
}
