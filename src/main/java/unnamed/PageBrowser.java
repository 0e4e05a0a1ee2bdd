package unnamed;

/**
 * TabController for page browsers. Adds progress, security state, a history list, display modes
 * and lifecycle hooks.
 */
public interface PageBrowser extends TabController {
    public interface ViewCallback extends TabController.TabListener {
        public void onLoadStarted();
        public void onTitle(String title);
        /**
         * Reports a finished load. PageBrowserView passes the URL as both userEnteredUrl and
         * title, with a null description.
         */
        public void onPageLoaded(int id, String userEnteredUrl, String title, String description, final String instantUrl, boolean validIcon, boolean fromIcon);
        /**
         * Told of each download that the page starts, before it is routed.
         */
        default void onDownload(String url) {
        }
    }

    /**
     * A PageList that can also be cleared.
     */
    public interface HistoryList extends PageList {
        void clearHistory();
    }

    /**
     * Upper bound for load progress values. PageBrowserView returns 100.
     */
    int getMaxProgress();

    boolean isSecure();

    int getSecurityState();

    void addJsInterface(Object o, String name);

    boolean isLoading();
    void stop();

    PageBrowser.HistoryList getStateAsList();

    String getCurrentTitle();

    void restoreFromList( PageBrowser.HistoryList list );

    void setFullscreen(boolean isFullscreen);

    void pushHistoryState(String url, String title);

    void setTextZoom(int zoomDelta);

    boolean hasPage();

    boolean shouldIntercept(boolean isMainUrl, boolean redirectQueryParams, boolean checkPasswordFlag);

    boolean isUrlBlocked(String url);

    void setDesktopMode2(boolean isDesktopMode);

    void setNightMode(boolean isNightMode);

    void setNightMode2(boolean isPrivate);

    void setReleased(boolean released);

    void setFocused( boolean focused );

    void onLowMemory();

    void onRestore();

    /** Whether a state pushed by pushHistoryState still waits for onRestore. */
    boolean hasPendingState();

    /** Drops the state that pushHistoryState left for onRestore. */
    void clearPendingState();

    /** Moves through the history by the given number of entries, back when negative. */
    void navigateByOffset(int offset);
}
