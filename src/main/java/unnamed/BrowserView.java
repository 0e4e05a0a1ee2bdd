package unnamed;

import android.view.View;

public interface BrowserView {
    /**
     * Receives title and URL changes from the view.
     */
    public interface Listener {
        public void onTitleChanged(String title);
        public void onUrlChanged(String url);
    }

    View getView();

    void setListener(Listener listener);

    void loadUrl(String url);

    /**
     * Same arguments as loadPageLazy. PageBrowserView picks between the two by RefreshMode.
     */
    void loadPage(BrowserController.TabCallback callback, int maxSize, BrowserController.ViewSizeMode sizeMode);

    void loadPageLazy(BrowserController.TabCallback callback, int maxSize, BrowserController.ViewSizeMode sizeMode);

    void goBack();

    void goForward();

    boolean handleBack(boolean noPluginsTab);

    void show();

    void hide();

    void release();

    void pause();

    void resume();

    String getUrl();

    int getTabId();

    /** How far the page has loaded, 0 to 100. */
    int getProgress();

    /** The distance a touch moves before the view takes it as a swipe between pages. */
    int getTouchSlop();
}
