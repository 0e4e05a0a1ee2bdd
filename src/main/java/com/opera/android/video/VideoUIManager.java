/*
 * Shows video controls over the browser page: a hand view with its background panel on the video
 * portal's home page in portrait, plus play and download buttons whose clicks go to a single
 * Listener. attach must run first, since it registers the event handler and supplies the activity,
 * application context and tab manager the other methods use. Tab, URL, loading, orientation and
 * lifecycle events from EventDispatcher pass through EventHandler into onUrlChanged and on to the
 * Listener. Views come from ViewStubs inflated on first need and are then cached in fields.
 */
package com.opera.android.video;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.webkit.CookieManager;

import com.opera.android.ActivityLifecycleEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.ScreenOrientationChangedEvent;
import com.opera.android.browser.BrowserFragment;
import unnamed.Tab;
import unnamed.TabManager;
import com.opera.android.browser.TabActivatedEvent;
import com.opera.android.browser.TabLoadingStateChangedEvent;
import com.opera.android.browser.TabVisibleUrlChanged;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.UrlUtils;
import com.drarino.browser.R;

import java.util.Locale;

public class VideoUIManager {

    private static VideoUIManager instance;
    private FragmentActivity activity;
    private Context appContext;
    /**
     * Null until the download button is first shown; cached after the first lookup.
     */
    private View downloadButton;
    ClickHandler clickHandler;
    /**
     * This and pigHandBack stay null until a matching URL first appears in portrait; onUrlChanged
     * then creates and links them together.
     */
    PigHand pigHand;
    private PigHandBack pigHandBack;
    private View playButton;
    private TabManager tabManager;
    /**
     * Must be set before any click or tab event arrives, because ClickHandler and EventHandler
     * call it directly.
     */
    Listener listener;

    static
    {
        VideoUIManager.instance = new VideoUIManager();
    }

    private VideoUIManager()
    {
        this.playButton = null;
        this.downloadButton = null;
        this.listener = null;
        this.clickHandler = new ClickHandler(this);
        return;
    }

    // reads the "video.taste" value from the page cookies
    private PigHandBack.Taste parseTaste(String cookie)
    {
        // Splits the cookie header on ';' and uses the first part that starts with video.taste and
        // whose key is exactly video.taste. TASTE_TAGS[0] gives LIGHT, TASTE_TAGS[1] gives NORMAL
        // and any other value gives HEAVY; no cookie or no match gives NORMAL.
        PigHandBack.Taste taste;
        if (!TextUtils.isEmpty(cookie)) {
            String[] parts = cookie.split(";");
            if ((parts != null) && (parts.length != 0)) {
                int count = parts.length;
                int i = 0;
                while (i < count) {
                    String part = parts[i].trim();
                    if (part.startsWith("video.taste")) {
                        String[] pair = part.split("=");
                        // split drops trailing empty strings, so "video.taste=" gives one element
                        // and returns NORMAL, and "video.taste=a=b" gives three elements and also
                        // returns NORMAL.
                        if ((pair == null) || (pair.length != 2)) {
                            taste = PigHandBack.Taste.NORMAL;
                            return taste;
                        } else if (pair[0].equals("video.taste")) {
                            String value = pair[1].trim();
                            if (value.equals(PigHandBack.TASTE_TAGS[0])) {
                                taste = PigHandBack.Taste.LIGHT;
                                return taste;
                            } else if (value.equals(PigHandBack.TASTE_TAGS[1])) {
                                taste = PigHandBack.Taste.NORMAL;
                                return taste;
                            } else {
                                taste = PigHandBack.Taste.HEAVY;
                                return taste;
                            }
                        }
                    }
                    i++;
                }
            }
            taste = PigHandBack.Taste.NORMAL;
        } else {
            taste = PigHandBack.Taste.NORMAL;
        }
        return taste;
    }

    private boolean shouldShowPigHand(String url)
    {
        boolean show;
        if ((TextUtils.isEmpty(url)) || (!this.isVideoSite(url))) {
            show = false;
        } else {
            // Shown only in portrait: height must exceed width, so a square screen counts as
            // landscape.
            if (DeviceInfoUtils.getScreenHeight(this.appContext) <= DeviceInfoUtils.getScreenWidth(this.appContext)) {
                show = false;
            } else {
                show = true;
            }
        }
        return show;
    }

