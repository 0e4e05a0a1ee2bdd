/*
 * One tab's view of the shared farm page: every instance returns the owner's single container and
 * WebView, and tracks only its own lifecycle flags. activate and deactivate work as a pair.
 * Activation loads the page on first use, joins the owner's visible set and switches the keyboard
 * to non-resize mode. Deactivation rewinds history, refreshes the cache, leaves the set and
 * restores the saved keyboard mode. attach and detach only toggle started, and the first attach
 * pushes night mode and the title.
 */
package com.opera.android;

import android.app.Activity;
import android.view.View;
import android.webkit.WebBackForwardList;

import com.opera.android.browser.Browser;
import com.opera.android.browser.OperaPage;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.WebViewUtils;

class SpeedDialFarmPage$OperaPageImpl implements OperaPage {
    final SpeedDialFarmPage owner;
    OperaPage.Listener listener;
    boolean started;
    boolean visible;
    private IMEController.KeyboardMode keyboardMode;
    /**
     * True when assertions are off for the owner class; in that case checkUrl skips its check and
     * never throws.
     */
    private static final boolean assertionsDisabled =
        !SpeedDialFarmPage.class.desiredAssertionStatus();


    public SpeedDialFarmPage$OperaPageImpl(SpeedDialFarmPage owner) {
        this.owner = owner;
    }

    @Override
    public View getView() {
        return owner.container;
    }

    @Override
    public void requestBitmap(Browser.BitmapRequester requester, int thumbType) {
        owner.requestBitmap(this, requester, thumbType);
    }

    @Override
    public void setListener(OperaPage.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void checkUrl(String url) {
        if (!assertionsDisabled && !SpeedDialFarmPage.isSdfUrl(url)) {
            throw new AssertionError();
        }
    }

    @Override
    public void attach() {
        if (!started) {
            owner.updateNightMode();
            if (listener != null) {
                listener.onTitleChanged(getTitle());
            }
            started = true;
        }
    }

    @Override
    public void cancelBitmap(Browser.BitmapRequester requester, int thumbType) {
    }

    @Override
    public void detach() {
        if (started) {
            started = false;
        }
    }

    @Override
    public void activate() {
        if (!visible) {
            // The owner's attached flag is shared, so only the first activation of any instance
            // loads the page. A cached URL was already reloaded from createView.
            if (!owner.attached) {
                owner.attached = true;
                if (!owner.isUrlCached(owner.url)) {
                    owner.reload();
                }
            }
            owner.addPage(this);
            owner.scrollToTop();

            // If new data was detected and the page has already loaded cleanly, showing it counts
            // as loading the new data.
            if (owner.isDefaultHostEnabled() && owner.pageFinished && !owner.loadError)
                owner.onNewDataLoaded();

            visible = true;

            // Saved before the switch so that deactivate can put the previous mode back.
            keyboardMode = IMEController.getKeyboardMode();

            IMEController.applyNonResizeMode(((Activity) owner.context).getWindow());
        }
    }

    @Override
    public void deactivate() {
        if (visible) {
            WebBackForwardList list = owner.webView.copyBackForwardList();
            // Rewinds to the first history entry: at index 3, goBackOrForward(-3) reaches index 0;
            // at index 0 nothing moves.
            int currentIndex = list.getCurrentIndex();
            if (currentIndex > 0) owner.webView.goBackOrForward(-currentIndex);

            // updateCache runs before removePage, so when this was the last visible page the cache
            // refresh is issued ahead of the closeInput call.
            owner.updateCache();

            owner.removePage(this);
            visible = false;

            if (keyboardMode != null) {
                IMEController.setKeyboardMode(((Activity) owner.context).getWindow(), keyboardMode);
            }
        }
    }

    @Override
    public String getTitle() {
        return owner.title;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
        WebViewUtils.pauseWebView(owner.webView);
    }

    @Override
    public void onResume() {
        WebViewUtils.resumeWebView(owner.webView);
    }

}
