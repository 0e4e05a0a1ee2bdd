package com.opera.android.statistic;

import com.opera.android.browser.TabNavigatedEvent;
import com.opera.android.utilities.UrlUtils;

class PingExecutor$EventHandler {

    final PingExecutor executor;

    PingExecutor$EventHandler(PingExecutor executor) {
        this.executor = executor;
    }

    /**
     * A null tab or a special URL does not trigger a send. Sends are skipped while an upload is
     * running.
     */
    public void onTabNavigated(TabNavigatedEvent event) {
        // trigger only if finish a new page (not special)
        if (!executor.uploading && event.tab != null && !UrlUtils.isSpecialUrl(event.tab.getUrl())) {
            executor.sendPings();
        }
    }

    /**
     * An explicit request skips the URL check but still waits for a running upload to finish.
     */
    public void onRequestPing(RequestPingEvent event) {
        if (!executor.uploading) {
            executor.sendPings();
        }
    }
}
