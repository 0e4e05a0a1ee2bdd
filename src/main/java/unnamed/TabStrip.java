package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * The titles of the pages of its parent ViewPager: the current page's title in the middle and its
 * neighbours' at the sides, moving with the pager as it scrolls. A tap on a side title is left to
 * subclasses.
 */
public class TabStrip extends ViewGroup {
    ViewPager pager;
    TextView previousTabView;
    TextView currentTabView;
    TextView nextTabView;

    private int minTabHeight;
    private float nonPrimaryAlpha = 0.6f;
    private int lastPosition = -1;
    private float lastOffset;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            TabStrip.this.onPageScrolled(position, positionOffset, false);
        }

        @Override
        public void onPageSelected(int position) {
            TabStrip.this.onPageScrolled(position, 0f, true);
        }
    };

    public TabStrip(Context context) {
        this(context, null);
    }

    public TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        previousTabView = createTabView(context);
        currentTabView = createTabView(context);
        nextTabView = createTabView(context);
        setNonPrimaryAlpha(nonPrimaryAlpha);
    }

    private TextView createTabView(Context context) {
        TextView view = new TextView(context);
        view.setSingleLine();
        view.setGravity(Gravity.CENTER);
        addView(view);
        return view;
    }

    public void setMinTabHeight(int height) {
        minTabHeight = height;
        requestLayout();
    }

    int getMinTabWidth() {
        return 0;
    }

    public void setTextColor(int color) {
        previousTabView.setTextColor(color);
        currentTabView.setTextColor(color);
        nextTabView.setTextColor(color);
    }

    public void setTextSize(int unit, float size) {
        previousTabView.setTextSize(unit, size);
        currentTabView.setTextSize(unit, size);
        nextTabView.setTextSize(unit, size);
    }

    public void setNonPrimaryAlpha(float alpha) {
        nonPrimaryAlpha = alpha;
        previousTabView.setAlpha(alpha);
        nextTabView.setAlpha(alpha);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        if (parent instanceof ViewPager) {
            pager = (ViewPager) parent;
            pager.addOnPageChangeListener(pageListener);
            onPageScrolled(pager.getCurrentItem(), 0f, true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
            pager = null;
        }
    }

    private CharSequence titleAt(PagerAdapter adapter, int position) {
        return adapter != null && position >= 0 && position < adapter.getCount() ? adapter.getPageTitle(position) : null;
    }

    /**
     * Shows the titles around position and moves them by the scroll's offset (0 to 1 towards the
     * next page).
     */
    void onPageScrolled(int position, float positionOffset, boolean updateText) {
        if (updateText || position != lastPosition) {
            PagerAdapter adapter = pager == null ? null : pager.getAdapter();
            previousTabView.setText(titleAt(adapter, position - 1));
            currentTabView.setText(titleAt(adapter, position));
            nextTabView.setText(titleAt(adapter, position + 1));
            requestLayout();
        }
        lastPosition = position;
        lastOffset = positionOffset;
        layoutTabs();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int minWidth = getMinTabWidth();
        int textHeight = 0;
        for (TextView view : new TextView[] { previousTabView, currentTabView, nextTabView }) {
            view.setMinWidth(minWidth);
            view.measure(childWidthSpec, childHeightSpec);
            textHeight = Math.max(textHeight, view.getMeasuredHeight());
        }
        int height = Math.max(minTabHeight, textHeight + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutTabs();
    }

    private void layoutTabs() {
        int width = getWidth();
        int top = getPaddingTop();
        // The current title sits in the middle and slides half the width left as the offset
        // grows; its neighbours keep to the edges beside it.
        int currentWidth = currentTabView.getMeasuredWidth();
        int center = width / 2 - (int) (lastOffset * width / 2);
        int currentLeft = center - currentWidth / 2;
        place(currentTabView, currentLeft, top);
        int previousLeft = Math.min(getPaddingLeft(), currentLeft - previousTabView.getMeasuredWidth());
        place(previousTabView, previousLeft, top);
        int nextLeft = Math.max(width - getPaddingRight() - nextTabView.getMeasuredWidth(), currentLeft + currentWidth);
        place(nextTabView, nextLeft, top);
    }

    private static void place(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }
}
