/*
 * Adds a new-content notification to the web view provider. While the header view is set, a timer
 * polls for updates. A valid update, from the poll or from the page script, shows a notification
 * through a dispatched event and stops polling, and hiding the notification restarts polling. A
 * user refresh hides the notification, marks the provider updated and ends offline mode. The
 * discover id used by the poll is loaded from settings in setHeaderView and saved whenever the
 * page reports a latest item.
 */
package com.opera.android.discover;

import android.view.View;
import android.view.ViewGroup;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.webview.WebViewCustomizer.Scope;
import com.opera.android.settings.SettingsManager;
import com.opera.android.startpage.DrarinoStartPageStripNotificationChangedEvent;
import com.opera.android.utilities.WebViewUtils;
import com.drarino.browser.R;

import java.util.Timer;
import java.util.TimerTask;

public class DrarinoDiscoverProvider extends WebViewProvider {
    private Timer timer;
    private TimerTask contentDetectorTask;
    private String settingKey;
    /**
     * Last visibility posted. setNotificationVisible acts only on a change, so repeated identical
     * updates post no event and leave the timer alone.
     */
    private boolean notificationVisible;
    String discoverId;
    private DrarinoDiscoverProvider$EventHandler eventHandler;
    private boolean disabled;
    /**
     * Set by performRefresh. Once set, isOfflineMode returns false, and the page can read it
     * through isUpdate.
     */
    boolean updated;
    /**
     * Set by the event handler when connectivity drops mid-load, so that the page is reloaded on
     * reconnect.
     */
    boolean refreshPending;

    static void callPostUpdate(DrarinoDiscoverProvider provider, String paramString) {
        provider.postUpdate(paramString);
    }

    private void storeId(String paramString) {
        discoverId = paramString;
        SettingsManager.getInstance().setString(settingKey, discoverId);
    }

    static void callStoreId(DrarinoDiscoverProvider provider, String paramString) {
        provider.storeId(paramString);
    }

    private void postUpdate(String paramString) {
        webView.post(new DrarinoDiscoverProvider$1(this, paramString));
    }

    static boolean callIsValidUpdate(DrarinoDiscoverProvider provider, String paramString) {
        return provider.isValidUpdate(paramString);
    }

    private boolean isValidUpdate(String paramString) {
        // Example: "3" is valid, while "0" and null are not.
        return paramString != null && !paramString.equals("0");
    }

    private void startNewContentCheck() {
        if (webView == null) return;
        // A cancelled Timer cannot schedule again, so stopNewContentCheck drops it and a fresh one
        // is made here.
        if (timer == null) timer = new Timer();

        // Only one task runs at a time; an existing schedule is left as it is, so repeated calls
        // do not stack polls.
        if (contentDetectorTask != null) return;

        // first check after 10 seconds, then every 5 minutes
        contentDetectorTask = new DrarinoDiscoverProvider$NewContentDetector(this);
        // Times are in milliseconds: 10000 is 10 s and 300000 is 5 min.
        timer.schedule(contentDetectorTask, 10000L, 300000L);
    }

    private void stopNewContentCheck() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (contentDetectorTask == null) return;

        contentDetectorTask.cancel();
        contentDetectorTask = null;
    }

    @Override
    public void reset() {
        super.reset();
        stopNewContentCheck();
    }

    @Override
    public void setHeaderView(View paramView) {
        // Loaded before polling starts, because the detector builds its query from this id.
        discoverId = SettingsManager.getInstance().getString(settingKey);
        EventDispatcher.register(eventHandler);
        startNewContentCheck();
        super.setHeaderView(paramView);
    }

    @Override
    protected void setupWebView(ViewGroup paramViewGroup) {
        super.setupWebView(paramViewGroup);
        webView.addJavascriptInterface(new DrarinoDiscoverProvider$DiscoverNotificationJSInterface(this), "discover");
        WebViewUtils.customize(Scope.NETWORK_INFO, webView);
    }

    public void setNotificationVisible(boolean paramBoolean) {
        if (notificationVisible != paramBoolean) {
            notificationVisible = paramBoolean;
            EventDispatcher.post(new DrarinoStartPageStripNotificationChangedEvent(this, paramBoolean ? context.getResources().getString(R.string.default_start_page_pager_strip_notification) : null));

            // A shown notification needs no more polling, and hiding it resumes the checks.
            if (paramBoolean) stopNewContentCheck();
            else startNewContentCheck();
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        startNewContentCheck();
    }

    @Override
    public void setFooterView(View paramView) {
        // Stopped before the base class nulls webView. The handler is unregistered so that no
        // event reaches a provider that has no view.
        stopNewContentCheck();
        super.setFooterView(paramView);
        EventDispatcher.unregister(eventHandler);
    }

    @Override
    protected void performRefresh() {
        // Hiding the notification also restarts polling if it was shown.
        setNotificationVisible(false);
        updated = true;
        super.performRefresh();
    }

    @Override
    protected boolean isOfflineMode() {
        // Offline mode switches showProgress to the offline loading view. It lasts until the first
        // refresh, unless disabled is set.
        return !disabled && !updated;
    }
}
