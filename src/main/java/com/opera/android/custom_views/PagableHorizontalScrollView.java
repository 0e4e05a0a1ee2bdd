/*
 * Pages a horizontal scroll view in steps of its own width. The page count comes from the first
 * child's measured width, and releases, flings, size changes and scroll-position sets finish with
 * a smooth scroll to a page boundary. Each constructor installs the same touch listener. That
 * listener lets a GestureDetector with FlingListener handle flings first and otherwise settles the
 * scroll on ACTION_UP. Page changes go through setCurrentPage, which tells the registered
 * ScrollObserver through onPositionChanged, while a page-count change is posted to it through
 * onPositionSettled. Through ScrollRange, getMinScroll exposes the current page and getMaxScroll
 * the page count.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.opera.android.utilities.Check;
import com.opera.android.utilities.MathUtils;

import unnamed.ObservableHorizontalScrollView;
import unnamed.ScrollContracts;

public class PagableHorizontalScrollView extends ObservableHorizontalScrollView implements ScrollContracts.ScrollRange {
    /**
     * Holds the width measure spec only while super.onMeasure runs, and -1 at every other time;
     * setupTouchListener returns this value.
     */
    private int measuringWidth = -1;
    /**
     * Kept within 0..pageCount-1 by clampPage on resize and checked by checkPageIndex on every
     * change.
     */
    int currentPage = 0;
    /**
     * At least 1 once updatePageCount has run, because it takes the maximum with 1.
     */
    int pageCount = 1;

    private ScrollContracts.ScrollObserver pageListener;

    /**
     * True only during super.onLayout, so onScrollChanged can tell scrolls caused by layout from
     * other scrolls.
     */
    private boolean inLayout;

    public PagableHorizontalScrollView(Context context) {
        super(context);


        final GestureDetector gestureDetector = new GestureDetector(getContext(), new FlingListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A fling recognised by FlingListener consumes the event, so the release handling
                // below does not run for it.
                if (gestureDetector.onTouchEvent(event))
                    return true;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final int width = getWidth();
                    final int expectedScroll = currentPage * width;
                    int scrollX = getScrollX();

                    // Past half a page but at most a whole page beyond the current page's offset
                    // goes forward, the mirror range goes back, and anything else snaps. With
                    // width 400 on page 1 (offset 400), releasing at 650 moves to page 2, and
                    // releasing at 500 snaps back by -100.
                    if (scrollX > expectedScroll + width / 2 && scrollX <= expectedScroll + width)
                        getMaxScroll2();
                    else if (scrollX >= expectedScroll - width && scrollX < expectedScroll - width / 2)
                        isContentWider();
                    else if (width > 0)
                        snapToNearestPage(width, expectedScroll, scrollX);

                    // Returning true consumes ACTION_UP, so the scroll view's own release handling
                    // does not also run.
                    return true;
                }

                // Other actions fall through to the scroll view's normal dragging.
                return false;
            }
        });
    }

    public PagableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);


        // Same fling and release handling as the single-argument constructor.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new FlingListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event))
                    return true;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final int width = getWidth();
                    final int expectedScroll = currentPage * width;
                    int scrollX = getScrollX();

                    if (scrollX > expectedScroll + width / 2 && scrollX <= expectedScroll + width)
                        getMaxScroll2();
                    else if (scrollX >= expectedScroll - width && scrollX < expectedScroll - width / 2)
                        isContentWider();
                    else if (width > 0)
                        snapToNearestPage(width, expectedScroll, scrollX);

                    return true;
                }
                return false;
            }
        });
    }

    public PagableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        // Same fling and release handling as the single-argument constructor.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new FlingListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event))
                    return true;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final int width = getWidth();
                    final int expectedScroll = currentPage * width;
                    int scrollX = getScrollX();

                    if (scrollX > expectedScroll + width / 2 && scrollX <= expectedScroll + width)
                        getMaxScroll2();
                    else if (scrollX >= expectedScroll - width && scrollX < expectedScroll - width / 2)
                        isContentWider();
                    else if (width > 0)
                        snapToNearestPage(width, expectedScroll, scrollX);

                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec is visible only for the duration of the superclass measure, so
        // setupTouchListener returns it to code running inside that call.
        measuringWidth = widthMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuringWidth = -1;
        // Runs after super so the child's and this view's measured widths are current.
        updatePageCount();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        inLayout = true;
        super.onLayout(changed, l, t, r, b);
        inLayout = false;
    }

    @Override
    public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);

        // A scroll made during layout updates the current page
        if (inLayout) {
            // Clearing the flag here means only the first scroll inside one layout pass updates
            // the page.
            setPageFromScrollX(scrollX);
            inLayout = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // re-fix position for new width
        post(new Runnable() {
            @Override
            public void run() {
                scrollToPage(currentPage);
            }
        });
    }

    private int clampPage(int page) {
        return MathUtils.clampInt(0, page, pageCount - 1);
    }

    private void updatePageCount() {
        if (getChildCount() > 0 && getMeasuredWidth() > 0) {
            final View child = getChildAt(0);
            final int oldPageCount = pageCount;
            // A child 1000 px wide in a 400 px view gives ceil(2.5) = 3 pages; a child narrower
            // than the view still counts as one page.
            pageCount = Math.max(1, (int) Math.ceil((float) child.getMeasuredWidth() / getMeasuredWidth()));

            if (oldPageCount != pageCount) {
                // adjust current page for new size
                int newCurrent = currentPage * pageCount / oldPageCount;
                setCurrentPage(clampPage(newCurrent));

                // Posted, so the observer hears of the new count after the current measure pass
                // rather than inside it.
                post(new Runnable() {
                    @Override
                    public void run() {
                        notifyPageCountChanged(pageCount);
                    }
                });
            }
        }
    }

    public int setupTouchListener() {
        return measuringWidth;
    }


    /**
     * Within half a page either side of expectedScroll, it scrolls by the difference back to that
     * offset. Farther away it rounds to the nearest page: width 400 and scrollX 900 give
     * (int)(2.25 + 0.5) = 2, so the target is 800.
     */
    private void snapToNearestPage(int width, int expectedScroll, int scrollX) {
        Check.isTrue(width > 0);

        if (scrollX >= expectedScroll - width / 2 && scrollX < expectedScroll)
            smoothScrollBy(expectedScroll - scrollX, 0);
        else if (scrollX > expectedScroll && scrollX <= expectedScroll + width / 2)
            smoothScrollBy(expectedScroll - scrollX, 0);
        else {
            int newPage = (int) (scrollX / (float) width + 0.5f);
            checkPageIndex(newPage);
            smoothScrollTo(newPage * width, getScrollY());
            setCurrentPage(newPage);
        }
    }

    /**
     * Moves one page forward; on the last page there is no next page, so it snaps to the current
     * page instead.
     */
    public void getMaxScroll2() {
        final int width = getWidth();
        int toScroll = currentPage * width;
        if (currentPage == pageCount - 1) {
            snapToNearestPage(width, toScroll, getScrollX());
        } else {
            smoothScrollTo(toScroll + width, getScrollY());
            setCurrentPage(currentPage + 1);
        }
    }

    /**
     * Moves one page back; on page 0 it snaps to the current page instead.
     */
    public void isContentWider() {
        final int width = getWidth();
        int toScroll = currentPage * width;
        if (currentPage == 0)
            snapToNearestPage(width, toScroll, getScrollX());
        else {
            smoothScrollTo(toScroll - width, getScrollY());
            setCurrentPage(currentPage - 1);
        }
    }

    /**
     * Returns to the first page unless it is already there.
     */
    public void abortFling() {
        if (currentPage != 0)
            scrollToPage(0);
    }

    private void scrollToPage(int page) {
        smoothScrollTo(getWidth() * page, getScrollY());
        // The page is set at once, before the smooth scroll ends, so observers see the target page
        // immediately.
        setCurrentPage(page);
    }

    private void setPageFromScrollX(int scrollX) {
        final int width = getWidth();
        if (width > 0)
            setCurrentPage(clampPage(scrollX / width));
    }

    private void setCurrentPage(int newPage) {
        // Notifies only on a real change, so repeated calls with the same page send no duplicate
        // onPositionChanged.
        if (newPage != currentPage) {
            checkPageIndex(newPage);
            currentPage = newPage;
            notifyPageSelected(newPage);
        }
    }

    @Override
    public void setScrollPosition(int x, int y) {
        super.setScrollPosition(x, y);
        // Realigns to the current page boundary after the superclass has positioned the scroll.
        scrollToPage(currentPage);
    }

    private void checkPageIndex(int page) {
        Check.isTrue(page >= 0 && page < pageCount);
    }

    private void notifyPageSelected(int position) {
        if (pageListener != null)
            pageListener.onPositionChanged(position);
    }

    private void notifyPageCountChanged(int maxScroll) {
        // The page count travels as the onPositionSettled argument.
        if (pageListener != null)
            pageListener.onPositionSettled(maxScroll);
    }


    @Override
    public int getMinScroll() {
        checkPageIndex(currentPage);
        // Reports the current page as the range minimum, which PageIndicatorView reads as its
        // selected index.
        return currentPage;
    }

    @Override
    public int getMaxScroll() {
        return pageCount;
    }

    @Override
    public void setObserver(ScrollContracts.ScrollObserver observer) {
        pageListener = observer;
    }

    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        private FlingListener() {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            final int width = getWidth();
            final int expectedScroll = currentPage * width;
            boolean done = true;

            if (velocityX > 0) {
                if (getScrollX() > expectedScroll - width && getScrollX() <= expectedScroll)
                    isContentWider();
                else
                    done = false;
            } else {
                if (getScrollX() >= expectedScroll && getScrollX() < expectedScroll + width)
                    getMaxScroll2();
                else
                    done = false;
            }
            return done;
        }
    }
}
