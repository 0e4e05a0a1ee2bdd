package com.opera.android.video;

import android.os.Handler;

import com.opera.android.ActivityLifecycleEvent;
import com.opera.android.ScreenOrientationChangedEvent;
import com.opera.android.browser.TabActivatedEvent;
import com.opera.android.browser.TabLoadingStateChangedEvent;
import com.opera.android.browser.TabVisibleUrlChanged;

/**
 * Subscriber on the main event group. The listener must be set before tab events arrive, because
 * it is called directly.
 */
class VideoUIManager$EventHandler {
    final VideoUIManager manager;

    VideoUIManager$EventHandler(VideoUIManager manager)
    {
        this.manager = manager;
        return;
    }

    /**
     * Each URL change hides both buttons and then tells the listener, with activated false.
     */
    private void updateForUrl(String url)
    {
        this.manager.onUrlChanged(url);
        this.manager.setPlayButtonVisible(false);
        this.manager.setDownloadButtonVisible(false);
        this.manager.listener.onUrlChanged(url, false);
        return;
    }

    public void onActivityLifecycle(ActivityLifecycleEvent event)
    {
        if (this.manager.pigHand != null) {
            // Pauses on PAUSE and unpauses on any other lifecycle action.
            this.manager.pigHand.setPaused((event.action) == ActivityLifecycleEvent.Action.PAUSE);
        }
        return;
    }

    public void onOrientationChanged(ScreenOrientationChangedEvent event)
    {
        // wait for the new layout before checking the page again
        new Handler().postDelayed(new VideoUIManager$EventHandler$1(this), 500);
        return;
    }

    public void onTabActivated(TabActivatedEvent event)
    {
        this.manager.onUrlChanged(event.tab.getDisplayUrl());
        // activated true marks a tab switch rather than navigation.
        this.manager.listener.onUrlChanged(event.tab.getDisplayUrl(), true);
        return;
    }

    public void onTabLoadingStateChanged(TabLoadingStateChangedEvent event)
    {
        if (event.tab.isActive()) {
            // After loading ends, the full update uses getUrl(). While loading, only onPageUrl is
            // reported.
            if (!event.loading) {
                this.updateForUrl(event.tab.getUrl());
            } else {
                this.manager.listener.onPageUrl(event.tab.getUrl());
            }
        }
        return;
    }

    public void onTabVisibleUrlChanged(TabVisibleUrlChanged event)
    {
        if (event.tab.isActive()) {
            this.updateForUrl(event.url);
        }
        return;
    }

    public void onSkinConfigChanged(VideoSkinConfigChangedEvent event)
    {
        PigHand.markNewUiNotified();
        return;
    }
}
