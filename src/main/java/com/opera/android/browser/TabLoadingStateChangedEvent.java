package com.opera.android.browser;

/**
 * Posted when a tab starts or stops loading.
 */
public class TabLoadingStateChangedEvent extends TabBaseEvent {
    public final boolean loading;

    public TabLoadingStateChangedEvent(Tab tab, boolean loading) {
        super(tab);
        this.loading = loading;
    }
}
