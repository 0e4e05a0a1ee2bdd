/*
 * Follows one tab at a time for the load reminder. The first qualifying navigation captures the
 * tab and schedules the delayed check. Then that tab finishing its load, or being removed, cancels
 * the check and releases the tab. Navigation events from other tabs are ignored while one is
 * tracked.
 */
package com.opera.android.utilities;

import com.opera.android.browser.LastTabClosedEvent;
import com.opera.android.browser.Tab;
import com.opera.android.browser.TabLoadingStateChangedEvent;
import com.opera.android.browser.TabNavigatedEvent;
import com.opera.android.browser.TabRemovedEvent;

class DrarinoFlowUtils$TabEventHandler {
    private Tab tab;
    final DrarinoFlowUtils outerInstance;

    DrarinoFlowUtils$TabEventHandler(DrarinoFlowUtils drarinoFlowUtils) {
        outerInstance = drarinoFlowUtils;
    }

    public void onTabNavigated(TabNavigatedEvent event) {
        if (!UrlUtils.j(event.a.L()) && tab == null && event.a.l()) {
            tab = event.a;
            DrarinoFlowUtils.access$1200(outerInstance, event.a);
        }
    }

    public void onTabLoadingStateChanged(TabLoadingStateChangedEvent event) {
        if (!UrlUtils.j(event.a.L()) && tab == event.a && !event.b) {
            DrarinoFlowUtils.access$1700(outerInstance, event.a);
            tab = null;
        }
    }

    public void onTabRemoved(TabRemovedEvent event) {
        if (tab == event.a) {
            tab = null;
            DrarinoFlowUtils.access$2100(outerInstance, event.a);
        }
    }

    /**
     * Treated as removing that tab, so any pending check is cancelled.
     */
    public void onLastTabClosed(LastTabClosedEvent event) {
        onTabRemoved(new TabRemovedEvent(event.a));
    }
}
