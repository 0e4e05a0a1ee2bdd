/*
 * Moves news requests from any thread onto the thread whose Looper this Handler was created on,
 * where each message code maps to calls on NewsView. Each request method puts its code and an
 * optional string (the raw news message or a URL) into a Message and sends it. handleMessage
 * unpacks the Message and calls the view. Opening a URL hides the view first. A restart removes
 * the layout before advance schedules the next showing or ends the cycle.
 */
package com.opera.android.pushednotification;

import android.os.Handler;
import android.os.Message;

/**
 * Message handler for DisplayNotificationService.  The method names are self-explanatory. Clients
 * call methods in this class (rather than NewsView) to effect the UI change in UI thread on clients
 * behalf.
 */
public class NewsHandler extends Handler {

    /**
     * Only the distinctness of these codes matters, because handleMessage switches on them.
     */
    private static final int M_LOAD_VIEW = 1;
    private static final int M_RESTART_SELF = 2;
    private static final int M_UPDATE_VIEW = 3;
    private static final int M_HIDE_LAYOUT = 4;
    private static final int M_OPEN_URL = 5;

    private final NewsView view;

    public NewsHandler(NewsView view) {
        this.view = view;
    }

    /**
     * The view call runs later on the handler's thread, not inside the caller.
     */
    private void postMessage(int what, String string) {
        Message.obtain(this, what, string).sendToTarget();
    }

    public void requestUpdate() {
        postMessage(M_UPDATE_VIEW, null);
    }

    public void requestLoad(String msg) {
        postMessage(M_LOAD_VIEW, msg);
    }

    public void requestHide() {
        postMessage(M_HIDE_LAYOUT, null);
    }

    public void requestOpenUrl(String url) {
        postMessage(M_OPEN_URL, url);
    }

    public void requestRestart() {
        postMessage(M_RESTART_SELF, null);
    }


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case M_LOAD_VIEW:
                view.loadData((String) msg.obj);
                break;
            case M_UPDATE_VIEW:
                view.show();
                break;
            case M_HIDE_LAYOUT:
                view.hide();
                break;
            case M_OPEN_URL:
                view.hide();
                view.openUrl((String) msg.obj);
                break;
            case M_RESTART_SELF:
                view.removeLayout();
                view.advance();
                break;
            default:
                break;
        }
    }
}
