/*
 * Tracks one page-load session, keyed by its page URL, and decides whether start, error and finish
 * events belong to it. Its methods are synchronized, so callers on different threads see one
 * consistent state.
 */
package com.bc.webview;

import android.text.TextUtils;

import com.bc.common.util.Logger;

/**
 * 追踪一次会话的开始、结束，以及是否发生错误
 */
class SessionTracker {

    private boolean inSession = false;
    boolean sessionError = false;
    private String pageUrl;

    /**
     * 重置会话
     */
    public synchronized void reset() {
        sessionError = false;
        inSession = false;
        pageUrl = null;
    }

    /**
     * 上报发生了错误，返回true表示应该执行上报
     */
    public synchronized boolean checkError(String errorUrl) {
        // The flag is overwritten on each call, so the latest error decides: a later error for a
        // URL other than pageUrl sets it back to false.
        sessionError = TextUtils.equals(errorUrl, pageUrl);

        Logger.info("WeakWebView", "onError. sessionError:" + sessionError
                + " url:" + errorUrl + " pageUrl:" + pageUrl);

        return sessionError;
    }

    /**
     * 通知会话启动，返回true表示应该执行处理会话启动的代码
     */
    public synchronized boolean beginSession(String newPageUrl, boolean newSession) {
        boolean beginSession = false;

        // A forced start replaces the current session even mid-load; otherwise only the first
        // start after reset counts.
        if (!inSession || newSession) {
            inSession = true;
            sessionError = false;
            pageUrl = newPageUrl;
            beginSession = true;
        }
        return beginSession;
    }

    /**
     * 通知会话结束，返回true表示应该执行处理结束会话的代码
     */
    public synchronized boolean endSession(String endPageUrl) {
        // inSession is not cleared here, so another finish for the same URL also returns true
        // until reset or a new session.
        boolean endSession = inSession && TextUtils.equals(endPageUrl, pageUrl);

        Logger.info("WeakWebView", "endSession. endSession:" + endSession
                + " inSession:" + inSession + " url:" + endPageUrl + " pageUrl:" + pageUrl);

        return endSession;
    }
}
