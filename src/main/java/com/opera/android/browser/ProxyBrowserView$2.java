/*
 * Read-only history from ProxyBrowserView.getHistory() that shows all parts' histories as one flat
 * list. c() returns the per-part entry counts, so restoreHistory can rebuild the same part
 * boundaries.
 */
package com.opera.android.browser;

class ProxyBrowserView$2
        implements ProxyBrowserViewNavigationHistory {
    final ProxyBrowserView proxyView;
    final int currentIndex;
    final int entryCount;
    final int[] entryCounts;
    final NavigationHistory[] histories;

    private final static boolean $assertionsOff = !ProxyBrowserView.class.desiredAssertionStatus();

    ProxyBrowserView$2(ProxyBrowserView view, int entryCount, NavigationHistory[] histories, int currentIndex, int[] entryCounts) {
        proxyView = view;
        this.entryCount = entryCount;
        this.histories = histories;
        this.currentIndex = currentIndex;
        this.entryCounts = entryCounts;
    }

    @Override
    public int getCount() {
        return entryCount;
    }

    @Override
    public NavigationEntry getEntry(int i) {
        // Subtracts each part's count in order; e.g. counts 3 and 2 with i = 4 skip the first part
        // (i becomes 1) and return the second part's entry 1.
        for (NavigationHistory history : histories) {
            if (i < history.getCount()) {
                return history.getEntry(i);
            }
            i -= history.getCount();
        }
        // An index past the total throws when assertions are enabled, otherwise returns null.
        if (!$assertionsOff) {
            throw new AssertionError();
        }
        return null;
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public int[] c() {
        return entryCounts;
    }

    @Override
    public boolean d() {
        return true;
    }
}
