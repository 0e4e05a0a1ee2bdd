/*
 * A horizontal scroll view that drives its own fling through a Flinger, turns scroll changes into
 * a single delayed scroll-end callback, and keeps its scroll offset across state saves. Each
 * constructor installs a ScrollTouchListener and reads the superclass's internal scroller by
 * reflection. The static accessors give helper classes the observer, the scroll-end runnable and
 * the scroll-end switch. computeScroll follows the Flinger while it reports motion and falls back
 * to the platform scroller otherwise.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.opera.android.utilities.ReflectUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.Flinger;
import unnamed.ScrollEndRunnable;
import unnamed.ScrollObserver;
import unnamed.ScrollTouchListener;

public class ObservableHorizontalScrollView extends HorizontalScrollView {
    /**
     * Consulted on every computeScroll. While its computeScrollOffset returns true, it owns the
     * scroll position.
     */
    public final Flinger flinger;
    /**
     * The value of HorizontalScrollView's private mScroller field, read once per construction.
     */
    public Object reflectedScroller;
    private ScrollObserver observer;
    private final Runnable scrollEndRunnable = new ScrollEndRunnable(this);
    private final List<Object> listeners = new ArrayList<Object>();
    /**
     * When false, onScrollChanged only cancels a pending scroll-end runnable and posts no new one.
     */
    public boolean scrollEndEnabled = true;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
        getContext();
        flinger = new Flinger();
        initScroller();
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getContext();
        flinger = new Flinger();
        initScroller();
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getContext();
        flinger = new Flinger();
        initScroller();
    }

    public static ScrollObserver getObserver(ObservableHorizontalScrollView view) {
        return view.observer;
    }

    /**
     * Returns the value it was given, so callers can use the assignment inline.
     */
    public static boolean setScrollEndEnabled(ObservableHorizontalScrollView view, boolean enabled) {
        view.scrollEndEnabled = enabled;
        return enabled;
    }

    public static Runnable getScrollEndRunnable(ObservableHorizontalScrollView view) {
        return view.scrollEndRunnable;
    }

    private void initScroller() {
        setOnTouchListener(new ScrollTouchListener(this));
        reflectedScroller = ReflectUtils.getFieldValue(this, "mScroller");
    }

    void scrollToFraction(final int x, final int y) {
        scrollTo(x, y);
        for (final Object listener : listeners) {
        }
    }

    /**
     * True only when a first child exists and is wider than this view, for example a child 1500
     * wide in a view 1080 wide.
     */
    public final boolean isOverflowing() {
        return getChildCount() > 0 && getChildAt(0).getWidth() > getWidth();
    }

    public final void notifyScrollListeners() {
        for (final Object listener : listeners) {
        }
    }

    @Override
    public void computeScroll() {
        if (flinger.computeScrollOffset()) {
            final int oldX = getScrollX();
            final int oldY = getScrollY();
            final int x = flinger.horizontal.current;
            final int y = flinger.vertical.current;
            if (oldX != x || oldY != y) {
                // The range is the child width minus the padded viewport width, floored at 0. For
                // example, a child of 1500 in a view of 1080 with padding of 40 and 40 gives 1500
                // - 1000 = 500.
                final int range = getChildCount() > 0 ? Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight())) : 0;
                overScrollBy(x - oldX, y - oldY, oldX, oldY, 0, range, 0, 0, false);
            }

            // awakenScrollBars invalidates by itself when it returns true, so another frame is
            // requested only when it returned false. Before Jelly Bean, postInvalidateOnAnimation
            // is unavailable, so postInvalidate is used instead.
            final boolean keepAnimating = awakenScrollBars();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (!keepAnimating) {
                    postInvalidateOnAnimation();
                }
            } else {
                postInvalidate();
            }
        } else {
            super.computeScroll();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            // The floats written by onSaveInstanceState are truncated back to ints. The scroll is
            // applied before the superclass restores its own state.
            final int scrollX_percent = (int) bundle.getFloat("scrollX_percent", 0.0F);
            final int scrollY_percent = (int) bundle.getFloat("scrollY_percent", 0.0F);
            scrollToFraction(scrollX_percent, scrollY_percent);
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // The raw pixel offsets are stored under these keys.
        bundle.putFloat("scrollX_percent", getScrollX());
        bundle.putFloat("scrollY_percent", getScrollY());
        return bundle;
    }

    @Override
    protected void onScrollChanged(final int newX, final int newY, final int oldX, final int oldY) {
        super.onScrollChanged(newX, newY, oldX, oldY);
        notifyScrollListeners();
        // Each change cancels the runnable and posts it again, so it runs once, 100 ms after the
        // last scroll change. A fling of many steps 16 ms apart produces a single call at its end.
        removeCallbacks(scrollEndRunnable);
        if (scrollEndEnabled) {
            postDelayed(scrollEndRunnable, 100);
        }
    }
}
