/*
 * Background thread that parses the message into NewsData, which can download images, then asks
 * the handler to show it. Any failure requests a hide instead.
 */
package com.opera.android.pushednotification;

class NewsView$1 extends Thread {
    final NewsView view;
    final String msg;

    NewsView$1(NewsView view, String msg) {
        this.view = view;
        this.msg = msg;
    }

    @Override
    public void run() {
        NewsHandler handler = ((DisplayNotificationService) view.context).getHandler();
        try {
            view.data = new NewsData(msg);
            handler.requestUpdate();
        } catch (Exception e) {
            handler.requestHide();
        }
    }
}
