/*
 * Extends ScrollView to report each scroll change to the OnScrollPositionListener objects in
 * scrollListeners, and to fire a scroll-stop callback 100 ms after the last change while no finger
 * is down. The touch listener turns stop notices off during a drag and schedules one on release,
 * and onScrollChanged reschedules it. computeScroll runs flings from a DualAxisScroller and keeps
 * frames coming with the invalidation call that suits the API level. Saved state holds the scroll
 * offsets, and restoring them goes through scrollAndNotify so listeners see the jump.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.opera.android.utilities.ReflectUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.DualAxisScroller;

public class ObservableScrollView extends ScrollView {

    /**
     * Listeners are called in list order by dispatchScrollChanged and scrollAndNotify.
     */
    private final List<OnScrollPositionListener> scrollListeners = new ArrayList<>();
    private OnScrollStopListener scrollStopListener;
    /**
     * The stop listener is checked when the runnable runs, so one cleared in the meantime gets no
     * call.
     */
    private final Runnable scrollStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (scrollStopListener != null) {
                scrollStopListener.onScrollStopped(ObservableScrollView.this);
            }
        }
    };
    private final DualAxisScroller flingScroller;
    /**
     * Starts true, so scrolls made before any touch also schedule a stop notice.
     */
    private boolean stopNotifyEnabled = true;
    /**
     * Fetched by reflection through ReflectUtils.getField under the name "mScroller" and held only
     * as an Object.
     */
    private Object scroller;

    public ObservableScrollView(Context context) {
        super(context);
        flingScroller = new DualAxisScroller(context);
        setupListeners();
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        flingScroller = new DualAxisScroller(context);
        setupListeners();
    }

    public ObservableScrollView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        flingScroller = new DualAxisScroller(context);
        setupListeners();
    }

    private void setupListeners() {
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                // The listener always returns false, so ScrollView still handles every touch
                // itself.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        stopNotifyEnabled = false;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopNotifyEnabled = true;
                        removeCallbacks(scrollStopRunnable);
                        // Release schedules the stop notice even if no further scroll follows;
                        // later scroll changes keep pushing it back.
                        postDelayed(scrollStopRunnable, 100);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        stopNotifyEnabled = false;
                        break;
                }
                return false;
            }
        });
        scroller = ReflectUtils.getField(this, "mScroller");
    }

    private int getScrollRange() {
        // Example: height 800 with 20 px top and bottom padding leaves 760, so a child 2000 tall
        // gives a range of 1240; with no child the range is 0.
        final int contentHeight = getHeight() - getPaddingBottom() - getPaddingTop();
        return getChildCount() > 0
                ? Math.max(0, getChildAt(0).getHeight() - contentHeight)
                : 0;
    }

    public void dispatchScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        for (final OnScrollPositionListener scrollListener : scrollListeners) {
            scrollListener.onScrollChanged2(this, l, t, oldl, oldt);
        }
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        dispatchScrollChanged(l, t, oldl, oldt);
        // Each change cancels the pending stop notice and reposts it only when no finger is down,
        // so the notice fires 100 ms after the last change.
        removeCallbacks(scrollStopRunnable);
        if (stopNotifyEnabled) {
            postDelayed(scrollStopRunnable, 100);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // Despite the key names, these store absolute pixel offsets as floats, which restore
        // truncates back to ints.
        bundle.putFloat("scrollX_percent", getScrollX());
        bundle.putFloat("scrollY_percent", getScrollY());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            final float scrollX = bundle.getFloat("scrollX_percent", 0);
            final float scrollY = bundle.getFloat("scrollY_percent", 0);
            // The scroll is applied and reported to listeners before the parent restores its own
            // state.
            scrollAndNotify((int)scrollX, (int)scrollY);
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            // A state that is not a Bundle goes to the parent unchanged.
            super.onRestoreInstanceState(state);
        }
    }

    private void scrollAndNotify(final int scrollX, final int scrollY) {
        scrollTo(scrollX, scrollY);
        for (final OnScrollPositionListener scrollListener : scrollListeners) {
            scrollListener.onScrollTo(this, scrollX, scrollY);
        }
    }

    @Override
    public void computeScroll() {
        // While the fling scroller is active it drives scrolling; otherwise the parent's own
        // scroll handling runs.
        if (flingScroller.computeScrollOffset()) {
            final int oldX = getScrollX();
            final int oldY = getScrollY();
            final int x = flingScroller.getCurrX();
            final int y = flingScroller.getCurrY();

            if (oldX != x || oldY != y) {
                final int diffX = x - oldX;
                final int diffY = y - oldY;
                final int range = getScrollRange();
                // The horizontal range and both overscroll distances are 0, so the horizontal
                // offset is held at 0 and the vertical one to 0 through range.
                overScrollBy(diffX, diffY, oldX, oldY, 0, range, 0, 0, false);
            }

            // awakenScrollBars returns true when it has already invalidated; from Jelly Bean on a
            // frame is requested only if it did not, while older versions always post an
            // invalidate, so computeScroll keeps running until the fling ends.
            boolean usedBuiltInScrollbars = awakenScrollBars();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (!usedBuiltInScrollbars) {
                    AnimationInvalidator.invalidate(this);
                }
            } else {
                LegacyInvalidator.invalidate(this);
            }
        } else {
            super.computeScroll();
        }
    }

    static class LegacyInvalidator {
        public static void invalidate(ScrollView v) {
            v.postInvalidate();
        }
    }

    /**
     * Keeps the call to postInvalidateOnAnimation, which needs API 16, in a class reached only on
     * Jelly Bean or later.
     */
    static class AnimationInvalidator {
        public static void invalidate(ScrollView v) {
            v.postInvalidateOnAnimation();
        }
    }

    /**
     * onScrollTo reports jumps made by restoring saved state, and onScrollChanged2 reports every
     * scroll change with the new and old offsets.
     */
    public interface OnScrollPositionListener {
        void onScrollTo(ObservableScrollView scrollView, int x, int y);
        void onScrollChanged2(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    public interface OnScrollStopListener {
        void onScrollStopped(ObservableScrollView scrollView);
    }
}
