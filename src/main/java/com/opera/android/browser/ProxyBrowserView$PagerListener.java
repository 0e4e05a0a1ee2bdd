/*
 * Keeps a ProxyBrowserView's parts in step with the pager's drag, settle and selection callbacks.
 * During a drag it loads and attaches the part being dragged in and moves interactivity to it. It
 * shifts the action bar when start-page visibility differs between the two pages. State changes
 * post action-bar and dragging events, and selection makes the chosen part current. scrollState,
 * written by onPageScrollStateChanged, gates onPageScrolled, and lastPosition limits part
 * preparation to once per target page per drag.
 */
package com.opera.android.browser;

import android.support.v4.view.ViewPager;

import com.opera.android.AllowHidingActionBarOperation;
import com.opera.android.EventDispatcher;
import com.opera.android.actionbar.ShowActionBarOperation;
import com.opera.android.actionbar.UpdateActionBarAlignViewEvent;
import com.opera.android.actionbar.UpdateActionBarHorizontalPositionEvent;
import com.opera.android.custom_views.CustomViewPager.SimpleOnPageChangeListener;
import com.opera.android.settings.SettingsManager;
import com.opera.android.startpage.UpdateStartPageActionBarPlaceholderContentVisibilityEvent;

// Listener for sync viewpager callbacks with part states
class ProxyBrowserView$PagerListener extends CustomViewPager.SimpleOnPageChangeListener {
    final ProxyBrowserView proxyView;
    /**
     * Last state reported to onPageScrollStateChanged; starts at idle (0).
     */
    private int scrollState = 0;
    /**
     * Target page already prepared in the current drag; -1 means none, and the idle branch of
     * onPageScrollStateChanged resets it.
     */
    private int lastPosition = -1;

