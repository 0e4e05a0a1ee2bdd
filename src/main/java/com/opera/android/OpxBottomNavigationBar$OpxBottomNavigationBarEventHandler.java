/*
 * Routes browser, keyboard and settings events to an OpxBottomNavigationBar, mostly through its
 * updateState, hide and refreshState methods. It reads and writes the bar's package-level fields
 * such as keyboardVisible and hideOnScroll directly. The keyboard-hidden case is deferred to a
 * posted OpxBottomNavigationBarRestoreRunnable, which reaches the bar through this handler's bar
 * field.
 */
package com.opera.android;

import com.opera.android.browser.DocumentViewportChangedEvent;
import com.opera.android.browser.TabActivatedEvent;
import com.opera.android.browser.TabLoadingStateChangedEvent;
import com.opera.android.browser.TabNavigatedEvent;
import com.opera.android.browser.UserInitiatedVerticalScrollEvent;
import com.opera.android.browser.WebViewTouchUpEvent;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.UrlUtils;

public class OpxBottomNavigationBar$OpxBottomNavigationBarEventHandler extends BottomNavigationBar$BottomNavigationBarEventHandler {
    final OpxBottomNavigationBar bar;

    protected OpxBottomNavigationBar$OpxBottomNavigationBarEventHandler(OpxBottomNavigationBar bar) {
        super(bar);
        this.bar = bar;
    }

    public void onShowBottomBar(ShowBottomNavigationBarOperation oper) {
        // Clears scroll hiding so only the base class's showable check decides the target, and
        // animates toward it.
        bar.updateState(false, true, true);
    }

    @Override
    public void onSoftKeyboardVisibility(SoftKeyboardVisibilityEvent event) {
        // The keyboard only counts in ADJUST_RESIZE mode; in any other mode the bar treats it as
        // hidden.
        if (IMEController.getKeyboardMode() == IMEController.KeyboardMode.ADJUST_RESIZE) {
            bar.keyboardVisible = event.visible;
        } else {
            bar.keyboardVisible = false;
        }

        // With the keyboard up, the change is applied at once without animation. Otherwise the
        // restore is posted to the view's queue, so it runs after the current event and reads the
        // placement setting at that time.
        if (bar.keyboardVisible) {
            bar.notifyVisibilityChanged();
            bar.setHidden(false, false);
        } else {
            // Deferred to the view's message queue.
            bar.post(new OpxBottomNavigationBarRestoreRunnable(this));
        }
    }

    public void onViewportChanged(DocumentViewportChangedEvent arg) {
        bar.hide();
    }

    @Override
    public void onTabActivated(TabActivatedEvent tabActivatedEvent) {
        // Reacts only when the event's tab is the active one; events for background tabs are
        // ignored.
        if (tabActivatedEvent.tab != null && tabActivatedEvent.tab.isActive()) {
            bar.hide();
            bar.refreshState();
        }
    }

    @Override
    public void onTabLoadingStateChanged(TabLoadingStateChangedEvent arg) {
        if (arg.tab != null && arg.tab.isActive()) {
            bar.updateState(false, false, false);
        }
        // refreshState runs for any non-null tab, active or not, unless its URL is a server
        // message page.
        if (arg.tab != null && !UrlUtils.isServerMessagePage(arg.tab.getUrl())) {
            bar.refreshState();
        }
    }

    @Override
    public void onTabNavigated(TabNavigatedEvent arg) {
        if (arg.tab != null && arg.tab.isActive()) {
            bar.hide();
            bar.refreshState();
        }
    }

    public void onVerticalScroll(UserInitiatedVerticalScrollEvent arg) {
        // hideOnScroll mirrors the hide_bottom_navigation_bar setting as last read by
        // loadSettings.
        if (bar.hideOnScroll) {
            bar.onVerticalScroll(arg);
        }
    }

    public void onWebViewTouchUp(WebViewTouchUpEvent arg) {
        if (bar.hideOnScroll) {
            // The result of canShowOnTouchUp is stored as the bar's scrollHidden flag.
            bar.updateState(bar.canShowOnTouchUp(arg), true, false);
        }
    }

    public void onSettingChanged(SettingChangedEvent arg) {
        if (arg.key.equals("navigation_bar_placement")) {
            boolean newValue = SettingsManager.getInstance().isNavigationBarAtBottom();
            // Passes the negation of "at bottom" as scrollHidden, so a bar placed elsewhere fails
            // isShowable; the change is applied without animation.
            bar.updateState(!newValue, false, false);
        } else if (arg.key.equals("hide_bottom_navigation_bar")) {
            // Reloaded first so hide() and later scroll events use the new hideOnScroll value.
            bar.loadSettings();
            bar.hide();
        }
    }
}
