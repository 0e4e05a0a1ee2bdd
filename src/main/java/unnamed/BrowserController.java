/*
 * Declares the operations the UI uses to drive one browser engine: navigation, history, toolbar
 * and keyboard, lifecycle, and saving and restoring state. Nested enums describe the engine kind,
 * where a URL open came from, how tabs are refreshed and at what size; TabCallback receives a
 * rendered tab bitmap.
 */
package unnamed;

import com.opera.android.CachableBitmap;
import com.opera.android.library_manager.LibraryManager;

public interface BrowserController {
    void setTabIndex(int index);

    void refreshTabs(TabCallback tabCallback, RefreshMode refreshMode, int i, ViewSizeMode viewSizeMode);

    void openUrl(String url, OpenSource openSource);

    void openUrlWithReferrer(String url, OpenSource openSource, String referrer);

    boolean isReady();

    /**
     * The tab's back-forward list.
     */
    PageList getHistory();

    boolean isUrlAllowed(String url);

    void reload();

    void navigateTo(String url);

    boolean isIncognito();

    /**
     * Whether Back has a page of this tab to return to (else Back closes the tab or leaves).
     */
    boolean canGoBack();

    boolean canGoForward();

    void stopLoading();

    void goBack();

    Runnable getDeferredAction();

    boolean isFullscreen();

    void hideToolbar();

    void showToolbar();

    void focusAddressBar();

    void hideKeyboard();

    void pauseBrowser();

    void resumeBrowser();

    void saveState();

    void restoreState();

    BrowserType getBrowserType();

    void destroyBrowser();

    public enum BrowserType {
        Chromium,
        Webview,
        Plugin;

        /**
         * Chromium and Webview count as full browsers; Plugin and null give false.
         */
        public static boolean isFullBrowserType(BrowserType browserType) {
            if (browserType == Chromium || browserType == Webview) {
                return true;
            }
            return false;
        }

        public static BrowserType getFullBrowserType() {
            // Picks Chromium when LibraryManager reports it enabled, otherwise Webview.
            return LibraryManager.getInstance().isChromiumEnabled() ? Chromium : Webview;
        }
    }

    /**
     * Each constant carries a byte statistics id; -1 is passed for sources that have none.
     */
    public enum OpenSource {
        Typed(116),
        SearchQuery(115),
        History(104),
        SavedPage(-1),
        Link(-1),
        UiLink(-1),
        News(-1),
        Favorite(102),
        Bookmark(98),
        External(101),
        HomeScreenShortcut(-1),
        LeftScreen(108);
        /**
         * Enum constants are single shared instances, so data set on one constant is seen by every
         * caller until it is replaced.
         */
        private Object data;
        private final byte statId;

        private OpenSource(int statId) {
            // All ids given above fit in a byte, so the cast keeps their values.
            this.statId = (byte) statId;
        }

        public byte getStatId() {
            return this.statId;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public Object getData() {
            return this.data;
        }
    }

    public enum RefreshMode {
        None,
        TabContentChange,
        Lazy
    }

    public enum ViewSizeMode {
        BrowserViewSize,
        TabMenuSize
    }

    public interface TabCallback {
        void accept(CachableBitmap cacheResult);
    }
}
