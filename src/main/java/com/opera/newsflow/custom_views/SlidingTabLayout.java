package com.opera.newsflow.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.SlidingTabStrip;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p/>
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link android.app.Activity} or {@link android.support.v4.app.Fragment} call
 * {@link #setViewPager(ViewPager)} providing it the ViewPager this layout is being used for.
 * <p/>
 * The colors can be customized by providing an array of colors
 * via {@link #setSelectedIndicatorColors(int...)}.
 * <p/>
 * To provide custom tab view, use {@link #setTabViewResources(int, int)}; provide your own creating method
 * {@link #createDefaultTabView(android.content.Context)}
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface OnTabSelectedListener {
        void onTabReselected(int position);
    }

    /**
     * Allows complete control over the colors drawn in the tab layout.
     */
    public interface IndicatorColorizer {

        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);

    }

    /**
     * Finds the tapped tab's index by identity. Tapping a different tab moves the pager, and
     * tapping the current tab reports onTabReselected. A view that is not in the strip is ignored.
     */
    class TabClickListener implements View.OnClickListener {
        private TabClickListener() {
        }

        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    if (viewPager.getCurrentItem() != i) {
                        viewPager.setCurrentItem(i);
                    } else if (tabSelectedListener != null) {
                        tabSelectedListener.onTabReselected(i);
                    }
                    return;
                }
            }
        }
    }

    class PageListener implements ViewPager.OnPageChangeListener {

        /**
         * Last drag state reported by the pager. onPageSelected reads it to decide whether to snap
         * the strip itself.
         */
        private int scrollState;

        private PageListener() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            // Positions outside the current tabs are ignored, for example after the adapter count
            // changes without setViewPager being called again.
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                return;
            }

            selectedPosition = position;
            // getIndicatorRange reads these values when it centres the indicator.
            SlidingTabLayout.this.positionOffset = positionOffset;

            tabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // The offset fraction is converted to pixels of the current tab. For example, offset
            // 0.5 on a 200 px tab gives 100 px.
            int extraOffset = (selectedTitle != null)
                ? (int) (positionOffset * selectedTitle.getWidth())
                : 0;
            scrollToTab(position, extraOffset);

            if (externalPageListener != null) {
                externalPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (externalPageListener != null) {
                externalPageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled already moves the strip.
            // Only an idle change needs a direct snap.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0F);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }
            if (externalPageListener != null) {
                externalPageListener.onPageSelected(position);
            }
        }

    }

    private static final int HORIZONTAL_PADDING_DP = 24;

    private ViewPager viewPager;

    private ViewPager.OnPageChangeListener externalPageListener;

    private final SlidingTabStrip tabStrip;

    private OnTabSelectedListener tabSelectedListener;

    private int tabLayoutResId;
    private int tabTitleResId;

    private float positionOffset = 0;
    private int selectedPosition = 0;

    private int tabPadding;

    private SparseArray<String> contentDescriptions = new SparseArray<>();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar - we do our own indicator drawing in the Slider
        setHorizontalScrollBarEnabled(false);

        // Let the tab strip keep its own width instead of filling this View
        setFillViewport(false);

        final float density = getResources().getDisplayMetrics().density;
        // 24 dp at density 2.0 gives 48 px. scrollToTab subtracts this when centring.
        this.tabPadding = (int) (HORIZONTAL_PADDING_DP * density);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set the colors to be used for the selected indicator. The indicator will be updated as the
     * scroll position
     *
     * @param colors the array of colors we wish to use
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setDividerColor(int color) {
        tabStrip.setDividerColor(color);
    }

    public void setSelectedIndicatorColor(int color) {
        tabStrip.setSelectedIndicatorColor(color);
    }

    public void setTabViewResources(int resId, int textViewId) {
        this.tabLayoutResId = resId;
        this.tabTitleResId = textViewId;
    }

    /**
     * Set the {@link ViewPager} that this SlidingTabLayout should represent.
     *
     * @param pager ViewPager to be attached.
     */
    public void setViewPager(ViewPager pager) {
        // Old tabs are removed first. A null pager leaves the strip empty.
        tabStrip.removeAllViews();

        this.viewPager = pager;
        if (pager != null) {
            // This replaces any listener previously set on the pager with setOnPageChangeListener.
            pager.setOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab view is not set via
     * {@link #setTabViewResources(int, int)}.
     * <p/>
     * Generally if you need to customize the view, you can instead set a custom layout via
     * {@link #setTabViewResources(int, int)}. This method can be used
     * if you need complete control over the views used for tabs.
     *
     * @param context Context for the View to be created
     * @return the created TextView
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        textView.setAllCaps(true);

        final int horizontalPadding = (int) (16 * getResources().getDisplayMetrics().density);
        final int verticalPadding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        return textView;
    }

    /**
     * The pager must have an adapter. Each tab view must either be a TextView or contain one with
     * tabTitleResId, because the title is set on it without a null check.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;
            if (tabLayoutResId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabTitleResId);
            }
            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            // A description is only applied when one is stored for this position.
            String desc = contentDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);
            // Only the pager's current item starts out selected.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        tabSelectedListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Interpolates between the selected tab and the next one by positionOffset. For example,
     * offset 0.25, current 0..100 and next 100..300 give 25..150.
     */
    private Pair<Float, Float> getIndicatorRange(View tabView) {
        float left = tabView.getLeft();
        float right = tabView.getRight();

        View next = tabStrip.getChildAt(selectedPosition + 1);
        if (positionOffset > 0 && selectedPosition < (tabStrip.getChildCount() - 1) && next != null) {
            left = positionOffset * next.getLeft() + (1.0f - positionOffset) * left;
            right = positionOffset * next.getRight() + (1.0f - positionOffset) * right;
        }

        return new Pair<>(left, right);
    }

    private void scrollToTab(int tabIndex, int extraOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View tabView = tabStrip.getChildAt(tabIndex);
        if (tabView != null) {
            int x = tabView.getLeft() + extraOffset;
            // The first tab with no offset scrolls to its own left edge, which is 0.
            if (tabIndex > 0 || extraOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                Pair<Float, Float> range = getIndicatorRange(tabView);
                float offset = (range.second - range.first) / 2.0F;

                // Centres the indicator in this view. For example, left 400, padding 48, width
                // 1080 and indicator 200 wide give 400-48-540+100 = -88. HorizontalScrollView
                // clamps that to 0.
                x = (int) (x - tabPadding - getWidth() / 2 + offset);
            }
            scrollTo(x, 0);
        }
    }

}
