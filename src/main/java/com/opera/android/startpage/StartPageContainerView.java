/*
 * Scrollable start-page container that positions a collapsible header over a view pager by a
 * single scroll value, currentScroll. The value is clamped to 0 to maxScroll, where maxScroll is
 * header height minus action bar height in portrait and 0 in landscape. setScroll and
 * onPagerScrolled update it, lay out the header and feed bounds to the pager adapter; settlePage
 * then snaps the current page. While attached, an inner subscriber handles dispatcher events for
 * snapping, header position, expansion, dimming and redraw. setExpanded switches to a full-height
 * mode that freezes scrolling and keeps the earlier scroll in savedScroll.
 */
package com.opera.android.startpage;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.opera.android.Dimmer;
import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.ViewUtils;

import unnamed.AnimationUpdateEvent;
import unnamed.DragSource;
import unnamed.GridEditModeEvent;
import unnamed.HeaderViewPager;
import unnamed.HeaderPositionEvent;
import unnamed.HeaderRedrawEvent;
import unnamed.HeaderScrollEvent;
import unnamed.LayoutChangedEvent;
import unnamed.ObservableHorizontalScrollView;
import unnamed.ScrollStateEvent;
import unnamed.StartPageAdapter;
import unnamed.PagerPage2;
import unnamed.StartPageSnapEvent;
import unnamed.StartPageVisibilityEvent;
import unnamed.Subscribe;
import unnamed.SwipeGestureHandler;
import unnamed.ViewHolderRef;

/**
 * Houses the scrollable area of the start page.
 */
public class StartPageContainerView extends FrameLayout implements DragSource {

    /**
     * Registered in onAttachedToWindow and unregistered on detach, so events reach this view only
     * while it is attached.
     */
    private final EventHandler subscriber = new EventHandler();
    protected boolean nightMode;
    private HeaderViewPager viewPager;
    private StartPageAdapter pagerAdapter;
    private View headerView;
    private View headerBackground;
    private View weatherView;
    /**
     * Height of the band just below maxScroll in which the header transforms; it feeds both
     * getTransformDistance and getOverlapRatio.
     */
    private int transformTop;

    /**
     * Example: a header of 200 px and an action bar of 56 px give a scrollRange of 144.
     */
    private int actionBarHeight, headerHeight, scrollRange;

    private int currentScroll;

    /**
     * Landscape is 0; portrait is fixed in initViews to the portrait maximum scroll.
     */
    private int landscapeOffset, portraitOffset;
    private boolean isLandscape;

    private boolean updatingScroll;

    /**
     * Lets only the first attach reset the scroll, so later re-attaches keep the current position.
     */
    private boolean firstAttach = true;

    // True while the start page fills the whole height
    private boolean fullHeight;
    /**
     * Set by saveScroll; isExpanded and getClampedScroll read it while full-height mode has frozen
     * currentScroll.
     */
    private int savedScroll;

    private boolean dimmed;
    /**
     * A tap on the dimmer posts an edit-mode-off event, which onDimmerEvent turns into
     * updateDimming(false) and so hides the dimmer.
     */
    private final Dimmer.Callback dimmerListener = new Dimmer.Callback() {
        @Override
        public void onTapped(Dimmer dimmer) {
            EventDispatcher.post(new GridEditModeEvent(false));
        }
    };
    /**
     * Ended, if set, on configuration changes and on every AnimationUpdateEvent.
     */
    Animator runningAnimator;

    public StartPageContainerView(Context context) {
        super(context);
    }

    public StartPageContainerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public View getWeatherView() {
        return weatherView;
    }

