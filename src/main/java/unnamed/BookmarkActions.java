/*
 * Opens a bookmark by posting a navigation request on the event dispatcher; opening it in the
 * current tab also saves the bookmark with a raised score.
 */
package unnamed;

import com.opera.android.EventDispatcher;

class BookmarkActions {

    static void openBookmark(BookmarkItem item, NavigationRequest.Disposition target) {
        BrowserController.OpenSource source = BrowserController.OpenSource.Bookmark;
        source.setData(item);
        NavigationRequest request = new NavigationRequest(item.getUrl(), source, target);
        EventDispatcher.post(request);
        // The source is a shared static value, so its data is cleared once the request has been
        // posted.
        source.setData(null);
    }

    static void openBookmarkInCurrentTab(BookmarkItem item) {
        openBookmark(item, NavigationRequest.Disposition.CURRENT_TAB);
        BookmarkManager manager = BookmarkManager.getInstance();
        manager.update(item.incrementScore(), true);
    }
}
