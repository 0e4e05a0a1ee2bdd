/*
 * Presents a plugin as a browser tab whose content is a fragment supplied by the plugin. setActive
 * shows or hides that fragment in one committed transaction. It forces portrait orientation while
 * the tab is shown and restores the saved orientation when the tab is hidden; close also restores
 * it. close tears the tab down once, tells the plugin and removes the tab from the browser. The
 * static pluginActive flag is shared by all instances, and removed makes pending captures drop
 * their results. Thumbnails are reference-counted through retain and release, and refreshes
 * capture the fragment's view asynchronously through ForwardingCallback.
 */
package unnamed;

import com.opera.android.CachableBitmap;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.BrowserFragment;
import com.opera.android.op.WebMediaPlayState;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.PooledBitmap;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.io.DataOutputStream;
import java.io.IOException;

public class PluginTab implements Tab {

    private final BrowserFragment browser;

    private final ProxyBrowserView holder;

    private Plugin pluginEntry;

    /**
     * Static, so it reflects the last plugin tab shown, hidden or closed, not this instance alone;
     * isActive reads it.
     */
    private static boolean pluginActive;

    /**
     * Guards close so the teardown runs at most once, even when both closeTab and onDestroyed
     * reach it.
     */
    private boolean closed = false;

    /**
     * Holds one retained reference, which setThumbnail releases when it is replaced.
     */
    private PooledBitmap thumbnail;

    /**
     * -1 is SCREEN_ORIENTATION_UNSPECIFIED, which close restores if the tab was never shown.
     */
    private int savedOrientation = -1;

    private boolean pluginShown;

    /**
     * Set by close and cleared by setActive; ForwardingCallback and isAttached check it.
     */
    private boolean removed;

    private boolean fullscreen;

    /**
     * Created by the first setActive(true) and reused afterwards.
     */
    private Fragment fragment;

    @Override
    public TabEntry getTabEntry() {
        // Returns a fresh EmptyState each time, which writes nothing when saved.
        return createState();
    }

    public PluginTab(BrowserFragment controller, Plugin pluginEntry) {
        browser = controller;
        holder = browser.getProxyBrowserView();
        this.pluginEntry = pluginEntry;
    }

    public static boolean isActive() {
        return pluginActive;
    }

    public boolean attachIfAbsent() {
        // Only one plugin tab may be in the list at a time.
        for (Tab tab: browser.getTabs()) {
            if (tab instanceof PluginTab) {
                return false;
            }
        }

        browser.addTab(null,this, true);

        return true;
    }

    @Override
    public ProxyBrowserView getTabController() {
        return holder;
    }

    @Override
    public void openUrl(String url, BrowserController.OpenSource source) {
        pluginEntry.sendToPlugin("loadurl", url);
    }

    public void closeTab() {
        close();
    }

    public void close() {
        if (!closed) {
            // The global flag and the orientation are reset first. removed is set before the tab
            // leaves the browser, so capture callbacks that are still pending drop their results.
            pluginActive = false;
            SystemUtil.getActivity().setRequestedOrientation(savedOrientation);
            closed = true;
            removed = true;
            pluginEntry.sendToPlugin("tabisgone", new Object[] { null });
            detachFromTab();
            browser.removeTab(this);
            // The plugin's visit duration is reported only after the tab is gone from the browser.
            BrowseDurationTracker.reportPluginDuration(pluginEntry.getUrl());
        }
    }

    private void postEvent( final Tab from, CachableBitmap result ) {
        EventDispatcher.post( new TabSubscription( this, result ));
    }

    @Override
    public void navigate( BrowserController.TabCallback callback, BrowserController.RefreshMode refreshMode, int size ) {
        // The refresh mode is passed on but takes no part there, and no extra runnable runs.
        navigateWithCallback(callback, refreshMode, null, 0, size);
    }

    @Override
    public void refreshTabs( BrowserController.TabCallback callback, BrowserController.RefreshMode refreshMode, int size, BrowserController.ViewSizeMode sizeMode ) {
        navigateWithCallback(callback, refreshMode, null, 0, size);
    }

