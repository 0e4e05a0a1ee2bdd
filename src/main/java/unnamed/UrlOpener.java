package unnamed;

import com.opera.android.EventDispatcher;

/**
 * Opens a history entry in the current tab or in a new background tab.
 */
public class UrlOpener {
    public static void openInCurrentTab(UrlHistoryItem item) {
        EventDispatcher.post(new NavigationRequest(item.url, BrowserController.OpenSource.History,
                NavigationRequest.Disposition.CURRENT_TAB));
    }

    public static void openInBackgroundTab(UrlHistoryItem item) {
        EventDispatcher.post(new NavigationRequest(item.url, BrowserController.OpenSource.History,
                NavigationRequest.Disposition.NEW_TAB_BACKGROUND));
    }
}
