package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.opera.android.utilities.ReflectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * ObservableHorizontalScrollView is an extension of HorizontalScrollView adding following
 * features:
 * - position saving and restoring
 * - scroll state listeners ({@link ScrollListener})
 * - scrolling idle detection ({@link IdleListener})
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    /**
     * Receives both incremental scroll changes and absolute jumps made through setScrollPosition.
     * Listeners are called in list order on the thread that scrolls the view.
     */
    public interface ScrollListener {

        /**
         * Called every time the scroll position of the view changes.
         *
         * @param view View that has been scrolled
         * @param scrollX Current X scroll position
         * @param scrollY Current Y scroll position
         * @param oldScrollX Previous X scroll position
         * @param oldScrollY Previous Y scroll position
         */
        void onScrolled(ObservableHorizontalScrollView view, int scrollX, int scrollY,
                        int oldScrollX, int oldScrollY);

        /**
         * Called when the view is scrolled to an absolute position through
         * {@link #setScrollPosition(int, int)}.
         *
         * @param view View that has been scrolled
         * @param scrollX Current X scroll position
         * @param scrollY Current Y scroll position
         */
        void onScrollTo(ObservableHorizontalScrollView view, int scrollX, int scrollY);
    }

    public interface IdleListener {

        /**
         * Called shortly after the view has been released and stopped scrolling.
         *
         * @param view View that has been scrolled
         */
        void onIdle(ObservableHorizontalScrollView view);
    }

    /**
     * A single idle listener; it may be null, and the idle runnable then does nothing.
     */
    private IdleListener idleListener;

    private final Runnable idleRunnable = new Runnable() {

        @Override
        public void run() {
            if (idleListener != null) idleListener.onIdle(ObservableHorizontalScrollView.this);
        }
    };

    /**
     * Iterated directly during dispatch, so a listener must not add or remove listeners from
     * inside a callback, or the ArrayList iterator throws ConcurrentModificationException.
     */
    private final List<ScrollListener> scrollListeners = new ArrayList<>();

    private Object scroller;
    /**
     * Starts true so that scrolls made in code before any touch still schedule the idle callback.
     */
    private boolean released = true;
    /**
     * Drives only the animations started by smoothScrollToX. Flings from touch keep running on the
     * inherited scroller.
     */
    private final DualAxisScroller overScroller = new DualAxisScroller(getContext());

    public ObservableHorizontalScrollView(Context context) {
        super(context);
        setupTouchListener();
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        setupTouchListener();
    }

    private void setupTouchListener() {
        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:
                        released = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        released = false;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Lifting the finger arms the idle timer even when no scroll follows. The
                        // removal first keeps at most one callback pending.
                        released = true;
                        // notify the idle listener after a short delay
                        removeCallbacks(idleRunnable);
                        postDelayed(idleRunnable, 100);
                        break;
                }
                // Returning false leaves the event to the view's own touch handling, so dragging
                // and flinging still work.
                return false;
            }
        });
        // The result may be null or of any type. Every use checks it, and a null scroller counts
        // as finished.
        scroller = ReflectUtils.getField(this, "mScroller");
    }


    public boolean isTouching() {
        return !released;
    }

    private int getMaxScrollX() {
        // The width the child can scroll past, clamped at 0. Example: a 1000 px child in a 400 px
        // view with 20 px padding on each side gives 1000 - 360 = 640.
        return getChildCount() > 0
                ? Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()))
                : 0;
    }

    private boolean isContentWider() {
        return (getChildCount() > 0) && (getChildAt(0).getWidth() > getWidth());
    }

    public boolean canScrollRight() {
        return isContentWider() && (getScrollX() < getChildAt(0).getWidth() - getWidth());
    }

    public boolean canScrollLeft() {
        return isContentWider() && (getScrollX() > 0);
    }

    /**
     * Notifies the scroll listeners of a scroll change.
     */
    public void dispatchScrollChanged(int l, int t, int oldl, int oldt) {
        for (ScrollListener listener : scrollListeners)
            listener.onScrolled(this, l, t, oldl, oldt);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        dispatchScrollChanged(l, t, oldl, oldt);
        // Each scroll change restarts the 100 ms idle timer. While a finger is down the timer is
        // only cancelled, so idle fires 100 ms after the last movement that follows release.
        removeCallbacks(idleRunnable);

        if (released)
            postDelayed(idleRunnable, 100);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("instanceState", super.onSaveInstanceState());
        // These are the raw scroll offsets in pixels, not fractions. Restore casts them back to
        // int.
        state.putFloat("scrollX_percent", getScrollX());
        state.putFloat("scrollY_percent", getScrollY());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The position is applied before super restores its own state. Missing keys restore to
            // 0. Listeners receive onScrollTo with the restored values.
            setScrollPosition((int) bundle.getFloat("scrollX_percent", 0),
                    (int) bundle.getFloat("scrollY_percent", 0));
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Scrolls to absolute X and Y position.
     */
    protected void setScrollPosition(int x, int y) {
        scrollTo(x, y);

        for (ScrollListener listener : scrollListeners) {
            listener.onScrollTo(this, x, y);
        }
    }

    /**
     * Returns true if the view is being dragged or a scroll is still running.
     */
    public boolean isScrolling() {
        Boolean isBeingDragged = ReflectUtils.getFieldOrDefault(this, "mIsBeingDragged", false);

        if (isBeingDragged)
            return true;

        boolean scrollerFinished = true;
        if (scroller != null) {
            Object finished = ReflectUtils.invokeMethod(scroller, "isFinished", null, new Object[0]);
            if (finished instanceof Boolean)
                scrollerFinished = (Boolean) finished;
        }
        // Scrolling counts as finished only when both the inherited scroller and overScroller
        // report finished.
        return !(scrollerFinished & overScroller.isFinished());
    }

    /**
     * Stops the current scroll by requesting a zero-distance smooth scroll.
     */
    public void stopScrolling() {
        smoothScrollBy(0, 0);
    }

    /**
     * Returns current fling velocity, if no fling is happening returns 0.
     */
    public float getCurrentVelocity() {
        // An animation on overScroller takes precedence over the inherited scroller's velocity.
        if (!overScroller.isFinished())
            return overScroller.getCurrVelocity();

        if (scroller != null) {
            Object velocity = ReflectUtils.invokeMethod(scroller, "getCurrVelocity", null, new Object[0]);
            if (velocity instanceof Float)
                return (Float) velocity;
        }

        return 0;
    }

    /**
     * Aborts the still running fling.
     */
    private void abortFling() {
        if (scroller != null) {
            Object finished = ReflectUtils.invokeMethod(scroller, "isFinished", null, new Object[0]);
            if (finished instanceof Boolean && !(Boolean) finished) {
                ReflectUtils.invokeMethod(scroller, "abortAnimation", null, new Object[0]);
            }
        }
    }

    /**
     * Aborts the still running animated scroll, if any.
     */
    public void abortScroll() {
        if (!overScroller.isFinished())
            overScroller.abortAnimation();
    }

    /**
     * Returns true if current fling is moving towards the given X value.
     *
     * @param x value to check against
     * @return true if current fling is moving towards given X value, false otherwise
     */
    public boolean isFlingingTo(int x) {
        return !overScroller.isFinished() && overScroller.getFinalX() == x;
    }

    /**
     * Smoothly scrolls to the given X position. This method aborts current fling, if any.
     *
     * @param x Absolute X value to scroll to
     * @param duration Animation duration in milliseconds
     * @param interpolator Interpolator for the acceleration curve
     */
    public void smoothScrollToX(int x, int duration, int interpolator) {
        // Stops the inherited fling first, so that only overScroller moves the view while this
        // animation runs.
        abortFling();
        overScroller.startScroll(getScrollX(), getScrollY(), 0, x - getScrollX(), 0, duration, interpolator);
        // postInvalidateOnAnimation exists only from API 16. The nested classes keep each call in
        // its own class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            JellyBeanInvalidator.invalidateOnAnimation(this);
        else
            LegacyInvalidator.invalidate(this);
    }

    @Override
    public void computeScroll() {
        if (overScroller.computeScrollOffset()) {
            final int oldX = getScrollX();
            final int oldY = getScrollY();
            final int x = overScroller.getCurrX();
            final int y = overScroller.getCurrY();

            if (oldX != x || oldY != y) {
                // With zero overscroll allowance, X is clamped to [0, getMaxScrollX()] and Y to 0.
                // Listeners then get the clamped position, not the raw scroller value.
                overScrollBy(x - oldX, y - oldY, oldX, oldY, 0, getMaxScrollX(), 0, 0, false);
            }

            final boolean scrollbarsRefreshed = awakenScrollBars();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // awakenScrollBars returns true when it has already scheduled a redraw. Otherwise
                // one is requested here so computeScroll keeps running every frame until the
                // animation ends.
                if (!scrollbarsRefreshed)
                    JellyBeanInvalidator.invalidateOnAnimation(this);
            } else {
                LegacyInvalidator.postInvalidate(this);
            }
        } else {
            super.computeScroll();
        }
    }

    static class LegacyInvalidator {
        public static void invalidate(HorizontalScrollView scrollView) {
            scrollView.invalidate();
        }
        public static void postInvalidate(HorizontalScrollView scrollView) {
            scrollView.postInvalidate();
        }
    }

    static class JellyBeanInvalidator {
        public static void invalidateOnAnimation(HorizontalScrollView scrollView) {
            scrollView.postInvalidateOnAnimation();
        }
    }

}
