/*
 * Draws a filled bar along a ViewPager, one page slot wide less an inset on each side, and moves
 * it with the pager's scroll offset. Position arrives through the OnPageChangeListener callbacks;
 * the pager given to setViewPager supplies only the page count through its adapter. The bar color
 * follows the view's drawable state through a ColorStateList.
 */
package com.opera.android.custom_views;

import android.support.v4.view.ViewPager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeView;
import com.opera.android.utilities.ViewUtils;


/**
 * Page indicator that draws a line under the current page and slides it while the pager scrolls.
 */
public class SlidelinePageIndicator extends NightModeView implements ViewPager.OnPageChangeListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ColorStateList indicatorColors;
    private int indicatorInset;

    private ViewPager pager;
    private int scrollState;

    private int currentPosition;
    private float positionOffset;

    public SlidelinePageIndicator(Context context) {
        this(context, null);
    }

    public SlidelinePageIndicator(Context context, AttributeSet attrs) {
        // Uses the theme's SlidelinePageIndicatorStyle attribute as the default style.
        this(context, attrs, R.attr.SlidelinePageIndicatorStyle);
    }

    public SlidelinePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Resources res = getResources();

        // Attribute initialization
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidelinePageIndicator,
                defStyle, 0);

        indicatorColors = attributes.getColorStateList(2);
        // Falls back to the bundled color list when the attribute is absent.
        if (indicatorColors == null)
            indicatorColors = res.getColorStateList(R.color.slideline_page_indicator_color);

        final Drawable background = attributes.getDrawable(0);
        if (background != null)
            ViewUtils.setBackground(this, background);

        // Pixels trimmed from each side of the bar inside its page slot.
        indicatorInset = attributes.getDimensionPixelSize(1, 0);

        attributes.recycle();
    }

    public void setViewPager(ViewPager view) {
        if (pager == view)
            return;

        pager = view;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Arrives on each scroll frame; the fractional offset toward the next page lets the bar
        // slide between slots.
        currentPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // only when the pager is idle
        if (scrollState == 0) {
            // While dragging or settling, onPageScrolled already positions the bar, so a selection
            // made then does not snap it ahead of the scroll.
            currentPosition = position;
            positionOffset = 0;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (pager == null || pager.getAdapter() == null)
            return;

        final int count = pager.getAdapter().getCount();

        // Nothing is drawn for an empty adapter, or while the stored position lies beyond the
        // adapter's count.
        if (count == 0 || currentPosition >= count) {
            return;
        }

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int width = getWidth() - paddingLeft - getPaddingRight();
        final int height = getHeight() - paddingTop - getPaddingBottom();
        final float itemSize = width / (float) count;

        // With width 300, 3 pages and inset 10, position 1 at offset 0.5 gives left = padding + 10
        // + 150 = padding + 160 and right = padding + 240.
        float left = paddingLeft + indicatorInset + (currentPosition + positionOffset) * itemSize;
        float right = itemSize + left - (indicatorInset * 2);

        // Draw the selection partway between the tabs
        canvas.drawRect(left, paddingTop,
                right, height + paddingTop, paint);
    }

    @Override
    protected void drawableStateChanged() {
        // Picks the color for the current drawable state, or the list's default color when no
        // state matches.
        paint.setColor(indicatorColors.getColorForState(getDrawableState(),
                indicatorColors.getDefaultColor()));
        super.drawableStateChanged();
    }

}
