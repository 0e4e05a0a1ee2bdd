package com.opera.android.startpage;

/**
 * A start page view that takes the whole screen; a StartPageViewProvider gives one, or null when
 * its page has none.
 */
public interface FullscreenStartPageView {
}
