/*
 * A ViewPager whose header strip stays horizontally fixed over the scrolling pages and slides
 * vertically between a floating and a docked position. The vertical offset runs from 0 down to
 * minus the header height plus the active page indicator's position, driven by a ValueAnimator
 * through applyOffset. Page events always reach an internal PageChangeRelay, which forwards them
 * to any client listener, the StartPageAdapter and the indicator, and floats the header while the
 * user drags. The adapter must be a StartPageAdapter, and hierarchy state must be restored through
 * restorePage.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.opera.android.custom_views.CustomViewPagerIndicator;
import com.tencent.mtt.R;

public class HeaderViewPager extends ViewPager {
    private CustomViewPagerIndicator indicator;
    /**
     * Assigned from outside; every header step checks it for null, so the pager also runs without
     * a header.
     */
    public UnderlineTabStrip headerView;
    /**
     * Indicator of the selected page; its position adds to how far the header can slide.
     */
    private PageIndicator activeHeader;

    private ValueAnimator offsetAnimator;
    private final int headerThreshold;
    private final int animDuration;
    /**
     * True when the header rests at offset 0; false when it is slid fully to computeMaxOffset().
     */
    private boolean headerFloating = true;

    /**
     * Last animated offset, stored unclamped; applyOffset clamps it when applying.
     */
    private int offset;
    /**
     * Positive slide distance, recomputed on every applyOffset.
     */
    private int maxOffset;
    private final PageChangeRelay scrollListener;
    private int selectedIndex = 0;

    /**
     * Page handed to restorePage; getPendingPage returns it only until the next layout clears it.
     */
    private BrowserView pendingPage = null;
    /** While false (the start page is dimmed), swipes don't change pages. */
    private boolean pagingEnabled = true;

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /**
     * Returning false for both interception and touch while paging is disabled keeps the
     * superclass from starting a drag, so the current page stays put.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    /**
     * The relay is installed through super.setOnPageChangeListener because this class's override
     * of that method only swaps the relay's delegate.
     */
    public HeaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        headerThreshold = (int) context.getResources().getDimension(
                R.dimen.start_page_toggle_header_threshold);

        animDuration = getContext().getResources().getInteger(
                R.integer.start_page_view_pager_header_anim_duration);

        scrollListener = createListener();
        super.setOnPageChangeListener(scrollListener);

        setVisibility(View.VISIBLE);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initialisers.
     */
    protected PageChangeRelay createListener() {
        return new PageChangeRelay();
    }

    /**
     * Client listeners never replace the relay; they become its delegate, and null removes the
     * delegate.
     */
    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        scrollListener.setDelegate(listener);
    }


    public OnPageChangeListener getListener() {
        return scrollListener.getDelegate();
    }

    /**
     * Negative slide limit. Example: header height 48 and indicator position 48 give -96; with
     * neither present it is 0.
     */
    private int computeMaxOffset() {
        int result = -(headerView != null ? headerView.getHeight() : 0);
        return result
                - (activeHeader != null ? activeHeader.getPosition() : 0);
    }

    private StartPageAdapter getHeaderAdapter() {
        return (StartPageAdapter) getAdapter();
    }

    /**
     * The adapter must be a StartPageAdapter or the cast throws; it is linked back to this pager
     * before the superclass attaches it.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        ((StartPageAdapter) adapter).setViewPager(this);
        super.setAdapter(adapter);
    }

    /**
     * Floats the header before switching pages; smoothScroll also decides whether that takes
     * animDuration or completes at once.
     */
    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        animateHeader(true, smoothScroll);
        super.setCurrentItem(position, smoothScroll);
    }

    /**
     * The header is re-measured to the content width and laid out at x plus left padding, so it
     * moves with the horizontal scroll and stays over the visible page. A header not yet sized
     * (width or height 0) is left alone.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);

        if (headerView != null) {
            int width = headerView.getWidth();
            int height = headerView.getHeight();

            if (width != 0 && height != 0) {
                int contentWidth = getWidth() - getPaddingLeft()
                        - getPaddingRight();

                int widthSpec = MeasureSpec.makeMeasureSpec(contentWidth,
                        MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY);
                headerView.measure(widthSpec, heightSpec);

                int widthPos = x + getPaddingLeft();
                headerView.layout(widthPos, headerView.getTop(), widthPos
                        + contentWidth, headerView.getBottom());
            }
        }
    }

    /**
     * Clamps offset into [-maxOffset, 0] and applies it as the header's vertical translation and
     * as the active indicator's page count. Example: with maxOffset 96, an offset of -120 becomes
     * -96 and 10 becomes 0.
     */
    private void applyOffset() {
        maxOffset = -computeMaxOffset();
        int currentOffset = Math.min(0, Math.max(-maxOffset, offset));
        if (headerView != null) {
            headerView.setTranslationY(currentOffset);
        }

        if (activeHeader != null) {
            activeHeader.setPageCount(currentOffset);
        }
    }

    /**
     * Requesting the current state does nothing, so an animation already heading there is not
     * restarted. Otherwise a running animation is cancelled and a new one runs from
     * computeMaxOffset() to 0 when floating, or from 0 to computeMaxOffset() when docking;
     * non-smooth requests use duration 0.
     */
    private void animateHeader(boolean floating, boolean smooth) {
        if (headerFloating == floating) {
            return; // No change pending
        }
        headerFloating = floating;

        if (offsetAnimator != null) {
            offsetAnimator.cancel();
        }

        offsetAnimator = ValueAnimator.ofInt(
                floating ? computeMaxOffset() : 0,
                !floating ? computeMaxOffset() : 0);
        offsetAnimator.setDuration(smooth ? animDuration : 0);
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Integer) animation.getAnimatedValue();
                applyOffset();
            }
        });
        offsetAnimator.start();
    }

    /**
     * Styles the header only if it was assigned before inflation finished; the opacity resource is
     * a percentage, so 40 becomes 0.4.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (headerView != null) {
            headerView.setIndicatorColorResource(R.color.underline_color_red);
            headerView
                    .setNonPrimaryAlpha(
                            getResources()
                                    .getInteger(
                                            R.integer.pager_non_primary_title_opacity_percent) / 100.0f);
            headerView.setTextColor(getResources().getColor(
                    R.color.pager_title_color));

            headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources()
                    .getInteger(R.integer.pager_title_size_sp));

            headerView.setMinTabHeight(getResources().getDimensionPixelSize(
                    R.dimen.pager_tab_strip_header_spacing));
        }
    }

    /**
     * Requires an adapter. Each page's indicator records the header height as its position, and
     * its view is stretched to start at the header's top while keeping its bottom: the height
     * grows by the distance between the view's top and the header's top. Laying out also ends the
     * window in which getPendingPage returns the restored page.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int pageCount = getHeaderAdapter().getCount();
        for (int i = 0; i < pageCount; i++) {
            PageIndicator header = getHeaderAdapter()
                    .getIndicatorAt(i);

            if (header != null) {
                header.setPosition(headerView != null ? headerView.getHeight()
                        : 0);

                View view = header.getView();
                int widthSpec = MeasureSpec.makeMeasureSpec(
                        view.getMeasuredWidth(), MeasureSpec.EXACTLY);
                int heightTop = headerView != null ? headerView.getTop() : 0;
                int heightOffset = view.getTop() - heightTop;
                int heightSpec = MeasureSpec.makeMeasureSpec(
                        heightOffset + view.getMeasuredHeight(),
                        MeasureSpec.EXACTLY);
                view.measure(widthSpec, heightSpec);

                view.layout(view.getLeft(), heightTop, view.getRight(),
                        heightTop + view.getMeasuredHeight());
            }
        }

        pendingPage = null;
    }

    public BrowserView getPendingPage() {
        return pendingPage;
    }

    /**
     * Wraps the superclass state in a Bundle so the header state survives recreation.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();

        state.putParcelable("instanceState", super.onSaveInstanceState());
        state.putBoolean("headerFloating", headerFloating);
        return state;
    }

    /**
     * A saved header state is restored without animation; state not in Bundle form goes straight
     * to the superclass.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            super.onRestoreInstanceState(b.getParcelable("instanceState"));
            animateHeader(b.getBoolean("headerFloating"), false);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * The page is recorded before restoring, so it is available through getPendingPage while the
     * restore runs and until the next layout.
     */
    public void restorePage(BrowserView operaPage, SparseArray<Parcelable> container) {
        this.pendingPage = operaPage;
        super.restoreHierarchyState(container);
    }

    /**
     * Direct calls are rejected so every restore goes through restorePage.
     */
    @Override
    public void restoreHierarchyState(SparseArray<Parcelable> container) {
        throw new RuntimeException("Calling restoreHierarchyState(operaPage, container) instead!");
    }

    /**
     * Fans each page event out in a fixed order: client delegate first, then the adapter, then the
     * indicator.
     */
    public class PageChangeRelay implements
            OnPageChangeListener {
        private OnPageChangeListener delegate;
        /**
         * Page that was current when a drag floated the header; -1 while no such drag is pending.
         */
        private int pendingPosition = -1;

        protected PageChangeRelay() {
        }

        public void setDelegate(OnPageChangeListener delegate) {
            this.delegate = delegate;
        }

        public OnPageChangeListener getDelegate() {
            return delegate;
        }

        @Override
        public void onPageScrolled(int position,
                                   float offset, int offsetPixels) {
            if (delegate != null) {
                delegate.onPageScrolled(position, offset, offsetPixels);
            }

            StartPageAdapter adapter = HeaderViewPager.this
                    .getHeaderAdapter();
            if (adapter != null) {
                adapter.onPageScrolled(position, offset, offsetPixels);
            }

            if (indicator != null) {
                indicator.onPageScrolled(position, offset, offsetPixels);
            }
        }

        /**
         * The old indicator's page count is reset to 0 and, if the indicator changes, its
         * animation is turned off; the new one receives the current offset and, when it differs,
         * has animation turned on.
         */
        @Override
        public void onPageSelected(int position) {
            if (delegate != null) {
                delegate.onPageSelected(position);
            }

            PageIndicator header = HeaderViewPager.this
                    .getHeaderAdapter().getIndicatorAt(position);
            boolean diffHeader = (header != activeHeader);
            if (activeHeader != null) {
                activeHeader.setPageCount(0);
                if (diffHeader) {
                    activeHeader.setAnimated(false);
                }
            }
            activeHeader = header;
            if (activeHeader != null) {
                applyOffset();
                if (diffHeader) {
                    activeHeader.setAnimated(true);
                }
            }

            StartPageAdapter adapter = HeaderViewPager.this
                    .getHeaderAdapter();
            if (adapter != null) {
                adapter.onPageSelected(position);
            }

            if (indicator != null) {
                indicator.onPageSelected(position);
            }
        }

        /**
         * Example: on page 2 with the header docked, a drag sets pendingPosition to 2 and floats
         * the header; if the scroll settles back on 2 the header docks again, and if it ends on 3
         * it stays floating. A drag that starts while the header already floats leaves
         * pendingPosition at -1, so nothing is undone.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegate != null) {
                delegate.onPageScrollStateChanged(state);
            }

            if (state == ViewPager.SCROLL_STATE_DRAGGING
                    && pendingPosition == -1) {
                if (!headerFloating) {
                    pendingPosition = getCurrentItem();
                    animateHeader(true, true);
                }
            } else if (state == ViewPager.SCROLL_STATE_SETTLING
                    || state == ViewPager.SCROLL_STATE_IDLE) {
                if (pendingPosition != -1) {
                    if (getCurrentItem() == pendingPosition) {
                        animateHeader(false, true);
                    }
                    pendingPosition = -1;
                }
            }

            StartPageAdapter adapter = HeaderViewPager.this
                    .getHeaderAdapter();
            if (adapter != null) {
                adapter.onPageScrollStateChanged(state);
            }

            if (indicator != null) {
                indicator.onPageScrollStateChanged(state);
            }
        }
    }
}
