/*
 * Draws a row of indicator drawables, one per page of a ScrollRange, taking the count from
 * getMaxScroll and the selected index from getMinScroll. setPageSource registers the view as the
 * range's observer. After that, onPositionChanged moves the selection with a redraw, and
 * onPositionSettled requests a new measure because a changed page count changes the row's width.
 * Selection and night mode are shown through drawable states on a single drawable.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeView;

import unnamed.NightModeHelper;
import unnamed.ScrollContracts;

/**
 * A view that shows an indicator for each page of a {@link ScrollContracts.ScrollRange}.
 * Connect it by calling
 * {@link PageIndicatorView#setPageSource(ScrollContracts.ScrollRange)}.
 * The indicator drawable should use the selected state for the current page.
 */
public class PageIndicatorView extends NightModeView implements ScrollContracts.ScrollObserver {


    /**
     * Shared state arrays; getItemState passes them directly in day mode and copies them in night
     * mode.
     */
    private static final int[] selectedStateSet = new int[]{android.R.attr.state_selected};

    private static final int[] emptyStateSet = new int[0];

    private Drawable indicatorDrawable;
    private int indicatorSpacing;
    private int currentIndex;
    private boolean hideForSinglePage;
    protected ScrollContracts.ScrollRange pageSource;

    public PageIndicatorView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }


    public void setPageSource(ScrollContracts.ScrollRange source) {
        pageSource = source;
        // A null source only clears the field; nothing is registered and no relayout happens.
        if (pageSource != null) {
            pageSource.setObserver(this);
            setCurrentIndex(pageSource.getMinScroll());
            // The measured width depends on the new source's page count.
            requestLayout();
        }
    }

    public void setCurrentIndex(int position) {
        // Skips the redraw when the index has not changed.
        if (currentIndex == position)
            return;

        currentIndex = position;
        invalidate();
    }

    @Override
    public void onPositionChanged(int position) {
        setCurrentIndex(position);
    }

    @Override
    public void onPositionSettled(int position) {
        requestLayout();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
        int count = attributeArray.getIndexCount();

        for (int i = 0; i < count; i++) {
            int attribute = attributeArray.getIndex(i);
            // Each styleable index present sets one of the drawable, the spacing or the
            // single-page hiding flag; attributes that are absent keep their field defaults.
            switch (attribute) {
                case 1:
                    indicatorDrawable = getResources().getDrawable(attributeArray.getResourceId(attribute, 0));
                    break;
                case 2:
                    indicatorSpacing = attributeArray.getDimensionPixelSize(attribute, 0);
                    break;
                case 0:
                    hideForSinglePage = attributeArray.getBoolean(attribute, false);
            }
        }
        attributeArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (indicatorDrawable == null || pageSource == null)
            return;

        int itemCount = pageSource.getMaxScroll();
        // With the flag set, a single page draws nothing, although onMeasure still reserves room
        // for one indicator.
        if (itemCount == 1 && hideForSinglePage)
            return;

        int drawableWidth = indicatorDrawable.getIntrinsicWidth();
        int drawableHeight = indicatorDrawable.getIntrinsicHeight();

        int startX = getPaddingLeft();
        int top = getPaddingTop();

        // One drawable is reused, so its state and bounds are reset before each draw. With
        // intrinsic width 10 and spacing 6, indicator 2 starts 32 px right of the left padding.
        for (int i = 0; i < itemCount; i++) {
            int[] drawableState = getItemState(i);
            indicatorDrawable.setState(drawableState);

            int left = startX + (i * (drawableWidth + indicatorSpacing));
            int right = left + drawableWidth;
            int bottom = top + drawableHeight;
            indicatorDrawable.setBounds(left, top, right, bottom);

            indicatorDrawable.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (indicatorDrawable == null || pageSource == null) {
            super.onMeasure(50, 10);
            return;
        }

        int itemCount = pageSource.getMaxScroll();
        // Spacing falls only between indicators, and at least one indicator's width is always
        // counted. Three pages of width 10 with spacing 6 measure 2*6 + 3*10 = 42 plus padding;
        // the measure specs are not consulted.
        int desiredWidth = indicatorSpacing * (itemCount - 1);
        int indicatorCount = Math.max(itemCount, 1);
        desiredWidth += indicatorDrawable.getIntrinsicWidth() * indicatorCount;
        setMeasuredDimension(desiredWidth + getPaddingLeft() + getPaddingRight(),
                indicatorDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    public void setNightMode(boolean nightMode) {
        super.setNightMode(nightMode);
        // The drawable state built in getItemState depends on nightMode, so the view is redrawn.
        invalidate();
    }

    private int[] getItemState(int index) {
        final int[] state;
        if (index == currentIndex)
            state = selectedStateSet;
        else
            state = emptyStateSet;

        if (nightMode) {
            // A new array sized for both sets: the selection state is copied first, and
            // mergeDrawableStates appends the night state after its last non-zero entry. This
            // leaves the shared static arrays unmodified.
            int[] nightState = new int[state.length + NightModeHelper.nightModeState.length];
            System.arraycopy(state, 0, nightState, 0, state.length);
            mergeDrawableStates(nightState, NightModeHelper.nightModeState);
            return nightState;
        } else
            return state;
    }



}
