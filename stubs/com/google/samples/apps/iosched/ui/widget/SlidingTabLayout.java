// Stand-in for the iosched app's SlidingTabLayout, which is not served: a scrolling row of tabs named by a ViewPager's page titles, with an underline that follows the page.
package com.google.samples.apps.iosched.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per page of the ViewPager's adapter, titled with getPageTitle. Tapping a tab selects its
 * page; the underline under the selected tab slides along as the pager scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int INDICATOR_DP = 3;
    private static final int TAB_PADDING_DP = 16;

    private final TabStrip tabStrip;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets evenly distributed tabs share the full width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /** Tabs are inflated from layoutResId; their title goes into the TextView textViewId. */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(new PageListener());
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            TextView title;
            if (tabViewLayoutId != 0) {
                tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                title = (TextView) tab.findViewById(tabViewTextViewId);
            } else {
                // A default tab here is a plain centred TextView with padding; the iosched default
                // also gives it small bold all-caps text and a selectable background.
                title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                int padding = dp(TAB_PADDING_DP);
                title.setPadding(padding, padding, padding, padding);
                tab = title;
            }
            title.setText(adapter.getPageTitle(i));
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, params);
        }
        tabStrip.select(pager.getCurrentItem(), 0f);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // The tab's left edge is scrolled to the view's left edge; the iosched class subtracts
            // a title offset so that part of the previous tab stays visible.
            scrollTo(tab.getLeft() + Math.round(offset * tab.getWidth()), 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.select(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.markSelected(position);
            // A setCurrentItem without scrolling: jump straight to the page's tab.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.select(position, 0f);
                scrollToTab(position, 0f);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    }

    /** The row of tabs; draws the underline under the selected tab, moved by the page offset. */
    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private int[] indicatorColors = {0xFF33B5E5};
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        void select(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            markSelected(offset > 0.5f ? position + 1 : position);
            invalidate();
        }

        void markSelected(int selected) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == selected);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selectedPosition);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                left += (next.getLeft() - left) * selectionOffset;
                right += (next.getRight() - right) * selectionOffset;
            }
            // The underline takes only the selected tab's colour; the iosched strip blends it
            // toward the next tab's colour as the page offset grows.
            paint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            canvas.drawRect(left, getHeight() - dp(INDICATOR_DP), right, getHeight(), paint);
        }
    }
}
