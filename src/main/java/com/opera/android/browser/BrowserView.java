package com.opera.android.browser;

import android.view.View;

import com.opera.android.op.WebReferrerPolicy;

/**
 * The view that shows a tab's page with one engine (Browser.Type). The tab drives it through
 * these calls, and it reports back to the tab through its Delegate.
 */
public interface BrowserView {

    /**
     * The calls a browser view makes into the tab that owns it.
     */
    interface Delegate {
        Tab getTab();

        void onPageStarted(int id, String url, String originalUrl, String title, boolean sameDocument,
                boolean navigated);

        void onHistoryChanged();

        void onHistoryUpdated(NavigationHistory oldHistory, NavigationHistory newHistory);

        void setLoading(boolean loading);

        void setProgress(double progress);

        void setSecure(boolean secure);

        void updateVisibleUrl(String url);

        void setCurrentUrlTitle(String title);

        void setToolbarVisible(boolean visible);

        void setMediaPlayState(com.opera.android.op.WebMediaPlayState state);

        boolean handleExternalUrl(String url, boolean userGesture, boolean redirect);

        void onGestureEvent(int type, int x, int y, int dx, float velocityX, float velocityY, int width,
                int height);

        void addView(View view);

        void removeView(View view);

        void adoptView(BrowserView view, boolean inFront);

        void showDialog(DialogRequest request);

        void dismissDialog(DialogRequest request);

        void showJsAlert(JsDialogRequestResultReceiver receiver, boolean suppressible, String url, String message);

        void showJsConfirm(JsDialogRequestResultReceiver receiver, boolean suppressible, String url, String message,
                String defaultValue);

        void showJsPrompt(JsDialogRequestResultReceiver receiver, boolean suppressible, String message, boolean reload);

        void showJsDialog(JsDialogRequestResultReceiver receiver, boolean suppressible, String url, String message);

        void onPause();
    }

    /**
     * Takes the user's answer to a page's JavaScript dialog back to the page.
     */
    interface JsDialogRequestResultReceiver {
        void onResult(boolean confirmed);
    }

    View getView();

    Browser.Type getType();

    void setDelegate(Delegate delegate);

    NavigationHistory getHistory();

    void restoreHistory(NavigationHistory history, boolean active);

    void setActive(boolean active);

    boolean isLoading();

    void stop();

    void evaluateJs(String script);

    void download(String url, boolean pin, String title, String icon, WebReferrerPolicy policy, boolean adblock);

    void requestBitmap(Browser.BitmapRequester requester, Browser.BitmapRequestFlag flag, int height);

    void addFrameCallback(Browser.FrameCallbackRequester requester);

    void setActionBarBehavior(Tab.ActionBarBehavior behavior, boolean animate);

    boolean hasSelection();

    void clearSelection();

    void selectTextAt(int x, int y);

    void pasteAt(int x, int y);

    void clearMatches();

    void clearFormData();

    void clearCache();

    boolean isEditing();

    boolean isScrolling();

    boolean isPrivateBrowsing();

    boolean hasSecurityIssue();

    void pauseTimers();

    void resumeTimers();

    void suspend();

    void onPause();

    void onLowMemory();

    void onDestroy();
}