    private void ensureControlsInflated()
    {
        // Inflating a ViewStub removes it from the layout, so the inflated container is checked
        // first and the stub is inflated at most once.
        if (this.activity.findViewById(R.id.video_controls) == null) {
            ((ViewStub) this.activity.findViewById(R.id.video_controls_stub)).inflate();
        }
        return;
    }

    private boolean isVideoSite(String url)
    {
        boolean matches = false;
        if (!TextUtils.isEmpty(url)) {
            // The match is exact. After lower-casing and stripping the scheme, the query and one
            // trailing slash, the address must equal the portal host or its /index.html. For
            // example, ".../index.html/?a=1" becomes ".../index.html" and matches, while any other
            // path or subdomain does not.
            String address = UrlUtils.stripSchemePrefix(url.toLowerCase(Locale.US));
            if (!TextUtils.isEmpty(address)) {
                // drop the query and a trailing slash before comparing
                int queryStart = address.indexOf(63);
                address = address.substring(0, (queryStart == -1 ? address.length() : queryStart));
                if (address.charAt((address.length() - 1)) == 47) {
                    address = address.substring(0, (address.length() - 1));
                }
                boolean isHome;
                if (address.equals("video.portal.example")) {
                    isHome = true;
                } else {
                    isHome = false;
                }
                boolean isIndex;
                if (address.equals("video.portal.example/index.html")) {
                    isIndex = true;
                } else {
                    isIndex = false;
                }
                if (isHome) {
                    matches = true;
                } else {
                    matches = isIndex;
                }
            }
        }
        return matches;
    }

    private View getPlayButton()
    {
        // The view is looked up and given the click listener only once; later calls return the
        // cached view.
        if (this.playButton == null) {
            this.ensureControlsInflated();
            View button = this.activity.findViewById(R.id.video_play_button);
            this.playButton = button;
            this.playButton.setOnClickListener(this.clickHandler);
        }
        return this.playButton;
    }

    private View getDownloadButton()
    {
        if (this.downloadButton == null) {
            this.ensureControlsInflated();
            this.downloadButton = this.activity.findViewById(R.id.video_download_button);
            // Clicks are taken on the text and close children, not on the container view.
            this.activity.findViewById(R.id.video_download_button_text).setOnClickListener(this.clickHandler);
            this.activity.findViewById(R.id.video_download_button_close).setOnClickListener(this.clickHandler);
        }
        return this.downloadButton;
    }

    public static VideoUIManager getInstance()
    {
        return VideoUIManager.instance;
    }

    public void attach(FragmentActivity activity)
    {
        EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
        // The activity, context and tab manager set here are read by the other methods;
        // onUrlChanged does nothing until tabManager is set.
        this.activity = activity;
        this.appContext = this.activity.getApplicationContext();
        // The browser fragment serves as the TabManager.
        this.tabManager = ((BrowserFragment) this.activity.getSupportFragmentManager().findFragmentById(R.id.browser_fragment));
        return;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
        return;
    }

    public void onUrlChanged(String url)
    {
        if (this.tabManager != null) {
            if (this.shouldShowPigHand(url)) {
                // On the first match, this inflates the controls and the background stub, links
                // the hand to its background and loads the skin; later matches reuse them.
                if (this.pigHand == null) {
                    this.ensureControlsInflated();
                    this.pigHand = ((PigHand) this.activity.findViewById(R.id.pig_hand));
                    this.pigHandBack = ((PigHandBack) ((ViewStub) this.activity.findViewById(R.id.video_ui_background_stub)).inflate());
                    this.pigHand.attachBack(this.pigHandBack);
                    this.pigHandBack.loadSkin();
                }
                PigHandBack.Taste taste = this.parseTaste(CookieManager.getInstance().getCookie(url));
                this.pigHandBack.setCurrentTaste(taste);
                this.pigHand.setVisibility(View.VISIBLE);
                // Cancelling and then scheduling restarts the idle hint on every matching URL.
                this.pigHand.cancelIdleHint();
                // The hand image is reset only while the background is hidden.
                if (this.pigHandBack.getVisibility() != View.VISIBLE) {
                    this.pigHand.setImageResource(R.drawable.hand_normal);
                }
                this.pigHand.scheduleIdleHint();
            } else {
                // Leaving the site hides the hand and stops its hint, and an open background is
                // collapsed.
                if (this.pigHand != null) {
                    this.pigHand.setVisibility(View.GONE);
                    this.pigHand.cancelIdleHint();
                    if (this.pigHand.isBackShown()) {
                        this.pigHand.collapse();
                    }
                }
            }
        }
        return;
    }

