/*
 * Lays out a night-mode-aware strip of tab thumbnails, backed by a TabHVListView and the tabs of a
 * TabManager. onFinishInflate links the list view, setTabManager supplies the tabs, and loadTabs
 * fills the list once both exist. Selection requests made before that are held until loading
 * finishes. Thumbnails come from a cache shared by every container or from captured page bitmaps,
 * scaled so they cover the tab box. The Listener must be set before showTab, activateTab or
 * setTabsEnabled is called.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.opera.android.browser.Browser;
import com.opera.android.browser.Tab;
import com.opera.android.browser.TabManager;
import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.PooledBitmap;
import com.drarino.browser.R;

import java.util.List;

public class OpxTabContainer extends NightModeLinearLayout {
    /**
     * Static, so all containers share one thumbnail cache, and evictTab in any of them removes the
     * tab for all.
     */
    private static final ImageCache imageCache = new ImageCache(3, 99,
            40);
    private TabManager tabManager;
    /**
     * Set in onFinishInflate; the methods that use it assume the view was inflated from XML.
     */
    TabHVListView tabListView;
    private OpxTabContainer$Listener listener;

    private int tabWidth;
    private int border;
    private int actionBarHeight;
    /**
     * Becomes true once loadTabs has filled the list and is never reset, so later loadTabs calls
     * only refresh night mode.
     */
    private boolean loaded;
    /**
     * Records a selection asked for before loading; loadTabs applies it afterwards.
     */
    private boolean pendingSelection;
    private boolean nightMode;

    public OpxTabContainer(Context context) {
        super(context);
        initSizes();
    }

    public OpxTabContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes();
    }

    public void setListener(OpxTabContainer$Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns null without a TabManager, or for an index outside the tab list.
     */
    private Tab getTab(int position) {
        if (tabManager != null && position >= 0 && position < getTabCount()) {
            return (Tab) tabManager.getTabs().get(position);
        }
        return null;
    }

    /**
     * Tab width is half the shorter screen side, capped at the pixel count of 2.6 inches. A
     * 1080x1920 screen at 480 dpi gives min(540, 1248) = 540. The border is 10 dp, which is 30 px
     * at density 3.
     */
    private void initSizes() {
        DisplayMetrics display = getResources().getDisplayMetrics();
        tabWidth = Math.min(display.widthPixels, display.heightPixels) / 2;
        tabWidth = Math.min(tabWidth, (int) (display.densityDpi * 2.6f));
        actionBarHeight = (int) getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        border = (int) (10 * display.density);
    }

    /**
     * Runs only after loading, and only when night mode differs from the last seen value. It then
     * asks every tab except the active one for a new bitmap.
     */
    private void updateNightMode() {
        if (loaded) {
            boolean newNightMode = SettingsManager.getInstance().isNightMode();
            if (nightMode != newNightMode) {
                nightMode = newNightMode;
                for (Tab tab : (List<Tab>) getTabs()) {
                    final boolean tabIsActive = tab == getActiveTab();
                    if (!tabIsActive) {
                        tab.requestBitmap(null, Browser.BitmapRequestFlag.None, actionBarHeight);
                    }
                }
            }
        }
    }

    /**
     * Captures the tab's page and scales it to cover the tab box. If there is no capture, or
     * scaling returns null, a blank bitmap of the tab's size is used instead. Scaling the tab's
     * own size gives a factor of max(1, 1) = 1, so 540x254 stays 540x254. After the tab takes the
     * thumbnail, the local reference is released and the list redraws that tab.
     */
    private void requestThumbnail(final Tab tab) {
        tab.getBrowser().captureBitmap(new Browser.BitmapRequester() {
            @Override
            public void onBitmapReady(CachableBitmap bitmap) {
                PooledBitmap thumbnail = null;
                if (bitmap != null) {
                    int w = bitmap.getPooledBitmap().getWidth();
                    int h = bitmap.getPooledBitmap().getHeight();
                    thumbnail = bitmap.getNativeBitmap().createScaled(scaledWidth(w, h), scaledHeight(w, h));
                }

                if (thumbnail == null) {
                    int w = getTabWidth();
                    int h = getTabHeight();
                    thumbnail = ScreenshotUtils.createBlankBitmap(scaledWidth(w, h), scaledHeight(w, h));
                }

                tab.setThumbnail(thumbnail, false, false);
                thumbnail.release();

                tabListView.updateTab(getTabs(), true, tab);
            }
        }, Browser.BitmapRequestFlag.None, actionBarHeight);
    }

    private int indexOfTab(Tab tab) {
        return tabManager == null ? -1 : tabManager.getTabs().indexOf(tab);
    }

    private Tab getActiveTab() {
        return tabManager == null ? null : tabManager.getActiveTab();
    }

    public static int getMaxTabCount() {
        return 99;
    }

    private int getTabCount() {
        // Returns -1 without a TabManager, which the check in loadTabs treats like an empty list.
        return tabManager == null ? -1 : tabManager.getTabs().size();
    }

    final List getTabs() {
        return tabManager == null ? null : tabManager.getTabs();
    }

    /**
     * Scales by the larger of the two ratios, so the result covers the tab box in both dimensions.
     * For a 540x254 box, a 1080x1800 bitmap gives max(0.5, 0.141) = 0.5, so width 540.
     * scaledHeight uses the same factor and gives 900.
     */
    public int scaledWidth(int w, int h) {
        return (int) (w * Math.max((float) getTabWidth() / (float) w,
                (float) getTabHeight() / (float) h));
    }

    /**
     * Fills the list at most once, and only when the list view exists and there is at least one
     * tab. Otherwise only night mode is refreshed.
     */
    public void loadTabs() {
        if (loaded || tabListView == null || getTabCount() <= 0) {
            updateNightMode();
            return;
        }

        tabListView.setTabs(getTabs(), false);
        loaded = true;

        if (pendingSelection) applyPendingSelection();
    }

    /**
     * When the list adapter has at most one entry, the tab's thumbnail is cleared before the
     * listener is told it is shown.
     */
    public void showTab(int index) {
        if (tabListView.getAdapter().getCount() <= 1) {
            getTab(index).setThumbnail(null, false, false);
        }
        listener.onTabShown(getTab(index));
    }

    /**
     * A cached bitmap is copied into a pooled bitmap of cover size, and the cached reference is
     * released either way. If nothing was cached or the copy fails, the tab is asked for a fresh
     * bitmap instead.
     */
    void applyThumbnail(Tab tab) {
        CachableBitmap bitmap = imageCache.getBitmap(tab);
        PooledBitmap thumbnail = null;
        if (bitmap != null) {
            int w = bitmap.getPooledBitmap().getWidth();
            int h = bitmap.getPooledBitmap().getHeight();
            thumbnail = PooledBitmap.obtain(scaledWidth(w, h), scaledHeight(w, h),
                    bitmap.getConfig());
            if (!bitmap.getNativeBitmap().copyTo(thumbnail.getBitmap())) {
                thumbnail.release();
                thumbnail = null;
            }
            bitmap.release();
        }

        if (thumbnail == null) {
            tab.requestBitmap(null, Browser.BitmapRequestFlag.None, actionBarHeight);
        } else {
            tab.setThumbnail(thumbnail, false, false);
            thumbnail.release();
        }
    }

    public void setTabsEnabled(boolean enabled) {
        setEnabled(enabled);
        listener.onEnabledChanged(enabled);
    }

    public int scaledHeight(int w, int h) {
        return (int) (h * Math.max((float) getTabWidth() / (float) w,
                (float) getTabHeight() / (float) h));
    }

    /**
     * Before loading, only the flag is set; loadTabs calls this again once the list is filled.
     */
    public void applyPendingSelection() {
        if (!loaded) {
            pendingSelection = true;
            return;
        }

        pendingSelection = false;
        tabListView.showSelection();
    }

    public void activateTab(int index) {
        listener.onTabActivated(getTab(index));
    }

    /**
     * Retries every 100 ms until the list is loaded, then scrolls. A tab not in the TabManager
     * gives index -1.
     */
    public void scrollToTab(final Tab tab) {
        if (!loaded) {
            // The list is not populated yet; try again shortly.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToTab(tab);
                }
            }, 100);
        } else {
            int idx = indexOfTab(tab);
            tabListView.scrollToIndex(idx);
        }
    }

    /**
     * Keeps a 340:160 aspect ratio in integer math, so width 540 gives 86400 / 340 = 254.
     */
    public int heightForWidth(int width) {
        return width * 160 / 340;
    }

    /**
     * Passes -1 when no tab is active or there is no TabManager.
     */
    public void selectActiveTab() {
        tabListView.setSelection(getActiveTabIdx());
    }

    public void loadThumbnail(Tab tab) {
        requestThumbnail(tab);
    }

    /**
     * Resets the list from the current tabs and drops the tab's cached image.
     */
    public void evictTab(Tab tab) {
        tabListView.setTabs(getTabs(), true);
        imageCache.removeTab(tab);
    }

    public int getActiveTabIdx() {
        return indexOfTab(getActiveTab());
    }

    public int getBorder() {
        return border;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * With no tabs, the index is -1 and getTab returns null.
     */
    public Tab getLastTab() {
        return tabManager == null ? null : getTab(tabManager.getTabs().size() - 1);
    }

    /**
     * Two and a half times the tab height, so 254 gives 635. getTabBigWidth uses one and a half
     * times the width, so 540 gives 810.
     */
    public int getTabBigHeight() {
        return getTabHeight() * 5 / 2;
    }

    public int getTabBigWidth() {
        return getTabWidth() * 3 / 2;
    }

    public int getTabHeight() {
        return heightForWidth(getTabWidth());
    }

    public int getTabWidth() {
        return tabWidth;
    }

    /**
     * Finds the list view and hands it this container. This must happen before anything that uses
     * tabListView.
     */
    @Override
    protected void onFinishInflate() {
        tabListView = (TabHVListView) findViewById(R.id.tab_menu_container_listview);
        tabListView.setTabContainer(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        tabListView.setEnabled(enabled);
    }

    public void setPortrait(boolean isPortraitMode) {
        tabListView.setOrientation(isPortraitMode ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    /**
     * Only stores the manager; loadTabs must be called afterwards to fill the list.
     */
    public void setTabManager(TabManager tabManager) {
        this.tabManager = tabManager;
    }
}
