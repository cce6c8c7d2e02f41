/*
 * Draws one dot per adapter page and keeps the filled dot on the selected page. setViewPager
 * registers this view as the pager's listener and reads the current item. onPageSelected then
 * updates that index and redraws, and every pager event is forwarded to the optional listener.
 * Size and dot positions come from the same count, radius and gap, so onMeasure and onDraw must
 * change together.
 */
package com.dorrovio.ereturn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager: the current page's dot is filled, the others are
 * outlined. Page events of the pager are passed on to the listener set here.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int DOT_COLOR = 0xFF999999;

    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * radius is 4 dp and gap is 8 dp, converted to pixels once from the screen density; density 2
     * gives 8 px and 16 px.
     */
    private final float radius;
    private final float gap;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        gap = 8 * density;
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(density);
        paintStroke.setColor(DOT_COLOR);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(DOT_COLOR);
    }

    /**
     * The pager must already have an adapter, because getCount calls getAdapter().getCount().
     * requestLayout is needed because the page count sets the measured width.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        currentPage = mViewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * Returns 0 before setViewPager, so the view measures to padding plus stroke and draws no
     * dots.
     */
    private int getCount() {
        return mViewPager == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Width is padding + count·2·radius + (count−1)·gap + stroke width, truncated, plus 1. For
        // 3 pages at density 2: 48 + 32 + 2 = 82, then 83 plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
                + Math.max(0, count - 1) * gap + paintStroke.getStrokeWidth()) + 1;
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius
                + paintStroke.getStrokeWidth()) + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float rowWidth = count * 2 * radius + Math.max(0, count - 1) * gap;
        // Centres the row inside the padding; adding radius gives the first dot's centre, and each
        // following centre lies 2·radius + gap further right.
        float left = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * (2 * radius + gap), cy, radius,
                    i == currentPage ? paintFill : paintStroke);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only selection moves the filled dot; scroll events are just forwarded, so the dot jumps
        // instead of sliding.
        currentPage = position;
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
}
