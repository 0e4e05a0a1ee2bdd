/*
 * Timer task that posts a show request through the service's handler once the scheduled interval
 * expires.
 */
package com.opera.android.pushednotification;

import java.util.TimerTask;

class NewsView$3 extends TimerTask {
    final NewsView view;

    NewsView$3(NewsView view) {
        this.view = view;
    }

    @Override
    public void run() {
        ((DisplayNotificationService) view.context).getHandler().requestUpdate();
    }
}
