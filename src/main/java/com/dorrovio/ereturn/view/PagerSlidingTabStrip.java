/*
 * A horizontal scroller holding one LinearLayout of TextView tabs, which setViewPager builds from
 * the adapter's page titles. A listener added to the pager stores the current position and scroll
 * offset, and dispatchDraw paints the underline, indicator and dividers over the tabs from those
 * values. Style setters either restyle every tab through updateTabStyles or only redraw.
 * setViewPager needs a pager that already has its adapter, and calling it again clears and
 * rebuilds the tabs.
 */
package com.dorrovio.ereturn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page title of a ViewPager's adapter. Tapping a tab selects its page; a
 * line (the indicator) under the current tab follows the pager. Below all tabs runs a thin
 * underline, and dividers separate the tabs. Text size and colour can come from the layout
 * (android:textSize, android:textColor).
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    /**
     * One Paint is shared by the underline, indicator and dividers; each sets its colour just
     * before drawing.
     */
    private final Paint paint = new Paint();
    private ViewPager pager;

    private int currentPosition = 0;
    /**
     * Fraction from 0 to 1 of the way from currentPosition's page to the next, as given by
     * onPageScrolled; it drives the indicator's slide.
     */
    private float currentPositionOffset = 0f;

    private boolean shouldExpand = false;
    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int dividerColor = 0x1A000000;
    private int indicatorHeight;
    private int underlineHeight;
    private int dividerWidth;
    private int dividerPadding;
    private int tabPadding;
    private int tabTextSize;
    private int tabTextColor = 0xFF666666;
    /**
     * 0 is passed to setBackgroundResource as is, meaning no background.
     */
    private int tabBackgroundResId = 0;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the tab row stretch to the strip's width when the tabs are narrower, which the
        // equal shares of shouldExpand rely on.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);

        float density = getResources().getDisplayMetrics().density;
        // dp defaults are multiplied by density and truncated to whole pixels. Density 1.5 gives
        // indicator 12, underline 3, divider padding 18 and tab padding 36 px. dividerWidth stays
        // at least 1 px even below density 1.
        indicatorHeight = (int) (8 * density);
        underlineHeight = (int) (2 * density);
        dividerWidth = Math.max(1, (int) density);
        dividerPadding = (int) (12 * density);
        tabPadding = (int) (24 * density);
        // Given in sp, so it follows the user's font scale as well as density.
        tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());

        // android.R.attr.textSize comes before textColor, as obtainStyledAttributes needs.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.textSize, android.R.attr.textColor});
        // Indices 0 and 1 follow the order of the attribute array above; an attribute missing from
        // the layout keeps the default.
        tabTextSize = a.getDimensionPixelSize(0, tabTextSize);
        tabTextColor = a.getColor(1, tabTextColor);
        a.recycle();

        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called on each step of a swipe, so the redraw moves the indicator continuously.
                currentPosition = position;
                currentPositionOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                currentPositionOffset = 0f;
                invalidate();
                // Scrolls the strip toward the selected tab's left edge; HorizontalScrollView
                // keeps the target within its scroll range.
                smoothScrollTo(tabsContainer.getChildAt(position).getLeft(), 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Read after the listener is added, so the indicator starts on the pager's page before any
        // event arrives.
        currentPosition = pager.getCurrentItem();

        tabsContainer.removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // A final copy of the loop index, so each click listener selects its own page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab);
        }
        // New tabs get their layout params, padding, background and text style only through this
        // call.
        updateTabStyles();
    }

    /**
     * Reapplies every style field to all tabs. With shouldExpand each tab gets width 0, weight 1
     * and no side padding; otherwise it wraps its text with tabPadding on both sides.
     */
    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setLayoutParams(shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            tab.setPadding(shouldExpand ? 0 : tabPadding, 0, shouldExpand ? 0 : tabPadding, 0);
            tab.setBackgroundResource(tabBackgroundResId);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            tab.setTextColor(tabTextColor);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The tabs are drawn first, so the lines land on top of them.
        super.dispatchDraw(canvas);
        int count = tabsContainer.getChildCount();
        // Stops when there are no tabs (before setViewPager, or with an empty adapter), where
        // getChildAt(currentPosition) below would give null.
        if (count == 0) {
            return;
        }
        int height = getHeight();

        paint.setColor(underlineColor);
        // The underline spans the full tab row width, which can exceed the visible strip, and sits
        // along the bottom edge.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

        // The indicator slides from the current tab towards the next one as the page scrolls.
        View current = tabsContainer.getChildAt(currentPosition);
        float left = current.getLeft();
        float right = current.getRight();
        // Example: tab 1 spans 100..200 and tab 2 spans 200..340; at offset 0.5 the indicator runs
        // from 150 to 270. On the last tab there is no next tab, so the offset is ignored.
        if (currentPositionOffset > 0f && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += currentPositionOffset * (next.getLeft() - left);
            right += currentPositionOffset * (next.getRight() - right);
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);

        paint.setColor(dividerColor);
        // Draws count − 1 dividers, one at the right edge of each tab but the last, inset by
        // dividerPadding at top and bottom.
        for (int i = 0; i < count - 1; i++) {
            int x = tabsContainer.getChildAt(i).getRight();
            canvas.drawRect(x, dividerPadding, x + dividerWidth, height - dividerPadding, paint);
        }
    }

    /** Background drawable resource of each tab; 0 for none. */
    public void setTabBackground(int resId) {
        tabBackgroundResId = resId;
        updateTabStyles();
    }

    /** true: the tabs share the whole width equally. */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        updateTabStyles();
    }

    /**
     * This setter and the height and indicator-colour setters affect only what dispatchDraw
     * paints, so invalidate is enough.
     */
    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        underlineHeight = px;
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    /** Tab text size in pixels. */
    public void setTextSize(int px) {
        tabTextSize = px;
        updateTabStyles();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }
}
