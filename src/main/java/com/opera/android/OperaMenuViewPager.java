/*
 * ViewPager for the menu whose height wraps its tallest page, with a night-mode drawable state and
 * a preview animation. Several private ViewPager members are reached by name through ReflectUtils,
 * so the measuring code depends on those names. Touching the pager cancels a running preview.
 */
package com.opera.android;

import android.support.v4.view.ViewPager;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ReflectUtils;

import unnamed.NightModeHelper;
import unnamed.NightModeListener;

public class OperaMenuViewPager extends ViewPager implements NightModeListener {
    protected boolean nightMode;
    private Animator animator;

    public OperaMenuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetToFirstPage(){
        this.setCurrentItem(0, false);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // populate is called right away so that pages exist before the next measure pass.
        ReflectUtils.invokeMethod(this, "populate", null, new Object[0]);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getDefaultSize(0, widthMeasureSpec);
        // make child no bigger than parent
        int childWidthSize = width - getPaddingLeft() - getPaddingRight();
        // Example: width 1080 with 24 padding on each side gives pages an exact width of 1032.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        int height = getDefaultSize(0, heightMeasureSpec);
        // let child decide its height
        int childHeightSize = height - getPaddingTop() - getPaddingBottom();
        // UNSPECIFIED lets each page report its full height.
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.UNSPECIFIED);
        ReflectUtils.setField(this, "mChildWidthMeasureSpec", childWidthMeasureSpec);
        ReflectUtils.setField(this, "mChildHeightMeasureSpec", childHeightMeasureSpec);

        // mInLayout is set only while populate runs, so ViewPager treats pages it adds here as
        // added during layout.
        ReflectUtils.setField(this, "mInLayout", true);
        ReflectUtils.invokeMethod(this, "populate", null, new Object[0]);
        ReflectUtils.setField(this, "mInLayout", false);

        int maxHeight = 0;
        int childCount = getChildCount();
        // the pager takes the height of its tallest child
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // The pager's height is the tallest page's measured height, with no padding added; with no
        // pages it is 0.
        setMeasuredDimension(width, maxHeight);
    }

    @Override
    public void setNightMode(boolean nightMode) {
        // The drawable state refresh is skipped when the mode is unchanged.
        if (nightMode == this.nightMode) {
            return;
        }
        this.nightMode = nightMode;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Extra slots are reserved for the night states so that mergeDrawableStates has room to
        // append them.
        final int[] baseState = super.onCreateDrawableState(extraSpace
               + (nightMode ? NightModeHelper.nightModeState.length : 0));
        if (nightMode) {
            mergeDrawableStates(baseState, NightModeHelper.nightModeState);
        }
        return baseState;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The setting is not read in the layout editor preview.
        if (!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (animator != null) {
            animator.cancel();
            // The animator is dropped after a cancel, so the next preview inflates a fresh one.
            animator = null;
        }
        return super.onTouchEvent(ev);
    }

    public void playPreviewAnimation() {
        // The animator is inflated once and reused by later previews until a touch drops it.
        if (animator == null) {
            animator = AnimatorInflater.loadAnimator(getContext(), R.animator.function_menu_preview);
            animator.setTarget(this);
        }
        animator.start();
    }
}