    /**
     * Runs from onFinishInflate, so every view and size read here exists before the first attach
     * or layout.
     */
    private void initViews() {
        viewPager = (HeaderViewPager) findViewById(R.id.start_page_view_pager);

        // Inflate the header view now
        ViewStub headerStub = (ViewStub) findViewById(R.id.start_page_header_stub);
        headerView = headerStub.inflate();
        headerBackground = findViewById(R.id.start_page_header_background);
        weatherView = findViewById(R.id.start_page_weather_view_placeholder);

        transformTop = getResources().getDimensionPixelSize(R.dimen.action_bar_transform_top);
        actionBarHeight = getResources().getDimensionPixelSize(
                R.dimen.action_bar_height);
        headerHeight = getResources().getDimensionPixelSize(
                R.dimen.startpage_header_height);
        scrollRange = headerHeight - actionBarHeight;
        currentScroll = getMinScroll();

        landscapeOffset = 0;
        // isLandscape is still false here because it is first read on attach, so this always
        // stores the portrait range: 144 in the example, making the portrait pager offset 144 + 56
        // = 200, the full header height.
        portraitOffset = landscapeOffset + getMaxScroll();
    }

    public void setPagerAdapter(StartPageAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * setPagerAdapter must be called before the first attach, because the pager offset is pushed
     * to the adapter here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        EventDispatcher.register(subscriber);
        isLandscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        setNightMode(SettingsManager.getInstance().isNightMode());
        pagerAdapter.updatePosition(getPagerOffset());

        // The AnimationUpdateEvent also reaches this view's own just-registered subscriber, which
        // ends any running animator.
        if (firstAttach) {
            setScroll(getMinScroll());
            EventDispatcher.post(new AnimationUpdateEvent(AnimationUpdateEvent.UpdateType.UPDATE));
            firstAttach = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventDispatcher.unregister(subscriber);
    }

    /**
     * Orientation changes the scroll range, so the pager offset is recomputed, any running
     * animation is ended and full-height mode jumps to the new maximum (0 in landscape).
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        pagerAdapter.updatePosition(getPagerOffset());
        if (runningAnimator != null) {
            runningAnimator.end();
        }
        if (fullHeight) {
            setScroll(getMaxScroll());
        }
        EventDispatcher.post(new ScrollStateEvent(true));
    }

    /**
     * The view must carry a PagerPage2 under the item tag key; it receives the same offset the
     * adapter got.
     */
    protected void bindItemView(View view) {
        PagerPage2 e =
                (PagerPage2) view.getTag(R.id.start_page_view_item_tag_key);

        e.setPosition(getPagerOffset());
    }

    /**
     * Lays out only the header, pager and header background itself; the pager and background fill
     * the whole container.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutHeader(currentScroll);
        viewPager.layout(0, 0, right - left, bottom - top);
        if (headerBackground != null) {
            headerBackground.layout(0, 0, right - left, bottom - top);
        }
    }

    private void layoutHeader(int scroll) {
        if (headerView != null) {
            int clampScroll = MathUtils.clampInt(
                    getMinScroll(), scroll, getMaxScroll());
            // In the example, scroll 0 puts the header bottom at 144 - 0 + 56 = 200, fully showing
            // it. Scroll 144 puts it at 56, leaving only an action-bar-high strip on screen.
            int top = getMaxScroll() - clampScroll + actionBarHeight;
            headerView.layout(0, top - headerHeight, this.getWidth(), top);
            EventDispatcher.post(new LayoutChangedEvent());
        }
    }

    /**
     * The updatingScroll flag is true only during the adapter update.
     */
    private void animateScrollTo(int scroll, boolean animate) {
        final int clampScroll = MathUtils.clampInt(getMinScroll(), scroll, getMaxScroll());
        updatingScroll = true;
        pagerAdapter.updateBounds(clampScroll, getMaxScroll(), animate);
        updatingScroll = false;
    }

    private void settleCurrentPage(ObservableHorizontalScrollView page) {
        settlePage(page);
    }

    /**
     * A page is pushed to the maximum scroll only in portrait, outside full-height mode, when not
     * already expanded, while untouched and past the transform distance. All other cases stop the
     * page's scrolling.
     */
    public void settlePage(ObservableHorizontalScrollView page) {
        if (page == null) return;
        int transformDistance = getTransformDistance();
        // With maxScroll 144 and transformTop 48 the threshold is 96: a scroll of 100 settles and
        // 90 aborts.
        if (!isLandscape && !fullHeight && !isExpanded() && currentScroll >= transformDistance
                && !page.isTouching()) {
            // Without smooth scrolling the page jumps straight to the maximum.
            if (!ViewUtils.canSmoothScroll(page)) {
                page.scrollTo(page.getScrollX(), getMaxScroll());
                return;
            } else {
                // Leave the page alone if a fling already heads to the maximum scroll
                if (page.isFlingingTo(getMaxScroll())) {
                    return;
                }
                int velocity = (int) page.getCurrentVelocity();

                // A fling at 3000 or faster falls through to abortScroll instead of being
                // animated.
                if (velocity < 3000) {
                    page.smoothScrollToX(getMaxScroll(), velocity, 80);
                    return;
                }
            }
        }
        page.abortScroll();
    }

    private int getTransformDistance() {
        return getMaxScroll() - transformTop;
    }

    protected void snapCurrentPage() {
        ObservableHorizontalScrollView page = getCurrentPageView();
        if (page != null) {
            page.smoothScrollTo(page.getScrollX(), getMinScroll());
        }
    }

    /**
     * Portrait adds the action bar height so pages start below the full header.
     */
    private int getPagerOffset() {
        return isLandscape ? landscapeOffset : portraitOffset + actionBarHeight;
    }

    /* ========================
     * == Scrolling methods ==
     * ======================== */
    public int getCurrentScroll() {
        return currentScroll;
    }

    public int getMinScroll() {
        return 0;
    }

    public int getMaxScroll() {
        return isLandscape ? 0 : scrollRange;
    }

    /**
     * In full-height mode currentScroll is frozen, so the scroll saved before expanding decides.
     */
    public boolean isExpanded() {
        return fullHeight ? savedScroll == getMaxScroll() : currentScroll == getMaxScroll();
    }

    /**
     * Negative dy asks whether the header can collapse further and positive dy whether it can open
     * further. Landscape, where both limits are 0, and full-height mode always answer false.
     */
    public boolean canScrollBy(int dy) {
        return !fullHeight && (dy < 0 ? currentScroll < getMaxScroll()
                : currentScroll > getMinScroll());
    }

    public void saveScroll() {
        savedScroll = currentScroll;
    }

    /**
     * Re-clamps to the current range, so a saved 144 becomes 0 after turning to landscape.
     */
    public int getClampedScroll() {
        return MathUtils.clampInt(getMinScroll(), savedScroll, getMaxScroll());
    }

    // -- Scrolling methods
    private void setScroll(int scroll) {
        currentScroll = MathUtils.clampInt(getMinScroll(), scroll, getMaxScroll());
        layoutHeader(scroll);
        animateScrollTo(scroll, true);
        EventDispatcher.post(new ScrollStateEvent(true));
        settleCurrentPage(getCurrentPageView());
    }

    /**
     * With maxScroll 144 and transformTop 48, a scroll of 120 gives (120 - 96) / 48 = 0.5.
     */
    public float getOverlapRatio(int scroll) {
        // Fraction of the transform area that the scroll has passed, 0 below it
        final int overlapHeight = transformTop;
        final int overlapTop = getMaxScroll() - overlapHeight;
        return scroll > overlapTop
                ? (scroll - overlapTop) * 1f / overlapHeight
                : 0;
    }

    /**
     * Only acts when animate is false, and then pushes the clamped saved scroll to the adapter
     * without changing currentScroll or the header layout.
     */
    public void snapToCurrent(boolean animate) {
        if (!animate)
            animateScrollTo(getClampedScroll(), true);
    }

    /**
     * The scroll is interpolated between the two positions: start 0, end 144 and progress 0.25
     * give 36. Opening reverses the ratio sent with the header event.
     */
    public void onPagerScrolled(final boolean opening, float progress, int startPos, int endPos) {
        currentScroll = MathUtils.clampInt(getMinScroll(),
                (int) ((endPos - startPos) * progress + startPos), getMaxScroll());

        float ratio = opening ? 1f - progress : progress;
        EventDispatcher.post(new HeaderScrollEvent(ratio, true, false));
        layoutHeader(currentScroll);
    }

    public void setExpanded(boolean expanded) {
        // This runs while fullHeight still holds the old value, so collapsing restores the clamped
        // saved scroll while settlePage only aborts the page's scrolling.
        if (!expanded)
            setScroll(getClampedScroll());
        fullHeight = expanded;
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        if (fullHeight) {
            layoutParams.height = LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.height = LayoutParams.WRAP_CONTENT;
        }
        setLayoutParams(layoutParams);
        // INVISIBLE keeps the pager's space in the layout while it is hidden.
        findViewById(R.id.start_page_view_pager).setVisibility
                (expanded ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Paging is disabled while dimmed. The dimmer is shown only in portrait but hidden in any
     * orientation.
     */
    protected void updateDimming(boolean dimmingOn) {
        dimmed = dimmingOn;
        viewPager.setPagingEnabled(!dimmingOn);
        Dimmer dimmer = (Dimmer) findViewById(R.id.start_page_header_dimmer);
        if (dimmer != null) {
            if (!isLandscape && dimmingOn) {
                dimmer.show(dimmerListener);
            }
            if (!dimmingOn) dimmer.hide(dimmerListener);
        }
    }

    /**
     * INVISIBLE keeps the URL layout's space, and an unchanged visibility is not reapplied.
     */
    protected void setUrlLayoutVisible(boolean visible) {
        View urlLayout = findViewById(R.id.start_page_url_layout);
        int contentVisibility = visible ? VISIBLE : INVISIBLE;
        if (urlLayout != null && urlLayout.getVisibility() != contentVisibility) {
            ViewUtils.setVisibility(urlLayout, contentVisibility);
        }
    }

    @Override
    public void setNightMode(boolean isNightMode) {
        if (isNightMode == nightMode)
            return;

        nightMode = isNightMode;
    }

    /**
     * May return null, which settlePage and snapCurrentPage both tolerate.
     */
    private ObservableHorizontalScrollView getCurrentPageView() {
        return pagerAdapter.getScrollViewAt(viewPager.getCurrentItem());
    }

    class EventHandler {
        private EventHandler() {
        }

        @Subscribe
        public void onSnapEvent(StartPageSnapEvent e) {
            if (e.firstFlag)
                snapCurrentPage();
        }

        @Subscribe
        public void onScrollEvent(ViewHolderRef e) {
            bindItemView(e.view);
        }

        /**
         * The event's flag value is used directly as the new scroll, clamped by setScroll.
         */
        @Subscribe
        public void onHeaderPositionEvent(HeaderPositionEvent e) {
            setScroll(e.flag);
        }

        @Subscribe
        public void onUrlBarHideEvent(StartPageVisibilityEvent e) {
            if (fullHeight)
                setExpanded(false);
        }

        @Subscribe
        public void onAnimationUpdate(AnimationUpdateEvent e) {
            if (runningAnimator != null)
                runningAnimator.end();
        }

        @Subscribe
        public void onHeaderRedraw(HeaderRedrawEvent e) {
            if (headerBackground != null)
                headerBackground.invalidate();
        }

        @Subscribe
        public void onDimmerEvent(GridEditModeEvent e) {
            updateDimming(e.flag);
        }
    }

    /**
     * The swipe gesture handler gets every touch first; the inherited handling runs only when it
     * declines.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return SwipeGestureHandler.getInstance().onTouchEvent(ev, this) ||
                super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return SwipeGestureHandler.getInstance().onTouchEvent(event, this) ||
                super.onTouchEvent(event);
    }
}