    ProxyBrowserView$PagerListener(ProxyBrowserView p) {
        proxyView = p;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Prepare the part that is being dragged into view
        boolean forward = proxyView.viewPager.getCurrentItem() == position;
        // The pager reports the page at the left edge. If that is the current item, the drag goes
        // toward the next page (e.g. current 2, position 2 means target 3); otherwise position is
        // already the previous page.
        if (forward) {
            // Swipe to next
            position += 1;
        }
        // onPageScrolled fires on every frame, so the target part is prepared only once per page
        // per drag.
        if (scrollState == ViewPager.SCROLL_STATE_DRAGGING && position != lastPosition) {
            lastPosition = position;
            if (position < proxyView.parts.size()) {
                HistoryPart part = (HistoryPart)proxyView.parts.get(position);
                // A part with no view is navigated with offset 0 when dragging forward, or with
                // its entry count minus one when dragging back. It is then attached so its page
                // shows during the drag.
                if (part.browserView == null) {
                    if (forward)
                        part.navigateByOffset(0);
                    else
                        part.navigateByOffset(part.getHistory().getCount() - 1);

                    part.attachViewToContainer();
                } else if (part.isInternalUrl()) {
                    part.navigateByOffset(0);
                }
                // Dragging from an internal page to a web page paints the target container with
                // the default background; onPageSelected clears it with setBackgroundResource(0)
                // once a non-internal part is current.
                if (proxyView.isChromium() && proxyView.currentPart.isInternalUrl() && !part.isInternalUrl()) {
                    part.getContainer().setBackgroundColor(SettingsManager.getInstance().getDefaultBackgroundColor());
                }
            }
            ((HistoryPart)proxyView.parts.get(proxyView.viewPager.getCurrentItem())).setInteractive(false);
            // Input moves from the current item to the target. Past the list (the extra preload
            // page), no part is made interactive.
            if (position < proxyView.parts.size()) {
                ((HistoryPart)proxyView.parts.get(position)).setInteractive(true);
            }
        }

        // Any non-zero drag offset aligns the action bar to itself.
        if (scrollState == ViewPager.SCROLL_STATE_DRAGGING && positionOffset != 0) {
            EventDispatcher.post(new UpdateActionBarAlignViewEvent(UpdateActionBarAlignViewEvent.Type.ALIGN_TO_ACTION_BAR));
        }
        // While dragging or settling, the toolbar moves only when exactly one of the two pages
        // shows a start page.
        if (scrollState != ViewPager.SCROLL_STATE_IDLE) {
            // Start page visibility of the selected part
            boolean currentState = proxyView.isStartPageVisible(
                    (HistoryPart) proxyView.parts.get(proxyView.viewPager.getCurrentItem()));
            // Determine visibility of target part
            boolean targetState = position < proxyView.parts.size() ? proxyView.isStartPageVisible(
                    (HistoryPart)proxyView.parts.get(position)) : currentState;
            int toolbarDeltaX = 0;
            if (currentState != targetState) {
                // Visibility state changes, move toolbar
                int selectedPartWidth = proxyView.viewPager.getWidth() - proxyView.viewPager.getPaddingLeft() - proxyView.viewPager.getPaddingRight();
                // Example with page width 1080 and margin 0, dragging forward with
                // positionOffsetPixels 300: start page to web page gives 1080 - 300 = 780, and web
                // page to start page gives -300.
                if ((currentState && !targetState && forward) || (!currentState && targetState && !forward)) {
                    toolbarDeltaX = selectedPartWidth + proxyView.viewPager.getPageMargin() - positionOffsetPixels;
                } else if ((currentState && !targetState && !forward) || (!currentState && targetState && forward)) {
                    toolbarDeltaX = -positionOffsetPixels;
                }
            }

            // A zero delta means no start-page change, so the bar is realigned for the current
            // part instead.
            if (toolbarDeltaX == 0)
                ProxyBrowserView.invokeUpdateActionBar(proxyView, proxyView.isLoadedWebPage(proxyView.currentPart));
            else {
                EventDispatcher.post(new UpdateStartPageActionBarPlaceholderContentVisibilityEvent(
	                    toolbarDeltaX != 0));
                EventDispatcher.post(new UpdateActionBarHorizontalPositionEvent(toolbarDeltaX));
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging forces the action bar visible and signals dragging. Settling shows the
        // placeholder content and aligns to the action bar. Idle allows hiding again, ends the
        // dragging signal and clears mTransitioning, which unblocks switchToPart, loadUrl and
        // navigation.
        scrollState = state;
        if (scrollState == ViewPager.SCROLL_STATE_DRAGGING) {
            EventDispatcher.post(new ShowActionBarOperation(null, true));
            EventDispatcher.post(new NavigationDraggingEvent(true));
        } else if (scrollState == ViewPager.SCROLL_STATE_SETTLING) {
            EventDispatcher.post(new UpdateStartPageActionBarPlaceholderContentVisibilityEvent(true));
            EventDispatcher.post(new UpdateActionBarAlignViewEvent(UpdateActionBarAlignViewEvent.Type.ALIGN_TO_ACTION_BAR));
        } else {
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                EventDispatcher.post(new AllowHidingActionBarOperation());
                EventDispatcher.post(new NavigationDraggingEvent(false));
                proxyView.mTransitioning = false;
            }
            // Any state that is neither dragging nor settling forgets the prepared target and
            // realigns the action bar for the current part.
            lastPosition = -1;
            ProxyBrowserView.invokeUpdateActionBar(proxyView, proxyView.isLoadedWebPage(proxyView.currentPart));
        }
    }

    @Override
    public void onPageSelected(int position) {
        HistoryPart part;

        if (position == proxyView.parts.size()) {
            // The extra page shows the back preload part if any, else the forward preload part
            if (proxyView.backPreloadPart!= null)
                part = proxyView.backPreloadPart;
            else
                part = proxyView.forwardPreloadPart;
        }
        else
            part = (HistoryPart)proxyView.parts.get(position);

        // Discard the back preload part unless it is pending
        if (proxyView.backPreloadPart != null && !proxyView.backPreloadPart.pendingFlag)
            proxyView.discardBackPreload();

        // A selected part with no view is navigated with offset 0 when it lies right of the
        // current part (or there is no current part, index -1). Otherwise it is navigated with its
        // entry count minus one.
        if (part.browserView == null) {
            int currentPartIndex = proxyView.currentPart != null ? proxyView.pagerAdapter.getPartIndex(proxyView.currentPart) : -1;
            if (currentPartIndex < position)
                part.navigateByOffset(0);
            else
                part.navigateByOffset(part.getHistory().getCount() - 1);
        }

        // Only a real change pauses the old part's page script, makes the new part current through
        // onPartSelected and calls the delegate's f().
        if (proxyView.currentPart != part) {
            ProxyBrowserView.invokePauseAndResume(proxyView, proxyView.currentPart, part);
            proxyView.onPartSelected(part);
            proxyView.delegate.f();
        }

        // While a scroll is still settling, the idle callback updates the action bar later.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            ProxyBrowserView.invokeUpdateActionBar(proxyView, proxyView.isLoadedWebPage(proxyView.currentPart));
        }

        if (proxyView.isChromium() && !proxyView.currentPart.isInternalUrl()) {
            proxyView.currentPart.getContainer().setBackgroundResource(0);
        }
    }
}