    @Override
    public void navigateWithCallback(BrowserController.TabCallback callback, BrowserController.RefreshMode mode, Runnable callback2, int type, int size) {
        // Wraps the callback so that results arriving after the tab was removed are dropped.
        final ForwardingCallback forwardingCallback = new ForwardingCallback(callback);
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Nothing is captured until the fragment exists, but callback2 still runs.
                if (fragment != null) {
                    BitmapUtils.captureView(fragment.getView(), forwardingCallback, size);
                }

                if( callback2 != null ) {
                    callback2.run();
                }
            }
        };

        // The Handler binds to the calling thread's looper, so this must be called on a thread
        // that has one. The capture runs on a later pass of that loop.
        final Handler handler = new Handler();
        handler.post(task);
    }

    private void detachFromTab() {
        pluginEntry.setHostTab(null);
    }

    public void onDestroyed() {
        close();
    }

    @Override
    public BrowserController.BrowserType getBrowserType() {
        return BrowserController.BrowserType.Plugin;
    }

    @Override
    public boolean isAudible() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    @Override
    public void setToolbarVisibility(ToolbarVisibility toolbarVisibility, boolean force) {
        // No-op.
    }


    @Override
    public void setActive( boolean active ) {

        // Any setActive call, true or false, clears removed, so captures deliver again after a
        // close followed by a new activation.
        this.pluginShown = active;
        removed = false;

        final Activity activity = SystemUtil.getActivity();
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        if( pluginShown ) {
            pluginActive = true;
            // The current orientation is saved before portrait is forced, so hiding or closing can
            // put it back.
            savedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (fragment == null) {
                fragment = pluginEntry.getBootFragment();
                // The plugin's arguments are handed to the fragment before they are cleared below,
                // so only the first fragment gets them.
                fragment.setArguments(pluginEntry.getArguments());
                ft.add(R.id.plugin_container, fragment);
                // Added to the back stack under a fixed name, so Back can pop the fragment.
                ft.addToBackStack("PTBN");
            } else
                ft.show(fragment);

            UrlDispatcher2.getInstance().setActivePlugin( pluginEntry);
            pluginEntry.setArguments(null);

            EventDispatcher.post(new TabLoadEvent(this));
        } else {
            pluginActive = false;
            UrlDispatcher2.getInstance().clearActivePlugin(pluginEntry);
            // hide needs the fragment, so setActive(true) must have run first.
            ft.hide(fragment);
            activity.setRequestedOrientation(savedOrientation);
        }

        ft.commit();
        // Runs the committed transaction at once instead of on a later pass of the main loop, so
        // the fragment is shown or hidden before this returns.
        fm.executePendingTransactions();
    }

    @Override
    public BrowserView getNavigationState() {
        // Returns whichever PageBrowserView is shown, shared across tabs, or null when none is.
        return PageBrowserView.activeView;
    }

    @Override
    public boolean isLoading() {
        return pluginShown;
    }

    @Override
    public String getFaviconUrl() {
        return getUrl();
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean isPrivate() {
        return false;
    }

    @Override
    public String getThumbnailUrl() {
        return getUrl();
    }

    @Override
    public BrowserController.OpenSource getLinkType() {
        return BrowserController.OpenSource.HomeScreenShortcut;
    }

    @Override
    public String getReferrer() {
        return "";
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public boolean isIncognito2() {
        return false;
    }

    @Override
    public String getMimeType() {
        // Returns the empty referrer string.
        return getReferrer();
    }

    @Override
    public WebMediaPlayState getMediaPlayState() {
        return WebMediaPlayState.MediaInactive;
    }

    @Override
    public PooledBitmap getFavicon() {
        // The favicon is the current thumbnail, whose reference this tab still owns.
        return thumbnail;
    }

    @Override
    public void setProgress(int i) {
        
    }

    @Override
    public void setThumbnail(PooledBitmap thumbnail, boolean animate, boolean fullscreen) {
        final PooledBitmap old = this.thumbnail;

        // Reference counts move only when the bitmap changes. Passing the same bitmap again
        // neither retains nor releases it, and passing null releases the old one.
        if( thumbnail != old ) {
            if( old != null )
                old.release();

            if( thumbnail != null )
                thumbnail.retain();
        }

        // Read from settings on each call. The ToggleEvent gets this value as its flag, while the
        // animate argument only decides whether an event is posted for a non-null thumbnail.
        this.fullscreen = SettingsManager.getInstance().isFullscreen();
        this.thumbnail = thumbnail;

        if( thumbnail != null && animate )
            notifyChanged( this.fullscreen );
    }

    private void notifyChanged(boolean animate) {
        EventDispatcher.post( new ToggleEvent(this, animate));
    }

    public EmptyState createState() {
        return new EmptyState();
    }

    @Override
    public boolean isIncognito() {
        return true;
    }

    @Override
    public void setOverlayView(View view) {

    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void setUsageAction(UsageTracker.UsageAction usageAction) {

    }

    @Override
    public boolean isUrlAllowed(String url) {
        return false;
    }

    @Override
    public void setContentView(View view) {

    }

    @Override
    public void openUrlWithReferrer(String value, BrowserController.OpenSource unknown, String value1) {

    }

    @Override
    public boolean isDestroyed() {
        return false;
    }

    @Override
    public boolean canGoForward() {
        return false;
    }

    @Override
    public boolean canOpenNextPage() {
        return false;
    }

    /**
     * A plugin page keeps no history of its own, so Back closes it.
     */
    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public void stopLoading() {

    }

    /**
     * A plugin page keeps no back-forward list.
     */
    @Override
    public PageList getHistory() {
        return null;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public void navigateTo(String page) {

    }

    @Override
    public void saveState() {

    }

    @Override
    public void restoreState() {

    }

    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public Runnable getDeferredAction() {
        return null;
    }

    @Override
    public void goBack() {

    }

    @Override
    public boolean isClosable() {
        return true;
    }

    @Override
    public void destroyBrowser() {

    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    public boolean isCrashed() {
        return false;
    }

    @Override
    public void showToolbar() {

    }

    @Override
    public void hideToolbar() {
    }

    /** Back closes a plugin page; there is nothing to prepare. */
    @Override
    public void beforeBackNavigation() {
    }

    /** A plugin page has no address of its own, takes no part in visits and passes no referrer. */
    @Override
    public boolean hasDisplayUrl() {
        return false;
    }

    @Override
    public boolean isFullscreenSupported() {
        return false;
    }

    @Override
    public boolean isExcludedFromVisits() {
        return true;
    }

    @Override
    public boolean shouldHideReferer() {
        return true;
    }

    /** A plugin page has no web page to save. */
    @Override
    public boolean canSaveOffline(String fileNameHint) {
        return false;
    }

    /** The plugin is shown in this tab. */
    @Override
    public boolean isAttached() {
        return pluginShown && !removed;
    }

    @Override
    public boolean isHidden() {
        return !pluginShown;
    }

    /** The plugin loads its page again. */
    @Override
    public void reload() {
        pluginEntry.sendToPlugin("loadurl", pluginEntry.getUrl());
    }

    @Override
    public void hideKeyboard() {

    }

    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    public void pauseBrowser() {

    }

    @Override
    public void resumeBrowser() {

    }

    @Override
    public void setTabIndex(int i) {

    }

    @Override
    public void focusAddressBar() {

    }

    public static class EmptyState implements TabEntry {
        @Override
        public void writeTo(DataOutputStream stream) throws IOException {
            // Nothing to write.
        }
    }

    /**
     * An inner class, so it reads the tab's removed flag at the moment a result arrives rather
     * than when the capture began.
     */
    class ForwardingCallback implements BrowserController.TabCallback {
        private final BrowserController.TabCallback delegate;

        public ForwardingCallback(BrowserController.TabCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void accept(CachableBitmap result) {
            // After removal nothing is posted or forwarded. Otherwise a null result skips the
            // TabSubscription event but still reaches the delegate.
            if( !removed ) {
                if( result != null )
                    postEvent( PluginTab.this, result);

                if( delegate != null )
                    delegate.accept( result );
            }
        }
    }
}
