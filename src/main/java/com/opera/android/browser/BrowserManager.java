package com.opera.android.browser;

import android.view.View;

/**
 * Interface to be used by components that need to display their contents via {@link BrowserView}.
 */
public interface BrowserManager {

    /**
     * Return browser view associated with this browser manager.
     */
    BrowserView getBrowserView();

    /**
     * Show browser view on the screen.
     */
    void show();

    /**
     * Hide browser view from the screen.
     */
    void hide();

    /**
     * Indicate that this component enters active state.
     */
    void onResume();

    /**
     * Indicate that this component leaves active state.
     */
    void onPause();

    /**
     * This component is no longer needed therefore it should cleanup associated resources.
     */
    void destroy();

    /**
     * View that holds the browser view on screen.
     */
    View getContainerView();

    /**
     * Expected to follow show() and hide().
     */
    boolean isShown();
}
