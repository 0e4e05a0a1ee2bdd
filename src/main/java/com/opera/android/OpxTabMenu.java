/*
 * Keeps a tab-switcher panel inside a sliding menu in step with the browser's tabs, and persists
 * tab thumbnails as private files. The shown and hidden flows (showMenu, onShown, hideMenu,
 * refreshMenu) work with the sliding menu's callbacks and with event handlers registered on first
 * show. While the menu is up, a self-reposting loop keeps asking the active tab for bitmaps, and
 * the handlers turn these into thumbnails. Changed thumbnails are collected in a dirty set and
 * written by a delayed background task or synchronously; files no tab maps to are then deleted.
 * Saved thumbnails are read back once per process when a tab manager is first attached.
 */
package com.opera.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.actionbar.ShowActionBarOperation;
import com.opera.android.browser.Browser;
import com.opera.android.browser.LastTabClosedEvent;
import com.opera.android.browser.Tab;
import com.opera.android.browser.TabActivatedEvent;
import com.opera.android.browser.TabAddedEvent;
import com.opera.android.browser.TabBitmapRequestEvent;
import com.opera.android.browser.TabCountChangedEvent;
import com.opera.android.browser.TabManager;
import com.opera.android.browser.TabRemovedEvent;
import com.opera.android.browser.TabThumbnailUpdatedEvent;
import com.opera.android.browser.TabTitleChangedEvent;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistic.EventLogger;
import com.opera.android.tip.TipManager;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.PooledBitmap;
import com.opera.android.utilities.ViewUtils;
import com.drarino.browser.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class OpxTabMenu extends FrameLayout implements Animation.AnimationListener, OpxTabContainer.Listener, SlidingMenuManager.Listener, TabMenuInterface {
    private static final String TAB_BITMAP_PREFIX = "tabbitmap_";

    TabManager tabManager;
    OpxTabContainer tabContainer;
    private LinearLayout mainLayout;

    private LinearLayout addToolbar;
    /**
     * Tabs whose thumbnail changed since their last successful write; an entry is removed only
     * after its file is written, so failed or cancelled writes are retried on the next save.
     */
    private final Set dirtyTabs = new HashSet();
    TabMenuInterface.Listener listener;
    SlidingMenuManager slidingMenu;
    private View pendingFocusView;
    /**
     * Set when a tab other than the active one was picked; refreshMenu closes the menu once that
     * tab becomes active.
     */
    boolean switchPending;
    /**
     * Set by onShown when the active tab was still loading at slide-open; the refresh is then
     * deferred to the first bitmap event.
     */
    boolean pendingRefresh;
    private boolean resumeRequested;
    private boolean portraitMode;

    /**
     * Checked by every queued request and callback, so clearing it stops the bitmap loop without
     * removing posted runnables.
     */
    boolean bitmapLoopActive;
    int bitmapRequestCount;
    int actionBarHeight;

    private boolean saveEnabled;
    /**
     * Non-null while a background save runs; while set, every new save request is ignored.
     */
    OpxTabMenu.SaveBitmapAsyncTask saveTask;

    private boolean canAddTab;
    /**
     * Built once at construction from the view's context and reused for every refused add-tab
     * click.
     */
    private final Toast maxTabToast     = OpThemedToast.makeText(getContext(), R.string.tab_exceeds_max_count, Toast.LENGTH_SHORT);
    private int addIconSize;
    private boolean attachedToTop;
    private boolean eventHandlerRegistered;

    // pending delayed save of the dirty thumbnails
    Runnable thumbnailRefreshTask;

    /**
     * Static, so the thumbnail load runs at most once per process across all instances; the shown
     * code never resets it.
     */
    private static boolean tabsLoadScheduled;


    public OpxTabMenu(Context context) {

        super(context);
    }

    public OpxTabMenu(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public OpxTabMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * One thumbnail file to read: the tab, its file name already carrying the prefix, and whether
     * it is the active tab.
     */
    private static class Entry {
        public final Object tab;
        public final String bitmapFileName;
        public final boolean isActive;

        public Entry(final Tab tab, final String bitmapFileName, final boolean isActive) {
            this.tab = tab;
            this.bitmapFileName = bitmapFileName;
            this.isActive = isActive;
        }

    }

    /**
     * Snapshot of one tab for saving; bitmapFileName is the resolved name without the prefix, and
     * isDirty selects which tabs are actually rewritten.
     */
    private static class SaveTabData {
        public Object tab;
        public String bitmapFileName;
        public String url;
        public boolean isDirty;


    }

    /**
     * Reads the active tab only when the runnable runs, so after a tab switch the loop follows the
     * new tab; a stopped loop drops the request.
     */
    final void postBitmapRequest(final Browser.BitmapRequester listener, final long delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bitmapLoopActive) {
                    tabManager.getActiveTab().requestBitmap(listener, Browser.BitmapRequestFlag.Lazy, actionBarHeight);
                }
            }
        }, delay);
    }

    /**
     * Posting defers the load until the view's message queue runs it, after setTabManager has
     * returned.
     */
    private void scheduleTabsLoad(final TabManager tabManager) {
        if (tabsLoadScheduled) {
            return;
        }

        tabsLoadScheduled = true;

        post(new Runnable() {
            @Override
            public void run() {
                loadThumbnails(tabManager);
            }
        });
    }

    /**
     * canAddTab reflects the count before trimming; tabs are closed from the end, each one's
     * thumbnail cleared and evicted from the container first. With five tabs and a limit of three,
     * the last two are closed.
     */
    private void closeExcessTabs(List<Tab> tabs) {
        updateCanAddTab(tabs.size());

        while (tabs.size() > OpxTabContainer.getMaxTabCount()) {
            Tab tab = tabs.get(tabs.size() - 1);
            tab.setThumbnail(null, false, false);
            tabContainer.evictTab(tab);
            tabManager.closeTab(tab);
        }
    }

    /**
     * Runs on a worker thread for async saves and on the caller's thread otherwise. Cancellation
     * is checked before each tab, so a cancelled task stops between files. Only tabs with a URL, a
     * resolved name and a dirty flag are written, as "tabbitmap_" plus the name; an IOException
     * just leaves that tab out of the returned list so it stays dirty.
     */
    static List<SaveTabData> writeTabBitmaps(final SaveTabData[] tabs, final ImageCache imageCache, final AsyncTask task, final Activity activity) {
        final List<SaveTabData> savedTabs = new LinkedList<SaveTabData>();

        for (SaveTabData t : tabs) {
            if (task != null && task.isCancelled()) {
                break;
            }

            if (!TextUtils.isEmpty(t.url) && t.bitmapFileName != null && t.isDirty) {
                final String fileName = TAB_BITMAP_PREFIX + t.bitmapFileName;
                FileOutputStream fos = null;

                try {
                    fos = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
                    imageCache.writeToStream(t.tab, fos);
                    savedTabs.add(t);

                } catch (final ClosedByInterruptException e) {
                    // A stream interrupted mid-write leaves a partial file, so it is deleted
                    // rather than kept as a thumbnail.
                    activity.deleteFile(fileName);
                    // an interrupted stream is not closed here
                    fos = null;

                } catch (final IOException e) {
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            }
        }

        return savedTabs;
    }

    /**
     * Any failure, such as a missing file for a tab never saved, is swallowed and that tab just
     * keeps no stored thumbnail; the rest still load.
     */
    private static void loadTabBitmaps(final Activity activity, final ImageCache imageCache, final OpxTabMenu.Entry[] tabs) {
        for (Entry e : tabs) {
            Object tab = e.tab;
            String bitmapFileName = e.bitmapFileName;

            FileInputStream fis = null;

            try {
                fis = activity.openFileInput(bitmapFileName);
                imageCache.readFromStream(tab, fis, e.isActive);

            } catch (final Exception ex) {

            } finally {
                IOUtils.closeQuietly(fis);
            }
        }
    }

    // loads the saved thumbnails in the background, the active tab first
    private void loadThumbnails(final TabManager tabManager) {
        // Tabs whose URL resolves to no file name are left out. The active tab is put at the head
        // of the list so its thumbnail is read first.
        final List<Entry> tabs = new ArrayList<Entry>(tabManager.getTabCount());
        final List<Tab> tabList = tabManager.getTabs();
        final int activeIndex = tabList.indexOf(tabManager.getActiveTab());

        for (int i = 0; i < tabList.size(); i++) {
            Tab tab = tabList.get(i);
            String bitmapFileName = tabManager.resolveUrl(tab.getUrl());

            if (bitmapFileName != null) {
                bitmapFileName = TAB_BITMAP_PREFIX + bitmapFileName;

                if (i == activeIndex) {
                    tabs.add(0, new Entry(tab, bitmapFileName, true));

                } else {
                    tabs.add(new Entry(tab, bitmapFileName, false));
                }
            }
        }

        new AsyncTask<Entry, Void, Void>() {
            @Override
            protected Void doInBackground(Entry... tabs) {
                loadTabBitmaps(tabManager.getActivity(), tabContainer.getImageCache(), tabs);

                // applyPendingSelection runs on the UI thread after all files are read, whether or
                // not any load succeeded.
                post(new Runnable() {
                    @Override
                    public void run() {
                        tabContainer.applyPendingSelection();
                    }
                });
                return null;
            }

        }.execute(tabs.toArray(new Entry[tabs.size()]));
    }

    /**
     * Runs on the UI thread, both from the synchronous save path and from the task's
     * onPostExecute.
     */
    private void clearDirtyTabs(final List<SaveTabData> tabs) {
        for (SaveTabData t : tabs) {
            dirtyTabs.remove(t.tab);
        }
    }

    /**
     * A file counts as stale when it carries the prefix and its remainder matches no tab's
     * resolved name. For "tabbitmap_abc" the remainder "abc" is kept only if some tab resolved to
     * "abc"; a name no longer than the prefix itself is never touched.
     */
    private static void deleteStaleBitmaps(final SaveTabData[] tabs, final AsyncTask task, final Activity activity) {
        final Set<String> validFiles = new HashSet<String>();

        for (SaveTabData t : tabs) {
            if (!TextUtils.isEmpty(t.bitmapFileName)) {
                validFiles.add(t.bitmapFileName);
            }
        }

        final String[] allFiles = activity.fileList();

        for (String f : allFiles) {
            if (task != null && task.isCancelled()) {
                break;
            }

            if (f.length() <= TAB_BITMAP_PREFIX.length()
                    || !f.substring(0, TAB_BITMAP_PREFIX.length()).equals(TAB_BITMAP_PREFIX)) {
                continue;
            }

            f = f.substring(TAB_BITMAP_PREFIX.length());

            if (!validFiles.contains(f)) {
                activity.deleteFile(TAB_BITMAP_PREFIX + f);
            }
        }
    }

    /**
     * An async save needs saveEnabled, while a synchronous one (from show) ignores it; both are
     * refused while an async task is still running.
     */
    final void saveTabBitmaps(boolean async) {
        if ((async && !saveEnabled) || saveTask != null) {
            return;
        }

        final List<SaveTabData> tabData = new ArrayList<SaveTabData>(tabManager.getTabCount());

        final List<Tab> tabs = tabManager.getTabs();

        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            SaveTabData t = new SaveTabData();
            t.tab = tab;
            t.url = tab.getUrl();

            // In private browsing every tab is skipped, so the array is empty and the stale-file
            // pass deletes every prefixed file. Tabs without a URL are skipped too, so their old
            // files count as stale.
            if (TextUtils.isEmpty(t.url) || SettingsManager.getInstance().isPrivateBrowsing()) {
                continue;
            }

            // A null result is still kept in the array; the write pass skips it and the stale pass
            // ignores it.
            t.bitmapFileName = tabManager.resolveUrl(t.url);
            t.isDirty = dirtyTabs.contains(tab);
            tabData.add(t);
        }

        final SaveTabData[] tabArr = tabData.toArray(new SaveTabData[tabData.size()]);

        if (async) {
            saveTask = new SaveBitmapAsyncTask(tabContainer.getImageCache());
            saveTask.execute(tabArr);

        } else {
            final List<SaveTabData> savedTabs = writeTabBitmaps(tabArr, tabContainer.getImageCache(), null, tabManager.getActivity());
            deleteStaleBitmaps(tabArr, null, tabManager.getActivity());
            clearDirtyTabs(savedTabs);
        }
    }

    /**
     * Registered once, on first showMenu, in the main event group; its handlers keep the container
     * and thumbnails in step with tab changes.
     */
    private class EventHandler {
        public void onLastTabClosed(LastTabClosedEvent event) {
            hideMenu(event.callback);
        }

        public void onTabActivated(TabActivatedEvent event) {
            tabContainer.scrollToTab(event.tab);
            // Posted so scrollToTab is applied before refreshMenu updates the sliding menu.
            post(new Runnable() {
                @Override
                public void run() {
                    refreshMenu();
                }
            });
        }

        public void onTabAdded(TabAddedEvent event) {
            tabContainer.loadThumbnail(event.tab);
        }

        public void onTabBitmapRequest(TabBitmapRequestEvent event) {
            // Does the refresh onShown deferred while the page was loading, once the first bitmap
            // shows up.
            if (pendingRefresh) {
                refreshMenu();
                pendingRefresh = false;
            }

            final int bitmapWidth = event.bitmap.getWidth();
            final int bitmapHeight = event.bitmap.getHeight();
            final int scaledWidth = tabContainer.scaledWidth(bitmapWidth, bitmapHeight);
            final int scaledHeight = tabContainer.scaledHeight(bitmapWidth, bitmapHeight);

            PooledBitmap thumb = event.tab.getThumbnail();

            // Thumbnail size comes from the container scaling the page bitmap; a new thumbnail is
            // created when there is none, when the size differs, or when the page cannot reuse its
            // config.
            if (thumb == null) {

                thumb = event.bitmap.getTab().createThumbnail(scaledWidth, scaledHeight);

            } else {
                // reuse the existing thumbnail only if its size and config still match
                if (thumb.getWidth() != scaledWidth || thumb.getHeight() != scaledHeight
                        || !event.bitmap.getTab().canReuseThumbnail(thumb.getConfig())) {
                    thumb = event.bitmap.getTab().createThumbnail(scaledWidth, scaledHeight);

                } else {
                    // Acquired because the code below releases once after setThumbnail, as it does
                    // for a newly created thumbnail.
                    thumb.acquire();
                }
            }

            if (thumb != null) {
                event.tab.setThumbnail(thumb, true, false);
                thumb.release();

            } else {
                // A null result from createThumbnail leaves the tab with no thumbnail.
                event.tab.setThumbnail(null, false, false);
            }
        }

        public void onTabCountChanged(TabCountChangedEvent event) {
            updateCanAddTab(event.count);
        }

        public void onTabRemoved(TabRemovedEvent event) {
            tabContainer.evictTab(event.tab);
            event.tab.setThumbnail(null, false, false);
        }

        public void onTabThumbnailUpdated(TabThumbnailUpdatedEvent event) {
            // Only stale thumbnails are marked dirty, which schedules the delayed background save.
            if (!event.isUpToDate) {
                setTabThumbnailDirty(event.tab);
            }

            tabContainer.scrollToTab(event.tab);
        }


        public void onTabTitleChanged(TabTitleChangedEvent event) {
            tabContainer.scrollToTab(event.tab);
        }

        public void onSettingChanged(final SettingChangedEvent event) {
            if (event.key.equals("tab_manager_open_mode")) {
                slidingMenu.setMode(getMode());
            }
        }
    }

    /**
     * Landscape always opens from the top; portrait follows the user's setting, with RIGHT for
     * both the RIGHT setting and any unlisted value.
     */
    final SlidingMenuManager.OPEN_MODE getMode() {
        if (!portraitMode) {
            return  SlidingMenuManager.OPEN_MODE.TOP;
        }

        switch(SettingsManager.getInstance().getTabManagerOpenMode()) {
        case RIGHT:
            return SlidingMenuManager.OPEN_MODE.RIGHT;
        case LEFT:
            return SlidingMenuManager.OPEN_MODE.LEFT;
        case FORBID:
            return SlidingMenuManager.OPEN_MODE.FORBID_DRAG;
        default:
            return SlidingMenuManager.OPEN_MODE.RIGHT;
        }
    }

    /**
     * Input stays off until onShown re-enables it. Excess tabs are trimmed before the container
     * loads so it never sees them, and the bitmap loop restarts before the view becomes visible.
     */
    final void showMenu() {
        setNightMode(false);

        onEnabledChanged(false);
        closeExcessTabs(tabManager.getTabs());

        if (!eventHandlerRegistered) {
            EventDispatcher.register(new EventHandler(), EventDispatcher.Group.Main);
            eventHandlerRegistered = true;
        }

        tabContainer.loadTabs();
        tabContainer.selectActiveTab();
        startBitmapLoop();

        setVisibility(View.VISIBLE);
    }

    private void showMainFrame() {
        EventDispatcher.post(new MainFrameVisibilityRequest(View.VISIBLE));
    }

    /**
     * Only portrait hides the main frame; in landscape it stays visible.
     */
    final void hideMainFrame() {
        if (portraitMode) {
            EventDispatcher.post(new MainFrameVisibilityRequest(View.INVISIBLE));
        }
    }

    final void closeSlidingMenu() {
        slidingMenu.slideTo(true, true);
    }

    /**
     * Changes the existing params in place without calling setLayoutParams, so callers follow it
     * with requestLayout.
     */
    private void updateLayoutParams() {
        if (portraitMode) {
            // side menu: content width, full height
            final FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
            lp1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp1.height = ViewGroup.LayoutParams.MATCH_PARENT;

            // tab container (fills the remaining height)
            final LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) tabContainer.getLayoutParams();
            lp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp2.height = 0;
            lp2.weight = 1;

        } else {
            // top menu: full width, content height
            final FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
            lp1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp1.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // tab container (fit content height)
            final LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) tabContainer.getLayoutParams();
            lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp2.weight = 0;
        }
    }

    private void updateAddButtonIcon() {
        final Drawable icAdd = getResources().getDrawable(R.drawable.tab_menu_add_button_icon);
        // Icon bounds are 90% of addIconSize using integer division; with addIconSize 56 the
        // drawable is 50 by 50 pixels.
        icAdd.setBounds(0, 0, addIconSize * 9 / 10, addIconSize * 9 / 10);

        TextView btn = (TextView) addToolbar.findViewById(R.id.tab_menu_toolbar_add_text);
        btn.setCompoundDrawables(icAdd, null, null, null);
    }

    /**
     * Does nothing while the menu is not shown. The main frame is made visible before the sliding
     * menu updates on the next message, then hidden again in portrait; a pending switch closes the
     * menu at that point.
     */
    final void refreshMenu() {
        if (!isShown()) {
            return;
        }

        showMainFrame();

        post(new Runnable() {
            @Override
            public void run() {
                slidingMenu.update();
                hideMainFrame();

                if (switchPending) {
                    switchPending = false;
                    closeSlidingMenu();
                }
            }
        });
    }

    /**
     * Stopping first lets the old listener's pending callbacks see a cleared flag before the flag
     * is set again.
     */
    private void startBitmapLoop() {
        stopBitmapLoop();

        final Browser.BitmapRequester listener = new Browser.BitmapRequester() {
            @Override
            public void onBitmapReady(CachableBitmap bitmap) {
                if (bitmapLoopActive) {
                    bitmapRequestCount++;

                    // Every 30 ready callbacks the counter resets and a garbage collection is
                    // requested.
                    if (bitmapRequestCount >= 30) {
                        bitmapRequestCount = 0;
                        System.gc();
                    }

                    // A null bitmap retries after 50 ms, while a delivered one requests the next
                    // at once.
                    OpxTabMenu.this.postBitmapRequest(this, bitmap == null ? 50 : 0);
                }
            }
        };

        bitmapLoopActive = true;
        bitmapRequestCount = 0;
        postBitmapRequest(listener, 0);
    }

    private void stopBitmapLoop() {
        bitmapLoopActive = false;
    }

    private void setGravity(int gravity) {
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        lp.gravity = gravity;
        mainLayout.setLayoutParams(lp);
    }

    private void setNightMode(boolean forceUiUpdate) {
        boolean isEnabled = SettingsManager.getInstance().isNightMode();

        // Only the stored flag changes; forceUiUpdate just makes the assignment unconditional.
        if (forceUiUpdate || nightMode != isEnabled) {
            nightMode = isEnabled;
        }
    }

    final void setTabThumbnailDirty(final Tab tab) {
        dirtyTabs.add(tab);

        // Several tabs going dirty within the window share one save 10 seconds later; if
        // postDelayed fails the task is cleared so a later call can schedule again.
        if (saveEnabled && thumbnailRefreshTask == null) {
            thumbnailRefreshTask = new Runnable() {
                @Override
                public void run() {
                    saveTabBitmaps(true);
                    thumbnailRefreshTask = null;
                }
            };

            if (!postDelayed(thumbnailRefreshTask, 10000)) {
                thumbnailRefreshTask = null;
            }
        }
    }

    @Override
    public void disable() {
        onEnabledChanged(false);
    }

    protected void updateCanAddTab(final int count) {
        // At or above the limit adding is refused; with a limit of N, N open tabs already make the
        // add button show the toast.
        if (count >= OpxTabContainer.getMaxTabCount()) {
            canAddTab = false;

        } else {
            canAddTab = true;
        }
    }

    @Override
    public void setAllowedExceedingTabCount(int count) { }

    @Override
    public void showMenu(final View focusView) {
        // Expects no focus view left from an earlier show; hideMenu, clearFocusView and onTabShown
        // clear it.
        assert pendingFocusView == null;
        pendingFocusView = focusView;

        final Tab activeTab = tabManager.getActiveTab();

        if (activeTab != null) {
            activeTab.getContent().hide();
        }

        final Runnable showTabMenuTask = new Runnable() {
            @Override
            public void run() {
                showMenu();
            }
        };

        // The menu is shown only after the action bar operation runs the task.
        EventDispatcher.post(new ShowActionBarOperation(showTabMenuTask, true));
    }

    private boolean nightMode;

    @Override
    public void onSlideOpened(SlidingMenuManager.OPEN_MODE mode) {
        setGravity(mode == SlidingMenuManager.OPEN_MODE.LEFT ? Gravity.LEFT : Gravity.RIGHT);

        if (listener != null) {
            listener.onMenuClosed();
        }

        hideMainFrame();

        // Remembers whether the active page was loading so onShown can defer the refresh; input
        // stays off until onShown.
        resumeRequested = tabManager.getActiveTab().isLoading();
        onEnabledChanged(false);
    }

    @Override
    public void onTabActivated(final Tab tab) {
        // Posted so the active-tab checks run after any activation already queued.
        post(new Runnable() {
            @Override
            public void run() {
                if (tabManager.getActiveTab() != tab) {
                    EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.Name.TAB_SWITCH.getValue());
                }

                // Picking the active tab closes at once; otherwise switchPending waits for
                // refreshMenu after the switch.
                if (tab == tabManager.getActiveTab()) {
                    switchPending = false;
                    closeSlidingMenu();

                } else {
                    switchPending = true;
                }

                if (listener != null) {
                    listener.onTabSelected(tab);
                }
            }
        });
    }

    @Override
    public void hideMenu(final Runnable callback) {
        // Gives focus back to the view remembered by showMenu(View) before the menu disappears.
        if (pendingFocusView != null) {
            pendingFocusView.requestFocus();
            pendingFocusView = null;
        }

        onEnabledChanged(false);
        stopBitmapLoop();

        // Outside fullscreen, focus goes to the active page's container view.
        if (!((OperaMainActivity) tabManager.getActivity()).isFullscreen()) {
            tabManager.getActiveTab().getContent().getView().getContainerView().requestFocus();
        }

        slidingMenu.slideTo(false, false);
        setVisibility(View.INVISIBLE);

        if (callback != null) {
            // Posted, so the callback runs after this method returns and the view is already
            // invisible.
            post(callback);
        }
    }

    // enables or disables input on the menu and its tab container
    @Override
    public void onEnabledChanged(boolean isEnabled) {
        setEnabled(isEnabled);
        tabContainer.setEnabled(isEnabled);
    }

    @Override
    public void onShown() {
        // Asks the active tab for a bitmap without a requester before deciding whether to refresh
        // now or after the first bitmap.
        tabManager.getActiveTab().requestBitmap(null, Browser.BitmapRequestFlag.None, actionBarHeight);

        if (resumeRequested) {
            pendingRefresh = true;
            resumeRequested = false;

        } else {
            refreshMenu();
        }

        onEnabledChanged(true);
    }

    @Override
    public void onTabShown(final Tab tab) {
        if (listener != null) {
            // Clearing the focus view for the active tab stops hideMenu from moving focus back to
            // it.
            if (tab == tabManager.getActiveTab()) {
                pendingFocusView = null;
            }

            listener.onTabLongPressed(tab);
        }
    }

    /**
     * Enables input and shows the main frame as the slide begins; the listener is told only when
     * tracking the active tab.
     */
    @Override
    public void onOpenRequested(final boolean doTrackActiveTab) {
        onEnabledChanged(true);
        showMainFrame();

        if (doTrackActiveTab && listener != null) {
            listener.onMenuChanged(this);
        }
    }

    /**
     * Writes dirty thumbnails synchronously and deletes stale files, unless an async save is still
     * running.
     */
    @Override
    public void show() {
        saveTabBitmaps(false);
    }

    @Override
    public void hide() {
        // Stops later async saves and cancels a running one; its onCancelled clears saveTask and
        // leaves the dirty set as it was.
        saveEnabled = false;

        if (saveTask != null) {
            saveTask.cancel(true);
        }
    }

    @Override
    public void clearFocusView() {
        pendingFocusView = null;
    }

    @Override
    public void attachAnimationListener() {
        ViewUtils.setAnimationListener(this, this);
    }

    @Override
    public void refresh() {
        // Re-enables async saves; setTabThumbnailDirty and saveTabBitmaps(true) do nothing until
        // this is called.
        saveEnabled = true;
    }

    @Override
    public int getMenuViewWidthToShow() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return portraitMode
                ? (int)(tabContainer.getTabWidth() + getResources().getDimension(R.dimen.tab_menu_item_border_width_left) * 2)
                : dm.heightPixels;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onAnimationStart(final Animation animation) { }

    @Override
    public void onAnimationEnd(final Animation animation) { }

    @Override
    public void onAnimationRepeat(final Animation animation) { }

    @Override
    public void onClick(View v) {
        // While input is off, for example before onShown, every click is ignored.
        if (!isEnabled()) {
            return;
        }

        final int viewId = v.getId();

        switch (viewId) {
        case R.id.tab_menu_main_layout:
        case R.id.tab_menu_container:
            //close the menu if user clicks on the blank area
            slidingMenu.slideTo(true, true);
            EventLogger.logNameWithValue(EventLogger.Scope.UI, EventLogger.Name.TAB_MENU_CLOSE, "clickblank");
            break;

        case R.id.tab_menu_toolbar_add:
            // New tabs open after the active one with the activity's initial URL; at the limit
            // only the toast is shown.
            if (canAddTab) {
                tabManager.openTab(tabManager.getActiveTab(), true,
                        ((OperaMainActivity) tabManager.getActivity()).getInitialTabUrl(), Browser.UrlOrigin.UiLink);

                EventLogger.logId(EventLogger.Scope.UI, viewId);

            } else {
                maxTabToast.show();
            }

            break;

        case R.id.tip_tabmanager_imageview:
            // Hides the inline tip and shows the same tip id as a modal tip.
            View tip = mainLayout.findViewById(R.id.tip_container);
            tip.setVisibility(GONE);
            TipManager.showModalTip(R.drawable.tip_tabmanager, 2);
            break;

        default:
            slidingMenu.slideTo(true, true);
            break;
        }
    }

    @Override
    protected void onFinishInflate() {
        mainLayout = (LinearLayout) findViewById(R.id.tab_menu_main_layout);
        mainLayout.setOnClickListener(this);

        // The tip stub is inflated only while tip 2 is unseen, so later lookups of the tip
        // container may return null.
        if (!TipManager.isTipShown(2)) {
            ViewStub vs = (ViewStub) mainLayout.findViewById(R.id.tip_container_stub);
            View tip = vs.inflate();
            View btnOK = tip.findViewById(R.id.tip_tabmanager_imageview);
            btnOK.setOnClickListener(this);
        }

        tabContainer = (OpxTabContainer) mainLayout.findViewById(R.id.tab_menu_container);
        tabContainer.setListener(this);

        addToolbar = (LinearLayout) mainLayout.findViewById(R.id.tab_menu_toolbar_add);
        addToolbar.setOnClickListener(this);

        // addIconSize is 56% of the action bar height in pixels; a 100 px bar gives 56.
        actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        addIconSize = actionBarHeight * 56 / 100;
        updateAddButtonIcon();

        setNightMode(true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Only this view's own visibility changes are broadcast, not changes passed down from
        // ancestors.
        if (changedView == this) {
            EventDispatcher.post(new TabMenuVisibilityChangedEvent(visibility == View.VISIBLE));
        }
    }

    @Override
    public void setAttachedToTop(final boolean isTop) {
        this.attachedToTop = isTop;
        updateLayoutParams();
        requestLayout();
    }

    /**
     * Needs inflation to have run, as tabContainer is used directly; the thumbnail load it
     * schedules happens once per process.
     */
    @Override
    public void setTabManager(final TabManager tabManager) {
        this.tabManager = tabManager;
        this.tabContainer.setTabManager(this.tabManager);

        scheduleTabsLoad(this.tabManager);
    }

    @Override
    public void setListener(TabMenuInterface.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setPortraitMode(boolean portraitMode) {
        // Needs setSlidingView and inflation first, since both slidingMenu and mainLayout are used
        // here.
        this.portraitMode = portraitMode;
        this.tabContainer.setPortrait(portraitMode);

        slidingMenu.slideTo(true, false);
        slidingMenu.setMode(getMode());
        slidingMenu.setBehindViewMode(this.portraitMode ?
                SlidingMenuManager.BEHIND_VIEW_MODE.SCALE : SlidingMenuManager.BEHIND_VIEW_MODE.NON);

        SlidingMenuManager.Padding i = new SlidingMenuManager.Padding();
        i.reset();
        // In landscape the sliding menu's top padding is the action bar height; portrait keeps the
        // reset padding.
        if (!this.portraitMode) {
            i.top = this.actionBarHeight;
        }
        slidingMenu.setPadding(i.left, i.top, i.right, i.bottom);

        updateLayoutParams();
        requestLayout();
        // Landscape always passes true; portrait passes true only when the attach-to-top setting
        // is off.
        setAttachedToTop(!SettingsManager.getInstance().isTabMenuAttachedToTop() || !portraitMode);

        // hide tip
        final View tip = mainLayout.findViewById(R.id.tip_container);

        if (tip != null) {
            // The tip is visible only in portrait and only while it has not been shown.
            tip.setVisibility(!this.portraitMode || TipManager.isTipShown(2) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Must get a SlidingMenuManager; any other view throws ClassCastException.
     */
    public void setSlidingView(View view) {
        this.slidingMenu = (SlidingMenuManager)view;
    }

    public void setSwooshView(FrameLayout view) { }

    /**
     * Writes dirty thumbnails and deletes stale files off the UI thread, then clears saveTask on
     * the UI thread whether it ends or is cancelled.
     */
    class SaveBitmapAsyncTask extends AsyncTask<SaveTabData, Void, List<SaveTabData>> {
        private final ImageCache imageCache;

        SaveBitmapAsyncTask(final ImageCache imageCache) {
            this.imageCache = imageCache;
        }

        @Override
        protected List<SaveTabData> doInBackground(SaveTabData... tabs) {
            final List<SaveTabData> list = writeTabBitmaps(tabs, this.imageCache, this, tabManager.getActivity());
            deleteStaleBitmaps(tabs, this, tabManager.getActivity());
            return list;
        }

        @Override
        protected void onPostExecute(List<SaveTabData> result) {
            onTabsSaved(result);
        }

        @Override
        protected void onCancelled() {
            saveTask = null;
        }

        protected void onTabsSaved(final List<SaveTabData> result) {
            // Only tabs actually written leave the dirty set, so tabs that failed are written
            // again on a later save.
            clearDirtyTabs(result);
            saveTask = null;
        }
    }

}
