/*
 * Draws one dot per page of a CustomViewPager and highlights the current page. setViewPager
 * registers the indicator as the pager's page-change listener, so onPageSelected keeps
 * selectedPage in step and triggers a redraw. The dot drawable and the spacing come from styled
 * attributes read at construction. A single drawable is reused for every dot by changing its state
 * and bounds before each draw, with the night-mode state added when night mode is on.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.opera.android.nightmode.NightModeView;

import unnamed.NightModeHelper;
import com.drarino.browser.R;

public class PageIndicator extends NightModeView implements CustomViewPager.OnPageChangeListener {
    public CustomViewPager viewPager;

    private int selectedPage;

    private Drawable dotDrawable;

    private int dotSpacing;

    /**
     * State sets given to the drawable: the selected state for the current page, an empty set for
     * the others.
     */
    private final int[] selectedStateSet = new int[] {
            android.R.attr.state_selected
    };

    private final int[] normalStateSet = new int[0];

    public PageIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
        final int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            final int attr = typedArray.getIndex(i);
            switch (attr) {
                // Indices 0 and 1 are positions in R.styleable.PageIndicator: the dot drawable and
                // the spacing.
                case 0:
                    dotDrawable = getResources().getDrawable(typedArray.getResourceId(attr, 0));
                    break;
                case 1:
                    dotSpacing = typedArray.getDimensionPixelSize(attr, 0);
                    break;

                default:
                    break;
            }
        }
        typedArray.recycle();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int status) {
    }

    @Override
    public final void onPageSelected(int position) {
        setSelectedPage(position);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until both a dot drawable and a pager are present.
        if (dotDrawable == null || viewPager == null) {
            return;
        }
        // draw dots
        final int dotWidth = dotDrawable.getIntrinsicWidth();
        final int dotHeight = dotDrawable.getIntrinsicHeight();
        final int offsetLeft = getPaddingLeft();
        final int offsetTop = getPaddingTop();

        final int pageCount = viewPager.getAdapter().getCount();

        for (int i = 0; i < pageCount; i++) {
            Drawable dot = dotDrawable;
            int[] stateSet = i == selectedPage ? selectedStateSet : normalStateSet;

            if (nightMode) {
                // The array is sized to hold both sets; mergeDrawableStates appends the night-mode
                // states after the selection state, so both apply.
                int[] temp = new int[stateSet.length + NightModeHelper.nightModeState.length];
                System.arraycopy(stateSet, 0, temp, 0, stateSet.length);
                mergeDrawableStates(temp, NightModeHelper.nightModeState);
                stateSet = temp;
            }

            dot.setState(stateSet);

            // Dots sit side by side from the left padding: a width of 10 and spacing of 6 place
            // them at 0, 16 and 32 plus the padding.
            final int left = i * (dotWidth + dotSpacing) + offsetLeft;
            dotDrawable.setBounds(left, offsetTop, left + dotWidth, offsetTop + dotHeight);
            dotDrawable.draw(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dotDrawable == null || viewPager == null) {
            super.onMeasure(50, 10);
            return;
        }
        final int pageCount = viewPager.getAdapter().getCount();
        // The width fits every dot plus the gaps between them: 3 pages 10 wide with spacing 6 give
        // 30 + 12 = 42. The height is one dot's height.
        final int space = dotSpacing * (pageCount - 1);
        setMeasuredDimension(Math.max(pageCount, 1) * dotDrawable.getIntrinsicWidth() + space, dotDrawable.getIntrinsicHeight());
    }

    @Override
    public void setNightMode(boolean enable) {
        super.setNightMode(enable);
        // Redraws so the dots take on the new night-mode state.
        invalidate();
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int selectedPage) {
        // Redraws only when the selected page actually changes.
        if (this.selectedPage != selectedPage) {
            this.selectedPage = selectedPage;
            invalidate();
        }
    }

    public void setViewPager(CustomViewPager viewPager) {
        this.viewPager = viewPager;
        if (this.viewPager != null) {
            this.viewPager.setOnPageChangeListener(this);
            setSelectedPage(this.viewPager.getCurrentItem());
            // The measured width depends on the page count, so a new pager needs a fresh layout.
            requestLayout();
        }
    }
}
