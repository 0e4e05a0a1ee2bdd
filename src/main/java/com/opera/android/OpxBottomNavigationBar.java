/*
 * Bottom navigation bar that slides by changing its FrameLayout bottom margin: 0 shows it fully,
 * -barHeight hides it, and values in between show part of it. Scroll events move it pixel by pixel
 * through moveToOffset. State changes go through setHidden or updateState to
 * animateOrSetVisibility, which either animates the margin with MarginAnimation or jumps and
 * toggles visibility. init must run first, because it caches the layout params and builds the
 * animation. scrollHidden adds to the base class's isShowable check.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.android.browser.ProxiedBrowserView;
import com.opera.android.browser.ProxyBrowserView;
import com.opera.android.browser.UserInitiatedVerticalScrollEvent;
import com.opera.android.browser.WebViewTouchUpEvent;
import com.opera.android.browser.webview.WebviewBrowserView;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.MarginAnimation;
import com.opera.android.utilities.MarginAnimation$MarginDirection;
import com.opera.android.utilities.MathUtils;
import com.drarino.browser.R;

public class OpxBottomNavigationBar extends BottomNavigationBar {
    /**
     * Cached from getLayoutParams in init and edited in place; every margin change is written back
     * with setLayoutParams.
     */
    FrameLayout.LayoutParams layoutParams;
    private MarginAnimation marginAnimation;
    /**
     * Margin at the previous animation frame, which the animator callback uses to compute
     * per-frame movement.
     */
    int animationStartMargin;
    private boolean scrollHidden;
    boolean hideOnScroll;
    /**
     * Last hidden value given to setHidden; the animator callback reports movement only while it
     * is true.
     */
    boolean hideRequested;

    public OpxBottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpxBottomNavigationBar(Context context) {
        super(context);
    }

    /* Moves the bar so that the given number of its pixels are visible */
    private void moveToOffset(int offset) {
        // Scroll moves never interrupt a running animation.
        if (marginAnimation.isRunning())
            return;

        // ensure offset is in bounds
        int boundedOffset = MathUtils.clamp(0, offset, barHeight);

        // if target position is the same as current, then dont' move
        if (offset == getVisibleHeight())
            return;

        // ensure we are only updating when we aren't hidden
        if (!isShowable()) {
            // Once the bar is not showable, scrolling does not pull it back into view.
            return;
        }

        // With barHeight 100, offset 130 clamps to 100 and gives margin 0, while offset -20 clamps
        // to 0 and gives margin -100.
        layoutParams.bottomMargin = boundedOffset - barHeight;
        setLayoutParams(layoutParams);
    }

    void onVerticalScroll(UserInitiatedVerticalScrollEvent arg) {
        // No scroll-driven moves while the browser is in edit mode.
        if (host.getBrowserManager().isInEditMode()) {
            return;
        }
        int currentOffset = getVisibleHeight();
        // Trace: with visible height 100, a delta of 30 calls moveToOffset(70) and hides 30
        // pixels, and a delta of -30 gives 130, clamped to 100.
        if (arg.delta <= 0 || !hasScrollRange(false)) {
            // If scrolling up, always move the web bar.
            // Else if scrolling down, only move it if there is enough to scroll on current webpage.
            scrollHidden = false;
            // Move the visible area up or down by amount of scroll.
            moveToOffset(currentOffset - arg.delta);
        }
    }

    /**
     * The request is recorded before the move starts, so the animator callback sees the new value
     * from the first frame.
     */
    final void setHidden(boolean animateIfNecessary, boolean hidden) {
        hideRequested = hidden;
        animateOrSetVisibility(animateIfNecessary);
    }

    final void updateState(boolean scrollHidden, boolean animateIfNecessary, boolean hidden) {
        this.scrollHidden = scrollHidden;
        setHidden(animateIfNecessary, hidden);
    }

    boolean canShowOnTouchUp(WebViewTouchUpEvent arg) {
        // Showing on touch-up requires a touch the web view handled, no edit mode, and less
        // remaining page scroll than the bar's visible height.
        return !host.getBrowserManager().isInEditMode() && arg.handled && !hasScrollRange(false);
    }

    /**
     * strict counts an equal range as too short: remaining 100 against visible height 100 is true
     * when strict and false otherwise.
     */
    final boolean hasScrollRange(boolean strict) {
        if (strict) {
            return getMaxRemainingScrollRange() <= getVisibleHeight();
        } else {
            return getMaxRemainingScrollRange() < getVisibleHeight();
        }
    }

    /**
     * Only web-view browsers report a range. Any other view, or no active browser, yields 0, so
     * the non-strict check is true whenever part of the bar is visible.
     */
    private int getMaxRemainingScrollRange() {
        // Return 0 if currentBrowser view is not available
        ProxyBrowserView browser = host.getBrowserManager().getActiveBrowserView();
        if (browser != null) {
            ProxiedBrowserView view = browser.getCurrentBrowserView();
            if (view instanceof WebviewBrowserView) {
                return ((WebviewBrowserView) view).getRemainingScrollRange();
            }
        }
        return 0;
    }

    private int getVisibleHeight() {
        // Margin 0 gives barHeight, and margin -barHeight gives 0.
        return layoutParams.bottomMargin + barHeight;
    }

    final void loadSettings() {
        SettingsManager settings = SettingsManager.getInstance();
        hideOnScroll = settings.isHideBottomNavigationBarEnabled();
    }

    @Override
    protected BottomNavigationBar$BottomNavigationBarEventHandler createEventHandler() {
        return new OpxBottomNavigationBar$OpxBottomNavigationBarEventHandler(this);
    }

    @Override
    public void init() {
        layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        marginAnimation = new MarginAnimation(this, MarginAnimation$MarginDirection.BOTTOM);
        marginAnimation.setDuration(getResources().getInteger(R.integer.bottom_navigation_bar_anim_duration));
        marginAnimation.setEnabled(true);
        loadSettings();
    }

    @Override
    public void hide() {
        // Clears scroll hiding and the hide request without animating; whether the bar ends shown
        // or gone is then up to isShowable.
        updateState(false, false, false);
    }

    @Override
    protected void animateOrSetVisibility(boolean animate) {
        // A new target is ignored while an animation is still running.
        if (marginAnimation.isRunning())
            return;

        boolean showable = isShowable();
        // Target margin is 0 when showable and -barHeight otherwise.
        int marginBottom = showable ? 0 : -barHeight;

        // Nothing to do if already at the target margin
        if (layoutParams.bottomMargin == marginBottom)
            return;

        if (animate) {
            // Starting point for the callback's per-frame deltas.
            animationStartMargin = layoutParams.bottomMargin;
            marginAnimation.setRange(layoutParams.bottomMargin, marginBottom);
            marginAnimation.setCallback(new OpxBottomNavigationBarAnimatorCallback(this, showable));
            setLayoutParams(layoutParams);
            marginAnimation.start();
        } else {
            // Without animation, visibility and margin change together and listeners are told at
            // once; the animated path does this in the callback's onAnimationEnd.
            setVisibility(showable ? View.VISIBLE : View.GONE);
            layoutParams.bottomMargin = marginBottom;
            setLayoutParams(layoutParams);
            notifyVisibilityChanged();
        }
    }

    @Override
    protected boolean isAnimating() {
        return marginAnimation.isRunning();
    }

    @Override
    protected boolean isShowable() {
        // Shows only if the base class allows it and scrolling has not hidden it.
        return super.isShowable() && !scrollHidden;
    }
}
