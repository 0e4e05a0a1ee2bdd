package com.opera.android.browser;

/**
 * Posted when a tab has navigated, or has stopped being on a navigated page. The tab is the
 * program's web tab (unnamed.WebPageTab), which posts it as a page starts.
 */
public class TabNavigatedEvent {
    public final unnamed.Tab tab;
    public final boolean navigated;

    public TabNavigatedEvent(unnamed.Tab tab, boolean navigated) {
        this.tab = tab;
        this.navigated = navigated;
    }
}