    public void setDownloadButtonVisible(boolean visible)
    {
        // Hiding a button that was never created does nothing, so hiding never inflates the
        // controls.
        if ((visible) || (this.downloadButton != null)) {
            this.getDownloadButton().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return;
    }

    public boolean handleBackKey(int keyCode)
    {
        boolean handled;
        // Returns true, consuming the key, whenever the hand is visible with its background shown.
        // Only keyCode 4 (KEYCODE_BACK) collapses it, and only when no animation or touch is in
        // progress.
        if ((this.pigHand == null) || ((this.pigHand.getVisibility() != View.VISIBLE) || (!this.pigHand.isBackShown()))) {
            handled = false;
        } else {
            if ((keyCode) == 4) {
                if (!this.pigHand.getAnimating()) {
                    if (!this.pigHand.getTouchProcessing()) {
                        this.pigHand.collapse();
                    }
                }
            }
            handled = true;
        }
        return handled;
    }

    public void hidePigHand()
    {
        if ((this.pigHand != null) && ((this.pigHand.getVisibility() == View.VISIBLE) && (this.pigHand.isBackShown()))) {
            this.pigHand.collapse();
        }
        return;
    }

    public void setPlayButtonVisible(boolean visible)
    {
        if ((visible) || (this.playButton != null)) {
            this.getPlayButton().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return;
    }

    public Tab getCurrentTab()
    {
        // Requires attach, since tabManager is null before it.
        return this.tabManager.getCurrentTab();
    }

    static class Unused {

        Unused()
        {
            return;
        }
    }

    static class ClickHandler implements View.OnClickListener {
        final VideoUIManager manager;

        ClickHandler(VideoUIManager manager)
        {
            this.manager = manager;
            return;
        }

        @Override
        public void onClick(View view)
        {
            // Dispatches by view id; clicks on any other view are ignored.
            switch (view.getId()) {
                case R.id.video_play_button:
                    this.manager.listener.onPlayClicked();
                    break;
                default:
                    break;
                case R.id.video_download_button_text:
                    this.manager.listener.onDownloadClicked();
                    break;
                case R.id.video_download_button_close:
                    this.manager.listener.onDownloadClosed();
                    break;
            }
            return;
        }
    }

    static class EventHandler {
        final VideoUIManager manager;

        EventHandler(VideoUIManager manager)
        {
            this.manager = manager;
            return;
        }

        /**
         * Every URL change in the active tab hides both buttons and reports activated=false; the
         * buttons stay hidden until something shows them again.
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
                // Pauses the hand on PAUSE and resumes it on any other lifecycle action.
                this.manager.pigHand.setPaused((event.action) == ActivityLifecycleEvent.Action.PAUSE);
            }
            return;
        }

        public void onOrientationChanged(ScreenOrientationChangedEvent event)
        {
            // wait for the new layout before checking the page again
            new Handler().postDelayed(new PigHandRefresher(this), 500);
            return;
        }

        public void onTabActivated(TabActivatedEvent event)
        {
            // Tab switches report activated=true and leave the buttons as they are.
            this.manager.onUrlChanged(event.tab.getDisplayUrl());
            this.manager.listener.onUrlChanged(event.tab.getDisplayUrl(), true);
            return;
        }

        public void onTabLoadingStateChanged(TabLoadingStateChangedEvent event)
        {
            // Only the active tab matters. While it loads, the listener gets only the page URL,
            // and the full update runs once loading ends.
            if (event.tab.isActive()) {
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
            // Forwards to PigHand; the event carries no data.
            PigHand.markNewUiNotified();
            return;
        }

        static class PigHandRefresher implements Runnable {
            final EventHandler eventHandler;

            PigHandRefresher(EventHandler eventHandler)
            {
                this.eventHandler = eventHandler;
                return;
            }

            @Override
            public void run()
            {
                // Uses the current tab's URL, since only the screen size has changed.
                this.eventHandler.manager.onUrlChanged(this.eventHandler.manager.getCurrentTab().getUrl());
                return;
            }
        }
    }

    interface Listener {

        public abstract void onDownloadClicked();

        public abstract void onDownloadClosed();

        public abstract void onPageUrl(String url);

        public abstract void onPlayClicked();

        /**
         * activated is true for a tab switch and false for URL or loading changes in the active
         * tab.
         */
        public abstract void onUrlChanged(String url, boolean activated);
    }
}
